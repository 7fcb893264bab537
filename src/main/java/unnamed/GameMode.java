/*
 * Base for game modes, kept in a static ten-slot registry indexed by id. register stores a mode,
 * and getModeById writes the id into the instance before returning it, so modeId, getMode and
 * isEndMode are only correct after a lookup. Subclasses implement the abstract hooks for loading,
 * updating, drawing and camera aiming. The default methods return false, 0 or placeholder text, or
 * do nothing. spawnPlayers sets up the chosen car as the single player car.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GameMode {
	private static final GameMode[] modes = new GameMode[10];
	public static final int[][] spawnOffsets = new int[][] { { -1000, -6000 }, { 3000, -4000 }, { -3000, -2000 }, { 1000, 0 } };
	public int modeId;

	public static GameMode getModeById(int id) {
		// modeId is set on every lookup, not at register.
		modes[id].modeId = id;
		return modes[id];
	}

	public static void register(int id, GameMode mode) {
		modes[id] = mode;
	}

	public boolean showsRanks() {
		return false;
	}

	public abstract void loadTrack(String trackName, Level level);

	public abstract int update(int step, KeyState keys);

	public abstract void updateRace(SceneRenderer renderer, ChaseCamera camera, Car car, int i, int j, long time);

	public abstract void render(SceneRenderer renderer, ChaseCamera camera, Car car);

	public void drawArrow(SceneRenderer renderer, int frame, TexturedAppearance sprite) {

	}

	public abstract void paint(SceneRenderer renderer, int frame, TexturedAppearance sprite, Graphics g, Font font, int flags);

	public abstract void start();

	public abstract boolean isRacing();

	public abstract Checkpoint getNextCheckpoint(Car car);

	public abstract Car getCarAhead(Car car);

	public abstract void shift(int dx, int dz);

	public abstract boolean aimCamera(Vec3 heading, boolean orbit);

	public void spawnPlayers(int index, Car[] cars, Car[] sourceCars, TerrainRenderer terrain, boolean flag) {
		// Every slot is cleared first, so only the player car stays in cars.
		for (int i = 0; i < cars.length; i++) {
			cars[i] = null;
		}
		cars[0] = sourceCars[index];
		cars[0].setPlayer(true);
		PlayerDriver controller = new PlayerDriver(cars[0], this);
		controller.setWheel(cars[0].getPhysicsBody());
		cars[0].setController(controller);
		// Place the player in the middle of the terrain, slightly above the ground
		int cx = terrain.getWorldScale() >> 1;
		int cz = terrain.getWorldScale() >> 1;
		int height = terrain.heightAt(cx, cz) + 100;
		cars[0].resetPosition(cx, height, cz, 0);
		cars[0].loadStats();
		System.gc();
	}

	public int getAiPaceBias() {
		return 0;
	}

	public String getRequirementsString(Level level) {
		return "GameMode has not overloaded getRequirementsString()";
	}

	public String getBestResultString(int i) {
		return "GameMode has not overloaded getBestResultString()";
	}

	public boolean isEndMode() {
		// Mode id 5 counts as the end mode.
		return modeId == 5;
	}

	public boolean isAllowed(int i) {
		return false;
	}

	public void onCarCollision(Car first, Car second) {

	}

	/**
	 * The row of the AI drivers' steering and throttle tables; 2 by default.
	 */
	public int getAiSkill() {
		return 2;
	}

	public void onNitroPickup() {

	}

	public abstract void releaseTrack();

	public int getMode() {
		return modeId;
	}
}
