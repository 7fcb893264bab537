/*
 * Builds a flat four-corner quad from a footprint size, shrinks it with a fixed-point scale, and
 * hands it to the scene renderer as one translucent shadow. setSize must run before the other two
 * methods, because it allocates the vertex arrays and the transform. setScale rewrites vertices
 * from baseVertices, and draw submits vertices with this object's transform.
 */
package unnamed;

public class BlobShadow {
   private static final int[] SHADOW_ALPHAS = new int[]{192, 207, 192, 192, 212, 192, 212, 207};
   private int[] baseVertices;
   private int[] vertices;
   private TransformNode transform;
   private Vec3 scratchA;
   private Vec3 scratchB;

   public void setSize(Vec3 size) {
      // This changes the caller's Vec3: depth grows by 600 before halving, and the caller sees the
      // larger vz afterwards.
      size.vz += 600;
      this.vertices = new int[12];
      this.baseVertices = new int[12];
      // Vertices are x,y,z triples and the y slots stay zero, so the corners run (-x,-z), (x,-z),
      // (x,z), (-x,z) in the y=0 plane; for example, size 200 by 400 becomes depth 1000, giving
      // corners at ±100 and ±500.
      this.baseVertices[0] = -size.vx / 2;
      this.baseVertices[2] = -size.vz / 2;
      this.baseVertices[3] = size.vx / 2;
      this.baseVertices[5] = -size.vz / 2;
      this.baseVertices[6] = size.vx / 2;
      this.baseVertices[8] = size.vz / 2;
      this.baseVertices[9] = -size.vx / 2;
      this.baseVertices[11] = size.vz / 2;
      this.scratchA = new Vec3();
      this.scratchB = new Vec3();
      this.transform = new TransformNode();
   }

   // Scale is fixed point, 4096 = full size.
   public void setScale(int scale) {
      // A scale of 4096 or more copies the base corners unchanged, so the shadow never grows past
      // its setSize footprint.
      if (scale >= 4096) {
         System.arraycopy(this.baseVertices, 0, this.vertices, 0, 12);
      } else {
         // Half extents come from corner 1's x and corner 2's z; for example, halfWidth 100 at
         // scale 2048 gives 100*2048>>12 = 50.
         int halfWidth = this.baseVertices[3] * scale >> 12;
         int halfDepth = this.baseVertices[8] * scale >> 12;
         this.vertices[0] = -halfWidth;
         this.vertices[2] = -halfDepth;
         this.vertices[3] = halfWidth;
         this.vertices[5] = -halfDepth;
         this.vertices[6] = halfWidth;
         this.vertices[8] = halfDepth;
         this.vertices[9] = -halfWidth;
         this.vertices[11] = halfDepth;
      }

   }

   public void draw(SceneRenderer renderer, TexturedAppearance appearance) {
      // The draw is bracketed by setPaused(true) and setPaused(false), so the renderer is left
      // unpaused afterwards.
      renderer.setPaused(true);
      renderer.drawQuads(1, this.vertices, null, SHADOW_ALPHAS, appearance, 16, this.transform);
      renderer.setPaused(false);
   }
}
