/*
 * A rock obstacle. spawn wraps its grid cell to the terrain size, places a collision sphere on the
 * ground at that cell, and builds an orientation from the terrain normal and a yaw taken from the
 * speed argument. render scales the shared model for the terrain style by the rock's radius and
 * applies that orientation. Car contact goes through the sphere, and updateBody puts the sphere
 * back at its spawn point. loadModels must run before render, because the static models array is
 * filled only there.
 */
package unnamed;

public class Rock implements Entity {

  private static MeshModel[] models;
  private TransformNode transform = new TransformNode();
  private CollisionSphere body = new CollisionSphere();
  private Vec3 pos = new Vec3();
  private byte jumping;
  private byte firing;
  private short speed;
  private short radius;
  public byte gridX;
  public byte gridY;
  private static final TransformNode scratchMatrix = new TransformNode();

  /**
   * Slots are indexed by terrain style in render; if a load throws, the slots after it keep their
   * earlier contents.
   */
  public static void loadModels() {
    if (models == null) {
      models = new MeshModel[4];
    }

    try {
      models[0] = GameCore.loadModelTextured(4, 1);
      models[1] = GameCore.loadModelTextured(4, 1);
      models[2] = GameCore.loadModelTextured(7, 1);
      models[3] = GameCore.loadModelTextured(4, 1);
    } catch (Exception e) {
      // Model loading failure
    }
  }

  public void spawn(int gx, int gy, TerrainRenderer terrain, short speed, short radius) {
    // The mask assumes a power-of-two terrain size, e.g. size 64 gives mask 63 and wraps gx 70 to
    // 6; the world position below uses the unwrapped gx and gy.
    int mask = terrain.getSize() - 1;
    gridX = (byte) (gx & mask);
    gridY = (byte) (gy & mask);

    // Each grid cell is 2048 units, so cell 3 starts at 6144.
    int px = gx << 11;
    int pz = gy << 11;
    int py = terrain.heightAt(px, pz);
    body.setPosition(px, py, pz);
    pos.copyFrom(body.getPosition());

    this.radius = radius;
    // The collision radius is 1800/4096 of the given radius, e.g. 1024 gives 450.
    body.setRadius(radius * 1800 >> 12);
    this.speed = speed;

    Vec3 origin = body.getPosition();
    // scratchMatrix briefly holds the yaw rotation, which is combined with the ground basis below
    // and copied into transform at the end.
    scratchMatrix.setIdentity();
    scratchMatrix.postRotate(0, speed, 0);

    // Build an orientation basis aligned with the terrain normal
    Vec3 up = GameCore.acquireVec3Empty();
    // Starting from the x axis, side = x cross normal and fwd = normal cross side give
    // perpendicular axes with up along the terrain normal.
    Vec3 dir = GameCore.acquireVec3(4096, 0, 0);
    terrain.normalAt(origin.vx, origin.vz, up);

    Vec3 side = GameCore.acquireVec3Empty();
    side.setCross(dir, up);
    side.normalize();

    Vec3 fwd = GameCore.acquireVec3Empty();
    fwd.setCross(up, side);
    fwd.normalize();

    TransformNode m = GameCore.acquireMatrix();
    // The columns become fwd, up and side, so the model's x, y and z axes follow the ground.
    int[][] rows = m.getMatrix();
    rows[0][0] = fwd.vx;
    rows[0][1] = up.vx;
    rows[0][2] = side.vx;
    rows[1][0] = fwd.vy;
    rows[1][1] = up.vy;
    rows[1][2] = side.vy;
    rows[2][0] = fwd.vz;
    rows[2][1] = up.vz;
    rows[2][2] = side.vz;
    m.setMatrix(rows);

    // The yaw is applied after the basis, and the result is stored back in the shared
    // scratchMatrix.
    m.postMultiply(scratchMatrix);
    scratchMatrix.copyFrom(m);

    // Every pooled vector and the matrix are returned to the pool here.
    GameCore.releaseVec3(up);
    GameCore.releaseVec3(dir);
    GameCore.releaseVec3(side);
    GameCore.releaseVec3(fwd);
    GameCore.releaseMatrix(m);

    transform.copyFrom(scratchMatrix);
  }

  public Vec3 getPosition() {
    return body.getPosition();
  }

  public int getRadius() {
    return radius;
  }

  public void setJumping(boolean b) {
    jumping = (byte) (b ? 1 : 0);
  }

  public boolean isJumping() {
    return jumping == 1;
  }

  public void setFiring(boolean b) {
    firing = (byte) (b ? 1 : 0);
  }

  public boolean isFiring() {
    return firing == 1;
  }

  public void render(SceneRenderer renderer, TerrainRenderer terrain) {
    // The style must index one of the four loaded models.
    MeshModel model = models[terrain.getStyle()];
    Vec3 p = body.getPosition();
    int radius = getRadius();

    // The static scratchMatrix is rebuilt on each call: translate, scale by radius, then apply the
    // stored orientation.
    scratchMatrix.setIdentity();
    scratchMatrix.postTranslate(p.vx, p.vy, p.vz);
    scratchMatrix.postScale(radius, radius, radius);
    scratchMatrix.postMultiply(transform);

    model.setTransform(scratchMatrix);

    // The firing flag is passed to setPaused for this draw only, then cleared.
    renderer.setPaused(isFiring());
    renderer.renderSprite(model);
    renderer.setPaused(false);
  }

  public boolean tryMove(CarSensor vehicle) {
    return vehicle.collideWith(body);
  }

  public void updateBody() {
    // Puts the body back at its spawn position.
    body.setPosition(pos);
  }

  public void shift(int dx, int dz) {
    body.getPosition().vx += dx;
    body.getPosition().vz += dz;
  }

  public boolean isActive() {
    return true;
  }
}
