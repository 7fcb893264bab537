/*
 * Stand-in for the JSR-184 (M3G, javax.microedition.m3g) API on the host. The phone supplies the real
 * 3D renderer; this copy only lets the game compile and run under an emulator that has none.
 * Drawing does nothing: it keeps and returns what is set, and Transform does its matrix maths for real.
 */
package javax.microedition.m3g;

/** Texture; the settings are accepted and not used. */
public class Texture2D extends Object3D
{
    private final Image2D image;

    public Texture2D(Image2D image)
    {
        // Null is kept here; M3G throws.
        this.image = image;
    }

    public void setBlending(int func)
    {
    }

    public void setWrapping(int wrapS, int wrapT)
    {
    }

    public void setFiltering(int levelFilter, int imageFilter)
    {
    }
}
