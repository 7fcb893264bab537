/*
 * Keeps a fixed pool of six particles sharing one texture. spawn reuses the first dead particle
 * and drops the request when all six are alive, and updateParticles ticks each one. render draws
 * each particle with the current style between setPaused(true) and setPaused(false).
 */
package unnamed;

public class ParticleSystem {
   
   public static ParticleSystem instance = null;
   
   private Particle[] particles;
   private int style;

   public ParticleSystem(TexturedAppearance particleTexture) {
      particles = new Particle[6];
      
      for (int i = 0; i < particles.length; i++) {
         particles[i] = new Particle(particleTexture);
      }
      
      style = 0;
   }
   
   public void spawn(Vec3 disp, Vec3 vel, int rate) {
      for (int i = 0; i < particles.length; i++) {
         if (particles[i].isAlive() == false) {
            particles[i].show(disp, vel, rate);
            return;
         }
      }
   }
   
   /**
    * Only 0 and 1 change the style here; other values leave it as is, while setStyle accepts any
    * value.
    */
   public void selectStyle(int style) {
      switch (style) {
      case 0:
         setStyle(0);
         break;
         
      case 1:
         setStyle(1);
         break;
      }
   }
   
   public void setStyle(int style) {
      this.style = style;
   }
   
   public void updateParticles(int tick) {
      for (int i = 0; i < particles.length; i++) {
         particles[i].tick(tick);
      }
   }

   public void render(SceneRenderer renderer) {
      renderer.setPaused(true);
      
      for (int i = 0; i < particles.length; i++) {
         particles[i].draw(renderer, style);
      }
      
      renderer.setPaused(false);
   }
}
