/*
 * Career races are driven by keys, each test in a fresh class loader. startCareer walks the menus
 * by index and waits out the countdown, then the test presses keys directly on the canvas while
 * the game thread runs. The steering loops take the car body's position and heading, get a signed
 * bearing to a target from turn, and hold at most one of LEFT or RIGHT through hold. Results are
 * checked against the level data: checkpoints passed, times, scores, and medals worked out again
 * by medal. One static method plays a whole first run in its own loader and hands its record store
 * to a second start, to test what survives a restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Midlet.DOWN;
import static unnamed.Midlet.FIRE;
import static unnamed.Midlet.LEFT;
import static unnamed.Midlet.RIGHT;
import static unnamed.Midlet.SOFT1;
import static unnamed.Midlet.UP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.RecordStoreManager;

/**
 * The race mode driven by keys. The test player reads the car's position and heading and its next
 * checkpoint every tick, and holds LEFT or RIGHT like a player to reach it.
 */
@RunWith(Midlet.Fresh.class)
public class RaceTest {
    /**
     * The running game, set by each test or by winSprint before startCareer.
     */
    Midlet m;
    RaceMode race;
    Car car;
    /**
     * The steering key now down on the canvas, or 0 for none; only hold changes it.
     */
    int held;

    /** Waits for the menu, and for the tick that opened it to end (ticks hold the canvas lock). */
    Midlet open(int menu) throws Exception {
        m.waitFor("menu " + menu, () -> m.menuIndex() == menu);
        // Entering the canvas monitor blocks until the tick that switched menus releases it, so
        // the next keys land in the new menu.
        synchronized (m.canvas()) {
            return m;
        }
    }

    /** Main menu → Career → cup → level row → info → first car; the briefing waits for SOFT1; returns once the countdown is over. */
    void startCareer(int cup, int row) throws Exception {
        m.press(DOWN, FIRE);
        open(18);
        for (int i = 0; i < cup; i++) {
            m.press(DOWN);
        }
        m.press(FIRE);
        // Cup menus are numbered from 12, so cup 0 opens menu 12.
        open(12 + cup);
        for (int i = 0; i < row; i++) {
            m.press(DOWN);
        }
        m.press(FIRE);
        open(11).press(FIRE);
        // The briefing (state 6) starts the race only on SOFT1.
        open(22).press(FIRE).waitFor("briefing", () -> m.state() == 6).press(SOFT1);
        race = (RaceMode) Level.gameMode;
        // Slot 0 holds the player's car.
        car = race.slots[0].car;
        // isRacing becomes true once the countdown is over.
        m.waitFor("countdown", race::isRacing);
    }

    void hold(int key) {
        // Only a change of key reaches the canvas. The old key is released before the new one is
        // pressed, so LEFT and RIGHT are never down together. A key of 0 releases without
        // pressing.
        if (key != held) {
            if (held != 0) {
                m.canvas().keyReleased(held);
            }
            if (key != 0) {
                m.canvas().keyPressed(key);
            }
            held = key;
        }
    }

    /** Angle in radians from the car's heading to (x, z), positive to the left. */
    double bearing(int x, int z) {
        Vec3 p = car.getPhysicsBody().getPosition();
        Vec3 f = car.getPhysicsBody().getNormal();
        return turn(f.vx, f.vz, x - p.vx, z - p.vz);
    }

    static double turn(double ax, double az, double bx, double bz) {
        // The cross and dot products give the signed angle from a to b. For example, a = (0, 1)
        // and b = (1, 0) give atan2(1, 0) = π/2, which is positive.
        return Math.atan2(az * bx - ax * bz, ax * bx + az * bz);
    }

    /** Holds UP and steers at each next checkpoint until the results menu shows. */
    void driveToFinish() throws Exception {
        // UP stays pressed until the results show; only the steering changes.
        m.canvas().keyPressed(UP);
        // Polls every 40 ms until the results menu (19) is shown.
        for (long end = System.currentTimeMillis() + 150000; m.menuIndex() != 19; Thread.sleep(40)) {
            assertTrue("results within 150 s", System.currentTimeMillis() < end);
            Checkpoint next = race.getNextCheckpoint(car);
            // With no next checkpoint, the steering key already held stays held.
            if (next != null) {
                double a = bearing(next.getPosition().x, next.getPosition().y);
                // Within 0.12 rad of straight ahead, no steering key is held.
                hold(a > 0.12 ? LEFT : a < -0.12 ? RIGHT : 0);
            }
        }
    }

    static Level level(int id) {
        return ((Level[]) Midlet.field(Level.class, "levels"))[id];
    }

