/*
 * Draws and drives the in-game menus, side panels, info screens and soft-key labels, and keeps the
 * game's shared static state: unit groups, short-lived sprite effects, per-level data and the
 * camera centre. drawPanel, drawInfo and drawList all render the current `dialog` text box, so
 * `moveMenu` or other code must build that box before they draw anything. `resetList` must run
 * before `drawList` so that the scroll window and panel geometry match `actionList`. `loadData`
 * reads the current level's records from resource 40 into `levelData`, `mapCells`, `mapHeights`
 * and `mapExtra`. `reset` drops the effects, actors, HUD slots and cached sprites between
 * sessions.
 */
package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    private static final int MAX_EFFECTS       = 10;

    private static final int DIALOG_ITEM_HEIGHT = 26;
    private static final int MAX_VISIBLE_ITEMS  = 4;

    private static final int STATE_MAIN_LOOP = 1;
    private static final int STATE_VICTORY = 3;

    private static int state        = STATE_MAIN_LOOP;

    private static int selectedMode = -1;

    private static int lastAction = 0;
    static int screenState = 1;

    private static Image backgroundImage;
    private static Image titleImage;

    private static SpriteSet cursorSprite;

    private static SpriteSet backdropSprite;

    /**
     * Unit groups indexed by `group.kind` (0 to 2); the number of live groups of each kind is kept
     * in `groupCounts[kind]`, not in the array length.
     */
    public static EntityGroup[][]  unitGroups = new EntityGroup[3][];
    public static int              selectedUnit = 0;
    public static int       gameSpeed    = 1;
    public static int       counter     = 0;
    public static EncodedText      defaultText  = EncodedText.fromString("", 1);

    private static SpriteSet[]     dialogs;
    private static SpriteSet activeDialog;
    public static SpriteSet activeUnit;

    static boolean      endlessRun           = false;
    public  static Avatar dialog;
    static Object       textFont;
    static Object       titleFont;
    private static Font introScript;
    private static Font bonusScreen;
    static int           currentLevel      = 0;
    /**
     * Read by `moveMenu` as pairs: entry i uses index 2*i for the low value and 2*i+1 for the high
     * value, so at least 10 bytes are needed for the five entries.
     */
    private static byte[]        checksums;    // low/high value pair per menu entry
    private static int           menuIndex     = 0;    // 0-4
    public static int       dirtyFlags;    // bit value 2: soft key labels need redrawing
    public static int       bonus         = 0;
    public static byte[]    actionList    = { 1, 2, 3, 4 };
    private static int           commandCount = 0;          // number of items in the action list
    private static int           listTop      = 0;          // index of first visible item (scroll)
    public static int       actionIndex   = 0;    // currently selected menu item index
    private static int           visibleCount = 0;          // number of visible items
    private static int           panelX       = 0;          // left pixel of side-panel
    private static int           panelY       = 0;          // top pixel of side-panel
    private static int           panelHeight  = 0;          // height of side-panel
    public static int       viewY;
    private static SpriteSet buttonSprite;
    private static SpriteSet optionsPanel;

    /**
     * Instance state, unlike most fields, so the arc animation advances only on the instance whose
     * `drawList` is called.
     */
    private int arcStart   = 0;   // start angle of the animated arc
    private int arcSweep = 0;   // end angle of the animated arc

    /**
     * Panel rectangle as x, y, width, height; `altBounds` and `innerBounds` use the same layout.
     */
    private static short[] bounds   = new short[4];
    static short[]  altBounds = new short[4];

    private static short[] innerBounds = new short[4];
    private static int     rightLabel;
    private static int     leftLabel;

    static int[] groupCounts = new int[3];

    static boolean dirty = false;

    static int bonusCount2;

    static int bonusTotal;

    static int anchorX;

    static int tempB;

    static int frameCountdown = 0;

    static int turnCount = 0;

    /**
     * Parallel arrays: slot i holds an animator and its position; a null slot is free.
     * `effectCount` counts the non-null slots.
     */
    private static SpriteAnimator[] effects    = new SpriteAnimator[MAX_EFFECTS];
    private static int[]            effectX    = new int[MAX_EFFECTS];
    private static int[]            effectY    = new int[MAX_EFFECTS];
    private static int              effectCount = 0;

    static short[]  mapCells;
    static short[] mapHeights;
    static short[] mapExtra;
    static byte[][]       levelData;

    private static byte dataHeader   = 0;
    static byte bonusIndex   = 0;
    static byte layerFlag;
    private static byte charMask    = 0;
    static int    bonusA             = 0;
    static int    bonusB             = 0;
    static int          timeLimit      = 50;
    static short          highlightAction;

    private static Actor[]        actorList;
    private static int             spriteCount         = 0;

    /**
     * Maps each action id to its button sprite frame; at present frame equals id for ids 0 to 29.
     */
    private static byte[] itemIds = new byte[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };

    // text id of each action's description, -1 where there is none
    private static short[] spriteFrames = new short[]{ 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 94, 95,
            96, 97, 98, 99, 100, 101, 102, 84, 85, -1,
            86, 89, 87, 88, 9, -1, -1, 246 };

    /**
     * Draws the framed text panel inside `bounds` and returns at once when no `dialog` exists. On
     * `screenState` 5 it draws the menu page: the text to the right of a divider at `altBounds`,
     * an icon chosen by `menuIndex`, and left/right navigation arrows. On frame 0, outside modes 6
     * and 7, the text fills the inner area. Otherwise it draws the divided layout, and unless
     * frame is 1 it adds a picture of the selected action for mode 6 or 7. Scroll arrows above and
     * below are drawn last so they sit over the frame.
     */
    private static void drawPanel(Graphics g, int frame) {
        if (dialog == null) {
            return;
        }

        // Black background with horizontal stripes
        g.setColor(0);
        g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        g.setColor(1520716);

        // Every second row from the top is filled, giving one-pixel stripes over the background
        // fill; a height of 10 gives stripes at rows 0, 2, 4, 6 and 8.
        for(int row = 0; row < bounds[3]; row += 2) {
            g.fillRect(bounds[0], bounds[1] + row, bounds[2], 1);
        }

        // Panel frame sprite
        optionsPanel.draw(frame, g, bounds[0] - 5, bounds[1] - 5);

        // Panel border: four strips
        g.setColor(564651);
        // The four strips, each 3 pixels thick, are the left, top, bottom and right edges, drawn
        // inside the panel rectangle.
        g.fillRect(bounds[0],                bounds[1],                     3,          bounds[3]);
        g.fillRect(bounds[0],                bounds[1],                     bounds[2],  3);
        g.fillRect(bounds[0],                bounds[1] + bounds[3] - 3,     bounds[2],  3);
        g.fillRect(bounds[0] + bounds[2] - 3, bounds[1],                    3,          bounds[3]);

        if (screenState == 5) {
            g.setColor(16777215);
            g.fillRect(altBounds[0] - 5, altBounds[1], 1, altBounds[3]);

            dialog.layout(altBounds[0], altBounds[1], 20);

            // Icon selection switch
            SpriteSet icon;
            // menuIndex 0 to 4 maps to dialogs 10, 11, 12, 4 and 14; `moveMenu` keeps `menuIndex`
            // in that range, so the null default is not reached from there.
            switch(menuIndex + 20) {
                case 20 -> icon = dialogs[10];
                case 21 -> icon = dialogs[11];
                case 22 -> icon = dialogs[12];
                case 23 -> icon = dialogs[4];
                case 24 -> icon = dialogs[14];
                default  -> icon = null;
            }

            SpriteSet extraIcon = icon;
            // Entry 3 also draws dialogs[5] 10 pixels above the main icon; both sprite sets get
            // `flag` 1 before drawing.
            if (menuIndex + 20 == 23) {
                extraIcon = dialogs[5];
                extraIcon.flag = 1;
                icon.flag = 1;
                extraIcon.draw(2, g, 50, 90);
            }

            icon.draw(2, g, 50, 100);

            // Navigation arrows (left + right)
            backdropSprite.drawTransformed(0, g, bounds[0] + 10,         innerBounds[1] + innerBounds[3] / 4, 0);
            backdropSprite.drawTransformed(1, g, altBounds[0] - 15,      innerBounds[1] + innerBounds[3] / 4, 0);

        } else if (frame == 0 && selectedMode != 6 && selectedMode != 7) {
            dialog.layout(innerBounds[0], bounds[1] + 20, 20);

        } else {
            g.setColor(16777215);
            g.fillRect(altBounds[0] - 5, altBounds[1], 1, altBounds[3]);

            dialog.layout(altBounds[0], altBounds[1], 20);

            if (frame != 1) {
                if (selectedMode == 6) {
                    // Centres a picture 32 pixels wider than the text column in the space left of
                    // it, e.g. inner width 160 and text width 80 give (160 - 80 - 32) / 2 = 24.
                    int x = innerBounds[0] + (innerBounds[2] - altBounds[2] - 32 >> 1);
                    int y = innerBounds[1] + (innerBounds[3] >> 2);
                    Cell.sheet.draw(0 + actionList[actionIndex], g, x, y);

                } else if (selectedMode == 7) {
                    int x = innerBounds[0] + (innerBounds[2] - altBounds[2] >> 1);
                    int y = innerBounds[1] + (innerBounds[3] >> 2);
                    buttonSprite.draw(actionList[actionIndex], g, x - 26, y);
                }
            }
        }

        // Scroll-more-below arrow
        if (dialog.hasMoreBelow()) {
            // Arrow sprite 3 marks text below and sprite 2 text above; both are centred on the
            // text column, 4 pixels left of its middle.
            backdropSprite.drawTransformed(3, g, altBounds[0] + (altBounds[2] >> 1) - 4, bounds[1] + bounds[3], 0);
        }

        // Scroll-more-above arrow
        if (dialog.hasMoreAbove()) {
            backdropSprite.drawTransformed(2, g, altBounds[0] + (altBounds[2] >> 1) - 4, bounds[1] - 6, 0);
        }
    }

    /**
     * Steps `menuIndex` by `step` with wrap-around (4 + 1 gives 0, 0 - 1 gives 4). The loop ends
     * only on an entry whose high byte is nonzero, so zero-high entries are skipped. It then
     * rebuilds `dialog` from the entry's title, a range line and its description text.
     */
    private static void moveMenu(int step) {
        // skip entries whose high value is zero
        do {
            menuIndex += step;
            if (step > 0 && menuIndex == 5) {
                menuIndex = 0;
            } else if (step < 0 && menuIndex < 0) {
                menuIndex = 4;
            }
        } while(checksums[2 * menuIndex + 1] == 0);

        byte low = checksums[2 * menuIndex];
        byte high = checksums[2 * menuIndex + 1];
        EncodedText title = PlatformInit.itemText(165 + menuIndex, defaultText);
        Object unusedText = null;
        EncodedText header = title.appendText("||").concat(PlatformInit.itemText(175, defaultText));
        EncodedText withRange;
        // A range with equal ends is shown once: low 2, high 5 gives ": 2-5||", while low 3, high
        // 3 gives ": 3||".
        if (low != high) {
            withRange = header.appendText((new StringBuffer()).append(": ").append(low).append("-").append(high).append("||").toString());
        } else {
            withRange = header.appendText((new StringBuffer()).append(": ").append(low).append("||").toString());
        }

        EncodedText text = withRange.concat(PlatformInit.itemText(170 + menuIndex, (EncodedText)null));
        // The new box is sized to the text column in `altBounds`, which is where `drawPanel` lays
        // it out.
        dialog = new Avatar(-1, null, text, textFont, altBounds[2], altBounds[3]);
    }

    /**
     * Resets the selection and scroll to the top of `actionList` and computes the list panel
     * geometry. At most 4 rows of 26 pixels are shown, so `panelHeight` is always 104 and `panelY`
     * is 38 + (152 - 104) / 2 = 62. `panelX` is 145 for the right side and 5 for the left.
     */
    private static void resetList(boolean rightSide) {
        actionIndex   = 0;
        listTop = 0;
        commandCount   = actionList.length;
        visibleCount = actionList.length < MAX_VISIBLE_ITEMS ? actionList.length : MAX_VISIBLE_ITEMS;
        panelHeight  = MAX_VISIBLE_ITEMS * DIALOG_ITEM_HEIGHT;
        panelY   = 38 + (152 - panelHeight) / 2;
        panelX    = rightSide ? 145 : 5;
    }

    /**
     * Draws the vertical action list at `panelX`/`panelY` with a description box for the selected
     * item. When `lastAction` is 2 the box opens to the right and shows the selected unit's health
     * and rank. Otherwise the box opens to the left with the description, a price and some
     * counters, and unusable actions are marked. The `actionList` entries must be valid indices
     * into `spriteFrames` and `itemIds`, and `resetList` must have set the scroll window.
     */
    private void drawList(Graphics g) {
        g.setColor(3637);
        g.fillRect(panelX,  panelY - 4,               26, 4);
        g.setColor(3637);
        g.fillRect(panelX,  panelY + panelHeight, 26, 4);

        backdropSprite.drawTransformed(3, g, panelX + 13 - 4,  panelY + panelHeight + 5,          0);
        backdropSprite.drawTransformed(2, g, panelX + 13 - 4,  panelY - 5 - 6, 0);

        g.setColor(208724);
        g.fillRect(panelX, panelY, 26, panelHeight);
        PlatformInit.setFont(textFont);
        int textHeight = 26;
        short[] wrapped = null;
        int textWidth = 0;
        // A description wider than 77 pixels is wrapped to 77 and the box grows by one line
        // height; a -1 text id leaves `defaultText` as it was and `textWidth` at 0.
        if (spriteFrames[actionList[actionIndex]] >= 0) {
            defaultText = PlatformInit.itemText(spriteFrames[actionList[actionIndex]], defaultText);
            textWidth = PlatformInit.textWidth(defaultText);
            if (textWidth > 77) {
                wrapped = PlatformInit.wrapText(defaultText, (short[])null, 77, (short)124);
                textHeight += PlatformInit.lineHeight();
            }
        }

        if (lastAction == 2) {
            int x = panelX;
            int y = panelY;
            int infoY = y + (actionIndex - listTop) * DIALOG_ITEM_HEIGHT;
            int infoX = x + 26;
            g.setColor(208724);
            g.fillRect(infoX, infoY, 80, textHeight);
            buttonSprite.draw(34, g, infoX, infoY);
            buttonSprite.draw(35, g, infoX, infoY + textHeight);
            PlatformInit.setFont(textFont);
            if (actionList[actionIndex] == 26) {
                PlatformInit.drawText(PlatformInit.itemText(9, defaultText), infoX + 4, infoY + 4, 4);
            } else if (actionList[actionIndex] != 28) {
                infoY += 2;
                if (wrapped == null) {
                    PlatformInit.drawText(defaultText, infoX + 2, infoY, 4);
                } else {
                    PlatformInit.drawWrapped(defaultText, wrapped, 1, wrapped[0], infoX + 2, infoY, 4);
                    infoY += PlatformInit.lineHeight() * (wrapped[0] - 1);
                }

                // List row r shows the unit at `members[4 - r]`, so the first row is member 4 and
                // the fourth is member 1.
                Enemy unit = unitGroups[0][selectedUnit].members[5 - actionIndex - 1];
                int barY = infoY + (PlatformInit.lineHeight() + 2);
                // health bar
                g.setColor(65280);
                // Health bar width is scaled to 30 pixels, e.g. hp 15 of maxHp 40 gives 30 * 15 /
                // 40 = 11; `maxHp` must not be zero.
                g.fillRect(infoX + 2, barY, 30 * unit.hp / unit.maxHp, 3);
                g.setColor(255);
                g.drawRect(infoX + 2, barY, 30, 3);
                g.setColor(65280);
                barY += 4;
                // one chevron per rank
                if (unit.rank >= 1) {
                    g.drawLine(infoX + 2 + 4, barY, infoX + 2, barY + 4);
                    g.drawLine(infoX + 2 + 4, barY, infoX + 2 + 8, barY + 4);
                }

                barY += 2;
                if (unit.rank == 2) {
                    g.drawLine(infoX + 2 + 4, barY, infoX + 2, barY + 4);
                    g.drawLine(infoX + 2 + 4, barY, infoX + 2 + 8, barY + 4);
                }
            }

            for(int item = listTop; item < listTop + visibleCount; ++item) {
                buttonSprite.draw(itemIds[actionList[item]], g, x, y);
                if (item == actionIndex) {
                    if (actionList[actionIndex] != 28 && actionList[actionIndex] != 26) {
                        buttonSprite.draw(32, g, x, y);
                    } else {
                        buttonSprite.draw(31, g, x, y);
                    }
                }

                y += DIALOG_ITEM_HEIGHT;
            }
        } else {
            // For action 3, when usable, an arc of radius 50 is drawn round the camera target in
            // screen coordinates. Each frame first grows the sweep by 20 up to 360, then moves the
            // start by 20 up to 360, then resets both to 0, so one full cycle takes about 37
            // frames.
            if (actionList[actionIndex] == 3 && canUse(actionList[actionIndex])) {
                int centerX = Camera.targetX - Camera.worldX;
                int centerY = Camera.targetY - Camera.worldY + Camera.viewTop;
                g.setColor(16777215);
                g.drawArc(centerX - 50, centerY - 50, 100, 100, arcStart + 2, arcSweep - arcStart);
                if (arcSweep < 360) {
                    arcSweep += 20;
                } else {
                    arcSweep = 360;
                    if (arcStart < 360) {
                        arcStart += 20;
                    } else {
                        arcStart = 0;
                        arcSweep = 0;
                    }
                }
            }

            int x = panelX;
            int y = panelY;

            for(int item = listTop; item < listTop + visibleCount; ++item) {
                if (item == actionIndex) {
                    g.setColor(208724);
                    // The description box is drawn 80 pixels to the left of the list column,
                    // ending 5 pixels before it.
                    g.fillRect(x - 85 + 5, y, 80, textHeight);
                    buttonSprite.draw(36, g, x, y);
                    buttonSprite.draw(37, g, x, y + textHeight);
                }

                if (!canUse(actionList[item])) {
                    buttonSprite.draw(30, g, x, y);
                    if (item == actionIndex) {
                        buttonSprite.draw(32, g, x, y);
                        PlatformInit.drawText(PlatformInit.itemText(176, defaultText), x - 2, y + 2, 8);
                    }
                } else {
                    buttonSprite.draw(itemIds[actionList[item]], g, x, y);
                    if (item == actionIndex) {
                        buttonSprite.draw(31, g, x, y);
                    }

                    if (item == actionIndex) {
                        // Actions 14, 17 and 18 show the current value of `bonus`, `Cell.coins` or
                        // `Cell.keys` on the button.
                        switch (actionList[item]) {
                            case 14 -> PlatformInit.drawText(EncodedText.fromString((new StringBuffer()).append("").append(bonus).toString(), 1), x + 3, y + 1, 4);
                            case 17 -> PlatformInit.drawText(EncodedText.fromString((new StringBuffer()).append("").append(Cell.coins).toString(), 1), x + 3, y + 1, 4);
                            case 18 -> PlatformInit.drawText(EncodedText.fromString((new StringBuffer()).append("").append(Cell.keys).toString(), 1), x + 3, y + 1, 4);
                            default -> { }
                        }

                        int price = getPrice(actionList[actionIndex]);
                        // The price line goes below the description: at the box's bottom for one
                        // line, and one line lower for wrapped text; a price of 0 is not shown.
                        if (textWidth <= 77) {
                            if (spriteFrames[actionList[actionIndex]] >= 0) {
                                PlatformInit.drawText(defaultText, x - 2, y + 2, 8);
                            }
                            if (price != 0) {
                                PlatformInit.drawText(EncodedText.fromString((new StringBuffer()).append(price).append(" $").toString(), 1), x - 2, y + textHeight - 2, 40);
                            }
                        } else {
                            PlatformInit.drawWrapped(defaultText, wrapped, 1, wrapped[0], x - 2, y, 8);
                            if (price != 0) {
                                PlatformInit.drawText(EncodedText.fromString((new StringBuffer()).append(price).append(" $").toString(), 1), x - 2, y + textHeight, 40);
                            }
                        }
                    }
                }

                if (item == actionIndex) {
                    buttonSprite.draw(32, g, x, y);
                }

                // The action whose id equals `highlightAction` gets the swept-line highlight on its
                // button.
                if (actionList[item] == highlightAction) {
                    setCornerBounds(x, y);
                    drawSweepLines(g, 26, 16742195);
                }

                y += DIALOG_ITEM_HEIGHT;
            }

            // empty slots below the list
            for(int slot = listTop + visibleCount; slot < MAX_VISIBLE_ITEMS; ++slot) {
                buttonSprite.draw(28, g, x, y);
                y += DIALOG_ITEM_HEIGHT;
            }
        }
    }

    /**
     * Draws a full-screen text page: either the background image centred at (88, 110) or a plain
     * fill, an optional title image, the box's own title line when `id` is not negative and `icon`
     * is set, and then the text with scroll arrows. When `clipped` is false, `dialog.layout` draws
     * the text and returns its height. Otherwise the visible lines are drawn directly from the
     * box's scroll state.
     */
    private static void drawInfo(Graphics g, int x, int anchor, boolean clipped) {
        if (dialog == null) {
            return;
        }

        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            drawBackground(g);
        }

        int top = 30;
        if (titleImage != null) {
            g.drawImage(titleImage, 88, 15, Graphics.TOP | Graphics.HCENTER);
            // Text starts 30 pixels below the top, pushed down by the title image's height when
            // there is one.
            top = 30 + titleImage.getHeight();
        }

        Avatar box = dialog;
        if (box.id >= 0 && box.icon != null) {
            EncodedText title = PlatformInit.itemText(box.id, defaultText);
            PlatformInit.setFont(box.icon);
            PlatformInit.drawText(title, 88, top, 17);
        }

        int y = top + 2 * PlatformInit.lineHeight();
        PlatformInit.setFont(titleFont);

        if (dialog.hasMoreAbove()) {
            backdropSprite.drawTransformed(2, g, 83, y - 6, 0);
        }

        int bottom;
        if (!clipped) {
            bottom = y + dialog.layout(x, y, anchor);
        } else {
            // draw the visible lines clipped to the text area
            box = dialog;
            PlatformInit.setFont(box.header);
            int firstLine = box.scrollIndex + 1;
            int lineCount = Math.min(box.visibleLines, box.lineOffsets[0] - box.scrollIndex);
            // The first area covers only the text rectangle under the top padding, and the second
            // restores the whole 176 x 220 screen after drawing.
            PlatformInit.fillArea(g, 0, y + box.topPad, 176, box.contentHeight - box.topPad);
            PlatformInit.drawWrapped(box.lines, box.lineOffsets, firstLine, lineCount, x, y - box.scrollOffset + box.topPad, anchor);
            PlatformInit.fillArea(g, 0, 0, 176, 220);
            bottom = y + box.contentHeight;
        }

        if (dialog.hasMoreBelow()) {
            backdropSprite.drawTransformed(3, g, 85, bottom, 0);
        }

    }

    /**
     * Clears the whole 176 x 220 screen to a solid fill when no background image is loaded.
     */
    private static void drawBackground(Graphics g) {
        PlatformInit.fillArea(g, 0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Draws the soft-key labels in the bottom strip. In states 21 and 22, outside screenStates 6
     * and 7, it redraws the strip only when bit 2 of `dirtyFlags` is set. In other states it draws
     * the labels on every call. The victory state takes the labels from the current language's
     * table, and other states take them from the item texts. A negative id leaves that label
     * blank.
     */
    private static void drawSoftKeys(Graphics g) {
        if ((state == 21 || state == 22) && screenState != 6 && screenState != 7) {
            if ((dirtyFlags & 2) == 0) {
                return;
            }

            fillBands(g, 0, 202, 176, 18, 20);
            PlatformInit.fillArea(g, 0, 0, 176, 220);
            g.setColor(564651);
            g.fillRect(0, 200, 176, 2);
        }

        PlatformInit.setFont(titleFont);

        if (state == STATE_VICTORY) {
            if (rightLabel >= 0) {
                PlatformInit.drawText(PlatformInit.localText(PlatformInit.currentLanguage(), rightLabel, defaultText), 174, 216, 40);
            }

            if (leftLabel >= 0) {
                PlatformInit.drawText(PlatformInit.localText(PlatformInit.currentLanguage(), leftLabel, defaultText), 2, 216, 36);
            }
        } else {
            if (rightLabel >= 0) {
                PlatformInit.drawText(PlatformInit.itemText(rightLabel, defaultText), 174, 216, 40);
            }

            if (leftLabel >= 0) {
                PlatformInit.drawText(PlatformInit.itemText(leftLabel, defaultText), 2, 216, 36);
            }
        }

        // Clearing bit 2 means the next call in states 21/22 skips drawing until something sets
        // the bit again.
        dirtyFlags &= ~2;
    }

    /**
     * Removes `group` from the groups of its kind. Each member is passed to `removeSprite` and
     * nulled, and then the member array is dropped. For kind 0 the group keeps its slot but is
     * emptied and marked inactive. For other kinds the later groups shift down one slot and the
     * count falls, e.g. removing index 0 of 3 leaves the old groups 1 and 2 at 0 and 1 with count
     * 2. A group not found leaves everything as it was.
     */
    public static void removeUnit(EntityGroup group) {
        short kind = group.kind;
        int count = groupCounts[kind];
        EntityGroup[] groups = unitGroups[kind];

        int index;
        for(index = 0; groups[index] != group && index < count; ++index) {
        }

        if (index != count) {
            for(int member = 0; member < group.count; ++member) {
                removeSprite(group.members[member]);
                group.members[member] = null;
            }

            group.members = null;
            if (kind != 0) {
                groups[index] = null;

                for(int slot = index; slot < count - 1; ++slot) {
                    groups[slot] = groups[slot + 1];
                }

                --groupCounts[kind];
            } else {
                group.count = 0;
                groups[index].active = false;
            }

            applyDisplaySettings();
        }
    }

    /**
     * Counts `frameCountdown` down by `elapsed`. Once it reaches -1000 it swaps `anchorX` with
     * `bonusCount2` and `tempB` with `bonusTotal`, then sets the countdown to 1000, so later swaps
     * come every 2000 units of elapsed time. From the second swap on, `dirty` is cleared and
     * `LevelTable.values[18]` is zeroed on every swap.
     */
    private static void tickTimer(int elapsed) {
        frameCountdown -= elapsed;
        if (frameCountdown <= -1000) {
            int swapX = anchorX;
            anchorX = bonusCount2;
            bonusCount2 = swapX;
            int swapY = tempB;
            tempB = bonusTotal;
            bonusTotal = swapY;
            frameCountdown = 1000;
            if (++turnCount > 1) {
                dirty = false;
                LevelTable.values[18] = 0;
            }
        }

    }

    /**
     * Starts a one-shot sprite effect in the first free slot at (x, y), playing `sequence` from
     * frame 0; when all 10 slots are in use the call does nothing.
     */
    static void addEffect(int x, int y, SpriteSet sprites, byte sequence) {
        if (effectCount != MAX_EFFECTS) {
            int slot;
            for(slot = 0; slot < MAX_EFFECTS && effects[slot] != null; ++slot) {
            }

            ++effectCount;
            effects[slot] = new SpriteAnimator(sprites);
            effects[slot].setSequence(sequence, (byte)0, (byte)1);
            effectX[slot] = x;
            effectY[slot] = y;
        }
    }

    /**
     * Advances every live effect by `elapsed` and frees its slot once the animator reports it is
     * finished, keeping `effectCount` equal to the number of live slots.
     */
    private static void updateEffects(int elapsed) {
        if (effectCount > 0) {
            for(int slot = 0; slot < MAX_EFFECTS; ++slot) {
                if (effects[slot] != null) {
                    effects[slot].advance(elapsed);
                    if (effects[slot].finished) {
                        effects[slot] = null;
                        --effectCount;
                    }
                }
            }

        }
    }

    /**
     * Reads the current level's data from resource 40. The layout is a level count, one record
     * count per level, 11-byte records for all levels, five shorts, three byte pairs, a pair
     * count, and that many short pairs. Records of earlier levels are skipped and those of later
     * levels are passed over, so only `currentLevel`'s rows land in `levelData`. On an IOException
     * the trace is printed and fields read so far keep their new values.
     */
    static void loadData() {
        try {
            ResourceLoader loader = new ResourceLoader(40);
            dataHeader = loader.nextByte();
            int skipBefore = 0;
            int skipAfter = 0;

            // sum the record counts of the levels before and after the current one
            int level;
            // Example: counts 2, 4 and 1 with currentLevel 1 give skipBefore 2, charMask 4 and
            // skipAfter 1, so 22 bytes are skipped, 4 rows are read and 11 bytes are skipped.
            for(level = 0; level != currentLevel; ++level) {
                skipBefore += loader.nextByte();
            }

            charMask = loader.nextByte();
            ++level;

            for(; level != dataHeader; ++level) {
                skipAfter += loader.nextByte();
            }

            loader.skip(skipBefore * 11);
            levelData = new byte[charMask][11];

            for(int row = 0; row != charMask; ++row) {
                loader.read(levelData[row]);
            }

            loader.skip(skipAfter * 11);
            mapCells = new short[5];

            for(int i = 0; i < 5; ++i) {
                mapCells[i] = ResourceLoader.nextShort();
                (new StringBuffer()).append("units bonus ").append(mapCells[i]).toString();
            }

            // Of the three byte pairs only the one at `bonusIndex` is kept, e.g. bonusIndex 1
            // skips 2 bytes, reads 2 and skips the last 2; `bonusIndex` must be 0 to 2.
            loader.skip(2 * bonusIndex);
            bonusA = loader.nextByte();
            bonusB = loader.nextByte();
            loader.skip(2 * (3 - bonusIndex - 1));
            // The count byte sets both `layerFlag` and the size of the two parallel arrays filled
            // below.
            mapHeights = new short[layerFlag = loader.nextByte()];
            mapExtra = new short[layerFlag];

            for(int i = 0; i < layerFlag; ++i) {
                mapHeights[i] = ResourceLoader.nextShort();
                mapExtra[i] = ResourceLoader.nextShort();
                (new StringBuffer()).append("time bonus ").append(mapHeights[i] & 255).append(" ").append(mapExtra[i] & 255).toString();
            }

            LevelTable.values[19] = charMask;
            LevelTable.values[20] = 0;
            timeLimit = 50;
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shifts the camera so that world point (x, y) lands at the centre of the view, e.g. worldX
     * 100, viewWidth 176 and x 300 give offsetX 300 - (100 + 88) = 112. With `setTarget` the point
     * also becomes the camera target used by the arc in `drawList`.
     */
    public static void centerView(int x, int y, boolean setTarget) {
        Camera.offsetX = -(Camera.worldX + Camera.viewWidth / 2) + x;
        Camera.offsetY = -(Camera.worldY + Camera.viewHeight / 2) + y;
        Camera.applyOffset();
        if (setTarget) {
            Camera.targetX = x;
            Camera.targetY = y;
        }

    }

    /**
     * Clears per-session state: effects, a fresh 100-slot actor list, level state via
     * `resetLevel`, and 30 HUD slots created with state 0. Cached sprite sets, messages, level
     * tables and script resources are then released. `System.gc()` comes last so the objects just
     * dropped can be collected before new ones are loaded.
     */
    private static void reset() {
        effectCount = 0;

        for(int slot = 0; slot < MAX_EFFECTS; ++slot) {
            effects[slot] = null;
        }

        actorList = new Actor[100];
        spriteCount = 0;
        resetLevel();
        HudSlot.slots = new HudSlot[30];

        for(int i = 0; i < 30; ++i) {
            HudSlot.slots[i] = new HudSlot();
            HudSlot.slots[i].state = 0;
        }

        Camera.clear();
        MessageQueue.messages = null;
        Cell.sheet = null;
        buttonSprite = null;
        dialogs = null;
        LevelTable.clear();
        Cell.cache = null;
        activeUnit = null;
        cursorSprite = null;
        optionsPanel = null;
        activeDialog = null;
        ScriptRunner.releaseResources();
        System.gc();
    }

}
