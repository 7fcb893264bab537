/*
 * Simulates a car as thirteen point bodies joined by twenty-two springs and derives its pose from
 * them. Each update steps bodies 0 to 8 under gravity and a surface-dependent push. It then makes
 * two passes, each clamping bodies 0 to 7 to the terrain, running springs 0 to 17 and rebuilding
 * the matrices from bodies 0 to 3. updateMatrices writes the position, the three axes and the
 * matrices that rendering, realign and the getters read, so it must follow any change to the
 * bodies. updateStateFlags turns the grounded state left by collision into the flipped, on-wheels
 * and airborne flags.
 */
package unnamed;

public class CarPhysics {
	/**
	 * Indexed by terrain style, so the style must be 0 to 3. Column 0 scales the push vector
	 * together with scaleFactor. Column 1 sets the grounded force as 1024*c1/scaleFactor.
	 */
	private static final int[][] wheelTuning = { { 2925, 6144 },
			{ 1950, 9420 }, { 1024, 13107 }, { 3413, 6144 } };
	private PhysicsBody[] wheels;
	private Spring[] springs;

	private TransformNode chassisMatrix = new TransformNode();
	private TransformNode wheelMatrix = new TransformNode();
	private TransformNode boundsMatrix = new TransformNode();
	private TransformNode tiltMatrix = new TransformNode();

	private Vec3 lastPosition = new Vec3();
	private Vec3 position = new Vec3();
	private Vec3 normal = new Vec3();
	private Vec3 accel = new Vec3();
	private Vec3 heading = new Vec3();
	private Vec3 tmpVec = new Vec3();

	private MeshModel bodyModel;
	private static MeshModel leftModel;
	private static MeshModel rightModel;

	private static TexturedAppearance renderContext = null;
	private boolean[] wheelOnGround = new boolean[4];
	private boolean flipped;
	private boolean onWheels;
	private boolean airborne;
	private int suspensionSum;
	private int speedScale;
	private int surfaceType;

	/**
	 * Indexed by surfaceType 0 to 2. Column 0 scales the yaw-rotated push on bodies 4 and 7;
	 * column 1 scales the unrotated push on bodies 5 and 6.
	 */
	public static final int[][] surfaceGrip = { { 7104, 2048 },
			{ 3072, 6144 }, { 4992, 5120 } };

