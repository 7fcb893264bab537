/*
 * Runs one race from briefing to results. spawnPlayers fills the grid and the RaceSlot table,
 * start resets every slot and the track, and update moves the track stage on each tick: briefing,
 * countdown, racing, a finished wait, then results. While racing, each slot checks its car against
 * its next checkpoint and counts laps and passes, and the resulting progress value drives
 * updateRanks. The player's finish or dropout opens stage 6, and after 3000 ms showResults picks a
 * medal, stores rewards and progress unless the race is random, and hands a table ordered by rank
 * to the menu. paint, drawArrow and aimCamera read the same slot state for the HUD, the arrow and
 * the camera.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race game mode: briefing, start countdown, checkpoints with laps or stages, positions, HUD
 * and the finish with medal, rewards, save and the results menu.
 * <p>
 * The race state is kept as the stage of the track: 0 briefing, 1 countdown, 5 racing (starts the
 * race music), 6 finished, 7 results shown.
 */
public class RaceMode extends GameMode {

    /**
     * Cheat: the player's race ends at once, won with the gold result.
     */
    public static boolean autoWin = false;

    /**
     * Cheat: set by the "Win race" key code; the player's race ends once, won.
     */
    public static boolean winRace = false;

    /**
     * Laps per mode id; 0 means a point-to-point stage race on an open track.
     */
    private static final int[] MODE_LAPS = new int[]{3, 2, 0, 0, 0, 3, 3, 0, 2, 2};
    /**
     * Result kinds: rank by finishing place, by race time, or by the cans counted in score. kindOf
     * maps mode ids to them.
     */
    private static final int KIND_RANK = 0;
    private static final int KIND_TIME = 1;
    private static final int KIND_SCORE = 2;
    /**
     * Mode 8 counts nitro cans into score and mode 9 deals collision damage; paint shows the
     * matching counter.
     */
    private static final int SCORE_MODE = 8;
    private static final int DAMAGE_MODE = 9;
    /**
     * Reach distances: start/finish gates are 4600 wide each side, rings 2000 in radius.
     */
    private static final int GATE_RADIUS = 4600;
    private static final int RING_RADIUS = 3000;

    protected Track track;
    protected RaceSlot[] slots;
    /**
     * Yaw added on each flagged aimCamera call while the camera circles the car; it is reset to 0
     * whenever the stage changes.
     */
    protected int orbitAngle;
    /**
     * Slots that are done: empty, finished or out of the race.
     */
    protected int doneCount;
    protected ChaseCamera camera;

    private HudOverlay hud;
    private MenuScreen menu;
    private TerrainRenderer terrain;
    private CheckpointArrow arrow;
    private Level level;
    private int mode;
    private int laps;
    private int racers;
    private int finished;
    private int raceTime;
    private int countdown;
    private int waitTimer;
    private int score;
    private boolean showBriefing;
    /**
     * Scratch rectangle (left, top, right, bottom) that hud.getBounds fills; reused on every
     * paint.
     */
    private final int[] bounds = new int[4];

