/*
 * Common contract for track objects such as Rock and Sprite3D: rendering, position, collision
 * against a car sensor, flag toggles and shifting.
 */
package unnamed;

public interface Entity {

  public void render(SceneRenderer renderer, TerrainRenderer terrain);

  public boolean isJumping();

  public void setJumping(boolean jumping);

  public Vec3 getPosition();

  public boolean tryMove(CarSensor vehicle);

  public void setFiring(boolean firing);

  public void updateBody();

  public void shift(int dx, int dz);

  public boolean isActive();
}
