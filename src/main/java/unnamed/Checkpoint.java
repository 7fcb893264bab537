/*
 * Marks points on the track. An idle checkpoint is drawn as a ring of six textured wall quads; a
 * racing one is drawn as a mesh with two barrier posts in front of and behind it. Positions are 2D
 * (x, z), and every height is read from the static track. Each frame update animates the wobble of
 * idle checkpoints and measures the distance to the camera point: far ones are drawn at once, and
 * near ones are marked and drawn by a later render call. The random generator, mesh, texture, ring
 * geometry (built by init) and the two-slot players array are static and shared.
 */
package unnamed;

import java.util.Random;

public class Checkpoint {

	/**
	 * Shared by spawn and steer; seedRandom makes their jitter repeatable.
	 */
	private static Random random = new Random();
	private static MeshModel carMesh;
	private static TexturedAppearance texture;
	public static TerrainRenderer track;

	private static int[] baseVertices = null;
	private static int[] bodyColors = null;
	private static int[] boostColors = null;
	private static int[] trimColors = null;

	/**
	 * Scratch output for drawBody, the same size as baseVertices.
	 */
	private static final int[] scaledVertices = new int[72];
	private static final TransformNode tmpMatrix = new TransformNode();

	private Vec2 position;
	private Vec2 prevPosition;
	private Vec2 targetPosition;
	/**
	 * Set by update for near checkpoints and cleared by render.
	 */
	private byte nearby;
	/**
	 * Vertical offset for the top vertices; update keeps it in -1000..1000 in steps of 200.
	 */
	private short wobble = 0;
	private short wobbleStep = 200;
	private int heading;
	private byte racing;
	private Post[] barriers;
	private static Checkpoint[] players = new Checkpoint[2];

	private int driftTime;
	private Vec2 steer;
	private short visibility;
	private short fadeRate;

	private TransformNode renderMatrix = new TransformNode();

	public Checkpoint() {
		position = new Vec2();
		prevPosition = new Vec2();
		targetPosition = new Vec2();
		// Stays -1 until setHeading is called.
		heading = -1;
		barriers = new Post[2];
		steer = new Vec2();
		visibility = 4096;
		fadeRate = 0;
	}

	public static void seedRandom(int seed) {
		random.setSeed(seed);
	}

	public void setTargetPosition(Vec2 target) {
		targetPosition.set(target);
	}

	public boolean canReach(int x, int y) {
		// With no target set, or while not racing, every point counts as reachable.
		if (targetPosition.sameAs(Vec2.ZERO)) {
			return true;
		}
		if (!isRacing()) {
			return true;
		}
		Vec2 offset = GameCore.acquireVec2Copy(position);
		offset.subtract(x, y);
		// Reachable when the vector from (x, y) to the checkpoint points against the target.
		// Example: position (0,0), point (10,0) gives offset (-10,0); with target (1,0) the dot is
		// -10, so the point is reachable.
		boolean reachable = offset.dot(targetPosition) < 0L;
		GameCore.releaseVec2(offset);
		return reachable;
	}

	private static final int writeVec3(int[] out, int i, int x, int y, int z) {
		// Returns the next free index, so calls can be chained.
		out[i++] = x;
		out[i++] = y;
		out[i++] = z;
		return i;
	}

	private static final int writeVec2(int[] out, int i, int x, int y) {
		out[i++] = x;
		out[i++] = y;
		return i;
	}