    public RaceMode(HudOverlay hud, MenuScreen menu, TerrainRenderer terrain, ChaseCamera camera) {
        this.hud = hud;
        this.menu = menu;
        this.terrain = terrain;
        this.camera = camera;
        this.track = new Track();
        // Slot 0 holds the player's car and the rest hold opponents; the array length also caps
        // the grid in spawnPlayers.
        this.slots = new RaceSlot[4];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new RaceSlot();
        }
        this.arrow = new CheckpointArrow();
    }

    /**
     * Modes 0, 4 and 6 rank by place, mode 8 by score, and every other id (1, 2, 3, 5, 7, 9) by
     * time.
     */
    private static int kindOf(int mode) {
        switch (mode) {
        case 0:
        case 4:
        case 6:
            return KIND_RANK;
        case SCORE_MODE:
            return KIND_SCORE;
        default:
            return KIND_TIME;
        }
    }

    /**
     * Scores count upward; places and times count downward.
     */
    private static boolean reaches(int kind, int value, int limit) {
        // For example, a time of 61000 reaches a threshold of 65000, and a score of 12 reaches a
        // threshold of 10.
        return kind == KIND_SCORE ? value >= limit : value <= limit;
    }

    private static String resultString(int kind, int value) {
        // Times go through formatTime; places and scores print as plain decimals.
        return kind == KIND_TIME ? GameCore.formatTime(value) : "" + value;
    }

    public void loadTrack(String name, Level level) {
        this.level = level;
        // The mode is the low byte of gameModeIndex. MODE_LAPS has 10 entries, so a value above 9
        // throws ArrayIndexOutOfBoundsException on the next line.
        mode = level.gameModeIndex & 255;
        laps = MODE_LAPS[mode];
        if (name != null) {
            // The last argument tells the track whether it loops (a lap race) or runs open.
            track.load(name, terrain, laps > 0);
        } else {
            // 12 checkpoints 16384 apart, heading -z from the origin.
            track.build(new Vec2(), new Vec2(0, -4096), 16384, 12, terrain, laps > 0);
        }
        track.setLaps(laps);
    }

    public void releaseTrack() {
        track.release();
    }

    public void spawnPlayers(int index, Car[] cars, Car[] sourceCars, TerrainRenderer terrain, boolean flag) {
        super.spawnPlayers(index, cars, sourceCars, terrain, flag);
        // A restart of the same race skips the briefing.
        showBriefing = flag;
        // At least one car and at most the smaller of the two arrays. For example, spawnCount 0
        // gives 1 and so no opponents; spawnCount 6 with four cars gives 4.
        int count = Math.min(Math.max(level.spawnCount, 1), Math.min(cars.length, slots.length));
        for (int i = 1; i < count; i++) {
            // The level names each opponent's car; one already on the grid is passed over.
            int carIndex = (level.extraIndices[i] & 255) % sourceCars.length;
            while (isOnGrid(cars, sourceCars[carIndex])) {
                // The search wraps around; for example, index 6 of 7 source cars moves on to 0.
                carIndex = (carIndex + 1) % sourceCars.length;
            }
            cars[i] = sourceCars[carIndex];
            cars[i].setPlayer(false);
            // Each AI driver gets its own slot and the player's slot, so it can read both.
            cars[i].setController(new AiDriver(cars[i], this, slots[i], slots[0], camera));
            cars[i].loadStats();
        }

        // Slots past the end of cars are set to null, and start counts them as done.
        for (int i = 0; i < slots.length; i++) {
            slots[i].car = i < cars.length ? cars[i] : null;
        }

        Vec3 start = GameCore.acquireVec3Empty();
        Vec3 dir = GameCore.acquireVec3Empty();
        track.placeAtStart(start, dir, 10000);
        int heading = GameCore.signedAcos(dir.vx, -dir.vz);
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] != null) {
                // Grid offsets are x across and -z along the start direction.
                int ox = spawnOffsets[i][0];
                int oz = spawnOffsets[i][1];
                // The grid offset is rotated by the start direction and scaled back by >>12. With
                // dir (0, -4096), x becomes start.vx + ox and z becomes start.vz + oz, so a
                // positive oz puts a car behind the start line.
                int x = start.vx + (-ox * dir.vz - oz * dir.vx >> 12);
                int z = start.vz + (ox * dir.vx - oz * dir.vz >> 12);
                // The car is dropped 100 above the terrain height at its grid spot.
                cars[i].resetPosition(x, terrain.heightAt(x, z) + 100, z, heading);
            }
        }
        // Both vectors came from the GameCore pool and must be returned.
        GameCore.releaseVec3(start);
        GameCore.releaseVec3(dir);
    }

    private static boolean isOnGrid(Car[] cars, Car car) {
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] == car) {
                return true;
            }
        }
        return false;
    }

    /**
     * Player-only effects (HUD, music, ending the race) are gated on this check.
     */
    private boolean isHuman() {
        return slots[0].car != null && slots[0].car.isPlayer();
    }

    private RaceSlot slotOf(Car car) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].car == car) {
                return slots[i];
            }
        }
        return null;
    }

    private Checkpoint nodeOf(Car car) {
        RaceSlot slot = slotOf(car);
        return slot != null ? slot.node : null;
    }

    public void start() {
        // The track is reset and refreshed first, then set to stage 0, so update opens with the
        // briefing.
        track.reset();
        track.updateAll();
        track.setStage(0);
        Track.setAudio(isHuman());
        orbitAngle = 0;
        doneCount = 0;
        racers = 0;
        finished = 0;
        raceTime = 0;
        countdown = 0;
        waitTimer = 0;
        score = 0;
        for (int i = 0; i < slots.length; i++) {
            RaceSlot slot = slots[i];
            slot.node = null;
            slot.lap = 0;
            slot.passed = 0;
            slot.progress = 0;
            slot.place = 0;
            slot.time = -1;
            slot.hitTimer = 0;
            // Empty slots count as done from the start. Filled slots get the first checkpoint and
            // an initial rank in slot order, and racers counts them.
            if (slot.car == null) {
                doneCount++;
            } else {
                slot.node = track.nextNode(null, 0);
                slot.car.setRank(racers);
                racers++;
            }
        }
    }

    public boolean isRacing() {
        return track.getStage() == 5;
    }

    public boolean showsRanks() {
        // Ranks are shown only while racing and only against at least one opponent.
        return track.getStage() == 5 && racers > 1;
    }

    public Checkpoint getNextCheckpoint(Car car) {
        return nodeOf(car);
    }

    /**
     * The car one position ahead, which the AI steers at in mode 9.
     */
    public Car getCarAhead(Car car) {
        for (int i = 0; i < slots.length; i++) {
            Car other = slots[i].car;
            // Looks for the car whose rank is one lower; the leader (rank 0) gets null.
            if (other != null && other != car && other.getRank() == car.getRank() - 1) {
                return other;
            }
        }
        return null;
    }

    public int update(int step, KeyState keys) {
        // A frozen race (step 0) waits; the player resumes it.
        if (step == 0) {
            // A step of 0 returns no events and leaves every timer and stage unchanged.
            return 0;
        }
        // Event bits are ORed together: 16 when the briefing is shown, 9 when the results open.
        int events = 0;
        switch (track.getStage()) {
        case 0:
            // With the briefing flag set, the first tick only shows the briefing and stays in
            // stage 0; the next tick starts the countdown. A restart (flag false) starts the
            // countdown at once.
            if (showBriefing) {
                showBriefing = false;
                hud.setMessage(level.titleIndex);
                hud.setIcons(5, 0);
                events |= 16;
            } else {
                track.setStage(1);
                countdown = 3000;
                orbitAngle = 0;
                // Save byte 2 is the sound setting; the race intro music plays only for a human
                // with sound on.
                if (isHuman() && GameCore.getSaveByte(2) > 0) {
                    GameCore.startMidi(1, false);
                }
            }
            break;
        case 1:
            countdown -= step;
            // For example, 40 ms steps end the 3000 ms countdown on the 75th tick.
            if (countdown <= 0) {
                track.setStage(5);
            }
            break;
        case 5:
            raceTime += step;
            if (slots[0].car != null) {
                track.step(step, slots[0].car);
            }
            for (int i = 0; i < slots.length; i++) {
                if (slots[i].car != null) {
                    updateSlot(slots[i], step);
                }
            }
            // The "Win race" key code (KeyState code 1) finishes the player's race once.
            boolean winNow = winRace;
            winRace = false;
            // A player whose node is already null (finished or out) is not finished a second time.
            if ((autoWin || winNow) && isHuman() && slots[0].node != null) {
                finishSlot(slots[0]);
            }
            // Ranks are recomputed after every slot has moved, so this tick's progress counts.
            updateRanks();
            break;
        case 6:
            waitTimer -= step;
            if (waitTimer <= 0) {
                showResults();
                track.setStage(7);
                events |= 9;
            }
            break;
        }
        return events;
    }

    private void updateSlot(RaceSlot slot, int step) {
        // The hit cooldown runs even after the slot is done, before the null-node return.
        if (slot.hitTimer > 0) {
            slot.hitTimer -= step;
        }
        if (slot.node == null) {
            return;
        }
        Vec3 pos = slot.car.getPhysicsBody().getPosition();
        Vec2 target = slot.node.getPosition();
        // octLength2 measures the planar distance to the checkpoint; z is compared with the
        // checkpoint's y.
        int dist = GameCore.octLength2(target.x - pos.vx, target.y - pos.vz);
        int radius = slot.node.isRacing() ? GATE_RADIUS : RING_RADIUS;
        // A gate counts only once the car is past its line.
        if (dist < radius && slot.node.canReach(pos.vx, pos.vz)) {
            reachNode(slot);
            if (slot.node == null) {
                return;
            }
            // After a checkpoint is reached, the distance is taken again to the new node, so
            // progress does not mix old and new targets.
            target = slot.node.getPosition();
            dist = GameCore.octLength2(target.x - pos.vx, target.y - pos.vz);
        }
        // Progress combines the checkpoints passed with the distance left, over the lap count.
        slot.progress = track.computeOffset(slot.passed, dist, laps);
    }

    private void reachNode(RaceSlot slot) {
        Checkpoint node = slot.node;
        boolean player = slot == slots[0] && isHuman();
        // The finish test comes before lap counting, so the finishing node adds no lap and no
        // nitro charge.
        if (track.isFinished(node, slot.lap)) {
            finishSlot(slot);
            return;
        }
        if (track.indexOf(node) == 0) {
            // Node 0 starts each lap; every completed lap earns a nitro charge.
            slot.lap++;
            // The first pass over node 0 only starts lap 1. Later passes call addNitroCharge for
            // any slot, but only the player sees the blink. For example, in 3 laps, laps 2 and 3
            // each earn a charge.
            if (slot.lap > 1 && slot.car.addNitroCharge() && player) {
                hud.startBlink();
                hud.setValueWithTimer(3, 1000);
            }
            if (player) {
                track.updateAll();
                // Shows the last-lap notice when the lap count reaches the total, for example 3 of
                // 3.
                if (laps > 1 && slot.lap == laps) {
                    hud.setValueWithTimer(1, 2000);
                }
            }
        } else if (player) {
            hud.setValueWithTimer(0, 1000);
        }
        if (player) {
            node.startFade();
        }
        slot.passed++;
        slot.node = track.nextNode(node, slot.lap);
        // A null next node means there are no checkpoints left, as at the end of a stage race, so
        // the slot finishes.
        if (slot.node == null) {
            finishSlot(slot);
        }
    }

    private void finishSlot(RaceSlot slot) {
        slot.node = null;
        // Places count from 1 in finishing order. The first finisher gets progress 8191 and the
        // second 8190, both above the 4096 racing maximum.
        slot.place = ++finished;
        slot.time = raceTime;
        // Finished slots rank above every racing one, in finishing order.
        slot.progress = 8192 - slot.place;
        doneCount++;
        if (slot == slots[0] && isHuman()) {
            if (autoWin) {
                // The cheat lifts the player to 8192, above anyone who finished earlier.
                slot.progress = 8192;
            }
            // Only the player's finish ends the race; opponents' finishes only record place and
            // time.
            finishRace();
        }
    }

    private void finishRace() {
        track.setStage(6);
        waitTimer = 3000;
        orbitAngle = 0;
        if (GameCore.getSaveByte(2) > 0) {
            GameCore.startMidi(2, false);
        }
    }

    /**
     * A rank counts the cars ahead. For example, progress 4000, 4000, 8191, 0 in slots 0 to 3
     * gives ranks 1, 2, 0, 3.
     */
    private void updateRanks() {
        for (int i = 0; i < slots.length; i++) {
            RaceSlot slot = slots[i];
            if (slot.car == null) {
                continue;
            }
            // Ties go to the lower slot, so ranks stay 0..3 and distinct.
            int rank = 0;
            for (int j = 0; j < slots.length; j++) {
                RaceSlot other = slots[j];
                if (other.car != null && (other.progress > slot.progress || other.progress == slot.progress && j < i)) {
                    rank++;
                }
            }
            slot.car.setRank(rank);
        }
    }

    private void showResults() {
        updateRanks();
        RaceSlot player = slots[0];
        int kind = kindOf(mode);
        // The value stays -1 when the player never finished, for example when knocked out in mode
        // 9; no medal or progress is then stored.
        int value = -1;
        if (player.place > 0) {
            value = kind == KIND_RANK ? player.place : kind == KIND_SCORE ? score : player.time;
            if (autoWin) {
                value = level.thresholds[0];
                if (kind == KIND_TIME) {
                    player.time = value;
                }
            }
        }

        int medal = -1;
        if (value >= 0) {
            // Thresholds are tested from index 0 and the first one met wins. For example, time
            // thresholds 60000, 70000 and 80000 with a time of 65000 give medal 1.
            for (int i = 0; i < 3; i++) {
                if (reaches(kind, value, level.thresholds[i])) {
                    medal = i;
                    break;
                }
            }
        }

        String message = null;
        int unlockedCar = -1;
        if (!menu.isRandomRace()) {
            if (medal >= 0) {
                // Rewards are given with the first medal only.
                boolean rewarded = level.getMedal() != -1;
                if (!rewarded) {
                    int[] carIds = new int[]{-1, -1, -1, -1};
                    message = level.buildPropSummary(carIds);
                    unlockedCar = carIds[0];
                }
                level.applyPropEffects(rewarded);
                level.setMedal(medal);
            }
            // The level keeps its best value: it is replaced when unset (-1) or when the new value
            // reaches it, ties included.
            if (value >= 0 && (level.getProgress() == -1 || reaches(kind, value, level.getProgress()))) {
                level.setProgress(value);
            }
            // Difficulty is recomputed and saved after every non-random race, medal or not.
            Level.computeDifficulty();
            Level.save();
        }

        // Score races list the player alone; the others list every car by position.
        int count = kind == KIND_SCORE ? 1 : racers;
        int[] ids = new int[count];
        long[] values = new long[count];
        int playerRow = 0;
        if (kind == KIND_SCORE) {
            ids[0] = player.car.getLapCount();
            values[0] = Math.max(value, 0);
        } else {
            // Rows are indexed by rank, which updateRanks keeps distinct from 0 to racers - 1, so
            // each row is filled once. Unfinished cars show time -1.
            for (int i = 0; i < slots.length; i++) {
                RaceSlot slot = slots[i];
                if (slot.car != null) {
                    int row = slot.car.getRank();
                    ids[row] = slot.car.getLapCount();
                    values[row] = slot.time;
                    if (i == 0) {
                        playerRow = row;
                    }
                }
            }
        }
        menu.showRaceResults(ids, values, playerRow, medal, kind != KIND_SCORE, message, unlockedCar);
        menu.showResults();
    }

    public void onCarCollision(Car first, Car second) {
        // Damage applies only in mode 9 while racing; the two cars' cooldowns are checked
        // separately.
        if (mode == DAMAGE_MODE && track.getStage() == 5) {
            damage(first);
            damage(second);
        }
    }

    /**
     * One point of durability per collision, at most one per second; at 0 the car is out.
     */
    private void damage(Car car) {
        RaceSlot slot = slotOf(car);
        // Cars without a slot, slots already done, and slots still inside their 1000 ms cooldown
        // take no damage.
        if (slot == null || slot.node == null || slot.hitTimer > 0) {
            return;
        }
        slot.hitTimer = 1000;
        car.setDurability(car.getDurability() - 1);
        if (car.getDurability() <= 0) {
            // A knocked-out slot gets no place, and its progress freezes, because updateSlot
            // returns early once the node is null.
            slot.node = null;
            doneCount++;
            if (slot == slots[0] && isHuman()) {
                finishRace();
            }
        }
    }

    /**
     * Called when the player drives into a nitro can; the can is taken only while the nitro tank
     * has room (TurboState.addCharge). Pickup hunts score the cans taken.
     */
    public void onNitroPickup() {
        Car car = slots[0].car;
        // The charge count is read here, and score counts only while it is below 4.
        if (car != null && car.getController().getState().getCharges() < 4) {
            score++;
            hud.startBlink();
            hud.setValueWithTimer(3, 1000);
        }
    }

    public void updateRace(SceneRenderer renderer, ChaseCamera camera, Car car, int viewX, int viewZ, long distSq) {
        // The track is updated around the car's next checkpoint, which is null once the slot is
        // done.
        track.updateAt(nodeOf(car), renderer, camera, viewX, viewZ, distSq, false, true);
    }

    public void render(SceneRenderer renderer, ChaseCamera camera, Car car) {
        track.update(nodeOf(car), renderer, camera, false, true);
    }

    /**
     * Draws the arrow to the player's next checkpoint.
     */
    public void drawArrow(SceneRenderer renderer, int yaw, TexturedAppearance sprite) {
        int stage = track.getStage();
        RaceSlot player = slots[0];
        // The arrow shows only during the countdown and the race. A zero offset is skipped because
        // it has no direction.
        if ((stage == 1 || stage == 5) && player.node != null) {
            Vec3 pos = player.car.getPhysicsBody().getPosition();
            Vec2 target = player.node.getPosition();
            int dx = target.x - pos.vx;
            int dz = target.y - pos.vz;
            if (dx != 0 || dz != 0) {
                arrow.moveEye(dx, 0, dz);
                arrow.update(renderer, yaw, sprite);
            }
        }
    }

    public void paint(SceneRenderer renderer, int yaw, TexturedAppearance sprite, Graphics g, Font font, int colour) {
        RaceSlot player = slots[0];
        Car car = player.car;
        if (car == null) {
            return;
        }
        Driver controller = car.getController();
        // The counter is score in mode 8, durability in mode 9, and -1 otherwise. part and parts
        // show the lap of laps in lap races, the position of racers in open races with opponents,
        // and -1 otherwise.
        int counter = -1;
        if (mode == SCORE_MODE) {
            counter = score;
        } else if (mode == DAMAGE_MODE) {
            counter = car.getDurability();
        }
        int part = -1;
        int parts = -1;
        if (laps > 0) {
            part = player.lap;
            parts = laps;
        } else if (racers > 1) {
            part = car.getRank() + 1;
            parts = racers;
        }
        hud.drawFull(g, true, controller.getThrottle(), car.getPower(), raceTime, counter, controller.isAutoAccel(), part, parts);

        if (racers > 1) {
            // Progress line along the panel, one numbered badge per car; the player's on top.
            hud.getBounds(bounds);
            g.setColor(colour);
            g.fillRect(bounds[0], bounds[1], bounds[2] - bounds[0], Math.max(1, bounds[3] - bounds[1]));
            // Slots are drawn from 3 down to 0, so the player's badge is drawn last and sits on
            // top.
            for (int i = slots.length - 1; i >= 0; i--) {
                RaceSlot slot = slots[i];
                if (slot.car != null) {
                    // Progress is clamped to 4096, so finished slots sit at the right end. For
                    // example, width 100 with progress 2048 gives x = left + 50.
                    int x = bounds[0] + (GameCore.clamp(slot.progress, 0, 4096) * (bounds[2] - bounds[0]) >> 12);
                    hud.drawIcon(8 + i, slot.car.getRank(), g, x - (hud.maxDigitWidth >> 1), bounds[1] - hud.maxDigitHeight);
                }
            }
        }

        if (track.getStage() == 1 && countdown > 0) {
            // Images 30, 31 and 32 show 3, 2 and 1.
            Image digit = GameCore.getImage(32 - (countdown - 1) / 1000);
            if (digit != null) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(digit, GameCore.activeHeight() - digit.getWidth() >> 1, GameCore.activeWidth() - 39 - digit.getHeight() >> 1, 20);
            }
        }
    }

    /**
     * The camera chases smoothly during the countdown and the race, and circles the car before
     * and after.
     */
    public boolean aimCamera(Vec3 heading, boolean flag) {
        int stage = track.getStage();
        if (stage == 1 || stage == 5) {
            return true;
        }
        if (flag) {
            orbitAngle += 26;
        }
        // The matrix is borrowed from the GameCore pool and given back after use.
        TransformNode m = GameCore.acquireMatrix();
        m.setIdentity();
        m.postRotate(0, orbitAngle, 0);
        m.transformPointInto(heading, heading);
        GameCore.releaseMatrix(m);
        return false;
    }

    public void shift(int dx, int dz) {
        track.shift(dx, dz);
    }

    public String getRequirementsString(Level level) {
        int kind = kindOf(level.gameModeIndex & 255);
        StringBuffer text = new StringBuffer();
        // One line per difficulty: its name followed by its formatted threshold.
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                text.append("\n");
            }
            text.append(Level.getDifficultyName(i)).append(" ").append(resultString(kind, level.thresholds[i]));
        }
        return text.toString();
    }

    public String getBestResultString(int value) {
        return resultString(kindOf(modeId), value);
    }
}
