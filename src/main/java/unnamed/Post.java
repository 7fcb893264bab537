package unnamed;

public class Post {
   public Vec3 pivot = new Vec3();
   public Vec3 resultPos = new Vec3();
   
   public int rotationX = 0;
   public int rotationY;
   
   /**
    * Fixed-point unit used by rotations: 4096 means 1.0.
    */
   public int getUnit() {
      return 4096;
   }
    
   public void setRotationY(int rotation) {
      this.rotationY = rotation;
   }
   
   public int getRotationY() {
      return rotationY;
   }
   
   public void setRotationX(int rotation) {
      rotationX = rotation;
   }
    
   public int getRotationX() {
      return rotationX;
   }
    
   public Vec3 getPosition() {
      return pivot;
   }
  
   /**
    * Sets both the pivot and the stored result, so a later updateBody() keeps this position.
    */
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
