/*
 * Draws a collectible pickup as two textured quads: one shifted 300 units away from the camera
 * focus and one at the pickup's own position. Subclasses fill in the sizes and point arrays in
 * setupShape, and the constructor calls it before deriving dropX and dropY from them. While the
 * pickup is not hit, render bobs the shifted quad between 10 and 20 size units. Once it is hit,
 * that quad shrinks by ten size units per render until render stops drawing. reset restores the
 * bob and size state.
 */
package unnamed;

public abstract class BillboardPickup extends Pickup {

  public int sizeX;
  public int sizeY;
  public int scale;
  public int[] restPoints;
  public int[] dropPoints;

  /**
   * Shared by every instance and loaded only by the first constructor that finds it null.
   */
  private static TexturedAppearance texture;
  /**
   * Shared scratch point that both draws in render overwrite, so render is not reentrant across
   * instances.
   */
  private static int[] screenPoints = new int[]{0, 0, 0};
  /**
   * bobPhase stays within 10..20, and bobStep is +2 or -2.
   */
  private int bobPhase;
  private int bobStep;
  /**
   * Current quad width and height; render draws nothing once dropX reaches zero.
   */
  private int dropX;
  private int dropY;
  private static Vec3 tmpVec = new Vec3();

  public BillboardPickup() {
    if (texture == null) {
      texture = GameCore.getTexture(1);
    }

    // This must come before dropX and dropY are set below, because they read sizeX, sizeY and
    // scale, which the subclass sets here.
    setupShape();

    bobPhase = 10;
    bobStep = 2;
    // Initial size is size times scale, for example 40 * 50 = 2000 for a can's width.
    dropX = sizeX * scale;
    dropY = sizeY * scale;
  }

  public abstract void setupShape();

  public abstract boolean matches(Car car);

  public boolean applyHit(Car car) {
    if (matches(car)) {
      // A matched hit enlarges the quad by the current bob phase, e.g. a can at bobPhase 10 grows
      // from 2000 to 2000 + 40*10 = 2400 wide before it shrinks in render.
      dropX += sizeX * bobPhase;
      dropY += sizeY * bobPhase;
      return true;
    } else {
      return false;
    }
  }

  public void render(SceneRenderer renderer, ChaseCamera camera) {
    // Only dropX is tested, so a quad with zero height but nonzero width is still drawn.
    if (dropX <= 0) {
      return;
    }

    Vec3 tmp = tmpVec;
    tmp.copyFrom(super.position);
    tmp.subtract(camera.getFocus());
    tmp.normalize();

    // Offsets along the normalized direction from the camera focus to the pickup, scaled by 300
    // and shifted right 12 bits.
    screenPoints[0] = super.position.vx + (tmp.vx * 300 >> 12);
    screenPoints[1] = super.position.vy + (tmp.vy * 300 >> 12);
    screenPoints[2] = super.position.vz + (tmp.vz * 300 >> 12);

    if (!hit) {
      bobPhase += bobStep;
      // A step past 20 or below 10 is clamped and reverses bobStep.
      if (bobPhase > 20) {
        bobPhase = 20;
        bobStep *= -1;
      }
      if (bobPhase < 10) {
        bobPhase = 10;
        bobStep *= -1;
      }

      // After the first frame, restPoints[0..1] hold dropX and dropY (set below), so this quad is
      // the main size plus size*bobPhase, e.g. 2000 + 40*10 = 2400.
      dropPoints[0] = restPoints[0] + sizeX * bobPhase;
      dropPoints[1] = restPoints[1] + sizeY * bobPhase;
    } else {
      // Math.max keeps a negative size from growing the quad; both sizes are floored at zero.
      dropX -= Math.max(10 * sizeX, 0);
      dropY -= Math.max(10 * sizeY, 0);
      if (dropX < 0) {
        dropX = 0;
      }
      if (dropY < 0) {
        dropY = 0;
      }
      dropPoints[0] = dropX;
      dropPoints[1] = dropY;
    }

    renderer.setPaused(true);
    renderer.drawQuadsLit(1, screenPoints, texture, dropPoints, 0x08);
    renderer.setPaused(false);

    // Restores the unshifted position for the second quad, which is drawn only while the pickup is
    // not hit.
    screenPoints[0] = super.position.vx;
    screenPoints[1] = super.position.vy;
    screenPoints[2] = super.position.vz;

    if (!hit) {
      restPoints[0] = dropX;
      restPoints[1] = dropY;

      renderer.drawQuadsLit(1, screenPoints, texture, restPoints, 0x01);
    }
  }

  public void reset() {
    // Pickup.reset clears hit and restores the origin; the bob and size then return to their
    // constructor values.
    super.reset();
    bobPhase = 10;
    bobStep = 2;
    dropX = sizeX * scale;
    dropY = sizeY * scale;
  }
}
