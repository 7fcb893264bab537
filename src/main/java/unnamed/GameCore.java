/*
 * Gathers the game's static services in one class: fixed-point math on a scale where 4096 means
 * 1.0, byte packing and record-store saves, localized string tables with placeholder substitution,
 * two multi-tap text input fields, an operator-gated community service, lazily filled model,
 * texture and image caches, small object pools and MIDI playback. All state is static. init stores
 * the MIDlet and canvas and creates the single listener instance that receives every community
 * callback. initPlatform must allocate the asset tables and pools before any getter or acquire
 * call indexes them. Each community request sets its state field to 1, and a callback later moves
 * it to 2 or higher, so callers poll the matching getter.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Global utility facade: fixed-point math, save data, language tables, text input,
 * community service callbacks, asset cache, object pools and MIDI playback.
 */
public class GameCore implements CommunityListener
{
    /**
     * Set once by init. The app-property queries and the community service read it, so they cannot
     * run before init.
     */
    public static MIDlet midlet;
    public static GameCanvas canvas;

    // ===================================================================
    // Static state
    // ===================================================================

    // Listener instance handed to the community service
    private static GameCore instance = null;

    // Scratch result for arrayInt2
    public static final int[] scratchResult = new int[3];
    /**
     * Sets all three scratch slots to val. findInNested writes only the first two, so the third
     * keeps the value last filled here.
     */
    public static void fillScratch(int val) { for(int i=0;i<3;i++) scratchResult[i]=val; }

    /**
     * Number of caller bytes mirrored in inputBuf. The slot at inputBuf[saveSize] holds the
     * language index, which saveOptions stamps there.
     */
    private static int saveSize = 0;
    private static byte[] inputBuf = null;
    /**
     * The caller's save array, kept so copySaveBuffer can copy it again. setSaveByte and
     * toggleSaveByte change inputBuf, not this array.
     */
    private static byte[] dataRef = null;

    /**
     * Axis constants at the fixed-point scale, where 4096 is one unit. This is the same length
     * normalize2 gives its result.
     */
    public static final Vec3 ORIGIN = new Vec3(0, 0, 0);
    public static final Vec3 UNIT_X = new Vec3(4096, 0, 0);
    public static final Vec3 UNIT_Y = new Vec3(0, 4096, 0);
    public static final Vec3 UNIT_Z = new Vec3(0, 0, 4096);
    public static final Vec3 NEG_UNIT_X = new Vec3(-4096, 0, 0);
    public static final Vec3 NEG_UNIT_Y = new Vec3(0, -4096, 0);
    public static final Vec3 NEG_UNIT_Z = new Vec3(0, 0, -4096);

    private static final Random random = new Random();
    /**
     * Shared scratch vectors for pointSegmentDist2. Because they are static, that method cannot
     * run on two threads at once.
     */
    private static final Vec2[] tempVecs = { new Vec2(), new Vec2(), new Vec2() };

    private static Graphics graphics = null;
    private static int viewWidth = 0;
    private static int viewHeight = 0;
    public static GameCanvas flushCanvas = null;
    public static Image splashImage = null;
    private static Graphics offscreenGraphics = null;
    private static boolean offscreenActive = false;
    /**
     * -1 means no previous frame, so the next throttleFrame sleeps the full 45 ms. resetTick sets
     * it back to -1.
     */
    private static long lastFrameTime = -1L;
    public static boolean showFps = false;
    private static long fpsWindowStart = -1L;
    private static int frameCounter = 0;
    private static int fps = 0;
    private static int drawColor = -65536;
    private static int backgroundColor = -1;

    /**
     * Indexed by languageIdx. The order matches languageCode and isLanguageAvailable: EN, FR, IT,
     * DE, ES for indices 0 to 4.
     */
    private static final String[] LANG_FILES = { "/english.raw", "/french.raw", "/italian.raw", "/german.raw", "/spanish.raw" };
    private static String[][] stringCache;
    public static String[] strings;
    /**
     * For string indices 3 through 13, holds the String instance last wrapped into stringCache.
     * getStrings compares by reference to detect a replaced string and wrap it again.
     */
    private static String[] mt;
    /**
     * Argument array shared by every format method. Because it is reused, the format methods must
     * not be called from within one another or from two threads.
     */
    private static String[] mp = new String[4];
    public static byte languageIdx = 0;

    private static String message = "";
    private static int messageTimer = 0;
    private static String[] textLines = new String[8];
    private static Font defaultFont = Font.getFont(0, 0, 8);
    private static int stepCount = 0;
    private static int stepLimit = 5000;
    private static int stepIndex = 0;
    private static long initialFreeMemory = Runtime.getRuntime().freeMemory();

    /**
     * Counts drawProgressBar calls. Each call draws 10 percent per earlier call, so the bar is
     * empty on the first call and full on the eleventh.
     */
    private static int progressSteps = 0;

    private static final String[] OPERATOR_NAMES = { "SPR", "NXT", "CNG", "IPC" };
    /**
     * Row i belongs to OPERATOR_NAMES[i]. Column 0 is the allowsCommunity flag, 1 is a string
     * index for the operator name, 2 the limit, 3 the cost, 4 the slot, and 5 the flag read by
     * isOperatorFlagSet.
     */
    private static final int[][] operatorTable = { {1, 97, 10, 9, 23, 0}, {1, 98, 10, 9, 24, 0}, {1, 96, 10, 4, 26, 1},
            {0, 99, 5, 9, 25, 1} };
    /**
     * -1 means no operator code matched. Every community request checks hasOperator first, and the
     * getters that index operatorTable directly need it set.
     */
    private static int operatorIndex = -1;
    private static String communityData = null;
    private static CommunityService communityService;
    private static int deployed = 0;
    /**
     * Filled once by getLanguageCount. 0 means not counted yet.
     */
    private static int languageCount = 0;
    private static boolean communityFlag = false;
    /**
     * Request progress codes: 0 idle, 1 sent and waiting, 2 success. Higher values are the other
     * outcomes that the listener callbacks below assign.
     */
    private static int communityState = 0;
    private static int writeState = 0;
    private static int fetchState = 0;
    private static int itemState = 0;
    private static int syncState = 0;
    private static Vector catalogItems = null;
    public static String pendingLinkUrl = null;
    private static boolean errorShown = false;
    private static int updateState = 0;
    private static int pendingCode = 0;
    private static String placeText = null;
    private static int communityStamp = 0;
    private static int catalogId = 0;
    private static int messageDelay = 0;
    /**
     * String index that updateMessage draws. onProgress moves it among 255, 256 and 257.
     */
    private static int messageIndex = 255;

    private static MeshModel[] models;
    private static TexturedAppearance[] textures;
    private static Image[] images;
    /**
     * One bitmask per pool. Bit n set means vectorPools[type][n] is handed out, and 32 bits cover
     * the ten slots each pool gets.
     */
    private static int[] poolUsed = new int[3];
    private static Object[][] vectorPools = new Object[3][];

    /**
     * One Player slot per music index, created on demand by createMidiPlayer.
     */
    private static final Player[] players = new Player[5];
    private static final byte[][] audioData = new byte[5][];
    private static int currentMidi = -1;
    /**
     * The player createMidiPlayer opened last. Opening a different track closes and clears this
     * one first.
     */
    private static int openedMidi = -1;
    private static boolean midiPending = false;

    public static final void init(MIDlet a, GameCanvas b)
    {
        // Only the first call takes effect. Later calls keep the first MIDlet and canvas, because
        // instance is no longer null.
        if (instance == null)
        {
            midlet = a;
            canvas = b;
            instance = new GameCore();
        }
    }

    /**
     * Runs before init, so it must not touch midlet.
     */
    public static void initPlatform()
    {
        allocAssetTables();
        initVectorPools();
    }

    public static void initGui()
    {
        initInputBuffers();
    }

    public static void initCaches()
    {
        preloadModels();
    }

    public static void initFrames()
    {
        preloadTextures();
    }

    public static void initPalettes()
    {
        preloadImages();
    }

    public static void loadCore()
    {
    }

    public static void setMenuMode(int mode)
    {
    }

    /**
     * Level.save writes only when both are true; the record store is always there.
     */
    public static boolean isStorageAvailable()
    {
        return true;
    }

    public static boolean isStorageReady()
    {
        return true;
    }

    /**
     * Stores value big-endian and returns the offset just past it, so calls can chain. Example:
     * 0x01020304 becomes the bytes 1, 2, 3, 4. The array needs four bytes from offset.
     */
    public static int writeInt(byte[] data, int offset, int value)
    {
        data[offset] = (byte)((value & 0xff000000) >> 24);
        data[offset + 1] = (byte)((value & 0x00ff0000) >> 16);
        data[offset + 2] = (byte)((value & 0x0000ff00) >> 8);
        data[offset + 3] = (byte)(value & 0x000000ff);
        return offset + 4;
    }

    public static void resetTick()
    {
        lastFrameTime = -1;
    }

    /**
     * Inverse of writeInt. Masking each byte with 0xff prevents sign extension, so a byte of 0x80
     * in the last position adds 128, not -128.
     */
    public static int readInt(byte[] data, int offset)
    {
        return (data[offset] & 0xff) << 24 |
               (data[offset + 1] & 0xff) << 16 |
               (data[offset + 2] & 0xff) << 8 |
               (data[offset + 3] & 0xff);
    }

    /**
     * Keeps only the low 16 bits of value, high byte first, and returns offset + 2.
     */
    public static final int writeShort(byte[] data, int offset, int value)
    {
        data[offset] = (byte)((value & 0xff00) >> 8);
        data[offset + 1] = (byte)(value & 0xff);
        return offset + 2;
    }

