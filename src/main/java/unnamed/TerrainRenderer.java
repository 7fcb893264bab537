/*
 * Renders a wrapping heightmap as up to 200 textured quads per frame through M3G, and samples its
 * height and slope for other code. setTerrain must come first: it stores the height, tile-type and
 * detail grids and derives the wrap mask and row shift from the size. heightAt and normalAt
 * interpolate bilinearly in 12-bit fixed point. Each render sweeps a fan of rays from a start
 * point, writes every newly met cell as a quad into shared position and texture arrays, zeroes the
 * unused quads and submits the whole buffer in one call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class TerrainRenderer {
    /**
     * Caps quads per frame and sizes every vertex and index buffer built in initBuffers.
     */
    private static final int MAX_TILES = 200;
    private static final int NORMAL_SHIFT = 5;
    /**
     * Texel offset between the four style copies of the tile atlas, applied by setStyle through
     * patchOffsets.
     */
    private static final int PATCH_SPLIT = 120;
    /**
     * One tile spans 1 << 11 = 2048 world units while sampling uses 12-bit fixed point per tile,
     * so world coordinates are doubled to reach that form.
     */
    private static final int TILE_COORD_SHIFT = 11;
    private static final int TILE_SHIFT = 12;
    private int style;
    private byte frameId;
    private int[] stripIndices;
    private TriangleStripArray stripArray;

    public static boolean enabled = true;
    private static final int[][] baseColors = {
        {0, -0x1000, 0}, {960, 3977, 184}, {960, 3977, 184}, {0, -0x1000, 0}
    };

    /**
     * Atlas cell (column, row) for each of the 31 tile types, each cell 20 texels wide.
     */
    private static final int[][] cellCoords = {
        {0, 0}, {1, 1}, {3, 0}, {5, 1}, {3, 2}, {4, 0}, {3, 1}, {0, 2},
        {4, 1}, {5, 0}, {0, 1}, {1, 0}, {2, 0}, {1, 2}, {2, 2}, {2, 1},
        {4, 4}, {5, 4}, {5, 2}, {0, 3}, {3, 4}, {1, 4}, {2, 3}, {0, 4},
        {4, 3}, {3, 3}, {2, 4}, {0, 5}, {5, 3}, {1, 3}, {4, 2}
    };

    private static final int[][] tileUvs = {
        {0, 0, 47, 0, 47, 27, 0, 27, 0, 0, 47, 0, 47, 27, 0, 27},
        {48, 0, 95, 0, 95, 27, 48, 27, 48, 0, 95, 0, 95, 27, 48, 27},
        {96, 0, 143, 0, 143, 27, 96, 27, 96, 0, 143, 0, 143, 27, 96, 27},
        {144, 0, 191, 0, 191, 27, 144, 27, 144, 0, 191, 0, 191, 27, 144, 27}
    };

    private static final int[][] patchOffsets = {
        {0, 0}, {PATCH_SPLIT, 0}, {0, PATCH_SPLIT}, {PATCH_SPLIT, PATCH_SPLIT}
    };

    /**
     * Corners of a 19-texel square, in the same corner order writeQuad uses for positions.
     */
    private static final int[] quadCorners = {0, 0, 19, 0, 19, 19, 0, 19};

    private int[] baseVerts;
    private int[] stripVerts;
    private int quadCount;
    private int stripCursor;
    /**
     * Holds the frameId at which each cell was last emitted, so a cell crossed by several rays is
     * drawn once; 16384 entries cover grids up to 128 by 128.
     */
    private byte[] visitedFrame;
    private int[][][] pieceBuffers;
    private int size;
    private int logSize;
    private int sizeMask;
    private int worldScale;
    private byte[] heights;
    private byte[] tileTypes;
    private byte[] tileDetail;

    private static Vec3 tmpVector = new Vec3();
    private static int[][] cornerVectors = new int[4][3];
    private static final Vec3 cameraVector = new Vec3();
    private static final TransformNode viewMatrix = new TransformNode();

    private static Random random = new Random();

    private VertexBuffer vertexBuffer;
    private VertexArray texCoordArray;
    private VertexArray positionArray;
    private short[] positionData;
    private short[] texCoordData;
    private int quadLimit;

    public TerrainRenderer() {
        initBuffers(MAX_TILES);
        visitedFrame = new byte[16384];
        pieceBuffers = new int[16][2][];

        int i = 0;
        while (i < 16) {
            pieceBuffers[i][0] = new int[24];
            pieceBuffers[i][1] = new int[6];
            i++;
        }

        // Eight ints per tile type, its four corner texels; e.g. type 1 at cell {1, 1} gives
        // (20,20), (39,20), (39,39), (20,39).
        baseVerts = new int[31 << 3];
        stripVerts = new int[31 << 3];

        i = 0;
        while (i < 31) {
            int offsetX = cellCoords[i][0] * 20;
            int offsetY = cellCoords[i][1] * 20;
            int idx = i << 3;
            int j = 0;
            while (j < 8) {
                baseVerts[idx + j] = quadCorners[j] + offsetX;
                baseVerts[idx + j + 1] = quadCorners[j + 1] + offsetY;
                j += 2;
            }
            i++;
        }
    }

    public void setTerrain(int size, byte[] heights, byte[] tileTypes, byte[] tileDetail, boolean trackChanged) {
        int i = 0;
        while (i < tileTypes.length) {
            // Out-of-range types are clamped to 30 in the caller's own array, so lookups into
            // baseVerts stay within the 31 types.
            if ((tileTypes[i] & 0xFF) >= 31) {
                tileTypes[i] = 30;
            }
            i++;
        }

        this.size = size;
        worldScale = size << TILE_COORD_SHIFT;

        this.logSize = 1;
        this.sizeMask = size - 1;
        // Finds log2 of the size, e.g. 64 gives 6; wrapping with sizeMask assumes a power of two,
        // and any other size leaves logSize at 16.
        while (this.logSize < 16 && (1 << this.logSize) != size) {
            this.logSize++;
        }

        this.heights = heights;
        this.tileTypes = tileTypes;
        this.tileDetail = tileDetail;
        setStyle(0);
    }

    public void computeNormal(int tileX, int tileZ, int[] out) {
        // Central differences with wrap-around; tileX and tileZ must already lie in 0 to size - 1,
        // since the centre column and row are used unmasked.
        int uPlus = (tileX + 1 & sizeMask) + (tileZ << logSize);
        int vPlus = tileX + ((tileZ + 1 & sizeMask) << logSize);
        int uMinus = (tileX - 1 & sizeMask) + (tileZ << logSize);
        int vMinus = tileX + ((tileZ - 1 & sizeMask) << logSize);

        int hU1 = heights[uPlus] & 0xFF;
        int hV1 = heights[vPlus] & 0xFF;
        int hU2 = heights[uMinus] & 0xFF;
        int hV2 = heights[vMinus] & 0xFF;

        // The slope is left unnormalised, height steps times 32 against a fixed up value of 4096;
        // e.g. height 10 at x - 1 and 14 at x + 1 give -128.
        out[0] = (hU2 - hU1) << NORMAL_SHIFT;
        out[1] = 4096;
        out[2] = (hV2 - hV1) << NORMAL_SHIFT;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int level) {
        // level indexes patchOffsets, so only 0 to 3 are valid; level 3 adds 120 to both
        // coordinates of every corner.
        int[] offset = patchOffsets[level];
        int i = 0;

        while (i < stripVerts.length) {
            int j = 0;
            while (j < 2) {
                stripVerts[i] = baseVerts[i] + offset[j];
                j++;
                i++;
            }
        }

        style = level;
    }

    public int getSize() {
        return size;
    }

    public int getWorldScale() {
        return worldScale;
    }

    public int heightAt(int x, int z) {
        // Doubling maps world units to 12-bit tile fixed point; e.g. x = 3072 gives 6144, tile 1
        // with fraction 2048, halfway across. Inputs must stay below 2^19 in magnitude for x << 12
        // to fit an int.
        int scaledX = (x << TILE_SHIFT) >> TILE_COORD_SHIFT;
        int scaledZ = (z << TILE_SHIFT) >> TILE_COORD_SHIFT;

        // The four weights sum to about 4096, so with heights 0 to 255 the closing >> 7 yields
        // height times 32, the vertex scale writeQuad uses.
        int frac_x = scaledX & 4095;
        int frac_z = scaledZ & 4095;

        int invFrac_x = 4096 - frac_x;
        int invFrac_z = 4096 - frac_z;

        int tile_x = (scaledX >> TILE_SHIFT) & sizeMask;
        int tile_x_plus = (tile_x + 1) & sizeMask;
        int tile_z = (scaledZ >> TILE_SHIFT) & sizeMask;
        int tile_z_plus = (tile_z + 1) & sizeMask;

        // Bilinear interpolation of the four corner heights around the sample point,
        // with the fractional position inside the tile in 12-bit fixed point.

        return ((heights[tile_x + (tile_z << logSize)] & 0xFF) * ((invFrac_x * invFrac_z) >> TILE_SHIFT) +
                (heights[tile_x_plus + (tile_z << logSize)] & 0xFF) * ((frac_x * invFrac_z) >> TILE_SHIFT) +
                (heights[tile_x_plus + (tile_z_plus << logSize)] & 0xFF) * ((frac_x * frac_z) >> TILE_SHIFT) +
                (heights[tile_x + (tile_z_plus << logSize)] & 0xFF) * ((invFrac_x * frac_z) >> TILE_SHIFT))
            >> 7;
    }

    public void normalAt(int x, int z, Vec3 out) {
        int scaledX = (x << TILE_SHIFT) >> TILE_COORD_SHIFT;
        int scaledZ = (z << TILE_SHIFT) >> TILE_COORD_SHIFT;

        int frac_x = scaledX & 4095;
        int frac_z = scaledZ & 4095;

        int invFrac_x = 4096 - frac_x;
        int invFrac_z = 4096 - frac_z;

        int tile_x = (scaledX >> TILE_SHIFT) & sizeMask;
        int tile_x_plus = (tile_x + 1) & sizeMask;
        int tile_z = (scaledZ >> TILE_SHIFT) & sizeMask;
        int tile_z_plus = (tile_z + 1) & sizeMask;

        // Normals at the four surrounding corners are blended with the same weights heightAt uses;
        // cornerVectors is static scratch shared by all instances.
        computeNormal(tile_x, tile_z << logSize >> logSize, cornerVectors[0]);
        computeNormal(tile_x_plus, tile_z << logSize >> logSize, cornerVectors[1]);
        computeNormal(tile_x_plus, tile_z_plus << logSize >> logSize, cornerVectors[2]);
        computeNormal(tile_x, tile_z_plus << logSize >> logSize, cornerVectors[3]);

        int[] tl = cornerVectors[0];
        int[] tr = cornerVectors[1];
        int[] br = cornerVectors[2];
        int[] bl = cornerVectors[3];

        int w_tl = (invFrac_x * invFrac_z) >> TILE_SHIFT;
        int w_tr = (frac_x * invFrac_z) >> TILE_SHIFT;
        int w_br = (frac_x * frac_z) >> TILE_SHIFT;
        int w_bl = (invFrac_x * frac_z) >> TILE_SHIFT;

        out.vx = (tl[0] * w_tl + tr[0] * w_tr + br[0] * w_br + bl[0] * w_bl) >> TILE_SHIFT;
        out.vy = (tl[1] * w_tl + tr[1] * w_tr + br[1] * w_br + bl[1] * w_bl) >> TILE_SHIFT;
        out.vz = (tl[2] * w_tl + tr[2] * w_tr + br[2] * w_br + bl[2] * w_bl) >> TILE_SHIFT;
    }

    public void render(SceneRenderer renderer, ChaseCamera camera, TexturedAppearance tex1, TexturedAppearance tex2,
                       boolean flag1, boolean flag2, boolean flag3, int heading, int currentHeading, int flag4,
                       boolean flag5, boolean flag6, TrackScene scene) {
        // Vertex positions are written relative to the camera focus so they fit the 16-bit
        // position array, and this x and z translation puts them back in world place.
        cameraVector.copyFrom(camera.getFocus());
        viewMatrix.setIdentity();
        viewMatrix.postTranslate(cameraVector.vx, 0, cameraVector.vz);

        buildTiles(renderer, flag1, flag2, flag3, heading, currentHeading, flag4, flag5, flag6, scene, cameraVector);
        draw(quadCount, renderer.graphics3D, viewMatrix.transform, tex1);
    }

    private void writeNoiseRow(short[] out, int outOffset, int[] src, int srcOffset, int startIndex, int noiseAmount) {
        int[] signTable = {1, 1, -1, 1, -1, -1, 1, -1};
        int index = startIndex;
        int i = 0;

        while (i < 8) {
            // Reads the eight values cyclically from startIndex, so an even start rotates the
            // corner order; the sign of the noise follows the source slot.
            out[outOffset + i] = (short) src[srcOffset + index];

            if (noiseAmount > 0) {
                out[outOffset + i] += (random.nextInt() & noiseAmount) * signTable[index];
            }

            index++;
            if (index == 8) {
                index = 0;
            }

            i++;
        }
    }

    private int writeQuad(short[] out, int outIndex, int x, int z, int h1, int h2, int h3, int h4) {
        out[outIndex++] = (short) x;
        out[outIndex++] = (short) ((heights[h1] & 0xFF) << NORMAL_SHIFT);
        out[outIndex++] = (short) z;
        out[outIndex++] = (short) (x + 2048);
        out[outIndex++] = (short) ((heights[h2] & 0xFF) << NORMAL_SHIFT);
        out[outIndex++] = (short) z;
        out[outIndex++] = (short) (x + 2048);
        out[outIndex++] = (short) ((heights[h3] & 0xFF) << NORMAL_SHIFT);
        out[outIndex++] = (short) (z + 2048);
        out[outIndex++] = (short) x;
        out[outIndex++] = (short) ((heights[h4] & 0xFF) << NORMAL_SHIFT);
        out[outIndex++] = (short) (z + 2048);
        return outIndex;
    }

    private void buildTiles(SceneRenderer renderer, boolean flag1, boolean flag2, boolean flag3, int heading,
                            int currentHeading, int flag4, boolean flag5, boolean flag6,
                            TrackScene scene, Vec3 origin) {
        frameId++;
        quadCount = 0;
        stripCursor = 0;

        short[] out = positionData;
        // Doubling turns the world-unit start point into tile fixed point, as in heightAt.
        int startX = heading << 1;
        int startZ = currentHeading << 1;
        // The fan starts 266 angle units before flag4 and its 39 rays, 14 apart, span 532,
        // centring it on flag4; the start angle wraps at 4096.
        int angle = flag4 - 266 + 4096 & 4095;
        int ringIndex = 0;
        int writePos = 0;
        int stripPos = 0;

        while (ringIndex <= 38) {
            int stepX = SceneRenderer.sinFixed(angle);
            int stepZ = SceneRenderer.cosFixed(angle);
            int ringSteps = 18;
            int stepIdx = ringSteps;
            // Each ray is walked from 18 steps out back toward the start, sampling 18 points and
            // stopping one step short of the start point.
            int curX = startX + ringSteps * stepX;
            int curZ = startZ - ringSteps * stepZ;

            while (stepIdx > 0) {
                int tileX = curX >> TILE_SHIFT;
                int tileZ = curZ >> TILE_SHIFT;
                int cellX = tileX & sizeMask;
                int rowOffset = (tileZ & sizeMask) << logSize;
                int cellIndex = cellX + rowOffset;

                // Cells already stamped this frame are skipped, so each quad is written once.
                if (visitedFrame[cellIndex] != frameId) {
                    visitedFrame[cellIndex] = frameId;

                    int u = (tileX + 1) & sizeMask;
                    int v = ((tileZ + 1) & sizeMask) << logSize;
                    int tt = tileTypes[cellIndex] & 0xFF;

                    int worldX = (tileX << TILE_COORD_SHIFT) - origin.vx;
                    int worldZ = (tileZ << TILE_COORD_SHIFT) - origin.vz;

                    // Corners come from the cell and its right, diagonal and lower neighbours,
                    // wrapped by sizeMask; writePos advances 12 shorts and stripPos 8 per quad.
                    writePos = writeQuad(out, writePos, worldX, worldZ, cellIndex, u + rowOffset, u + v, cellX + v);
                    emitTile(cellX, rowOffset, stripPos, tt << 3, flag6);
                    stripPos += 8;
                    quadCount++;

                    // Once 200 quads are written the remaining rays are skipped for this frame.
                    if (quadCount >= MAX_TILES) {
                        return;
                    }
                }

                stepIdx--;
                curX -= stepX;
                curZ += stepZ;
            }

            ringIndex++;
            angle += 14;
        }
    }

    private boolean tryPatch(int tileX, int tileZ, int outOffset, int baseIndex) {
        // Seeding from the cell coordinates makes a cell's noise repeat every frame instead of
        // changing.
        random.setSeed(tileX * 13);
        random.setSeed(tileZ * 11 * random.nextInt());

        int variant = 7;
        int flip = 0;

        // Tiles at the patch borders only get noise for a random nonzero rotation
        if (baseIndex == 0 || baseIndex == PATCH_SPLIT || baseIndex == 240) {
            flip = random.nextInt() & 3;
            if (flip == 0) {
                return false;
            }
            flip <<= 1;
        }

        // A rotation of 2, 4 or 6 shifts the texture corners by one to three places; variant 7
        // masks each noise value to 0 to 7 texels.
        writeNoiseRow(texCoordData, outOffset, stripVerts, baseIndex, flip, variant);
        return true;
    }

    private void emitTile(int tileX, int tileZ, int outOffset, int baseIndex, boolean alphaMode) {
        if (alphaMode && tryPatch(tileX, tileZ, outOffset, baseIndex)) {
            return;
        }

        // Plain copy of the style-shifted corners, used when noise is off or tryPatch declines.
        for (int i = 0; i < 8; i++) {
            texCoordData[outOffset + i] = (short) stripVerts[baseIndex + i];
        }
    }

    private void initBuffers(int maxTiles) {
        stripIndices = new int[maxTiles << 2];
        int[] stripLengths = new int[maxTiles];

        int base = 0;
        int i = 0;
        while (i < maxTiles) {
            // Each quad is its own 4-index strip, ordered 0, 3, 1, 2 so the zigzag splits the quad
            // from writeQuad into two triangles.
            stripLengths[i] = 4;
            stripIndices[base + 0] = base;
            stripIndices[base + 1] = base + 3;
            stripIndices[base + 2] = base + 1;
            stripIndices[base + 3] = base + 2;
            base += 4;
            i++;
        }

        stripArray = new TriangleStripArray(stripIndices, stripLengths);
        positionData = new short[(maxTiles << 2) * 3];

        // Positions are 3-component shorts at scale 1; texture coordinates below are 2-component
        // shorts divided by 255.
        positionArray = new VertexArray(maxTiles << 2, 3, 2);
        positionArray.set(0, maxTiles << 2, positionData);
        vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(positionArray, 1.0F, null);

        texCoordData = new short[(maxTiles << 2) * 2];
        texCoordArray = new VertexArray(maxTiles << 2, 2, 2);
        texCoordArray.set(0, maxTiles << 2, texCoordData);
        vertexBuffer.setTexCoords(0, texCoordArray, 0.003921569F, null);

        quadLimit = maxTiles;
    }

    private void clearQuad(int quadIndex) {
        int base = quadIndex * 12;
        short[] out = positionData;
        int i = 0;
        while (i < 12) {
            // Zeroing all 12 coordinates collapses an unused quad to a single point, so it draws
            // nothing; its texture coordinates are left as they were.
            out[base] = 0;
            base++;
            i++;
        }
    }

    private final void draw(int quadCount, Graphics3D graphics3D, Transform transform, TexturedAppearance appearance) {
        int i = quadCount;
        while (i < quadLimit) {
            clearQuad(i++);
        }

        // VertexArray.set copies the data, so both arrays are uploaded again every frame, always
        // for all quadLimit quads since i ends at quadLimit.
        positionArray.set(0, i << 2, positionData);
        texCoordArray.set(0, i << 2, texCoordData);
        graphics3D.render(vertexBuffer, stripArray, appearance.appearance, transform);
    }
}
