/*
 * Loads a PNG resource by name and builds an M3G Appearance textured with it. The texture uses
 * fixed blending, wrapping and filtering settings, and the polygon mode uses flat shading, no
 * culling and no perspective correction.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public class TexturedAppearance {
   public Appearance appearance;

   public TexturedAppearance(String name, boolean withAlpha) throws Exception {
      // ".png" is appended, so the name is passed without an extension; a failure from createImage
      // propagates out of the constructor.
      Image image = Image.createImage(name + ".png");
      // withAlpha chooses which Image2D format is used for the texture data.
      Texture2D texture = new Texture2D(new Image2D(withAlpha ? 100 : 99, image));
      texture.setBlending(228);
      texture.setWrapping(241, 241);
      texture.setFiltering(208, 210);
      PolygonMode polygonMode = new PolygonMode();
      // Constants are M3G values: flat shading and no culling here; the texture above repeats
      // and replaces.
      polygonMode.setShading(164);
      polygonMode.setCulling(162);
      polygonMode.setPerspectiveCorrectionEnable(false);
      this.appearance = new Appearance();
      // A default CompositingMode is attached alongside the polygon mode and texture unit 0.
      this.appearance.setCompositingMode(new CompositingMode());
      this.appearance.setPolygonMode(polygonMode);
      this.appearance.setTexture(0, texture);
   }
}
