/*
 * Mutable integer 3D vector in 12-bit fixed point, where 4096 stands for 1.0. Each method either
 * changes this vector in place or returns a scalar. Products are shifted right by 12 to stay in
 * the same scale. dot and distanceSquared use long intermediates, while setCross, addScaled, scale
 * and lengthSquared multiply in int.
 */
package unnamed;

public class Vec3 {
   public int vx;
   public int vy;
   public int vz;
   
   public Vec3() {
   }

   public Vec3(Vec3 other) {
      this.vx = other.vx;
      this.vy = other.vy;
      this.vz = other.vz;
   }
   
   public Vec3(int vx, int vy, int vz) {
      this.vx = vx;
      this.vy = vy;
      this.vz = vz;
   }
   
   public final void copyFrom(Vec3 other) {
      this.vx = other.vx;
      this.vy = other.vy;
      this.vz = other.vz;
   }

   public final void setComponents(int vx, int vy, int vz) {
      this.vx = vx;
      this.vy = vy;
      this.vz = vz;
   }
   
   public final int dot(Vec3 other) {
      // (4096,0,0)·(8192,0,0) is 33554432 >> 12 = 8192, that is 1.0·2.0 = 2.0.
      return (int)(((long)vx*other.vx + (long)vy*other.vy + (long)vz*other.vz) >> 12);
   }
   
   public final void setCross(Vec3 lhs, Vec3 rhs) {
      vx = (lhs.vy*rhs.vz - lhs.vz*rhs.vy) >> 12;
      vy = (lhs.vz*rhs.vx - lhs.vx*rhs.vz) >> 12;
      vz = (lhs.vx*rhs.vy - lhs.vy*rhs.vx) >> 12;
   }
   
   public final void add(Vec3 other) {
      vx += other.vx;
      vy += other.vy;
      vz += other.vz;
   }

   public final void addScaled(Vec3 other, int scale) {
      vx += (other.vx * scale) >> 12;
      vy += (other.vy * scale) >> 12;
      vz += (other.vz * scale) >> 12;
   }
   
   public final void addComponents(int vx, int vy, int vz) {
      this.vx += vx;
      this.vy += vy;
      this.vz += vz;
   }

   public final void subtract(Vec3 other) {
      vx -= other.vx;
      vy -= other.vy;
      vz -= other.vz;
   }
   
   public final void subtractComponents(int vx, int vy, int vz) {
      this.vx -= vx;
      this.vy -= vy;
      this.vz -= vz;
   }

   /**
    * The shift floors toward negative infinity: scale 2048 turns 1000 into 500, but -3 into -2.
    */
   public final void scale(int scale) {
      vx *= scale; vx >>= 12;
      vy *= scale; vy >>= 12;
      vz *= scale; vz >>= 12;
   }
   
   public final void normalize() {
      // Scales to length 4096 using a float square root, and the results are truncated toward
      // zero.
      float s = 4096.0f / (float)Math.sqrt((long)vx*vx + (long)vy*vy + (long)vz*vz);
      vx = (int)(s*vx);
      vy = (int)(s*vy);
      vz = (int)(s*vz);
   }
   
   public final int length() {
      return SceneRenderer.sqrtFixed(vx*vx + vy*vy + vz*vz);
   }
   
   public final int lengthSquared() {
      return vx*vx + vy*vy + vz*vz;
   }
   
   public final int distanceSquared(Vec3 other) {
      long dx = other.vx - vx;
      long dy = other.vy - vy;
      long dz = other.vz - vz;
      
      // Shifted by 12 like dot, unlike lengthSquared, which returns the raw sum of squares.
      return (int)((dx*dx + dy*dy + dz*dz) >> 12);
   }

   public final void negate() {
      vx = -vx;
      vy = -vy;
      vz = -vz;
   }
   
   /**
    * Divides by 2^n with flooring, so n = 2 turns -5 into -2.
    */
   public final void shiftRight(int n) {
      vx >>= n;
      vy >>= n;
      vz >>= n;
   }
   
   public void writeTo(int[] buffer, int offset) {
      buffer[offset++] = this.vx;
      buffer[offset++] = this.vy;
      buffer[offset++] = this.vz;
   }
}
