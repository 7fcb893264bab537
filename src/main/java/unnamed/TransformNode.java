/*
 * Wraps an M3G Transform and converts between the game's integer conventions and its floats.
 * Rotation and scale entries are fixed point with 4096 = 1.0, translations and points are plain
 * integers, and angles use 4096 per turn. Instance arrays are reused, so a matrix returned by
 * getMatrix is overwritten by the next call. The static point array and rotation scratch are
 * shared by every instance.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public class TransformNode {
   private static final TransformNode IDENTITY_SCRATCH = new TransformNode();
   private static final float[] point = new float[4];
   public Transform transform;
   private int[][] matrixInts;
   private float[] matrixFloats;

   public TransformNode() {
      this.matrixInts = new int[3][4];
      this.matrixFloats = new float[16];
      this.transform = new Transform();
   }

   public Vec3 transformPoint(Vec3 source) {
      point[0] = (float)source.vx;
      point[1] = (float)source.vy;
      point[2] = (float)source.vz;
      this.transform.transform(point);
      // Each call allocates a new Vec3, while transformPointInto writes into a given target
      // instead; the float results are truncated toward zero.
      return new Vec3((int)point[0], (int)point[1], (int)point[2]);
   }

   public void transformPointInto(Vec3 source, Vec3 target) {
      point[0] = (float)source.vx;
      point[1] = (float)source.vy;
      point[2] = (float)source.vz;
      this.transform.transform(point);
      target.setComponents((int)point[0], (int)point[1], (int)point[2]);
   }

   // Rotation entries are returned in fixed point (4096 = 1.0), translation unscaled.
   public int[][] getMatrix() {
      // The matrix is read row-major, and only the top three rows are converted into the same int
      // array each call.
      this.transform.get(this.matrixFloats);
      this.matrixInts[0][0] = (int)(this.matrixFloats[0] * 4096.0F);
      this.matrixInts[0][1] = (int)(this.matrixFloats[1] * 4096.0F);
      this.matrixInts[0][2] = (int)(this.matrixFloats[2] * 4096.0F);
      this.matrixInts[0][3] = (int)this.matrixFloats[3];
      this.matrixInts[1][0] = (int)(this.matrixFloats[4] * 4096.0F);
      this.matrixInts[1][1] = (int)(this.matrixFloats[5] * 4096.0F);
      this.matrixInts[1][2] = (int)(this.matrixFloats[6] * 4096.0F);
      this.matrixInts[1][3] = (int)this.matrixFloats[7];
      this.matrixInts[2][0] = (int)(this.matrixFloats[8] * 4096.0F);
      this.matrixInts[2][1] = (int)(this.matrixFloats[9] * 4096.0F);
      this.matrixInts[2][2] = (int)(this.matrixFloats[10] * 4096.0F);
      this.matrixInts[2][3] = (int)this.matrixFloats[11];
      return this.matrixInts;
   }

   public void setMatrix(int[][] matrix) {
      // This is the inverse of getMatrix; for example, entry 2048 becomes 0.5. The bottom row is
      // always forced to 0,0,0,1.
      this.matrixFloats[0] = 0.00024414062F * (float)matrix[0][0];
      this.matrixFloats[1] = 0.00024414062F * (float)matrix[0][1];
      this.matrixFloats[2] = 0.00024414062F * (float)matrix[0][2];
      this.matrixFloats[3] = (float)matrix[0][3];
      this.matrixFloats[4] = 0.00024414062F * (float)matrix[1][0];
      this.matrixFloats[5] = 0.00024414062F * (float)matrix[1][1];
      this.matrixFloats[6] = 0.00024414062F * (float)matrix[1][2];
      this.matrixFloats[7] = (float)matrix[1][3];
      this.matrixFloats[8] = 0.00024414062F * (float)matrix[2][0];
      this.matrixFloats[9] = 0.00024414062F * (float)matrix[2][1];
      this.matrixFloats[10] = 0.00024414062F * (float)matrix[2][2];
      this.matrixFloats[11] = (float)matrix[2][3];
      this.matrixFloats[12] = 0.0F;
      this.matrixFloats[13] = 0.0F;
      this.matrixFloats[14] = 0.0F;
      this.matrixFloats[15] = 1.0F;
      this.transform.set(this.matrixFloats);
   }

   public final void setIdentity() {
      this.transform.setIdentity();
   }

   public final void copyFrom(TransformNode other) {
      this.transform.set(other.transform);
   }

   public final void postMultiply(TransformNode other) {
      this.transform.postMultiply(other.transform);
   }

   public final void setProduct(TransformNode first, TransformNode second) {
      this.transform.set(first.transform);
      this.transform.postMultiply(second.transform);
   }

   public final void postTranslate(int x, int y, int z) {
      this.transform.postTranslate((float)x, (float)y, (float)z);
   }

   public final void lookAt(Vec3 position, Vec3 direction, Vec3 up) {
      // Direction is fixed point, as 4096 per unit. right is the horizontal perpendicular
      // (-dz,0,dx) normalized, and up is built from right and direction. The matrix columns are
      // right, up and -direction, with position as the translation.
      float dirX = 0.00024414062F * (float)direction.vx;
      float dirY = 0.00024414062F * (float)direction.vy;
      float dirZ = 0.00024414062F * (float)direction.vz;
      float sideX = -dirZ;
      float sideZ = dirX;
      float invLength = 1.0F / (float)Math.sqrt((double)(sideX * sideX + sideZ * sideZ));
      float rightX = sideX * invLength;
      float rightZ = sideZ * invLength;
      float upX = -rightZ * dirY;
      float upY = rightZ * dirX - rightX * dirZ;
      float upZ = rightX * dirY;
      this.matrixFloats[0] = rightX;
      this.matrixFloats[1] = upX;
      this.matrixFloats[2] = -dirX;
      this.matrixFloats[3] = (float)position.vx;
      this.matrixFloats[4] = 0.0F;
      this.matrixFloats[5] = upY;
      this.matrixFloats[6] = -dirY;
      this.matrixFloats[7] = (float)position.vy;
      this.matrixFloats[8] = rightZ;
      this.matrixFloats[9] = upZ;
      this.matrixFloats[10] = -dirZ;
      this.matrixFloats[11] = (float)position.vz;
      this.matrixFloats[12] = 0.0F;
      this.matrixFloats[13] = 0.0F;
      this.matrixFloats[14] = 0.0F;
      this.matrixFloats[15] = 1.0F;
      this.transform.set(this.matrixFloats);
   }

   public final void postScale(int x, int y, int z) {
      // The scale is fixed point, so 4096 keeps the size and 8192 doubles it.
      this.transform.postScale(0.00024414062F * (float)x, 0.00024414062F * (float)y, 0.00024414062F * (float)z);
   }

   // Angles use 4096 units per full turn.
   public final void postRotate(int angleX, int angleY, int angleZ) {
      // The axes are applied in X, Y, Z order, each post-multiplied. 0.087890625 is 360/4096
      // degrees per unit, so 1024 gives 90 degrees. The first nonzero axis is rotated directly,
      // and later axes go through the shared static scratch transform reset to identity.
      boolean rotated = false;
      if (angleX != 0) {
         this.transform.postRotate(0.087890625F * (float)angleX, 1.0F, 0.0F, 0.0F);
         rotated = true;
      }

      if (angleY != 0) {
         if (rotated) {
            Transform scratch = IDENTITY_SCRATCH.transform;
            scratch.setIdentity();
            scratch.postRotate(0.087890625F * (float)angleY, 0.0F, 1.0F, 0.0F);
            this.transform.postMultiply(scratch);
         } else {
            this.transform.postRotate(0.087890625F * (float)angleY, 0.0F, 1.0F, 0.0F);
         }

         rotated = true;
      }

      if (angleZ != 0) {
         if (rotated) {
            Transform scratch = IDENTITY_SCRATCH.transform;
            scratch.setIdentity();
            scratch.postRotate(0.087890625F * (float)angleZ, 0.0F, 0.0F, 1.0F);
            this.transform.postMultiply(scratch);
         } else {
            this.transform.postRotate(0.087890625F * (float)angleZ, 0.0F, 0.0F, 1.0F);
         }
      }

   }
}