    /**
     * The short cast makes the result signed: bytes 0xFF, 0xFE read back as -2.
     */
    public static final short readShort(byte[] data, int offset)
    {
        return (short)((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    public static int indexOfInt(int[] arr, int val)
    {
        // Linear scan that returns the first match, so later duplicates are never reported.
        for(int i = 0; i < arr.length; i++)
            if (val == arr[i])
                return i;
        return -1;
    }

    public static boolean arrayInt(int[] a, int val)
    {
        return indexOfInt(a, val) != -1;
    }

    // Stores the [row, column] of id in scratch, or [-1, -1] if not found
    public static void findInNested(int[][] a, int id, int[] scratch)
    {
        // Scans rows in order and skips null rows, so the first match in row order wins.
        for (int i = 0; i < a.length; i++)
            if (a[i] != null)
            {
                for (int j = 0; j < a[i].length; j++)
                    if (id == a[i][j])
                    {
                        scratch[0] = i;
                        scratch[1] = j;
                        return;
                    }
            }

        scratch[0] = -1;
        scratch[1] = -1;
    }

    public static boolean arrayInt2(int[][] a, int id)
    {
        // The position is left in scratchResult, so a caller can read the row and column right
        // after this call. The next call overwrites it.
        findInNested(a, id, scratchResult);
        return scratchResult[0] != -1 && scratchResult[1] != -1;
    }

    public static InputStream openResource(String path)
    {
        // Resolves the path through the String class, so it must be absolute, with a leading '/',
        // to reach the archive root. A missing resource yields null.
        return "".getClass().getResourceAsStream(path);
    }

    public static void putChar(StringBuffer b, int index, char c)
    {
        // Overwrites a character inside the buffer and appends otherwise. An index past the end
        // still appends at the end, so no gap is left.
        if (index < b.length())
            b.setCharAt(index, c);
        else
            b.append(c);
    }

    public static void setCase(StringBuffer line, int charIndex, boolean upper)
    {
        char c = line.charAt(charIndex);
        // Only ASCII letters change, so digits and '_' from the key tables pass through. Example:
        // 'b' with upper true becomes 65 + 1, which is 'B'.
        if (c >= 'a' && c <= 'z' && upper)
            c = (char)(65 + (c - 97));
        else if (c >= 'A' && c <= 'Z' && !upper)
            c = (char)(97 + (c - 65));
        line.setCharAt(charIndex, c);
    }

    public static void pause(long millis)
    {
        try
        {
            // An interrupt is swallowed, so the sleep can end early without the caller knowing.
            Thread.sleep(millis);
        }
        catch(Exception e) { /* ignored */ }
    }

    // ===================================================================
    // Save state
    // ===================================================================

    public static void setSaveBuffer(int size, byte[] data)
    {
        // inputBuf gets one byte beyond size for the language index. It is a separate array, so
        // later changes to data reach it only through copySaveBuffer.
        dataRef = data;
        saveSize = size;
        inputBuf = new byte[size + 1];
        copySaveBuffer();
    }

    public static void copySaveBuffer()
    {
        // Copies saveSize bytes and leaves the language byte at inputBuf[saveSize] as it was.
        System.arraycopy(dataRef, 0, inputBuf, 0, saveSize);
    }

    public static int saveOptions()
    {
        // The language is stamped just before the write, so the stored record is size + 1 bytes.
        // Returns saveRecord's code: 0 for success, 1 when the store is full, 3 for other store
        // errors.
        inputBuf[saveSize] = languageIdx;
        return saveRecord(inputBuf, "options");
    }

    public static boolean loadOptions()
    {
        byte[] a = loadRecord("options");
        // The loaded record replaces inputBuf outright. It must be at least saveSize + 1 bytes
        // long, as saveOptions writes it, for the language byte to be read.
        if (a != null)
        {
            inputBuf = a;
            // setLanguage runs only when the stored language differs from the current one. It
            // already stores languageIdx itself, so the next assignment repeats that value.
            if (languageIdx != inputBuf[saveSize])
            {
                setLanguage(inputBuf[saveSize]);
                languageIdx = inputBuf[saveSize];
            }
            return true;
        }
        return false;
    }

    /**
     * Masked to 0..255, so a stored byte of -1 reads back as 255.
     */
    public static final int getSaveByte(int index)
    {
        return inputBuf[index] & 255;
    }

    public static final void setSaveByte(int index, int value)
    {
        inputBuf[index] = (byte)value;
    }

    public static void toggleSaveByte(int index)
    {
        // Any nonzero value counts as on and becomes 0. Only 0 becomes 1.
        if (inputBuf[index] == 0)
            inputBuf[index] = 1;
        else
            inputBuf[index] = 0;
    }

    // ===================================================================
    // Math utility methods
    // ===================================================================

    private static short[] acosTable;
    private static short[] sineTable;
    private static int[] sqrtTable;

    public static void loadMathTables()
    {
        // The file holds three tables in fixed order, each preceded by a 16-bit count: acos and
        // sine as signed 16-bit values, then square roots as one unsigned byte each. A read error
        // is swallowed, and any table not yet reached stays null.
        InputStream stream = openResource("/math.raw");
        DataInputStream in = new DataInputStream(stream);
        try
        {
            short count = in.readShort();
            acosTable = new short[count];
            for (int i = 0; i < count; i++)
                acosTable[i] = in.readShort();
            short count1 = in.readShort();
            sineTable = new short[count1];
            for (int i = 0; i < count1; i++)
                sineTable[i] = in.readShort();
            short count2 = in.readShort();
            sqrtTable = new int[count2];
            for (int i = 0; i < count2; i++)
                sqrtTable[i] = in.read();
        }
        catch(Exception e) {}
        finally
        {
            try
            {
                in.close();
                stream.close();
            }
            catch(Exception e) {}
        }
    }

    public static final int sign(int a)
    {
        return a <= 0 ? a >= 0 ? 0 : -1 : 1;
    }

    public static final int nextBounded(Random rand, int range)
    {
        // Maps any int, including negatives, into [0, range-1] through wrapIntoRange. range must be at
        // least 1.
        return wrapIntoRange(rand.nextInt(), 0, range - 1);
    }

    public static final int nextRandom()
    {
        return random.nextInt();
    }

    public static final int randomBelow(int range)
    {
        return nextBounded(random, range);
    }

    public static final int randomRange(int lo, int hi)
    {
        // Inclusive at both ends. randomRange(3, 5) asks randomBelow for a span of 3 and returns
        // 3, 4 or 5.
        return lo + randomBelow((hi - lo) + 1);
    }

    public static final int clamp(int value, int lo, int hi)
    {
        // max is applied first and min last, so when lo > hi the result is hi.
        return Math.min(Math.max(value, lo), hi);
    }

    /**
     * Wraps a into [lo, hi] by whole multiples of the span (hi-lo+1). For example, wrapIntoRange(10,
     * 0, 7) gives 2.
     */
    public static int wrapIntoRange(int a, int lo, int hi)
    {
        if (a > hi)
            return a - ((a - lo) / (hi - lo + 1)) * (hi - lo + 1);

        // Integer division counts whole spans to add. For a = -3 on [0, 7], (7 + 3) / 8 = 1, so 8
        // is added and the result is 5.
        if (a < lo)
            return a + ((hi - a) / (hi - lo + 1)) * (hi - lo + 1);
        else
            return a;
    }

    /**
     * Returns only the correction that wrapIntoRange would add to a (0 when a is already in range),
     * not the wrapped value.
     */
    public static int wrapDelta(int a, int lo, int hi)
    {
        // Example: wrapDelta(10, 0, 7) is -8, and adding it to 10 gives wrapIntoRange's result, 2.
        if (a > hi)
            return -((a - lo) / (hi - lo + 1)) * (hi - lo + 1);
        else
            return a < lo ? ((hi - a) / (hi - lo + 1)) * (hi - lo + 1) : 0;
    }

    public static final int maxOf3(int a, int b, int c)
    {
        return Math.max(a, Math.max(b, c));
    }

    public static final int maxOf4(int a, int b, int c, int d)
    {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public static final int minOf4(int a, int b, int c, int d)
    {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    public static final int octLength2(int a, int b)
    {
        int i1 = Math.abs(a);
        int j1 = Math.abs(b);
        // Estimates sqrt(a² + b²) without a root as (|a| + |b| + max) / 2. Addition binds before
        // >>, so the whole sum is halved. Example: (3, 4) gives (3 + 4 + 4) >> 1 = 5.
        return i1 + j1 + Math.max(i1, j1) >> 1;
    }

    public static final int manhattanLength3(int a, int b, int c)
    {
        int i1 = Math.abs(a);
        int j1 = Math.abs(b);
        int k1 = Math.abs(c);
        // The same halved-sum estimate over three axes, despite the name. Example: (1, 1, 1) gives
        // (3 + 1) >> 1 = 2.
        return i1 + j1 + k1 + maxOf3(i1, j1, k1) >> 1;
    }

    public static final int distance3(Vec3 a, Vec3 b)
    {
        int i1 = a.vx - b.vx;
        int j1 = a.vy - b.vy;
        int k1 = a.vz - b.vz;
        // Estimated distance between two points: manhattanLength3 of their componentwise
        // difference.
        return manhattanLength3(i1, j1, k1);
    }

    public static final int octLength3(Vec3 v)
    {
        int i1 = Math.abs(v.vx);
        int j1 = Math.abs(v.vy);
        int k1 = Math.abs(v.vz);
        return i1 + j1 + k1 + maxOf3(i1, j1, k1) >> 1;
    }

    public static final int maxAbs3(int a, int b, int c)
    {
        return maxOf3(Math.abs(a), Math.abs(b), Math.abs(c));
    }

    public static final int maxAbs2(int a, int b)
    {
        return Math.max(Math.abs(a), Math.abs(b));
    }

    public static final int minAbs(int a, int b)
    {
        return Math.min(Math.abs(a), Math.abs(b));
    }

    public static final int chebyshevDist(int a, int b, int c, int d)
    {
        return maxAbs2(a - c, b - d);
    }

    public static final int manhattan2(int a, int b)
    {
        return Math.abs(a) + Math.abs(b);
    }

    public static int wrapAngle(int a, int lo, int hi)
    {
        // Moves a by whole turns of 4096, one per loop pass, so a large input takes many passes.
        // sinFixed calls this with [0, 4095].
        for (; a < lo; a += 0x1000) { /* loop handles increment */ }
        for (; a > hi; a -= 0x1000) { /* loop handles decrement */ }
        return a;
    }

    /**
     * The input is clamped to [-4096, 4096] and mapped to an index in [0, 2048] by (a>>2)+1024.
     * The upper index clamp is length, not length-1, so acosTable must have more than 2048 entries
     * to avoid reading past the end.
     */
    public static int acosFixed(int a)
    {
        a = clamp(a, -4096, 4096);
        int i1 = clamp((a >> 2) + 1024, 0, acosTable.length);
        return acosTable[i1];
    }

    /**
     * Angle uses 4096 per full turn and 1024 per quadrant. Each quadrant is mirrored onto
     * sineTable[0..1024], so sineTable needs at least 1025 entries, with index 1024 reached at
     * a=1024 and a=3072.
     */
    public static int sinFixed(int a)
    {
        a = wrapAngle(a, 0, 4095);
        // a >> 10 selects the quadrant. Example: a = 1500 is quadrant 1 and reads sineTable[548],
        // its mirror about 1024. a = 3000 is quadrant 2 and returns -sineTable[952].
        switch(a >> 10)
        {
        case 0:
            return sineTable[a];

        case 1:
            return sineTable[2048 - a];

        case 2:
            return -sineTable[a - 2048];

        case 3:
            return -sineTable[4096 - a];
        }
        return 0;
    }

    public static int cosFixed(int a)
    {
        // Cosine is sine advanced by a quarter turn of 1024. For example, cosFixed(0) reads
        // sineTable[2048 - 1024].
        return sinFixed(a + 1024);
    }

    public static final int signedAcos(int a, int b)
    {
        int i1 = a;
        // b only supplies the sign. acos of a is negated when b is negative and kept when b is
        // zero or positive.
        return b >= 0 ? acosFixed(i1) : -acosFixed(i1);
    }

    /**
     * Returns the squared distance from p to segment a-b as a long, so products of coordinates
     * cannot overflow an int. v1 is p - a, v2 is p - b and v3 is b - a. A zero-length segment
     * makes l1 zero, so the first branch returns and l2 is never used as a divisor.
     */
    public static long pointSegmentDist2(Vec2 p, Vec2 a, Vec2 b)
    {
        Vec2 v1 = tempVecs[0];
        Vec2 v2 = tempVecs[1];
        Vec2 v3 = tempVecs[2];
        v1.set(p);
        v1.subtract(a);
        v2.set(p);
        v2.subtract(b);
        v3.set(b);
        v3.subtract(a);
        long l1 = v3.dot(v1);
        // Projection test: the projection of p on a-b falling before a or past b means the
        // closest point is that endpoint. Otherwise the perpendicular component is removed by
        // subtracting l1²/l2.
        if (l1 <= 0L)
            return v1.dot(v1);
        long l2 = v3.dot(v3);
        // Example: a = (0, 0), b = (10, 0), p = (5, 3). Then l1 = 50 and l2 = 100, so the result
        // is 34 - 2500 / 100 = 9, which is 3 squared.
        if (l1 >= l2)
            return v2.dot(v2);
        else
            return v1.dot(v1) - (l1 * l1) / l2;
    }

    public static void fillRotation(int[] elems, int angle)
    {
        // Builds the 2x2 matrix [cos, sin; -sin, cos] in row order, using SceneRenderer's trig
        // functions rather than this class's.
        int i1 = SceneRenderer.cosFixed(angle);
        int j1 = SceneRenderer.sinFixed(angle);
        elems[0] = i1;
        elems[1] = j1;
        elems[2] = -j1;
        elems[3] = i1;
    }

    /**
     * Each range shifts v down into a table index and scales the result back up. Every factor of 4
     * in v is one factor of 2 in the result. Negative input returns -1. sqrtTable must hold at
     * least 256 entries.
     */
    public static int sqrtFixed(int v)
    {
        if(v >= 65536)
        {
            if(v >= 0x1000000)
            {
                if(v >= 0x10000000)
                {
                    if(v >= 0x40000000)
                        return sqrtTable[v >> 24] << 8;
                    else
                        return sqrtTable[v >> 22] << 7;
                }
                if(v >= 0x4000000)
                    return sqrtTable[v >> 20] << 6;
                else
                    return sqrtTable[v >> 18] << 5;
            }
            if(v >= 0x100000)
            {
                if(v >= 0x400000)
                    return sqrtTable[v >> 16] << 4;
                else
                    return sqrtTable[v >> 14] << 3;
            }
            // Every branch shifts v down so the index stays below 256. Example: v = 1000000 is at
            // least 0x40000 but below 0x100000, so it reads sqrtTable[1000000 >> 12] =
            // sqrtTable[244] and shifts that left by 2.
            if(v >= 0x40000)
                return sqrtTable[v >> 12] << 2;
            else
                return sqrtTable[v >> 10] << 1;
        }
        if(v >= 256)
        {
            if(v >= 4096)
            {
                if(v >= 16384)
                    return sqrtTable[v >> 8];
                else
                    return sqrtTable[v >> 6] >> 1;
            }
            if(v >= 1024)
                return sqrtTable[v >> 4] >> 2;
            else
                return sqrtTable[v >> 2] >> 3;
        }
        if(v >= 0)
            return sqrtTable[v] >> 4;
        else
            return -1;
    }

    public static final int maxAbsDiff3(Vec3 a, Vec3 b)
    {
        return maxAbs3(a.vx - b.vx, a.vy - b.vy, a.vz - b.vz);
    }

    public static final int length2(Vec2 v)
    {
        // The squares are summed in int, so the sum must stay below 2^31 for the root to be
        // meaningful.
        return SceneRenderer.sqrtFixed(v.x * v.x + v.y * v.y);
    }

    public static void normalize2(Vec2 v)
    {
        // When the largest component is over 40000, the vector is first scaled so that component
        // becomes 4096. This keeps the squares summed in length2 within int range.
        int v1 = maxAbs2(v.x, v.y);
        if(v1 > 40000)
        {
            // The pre-scale relies on the shifted value still fitting in an int.
            v.x = (v.x << 12) / v1;
            v.y = (v.y << 12) / v1;
        }
        v1 = length2(v);
        // Dividing the 12-bit-shifted components by the length gives length 4096 when length2 is
        // exact. A zero vector makes length2 zero, and this division then throws.
        v.x = (v.x << 12) / v1;
        v.y = (v.y << 12) / v1;
    }

    public static final int writeInt4(int[] dest, int offset, int val1, int val2, int val3)
    {
        // Despite the name, this stores three values and returns the offset after them. writeInt3
        // likewise stores two.
        dest[offset++] = val1;
        dest[offset++] = val2;
        dest[offset++] = val3;
        return offset;
    }

    public static final int writeInt3(int[] dest, int offset, int val1, int val2)
    {
        dest[offset++] = val1;
        dest[offset++] = val2;
        return offset;
    }

    // ===================================================================
    // Drawing target & timing
    // ===================================================================

    public static void setTarget(Graphics g, int width, int height, GameCanvas c)
    {
        // All text, field and banner drawing goes to g. viewWidth and viewHeight also bound the
        // clip that drawTextAligned resets.
        graphics = g;
        viewWidth = width;
        viewHeight = height;
        flushCanvas = c;
    }

    public static Graphics currentGraphics()
    {
        // useOffscreen always returns false, so this always yields graphics, and flushOverlay
        // never draws.
        return useOffscreen() ? offscreenGraphics : graphics;
    }

    public static boolean useOffscreen()
    {
        return false;
    }

    /**
     * With useOffscreen false, activeWidth returns viewHeight and activeHeight returns viewWidth.
     * Callers such as drawCenteredImage and drawProgressBar therefore use activeHeight as the
     * horizontal extent.
     */
    public static int activeWidth()
    {
        return useOffscreen() ? viewWidth : viewHeight;
    }

    public static int activeHeight()
    {
        return useOffscreen() ? viewHeight : viewWidth;
    }

    public static void flushOverlay()
    {
        if(useOffscreen())
        {
            graphics.drawRegion(splashImage, 0, 0, splashImage.getWidth(), splashImage.getHeight(), 6, 0, 0, 20);
        }
    }

    public static void throttleFrame()
    {
        // Aims for one frame per 45 ms by subtracting the time since the last call, with a floor
        // of 5 ms. Example: 30 ms of work leaves a 15 ms sleep, and 60 ms of work still sleeps 5
        // ms.
        long delay = 45;
        if(lastFrameTime != -1)
        {
            delay -= System.currentTimeMillis() - lastFrameTime;
            if(delay < 5)
                delay = 5;
        }
        pause(delay);
        lastFrameTime = System.currentTimeMillis();
    }

    public static int blendColor(int color, int color2, int weight)
    {
        // weight is on the 4096 scale: 4096 gives color, 0 gives color2. Example: red channels 200
        // and 100 at weight 2048 give (200·2048 + 2048·100) >> 12 = 150. Alpha is always 255.
        int i1 = redOf(color);
        int j1 = greenOf(color);
        int k1 = blueOf(color);
        return argb(255, (i1 * weight + (4096 - weight) * redOf(color2)) >> 12,
                        (j1 * weight + (4096 - weight) * greenOf(color2)) >> 12,
                        (k1 * weight + (4096 - weight) * blueOf(color2)) >> 12);
    }

    public static void updateFps()
    {
        // The first call only opens a window. After that, the count is latched into fps once 1000
        // ms have passed, so fps shows the last full window.
        frameCounter++;
        long now = System.currentTimeMillis();
        if(fpsWindowStart < 0L)
            fpsWindowStart = now;
        else
        if(now - fpsWindowStart >= 1000L)
        {
            fps = frameCounter;
            fpsWindowStart = now;
            frameCounter = 0;
        }
        if(showFps)
        {
            setDrawColor(-65536);
            // Anchor 24 is TOP|RIGHT, so the label sits at the right edge of the view.
            drawTextAligned(viewWidth, -1, "Fps " + fps, 24);
        }
    }

    // ===================================================================
    // Text utilities & rendering
    // ===================================================================

    public static void setDrawColor(int c)
    {
        drawColor = c;
    }

    public static void drawText(int x, int y, String s)
    {
        drawTextAligned(x, y, s, 20);
    }

    public static void drawTextAligned(int x, int y, String s, int anchor)
    {
        // The clip is reset on every call. A black copy is drawn one pixel down and right, then
        // the current draw color on top, which gives a drop shadow.
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(-16777216);
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.setColor(drawColor);
        graphics.drawString(s, x, y, anchor);
    }

    public static void drawImageByIndex(int idx)
    {
        Image img = getImage(idx);
        drawCenteredImage(img);
    }

    public static void drawCenteredImage(Image img)
    {
        currentGraphics().setColor(backgroundColor);
        currentGraphics().fillRect(0, 0, activeHeight(), activeWidth());
        // Addition and subtraction bind before >>, so each offset is (extent - size) / 2, which
        // centers the image after the background fill.
        currentGraphics().drawImage(img, activeHeight() - img.getWidth() >> 1, activeWidth() - img.getHeight() >> 1, 20);
        flushCanvas.flushGraphics();
        flushOverlay();
    }

    public static final int redOf(int argb)
    {
        return (argb & 16711680) >> 16;
    }

    public static final int greenOf(int argb)
    {
        return (argb & 65280) >> 8;
    }

    public static final int blueOf(int argb)
    {
        return argb & 255;
    }

    public static final int argb(int a, int r, int g, int b)
    {
        // Channels are ORed without masking, so each one must already be in 0..255.
        return a << 24 | r << 16 | g << 8 | b;
    }

    // ===================================================================
    // Persistence (save/load records)
    // ===================================================================

    public static int saveRecord(byte[] b, String record)
    {
        RecordStore store = null;
        try
        {
            // Keeps a single record per store: the first save adds it, and later saves overwrite
            // the first record id the enumeration yields. A missing store is created because the
            // open flag is true.
            store = RecordStore.openRecordStore(record, true);
            RecordEnumeration enum_ = store.enumerateRecords(null, null, false);
            if(enum_.numRecords() == 0)
                store.addRecord(b, 0, b.length);
            else
                store.setRecord(enum_.nextRecordId(), b, 0, b.length);
            store.closeRecordStore();
            // Clearing store after a successful close stops the finally block from closing it a
            // second time.
            store = null;
            return 0;
        }
        catch(RecordStoreFullException e1)
        {
            return 1;
        }
        catch(RecordStoreException e2)
        {
            return 3;
        }
        finally
        {
            try
            {
                // Only a store still open here, after a failed record operation, is closed.
                if(store != null)
                    store.closeRecordStore();
            }
            catch(Exception e) {}
        }
    }

    public static byte[] loadRecord(String s)
    {
        byte[] a = null;
        try
        {
            // The record is returned only when the store holds exactly one. An empty store, a
            // store with several records or a missing store all give null.
            RecordStore store = RecordStore.openRecordStore(s, false);
            RecordEnumeration en = store.enumerateRecords(null, null, false);
            if(en.numRecords() == 1)
                a = store.getRecord(en.nextRecordId());
            store.closeRecordStore();
            return a;
        }
        catch(RecordStoreNotFoundException r)
        {
            return null;
        }
        catch(RecordStoreException r)
        {
            return null;
        }
    }

    public static int readRecordInto(byte[] buffer, String record)
    {
        try
        {
            // The single record is copied into buffer from index 0, so buffer must be large
            // enough. Returns 0 even when the store held no single record and nothing was copied,
            // 2 when the store does not exist, and 3 for other store errors.
            RecordStore store = RecordStore.openRecordStore(record, false);
            RecordEnumeration enum_ = store.enumerateRecords(null, null, false);
            if(enum_.numRecords() == 1)
                store.getRecord(enum_.nextRecordId(), buffer, 0);
            store.closeRecordStore();
            return 0;
        }
        catch(RecordStoreNotFoundException e1)
        {
            return 2;
        }
        catch(RecordStoreException e2)
        {
            return 3;
        }
    }

    // ===================================================================
    // Language
    // ===================================================================

    public static final void reloadLanguage()
    {
        setLanguage(languageIdx);
    }

    public static final void setLanguage(int idx)
    {
        // Reloads only when no table exists yet or the index has changed. languageIdx is updated
        // before the read, and applyLanguage still runs after a failed read.
        if(strings == null || idx != languageIdx)
        {
            int totalEntries, i;
            languageIdx = (byte)idx;
            InputStream a = openResource(LANG_FILES[idx]);
            DataInputStream b = new DataInputStream(a);
            try
            {
                // The file starts with a 4-byte entry count. strings and stringCache are sized
                // from the first file loaded and reused for every later language.
                totalEntries = b.readInt();
                if(strings == null)
                    strings = new String[totalEntries];
                // A reload empties the cache so getStrings wraps each string again in the new
                // language.
                if(stringCache == null)
                    stringCache = new String[totalEntries][];
                else
                    clearStringCache();
                if(mt == null)
                    mt = new String[11];
                // Only entries below 261 are read as modified-UTF strings. The loop reads nothing
                // from 261 on, so later entries are never consumed.
                for(i = 0; i < totalEntries; i++)
                    if(i < 261)
                        strings[i] = b.readUTF();
            }
            catch(Exception _ex) {}
            finally
            {
                try
                {
                    b.close();
                    a.close();
                }
                catch(Exception e) {}
            }
            applyLanguage();
        }
    }

    public static String[] getStrings(int index, int type)
    {
        // Wrapped lines are cached by index alone, so the type passed on the first call for an
        // index decides the cached result until the cache is cleared.
        String as[] = stringCache[index];
        // Indices 3 to 13 are rechecked against mt by reference. Replacing one of those strings
        // forces a new wrap even without clearStringCache.
        if(index >= 3 && index <= 13)
            if(mt[index - 3] != strings[index])
            {
                mt[index - 3] = strings[index];
                as = null;
            }
        if(as == null)
        {
            as = TextRenderer.wrapText(strings[index], type);
            stringCache[index] = as;
        }
        return as;
    }

    public static void clearStringCache()
    {
        for(int i = 0; i < stringCache.length; i++)
            stringCache[i] = null;
    }

    public static int digitCount(int value)
    {
        // Counts the characters of the decimal form, including a minus sign: -42 gives 3.
        return (new StringBuffer()).append("").append(value).toString().length();
    }

    public static String languageCode()
    {
        switch(languageIdx)
        {
        case 0:
            return "EN";

        case 1:
            return "FR";

        case 2:
            return "IT";

        case 3:
            return "DE";

        case 4:
            return "ES";
        }
        return "EN";
    }

    /**
     * Replaces each '%' followed by a digit d with args[d - 1], from left to right, until
     * args.length replacements are made. A null argument simply removes the placeholder. Example:
     * "Lap %1 of %2" with A and B becomes "Lap A of B". args always comes from the shared
     * four-slot array.
     */
    private static final int substitutePlaceholders(StringBuffer text, String args[])
    {
        int replaced = 0;
        int argCount = args.length;
        for (int pos = 0; pos < text.length() - 1 && replaced < argCount; ++pos)
        {
            if ((text.charAt(pos) != '%') || !Character.isDigit(text.charAt(pos + 1))) continue;
            // The digit is converted to a zero-based argument index: '1' minus 48 minus 1 gives 0.
            int argIndex = text.charAt(pos + 1) - 48 - 1;
            text.deleteCharAt(pos);
            text.deleteCharAt(pos);
            if (args[argIndex] != null)
            {
                text.insert(pos, args[argIndex]);
            }
            ++replaced;
        }
        return replaced;
    }

    public static final void substitute2(StringBuffer text, String arg0, String arg1)
    {
        String[] args = mp;
        args[0] = arg0;
        args[1] = arg1;
        substitutePlaceholders(text, args);
    }

    public static final String formatFour(int index, String arg0, String arg1, String arg2, String arg3)
    {
        StringBuffer text = new StringBuffer(strings[index]);
        String[] args = mp;
        args[0] = arg0;
        args[1] = arg1;
        args[2] = arg2;
        args[3] = arg3;
        substitutePlaceholders(text, args);
        return text.toString();
    }

    public static final String formatThree(int index, String id0, String id1, String id2)
    {
        StringBuffer tmp = new StringBuffer(strings[index]);
        String[] ids = mp;
        ids[0] = id0;
        ids[1] = id1;
        ids[2] = id2;
        substitutePlaceholders(tmp, ids);
        return tmp.toString();
    }

    public static final String formatTwo(int index, String id0, String id1)
    {
        StringBuffer tmp = new StringBuffer(strings[index]);
        String[] ids = mp;
        ids[0] = id0;
        ids[1] = id1;
        substitutePlaceholders(tmp, ids);
        return tmp.toString();
    }

    public static final String format(int index, String id0)
    {
        StringBuffer tmp = new StringBuffer(strings[index]);
        String[] ids = mp;
        ids[0] = id0;
        substitutePlaceholders(tmp, ids);
        return tmp.toString();
    }

    public static final String formatTime(int time)
    {
        // -1 means no time, so every field shows "??".
        if(time == -1)
            return formatThree(260, "??", "??", "??");
        if(time < 0)
            time = 0;
        // time is in milliseconds. 83456 gives 83 s and a fraction of 456 / 10 = 45, then 1 minute
        // and 23 seconds, formatted as "01", "23", "45". The fraction is truncated to hundredths,
        // and minutes are capped at 99.
        int seconds = time / 1000;
        int fraction = (time - seconds * 1000) / 10;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        if(minutes > 99)
            minutes = 99;
        return formatThree(260, ((minutes >= 10) ? "" : "0") + minutes, ((seconds >= 10) ? "" : "0") + seconds, ((fraction >= 10) ? "" : "0") + fraction);
    }

    public static void showMessage(String text)
    {
        // drawMessageBanner takes 50 off the timer per call, so the message is shown on 20 calls.
        messageTimer = 1000;
        message = text;
    }

    public static void drawMessageBanner()
    {
        if(messageTimer > 0)
        {
            currentGraphics().setColor(-65536);
            // The strip is one font line tall and its top is at half of activeWidth. The text is
            // centered across it with anchor 17, TOP|HCENTER.
            currentGraphics().fillRect(0, activeWidth() >> 1, activeHeight(), currentGraphics().getFont().getHeight());
            currentGraphics().setColor(-256);
            currentGraphics().drawString(message, activeHeight() >> 1, activeWidth() >> 1, 17);
            messageTimer -= 50;
        }
    }

    public static void logInfo(String s)
    {
    }

    public static void logWarning(String s)
    {
    }

    // ===================================================================
    // Input field system
    // ===================================================================

    // --- Named index constants for inputFields[2][13] ---
    private static final int IF_ACTIVE      = 0;  // 0=free, 1=active
    private static final int IF_CURSOR_POS  = 1;  // cursor position in buffer
    private static final int IF_BLINK       = 2;  // cursor visible (0/1)
    private static final int IF_BLINK_TMR   = 3;  // cursor blink countdown (ms)
    private static final int IF_MULTI_CHAR  = 4;  // current multi-tap char (keypad value)
    private static final int IF_MULTI_IDX   = 5;  // index within KEY_LETTERS for multi-tap
    private static final int IF_MULTI_TMR   = 6;  // multi-tap timeout countdown (ms, 0=no pending)
    private static final int IF_CASE        = 7;  // 1=uppercase, 0=lowercase
    private static final int IF_CAPACITY    = 8;  // max buffer length
    private static final int IF_NUMERIC     = 9;  // 1=numeric keypad mode
    private static final int IF_TEXT_COLOR  = 10; // draw color for text and border
    private static final int IF_CUR_COLOR   = 11; // cursor highlight color
    private static final int IF_SCROLL_OFF  = 12; // horizontal scroll offset

    /**
     * Two slots of 13 ints, indexed by the IF_ constants. Slot i pairs with inputBuffers[i].
     */
    private static final int[][] inputFields = new int[2][13];

    // Input text buffers (parallel to inputFields slots)
    private static final StringBuffer[] inputBuffers = new StringBuffer[2];

    // Multi-tap letters for keypad keys 2-9
    private static final String[] KEY_LETTERS = { "abc2","def3","ghi4","jkl5","mno6","pqrs7","tuv8","wxyz9" };
    public static final String[] CHAR_SETS = { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_", "0123456789" };

    public static void initInputBuffers()
    {
        for(int i = 0; i < 2; i++)
            inputBuffers[i] = new StringBuffer();
    }

    private static void resetInputState(int[] data)
    {
        // IF_BLINK and IF_CAPACITY are left as they were, so capacity must be set with
        // setInputCapacity after allocation. A capacity never set stays 0 and accepts no
        // characters. Fresh slots start in uppercase letter mode.
        data[IF_ACTIVE]     = 1;
        data[IF_TEXT_COLOR] = -20705;
        data[IF_CUR_COLOR]  = -1;
        data[IF_CURSOR_POS] = 0;
        data[IF_BLINK_TMR]  = 0;
        data[IF_NUMERIC]    = 0;
        data[IF_CASE]       = 1;
        data[IF_MULTI_TMR]  = 0;
        data[IF_MULTI_CHAR] = 0;
        data[IF_MULTI_IDX]  = 0;
        data[IF_SCROLL_OFF] = 0;
    }

    /**
     * @return slot index (0-1), or -1 if both slots are occupied
     */
    public static int allocInputSlot()
    {
        // Takes the first free slot, resets its state and empties its text.
        for(int i = 0; i < 2; i++)
        {
            if(inputFields[i][IF_ACTIVE] == 0)
            {
                resetInputState(inputFields[i]);
                inputBuffers[i].setLength(0);
                return i;
            }
        }
        return -1;
    }

    /**
     * @return always -1
     */
    public static int releaseInputSlot(int slotIndex)
    {
        // Returning -1 lets a caller write slot = releaseInputSlot(slot) to hold the empty-slot
        // value. The text stays in the buffer until the slot is allocated again.
        inputFields[slotIndex][IF_ACTIVE] = 0;
        return -1;
    }

    public static void setInputColor(int slotIndex, int color)
    {
        inputFields[slotIndex][IF_TEXT_COLOR] = color;
    }

    /**
     * Draw an input field box with text, cursor, and mode indicator.
     * @return next y position (y + spacing)
     */
    public static int drawInputField(int slotIndex, int x, int maxWidth, int y, int spacing, int anchor)
    {
        int[] fi = inputFields[slotIndex];

        // The box is narrowed by the width of "ABC" so the mode label fits to its right.
        int indicatorWidth = TextRenderer.getTextWidth("ABC");
        graphics.setColor(fi[IF_TEXT_COLOR]);
        int textBoxWidth = maxWidth - indicatorWidth;
        graphics.drawRect(x - 2, y - 2, maxWidth - indicatorWidth, Math.abs(spacing));

        // Draw mode indicator (ABC/abc/123)
        if(fi[IF_NUMERIC] == 1)
            TextRenderer.drawText("123", graphics, x + 1 + maxWidth - indicatorWidth, y, anchor);
        else
            TextRenderer.drawText(fi[IF_CASE] == 1 ? "ABC" : "abc", graphics,
                x + 1 + maxWidth - indicatorWidth, y, anchor);

        String text = inputBuffers[slotIndex].toString();
        int startOff;
        int endOff;

        // Keeps the cursor on screen. If the cursor is at or after the scroll start, characters
        // leave on the left until the span through the cursor fits the box. If the cursor moved
        // left of the start, the start jumps to the cursor.
        if(fi[IF_CURSOR_POS] >= fi[IF_SCROLL_OFF])
        {
            int textWidth = TextRenderer.measureText(text, fi[IF_SCROLL_OFF], fi[IF_CURSOR_POS] + 1);
            while(textWidth > textBoxWidth)
            {
                textWidth -= TextRenderer.getCharWidth(text.charAt(fi[IF_SCROLL_OFF]));
                fi[IF_SCROLL_OFF]++;
            }
        }
        else
            fi[IF_SCROLL_OFF] = fi[IF_CURSOR_POS];

        // Characters are then trimmed from the right end until the visible span fits, which sets
        // endOff for drawing.
        endOff = text.length();
        startOff = TextRenderer.measureText(text, fi[IF_SCROLL_OFF], endOff);
        while(startOff > textBoxWidth)
        {
            startOff -= TextRenderer.getCharWidth(text.charAt(endOff - 1));
            endOff--;
        }

        // Draw cursor
        if(fi[IF_BLINK] == 1)
        {
            // The cursor x is the sum of character widths from the scroll start, so it lines up
            // with the drawn text.
            graphics.setColor(fi[IF_CUR_COLOR]);
            int cursorX = x;
            int wordStart = fi[IF_CURSOR_POS];
            for(int ci = fi[IF_SCROLL_OFF]; ci < wordStart; ci++)
                cursorX += TextRenderer.getCharWidth(inputBuffers[slotIndex].charAt(ci));
            // On a character, the cursor fills that character's cell. At the end of the text, it
            // is a vertical line.
            if(wordStart < inputBuffers[slotIndex].length())
            {
                int charWidth = TextRenderer.getCharWidth(inputBuffers[slotIndex].charAt(wordStart));
                graphics.fillRect(cursorX, y - 1, charWidth, Math.abs(spacing));
            }
            else
                graphics.drawLine(cursorX, y - 1, cursorX, (y - spacing) - 2);
        }

        TextRenderer.drawTextRange(text, graphics, x, y, anchor, 0, 0, fi[IF_SCROLL_OFF], endOff);
        return y + spacing;
    }

    public static void setInputCursor(int slotIndex, boolean visible)
    {
        inputFields[slotIndex][IF_BLINK] = visible ? 1 : 0;
    }

    // --- Key handling helpers ---

    private static void resetInputRepeat(int slotIndex)
    {
        int[] data = inputFields[slotIndex];
        data[IF_MULTI_TMR]  = 0;
        data[IF_MULTI_CHAR] = 0;
        data[IF_MULTI_IDX]  = 0;
    }

    private static void insertChar(int slotIndex, char c)
    {
        // Used for digits and '_'. A pending multi-tap letter is committed first by stepping past
        // it, then c is written at the cursor if capacity allows.
        int[] data = inputFields[slotIndex];
        if(data[IF_MULTI_TMR] > 0)
        {
            data[IF_CURSOR_POS]++;
            resetInputRepeat(slotIndex);
        }
        if(data[IF_CURSOR_POS] < data[IF_CAPACITY])
        {
            putChar(inputBuffers[slotIndex], data[IF_CURSOR_POS], c);
            data[IF_CURSOR_POS]++;
        }
    }

    private static void handleKeyCycle(int slotIndex, int keyVal, int letterIdx)
    {
        int[] data = inputFields[slotIndex];
        StringBuffer buf = inputBuffers[slotIndex];
        // A different key commits any pending letter by advancing the cursor and starts at that
        // key's first letter. The same key again, before the timeout, moves to the next letter and
        // overwrites the character under the cursor. Example: key bit 4 uses "abc2", so three
        // presses show a, then b, then c, and a fifth press wraps back to a.
        if(data[IF_MULTI_CHAR] != keyVal)
        {
            data[IF_MULTI_CHAR] = keyVal;
            data[IF_MULTI_IDX]  = 0;
            if(data[IF_MULTI_TMR] > 0)
                data[IF_CURSOR_POS]++;
        }
        else
        {
            data[IF_MULTI_IDX]++;
            if(data[IF_MULTI_IDX] >= KEY_LETTERS[letterIdx].length())
                data[IF_MULTI_IDX] = 0;
        }
        // At capacity the cursor is held at the end and nothing is written.
        if(data[IF_CURSOR_POS] >= data[IF_CAPACITY])
        {
            data[IF_CURSOR_POS] = data[IF_CAPACITY];
            return;
        }
        // Each press restarts the 1000 ms commit timeout. When it expires, resetInputRepeat clears
        // IF_MULTI_CHAR, so the same key then starts a new letter.
        data[IF_MULTI_TMR] = 1000;
        putChar(buf, data[IF_CURSOR_POS], KEY_LETTERS[letterIdx].charAt(data[IF_MULTI_IDX]));
        setCase(buf, data[IF_CURSOR_POS], data[IF_CASE] != 0);
    }

    public static void updateInput(int slotIndex, KeyState ks)
    {
        // Meant to be called once per 50 ms frame: the blink and multi-tap timers both count down
        // by 50. Keys are checked in a fixed order, and only the first pressed key acts.
        int[] data = inputFields[slotIndex];
        StringBuffer buf = inputBuffers[slotIndex];
        // The cursor visibility flips about every 300 ms.
        data[IF_BLINK_TMR] -= 50;
        if(data[IF_BLINK_TMR] < 0)
        {
            data[IF_BLINK_TMR] = 300;
            data[IF_BLINK] = 1 - data[IF_BLINK];
        }
        int cursorDir = 0;
        if(ks.isPressed(16384)) cursorDir = -1;  // LEFT
        else if(ks.isPressed(32768)) cursorDir = 1; // RIGHT
        // When the multi-tap timeout runs out, the pending letter is committed by moving the
        // cursor past it.
        if(data[IF_MULTI_TMR] > 0)
        {
            data[IF_MULTI_TMR] -= 50;
            if(data[IF_MULTI_TMR] <= 0)
            {
                data[IF_CURSOR_POS]++;
                resetInputRepeat(slotIndex);
            }
        }
        // The commit runs before this clamp. The clamp keeps the cursor between 0 and one past the
        // last character.
        data[IF_CURSOR_POS] = clamp(data[IF_CURSOR_POS] + cursorDir, 0, buf.length());
        boolean isNumeric = data[IF_NUMERIC] == 1;
        // Bits 1 and 2 give '0' and '1' in both modes. Bits 4 through 512 are keys 2 to 9: digits
        // in numeric mode, multi-tap letters otherwise.
        if(ks.isPressed(1)) insertChar(slotIndex, '0');
        else if(ks.isPressed(2)) insertChar(slotIndex, '1');
        else if(!isNumeric && ks.isPressed(1024)) insertChar(slotIndex, '_');
        else if(ks.isPressed(4))
        {
            if(isNumeric) insertChar(slotIndex, '2');
            else handleKeyCycle(slotIndex, 4, 0);
        }
        else if(ks.isPressed(8))
        {
            if(isNumeric) insertChar(slotIndex, '3');
            else handleKeyCycle(slotIndex, 8, 1);
        }
        else if(ks.isPressed(16))
        {
            if(isNumeric) insertChar(slotIndex, '4');
            else handleKeyCycle(slotIndex, 16, 2);
        }
        else if(ks.isPressed(32))
        {
            if(isNumeric) insertChar(slotIndex, '5');
            else handleKeyCycle(slotIndex, 32, 3);
        }
        else if(ks.isPressed(64))
        {
            if(isNumeric) insertChar(slotIndex, '6');
            else handleKeyCycle(slotIndex, 64, 4);
        }
        else if(ks.isPressed(128))
        {
            if(isNumeric) insertChar(slotIndex, '7');
            else handleKeyCycle(slotIndex, 128, 5);
        }
        else if(ks.isPressed(256))
        {
            if(isNumeric) insertChar(slotIndex, '8');
            else handleKeyCycle(slotIndex, 256, 6);
        }
        else if(ks.isPressed(512))
        {
            if(isNumeric) insertChar(slotIndex, '9');
            else handleKeyCycle(slotIndex, 512, 7);
        }
        else if(!isNumeric && ks.isPressed(2048))
        {
            // Toggling case while a letter is pending changes that letter at once.
            data[IF_CASE] = 1 - data[IF_CASE];
            if(data[IF_MULTI_TMR] > 0)
                setCase(buf, data[IF_CURSOR_POS], data[IF_CASE] != 0);
        }
        else if(ks.isPressed(8388608))
        {
            // Deletes the character under the cursor. At the end of the text, it deletes the last
            // character and moves the cursor back.
            if(data[IF_CURSOR_POS] < buf.length())
                buf.deleteCharAt(data[IF_CURSOR_POS]);
            else if(buf.length() > 0)
            {
                data[IF_CURSOR_POS]--;
                buf.deleteCharAt(data[IF_CURSOR_POS]);
            }
        }
    }

    public static void setInputNumeric(int slotIndex, int flag)
    {
        inputFields[slotIndex][IF_NUMERIC] = flag;
    }

    public static void setInputCapacity(int slotIndex, int size)
    {
        inputFields[slotIndex][IF_CAPACITY] = size;
    }

    public static String getInputText(int slotIndex)
    {
        return inputBuffers[slotIndex].toString();
    }

    // ===================================================================
    // Progress & drawing
    // ===================================================================

    public static int drawProgressBar()
    {
        // The frame is 80 percent of activeHeight wide and 4 percent of activeWidth tall, placed
        // 10 percent across and 90 percent down.
        int barWidth = GameCore.activeHeight() * 80 / 100;
        int barHeight = GameCore.activeWidth() * 4 / 100;
        int barX = GameCore.activeHeight() * 10 / 100;
        int barY = GameCore.activeWidth() * 90 / 100;
        Graphics g = GameCore.currentGraphics();
        g.setColor(8339207);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        int fillHeight = GameCore.activeWidth() * 2 / 100;
        int padY = barHeight - fillHeight;
        // The fill is inset so the total padding is even and at least 4, leaving the same gap on
        // both sides. Example: a bar height of 9 with a fill of 4 gives padding 5, which is odd,
        // so the fill grows to 5 and fillY is barY + 2. The same rule applies horizontally below.
        if(padY < 4) { fillHeight -= 4 - padY; padY = 4; } else if((padY & 1) != 0) { fillHeight++; padY--; }
        int fillY = barY + (padY >> 1);
        int fillMaxWidth = GameCore.activeHeight() * 78 / 100;
        int padX = barWidth - fillMaxWidth;
        if(padX < 4) { fillMaxWidth -= 4 - padX; padX = 4; } else if((padX & 1) != 0) { fillMaxWidth++; padX--; }
        int fillX = barX + (padX >> 1);
        // Uses the count from before this call's increment, so the first call draws no fill.
        int fillWidth = (progressSteps * 10 * fillMaxWidth) / 100;
        if(fillWidth > 0) { g.setColor(16756511); g.fillRect(fillX, fillY, fillWidth, fillHeight); }
        canvas.flushGraphics();
        progressSteps++;
        GameCore.flushOverlay();
        return progressSteps;
    }

    public static void drawBottomText(String s)
    {
        // Draws the banner with its top at half of viewHeight.
        drawBanner(s, -16776961, viewHeight >> 1);
    }

    public static void drawBanner(String label, int barColor, int centerY)
    {
        GameCore.currentGraphics().setColor(barColor);
        GameCore.currentGraphics().fillRect(0, centerY, activeHeight(), TextRenderer.getGlyphSize() + 4);
        TextRenderer.drawTextAligned(label, GameCore.currentGraphics(), activeHeight() >> 1, centerY + 2, 19, 2);
        canvas.flushGraphics();
        GameCore.flushOverlay();
    }

    // ===================================================================
    // Language queries
    // ===================================================================

    public static boolean isHardwareGraphics()
    {
        return !GameCore.useOffscreen();
    }

    public static int getLanguageCount()
    {
        // Counted once and cached. Because 0 means not counted, a build with no available language
        // is recounted on every call.
        if(languageCount == 0)
            for(int i = 0; i < 5; i++)
                if(isLanguageAvailable(i))
                    languageCount++;
        return languageCount;
    }

    // ===================================================================
    // Operator properties
    // ===================================================================

    public static boolean isLanguageAvailable(int idx)
    {
        // Without the language property, every language is allowed. With an operator community
        // property, only index 0 is allowed. Otherwise, index i is allowed when the property
        // contains its two-letter code anywhere, so "EN,FR" allows 0 and 1.
        String cfg = midlet.getAppProperty("UNITYLANGUAGE");
        if(cfg == null)
            return true;
        return midlet.getAppProperty("OPERATORCOMMUNITY") != null ?
                0 == idx :
                (idx == 0 ? cfg.indexOf("EN") != -1 :
                    idx == 1 ? cfg.indexOf("FR") != -1 :
                        idx == 2 ? cfg.indexOf("IT") != -1 :
                            idx == 3 ? cfg.indexOf("DE") != -1 :
                                idx != 4 ? false :
                                    cfg.indexOf("ES") != -1);
    }

    public static void readOperatorProperties()
    {
        // Nothing happens unless the deployment property exists. Integer.parseInt throws on a
        // value that is not numeric.
        String s = midlet.getAppProperty("UNITYDEPLOYED");
        if(s == null)
            return;
        // For a nonzero value, a matching operator code creates the community service, sets its
        // language and loads any saved user. Languages are then counted.
        deployed = Integer.parseInt(s);
        if(deployed != 0)
        {
            s = midlet.getAppProperty("OPERATORCOMMUNITY");
            if(s != null)
                for(int i = 0; i < 4; i++)
                    if(s.equals(OPERATOR_NAMES[i]))
                    {
                        operatorIndex = i;
                        break;
                    }
            if(operatorIndex != -1)
            {
                communityService = new CommunityService(midlet);
                applyLanguage();
                loadCommunityData();
            }
            getLanguageCount();
            return;
        }
    }

    public static boolean allowsCommunity()
    {
        // Without an operator, community features are allowed. With one, column 0 of its row
        // decides.
        return !hasOperator() ? true : operatorTable[operatorIndex][0] == 1;
    }

    public static boolean isRestricted()
    {
        return !allowsCommunity();
    }

    public static int getOperatorLimit()
    {
        return !hasOperator() ? 0 : operatorTable[operatorIndex][2];
    }

    public static int getOperatorCost()
    {
        return !hasOperator() ? 0 : operatorTable[operatorIndex][3];
    }

    public static boolean isOperatorFlagSet()
    {
        return !hasOperator() ? false : operatorTable[operatorIndex][5] == 1;
    }

    private static void applyLanguage()
    {
        if(hasOperator())
            CommunityService.setLanguage(midlet, languageCode());
    }

    // ===================================================================
    // Community service
    // ===================================================================

    public static boolean hasOperator()
    {
        return operatorIndex != -1;
    }

    public static boolean isCommunityFlagged()
    {
        return communityFlag;
    }

    public static void setCommunityFlag()
    {
        communityFlag = true;
    }

    private static void saveCommunityData()
    {
        // Record layout: a 4-byte big-endian communityStamp, then the data string's bytes in the
        // default encoding. loadCommunityData reverses this. communityData must not be null.
        byte[] content = new byte[communityData.getBytes().length + 4];
        writeInt(content, 0, communityStamp);
        System.arraycopy(communityData.getBytes(), 0, content, 4, communityData.getBytes().length);
        saveRecord(content, "communityData");
    }

    private static boolean loadCommunityData()
    {
        // A missing or unreadable record leaves communityData and communityStamp as they were and
        // returns false.
        byte[] data = loadRecord("communityData");
        if(data == null)
            return false;
        communityStamp = readInt(data, 0);
        communityData = new String(data, 4, data.length - 4);
        return true;
    }

    public static void requestCommunityData()
    {
        // A user saved earlier answers at once with state 2. Otherwise the service is asked, and
        // onUserKnown or onNoUser settles the state later.
        if(hasOperator())
        {
            if(communityData != null)
                communityState = 2;
            else
            {
                communityService.requestData(instance);
                communityState = 1;
            }
        }
    }

    public static int getCommunityState()
    {
        return communityState;
    }

    public static String getCommunityData()
    {
        return communityData;
    }

    public static int getOperatorId()
    {
        // Indexes operatorTable directly, so it needs hasOperator() to be true.
        return operatorTable[operatorIndex][1];
    }

    public static int getOperatorSlot()
    {
        return operatorTable[operatorIndex][4];
    }

    public static String getOperatorName()
    {
        // Column 1 is a string index, so the name comes from the loaded language table.
        return strings[getOperatorId()];
    }

    public static void sendCommunity(String data, String extra)
    {
        if(hasOperator())
        {
            // The data is stored before the reply arrives. onSignedIn saves it, and onSignInError
            // clears it again.
            communityData = data;
            communityService.sendData(data, extra, instance);
            writeState = 1;
        }
    }

    public static void queueData(String data)
    {
        if(hasOperator())
        {
            // The same request as sendCommunity, with no extra value.
            communityData = data;
            communityService.sendData(data, null, instance);
            writeState = 1;
        }
    }

    public static int getWriteState()
    {
        return writeState;
    }

    public static void fetchCatalog()
    {
        if(hasOperator())
        {
            communityService.fetchCatalog(instance);
            fetchState = 1;
        }
    }

    public static int getFetchState()
    {
        return fetchState;
    }

    public static int[] getCatalogIds()
    {
        return CommunityService.catalogIds;
    }

    public static String[] getCatalogNames()
    {
        return CommunityService.catalogNames;
    }

    public static int getCatalogCount()
    {
        return CommunityService.catalogCount;
    }

    public static void requestItem(int index)
    {
        if(hasOperator())
        {
            communityService.requestItem(index, instance);
            itemState = 1;
        }
    }

    public static int getItemState()
    {
        return itemState;
    }

    public static void requestSync()
    {
        if(hasOperator())
        {
            communityService.syncData(instance);
            syncState = 1;
        }
    }

    public static int getSyncState()
    {
        return syncState;
    }

    public static Vector getCatalogItems()
    {
        return catalogItems;
    }

    /** Returns the UNITYGAMECATALOGURL property from the JAD, trimmed. */
    public static String getCatalogUrl()
    {
        String s = midlet.getAppProperty("UNITYGAMECATALOGURL");
        if(s != null)
            s = s.trim();
        return s;
    }

    public static boolean hasPendingLink()
    {
        return pendingLinkUrl != null;
    }

    public static void resetAudioState()
    {
    }

    /** Resumes the current track after a pause, unless the sound is off. */
    public static void restartMusic()
    {
        if(currentMidi != -1 && getSaveByte(2) != 0)
            startMidi(currentMidi, true);
    }

    public static void openPlatformLink(int linkType)
    {
        // pendingLinkUrl holds the URL that FourWheelX3D.switchToNextScreen requests before the MIDlet
        // ends; hasPendingLink() then tells the menu to quit.
        if(linkType == 0)
            pendingLinkUrl = getCatalogUrl();
        if(linkType == 1)
        {
            // Set the URI the Sprint handset opens on exit
            StringBuffer sb = new StringBuffer();
            // StringBuffer.append of a null String appends the text "null", so both properties
            // must be present for a usable URI.
            sb.append(midlet.getAppProperty("PCS-Game-Lobby-URI"));
            sb.append(midlet.getAppProperty("PCS-Game-Main"));
            com.sprintpcs.util.System.setExitURI(sb.toString());
            pendingLinkUrl = sb.toString();
        }
    }

    public static void submitScore(int id)
    {
        if(hasOperator())
        {
            // The id is kept so onScoreSubmitted can store it as communityStamp once the service
            // confirms.
            catalogId = id;
            communityService.selectCatalog(id, instance);
            updateState = 1;
        }
    }

    public static int getUpdateState()
    {
        return updateState;
    }

    public static String getPlaceText()
    {
        return placeText;
    }

    public static int getCommunityStamp()
    {
        return communityStamp;
    }

    public static void resetMessageState()
    {
        messageDelay = 0;
        messageIndex = 255;
    }

    public static void updateMessage()
    {
        // messageDelay starts at 0 and only grows, so the text is drawn from the first call. Every
        // call also paces the frame.
        messageDelay += 50;
        if(messageDelay > 0)
            drawBottomText(strings[messageIndex]);
        throttleFrame();
    }

    // --- CommunityListener callbacks ---

    public void onScoreSubmitted(int place, String text)
    {
        // The confirmed id becomes the stamp saved with the user data. The place and text are kept
        // for getPlaceText.
        communityStamp = catalogId;
        updateState = 2;
        pendingCode = place;
        placeText = text;
        // The user record needs a user: after Skip, or a failed user request, there is none to keep.
        if(communityData != null)
            saveCommunityData();
    }

    public void onScoreFailed()
    {
        updateState = 3;
    }

    public void onHighscores()
    {
        // A reply without a ready catalog, ids or names counts as state 4 instead of success.
        if(CommunityService.catalogReady == 0 || CommunityService.catalogIds == null || CommunityService.catalogNames == null)
            fetchState = 4;
        else
            fetchState = 2;
    }

    public void onHighscoresFailed()
    {
        fetchState = 3;
    }

    public void onUserKnown(String name)
    {
        communityData = name;
        communityState = 2;
        saveCommunityData();
    }

    public void onNoUser(int code)
    {
        // Code -40 gives state 3. Any other code gives state 4 and also sets communityFlag.
        if(code == -40)
            communityState = 3;
        else
        {
            communityState = 4;
            communityFlag = true;
        }
    }

    public void setTitle(String s) {}

    public void setLevel(int value) {}

    public void onRanking()
    {
        itemState = 2;
    }

    public void onRankingFailed()
    {
        itemState = 3;
    }

    public void onNews(Vector news)
    {
        syncState = 2;
        catalogItems = news;
    }

    public void onNewsFailed()
    {
        syncState = 3;
    }

    public void onSignedIn()
    {
        writeState = 6;
        saveCommunityData();
    }

    public void onSignInError(int code)
    {
        // Codes -1000 to -1003 map to write states 2 to 5, and any other code maps to 7.
        switch(code)
        {
        case -1000:
            writeState = 2;
            break;
        case -1001:
            writeState = 3;
            break;
        case -1002:
            writeState = 4;
            break;
        case -1003:
            writeState = 5;
            break;
        default:
            writeState = 7;
            break;
        }
        // The unconfirmed user data is dropped in every error case, so requestCommunityData will
        // ask the service again.
        communityData = null;
    }

    public void onProgress(int step)
    {
        // Steps 1 to 3 choose strings 255 to 257 for updateMessage. Any other step leaves the
        // index as it is.
        switch(step)
        {
        case 1:
            messageIndex = 255;
            break;

        case 2:
            messageIndex = 256;
            break;

        case 3:
            messageIndex = 257;
            break;
        }
    }

    // ===================================================================
    // Asset cache system
    // ===================================================================

    public static void allocAssetTables()
    {
        models = new MeshModel[AssetPaths.MODEL_PATHS.length];
        textures = new TexturedAppearance[AssetPaths.LEVEL_MODEL_PATHS.length];
        images  = new Image[AssetPaths.IMAGE_PATHS.length];
    }

    public static MeshModel loadModelWithTexture(int modelId, TexturedAppearance tex)
    {
        // The appearance is set on the cached model, so every holder of that model sees the new
        // texture.
        MeshModel model = getModel(modelId);
        if(model != null)
        {
            model.setAppearance(tex);
        }
        return model;
    }

    /**
     * @param modelId  model index
     * @param texId0   texture index
     * @return         model with texture assigned
     */
    public static MeshModel loadModelTextured(int modelId, int texId0)
    {
        MeshModel model = getModel(modelId);
        if(model != null)
        {
            model.setAppearance(getTexture(texId0));
        }
        return model;
    }

    public static MeshModel getModel(int modelId)
    {
        // Ids outside the path table print an error and return null.
        if(modelId >= 0 && modelId < AssetPaths.MODEL_PATHS.length)
        {
            // Loaded on first request and cached. A failed load leaves the slot null, so the next
            // request tries again.
            if(models[modelId] == null)
            {
                try
                {
                    models[modelId] = new MeshModel(AssetPaths.MODEL_PATHS[modelId]);
                }
                catch(Exception _ex) {}
            }
            return models[modelId];
        }
        System.out.println("ERROR> Invalid modelID");
        return null;
    }

    public static void preloadModels()
    {
        // Skips slots with null paths, and ignores loading errors, which leaves those slots null.
        for(int i = 0; i < AssetPaths.MODEL_PATHS.length; i++)
            if(models[i] == null && AssetPaths.MODEL_PATHS[i] != null)
                try
                {
                    models[i] = new MeshModel(AssetPaths.MODEL_PATHS[i]);
                }
                catch(Exception _ex) {}
    }

    public static TexturedAppearance getTexture(int texId)
    {
        // LEVEL_MODEL_PATHS and LEVEL_FLAGS are read in parallel by texId, so each path index
        // needs a flag entry.
        if(texId >= 0 && texId < AssetPaths.LEVEL_MODEL_PATHS.length)
        {
            if(textures[texId] == null)
            {
                try { textures[texId] = new TexturedAppearance(AssetPaths.LEVEL_MODEL_PATHS[texId], AssetPaths.LEVEL_FLAGS[texId]); }
                catch(Exception e) { e.printStackTrace(); }
            }
            return textures[texId];
        }
        System.out.println("ERROR> Invalid textureID");
        return null;
    }

    public static void preloadTextures()
    {
        for(int i = 0; i < AssetPaths.LEVEL_MODEL_PATHS.length; i++)
            if(textures[i] == null && AssetPaths.LEVEL_MODEL_PATHS[i] != null)
            {
                try { textures[i] = new TexturedAppearance(AssetPaths.LEVEL_MODEL_PATHS[i], AssetPaths.LEVEL_FLAGS[i]); }
                catch(Exception e) { e.printStackTrace(); }
            }
    }

    public static Image getImage(int id)
    {
        // Same lazy cache as getModel, but load failures print a stack trace.
        if(id >= 0 && id < AssetPaths.IMAGE_PATHS.length)
        {
            if(images[id] == null)
            {
                try { images[id] = Image.createImage(AssetPaths.IMAGE_PATHS[id]); }
                catch(Exception e) { e.printStackTrace(); }
            }
            return images[id];
        }
        System.out.println("ERROR> Invalid imageID");
        return null;
    }

    public static void releaseImage(int texId)
    {
        if(texId < 0 || texId >= AssetPaths.IMAGE_PATHS.length)
            System.out.println("ERROR> Invalid imageID");
        // Dropping the cached reference and calling System.gc lets the image memory be reclaimed.
        // The next getImage reloads it from its path.
        if(images[texId] != null)
        {
            images[texId] = null;
            System.gc();
        }
    }

    public static void preloadImages()
    {
        for(int i = 0; i < AssetPaths.IMAGE_PATHS.length; i++)
            if(images[i] == null && AssetPaths.IMAGE_PATHS[i] != null)
                try { images[i] = Image.createImage(AssetPaths.IMAGE_PATHS[i]); }
                catch(Exception _ex) {}
    }

    // ===================================================================
    // Object Pool
    // ===================================================================

    private static Object acquirePooled(int poolType)
    {
        // Hands out the lowest free slot and sets its bit. When all ten are taken it returns null,
        // so acquire wrappers that call set on the result need a free slot.
        for(int slot = 0; slot < vectorPools[poolType].length; slot++)
        {
            int bit = 1 << slot;
            if((poolUsed[poolType] & bit) == 0)
            {
                poolUsed[poolType] |= bit;
                return vectorPools[poolType][slot];
            }
        }
        return null;
    }

    private static void releasePooled(Object obj, int poolType)
    {
        // Finds the slot by identity. An object that is not from this pool is ignored, and a
        // second release just clears an already clear bit.
        for(int slot = 0; slot < vectorPools[poolType].length; slot++)
            if(vectorPools[poolType][slot] == obj)
            {
                poolUsed[poolType] &= ~(1 << slot);
                return;
            }
    }

    /**
     * Index 0 holds Vec3, 1 holds Vec2 and 2 holds TransformNode. This must run before any acquire
     * call.
     */
    public static void initVectorPools()
    {
        vectorPools[1] = new Vec2[10];
        for(int i = 0; i < 10; i++)
            vectorPools[1][i] = new Vec2();
        vectorPools[0] = new Vec3[10];
        for(int i = 0; i < 10; i++)
            vectorPools[0][i] = new Vec3();
        vectorPools[2] = new TransformNode[10];
        for(int i = 0; i < 10; i++)
            vectorPools[2][i] = new TransformNode();
    }

    public static Vec2 acquireVec2(int x, int y)
    {
        // The pooled object is returned with its fields overwritten, and it must be passed back to
        // releaseVec2 to free the slot.
        Vec2 obj = (Vec2)acquirePooled(1);
        obj.set(x, y);
        return obj;
    }

    public static Vec2 acquireVec2Copy(Vec2 src)
    {
        Vec2 obj = (Vec2)acquirePooled(1);
        obj.set(src.x, src.y);
        return obj;
    }

    public static Vec2 acquireVec2Empty()
    {
        return (Vec2)acquirePooled(1);
    }

    public static void releaseVec2(Vec2 b)
    {
        releasePooled(b, 1);
    }

    public static Vec3 acquireVec3Copy(Vec3 src)
    {
        Vec3 obj = (Vec3)acquirePooled(0);
        obj.copyFrom(src);
        return obj;
    }

    public static Vec3 acquireVec3(int x, int y, int z)
    {
        Vec3 obj = (Vec3)acquirePooled(0);
        obj.setComponents(x, y, z);
        return obj;
    }

    public static Vec3 acquireVec3Empty()
    {
        return (Vec3)acquirePooled(0);
    }

    public static void releaseVec3(Vec3 b)
    {
        releasePooled(b, 0);
    }

    public static TransformNode acquireMatrix()
    {
        return (TransformNode)acquirePooled(2);
    }

    public static void releaseMatrix(TransformNode b)
    {
        releasePooled(b, 2);
    }

    // ===================================================================
    // Audio state
    // ===================================================================

    private static void createMidiPlayer(int idx)
    {
        String s = AssetPaths.MUSIC_PATHS[idx];
        // A request for a different track closes the last opened player and clears its slot first,
        // so at most one created player is kept.
        if(idx != openedMidi && openedMidi != -1)
        {
            closeMidi(openedMidi);
            players[openedMidi] = null;
        }
        if(players[idx] == null)
        {
            try
            {
                // realize reads the MIDI data ahead of start. A failure leaves the slot null, and
                // startMidi then skips playback.
                players[idx] = Manager.createPlayer(openResource(s), "audio/midi");
                openedMidi = idx;
                players[idx].realize();
            }
            catch(Exception _ex) {}
        }
    }

    public static void noopPlay(int index)
    {
    }

    public static void playMidi(int index)
    {
        startMidi(index, true);
    }

    public static void startMidi(int index, boolean loop)
    {
        if(midiPending)
        {
            midiPending = false;
            playMidi(4);
        }
        // Switching tracks stops the old one and deallocates it back to REALIZED before the new
        // one starts.
        if(index != currentMidi && currentMidi != -1)
        {
            pauseMidi(currentMidi);
            deallocateMidi(currentMidi);
        }
        currentMidi = index;
        // A player that was deallocated or stopped stays in its slot, so start is simply called on
        // it again.
        if(players[index] == null)
            createMidiPlayer(index);
        if(players[index] != null)
            try
            {
                players[index].start();
            }
            catch(Exception _ex) {}
    }

    public static void pauseMidi(int idx)
    {
        stopMidi(idx);
    }

    public static void stopMidi(int index)
    {
        // Only the current track can be stopped. Any other index returns at once.
        if(currentMidi != index)
            return;
        if(players[index] != null)
            try
            {
                // stop is called only while the track is playing.
                if(players[index].getState() == Player.STARTED)
                    players[index].stop();
            }
            catch(Exception _ex) {}
    }

    private static void deallocateMidi(int index)
    {
        if(players[index] != null)
            try
            {
                // PREFETCHED is the state after stop. Deallocate returns it to REALIZED and frees
                // its resources.
                if(players[index].getState() == Player.PREFETCHED)
                    players[index].deallocate();
            }
            catch(Exception _ex) {}
    }

    private static void closeMidi(int idx)
    {
        if(players[idx] != null)
            players[idx].close();
    }

    public static void stopAllPlayers()
    {
        // Stops every created player, whatever currentMidi is, and ignores errors. Players are
        // neither deallocated nor closed.
        for(int i = 0; i < players.length; i++)
            if(players[i] != null)
                try
                {
                    players[i].stop();
                }
                catch(Exception _ex) {}
    }
}
