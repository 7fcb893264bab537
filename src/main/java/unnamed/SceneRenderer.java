/*
 * Wraps an M3G Graphics3D frame by frame: beginFrame binds it to an LCDUI Graphics, clears depth
 * and installs an ambient light, and endFrame releases the target. Camera, light and render calls
 * go between the two. renderLayer and renderSprite draw MeshModel objects and change their
 * appearance only for the draw. drawQuads copies each quad into one shared four-vertex buffer and
 * triangle strip and renders it alone, and drawOriented builds one rotated quad positioned by a
 * given point. The last mesh appearance seen stays in a field that applyBlendState also uses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class SceneRenderer
{

    private Background background;
    public Graphics3D graphics3D;
    private Light light;
    private CameraRig camera;
    private LightSource lightSource;
    /**
     * Scratch for computeCorners, sized for one quad: 4 corners of 3 position values and 4 of 2
     * texture values, as drawQuads reads them.
     */
    private int vertexBuffer[];
    private int below[];
    /**
     * Appearance of the last MeshModel drawn that had one; models without their own appearance
     * reuse it.
     */
    private Appearance appearance;
    /**
     * One Material shared by all instances, lent to appearances while a light source is set.
     */
    private static Material material;
    /**
     * Filled by GameCore.fillRotation in computeCorners.
     */
    private static final int rotation[] = new int[4];
    public TriangleStripArray quadStrip;
    private int stripIndices[];
    private int stripLengths[];
    public VertexBuffer meshVertexBuffer;
    public VertexArray positionArray;
    public VertexArray texCoordArray;
    /**
     * Staging arrays copied into positionArray and texCoordArray for each quad.
     */
    private short positions[];
    private short texCoords[];

    public SceneRenderer()
    {
        background = new Background();
        // Only depth is cleared, so whatever the target held before binding stays under the 3D
        // scene.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        light = new Light();
        // Mode 128 is Light.AMBIENT, giving a white ambient light at 0.2 intensity.
        light.setMode(128);
        light.setColor(0xffffff);
        light.setIntensity(0.2F);
        initGeometry();
        ensureBuffers();
    }

    private void ensureBuffers()
    {
        if(vertexBuffer == null)
        {
            vertexBuffer = new int[12];
            below = new int[8];
        }
    }

    public static final int sinFixed(int i)
    {
        // Delegates to GameCore; HudOverlay uses these for its needle.
        return GameCore.sinFixed(i);
    }

    public static final int cosFixed(int i)
    {
        return GameCore.cosFixed(i);
    }

    public static final int sqrtFixed(int i)
    {
        return GameCore.sqrtFixed(i);
    }

    public void beginFrame(Graphics g)
    {
        // Graphics3D is fetched on the first frame, so setCamera needs a prior beginFrame.
        if(graphics3D == null)
            graphics3D = Graphics3D.getInstance();
        try
        {
            // Binds with a depth buffer and hints 12, which is Graphics3D.DITHER | TRUE_COLOR. A
            // failure is logged and followed by a 20-second pause, and the frame then carries on.
            graphics3D.bindTarget(g, true, 12);
        }
        catch(Exception exception)
        {
            GameCore.logWarning("Exception!!");
            GameCore.pause(20000L);
        }
        graphics3D.clear(background);
        // Resetting the lights each frame leaves the ambient light at index 0.
        graphics3D.resetLights();
        graphics3D.addLight(light, null);
    }

    public void setPaused(boolean flag)
    {
    }

    public void setCamera(CameraRig camera1)
    {
        TransformNode transformnode = camera1.getCameraMatrix();
        // A rig without a camera matrix gets a null transform, which M3G treats as identity.
        graphics3D.setCamera(camera1.camera, transformnode != null ? transformnode.transform : null);
        camera = camera1;
    }

    public final CameraRig getCamera()
    {
        return camera;
    }

    public final void setLightSource(LightSource lightsource)
    {
        lightSource = lightsource;
        // Before the first beginFrame, the light source is only stored.
        if(graphics3D != null)
        {
            try
            {
                // Clears index 1 before appending the new light after the ambient one. Any
                // exception is ignored, for example when only the ambient light is bound. A null
                // light source only clears.
                graphics3D.setLight(1, null, null);
            }
            catch(Exception exception) { }
            if(lightSource != null)
                graphics3D.addLight(lightSource.light, lightSource.transform.transform);
        }
    }

    public final LightSource getLightSource()
    {
        return lightSource;
    }

    public void renderLayer(MeshModel layer, int i)
    {
        renderLayer(layer, i, true, true);
    }

    public void applyBlendState(Appearance a, int layer, MeshModel o)
    {
        // 160 is PolygonMode.CULL_BACK.
        a.getPolygonMode().setCulling(160);
        // Layer bit 1 selects CompositingMode.ALPHA (64); otherwise bit 4 selects MODULATE_X2 (67)
        // with depth write and test off. The else belongs to the bit 1 test, and layer 0 changes
        // no blending.
        if(layer != 0)
            if((layer & 1) != 0)
                a.getCompositingMode().setBlending(64);
            else

            if((layer & 4) != 0)
            {
                a.getCompositingMode().setBlending(67);
                a.getCompositingMode().setDepthWriteEnable(false);
                a.getCompositingMode().setDepthTestEnable(false);
            }
        // With a light source set, the remembered appearance gets FUNC_MODULATE texturing, the
        // shared material in white for ambient and diffuse (1024 | 2048), and smooth shading.
        // renderLayer removes the material after the draw.
        if(lightSource != null && appearance != null && appearance.getMaterial() == null)
        {
            appearance.getTexture(0).setBlending(227);
            material.setColor(3072, 0xffffff);
            appearance.setMaterial(material);
            appearance.getPolygonMode().setShading(165);
        }
    }

    /**
     * Each mesh renders with its own appearance, which is kept for applyBlendState. The blend,
     * depth and culling changes are put back after the draw.
     */
    public void renderLayer(MeshModel layer, int i, boolean flag, boolean flag1)
    {
        if(layer.getAppearance() != null)
            appearance = layer.getAppearance().appearance;
        // A layer with no appearance reuses the one from an earlier call.
        Appearance a = appearance;
        // Blending and both depth flags are saved here and restored after the draw.
        int blendingBak = a.getCompositingMode().getBlending();
        boolean depthWriteBak = a.getCompositingMode().isDepthWriteEnabled();
        boolean depthTestBak = a.getCompositingMode().isDepthTestEnabled();
        // The depth test from flag1 is set before applyBlendState, so a layer with bit 4 and not
        // bit 1 still ends up with the test off.
        a.getCompositingMode().setDepthTestEnable(flag1);
        applyBlendState(a, i, layer);
        TransformNode customtransform = layer.getTransform();
        graphics3D.render(layer.vertices, layer.indices, appearance, customtransform != null ? customtransform.transform : null);
        // Only the shared material is removed, so an appearance with its own material keeps it.
        if(lightSource != null && appearance != null && appearance.getMaterial() == material)
            appearance.setMaterial(null);
        a.getCompositingMode().setBlending(blendingBak);
        a.getCompositingMode().setDepthWriteEnable(depthWriteBak);
        a.getCompositingMode().setDepthTestEnable(depthTestBak);
        // Culling is not saved, so every draw leaves it at 162, PolygonMode.CULL_NONE.
        a.getPolygonMode().setCulling(162);
    }

    public void renderSprite(MeshModel tilelayer)
    {
        // A model without an appearance draws with the remembered one and its culling is left
        // untouched.
        TexturedAppearance tiledata = tilelayer.getAppearance();
        if(tiledata != null)
            appearance = tilelayer.getAppearance().appearance;
        Appearance appearance1 = null;
        if(tiledata != null)
        {
            appearance1 = tiledata.appearance;
            appearance1.getPolygonMode().setCulling(160);
        }
        TransformNode customtransform = tilelayer.getTransform();
        // The draw uses the layer's own appearance, with its culling changed and then restored.
        graphics3D.render(tilelayer.vertices, tilelayer.indices, appearance, customtransform != null ? customtransform.transform : null);
        if(appearance1 != null)
            appearance1.getPolygonMode().setCulling(162);
    }

    public final void drawQuads(int count, int vertices[], int colors[], int uvs[], TexturedAppearance texture, int j)
    {
        // No transform and a colour of -1, which renderStrip draws textured.
        drawQuads(count, vertices, colors, uvs, texture, j, null);
    }

    public final void drawQuads(int count, int vertices[], int colors[], int uvs[], TexturedAppearance texture, int j, TransformNode customtransform)
    {
        drawQuads(count, vertices, colors, uvs, texture, j, customtransform, -1);
    }

    private void applyTextureState(Appearance a, Texture2D t, int mode)
    {
        // Mode bit 1 sets ALPHA. Bit 8 overrides it with ALPHA_ADD, and bit 16, only when bit 8 is
        // clear, sets FUNC_BLEND texturing with MODULATE. Both of those turn depth write and test
        // off.
        if((mode & 1) != 0)
            a.getCompositingMode().setBlending(64);
        if((mode & 8) != 0)
        {
            a.getCompositingMode().setBlending(65);
            a.getCompositingMode().setDepthWriteEnable(false);
            a.getCompositingMode().setDepthTestEnable(false);
        }
        else
        if((mode & 16) != 0)
        {
            t.setBlending(225);
            a.getCompositingMode().setBlending(66);
            a.getCompositingMode().setDepthWriteEnable(false);
            a.getCompositingMode().setDepthTestEnable(false);
        }
    }

    public void drawQuads(int count, int vertices[], int colors[], int uvs[], TexturedAppearance texture, int mode, TransformNode customtransform, int colour)
    {
        Appearance a = texture.appearance;
        applyTextureState(a, a.getTexture(0), mode);
        for(int i = 0; i < count; i++)
        {
            // Quad i starts at vertices[i*12] and uvs[i*8]; values are narrowed to short, so
            // anything outside -32768 to 32767 wraps.
            int v = i * 4 * 3;
            for(int j = 0; j < 4; j++)
            {
                int o = j * 3;
                int vx = vertices[v + o + 0];
                int vy = vertices[v + o + 1];
                int vz = vertices[v + o + 2];
                positions[o + 0] = (short)vx;
                positions[o + 1] = (short)vy;
                positions[o + 2] = (short)vz;
            }

            // Without uvs, the previous quad's texture coordinates stay in the buffer.
            if(uvs != null)
            {
                int uvt = i * 4 * 2;
                for(int j = 0; j < 4; j++)
                {
                    int o = j * 2;
                    int u = uvs[uvt + o + 0];
                    int vt = uvs[uvt + o + 1];
                    texCoords[o + 0] = (short)u;
                    texCoords[o + 1] = (short)vt;
                }

            }
            // Each quad is a separate render call through the shared buffer and strip.
            renderStrip(graphics3D, positions, texCoords, customtransform, a, colour);
        }

        // The state is then set to fixed values (FUNC_REPLACE texturing, REPLACE blending, depth
        // write and test on) rather than to what it held before the call.
        a.getTexture(0).setBlending(228);
        a.getCompositingMode().setBlending(68);
        a.getCompositingMode().setDepthWriteEnable(true);
        a.getCompositingMode().setDepthTestEnable(true);
    }

    public final void drawQuadsLit(int count, int vertices[], TexturedAppearance texture, int color[], int mode)
    {
        drawOriented(count, vertices, texture, color, mode, true, true);
    }

    // Fills the texture coordinates and the rotated corner positions of a single quad.
    private void computeCorners(int config[])
    {
        int ii = 0;
        // The texture pairs combine config[5] and config[3] with config[4] and config[6], one per
        // corner, in the same order as the positions below.
        ii = GameCore.writeInt3(below, ii, config[5], config[4]);
        ii = GameCore.writeInt3(below, ii, config[5], config[6]);
        ii = GameCore.writeInt3(below, ii, config[3], config[6]);
        ii = GameCore.writeInt3(below, ii, config[3], config[4]);
        GameCore.fillRotation(rotation, -config[2]);
        int r[] = rotation;
        int i = 0;
        // Values are 12-bit fixed point: dx = length*config[0] >> 12, so config[0] = 4096 with the
        // default length 2048 gives dx = 2048; config[7] equal to 64 switches length to 81920.
        int shift = 12;
        int length;
        if(config[7] == 64)
            length = 81920;
        else
            length = 2048;
        int dx = length * config[0] >> shift;
        int dy = length * config[1] >> shift;
        // Corners (+dx,+dy), (+dx,-dy), (-dx,-dy) and (-dx,+dy) in turn, each rotated by the
        // matrix for -config[2], with z 0.
        i = GameCore.writeInt4(vertexBuffer, i, (r[0] * dx + r[2] * dy) >> shift, (r[1] * dx + r[3] * dy) >> shift, 0);
        i = GameCore.writeInt4(vertexBuffer, i, (r[0] * dx - r[2] * dy) >> shift, (r[1] * dx - r[3] * dy) >> shift, 0);
        i = GameCore.writeInt4(vertexBuffer, i, (-r[0] * dx - r[2] * dy) >> shift, (-r[1] * dx - r[3] * dy) >> shift, 0);
        i = GameCore.writeInt4(vertexBuffer, i, (-r[0] * dx + r[2] * dy) >> shift, (-r[1] * dx + r[3] * dy) >> shift, 0);
    }

    public void drawOriented(int count, int vertices[], TexturedAppearance texture, int color[], int mode, boolean depthTest, boolean depthWrite)
    {
        Appearance a = texture.appearance;
        boolean depthWriteBak = a.getCompositingMode().isDepthWriteEnabled();
        boolean depthTestBak = a.getCompositingMode().isDepthTestEnabled();
        a.getCompositingMode().setDepthWriteEnable(depthWrite);
        a.getCompositingMode().setDepthTestEnable(depthTest);
        // Here color carries the quad's size, angle and texture window for computeCorners.
        computeCorners(color);
        // A pooled matrix from GameCore, handed back by releaseMatrix after the draw.
        TransformNode customtransform = GameCore.acquireMatrix();
        // With a camera matrix, the quad takes the rig matrix's rotation and the translation
        // column is set to vertices[0..2]. A camera must have been set through setCamera.
        if(camera.getCameraMatrix() != null)
        {
            int imatrix[][] = camera.getCameraMatrix().getMatrix();
            imatrix[0][3] = vertices[0];
            imatrix[1][3] = vertices[1];
            imatrix[2][3] = vertices[2];
            customtransform.setMatrix(imatrix);
        } else
        {
            // Without a camera matrix, an identity with 100 on the diagonal scales the quad by 100
            // and places it at vertices[0..2].
            customtransform.setIdentity();
            int imatrix[][] = customtransform.getMatrix();
            imatrix[0][0] = 100;
            imatrix[1][1] = 100;
            imatrix[2][2] = 100;
            imatrix[0][3] = vertices[0];
            imatrix[1][3] = vertices[1];
            imatrix[2][3] = vertices[2];
            customtransform.setMatrix(imatrix);
        }
        drawQuads(1, vertexBuffer, null, below, texture, mode, customtransform);
        GameCore.releaseMatrix(customtransform);
        // Restoring after drawQuads, which forces depth write and test on, lets these saved values
        // win.
        a.getCompositingMode().setDepthWriteEnable(depthWriteBak);
        a.getCompositingMode().setDepthTestEnable(depthTestBak);
    }

    private void initGeometry()
    {
        stripIndices = new int[4];
        // Indices 0, 1, 3, 2 turn the four corners, given in order around the quad, into a strip
        // of two triangles.
        stripIndices[0] = 0;
        stripIndices[1] = 1;
        stripIndices[2] = 3;
        stripIndices[3] = 2;
        stripLengths = new int[1];
        stripLengths[0] = 4;
        quadStrip = new TriangleStripArray(stripIndices, stripLengths);
        positions = new short[12];
        // Four vertices of three 2-byte components.
        positionArray = new VertexArray(4, 3, 2);
        positionArray.set(0, 4, positions);
        texCoords = new short[8];
        texCoordArray = new VertexArray(4, 2, 2);
        texCoordArray.set(0, 4, texCoords);
        meshVertexBuffer = new VertexBuffer();
        meshVertexBuffer.setPositions(positionArray, 1.0F, null);
        // Texture coordinates scale by 1/255, so 255 maps to 1.0.
        meshVertexBuffer.setTexCoords(0, texCoordArray, 0.003921569F, null);
    }

    private void renderStrip(Graphics3D g3d, short rawPositions[], short rawTexCoords[], TransformNode customtransform, Appearance a, int color)
    {
        // The staged arrays are copied into the VertexArrays on each call.
        positionArray.set(0, 4, rawPositions);
        texCoordArray.set(0, 4, rawTexCoords);
        // A colour of -1 draws textured. Any other value draws the quad in that flat default
        // colour: the texture and its coordinates are removed for the draw, then put back along
        // with the previous default colour.
        if(color == -1)
        {
            meshVertexBuffer.setTexCoords(0, texCoordArray, 0.003921569F, null);
            g3d.render(meshVertexBuffer, quadStrip, a, customtransform != null ? customtransform.transform : null);
            return;
        }
        Texture2D tex = a.getTexture(0);
        int defaultColor = meshVertexBuffer.getDefaultColor();
        meshVertexBuffer.setDefaultColor(color);
        meshVertexBuffer.setTexCoords(0, null, 0.003921569F, null);
        a.setTexture(0, null);
        g3d.render(meshVertexBuffer, quadStrip, a, customtransform != null ? customtransform.transform : null);
        meshVertexBuffer.setTexCoords(0, texCoordArray, 0.003921569F, null);
        a.setTexture(0, tex);
        meshVertexBuffer.setDefaultColor(defaultColor);
    }

    public void flush()
    {
    }

    public void endFrame(Graphics graphics3D1)
    {
        // Releases the target bound in beginFrame, so each beginFrame needs a matching endFrame.
        graphics3D.releaseTarget();
    }

    static
    {
        material = new Material();
    }
}
