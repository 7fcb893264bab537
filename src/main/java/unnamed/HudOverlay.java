/*
 * Keeps the HUD's caption timer, counters, blink timer, message and corner icons, and paints them
 * with LCDUI images and TextRenderer. Callers set state with setValueWithTimer, setCount,
 * setIcons, setMessage and startBlink. They advance the timers with tick once per update and then
 * call draw or drawFull. drawFull paints the dial first and layers the needle, digits, caption,
 * message and icons over it. Most positions are the dial corner from centerX and centerY plus an
 * entry of layout row 2, and all numbers go through drawDigits with the shared digit images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the 2D HUD from layout row 2: dial, throttle needle, counters, timer, captions and corner
 * icons.
 */
public class HudOverlay
{

    /**
     * Only the first instance built becomes the static instance.
     */
    public HudOverlay()
    {
        messageId = -1;
        if(instance == null)
            instance = this;
        // If a digit image fails to load, the exception is printed and the timer, count, blink and
        // icon defaults below are still set.
        try
        {
            digits = new Image[10];
            for(int i = 0; i < 10; i++)
                digits[i] = Image.createImage("/hud/num_" + i + ".png");
            // digitWidth is static, so the width of num_0 sets the digit step for drawDigits and
            // drawTime on every instance.
            digitWidth = digits[0].getWidth();
            current = -1;
            previous = -1;
            // maxDigitWidth and maxDigitHeight end as the largest width and height among GameCore
            // images 8 to 11.
            for(int i = 0; i < 4; i++)
            {
                Image d = GameCore.getImage(8 + i);
                if(d.getWidth() > maxDigitWidth)
                    maxDigitWidth = d.getWidth();
                if(d.getHeight() > maxDigitHeight)
                    maxDigitHeight = d.getHeight();
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        countdown = -1;
        lastCountdown = -1;
        count = 0;
        allowOverride = false;
        blinkTimer = 0;
        resetIcons();
    }

    private int getOffsetX()
    {
        return 0;
    }

    private int centerX()
    {
        // Half the room left when the dial image 16 is taken from GameCore.activeHeight();
        // subtraction binds before the shift, so 240 and a 200-wide image give 20.
        return GameCore.activeHeight() - GameCore.getImage(16).getWidth() >> 1;
    }

    private int centerY()
    {
        // Bottom-aligns the dial by taking its height from GameCore.activeWidth().
        return GameCore.activeWidth() - GameCore.getImage(16).getHeight();
    }

    public void getBounds(int a[])
    {
        // a[0] and a[2] get x values from layout entries 13 and 14, and a[1] and a[3] get y values
        // from 15 and 16; with row 2 the x values are centerX()+49 and centerX()+190.
        a[0] = centerX() + layout[2][13] + getOffsetX();
        a[2] = centerX() + layout[2][14] + getOffsetX();
        a[1] = centerY() + layout[2][15];
        a[3] = centerY() + layout[2][16];
    }

    private void setCurrent(int c)
    {
        // Moving the old index into previous makes isChanged report the switch until the next tick
        // copies current back.
        previous = current;
        current = c;
    }

    public void setValueWithTimer(int index, int time)
    {
        // Index 4 is dropped unless allowOverride is set; lastCountdown keeps the full length so
        // drawCountdown can time the slide in and out.
        if(index == 4 && !allowOverride)
            return;
        setCurrent(index);
        countdown = time;
        lastCountdown = time;
    }

    public void setCount(int count1)
    {
        count = count1;
    }

    public int getCurrent()
    {
        return current;
    }

    public int getPrevious()
    {
        return previous;
    }

    public boolean isChanged()
    {
        return previous != current;
    }

    public void tick(int elapsedMS, KeyState input)
    {
        // previous is synced first, so after a tick isChanged is true only if the caption timed
        // out in that tick.
        previous = current;
        if(countdown >= 0)
        {
            // The caption timer drops by a fixed 50 per tick whatever elapsedMS is: a time of 1000
            // reaches 0 after 20 ticks and is cleared on the 21st.
            countdown -= 50;
            if(countdown < 0)
            {
                setCurrent(-1);
                lastCountdown = -1;
            }
        }
        // The blink timer, unlike the caption timer, counts down by the real elapsed time.
        if(blinkTimer > 0)
            blinkTimer -= elapsedMS;
    }

    private void drawBlink()
    {
        // (blinkTimer / 200) & 1 flips every 200: starting from 1399, image 33 is hidden for 1399
        // to 1200, shown for 1199 to 1000, and so on, so it shows three times before the timer
        // runs out.
        if(blinkTimer > 0)
            if((blinkTimer / 200 & 1) != 0)
                GameCore.currentGraphics().drawImage(GameCore.getImage(33), centerX() + 0 + getOffsetX() + layout[2][17], centerY() + layout[2][18], 20);
    }

    public void startBlink()
    {
        blinkTimer = 1399;
    }

    public void drawIcon(int index, int comp, Graphics g, int x, int y)
    {
        Image oPic = GameCore.getImage(index);
        g.drawImage(oPic, x, y, 20);
        // When comp is 0 or more, image 12+comp is centered on the main image's bottom-left
        // corner.
        if(comp >= 0)
        {
            Image iComp = GameCore.getImage(12 + comp);
            g.drawImage(iComp, x - (iComp.getWidth() >> 1), y + oPic.getHeight() - (iComp.getHeight() >> 1), 20);
        }
    }

    public void draw(Graphics g, boolean showIndicator, int ang, int range, long time, boolean blink)
    {
        // Passing -1 for maxCount, part and maxParts makes drawCount and drawBonus draw nothing.
        drawFull(g, showIndicator, ang, range, time, -1, blink, -1, -1);
    }

    public void drawFull(Graphics g, boolean showIndicator, int ang, int range, long time, int maxCount, boolean blink, int part, int maxParts)
    {
        // The call order is the layering, bottom to top. With showIndicator false, only the dial,
        // blink images, needle, message and icons are drawn. Helpers without a Graphics argument
        // draw to GameCore.currentGraphics() rather than g.
        int centerX = centerX();
        int centerY = centerY();
        g.drawImage(GameCore.getImage(16), centerX, centerY, 20);
        if(blink)
            g.drawImage(GameCore.getImage(17), centerX + getOffsetX() + layout[2][2], centerY + layout[2][3], 20);
        drawBlink();
        drawThrottleNeedle(g, ang, range, centerX, centerY);
        if(showIndicator)
        {
            drawDigits(count, 1, g, centerX + getOffsetX() + layout[2][6], centerY + layout[2][7]);
            drawCountdown();
            drawTime(g, (int)time, centerX + getOffsetX() + layout[2][4], centerY + layout[2][5]);
            drawCount(maxCount);
            drawBonus(part, maxParts);
        }
        drawMessage();
        drawIcons();
    }

    private void drawBonus(int part, int maxParts)
    {
        if(maxParts <= 0)
            return;
        // A part of 0 is shown as 1; both numbers share the y from layout entry 9.
        if(part == 0)
            part = 1;
        int centerX = centerX();
        int centerY = centerY();
        drawDigits(part, 1, GameCore.currentGraphics(), centerX + getOffsetX() + layout[2][8], centerY + layout[2][9]);
        drawDigits(maxParts, 1, GameCore.currentGraphics(), centerX + getOffsetX() + layout[2][10], centerY + layout[2][9]);
    }

    // Draws the current caption, sliding it in from above the screen and back out as the timer runs.
    private void drawCountdown()
    {
        if(current != -1)
        {
            // current is -1 or 0 to 4 here, since frameIds holds five string ids, and indices 3
            // and 4 give the same string.
            String text =  GameCore.strings[frameIds[current]];
            int x = 0;
            int y = 5;
            int fh = TextRenderer.getGlyphSize();
            // The caption slides from -fh to y=5 during the first 256 of the timer and back up
            // during the last 256. For example, fh 10, lastCountdown 1000 and countdown 872 give y
            // = -10 + (15*128 >> 8) = -3. The else belongs to the inner if.
            if(countdown >= 0 && lastCountdown > 0)
                if(countdown > lastCountdown - 256)
                    y = -fh + ((y + fh) * (lastCountdown - countdown) >> 8);
                else
                if(countdown < 256)
                    y = -fh + ((y + fh) * countdown >> 8);
            // Centers the text across GameCore.activeHeight().
            x += (GameCore.activeHeight() - TextRenderer.getTextWidth(text))>>1;
            TextRenderer.drawText(text, GameCore.currentGraphics(), x, y, 20);
        }
    }

    private void drawCount(int count1)
    {
        // A negative count1, as draw passes, skips the four-digit counter.
        if(count1 >= 0)
            drawDigits(count1, 4, GameCore.currentGraphics(), centerX() + getOffsetX() + layout[2][11], centerY() + layout[2][12]);
    }

    public void resetIcons()
    {
        // Restores the default corner images 28 and 29.
        setIcons(28, 29);
    }

    public void setIcons(int left, int right)
    {
        leftIcon = left;
        rightIcon = right;
    }

    private void drawIcons()
    {
        // An icon id of 0 or less hides that corner. When GameCore.isHardwareGraphics() is true
        // the left icon sits at the left edge and the right icon at the right; otherwise the two
        // swap sides. Each sits 1 pixel in from its side and the bottom.
        if(leftIcon > 0)
        {
            Image li = GameCore.getImage(leftIcon);
            int x ;
			if(GameCore.isHardwareGraphics())
				x = 1;
			else
				x = GameCore.activeHeight() - li.getWidth() - 1;
            int y = GameCore.activeWidth() - li.getHeight() - 1;
            GameCore.currentGraphics().drawImage(li, x, y, 20);
        }
        if(rightIcon > 0)
        {
            Image ri = GameCore.getImage(rightIcon);
            int x ;
			if(GameCore.isHardwareGraphics())
				x = GameCore.activeHeight() - ri.getWidth() - 1;
			else
				x = 1;
            int y = GameCore.activeWidth() - ri.getHeight() - 1;
            GameCore.currentGraphics().drawImage(ri, x, y, 20);
        }
    }

    public void setMessage(int messageId1)
    {
        messageId = messageId1;
    }

    private void drawMessage()
    {
        // Only positive ids are drawn, so the constructor's -1 shows nothing.
        if(messageId > 0)
        {
            String lines[] = GameCore.getStrings(messageId, GameCore.activeHeight()-14);
            // The text is wrapped to activeHeight()-14 and raised by half its line count, rounded
            // up, in line heights. For example, 3 lines of height 12 on activeWidth 320 start at
            // ((320-39) >> 1) - 24 = 116, and never above 1.
            int adjust = lines.length + 1 >> 1;
            adjust *= TextRenderer.getLineHeight();
            TextRenderer.drawLines(lines, 0, 0, GameCore.currentGraphics(), 7, Math.max(1, (GameCore.activeWidth() - 39 >> 1) - adjust), GameCore.activeHeight()-14, GameCore.activeWidth(), 3 | 16, true);
        }
    }

    private void drawTime(Graphics g, int time, int x, int y)
    {
        long ms = time;
        // Negative times show as zero.
        if(time < 0)
            ms = 0L;
        // For 83456 ms: t = 83, cents = 456 / 10 = 45, minutes 1 and seconds 23, drawn as 01, 23
        // and 45; minutes stop at 99.
        int t = (int)(ms / 1000L);
        int cents = (int)(ms - (long)(t * 1000)) / 10;
        int secondsLeft = t;
        int minutes = secondsLeft / 60;
        int seconds = secondsLeft - minutes * 60;
        if(minutes > 99)
            minutes = 99;
        drawDigits(minutes, 2, g, x, y);
        // Each pair is followed by two digit cells plus the extra gap in layout entry 21, which is
        // 2 in row 2.
        x += layout[2][21] + 2 * (digitWidth + layout[2][20]);
        drawDigits(seconds, 2, g, x, y);
        x += layout[2][21] + 2 * (digitWidth + layout[2][20]);
        drawDigits(cents, 2, g, x, y);
    }

    private void drawDigits(int value, int numDigits, Graphics g, int x, int y)
    {
        // Draws the lowest numDigits digits right-aligned, from the rightmost cell leftwards, and
        // pads with 0 once the value's digits run out: 7 in two cells gives 07, and 123 gives 23.
        // Zero and negative values draw all zeros because the counting loop stops at once. The
        // cell pitch is digitWidth plus layout entry 20.
        int count1;
        int n = value;
        for(count1 = 0; n > 0; count1++)
            n /= 10;

        int n1 = x + (digitWidth + layout[2][20]) * (numDigits - 1);
        for(int i = 0; i < numDigits; i++)
        {
            if(i >= count1)
            {
                g.drawImage(digits[0], n1, y, 20);
            } else
            {
                g.drawImage(digits[value % 10], n1, y, 20);
                value /= 10;
            }
            n1 -= digitWidth + layout[2][20];
        }
    }

    public void drawThrottleNeedle(Graphics g, int ang, int range, int centerX, int centerY)
    {
        // The magnitude of ang is clamped to range and mapped linearly onto 768 to 3328 of the
        // angle unit that sinFixed and cosFixed take; half of range gives 768 + 1280 = 2048.
        ang = 768 + (320 * 8 * Math.min(ang >= 0 ? ang : -ang, range)) / range;
        int h = SceneRenderer.cosFixed(ang);
        int w = SceneRenderer.sinFixed(ang);
        int x = centerX + layout[2][0] + getOffsetX();
        int y = centerY + layout[2][1];
        int r = layout[2][19];
        // The tip is the pivot from layout entries 0 and 1, moved by -sin and +cos, each shifted
        // right by layout entry 19 (8 in row 2).
        x -= w >> r;
        y += h >> r;
        // -65536 is 0xFFFF0000, so the line is red.
        g.setColor(-65536);
        g.drawLine(centerX + layout[2][0] + getOffsetX(), centerY + layout[2][1], x, y);
    }

    /**
     * Four rows of 22 dial-relative values, of which this class reads only row 2. Entries 0-1 are
     * the needle pivot, 2-3 the blink image, 4-5 the timer, 6-7 the count, 8-10 the bonus numbers,
     * 11-12 the four-digit counter, 13-16 the bounds and 17-18 the blink overlay. Entry 19 is the
     * needle shift, 20 the digit gap and 21 the gap between time pairs.
     */
    private static final int layout[][] = {
        {71, 29, 58, 16, 10, 10, 37, 24, 101, 24, 
        111, 95, 10, 10, 117, 3, 4, 8, 24, 8, 
        1, 2}, {95, 31, 82, 18, 20, 10, 54, 26, 136, 26, 
        148, 133, 10, 17, 158, 3, 4, 18, 25, 8, 
        1, 2}, {127, 31, 114, 18, 52, 10, 86, 26, 168, 26, 
        180, 165, 10, 49, 190, 3, 4, 50, 25, 8, 
        1, 2}, {191, 59, 170, 38, 48, 19, 116, 46, 266, 46, 
        284, 257, 19, 44, 307, 6, 10, 51, 47, 7, 
        2, 4}
    };
    /**
     * Maps the caption index current to an id into GameCore.strings.
     */
    private static final int frameIds[] = {204, 205, 206, 207, 207};
    public static HudOverlay instance = null;
    private Image digits[];
    /**
     * Caption index, or -1 when no caption is shown.
     */
    private int current;
    private int previous;
    /**
     * Time left on the caption, below 0 when none; lastCountdown holds its starting value.
     */
    private int countdown;
    private int lastCountdown;
    private int count;
    public int maxDigitWidth;
    public int maxDigitHeight;
    public static int digitWidth = 0;
    private boolean allowOverride;
    private int leftIcon;
    private int rightIcon;
    /**
     * Time left on the blink started by startBlink.
     */
    private int blinkTimer;
    private int messageId;

}
