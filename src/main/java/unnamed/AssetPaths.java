/*
 * Static tables of asset resource paths: 3D models, level models, images and MIDI music. An
 * entry's array index is its only identifier, so inserting, removing or reordering entries shifts
 * every later index.
 */
package unnamed;

public class AssetPaths {

    /**
     * Twenty model paths without file extensions; indexes 8 and 9 are null placeholders that keep
     * objTrunkSnow at 10, and the vehicle bodies occupy 13 to 19.
     */
    public static final String[] MODEL_PATHS  = {
        "/3d/objWheelLeft",
        "/3d/objWheelRight",
        "/3d/objTree",
        "/3d/objTrunk",
        "/3d/objRock",
        "/3d/objTreeSnow",
        "/3d/objCactus",
        "/3d/objRockSnow",
        null,
        null,
        "/3d/objTrunkSnow",
        "/3d/TEMP_objArrow",
        "/3d/objGate",
        "/3d/bodyBaja",
        "/3d/bodyMuscle",
        "/3d/bodyGenerico",
        "/3d/bodyJeep",
        "/3d/bodySuv",
        "/3d/bodyMonsterjack",
        "/3d/bodyPickup",
    };

    /**
     * Index 0 is null, so real level models start at index 1.
     */
    public static final String[] LEVEL_MODEL_PATHS = {
        null,
        "/3d/master2",
        "/3d/terrain",
    };
    /**
     * Same length, three, as LEVEL_MODEL_PATHS.
     */
    public static final boolean[] LEVEL_FLAGS = {
        true,
        true,
        false,
    };

    /**
     * Thirty-five image paths; the fonts are stored out of numeric order (font_2 sits at 19), and
     * the countdown images 3, 2 and 1 sit at 30 to 32.
     */
    public static final String[] IMAGE_PATHS = {
        "/gui/arrow_up.png",
        "/gui/arrow_down.png",
        "/win/medal_gold.png",
        "/win/medal_silver.png",
        "/win/medal_bronze.png",
        "/gui/icon_ok.png",
        "/gui/icon_cancel.png",
        "/gui/icon_back.png",
        "/ai/hoshi_01.png",
        "/ai/hoshi_02.png",
        "/ai/hoshi_03.png",
        "/ai/hoshi_04.png",
        "/ai/num_01.png",
        "/ai/num_02.png",
        "/ai/num_03.png",
        "/ai/num_04.png",
        "/hud/hud2.png",
        "/hud/auto_acc.png",
        "/gui/font_0.png",
        "/gui/font_2.png",
        "/gui/font_1.png",
        "/iplay.png",
        "/xendex.png",
        "/splash.png",
        "/mudland_bg.png",
        "/desert_bg.png",
        "/winter_bg.png",
        "/lava_bg.png",
        "/gui/icon_pause.png",
        "/gui/icon_quest.png",
        "/hud/3.png",
        "/hud/2.png",
        "/hud/1.png",
        "/hud/nitro_glow.png",
        "/splashLS.png"
    };

    /**
     * Five MIDI tracks at indexes 0 to 4.
     */
    public static final String[] MUSIC_PATHS = {
        "/menu.mid",
        "/start.mid",
        "/finish.mid",
        "/cp.mid",
        "/silent.mid"
    };
}
