/*
 * Tracks nitro charges (0 to 4) and a boost timer. tryBoost is called each step: it may spend a
 * charge, restarts the timer at 3000, and counts it down by dt. While boosting, updateFlames keeps
 * the vehicle's tilt matrix for the last two frames and, from the change in its translation,
 * spawns exhaust particles behind two wheel points. Charges are shared by nothing, but unlimited
 * is a static flag for all instances.
 */
package unnamed;

public class TurboState {

	public static boolean unlimited = false;

	private TransformNode[] history;

	private int charges;
	private int boostTimer = 0;
	private boolean boosting;
	private boolean wasBoosting;

	public TurboState() {
		history = new TransformNode[2];
		for (int i = 0; i < 2; i++) {
			history[i] = new TransformNode();
		}
		wasBoosting = false;
		charges = 0;
	}

	/**
	 * Adds a charge, capped at 4; returns false once full.
	 */
	public boolean addCharge() {
		if (charges < 4) {
			charges++;
			return true;
		}
		return false;
	}

	public int getCharges() {
		return charges;
	}

	public boolean tryBoost(boolean wantBoost, int dt, boolean force) {
		boolean boosted = false;
		// force boosts even with no charge; neither force nor unlimited spends one.
		if (wantBoost && (unlimited || charges > 0 || force)) {
			if (!unlimited && !force) {
				charges--;
			}
			boostTimer = 3000;
			boosted = true;
		}
		if (boostTimer > 0) {
			// Example: with dt 50, a boost lasts 60 calls.
			boostTimer -= dt;
		}
		boosting = false;
		// With dt 0, boosting stays false, so updateFlames records no history and spawns no
		// particles.
		if (isBoosting() && dt > 0) {
			boosting = true;
		}
		return boosted;
	}

	public boolean isBoosting() {
		return boostTimer > 0;
	}

	public int limitSpeed(int speed, int max) {
		// Boost lets speed reach 18/16 of normal. Example: speed 1600, max 2000 gives min(1800,
		// 2250) = 1800.
		return isBoosting() ? Math.min(speed * 18 >> 4, max * 18 >> 4) : speed;
	}

	public void stopBoost() {
		boostTimer = 0;
	}

	public void resetCharges() {
		charges = 1;
	}

	public void updateFlames(SceneRenderer renderer, CarPhysics vehicle) {
		if (isBoosting()) {
			// At boost start both history slots get the current matrix, so the first motion is
			// zero and no particles are spawned.
			if (!wasBoosting) {
				for (int i = 0; i < 2; i++) {
					history[i].copyFrom(vehicle.getTiltMatrix());
				}
			}
			if (boosting) {
				recordHistory(vehicle);
				Vec3 motion = GameCore.acquireVec3Empty();
				Vec3 offset = GameCore.acquireVec3Empty();
				Vec3 firstExhaust = GameCore.acquireVec3Empty();
				Vec3 secondExhaust = GameCore.acquireVec3Empty();
				Vec3 spread = GameCore.acquireVec3Empty();
				int[][] current = history[0].getMatrix();
				// motion is the translation change between the two most recent records.
				motion.setComponents(current[0][3], current[1][3], current[2][3]);
				int[][] previous = history[1].getMatrix();
				motion.subtractComponents(previous[0][3], previous[1][3], previous[2][3]);
				if (motion.vx != 0 || motion.vy != 0 || motion.vz != 0) {
					offset.copyFrom(motion);
					// The offset points backwards along the motion and 500 units up; it is added
					// to wheel points 5 and 6.
					offset.scale(3000);
					offset.negate();
					offset.vy += 500;
					motion.scale(2500);
					secondExhaust.copyFrom(vehicle.getWheels()[5].getPosition());
					secondExhaust.add(offset);
					firstExhaust.copyFrom(vehicle.getWheels()[6].getPosition());
					firstExhaust.add(offset);
					spread.copyFrom(secondExhaust);
					spread.subtract(firstExhaust);
					// A quarter of the difference applied with opposite signs moves each exhaust
					// point a quarter of the way towards the other.
					spread.shiftRight(2);
					firstExhaust.add(spread);
					secondExhaust.subtract(spread);
					ParticleSystem.instance.spawn(firstExhaust, motion, 1);
					ParticleSystem.instance.spawn(secondExhaust, motion, 1);
				}
				GameCore.releaseVec3(motion);
				GameCore.releaseVec3(offset);
				GameCore.releaseVec3(firstExhaust);
				GameCore.releaseVec3(secondExhaust);
				GameCore.releaseVec3(spread);
			}
		}
		wasBoosting = isBoosting();
	}

	private void recordHistory(CarPhysics vehicle) {
		// The loop runs once, moving the newest record into the older slot.
		for (int i = 1; i > 0; i--) {
			history[i].copyFrom(history[i - 1]);
		}
		history[0].copyFrom(vehicle.getTiltMatrix());
		int[][] matrix = history[0].getMatrix();
		// The recorded translation is moved against the vehicle normal by 1/32 of it.
		matrix[0][3] -= vehicle.getNormal().vx >> 5;
		matrix[1][3] -= vehicle.getNormal().vy >> 5;
		matrix[2][3] -= vehicle.getNormal().vz >> 5;
		history[0].setMatrix(matrix);
	}
}
