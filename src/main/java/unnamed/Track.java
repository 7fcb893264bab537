/*
 * Holds an ordered array of checkpoint nodes and up to 40 pickup landmarks for a course. Nodes
 * come either from a binary resource (load) or from a seeded generator (build); both end in
 * finishLoad, which computes segment lengths, per-node target directions and, for closed loops,
 * headings. During play, step checks landmark collisions and drifts nodes, updateAt renders or
 * updates the nodes around the current one, and nextNode and isFinished drive lap progress.
 * computeOffset turns a node index plus remaining distance into 0–4096 progress, and shift and
 * reset move or restore all nodes and landmarks together.
 */
package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;

import java.io.DataInputStream;
import java.io.InputStream;

public class Track {
   /**
    * Every build call hands this seed to Checkpoint.seedRandom before spawning nodes.
    */
   public static int nodeSeed = 2603;
   /**
    * This one scratch vector is reused for every landmark placement.
    */
   private static Vec3 sample = new Vec3();
   private Checkpoint[] nodes;
   private Pickup[] landmarks;
   private int[] segmentLengths;
   private int stage;
   private boolean landmarksVisible;
   private Checkpoint lastNode;
   private boolean forcedUpdate;
   private int laps;
   private boolean closed;
   /**
    * This flag is static, so it is shared by all Track instances, and each constructor clears it.
    */
   private static boolean audioOn;

   public Track() {
      this.landmarksVisible = true;
      this.landmarks = new Pickup[40];
      audioOn = false;
      GameCore.noopPlay(1);
      GameCore.noopPlay(2);
      this.closed = false;
   }

   public static void setAudio(boolean enabled) {
      // Audio turns on only when save byte 2 is positive and it is requested.
      audioOn = GameCore.getSaveByte(2) > 0 && enabled;
   }

   public void setStage(int stage) {
      // Music starts only for stage 5, only when the stage changes while audio is on; every other
      // value falls through and does nothing.
      if (stage != this.stage && audioOn && GameCore.getSaveByte(2) > 0) {
         switch(stage) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 6:
         case 7:
         case 9:
         default:
            break;
         case 5:
            GameCore.playMidi(3);
         }
      }