	/**
	 * Built once and shared by all checkpoints: 6 quads of 4 vertices (72 ints) plus 48 texture
	 * coordinates per colour set.
	 */
	private static final void buildVertices() {
		if (baseVertices == null) {
			baseVertices = new int[72];
			bodyColors = new int[48];
			trimColors = new int[48];
			boostColors = new int[48];
			int angle = 0;
			int vIdx = 0;
			int cIdx = 0;
			// Six wall quads around a circle, each with its texture coordinates
			for (int seg = 0; seg < 6; seg++) {
				// Each quad is written bottom-left, top-left, top-right, bottom-right, with radius
				// 2000 and height 6000. The texture x runs from 80 to 87 for the body and from 88
				// to 95 for trim and boost; y runs from 63 at the bottom to 28 at the top.
				int x1 = SceneRenderer.cosFixed(angle) * 2000 >> 12;
				int z1 = SceneRenderer.sinFixed(angle) * 2000 >> 12;
				int v1 = writeVec3(baseVertices, vIdx, x1, 0, z1);
				writeVec2(bodyColors, cIdx, 80, 63);
				writeVec2(trimColors, cIdx, 88, 63);
				int c1 = writeVec2(boostColors, cIdx, 88, 63);
				int v2 = writeVec3(baseVertices, v1, x1, 6000, z1);
				writeVec2(bodyColors, c1, 80, 28);
				writeVec2(trimColors, c1, 88, 28);
				int c2 = writeVec2(boostColors, c1, 88, 28);
				int angle2 = angle + 682;
				// The last quad ends at angle 0, so the ring closes exactly on the first vertex
				// instead of at 6 * 682 = 4092.
				if (seg == 5) {
					angle2 = 0;
				}
				int x2 = SceneRenderer.cosFixed(angle2) * 2000 >> 12;
				int z2 = SceneRenderer.sinFixed(angle2) * 2000 >> 12;
				int v3 = writeVec3(baseVertices, v2, x2, 6000, z2);
				writeVec2(bodyColors, c2, 87, 28);
				writeVec2(trimColors, c2, 95, 28);
				int c3 = writeVec2(boostColors, c2, 95, 28);
				vIdx = writeVec3(baseVertices, v3, x2, 0, z2);
				writeVec2(bodyColors, c3, 87, 63);
				writeVec2(trimColors, c3, 95, 63);
				cIdx = writeVec2(boostColors, c3, 95, 63);
				angle += 682;
			}
		}
	}

	public static void init() {
		// Each resource is loaded only while still null, so init can be called again.
		buildVertices();
		if (texture == null) {
			texture = GameCore.getTexture(1);
		}
		if (carMesh == null) {
			carMesh = GameCore.loadModelWithTexture(12, texture);
		}
	}

	public void steer(int heading) {
		// Adds random jitter of nextBounded(1024) - 512 to the heading. The drift step is the unit
		// direction shifted right by 2, and it lasts 3500 time units.
		int angle = heading + GameCore.nextBounded(random, 1024) - 512;
		driftTime = 3500;
		steer.x = SceneRenderer.cosFixed(angle) >> 2;
		steer.y = SceneRenderer.sinFixed(angle) >> 2;
	}

	public void updateDrift(int dt) {
		if (driftTime > 0) {
			// The last call can leave driftTime negative; the check above only needs it to be no
			// longer positive.
			driftTime -= dt;
			position.add(steer);
		}
	}

	public void setPosition(int x, int y) {
		position.x = x;
		position.y = y;
	}

	/**
	 * Rewrites dir in place to the (possibly jittered) unit direction, then places the checkpoint dist
	 * units along it.
	 */
	public static final Checkpoint spawn(Vec2 origin, Vec2 dir, int dist, boolean randomize) {
		// acos covers one half of the circle only, so the sign of dir.y selects the other half.
		int angle = GameCore.acosFixed(dir.x);
		if (dir.y < 0) {
			angle = -angle;
		}
		if (randomize) {
			angle += GameCore.nextBounded(random, 1024) - 512;
		}
		dir.x = SceneRenderer.cosFixed(angle);
		dir.y = SceneRenderer.sinFixed(angle);
		Checkpoint checkpoint = new Checkpoint();
		checkpoint.position.x = origin.x + (dir.x * dist >> 12);
		checkpoint.position.y = origin.y + (dir.y * dist >> 12);
		// prevPosition is set so that restorePosition returns the checkpoint to its spawn point.
		checkpoint.prevPosition.set(checkpoint.position);
		return checkpoint;
	}

