/*
 * Loads all level descriptions from a binary resource into a static table, builds a chosen level's
 * world, and tracks each level's state, medal and progress. loadLevels reads four name tables,
 * then the level records, then two-byte prop descriptors, in that order. init must supply the
 * builder, renderers and styler before initializeLevel runs. initializeLevel compares the new
 * level with the previous one and reloads or regenerates landscape, texture and props only when
 * their indices or seeds differ. Prop slots unlock cars or levels, and save and load copy each
 * level's state, medal and progress plus the car mask into one fixed-size record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public class Level {
   /**
    * Index into levels. loadLevels overrides this record's spawn count, fault index and prop seed,
    * and mapLevelIndex maps display id 4 here.
    */
   public static final int INTRO_LEVEL 	= 30;
   
   public static final int[] presetIds = {
      221, 262
   };

   public static final int[][] presetTable = {
      {29, 222, 263},
      {28, 223, 264}
   };

   /**
    * readFrom caps each level's spawn count at this value: a stored 6 becomes 4, while negative
    * bytes pass through Math.min unchanged.
    */
   private static final int MAX_SPAWN_POINTS = 4;
   
   /**
    * Bit mask of unlocked cars, with bit i for car index i. The start value 16 sets only bit 4,
    * and resetAll restores it.
    */
   private static int unlockedCars = 16;
   
   // flags of properties in propDescriptors.
   private static final int PROP_CHALLENGE = 0;
   private static final int PROP_UNLOCK = 1;

   private static final int NO_MEDAL = -1;
   private static final int UNSPECIFIED_PROGRESS = -1;

   private static String levelsFile = "/levels.desc";

   /**
    * Name tables are indexed by a level's byte field masked with 255. A field of -1 selects
    * generation instead of a lookup.
    */
   private static String[] landscapeFiles;
   private static String[] textureNames;
   private static String[] propNames;
   private static String[] styleNames;

   private static Level[] levels;
   /**
    * Two bytes per entry: [0] is PROP_CHALLENGE or PROP_UNLOCK, and [1] is the car bit index or
    * level index that kind acts on. propSlots hold indices into this table.
    */
   private static byte[][] propDescriptors;

   /**
    * Filled by readFrom in file order. Where an index byte is -1, initializeLevel builds from the
    * matching seed or default instead of loading by name.
    */
   public byte landscapeIndex;
   public byte faultIndex;
   public int faultSeed;

   public byte styleIndex;
   public byte textureIndex;

   public byte propIndex;
   public int propSeed;

   public byte modeStyleIndex;
   public byte gameModeIndex;

   public byte spawnCount;

   public byte waterLevel;
   public byte terrainFlags;
   
   public short titleIndex;
   public short nameIndex;
   public int[] thresholds;
   /**
    * Four indices into propDescriptors, with -1 for an empty slot. The summary and description
    * show no props when slot 0 is empty.
    */
   public byte[] propSlots;

   /**
    * Read from the file and copied to defaultState, which resetAll restores. An unlock prop on
    * another level sets this to 1.
    */
   public byte state;
   public byte defaultState;
   public byte colorIndex;
   public byte lightIndex;

   public short sizeHint;
   public byte soundIndex;

   public byte[] extraIndices;
   public byte extraIndex;
   
   // internal
   private byte medal;
   private int progress;
   
   /**
    * initializeLevel returns at once while this is true. getLevel clears it, so each fetch
    * rebuilds the world on the next initializeLevel.
    */
   private boolean loaded = false;
   
   /**
    * Shared collaborators set once through init. gameMode is replaced on each initializeLevel
    * after the previous track is released.
    */
   private static LandscapeBuilder landscapeBuilder;
   private static ParticleSystem terrainStyler;
   public static TerrainRenderer renderer;
   private static TrackScene propRenderer;
   public static GameMode gameMode;
   
   private static int difficultyScore = 0;

   public static void init(LandscapeBuilder ld, TerrainRenderer r, TrackScene p, ParticleSystem ts) {
      landscapeBuilder = ld;
      renderer = r;
      propRenderer = p;
      terrainStyler = ts;
   }

   /**
    * Reads a one-byte unsigned count (0 to 255), then that many UTF strings. Any read error
    * returns null instead of a partial table.
    */
   private static String[] readStringTable(DataInputStream is) {
      try {
         int n = is.readByte() & 255;
         String[] table = new String[n];
         for (int i = 0; i < n; i++) {
            table[i] = is.readUTF();
         }
         return table;
      } catch (Exception e) {
      }

      return null;
   }

   /**
    * Any exception stops the reading silently and keeps what was read so far. The finally block
    * closes both streams either way.
    */
   public static void loadLevels() {
      InputStream is = GameCore.openResource(levelsFile);
      DataInputStream dis = new DataInputStream(is);
         
      landscapeFiles = readStringTable(dis);
      textureNames = readStringTable(dis);
         
      propNames = readStringTable(dis);
      styleNames = readStringTable(dis);

      try {
         int n = dis.readInt();
         levels = new Level[n];
         for (int i = 0; i < n; i++) {
            levels[i] = new Level();
            levels[i].readFrom(dis);
         }
         
         // Override settings of the intro level.
         levels[INTRO_LEVEL].spawnCount = 1;
         // Applied after all levels are read, so these values override the file for the intro level.
         levels[INTRO_LEVEL].faultIndex = 32;
         // The arithmetic shift halves the stored seed: 1000 becomes 500 and -7 becomes -4.
         levels[INTRO_LEVEL].propSeed >>= 1;

         n = dis.readInt();
         propDescriptors = new byte[n][];
         for (int i = 0; i < n; i++) {
            propDescriptors[i] = new byte[2];
            for (int j = 0; j < 2; j++) {
               propDescriptors[i][j] = dis.readByte();
            }
         }
      } catch (Exception e) {

      } finally {
         try {
            dis.close();
            is.close();
         } catch (Exception ee) {
         }
      }
   }

   public Level() {
      thresholds = new int[3];
      propSlots = new byte[4];
      state = 0;
      medal = NO_MEDAL;
      progress = UNSPECIFIED_PROGRESS;
   }

   /**
    * Reads one fixed 49-byte big-endian record, with the name index stored before the title index.
    * A read error ends the record at that field and keeps the fields read before it.
    */
   public void readFrom(DataInputStream st) {
      try {
         landscapeIndex = st.readByte();

         faultIndex = st.readByte();
         faultSeed = st.readInt();

         styleIndex = st.readByte();
         textureIndex = st.readByte();

         propIndex = st.readByte();
         propSeed = st.readInt();

         modeStyleIndex = st.readByte();
         gameModeIndex = st.readByte();

         spawnCount = (byte)Math.min(st.readByte(), MAX_SPAWN_POINTS);

         waterLevel = st.readByte();

         terrainFlags = st.readByte();
         nameIndex = st.readShort();
         titleIndex = st.readShort();
         for (int i = 0; i < 3; i++) {
            thresholds[i] = st.readInt();
         }

         for (int i = 0; i < 4; i++) {
            propSlots[i] = st.readByte();
         }

         state = st.readByte();
         defaultState = this.state;

         colorIndex = st.readByte();
         lightIndex = st.readByte();

         sizeHint = st.readShort();

         soundIndex = st.readByte();
         
         extraIndices = new byte[4];
         for (int i = 0; i < 4; i++) {
            extraIndices[i] = st.readByte();
         }

         extraIndex = st.readByte();
      } catch (Exception e) {

      }
   }

   /**
    * Rebuilds only what differs from prev, and a null prev rebuilds everything. The terrain reset,
    * setTerrain and style selection run on every call.
    */
   public void initializeLevel(Level prev) {
      if (loaded) {
         return;
      }
      
      // The landscape is rebuilt when there is no prev, when the index changes, or when both
      // levels generate (-1) with different fault seeds. Seeds 7 and 9 force a rebuild, while
      // index 3 twice reuses the heightmap.
      boolean deleteLandscapeData = ((prev == null)
            || (landscapeIndex != prev.landscapeIndex)
            || ((landscapeIndex == -1)
            	&& (faultSeed != prev.faultSeed)));
      
      // Props follow the same rule with propIndex and propSeed, and are also rebuilt whenever the
      // landscape is.
      boolean deleteTrackData = ((prev == null)
         || (propIndex != prev.propIndex)
         || (propIndex == -1
            && (propSeed != prev.propSeed))
         || deleteLandscapeData);
      
      if (propRenderer != null) {
         if (deleteLandscapeData || deleteTrackData) {
            propRenderer.releaseArrays();
         }
      }
      
      if (gameMode != null) {
         gameMode.releaseTrack();
      }
      
      GameCore.pause(100);
      
      // Initialize landscape
      GameCore.logInfo("initializing landscape generator");
      
      if (deleteLandscapeData) {
         if (landscapeIndex != -1) {
            // Masking with 255 reads the byte as unsigned, so a stored byte of -100 indexes entry
            // 156.
            landscapeBuilder.loadHeightmap(landscapeFiles[landscapeIndex & 255]);
            GameCore.logInfo("landscape loaded");
         } else {
            landscapeBuilder.init(faultIndex & 255, faultSeed);
            GameCore.logInfo("landscape initialized");
            landscapeBuilder.raiseTerrain(faultIndex & 255, 1.0f, 16.0f);
            GameCore.logInfo("faultformation created");
         }
      }
      
      // The texture is decided independently of the landscape: only a first or changed
      // textureIndex reloads or regenerates it.
      if (prev == null || textureIndex != prev.textureIndex) {
         if (textureIndex != -1) {
            landscapeBuilder.loadTexture(textureNames[textureIndex & 255]);
            GameCore.logInfo("landscape texture loaded");
         } else {
            landscapeBuilder.generateTexture2();
            GameCore.logInfo("landscape texture created");
         }
      }
      
      landscapeBuilder.reset();
      GameCore.logInfo("landscape vegetation created");
      
      renderer.setTerrain(
            landscapeBuilder.getSize(),
            landscapeBuilder.getHeightmap(),
            landscapeBuilder.getTransitions(),
            landscapeBuilder.getTextureData(),
            deleteLandscapeData);
      GameCore.logInfo("landscape finalized");
      renderer.setStyle(styleIndex & 255);
      terrainStyler.selectStyle(styleIndex & 255);
      GameCore.logInfo("terrainstyle chosen");
      
      if (deleteTrackData) {
         if (propIndex != -1) {
            propRenderer.load(propNames[propIndex & 255], renderer);
            GameCore.logInfo("landscape props loaded");
         } else {
            propRenderer.reset(renderer, propSeed);
            GameCore.logInfo("landscape props initialized");
         }
      }
      
      // The mode is looked up again by id every time. loadTrack gets a null style name when
      // modeStyleIndex is -1.
      gameMode = GameMode.getModeById(gameModeIndex & 255);
      gameMode.loadTrack(modeStyleIndex == -1 ?
            null : styleNames[modeStyleIndex & 255], this);
      
      GameCore.logInfo("gamemode initialized");
      loaded = true;
   }
   
   /**
    * Does nothing when endgame is true. Otherwise a challenge prop whose byte 1 is 3 sets
    * unlockedCars bit 3 (adds 8), and an unlock prop sets the named level's state to 1. Nothing is
    * saved here.
    */
   public void applyPropEffects(boolean endgame) {
      if (endgame) {
         return;
      }
      
      for (int i = 0; i < 4; i++) {
         if (propSlots[i] == -1) {
            continue;
         }
         byte[] prop = propDescriptors[propSlots[i]];
         switch (prop[0]) {
         case PROP_CHALLENGE:
            unlockedCars |= 1 << prop[1];
            break;

         case PROP_UNLOCK:
            levels[prop[1]].state = 1;
            break;
         }
      }
   }
   
   public static int indexOf(Level level) {
      for (int i = 0; i < levels.length; i++) {
         if (levels[i] == level) {
            return i;
         }
      }
      return -1;
   }
   
   public static Level getLevel(int index) {
      levels[index].loaded = false;
      return levels[index];
   }

   /**
    * Only display id 4 has a mapping, to INTRO_LEVEL (30); every other id maps to level 0.
    */
   public static int mapLevelIndex(int index) {
      int mapped = 0;
      
      // Map display id to level id.
      switch (index) {
      case 4:
         mapped = INTRO_LEVEL;
         break;
      }
      return mapped;
   }

   /**
    * With medal 2, setMedal(1) stores 1 and setMedal(3) keeps 2. The value is cast to a byte.
    */
   public void setMedal(int medal) {
      // Keeps the best (lowest) medal given; an unset value accepts anything, and -1 never replaces a
      // set value.
      if ((this.medal == NO_MEDAL)
         || ((medal != NO_MEDAL)
            && (medal < this.medal))) {
         this.medal = (byte)medal;
      }
   }
   
   /**
    * Returns null when slot 0 is empty. Each challenge prop adds its car name as a line and writes
    * its car index into ids from 0 upward, so ids needs room for 4. Unlock props are counted into
    * one format 213 line, and the whole text is wrapped by format 80.
    */
   public String buildPropSummary(int[] ids) {
      if (propSlots[0] != -1) {
         String effectString = "";
         int numProps = 0;
         int numLocked = 0;
         for (int i = 0; i < 4; i++) {
            if (propSlots[i] != -1) {
               byte[] prop = propDescriptors[propSlots[i]];
               
               switch (prop[0]) {
               case PROP_CHALLENGE:
                  {
                     byte carIndex = prop[1];
                     
                     effectString = new StringBuffer()
                     .append(effectString)
                     .append("\n")
                     .append(GameCore.strings[Car.layerIds[carIndex]])
                     .toString();
                     ids[numProps++] = carIndex;
                  }
                  break;
               
               case PROP_UNLOCK:
                  numLocked++;
                  break;
               }
            }
         }
         
         if (numLocked > 0) {
            effectString = new StringBuffer()
            .append(effectString)
            .append("\n")
            .append(GameCore.format(213, numLocked + ""))
            .toString();
         }

         effectString = GameCore.format(80, effectString);
         return effectString;
      }
      return null;
   }
   
   /**
    * Builds the title, then a best-result line from the mode (string 83 when progress is unset),
    * then any requirements. It ends with one line per non-empty prop slot, naming the car or the
    * unlocked level.
    */
   public String getDescription() {
      GameMode gmInstance = GameMode.getModeById(gameModeIndex & 255);
      StringBuffer str = new StringBuffer(GameCore.strings[titleIndex]);
      if (progress != UNSPECIFIED_PROGRESS) {
         str.append(GameCore.format(43, gmInstance.getBestResultString(progress)));
      } else {
         str.append(GameCore.format(43, GameCore.strings[83]));
      }

      String req = gmInstance.getRequirementsString(this);
      if (req != null) {
         str.append(GameCore.strings[57]);
         str.append(req);
      }
      
      if (propSlots[0] != -1) {
         str.append("\n");
         str.append(GameCore.strings[61]);
         for (int i = 0; i < 4; i++) {
            if (propSlots[i] == -1) {
               continue;
            } else {
               str.append("\n");
            }
            
            byte[] prop = propDescriptors[propSlots[i]];
            switch (prop[0]) {
            case PROP_CHALLENGE:
               {
                  byte carIndex = prop[1];
                  
                  // Challenge
                  str.append(GameCore.strings[Car.layerIds[carIndex]]);
               }
               break;
            
            case PROP_UNLOCK:
               {
                  byte tailIndex = prop[1];
                  
                  // Unlock
                  str.append(GameCore.strings[levels[tailIndex].nameIndex]);
               }
               break;
            
            default:
               continue;
            }
         }
      }
      
      return str.toString();
   }
   
   
   /**
    * Layout: 4-byte unlocked car mask, then per level 1 byte state, 1 byte medal and a 4-byte progress,
    * 6 bytes each, matching the buffer size in save().
    */
   private static final void saveState(byte[] buffer) {
      int ptr = GameCore.writeInt(buffer, 0, unlockedCars);
      for (int i = 0; i < levels.length; i++) {
         buffer[ptr++] = levels[i].state;
         buffer[ptr++] = levels[i].medal;
         
         ptr = GameCore.writeInt(buffer, ptr, levels[i].progress);
      }
   }
   
   /**
    * Must read in exactly saveState's order. The medal byte is signed, so a stored -1 reads back
    * as NO_MEDAL.
    */
   private static final void loadState(byte[] buffer) {
      int ptr = 0;
      
      unlockedCars = GameCore.readInt(buffer, ptr); ptr += 4;
      for (int i = 0; i < levels.length; i++) {
         levels[i].state = buffer[ptr++];
         levels[i].medal = buffer[ptr++];
         
         levels[i].progress = GameCore.readInt(buffer, ptr); ptr += 4;
      }
   }
   
   public static final void resetAll() {
      unlockedCars = 16;
      for (int i = 0; i < levels.length; i++) {
         levels[i].state = levels[i].defaultState;
         levels[i].progress = UNSPECIFIED_PROGRESS;
         levels[i].medal = NO_MEDAL;
      }
      
      computeDifficulty();
      save();
   }
   
   /**
    * Allocated once at levels.length*6 + 4 bytes and shared by save and load; 40 levels give 244
    * bytes.
    */
   private static byte[] saveBuffer;
   
   /**
    * Returns true without writing when levels are not loaded. Otherwise success means saveRecord
    * did not return 1.
    */
   public static boolean save() {
      // Returns early without writing when storage is not available or not ready.
      if (!GameCore.isStorageAvailable() || !GameCore.isStorageReady()) {
         return false;
      }
      
      if (levels == null)
         return true;
      
      if (saveBuffer == null) {
         saveBuffer = new byte[levels.length*6 + 4];
      }
      
      saveState(saveBuffer);
      
      int result = GameCore.saveRecord(saveBuffer, "Buggy3D.sav");
      return result != 1;
   }
   
   /**
    * Result 0 loads the record, and any other result resets all levels, which also saves.
    * Difficulty is recomputed either way, and only result 2 returns true.
    */
   public static boolean load() {
      if (levels == null)
         return false;
   
      if (saveBuffer == null) {
         saveBuffer = new byte[levels.length*6 + 4];
      }
      
      int result = GameCore.readRecordInto(saveBuffer, "Buggy3D.sav");
      if (result == 0) {
         loadState(saveBuffer);
      } else {
         resetAll();
      }

      computeDifficulty();
      return (result == 2);
   }
   
   public static String getDifficultyName(int type) {
      switch (type) {
      
      case 0:
         return GameCore.strings[54];

      case 1:
         return GameCore.strings[55];

      case 2:
         return GameCore.strings[56];
      }
      return null;
   }

   
   public byte getMedal() {
      return medal;
   }
   
   /***********
    Accessors
    ***********/
   public final int getProgress() {
      return progress;
   }
   
   public final void setProgress(int val) {
      progress = val;
   }
   
   public static final void unlockAllCars() {
      // All bits set, so isCarUnlocked is true for every index.
      unlockedCars = 0xFFFFFFFF;
   }
   
   public static final void activateAll() {
      for (int i = 0; i < levels.length; i++) {
         levels[i].state = 1;
      }
   }
   
   public static final void resetAllStates() {
      activateAll();
      for (int i = 0; i < levels.length; i++) {
         levels[i].medal = 0;
      }
   }
   
   public static final int getDifficultyScore() {
      return difficultyScore;
   }
   
   /**
    * Sums a score over levels that have a medal, with delay = |progress - thresholds[2]|. Modes 1,
    * 2, 5, 7 and 9 add delay/10, mode 8 adds delay, modes 0 and 6 add (3 - medal)*10, and other
    * modes add nothing. Mode 1 with progress 1500 and threshold 1200 adds 30.
    */
   public static final int computeDifficulty() {
      difficultyScore = 0;
      for (int i = 0; i < levels.length; i++) {
         Level lv = levels[i];
         // Levels with no medal set are skipped.
         if (lv.medal == NO_MEDAL) {
            continue;
         }
         
         int delay = Math.abs(lv.progress - lv.thresholds[2]);

         switch (lv.gameModeIndex) {
         case 1:
         case 2:
         case 5:
         case 7:
         case 9:
            difficultyScore += delay / 10;
            break;

         case 8:
            difficultyScore += delay;
            break;
            
         case 0:
         case 6:
            difficultyScore += (3 - lv.medal)*10;
            break;
         }
      }
      
      // The stored score is floored at the community stamp, so getDifficultyScore can return the
      // stamp while this method returns 0.
      if (difficultyScore < GameCore.getCommunityStamp()) {
         difficultyScore = GameCore.getCommunityStamp();
      }
      
      // The very initial difficulty is "no difficulty" :)
      if (difficultyScore > GameCore.getCommunityStamp()) {
         return difficultyScore;
      } else return 0;
   }
   
   public static boolean isCarUnlocked(int index) {
      return ((unlockedCars & (1 << index)) != 0);
   }
}
