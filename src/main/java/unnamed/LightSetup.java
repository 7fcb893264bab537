/*
 * Builds a fixed square of four corners at plus or minus 4096 in x and y with z 64, a packed
 * ambient value, and a light transform looking from unit Z toward negative unit Z with Y up.
 */
package unnamed;

public class LightSetup {

  private int[] vertices = new int[12];
  private int ambient;
  private TransformNode lightMatrix;

  public LightSetup() {
    vertices[0] = -4096;
    vertices[1] = -4096;
    vertices[2] = 64;
    vertices[3] = -4096;
    vertices[4] = 4096;
    vertices[5] = 64;
    vertices[6] = 4096;
    vertices[7] = 4096;
    vertices[8] = 64;
    vertices[9] = 4096;
    vertices[10] = -4096;
    vertices[11] = 64;
    ambient = 0x80808080;

    lightMatrix = new TransformNode();
    lightMatrix.lookAt(GameCore.UNIT_Z, GameCore.NEG_UNIT_Z, GameCore.UNIT_Y);
  }
}
