/*
 * Keeps every track entity in one shared list, filled either from a binary resource by load or
 * with twenty random ones by reset. load reads four sections in order (objects, sectors, objects
 * again, rocks). Each section is a type byte and a short count, then per record one byte and two
 * int cell coordinates, and long object and rock sections are thinned to 80 and 40. Each frame
 * updateAround picks entities near and in front of the camera, drawing far ones at once and
 * flagging near ones, which render then draws. That pass also keeps up to 16 nearest active
 * entities in nearest and nearestDist.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Holds a track's objects ({@link Prop}, {@link Sprite3D} and {@link Rock} entities), loaded from a resource or
 * spawned randomly, and the proximity pass that decides which entities are rendered each frame.
 */
public class TrackScene {
    /**
     * The second object section in load reuses these slots from index 0, but entities keeps both
     * sets.
     */
    private Prop[] objects = new Prop[300];
    private int objectCount;

    private Sprite3D[] sectors = new Sprite3D[200];
    private int sectorCount;

    private Entity[] entities = new Entity[400];
    private int entityCount;
    /**
     * Set by reset, which makes each pass wrap positions around the camera; load leaves it off.
     */
    private boolean clampPositions;
    private TerrainRenderer terrain;
    private int nearCount;

    public Entity[] nearest = new Entity[16];
    public long[] nearestDist = new long[16];

    public void releaseArrays() {
        // Counts are left as they are, so load or reset must run before the entity list is walked
        // again.
        for (int i = 0; i < objects.length; i++) {
            objects[i] = null;
        }
        for (int i = 0; i < sectors.length; i++) {
            sectors[i] = null;
        }
        for (int i = 0; i < entities.length; i++) {
            entities[i] = null;
        }
        System.gc();
    }

