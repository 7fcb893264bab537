/*
 * Wraps an M3G Camera sized from the screen and holds a transform that callers set. Mode 1 builds
 * a parallel projection as tall as the screen, and any other mode builds a perspective projection.
 */
package unnamed;

import javax.microedition.m3g.Camera;

public class CameraRig {

  public Camera camera;
  private TransformNode cameraMatrix;
  private int halfWidth;
  private int halfHeight;
  private float aspect;
  private int mode;

  public CameraRig(int width, int height, int mode) {
    this.mode = mode;
    halfWidth = width >> 1;
    halfHeight = height >> 1;
    aspect = (float) width / height;
    camera = new Camera();

    if (mode == 1) {
      camera.setParallel(height, aspect, 0.0f, 32767.0f);
    } else {
      setPerspective(64, 32767, 623);
    }
  }

  public final void setPerspective(int near, int far, int fov) {
    // fov is in units of 360/4096 degrees, so the default of 623 gives about 54.8 degrees.
    camera.setPerspective(fov * 0.087890625f, aspect, near, far);
  }

  public final void setCameraMatrix(TransformNode matrix) {
    cameraMatrix = matrix;
  }

  public TransformNode getCameraMatrix() {
    return cameraMatrix;
  }
}
