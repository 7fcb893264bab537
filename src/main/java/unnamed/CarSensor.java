/*
 * Models a collision sphere tied to a set of physics bodies (segments) and turns each overlap it
 * finds into velocity changes on those bodies. collideWith, collideVehicle and hitBarrier first
 * run a cheap per-axis rejection, then an exact squared-distance test, and only then compute a
 * 12-bit fixed-point push that is added to every segment's velocity. checkSweep tests the sphere
 * against a line segment in the xz plane; on contact, slide moves the position back toward pivot
 * and passes the resulting displacement to the segments and to every neighbour sensor. The scratch
 * vectors and probes are static, so all instances share them and each call overwrites them.
 */
package unnamed;

public class CarSensor extends CollisionSphere {
	/**
	 * collideWith and collideVehicle load the separation vector (this minus other) into scratchA;
	 * the resolve methods then scale it in place.
	 */
	private static final Vec3 scratchA = new Vec3();
	private static final Vec3 scratchB = new Vec3();

	private PhysicsBody[] segments;
	private int segmentCount;
	/**
	 * Holds the position before the last follow, and translate moves it along with position;
	 * separate snaps position back to it.
	 */
	private Vec3 pivot;
	private int weight;
	private boolean fixed;
	private CarSensor[] neighbors;
	private static Vec2 probeA = new Vec2();
	private static Vec2 probeB = new Vec2();

	public CarSensor(int segmentCount) {
		segments = new PhysicsBody[segmentCount];
		this.segmentCount = segmentCount;
		// 4096 is 1.0 in the 12-bit fixed point used throughout.
		weight = 4096;
		pivot = new Vec3();
		fixed = false;
	}

	public void follow(Vec3 target) {
		// The old position must be saved before setPosition overwrites it.
		pivot.copyFrom(getPosition());
		setPosition(target);
	}

	public void translate(int dx, int dz) {
		pivot.addComponents(dx, 0, dz);
		position.addComponents(dx, 0, dz);
	}

	public void setNeighbors(CarSensor[] neighbors) {
		this.neighbors = neighbors;
	}

	public void setSegment(int index, PhysicsBody body) {
		// An index at or past segmentCount is ignored.
		if (index < segmentCount) {
			segments[index] = body;
		}
	}

	private boolean pushSegments(int distSq, int sum) {
		// The push is (sum - dist) / (dist * 2 * weight), times 500/4096. Example: weight 4096,
		// sum 2000, dist 1000 gives denom 2000, then 2048, then 2048 * 500 >> 12 = 250.
		int dist = SceneRenderer.sqrtFixed(distSq);
		int totalWeight = weight << 1;
		if (totalWeight == 0) return false;
		int denom = (dist * totalWeight) >> 12;
		// Coincident centres or a tiny distance round denom to 0; bailing out here avoids a
		// division by zero.
		if (denom == 0) return false;
		int push = (((sum - dist) << 12) / denom * 500) >> 12;
		scratchA.scale(push);
		scratchB.copyFrom(scratchA);
		scratchA.scale(weight);
		for (int i = 0; i < segmentCount; i++) {
			segments[i].getVelocity().add(scratchA);
		}
		return true;
	}

	public boolean collideWith(CollisionSphere other) {
		if (position == null || other.position == null) return false;
		boolean hit = false;
		int sum = radius + other.radius;
		// Per-axis rejection first, so the squared length is only computed for near pairs.
		if (GameCore.maxAbsDiff3(position, other.position) < sum) {
			scratchA.copyFrom(position);
			scratchA.subtract(other.position);
			int distSq = scratchA.lengthSquared();
			if (distSq < sum * sum) {
				hit = pushSegments(distSq, sum);
			}
		}
		return hit;
	}

	public boolean collideVehicle(CarSensor other) {
		if (position == null || other.position == null) return false;
		boolean hit = false;
		int sum = radius + other.radius;
		if (GameCore.maxAbsDiff3(position, other.position) < sum) {
			scratchA.copyFrom(position);
			scratchA.subtract(other.position);
			int distSq = scratchA.lengthSquared();
			if (distSq < sum * sum) {
				hit = resolveVehicles(distSq, other, sum);
			}
		}
		return hit;
	}

	private boolean resolveVehicles(int distSq, CarSensor other, int sum) {
		int dist = SceneRenderer.sqrtFixed(distSq);
		int totalWeight = weight + other.weight;
		if (totalWeight == 0) return false;
		int denom = (dist * totalWeight) >> 12;
		if (denom == 0) return false;
		// Same as pushSegments but without the 500 factor and halved. With the same numbers, 2048
		// >> 1 = 1024.
		int push = (((sum - dist) << 12) / denom) >> 1;
		scratchA.scale(push);
		scratchB.copyFrom(scratchA);
		// A fixed vehicle does not move, so the other one takes the full push
		if (fixed) scratchB.scale(8192);
		if (other.fixed) scratchA.scale(8192);
		// This sensor adds scratchA and the other subtracts scratchB, so the two are pushed apart
		// along the separation.
		if (!fixed) {
			scratchA.scale(weight);
			for (int i = 0; i < segmentCount; i++) {
				segments[i].getVelocity().add(scratchA);
			}
		}
		if (!other.fixed) {
			scratchB.scale(other.weight);
			for (int i = 0; i < other.segmentCount; i++) {
				other.segments[i].getVelocity().subtract(scratchB);
			}
		}
		return true;
	}

