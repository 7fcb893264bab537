/*
 * Pairs a mutable Vec3 position with an integer radius; getPosition returns the held vector
 * itself, so writes through it move the sphere.
 */
package unnamed;

public class CollisionSphere {
    public Vec3 position = new Vec3();
    public int radius = 0;

    public void setPosition(int x, int y, int z) {
        this.position.setComponents(x, y, z);
    }

    public void setPosition(Vec3 vec) {
        this.position.copyFrom(vec);
    }

    public void setRadius(int m) {
        this.radius = m;
    }

    public Vec3 getPosition() {
        return this.position;
    }
}
