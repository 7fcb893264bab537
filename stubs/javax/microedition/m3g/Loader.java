/*
 * Stand-in for the JSR-184 (M3G, javax.microedition.m3g) API on the host. The phone supplies the real
 * 3D renderer; this copy only lets the game compile and run under an emulator that has none.
 * Drawing does nothing: it keeps and returns what is set, and Transform does its matrix maths for real.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads .m3g files. The stand-in does not parse the file: it checks that the named resource exists
 * (IOException when it does not) and returns one new empty Mesh for it.
 */
public class Loader
{
    private Loader()
    {
    }

    public static Object3D[] load(String name) throws IOException
    {
        if(name == null)
            throw new NullPointerException();
        InputStream in = open(name);
        if(in == null)
            throw new IOException("Resource not found: " + name);
        in.close();
        Mesh mesh = new Mesh(new VertexBuffer(), new TriangleStripArray(new int[] { 0, 1, 2 }, new int[] { 3 }), null);
        return new Object3D[] { mesh };
    }

    /**
     * The resources live in the MIDlet jar, whose class loader need not be this class's one: try
     * the thread's context class loader, then the running MIDlet's class (under MicroEmulator the
     * jar is reachable only through that class's loader), then this class.
     */
    private static InputStream open(String name)
    {
        String relative = name.startsWith("/") ? name.substring(1) : name;
        String absolute = "/" + relative;
        InputStream in = null;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if(context != null)
            in = context.getResourceAsStream(relative);
        if(in == null)
        {
            Class midletClass = currentMidletClass();
            if(midletClass != null)
                in = midletClass.getResourceAsStream(absolute);
        }
        if(in == null)
            in = Loader.class.getResourceAsStream(absolute);
        return in;
    }

    /** The class of MicroEmulator's current MIDlet, or null outside MicroEmulator. */
    private static Class currentMidletClass()
    {
        try
        {
            Object midlet = Class.forName("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
            return midlet == null ? null : midlet.getClass();
        }
        catch(Throwable _ex)
        {
            return null;
        }
    }
}
