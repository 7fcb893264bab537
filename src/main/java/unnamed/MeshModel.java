/*
 * Wraps one mesh loaded from an .m3g file, keeping its vertex buffer and its first submesh's index
 * buffer next to an appearance and transform that callers attach for rendering; both are stored by
 * reference.
 */
package unnamed;

import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexBuffer;

public class MeshModel {
    public VertexBuffer vertices;  // The vertices of this mesh
    public IndexBuffer indices;    // The indices of this mesh

    private TexturedAppearance material;
    private TransformNode transform;

    public MeshModel(String meshesFile) throws Exception {
        // The first root object must be a Mesh or the cast throws; load and cast errors pass to
        // the caller.
        Mesh mesh = (Mesh)Loader.load(meshesFile + ".m3g")[0];

        this.vertices = mesh.getVertexBuffer();
        this.indices = mesh.getIndexBuffer(0);
    }

    public final void setAppearance(TexturedAppearance material) {
        this.material = material;
    }

    public TexturedAppearance getAppearance() {
        return this.material;
    }

    public final void setTransform(TransformNode transform) {
        this.transform = transform;
    }

    public final TransformNode getTransform() {
        return this.transform;
    }
}