	private boolean resolveBarrier(Post barrier, int distSq, int sum, int dx, int dz) {
		int totalWeight = weight + barrier.getWeight();
		if (totalWeight == 0) return false;
		int dist = SceneRenderer.sqrtFixed(distSq);
		int denom = (dist * totalWeight) >> 12;
		if (denom == 0) return false;
		// Only xz is pushed here. Example: both weights 4096, dist 1000, sum 2000, dx 1000 gives
		// scale 2048 and sx 500.
		int scale = ((sum - dist) << 12) / denom;
		int sx = (dx * scale) >> 12;
		int sz = (dz * scale) >> 12;
		for (int i = 0; i < segmentCount; i++) {
			segments[i].getVelocity().addComponents(sx, 0, sz);
		}
		return true;
	}

	public boolean hitBarrier(Post barrier) {
		Vec3 p = barrier.getPosition();
		// Vertical rejection: the vehicle sphere must overlap the barrier column from p.vy up to
		// p.vy + height.
		if (position.vy + radius < p.vy) return false;
		if (position.vy - radius >= p.vy + barrier.getHeight()) return false;
		int sum = radius + barrier.getRadius();
		// A cheap square test comes before the exact circle test in the xz plane.
		if (GameCore.chebyshevDist(position.vx, position.vz, p.vx, p.vz) < sum) {
			int dx = position.vx - p.vx;
			int dz = position.vz - p.vz;
			int distSq = dx * dx + dz * dz;
			if (distSq < sum * sum) {
				return resolveBarrier(barrier, distSq, sum, dx, dz);
			}
		}
		return false;
	}

	/**
	 * Compares the squared distance from the vehicle position to segment a-b against radius
	 * squared shifted down by 12 bits.
	 */
	private boolean intersects(Vec2 a, Vec2 b, int radius) {
		int rSq = radius * radius;
		// The pooled vector is released right after the distance query.
		Vec2 p = GameCore.acquireVec2(position.vx, position.vz);
		long cross = GameCore.pointSegmentDist2(p, a, b);
		GameCore.releaseVec2(p);
		return cross < rSq >> 12;
	}

	public boolean checkSweep(Vec3 start, Vec3 end, int radius) {
		// Sweeps starting more than 4096 away on either axis, or whose mid height is over two
		// radii below the sensor, are skipped.
		if (GameCore.chebyshevDist(position.vx, position.vz, start.vx, start.vz) > 4096) return false;
		int midY = (start.vy + end.vy) >> 1;
		if (position.vy > midY + radius + radius) return false;
		// The probes are kept in static fields because slide and separate read them again after
		// this call.
		probeA.set(start.vx, start.vz);
		probeB.set(end.vx, end.vz);
		// The segment is tested with a doubled radius, and that doubled value is also the re-test
		// radius in separate.
		int sum2 = radius << 1;
		if (intersects(probeA, probeB, sum2)) {
			slide(sum2);
			return true;
		}
		return false;
	}

	private void slide(int amount) {
		// offset is the movement since pivot; dir becomes the unit direction of the probe segment.
		Vec3 offset = GameCore.acquireVec3Copy(position);
		offset.subtract(pivot);
		Vec2 dir = GameCore.acquireVec2Empty();
		dir.set(probeB);
		dir.subtract(probeA);
		GameCore.normalize2(dir);
		int dot = (dir.x * offset.vx + dir.y * offset.vz) >> 12;
		// The direction is flipped to point the way the sensor moved, and then scaled to the
		// length of the movement along the segment.
		if (dot < 0) {
			dot = -dot;
			dir.negate();
		}
		dir.scale(dot);
		Vec3 saved = GameCore.acquireVec3Copy(position);
		separate(offset, dir, dot, amount);
		// After separate, offset is reused as the actual change in position, measured against
		// saved.
		offset.copyFrom(position);
		offset.subtract(saved);
		applyOffset(offset, dir);
		GameCore.releaseVec3(offset);
		GameCore.releaseVec2(dir);
		GameCore.releaseVec3(saved);
	}

	private void separate(Vec3 offset, Vec2 dir, int dist, int amount) {
		// The sensor is placed at pivot plus only the along-segment part of its movement.
		position.vx = pivot.vx;
		position.vz = pivot.vz;
		position.vx += dir.x;
		position.vz += dir.y;
		// A 400-unit sideways step is taken, turned to point against the movement.
		dir.rotate90();
		dir.normalize();
		dir.scale(400);
		if ((dir.x * offset.vx + dir.y * offset.vz) >> 12 > 0) {
			dir.negate();
		}
		if (intersects(probeA, probeB, amount)) {
			position.vx += dir.x;
			position.vz += dir.y;
			// If the sideways step still touches, x and z go back to pivot and the whole offset is
			// subtracted, including y.
			if (intersects(probeA, probeB, amount)) {
				position.vx = pivot.vx;
				position.vz = pivot.vz;
				position.subtract(offset);
			}
		}
	}

	private void applyOffset(Vec3 offset, Vec2 dir) {
		// Each own segment is shifted by the displacement and given dir as velocity. Each
		// neighbour other than this gets the same, and its position is moved as well, because
		// separate changed only this sensor's position.
		for (int i = 0; i < segmentCount; i++) {
			segments[i].nudge(offset);
			segments[i].getVelocity().addComponents(dir.x, 0, dir.y);
		}
		if (neighbors != null) {
			for (int i = 0; i < neighbors.length; i++) {
				if (neighbors[i] != this) {
					CarSensor n = neighbors[i];
					for (int j = 0; j < n.segmentCount; j++) {
						n.segments[j].nudge(offset);
						n.segments[j].getVelocity().addComponents(dir.x, 0, dir.y);
					}
					n.position.add(offset);
				}
			}
		}
	}
}
