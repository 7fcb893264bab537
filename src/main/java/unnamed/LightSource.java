/*
 * Wraps an M3G Light with its own transform that points it along a given direction from the
 * origin; intensity is passed as fixed point with 4096 meaning 1.0.
 */
package unnamed;

import javax.microedition.m3g.Light;

public class LightSource {
   public Light light;
   public TransformNode transform;

   public LightSource(Vec3 direction, int intensity, int reserved) {
      this.light = new Light();
      // 0.00024414062 is 1/4096, so intensity 4096 gives 1.0 and 2048 gives 0.5.
      this.light.setIntensity(0.00024414062F * (float)intensity);
      // An int color of -1 has every RGB bit set, which makes the light white.
      this.light.setColor(-1);
      this.light.setMode(129);
      this.transform = new TransformNode();
      this.setPosition(direction);
   }

   public void setPosition(Vec3 direction) {
      // The transform stays at the origin; only its orientation follows direction.
      this.transform.lookAt(GameCore.ORIGIN, direction, GameCore.UNIT_Y);
   }

   public void setIntensity(int intensity) {
      this.light.setIntensity(0.00024414062F * (float)intensity);
   }

   public void setEnabled(int value) {
   }
}
