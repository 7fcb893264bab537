/*
 * A flat vertical panel between two ground points. position is one end, and worldPos is the other,
 * placed 2048 units away in a direction picked by facing with its height read from the terrain.
 * render centers a transform between the ends and draws one quad 2000 units tall. Collision asks
 * the car sensor for a sweep across the segment. updateBody returns the panel to the point last
 * given by setPosition. The static terrain and texture (loadTexture) must be set before
 * computeWorldPos or render run.
 */
package unnamed;

public class Sprite3D implements Entity {

  /**
   * Shared by all sprites; computeWorldPos reads this field, not the renderer argument.
   */
  public static TerrainRenderer terrain;
  private Vec3 position = new Vec3();
  private Vec3 worldPos;
  private Vec3 prevPos = new Vec3();
  private byte facing;
  private byte jumping;
  private byte firing;
  /**
   * Scratch buffer of four xyz corners that every render overwrites.
   */
  private static int[] vertexBuffer = new int[12];
  private static final int[] colors = new int[]{0x60, 0x7F, 0x60, 0x60, 0x7F, 0x60, 0x7F, 0x7F};
  private static TexturedAppearance texture;
  private static final Vec3 scratchA = new Vec3();
  private static final Vec3 scratchB = new Vec3();
  private static final Vec3 scratchC = new Vec3();
  private static final TransformNode scratchMatrix = new TransformNode();

  public Sprite3D() {
    worldPos = new Vec3();
  }

  public void setFacing(int dir) {
    facing = (byte) dir;
  }

  public void setPosition(int x, int y, int z) {
    position.setComponents(x, y, z);
    // prevPos keeps this point so that updateBody can undo later shifts.
    prevPos.copyFrom(position);
  }

  public Vec3 getPosition() {
    return position;
  }

  public static void loadTexture() {
    if (texture == null) {
      texture = GameCore.getTexture(1);
    }
  }

  public void setJumping(boolean p) {
    jumping = (byte) (p ? 1 : 0);
  }

  public boolean isJumping() {
    return jumping == 1;
  }

  public void setFiring(boolean b) {
    firing = (byte) (b ? 1 : 0);
  }

  /**
   * Moves both ends together but leaves prevPos alone, so updateBody restores the pre-shift
   * position.
   */
  public void shift(int dx, int dz) {
    position.vx += dx;
    position.vz += dz;
    worldPos.vx += dx;
    worldPos.vz += dz;
  }

  public void updateBody() {
    position.copyFrom(prevPos);
    computeWorldPos();
  }

  public void computeWorldPos() {
    worldPos.copyFrom(position);
    // Facing 0 puts the far end at +z, 1 at +x, 2 at +x+z and 3 at +x-z; any other value leaves it
    // on top of position.
    switch (facing) {
      case 0:
        worldPos.vz += 2048;
        break;
      case 1:
        worldPos.vx += 2048;
        break;
      case 2:
        worldPos.vx += 2048;
        worldPos.vz += 2048;
        break;
      case 3:
        worldPos.vx += 2048;
        worldPos.vz -= 2048;
        break;
    }
    // Only the far end is snapped to the terrain; position keeps its own y.
    worldPos.vy = terrain.heightAt(worldPos.vx, worldPos.vz);
  }

  public void render(SceneRenderer renderer, TerrainRenderer terrain) {
    scratchA.copyFrom(worldPos);
    scratchA.add(position);
    // Midpoint of the two ends, e.g. x 0 and 2048 give 1024; the arithmetic shift rounds odd
    // negative sums down.
    scratchA.vx >>= 1;
    scratchA.vy >>= 1;
    scratchA.vz >>= 1;

    scratchMatrix.setIdentity();
    scratchMatrix.postTranslate(scratchA.vx, scratchA.vy, scratchA.vz);

    // Corners relative to that midpoint: scratchB from position and scratchC from worldPos.
    scratchB.copyFrom(position);
    scratchB.subtract(scratchA);
    scratchC.copyFrom(worldPos);
    scratchC.subtract(scratchA);

    // Corner order is near bottom, near top, far top, far bottom, with the tops raised by 2000.
    vertexBuffer[0] = scratchB.vx;
    vertexBuffer[1] = scratchB.vy;
    vertexBuffer[2] = scratchB.vz;
    vertexBuffer[3] = scratchB.vx;
    vertexBuffer[4] = scratchB.vy + 2000;
    vertexBuffer[5] = scratchB.vz;
    vertexBuffer[6] = scratchC.vx;
    vertexBuffer[7] = scratchC.vy + 2000;
    vertexBuffer[8] = scratchC.vz;
    vertexBuffer[9] = scratchC.vx;
    vertexBuffer[10] = scratchC.vy;
    vertexBuffer[11] = scratchC.vz;

    // Firing switches the draw mode from 1 to 5.
    int mode = firing == 1 ? 5 : 1;

    renderer.setPaused(true);
    renderer.drawQuads(1, vertexBuffer, null, colors, texture, mode, scratchMatrix);
    renderer.setPaused(false);
  }

  public boolean tryMove(CarSensor vehicle) {
    // The sweep width of 2000 matches the quad height drawn in render.
    return vehicle.checkSweep(position, worldPos, 2000);
  }

  public boolean isActive() {
    return false;
  }
}