	public static final Checkpoint createAt(int x, int y) {
		Checkpoint checkpoint = new Checkpoint();
		checkpoint.position.set(x, y);
		checkpoint.prevPosition.set(checkpoint.position);
		return checkpoint;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	public Vec2 getPosition() {
		return position;
	}

	public void fillPrevPosition(Vec3 out) {
		int px = prevPosition.x;
		int pz = prevPosition.y;
		out.setComponents(px, track.heightAt(px, pz), pz);
	}

	public void fillPosition(Vec3 out) {
		int px = position.x;
		int pz = position.y;
		out.setComponents(px, track.heightAt(px, pz), pz);
	}

	private void drawShadow(SceneRenderer renderer) {
		// The mesh is placed on the ground and turned by heading + 2048, the same rotation
		// setBarriers uses.
		MeshModel shadow = carMesh;
		tmpMatrix.setIdentity();
		tmpMatrix.postTranslate(position.x, track.heightAt(position.x, position.y), position.y);
		tmpMatrix.postRotate(0, heading + 2048, 0);
		shadow.setTransform(tmpMatrix);
		renderer.setPaused(false);
		renderer.renderLayer(shadow, 1);
	}

	/**
	 * Barriers are created once, then re-placed 4600 units in front of and behind the checkpoint along
	 * its heading.
	 */
	private void setBarriers(boolean on) {
		if (on) {
			if (barriers[0] == null) {
				for (int i = 0; i < 2; i++) {
					barriers[i] = new Post();
					barriers[i].setRadius(1000);
					barriers[i].setHeight(3000);
				}
			}
			Vec3 frontOffset = GameCore.acquireVec3(0, 0, -4600);
			Vec3 rearOffset = GameCore.acquireVec3(0, 0, 4600);
			tmpMatrix.setIdentity();
			// The same rotation as drawShadow, so the posts line up with the drawn mesh.
			tmpMatrix.postRotate(0, heading + 2048, 0);
			int height = track.heightAt(position.x, position.y);
			Vec3 front = tmpMatrix.transformPoint(frontOffset);
			front.addComponents(position.x, height, position.y);
			Vec3 rear = tmpMatrix.transformPoint(rearOffset);
			rear.addComponents(position.x, height, position.y);
			barriers[0].setPivot(front.vx, front.vy, front.vz);
			barriers[1].setPivot(rear.vx, rear.vy, rear.vz);
			GameCore.releaseVec3(frontOffset);
			GameCore.releaseVec3(rearOffset);
		} else {
			barriers[0] = null;
			barriers[1] = null;
		}
	}

	public boolean hitsVehicle(CarSensor v) {
		// Posts exist only after setRacing(true).
		return v.hitBarrier(barriers[0]) || v.hitBarrier(barriers[1]);
	}

	/**
	 * Registers the checkpoint in the two player slots on start and frees its slot on stop.
	 */
	public void setRacing(boolean on) {
		racing = (byte) (on ? 1 : 0);
		setBarriers(on);
		int ownSlot = -1;
		int freeSlot = -1;
		// A single pass finds this checkpoint's own slot, if any, and the first empty slot, so the
		// checkpoint is never registered twice.
		for (int slot = 0; slot < 2; slot++) {
			if (players[slot] == this) {
				ownSlot = slot;
			}
			if (players[slot] == null && freeSlot == -1) {
				freeSlot = slot;
			}
		}
		if (on && ownSlot == -1) {
			players[freeSlot] = this;
		}
		if (!on && ownSlot != -1) {
			players[ownSlot] = null;
		}
	}

	public boolean isRacing() {
		return racing == 1;
	}

	public void resetVisibility() {
		visibility = 4096;
	}

	public void startFade() {
		fadeRate = 512;
	}

	private void drawBody(SceneRenderer renderer, boolean boosted) {
		// Visibility falls by 512 per call from 4096: it reaches 0 after 8 calls, and fadeRate is
		// cleared only when the value goes negative.
		if (fadeRate != 0) {
			visibility -= fadeRate;
			if (visibility < 0) {
				visibility = 0;
				fadeRate = 0;
			}
		}
		if (visibility <= 0) {
			return;
		}
		int height = track.heightAt(position.x, position.y);
		int sign = -1;
		// Each step covers two vertices, so the sign alternates between the left and right edges
		// of each quad. Bottom vertices (base y 0) get no wobble. Example: visibility 2048 puts a
		// top vertex at 3000 + 500 ± wobble.
		for (int k = 0; k < scaledVertices.length; k += 6) {
			sign = -sign;
			scaledVertices[k] = baseVertices[k] * visibility >> 12;
			scaledVertices[k + 2] = baseVertices[k + 2] * visibility >> 12;
			scaledVertices[k + 1] = (baseVertices[k + 1] * visibility >> 12) + 500 + sign * (baseVertices[k + 1] == 0 ? (short) 0 : wobble);
			scaledVertices[k + 3] = baseVertices[k + 3] * visibility >> 12;
			scaledVertices[k + 5] = baseVertices[k + 5] * visibility >> 12;
			scaledVertices[k + 4] = (baseVertices[k + 4] * visibility >> 12) + 500 + sign * (baseVertices[k + 4] == 0 ? (short) 0 : wobble);
		}
		TransformNode matrix = this.renderMatrix;
		matrix.setIdentity();
		matrix.postTranslate(position.x, height, position.y);
		renderer.setPaused(true);
		renderer.drawQuads(6, scaledVertices, null, boosted ? boostColors : bodyColors, texture, 8, matrix);
		renderer.setPaused(false);
	}

	/**
	 * Draws only checkpoints marked nearby by update(), and clears the mark so each is drawn once.
	 */
	public void render(boolean boosted, SceneRenderer renderer) {
		if (nearby == 0) {
			return;
		}
		nearby = 0;
		if (isRacing()) {
			drawShadow(renderer);
			return;
		}
		drawBody(renderer, boosted);
	}

	public void update(boolean boosted, SceneRenderer renderer, int cx, int cz, long range) {
		if (track == null) {
			return;
		}
		if (!isRacing()) {
			// Idle checkpoints oscillate wobble between -1000 and 1000, reversing step at each end.
			wobble += wobbleStep;
			if (wobble >= 1000) {
				wobble = 1000;
				wobbleStep = (short) -wobbleStep;
			} else if (wobble <= -1000) {
				wobble = -1000;
				wobbleStep = (short) -wobbleStep;
			}
		}
		// Example: distSq 500,000,000 with range 100,000,000 gives 500,000,000 - 268,435,456 =
		// 231,564,544, which is over range, so the checkpoint is drawn now. Anything 32768 or more
		// units away is neither drawn nor marked.
		long dx = position.x - cx;
		long dz = position.y - cz;
		long distSq = dx * dx + dz * dz;
		nearby = 0;
		// Far checkpoints are drawn now; near ones are marked and drawn later by render()
		if (distSq < 1073741824L) {
			if (distSq - 268435456L > range) {
				if (isRacing()) {
					drawShadow(renderer);
					return;
				}
				drawBody(renderer, boosted);
			} else {
				nearby = 1;
			}
		}
	}

	public void move(int dx, int dz) {
		position.x += dx;
		position.y += dz;
		// The posts move with the checkpoint only once they exist.
		if (barriers[0] != null) {
			barriers[0].shift(dx, dz);
			barriers[1].shift(dx, dz);
		}
	}

	/**
	 * Puts the checkpoint back at prevPosition.
	 */
	public void restorePosition() {
		position.set(prevPosition);
	}

	public static final void resetPlayers() {
		for (int i = 0; i < 2; i++) {
			players[i] = null;
		}
	}

	public static final Checkpoint[] getPlayers() {
		// Returns the live array, so callers see later setRacing changes.
		return players;
	}
}
