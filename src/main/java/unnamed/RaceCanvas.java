/*
 * Runs a MIDP game on its own thread. Startup handles option, language, sound and community
 * prompts, loads every asset behind a progress bar, starts the intro level and shows the splash
 * images. After that it loops, ticking and flushing one frame at a time under the canvas lock.
 * screenState picks each tick's work: states 2 and 6 step and draw the race (driving, collisions,
 * world shift, camera), and states 4 and 5 run the menu, which can also run the intro race behind
 * it. Bit masks from the menu and the game mode feed back into screenState, level restarts and the
 * end of the loop.
 */
package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The platform calls showNotify and hideNotify, which start, pause and stop this canvas; run
 * drives the game on the thread that start creates.
 */
public class RaceCanvas extends GameCanvas implements Runnable {
    private MenuScreen menu;
    private static final Font infoFont;
    private static final Font hudFont;
    /**
     * Holds one pair of colours per track style, indexed by track.getStyle(): the fill above the
     * background image first, then the fill below it.
     */
    private static final int[][] SKY_COLORS;
    private static final Vec3 GRAVITY;
    private static final Vec3 SUN_DIRECTION;
    /**
     * Shared scratch vector that holds the light direction set in initGame; updateLight transforms
     * it each frame.
     */
    private static final Vec3 tmpVector;
    private Thread gameThread;
    private TexturedAppearance roadTexture;
    private TexturedAppearance dustTexture;
    private SceneRenderer renderer;
    private TransformNode cameraPivot;
    private ChaseCamera chaseCamera;
    private LightSource light;
    /**
     * Each row holds an image index for the normal target, a display time counted down by 50 per
     * frame, and an image index used when GameCore.useOffscreen() is true. Row 0 is the loading
     * image, which is drawn once with no timer.
     */
    private int[][] splashTimings;
    private Image[] backgrounds;
    private final LandscapeBuilder profile;
    private final TerrainRenderer track;
    private final TrackScene particles;
    private GameView hud;
    private HudOverlay raceManager;
    private Car playerCar;
    private int extraCarCount;
    /**
     * Holds the non-player cars taken from slots 1 to 3 of activeCars; it is refilled on each
     * level restart.
     */
    private Car[] aiCars;
    private Car[] allCars;
    /**
     * Holds the cars in the current race. Slot 0 is the player, and only the first activeCount
     * entries are stepped, collided, shifted and drawn.
     */
    private Car[] activeCars;
    /**
     * Index into activeCars of the car the camera follows; handleLevelEvents cycles it and
     * restartFromLevel resets it to 0.
     */
    private int focusIndex;
    private int activeCount;
    private KeyState input;
    /**
     * Set by a level restart so the next frame moves the camera straight to its target instead of
     * easing it there; renderFrame clears it after drawing.
     */
    private boolean cameraReset;
    private Level currentLevel;
    private boolean inIntro;
    /**
     * 0 before startup, 1 while loading (keyPressed drops keys), 2 racing, 3 splash screens, 5
     * menu, 6 race drawn with a zero physics step; tick also sends 4 to the menu path.
     */
    private int screenState;
    private boolean paused;
    private boolean showPos = false;
    /**
     * Running total of player travel in x and z since the last restart; the debug text shows each
     * shifted right by 11.
     */
    private int posX = 0;
    private int posY = 0;
    private boolean running;
    private static final int[][] OVERLAY_COLORS = new int[][]{new int[]{1069267899, 1060122672, 2147483647, 2144391376}, new int[]{-8355712, -8355712, -5592406, -5592406}};

    /**
     * Only sets flags and builds the landscape, terrain and scene holders. Everything that needs
     * graphics or assets waits for startUp on the game thread. super(false) leaves key events
     * delivered to keyPressed and keyReleased.
     */
    public RaceCanvas(FourWheelX3D midlet) {
        super(false);
        this.setFullScreenMode(true);
        GameCore.initPlatform();
        this.splashTimings = new int[][]{{21, -1, 21}, {22, 2000, 22}, {23, 10000, 0}};
        this.paused = false;
        this.running = true;
        this.screenState = 0;
        this.cameraReset = false;
        this.profile = new LandscapeBuilder();
        this.track = new TerrainRenderer();
        this.particles = new TrackScene();
    }

