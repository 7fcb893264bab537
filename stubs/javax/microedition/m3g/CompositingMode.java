/*
 * Stand-in for the JSR-184 (M3G, javax.microedition.m3g) API on the host. The phone supplies the real
 * 3D renderer; this copy only lets the game compile and run under an emulator that has none.
 * Drawing does nothing: it keeps and returns what is set, and Transform does its matrix maths for real.
 */
package javax.microedition.m3g;

/** Blending and depth state; keeps what is set and returns it. */
public class CompositingMode extends Object3D
{
    private int blending = 68;
    private boolean depthWrite = true;
    private boolean depthTest = true;

    public CompositingMode()
    {
    }

    /**
     * Accepts any value; M3G throws IllegalArgumentException for an unknown mode.
     */
    public void setBlending(int mode)
    {
        blending = mode;
    }

    public int getBlending()
    {
        return blending;
    }

    public void setDepthWriteEnable(boolean enable)
    {
        depthWrite = enable;
    }

    public boolean isDepthWriteEnabled()
    {
        return depthWrite;
    }

    public void setDepthTestEnable(boolean enable)
    {
        depthTest = enable;
    }

    public boolean isDepthTestEnabled()
    {
        return depthTest;
    }
}
