/*
 * Base for collectible pickups that keeps a current and an origin position. It draws only near the
 * camera focus and marks itself hit when applyHit accepts a car within 2560 units. setPosition
 * sets both positions, move shifts only the current one, and reset returns to the origin and
 * clears hit.
 */
package unnamed;

public abstract class Pickup {

  public Vec3 position = new Vec3();
  private Vec3 origin = new Vec3();
  public boolean hit = false;

  public void setPosition(Vec3 pos) {
    position.copyFrom(pos);
    origin.copyFrom(position);
  }

  public abstract boolean applyHit(Car car);

  public void renderIfVisible(SceneRenderer renderer, ChaseCamera camera) {
    Vec3 focus = camera.getFocus();
    long dx = position.vx - focus.vx;
    long dy = position.vy - focus.vy;
    long dz = position.vz - focus.vz;

    // Draws only within a distance of 32768 (32768 squared is 2^30); long math avoids int overflow.
    if (dx * dx + dy * dy + dz * dz < 0x40000000L) {
      render(renderer, camera);
    }
  }

  public abstract void render(SceneRenderer renderer, ChaseCamera camera);

  public void checkCollision(Car car) {
    // Distance is checked before hit, but a pickup that is already hit never reaches applyHit
    // again.
    if (GameCore.distance3(car.getPhysicsBody().getPosition(), position) < 2560 && !hit) {
      if (applyHit(car)) {
        hit = true;
      }
    }
  }

  public void move(int dx, int dz) {
    position.vx += dx;
    position.vz += dz;
  }

  public void reset() {
    hit = false;
    position.copyFrom(origin);
  }
}
