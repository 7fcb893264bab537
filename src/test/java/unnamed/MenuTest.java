/*
 * Drives each main menu job through the emulator: quick races, a career win that opens the next
 * level, options saved and read back on a new run, a progress reset, the about and help pages, and
 * the more games link. open waits for a menu id and then briefly takes the canvas lock, so the
 * game tick that opened the menu has ended. race goes from the briefing (state 6) to racing (state
 * 2), and the field helpers read private fields of the canvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Midlet.DOWN;
import static unnamed.Midlet.FIRE;
import static unnamed.Midlet.SOFT1;
import static unnamed.Midlet.SOFT2;
import static unnamed.Midlet.UP;

import java.util.List;
import java.util.Vector;
import java.util.stream.IntStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.RecordStoreManager;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.util.MemoryRecordStoreManager;

/** The jobs reached from the main menu (rows: Quick race, Career, Options, Help, About, [More games], Exit). */
@RunWith(Midlet.Fresh.class)
public class MenuTest {
    static int focused(Midlet m) {
        return m.menu().getCurrentElement()[2] & 0xFF;
    }

    /** Waits for the menu, and for the game tick that opened it (ticks hold the canvas lock) to end. */
    static Midlet open(Midlet m, int menu) throws Exception {
        m.waitFor("menu " + menu, () -> m.menuIndex() == menu);
        // The empty synchronized block blocks until a tick holding the canvas lock finishes.
        synchronized (m.canvas()) {
            return m;
        }
    }

    /** From the briefing to the race. */
    static Midlet race(Midlet m) throws Exception {
        return m.waitFor("race briefing", () -> m.state() == 6).press(SOFT1).waitFor("race", () -> m.state() == 2);
    }

    static Level level(Midlet m) {
        return (Level) Midlet.field(m.canvas(), "currentLevel");
    }

    static int throttle(Midlet m) {
        return ((Car) Midlet.field(m.canvas(), "playerCar")).getActiveController().throttle;
    }

    @Test
    public void quickRaceTakesUnlockedLevelAndCar() throws Exception {
        Midlet m = Midlet.start().toMainMenu(false);
        // Three quick races are drawn; each must pick an offered level and an unlocked car.
        for (int draw = 0; draw < 3; draw++) {
            int id = Level.indexOf(level(race(m.press(FIRE))));
            // level 0 (row 47) is the only one open at first; 58, 69 and 81 are always offered
            assertTrue("level " + id, IntStream.of(47, 58, 69, 81).anyMatch(row -> m.menu().getElementAt(row)[8] == id));
            assertTrue("race mode", Level.gameMode instanceof RaceMode);
            int car = m.menu().getFocusIndex();
            assertTrue("car " + car + " unlocked", Level.isCarUnlocked(car));
            assertSame("player drives it", ((Car[]) Midlet.field(m.canvas(), "allCars"))[car], Midlet.field(m.canvas(), "playerCar"));
            // SOFT1 opens the pause menu (state 5), and UP, FIRE quits to the main menu.
            m.press(SOFT1).waitFor("pause menu", () -> m.state() == 5).press(UP, FIRE).waitFor("main menu", m::inMainMenu);
        }
        m.stop();
    }

    @Test
    public void careerWinOpensNextLevel() throws Exception {
        Midlet m = open(Midlet.start().toMainMenu(false).press(DOWN, FIRE), 18).press(FIRE);
        MenuScreen menu = open(m, 12).menu();
        assertEquals(47, focused(m));
        // Element field 6 is 0 for a dimmed, locked row and 1 for an open one.
        assertEquals("locked level dim", 0, menu.getElementAt(48)[6]);
        assertEquals("locked levels skipped", 47, focused(m.press(DOWN)));
        Level level = Level.getLevel(menu.getElementAt(47)[8]);
        open(m.press(FIRE), 11);
        assertTrue("level text", GameCore.strings[menu.getElementType(134)].contains(GameCore.strings[level.nameIndex]));
        open(m.press(FIRE), 22);
        int unlocked = 0;
        // Unlocked cars are listed first from row 161; the remaining rows up to 167 are dimmed.
        for (int i = 0; i < 7; i++) {
            if (Level.isCarUnlocked(i)) {
                assertEquals("unlocked car " + i, Car.layerIds[i], menu.getElementType(161 + unlocked++));
            }
        }
        for (int row = 161; row < 168; row++) {
            assertEquals("row " + row, row < 161 + unlocked ? 1 : 0, menu.getElementAt(row)[6]);
        }
        race(m.press(FIRE));
        assertSame(level, level(m));
        // Set once racing has started, so the race ends at once with the gold result.
        RaceMode.autoWin = true;
        m.waitFor("results", () -> m.menuIndex() == 19 && m.state() == 5).press(FIRE);
        open(m, 1).press(FIRE);
        open(m, 12);
        // After the win the next level row is focused and open.
        assertEquals("next level focused", 48, focused(m));
        assertEquals("and open", 1, menu.getElementAt(48)[6]);
        m.stop();
    }

