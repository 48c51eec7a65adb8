/*
 * Draws every screen of the game on a fixed 128 by 160 canvas. paint chooses what to draw from the
 * state number in pushDelay and hands the work to helpers for menus, a striped blue backdrop, a
 * loading bar, a statistics page and a coin and capacity readout. Text goes through Bootstrap
 * after setData is given one of the three font objects. The helpers share state through static
 * fields: drawMenu clears disableInput once it finishes a full pass, which makes states 11, 17 and
 * 25 stop painting, and every paint recomputes paletteLevel and fadeLevel before it ends with
 * drawSlots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
{
    /**
     * Step count for the state 9 loading bar, where 14 fills the full 128 pixel width.
     */
    private static byte loadingStep = 0;
    /**
     * Screen state that paint switches on to pick what to draw and how to set paletteLevel and
     * fadeLevel.
     */
    private static byte pushDelay = 1;
    /**
     * In state 3, fadeLevel becomes 4 only when this equals 19.
     */
    private static byte conveyorTimer = 1;
    private static byte fadeState = 0;

    static byte game = 1;

    public static Squad[] spriteSheet;
    private static EncodedText saveString;

    private static boolean lastDoor = false;
    public static boolean optionOpen = true;
    /**
     * Starts true and is cleared at the end of drawMenu, so states 11, 17 and 25 paint only until
     * a menu has been drawn once.
     */
    private static boolean disableInput = true;
    private final ShopMenu shopRender = new TitleMenu();
    private static ScrollList skoter;
    private byte curfor;
    private static Object itemFont;
    private static Object textFont;
    private static Object titleFont;
    private static CircularList currentMenu;
    /**
     * Menu compared by identity with currentMenu, so that its title and entries come from
     * getBlockGlyph instead of getGlyph.
     */
    private CircularList font;
    /**
     * Cursor arrow phase, kept in 0..11 by drawMenu and halved into a 0..5 pixel outward offset.
     */
    private static int cursorAnim = 0;
    /**
     * Time in milliseconds when cursorAnim last advanced.
     */
    private long moveTimer = 0L;
    /**
     * Current blink colour of the capacity bar, which toggles between 564651 and red.
     */
    private static int oldDirection;
    /**
     * Counts drawCoinsHud calls while blinking, so the colour flips on every fifth call.
     */
    private static int currentTimer;
    static byte loading1 = 0;
    public static int coins = 10000;
    private static Image logoA = null;
    private static Image logoB = null;
    /**
     * Reset to -1 on every paint, then set from the state.
     */
    private static byte fadeLevel;
    private static byte paletteLevel;
    private static byte firstSetting = 0;
    private static byte secondSetting = 0;
    static byte damage;
    static byte hp2;
    static byte loading2;
    private static byte age;
    static int renderPhase;
    private static int eventTimer;
    private static short midx;
    /**
     * Elapsed milliseconds, shown on the statistics page as mm:ss.
     */
    private static long currentPixelDraw;

    public final void paint(Graphics g)
    {
        // Bootstrap gets the current Graphics before any of its drawing calls below.
        Bootstrap.setGraphics(g);
        switch (pushDelay)
        {
            case 1:
                clearScreen(g);
                break;

            case 2:
                clearScreen(g);
                // Anchor 3 centres the logo on (64, 80), and the second logo sits lower by a third
                // of the first logo's height plus 13 pixels.
                g.drawImage(logoA, 64, 80, 3);
                if (logoB != null)
                {
                    g.drawImage(logoB, 64, 80 + logoA.getHeight() / 3 + 13, 3);
                }
                break;

            case 3:
            case 4:
            case 6:
            case 8:
            case 10:
            case 19:
            case 20:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
                drawMenu(g, true);
                break;

            case 9: // Progress bar
            {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(564651);
                // Shifts bind more loosely than subtraction, so the bar is centred: at step 7 the
                // width is 64 and x is (128 - 64) >> 1 = 32.
                int barWidth = 128 * loadingStep / 14;
                g.fillRect(128 - barWidth >> 1, 140, barWidth, 10);
                Bootstrap.setData(textFont);
                Bootstrap.drawText(Bootstrap.getGlyph(56, saveString), 64, 130 - (Bootstrap.getLineHeight() >> 1), 17);
            }
            break;

            case 11:
                // A return here skips the palette setup and the final drawSlots as well, so
                // nothing more is drawn this frame.
                if (!disableInput)
                {
                    return;
                }
                // falls through
            case 17:
                if (!disableInput)
                {
                    return;
                }
                drawPanel(g);
            break;

            case 18:
                shopRender.render(g);
            break;

            case 21:
                // Draws the frame unless game is 3 or 4 with skoter set and input enabled, in
                // which case paint returns with nothing drawn.
                if (game != 3 && game != 4 || skoter == null || disableInput)
                {
                    drawFrame(g);
                    drawSlots();
                    break;
                }
                return;

            case 22:
                drawFrame(g);
                drawMenu(g, true);
            break;

            case 25:
                if (!disableInput)
                {
                    return;
                }
            {
                clearScreen(g);
                drawGradientBackground(g, 0, 0, 128, 160, 10);
                g.setColor(0);
                // Blacks out the top 120 rows over the backdrop and draws a white divider below
                // them, where skoter is drawn.
                g.fillRect(0, 0, 128, 120);
                g.setColor(0xFFFFFF);
                g.drawLine(0, 120, 128, 120);
                skoter.drawAt(2, 2, 0);
            }
            break;

            // Statistics page: each row puts a label glyph at x 5 and its value at x 118, moving
            // down one line height per row.
            case 30:
            {
                clearScreen(g);
                drawGradientBackground(g, 0, 0, 128, 160, 10);

                Bootstrap.setData(textFont);
                int lineHeight = Bootstrap.getLineHeight();
                int y = 5;
                int x = 5;

                Bootstrap.drawText(Bootstrap.getGlyph(113, saveString), x, y, 4);
                y += lineHeight;
                Bootstrap.drawText(Bootstrap.getGlyph(115, saveString), x, y, 4);
                Bootstrap.drawText(EncodedText.fromString(damage + "", 1), 118, y, 8);
                y += lineHeight;
                Bootstrap.drawText(Bootstrap.getGlyph(116, saveString), x, y, 4);
                Bootstrap.drawText(EncodedText.fromString(hp2 + "", 1), 118, y, 8);
                y += lineHeight;
                Bootstrap.drawText(Bootstrap.getGlyph(114, saveString), x, y, 4);
                Bootstrap.drawText(EncodedText.fromString(loading2 + "", 1), 118, y, 8);
                y += lineHeight;
                Bootstrap.drawText(Bootstrap.getGlyph(117, saveString), x, y, 4);
                Bootstrap.drawText(EncodedText.fromString(age + "", 1), 118, y, 8);
                y += lineHeight;
                Bootstrap.drawText(Bootstrap.getGlyph(118, saveString), x, y, 4);
                Bootstrap.drawText(EncodedText.fromString(renderPhase + "", 1), 118, y, 8);
                y += lineHeight;
                Bootstrap.drawText(Bootstrap.getGlyph(119, saveString), x, y, 4);
                Bootstrap.drawText(EncodedText.fromString(eventTimer + "", 1), 118, y, 8);
                y += lineHeight;
                Bootstrap.drawText(Bootstrap.getGlyph(120, saveString), x, y, 4);
                // For example 125000 ms gives 2 minutes and 5 seconds, which the zero padding
                // turns into "02:05".
                short minutes = (short) (currentPixelDraw / 60000L);
                byte seconds  = (byte) (currentPixelDraw / 1000L % 60L);
                Bootstrap.drawText(EncodedText.fromString((minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (seconds < 10 ? "0" + seconds : "" + seconds), 1), 118, y, 8);
                y += lineHeight;
                Bootstrap.drawText(Bootstrap.getGlyph(121, saveString), x, y, 4);
                Bootstrap.drawText(Bootstrap.getGlyph(midx, saveString), 118, y, 8);
            }
            break;

            case 31:
                drawPanel(g);
            break;

            default:
            break;
        }

        // Both levels are cleared first, so any state not listed below ends this paint with -1.
        paletteLevel = -1;
        fadeLevel = -1;
        switch (pushDelay)
        {
            case 3:
                fadeLevel = -1;
            break;
            case 4:
            case 6:
            case 8:
            case 10:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                paletteLevel = 9;
                fadeLevel = -1;
            break;
            case 19:
            case 22:
            case 28:
            {
                CircularList f = currentMenu;
                int cursor = currentMenu.cursor;
                // The ids that get 13 here are the ones drawMenu shows with a value on the right.
                switch (f.ids[cursor])
                {
                    case 36:
                    case 41:
                    case 54:
                    case 55:
                        paletteLevel = 13;
                    break;

                    default:
                        paletteLevel = 9;
                    break;
                }
                fadeLevel = -1;
            }
            break;
            default:
            break;
        }
        switch (pushDelay)
        {
            case 3:
                if (conveyorTimer == 19)
                {
                    fadeLevel = 4;
                }
            break;

            case 8:
            case 10:
            case 11:
            case 17:
            case 19:
            case 22:
            case 23:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 32:
                fadeLevel = 8;
            break;

            default:
            break;
        }
        // Restores the full-screen clip, since helpers such as drawGradientBackground narrow it.
        g.setClip(0, 0, 128, 160);
        drawSlots();
    }

    public static void drawGradientBackground(Graphics g, int x, int y, int width, int height, int shades)
    {
        // Splits the height into ten bands that get brighter blue by 17 per band, from 0 up to 153
        // in the last one.
        g.setClip(0, y, 128, height);
        int stepHeight = height / 10;
        int h = 0;
        for (int i = 0; i < 9; i++)
        {
            g.setColor(0, 0, h);
            g.fillRect(0, y + i * stepHeight, 128, stepHeight);
            h += 17;
        }
        g.setColor(0, 0, h);
        // The last band takes whatever height is left, so rounding never leaves a gap: a height of
        // 155 gives bands of 15 and a last band of 20 starting at row 135.
        g.fillRect(0, y + stepHeight * 9, 128, height - stepHeight * 9);
        g.setColor(1520716);
        // Overdraws every other row in one colour to give a scanline look.
        for (int i = y; i < y + height; i += 2)
            g.fillRect(0, i, 128, 1);
    }

    private void drawMenu(Graphics g, boolean active)
    {
        if (currentMenu == null)
        {
            return;
        }
        clearScreen(g);
        drawGradientBackground(g, 0, 0, 128, 160, 10);
        int y = 3;

        // Capacity -100 means no title; otherwise capacity holds the title's glyph id, which is
        // wrapped to 118 pixels with the line count in lines[0].
        if (currentMenu.capacity != -100)
        {
            EncodedText title;
            if (currentMenu == font)
            {
                title = Bootstrap.getBlockGlyph(currentMenu.cursor, currentMenu.capacity, null);
            }
            else
            {
                title = Bootstrap.getGlyph(currentMenu.capacity, null);
            }
            Bootstrap.setData(titleFont);
            Bootstrap.measureWidth(title);
            short[] lines = Bootstrap.wrapLines(title, null, 118, (short)124);
            Bootstrap.drawLines(title, lines, 1, lines[0], 64, 3, 17);
            // Entries begin 12 pixels below the last title line.
            y = 3 + lines[0] * Bootstrap.getLineHeight();
            g.setColor(2241433);
            y += 12;
        }

        for (int c = 0; c < currentMenu.count; c++)
        {
            // Hidden entries take no line
            if ((currentMenu.types[c] & 8) != 0)
            {
                continue;
            }

            EncodedText item;
            if (currentMenu == font)
            {
                item = Bootstrap.getBlockGlyph(c, currentMenu.ids[c], null);
            }
            else
            {
                item = Bootstrap.getGlyph(currentMenu.ids[c], null);
            }
            Bootstrap.setData(itemFont);
            int w = Bootstrap.measureWidth(item);
            // Entries with flag 0 are centred and can carry cursor arrows; the rest are drawn from
            // x 2 and never show arrows.
            if (currentMenu.flags[c] == 0)
            {
                // The arrows advance at most once every 100 ms no matter how often paint runs, and
                // cycle through 12 phases.
                if (System.currentTimeMillis() - moveTimer > 100L)
                {
                    cursorAnim++;
                    moveTimer = System.currentTimeMillis();
                }
                cursorAnim %= 12;
                int lefter = 0;
                if ((currentMenu.types[c] & 2) != 0)
                {
                    // Entries with a right-side value are moved 7 pixels left of centre.
                    lefter = -7;
                }

                Bootstrap.drawText(item, lefter + (128 - w >> 1), y + 3 + 3, 20);
                if (currentMenu.cursor == c)
                {
                    // Two triangles point inward at the text from both sides and move out by up to
                    // 5 pixels as cursorAnim grows.
                    Bootstrap.fillTriangleColor(lefter + (128 - w >> 1) - 3 - (cursorAnim >> 1) - 2, y + 3 + 3 + (Bootstrap.getLineHeight() >> 1), lefter + (128 - w >> 1) - 4 - 3 - (cursorAnim >> 1) - 2, y + 3 + 3 + (Bootstrap.getLineHeight() >> 1) - 4, lefter + (128 - w >> 1) - 4 - 3 - (cursorAnim >> 1) - 2, y + 3 + 3 + (Bootstrap.getLineHeight() >> 1) + 4, 0xFF);
                    Bootstrap.fillTriangleColor(lefter + (w + 128 >> 1) + 3 + (cursorAnim >> 1), y + 3 + 3 + (Bootstrap.getLineHeight() >> 1), lefter + (w + 128 >> 1) + 4 + 3 + (cursorAnim >> 1), y + 3 + 3 + (Bootstrap.getLineHeight() >> 1) - 4, lefter + (w + 128 >> 1) + 4 + 3 + (cursorAnim >> 1), y + 3 + 3 + (Bootstrap.getLineHeight() >> 1) + 4, 0xFF);
                }
            }
            else
            {
                Bootstrap.drawText(item, 2, y + 3 + 3, 20);
            }
            // Entries with a value shown on the right
            if ((currentMenu.types[c] & 2) != 0)
            {
                EncodedText valueText = null;
                byte rB = 0;
                switch (currentMenu.ids[c])
                {
                    case 36:
                        // The two settings offset into glyph runs starting at 37 and 47; the flags
                        // for 54 and 55 pick glyph 5 when set and 6 when clear.
                        valueText = Bootstrap.getGlyph(37 + firstSetting, null);
                    break;
                    case 41:
                        valueText = Bootstrap.getGlyph(47 + secondSetting, null);
                    break;
                    case 54:
                        rB = 0;
                        if (!lastDoor)
                        {
                            rB = 1;
                        }
                        valueText = Bootstrap.getGlyph(5 + rB, null);
                    break;
                    case 55:
                        rB = 0;
                        if (!optionOpen)
                        {
                            rB = 1;
                        }
                        valueText = Bootstrap.getGlyph(5 + rB, null);
                    break;
                    default:
                    break;
                }
                // The value is drawn against x 121, and when the entry is selected it gets one
                // arrow just left of its measured width and one at the right edge.
                Bootstrap.drawText(valueText, 121, y + 3 + 3, 24);
                if (currentMenu.cursor == c)
                {
                    int ww = Bootstrap.measureWidth(valueText);
                    Bootstrap.fillTriangleColor(128 - ww - 10, y + 3 + 3 + (Bootstrap.getLineHeight() >> 1), 128 - ww - 14, y + 3 + 3 + (Bootstrap.getLineHeight() >> 1) - 4, 128 - ww - 14, y + 3 + 3 + (Bootstrap.getLineHeight() >> 1) + 4, 0xFF);
                    Bootstrap.fillTriangleColor(123, y + 3 + 3 + (Bootstrap.getLineHeight() >> 1), 126, y + 3 + 3 + (Bootstrap.getLineHeight() >> 1) - 4, 126, y + 3 + 3 + (Bootstrap.getLineHeight() >> 1) + 4, 0xFF);
                }
            }
            // Rows are 12 pixels apart, and hidden rows are skipped before this step, so they
            // leave no gap.
            y += 12;
        }
        disableInput = false;
    }

    private static void drawCoinsHud(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        g.setColor(0xff);
        g.fillRect(0, 0, 128, 0);
        g.setColor(0);

        EncodedText a3 = EncodedText.fromString(coins + " $", 1);
        int w = Bootstrap.measureWidth(a3);

        g.fillRect(114 - w, 0, w + 4, Bootstrap.getLineHeight() + 2);
        Bootstrap.setData(textFont);
        Bootstrap.drawText(a3, 116, 0, 24);

        // Maps the values onto a bar of up to 40 lines: with capacity 225 and loading1 0, h is 225
        // * 80 / 225 / 2 = 40.
        int h = (Building.capacity - loading1) * 80 / 225 / 2;
        int hh = Building.load * 80 / 225 / 2;

        if (Sound.states[26] == 0)
        {
            g.setColor(564651);
        }
        else
        {
            // Blink between the two bar colours
            ++currentTimer;
            if (currentTimer > 4)
            {
                currentTimer = 0;
                // oldDirection starts at 0, so the bar is black until the first flip turns it to
                // 564651.
                if (oldDirection == 564651)
                {
                    oldDirection = 0xff0000;
                }
                else
                {
                    oldDirection = 564651;
                }
            }
            g.setColor(oldDirection);
        }
        // The background is (h + 1) * 2 pixels tall, leaving room for h one-pixel lines set two
        // pixels apart.
        g.fillRect(118, 0, 128, (h + 1) << 1);

        g.setColor(0xff00);
        // The first h - hh lines are green and the last hh lines, the share given by
        // Building.load, are red.
        for (int i = 0; i < h - hh; i++)
        {
            g.fillRect(120, 1 + (i << 1), 6, 1);
        }

        g.setColor(0xff0000);
        for (int i = h - hh; i < h; i++)
        {
            g.fillRect(120, 1 + (i << 1), 6, 1);
        }
    }
}