    public void load(String path, TerrainRenderer terrain) {
        this.terrain = terrain;
        entityCount = 0;
        nearCount = 0;
        clampPositions = false;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            readObjects(in, terrain);
            readSectors(in, terrain);
            readObjects(in, terrain);
            readEntities(in, terrain);
            // The readers catch their own errors, so the stream is closed here on every path.
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private void addEntity(Entity entity) {
        entities[entityCount++] = entity;
    }

    /** Consumes one record without creating an object, keeping the stream aligned. */
    private void skipRecord(DataInputStream in) {
        try {
            in.read();
            in.readInt();
            in.readInt();
        } catch (IOException e) {
        }
    }

    public void readObjects(DataInputStream in, TerrainRenderer terrain) {
        try {
            byte typeCode = in.readByte();

            short available = in.readShort();
            objectCount = available;
            int size = 0;
            int available2 = objectCount;
            // size is the fraction of records to drop in 12-bit fixed point (4096 = all). For 100
            // records, size = 20 * 4096 / 100 = 819. acc grows by 819 per record, and each time it
            // reaches 4096 that record is skipped and 4096 is taken off, so skips spread through
            // the section while kept stops at 80.
            if (objectCount > 80) {
                size = ((objectCount - 80) << 12) / objectCount;
                available2 = objectCount = 80;
            }

            // Masking with size - 1 wraps cell coordinates into the grid when the terrain size is
            // a power of two.
            int mask = terrain.getSize() - 1;

            // The fixed seed gives the same object sizes on every load.
            Random rng = new Random(109);
            int acc = 0;
            int kept = 0;
            for (int i = 0; i < available; i++) {
                if (acc < 4096 && kept < available2) {
                    objects[i] = createObject(rng);
                    if (typeCode == 3) {
                        objects[i].setVariant(1);
                    }
                    addEntity(objects[i]);

                    in.read();
                    int cellX = in.readInt();
                    int cellY = in.readInt();

                    objects[i].setTilt(cellX & mask, cellY & mask);

                    // Shifting by 11 turns a cell index into world units of 2048 per cell, and the
                    // height is sampled there so the object sits on the terrain.
                    int x = cellX << 11;
                    int y = cellY << 11;
                    int z = terrain.heightAt(x, y);
                    objects[i].setPivot(x, z, y);
                    kept++;
                } else {
                    acc -= 4096;
                    skipRecord(in);
                }
                acc += size;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void readEntities(DataInputStream in, TerrainRenderer terrain) {
        try {
            in.readByte();
            short available = in.readShort();
            int size = 0;
            short available2 = available;
            // Same thinning as readObjects, with a cap of 40 rocks.
            if (available > 40) {
                size = ((available - 40) << 12) / available;
                available2 = 40;
            }
            int acc = 0;
            int kept = 0;
            for (int i = 0; i < available; i++) {
                if (acc < 4096 && kept < available2) {
                    Rock ship = new Rock();
                    in.read();
                    int cellX = in.readInt();
                    int cellY = in.readInt();

                    // These two values come from GameCore.randomBelow rather than a seeded Random:
                    // one below 4096, one from 3072 to 4607.
                    ship.spawn(cellX, cellY, terrain, (short) GameCore.randomBelow(4096),
                            (short) (3072 + GameCore.randomBelow(1536)));
                    addEntity(ship);
                    kept++;
                } else {
                    acc -= 4096;
                    skipRecord(in);
                }
                acc += size;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void readSectors(DataInputStream in, TerrainRenderer terrain) {
        try {
            in.readByte();
            // The count is used as read, with no cap; sectors holds 200 slots.
            sectorCount = in.readShort();
            for (int i = 0; i < sectorCount; i++) {
                sectors[i] = new Sprite3D();
                addEntity(sectors[i]);
                sectors[i].setFacing(in.read());
                int cellX = in.readInt();
                int cellY = in.readInt();
                int x = cellX << 11;
                int y = cellY << 11;
                int z = terrain.heightAt(x, y);
                // Sprite3D.terrain is a static field shared by all sprites, assigned before each
                // setPosition.
                Sprite3D.terrain = terrain;
                sectors[i].setPosition(x, z, y);
                sectors[i].computeWorldPos();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Prop createObject(Random rng) {
        // scale runs from 4096 to 6143, a factor of 1.0 to about 1.5 in 12-bit fixed point, so
        // height spans 2800 to 4199 and radius 512 to 767.
        int scale = 4096 + GameCore.nextBounded(rng, 2048);
        int speed = GameCore.nextBounded(rng, 1024);
        Prop obj = new Prop();
        obj.setHeight((2800 * scale) >> 12);
        obj.setRadius((512 * scale) >> 12);
        obj.setSpeed((short) speed);
        obj.setHeading((short) scale);
        return obj;
    }

    /**
     * Places ten randomly generated {@link #objects} on free cells; used by {@link #reset}.
     */
    private void spawnObjects(TerrainRenderer terrain, int seed) {
        objectCount = 10;
        Random rng = new Random(seed);
        int size = terrain.getSize();
        for (int i = 0; i < objectCount; i++) {
            objects[i] = createObject(rng);

            int cellX;
            int cellY;
            // Cells are redrawn until no existing entity sits in them.
            do {
                cellX = GameCore.nextBounded(rng, size);
                cellY = GameCore.nextBounded(rng, size);
            } while (hasEntityAt(cellX, cellY));
            addEntity(objects[i]);

            int kind = GameCore.nextBounded(rng, 2);
            objects[i].setVariant(kind);
            // Variant 1 gets a fixed height of 1400 instead of the scaled one.
            if (kind == 1) {
                objects[i].setHeight(1400);
            }
            // Random cells are already within the grid, so no mask is applied here, unlike
            // readObjects.
            objects[i].setTilt(cellX, cellY);
            int x = cellX << 11;
            int y = cellY << 11;
            int z = terrain.heightAt(x, y);
            objects[i].setPivot(x, z, y);
        }
    }

    private void spawnEntities(TerrainRenderer terrain, int seed) {
        Random rng = new Random(seed);
        int size = terrain.getSize();
        for (int i = 0; i < 10; i++) {
            Rock ship = new Rock();
            int cellX, cellY;
            do {
                cellX = GameCore.nextBounded(rng, size);
                cellY = GameCore.nextBounded(rng, size);
            } while (hasEntityAt(cellX, cellY));

            ship.spawn(cellX, cellY, terrain, (short) GameCore.randomBelow(4096),
                    (short) (3072 + GameCore.randomBelow(1536)));
            addEntity(ship);
        }
    }

    public void reset(TerrainRenderer terrain, int seed) {
        this.terrain = terrain;

        entityCount = 0;
        objectCount = 0;
        sectorCount = 0;
        nearCount = 0;
        clampPositions = true;
        // Objects spawn first, so the rocks that follow avoid their cells as well.
        spawnObjects(terrain, seed);
        spawnEntities(terrain, seed);
    }

    /**
     * Records an entity seen during the proximity pass; once 16 are held, the entry with the largest distance is replaced by a nearer one.
     */
    private void rememberNearest(Entity entry, long distanceSq) {
        if (nearCount < 16) {
            nearest[nearCount] = entry;
            nearestDist[nearCount] = distanceSq;
            nearCount++;
        } else {
            // Finds the largest stored distance and replaces it when the new entry is nearer.
            long worst = 0;
            int idx = 0;
            for (int i = 0; i < 16; i++) {
                if (nearestDist[i] > worst) {
                    worst = nearestDist[i];
                    idx = i;
                }
            }
            // An entity farther than all 16 held entries is dropped.
            if (distanceSq < worst) {
                nearestDist[idx] = distanceSq;
                nearest[idx] = entry;
            }
        }
    }

    /**
     * Runs the proximity pass over the scene's own entity list.
     */
    public void updateAround(SceneRenderer renderer, ChaseCamera camera, int focusX, int focusY, long distanceSq) {
        updateEntities(renderer, camera, focusX, focusY, distanceSq, entities, entityCount);
    }

    public void updateEntities(SceneRenderer renderer, ChaseCamera camera, int focusX, int focusY, long distanceSq,
            Entity[] targets, int targetCount) {
        nearCount = 0;
        // Half the world scale: with clamping on, each position is wrapped by
        // GameCore.wrapIntoRange into a window worldScale units wide, centred on the camera focus,
        // on both x and z.
        int worldScale = terrain.getWorldScale();
        int worldScaleMul2 = worldScale >> 1;
        for (int ei = 0; ei < targetCount; ei++) {
            Entity entity = targets[ei];
            Vec3 offset = entity.getPosition();

            Vec3 target = camera.getFocus();
            if (clampPositions) {
                offset.vx = GameCore.wrapIntoRange(offset.vx, target.vx - worldScaleMul2, target.vx + worldScaleMul2 - 1);
                offset.vz = GameCore.wrapIntoRange(offset.vz, target.vz - worldScaleMul2, target.vz + worldScaleMul2 - 1);
            }

            boolean processEntity = false;
            // Distance is measured on the ground plane only (x and z) against the given focus, in
            // long so the squares do not overflow int.
            long dx = offset.vx - focusX;
            long dy = offset.vz - focusY;
            long entityDistanceSq = dx * dx + dy * dy;

            // Only entities within the fixed squared range are tested against the camera: first
            // the sign of the dot product with the camera offset, then, after normalizing, a
            // stricter threshold of 3000.
            if (entityDistanceSq < 0x51000000L) {
                Vec3 relative = GameCore.acquireVec3Copy(offset);
                relative.subtract(camera.getFocus());
                processEntity = relative.dot(camera.getOffset()) > 0;
                if (processEntity) {
                    relative.normalize();
                    processEntity = relative.dot(camera.getOffset()) > 3000;
                }
                // The pooled vector is released on every path through this block.
                GameCore.releaseVec3(relative);
            }

            if (processEntity) {
                if (entity.isActive()) {
                    rememberNearest(entity, entityDistanceSq);
                }

                // Entities farther than distanceSq by more than the fixed margin are drawn now;
                // nearer ones are flagged with setJumping(true) so render draws them in its later
                // pass.
                if (entityDistanceSq - 0x10000000L > distanceSq) {
                    entity.render(renderer, terrain);
                } else {
                    entity.setJumping(true);
                }
            }
            // setFiring(false) is applied to every entity each pass, whether or not it was
            // processed.
            entity.setFiring(false);
        }
    }

    public void render(SceneRenderer renderer) {
        renderEntities(renderer, entities, entityCount);
    }

    private void renderEntities(SceneRenderer renderer, Entity[] targets, int targetCount) {
        for (int i = 0; i < targetCount; i++) {
            Entity entity = targets[i];
            // Draws only the entities flagged in the last updateEntities and clears each flag, so
            // an entity not flagged again is not drawn next frame.
            if (entity.isJumping()) {
                entity.render(renderer, terrain);
            }
            entity.setJumping(false);
        }
    }

    public int getEntityCount() {
        return entityCount;
    }

    public Entity getEntity(int index) {
        return entities[index];
    }

    private boolean hasEntityAt(int cellX, int cellY) {
        for (int i = 0; i < entityCount; i++) {
            // Compares world positions converted back to cells by shifting right 11.
            if (entities[i] != null && entities[i].getPosition().vx >> 11 == cellX
                    && entities[i].getPosition().vz >> 11 == cellY) {
                return true;
            }
        }
        return false;
    }

    public void shiftEntities(int shiftX, int shiftY) {
        for (int i = 0; i < entityCount; i++) {
            entities[i].shift(shiftX, shiftY);
        }
    }

    public void tickEntities() {
        for (int i = 0; i < entityCount; i++) {
            entities[i].updateBody();
        }
    }
}