    /** Toggles the four settings in Options; returns the record store. */
    public static RecordStoreManager toggleOptions() throws Exception {
        Midlet m = open(Midlet.start().toMainMenu(false).press(DOWN, DOWN, FIRE), 16);
        assertEquals("language row on outside a race", 1, m.menu().getElementAt(99)[6]);
        // Pairs of menu row and save byte; for example, row 100 toggles byte 2, the sound setting.
        for (int[] row : new int[][] {{100, 2}, {94, 0}, {96, 1}, {101, 3}}) { // row, save byte
            m.waitFor("row " + row[0], () -> focused(m) == row[0]);
            int before = GameCore.getSaveByte(row[1]);
            // Waits until the byte has changed and matches the stored options record.
            m.press(FIRE).waitFor("row " + row[0] + " toggled and saved", () -> GameCore.getSaveByte(row[1]) != before
                    && GameCore.getSaveByte(row[1]) == (GameCore.loadRecord("options")[row[1]] & 0xFF));
            m.press(DOWN);
        }
        m.stop();
        return m.rms;
    }

    @Test
    public void optionsAreKeptAndDriveTheCar() throws Throwable {
        // A new run on the record store that toggleOptions leaves.
        Midlet m = Midlet.start((RecordStoreManager) Midlet.isolated(MenuTest.class, "toggleOptions"));
        open(m, 34);
        assertEquals("sound on", 2, GameCore.getSaveByte(2));
        for (int i : new int[] {0, 1, 3}) {
            assertEquals("setting " + i + " off", 0, GameCore.getSaveByte(i));
        }
        race(m.press(FIRE).skipSplash().press(FIRE)).waitFor("start", () -> Level.gameMode.isRacing());
        // A second of racing, so auto accel would have raised the throttle if it were on.
        Thread.sleep(1000);
        assertEquals("auto accel off: no throttle", 0, throttle(m));
        // The pause menu (17) leads to Options (16), where the auto accel row is toggled; Restart
        // then applies it.
        open(m.press(SOFT1), 17).press(DOWN, DOWN, FIRE);
        open(m, 16).press(DOWN, FIRE).waitFor("auto accel on", () -> GameCore.getSaveByte(0) == 1);
        open(m.press(SOFT2), 17).press(UP, FIRE); // Restart
        m.waitFor("throttle without keys", () -> m.state() == 2 && throttle(m) > 0).stop();
    }

    @Test
    public void resetProgressRestoresLevels() throws Exception {
        Midlet m = Midlet.start().toMainMenu(false);
        Level.activateAll();
        Level.save();
        Level[] levels = (Level[]) Midlet.field(Level.class, "levels");
        open(m.press(DOWN, DOWN, FIRE), 16).press(UP, FIRE);
        open(m, 10);
        // The reset confirmation focuses No (12) first.
        assertEquals("No first", 12, focused(m));
        open(m.press(DOWN, FIRE), 16);
        byte[] saved = GameCore.loadRecord("Buggy3D.sav");
        for (int i = 0; i < levels.length; i++) {
            assertEquals("level " + i, levels[i].defaultState, levels[i].state);
            // Each level's state byte is saved at 4 + 6 * i; for example, level 2 sits at byte 16.
            assertEquals("level " + i + " saved", levels[i].defaultState, saved[4 + 6 * i]);
        }
        m.stop();
    }

    @Test
    public void aboutAndHelpPages() throws Exception {
        // These jad values must appear in the about text.
        Midlet m = Midlet.start(new MemoryRecordStoreManager(), "MIDlet-Name: Dune Run", "MIDlet-Vendor: Test Works", "MIDlet-Version: 4.5.6");
        open(m.toMainMenu(false).press(DOWN, DOWN, DOWN, DOWN, FIRE), 0);
        String about = GameCore.strings[m.menu().getElementType(0)];
        assertTrue(about, about.contains("Dune Run") && about.contains("Test Works") && about.contains("4.5.6"));
        open(m.press(SOFT2), 9).waitFor("main menu", m::inMainMenu).press(DOWN, DOWN, DOWN, FIRE);
        open(m, 6).press(FIRE);
        open(m, 7).press(DOWN);
        // Each key press moves scrollPos by one row.
        m.waitFor("scrolled down", () -> (Integer) Midlet.field(m.menu(), "scrollPos") == 1).press(UP);
        m.waitFor("scrolled up", () -> (Integer) Midlet.field(m.menu(), "scrollPos") == 0).stop();
    }

    @Test
    public void moreGamesOpensCatalogAndEnds() throws Exception {
        List<String> shown = new Vector<String>();
        // Collects the text of every message the emulator shows.
        MessageListener listener = (level, title, text, e) -> shown.add(text); // the headless platform request shows the URL
        Message.addListener(listener);
        try {
            String url = "http://games.example.com/more";
            Midlet m = Midlet.start(new MemoryRecordStoreManager(), "UNITYGAMECATALOGURL: " + url).toMainMenu(false);
            m.press(DOWN, DOWN, DOWN, DOWN, DOWN).waitFor("More games row", () -> focused(m) == 42);
            open(m.press(FIRE), 21);
            assertEquals("No first", 12, focused(m));
            // Yes ends the MIDlet; the platform request then shows as a message ending in the
            // catalog address.
            m.press(DOWN, FIRE).waitFor("the MIDlet to end", m::destroyed);
            m.waitFor("platform request", () -> shown.stream().anyMatch(s -> s.endsWith(url))).stop();
        } finally {
            ((List<?>) Midlet.field(Message.class, "listeners")).remove(listener);
        }
    }
}
