/*
 * Stand-in for the JSR-184 (M3G, javax.microedition.m3g) API on the host. The phone supplies the real
 * 3D renderer; this copy only lets the game compile and run under an emulator that has none.
 * Drawing does nothing: it keeps and returns what is set, and Transform does its matrix maths for real.
 */
package javax.microedition.m3g;

/** Rendering attributes; keeps what is set and returns it. */
public class Appearance extends Object3D
{
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Material material;
    private final Texture2D[] textures = new Texture2D[2];

    public Appearance()
    {
    }

    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode()
    {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode()
    {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture)
    {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index)
    {
        return textures[index];
    }

    public void setMaterial(Material material)
    {
        this.material = material;
    }

    public Material getMaterial()
    {
        return material;
    }
}
