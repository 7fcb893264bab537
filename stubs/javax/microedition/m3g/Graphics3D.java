/*
 * Stand-in for the JSR-184 (M3G, javax.microedition.m3g) API on the host. The phone supplies the real
 * 3D renderer; this copy only lets the game compile and run under an emulator that has none.
 * Drawing does nothing: it keeps and returns what is set, and Transform does its matrix maths for real.
 */
package javax.microedition.m3g;

/** The 3D context: one shared instance; every drawing call does nothing. */
public class Graphics3D
{
    private static Graphics3D instance;
    private int lightCount;

    private Graphics3D()
    {
    }

    public static synchronized Graphics3D getInstance()
    {
        if(instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
    }

    public void releaseTarget()
    {
    }

    public void clear(Background background)
    {
    }

    public void resetLights()
    {
        lightCount = 0;
    }

    public int addLight(Light light, Transform transform)
    {
        return lightCount++;
    }

    public void setLight(int index, Light light, Transform transform)
    {
    }

    public void setCamera(Camera camera, Transform transform)
    {
    }

    /**
     * No bound target is needed here; M3G throws IllegalStateException without one.
     */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
    {
    }
}
