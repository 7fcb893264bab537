/*
 * Tests that walk from the main menu into a race by menu indices, then work the in-race menus and
 * the '#'-led number codes by key presses. Each test runs in a class loader of its own through
 * Midlet.Fresh. Each step waits on the menu index or screen state that the game thread sets,
 * because a press only takes effect on a later tick. The helpers open, focused and race come from
 * MenuTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MenuTest.focused;
import static unnamed.MenuTest.open;
import static unnamed.MenuTest.race;
import static unnamed.Midlet.DOWN;
import static unnamed.Midlet.FIRE;
import static unnamed.Midlet.SOFT1;
import static unnamed.Midlet.SOFT2;
import static unnamed.Midlet.UP;

import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The menus inside a race, and the key sequences typed in one. */
@RunWith(Midlet.Fresh.class)
public class RaceMenuTest {
    /**
     * Reads the private clock of whichever mode is current; if that mode lacks the field,
     * Midlet.field fails with an AssertionError.
     */
    static int raceTime() {
        return (Integer) Midlet.field(Level.gameMode, "raceTime");
    }

    @Test
    public void pauseAndMissionMenus() throws Exception {
        Midlet m = Midlet.start().toMainMenu(false);
        Level.activateAll(); // so that a level other than the first of a cup can be raced
        // Each open waits for its menu index before the next keys are pressed, and the second
        // entry is picked in both menu 18 and menu 13.
        open(m.press(DOWN, FIRE), 18).press(DOWN, FIRE);
        open(m, 13).press(DOWN, FIRE);
        open(m, 11).press(FIRE);
        race(open(m, 22).press(FIRE));

        // SOFT2 in a race shows the mission info (menu 11) as a menu screen, and SOFT2 again
        // returns to state 2.
        m.press(SOFT2).waitFor("mission info", () -> m.menuIndex() == 11 && m.state() == 5);
        m.press(SOFT2).waitFor("back in the race", () -> m.state() == 2);

        // The clock must have moved before the pause, so that after Restart a clock of 0 proves
        // the race really restarted.
        m.waitFor("race clock", () -> raceTime() > 0).press(SOFT1).waitFor("pause menu", () -> m.menuIndex() == 17 && m.state() == 5);
        assertEquals("Resume first", 107, focused(m));
        m.press(FIRE).waitFor("resumed", () -> m.state() == 2);

        m.press(SOFT1).waitFor("pause menu", () -> m.state() == 5).press(DOWN, FIRE); // Restart
        m.waitFor("restarted race", () -> m.state() == 2 && raceTime() == 0);

        m.press(SOFT1).waitFor("pause menu", () -> m.state() == 5).press(DOWN, DOWN, FIRE);
        // The third pause entry opens the options menu, which is checked for no language entry
        // before SOFT2 leaves it.
        assertEquals("no language in a race", 0, open(m, 16).menu().getElementAt(99)[6]);
        open(m.press(SOFT2), 17).press(DOWN, FIRE); // Level select
        open(m, 13);
        // Level select focuses the level being raced, not the first one.
        assertEquals("raced level focused", 59, focused(m));

        open(m.press(FIRE), 11).press(FIRE);
        // In the same level raced again, UP from the first pause entry reaches Main menu.
        race(open(m, 22).press(FIRE)).press(SOFT1).waitFor("pause menu", () -> m.state() == 5).press(UP, FIRE); // Main menu
        m.waitFor("main menu", m::inMainMenu);
        // Leaving for the main menu starts the intro race behind it.
        assertTrue("intro behind it", Level.gameMode instanceof IntroMode && (Boolean) Midlet.field(m.canvas(), "inIntro"));
        m.stop();
    }

    @Test
    public void cheatCodes() throws Exception {
        // FIRE on the first main-menu entry enters a race directly.
        Midlet m = race(Midlet.start().toMainMenu(false).press(FIRE));
        Level[] levels = (Level[]) Midlet.field(Level.class, "levels");
        Object[][] codes = {
            {"2002", "All vehicles", (Callable<Boolean>) () -> Level.isCarUnlocked(0) && Level.isCarUnlocked(6)},
            {"2001", "All levels", (Callable<Boolean>) () -> Arrays.stream(levels).allMatch(l -> l.state == 1)},
            {"1999", "All gold", (Callable<Boolean>) () -> Arrays.stream(levels).allMatch(l -> l.getMedal() == 0)},
            {"2006", "Unlimited nitro on", (Callable<Boolean>) () -> TurboState.unlimited},
            {"2005", "FPS Counter", (Callable<Boolean>) () -> GameCore.showFps},
            {"2007", "Show pos on", (Callable<Boolean>) () -> (Boolean) Midlet.field(m.canvas(), "showPos")},
            {"6077", "Win race", (Callable<Boolean>) () -> !Level.gameMode.isRacing()},
            {"2004", "Auto Win on", (Callable<Boolean>) () -> RaceMode.autoWin},
        };
        for (Object[] code : codes) {
            Callable<Boolean> done = (Callable<Boolean>) code[2];
            // Each effect must be off before its code is typed, so the wait below proves this code
            // switched it on. Win race ends the race, so only Auto Win is typed after it.
            assertFalse(code[0] + " not yet", done.call());
            type(m, (String) code[0]);
            m.waitFor("#" + code[0], () -> code[1].equals(Midlet.field(GameCore.class, "message")) && done.call());
        }
        // Typed where no race runs (the results), Win race shows its banner once.
        type(m.waitFor("results", () -> m.menuIndex() == 19), "6077");
        m.waitFor("Win race shown", () -> "Win race".equals(Midlet.field(GameCore.class, "message")));
        // messageTimer reaching 0 or below means the banner is gone.
        m.waitFor("and gone", () -> (Integer) Midlet.field(GameCore.class, "messageTimer") <= 0);
        m.stop();
    }

    /**
     * Key 35 is the MIDP pound key, and each digit character is its own MIDP key code; for example
     * '2' is 50, KEY_NUM2.
     */
    static void type(Midlet m, String code) throws InterruptedException {
        m.press(35);
        for (char c : code.toCharArray()) {
            m.press(c);
        }
    }
}
