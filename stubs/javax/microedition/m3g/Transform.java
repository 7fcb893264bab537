/*
 * Stand-in for the JSR-184 (M3G, javax.microedition.m3g) API on the host. The phone supplies the real
 * 3D renderer; this copy only lets the game compile and run under an emulator that has none.
 * Drawing does nothing: it keeps and returns what is set, and Transform does its matrix maths for real.
 */
package javax.microedition.m3g;

/**
 * A 4x4 matrix, row-major (element [row * 4 + col]; the translation sits at 3, 7 and 11).
 * The post* operations multiply on the right: M = M * X.
 */
public class Transform
{
    private final float[] m = new float[16];

    public Transform()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        for(int i = 0; i < 16; i++)
            m[i] = (i % 5) == 0 ? 1.0f : 0.0f;
    }

    public void set(Transform transform)
    {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix)
    {
        if(matrix.length < 16)
            throw new IllegalArgumentException();
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix)
    {
        if(matrix.length < 16)
            throw new IllegalArgumentException();
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform)
    {
        multiply(transform.m);
    }

    /** Rotation by angle degrees, counter-clockwise (right-handed) about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az)
    {
        if(angle == 0.0f)
            return;
        float len = (float)Math.sqrt(ax * ax + ay * ay + az * az);
        if(len == 0.0f)
            throw new IllegalArgumentException();
        float x = ax / len;
        float y = ay / len;
        float z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float)Math.cos(rad);
        float s = (float)Math.sin(rad);
        float t = 1.0f - c;
        multiply(new float[] {
            t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0.0f,
            t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0.0f,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0.0f,
            0.0f,              0.0f,              0.0f,              1.0f
        });
    }

    public void postScale(float sx, float sy, float sz)
    {
        multiply(new float[] {
            sx,   0.0f, 0.0f, 0.0f,
            0.0f, sy,   0.0f, 0.0f,
            0.0f, 0.0f, sz,   0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
        });
    }

    public void postTranslate(float tx, float ty, float tz)
    {
        multiply(new float[] {
            1.0f, 0.0f, 0.0f, tx,
            0.0f, 1.0f, 0.0f, ty,
            0.0f, 0.0f, 1.0f, tz,
            0.0f, 0.0f, 0.0f, 1.0f
        });
    }

    /** Replaces each 4-vector (x, y, z, w) in the array by M * v; w is honoured. */
    public void transform(float[] vectors)
    {
        if(vectors.length % 4 != 0)
            throw new IllegalArgumentException();
        for(int i = 0; i < vectors.length; i += 4)
        {
            float x = vectors[i];
            float y = vectors[i + 1];
            float z = vectors[i + 2];
            float w = vectors[i + 3];
            for(int r = 0; r < 4; r++)
                vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
        }
    }

    /** M = M * b, b row-major. */
    private void multiply(float[] b)
    {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        for(int r = 0; r < 4; r++)
            for(int c = 0; c < 4; c++)
                m[r * 4 + c] = a[r * 4] * b[c] + a[r * 4 + 1] * b[4 + c] + a[r * 4 + 2] * b[8 + c] + a[r * 4 + 3] * b[12 + c];
    }
}
