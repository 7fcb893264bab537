/*
 * Shows the chosen vehicle spinning over a textured floor quad. A dimmer copy, turned by 2048 on
 * the first axis and spinning the other way, is drawn before the floor. The static renderer and
 * setVehicles must be set before render. Each frame, render first runs updateCamera, which plays a
 * zoom out and back in whenever the selection changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CarPreview {

    private CameraRig figure;
    private TransformNode cameraTransform;
    private TransformNode lookAt;
    private LightSource light;

    private Car[] vehicles;

    private int rotation;
    private Vec3 cameraPos = new Vec3(0, 2300, 6500);
    private static Vec3 target = new Vec3(0, -1000, -4096);
    private static int[] uvTable = new int[]{240, 192, 255, 207};
    private int[] vertices;
    private int[] tag;
    private int[] uvs;
    private int selectedIndex;
    private int cameraZ;
    private int zoomStep;
    private boolean animating;
    public static SceneRenderer renderer;
    
    private static TexturedAppearance vehicleTexture;

    public CarPreview() {

        GameCore.logInfo("VehicleSelectionMenu c'tor start");
        // The texture is static, so it is fetched once and shared by all instances.
        if (vehicleTexture == null) {
            vehicleTexture = GameCore.getTexture(1);
            GameCore.logInfo("Got vehicle texture");
        }

        cameraZ = 6500;

        lookAt = new TransformNode();
        lookAt.lookAt(cameraPos, target, GameCore.UNIT_Y);
        GameCore.logInfo("Lookat matrix created");

        figure = new CameraRig(GameCore.activeHeight(), GameCore.activeWidth(), 0);
        GameCore.logInfo("FigureLayout created");

        cameraTransform = new TransformNode();
        figure.setCameraMatrix(cameraTransform);
        GameCore.logInfo("CameraTrans created");

        light = new LightSource(new Vec3(0, 0, 4096), 4096, 700);
        GameCore.logInfo("Light created");

        // target is static, so every construction normalizes the shared vector. The lookAt above
        // used it before this step.
        target.normalize();
        vertices = new int[4 * 3];
        GameCore.logInfo("Vertices allocated");
        uvs = new int[8];
        GameCore.logInfo("UVs allocated");

        int s = 3000;
        int ta = uvTable[0];
        int tb = uvTable[1];
        int tc = uvTable[2];
        int td = uvTable[3];

        // The quad is a 6000 by 6000 square on the y = 0 plane, centred on the origin, with each
        // corner paired with uv values from uvTable.
        vertices[0 * 3 + 0] = -s;
        vertices[0 * 3 + 1] = 0;
        vertices[0 * 3 + 2] = -s;
        uvs[0 * 2 + 0] = ta;
        uvs[0 * 2 + 1] = td;

        vertices[1 * 3 + 0] = -s;
        vertices[1 * 3 + 1] = 0;
        vertices[1 * 3 + 2] = s;
        uvs[1 * 2 + 0] = ta;
        uvs[1 * 2 + 1] = tb;

        vertices[2 * 3 + 0] = s;
        vertices[2 * 3 + 1] = 0;
        vertices[2 * 3 + 2] = s;
        uvs[2 * 2 + 0] = tc;
        uvs[2 * 2 + 1] = tb;

        vertices[3 * 3 + 0] = s;
        vertices[3 * 3 + 1] = 0;
        vertices[3 * 3 + 2] = -s;
        uvs[3 * 2 + 0] = tc;
        uvs[3 * 2 + 1] = td;

        tag = new int[1];
        tag[0] = 813727792;

        selectedIndex = -1;
        zoomStep = 3000;
    }

    public void setVehicles(Car[] vehicles) {
        this.vehicles = vehicles;
    }

    /**
     * Returns the index to draw, ignoring new choices while an animation runs. Example with step
     * 3000: z goes 9500, 12500 and on to 24500, which is clamped to 24000 on the sixth frame.
     * There the step becomes -3000 and the pending choice is adopted; six frames later z reaches
     * 6000, which is clamped to 6500 and ends the animation.
     */
    private int updateCamera(int selected) {
        if (selected != selectedIndex && !animating) {
            if (selectedIndex == -1) {
                selectedIndex = selected;
            } else {
                animating = true;
                zoomStep = Math.abs(zoomStep);
            }
        }
        if (animating) {
            cameraZ += zoomStep;

            // at the top of the zoom the shown vehicle switches and the camera moves back down
            if (cameraZ > 24000) {
                cameraZ = 24000;
                zoomStep = -zoomStep;
                selectedIndex = selected;
            }
            if (selectedIndex >= 0) {
                selected = selectedIndex;
            }
            if (cameraZ < 6500) {
                cameraZ = 6500;
                animating = false;
            }
            cameraPos.vz = cameraZ;
            lookAt.lookAt(cameraPos, target, GameCore.UNIT_Y);
        }
        return selected;
    }

    public void render(Graphics g, int selected) {
        renderer.beginFrame(g);
        renderer.setCamera(figure);

        selected = updateCamera(selected);

        // A 50-unit step wrapping past 4096 gives one turn in about 82 frames.
        rotation += 50;
        if (rotation > 4096) {
            rotation -= 4096;
        }

        TransformNode tn = GameCore.acquireMatrix();

        cameraTransform.copyFrom(lookAt);

        tn.setIdentity();
        tn.postRotate(2048, -rotation, 0);

        renderer.setCamera(figure);
        renderer.setPaused(false);
        light.setIntensity(1000);
        renderer.setLightSource(light);
        vehicles[selected].getPhysicsBody().renderAtRest(renderer, tn);

        renderer.flush();
        renderer.setPaused(true);

        // Flushing around the paused floor draw keeps the three passes in order: dim car, floor,
        // then the upright car at full light.
        renderer.drawQuads(1, vertices, null, uvs, vehicleTexture, 4 * 2);
        renderer.flush();

        renderer.setPaused(false);

        tn.setIdentity();
        tn.postRotate(0, rotation, 0);
        light.setIntensity(4096);

        vehicles[selected].getPhysicsBody().renderAtRest(renderer, tn);

        renderer.flush();

        GameCore.releaseMatrix(tn);

        renderer.flush();
        renderer.endFrame(g);
    }

    /**
     * Setting -1 makes the next frame adopt the selection without zooming.
     */
    public void setSelected(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
