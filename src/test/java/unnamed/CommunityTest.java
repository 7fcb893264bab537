/*
 * Drives the game through an emulator from first run to the community screens. start rewrites the
 * operator line of the jad lines, and small helpers wait on menu ids, read the focused item and
 * press keys. The tests cover the account form's refusals, the welcome back for a stored user, a
 * score submitted after a career win, the highscore, news and range screens, a score submitted
 * without a user, and the progress texts shown during a request. Most tests build on signIn;
 * knownUserIsWelcomedBack instead starts from the record store that signedInRun leaves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Midlet.DOWN;
import static unnamed.Midlet.FIRE;
import static unnamed.Midlet.SOFT1;
import static unnamed.Midlet.SOFT2;
import static unnamed.Midlet.UP;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

/** The operator build (operator.jad.extra) with the CommunityService stand-in: sign-in, welcome back, community menu. */
@RunWith(Midlet.Fresh.class)
public class CommunityTest {
    /** Starts with the .jad lines of operator.jad.extra, the operator changed to the one given. */
    static Midlet start(RecordStoreManager rms, String operator) throws Exception {
        List<String> jad = Files.readAllLines(Paths.get("operator.jad.extra"));
        // Only lines starting with the OPERATORCOMMUNITY key change; every other jad line is kept.
        jad.replaceAll(line -> line.startsWith("OPERATORCOMMUNITY:") ? "OPERATORCOMMUNITY: " + operator : line);
        return Midlet.start(rms, jad.toArray(new String[0]));
    }

    /** Waits for the menu to show and take keys. */
    static Midlet at(Midlet m, int menu) throws Exception {
        // The wait also requires that the menu cannot scroll any further, and for menu 9 that the
        // main menu is active.
        return m.waitFor("menu " + menu, () -> m.menuIndex() == menu && !m.menu().canScrollMore() && (menu != 9 || m.inMainMenu()));
    }

    /** The focused item's id and text, and the menu's title. */
    static int item(Midlet m) {
        // The item id is the low byte of element field 2.
        return m.menu().getCurrentElement()[2] & 255;
    }

    static String text(Midlet m) {
        return BaseScreen.getTypeName(m.menu().getCurrentElement());
    }

    static String title(Midlet m) {
        return BaseScreen.getSlotName(m.menu().getCurrentMenu());
    }

    /** Moves down to the item and selects it. */
    static Midlet choose(Midlet m, int item) throws Exception {
        // At most 12 DOWN presses, so an unreachable item fails the assertion instead of looping.
        for (int i = 0; i < 12 && item(m) != item; i++) {
            m.press(DOWN);
        }
        assertEquals("item reached", item, item(m));
        return m.press(FIRE);
    }

    /** A first run up to the account form (menu 30) of a new user. */
    static Midlet toAccountForm(String operator, String invitation) throws Exception {
        Midlet m = start(new MemoryRecordStoreManager(), operator);
        // The first-run order is menu 8 (language), 34 (sound), 27 (invitation) and 30 (account
        // form).
        m.waitFor("language list", () -> m.menuIndex() == 8).press(FIRE);
        m.waitFor("sound question", () -> m.menuIndex() == 34).press(FIRE);
        at(m, 27);
        assertEquals("new user invited", invitation, text(m));
        m.press(FIRE);
        return at(m, 30);
    }

    /** Selects the focused field (sending the form) and checks the error dialog; its OK brings the form back. */
    static void refused(Midlet m, String error) throws Exception {
        // Pressing FIRE on the focused field sends the form; menu 31 is the error dialog.
        m.press(FIRE);
        at(m, 31);
        assertEquals(error, text(m));
        m.press(FIRE);
        at(m, 30);
    }

    /** A new user: an empty name is refused, then "Kim" typed by multi-tap registers; returns the record store. */
    public static Midlet signIn() throws Exception {
        Midlet m = toAccountForm("SPR", "Join the Sprint community to post your scores.");
        refused(m, "Invalid name.");
        // 5 5 = K, 4 = G, * = lower case (also the pending G), 4 4 = i, 6 = m
        m.press('5', '5', '4', '*', '4', '4', '6');
        assertEquals("typed name", "Kim", GameCore.getInputText(m.menu().getCurrentElement()[8]));
        // Sending the form registers the user, and the splash is skipped before the stored name is
        // checked.
        m.press(FIRE).skipSplash();
        assertEquals("user kept", "Kim", GameCore.getCommunityData());
        return m;
    }

    public static RecordStoreManager signedInRun() throws Exception {
        Midlet m = signIn();
        m.stop();
        return m.rms;
    }

    @Test
    public void newUserRegistersOnAccountForm() throws Exception {
        signedInRun();
    }

    @Test
    public void pinFormRefusesShortPinAndKeepsName() throws Exception {
        Midlet m = toAccountForm("CNG", "Join the Cingular community to post your scores.");
        m.press('5', '5', '4', '*', '4', '4', '6', DOWN, '1', '2');
        refused(m, "Wrong password.");
        assertEquals("name kept", "Kim", GameCore.getInputText(0));
        assertEquals("PIN kept", "12", GameCore.getInputText(1));
        m.press(DOWN, '3', '4', FIRE).skipSplash();
        assertEquals("user kept", "Kim", GameCore.getCommunityData());
        m.stop();
    }

