/*
 * Drives a car without player input. Each onEvent call first updates a drift counter. If there is
 * no checkpoint to chase, it eases throttle and steering toward zero. Otherwise it aims at the
 * next checkpoint, which in mode 9 is shifted away from the car ahead, and sets steering and
 * throttle from that aim. Skill, looked up through steerTable, and progress against the player
 * slot scale both controls, which it writes to the throttle, steering, braking and ready fields
 * inherited from Driver.
 */
package unnamed;

public class AiDriver extends Driver {
	/**
	 * Rows are indexed by mode.getAiSkill(), so skill must be 0 to 4. Columns 0 and 1 scale speed
	 * as value*c0 >> c1, so row 1 gives three quarters. Columns 2 and 3 cap each steering change
	 * at |delta|*c2 >> c3.
	 */
	private static final int[][] steerTable = {
		{ 1, 1, 1, 1 }, { 3, 2, 1, 1 }, {13, 4, 3, 2 }, {57, 6, 7, 3 }, {33, 5, 9, 3 }
	};

	private Vec3 targetPoint = new Vec3();
	private RaceSlot ownSlot;
	private RaceSlot playerSlot;
	private ChaseCamera camera;
	private int driftCounter;
	private int driftDirection;
	/**
	 * Holds a car position, not a heading: the point where contact began, which later steps are
	 * measured against.
	 */
	private Vec3 lastHeading;
	private static Vec3 desiredVelocity = new Vec3();
	private static Vec3 tempVec = new Vec3();

	public AiDriver(Car car, GameMode mode, RaceSlot ownSlot, RaceSlot playerSlot, ChaseCamera camera) {
		super(car, mode);
		this.ownSlot = ownSlot;
		this.playerSlot = playerSlot;
		this.camera = camera;
		driftCounter = 0;
		driftDirection = 0;
		lastHeading = new Vec3();
	}

	/**
	 * The counter rises by 3 per step while contact flag bit 2 is set and the position stays
	 * within squared distance 1000 of the recorded position. Otherwise it decays by 1. Past 20, a
	 * random drift side is picked once.
	 */
	private void updateDrift() {
		if (car.hasContact() && (car.getContactFlags() & 2) != 0) {
			if (driftCounter == 0) {
				driftCounter += 3;
				lastHeading.copyFrom(car.getPhysicsBody().getPosition());
			} else {
				if (lastHeading.distanceSquared(car.getPhysicsBody().getPosition()) < 1000) {
					driftCounter += 3;
				}
			}
		} else {
			driftCounter--;
			if (driftCounter < 0) {
				driftCounter = 0;
				driftDirection = 0;
			}
		}

		if (driftCounter > 20 && driftDirection == 0) {
			driftDirection = (GameCore.nextRandom() & 1) == 0 ? 1 : -1;
		}
	}

	/**
	 * Returns false, so onEvent steers, only in racing mode with a next checkpoint. Otherwise it
	 * sets ready and eases off on each call: throttle drops by 24 and steering moves 200 toward
	 * zero, so 350 becomes 150, then 0.
	 */
	private boolean checkOnTrack() {
		if (mode.isRacing()) {
			if (mode.getNextCheckpoint(car) != null) {
				return false;
			}
		}

		ready = true;
		if (throttle > 0) {
			throttle -= 24;
			if (throttle < 0) {
				throttle = 0;
			}
		}

		if (steering > 0) {
			steering -= 200;
			if (steering < 0) {
				steering = 0;
			}
		} else if (steering < 0) {
			steering += 200;
			if (steering > 0) {
				steering = 0;
			}
		}
		return true;
	}

	private void updateTarget() {
		// The target moves away from the car ahead by a weight falling linearly from 4096 at zero
		// Manhattan distance to 0 at 15000. Example: dx=3000, dz=0 gives weight 3276, and x shifts
		// by 3276*3000>>12 = 2399.
		if (mode.getMode() == 9) {
			Car nextCar = mode.getCarAhead(car);
			if (nextCar != null) {
				int dx = nextCar.getPhysicsBody().getPosition().vx - targetPoint.vx;
				int dz = nextCar.getPhysicsBody().getPosition().vz - targetPoint.vz;
				int weight = (15000 - Math.min(15000, Math.abs(dx) + Math.abs(dz))) * 4096 / 15000;
				targetPoint.vx = (int) (targetPoint.vx - (((long)weight * dx) >> 12));
				targetPoint.vz = (int) (targetPoint.vz - (((long)weight * dz) >> 12));
			}
		}
	}

