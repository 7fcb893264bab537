/*
 * Runs the game's menu screens on top of BaseScreen. When a menu is entered, switchItems fills its
 * rows from level, car and option data. When a row's tag is chosen, collectMask changes settings,
 * starts races or runs blocking network requests, and each frame paint draws the current menu.
 * Results reach the outer game loop as bits OR-ed into pendingMask and through getSelectedId,
 * getFocusIndex and isRandomRace. Menus and rows are BaseScreen byte arrays read by fixed byte
 * positions. GameCore.strings[3] and its neighbours act as scratch text that rows of the matching
 * type show, so a string must be written before the next paint.
 */
package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends BaseScreen {
    /**
     * Maps a menu's label bytes 6 and 7 (values 0..2, -1 for none) to GameCore.strings indices for
     * drawLabels.
     */
    private static final int[] stringIds = new int[]{23, 217, 218};
    /**
     * Pairs of {group menu index, row tag}, in race order, for the five regular level rows of each
     * group menu 12..15. findNextSlot steps to the following pair, so order matters, and
     * buildGroupHint reads one group's five pairs.
     */
    private static final int[][] slotTable = new int[][]{{12, 47}, {12, 48}, {12, 49}, {12, 50}, {12, 51}, {13, 58}, {13, 59}, {13, 60}, {13, 61}, {13, 62}, {14, 69}, {14, 70}, {14, 71}, {14, 72}, {14, 73}, {15, 80}, {15, 81}, {15, 82}, {15, 83}, {15, 84}};
    /**
     * Extra rows per group, indexed by group menu minus 12. They lie inside the group's tag range
     * but are absent from slotTable; buildGroupHint unlocks them and isBonusSlot tests lastKey
     * against them.
     */
    private static final int[][] groupSlots = new int[][]{{52, 53}, {63, 64}, {74, 75}, {85, 86, 87}};
    /**
     * Inclusive tag ranges of the four group menus, paired by index with groupEnds; for example
     * group 1 (menu 13) covers tags 58..67.
     */
    private static final int[] groupStarts = new int[]{47, 58, 69, 80};
    private static final int[] groupEnds = new int[]{56, 67, 78, 89};
    /**
     * Menu index 12..15 of the group last filled by switchItems; findNextSlot and submitScore fall
     * back to it.
     */
    private int currentGroup;
    private int selectedId;
    /**
     * Medal of the level chosen in selectLevel; showRaceResults tests it for -1.
     */
    private int selectedKind;
    /**
     * pendingSlot and pendingItem are set by findNextSlot after a race: the group menu and row tag
     * to focus next. Case 12..15 of switchItems uses pendingItem and then zeroes both.
     */
    private int pendingSlot;
    private int pendingItem;
    /**
     * Tag of the last level row picked in a group. It starts at 47, the first row of group 12, so
     * onConfirm has a valid row before any pick.
     */
    private int lastKey = 47;
    /**
     * Car index into Car.layerIds used for the race, -1 while none; fillCarItems moves the car
     * list focus to it.
     */
    private int focusIndex;
    /**
     * Shared by menu 22 (focused car) and menu 1 (pendingOption); fillCarItems and showRaceResults
     * set its selection.
     */
    private CarPreview carPreview;
    private int lastIndex;
    /**
     * Top badge image offset (image 2 + markIndex), -1 hides it; deactivateSlot and
     * showRaceResults set it.
     */
    private int markIndex;
    /**
     * Second badge image offset (image 8 + infoIndex), -1 hides it; set from the level in
     * showLevelInfo.
     */
    private int infoIndex;
    /**
     * Gate for submitScore. showRaceResults sets it and submitScore clears it, so one result is
     * sent at most once.
     */
    private boolean confirmed;
    /**
     * While true, switchItems leaves the item sets as they are; sendAccount sets it before its
     * error messages and setupAccountInputs clears it.
     */
    private boolean showWarning;
    private int pendingOption;
    /**
     * True while the pause menu is open; updateSoundItem picks the music from it.
     */
    private boolean active;
    private boolean topReached;
    private boolean bottomReached;
    private boolean dirty;
    private boolean enabled;
    /**
     * contentWidth, remainder, visibleCount and top are the row width, list height, number of text
     * lines that fit and list y, all set by layoutGrid.
     */
    private int contentWidth;
    private int remainder;
    private int visibleCount;
    /**
     * scrollPos, subOffset, scrollDir and maxScroll drive the text list in drawTextList: first
     * line shown, pixel offset into the scroll step, step direction and largest scrollPos.
     */
    private int scrollPos;
    private int subOffset;
    private int scrollDir;
    private int maxScroll;
    private int top;
    /**
     * lastPos and lastItemKey start at -1 so the first frame of updateScrollAnim records them
     * without starting an animation.
     */
    private int lastPos = -1;
    private int lastItemKey = -1;
    private int animOffset = 0;
    /**
     * When true, computeScroll moves a long row by its full stored step instead of one pixel per
     * frame.
     */
    private boolean fastScroll = false;
    private boolean started = false;
    public boolean drawBackdrop = false;
    /**
     * Holds quick race candidates; 42 entries match the 42 tags 47..88 startQuickRace scans, so it
     * cannot overflow.
     */
    public Level[] items = new Level[42];
    private boolean randomRace = false;
    /**
     * Level row tags that startQuickRace accepts whatever their mode and state.
     */
    private static final int[] alwaysSelectable = new int[]{58, 69, 81};
    /**
     * Static, so the slide state is shared by every MenuScreen; showPauseMenu and switchItems set it
     * back to 0.
     */
    private static int slideProgress = 0;

    /**
     * Pixel height of the title drawn by the last paint; drawBackground grows the top bar to fit
     * it.
     */
    public int textHeight;
    /**
     * When true, fillCarItems lists all unlocked cars first and puts locked placeholders after
     * them.
     */
    private static boolean lockedAtEnd = true;

    /**
     * Starts with no badges, no car focus and no pending option (all -1), then primes BaseScreen's
     * static menu position and Car's ranges.
     */
    public MenuScreen() {
        GameCore.logInfo("BuggyMenu c'tor start");
        carPreview = new CarPreview();
        markIndex = -1;
        GameCore.logInfo("BuggyMenu c'tor end");
        showWarning = false;
        confirmed = false;
        pendingOption = -1;
        focusIndex = -1;
        infoIndex = -1;
        active = false;
        textHeight = 0;
        dirty = false;
        enabled = true;
        BaseScreen.selectedPage = 31;
        BaseScreen.activeItem = 14;
        GameCore.setMenuMode(0);
        Car.computeRanges();
        topReached = false;
        bottomReached = false;
    }

    /**
     * Two sevenths of activeWidth(), the vertical extent in this class; for 320 that is (320 / 7)
     * << 1 = 90.
     */
    public int getTopBarHeight() {
        return (GameCore.activeWidth() / 7) << 1;
    }

    
    /**
     * The bottom bar takes the last seventh; for 320 it starts at 320 - 45 = 275.
     */
    public int getBottomBarTop() {
        int i = GameCore.activeWidth() / 7;
        return GameCore.activeWidth() - i;
    }

    public void setItems(Car[] cars) {
        carPreview.setVehicles(cars);
    }

    /**
     * Marks the pause menu active and restarts the reveal slide, then opens menu 17 with tag 107
     * focused; choosing 107 clears active again.
     */
    public void showPauseMenu() {
        active = true;
        slideProgress = 0;
        setMenuIndex(17);
        selectByTag(107);
    }

    /**
     * Opens menu 11 with no parent or entry links and clears row 134's parameter, which
     * showLevelInfo sets to 1.
     */
    public void showRaceInfo() {
        setMenuIndex(11);
        linkElement(11, -1, -1);
        setParam(134, 0);
    }

    /**
     * A new user sees text 95 with the operator name on row 170, linked by params (1, 30). Without
     * the operator flag, row 130 is hidden and row 133's byte 6 is zeroed. Otherwise text 93 with
     * the community data shows on row 170, with params cleared.
     */
    public void showCommunityPrompt(boolean newUser) {
        setMenuIndex(27);
        if (newUser) {
            setElementTypeNamed(170, 3, GameCore.format(95, GameCore.getOperatorName()));
            setParams(170, 1, 30);
            if (!GameCore.isOperatorFlagSet()) {
                setElementType(130, 2);
                getElementAt(133)[6] = 0;
            }
        } else {
            BaseScreen.setSlotValue(getItem(27), 92);
            setElementTypeNamed(170, 3, GameCore.format(93, GameCore.getCommunityData()));
            setParams(170, 0, 0);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Leaves the pause state. With flag set it goes back to menu 9 at tag 45, which collectMask
     * maps to startQuickRace; otherwise it goes back to the group holding lastKey.
     */
    public void onConfirm(boolean flag) {
        active = false;
        if (flag) {
            // Menu music restarts only if sound is on and setEnabled(false) was not called before
            // this confirm.
            if (GameCore.getSaveByte(2) != 0 && enabled) {
                GameCore.playMidi(0);
                dirty = true;
            }
            setMenuIndex(9);
            selectByTag(45);
        } else {
            // The group holding lastKey (groups are 11 ids apart from 47): after a quick race, or
            // once another group was entered, currentGroup may not hold it.
            setMenuIndex(12 + (lastKey - 47) / 11);
            selectByTag(lastKey);
            deactivateSlot(0, lastKey);
        }
        // Resets enabled so setEnabled(false) affects only one confirm.
        enabled = true;
    }

    /**
     * Hides row 26 and sets the right soft key kind to 0, so drawIcons shows no right icon;
     * enableLanguageBack restores both.
     */
    public void showLanguageMenu() {
        setMenuIndex(8);
        setElementType(26, 2);
        getCurrentMenu()[8] = 0;
    }

    /**
     * Focuses 138 when the sound byte is nonzero and 137 when it is zero; both tags set flag 2048
     * in collectMask.
     */
    public void showSoundQuestion() {
        setMenuIndex(34);
        if (GameCore.getSaveByte(2) == 0) {
            selectByTag(137);
        } else {
            selectByTag(138);
        }
    }

    /**
     * Shows a countdown capped at 10 that rounds up; 2500 ms gives 2500 / 1000 + 1 = 3.
     */
    public void updateTimer(long ms) {
        if (ms > 0L) {
            int seconds = (int) Math.min(10L, ms / 1000L + 1L);
            GameCore.strings[3] = GameCore.format(203, "" + seconds);
            BaseScreen.setSlotValue(getItem(34), 3);
        } else {
            // At zero it raises 2048, the same bit collectMask sets when the sound question is
            // answered.
            super.pendingMask |= 2048;
        }
    }

    public void enableLanguageBack() {
        setElementType(26, 23);
        getItem(8)[8] = 3;
    }

    /**
     * markIndex is restored after the menu change, so the badge set by showRaceResults still shows
     * on menu 19 even if the change resets it.
     */
    public void showResults() {
        int savedMark = markIndex;
        setMenuIndex(19);
        selectByTag(113);
        markIndex = savedMark;
    }

    /**
     * Saves state 20 before switching to it; showStartupOnce makes sure this runs once.
     */
    private void showStartup() {
        saveState(20);
        setMenuIndex(20);
        selectByTag(129);
    }

    /**
     * Fits whole lines into the space between the bars and centres them. For a line height of 20,
     * glyph size 16 and bars at 90 and 275: i = 4, visibleCount = 189 / 20 = 9, remainder = 176,
     * top = 90 + (9 >> 1) = 94.
     */
    public void layoutGrid() {
        int i = TextRenderer.getLineHeight() - TextRenderer.getGlyphSize();
        contentWidth = GameCore.activeHeight() - 14;
        visibleCount = (getBottomBarTop() - getTopBarHeight() + i) / TextRenderer.getLineHeight();
        remainder = visibleCount * TextRenderer.getLineHeight() - i;
        top = getTopBarHeight() + ((getBottomBarTop() - getTopBarHeight() - remainder) >> 1);
    }

    private final void drawTextList(String[] lines, Graphics g) {
        int y = top;
        // A negative maxScroll means every line fits, so the block is centred vertically and
        // neither arrow is drawn.
        maxScroll = lines.length - visibleCount;
        if (maxScroll < 0) {
            int lineHeight = TextRenderer.getLineHeight() - TextRenderer.getGlyphSize();
            int totalHeight = (lines.length * TextRenderer.getLineHeight()) - lineHeight;
            // The shift applies to the whole difference; 3 lines of height 20 span 56 px, so y
            // moves down (176 - 56) >> 1 = 60.
            y += remainder - totalHeight >> 1;
        }
        TextRenderer.drawLines(lines, scrollPos, subOffset, g, 7, y, contentWidth, getBottomBarTop() - getTopBarHeight(), 19, true);
        // Restores the full-screen clip so the arrows, which sit on the bars outside the list, are
        // not cut off.
        g.setClip(0, 0, GameCore.activeHeight(), GameCore.activeWidth());
        if (scrollPos > 0) {
            drawScrollArrow(g, 0);
        }
        if (scrollPos < maxScroll) {
            drawScrollArrow(g, 1);
        }
    }

    /**
     * Image 0 is drawn just above the top bar's lower edge and image 1 just below the bottom bar's
     * upper edge, both centred; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    private final void drawScrollArrow(Graphics g, int which) {
        Image arrow = GameCore.getImage(which);
        int x = GameCore.activeHeight() - arrow.getWidth() >> 1;
        int y = which == 0 ? getTopBarHeight() - arrow.getHeight() - 1 : getBottomBarTop() + 1;
        g.drawImage(arrow, x, y, 20);
    }

    /**
     * Scrolls by whole lines in two half-line frames. Down sets subOffset to half a line; the next
     * frame adds another half, reaches a full line, and then scrollPos advances and subOffset
     * resets. Up decrements scrollPos at once and eases subOffset from lineHeight minus half back
     * to 0. With an odd line height of 21 a down step takes three frames (10, 20, 30).
     */
    private final void handleScrollKeys(KeyState input) {
        if (subOffset != 0) {
            if (scrollDir > 0) {
                subOffset += TextRenderer.getLineHeight() >> 1;
                if (subOffset >= TextRenderer.getLineHeight()) {
                    subOffset = 0;
                    ++scrollPos;
                }
            } else {
                subOffset -= TextRenderer.getLineHeight() >> 1;
                if (subOffset <= 0) {
                    subOffset = 0;
                }
            }
        }
        // New key presses are taken only after the previous step has settled (subOffset 0) and
        // only within 0..maxScroll. maxScroll is the value drawTextList computed on the last
        // paint.
        if (input.isActionPressed(3) && subOffset == 0 && scrollPos > 0) {
            --scrollPos;
            scrollDir = -1;
            subOffset = TextRenderer.getLineHeight() - (TextRenderer.getLineHeight() >> 1);
        }
        if (input.isActionPressed(4) && subOffset == 0 && scrollPos < maxScroll) {
            scrollDir = 1;
            subOffset = TextRenderer.getLineHeight() >> 1;
        }
    }

    public void handleInput(KeyState input) {
        super.handleInput(input);
        handleScrollKeys(input);
    }

    /**
     * Keeps the selection inside the window whose bottom row index is byte 3 of the menu. If the
     * selection lies below, byte 3 becomes the selection. Otherwise the loop walks up from byte 3
     * and subtracts a line height for each shown row until it passes top, which makes newpos the
     * topmost row that fits. If the selection is above that, byte 3 moves up by the difference.
     * Rows from index 12 onward are entries; type 2 rows and rows with byte 7 set take no space.
     */
    private void clampScroll() {
        byte[] item = getCurrentMenu();
        int nextY = TextRenderer.getLineHeight();
        int oldY = top + remainder - TextRenderer.getGlyphSize();
        if (getItemIndex() > item[3]) {
            item[3] = (byte) getItemIndex();
        } else if (item[4] != 2) {
            int newpos = 0;
            for (int i = item[3]; i >= 12 && oldY >= top; --i) {
                byte[] row = getElement(item[i]);
                newpos = i;
                if (getType(row) != 2 && row[7] == 0) {
                    oldY -= nextY;
                }
            }
            if (newpos > getItemIndex()) {
                item[3] = (byte) (item[3] - (newpos - getItemIndex()));
            }
        }
    }

    /**
     * Gathers every level row in 47..88 that has mode 0 or 7 and state 1, or is listed in
     * alwaysSelectable. It then picks one at random, together with a random unlocked car, and
     * requests a random race with a new level.
     */
    public void startQuickRace() {
        int count = 0;
        for (int i = 47; i < 89; ++i) {
            Level p = findLevel(i, false);
            boolean canSelect = (p != null) && ((p.gameModeIndex == 0) || (p.gameModeIndex == 7)) && (p.state == 1);
            canSelect = canSelect || GameCore.arrayInt(alwaysSelectable, i);
            if (canSelect) {
                items[count] = p;
                ++count;
            }
        }
        // With no candidate, message 209/210 is shown and no race is requested.
        if (count == 0) {
            addItem(209, 210);
            return;
        }
        int selected = GameCore.randomBelow(count);
        selectedId = Level.indexOf(items[selected]);
        focusIndex = pickRandomCar();
        requestRace(true, true);
    }

    /**
     * Pauses music when sound is on, then raises bit 2 and, for a new level, bit 256. The random
     * flag is kept so case 106 can repeat the same kind of race.
     */
    private void requestRace(boolean random, boolean newLevel) {
        if (GameCore.getSaveByte(2) > 0) {
            GameCore.pauseMidi(0);
        }
        super.pendingMask |= 2;
        if (newLevel) {
            super.pendingMask |= 256;
        }
        this.randomRace = random;
    }

    /**
     * Draws car indices 0..6 until Level.isCarUnlocked accepts one; the loop has no other exit, so
     * at least one car must be unlocked.
     */
    private int pickRandomCar() {
        int i;
        for (i = GameCore.randomBelow(7); !Level.isCarUnlocked(i); i = GameCore.randomBelow(7)) {
        }
        return i;
    }

    /**
     * Draws image 2 + markIndex at the top right, 7 px from the edge.
     */
    private void drawTopBadge(Graphics g) {
        if (markIndex >= 0) {
            Image badge = GameCore.getImage(2 + markIndex);
            g.drawImage(badge, GameCore.activeHeight() - badge.getWidth() - 7, 0, 20);
        }
    }

    private void drawBottomBadge(Graphics g) {
        if (infoIndex >= 0) {
            Image badge = GameCore.getImage(infoIndex + 8);
            g.drawImage(badge, GameCore.activeHeight() - badge.getWidth() - 7, 0, 20);
        }
    }

    /**
     * Draws text soft key labels from menu bytes 6 and 7; drawIcons calls it instead of drawing
     * icons when either byte is set.
     */
    private void drawLabels(Graphics g) {
        String left = null;
        String right = null;
        byte[] item = getCurrentMenu();
        if (item[6] != -1) {
            left = GameCore.strings[stringIds[item[6]]];
        }
        if (item[7] != -1) {
            right = GameCore.strings[stringIds[item[7]]];
        }
        // When isHardwareGraphics() is false, the left and right texts trade sides; drawIcons
        // swaps its icons the same way.
        if (!GameCore.isHardwareGraphics()) {
            String tmp = left;
            left = right;
            right = tmp;
        }
        // Both labels share one baseline, 7 px above the bottom edge plus one glyph height.
        int y = GameCore.activeWidth() - 7 - TextRenderer.getGlyphSize();
        if (left != null) {
            TextRenderer.drawText(left, g, 7, y, 19);
        }
        if (right != null) {
            int width = TextRenderer.getTextWidth(right);
            TextRenderer.drawText(right, g, GameCore.activeHeight() - 7 - width, y, 19);
        }
    }

    /**
     * Picks icon 5 on the left for most menus. Menus 0, 6, 7, 20 and 35 get none, and menu 11 gets
     * it only when its byte 1 is not -1. Menu byte 8 picks the right icon: 0 none, 1 image 6,
     * anything else image 7.
     */
    private void drawIcons(Graphics g) {
        Image icon;
        int leftIcon = -1, rightIcon = -1;
        byte[] item = getCurrentMenu();
        int group = getMenuIndex();
        if (item[6] != -1 || item[7] != -1) {
            drawLabels(g);
            return;
        }
        if (group == 11) {
            if (item[1] != -1) {
                leftIcon = 5;
            }
        } else if (group != 0 && group != 6 && group != 7 && group != 35 && group != 20) {
            leftIcon = 5;
        }
        switch (item[8]) {
            case 0:
                break;
            case 1:
                rightIcon = 6;
                break;
            default:
                rightIcon = 7;
        }
        if (!GameCore.isHardwareGraphics()) {
            int tmp = leftIcon;
            leftIcon = rightIcon;
            rightIcon = tmp;
        }
        if (leftIcon >= 0) {
            icon = GameCore.getImage(leftIcon);
            int y = icon.getHeight();
            g.drawImage(icon, 7, GameCore.activeWidth() - y - 7, 20);
        }
        if (rightIcon >= 0) {
            icon = GameCore.getImage(rightIcon);
            int x = icon.getWidth();
            int y = icon.getHeight();
            g.drawImage(icon, GameCore.activeHeight() - x - 7, GameCore.activeWidth() - y - 7, 20);
        }
    }

    /**
     * When the window's bottom index (byte 3) changes, the rows start displaced by the change
     * times one line and ease back. Each frame removes half the offset, at least 3 px, and stops
     * when the sign flips. For 40: 20, 10, 5, 2, then -1 becomes 0. A menu change cancels any
     * offset, so no animation runs across menus.
     */
    private void updateScrollAnim() {
        int ypos = TextRenderer.getLineHeight();
        byte[] item = getCurrentMenu();
        if (item[3] != lastPos) {
            if (lastPos != -1) {
                animOffset = (item[3] - lastPos) * ypos;
            }
            lastPos = item[3];
        }
        if (getMenuIndex() != lastItemKey) {
            animOffset = 0;
            lastItemKey = getMenuIndex();
        }
        if (animOffset != 0) {
            int goal = GameCore.sign(animOffset);
            animOffset -= goal * Math.max(Math.abs(animOffset >> 1), 3);
            if (GameCore.sign(animOffset) != goal) {
                animOffset = 0;
            }
        }
    }

    private boolean isAnimating() {
        return animOffset != 0;
    }

    /**
     * True while the reveal slide of drawSlider is still growing.
     */
    public boolean canScrollMore() {
        return slideProgress < contentWidth;
    }

    public void setFastScroll(boolean fast) {
        fastScroll = fast;
    }

    /**
     * Advances the slide by an eighth of the distance left, kept within 10..30 px, and never past
     * contentWidth. For 226 the first step is 226 >> 3 = 28; near the end, 40 px left gives 5,
     * raised to 10.
     */
    private void stepAnimation() {
        if (slideProgress < contentWidth) {
            if (!fastScroll) {
                slideProgress += GameCore.clamp(contentWidth - slideProgress >> 3, 10, 30);
            } else {
                slideProgress += GameCore.clamp(contentWidth - slideProgress >> 3, 10, 30);
            }
        }
        if (slideProgress > contentWidth) {
            slideProgress = contentWidth;
        }
    }

    private void drawSlider(Graphics g) {
        stepAnimation();
        // 12-bit fixed point scaling of the horizontal progress onto the list height
        long den = (long)(contentWidth << 12);
        // scale is remainder / contentWidth in 12-bit fixed point, so sliderY = slideProgress *
        // remainder / contentWidth. For 113 of 226 with a height of 176, sliderY is 88.
        // contentWidth must not be 0, so layoutGrid has to run first.
        long scale = ((long)(remainder << 12) << 12) / den;
        long num = (long)slideProgress << 12;
        int sliderY = (int)(num * scale >> 12) >> 12;
        // The blend weight is the part of the width still hidden, in 12-bit form (4096 = all
        // hidden). At half the width it is 2048.
        num = (long)(contentWidth - slideProgress) << 12 << 12;
        int color = GameCore.blendColor(-20705, -1, (int)(num / den));
        // The two sweep lines disappear once the slide is complete.
        if (slideProgress != contentWidth) {
            g.setColor(color);
            g.drawLine(slideProgress + 7 + 1, top, slideProgress + 7 + 1, top + remainder);
            g.drawLine(7, top + remainder - sliderY - 1, GameCore.activeHeight() - 7, top + remainder - sliderY - 1);
        }
        // The clip shows only the bottom-left rectangle revealed so far, so drawList's rows appear
        // as the slide grows; menu 30 gets 4 extra pixels of height.
        if (getMenuIndex() == 30) {
            g.setClip(5, top + remainder - sliderY - 1, slideProgress + 1 + 4 + 2, sliderY + 1 + 4);
        } else {
            g.setClip(5, top + remainder - sliderY - 1, slideProgress + 1 + 4 + 2, sliderY + 1);
        }
    }

    /**
     * Scrolls only the focused row when its text is more than 4 px wider than contentWidth. Byte 0
     * holds the offset as an unsigned value and byte 1 a signed step, which flips at either end.
     * For a 260 px text in 226 px the offset runs 0..34 and back. Rows that are not focused get
     * byte 0 reset, so the text starts again at the left edge.
     */
    private int computeScroll(byte[] body) {
        int scroll = 0;
        if (!sameTag(body)) {
            body[0] = 0;
            return scroll;
        }
        int lineWidth = TextRenderer.getTextWidth(getTypeName(body));
        if (lineWidth - contentWidth > 4) {
            int maxScroll = lineWidth - contentWidth;
            scroll = (body[0] & 255) + (fastScroll ? body[1] : GameCore.sign(body[1]));
            if (scroll > maxScroll) {
                scroll = maxScroll;
                body[1] *= -1;
            } else if (scroll < 0) {
                scroll = 0;
                body[1] *= -1;
            }
            body[0] = (byte)scroll;
        }
        return scroll;
    }

    /**
     * Draws rows upward from the window's bottom index (byte 3) until y leaves the list.
     * findFirstFree gives the lowest index; if the loop reaches it, everything above is shown and
     * the up arrow is left out.
     */
    private void drawList(Graphics g) {
        drawSlider(g);
        updateScrollAnim();
        byte[] menu = getCurrentMenu();
        byte listType = menu[4];
        // Each drawn row moves y up by one line, because startY is a negative line height.
        int startY = -TextRenderer.getLineHeight();
        int y = top + remainder - TextRenderer.getGlyphSize() + animOffset;
        int scrollPos = findFirstFree(menu);
        boolean scrolled = false;
        // While animating, one extra row above top may be drawn so the slide-in shows no gap.
        int visibleTop = top + (isAnimating() ? startY : 0);
        for (int i = menu[3]; i >= scrollPos && y >= visibleTop; --i) {
            if (i == scrollPos) {
                scrolled = true;
            }
            byte[] item = getElement(menu[i]);
            if (getType(item) != 2 && item[7] == 0) {
                if (listType == 2) {
                    drawTextList(GameCore.getStrings(getType(item), contentWidth), g);
                } else {
                    y = drawItem(g, item, y, startY);
                }
            }
        }
        g.setClip(0, 0, GameCore.activeHeight(), GameCore.activeWidth());
        // The down arrow shows whenever the window's bottom index is not the menu's last slot.
        if (menu[3] < menu.length - 1) {
            drawScrollArrow(g, 1);
        }
        if (!scrolled) {
            drawScrollArrow(g, 0);
        }
    }

    /**
     * Uses font 20 for the focused row, otherwise 19 when byte 6 is set and 18 when it is not.
     * Input rows are drawn only when byte 6 is 1 and return the y that drawInputField reports.
     * Text rows are shifted left by the scroll offset and move y up one line.
     */
    private int drawItem(Graphics g, byte[] menuItem, int y, int startY) {
        int fontId, x = 7;
        if (sameTag(menuItem)) {
            fontId = 20;
        } else {
            fontId = menuItem[6] != 0 ? 19 : 18;
        }
        if (isTypeTwo(menuItem)) {
            if (menuItem[6] == 1) {
                byte levelId = menuItem[8];
                GameCore.setInputColor(levelId, sameTag(menuItem) ? -20705 : -1);
                y = GameCore.drawInputField(levelId, x, contentWidth, y, startY, fontId);
            }
        } else {
            int scroll = computeScroll(menuItem);
            TextRenderer.drawText(getTypeName(menuItem), g, x - scroll, y, fontId);
            y += startY;
        }
        return y;
    }

    /**
     * The title wraps when it is wider than the room left, or when it holds a newline character or
     * a literal backslash-n. Wrapped titles are limited to five lines of height.
     */
    public void paint(Graphics g) {
        drawPreview(g);
        byte[] menu = getCurrentMenu();
        drawTopBadge(g);
        drawBottomBadge(g);
        int effectiveWidth = contentWidth;
        int effectiveX = 7;
        // With an operator present, a single-line title starts 25 px further right and has 25 px
        // less room.
        if (GameCore.hasOperator()) {
            effectiveWidth -= 25;
            effectiveX += 25;
        }
        int titleWidth = TextRenderer.getTextWidth(getSlotName(menu));
        if (titleWidth > effectiveWidth || getSlotName(menu).indexOf(10) != -1 || getSlotName(menu).indexOf("\\n") != -1) {
            int limit = contentWidth;
            if (titleWidth < contentWidth) {
                limit = effectiveWidth;
            }
            String[] lines = GameCore.getStrings(getSlotValue(menu), limit);
            textHeight = lines.length * TextRenderer.getLineHeight();
            String[] textLines = GameCore.getStrings(getSlotValue(menu), limit);
            TextRenderer.drawLines(textLines, 0, 0, g, 7, 7, contentWidth, TextRenderer.getLineHeight() * 5, 19, true);
        } else {
            textHeight = TextRenderer.getLineHeight();
            TextRenderer.drawText(getSlotName(menu), g, effectiveX, 7, 19);
        }
        // clampScroll must run before drawList so the window's bottom index already contains the
        // selection when rows are placed.
        drawIcons(g);
        clampScroll();
        drawList(g);
    }

    /**
     * On menu 22 the focused row's type is looked up in Car.layerIds to choose the car to preview.
     * If it is not found, the previous index is kept, so the preview does not jump. Stat bars are
     * skipped when the focused row's byte 2 is 168. On menu 1, the car passed to showRaceResults
     * is previewed.
     */
    private void drawPreview(Graphics g) {
        if (getMenuIndex() == 22) {
            int label = getType(getCurrentElement());
            int index = findIndexOf(label);
            if (index == -1) {
                index = lastIndex;
            }
            lastIndex = index;
            carPreview.render(g, index);
            if ((getCurrentElement()[2] & 255) != 168) {
                Car.drawStatBars(g, index);
            }
        }
        if (getMenuIndex() == 1 && pendingOption != -1) {
            carPreview.render(g, pendingOption);
        }
    }

    /**
     * After the base behaviour, the top badge shows the medal of the level in row itemId if that
     * tag lies in a group range, and nothing otherwise.
     */
    public void deactivateSlot(int menuId, int itemId) {
        super.deactivateSlot(menuId, itemId);
        markIndex = -1;
        for (int i = 0; i < 4; ++i) {
            if (itemId < groupStarts[i] || itemId > groupEnds[i]) continue;
            markIndex = Level.getLevel(getElementAt(itemId)[8]).getMedal();
        }
    }

    /**
     * Handles a chosen row tag. Level rows remember lastKey and select the level, car rows
     * 161..167 pick a car and start a non-random race with a new level, and fixed tags run the
     * cases below.
     */
    public void collectMask(int keyCode) {
        super.collectMask(keyCode);
        for (int i = 0; i < 4; ++i) {
            if (keyCode < groupStarts[i] || keyCode > groupEnds[i]) continue;
            lastKey = keyCode;
            selectLevel(keyCode);
            return;
        }
        if (keyCode >= 161 && keyCode <= 167) {
            selectIndex(getElementType(keyCode));
            requestRace(false, true);
            return;
        }
        // Ranking rows 119..128 pass 1..10 to requestRanking and then continue into the switch.
        if (keyCode >= 119 && keyCode <= 128) {
            requestRanking(keyCode - 119 + 1);
        }
        switch (keyCode) {
            case 1: {
                if (GameCore.isCommunityFlagged()) return;
                submitScore();
                return;
            }
            case 2: 
            case 24: 
            case 90: 
            case 139: {
                loadHighscores();
                return;
            }
            case 4: 
            case 92: 
            case 141: {
                loadNews();
                return;
            }
            // Raises 512 and clears both scroll flags, so updateScrollState starts over.
            case 7: {
                super.pendingMask |= 512;
                bottomReached = false;
                topReached = false;
                return;
            }
            case 9: {
                FourWheelX3D.instance.switchToNextScreen();
                return;
            }
            case 11: {
                GameCore.openPlatformLink(0);
                if (GameCore.hasPendingLink()) {
                    super.pendingMask |= 8;
                }
                return;
            }
            // Resets all level progress, saves, and stops music if sound is off. It then refreshes
            // the option labels and clears the car, badge and pending choices.
            case 13: {
                Level.resetAll();
                GameCore.copySaveBuffer();
                GameCore.saveOptions();
                if (GameCore.getSaveByte(2) == 0) {
                    GameCore.stopAllPlayers();
                }
                updateOptions();
                focusIndex = -1;
                markIndex = -1;
                pendingOption = -1;
                return;
            }
            case 23: {
                submitScore();
                return;
            }
            // Each language tag sets its language, raises 1024 and saves the options at once.
            case 27: {
                GameCore.setLanguage(0);
                super.pendingMask |= 1024;
                GameCore.saveOptions();
                return;
            }
            case 28: {
                GameCore.setLanguage(1);
                super.pendingMask |= 1024;
                GameCore.saveOptions();
                return;
            }
            case 29: {
                GameCore.setLanguage(3);
                super.pendingMask |= 1024;
                GameCore.saveOptions();
                return;
            }
            case 30: {
                GameCore.setLanguage(2);
                super.pendingMask |= 1024;
                GameCore.saveOptions();
                return;
            }
            case 31: {
                GameCore.setLanguage(4);
                super.pendingMask |= 1024;
                GameCore.saveOptions();
                return;
            }
            case 45: {
                startQuickRace();
                return;
            }
            case 94: {
                GameCore.toggleSaveByte(0);
                GameCore.saveOptions();
                updateOptions();
                return;
            }
            case 96: {
                GameCore.toggleSaveByte(1);
                GameCore.saveOptions();
                updateOptions();
                return;
            }
            case 100: {
                updateSoundItem(1);
                return;
            }
            case 101: {
                GameCore.toggleSaveByte(3);
                GameCore.saveOptions();
                updateOptions();
                return;
            }
            case 102: {
                super.pendingMask |= 32;
                return;
            }
            // Replays the last kind of race (random or not) without requesting a new level.
            case 106: {
                requestRace(randomRace, false);
                return;
            }
            case 107: {
                active = false;
                super.pendingMask |= 64;
                return;
            }
            // Submits the score when the community flag is clear and row 113's parameter is 0.
            // Otherwise, after a random race, it raises 512.
            case 113: {
                if (!GameCore.isCommunityFlagged() && getParam(113) == 0) {
                    submitScore();
                    return;
                }
                if (isRandomRace()) {
                    super.pendingMask |= 512;
                }
                return;
            }
            case 132: 
            case 133: {
                sendAccount();
                return;
            }
            case 137: {
                super.pendingMask |= 2048;
                GameCore.setSaveByte(2, 0);
                return;
            }
            // Turns sound on at level 2 only if it was off; choosing 138 with sound already on
            // leaves the byte alone.
            case 138: {
                super.pendingMask |= 2048;
                if (GameCore.getSaveByte(2) != 0) return;
                GameCore.setSaveByte(2, 2);
                return;
            }
            case 143: {
                GameCore.openPlatformLink(1);
                if (GameCore.hasPendingLink()) {
                    super.pendingMask |= 8;
                }
                return;
            }
            case 169: {
                GameCore.setCommunityFlag();
                super.pendingMask |= 4096;
                return;
            }
            case 170: {
                if (getParam(170) != 0) return;
                super.pendingMask |= 4096;
                return;
            }
            default:
                break;
        }
    }

    /**
     * With i nonzero, toggles save byte 2 between 0 and 2 and saves. Turning sound on plays midi 0
     * in the menus and midi 3 while the pause menu is active. With i 0 it only rebuilds the label
     * in strings[3] and points row 100 at it.
     */
    private void updateSoundItem(int i) {
        if (i != 0) {
            if (GameCore.getSaveByte(2) == 0) {
                GameCore.setSaveByte(2, 2);
                if (!active) {
                    GameCore.playMidi(0);
                    dirty = true;
                } else {
                    GameCore.playMidi(3);
                }
            } else {
                GameCore.setSaveByte(2, 0);
                GameCore.stopAllPlayers();
            }
        }
        GameCore.strings[3] = GameCore.format(201, GameCore.getSaveByte(2) == 0 ? GameCore.strings[25] : GameCore.strings[24]);
        setElementType(100, 3);
        if (i != 0) {
            GameCore.saveOptions();
        }
    }

    /**
     * Runs at most once per confirmed result, then blocks while the update state is 1. On 2 it
     * shows the place and score, on 3 an error. Either message leads back to pendingSlot, or to
     * currentGroup when pendingSlot is 0.
     */
    private void submitScore() {
        if (!confirmed) {
            return;
        }
        confirmed = false;
        GameCore.submitScore(Level.getDifficultyScore());
        GameCore.resetMessageState();
        while (GameCore.getUpdateState() == 1) {
            GameCore.updateMessage();
        }
        switch (GameCore.getUpdateState()) {
            case 2: {
                GameCore.strings[3] = GameCore.getPlaceText();
                GameCore.strings[4] = GameCore.format(175, "" + Level.getDifficultyScore());
                addItemWithParam(4, 3, pendingSlot != 0 ? pendingSlot : currentGroup);
                return;
            }
            case 3: {
                addItemWithParam(162, 164, pendingSlot != 0 ? pendingSlot : currentGroup);
                return;
            }
        }
    }

    /**
     * slot keeps the 0-based row for the label, while the request number is halved when the
     * operator limit is 5. Tag 124 gives i = 6 and slot 5: it requests 3 and labels with
     * strings[8]. Like the other network calls it polls updateMessage until the state leaves 1.
     */
    private void requestRanking(int i) {
        int slot = i - 1;
        if (GameCore.getOperatorLimit() == 5) {
            i >>= 1;
        }
        GameCore.requestItem(i);
        GameCore.resetMessageState();
        while (GameCore.getItemState() == 1) {
            GameCore.updateMessage();
        }
        switch (GameCore.getItemState()) {
            case 2: {
                GameCore.strings[13] = GameCore.format(119, GameCore.strings[3 + slot]);
                createItem(87, 13, GameCore.getOperatorSlot(), 2, 0, 3);
                return;
            }
            case 3: {
                addItem(162, 164);
                return;
            }
        }
    }

    /**
     * Joins the catalog entries with commas after strings[176] and a blank line, and shows them
     * through strings[3]. With no entries only strings[176] is shown.
     */
    private void loadNews() {
        GameCore.requestSync();
        GameCore.resetMessageState();
        while (GameCore.getSyncState() == 1) {
            GameCore.updateMessage();
        }
        switch (GameCore.getSyncState()) {
            case 2: {
                if (GameCore.getCatalogItems().size() > 0) {
                    Vector catalogItems = GameCore.getCatalogItems();
                    int size = catalogItems.size();
                    GameCore.strings[3] = GameCore.strings[176] + "\n\n";
                    int i = 0;
                    while (i < size) {
                        String[] arrstrings = GameCore.strings;
                        arrstrings[3] = new StringBuffer().append(arrstrings[3]).append(catalogItems.elementAt(i)).toString();
                        if (i < size - 1) {
                            String[] arrstrings2 = GameCore.strings;
                            arrstrings2[3] = new StringBuffer().append(arrstrings2[3]).append(",").toString();
                        }
                        ++i;
                    }
                    createItem(88, 3, -1, -1, 0, 3);
                    return;
                }
                createItem(88, 176, -1, -1, 0, 3);
                return;
            }
            case 3: {
                addItem(162, 164);
                return;
            }
        }
    }

    /**
     * Fills rows 32..36 with ranked catalog entries, hides the unused ones, and puts the total on
     * row 37 before switching to menu 28. State 3 and state 4 show different error texts.
     */
    private void loadHighscores() {
        GameCore.fetchCatalog();
        GameCore.resetMessageState();
        while (GameCore.getFetchState() == 1) {
            GameCore.updateMessage();
        }
        switch (GameCore.getFetchState()) {
            case 2: {
                int[] ids = GameCore.getCatalogIds();
                String[] values = GameCore.getCatalogNames();
                int maxLen = 0;
                int i = 0;
                while (i < ids.length) {
                    int len = GameCore.digitCount(ids[i]);
                    if (len > maxLen) {
                        maxLen = len;
                    }
                    ++i;
                }
                // Numbers are right-aligned by reserving room for the longest id. Names are
                // truncated to the rest of the width less a "0. " prefix, and numSpaces tells
                // template 172 how far to pad.
                int availWidth = contentWidth - maxLen * TextRenderer.getCharWidth(' ');
                int numSpaces = availWidth / TextRenderer.getCharWidth(' ');
                for (i = 0; i < ids.length; ++i) {
                    String valueStr = TextRenderer.truncateText(values[i], availWidth - TextRenderer.getTextWidth("0. "), "...");
                    setElementTypeNamed(32 + i, 3 + i, GameCore.formatFour(172, "" + (i + 1), valueStr, "" + numSpaces, "" + ids[i]));
                }
                for (i = ids.length; i < 5; ++i) {
                    setElementType(32 + i, 2);
                }
                int total = GameCore.getCatalogCount();
                if (total == 0) {
                    setElementType(37, 173);
                } else {
                    Level.computeDifficulty();
                    setElementTypeNamed(37, 8, GameCore.format(103, "" + total));
                }
                switchMenu(28);
                return;
            }
            case 3: {
                addItem(162, 164);
                return;
            }
            case 4: {
                addItem(162, 171);
                return;
            }
        }
    }

    /**
     * Reads the texts of the input rows 133 and 132 (byte 8 holds each input id). Both go to
     * sendCommunity when the operator flag is set; otherwise only row 132's text is queued. The
     * loop then polls until the write state leaves 1. States 2..5 show an error with showWarning
     * set, 6 raises 4096 and 7 continues below.
     */
    private void sendAccount() {
        String track = GameCore.getInputText(getElementAt(133)[8]);
        String loop = GameCore.getInputText(getElementAt(132)[8]);
        if (GameCore.isOperatorFlagSet()) {
            GameCore.sendCommunity(loop, track);
        } else {
            GameCore.queueData(loop);
        }
        GameCore.resetMessageState();
        while (GameCore.getWriteState() == 1) {
            GameCore.updateMessage();
        }
        switch (GameCore.getWriteState()) {
            case 2: {
                showWarning = true;
                addItem(162, 165);
                return;
            }
            case 3: {
                showWarning = true;
                addItem(162, 167);
                return;
            }
            case 4: {
                showWarning = true;
                addItem(162, 166);
                return;
            }
            case 5: {
                showWarning = true;
                addItem(162, 168);
                return;
            }
            case 6: {
                super.pendingMask |= 4096;
                return;
            }
            case 7: {
                GameCore.setCommunityFlag();
                addItemWithParam(162, 164, 9);
                // The form is only shown by the start-up intro, which waits for flag 4096.
                setMask(4096);
            }
        }
    }

    public final int getFocusIndex() {
        return focusIndex;
    }

    public final int getSelectedId() {
        return selectedId;
    }

    private int findIndexOf(int id) {
        for (int i = 0; i < Car.layerIds.length; ++i) {
            if (id != Car.layerIds[i]) continue;
            return i;
        }
        return -1;
    }

    private void selectIndex(int index) {
        int found = findIndexOf(index);
        if (found != -1) {
            focusIndex = found;
            return;
        }
    }

    /**
     * Runs per menu change. It swaps the item sets unless a sendAccount warning is pending, resets
     * the badges, the text scroll and the shared slide, then fills the new menu by its index.
     */
    public void switchItems(int group, int itemId) {
        if (!showWarning) {
            releaseItems(group);
            acquireItems(itemId);
        }
        markIndex = -1;
        infoIndex = -1;
        maxScroll = 0;
        scrollPos = 0;
        slideProgress = 0;
        switch (itemId) {
            case -1: {
                // Leaving menu 17 or 11 with no target raises 64, the same bit tag 107 raises to
                // leave the pause menu.
                if (group == 17) {
                    super.pendingMask |= 64;
                    return;
                }
                if (group != 11) return;
                super.pendingMask |= 64;
                return;
            }
            case 0: {
                fillAboutText();
                return;
            }
            case 9: {
                updateNetworkItems();
                return;
            }
            case 11: {
                showLevelInfo();
                return;
            }
            case 12: 
            case 13: 
            case 14: 
            case 15: {
                // After a race, findNextSlot sets pendingItem, so entering the group focuses that
                // row and refreshes its badge once.
                fillGroup(itemId - 12);
                currentGroup = itemId;
                if (pendingItem == 0) return;
                selectByTag(pendingItem);
                deactivateSlot(0, pendingItem);
                pendingItem = 0;
                pendingSlot = 0;
                return;
            }
            case 16: {
                updateOptions();
                return;
            }
            case 17: {
                linkElement(17, -1, -1);
                return;
            }
            case 18: {
                // Fills all four groups and enables each group entry row 109..112 only when its
                // group has a usable item.
                for (int i = 0; i < 4; ++i) {
                    fillGroup(i);
                    byte[] item = getElementAt(109 + i);
                    item[6] = (byte)(hasUsableItem(12 + i) ? 1 : 0);
                }
                super.pendingMask |= 8192;
                return;
            }
            case 22: {
                fillCarItems();
                super.pendingMask |= 128;
                return;
            }
            case 29: {
                fillRangeItems();
                return;
            }
            case 30: {
                setupAccountInputs();
                return;
            }
        }
    }

    /**
     * With limit 10 all ten rows 119..128 are shown. With limit 5 only the odd offsets are shown,
     * numbered 1..5: i = 3 uses template 115 with "2". requestRanking halves the number to match.
     * Any other limit changes no row.
     */
    private void fillRangeItems() {
        int mode = GameCore.getOperatorLimit();
        for (int i = 0; i < 10; ++i) {
            if (mode == 10) {
                setElementTypeNamed(i + 119, i + 3, GameCore.format(i + 104, "" + (i + 1)));
                continue;
            }
            if (mode != 5) continue;
            if ((i & 1) == 0) {
                setElementType(i + 119, 2);
                continue;
            }
            setElementTypeNamed(i + 119, i + 3, GameCore.format((i - 1 >> 1) + 114, "" + (i + 1 >> 1)));
        }
        selectByTag(119 + GameCore.getOperatorCost());
    }

    /**
     * Replaces %1, %2 and %3 with the MIDlet-Name, MIDlet-Vendor and MIDlet-Version application
     * properties; the markers must appear in that order. strings[65] is overwritten, so later
     * calls find no %1 and change nothing.
     */
    private void fillAboutText() {
        String about = GameCore.strings[65];
        int brandPos = about.indexOf("%1");
        if (brandPos >= 0) {
            StringBuffer aboutBuf = new StringBuffer(about.substring(0, brandPos));
            aboutBuf.append(FourWheelX3D.instance.getAppProperty("MIDlet-Name"));
            int devPos = about.indexOf("%2");
            aboutBuf.append(about.substring(brandPos + 2, devPos));
            aboutBuf.append(FourWheelX3D.instance.getAppProperty("MIDlet-Vendor"));
            int verPos = about.indexOf("%3");
            aboutBuf.append(about.substring(devPos + 2, verPos));
            aboutBuf.append(FourWheelX3D.instance.getAppProperty("MIDlet-Version"));
            aboutBuf.append(about.substring(verPos + 2, about.length()));
            GameCore.strings[65] = aboutBuf.toString();
        }
    }

    /**
     * Returns null if any of the group's five levels has medal 2 or -1. If none has medal 1, every
     * locked extra slot is unlocked and the count is reported with strings[54]. Otherwise only the
     * first extra slot is unlocked and reported with strings[55]. Each unlock is saved, so the
     * hint appears only the first time.
     */
    private String buildGroupHint(int group) {
        int i;
        boolean needNew = true;
        boolean needFill = true;
        for (i = 0; i < slotTable.length; ++i) {
            if (slotTable[i][0] != group) continue;
            Level item = getLevelItem(slotTable[i][1]);
            if (item.getMedal() == 2 || item.getMedal() == -1) {
                return null;
            }
            if (item.getMedal() != 1) continue;
            needNew = false;
        }
        int[] slots = groupSlots[group - 12];
        if (needNew) {
            int count = 0;
            i = 0;
            while (i < slots.length) {
                Level item = getLevelItem(slots[i]);
                if (item.state == 0) {
                    item.state = 1;
                    ++count;
                    Level.save();
                }
                ++i;
            }
            if (count > 0) {
                return GameCore.formatTwo(214, GameCore.strings[54], "" + count);
            }
        } else if (needFill) {
            Level item = getLevelItem(slots[0]);
            if (item.state == 0) {
                item.state = 1;
                Level.save();
                return GameCore.formatTwo(214, GameCore.strings[55], "1");
            }
        }
        return null;
    }

    private Level getLevelItem(int index) {
        return findLevel(index, true);
    }

    /**
     * Byte 8 of the row holds the level id as an unsigned byte. A stored -1 (255) means the row
     * has no level and gives null.
     */
    private Level findLevel(int index, boolean visibleOnly) {
        byte[] menu = getElementAt(index);
        int id = menu[8] & 255;
        if (menu[8] == -1) {
            return null;
        }
        return Level.getLevel(id);
    }

    private int levelIdAt(int index) {
        byte[] menu = getElementAt(index);
        if (menu[8] == -1) {
            return -1;
        }
        return menu[8] & 255;
    }

    /**
     * Records the row's level id and, when the level exists, its medal for showRaceResults.
     */
    private void selectLevel(int group) {
        selectedId = levelIdAt(group);
        Level item = Level.getLevel(selectedId);
        if (item != null) {
            selectedKind = item.getMedal();
        }
    }

    /**
     * Copies each level's name and state into its row, then links the group menu to parent 18 and
     * entry row 109 + group.
     */
    private void fillGroup(int group) {
        int count = groupEnds[group] - groupStarts[group] + 1;
        for (int i = 0; i < count; ++i) {
            byte[] menu = getElementAt(groupStarts[group] + i);
            Level item = Level.getLevel(menu[8]);
            setType(menu, item.nameIndex);
            menu[6] = item.state;
        }
        linkElement(12 + group, 18, 109 + group);
    }

    /**
     * Row 133 takes up to 10 numeric characters and row 132 up to 15 characters.
     */
    private void setupAccountInputs() {
        showWarning = false;
        byte[] playMode = getElementAt(133);
        GameCore.setInputNumeric(playMode[8], 1);
        GameCore.setInputCapacity(playMode[8], 10);
        GameCore.setInputCapacity(getElementAt(132)[8], 15);
    }

    /**
     * Hides row 39 when restricted or without an operator, otherwise shows the operator's text and
     * links it to the operator slot. Row 42 is hidden when no catalog URL is known.
     */
    public void updateNetworkItems() {
        if (GameCore.isRestricted() || !GameCore.hasOperator()) {
            setElementType(39, 2);
        } else {
            setElementType(39, GameCore.getOperatorId());
            setParams(39, 1, GameCore.getOperatorSlot());
        }
        if (GameCore.getCatalogUrl() == null) {
            setElementType(42, 2);
        }
    }

    /**
     * Fills rows 161..167 from the seven cars, putting unlocked cars in order and locked
     * placeholders (type 212, byte 6 = 0) last while lockedAtEnd is true. unlockedCount holds the
     * first row with an unlocked car. The car list focus follows focusIndex when one is set;
     * otherwise the first unlocked car is previewed.
     */
    private void fillCarItems() {
        int unlockedCount = -1;
        int outIndex = 0;
        for (int i = 0; i < 7; ++i) {
            if (Level.isCarUnlocked(i)) {
                if (unlockedCount == -1) {
                    unlockedCount = outIndex;
                }
                setElementType(161 + outIndex, Car.layerIds[i]);
                getElementAt(161 + outIndex)[6] = 1;
                ++outIndex;
                continue;
            }
            if (lockedAtEnd) continue;
            setElementType(161 + outIndex, 212);
            getElementAt(161 + outIndex)[6] = 0;
            ++outIndex;
        }
        if (lockedAtEnd) {
            for (int i = outIndex; i < 7; ++i) {
                setElementType(161 + i, 212);
                getElementAt(161 + i)[6] = 0;
            }
        }
        if (focusIndex != -1) {
            for (int k = 0; k < outIndex; ++k) {
                if (findIndexOf(BaseScreen.getType(getElementAt(161 + k))) != focusIndex) continue;
                selectByTag(161 + k);
                break;
            }
            carPreview.setSelected(focusIndex);
        } else {
            int firstIdx = findIndexOf(BaseScreen.getType(getElementAt(161 + unlockedCount)));
            carPreview.setSelected(firstIdx);
        }
    }

    private boolean isBonusSlot() {
        return GameCore.arrayInt2(groupSlots, lastKey);
    }

    /**
     * Defaults to staying on lastKey in currentGroup. If lastKey is in slotTable before its last
     * entry, the next entry becomes pending once its level is unlocked, which can cross groups: 51
     * leads to 58 in menu 13. Returns false for extra slots and for 84.
     */
    private boolean findNextSlot() {
        pendingSlot = currentGroup;
        pendingItem = lastKey;
        for (int i = 0; i < slotTable.length - 1; ++i) {
            if (slotTable[i][1] != lastKey) continue;
            Level item = Level.getLevel(levelIdAt(slotTable[i + 1][1]));
            if (item.state == 1) {
                pendingSlot = slotTable[i + 1][0];
                pendingItem = slotTable[i + 1][1];
            }
            return true;
        }
        return false;
    }

    /**
     * Hints are added only for non-random races, separated from other text by a blank line.
     */
    private String appendHint(String msg) {
        String hint;
        if (!isRandomRace() && (hint = buildGroupHint(currentGroup)) != null) {
            if (msg != null) {
                msg = msg + "\n\n" + hint;
            } else {
                msg = hint;
            }
        }
        return msg;
    }

    /**
     * Fills result rows 115..118 with names and values, marks the player's row, and routes the
     * confirm row and info row back to the next group. After a win (effectId 0 or more) it also
     * builds the message from the end-of-series text and group hints. It arms score submission
     * when the difficulty is positive and an unrestricted operator exists.
     */
    public void showRaceResults(int[] ids, long[] values, int selectedLevel, int effectId, boolean useTimeFormat, String message, int choiceMode) {
        int x = 0;
        if (!isRandomRace()) {
            x = !findNextSlot() ? 1 : 0;
        }
        String[] options = new String[values.length];
        int maxOptLen = 0;
        // Time values are measured as the width of a zero time so every row reserves the same
        // width.
        String timeStr = GameCore.formatTime(0);
        for (int i = 0; i < values.length; ++i) {
            int optLen = 0;
            if (useTimeFormat) {
                options[i] = GameCore.formatTime((int)values[i]);
                optLen = TextRenderer.getTextWidth(timeStr);
            } else {
                options[i] = "" + values[i];
                optLen = TextRenderer.getTextWidth(options[i]);
            }
            if (optLen > maxOptLen) {
                maxOptLen = optLen;
            }
        }
        int availWidth = contentWidth - maxOptLen;
        int numSpaces = availWidth / TextRenderer.getCharWidth(' ');
        for (int i = 0; i < ids.length; ++i) {
            int idx = 115 + i;
            setElementType(idx, 3 + i);
            if (ids.length > 1) {
                String truncated = TextRenderer.truncateText(GameCore.strings[ids[i]], availWidth - TextRenderer.getTextWidth("0. "), "...");
                GameCore.strings[3 + i] = GameCore.formatFour(172, "" + (i + 1), truncated, "" + numSpaces, "" + options[i]);
            } else {
                String truncated = TextRenderer.truncateText(GameCore.strings[ids[i]], availWidth - TextRenderer.getCharWidth(' '), "...");
                // A single result uses the literal backslash-t marker plus numSpaces instead of
                // template 172, with no rank prefix.
                GameCore.strings[3 + i] = new StringBuffer().append(truncated).append("\\t").append(numSpaces).append(" ").append(useTimeFormat ? GameCore.formatTime((int)values[i]) : "" + values[i]).toString();
            }
            if (i == selectedLevel) {
                getElementAt(idx)[6] = 1;
                continue;
            }
            getElementAt(idx)[6] = 0;
        }
        for (int i = ids.length; i < 4; ++i) {
            setElementType(115 + i, 2);
        }
        byte[] confirmItem = getElementAt(113);
        if (isRandomRace()) {
            writeParams(confirmItem, 1, 9);
        } else {
            writeParams(confirmItem, 1, pendingSlot);
        }
        setElementType(114, 2);
        // A negative effectId selects strings[51] for slot 52 and skips the message, badge and
        // submission steps.
        if (effectId < 0) {
            GameCore.strings[52] = GameCore.strings[51];
            return;
        }
        // The end-of-series text (strings[216]) is prefixed only when no next slot exists, lastKey
        // is not an extra slot and the level had no medal.
        if (x != 0 && !isBonusSlot() && selectedKind == -1) {
            if (message == null) {
                message = GameCore.strings[216];
            } else {
                message = GameCore.strings[216] + "\n\n" + message;
            }
        }
        message = appendHint(message);
        markIndex = effectId;
        GameCore.strings[52] = GameCore.strings[50];
        if (!isRandomRace()) {
            if (Level.computeDifficulty() > 0) {
                confirmed = GameCore.hasOperator() && !GameCore.isRestricted();
            }
            if (message != null) {
                byte[] info = getElementAt(1);
                BaseScreen.setTypeNamed(info, 10, message);
                pendingOption = choiceMode;
                if (pendingOption != -1) {
                    carPreview.setSelected(pendingOption);
                    focusIndex = pendingOption;
                }
                if (!confirmed) {
                    writeParams(info, 1, pendingSlot);
                } else if (GameCore.isCommunityFlagged()) {
                    writeParams(info, 1, 32);
                } else {
                    writeParams(info, 0, 0);
                }
            }
            // message is null in the later branches, so only confirmed together with the community
            // flag links row 113 to 32; otherwise row 113's params are cleared if confirmed is
            // set.
            if (message != null) {
                setParams(113, 1, 1);
            } else if (!confirmed || !GameCore.isCommunityFlagged() || message != null) {
                if (confirmed) {
                    setParams(113, 0, 0);
                }
            } else {
                setParams(113, 1, 32);
            }
            setParams(22, 1, pendingSlot);
        }
    }

    /**
     * Row 99 is hidden when menu 16's byte 1 is 17 or the operator is restricted. The toggle
     * labels are rebuilt from save bytes 3, 1 and 0. Row 98 is hidden with a single language, and
     * row 97 is always hidden.
     */
    private void updateOptions() {
        byte[] menu = getItem(16);
        int visible = 1;
        if (menu[1] == 17 || GameCore.hasOperator() && GameCore.isRestricted()) {
            visible = 0;
        }
        getElementAt(99)[6] = (byte) visible;
        setElementTypeNamed(101, 4, GameCore.format(211, GameCore.getSaveByte(3) != 0 ? GameCore.strings[24] : GameCore.strings[25]));
        setElementTypeNamed(96, 5, GameCore.format(28, GameCore.getSaveByte(1) != 0 ? GameCore.strings[24] : GameCore.strings[25]));
        setElementTypeNamed(94, 6, GameCore.format(27, GameCore.getSaveByte(0) != 0 ? GameCore.strings[24] : GameCore.strings[25]));
        if (GameCore.getLanguageCount() == 1) {
            setElementType(98, 2);
        }
        setElementType(97, 2);
        updateSoundItem(0);
    }

    /**
     * Levels with extraIndex 0..3 get one of four random tips from that index's string block
     * before the description. Other values get none. extraIndex also selects the second badge.
     */
    private void showLevelInfo() {
        Level item = Level.getLevel(selectedId);
        if (item.extraIndex >= 0) {
            String hintText = "";
            switch (item.extraIndex + 8) {
                case 8: {
                    hintText = GameCore.strings[225 + GameCore.randomBelow(4)] + "\n\n";
                    break;
                }
                case 9: {
                    hintText = GameCore.strings[237 + GameCore.randomBelow(4)] + "\n\n";
                    break;
                }
                case 10: {
                    hintText = GameCore.strings[233 + GameCore.randomBelow(4)] + "\n\n";
                    break;
                }
                case 11: {
                    hintText = GameCore.strings[229 + GameCore.randomBelow(4)] + "\n\n";
                }
            }
            setElementTypeNamed(134, 3, hintText + item.getDescription());
        } else {
            setElementTypeNamed(134, 3, item.getDescription());
        }
        setParam(134, 1);
        infoIndex = item.extraIndex;
    }

    public void showStartupOnce() {
        if (!started) {
            showStartup();
            started = true;
        }
    }

    public boolean isRandomRace() {
        return randomRace;
    }

    /**
     * The top bar grows to the last title height plus 14 px when that is taller than its default.
     */
    public void drawBackground(Graphics g) {
        g.setColor(8421504);
        int barHeight = Math.max(textHeight + 14, getTopBarHeight());
        g.fillRect(0, 0, GameCore.activeHeight(), barHeight);
        g.fillRect(0, getBottomBarTop(), GameCore.activeHeight(), GameCore.activeWidth() - getBottomBarTop());
        if (drawBackdrop) {
            g.setColor(11579568);
            g.fillRect(0, barHeight, GameCore.activeHeight(), getBottomBarTop() - barHeight);
        }
    }

    /**
     * On menu 9, topReached is set while the slide is still growing, and bottomReached is set on a
     * later call after it ends. isScrollFinished therefore needs a slide that was seen in
     * progress.
     */
    public void updateScrollState() {
        if (getMenuIndex() == 9) {
            if (this.canScrollMore()) {
                topReached = true;
            } else if (topReached) {
                bottomReached = true;
            }
        }
    }

    public boolean isScrollFinished() {
        return this.bottomReached;
    }
}
