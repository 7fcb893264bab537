/*
 * Starts the game on a fresh emulator and passes the language list and the sound question with
 * FIRE. It then waits for state 3 and checks each asset table against the game's own getters and
 * resource opener. Private tables are read by reflection: language files, HUD digits, level
 * descriptors, level rewards and the math tables. It ends by pressing through to the main menu and
 * stopping.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Midlet.FIRE;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Every resource the game names is there for its own loaders. */
@RunWith(Midlet.Fresh.class)
public class ResourcesTest {
    @Test
    public void everyNamedResourceLoads() throws Exception {
        Midlet m = Midlet.start();
        m.waitFor("language list", () -> m.menuIndex() == 8).press(FIRE);
        m.waitFor("sound question", () -> m.menuIndex() == 34).press(FIRE);
        // The images are checked while state is 3 because, as the wait label says, the splash
        // images are still held then.
        m.waitFor("splash pages (the splash images are still held)", () -> m.state() == 3);
        for (int i = 0; i < AssetPaths.IMAGE_PATHS.length; i++) { // fonts, icons, hud, splash pages, backgrounds
            assertNotNull(AssetPaths.IMAGE_PATHS[i], GameCore.getImage(i));
        }
        for (int i = 0; i < AssetPaths.MODEL_PATHS.length; i++) {
            // A null slot in the path table is allowed; each named slot i must give a model from
            // getModel with the same index.
            assertTrue(AssetPaths.MODEL_PATHS[i], AssetPaths.MODEL_PATHS[i] == null || GameCore.getModel(i) != null);
        }
        for (int i = 0; i < AssetPaths.LEVEL_MODEL_PATHS.length; i++) {
            // Slot i of the level model paths pairs with getTexture(i), not getModel.
            assertTrue(AssetPaths.LEVEL_MODEL_PATHS[i], AssetPaths.LEVEL_MODEL_PATHS[i] == null || GameCore.getTexture(i) != null);
        }
        for (String music : AssetPaths.MUSIC_PATHS) { // what the MIDI players are made from
            assertNotNull(music, GameCore.openResource(music));
        }
        for (String language : (String[]) Midlet.field(GameCore.class, "LANG_FILES")) {
            assertNotNull(language, GameCore.openResource(language));
        }
        for (Object digit : (Object[]) Midlet.field(HudOverlay.instance, "digits")) {
            assertNotNull("hud digit", digit);
        }
        // The count of 171 is fixed here, so it must change whenever menu.raw gains or loses
        // records.
        for (int i = 0; i < 171; i++) { // menu.raw: the menus, then every element record
            assertNotNull("menu.raw element " + i, m.menu().getElementAt(i));
        }
        for (Object level : (Object[]) Midlet.field(Level.class, "levels")) {
            assertNotNull("levels.desc", level);
        }
        assertNotNull("levels.desc rewards", Midlet.field(Level.class, "propDescriptors"));
        for (String table : new String[] {"acosTable", "sineTable", "sqrtTable"}) {
            // Array.getLength accepts any array type, so the test needs no knowledge of each
            // table's element type.
            assertTrue("math.raw " + table, java.lang.reflect.Array.getLength(Midlet.field(GameCore.class, table)) > 0);
        }
        m.press(FIRE, FIRE).waitFor("main menu", m::inMainMenu).stop();
    }
}