    /** The medal a result earns: the first threshold reached (scores upward, times downward), else -1. */
    static int medal(Level level, int value, boolean score) {
        // Thresholds are tried from index 0, which these tests treat as gold, so the best medal
        // reached is returned. For times with thresholds 50, 60 and 70, a time of 55 gives 1 and a
        // time of 75 gives -1.
        for (int i = 0; i < 3; i++) {
            if (score ? value >= level.thresholds[i] : value <= level.thresholds[i]) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void keysDriveSteerAndCollide() throws Exception {
        m = Midlet.start().toMainMenu(false);
        GameCore.setSaveByte(0, 0); // Options: auto accel off, so only UP drives
        startCareer(0, 0);
        Vec3 p = car.getPhysicsBody().getPosition();
        Vec3 f = car.getPhysicsBody().getNormal();
        int x = p.vx, z = p.vz, fx = f.vx, fz = f.vz;
        Thread.sleep(1000);
        // With no key pressed, the car moves less than 300 units (x plus z) in a second.
        assertTrue("no key, no drive", Math.abs(p.vx - x) + Math.abs(p.vz - z) < 300);
        m.canvas().keyPressed(UP);
        Thread.sleep(1500);
        // The displacement is multiplied by the start heading in long, because the int products
        // could overflow. More than 3000 × 4096 means the car went forward along its heading.
        assertTrue("UP drives forward", (p.vx - x) * (long) fx + (p.vz - z) * (long) fz > 3000L * 4096);
        fx = f.vx;
        fz = f.vz;
        hold(LEFT);
        Thread.sleep(1000);
        // After a second of LEFT, the new heading lies more than 0.3 rad away on the positive side
        // of turn.
        assertTrue("LEFT turns left", turn(fx, fz, f.vx, f.vz) > 0.3);
        fx = f.vx;
        fz = f.vz;
        hold(RIGHT);
        Thread.sleep(1500);
        assertTrue("RIGHT turns right", turn(fx, fz, f.vx, f.vz) < -0.3);
        m.canvas().keyReleased(UP);
        // UP is released first. After 3 s of DOWN, the car's motion over the next 0.5 s must point
        // against its current heading.
        hold(DOWN);
        Thread.sleep(3000);
        x = p.vx;
        z = p.vz;
        Thread.sleep(500);
        assertTrue("DOWN brakes, then reverses", (p.vx - x) * (long) f.vx + (p.vz - z) * (long) f.vz < -300L * 4096);
        hold(0);
        m.canvas().keyPressed(UP);
        m.press(FIRE);
        // FIRE while UP is held starts turbo, whose throttle exceeds the car's power.
        assertTrue("FIRE: turbo above full power", car.isBoosting() && car.getController().getThrottle() > car.getPower());
        // Into the nearer post of the start gate (a barrier of checkpoint 0).
        Post[] posts = (Post[]) Midlet.field(Checkpoint.getPlayers()[0], "barriers");
        Vec3 post = posts[0].getPosition();
        // The car aims at whichever of the gate's two posts is nearer.
        if (Math.hypot(posts[1].getPosition().vx - p.vx, posts[1].getPosition().vz - p.vz) < Math.hypot(post.vx - p.vx, post.vz - p.vz)) {
            post = posts[1].getPosition();
        }
        double closest = Double.MAX_VALUE;
        boolean hit = false;
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(40)) {
            double a = bearing(post.vx, post.vz);
            hold(a > 0.05 ? LEFT : a < -0.05 ? RIGHT : 0);
            closest = Math.min(closest, Math.hypot(post.vx - p.vx, post.vz - p.vz));
            // A contact flag value of 4 at any tick during the 8 s counts as a hit.
            hit |= (car.getContactFlags() & 4) != 0;
        }
        // A closest approach above 800 units shows the car was stopped at the post instead of
        // passing through it.
        assertTrue("the car never drives through the post: " + closest, closest > 800);
        assertTrue("the post is hit", hit);
        synchronized (m.canvas()) { // the sweep test's distance (its work vectors are the game thread's)
            assertEquals("a point on the segment", 0, GameCore.pointSegmentDist2(new Vec2(4096, 0), new Vec2(0, 0), new Vec2(8192, 0)));
            // The distance comes back squared in the same 4096 scale, so a point 4096 past the end
            // gives 4096, not 4096 × 4096.
            assertEquals("one past its end", 4096, GameCore.pointSegmentDist2(new Vec2(12288, 0), new Vec2(0, 0), new Vec2(8192, 0)));
        }
        m.stop();
    }

    @Test
    public void sprintDrivenToFinishShowsMedal() throws Exception {
        m = Midlet.start().toMainMenu(false);
        Level.activateAll(); // the "all levels" cheat
        startCareer(0, 2); // Bog Sprint: point-to-point against three AI cars, medal by time
        driveToFinish();
        RaceSlot me = race.slots[0];
        assertEquals("point-to-point: finished at the last of 12 checkpoints", 11, me.passed);
        assertEquals("medal by time", medal(level(2), me.time, false), level(2).getMedal());
        assertTrue("a medal at the driven pace (" + me.time + " ms)", level(2).getMedal() >= 0);
        assertEquals("the results show it", (int) level(2).getMedal(), Midlet.field(m.menu(), "markIndex"));
        for (int i = 1; i < 4; i++) {
            RaceSlot ai = race.slots[i];
            assertTrue("AI " + i + " raced the checkpoints", ai.passed >= 8);
            // A time of -1 marks an AI car that did not finish, and such a car must have place 0.
            assertTrue("AI " + i + " finished ahead or not at all", ai.time == -1 ? ai.place == 0 : ai.time <= me.time);
        }
        m.stop();
    }

    /** A first run that opens levels 1 and 2, wins level 2 with the auto-win cheat and returns the record store. */
    public static RecordStoreManager winSprint() throws Exception {
        // Runs in the loader that Midlet.isolated gives it, so its statics are kept apart from
        // those of the calling test.
        RaceTest t = new RaceTest();
        t.m = Midlet.start().toMainMenu(false);
        // Only levels 1 and 2 are opened by hand, so any further level that opens must come from
        // the race's rewards.
        level(1).state = level(2).state = 1;
        // With auto-win the race ends by itself, and the result is checked to be gold.
        RaceMode.autoWin = true;
        t.startCareer(0, 2);
        t.m.waitFor("results", () -> t.m.menuIndex() == 19);
        assertEquals("gold", 0, level(2).getMedal());
        t.m.stop();
        // The record store outlives the stopped game and is used to start the next one.
        return t.m.rms;
    }

    @Test
    public void careerRewardSurvivesRestart() throws Throwable {
        m = Midlet.start((RecordStoreManager) Midlet.isolated(RaceTest.class, "winSprint"));
        // The language list does not appear, only the sound question, because the first run's
        // language choice is in the store.
        m.waitFor("sound question", () -> m.menuIndex() == 34).press(FIRE).skipSplash();
        assertEquals("medal kept", 0, level(2).getMedal());
        // The stored best time equals the gold threshold itself.
        assertEquals("best time kept", level(2).thresholds[0], level(2).getProgress());
        assertEquals("reward L3: level 3 open", 1, level(3).state);
        assertTrue("reward C0: car 0 unlocked", Level.isCarUnlocked(0));
        assertEquals("level 4 still locked", 0, level(4).state);
        m.stop();
    }

    @Test
    public void pickupHuntScoresCansOverTwoLaps() throws Exception {
        m = Midlet.start().toMainMenu(false);
        Level.activateAll();
        startCareer(0, 3); // Puddle Hunt: two laps alone, medal by the nitro cans taken
        // The cans are read before the race; a null entry is not a can.
        Pickup[] cans = (Pickup[]) Midlet.field(race.track, "landmarks");
        driveToFinish();
        RaceSlot me = race.slots[0];
        assertEquals("two laps: 2 x 12 checkpoints, then the line", 24, me.passed);
        // count is the number of cans on the track, and taken is the number of those marked hit.
        int score = (Integer) Midlet.field(race, "score"), count = 0, taken = 0;
        for (Pickup can : cans) {
            count += can == null ? 0 : 1;
            taken += can != null && can.hit ? 1 : 0;
        }
        assertEquals("score = cans taken", taken, score);
        assertEquals("medal by score, higher is better", medal(level(3), score, true), level(3).getMedal());
        assertTrue("a medal for " + score + " cans", level(3).getMedal() >= 0);
        assertEquals("best score kept", score, level(3).getProgress());
        for (int id = 0; id < 30; id++) {
            // For every level from 0 to 29 with mode index 8, gold must not need more cans than
            // this track holds.
            assertTrue("gold of level " + id + " within the cans on the track", level(id).gameModeIndex != 8 || level(id).thresholds[0] <= count);
        }
        m.stop();
    }

    @Test
    public void introRaceRunsBehindMainMenu() throws Exception {
        m = Midlet.start().toMainMenu(false);
        // Once the first run reaches the main menu, the current game mode is the intro race.
        RaceMode intro = (RaceMode) Level.gameMode;
        assertEquals("intro level", 30, Level.indexOf((Level) Midlet.field(m.canvas(), "currentLevel")));
        int angle = intro.orbitAngle;
        m.waitFor("the intro car drives through checkpoints", () -> intro.slots[0].passed >= 2);
        // orbitAngle grows by at least 10 × 26 while the intro car passes two checkpoints.
        assertTrue("the camera circles it", intro.orbitAngle - angle >= 10 * 26);
        assertTrue("behind the main menu", m.inMainMenu());
        m.stop();
    }
}