      this.stage = stage;
   }

   public int getStage() {
      return this.stage;
   }

   /**
    * After this, nodes is null, so methods that read it need load or build to run again first.
    */
   public void release() {
      if (this.nodes != null) {
         for(int i = 0; i < this.nodes.length; ++i) {
            this.nodes[i] = null;
         }
      }

      this.nodes = null;

      for(int i = 0; i < this.landmarks.length; ++i) {
         this.landmarks[i] = null;
      }

      System.gc();
   }

   // Node and landmark coordinates are stored unscaled and shifted left by 11 bits.
   public void load(String path, TerrainRenderer terrain, boolean closedLoop) {
      int index = 0;
      InputStream input = FourWheelX3D.instance.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(input);

      try {
         // Each block is one skipped byte and a short count, then per entry one skipped byte and
         // two ints, x and z. Coordinates are shifted left 11; for example, 3 becomes 6144.
         stream.readByte();
         short nodeCount = stream.readShort();
         this.nodes = new Checkpoint[nodeCount];

         for(int i = 0; i < nodeCount; ++i) {
            stream.read();
            int x = stream.readInt() << 11;
            int z = stream.readInt() << 11;
            this.nodes[i] = Checkpoint.createAt(x, z);
         }

         stream.readByte();
         short landmarkCount = stream.readShort();

         for(int i = 0; i < landmarkCount; ++i) {
            stream.read();
            int x = stream.readInt() << 11;
            int z = stream.readInt() << 11;
            // landmarkCount above 40 runs past the array, throws, and is caught below, leaving the
            // earlier entries in place.
            this.landmarks[i] = new NitroCan();
            sample.vx = x;
            sample.vz = z;
            // Each landmark sits 1500 above the terrain height sampled at its x,z.
            sample.vy = terrain.heightAt(sample.vx, sample.vz);
            sample.vy += 1500;
            this.landmarks[i].setPosition(sample);
         }

         for(index = landmarkCount; index < this.landmarks.length; ++index) {
            this.landmarks[index] = null;
         }
      } catch (Exception e) {
         // A read error is printed and not rethrown, so loading continues into finishLoad with
         // whatever was read.
         e.printStackTrace();
      } finally {
         try {
            stream.close();
            input.close();
         } catch (Exception e) {
         }
      }

      // placeLandmarks is false because the file already supplied the landmarks.
      this.finishLoad(terrain, false, closedLoop);
      System.gc();
   }

   private void finishLoad(TerrainRenderer terrain, boolean placeLandmarks, boolean closedLoop) {
      int count = this.nodes.length;
      this.segmentLengths = new int[count];

      for(int i = 0; i < count; ++i) {
         Checkpoint node = this.nodes[i];
         int x = node.getPosition().x;
         int y = node.getPosition().y;
         // Segment i is measured from the node before it, and the previous point stays at the
         // origin when the wrapped index is negative.
         int prevIndex = GameCore.wrapIntoRange(i - 1, 0, count - 1);
         int prevX = 0;
         int prevY = 0;
         if (prevIndex >= 0) {
            Checkpoint prev = this.nodes[prevIndex];
            prevX = prev.getPosition().x;
            prevY = prev.getPosition().y;
         }

         this.segmentLengths[i] = GameCore.octLength2(prevX - x, prevY - y);
      }

      Vec2 delta;
      if (count > 1) {
         // The end nodes use one-sided differences, and interior nodes use the neighbour
         // difference halved; for example, neighbours at x=0 and x=200 give the middle node 100.
         delta = GameCore.acquireVec2Empty();
         delta.set(this.nodes[1].getPosition());
         delta.subtract(this.nodes[0].getPosition());
         this.nodes[0].setTargetPosition(delta);

         for(int i = 1; i < count - 1; ++i) {
            Checkpoint previous = this.nodes[i - 1];
            delta.set(this.nodes[i + 1].getPosition());
            delta.subtract(previous.getPosition());
            delta.shiftRight(1);
            this.nodes[i].setTargetPosition(delta);
         }

         delta.set(this.nodes[count - 1].getPosition());
         delta.subtract(this.nodes[count - 2].getPosition());
         this.nodes[count - 1].setTargetPosition(delta);
         // Returns the pooled Vec2 taken from acquireVec2Empty; it must not be used after this.
         GameCore.releaseVec2(delta);
      }

      Checkpoint.resetPlayers();
      this.closed = closedLoop;
      if (closedLoop) {
         // On a closed loop, node 0 faces toward node 1, and the last node takes the heading from
         // the second-to-last node to itself; both are marked racing.
         this.alignNode(0, 1, 0);
         this.nodes[0].setRacing(true);
         int last = this.nodes.length - 1;
         this.alignNode(last - 1, last, last);
         this.nodes[last].setRacing(true);
      }

      if (placeLandmarks) {
         this.computeLandmarks(terrain);
      }

   }

   public void updateAll() {
      for(int i = 0; i < this.nodes.length; ++i) {
         this.nodes[i].resetVisibility();
      }

   }

   /**
    * With laps set, finishing means reaching node 0 on the final lap; without laps, it means
    * reaching the last node.
    */
   public boolean isFinished(Checkpoint node, int lap) {
      boolean isLast = node == this.nodes[this.nodes.length - 1];
      boolean isFirst = node == this.nodes[0];
      if (this.laps > 0) {
         return isFirst && lap == this.laps;
      } else {
         return isLast;
      }
   }

   public void setLaps(int checkpoint) {
      this.laps = checkpoint;
      // With laps, the last node stops racing; without laps, it is restored only on closed tracks
      // with more than one node.
      if (this.laps > 0) {
         this.nodes[this.nodes.length - 1].setRacing(false);
      } else if (this.nodes.length > 1 && this.closed) {
         this.nodes[this.nodes.length - 1].setRacing(true);
      }

   }

   private void alignNode(int from, int to, int target) {
      Vec2 delta = GameCore.acquireVec2Empty();
      delta.set(this.nodes[to].getPosition());
      delta.subtract(this.nodes[from].getPosition());
      delta.normalize();
      // The heading comes from signedAcos of the normalized direction, with its y negated.
      this.nodes[target].setHeading(GameCore.signedAcos(delta.x, -delta.y));
      GameCore.releaseVec2(delta);
   }

   public void build(Vec2 start, Vec2 direction, int spacing, int count, TerrainRenderer terrain, boolean closedLoop) {
      this.nodes = new Checkpoint[count];
      Vec2 previous = start;
      Vec2 directionCopy = new Vec2(direction);
      Checkpoint.seedRandom(nodeSeed);

      for(int i = 0; i < count; ++i) {
         // Each node is spawned from the previous node's position, and only the first is spawned
         // with the flag false.
         this.nodes[i] = Checkpoint.spawn(previous, directionCopy, spacing, i > 0);
         previous = this.nodes[i].getPosition();
      }

      // placeLandmarks is true, so generated tracks get landmarks computed from their nodes.
      this.finishLoad(terrain, true, closedLoop);
   }

   /**
    * 4096 is split across all node visits, and laps add one visit for the return to the start; for
    * example, 10 nodes and 3 laps give 31, so 4096/31 = 132.
    */
   public int getSpacing(int laps) {
      int count = this.nodes.length;
      if (count <= 1) {
         return 0;
      } else {
         if (laps > 0) {
            count = count * laps + 1;
         }

         return 4096 / count;
      }
   }

   /**
    * The result is index*spacing plus the covered share of the segment,
    * (length-distance)*spacing/length, with distance clamped to length. For example, spacing 132,
    * index 5, length 1000 and distance 250 give 660+99 = 759. An index at or past count gets no
    * partial share.
    */
   public int computeOffset(int index, int distance, int laps) {
      int count = this.nodes.length;
      if (count <= 1) {
         return 0;
      } else {
         if (laps > 0) {
            count = count * laps + 1;
         }

         int spacing = this.getSpacing(laps);
         int offset = spacing * index;
         if (index < count) {
            int nodeIndex = GameCore.wrapIntoRange(index, 0, this.nodes.length - 1);
            int length = this.segmentLengths[nodeIndex];
            if (distance > length) {
               distance = length;
            }

            offset += (length - distance) * spacing / length;
         }

         return offset;
      }
   }

   /**
    * A landmark is placed at the midpoint of every fourth node pair, 1500 above the terrain, up to
    * 40 in all; for example, nodes at x=0 and x=1000 give x=500.
    */
   private void computeLandmarks(TerrainRenderer terrain) {
      int count = 0;

      for(int i = 0; i < this.nodes.length - 1; i += 4) {
         Vec2 next = this.nodes[i + 1].getPosition();
         Vec2 current = this.nodes[i].getPosition();
         sample.vx = next.x;
         sample.vz = next.y;
         sample.vx += current.x;
         sample.vz += current.y;
         sample.vx >>= 1;
         sample.vz >>= 1;
         sample.vy = terrain.heightAt(sample.vx, sample.vz);
         sample.vy += 1500;
         if (count < 40) {
            this.landmarks[count] = new NitroCan();
            this.landmarks[count].setPosition(sample);
            ++count;
         }
      }

      for(int i = count; i < this.landmarks.length; ++i) {
         this.landmarks[i] = null;
      }

   }

   /**
    * Runs landmark collisions and node drift updates; draws nothing.
    */
   public void step(int delta, Car car) {
      int i;
      if (this.landmarksVisible) {
         for(i = 0; i < this.landmarks.length; ++i) {
            if (this.landmarks[i] != null) {
               this.landmarks[i].checkCollision(car);
            }
         }
      }

      for(i = 0; i < this.nodes.length; ++i) {
         this.nodes[i].updateDrift(delta);
      }

   }

   public void update(Checkpoint node,
                      SceneRenderer renderer,
                      ChaseCamera camera,
                      boolean onlyCurrent,
                      boolean highlightCurrent) {
      // forcedUpdate is true only during this call, which makes updateAt call render instead of
      // update and skip landmarks.
      this.forcedUpdate = true;
      this.updateAt(node, renderer, camera, 0, 0, 0L, onlyCurrent, highlightCurrent);
      this.forcedUpdate = false;
   }

   public void updateAt(Checkpoint node,
                        SceneRenderer renderer,
                        ChaseCamera camera,
                        int reserved1,
                        int reserved2,
                        long time,
                        boolean onlyCurrent,
                        boolean highlightCurrent) {
      // A null node reuses the node from the previous call.
      if (node == null) {
         node = this.lastNode;
      }

      this.lastNode = node;
      // The window covers the node before the current one and the current node; the clamping below
      // applies only without laps, and with laps index -1 is passed to wrapIntoRange.
      int end = this.indexOf(node) + 1;
      int start = end - 2;
      if (this.laps == 0) {
         end = Math.min(end, this.nodes.length);
         start = Math.max(start, 0);
      }

      int focusX = camera.getFocus().vx;
      int focusZ = camera.getFocus().vz;
      boolean sawFirst = false;

      for(int i = start; i < end; ++i) {
         int index = GameCore.wrapIntoRange(i, 0, this.nodes.length - 1);
         if (index == 0) {
            sawFirst = true;
         }

         if (!onlyCurrent || node == this.nodes[index]) {
            if (this.forcedUpdate) {
               // Only the current node can be highlighted, and only when highlightCurrent is set.
               this.nodes[index].render(highlightCurrent ? node == this.nodes[index] : false, renderer);
            } else {
               this.nodes[index].update(highlightCurrent ? node == this.nodes[index] : false, renderer, focusX, focusZ, time);
            }
         }
      }

      // A racing node 0 is also handled when it was outside the window, so the start line is kept
      // in each pass.
      if (!sawFirst && this.nodes[0].isRacing()) {
         if (this.forcedUpdate) {
            this.nodes[0].render(false, renderer);
         } else {
            this.nodes[0].update(false, renderer, focusX, focusZ, time);
         }
      }

      if (!this.forcedUpdate && this.landmarksVisible) {
         for(int i = 0; i < this.landmarks.length; ++i) {
            if (this.landmarks[i] != null) {
               this.landmarks[i].renderIfVisible(renderer, camera);
            }
         }
      }

   }

   /**
    * Returns null without nodes and node 0 when there is no current node. While lap is at most
    * laps, the index wraps from the last node back to 0; after that, stepping past the end returns
    * null.
    */
   public Checkpoint nextNode(Checkpoint current, int lap) {
      if (this.nodes == null) {
         return null;
      } else if (current == null) {
         return this.nodes[0];
      } else {
         int index = this.indexOf(current);
         if (lap <= this.laps) {
            return this.nodes[GameCore.wrapIntoRange(index + 1, 0, this.nodes.length - 1)];
         } else {
            return index + 1 < this.nodes.length ? this.nodes[index + 1] : null;
         }
      }
   }

   public int indexOf(Checkpoint node) {
      for(int i = 0; i < this.nodes.length; ++i) {
         if (node == this.nodes[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Both arguments are overwritten. start becomes node 0 and direction points toward node 1, or
    * along -Z when there is a single node. start is then pulled back along the normalized
    * direction by backOffset.
    */
   public void placeAtStart(Vec3 start, Vec3 direction, int backOffset) {
      this.nodes[0].fillPosition(start);
      if (this.nodes.length > 1) {
         this.nodes[1].fillPosition(direction);
         direction.subtract(start);
      } else {
         direction.copyFrom(GameCore.NEG_UNIT_Z);
      }

      direction.normalize();
      start.addScaled(direction, -backOffset);
   }

   public void shift(int dx, int dz) {
      int i;
      for(i = 0; i < this.nodes.length; ++i) {
         this.nodes[i].move(dx, dz);
      }

      for(i = 0; i < this.landmarks.length; ++i) {
         if (this.landmarks[i] != null) {
            this.landmarks[i].move(dx, dz);
         }
      }

   }

   public void reset() {
      int i;
      for(i = 0; i < this.nodes.length; ++i) {
         this.nodes[i].restorePosition();
      }

      for(i = 0; i < this.landmarks.length; ++i) {
         if (this.landmarks[i] != null) {
            this.landmarks[i].reset();
         }
      }

      this.lastNode = null;
   }

   public void setLandmarksVisible(boolean visible) {
      this.landmarksVisible = visible;
   }

   public void setNodeFlag(int index, int value) {
      this.nodes[index].steer(value);
   }

   public Checkpoint pickOther(Checkpoint exclude) {
      // The index is drawn with range length-2, and drawing repeats while the picked node is
      // exclude.
      int range = this.nodes.length - 2;

      int index;
      for(index = GameCore.randomBelow(range); exclude == this.nodes[index]; index = GameCore.randomBelow(range)) {
      }

      return this.nodes[index];
   }
}
