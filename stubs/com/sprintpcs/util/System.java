/*
 * Stand-in for the handset vendor's com.sprintpcs.util.System API on the host. On the phone,
 * setExitURI names a URI the handset opens once the MIDlet exits; here the URI is only kept.
 */
package com.sprintpcs.util;

public class System
{
    private static String exitURI;

    private System()
    {
    }

    public static void setExitURI(String uri)
    {
        exitURI = uri;
    }
}
