/*
 * Draws each frame of a 176×220 screen, with all state held in shared static fields. paint
 * dispatches on state to a background, menu, loading-bar, level-title, statistics or world view.
 * Most menu views repaint only while needsRedraw is set, and drawMenu clears it after a full pass.
 * drawMenu first calls updateLayout, which picks soft-key labels and, in some states, swaps which
 * menu is active, then draws a scrolling window of at most five items. updateDirtyFlags compares
 * gold and a packed gauge key against the last seen values, so drawHud repaints the top bar only
 * after a change and then adds the transition, cutscene or radar overlay for screenState.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    /**
     * Loading-bar progress for state 9; 15 fills the whole 176-pixel width, e.g. 5 gives a
     * 58-pixel bar.
     */
    private static int loadProgress = 0;

    /**
     * Selects the paint branch and the soft-key labels chosen by updateLayout.
     */
    private static int state = 1;

    /**
     * Read by updateLayout only in state 3, where the value 19 sets rightLabel to 3.
     */
    private static int idleState = 1;

    /**
     * World sub-mode: drawHud draws the letterbox transition for 6, the cutscene bars for 7 and
     * the radar for 2, and paint state 21 skips repaints for 3, 4 and 7 while a dialog is open and
     * nothing is dirty.
     */
    static int screenState = 1;

    /**
     * Seeded from the clock, so the state-30 circle positions differ between runs.
     */
    static Random random = new Random(System.currentTimeMillis());

    private static Image backgroundImage;

    private static Image titleImage;

    private static SpriteSheet currentDialog;

    private static Image bannerImage;

    private static SpriteSheet backdropSprite;

    public static int gameSpeed = 1;

    public static int counter = 0;

    public static Label defaultText = Label.fromString("", 1);

    /**
     * Option value for menu item 34: zero shows text 6, anything else text 5.
     */
    private static int pendingValue;

    public static boolean soundEnabled = true;

    /**
     * Gate for the menu-style paint branches; drawMenu clears it after drawing, so those states
     * redraw only after something sets it again.
     */
    private static boolean needsRedraw = true;

    /**
     * State 18 hands the whole paint to this object.
     */
    private static final ProductScreen gameMenu = new DefaultState();

    public static Dialog dialog;

    /**
     * Paint style for unselected menu items.
     */
    static Object textFont;
    /**
     * Paint style for the selected item, menu titles and HUD text.
     */
    static Object titleFont;

    /**
     * Menu drawn by drawMenu; updateLayout replaces it with hintFont in state 22 and characterMenu
     * in state 19.
     */
    private static Menu activeMenu;

    /**
     * Labels of this menu come from the three-argument makeLabel, which is also passed the item
     * index or selection.
     */
    private static Menu fixedMenu;
    private static Menu characterMenu;
    private static Menu hintFont;
    private static Menu bonusScreen;

    /**
     * In state 7, items whose bonus step (0, 4 or 8) exceeds this value get frame-4 markers.
     */
    static int maxStep = 0;

    /**
     * When true, state 7 draws no frame-4 markers whatever maxStep is.
     */
    private static boolean forceSkip = false;

    /**
     * X of the state-30 circle centre, picked in 25..150.
     */
    private static int circleX = 0;

    /**
     * Y of that circle centre, picked in 45..129.
     */
    private static int circleY = 0;

    /**
     * Circle diameter, cycling 0..14.
     */
    private static int circleSize = 0;

    /**
     * Frames left in the pause before the circle grows again; set to 10 after each restart.
     */
    private static int animTick = 0;

    /**
     * Letterbox phase for screenState 6: drawHud clamps it to 10 and adds transitionSpeed each
     * call, and reaching exactly 0 ends the transition.
     */
    static int transitionStep;

    static int transitionSpeed;

    /**
     * Bit 0 asks drawHud to repaint the top bar; bit 1 is set by updateLayout.
     */
    public static int dirtyFlags;

    /**
     * Gold as seen by the last updateDirtyFlags call.
     */
    private static int lastGold;

    /**
     * Packed Cell.col, powerDrain and Cell.row key from the last updateDirtyFlags call.
     */
    private static int lastGaugeKey;

    /**
     * Subtracted from Cell.col for the green gauge and packed into bits 8..15 of the change key.
     */
    static int powerDrain = 0;

    /**
     * Starts at 10000, which the top bar shows as "$ 10 000".
     */
    public static int gold = 10000;

    /**
     * Drawn centred over the background in state 2 when present.
     */
    private static Image gaugeImage = null;

    /**
     * Drawn at (81,100) in states 35 to 39.
     */
    private static Image cursorImage = null;

    /**
     * Set by updateLayout: -1 by default, 3 or 9 in the states listed in its second switch.
     */
    private static int rightLabel;

    /**
     * Set by updateLayout: 2 in state 3, 15 when an option item is selected in states 19, 22 and
     * 28, 10 in the other listed states, otherwise -1.
     */
    private static int leftLabel;

    /**
     * Added to 43 to pick the value text of menu item 42.
     */
    static byte bonusIndex = 0;

    /**
     * Added to 114 to pick the value text of menu item 48.
     */
    private static byte colorIndex = 0;

    /**
     * Shown on the state-30 statistics screen, as are the counters below.
     */
    static int playerScore;

    static int comboCount;

    static int deathCount;

    private static int hintCount;

    static int retries;

    static int bonusCount;

    /**
     * Used as a text id, not a number, in the last state-30 row.
     */
    private static int pendingMisses;

    /**
     * Set true by paint after cursorImage is drawn in states 35 to 39.
     */
    private static boolean fadeDrawn = false;

    private static long elapsedMillis;

    /**
     * Forces the top-bar dirty bit on every updateDirtyFlags call.
     */
    public static boolean bossDefeated = false;

    /**
     * Index into objectPool and objectTypes, so it must stay in 0..6.
     */
    static int cellIndex;

    static Dialog[] objectPool = new Dialog[7];

    /**
     * Caption choice for screenState 7: -1 draws none, 0 draws text 301, any other value text 302.
     */
    static int[] objectTypes = new int[7];

    /**
     * Starts a Painter pass, then draws the view for state; unlisted states draw nothing, and
     * state 2 without gaugeImage gets only the background.
     */
    public final void paint(Graphics graphics) {
        Painter.beginPaint(graphics);
        switch (state) {
            case 1:
                drawBackground(graphics);
                return;

            case 2:
                drawBackground(graphics);
                if (gaugeImage != null) {
                    graphics.drawImage(gaugeImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;

            case 3:
            case 4:
            case 6:
            case 7:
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

                // Skips the frame when nothing changed; drawMenu resets needsRedraw after it
                // draws.
                if (!needsRedraw) {
                    return;
                }
                {
                    drawMenu(graphics, true);
                    drawSoftKeys(graphics);
                    return;
                }

            case 9:
                Graphics gfx = graphics;
                graphics.setColor(0);
                gfx.fillRect(0, 0, 176, 220);
                gfx.setColor(0x089DAB);
                // The shift applies to 176 - barWidth, centring the bar: loadProgress 5 gives
                // width 58 at x 59.
                int barWidth = 176 * loadProgress / 15;
                gfx.fillRect(176 - barWidth >> 1, 193, barWidth, 13);
                Painter.setPaintStyle(titleFont);
                // The caption is centred horizontally, half a line above y 180.
                Painter.drawLabel(Painter.makeLabel(142, defaultText), 88, 180 - (Painter.lineHeight() >> 1), 17);
                return;

            case 11:
                if (!needsRedraw) {
                    return;
                }
                {
                    drawMenu(graphics, 5, 4, false);
                    drawSoftKeys(graphics);
                    return;
                }

            case 17:
                drawMenu(graphics, 88, 1, true);
                drawSoftKeys(graphics);
                return;

            case 18:
                gameMenu.paint(graphics);
                return;

            case 21:
                // While a dialog covers screenState 3, 4 or 7, the world repaints only when marked
                // dirty.
                if ((screenState == 7 || screenState == 3 || screenState == 4) && dialog != null && !needsRedraw) {
                    return;
                }

                // Without the camera, only the background can be drawn.
                if (!Camera.enabled) {
                    drawBackground(graphics);

                    return;
                }

                drawWorld(graphics);
                drawSoftKeys(graphics);
                return;

            case 22:
                if (!needsRedraw) {
                    return;
                }
                if (!Camera.enabled) {
                    drawBackground(graphics);

                    return;
                }

                drawWorld(graphics);
                // Clips the menu to the camera viewport so it overlays only the world area.
                graphics.setClip(0, Camera.clipY, Camera.clipWidth, Camera.clipHeight);
                drawMenu(graphics, false);
                drawSoftKeys(graphics);
                return;

            case 25:
                if (!needsRedraw) {
                    return;
                }
                {
                    gfx = graphics;
                    drawBackground(graphics);
                    // All three are needed: the sprite frame supplies the banner anchor and the
                    // dialog supplies the scroll state.
                    if (currentDialog != null && dialog != null && bannerImage != null) {
                        currentDialog.drawFrame(0, gfx, 0, 0);
                        // Point 2 of frame 0, read as x (0) and y (1); anchor 36 puts the banner's
                        // bottom-left corner there.
                        int anchorX = currentDialog.getPoint(-1, 0, 2, 0);
                        int anchorY = currentDialog.getPoint(-1, 0, 2, 1);
                        gfx.drawImage(bannerImage, anchorX, anchorY, Graphics.BOTTOM | Graphics.LEFT);
                        dialog.setPosition(78, 53, 0);
                        // Frames 3 and 2 mark more text below (y 108) or above (y 53) the text
                        // box.
                        if (dialog.canScrollDown()) {
                            backdropSprite.drawFrame(3, gfx, 164, 108, 0);
                        }
                        if (dialog.canScrollUp()) {
                            backdropSprite.drawFrame(2, gfx, 164, 53, 0);
                        }
                    }

                    drawSoftKeys(graphics);
                    return;
                }

            case 27:
                gfx = graphics;
                graphics.setClip(0, 0, 176, 220);
                gfx.drawImage(backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                int levelIdx;
                Label title = Painter.makeLabel((levelIdx = GameEngine.levelIndex()) + 150, defaultText);
                Painter.setPaintStyle(titleFont);
                Painter.drawLabel(title, 88, 176, 17);
                // Draws "-", text 153, a space, the 1-based level and "-" one line plus 5 pixels
                // above the title; level index 0 shows 1.
                Painter.drawLabel(Label.fromString("-", 1).concat(Painter.makeLabel(153, defaultText)).appendText(" ").appendText(levelIdx + 1 + "").appendText("-"), 88, 176 - Painter.lineHeight() - 5, 17);
                drawSoftKeys(graphics);
                return;

            case 30:
                gfx = graphics;
                drawBackground(graphics);
                if (currentDialog != null) {
                    currentDialog.drawFrame(1, gfx, 0, 0);
                    // a growing red circle at a random spot, restarted every 15 frames after a short pause
                    if (animTick == 0) {
                        // Each wrap of circleSize to 0 picks a new centre and starts a 10-frame
                        // pause.
                        if ((circleSize = (circleSize + 1) % 15) == 0) {
                            circleX = 25 + Math.abs(random.nextInt()) % 126;
                            circleY = 45 + Math.abs(random.nextInt()) % 85;
                            animTick = 10;
                        } else if (circleX >= 25 && circleY >= 45) {
                            int frame = circleSize;
                            gfx.setColor(0xff0000);
                            gfx.fillRect(circleX, circleY, 1, 1);
                            gfx.drawArc(circleX - frame / 2, circleY - frame / 2, frame, frame, 0, 360);
                        }
                    } else {
                        animTick--;
                    }
                    Painter.setPaintStyle(titleFont);
                    // Rows are lineHeight - 3 apart; labels sit left at x 10 and values
                    // right-aligned at x 166, on rows 0, 3, 5 and so on up to 15, then 18.
                    int lineStep = Painter.lineHeight() - 3;
                    Painter.drawLabel(Painter.makeLabel(247, defaultText), 10, 30, 4);
                    Painter.drawLabel(Painter.makeLabel(249, defaultText), 10, 30 + lineStep * 3, 4);
                    Painter.drawLabel(Label.fromString(playerScore + "", 1), 166, 30 + lineStep * 3, 8);
                    Painter.drawLabel(Painter.makeLabel(250, defaultText), 10, 30 + lineStep * 5, 4);
                    Painter.drawLabel(Label.fromString(comboCount + "", 1), 166, 30 + lineStep * 5, 8);
                    Painter.drawLabel(Painter.makeLabel(248, defaultText), 10, 30 + lineStep * 7, 4);
                    Painter.drawLabel(Label.fromString(deathCount + "", 1), 166, 30 + lineStep * 7, 8);
                    Painter.drawLabel(Painter.makeLabel(251, defaultText), 10, 30 + lineStep * 9, 4);
                    Painter.drawLabel(Label.fromString(hintCount + "", 1), 166, 30 + lineStep * 9, 8);
                    Painter.drawLabel(Painter.makeLabel(252, defaultText), 10, 30 + lineStep * 11, 4);
                    Painter.drawLabel(Label.fromString(retries + "", 1), 166, 30 + lineStep * 11, 8);
                    Painter.drawLabel(Painter.makeLabel(253, defaultText), 10, 30 + lineStep * 13, 4);
                    Painter.drawLabel(Label.fromString(bonusCount + "", 1), 166, 30 + lineStep * 13, 8);
                    Painter.drawLabel(Painter.makeLabel(254, defaultText), 10, 30 + lineStep * 15, 4);
                    // Minutes, then seconds within the minute: 125000 ms shows 2'5''.
                    Painter.drawLabel(Label.fromString(elapsedMillis / 60000 + "'" + (elapsedMillis / 1000) % 60 + "''", 1), 166, 30 + lineStep * 15, 8);
                    Painter.drawLabel(Painter.makeLabel(255, defaultText), 10, 30 + lineStep * 18, 4);
                    Painter.drawLabel(Painter.makeLabel(pendingMisses, defaultText), 166, 30 + lineStep * 18, 8);
                }
                drawSoftKeys(graphics);
                return;

            case 31:
                drawMenu(graphics, 88, 1, true);
                drawSoftKeys(graphics);
                return;

            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // Anchor 0 places the image's top-left corner at the point.
                graphics.drawImage(cursorImage, 81, 100, 0);
                fadeDrawn = true;
                return;
        }
    }

    /**
     * Paints a colour ramp over rows bandY to bandY + bandHeight: 19 rectangles start 8 pixels
     * apart at (3,9,12), each step adding (1,3,4), so band i shows on x 8i..8i+7 and band 18
     * reaches the right edge; the last fill paints x 152..159 in (22,66,88), one step past band
     * 18.
     */
    private static void fillBands(
            Graphics graphics, int bandX, int bandY, int bandWidth, int bandHeight, int bandCount) {
        // The clip keeps the ever-wider later bands inside the requested rows.
        graphics.setClip(0, bandY, 176, bandHeight);
        int red = 3;
        int green = 9;
        int blue = 12;
        for (int band = 0; band < 19; band++) {
            graphics.setColor(red, green, blue);
            graphics.fillRect(0 + (band << 3), bandY, band + 1 << 3, bandHeight);
            red++;
            green += 3;
            blue += 4;
        }
        graphics.setColor(red, green, blue);
        graphics.fillRect(152, bandY, 8, bandHeight);
    }

    /**
     * Draws activeMenu: optional title art, the wrapped menu title, then up to five non-hidden
     * items with scroll arrows, and finally clears needsRedraw. Item flag bit 8 hides an item and
     * bit 2 makes it an option item with a value; itemAlign 0 centres it on x 88, and any other
     * value left-aligns it at x 5.
     */
    private static void drawMenu(Graphics graphics, boolean withTitle) {
        if (activeMenu == null) {
            return;
        }

        // Refreshes the key labels and, in states 19 and 22, the active menu before anything below
        // reads activeMenu.
        if (state != 21) {
            updateLayout();
        }

        if (withTitle) {
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                drawBackground(graphics);
            }
            if (titleImage != null) {
                graphics.drawImage(titleImage, 88, 15, Graphics.TOP | Graphics.HCENTER);
            }
        }
        int y;
        // Items start lower under the title art: y 100 with it, 55 without.
        if (withTitle) {
            y = 100;
        } else {
            y = 55;
        }
        Object rowFont;
        Label label;
        Menu menu;
        int itemId;
        // -100 marks a menu with no title.
        if (activeMenu.titleId != -100) {
            if (activeMenu == fixedMenu) {
                label = Painter.makeLabel(activeMenu.selected, activeMenu.titleId, null);
            } else {
                label = Painter.makeLabel(activeMenu.titleId, defaultText);
            }
            Painter.setPaintStyle(titleFont);
            Painter.measureLabel(label);

            // Wraps to 166 pixels; lines[0] holds the line count, which advances y past the title.
            short[] lines = Painter.wrapLines(label, null, 166, (short) 124);
            Painter.drawWrapped(label, lines, 1, lines[0], 88, y, 17);
            y += lines[0] * Painter.lineHeight();
        }
        y += 12;
        int gap = 12;
        // State 28 doubles the row gap to 24.
        if (state == 28) {
            gap += 12;
        }
        // first item of the visible window, keeping the selection near its middle
        int first = activeMenu.selected;
        // Near the end of the list, first moves back by selected + 3 - itemCount; with 6 items and
        // item 4 selected, first becomes 3.
        if (activeMenu.selected + 2 >= activeMenu.itemCount - 1) {
            first -= activeMenu.selected + 2 - activeMenu.itemCount + 1;
        }
        if (first <= 0) {
            first = 0;
        }
        int above = 0;
        // Counts the item at first if visible, then steps back, until two are counted or index 0
        // is reached; from 3 with all items visible it stops at 1.
        for (; above < 2 && first != 0; first--) {
            if ((activeMenu.itemFlags[first] & 8) == 0) {
                above++;
            }
        }
        int shown = 0;
        menu = activeMenu;
        itemId = first;
        // up arrow when a visible item lies above the window
        boolean hasAbove = false;
        for (itemId--; itemId >= 0; itemId--) {
            if ((menu.itemFlags[itemId] & 8) == 0) {
                hasAbove = true;
                break;
            }
        }
        if (hasAbove) {
            backdropSprite.drawFrame(2, graphics, 83, y - 6, 0);
        }
        // Hidden items take no row, so more than five indices may be scanned to fill five rows.
        for (int index = first; index < activeMenu.itemCount && shown < 5; index++) {
            if ((activeMenu.itemFlags[index] & 8) != 0) {
                continue;
            }
            shown++;
            // The selected row is drawn with titleFont's style, other rows with textFont's.
            if (activeMenu.selected == index) {
                rowFont = titleFont;
            } else {
                rowFont = textFont;
            }
            Painter.setPaintStyle(rowFont);
            if (activeMenu == fixedMenu) {
                label = Painter.makeLabel(index, activeMenu.itemIds[index], null);
            } else {
                label = Painter.makeLabel(activeMenu.itemIds[index], null);
            }
            if ((activeMenu.itemFlags[index] & 2) == 0) {
                if (activeMenu.itemAlign[index] == 0) {
                    Painter.drawLabel(label, 88, y, 1);
                } else {
                    Painter.drawLabel(label, 5, y, 4);
                }
                // In state 7, items 150, 151 and 152 need bonus steps 0, 4 and 8.
                if (state == 7) {
                    int bonus = 0;
                    menu = activeMenu;
                    itemId = index;
                    switch (menu.itemIds[itemId]) {
                        case 150:
                            bonus = 0;
                            break;

                        case 151:
                            bonus = 4;
                            break;

                        case 152:
                            bonus = 8;
                            break;

                        default:
                            break;
                    }
                    // Frame 4 brackets the label: a centred label 60 wide gets markers at x 44 and
                    // 125, a left-aligned one at x 12 and width + 12.
                    if (bonus > maxStep && !forceSkip) {
                        int width = Painter.measureLabel(label);
                        if (activeMenu.itemAlign[index] == 0) {
                            backdropSprite.drawFrame(4, graphics, (176 - width) / 2 - 14, y, 0);
                            backdropSprite.drawFrame(4, graphics, (width + 176) / 2 + 7, y, 0);
                        } else {
                            backdropSprite.drawFrame(4, graphics, 12, y, 0);
                            backdropSprite.drawFrame(4, graphics, width + 5 + 7, y, 0);
                        }
                    }
                }
            } else {
                // option item: its label followed by the current value
                int width = Painter.measureLabel(label);
                Label valueLabel = null;
                menu = activeMenu;
                itemId = index;
                switch (menu.itemIds[itemId]) {
                    case 34:
                        // Items 34 and 47 both map onto texts 5 and 6: zero pendingValue and sound
                        // off both show 6.
                        valueLabel = Painter.makeLabel(5 + (pendingValue == 0 ? 1 : 0), defaultText);
                        break;

                    case 42:
                        int kind = 43;
                        int variant = bonusIndex;
                        int id = kind + variant;
                        valueLabel = Painter.makeLabel(id, defaultText);
                        break;

                    case 47:
                        kind = 5;
                        variant = soundEnabled ? (byte) 0 : 1;
                        id = kind + variant;
                        valueLabel = Painter.makeLabel(id, defaultText);
                        break;

                    case 48:
                        id = 114;
                        variant = colorIndex;
                        id = id + variant;
                        valueLabel = Painter.makeLabel(id, defaultText);
                        break;
                }
                int subWidth = Painter.measureLabel(valueLabel);
                if (activeMenu.itemAlign[index] == 0) {
                    // Centres label, 5-pixel gap and value as one block; widths 50 and 30 give a
                    // block of 85, the label at x 45 and the value at x 100.
                    int blockWidth = width + 5 + subWidth;
                    int xLabel = (176 - blockWidth) / 2;
                    int xValue = xLabel + width + 5;
                    Painter.drawLabel(label, xLabel, y, 4);
                    Painter.drawLabel(valueLabel, xValue, y, 4);
                    if (activeMenu.selected == index) {
                        // Arrow frames 0 and 1 flank the block, at x 34 and 135 in that example.
                        backdropSprite.drawFrame(0, graphics, xLabel - 6 - 5, y, 0);
                        backdropSprite.drawFrame(1, graphics, xValue + 5 + subWidth, y, 0);
                    }
                } else {
                    Painter.drawLabel(label, 5, y, 4);
                    // Left-aligned option items put the value one line lower, right-aligned at x
                    // 165, with arrows at 157 minus its width and at 168.
                    Painter.drawLabel(valueLabel, 165, y + Painter.lineHeight(), 8);
                    if (activeMenu.selected == index) {
                        int subW = Painter.measureLabel(valueLabel);
                        backdropSprite.drawFrame(0, graphics, 157 - subW, y + Painter.lineHeight(), 0);
                        backdropSprite.drawFrame(1, graphics, 168, y + Painter.lineHeight(), 0);
                    }
                }
            }
            y += gap;
        }
        menu = activeMenu;
        itemId = first;
        // down arrow when more than four visible items follow the first one
        int below = 0;
        // More than four visible items after first means the five-row window cannot hold them all;
        // state 3 never shows this arrow.
        for (int k = itemId + 1; k < menu.itemCount; k++) {
            if ((menu.itemFlags[k] & 8) == 0) {
                below++;
            }
        }
        if (below > 4 && state != 3) {
            backdropSprite.drawFrame(3, graphics, 83, y + 3, 0);
        }
        needsRedraw = false;
    }

    /**
     * Picks leftLabel and rightLabel for state and sets dirty bit 1; both start at -1, which
     * unlisted states keep. In states 19 and 22 it also swaps activeMenu, so it must run before
     * activeMenu is read.
     */
    private static void updateLayout() {
        leftLabel = -1;
        rightLabel = -1;
        switch (state) {
            case 3:
                leftLabel = 2;
                rightLabel = -1;
                break;

            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                leftLabel = 10;
                rightLabel = -1;
                break;

            case 19:
            case 22:
            case 28: {
                // State 28 keeps whatever menu is already active.
                if (state == 22) {
                    activeMenu = hintFont;
                } else if (state == 19) {
                    activeMenu = characterMenu;
                }
                byte selectedIndex = activeMenu.selected;
                int itemId = activeMenu.itemIds[selectedIndex];
                // Option items 34, 42, 47 and 48 get left label 15, all other items 10.
                switch (itemId) {
                    case 34:
                    case 42:
                    case 47:
                    case 48:
                        leftLabel = 15;
                        rightLabel = -1;
                        break;

                    default:
                        leftLabel = 10;
                        rightLabel = -1;
                        break;
                }
                break;
            }

            // Returns early, so state 21 gets neither a rightLabel from the second switch nor
            // dirty bit 1.
            case 21:
                applyDisplaySettings();
                return;

            default:
                break;
        }

        switch (state) {
            case 3:
                // State 3 shows right label 3 only when idleState is 19, and otherwise keeps -1.
                if (idleState == 19) {
                    rightLabel = 3;
                }
                break;

            case 7:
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
                rightLabel = 9;
                break;
        }
        dirtyFlags |= 2;
    }

    /**
     * Sets dirty bit 0 when gold or the gauge inputs differ from the last call and clears it
     * otherwise, then stores the new values, so the top bar repaints once per change.
     */
    private static void updateDirtyFlags() {
        if (bossDefeated) {
            dirtyFlags |= 1;
        } else {
            // bit 0 marks the top bar dirty when gold or the gauge values changed
            int key = Cell.col << 16 | (powerDrain << 8) | Cell.row;
            if (gold != lastGold || lastGaugeKey != key) {
                dirtyFlags |= 1;
            } else {
                // -2 equals ~1, so this clears only bit 0.
                dirtyFlags &= -2;
            }
            lastGold = gold;
            lastGaugeKey = key;
        }
    }

    /**
     * Repaints the top bar when dirty bit 0 is set, then draws the overlay for screenState: moving
     * letterbox bars for 6, fixed bars with a dialog and caption for 7, and the radar for 2.
     */
    private static void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        if ((dirtyFlags & 1) != 0) {
            // A band strip fills the 26-pixel bar, with a 2-pixel line under it.
            fillBands(graphics, 0, 0, 176, 26, 20);
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0x089DAB);
            graphics.fillRect(0, 26, 176, 2);
            Painter.setPaintStyle(titleFont);
            int goldAmount = gold;
            String prefix = "$ ";
            String text;
            // Groups thousands with a space and pads the last three digits: 12045 gives "$ 12
            // 045".
            if (goldAmount / 1000 > 0) {
                String head = prefix + (goldAmount / 1000) + " ";
                int rest = 0;
                if ((rest = goldAmount % 1000) < 10) {
                    text = head + "00" + rest;
                } else if (rest < 100) {
                    text = head + "0" + rest;
                } else {
                    text = head + rest;
                }
            } else {
                // Below 1000, an extra space precedes the amount: 500 gives "$  500".
                int rest = goldAmount % 1000;
                text = prefix + " " + rest;
            }
            Painter.drawLabel(Label.fromString(text, 1), 70, 5, 20);
            // Ticks are 1 pixel wide at 2-pixel steps from x 110, and a difference of 150 gives 25
            // ticks. Red is drawn after green on the same ticks, so it covers the first ones; row
            // 60 gives 10 red ticks.
            int filledGreen = (50 * (Cell.col - powerDrain) / 150) / 2;
            int filledRed = (50 * Cell.row / 150) / 2;
            graphics.setColor(0xff00);
            for (int bar = 0; bar < filledGreen; bar++) {
                graphics.fillRect(110 + (bar << 1), 3, 1, 6);
            }
            graphics.setColor(0xff0000);
            for (int bar = 0; bar < filledRed; bar++) {
                graphics.fillRect(110 + (bar << 1), 3, 1, 6);
            }
        }
        if (screenState == 6) {
            // Step 10 means fully closed bars, each 50 pixels high.
            if (transitionStep > 10) {
                transitionStep = 10;
            }
            int barSize = transitionStep * 5;
            int fadeSize = barSize > 28 ? barSize : 28;
            if (transitionStep < 10) {
                // Passes the viewport top and the height between the bars, never under 28 pixels
                // each; step 8 gives 40 and 140.
                Camera.shake(fadeSize, 220 - (fadeSize << 1), Camera.originX, Camera.originY);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, barSize);
            graphics.fillRect(0, 220 - barSize, 176, barSize);
            // Advances after drawing; only exactly 0 restores the 28/172 view and switches to
            // display mode 2.
            if ((transitionStep += transitionSpeed ) == 0) {
                Camera.shake(28, 172, Camera.originX, Camera.originY);
                setDisplayMode(2);
                return;
            }
        } else if (screenState == 7) {
            // Fixed bars leave rows 50..169 visible, and the pooled dialog at cellIndex is placed
            // at the lower bar's top edge, y 170.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 50);
            graphics.fillRect(0, 170, 176, 50);
            objectPool[cellIndex].setPosition(0, 170, 0);
            if (objectTypes[cellIndex] != -1) {
                Painter.setPaintStyle(titleFont);
                if (objectTypes[cellIndex] == 0) {
                    Painter.drawLabel(Painter.makeLabel(301, defaultText), 166, 25, 9);
                    return;
                }
                Painter.drawLabel(Painter.makeLabel(302, defaultText), 166, 25, 9);
                return;
            }
        } else if (screenState == 2) {
            drawRadar(graphics);
        }
    }
}