	public CarPhysics(int modelIndex, int length, int width, int span,
			int springStiffness, int baseHeight, int speedScale, int surfaceType) {
		int fullScale = 4096;
		int stiffness = fullScale;

		int wheelRadius = 256;
		int wheelDepth = 179;
		int refRadius = wheelRadius;

		this.speedScale = speedScale;
		this.surfaceType = surfaceType;

		// Example: speedScale 6144 gives radius 384 and depth 268. yAdjust then lowers the top
		// bodies by the 128 that the radius grew.
		wheelRadius = wheelRadius * speedScale >> 12;
		wheelDepth = wheelDepth * speedScale >> 12;

		int yAdjust = baseHeight - (wheelRadius - refRadius);

		int halfWidth = width >> 1;
		int frontHalfSpan = span >> 1;
		// The shift binds after the subtraction, so this is (length - halfWidth) / 2.
		int sideOffset = length - halfWidth >> 1;
		int rearHalfSpan = span >> 1;
		int rearOffset = length / 2 + wheelDepth;
		int baseY = wheelRadius;
		int topY = baseY + yAdjust + halfWidth;

		// Bodies 0 to 3 are the upper corners, 4 to 7 sit at wheel height with the wheel radius,
		// and 8 is above the centre. Bodies 9 to 12 repeat the positions of 4 to 7 with zero
		// parameters.
		wheels = new PhysicsBody[13];
		wheels[0] = new PhysicsBody(1, frontHalfSpan, topY, sideOffset,
				fullScale, halfWidth);
		wheels[1] = new PhysicsBody(1, -frontHalfSpan, topY, sideOffset,
				fullScale, halfWidth);
		wheels[2] = new PhysicsBody(1, -frontHalfSpan, topY, -sideOffset,
				fullScale, halfWidth);
		wheels[3] = new PhysicsBody(1, frontHalfSpan, topY, -sideOffset,
				fullScale, halfWidth);
		wheels[4] = new PhysicsBody(1, rearHalfSpan, baseY, rearOffset,
				fullScale, wheelRadius);
		wheels[5] = new PhysicsBody(1, -rearHalfSpan, baseY, rearOffset,
				fullScale, wheelRadius);
		wheels[6] = new PhysicsBody(1, -rearHalfSpan, baseY, -rearOffset,
				fullScale, wheelRadius);
		wheels[7] = new PhysicsBody(1, rearHalfSpan, baseY, -rearOffset,
				fullScale, wheelRadius);
		wheels[8] = new PhysicsBody(1, 0, topY + halfWidth, 0, fullScale, 0);
		wheels[9] = new PhysicsBody(0, rearHalfSpan, baseY, rearOffset, 0, 0);
		wheels[10] = new PhysicsBody(0, -rearHalfSpan, baseY, rearOffset, 0, 0);
		wheels[11] = new PhysicsBody(0, -rearHalfSpan, baseY, -rearOffset, 0,
				0);
		wheels[12] = new PhysicsBody(0, rearHalfSpan, baseY, -rearOffset, 0, 0);

		// Springs 0 to 5 are the edges and diagonals of the 0-3 square, and 6 to 9 link corners to
		// bodies 4 to 7 with springStiffness. Each of 10 to 13 joins three bodies, 14 to 17 tie
		// corners to 9 to 12, and 18 to 21 tie corners to body 8.
		springs = new Spring[22];
		springs[0] = new Spring(1, stiffness, 0, wheels[0], wheels[1], null);
		springs[1] = new Spring(1, stiffness, 0, wheels[1], wheels[2], null);
		springs[2] = new Spring(1, stiffness, 0, wheels[2], wheels[3], null);
		springs[3] = new Spring(1, stiffness, 0, wheels[3], wheels[0], null);
		springs[4] = new Spring(1, stiffness, 0, wheels[0], wheels[2], null);
		springs[5] = new Spring(1, stiffness, 0, wheels[1], wheels[3], null);
		springs[6] = new Spring(1, springStiffness, 0, wheels[0], wheels[4],
				null);
		springs[7] = new Spring(1, springStiffness, 0, wheels[1], wheels[5],
				null);
		springs[8] = new Spring(1, springStiffness, 0, wheels[2], wheels[6],
				null);
		springs[9] = new Spring(1, springStiffness, 0, wheels[3], wheels[7],
				null);
		springs[10] = new Spring(2, stiffness, 0, wheels[0], wheels[4],
				wheels[9]);
		springs[11] = new Spring(2, stiffness, 0, wheels[1], wheels[5],
				wheels[10]);
		springs[12] = new Spring(2, stiffness, 0, wheels[2], wheels[6],
				wheels[11]);
		springs[13] = new Spring(2, stiffness, 0, wheels[3], wheels[7],
				wheels[12]);
		springs[14] = new Spring(0, 0, 0, wheels[0], wheels[9], null);
		springs[15] = new Spring(0, 0, 0, wheels[1], wheels[10], null);
		springs[16] = new Spring(0, 0, 0, wheels[2], wheels[11], null);
		springs[17] = new Spring(0, 0, 0, wheels[3], wheels[12], null);
		springs[18] = new Spring(1, stiffness, 0, wheels[0], wheels[8], null);
		springs[19] = new Spring(1, stiffness, 0, wheels[1], wheels[8], null);
		springs[20] = new Spring(1, stiffness, 0, wheels[2], wheels[8], null);
		springs[21] = new Spring(1, stiffness, 0, wheels[3], wheels[8], null);

		// Building the pose first and then copying it into lastPosition makes isMoving false until
		// the first update.
		updateMatrices();
		lastPosition.copyFrom(position);

		// The texture and both wheel models are static, so they load once and every car shares
		// them. Any exception while loading is caught and ignored.
		try {
			if (renderContext == null) {
				renderContext = GameCore.getTexture(1);
			}

			if (leftModel == null) {
				leftModel = GameCore.loadModelWithTexture(0, renderContext);
			}
			if (rightModel == null) {
				rightModel = GameCore.loadModelWithTexture(1, renderContext);
			}
			bodyModel = GameCore.loadModelWithTexture(modelIndex, renderContext);
		} catch (Exception e) {
		}
	}

