/*
 * Drives the start-up paths through the emulator. firstRun chooses the second language and answers
 * DOWN, FIRE at the sound question, then checks bytes 4 and 2 of the options record. It returns
 * the record store, which the later-run test starts from so the stored options skip the language
 * list. The other two tests cover pause and resume, checked through recorded music player calls,
 * and the exit item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Midlet.DOWN;
import static unnamed.Midlet.FIRE;
import static unnamed.Midlet.SOFT1;
import static unnamed.Midlet.UP;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.RecordStoreManager;

/** Start-up: first run, later run, suspend and resume, exit. */
@RunWith(Midlet.Fresh.class)
public class StartUpTest {
    /** A first run choosing French and sound on; returns the record store it leaves. */
    public static RecordStoreManager firstRun() throws Exception {
        Midlet m = Midlet.start();
        // DOWN moves to the second entry, so languageIdx must be 1.
        m.waitFor("language list", () -> m.menuIndex() == 8).press(DOWN, FIRE);
        m.waitFor("sound question", () -> m.menuIndex() == 34);
        assertEquals("French chosen", 1, GameCore.languageIdx);
        assertTrue("French text read", m.opened("french.raw"));
        // Byte 4 of the options record holds the language index, saved before the sound question
        // appears.
        assertEquals("language saved with the options", 1, GameCore.loadRecord("options")[4]);
        // DOWN, FIRE answers the sound question with its second choice, which the next lines check
        // as sound on.
        m.press(DOWN, FIRE).skipSplash();
        assertTrue("sound on", GameCore.getSaveByte(2) != 0);
        assertTrue("sound saved", GameCore.loadRecord("options")[2] != 0);
        assertTrue("intro mode", Level.gameMode instanceof IntroMode);
        assertTrue("intro level running behind the menu", (Boolean) Midlet.field(m.canvas(), "inIntro"));
        m.stop();
        return m.rms;
    }

    @Test
    public void firstRunAsksLanguageThenSound() throws Exception {
        firstRun();
    }

    @Test
    public void laterRunSkipsLanguageList() throws Throwable {
        Midlet m = Midlet.start((RecordStoreManager) Midlet.isolated(StartUpTest.class, "firstRun"));
        // Waiting for either menu lets a wrongly shown language list fail the assertion below
        // instead of timing out.
        m.waitFor("first menu", () -> m.menuIndex() == 8 || m.menuIndex() == 34);
        assertEquals("language list skipped", 34, m.menuIndex());
        assertEquals("stored language", 1, GameCore.languageIdx);
        assertTrue("French text read", m.opened("french.raw"));
        assertTrue("stored sound option", GameCore.getSaveByte(2) != 0);
        m.press(FIRE).skipSplash().stop();
    }

    @Test
    public void pauseAppPausesRaceAndMusic() throws Exception {
        Midlet m = Midlet.start().toMainMenu(true);
        m.press(FIRE).waitFor("race briefing", () -> m.state() == 6).press(SOFT1);
        m.waitFor("race music (after the countdown)", () -> m.state() == 2 && (Integer) Midlet.field(GameCore.class, "currentMidi") == 3);
        // The recorded call list keeps growing, so it is cleared after the pause check to isolate
        // the resume calls.
        List<String> calls = m.recordPlayers();
        m.access().pauseApp();
        assertEquals("pause menu", 17, m.menuIndex());
        assertEquals(5, m.state());
        // Pausing must stop the players without restarting them.
        assertTrue("music stopped", calls.contains("stop") && !calls.contains("start"));
        calls.clear();
        m.access().startApp();
        assertTrue("music restarted", calls.contains("start"));
        m.stop();
    }

    @Test
    public void exitItemEndsMidlet() throws Exception {
        Midlet m = Midlet.start().toMainMenu(false).press(UP);
        // UP from the first item wraps to the last; element field 2 equal to 9 marks the exit
        // item.
        m.waitFor("exit item (the last, reached by wrapping)", () -> m.menu().getCurrentElement()[2] == 9);
        m.press(FIRE).waitFor("the MIDlet to end", m::destroyed).stop();
    }
}