    /**
     * A drawProgressBar call follows each loading stage. The order matters: the menu already
     * exists (initSystems runs first) because setItems is called on it, ParticleSystem.instance is
     * set before Level.init receives it, and Checkpoint.track is assigned before Checkpoint.init.
     * A failed image or texture load is printed, and loading goes on with whatever entries were
     * filled.
     */
    private void initGame() {
        GameCore.initCaches();
        GameCore.drawProgressBar();
        GameCore.initFrames();
        GameCore.drawProgressBar();
        GameCore.initPalettes();
        GameCore.drawProgressBar();
        this.renderer = new SceneRenderer();
        this.hud = new GameView(GameCore.activeHeight(), GameCore.activeWidth());
        this.raceManager = new HudOverlay();
        GameCore.logInfo("Hud initialised");
        this.chaseCamera = new ChaseCamera(GameCore.activeHeight(), GameCore.activeWidth());
        this.chaseCamera.moveFocus(4096, 2048, 4096);
        this.chaseCamera.moveAnchor(0, 0, 0);
        this.cameraPivot = new TransformNode();
        // The light points opposite to SUN_DIRECTION. tmpVector is shared static scratch space,
        // and updateLight later transforms it again to place the light.
        tmpVector.setComponents(-SUN_DIRECTION.vx, -SUN_DIRECTION.vy, -SUN_DIRECTION.vz);
        tmpVector.normalize();
        this.light = new LightSource(tmpVector, 4096, 1280);
        this.renderer.setLightSource(this.light);
        GameCore.logInfo("Light created");
        GameCore.drawProgressBar();

        try {
            this.backgrounds = new Image[4];
            this.backgrounds[0] = GameCore.getImage(24);
            this.backgrounds[1] = GameCore.getImage(25);
            this.backgrounds[2] = GameCore.getImage(26);
            this.backgrounds[3] = GameCore.getImage(27);
            GameCore.logInfo("Backgrounds loaded");
            this.roadTexture = GameCore.getTexture(2);
            this.dustTexture = GameCore.getTexture(1);
            ParticleSystem.instance = new ParticleSystem(GameCore.getTexture(1));
            GameCore.logInfo("Textures loaded");
            GameCore.drawProgressBar();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Seven cars exist for the whole session, each given its lap count from Car.layerIds; a
        // race picks from them into the four activeCars slots.
        this.allCars = new Car[7];

        for(int carIndex = 0; carIndex < 7; ++carIndex) {
            this.allCars[carIndex] = new Car(carIndex);
            this.allCars[carIndex].setLapCount(Car.layerIds[carIndex]);
        }

        GameCore.logInfo("Vehicles created");
        this.aiCars = new Car[3];
        this.activeCars = new Car[4];
        this.playerCar = this.allCars[0];
        this.activeCars[0] = this.playerCar;
        this.activeCount = 1;
        GameCore.logInfo("Menu background image created");
        this.menu.setItems(this.allCars);
        CarPreview.renderer = this.renderer;
        GameCore.logInfo("Menu loaded");
        GameCore.drawProgressBar();
        RaceMode raceMode = new RaceMode(this.raceManager, this.menu, this.track, this.chaseCamera);
        GameCore.logInfo("GameModeRace created");
        IntroMode introMode = new IntroMode(this.raceManager, this.menu, this.track, this.chaseCamera);
        GameCore.logInfo("GameModeIntro created");
        // Id 4 maps to the intro mode; every other registered id shares the one RaceMode instance.
        GameMode.register(0, raceMode);
        GameMode.register(1, raceMode);
        GameMode.register(2, raceMode);
        GameMode.register(3, raceMode);
        GameMode.register(4, introMode);
        GameMode.register(1, raceMode);
        GameMode.register(5, raceMode);
        GameMode.register(6, raceMode);
        GameMode.register(7, raceMode);
        GameMode.register(8, raceMode);
        GameMode.register(9, raceMode);
        GameCore.logInfo("Game modes created");
        Level.init(this.profile, this.track, this.particles, ParticleSystem.instance);
        Level.loadLevels();
        GameCore.logInfo("Levels loaded");
        GameCore.drawProgressBar();
        Prop.loadMeshes();
        GameCore.logInfo("Tree assets loaded");
        Sprite3D.loadTexture();
        GameCore.logInfo("Fence assets loaded");
        Rock.loadModels();
        GameCore.logInfo("Rock assets loaded");
        Checkpoint.track = this.track;
        Checkpoint.init();
        GameCore.logInfo("Checkpoint assets loaded");
        this.checkSaveGame();
        GameCore.drawProgressBar();
    }

    private void postLoad() {
    }

    /**
     * Seeds a 4-byte save buffer from Defaults.flags before loading. When no options were stored,
     * byte 2 is cleared; handleMenuFlags reads that byte before starting music. The return value
     * lets runMenuLoop ask for a language only on a first run.
     */
    private boolean checkOptions() {
        GameCore.setSaveBuffer(4, Defaults.flags);
        boolean loaded = GameCore.loadOptions();
        if (!loaded) {
            GameCore.setSaveByte(2, 0);
        }

        this.postLoad();
        return loaded;
    }

    /**
     * The startup notice is shown once, and only when a save was read but writing it back fails.
     */
    private void checkSaveGame() {
        boolean loaded = Level.load();
        GameCore.logInfo("Save game loaded");
        if (loaded && !Level.save()) {
            this.menu.showStartupOnce();
        }

        GameCore.logInfo("Save game saved");
    }

    private void setScreenState(int state) {
        if (state != this.screenState) {
            this.screenState = state;
        }

    }

    /**
     * Draws the style's background image, tiled across the screen and lifted by the camera pitch,
     * with flat fills above and below it. The horizontal extent comes from activeHeight() and the
     * vertical from activeWidth(), the same pairing setClip uses. Example: with activeWidth 320,
     * an image 100 high and pitch 16, top = 160 - 50 + (16 * 320 >> 8) = 130.
     */
    private void drawSky(Graphics g, int yaw) {
        int[] colors = SKY_COLORS[this.track.getStyle()];
        Image background = this.backgrounds[this.track.getStyle()];
        int pitch = this.chaseCamera.getOffset().vy >> 4;
        int width = GameCore.activeHeight();
        int height = GameCore.activeWidth();
        int top = (height >> 1) - (background.getHeight() >> 1) + (pitch * height >> 8);
        if (top > 0) {
            g.setColor(colors[0]);
            g.fillRect(0, 0, width, top);
        }

        int imageWidth = background.getWidth();

        // scroll the background by the yaw and step forward to the first visible tile
        int x;
        // Multiply binds tighter than shift. With yaw 1024 and an image 256 wide, x starts at
        // -1024 * 256 >> 10 = -256, the empty loop steps it to 0, and tiles are drawn at 0, 256
        // and onward until the width is covered; anchor 20 is TOP|LEFT.
        for(x = -(yaw & 4095) * imageWidth >> 10; x <= -imageWidth; x += imageWidth) {
        }

        while(x < width) {
            g.drawImage(background, x, top, 20);
            x += imageWidth;
        }

        int bottom = top + background.getHeight();
        g.setColor(colors[1]);
        g.fillRect(0, bottom, width, height - bottom);
    }

    /**
     * The push vector comes from the GameCore pool and is released at the end. It stays zero when
     * the throttle is zero or the car is airborne, so the car then updates with no drive force.
     */
    public void driveCar(Car car, int step) {
        Vec3 push = GameCore.acquireVec3(0, 0, 0);
        if (car.getController().getThrottle() != 0 && !car.getPhysicsBody().isAirborne()) {
            Vec3 velocity = car.getPhysicsBody().getNormal();
            push.copyFrom(velocity);
            push.scale(car.getController().getThrottle());
            // Worked example: with velocity.vy 2048 and forward throttle, 2048 * 7 >> 3 = 1792 and
            // the factor is 2304. With reverse throttle the sign flips and the factor is 4096 +
            // 1792 = 5888.
            int sign = car.getController().getThrottle() > 0 ? 1 : -1;
            // Both vectors are fixed point with 4096 as 1.0. The push is the forward direction
            // times throttle, then scaled again by 4096 minus seven eighths of its vertical part
            // (less push uphill), signed by the throttle direction.
            push.scale(4096 - (velocity.vy * 7 * sign >> 3));
        }

        int steering = car.getController().getSteering();
        if (car.isPlayer()) {
            // For the player car, steering is scaled by min(704, 996 - throttle) / 704. Up to a
            // throttle of 292 the factor is 1, and more throttle lowers it. The multiply happens
            // before the divide so integer precision is kept.
            steering = steering * Math.min(704, 996 - car.getController().getThrottle()) / 704;
        }

        // The update is skipped when step is 0 (state 6) or when the car has no contact, is not
        // moving and has no throttle. A flipped car is still updated, but with zero steering.
        if (step != 0 && (car.hasContact() || car.getPhysicsBody().isMoving() || car.getController().getThrottle() != 0)) {
            car.update(step, this.track, push, car.getPhysicsBody().isFlipped() ? 0 : steering, car.isPlayer());
        }

        GameCore.releaseVec3(push);
    }

    private void panCamera() {
        Vec3 focus = this.chaseCamera.getFocus();
        // The world is kept near the origin. When the camera focus leaves the range [-half,
        // half-1], the whole-span correction that wraps it back becomes the shift. Cars, game mode, particles and camera
        // histories are all shifted by that amount together; if one of them were skipped, its
        // positions would drift apart from the others.
        int half = this.track.getWorldScale() >> 1;
        // The shift is zero while the focus stays in range, so nothing is moved on most ticks.
        int shiftX = GameCore.wrapDelta(focus.vx, -half, half - 1);
        int shiftZ = GameCore.wrapDelta(focus.vz, -half, half - 1);
        if (shiftX != 0 || shiftZ != 0) {
            for(int i = 0; i < this.activeCount; ++i) {
                this.activeCars[i].shift(shiftX, shiftZ);
            }

            Level.gameMode.shift(shiftX, shiftZ);
            this.particles.shiftEntities(shiftX, shiftZ);
            this.chaseCamera.shiftHistories(shiftX, shiftZ);
        }

    }

    /**
     * Runs in three passes. Every active car spawns its sensors before any car checks hits, so
     * each check sees this tick's sensors from all cars. Each unordered pair is then tested once
     * (j > i), and the game mode decides what a car collision does.
     */
    private void collideCars() {
        int i;
        for(i = 0; i < this.activeCount; ++i) {
            if (this.activeCars[i].isActive()) {
                this.activeCars[i].spawnSensors();
            }
        }

        int j;
        for(i = 0; i < this.activeCount; ++i) {
            if (this.activeCars[i].isActive()) {
                this.activeCars[i].checkSensorHits(this.particles);
                this.activeCars[i].checkPickupHits(Checkpoint.getPlayers());
            }
        }

        for(i = 0; i < this.activeCount; ++i) {
            for(j = i + 1; j < this.activeCount; ++j) {
                if (this.activeCars[i].isActive() && this.activeCars[j].isActive() && this.activeCars[i].checkCarCollision(this.activeCars[j])) {
                    Level.gameMode.onCarCollision(this.activeCars[i], this.activeCars[j]);
                }
            }
        }

    }

    /**
     * The focus is placed behind the car along its flat heading, set back by scaleLag, and 4096
     * above the terrain (1024 lower on the offscreen target). The anchor is one heading length
     * ahead. pushFocus and pushAnchor ease toward these when there is no reset and aimCamera
     * returned true; otherwise moveFocus and moveAnchor place them at once. The method returns the
     * resulting camera yaw.
     */
    private int updateChaseCamera(Car car, boolean racing) {
        Vec3 position = GameCore.acquireVec3Empty();
        Vec3 heading = GameCore.acquireVec3Empty();
        car.getPhysicsBody().computeCenter(position);
        heading.copyFrom(car.getPhysicsBody().getNormal());
        heading.vy = 0;
        heading.normalize();
        boolean hit = Level.gameMode.aimCamera(heading, racing);
        int focusX = position.vx - this.chaseCamera.scaleLag(heading.vx);
        int focusZ = position.vz - this.chaseCamera.scaleLag(heading.vz);
        int focusY = this.track.heightAt(focusX, focusZ) + 4096;
        if (GameCore.useOffscreen()) {
            focusY -= 1024;
        }

        boolean smooth = !this.cameraReset && hit;
        if (smooth) {
            this.chaseCamera.pushFocus(focusX, focusY, focusZ);
        } else {
            this.chaseCamera.moveFocus(focusX, focusY, focusZ);
        }

        int anchorY = this.track.heightAt(position.vx + heading.vx, position.vz + heading.vz);
        if (smooth) {
            int sideX = 0;
            int sideZ = 0;
            int lead = car.getController().getSteering() << 1;
            if (lead != 0) {
                // This is a perpendicular of the flat heading, scaled by twice the steering in
                // 12-bit fixed point. It offsets the look-at anchor sideways while steering.
                sideX = -heading.vz * lead >> 12;
                sideZ = heading.vx * lead >> 12;
            }

            this.chaseCamera.pushAnchor(position.vx + heading.vx + sideX, anchorY, position.vz + heading.vz + sideZ);
        } else {
            this.chaseCamera.moveAnchor(position.vx + heading.vx, anchorY, position.vz + heading.vz);
        }

        GameCore.releaseVec3(position);
        GameCore.releaseVec3(heading);
        return this.cameraYaw();
    }

    /**
     * The yaw is the angle between the flat camera offset and (0, 0, -4096), taken from their dot
     * product through acosFixed. It is negated when the offset points toward negative x, so the
     * two sides of that axis give different values.
     */
    private int cameraYaw() {
        Vec3 direction = GameCore.acquireVec3Empty();
        direction.copyFrom(this.chaseCamera.getOffset());
        direction.vy = 0;
        direction.normalize();
        int dot = GRAVITY.dot(direction);
        int yaw = direction.vx < 0 ? -GameCore.acosFixed(dot) : GameCore.acosFixed(dot);
        GameCore.releaseVec3(direction);
        return yaw;
    }

    /**
     * Squared distances are summed in long so large world offsets cannot overflow an int. A car
     * outside the radius is disabled. A car inside it stays enabled only if the dot of its
     * normalized direction with the camera offset is above 3547.
     */
    public void updateCarProximity() {
        Vec3 focus = this.chaseCamera.getFocus();

        for(int i = 0; i < this.activeCount; ++i) {
            Car car = this.activeCars[i];
            long dx = (long)(car.getPhysicsBody().getPosition().vx - focus.vx);
            long dy = (long)(car.getPhysicsBody().getPosition().vy - focus.vy);
            long dz = (long)(car.getPhysicsBody().getPosition().vz - focus.vz);
            // only cars close to the camera and in front of it stay enabled
            if (dx * dx + dy * dy + dz * dz < 1358954496L) {
                Vec3 toCar = GameCore.acquireVec3Empty();
                toCar.copyFrom(car.getPhysicsBody().getPosition());
                toCar.subtract(focus);
                toCar.normalize();
                int facing = toCar.dot(this.chaseCamera.getOffset());
                GameCore.releaseVec3(toCar);
                this.activeCars[i].setEnabled(facing > 3547);
            } else {
                this.activeCars[i].setEnabled(false);
            }
        }

    }

    /**
     * This method is synchronized on the canvas, the same lock the run loop uses. That keeps the
     * camera state consistent during a frame.
     */
    private synchronized void renderFrame(Graphics g, boolean racing) {
        // The view point sits twice the camera offset back from the focus. The squared flat
        // distance from the followed car to that point is passed to both render passes and the
        // game mode.
        int yaw = this.updateChaseCamera(this.activeCars[this.focusIndex], racing);
        int viewX = this.chaseCamera.getFocus().vx - this.chaseCamera.getOffset().vx * 2;
        int viewZ = this.chaseCamera.getFocus().vz - this.chaseCamera.getOffset().vz * 2;
        int dx = this.activeCars[this.focusIndex].getPhysicsBody().getPosition().vx - viewX;
        int dz = this.activeCars[this.focusIndex].getPhysicsBody().getPosition().vz - viewZ;
        long distanceSq = (long)dx * (long)dx + (long)dz * (long)dz;
        this.updateCarProximity();
        this.updateLight();
        // In states 2 and 6 the bottom 39 rows are clipped out of the 3D view.
        if (this.screenState == 2 || this.screenState == 6) {
            g.setClip(0, 0, GameCore.activeHeight(), GameCore.activeWidth() - 39);
        }

        this.drawSky(g, yaw);
        this.renderer.beginFrame(g);

        // An exception in the scene is dropped. The finally block still calls endFrame, so each
        // beginFrame is paired and the HUD below is still drawn.
        try {
            this.renderScene(yaw, viewX, viewZ, distanceSq, racing);
        } catch (Exception e) {
        } finally {
            this.renderer.endFrame(g);
        }

        if (this.screenState != 5) {
            g.setClip(0, 0, GameCore.activeHeight(), GameCore.activeWidth());
        }

        // The HUD and game-mode overlay are painted after the clip is restored, except in state 5,
        // where the clip is left as it was.
        if (racing) {
            this.raceManager.setCount(this.playerCar.getController().getState().getCharges());
            Level.gameMode.paint(this.renderer, yaw, this.dustTexture, GameCore.currentGraphics(), hudFont, -20705);
        }

        this.cameraReset = false;
    }

    /**
     * Drawing order: terrain, the first car pass, race extras, nearby scene particles, a flush,
     * then the focus car and the pending cars, particle effects, game-mode objects, scene
     * entities, a second flush, and finally the direction arrow. Effects and game-mode calls are
     * skipped when not racing.
     */
    public void renderScene(int yaw, int viewX, int viewZ, long distanceSq, boolean racing) {
        this.renderer.setCamera(this.chaseCamera);
        this.light.setEnabled(1280);
        this.track.render(this.renderer, this.chaseCamera, this.roadTexture, this.dustTexture, false, false, false, viewX, viewZ, yaw, true, false, this.particles);
        this.renderCars(true, racing, viewX, viewZ, distanceSq);
        if (racing) {
            Level.gameMode.updateRace(this.renderer, this.chaseCamera, this.activeCars[this.focusIndex], viewX, viewZ, distanceSq);
        }

        this.particles.updateAround(this.renderer, this.chaseCamera, viewX, viewZ, distanceSq);
        this.renderer.flush();
        this.renderCars(false, racing, viewX, viewZ, distanceSq);
        if (racing) {
            ParticleSystem.instance.render(this.renderer);
        }

        if (racing) {
            Level.gameMode.render(this.renderer, this.chaseCamera, this.activeCars[this.focusIndex]);
        }

        this.particles.render(this.renderer);
        this.renderer.flush();
        if (racing) {
            Level.gameMode.drawArrow(this.renderer, yaw, this.dustTexture);
        }

    }

    /**
     * Uses a fixed step of 50 each tick, or 0 in state 6. With a zero step, controllers and timers
     * do not advance, but raceManager.tick still runs with the current input.
     */
    private int stepPhysics() {
        int step = 50;
        if (this.screenState == 6) {
            step = 0;
        }

        if (step != 0) {
            for(int i = 0; i < this.activeCount; ++i) {
                if (this.activeCars[i].isActive()) {
                    this.activeCars[i].getActiveController().onEvent(step, this.input);
                    this.activeCars[i].updateTimer();
                }
            }
        }

        this.raceManager.tick(step, this.input);
        return step;
    }

    /**
     * Event bits: 1 sets the menu backdrop, 8 gives state 5, 16 gives state 6, 32 gives state 2, 2
     * moves focus to the next car (wrapping at activeCount), and 4 restarts the intro level. If
     * several state bits are set, 32 is applied last and wins. The method returns false when
     * raceManager reports 2, and that skips stepRace.
     */
    private boolean handleLevelEvents(int step) {
        int events = Level.gameMode.update(step, this.input);
        if ((events & 1) != 0) {
            this.requestExit();
        }

        if ((events & 8) != 0) {
            this.setScreenState(5);
        }

        if ((events & 16) != 0) {
            this.setScreenState(6);
        }

        if ((events & 32) != 0) {
            this.setScreenState(2);
        }

        if ((events & 2) != 0) {
            ++this.focusIndex;
            if (this.focusIndex == this.activeCount) {
                this.focusIndex = 0;
            }
        }

        if ((events & 4) != 0) {
            this.startLevel(4);
        }

        return this.raceManager.getCurrent() == 2 ? false : true;
    }

    /**
     * Camera zoom follows whether the followed car is boosting. Player movement is measured before
     * panCamera, so a world shift never counts toward posX and posY. Example: if the player moves
     * from x 1000 to 1400, posX grows by 400.
     */
    private void stepRace(int step) {
        this.chaseCamera.zoom(this.activeCars[this.focusIndex].isBoosting());
        ParticleSystem.instance.updateParticles(step);
        int startX = this.playerCar.getPhysicsBody().getPosition().vx;
        int startZ = this.playerCar.getPhysicsBody().getPosition().vz;

        for(int i = 0; i < this.activeCount; ++i) {
            if (this.activeCars[i].isActive()) {
                this.driveCar(this.activeCars[i], step);
            }
        }

        this.collideCars();
        this.syncCarState();
        int movedX = this.playerCar.getPhysicsBody().getPosition().vx - startX;
        int movedZ = this.playerCar.getPhysicsBody().getPosition().vz - startZ;
        this.posX += movedX;
        this.posY += movedZ;
        this.panCamera();
    }

    /**
     * Level events are handled after the physics step and before driving, so a state change or
     * restart from the game mode takes effect before the cars move.
     */
    private void runRaceTick() {
        int step = this.stepPhysics();
        if (this.handleLevelEvents(step)) {
            this.stepRace(step);
        }

    }

    /**
     * Runs after driving and collisions, so rendering and the next tick's checks see the updated
     * matrices and flags.
     */
    private void syncCarState() {
        for(int i = 0; i < this.activeCount; ++i) {
            this.activeCars[i].getPhysicsBody().updateMatrices();
            this.activeCars[i].getPhysicsBody().updateStateFlags();
        }

    }

    public void updateMode() {
        if (this.inIntro) {
            // The intro ends when the menu reaches state 22 or the mode is no longer the intro
            // actor. It restarts when both conditions reverse. While in the intro, its race runs
            // and is drawn behind the menu.
            if (this.menu.getMenuIndex() == 22 || !(Level.gameMode instanceof IntroMode)) {
                this.inIntro = false;
                this.menu.drawBackdrop = true;
            }
        } else if (this.menu.getMenuIndex() != 22 && Level.gameMode instanceof IntroMode) {
            this.inIntro = true;
            this.enterIntro();
        }

        // The menu is always drawn over whatever the intro frame left. At menu index 9 it also
        // updates the scroll state that pollFrame waits on.
        this.menu.setFastScroll(this.inIntro);
        if (this.inIntro) {
            this.runRaceTick();
            this.renderFrame(GameCore.currentGraphics(), true);
        }

        this.menu.drawBackground(GameCore.currentGraphics());
        this.menu.paint(GameCore.currentGraphics());
        if (this.menu.getMenuIndex() == 9) {
            this.menu.updateScrollState();
        }

    }

    /**
     * Clears the path entries and releases images 21 to 23, the splash images named in
     * splashTimings.
     */
    private void releaseSplashAssets() {
        AssetPaths.IMAGE_PATHS[21] = null;
        AssetPaths.IMAGE_PATHS[22] = null;
        GameCore.releaseImage(21);
        GameCore.releaseImage(22);
        AssetPaths.IMAGE_PATHS[23] = null;
        GameCore.releaseImage(23);
    }

    /**
     * The light position is tmpVector transformed by a copy of the camera matrix, so the lighting
     * moves with the camera each frame.
     */
    private void updateLight() {
        this.cameraPivot.copyFrom(this.chaseCamera.getCameraMatrix());
        this.cameraPivot.postTranslate(0, 0, 0);
        Vec3 lightPosition = this.cameraPivot.transformPoint(tmpVector);
        this.light.setPosition(lightPosition);
        this.renderer.setLightSource((LightSource)null);
    }

    /**
     * Cars are drawn with the light set to 2000, and 1280 is restored at the end. The first pass
     * draws the other cars through renderIfNear against the view point. The second pass draws the
     * focus car, then renderPending for the others. Nothing is drawn when not racing and the menu
     * is at index 22. Ranks show only while racing and when the game mode's showsRanks() returns
     * true.
     */
    private void renderCars(boolean firstPass, boolean racing, int viewX, int viewZ, long distanceSq) {
        this.light.setEnabled(2000);
        if (racing || this.menu.getMenuIndex() != 22) {
            int i;
            if (!firstPass) {
                this.activeCars[this.focusIndex].render(this.renderer, false, racing, false, racing && Level.gameMode.showsRanks());
            }

            for(i = 0; i < this.activeCount; ++i) {
                if (i != this.focusIndex) {
                    if (firstPass) {
                        this.activeCars[i].renderIfNear(this.renderer, false, racing, false, racing && Level.gameMode.showsRanks(), viewX, viewZ, distanceSq);
                    } else {
                        this.activeCars[i].renderPending(this.renderer, false, racing, false, racing && Level.gameMode.showsRanks());
                    }
                }
            }
        }

        this.light.setEnabled(1280);
    }

    /**
     * Builds input and the menu and loads the charset and language text. It must run before
     * checkOptions and initGame, which both use the menu.
     */
    private void initSystems() {
        GameCore.initGui();
        GameCore.logInfo("GUI initialised");
        this.input = new KeyState(false);
        GameCore.logInfo("Input created");
        this.menu = new MenuScreen();
        this.menu.load();
        TextRenderer.initCharset();
        this.inIntro = false;
        this.setMenuActive(true);
        GameCore.logInfo("Menu background created");
        GameCore.reloadLanguage();
        GameCore.logInfo("Text assets loaded");
    }

    /**
     * Each wait loop flushes keys, polls the menu, updates and flushes the screen every frame
     * until a menu flag appears. The language menu is shown only on a first run with more than one
     * language. With one language, the first available of ids 0 to 4 is chosen, and with none, id
     * 0. Flag 1024 ends the language wait.
     */
    private void runMenuLoop() {
        this.initSystems();
        if (!this.checkOptions()) {
            int languageCount = GameCore.getLanguageCount();
            if (languageCount > 1) {
                this.menu.showLanguageMenu();
                int chosen = 0;

                while(chosen == 0) {
                    if (!this.paused) {
                        this.input.flushKeys();
                        int flags = this.pollFrame();
                        this.updateMode();
                        this.flushGraphics();
                        chosen = (flags & 1024) != 0 ? 1 : 0;
                    }

                    GameCore.flushOverlay();
                    GameCore.throttleFrame();
                }

                this.menu.enableLanguageBack();
            } else if (languageCount == 1) {
                for(int language = 0; language < 5; ++language) {
                    if (GameCore.isLanguageAvailable(language)) {
                        GameCore.setLanguage(language);
                        break;
                    }
                }
            } else {
                GameCore.setLanguage(0);
            }
        }

        this.menu.showSoundQuestion();
        // The countdown is handed to the menu each frame and drops by 50 per unpaused frame, so it
        // reaches 0 after 200 frames. The loop itself ends only when flag 2048 appears.
        int timeLeft = 10000;
        boolean finished = false;

        while(!finished) {
            if (!this.paused) {
                this.input.flushKeys();
                int flags = this.pollFrame();
                this.menu.updateTimer((long)timeLeft);
                this.updateMode();
                this.flushGraphics();
                finished = (flags & 2048) != 0;
                timeLeft -= 50;
            }

            GameCore.flushOverlay();
            GameCore.throttleFrame();
        }

        GameCore.saveOptions();
        GameCore.readOperatorProperties();
        if (GameCore.hasOperator()) {
            GameCore.requestCommunityData();
            GameCore.resetMessageState();

            // updateMessage is called until the community state leaves 1. States 2 to 4 then set up
            // the menu before waiting for flag 4096.
            while(GameCore.getCommunityState() == 1) {
                GameCore.updateMessage();
            }

            // Sets up the community prompt by the state the request ended in; any other state adds
            // nothing before the wait.
            switch(GameCore.getCommunityState()) {
            case 2:
                this.menu.showCommunityPrompt(false);
                break;
            case 3:
                this.menu.showCommunityPrompt(true);
                break;
            case 4:
                this.menu.addItem(162, 164);
                this.menu.setMask(4096);
            }

            boolean confirmed = false;

            // Unlike the earlier waits, this loop runs even while paused.
            while(!confirmed) {
                this.input.flushKeys();
                int flags = this.pollFrame();
                this.updateMode();
                this.flushGraphics();
                confirmed = (flags & 4096) != 0;
                GameCore.flushOverlay();
                GameCore.throttleFrame();
            }
        }

        // State 1 makes keyPressed and keyReleased drop keys while the assets load.
        this.setScreenState(1);
    }

    /**
     * Starts at row 1, because row 0 is the loading image that startUp draws. A key press ends the
     * current image early, and paused frames do not count down. Row 1, with 2000, shows for 41
     * frames if no key is pressed (2000 down to 0 in steps of 50).
     */
    private void showSplashScreens() {
        GameCore.logInfo("drawSplashScreens()");
        int count = this.splashTimings.length;

        for(int i = 1; i < count; ++i) {
            GameCore.drawImageByIndex(GameCore.useOffscreen() ? this.splashTimings[i][2] : this.splashTimings[i][0]);
            GameCore.drawBanner(GameCore.strings[258], -16776961, GameCore.activeWidth() - 2 * TextRenderer.getGlyphSize());
            int timeLeft = this.splashTimings[i][1];

            while(timeLeft >= 0) {
                if (!this.paused) {
                    this.input.flushKeys();
                    if (this.input.anyPressed()) {
                        GameCore.logInfo("drawn splash " + i);
                        break;
                    }

                    this.flushGraphics();
                    timeLeft -= 50;
                }

                GameCore.throttleFrame();
            }
        }

        GameCore.logInfo("Splash screens drawn");
        this.releaseSplashAssets();
        GameCore.logInfo("Splash screens released");
    }

    /**
     * Acts only in state 0. The order is: graphics target and math tables, the prompts, the
     * loading image, full loading, the intro level, the splash images, then the main menu in state
     * 5. A loading exception is printed, and startup still goes on.
     */
    private void startUp() {
        if (this.screenState == 0) {
            Graphics g = this.getGraphics();
            g.setFont(infoFont);
            GameCore.setTarget(g, this.getWidth(), this.getHeight(), this);
            GameCore.logInfo("gfx initialised");
            GameCore.loadMathTables();
            GameCore.logInfo("math assets loaded");
            this.runMenuLoop();
            GameCore.drawImageByIndex(this.splashTimings[0][0]);

            try {
                GameCore.loadCore();
                GameCore.drawProgressBar();
                this.initGame();
                GameCore.logInfo("BuggyCanvas.load() finished");
                System.gc();
                GameCore.drawProgressBar();
                this.startLevel(4);
                GameCore.logInfo("Intro started");
                GameCore.drawProgressBar();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.setScreenState(3);
            this.showSplashScreens();
            this.setScreenState(5);
            this.menu.updateNetworkItems();
            GameCore.logInfo("Main menu setup");
            this.menu.onConfirm(true);
            GameCore.logInfo("Main menu activated");
        }
    }

    /**
     * Every tick reads keys, applies the debug toggles and lets pollFrame handle menu or race
     * input before the state dispatch. States 0, 1 and 3 do nothing here.
     */
    private void tick() {
        this.input.flushKeys();
        this.input.updateRepeats();
        this.handleDebugKeys();
        this.pollFrame();
        switch(this.screenState) {
        case 2:
        case 6:
            this.runRaceTick();
            this.renderFrame(GameCore.currentGraphics(), true);
            break;
        case 4:
        case 5:
            this.updateMode();
        }

    }

    /**
     * running is true from the constructor, so startUp runs on this first call. The loop ends when
     * menu flag 8 clears running. gameThread is then nulled, so a later start creates a new
     * thread. An exception in a tick is logged and the loop goes on. The debug position, banner
     * and overlay are drawn outside the lock.
     */
    public void run() {
        if (this.running) {
            this.startUp();
        }

        GameCore.resetTick();
        this.running = true;

        while(this.running) {
            synchronized(this) {
                try {
                    this.tick();
                } catch (Exception e) {
                    GameCore.logWarning("ERROR> Exception thrown");
                }
            }

            GameCore.updateFps();
            if (this.showPos) {
                GameCore.setDrawColor(-20705);
                GameCore.drawText(0, 0, "Pos " + (this.posX >> 11) + "," + (this.posY >> 11));
            }

            GameCore.drawMessageBanner();
            GameCore.flushOverlay();
            this.flushGraphics();
            GameCore.throttleFrame();
            this.onFrameEnd();
        }

        FourWheelX3D.instance.switchToNextScreen();
        this.gameThread = null;
    }

    private void onFrameEnd() {
    }

    /**
     * Each debug action fires once per repeat detection, and its repeat is reset straight after so
     * it does not fire again on the next tick.
     */
    private void handleDebugKeys() {
        if (this.input.isRepeating(0)) {
            this.input.resetRepeat(0);
            GameCore.showMessage("FPS Counter");
            GameCore.showFps = !GameCore.showFps;
        }

        if (this.input.isRepeating(3)) {
            this.input.resetRepeat(3);
            GameCore.showMessage("All levels");
            Level.activateAll();
        }

        if (this.input.isRepeating(2)) {
            this.input.resetRepeat(2);
            GameCore.showMessage("All vehicles");
            Level.unlockAllCars();
        }

        if (this.input.isRepeating(4)) {
            this.input.resetRepeat(4);
            GameCore.showMessage("All gold");
            Level.resetAllStates();
        }

        if (this.input.isRepeating(6)) {
            this.input.resetRepeat(6);
            TurboState.unlimited = !TurboState.unlimited;
            GameCore.showMessage("Unlimited nitro " + (TurboState.unlimited ? "on" : "off"));
        }

        if (this.input.isRepeating(7)) {
            this.input.resetRepeat(7);
            RaceMode.autoWin = !RaceMode.autoWin;
            GameCore.showMessage("Auto Win " + (RaceMode.autoWin ? "on" : "off"));
        }

        if (this.input.isRepeating(5)) {
            this.input.resetRepeat(5);
            this.showPos = !this.showPos;
            GameCore.showMessage("Show pos " + (this.showPos ? "on" : "off"));
        }

        if (this.input.isRepeating(1)) {
            this.input.resetRepeat(1);
            RaceMode.winRace = true;
            GameCore.showMessage("Win race");
        }

    }

    private void requestExit() {
        this.menu.drawBackdrop = true;
    }

    private void enterIntro() {
        this.setMenuActive(false);
    }

    private void setMenuActive(boolean active) {
        this.menu.layoutGrid();
        this.menu.drawBackdrop = false;
        if (active) {
            this.menu.drawBackdrop = true;
        }

    }

    /**
     * The previous level is passed to initializeLevel. Non-null slots 1 to 3 of activeCars are
     * copied into aiCars and counted, and activeCount is that count plus the player. cameraReset
     * is set so the first frame places the camera at once, keys are cleared, and posX and posY
     * start from the player's position.
     */
    private void restartFromLevel(int levelId, boolean newRace) {
        GameCore.logInfo("restartFromLevelID " + levelId);
        Level previous = this.currentLevel;
        this.currentLevel = Level.getLevel(levelId);
        this.currentLevel.initializeLevel(previous);
        GameCore.logInfo("Level initialized");
        Level.gameMode.spawnPlayers(this.menu.getFocusIndex(), this.activeCars, this.allCars, this.track, newRace);
        GameCore.logInfo("Level drivers assigned");
        this.playerCar = this.activeCars[0];
        this.focusIndex = 0;
        this.extraCarCount = 0;

        for(int i = 0; i < this.activeCars.length; ++i) {
            if (i > 0 && this.activeCars[i] != null) {
                ++this.extraCarCount;
                this.aiCars[i - 1] = this.activeCars[i];
            }
        }

        this.activeCount = this.extraCarCount + 1;
        this.cameraReset = true;
        this.particles.tickEntities();
        GameCore.logInfo("Level props resetted");
        Level.gameMode.start();
        GameCore.logInfo("Level gamemode resetted");
        this.input.clearKeys();
        this.posX = this.playerCar.getPhysicsBody().getPosition().vx;
        this.posY = this.playerCar.getPhysicsBody().getPosition().vz;
    }

    /**
     * The index goes through Level.mapLevelIndex; startUp and handleLevelEvents both pass 4 here.
     */
    private void startLevel(int index) {
        this.restartFromLevel(Level.mapLevelIndex(index), true);
    }

    /**
     * Acts only in state 2, so hideNotify outside a race just stops.
     */
    public void pauseGame() {
        if (this.screenState == 2) {
            this.menu.showPauseMenu();
            this.setScreenState(5);
            this.requestExit();
        }

    }

    public void resumeGame() {
        this.setScreenState(2);
        this.input.clearKeys();
    }

    /**
     * Menu bits: 2 starts the selected level (bit 256 makes it a new race) and enters state 2, 64
     * resumes, 128 sets the backdrop, 8 ends the run loop, and 16384 calls postLoad. The pending
     * mask is cleared on each call, so each flag acts once. The mask is also returned to the waits
     * that test 1024, 2048 and 4096.
     */
    private int handleMenuFlags() {
        this.menu.handleInput(this.input);
        int flags = this.menu.getPendingMask();
        if ((flags & 2) != 0) {
            this.restartFromLevel(this.menu.getSelectedId(), (flags & 256) != 0);
            this.setScreenState(2);
        }

        if ((flags & 64) != 0) {
            this.resumeGame();
        }

        if ((flags & 128) != 0) {
            this.requestExit();
        }

        if ((flags & 8) != 0) {
            this.running = false;
        }

        if ((flags & 32) != 0) {
            // Menu bits 32, 512 and 8192 all restart the intro level. They differ only in the confirm
            // flag, in music, and in whether the intro is running.
            this.restartFromLevel(Level.INTRO_LEVEL, true);
            this.menu.onConfirm(false);
        }

        if ((flags & 512) != 0) {
            this.restartFromLevel(Level.INTRO_LEVEL, true);
            this.menu.onConfirm(true);
        }

        if ((flags & 8192) != 0 && !this.inIntro) {
            this.restartFromLevel(Level.INTRO_LEVEL, true);
            if (GameCore.getSaveByte(2) != 0) {
                GameCore.playMidi(0);
            }
        }

        if ((flags & 16384) != 0) {
            this.postLoad();
        }

        this.menu.clearPending();
        return flags;
    }

    /**
     * Returns 0 without handling input while menu index 9 is still scrolling. Only states 0 and 5
     * return menu flags; the race states act on input directly and return 0.
     */
    public int pollFrame() {
        if (this.menu.getMenuIndex() == 9 && !this.menu.isScrollFinished()) {
            return 0;
        } else {
            int flags = 0;
            switch(this.screenState) {
            case 0:
            case 5:
                flags = this.handleMenuFlags();
                break;
            case 2:
                // In state 2, action 9 pauses the game and action 8 opens the submenu unless the
                // race is a random one. In state 6, action 9 returns to racing and clears the
                // messages and icons.
                if (this.input.isActionPressed(9)) {
                    this.pauseGame();
                } else if (this.input.isActionPressed(8) && !this.menu.isRandomRace()) {
                    this.menu.showRaceInfo();
                    this.setScreenState(5);
                    this.requestExit();
                }
                break;
            case 6:
                if (this.input.isActionPressed(9)) {
                    this.setScreenState(2);
                    this.raceManager.setMessage(-1);
                    this.raceManager.resetIcons();
                }
                break;
            case 1:
            case 3:
            case 4:
            }

            return flags;
        }
    }

    public void keyPressed(int keyCode) {
        // Keys are dropped in state 1 and before input exists. This is because the display can
        // deliver key events before startUp has built KeyState. The key handlers take no lock: a
        // tick that waits for a community answer holds the canvas lock while it flushes the
        // screen, which needs the event thread.
        if (this.screenState != 1 && this.input != null) {
            this.input.pressKey(keyCode);
        }

    }

    public void keyReleased(int keyCode) {
        if (this.screenState != 1 && this.input != null) {
            this.input.releaseKey(keyCode);
        }

    }

    /**
     * The first call creates the game thread at minimum priority and makes the canvas current. A
     * later call restarts music. Either way, paused is cleared so the wait loops and splash timers
     * run again.
     */
    public void start() {
        boolean firstStart = this.gameThread == null;
        if (firstStart) {
            this.gameThread = new Thread(this);
            this.gameThread.setPriority(1);
            this.gameThread.start();
        } else {
            GameCore.logInfo("START");
        }

        // The first start makes the canvas current; otherwise the canvas is resuming (showNotify
        // runs while it is being shown), so music is restarted instead.
        if (firstStart) {
            Display.getDisplay(GameCore.midlet).setCurrent(this);
        } else {
            GameCore.restartMusic();
        }

        this.paused = false;
    }

    /**
     * Sets paused, clears keys, stops all players and disables the menu. The null checks cover
     * stop arriving before initSystems has run.
     */
    public void stop() {
        this.paused = true;
        // The canvas can be hidden before the game thread has built the input and the menu.
        if (this.input != null) {
            this.input.clearKeys();
        }
        GameCore.stopAllPlayers();
        GameCore.logInfo("STOP");
        if (this.menu != null) {
            this.menu.setEnabled(false);
        }
    }

    /**
     * pauseGame runs first, so a race in state 2 moves to the pause menu before stop disables the
     * menu.
     */
    public void hideNotify() {
        this.pauseGame();
        this.stop();
    }

    public void showNotify() {
        this.start();
    }

    static {
        // Both fonts are monospace, bold and small (FACE_MONOSPACE 32, STYLE_BOLD 1, SIZE_SMALL
        // 8).
        infoFont = Font.getFont(32, 1, 8);
        hudFont = Font.getFont(32, 1, 8);
        SKY_COLORS = new int[][]{{-9523470, -11375102}, {-10373900, -3120121}, {-11365161, -131074}, {-9847817, -12243178}};
        GRAVITY = new Vec3(0, 0, -4096);
        // initGame negates and normalizes this into tmpVector to set the light direction.
        SUN_DIRECTION = new Vec3(-4096, 2048, 0);
        tmpVector = new Vec3();
    }

}