	public void update(int delta, TerrainRenderer terrain, Vec3 pos, int yaw,
			boolean trackGround, int scaleFactor) {
		// The snapshot is taken before stepping, so isMovingBeyond measures one update's movement.
		lastPosition.copyFrom(position);
		if (trackGround) {
			for (int k = 0; k < 4; k++) {
				wheelOnGround[k] = wheels[4 + k].isGrounded();
			}
		}

		applyWheelForces(delta, pos, yaw, terrain.getStyle(), scaleFactor);
		applyCollision(terrain);

		if (trackGround) {
			for (int k = 0; k < 4; k++) {
				if (!wheelOnGround[k]) {
					if (wheels[4 + k].isGrounded()) {
					}
				}
			}
		}
	}

	private void applyWheelForces(int delta, Vec3 pos, int dy,
			int detailLevel, int scaleFactor) {
		int i;
		PhysicsBody wheel;
		chassisMatrix.setIdentity();
		chassisMatrix.postRotate(0, -dy, 0);

		// Scales the caller's vector in place by c0*scaleFactor >> 12, so the caller sees the
		// change.
		pos.scale((wheelTuning[detailLevel][0] * scaleFactor) >> 12);
		for (i = 0; i < 9; i++) {
			wheel = wheels[i];
			// Airborne bodies use 4032. For a grounded body, style 0 with scaleFactor 4096 gives
			// 1024*6144/4096 = 1536.
			int force = 4032;

			if (wheel.isGrounded()) {
				force = (1024 * wheelTuning[detailLevel][1]) / scaleFactor;
				if (i >= 4 && i <= 7) {
					if (i == 4 || i == 7) {
						chassisMatrix.transformPointInto(pos, tmpVec);
						tmpVec.scale(surfaceGrip[surfaceType][0]);
					} else {
						tmpVec.copyFrom(pos);
						tmpVec.scale(surfaceGrip[surfaceType][1]);
					}
					wheel.getVelocity().add(tmpVec);
				}
			}

			// Each of bodies 0 to 8 loses 32 of vertical velocity per step before integrating.
			// Bodies 9 to 12 are not stepped here.
			wheel.getVelocity().subtractComponents(0, 32, 0);
			wheel.update(delta, force);
		}
	}

	private void applyCollision(TerrainRenderer terrain) {
		int i;
		PhysicsBody wheel;
		// Each pass clamps to the ground, runs the springs and rebuilds the matrices, so the
		// second pass starts from the corrected pose.
		int iterations = 2;
		for (i = 0; i < iterations; i++) {
			for (int k = 0; k < 8; k++) {
				wheel = wheels[k];
				// The floor is the body's getFriction value plus the terrain height, or that value
				// alone when there is no terrain.
				int groundY = wheel.getFriction();
				if (terrain != null) {
					groundY += terrain.heightAt(wheel.getPosition().vx,
							wheel.getPosition().vz);
				}

				if (wheel.getPosition().vy < groundY) {
					wheel.getPosition().vy = groundY;
					wheel.setGrounded(true);
				} else {
					wheel.setGrounded(false);
					// An airborne body stores its height above the floor, and updateStateFlags
					// sums that value into suspensionSum.
					wheel.setTimer(wheel.getPosition().vy - groundY);
				}
			}
			// Springs 14 to 17 use the current orientation and run before 0 to 13. Springs 18 to
			// 21 are not run here.
			for (int k = 14; k < 18; k++) {
				springs[k].apply(boundsMatrix);
			}
			for (int k = 0; k < 14; k++) {
				springs[k].update();
			}
			updateMatrices();
		}
	}

	public boolean isMoving() {
		return isMovingBeyond(0);
	}

	/**
	 * Compares the largest single-axis change since the last update, not the straight-line
	 * distance.
	 */
	public boolean isMovingBeyond(int threshold) {
		return Math.max(Math.max(Math.abs(lastPosition.vx - position.vx),
				Math.abs(lastPosition.vy - position.vy)),
				Math.abs(lastPosition.vz - position.vz)) > threshold;
	}

	public int getSteerAngle() {
		Vec3 dir = new Vec3(heading);
		dir.vy = 0;
		dir.normalize();
		dir.negate();
		// Yaw comes from the negated flat heading: the acos of z, negated when x is negative.
		int angle = GameCore.acosFixed(dir.vz);
		if (dir.vx < 0) {
			angle = -angle;
		}
		return angle;
	}

