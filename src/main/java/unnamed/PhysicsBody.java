/*
 * Holds a point mass with a current position, the previous position (displayPosition), a spawn
 * point (rest) and a velocity accumulator. For mode 1 only, update advances position by the damped
 * last movement plus the accumulated velocity, then clears velocity and grounded. setPosition and
 * translate move the current and previous positions together, so no motion is implied by a
 * teleport. reset returns everything to rest.
 */
package unnamed;

public class PhysicsBody {
   /**
    * One static scratch vector is shared by every body and reused within each update call.
    */
   private static final Vec3 scratch = new Vec3();
   private Vec3 position;
   private Vec3 rest;
   private Vec3 displayPosition;
   private Vec3 velocity;
   private int mode;
   private int inverseMass;
   private int friction;
   private int timer;
   private boolean grounded;

   public PhysicsBody(int mode, int x, int y, int z, int mass, int friction) {
      this.mode = mode;
      this.friction = friction;
      this.position = new Vec3(x, y, z);
      this.rest = new Vec3(this.position);
      // 16777216 is 1<<24, so mass 4096 gives inverseMass 4096; a mass of 0 or less gives 0.
      this.inverseMass = mass > 0 ? 16777216 / mass : 0;
      this.displayPosition = new Vec3(this.position);
      this.velocity = new Vec3();
   }

   public PhysicsBody(PhysicsBody other) {
      // Mass 0 is passed and inverseMass is then copied directly, so no division happens. The new
      // body's rest is the other body's current position, not its rest.
      this(other.getMode(), other.getPosition().vx, other.getPosition().vy, other.getPosition().vz, 0, other.getFriction());
      this.inverseMass = other.getInverseMass();
   }

   public void reset() {
      this.position.copyFrom(this.rest);
      this.displayPosition.copyFrom(this.rest);
      this.velocity.setComponents(0, 0, 0);
      this.grounded = false;
      this.timer = 0;
   }

   // Steps from the previous position plus the accumulated velocity.
   public void update(int timeStep, int damping) {
      if (this.mode == 1) {
         scratch.copyFrom(this.position);
         scratch.subtract(this.displayPosition);
         scratch.scale(damping);
         scratch.add(this.velocity);
         // The step factor is timeStep<<24 divided by 204800; for example, timeStep 50 gives 4096.
         // timeStep << 24 exceeds the int range once timeStep reaches 128.
         int stepScale = (timeStep << 12 << 12) / 204800;
         scratch.scale(stepScale);
         // The current position is saved as the previous one before advancing, so the next step's
         // difference equals this step's movement.
         this.displayPosition.copyFrom(this.position);
         this.position.add(scratch);
         // Velocity acts as a per-step accumulator and grounded is cleared here, so both must be
         // set again before the next update.
         this.velocity.setComponents(0, 0, 0);
         this.grounded = false;
      }

   }

   public int getMode() {
      return this.mode;
   }

   public int getFriction() {
      return this.friction;
   }

   public int getInverseMass() {
      return this.inverseMass;
   }

   public Vec3 getRest() {
      return this.rest;
   }

   public Vec3 getPosition() {
      return this.position;
   }

   public Vec3 getVelocity() {
      return this.velocity;
   }

   public boolean isGrounded() {
      return this.grounded;
   }

   public void setGrounded(boolean grounded) {
      this.grounded = grounded;
   }

   public void setTimer(int timer) {
      this.timer = timer;
   }

   public int getTimer() {
      return this.timer;
   }

   public void setPosition(Vec3 target) {
      this.position.copyFrom(target);
      this.displayPosition.copyFrom(target);
   }

   public void nudge(Vec3 offset) {
      this.translate(offset.vx, offset.vy, offset.vz);
   }

   public void translate(int dx, int dy, int dz) {
      this.position.addComponents(dx, dy, dz);
      this.displayPosition.addComponents(dx, dy, dz);
   }
}
