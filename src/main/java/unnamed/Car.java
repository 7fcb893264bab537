/*
 * Represents one race car. A static table of per-model stats feeds both the car-select stat bars
 * and each new car's physics body, its two collision sensors and its blob shadow. spawnSensors
 * places the sensors and clears the contact state, so in a frame it comes before the hit checks.
 * Those checks set bits in contactFlags and trim the controller's throttle on the first contact.
 * Rendering is gated by isRunning, while sensor and collision work is gated by isActive, and
 * renderIfNear defers close cars to renderPending.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Car {

    /**
     * Shared scratch buffer for drawEffect, so every car writes into the same array and it holds
     * only the last effect position drawn.
     */
    private static int[] tmpVector = new int[]{0, 0, 0};
    /**
     * Default effect height offset used by drawEffect; the constructor copies it into scale.
     */
    private static int baseScale = 1024;
    /**
     * One rectangle set per rank, indexed by rank in drawEffect, so rank must stay between 0 and
     * 3.
     */
    private static int[][] frameRects = new int[][]{new int[]{20, 16, 0, 0, 28, 19, 43, 64}, new int[]{20, 16, 0, 20, 28, 39, 43, 64}, new int[]{20, 16, 0, 40, 28, 59, 43, 64}, new int[]{20, 16, 0, 60, 28, 79, 43, 64}};
    private CarPhysics physicsBody;
    private Driver controller;
    private BlobShadow camera;
    private TexturedAppearance smokeEffect;
    private TexturedAppearance sparkEffect;
    private CarSensor[] sensors;
    private int lapCount;
    private int scale;
    /**
     * Set by renderIfNear when a nearby car is deferred, and cleared by renderPending.
     */
    private boolean pendingCollision;
    private boolean enabled;
    private boolean hasContact;
    /**
     * Bit set of this frame's contacts: 1 for another car, 2 for a scene entity and 4 for a
     * pickup. spawnSensors clears it.
     */
    private int contactFlags;
    /**
     * Start time in milliseconds of the current flip, or -1 when no flip is being timed.
     */
    private long timerStart;
    private boolean active;
    private int rank;
    private int durability;
    private boolean player;
    /**
     * Frame counter passed to the physics render; as a byte it wraps from 127 to -128.
     */
    private byte tickCounter;
    private int modelIndex;
    private int sensorOffset;
    /**
     * Per-model body type handed to CarPhysics; type 18 also gets a larger effect offset in the
     * constructor.
     */
    private static final int[] bodyTypes = new int[]{13, 14, 19, 17, 15, 16, 18};
    public static final int[] layerIds = new int[]{14, 15, 16, 17, 18, 19, 20};
    /**
     * Each row is indexed by car model. Column 2 sets sensor length, sensor offset and shadow
     * width, column 1 sets shadow depth, column 3 is the weight bar and column 7 the starting
     * durability. Columns 8 to 19 are four groups of power, handling and grip; getPower,
     * getHandling and getGrip pick a group through playerStyleOffset.
     */
    private static final int[][] carStats = new int[][]{new int[]{1099, 710, 1383, 2200, 160, 4000, 2, 11, 700, 7, 4096, 700, 7, 4096, 700, 7, 4096, 700, 7, 4096}, new int[]{973, 710, 1590, 2000, 208, 4200, 1, 10, 780, 9, 4096, 780, 9, 4096, 780, 9, 4096, 780, 9, 4096}, new int[]{1261, 920, 1569, 1300, 376, 5200, 1, 9, 720, 7, 4096, 720, 7, 4096, 1000, 8, 4596, 720, 7, 4096}, new int[]{1309, 1012, 1690, 1400, 352, 4800, 0, 8, 700, 6, 4096, 700, 6, 4096, 700, 6, 4096, 700, 6, 4096}, new int[]{973, 710, 1100, 1800, 256, 4400, 0, 11, 670, 8, 4096, 670, 8, 4096, 670, 8, 4096, 670, 8, 4096}, new int[]{993, 860, 1389, 1600, 304, 4600, 2, 8, 650, 7, 4096, 650, 7, 4096, 1000, 7, 5096, 650, 7, 4096}, new int[]{1478, 1012, 2100, 900, 650, 9000, 2, 10, 720, 6, 4096, 720, 6, 4096, 720, 6, 4096, 720, 6, 4096}};
    private static final int[][] sensorIndexMap = new int[][]{new int[]{0, 3, 4, 7}, new int[]{1, 2, 5, 6}};
    /**
     * Sentinel start values, so the first row scanned by computeRanges sets every minimum and
     * maximum.
     */
    private static int minHeight = 268435455;
    private static int minSpeed = 268435455;
    private static int minWeight = 268435455;
    private static int maxHeight = 0;
    private static int maxSpeed = 0;
    private static int maxWeight = 0;

    /**
     * Returns the model's speed for the stat bar from its surface type's two grip factors and its
     * column 8 power, in 4096-based fixed point. For type 2 the power is first raised by
     * 4914/4096, so 700 becomes 839 before scaling.
     */
    public static int computeSpeed(int index) {
        int type = carStats[index][6];
        int gripA = CarPhysics.surfaceGrip[type][0];
        int gripB = CarPhysics.surfaceGrip[type][1];
        int power = carStats[index][8];
        if (type == 2) {
            power = power * 4914 / 4096;
        }

        // Addition binds tighter than shift, so both products are summed before the single divide
        // by 4096.
        return gripA * power + gripB * power >> 12;
    }

    /**
     * Scans every model to find the extremes of each stat. drawStatBars divides by these spans, so
     * this must run first.
     */
    public static void computeRanges() {
        for(int index = 0; index < carStats.length; ++index) {
            maxWeight = Math.max(maxWeight, carStats[index][3]);
            minWeight = Math.min(minWeight, carStats[index][3]);
            int speed = computeSpeed(index);
            maxSpeed = Math.max(maxSpeed, speed);
            minSpeed = Math.min(minSpeed, speed);
            maxHeight = Math.max(maxHeight, carStats[index][9]);
            minHeight = Math.min(minHeight, carStats[index][9]);
        }

        // halve the minimums so the weakest car still shows a non-empty bar
        minWeight >>= 1;
        minSpeed >>= 1;
        minHeight >>= 1;
    }

    /**
     * Draws three outlined bars at y 30, 38 and 46, in red, green and blue, for speed, column 9
     * and weight. Each bar is filled in proportion to its 4096-based ratio between the halved
     * minimum and the maximum.
     */
    public static void drawStatBars(Graphics graphics, int index) {
        int heightRatio = (carStats[index][9] - minHeight << 12) / (maxHeight - minHeight);
        int speedRatio = (computeSpeed(index) - minSpeed << 12) / (maxSpeed - minSpeed);
        // computeRanges finds weights of 2200 and 900 and halves the minimum to 450. The lightest
        // model, at 900, then gets (900-450)*4096/1750 = 1053, about a quarter of the bar.
        int weightRatio = (carStats[index][3] - minWeight << 12) / (maxWeight - minWeight);
        // Bar width follows the active screen dimension, leaving 7 pixels on each side.
        int barWidth = GameCore.activeHeight() - 14;
        int barY = 30;
        graphics.setColor(-1);
        graphics.drawRect(7, barY, barWidth, 6);
        graphics.setColor(-65536);
        // The fill starts one pixel inside the outline and spans barWidth-1 pixels when the ratio
        // is 4096.
        graphics.fillRect(8, barY + 1, speedRatio * (barWidth - 1) >> 12, 5);
        barY += 8;
        graphics.setColor(-1);
        graphics.drawRect(7, barY, barWidth, 6);
        graphics.setColor(-16711936);
        graphics.fillRect(8, barY + 1, heightRatio * (barWidth - 1) >> 12, 5);
        barY += 8;
        graphics.setColor(-1);
        graphics.drawRect(7, barY, barWidth, 6);
        graphics.setColor(-16776961);
        graphics.fillRect(8, barY + 1, weightRatio * (barWidth - 1) >> 12, 5);
    }

    /**
     * Builds a car for a model index. It loads the stats first, then builds the physics body from
     * columns 0 to 6, two sensors of four wheel segments each and a shadow sized from the body
     * columns. For model 0, column 2 is 1383, which gives a sensor radius of 614, a sensor offset
     * of 691 and a shadow width of 2074.
     */
    public Car(int index) {
        this.modelIndex = index;
        this.scale = baseScale;
        // Body type 18 raises the effect offset by half, from 1024 to 1536.
        if (bodyTypes[index] == 18) {
            this.scale += baseScale >> 1;
        }

        this.loadStats();
        this.smokeEffect = GameCore.getTexture(1);
        this.sparkEffect = GameCore.getTexture(1);
        this.physicsBody = new CarPhysics(bodyTypes[index], carStats[index][0], carStats[index][1], carStats[index][2], carStats[index][3], carStats[index][4], carStats[index][5], carStats[index][6]);
        this.sensors = new CarSensor[2];
        this.sensorOffset = carStats[index][2] / 2;

        for(int i = 0; i < 2; ++i) {
            this.sensors[i] = new CarSensor(4);
            this.sensors[i].setRadius(carStats[index][2] * 4 / 9);

            for(int i1 = 0; i1 < 4; ++i1) {
                // Sensor 0 takes wheels 0, 3, 4 and 7, and sensor 1 takes wheels 1, 2, 5 and 6, so
                // the body needs at least eight wheels.
                int i2 = sensorIndexMap[i][i1];
                this.sensors[i].setSegment(i1, this.physicsBody.getWheels()[i2]);
            }

            this.sensors[i].setNeighbors(this.sensors);
        }

        this.camera = new BlobShadow();
        this.enabled = true;
        this.camera.setSize(new Vec3(carStats[index][2] * 3 / 2, 0, carStats[index][1] * 3 / 2));
        this.player = false;
        this.timerStart = -1L;
        this.active = true;
        this.contactFlags = 0;
    }

    /**
     * Steps the physics body with the grip from getGrip, so the player's style choice changes
     * traction.
     */
    public void update(int frame, TerrainRenderer track, Vec3 position, int offset, boolean flag) {
        this.physicsBody.update(frame, track, position, offset, flag, this.getGrip());
    }

    /**
     * Only adds an offset for the player car, and only while a level renderer exists. Style d shifts the
     * stat column by 3*d, which stays inside the 20-column rows only for d from 0 to 3.
     */
    private int playerStyleOffset() {
        return Level.renderer != null && this.isPlayer() ? 3 * Level.renderer.getStyle() : 0;
    }

    public int getContactFlags() {
        return this.contactFlags;
    }

    public int getGrip() {
        return carStats[this.modelIndex][10 + this.playerStyleOffset()];
    }

    public int getPower() {
        return carStats[this.modelIndex][8 + this.playerStyleOffset()];
    }

    /**
     * One third of the power with integer division, so 700 gives 233.
     */
    public int getPowerStep() {
        return this.getPower() / 3;
    }

    public int getHandling() {
        return carStats[this.modelIndex][9 + this.playerStyleOffset()];
    }

    public int getRank() {
        return this.rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setLapCount(int lapCount) {
        this.lapCount = lapCount;
    }

    public int getLapCount() {
        return this.lapCount;
    }

    public void setPlayer(boolean player) {
        this.player = player;
    }

    public boolean isPlayer() {
        return this.player;
    }

    public CarPhysics getPhysicsBody() {
        return this.physicsBody;
    }

    public void setController(Driver controller) {
        this.controller = controller;
    }

    public Driver getController() {
        return this.controller;
    }

    /**
     * Reads the boost flag from the driver's TurboState, so a controller must have been set.
     */
    public boolean isBoosting() {
        return this.controller.getState().isBoosting();
    }

    public void updateTimer() {
        // resets the car once it has stayed in this state for 1.5 seconds
        if (!this.getPhysicsBody().isFlipped()) {
            // -1 means no flip is being timed; the first flipped frame stores the start time.
            this.timerStart = -1L;
        } else if (this.timerStart >= 0L) {
            if (System.currentTimeMillis() - this.timerStart >= 1500L) {
                // resetState stops any boost, realigns the body and zeroes throttle and steering.
                // Clearing the timer lets the next flip be timed afresh.
                this.resetState();
                this.timerStart = -1L;
            }
        } else {
            this.timerStart = System.currentTimeMillis();
        }

    }

    public Driver getActiveController() {
        return this.controller;
    }

    /**
     * Draws the blob shadow only while the car is running, shrinking it as the suspension sum
     * grows: a sum of 1024 gives a scale of 3072 out of 4096.
     */
    public void updateCamera(SceneRenderer renderer) {
        if (this.isRunning()) {
            this.camera.setScale(4096 - this.getPhysicsBody().getSuspensionSum());
            this.camera.draw(renderer, this.sparkEffect);
        }

    }

    private void drawEffect(SceneRenderer renderer) {
        // Copies the body position into the shared buffer, raises it by this car's scale and draws
        // the rank's quad frame there.
        this.physicsBody.getPosition().writeTo(tmpVector, 0);
        tmpVector[1] += this.scale;
        renderer.drawQuadsLit(1, tmpVector, this.smokeEffect, frameRects[this.rank], 1);
    }

    private void renderCar(SceneRenderer renderer, boolean showBody, boolean showWheels, boolean updateFirst, boolean drawFx) {
        if (updateFirst) {
            this.updateCamera(renderer);
        }

        // Passes the controller's ready, braking and steering state to the body render;
        // tickCounter advances once per draw.
        this.physicsBody.render(renderer, showBody, showWheels, this.controller.isReady(), this.controller.isBraking(), this.controller.getSteering(), this.tickCounter++);
        if (drawFx) {
            this.drawEffect(renderer);
        }

        // Flames are updated on every draw, whether or not the effect quad was drawn.
        this.controller.getState().updateFlames(renderer, this.physicsBody);
    }

    public void render(SceneRenderer renderer, boolean showBody, boolean showWheels, boolean updateFirst, boolean drawFx) {
        if (this.isRunning()) {
            this.renderCar(renderer, showBody, showWheels, updateFirst, drawFx);
        }

    }

    /**
     * Handles only cars within a horizontal distance of 36864 of (cx, cz). Distances are squared
     * as long values, because an offset of 50000 alone squares past the int range.
     */
    public void renderIfNear(SceneRenderer renderer, boolean showBody, boolean showWheels, boolean updateFirst, boolean drawFx, int cx, int cz, long threshold) {
        if (this.isRunning()) {
            int dx = this.physicsBody.getPosition().vx - cx;
            int dz = this.physicsBody.getPosition().vz - cz;
            long distSq = (long)dx * (long)dx + (long)dz * (long)dz;
            // cars in range are drawn now if far enough, otherwise deferred to renderPending
            if (distSq < 1358954496L) {
                // With threshold 0, a car 20000 away gives 400000000 - 268435456 = 131564544 and
                // is drawn now. A car 10000 away gives a negative value and waits for
                // renderPending.
                if (distSq - 268435456L > threshold) {
                    this.renderCar(renderer, showBody, showWheels, updateFirst, drawFx);
                } else {
                    this.pendingCollision = true;
                }
            }
        }

    }

    /**
     * Draws a car deferred by renderIfNear and always clears the flag, so each deferral is drawn
     * at most once.
     */
    public void renderPending(SceneRenderer renderer, boolean showBody, boolean showWheels, boolean updateFirst, boolean drawFx) {
        if (this.pendingCollision) {
            this.renderCar(renderer, showBody, showWheels, updateFirst, drawFx);
        }

        this.pendingCollision = false;
    }

    private void resetState() {
        this.controller.getState().stopBoost();
        this.getPhysicsBody().realign();
        this.getController().setThrottle(0);
        this.getController().setSteering(0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Rendering needs both flags, while sensor and collision checks look only at active.
     */
    public boolean isRunning() {
        return this.enabled && this.active;
    }

    /**
     * Clears this frame's contacts, then moves the two sensors to the body position shifted by
     * plus and minus sensorOffset along the body normal.
     */
    public void spawnSensors() {
        if (this.isActive()) {
            this.hasContact = false;
            this.contactFlags = 0;
            int[] offsets = new int[]{this.sensorOffset, -this.sensorOffset};

            for(int i = 0; i < 2; ++i) {
                Vec3 sensorPos = GameCore.acquireVec3Copy(this.physicsBody.getPosition());
                sensorPos.addScaled(this.physicsBody.getNormal(), offsets[i]);
                this.sensors[i].follow(sensorPos);
                // Each pooled vector is released right after use, keeping every acquire paired
                // with a release.
                GameCore.releaseVec3(sensorPos);
            }

        }
    }

    public boolean hasContact() {
        return this.hasContact;
    }

    /**
     * Tests every scene entity against both sensors. The throttle drops by a sixteenth only on the
     * frame's first contact, for example from 1600 to 1500, because hasContact stays true until
     * the next spawnSensors.
     */
    public void checkSensorHits(TrackScene trackScene) {
        if (this.isActive()) {
            for(int i = 0; i < trackScene.getEntityCount(); ++i) {
                for(int i1 = 0; i1 < 2; ++i1) {
                    if (trackScene.getEntity(i).tryMove(this.sensors[i1])) {
                        if (!this.hasContact) {
                            this.controller.setThrottle(this.controller.getThrottle() - (this.controller.getThrottle() >> 4));
                        }

                        this.hasContact = true;
                        this.contactFlags |= 2;
                    }
                }
            }

        }
    }

    /**
     * Skips null slots and stops at the first hit. A first contact cuts the throttle by an eighth,
     * for example from 1600 to 1400.
     */
    public void checkPickupHits(Checkpoint[] pickups) {
        if (this.isActive()) {
            for(int i = 0; i < pickups.length; ++i) {
                if (pickups[i] != null) {
                    for(int i1 = 0; i1 < 2; ++i1) {
                        if (pickups[i].hitsVehicle(this.sensors[i1])) {
                            if (!this.hasContact) {
                                this.controller.setThrottle(this.controller.getThrottle() - (this.controller.getThrottle() >> 3));
                            }

                            this.hasContact = true;
                            this.contactFlags |= 4;
                            return;
                        }
                    }
                }
            }

        }
    }

    /**
     * Only cars closer than 4096 by distance3 are tested sensor against sensor. The first
     * overlapping pair marks both cars with bit 1 and returns true, and the throttle is left
     * unchanged.
     */
    public boolean checkCarCollision(Car other) {
        if (this.isActive() && other.isActive() && GameCore.distance3(this.physicsBody.getPosition(), other.getPhysicsBody().getPosition()) < 4096) {
            for(int i = 0; i < 2; ++i) {
                for(int i1 = 0; i1 < 2; ++i1) {
                    if (this.sensors[i].collideVehicle(other.sensors[i1])) {
                        this.hasContact = true;
                        this.contactFlags |= 1;
                        other.hasContact = true;
                        other.contactFlags |= 1;
                        return true;
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Places the car at (x, y, z) facing heading. Each wheel is reset and its position rotated
     * about the origin first; only then is the whole body translated, so the rotation does not
     * swing the car around the world origin.
     */
    public void resetPosition(int x, int y, int z, int heading) {
        TransformNode m1 = GameCore.acquireMatrix();
        m1.setIdentity();
        m1.postRotate(0, heading, 0);
        PhysicsBody[] ns = this.physicsBody.getWheels();

        for(int i = 0; i < ns.length; ++i) {
            ns[i].reset();
            Vec3 pos = m1.transformPoint(ns[i].getPosition());
            ns[i].setPosition(pos);
        }

        // The pooled matrix is returned before the body is moved.
        GameCore.releaseMatrix(m1);
        this.physicsBody.translate(x, y, z);
        this.physicsBody.updateMatrices();
        this.physicsBody.setFlipped(false);
        // Resets throttle, steering and turbo charges before the auto accelerate setting is
        // applied.
        this.controller.reset();
        // Save byte 0 equal to 1 turns auto accelerate on for the controller.
        this.controller.setAutoAccel(GameCore.getSaveByte(0) == 1);
        this.setEnabled(true);
        this.setActive(true);
    }

    /**
     * Moves the body and both sensors by the same XZ offset, so the sensors stay on the car.
     */
    public void shift(int dx, int dz) {
        this.physicsBody.translateXZ(dx, dz);

        for(int i = 0; i < this.sensors.length; ++i) {
            this.sensors[i].translate(dx, dz);
        }

    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Returns whatever TurboState.addCharge reports.
     */
    public boolean addNitroCharge() {
        return this.controller.getState().addCharge();
    }

    /**
     * A can taken by the player car shows HUD value 4 for 2000 ms and tells the game mode. The can
     * then adds a nitro charge in either case.
     */
    public boolean collectNitroCan(NitroCan can) {
        if (this.isPlayer()) {
            HudOverlay.instance.setValueWithTimer(4, 2000);
            Level.gameMode.onNitroPickup();
        }

        return this.controller.getState().addCharge();
    }

    public int getDurability() {
        return this.durability;
    }

    /**
     * Restores durability to the model's column 7 value.
     */
    public void loadStats() {
        this.durability = carStats[this.modelIndex][7];
    }

    public void setDurability(int durability) {
        this.durability = durability;
        // Prints each new value to standard output.
        System.out.println(new StringBuffer().append("Set ").append(this.durability).toString());
    }
}