	public void realign() {
		int steerAngle = getSteerAngle();
		// The matrix taken from acquireMatrix is handed back through releaseMatrix below.
		TransformNode rotation = GameCore.acquireMatrix();
		rotation.postRotate(0, steerAngle, 0);

		// Starts at 0, so the car is placed at least 64 up even when every body is lower.
		int maxHeight = 0;
		for (int i = 0; i < 8; i++) {
			if (wheels[i].getPosition().vy > maxHeight) {
				maxHeight = wheels[i].getPosition().vy;
			}
		}

		for (int i = 0; i < wheels.length; i++) {
			wheels[i].reset();
			Vec3 rotated = rotation.transformPoint(wheels[i].getPosition());
			wheels[i].setPosition(rotated);
			wheels[i].translate(position.vx, maxHeight + 64, position.vz);
		}
		GameCore.releaseMatrix(rotation);
		updateMatrices();
		updateStateFlags();
	}

	public void updateStateFlags() {
		int frontCount = 0;
		int rearCount = 0;
		for (int i = 0; i < 4; i++) {
			if (wheels[i].isGrounded()) {
				frontCount++;
			}
		}
		suspensionSum = 0;
		for (int i = 4; i < 8; i++) {
			if (wheels[i].isGrounded()) {
				rearCount++;
			}
			suspensionSum += wheels[i].getTimer();
		}

		// Both flags can hold at once: two grounded bodies in each group set flipped and onWheels.
		flipped = rearCount < 3 && frontCount > 1;
		onWheels = frontCount < 3 && rearCount > 1;
		airborne = frontCount == 0 && rearCount == 0;
		// An eighth of the four rear timers, which is half their mean: timers 16, 16, 0, 0 give 4.
		suspensionSum >>= 3;
	}

	public void updateMatrices() {
		position.copyFrom(wheels[0].getPosition());
		position.add(wheels[1].getPosition());
		position.add(wheels[2].getPosition());
		position.add(wheels[3].getPosition());
		position.vx >>= 2;
		position.vy >>= 2;
		position.vz >>= 2;

		wheelMatrix.setIdentity();
		wheelMatrix.postTranslate(position.vx, position.vy, position.vz);

		normal.copyFrom(wheels[0].getPosition());
		normal.subtract(wheels[1].getPosition());
		normal.normalize();

		heading.copyFrom(wheels[2].getPosition());
		heading.subtract(wheels[1].getPosition());

		// normal is the unit edge from body 1 to body 0. accel is normal crossed with the edge
		// from 1 to 2, normalized. heading is then recomputed as normal crossed with accel, so the
		// three are perpendicular.
		accel.setCross(normal, heading);
		accel.normalize();

		heading.setCross(normal, accel);
		// The three axes become columns 0, 1 and 2 of the orientation, and tiltMatrix adds the
		// centre translation to it.
		int[][] matrix = boundsMatrix.getMatrix();
		matrix[0][0] = normal.vx;
		matrix[0][1] = accel.vx;
		matrix[0][2] = heading.vx;
		matrix[1][0] = normal.vy;
		matrix[1][1] = accel.vy;
		matrix[1][2] = heading.vy;
		matrix[2][0] = normal.vz;
		matrix[2][1] = accel.vz;
		matrix[2][2] = heading.vz;
		boundsMatrix.setMatrix(matrix);

		tiltMatrix.setIdentity();
		tiltMatrix.setProduct(wheelMatrix, boundsMatrix);
	}

	private TransformNode scratchMatrix = new TransformNode();

	private void renderWheel(SceneRenderer renderer, MeshModel model,
			Vec3 pos, TransformNode transform, int scale) {
		scratchMatrix.setIdentity();
		scratchMatrix.postTranslate(pos.vx, pos.vy, pos.vz);
		// A scale of 0 or 4096 skips scaling; the body is drawn with 0.
		if (scale > 0 && scale != 4096) {
			scratchMatrix.postScale(scale, scale, scale);
		}
		if (transform != null) {
			scratchMatrix.postMultiply(transform);
		}
		scratchMatrix.postMultiply(boundsMatrix);
		model.setTransform(scratchMatrix);
		renderer.renderSprite(model);
	}

