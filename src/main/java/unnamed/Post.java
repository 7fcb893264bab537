/*
 * Holds a collision post: pivot is the current position, and resultPos is a second position that
 * updateBody copies back into pivot. setPivot sets both together, while shift moves only pivot, in
 * x and z.
 */
package unnamed;

public class Post {
   public Vec3 pivot = new Vec3();
   public Vec3 resultPos = new Vec3();
   
   public int radius = 0;
   public int height;
   
   /**
    * Weight in the collision push: 4096 means 1.0.
    */
   public int getWeight() {
      return 4096;
   }
    
   public void setHeight(int rotation) {
      this.height = rotation;
   }
   
   public int getHeight() {
      return height;
   }
   
   public void setRadius(int rotation) {
      radius = rotation;
   }
    
   public int getRadius() {
      return radius;
   }
    
   public Vec3 getPosition() {
      return pivot;
   }
  
   public void setPivot(int offsetX, int offsetY, int offsetZ) {
      pivot.setComponents(offsetX, offsetY, offsetZ);
      resultPos.copyFrom(pivot);
   }
   
   public void shift(int dx, int dz) {
      pivot.vx += dx;
      pivot.vz += dz;
   }
      
   public void updateBody() {
      pivot.copyFrom(resultPos);
   }
}
