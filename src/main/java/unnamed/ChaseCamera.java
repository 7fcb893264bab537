/*
 * Keeps a chase camera whose look point (focus) and anchor are each the mean of a four-slot ring
 * of recent samples. The push methods feed the rings and raise dirty flags; getOffset and
 * getCameraMatrix then recompute the normalized anchor-minus-focus direction and the lookAt matrix
 * only when those flags are set. The move methods snap a point and fill its whole ring, so
 * smoothing restarts from there. shiftHistories slides every stored sample sideways together. zoom
 * moves focal length and lag factor in opposite directions between fixed bounds.
 */
package unnamed;

public class ChaseCamera extends CameraRig {
   private TransformNode transform;
   private Vec3 focus;
   private Vec3 cameraOffset;
   private Vec3 anchor;
   private Vec3 up;
   private boolean offsetDirty;
   /**
    * This starts true so the first getCameraMatrix call builds the matrix even before any focus or
    * anchor call.
    */
   private boolean matrixDirty = true;
   private int focalLength;
   private int previousFocalLength;
   private int nearPlane;
   private int farPlane;
   private int lagFactor;
   private Vec3[] focusHistory;
   private int focusIndex;
   private Vec3[] anchorHistory;
   private int anchorIndex;

   public ChaseCamera(int width, int height) {
      super(width, height, 0);
      this.focus = new Vec3();
      this.anchor = new Vec3();
      this.up = new Vec3(GameCore.UNIT_Y);
      // This is the default view direction; offsetDirty starts false, so it holds until moveAnchor
      // or pushAnchor runs.
      this.cameraOffset = new Vec3(GameCore.NEG_UNIT_Z);
      this.transform = new TransformNode();
      // The transform is registered with the rig once, and later lookAt calls update that same
      // object in place.
      this.setCameraMatrix(this.transform);
      this.focalLength = 623;
      this.nearPlane = 64;
      this.farPlane = 32767;
      this.lagFactor = 32;
      this.focusHistory = new Vec3[4];
      this.focusIndex = 0;
      this.anchorHistory = new Vec3[4];
      this.anchorIndex = 0;

      for(int i = 0; i < 4; ++i) {
         this.focusHistory[i] = new Vec3();
         this.anchorHistory[i] = new Vec3();
      }

   }

   /**
    * Each call moves focal length 20 toward 851 (zoom in) or toward 623 (zoom out), and lagFactor
    * 2 toward 17 or 32; for example, 623 and 32 become 643 and 30. The clamps keep both values in
    * range, and setPerspective runs only when focal length actually changed, so a call at the
    * bound skips it.
    */
   public void zoom(boolean zoomIn) {
      this.previousFocalLength = this.focalLength;
      if (zoomIn) {
         if (this.focalLength < 851) {
            this.focalLength += 20;
         }

         if (this.lagFactor > 17) {
            this.lagFactor -= 2;
         }
      } else {
         if (this.focalLength > 623) {
            this.focalLength -= 20;
         }

         if (this.lagFactor < 32) {
            this.lagFactor += 2;
         }
      }

      this.focalLength = Math.min(851, Math.max(this.focalLength, 623));
      this.lagFactor = Math.min(32, Math.max(this.lagFactor, 17));
      if (this.previousFocalLength != this.focalLength) {
         this.setPerspective(this.nearPlane, this.farPlane, this.focalLength);
      }

   }

   /**
    * lagFactor is in sixteenths, so lag 32 doubles the value and lag 17 gives value*17/16; for
    * example, 100 at lag 32 returns 200.
    */
   public int scaleLag(int value) {
      return value * this.lagFactor >> 4;
   }

   public final TransformNode getCameraMatrix() {
      if (this.offsetDirty) {
         this.offsetDirty = false;
         this.cameraOffset.setComponents(this.anchor.vx - this.focus.vx, this.anchor.vy - this.focus.vy, this.anchor.vz - this.focus.vz);
         this.cameraOffset.normalize();
      }

      if (this.matrixDirty) {
         this.matrixDirty = false;
         this.transform.setIdentity();
         // Focus and anchor moves set matrixDirty.
         this.transform.lookAt(this.focus, this.cameraOffset, this.up);
      }

      // The lazy refresh above must finish before the base class is asked for the matrix.
      return super.getCameraMatrix();
   }

   public Vec3 getOffset() {
      if (this.offsetDirty) {
         this.offsetDirty = false;
         this.cameraOffset.setComponents(this.anchor.vx - this.focus.vx, this.anchor.vy - this.focus.vy, this.anchor.vz - this.focus.vz);
         this.cameraOffset.normalize();
      }

      return this.cameraOffset;
   }

   public Vec3 getFocus() {
      return this.focus;
   }

   /**
    * Every history slot gets the point, so the next pushAnchor average starts from it instead of
    * blending with old samples.
    */
   public void moveAnchor(int x, int y, int z) {
      this.anchor.setComponents(x, y, z);

      for(int i = 0; i < 4; ++i) {
         this.anchorHistory[i].setComponents(x, y, z);
      }

      this.offsetDirty = true;
      this.matrixDirty = true;
   }

   /**
    * Only x and z of the stored samples move; focus and anchor themselves keep their values until
    * the next push recomputes them.
    */
   public void shiftHistories(int dx, int dz) {
      for(int i = 0; i < 4; ++i) {
         this.focusHistory[i].vx += dx;
         this.focusHistory[i].vz += dz;
         this.anchorHistory[i].vx += dx;
         this.anchorHistory[i].vz += dz;
      }

   }

   // Focus is the average of the last four pushed positions.
   public void pushFocus(int x, int y, int z) {
      // The new sample overwrites the oldest slot, and the index wraps from 3 back to 0.
      this.focusHistory[this.focusIndex++].setComponents(x, y, z);
      if (this.focusIndex >= 4) {
         this.focusIndex = 0;
      }

      this.focus.setComponents(0, 0, 0);

      for(int i = 0; i < 4; ++i) {
         this.focus.add(this.focusHistory[i]);
      }

      // The four-slot sum is divided by 4; for example, x samples 0, 4, 8 and 12 sum to 24, and
      // 24>>2 = 6.
      this.focus.shiftRight(2);
      this.matrixDirty = true;
   }

   public void pushAnchor(int x, int y, int z) {
      this.anchorHistory[this.anchorIndex++].setComponents(x, y, z);
      if (this.anchorIndex >= 4) {
         this.anchorIndex = 0;
      }

      this.anchor.setComponents(0, 0, 0);

      for(int i = 0; i < 4; ++i) {
         this.anchor.add(this.anchorHistory[i]);
      }

      this.anchor.shiftRight(2);
      this.offsetDirty = true;
      this.matrixDirty = true;
   }

   public void moveFocus(int x, int y, int z) {
      this.focus.setComponents(x, y, z);

      for(int i = 0; i < 4; ++i) {
         this.focusHistory[i].setComponents(x, y, z);
      }

      this.matrixDirty = true;
   }
}
