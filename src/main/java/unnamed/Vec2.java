/*
 * Integer 2D vector in 12-bit fixed point, where 4096 is one unit for dot, scale and normalize;
 * the arithmetic methods change the vector in place.
 */
package unnamed;

public class Vec2 {

  public static final Vec2 ZERO = new Vec2(0, 0);
  public int x;
  public int y;

  public Vec2() {
    x = 0;
    y = 0;
  }

  public Vec2(int a, int b) {
    x = a;
    y = b;
  }

  public Vec2(Vec2 v) {
    x = v.x;
    y = v.y;
  }

  public void set(int a, int b) {
    x = a;
    y = b;
  }

  public void set(Vec2 v) {
    set(v.x, v.y);
  }

  public final long dot(Vec2 a) {
    // The products are widened to long and the sum is shifted, e.g. (4096,0)·(4096,0) gives 4096.
    return (long) x * a.x + (long) y * a.y >> 12;
  }

  public final void add(Vec2 b) {
    x += b.x;
    y += b.y;
  }

  public final void subtract(Vec2 b) {
    x -= b.x;
    y -= b.y;
  }

  public final void shiftRight(int shift) {
    x >>= shift;
    y >>= shift;
  }

  public final void subtract(int dx, int dy) {
    x -= dx;
    y -= dy;
  }

  public final void scale(int s) {
    // The product is computed in int before the shift, so large values can overflow; e.g. x 8192
    // scaled by 2048 gives 4096.
    x *= s;
    x = x >> 12;
    y *= s;
    y = y >> 12;
  }

  public final void normalize() {
    // The length estimate is GameCore.maxAbs2 plus minAbs, halved (the shift applies after the
    // addition); a zero estimate leaves the vector unchanged.
    int len = GameCore.maxAbs2(x, y) + GameCore.minAbs(x, y) >> 1;
    if (len > 0) {
      x = (x << 12) / len;
      y = (y << 12) / len;
    }
  }

  public final void negate() {
    x = -x;
    y = -y;
  }

  /**
   * Turns (x, y) into (y, -x), e.g. (1, 0) becomes (0, -1).
   */
  public final void rotate90() {
    int tmp = this.x;
    this.x = y;
    y = -tmp;
  }

  public final boolean sameAs(Vec2 v) {
    return x == v.x && y == v.y;
  }
}
