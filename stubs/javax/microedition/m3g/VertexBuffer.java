/*
 * Stand-in for the JSR-184 (M3G, javax.microedition.m3g) API on the host. The phone supplies the real
 * 3D renderer; this copy only lets the game compile and run under an emulator that has none.
 * Drawing does nothing: it keeps and returns what is set, and Transform does its matrix maths for real.
 */
package javax.microedition.m3g;

/** Bundle of vertex arrays; keeps what is set and returns it. */
public class VertexBuffer extends Object3D
{
    private VertexArray positions;
    private float positionScale = 1.0f;
    private float[] positionBias;
    private final VertexArray[] texCoords = new VertexArray[2];
    private int defaultColor = 0xFFFFFFFF;

    public VertexBuffer()
    {
    }

    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias == null ? null : (float[])bias.clone();
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        // Scale and bias are dropped; M3G keeps them for getTexCoords.
        this.texCoords[index] = texCoords;
    }

    public int getDefaultColor()
    {
        return defaultColor;
    }

    public void setDefaultColor(int argb)
    {
        defaultColor = argb;
    }
}
