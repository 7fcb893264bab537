/*
 * Stand-in for the JSR-184 (M3G, javax.microedition.m3g) API on the host. The phone supplies the real
 * 3D renderer; this copy only lets the game compile and run under an emulator that has none.
 * Drawing does nothing: it keeps and returns what is set, and Transform does its matrix maths for real.
 */
package javax.microedition.m3g;

/** A vertex buffer with one submesh; returns what it was made with. */
public class Mesh extends Object3D
{
    private final VertexBuffer vertices;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;

    /**
     * Nulls accepted; M3G throws NullPointerException for null vertices or submesh.
     */
    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance)
    {
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[] { submesh };
        this.appearances = new Appearance[] { appearance };
    }

    public VertexBuffer getVertexBuffer()
    {
        return vertices;
    }

    public IndexBuffer getIndexBuffer(int index)
    {
        return submeshes[index];
    }
}
