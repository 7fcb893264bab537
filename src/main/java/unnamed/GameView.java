/*
 * Sets up view state from the screen size by writing height-derived values into static tables and
 * building a parallel-projection camera rig, a camera position and a light setup. The tables are
 * static, so each new instance overwrites them for every user.
 */
package unnamed;

public class GameView {

  private static final int[] offsetA = new int[]{-4096, 0, 0};
  private static final int[] offsetB = new int[]{0, 0, 0, 208, 0, 255, 47, 64};
  private static final int[][] templates = new int[][]{
      {0, 0, 0, 192, 16, 207, 31, 64},
      {0, 0, 0, 192, 16, 207, 31, 64},
      {0, 0, 0, 192, 0, 207, 15, 64}};
  private int[][] keyCounters;
  private CameraRig cameraRig;
  private Vec3 cameraPos;
  private Vec3 cameraTarget;
  private LightSetup lightSetup;
  private int frame;

  public GameView(int width, int height) {
    offsetA[1] = -(height >> 1);

    // Example: a height of 320 gives 224, so the templates get 44, 149 and 74.
    offsetB[0] = offsetB[1] = height * 7 / 10;

    templates[0][0] = templates[0][1] = offsetB[0] / 5;
    templates[1][0] = templates[1][1] = offsetB[0] * 2 / 3;
    templates[2][0] = templates[2][1] = offsetB[0] / 3;

    keyCounters = new int[5][3];
    cameraRig = new CameraRig(width, height, 1);
    cameraPos = new Vec3(-width, height >> 1, 0);
    cameraTarget = new Vec3();
    lightSetup = new LightSetup();
    frame = 0;
  }
}