	/**
	 * Unlike renderWheel, the given transform is used in place of boundsMatrix, so parts are drawn
	 * at their rest offsets.
	 */
	private void renderPart(SceneRenderer renderer, MeshModel model,
			Vec3 pos, int scale, TransformNode transform) {
		if (transform == null) {
			scratchMatrix.setIdentity();
		} else {
			scratchMatrix.copyFrom(transform);
		}
		scratchMatrix.postTranslate(pos.vx, pos.vy, pos.vz);
		if (scale > 0 && scale != 4096) {
			scratchMatrix.postScale(scale, scale, scale);
		}
		model.setTransform(scratchMatrix);
		renderer.renderSprite(model);
	}

	public void render(SceneRenderer renderer, boolean drawWheels,
			boolean drawBody, boolean drawShadow, boolean drawEffect,
			int steer, int frame) {
		// Only bodies 7 and 4 get the steer rotation.
		TransformNode tempMatrix = this.tempMatrix;
		tempMatrix.setIdentity();
		tempMatrix.postRotate(0, -steer, 0);

		renderWheel(renderer, leftModel, wheels[7].getPosition(),
				tempMatrix, speedScale);
		renderWheel(renderer, leftModel, wheels[6].getPosition(), null,
				speedScale);
		renderWheel(renderer, rightModel, wheels[4].getPosition(),
				tempMatrix, speedScale);
		renderWheel(renderer, rightModel, wheels[5].getPosition(), null,
				speedScale);
		renderWheel(renderer, bodyModel, position, null, 0);
	}

	private TransformNode tempMatrix = new TransformNode();

	public void renderAtRest(SceneRenderer renderer, TransformNode transform) {
		renderPart(renderer, leftModel, wheels[7].getRest(), speedScale,
				transform);
		renderPart(renderer, leftModel, wheels[6].getRest(), speedScale,
				transform);
		renderPart(renderer, rightModel, wheels[4].getRest(), speedScale,
				transform);
		renderPart(renderer, rightModel, wheels[5].getRest(), speedScale,
				transform);

		tmpVec.copyFrom(wheels[0].getRest());
		tmpVec.add(wheels[1].getRest());
		tmpVec.add(wheels[2].getRest());
		tmpVec.add(wheels[3].getRest());
		tmpVec.vx >>= 2;
		tmpVec.vy >>= 2;
		tmpVec.vz >>= 2;
		renderPart(renderer, bodyModel, tmpVec, 0, transform);
	}

	/**
	 * Centre of bodies 4 to 7 in x and z. vy is summed, then set to 0.
	 */
	public void computeCenter(Vec3 center) {
		center.setComponents(0, 0, 0);
		for (int i = 4; i < 8; i++) {
			center.add(wheels[i].getPosition());
		}
		center.vx >>= 2;
		center.vz >>= 2;
		center.vy = 0;
	}

	/**
	 * Moves the bodies and position but neither lastPosition nor the matrices. Until the next
	 * update, isMovingBeyond counts the shift, and the matrices stay as they were until
	 * updateMatrices runs.
	 */
	public void translateXZ(int dx, int dz) {
		if (dx == 0 && dz == 0) {
			return;
		}
		for (int i = 0; i < wheels.length; i++) {
			wheels[i].translate(dx, 0, dz);
		}
		position.vx += dx;
		position.vz += dz;
	}

	public void translate(int dx, int dy, int dz) {
		if (dx == 0 && dy == 0 && dz == 0) {
			return;
		}
		for (int i = 0; i < wheels.length; i++) {
			wheels[i].translate(dx, dy, dz);
		}
		position.vx += dx;
		position.vy += dy;
		position.vz += dz;
	}

	/**
	 * These getters return the live internal objects, which later updates overwrite.
	 */
	public TransformNode getTiltMatrix() {
		return tiltMatrix;
	}

	public Vec3 getNormal() {
		return normal;
	}

	public Vec3 getHeadingVector() {
		return heading;
	}

	public Vec3 getPosition() {
		return position;
	}

	public PhysicsBody[] getWheels() {
		return wheels;
	}

	/**
	 * The value holds only until updateStateFlags runs again.
	 */
	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	public boolean isFlipped() {
		return flipped;
	}

	public boolean isOnWheels() {
		return onWheels;
	}

	public boolean isAirborne() {
		return airborne;
	}

	public int getSuspensionSum() {
		return suspensionSum;
	}
}
