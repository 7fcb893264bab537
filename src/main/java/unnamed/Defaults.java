/*
 * Holds one shared table of five preset byte flags.
 */
package unnamed;

public class Defaults {

    public static final byte[] flags = new byte[]{1, 1, 0, 1, 1};
}
