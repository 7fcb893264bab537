/*
 * Constrains two PhysicsBody positions in 12-bit fixed point (4096 is 1.0), moving each by a share
 * set by its inverse mass. In MODE_ANGULAR, update restores the distance to targetLength. In
 * MODE_LINEAR, it pulls the end toward the closest point on the segment from start to target.
 * MODE_STATIC bodies move only through apply. tmpA and tmpB are scratch vectors shared by every
 * Spring.
 */
package unnamed;

public class Spring {
   private static final int INVERSE_MASS_DEFAULT = 4096;
   
   private static final int MODE_STATIC = 0;
   private static final int MODE_ANGULAR = 1;
   private static final int MODE_LINEAR = 2;
   
   private PhysicsBody startPose;
   private PhysicsBody endPose;
   private PhysicsBody targetPose;
   private PhysicsBody basePose;
   
   private int strength;
   private int scaleFactor;
   private int mode;
   private int targetLength;
   private int inverseMassSum;
   
   public Spring(int mode, int strength, int targetLength,
         PhysicsBody startPose, PhysicsBody endPose, PhysicsBody targetPose) {
      this.mode = mode;
      this.strength = strength;
      this.targetLength = targetLength;
      this.startPose = startPose;
      this.endPose = endPose;
      this.targetPose = targetPose;

      // A non-positive targetLength takes the rest length from the bodies' current distance.
      if (this.mode == MODE_ANGULAR
            && (this.targetLength <= 0)) {
         tmpB.copyFrom(this.endPose.getPosition());
         tmpB.subtract(this.startPose.getPosition());
         this.targetLength = tmpB.length();
      }
      
      if (this.mode != MODE_STATIC) {
         this.inverseMassSum = this.startPose.getInverseMass()
               + this.endPose.getInverseMass();
         // scaleFactor is 1/inverseMassSum in fixed point: two bodies with inverse mass 4096 give
         // a sum of 8192 and a factor of 2048 (0.5).
         this.scaleFactor = (INVERSE_MASS_DEFAULT << 12) / inverseMassSum;
      } else {
         // Static chains keep private copies of the poses, whose offset apply() reuses as the rest
         // offset; targetPose and basePose are the bodies passed in (the parameters), and apply()
         // moves the end body to the start body plus that offset transformed.
         this.startPose = new PhysicsBody(this.startPose);
         this.endPose = new PhysicsBody(this.endPose);
         this.targetPose = startPose;
         this.basePose = endPose;
      }
   }
   
   public void apply(TransformNode transform) {
      if (mode == MODE_STATIC) {
         tmpA.copyFrom(endPose.getPosition());
         tmpA.subtract(startPose.getPosition());
         
         Vec3 out = GameCore.acquireVec3Empty();
         transform.transformPointInto(tmpA, out);
                  
         basePose.getPosition().copyFrom(targetPose.getPosition());
         basePose.getPosition().add(out);
         
         GameCore.releaseVec3(out);
      }
   }
   
   private void adjustLength() {
      Vec3 startLoc = startPose.getPosition();
      Vec3 endLoc = endPose.getPosition();
      
      tmpA.copyFrom(endLoc);
      tmpA.subtract(startLoc);
      
      int currentLength = tmpA.length();
      if (currentLength == targetLength) {
         return;
      }
      
      // With both inverse masses 4096, a current length of 8192 and a target of 4096 give a
      // denominator of 16384 and an update of 1024 (0.25). Each body then moves 0.5 toward the
      // other, leaving length 1.0. A zero denominator comes from coincident points or zero mass,
      // and then nothing moves.
      int denominator = (currentLength*inverseMassSum) >> 12;
      if (denominator == 0) {
         return;
      }
   
      int update = (((currentLength - targetLength) << 12)/denominator);
      // Strength below 4096 scales the correction down, so 2048 halves it; 4096 or more applies it
      // in full.
      if (strength < 4096) {
         update = (update * strength) >> 12;
      }
   
      tmpA.scale(update);

      tmpB.copyFrom(tmpA);
      tmpA.scale(startPose.getInverseMass());
      startLoc.add(tmpA);
      tmpB.scale(endPose.getInverseMass());
      endLoc.subtract(tmpB);
   }

   private void adjustAngle() {
      Vec3 startLoc = startPose.getPosition();
      Vec3 endLoc = endPose.getPosition();
      Vec3 targetLoc = targetPose.getPosition();
      
      tmpB.copyFrom(targetLoc);
      tmpB.subtract(startLoc);
      
      tmpA.copyFrom(endLoc);
      tmpA.subtract(startLoc);
   
      // Projection ratio of end onto the start-to-target segment, clamped to 0..4096 so the
      // closest point stays on the segment. The offset from that point to end is then split
      // between the bodies.
      int dot = (tmpB.dot(tmpA) << 12) / (tmpB.dot(tmpB));
      if (dot < 0) {
         dot = 0;
      } else if (dot > 4096) {
         dot = 4096;
      }
   
      tmpB.scale(dot);
      tmpB.add(startLoc);
      tmpA.copyFrom(endLoc);
      tmpA.subtract(tmpB);
      tmpA.scale(scaleFactor);
   
      tmpB.copyFrom(tmpA);
      tmpA.scale(startPose.getInverseMass());
      startLoc.add(tmpA);
      tmpB.scale(endPose.getInverseMass());
      endLoc.subtract(tmpB);
   }
   
   public void update() {
      switch (mode) {
      case MODE_ANGULAR:
         adjustLength();
         break;

      case MODE_LINEAR:
         adjustAngle();
         break;

      case MODE_STATIC:
         break;
      };
   }
   
   /**
    * Shared scratch vectors, so one apply or update must finish before another starts.
    */
   private static final Vec3 tmpA = new Vec3();
   private static final Vec3 tmpB = new Vec3();
}
