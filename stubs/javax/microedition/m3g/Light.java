/*
 * Stand-in for the JSR-184 (M3G, javax.microedition.m3g) API on the host. The phone supplies the real
 * 3D renderer; this copy only lets the game compile and run under an emulator that has none.
 * Drawing does nothing: it keeps and returns what is set, and Transform does its matrix maths for real.
 */
package javax.microedition.m3g;

/** Light; the settings are accepted and not used. */
public class Light extends Object3D
{
    public Light()
    {
    }

    public void setIntensity(float intensity)
    {
    }

    public void setColor(int rgb)
    {
    }

    public void setMode(int mode)
    {
    }
}