    @Test
    public void knownUserIsWelcomedBack() throws Throwable {
        // Starts from the record store that signedInRun leaves, run through Midlet.isolated, so a
        // user is already stored.
        Midlet m = start((RecordStoreManager) Midlet.isolated(CommunityTest.class, "signedInRun"), "SPR");
        m.waitFor("sound question", () -> m.menuIndex() == 34).press(FIRE);
        at(m, 27);
        assertEquals("Welcome back", title(m));
        assertEquals("Signed in as Kim.", text(m));
        m.press(FIRE).skipSplash().stop();
    }

    @Test
    public void communityMenuShowsSubmittedScore() throws Exception {
        Midlet m = signIn();
        m.press(UP, UP);
        choose(at(m, 9), 39);
        choose(at(m, 23), 90);
        at(m, 31);
        assertEquals("before any submit", "No scores yet.", text(m));
        // FIRE closes the dialog and SOFT2 backs out to the main menu.
        m.press(FIRE, SOFT2);
        // a career level won, then its unlock message confirmed: the total score is submitted
        winCareerRace(m);
        at(m, 31);
        int score = Level.getDifficultyScore();
        assertTrue("career score", score > 0);
        assertEquals("Score: " + score, title(m));
        assertEquals("Place 1 of 1", text(m));
        m.press(FIRE, SOFT2, SOFT2);
        choose(at(m, 9), 39);
        choose(at(m, 23), 90);
        at(m, 28);
        String top = text(m);
        // A row is the rank, the name, a literal backslash-t, and the score.
        assertTrue(top, top.startsWith("1. Kim\\t") && top.endsWith(" " + score));
        assertEquals("one row", 2, m.menu().getElementType(33));
        assertEquals("own rank", "Your rank: 1", GameCore.strings[m.menu().getElementType(37)]);
        m.press(SOFT2);
        choose(at(m, 23), 92);
        at(m, 31);
        assertEquals("News:\n\nKim: " + score, text(m));
        m.press(SOFT2);
        choose(at(m, 23), 140);
        // UP then FIRE picks an entry in the range list (menu 29).
        at(m, 29).press(UP, FIRE);
        at(m, 31);
        assertEquals("Your place in Range 9", text(m));
        m.press(FIRE);
        at(m, 23).stop();
    }

    /** From the main menu: the first career race won, its results and unlock message confirmed. */
    static void winCareerRace(Midlet m) throws Exception {
        choose(at(m, 9), 40);
        at(m, 18).press(FIRE);
        at(m, 12).press(FIRE);
        at(m, 11).press(FIRE);
        at(m, 22).press(FIRE).waitFor("race briefing", () -> m.state() == 6).press(SOFT1);
        // The cheat is set after the briefing is dismissed, so the race ends on its first racing
        // tick with the gold result.
        RaceMode.autoWin = true;
        at(m, 19).press(FIRE);
        at(m, 1).press(FIRE);
    }

    @Test
    public void skippedSignInSubmitsScoreWithoutUser() throws Exception {
        // Exceptions from any thread are collected here, and the handler is cleared before the
        // final check.
        List<Throwable> thrown = new Vector<Throwable>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        Midlet m = toAccountForm("SPR", "Join the Sprint community to post your scores.");
        // DOWN then FIRE skips sign-in, so no user is stored.
        m.press(DOWN, FIRE).skipSplash();
        winCareerRace(m);
        at(m, 32);
        assertEquals("Submit your score?", title(m));
        m.press(FIRE);
        at(m, 31);
        assertEquals("Score: " + Level.getDifficultyScore(), title(m));
        assertEquals("Place 1 of 1", text(m));
        assertEquals("no user", null, GameCore.getCommunityData());
        m.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("no exception", "[]", thrown.toString());
    }

    @Test
    public void pendingRequestShowsProgressTexts() throws Exception {
        Midlet m = signIn();
        m.press(UP, UP);
        choose(at(m, 9), 39);
        at(m, 23);
        List<String> shown = new Vector<String>();
        // The key stays down while the request runs. Each poll of the wait samples the shown
        // message, and all three progress texts must appear, with nothing else.
        m.canvas().keyPressed(FIRE);
        m.waitFor("highscores request", () -> GameCore.getFetchState() == 1);
        m.waitFor("its answer", () -> {
            shown.add(GameCore.strings[(Integer) Midlet.field(GameCore.class, "messageIndex")]);
            return GameCore.getFetchState() != 1;
        });
        m.canvas().keyReleased(FIRE);
        List<String> progress = Arrays.asList("Please wait...", "Sending...", "Receiving...");
        assertTrue(shown.toString(), progress.containsAll(shown) && shown.containsAll(progress));
        at(m, 31).stop();
    }
}
