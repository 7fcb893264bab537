/*
 * Draws model 11 turned toward a target yaw, using its own ChaseCamera and LightSource that are
 * swapped into the renderer for this one draw. moveEye sets a direction. Each update normalises
 * it, takes its heading against NEG_UNIT_Z, and eases smoothedYaw a third of the way toward the
 * target minus that heading.
 */
package unnamed;

public class CheckpointArrow {

	private Vec3 eye;
	private TransformNode viewMatrix;
	private ChaseCamera light;
	private MeshModel mesh;
	private Vec3 lightDir;
	private LightSource projection;
	private int smoothedYaw;
	private boolean enabled;
	private Vec3 up;

	public CheckpointArrow() {
		lightDir = new Vec3(4096, 0, 4096);
		up = GameCore.NEG_UNIT_Z;
		eye = new Vec3();
		light = new ChaseCamera(GameCore.activeHeight(), GameCore.activeWidth());
		int height = -4992;
		int dist = 12288;
		// In offscreen mode the view sits 1000 units higher and 4096 units further back.
		if (GameCore.useOffscreen()) {
			height += 1000;
			dist += 4096;
		}
		light.moveFocus(0, height, -dist);
		light.moveAnchor(0, height, 0);
		viewMatrix = new TransformNode();
		projection = new LightSource(lightDir, 16777216, 1400);
		mesh = GameCore.getModel(11);
		smoothedYaw = 0;
		enabled = true;
	}

	public void moveEye(int x, int y, int z) {
		eye.setComponents(x, y, z);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void update(SceneRenderer renderer, int targetYaw, TexturedAppearance appearance) {
		if (!enabled) {
			return;
		}
		eye.normalize();
		int heading = GameCore.acosFixed(up.dot(eye));
		// acos gives no sign, so the sign of x decides the side.
		if (eye.vx < 0) {
			heading = -heading;
		}
		// Example: target 900, heading 0, smoothed 0 gives 300 on the first call, then 300 + 600/3
		// = 500 on the next.
		int delta = GameCore.clamp(targetYaw - heading - smoothedYaw, -2048, 2048);
		smoothedYaw += delta / 3;
		smoothedYaw = GameCore.clamp(smoothedYaw, -2048, 2048);
		viewMatrix.setIdentity();
		viewMatrix.postRotate(0, smoothedYaw, 0);
		mesh.setTransform(viewMatrix);
		mesh.setAppearance(appearance);
		// Render with this object's own light and camera, then restore the renderer's
		LightSource previousLight = renderer.getLightSource();
		CameraRig previousCamera = renderer.getCamera();
		renderer.setLightSource(projection);
		renderer.setCamera(light);
		renderer.setPaused(true);
		renderer.renderLayer(mesh, 0, true, true);
		renderer.flush();
		renderer.setPaused(false);
		renderer.setCamera(previousCamera);
		renderer.setLightSource(previousLight);
	}
}
