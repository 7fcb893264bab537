/*
 * Runs a one-car intro race on top of RaceMode. spawnPlayers places a single AI car at the track
 * start, aimCamera rotates the camera target about the vertical axis, and update adds timer bits
 * to the base flags. Each update subtracts 50 from the timers. Bit 2 is raised when the spawn
 * timer runs out, and bit 4 is raised once every slot is done and the reload timer expires. start
 * must run to arm the reload timer, which the constructor leaves at zero.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The intro race behind the menus: one AI car and a circling camera, with timed events that
 * switch the camera focus and restart the intro.
 */
public class IntroMode extends RaceMode {

  private int spawnTimer;
  private int reloadTimer;

  public IntroMode(HudOverlay hud, MenuScreen menu, TerrainRenderer terrain, ChaseCamera camera) {
    super(hud, menu, terrain, camera);
    track.setLandmarksVisible(false);
    spawnTimer = 20000;
  }

  public boolean aimCamera(Vec3 target, boolean fire) {
    boolean idle = track.getStage() == 5;
    boolean isIdle = false;

    // Each firing call advances orbitAngle by 26, and it never wraps here; once it reaches 4096,
    // stage 1 is set unless the track is in stage 5.
    if (fire) {
      orbitAngle += 26;
      if (!idle && orbitAngle >= 4096) {
        track.setStage(1);
      }
    }

    if (track.getStage() == 0) {
      track.setStage(1);
    }

    // The matrix comes from a shared pool and is released right after use; target is rotated in
    // place.
    TransformNode m = GameCore.acquireMatrix();
    m.setIdentity();
    m.postRotate(0, orbitAngle, 0);
    m.transformPointInto(target, target);
    GameCore.releaseMatrix(m);

    return isIdle;
  }

  public void drawArrow(SceneRenderer renderer, int layer, TexturedAppearance appearance) {
  }

  public void paint(SceneRenderer renderer, int layer, TexturedAppearance appearance, Graphics graphics, Font font, int pass) {
  }

  public boolean showsRanks() {
    return false;
  }

  public void spawnPlayers(int unused, Car[] cars, Car[] sourceCars, TerrainRenderer terrain, boolean b) {
    for (int k = 0; k < cars.length; k++) {
      cars[k] = null;
    }

    // Only cars[0] is filled, so every other entry stays null from the clearing loop and the loops
    // below skip it; sourceCars and slots need at least one entry.
    int bound = 1;

    for (int i = 0; i < bound; i++) {
      cars[i] = sourceCars[i];

      cars[i].setPlayer(false);

      AiDriver driver = new AiDriver(cars[i], this, slots[i], null, camera);

      cars[i].setController(driver);
    }

    // Slots beyond the cars array get no car; the other slots take the matching entry, which is
    // null after index 0.
    for (int i = 0; i < slots.length; i++) {
      if (i < cars.length) {
        slots[i].car = cars[i];
      } else {
        slots[i].car = null;
      }
    }

    Vec3 offset = GameCore.acquireVec3Empty();
    Vec3 dir = GameCore.acquireVec3Empty();
    // Fills the pooled offset and dir with a start point and heading; both are released at the
    // end.
    track.placeAtStart(offset, dir, 10000);

    for (int i = 0; i < cars.length; i++) {
      if (cars[i] != null) {
        int x = offset.vx + GameMode.spawnOffsets[i][0];
        int z = offset.vz + GameMode.spawnOffsets[i][1];
        // Each car starts 100 units above the terrain at its spawn offset, facing along dir.
        int y = terrain.heightAt(x, z) + 100;
        int angle = GameCore.signedAcos(dir.vx, -dir.vz);

        cars[i].resetPosition(x, y, z, angle);
      }
    }

    GameCore.releaseVec3(offset);
    GameCore.releaseVec3(dir);
  }

  public int getAiPaceBias() {
    return -128;
  }

  public int update(int input, KeyState keys) {
    int flags = super.update(input, keys);

    // Example: 20000 / 50 gives 400 updates before the first bit 2, and every 200 updates after
    // the reset to 10000.
    spawnTimer -= 50;
    if (spawnTimer <= 0) {
      spawnTimer = 10000;
      flags |= 2;
    }

    if (doneCount == slots.length) {
      reloadTimer -= 50;
      if (reloadTimer <= 0) {
        // reloadTimer is not rearmed here, so bit 4 stays set on every later update until start
        // runs again.
        flags |= 4;
      }
    }

    return flags;
  }

  public void start() {
    super.start();
    spawnTimer = 20000;
    reloadTimer = 5000;
  }
}
