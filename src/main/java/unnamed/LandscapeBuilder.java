/*
 * Builds a wrapping square terrain. Heights come from a resource file or from raiseTerrain, which
 * lifts random half-planes and then adds noise and smoothing. A texture class per cell comes from
 * a file or from the slopes in generateTexture2, and both paths end in generateTransitions, which
 * encodes each cell's class and corner blend shape as one tile code. init must run first;
 * neighbour wrapping with sizeMask needs a power-of-two size, and the 16384-byte buffers cap the
 * grid at 128 by 128.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class LandscapeBuilder {

    private byte[] heightmap;
    private byte[] transitions;
    private byte[] textureData;
    private int size;
    private int sizeMask;
    /**
     * State of the generator behind nextRandom; init resets it, so the same seed replays the same
     * terrain.
     */
    private int seed;

    public LandscapeBuilder() {
        transitions = new byte[16384];
        heightmap = new byte[16384];
    }

    /**
     * The file holds the size minus one, one skipped byte, then size * size heights row by row.
     * Loading also reseeds with 2603.
     */
    public void loadHeightmap(String path) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            int i = 0;
            int dim = in.read();
            dim++;
            in.read();
            init(dim, 2603);

            for (i = 0; i < dim; i++) {
                for (int j = 0; j < dim; j++) {
                    int height = in.read();
                    heightmap[i * dim + j] = (byte) height;
                }
            }
            
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        System.gc();
    }

    /**
     * Uses the heightmap's layout with one class byte per cell and must follow loadHeightmap or
     * init. On a size mismatch it prints an error and returns with transitions unchanged.
     */
    public void loadTexture(String path) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        try {
            int i = 0;
            int dim = in.read();
            dim++;
            in.read();
            if (dim != size) {
                System.out.println("ERROR> Texture size doesn't match heightmap size");
                return;
            } else {
                byte[] rawTex = new byte[dim * dim];

                for (i = 0; i < dim; i++) {
                    for (int j = 0; j < dim; j++) {
                        int textureID = in.read();
                        rawTex[i * dim + j] = (byte) textureID;
                    }
                }

                generateTransitions(rawTex);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }

        System.gc();
    }

    public void init(int newSize, int newSeed) {
        size = newSize;
        seed = newSeed;
        sizeMask = size - 1;
    }

    public byte[] getHeightmap() {
        return heightmap;
    }

    public byte[] getTransitions() {
        return transitions;
    }

    public byte[] getTextureData() {
        return textureData;
    }

    public void reset() {
    }

    public int getSize() {
        return size;
    }

    /**
     * Classifies each cell by the height range of its four corners: the cell and its right, lower
     * and diagonal neighbours, with wrapping. A range above 15 is class 2, above 5 is class 1,
     * otherwise 0. Example: corners 10, 14, 22 and 12 give a range of 12, class 1.
     */
    public void generateTexture2() {
        GameCore.logInfo("generateTexture() " + (size * size) + "b needed");
        byte[] rawTex = new byte[size * size];
        GameCore.logInfo("Allocated " + (size * size) + " bytes");

        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                int height = 2;
                int h00 = heightmap[x + (z * size)] & 0xFF;
                int h10 = heightmap[((x + 1) & sizeMask) + (z * size)] & 0xFF;
                int h11 = heightmap[((x + 1) & sizeMask) + (((z + 1) & sizeMask) * size)] & 0xFF;
                int h01 = heightmap[x + (((z + 1) & sizeMask) * size)] & 0xFF;
                int slope = GameCore.maxOf4(h00, h10, h11, h01) - GameCore.minOf4(h00, h10, h11, h01);
                
                if (slope > 15) {
                    height = 2;
                } else {
                    if (slope > 5) {
                        height = 1;
                    } else {
                        height = 0;
                    }
                }
                
                rawTex[x + (z * size)] = (byte) height;
            }
        }
        generateTransitions(rawTex);
        System.gc();
    }

    /**
     * The code is Min * 15 + shape, where Min is the lowest corner class. Shape 0 is a plain tile;
     * 1-4 mean one low corner (top-left, top-right, bottom-right, bottom-left); 5-8 a low edge
     * (top, right, bottom, left); 9-10 the low diagonals; and 11-14 three low corners, named by
     * the high one (bottom-right, bottom-left, top-left, top-right).
     */
    private void generateTransitions(byte[] rawTex) {
        GameCore.logInfo("generateTextureTransitions()");
        int Top;
        int BottomLeft;
        int Left;
        int Right;
        int BottomRight;
        int Bottom;
        int TopLeft;
        int TopRight;
        int Min;

        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                int t = rawTex[x + (z * size)] & 0xFF;
                // A class-0 cell would get all corners 0 anyway, so code 0 is written directly.
                if (t == 0) {
                    transitions[x + (z * size)] = 0;
                } else {
                    // each corner takes the minimum of the tile and its three neighbours around that corner
                    TopLeft = Math.min(t, rawTex[(x + (size - 1) & sizeMask) + ((z + (size - 1)) & sizeMask) * size]);
                    // Adding size - 1 before masking steps one row up with wrapping, so z = 0
                    // reads row size - 1.
                    Top = rawTex[x + ((z + (size - 1)) & sizeMask) * size];
                    TopLeft = Math.min(TopLeft, Top);
                    TopRight = Math.min(Math.min(t, Top), rawTex[(x + 1 & sizeMask) + ((z + (size - 1)) & sizeMask) * size]);
                    Right = rawTex[(x + 1 & sizeMask) + (z * size)];
                    TopRight = Math.min(TopRight, Right);
                    BottomRight = Math.min(Math.min(t, Right), rawTex[(x + 1 & sizeMask) + (z + 1 & sizeMask) * size]);
                    Bottom = rawTex[x + (z + 1 & sizeMask) * size];
                    BottomRight = Math.min(BottomRight, Bottom);
                    BottomLeft = Math.min(Math.min(t, Bottom), rawTex[(x + (size - 1) & sizeMask) + (z + 1 & sizeMask) * size]);
                    Left = rawTex[(x + (size - 1) & sizeMask) + (z * size)];
                    TopLeft = Math.min(TopLeft, Left);
                    BottomLeft = Math.min(BottomLeft, Left);

                    // Equal corners give a plain tile, code corner * 15.
                    if ((TopLeft == TopRight) && (TopLeft == BottomRight) && (TopLeft == BottomLeft)) {
                        int v = TopLeft * 15;
                        transitions[x + (z * size)] = (byte) v;
                    } else {
                        int count = 0;
                        // A corner at or below Min either joins the tie (count + 1) or becomes the
                        // new lowest (count back to 1). Example: t = 2 with corners 1, 2, 2, 2
                        // gives Min 1, count 1, shape 1 and code 16.
                        Min = 2;
                        int transitionID = 0;
                        if (TopLeft <= Min) {
                            if (TopLeft == Min) {
                                count++;
                            } else {
                                count = 1;
                            }
                            Min = TopLeft;
                        }
                        if (TopRight <= Min) {
                            if (TopRight == Min) {
                                count++;
                            } else {
                                count = 1;
                            }
                            Min = TopRight;
                        }
                        if (BottomRight <= Min) {
                            if (BottomRight == Min) {
                                count++;
                            } else {
                                count = 1;
                            }
                            Min = BottomRight;
                        }
                        if (BottomLeft <= Min) {
                            if (BottomLeft == Min) {
                                count++;
                            } else {
                                count = 1;
                            }
                            Min = BottomLeft;
                        }
                        if (count == 1) {
                            if (TopLeft == Min) {
                                transitionID = 1;
                            } else {
                                if (TopRight == Min) {
                                    transitionID = 2;
                                } else {
                                    if (BottomRight == Min) {
                                        transitionID = 3;
                                    } else {
                                        if (BottomLeft == Min) {
                                            transitionID = 4;
                                        }
                                    }
                                }
                            }
                        } else if (count == 2) {
                            if ((TopLeft == Min) && (TopRight == Min)) {
                                transitionID = 5;
                            } else {
                                if ((TopRight == Min) && (BottomRight == Min)) {
                                    transitionID = 6;
                                } else {
                                    if ((BottomRight == Min) && (BottomLeft == Min)) {
                                        transitionID = 7;
                                    } else {
                                        if ((BottomLeft == Min) && (TopLeft == Min)) {
                                            transitionID = 8;
                                        } else {
                                            if ((TopLeft == Min) && (BottomRight == Min)) {
                                                transitionID = 9;
                                            } else {
                                                if ((TopRight == Min) && (BottomLeft == Min)) {
                                                    transitionID = 10;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (count == 3) {
                            if (BottomRight != Min) {
                                transitionID = 11;
                            } else {
                                if (BottomLeft != Min) {
                                    transitionID = 12;
                                } else {
                                    if (TopLeft != Min) {
                                        transitionID = 13;
                                    } else {
                                        if (TopRight != Min) {
                                            transitionID = 14;
                                        }
                                    }
                                }
                            }
                        }

                        // If every corner exceeds 2, count stays 0 and the code is 30.
                        int v = (Min * 15) + transitionID;
                        transitions[x + (z * size)] = (byte) v;
                    }
                }
            }
        }
    }

    /**
     * Each iteration lifts all cells on one side of a line through two random points by incr. incr
     * moves linearly from startStep toward endStep. Example: 100 iterations from 10 down to 1 give
     * 10 at i = 0, 5 at i = 50 and 1 at i = 99.
     */
    public void raiseTerrain(int iterations, float endStep, float startStep) {
        int maxCurve = 16;
        float blending = 0.15f;
        float clf = 0.3f;
        int Min = 4;
        int seedx0 = 0;
        int seedx1 = 0;
        int seedz0 = 0;
        int seedz1 = 0;
        int i = 0;
        int x0 = 0;
        int z0 = 0;
        int x1 = 0;
        int z1 = 0;

        for (i = 0; i < size * size; i++) {
            heightmap[i] = 0;
        }

        for (i = 0; i < iterations; i++) {
            x0 = nextRandom(size);
            z0 = nextRandom(size);
            x1 = nextRandom(size);
            z1 = nextRandom(size);

            seedx0 = x1 - x0;
            seedz0 = z1 - z0;
            int incr = (int) (endStep + (startStep - endStep) * ((float) (iterations - i) / iterations));

            // raise every point on one side of the random line through (x0, z0) and (x1, z1)
            for (int z = 0; z < size; z++) {
                for (int x = 0; x < size; x++) {
                    seedx1 = x - x0;
                    seedz1 = z - z0;
                    // The sign of this cross product picks the side; cells exactly on the line
                    // stay put.
                    if (seedx0 * seedz1 - seedx1 * seedz0 > 0) {
                        int p;
                        p = heightmap[x + (z * size)] & 0xFF;
                        p += incr;
                        if (p > 255) {
                            p = 255;
                        }
                        heightmap[x + (z * size)] = (byte) p;
                    }
                }
            }

            // Runs after i = 7, 15 and so on, so fewer than eight iterations get no noise or
            // smoothing.
            if ((i & 7) == 7) {
                addNoise(maxCurve, blending);
                smooth(clf);
            }
        }

        normalize(Min);
    }

    /**
     * Keeps 85 % of each height and adds 15 % of a random offset nextRandom(16) - 8, clamped to 0
     * to 255. Example: height 100 with offset 4 gives 0.6 + 85 = 85.6, stored as 85, so this also
     * pulls heights down.
     */
    private void addNoise(int maxCurve, float blending) {
        int p;
        int sp;

        for (int i = 0; i < size * size; i++) {
            p = heightmap[i] & 0xFF;
            sp = (int) (blending * (nextRandom(maxCurve) - (maxCurve >> 1)) + (1f - blending) * p);
            if (sp < 0) {
                sp = 0;
            } else if (sp > 255) {
                sp = 255;
            }
            heightmap[i] = (byte) sp;
        }
    }

    /**
     * Filters each row, then each column: every value becomes 0.3 of the previous result plus 0.7
     * of itself. Each pass starts from the last cell of its row or column, so the filter wraps.
     * Example: previous 100 and cell 50 give 65.
     */
    private void smooth(float clf) {
        int p;
        int sp;
        int i;

        for (int z = 0; z < size; z++) {
            i = z * size;
            p = heightmap[i + size - 1] & 255;
            for (int x = 0; x < size; x++) {
                sp = (int) (clf * p + (1f - clf) * (heightmap[i + x] & 255));
                heightmap[i + x] = (byte) sp;
                p = sp;
            }
        }

        for (int x = 0; x < size; x++) {
            i = x + size * (size - 1);
            p = heightmap[i] & 255;
            for (int z = 0; z < size; z++) {
                sp = (int) (clf * p + (1f - clf) * (heightmap[x + (z * size)] & 255));
                heightmap[x + (z * size)] = (byte) sp;
                p = sp;
            }
        }
    }

    /**
     * Raises the minimum by mapmin and maps heights so the maximum lands at about 85, a third of
     * 255. Heights within mapmin of the old minimum clamp to 0. Example: min 20 and max 200 give
     * min 24 and scale 255 / 176 / 3, so 24 maps to 0 and 200 to about 85.
     */
    private void normalize(int mapmin) {
        float scale;
        int max;
        int p;
        int min = 255;
        max = 0;

        int n = size * size;

        for (int i = 0; i < n; i++) {
            p = heightmap[i] & 0xFF;
            if (p < min) {
                min = p;
            }
            if (p > max) {
                max = p;
            }
        }

        min += mapmin;
        scale = 255f / (max - min);
        scale = scale / 3.0f;

        for (int i = 0; i < n; i++) {
            p = (int) (((heightmap[i] & 0xFF) - min) * scale);
            if (p < 0) {
                p = 0;
            }
            heightmap[i] = (byte) p;
        }
    }

    /**
     * The product is taken in long to avoid overflow. The result spans 0 to max, and reaches max
     * only when the state is 2147483647.
     */
    private int nextRandom(int max) {
        return (int) ((((long) nextSeed() * (long) max) / 2147483647L));
    }

    // linear congruential generator, 31-bit state
    private int nextSeed() {
        // Masking to 31 bits keeps the state non-negative.
        return seed = (int) (((seed) * 1103515245L + 12345L) & 0x7fffffff);
    }
}