	public void onEvent(int frame, KeyState keys) {
		updateDrift();
		if (checkOnTrack()) {
			return;
		}

		Checkpoint checkpoint = mode.getNextCheckpoint(car);
		targetPoint.vx = checkpoint.getPosition().x;
		targetPoint.vz = checkpoint.getPosition().y;

		updateTarget();

		desiredVelocity.setComponents(targetPoint.vx, 0, targetPoint.vz);
		desiredVelocity.subtract(car.getPhysicsBody().getPosition());
		// Whatever the drift side, the aim is turned a quarter turn in the x-z plane, (x, z) to
		// (-z, x).
		if (driftDirection != 0) {
			int tmp = desiredVelocity.vx;
			desiredVelocity.vx = -desiredVelocity.vz;
			desiredVelocity.vz = tmp;
		}

		int steer = computeSteer();
		applySteer(steer);
		updateSpeed(steer);
	}

	private boolean isAheadOfPlayer() {
		return camera.getFocus().distanceSquared(car
				.getPhysicsBody().getPosition()) > 50000 && playerSlot != null
				&& ownSlot.getProgress() > playerSlot.getProgress();
	}

	private int computeSteer() {
		desiredVelocity.vy = 0;
		desiredVelocity.normalize();

		tempVec.copyFrom(car.getPhysicsBody().getHeadingVector());
		tempVec.vy = 0;
		tempVec.normalize();
		return desiredVelocity.dot(tempVec);
	}

	private void applySteer(int steer) {
		int oldSteering = steering;
		steering = GameCore.clamp(steer, -400, 400);

		int delta = steering - oldSteering;
		int skill = mode.getAiSkill();
		// With skill 1, a jump from 0 to 400 is cut to 200 per call. With skill 4 the cap is 9/8
		// of delta, so it never binds.
		int maxDelta = (Math.abs(delta) * steerTable[skill][2])
				>> steerTable[skill][3];
		if (Math.abs(delta) > maxDelta) {
			steering = oldSteering + (delta < 0 ? -maxDelta : maxDelta);
		}
	}

	private int computeSpeed() {
		int skill = mode.getAiSkill();
		int steerFactor = car.getPower();
		int speedLimit = mode.getAiPaceBias();
		if (isAheadOfPlayer()) {
			int ownValue = ownSlot.getProgress();
			speedLimit = GameCore.clamp(playerSlot.getProgress() - ownValue, -512,
					512);
		}
		// Example: power 1000 and pace -512 give 1000 - 900 = 100, which skill 1 scales to 75. A
		// positive pace adds at most about power/32.
		return (steerFactor + (speedLimit > 0 ? (speedLimit * (steerFactor >> 5))
				>> 9
				: (speedLimit * ((steerFactor * 9) / 10))
						>> 9)) * steerTable[skill][0]
				>> steerTable[skill][1];
	}

	private void updateSpeed(int steer) {
		int distance = GameCore.octLength3(desiredVelocity);
		int skill = mode.getAiSkill();
		int steerFactor = computeSpeed();

		braking = true;
		ready = false;
		throttle += car.getHandling();
		boolean allowed = mode.isAllowed(skill);

		if (allowed) {
			steerFactor = GameCore.clamp(steerFactor, 0,
					Math.max((704 * (4096 - Math.abs(steer))) >> 12, 512));
		}
		throttle = GameCore.clamp(throttle, 0, steerFactor);

		if (allowed && distance < 4000 && throttle > 176) {
			throttle -= 15;
			throttle = GameCore.clamp(throttle, 0, steerFactor);
		}
		applyBrake(distance, steerFactor);
	}

	private void applyBrake(int distance, int maxThrottle) {
		if (mode.isEndMode() && distance < 4000) {
			braking = false;
			ready = true;
			throttle -= 36;
			throttle = GameCore.clamp(throttle, 0, maxThrottle);
		}
	}
}
