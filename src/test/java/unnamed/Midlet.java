package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import javax.microedition.media.Player;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The MIDlet run in this JVM by MicroEmulator, headless, on its 240x320 device. With
 * {@code @RunWith(Midlet.Fresh.class)} each test method runs in a class loader of its own with the
 * game, so the game's statics start fresh as on a phone, and the test reads them directly.
 */
public class Midlet {
    /**
     * Negative game-key codes of the emulated device; digits and '*' are pressed as their
     * characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    public FourWheelX3D midlet;
    public RecordStoreManager rms;

    /** Starts the MIDlet with an empty record store, as on its first run. */
    public static Midlet start() throws Exception {
        return start(new MemoryRecordStoreManager());
    }

    /** Starts the MIDlet on a record store, e.g. the one an earlier run left behind, and extra .jad lines ("Key: value"). */
    public static Midlet start(RecordStoreManager rms, String... jad) throws Exception {
        // The emulator is created once per JVM through Headless's private field; later starts
        // reuse it.
        if (MIDletBridge.getMicroEmulator() == null) {
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            ((Common) f.get(new Headless())).initParams(new ArrayList<String>(Arrays.asList("--device",
                    "org/microemu/device/large/device.xml")), new DeviceEntry("", null, "", true), J2SEDevice.class);
        }
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        emulator.setRecordStoreManager(rms);
        // Attributes are cleared on every start, so one test's jad lines never reach the next.
        // Each line is split at its first colon and trimmed, so "MIDlet-Version: 4.5.6" gives the
        // key "MIDlet-Version" and the value "4.5.6". A line without a colon throws.
        Attributes props = ((Manifest) field(emulator, "jad")).getMainAttributes();
        props.clear();
        for (String line : jad) {
            props.putValue(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
        }
        // Resources are then read through the game's own class loader, the per-test one under
        // Fresh.
        MIDletResourceLoader.classLoader = FourWheelX3D.class.getClassLoader();
        Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        m.setAccessible(true);
        // The private startMidlet is called with no MIDletAccess, as the emulator's launcher is
        // bypassed.
        m.invoke(emulator, FourWheelX3D.class, null);
        Midlet h = new Midlet();
        h.midlet = FourWheelX3D.instance;
        h.rms = rms;
        return h;
    }

    public RaceCanvas canvas() {
        return (RaceCanvas) GameCore.canvas;
    }

    public MenuScreen menu() {
        return canvas() == null ? null : (MenuScreen) field(canvas(), "menu");
    }

    /** The menu shown, or -1 before there is one. */
    public int menuIndex() {
        return menu() == null ? -1 : menu().getMenuIndex();
    }

    /** RaceCanvas.screenState: 0 start-up, 3 splash pages, 5 menu, 6 race briefing, 2 race. */
    public int state() {
        return canvas() == null ? -1 : (Integer) field(canvas(), "screenState");
    }

    /** Presses and releases MIDP key codes, each held long enough for a 50 ms game tick. */
    public Midlet press(int... keys) throws InterruptedException {
        for (int key : keys) {
            canvas().keyPressed(key);
            // Both pauses exceed two 50 ms ticks, so press and release each fall in a tick of
            // their own.
            Thread.sleep(120);
            canvas().keyReleased(key);
            Thread.sleep(120);
        }
        return this;
    }

    /** Waits up to 30 s for the condition, else fails naming it. */
    public Midlet waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one that turns true at the last poll
        // passes. Exceptions it throws propagate.
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (menu " + menuIndex() + ", state " + state() + ")");
            }
        }
        return this;
    }

    /** The main menu, taking keys (its slide-in has ended). */
    public boolean inMainMenu() {
        return menuIndex() == 9 && state() == 5 && menu().isScrollFinished();
    }

    /** A first run up to the main menu: English, sound on or off, splash pages skipped. */
    public Midlet toMainMenu(boolean sound) throws Exception {
        waitFor("language list", () -> menuIndex() == 8).press(FIRE);
        waitFor("sound question", () -> menuIndex() == 34).press(sound ? new int[] {DOWN, FIRE} : new int[] {FIRE});
        return skipSplash();
    }

    /** Skips the two splash pages (shown after the sound question) and waits for the main menu. */
    public Midlet skipSplash() throws Exception {
        return waitFor("splash pages", () -> state() == 3).press(FIRE, FIRE).waitFor("main menu", this::inMainMenu);
    }

    /** The MIDP life-cycle calls, as the emulator makes them. */
    public MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** True once the MIDlet has called notifyDestroyed (the emulator then runs its launcher). */
    public boolean destroyed() {
        // Identity check: any other current MIDlet, including none, counts as ended.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** True once the game has opened the resource (through the class loader below). */
    public boolean opened(String resource) {
        // Only classes defined by loader() have the "opened" list; elsewhere field() fails with an
        // AssertionError.
        return ((List<?>) field(FourWheelX3D.class.getClassLoader(), "opened")).contains(resource);
    }

    /** Puts a recording player in each of the game's player slots (headless there is no MIDI output). */
    public List<String> recordPlayers() {
        final List<String> calls = new Vector<String>();
        Player p = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (o, m, a) -> {
            calls.add(m.getName());
            // Only calls returning int get a value (STARTED); all others return null.
            return m.getReturnType() == int.class ? Player.STARTED : null;
        });
        Arrays.fill((Player[]) field(GameCore.class, "players"), p);
        return calls;
    }

    /** Ends the game loop (the MIDlet then ends itself) and waits for the game thread to finish. */
    public void stop() throws Exception {
        final Field running = RaceCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        waitFor("the game thread to end", () -> {
            running.set(canvas(), false); // again and again: run() sets it once start-up is done
            // The game clears gameThread when its loop ends.
            return field(canvas(), "gameThread") == null;
        });
    }

    /** A private field of an object or class of the game. */
    public static Object field(Object owner, String name) {
        try {
            // A Class owner reads a static field. Only fields declared on that exact class are
            // found, not inherited ones.
            Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a static method of a test class in a class loader of its own, e.g. an earlier run. */
    public static Object isolated(Class<?> c, String method) throws Throwable {
        return call(loader().loadClass(c.getName()).getMethod(method), null);
    }

    private static Object call(Method m, Object target) throws Throwable {
        try {
            return m.invoke(target);
        } catch (InvocationTargetException e) {
            // The cause is rethrown, so assertion failures in the called method surface as
            // themselves.
            throw e.getCause();
        }
    }

    /**
     * MicroEmulator's MIDlet class loader over the game, instrumenting its classes as the emulator
     * does; it also defines the tests, as compiled (its class reader knows no lambdas), and records
     * the resources opened. Other classes come from the system class loader.
     */
    private static ClassLoader loader() throws Exception {
        final ClassLoader parent = ClassLoader.getSystemClassLoader();
        // The directory holding the compiled tests, as the system class loader sees it.
        final File tests = new File(parent.loadClass(Midlet.class.getName()).getProtectionDomain().getCodeSource().getLocation().toURI());
        MIDletClassLoader loader = new MIDletClassLoader(parent) {
            final List<String> opened = new Vector<String>();

            @Override
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                String file = name.replace('.', '/') + ".class";
                try {
                    // Checked first because defining the same class twice in one loader throws
                    // LinkageError.
                    if (findLoadedClass(name) != null) {
                        return findLoadedClass(name);
                    } else if (new File(tests, file).isFile()) {
                        byte[] b = Files.readAllBytes(new File(tests, file).toPath());
                        return defineClass(name, b, 0, b.length);
                    }
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                // Game classes found on this loader's URL are defined here unless the emulator
                // reserves them for the parent; everything else comes from the system loader.
                return findResource(file) != null && !classLoadByParent(name) ? findClass(name) : parent.loadClass(name);
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                // Every name is recorded, including resources that do not exist.
                opened.add(name);
                return super.getResourceAsStream(name);
            }
        };
        // The game's code location is added, so its classes and resources load through this
        // loader.
        loader.addURL(parent.loadClass(FourWheelX3D.class.getName()).getProtectionDomain().getCodeSource().getLocation());
        return loader;
    }

    /** Runs each test method in a class loader of its own (so no @Before/@After). */
    public static class Fresh extends BlockJUnit4ClassRunner {
        public Fresh(Class<?> c) throws InitializationError {
            super(c);
        }

        @Override
        protected Object createTest() throws Exception {
            // A new loader per call, so each test method gets fresh game statics.
            return loader().loadClass(getTestClass().getName()).getConstructor().newInstance();
        }

        @Override
        protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    // The method is looked up again on the instance's own class, because the
                    // FrameworkMethod belongs to the system loader's copy and cannot be invoked on
                    // an object from another loader.
                    call(test.getClass().getMethod(method.getName()), test);
                }
            };
        }
    }
}
