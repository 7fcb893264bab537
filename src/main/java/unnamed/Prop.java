/*
 * A track entity drawn from a shared mesh table of two variants by four terrain styles, which
 * loadMeshes must fill before any render. render places the chosen mesh at the pivot from Post,
 * uses the heading value as a uniform scale, and sets the renderer's paused state for the draw
 * when the handbrake flag is on. Variant 1 goes through renderSprite and variant 0 through
 * renderLayer with layer 1. Collision is handed to the sensor through hitBarrier.
 */
package unnamed;

public class Prop extends Post implements Entity {
    /**
     * One matrix is shared by every Prop and the mesh keeps a reference to it, so a mesh's
     * transform holds only until the next render overwrites it.
     */
    private static final TransformNode tmpMatrix = new TransformNode();

    private static MeshModel[][] meshes;
    private byte brakeOn;
    private byte handbrakeOn;
    private short speed;
    private short heading;
    private byte variant = 0;
    public byte tiltX;
    public byte tiltY;

    public static void loadMeshes() {
        // The outer table is allocated once; each call replaces both rows.
        if (meshes == null) {
            meshes = new MeshModel[2][];
        }

        try {
            meshes[0] = new MeshModel[4];

            meshes[0][0] = GameCore.loadModelTextured(2, 1);
            meshes[0][1] = GameCore.loadModelTextured(6, 1);
            meshes[0][2] = GameCore.loadModelTextured(5, 1);
            meshes[0][3] = GameCore.loadModelTextured(2, 1);

            meshes[1] = new MeshModel[4];

            meshes[1][0] = GameCore.loadModelTextured(3, 1);
            meshes[1][1] = GameCore.loadModelTextured(3, 1);
            meshes[1][2] = GameCore.loadModelTextured(10, 1);
            meshes[1][3] = GameCore.loadModelTextured(3, 1);
        } catch (Exception ex) {
            return;
        }
    }

    public void setVariant(int variant) {
        // Only 0 and 1 are kept, matching the two rows of the mesh table.
        if (variant < 0 || variant >= 2) {
            return;
        }

        this.variant = (byte) variant;
    }

    public void setTilt(int tiltX, int tiltY) {
        this.tiltX = (byte) tiltX;
        this.tiltY = (byte) tiltY;
    }

    public void setHeading(short heading) {
        this.heading = heading;
    }

    public int getHeading() {
        return this.heading;
    }

    public void setSpeed(short speed) {
        this.speed = speed;
    }

    public void setJumping(boolean jumping) {
        this.brakeOn = (byte) (jumping ? 1 : 0);
    }

    public boolean isJumping() {
        return this.brakeOn == 1;
    }

    public void setFiring(boolean firing) {
        this.handbrakeOn = (byte) (firing ? 1 : 0);
    }

    public boolean getHandbrakeOn() {
        return this.handbrakeOn == 1;
    }

    public void render(SceneRenderer renderer, TerrainRenderer terrain) {
        // The column is the terrain's setStyle level, 0 to 3, matching the four meshes per row.
        MeshModel model = meshes[this.variant][terrain.getStyle()];
        int initialHeading = getHeading();

        tmpMatrix.setIdentity();
        tmpMatrix.postTranslate(super.pivot.vx, super.pivot.vy, super.pivot.vz);
        tmpMatrix.postScale(initialHeading, initialHeading, initialHeading);
        model.setTransform(tmpMatrix);

        renderer.setPaused(getHandbrakeOn());

        if (this.variant == 1) {
            renderer.renderSprite(model);
        } else {
            renderer.renderLayer(model, 1);
        }

        // Reset after the draw so the paused state does not carry over to later renders.
        renderer.setPaused(false);
    }

    public boolean tryMove(CarSensor target) {
        return target.hitBarrier(this);
    }

    public boolean isActive() {
        return true;
    }
}
