/*
 * Stand-in for the JSR-184 (M3G, javax.microedition.m3g) API on the host. The phone supplies the real
 * 3D renderer; this copy only lets the game compile and run under an emulator that has none.
 * Drawing does nothing: it keeps and returns what is set, and Transform does its matrix maths for real.
 */
package javax.microedition.m3g;

/** Camera; the projection is accepted and not used. */
public class Camera extends Object3D
{
    public Camera()
    {
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far)
    {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
    }
}
