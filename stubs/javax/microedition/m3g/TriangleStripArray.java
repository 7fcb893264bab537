/*
 * Stand-in for the JSR-184 (M3G, javax.microedition.m3g) API on the host. The phone supplies the real
 * 3D renderer; this copy only lets the game compile and run under an emulator that has none.
 * Drawing does nothing: it keeps and returns what is set, and Transform does its matrix maths for real.
 */
package javax.microedition.m3g;

/** Triangle strips given by explicit indices; the indices are kept, nothing is drawn. */
public class TriangleStripArray extends IndexBuffer
{
    private final int[] indices;
    private final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths)
    {
        // Unchecked here; M3G validates these arrays.
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
