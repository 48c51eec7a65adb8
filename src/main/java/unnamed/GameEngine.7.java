/*
 * Holds the shared static state of a game screen built on a 5x5 grid of cells, and draws that
 * screen. The cells sit row-major in map, and updateCursor walks a cursor over them while pointing
 * the World view at the chosen cell. processBuffers steps the live cells each frame and clears out
 * the ones that are used up. nearest and findFreeCell search the grid for a cell and a free spot
 * beside it. drawWorld reads nearly every field to draw, in order, the grid, cells, actors, effects,
 * text, cursor, skill bar, HUD, panels and boss timer.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    /**
     * drawWorld hides the floating text and the boss timer while this equals 22.
     */
    private static int state = 1;
    /**
     * In gameMode 4 a value of 4 makes drawWorld set labels 17 and 12 instead of 5 and 6.
     */
    private static int lastOption = -1;
    /**
     * 0 shows the name label of the live cell under the cursor; 1 fills the cursor diamond and
     * calls drawList in gameMode 1.
     */
    private static int selectMode = 0;
    /**
     * drawWorld branches on values 1 to 7: 1 draws the grid, 2 the group markers and crosshair, 3 to
     * 5 the panels, and 6 and 7 the overlay labels.
     */
    static int gameMode = 1;
    static Random rng = new Random(System.currentTimeMillis());
    private static Image logo;
    private static Image logoTeam;
    private static SpriteSheet cursorSkin;
    private static SpriteSheet effectSprite;
    /**
     * Only the outer array is created here, so row 0 must be filled before drawWorld runs, because
     * drawWorld indexes enemyGroup[0] on every call.
     */
    public static EntityGroup[][] enemyGroup = new EntityGroup[3][];
    /**
     * Chooses which enemyGroup[0] entry drawWorld renders, and in gameMode 2 the colour of the small
     * crosshair (0 gives 65280, anything else 255).
     */
    public static int currentCharacter = 0;
    public static int minute = 1;
    public static int totalCost = 0;
    public static int costtt = 0;
    /**
     * Reused as the buffer that Painter.pick fills for the cursor cell's name label.
     */
    public static EncodedText checkResult = EncodedText.fromString("", 1);
    private static SpriteSheet spellSprite;
    static boolean gamePause = false;
    private static boolean showSkill = false;
    static boolean endGame = false;
    public static boolean haveSound = true;
    public static Dialog panel;
    static Object macroData;
    static Object tileData;
    private static Layer layer;
    private static int effectX;
    private static int effectY;
    private static int effectFrame = 0;
    /**
     * Skill ids shown in the pause bar, each slot 26 pixels wide; with four entries the bar is 104
     * wide and starts at x = (176 - 104) / 2 = 36.
     */
    public static byte[] showlist = {1, 2, 3, 4};
    /**
     * Total number of skills the selection cycles through; nextSkill and prevSkill take the index
     * modulo this, so a zero value throws ArithmeticException.
     */
    private static int countNumberOfBuffIcon = 0;
    /**
     * Index of the first skill in the visible window of visibleSkillCount entries, kept so that
     * selectedSkill stays inside the window.
     */
    private static int firstVisibleSkill = 0;
    public static int selectedSkill = 0;
    private static int visibleSkillCount = 0;
    /**
     * 25 cells indexed row * 5 + col. Kind -3 is neither drawn nor enterable, -2 is drawn in
     * another colour but cannot be entered, -1 is empty, and 0 or more is a live cell.
     */
    public static Cell[] map;
    /**
     * Cursor column and row, each kept within 0..4 by updateCursor.
     */
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    /**
     * World-space origin of the grid; every grid projection in this class adds it before
     * offsetting by row and column.
     */
    public static int gridX;
    public static int gridY;
    private static SpriteSheet iconSprite;
    private static boolean effectActive = false;
    private static byte effectPhase = -1;
    private static short effectTime = 0;
    private static short effectType = 0;
    /**
     * Scratch corners of a diamond, written just before each drawSweepLines call in drawWorld.
     */
    private static int corner1X = 0;
    private static int corner1Y = 0;
    private static int corner2X = 0;
    private static int corner2Y = 0;
    private static int corner3X = 0;
    private static int corner3Y = 0;
    private static int corner4X = 0;
    private static int corner4Y = 0;
    /**
     * Label ids chosen by drawWorld for the current mode, with -1 meaning none.
     */
    private static int rightLabel;
    private static int leftLabel;
    static boolean floatingTextVisible = false;
    static int textStartX;
    static int textStartY;
    static int textEndX;
    static int textEndY;
    /**
     * 1000 puts the floating text at its start point and 0 at its end point; a negative value pins
     * it at the end.
     */
    static int textProgress = 0;
    static EncodedText scrowText;
    /**
     * Ten effect slots with their world positions; countfx above zero lets drawWorld walk the slots.
     */
    private static SpriteAnimator[] fx = new SpriteAnimator[10];
    private static int[] fxX = new int[10];
    private static int[] fxY = new int[10];
    private static int countfx = 0;
    /**
     * Incremented once for each cell that processBuffers removes.
     */
    private static int destroyedCount;
    /**
     * The pause-bar slot whose id equals this gets a sweep outline.
     */
    static short activeSkill;
    public static boolean triggerBoss = false;
    /**
     * Millisecond timestamps; their difference is shown as the boss timer and checked against the
     * achievement limits.
     */
    public static long timerStart;
    public static long timerNow;
    /**
     * Kind whose live cells drawWorld outlines and marks; -1 turns this off.
     */
    public static short highlightKind;
    private static Actor[] enemyCharacter;
    private static int actorCount = 0;
    /**
     * Maps a skill id to its icon frame; here each id maps to itself. Frame 30 is drawn for a
     * locked skill and frame 31 over the selected one.
     */
    private static byte[] wandCost = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29};
    /**
     * Indexed by cell kind to pick the name text, so live kinds must stay below 10.
     */
    private static int[] enemyPoint = {61, 62, 63, 64, 65, 66, 67, 68, 71, 70};
    private static int[] fxColor = new int[10];
    /**
     * A nonzero status marks a spark slot as active, and drawWorld draws its X mark status * 2 times.
     */
    private static byte[] fxStatus = new byte[10];
    private static short[] particleX = new short[10];
    private static short[] particleY = new short[10];

    /**
     * Advances the selection with wrap-around and scrolls the window. For example, with 6 skills,
     * 4 visible and the window at 0, moving from 3 to 4 shifts the window to 1, and moving from 5
     * returns both the window and the selection to 0.
     */
    private static void nextSkill() {
        if (selectedSkill == countNumberOfBuffIcon - 1) {
            firstVisibleSkill = 0;
        } else if (selectedSkill == firstVisibleSkill + visibleSkillCount - 1) {
            firstVisibleSkill++;
        }
        selectedSkill = (selectedSkill + 1) % countNumberOfBuffIcon;
    }

    /**
     * Steps the selection back with wrap-around. From 0 the selection goes to the last skill and
     * the window to count - visible, for example 6 - 4 = 2. Adding the count before the modulo
     * keeps the result non-negative.
     */
    private static void prevSkill() {
        if (selectedSkill == 0) {
            firstVisibleSkill = countNumberOfBuffIcon - visibleSkillCount;
        } else if (selectedSkill == firstVisibleSkill) {
            firstVisibleSkill--;
        }
        selectedSkill = (selectedSkill + countNumberOfBuffIcon - 1) % countNumberOfBuffIcon;
    }

    // Moves the grid cursor one step in the given direction and recentres the view on it.
    private static void updateCursor(int direction) {
        int row = cursorRow;
        int col = cursorCol;
        // Directions 0 and 1 move the row up and down, 2 and 3 move the column right and left, and
        // any other value only unselects the current cell.
        switch (direction) {
            case 0:
                {
                    // The index can fall outside the map here, for example -5 at row 0, but the
                    // row check runs first, so map is never read with it.
                    int index = (row - 1) * 5 + col;
                    // A move into a kind -3 or -2 cell is refused, and the cursor then stays where
                    // it is.
                    if (row > 0 && map[index].kind != -3 && map[index].kind != -2) {
                        unselect(cursorCol, cursorRow);
                        row--;
                        cursorRow--;
                        sellect(cursorCol, cursorRow, Cell.SC_CURSOR);
                    }
                    break;
                }
            case 1:
                {
                    int index = (row + 1) * 5 + col;
                    if (row < 4 && map[index].kind != -3 && map[index].kind != -2) {
                        unselect(cursorCol, cursorRow);
                        row++;
                        cursorRow++;
                        sellect(cursorCol, cursorRow, Cell.SC_CURSOR);
                    }
                    break;
                }
            case 2:
                {
                    int index = row * 5 + col + 1;
                    if (col < 4 && map[index].kind != -3 && map[index].kind != -2) {
                        unselect(cursorCol, cursorRow);
                        col++;
                        sellect(++cursorCol, cursorRow, Cell.SC_CURSOR);
                    }
                    break;
                }
            case 3:
                {
                    int index = row * 5 + col - 1;
                    if (col > 0 && map[index].kind != -3 && map[index].kind != -2) {
                        unselect(cursorCol, cursorRow);
                        col--;
                        sellect(--cursorCol, cursorRow, Cell.SC_CURSOR);
                    }
                    break;
                }
            default:
                unselect(cursorCol, cursorRow);
                break;
        }
        // Isometric projection: each row adds 10 to x and 32 to y, each column adds 32 to x and
        // takes 10 from y, and 16 reaches the cell centre. For example, row 1 and column 2 give
        // gridX + 90 and gridY + 28.
        World.targetX = gridX + row * 10 + 16 + (col << 5);
        World.targetY = gridY + (row << 5) + 16 - col * 10;
        // The offset is the distance of the target from the view centre, which World.update then
        // acts on.
        World.offsetX = World.targetX - (World.viewLeft + (World.viewWidth >> 1));
        World.offsetY = World.targetY - (World.viewTop + (World.viewHeight >> 1));
        World.update();
    }

    /**
     * Steps every live cell with the caller's time values. A cell whose cursor value falls to 0 or
     * below posts a message at its position, is crashed, is counted, and may vibrate the device.
     */
    private static void processBuffers(long now, int delta) {
        for (int index = 0; index < map.length; index++) {
            if (map[index].kind >= 0) {
                map[index].step(now, delta);
                if (map[index].cursor <= 0) {
                    World.post(new Message((byte) 14, (short) map[index].homeY, (short) map[index].homeX, (byte) 4));
                    map[index].crash(index);
                    destroyedCount++;
                    if (haveSound) {
                        SoundPlayer.vibrateBriefly();
                    }
                    // The slot is replaced only after crash has been called with its index, and
                    // Cell.renew follows each replacement.
                    map[index] = Cell.nullCell;
                    Cell.renew();
                }
            }
        }
    }

    // Returns the free neighbouring position closest to (fromX, fromY) packed as (x << 16) + y, or -1 without a cell.
    private static int findFreeCell(Cell cell, int fromX, int fromY) {
        if (cell == null) {
            return -1;
        }
        // homeY is used as x and homeX as y, the same pairing that nearest and drawWorld use.
        int x = cell.homeY;
        int y = cell.homeX;
        // Sentinel larger than any distance the loop is expected to meet.
        int bestDistance = 268435455;
        int bestDirection = -1;
        for (int direction = 0; direction < Offsets.surround.length; direction++) {
            // Shifting left by 1 and then 4 multiplies the surround offset by 32, one cell's pixel
            // step; for example an offset of (1, -1) moves by (+32, -32).
            int nextX = x + (Offsets.surround[direction][0] << 1 << 4);
            int nextY = y + (Offsets.surround[direction][1] << 1 << 4);
            int distance;
            // A strict comparison means the earliest direction wins a tie.
            if (!World.isBlocked(nextX, nextY) && (distance = Metric.distance(nextX - fromX, nextY - fromY)) < bestDistance) {
                bestDistance = distance;
                bestDirection = direction;
            }
        }
        // When every neighbour is blocked, the cell's own position is returned.
        if (bestDirection != -1) {
            x += Offsets.surround[bestDirection][0] << 1 << 4;
            y += Offsets.surround[bestDirection][1] << 1 << 4;
        }
        // For example, x = 100 and y = 50 pack to 6553650; unpacking assumes y is non-negative and
        // below 65536.
        return (x << 16) + y;
    }

    // Finds the closest cell of the given kind (or, if allowed, of any kind) and returns a free spot next to it.
    static int nearest(int x, int y, int kind, boolean anyKind, InputState input) {
        Cell nearestAny = null;
        Cell nearestOfKind = null;
        int anyDistance = 268435455;
        int kindDistance = 268435455;
        for (int index = 0; index < map.length; index++) {
            if (map[index].kind >= 0) {
                int distance;
                // The squared distance is assigned in the left operand of the first test, so it is
                // always set before the kind test below uses it.
                if ((distance = (x - map[index].homeY) * (x - map[index].homeY) + (y - map[index].homeX) * (y - map[index].homeX)) < anyDistance) {
                    anyDistance = distance;
                    nearestAny = map[index];
                }
                if (map[index].kind == kind && distance < kindDistance) {
                    kindDistance = distance;
                    nearestOfKind = map[index];
                }
            }
        }
        // A cell of the wanted kind is preferred even when a cell of another kind is closer.
        if (nearestOfKind != null) {
            // Only an input in mode 22 records the chosen cell as its target.
            if (input.mode == 22) {
                input.target = nearestOfKind;
            }
            return findFreeCell(nearestOfKind, x, y);
        }
        if (anyKind) {
            if (input.mode == 22) {
                input.target = nearestAny;
            }
            // If the map has no live cells, nearestAny is null and findFreeCell returns -1.
            return findFreeCell(nearestAny, x, y);
        }
        return -1;
    }

    private void drawWorld(Graphics g) {
        World.prepare(g);
        // Each visible cell is outlined as a skewed quad whose corners are pushed 5 pixels apart,
        // with the same row and column steps that updateCursor uses.
        if (gameMode == 1) {
            int originX = gridX - World.viewLeft;
            int originY = gridY - World.viewTop + World.marginY;
            for (int row = 0; row < 5; row++) {
                int cellX = originX + row * 10;
                int cellY = originY + (row << 5);
                for (int col = 0; col < 5; col++) {
                    if (map[row * 5 + col].kind != -3) {
                        if (map[row * 5 + col].kind == -2) {
                            g.setColor(36820);
                        } else {
                            g.setColor(64804);
                        }
                        g.setStrokeStyle(1);
                        g.drawLine(cellX + 1 - 5, cellY + 1 + 5, cellX + 1 + 32 - 2 - 5, cellY + 1 - 5);
                        g.drawLine(cellX + 1 + 32 - 2 - 5, cellY + 1 - 5, cellX + 1 + 32 - 2 + 5, cellY + 1 + 32 - 2 - 5);
                        g.drawLine(cellX + 1 + 32 - 2 + 5, cellY + 1 + 32 - 2 - 5, cellX + 1 + 5, cellY + 1 + 32 - 2 + 5);
                        g.drawLine(cellX + 1 + 5, cellY + 1 + 32 - 2 + 5, cellX + 1 - 5, cellY + 1 + 5);
                        g.setStrokeStyle(0);
                    }
                    // Moving along a row steps 32 right and 10 up, matching the projection in
                    // updateCursor.
                    cellX += 32;
                    cellY -= 10;
                }
            }
            // Corners 2 to 4 are derived from the unshifted corner 1, so corner 1 is adjusted
            // last; (cursorCol << 1) * 5 equals cursorCol * 10.
            corner1X = originX + cursorRow * 10 + (cursorCol << 5);
            corner1Y = originY + (cursorRow << 5) - (cursorCol << 1) * 5;
            corner2X = corner1X + 32 - 5 - 1;
            corner2Y = corner1Y - 5 + 1;
            corner3X = corner1X + 32 + 5 - 1;
            corner3Y = corner1Y + 32 - 5 - 1;
            corner4X = corner1X + 5 + 1;
            corner4Y = corner1Y + 32 + 5 - 1;
            corner1X = corner1X - 5 + 1;
            corner1Y = corner1Y + 5 + 1;
            // The two triangles share the 1-3 diagonal and together fill the cursor diamond. Empty
            // cells (kind -1) get one colour and every other kind gets another.
            if (selectMode == 1) {
                int color;
                if (map[cursorRow * 5 + cursorCol].kind == -1) {
                    color = 8770871;
                } else {
                    color = 13973307;
                }
                Painter.fillShape(corner1X, corner1Y, corner2X, corner2Y, corner3X, corner3Y, color);
                Painter.fillShape(corner1X, corner1Y, corner4X, corner4Y, corner3X, corner3Y, color);
            }
            drawSweepLines(g, 32, 16777215);
        }
        // 25 matches the 5x5 map; a cell is painted only while its position lies within 32 pixels
        // of the view.
        for (int index = 0; index < 25; index++) {
            if (map[index].kind >= 0 && World.viewLeft <= map[index].homeY + 32 && World.viewTop <= map[index].homeX + 32
                    && World.viewLeft + World.viewWidth + 32 >= map[index].homeY
                    && World.viewTop + World.viewHeight + 32 >= map[index].homeX) {
                int cellX = 0;
                int cellY = 0;
                int cursorX = 0;
                int cursorY = 0;
                // Cells of the highlighted kind are outlined around their centre, and the cursor
                // centre is computed for the comparison below.
                if (highlightKind != -1 && map[index].kind == highlightKind) {
                    cellX = map[index].homeY - World.viewLeft;
                    cellY = map[index].homeX - World.viewTop + World.marginY;
                    corner1X = cellX - 16;
                    corner1Y = cellY - 16;
                    corner2X = corner1X + 32 - 5 - 1;
                    corner2Y = corner1Y - 5 + 1;
                    corner3X = corner1X + 32 + 5 - 1;
                    corner3Y = corner1Y + 32 - 5 - 1;
                    corner4X = corner1X + 5 + 1;
                    corner4Y = corner1Y + 32 + 5 - 1;
                    corner1X = corner1X - 5 + 1;
                    corner1Y = corner1Y + 5 + 1;
                    drawSweepLines(g, 32, 16742195);
                    cursorX = gridX - World.viewLeft + 16 + cursorRow * 10 + (cursorCol << 5);
                    cursorY = gridY - World.viewTop + World.marginY + 16 + (cursorRow << 5) - (cursorCol << 1) * 5;
                }
                map[index].paint(g);
                // Because of the &&, the frame 4 marker is skipped when the cell shares either
                // screen x or screen y with the cursor centre.
                if (highlightKind != -1 && map[index].kind == highlightKind && cellX != cursorX && cellY != cursorY) {
                    cursorSkin.paintFrame(4, g, cellX, cellY - 16);
                    cursorSkin.setFrame(4, 1);
                }
            }
        }
        for (int index = 0; index < actorCount; index++) {
            if (enemyCharacter[index] != null) {
                enemyCharacter[index].paint(g);
            }
        }
        if (enemyGroup[0][currentCharacter] != null && enemyGroup[0][currentCharacter].active) {
            enemyGroup[0][currentCharacter].render();
        }
        if (gameMode == 1) {
            // Name label of the cell under the cursor
            if (selectMode == 0 && map[cursorRow * 5 + cursorCol].kind >= 0) {
                g.setColor(0);
                // The kind indexes enemyPoint, so this assumes live kinds below 10.
                checkResult = Painter.pick(enemyPoint[map[cursorRow * 5 + cursorCol].kind], checkResult);
                Painter.setSource(tileData);
                int textWidth = Painter.textWidth(checkResult);
                int textHeight = Painter.textHeight();
                // Centres a box 10 pixels wider than the text on a 176-wide screen. For example, a
                // text width of 60 gives a box at x 53 that is 70 wide, and the text is drawn at x
                // 88.
                g.fillRect((176 - textWidth - 10) / 2, 28, textWidth + 10, textHeight + 2);
                Painter.drawText(checkResult, 88, 29, 1);
            }
        }
        if (gameMode == 2) {
            for (int index = 0; index < 2; index++) {
                // A group's marker appears only once the group is at least 20 units from its
                // offset point.
                if (enemyGroup[0][index] != null && enemyGroup[0][index].active
                        && Metric.distance(enemyGroup[0][index].homeY - enemyGroup[0][index].offsetX, enemyGroup[0][index].homeX - enemyGroup[0][index].offsetY) >= 20) {
                    int screenX = enemyGroup[0][index].homeY - World.viewLeft;
                    int screenY = enemyGroup[0][index].homeX - World.viewTop + World.marginY;
                    cursorSkin.setFrame(index, 1);
                    cursorSkin.paintFrame(index, g, screenX, screenY);
                }
            }
            Overlay.draw(g);
        }
        if (gameMode == 6 || gameMode == 7) {
            Overlay.draw(g);
            leftLabel = -1;
            // In mode 6 the right label 14 appears only when skipAnimation is set; mode 7 then
            // overrides both labels.
            if (Options.skipAnimation) {
                rightLabel = 14;
            } else {
                rightLabel = -1;
            }
            if (gameMode == 7) {
                leftLabel = 13;
                rightLabel = -1;
            }
        }
        // Sparks are not drawn in the panel modes 3 and 4.
        if (gameMode != 3 && gameMode != 4) {
            for (int index = 0; index < 10; index++) {
                if (fxStatus[index] != 0) {
                    g.setColor(fxColor[index]);
                    for (int count = 0; count < fxStatus[index] << 1; count++) {
                        short sparkX = particleX[index];
                        short sparkY = particleY[index];
                        g.drawLine(sparkX - 1, sparkY - 1, sparkX + 1, sparkY + 1);
                        g.drawLine(sparkX - 1, sparkY + 1, sparkX + 1, sparkY - 1);
                    }
                }
            }
        }
        if (effectActive) {
            switch (effectType) {
                case 17:
                    // Effect 17 shows frame 0 while effectPhase is 0 or more, and shows
                    // effectFrame afterwards, as effect 18 always does.
                    if (effectPhase >= 0) {
                        spellSprite.paintFrame(0, g, effectX - World.viewLeft, effectY - World.viewTop + World.marginY);
                        break;
                    }
                    spellSprite.paintAt(effectFrame, g, effectX - World.viewLeft, effectY - World.viewTop + World.marginY);
                    break;
                case 18:
                    spellSprite.paintAt(effectFrame, g, effectX - World.viewLeft, effectY - World.viewTop + World.marginY);
                    break;
                case 27:
                    // Line spacing grows with time. For example, effectTime 600 gives spacing 4
                    // and viewWidth / 4 lines, and the shade runs from 16 at x 0 down to 0 at x 88
                    // and back up to 16 at x 176.
                    if (effectTime < 2000) {
                        int spacing = effectTime / 300 + 2;
                        int lineCount = World.viewWidth / spacing;
                        for (int line = 0; line < lineCount; line++) {
                            int shade;
                            if (line * spacing < 88) {
                                shade = (88 - line * spacing << 4) / 88;
                            } else {
                                shade = (line * spacing - 88 << 4) / 88;
                            }
                            g.setColor(-1 - shade * 1118464);
                            g.fillRect(line * spacing, World.marginY, 1, World.viewHeight);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (countfx > 0) {
            for (int index = 0; index < 10; index++) {
                if (fx[index] != null) {
                    int screenX = fxX[index] - World.viewLeft;
                    int screenY = fxY[index] - World.viewTop + World.marginY;
                    fx[index].draw(g, screenX, screenY);
                }
            }
        }
        if (floatingTextVisible && state != 22) {
            Painter.setSource(tileData);
            int textX;
            int textY;
            if (textProgress >= 0) {
                // Linear interpolation. For example, going from 0 to 100 with progress 250 gives 0
                // + 100 * 750 / 1000 = 75.
                textX = textStartX + (textEndX - textStartX) * (1000 - textProgress) / 1000;
                textY = textStartY + (textEndY - textStartY) * (1000 - textProgress) / 1000;
            } else {
                textX = textEndX;
                textY = textEndY;
            }
            Painter.drawText(scrowText, textX, textY, 4);
        }
        // The cursor is placed at the World target that updateCursor sets, converted to screen
        // space.
        if (gameMode != 6 && gameMode != 7) {
            int cursorX = World.targetX - World.viewLeft;
            int cursorY = World.marginY + World.targetY - World.viewTop;
            int frame = -1;
            if (gameMode == 2) {
                // Draws red corner brackets 52 pixels out from the target and a smaller inner set
                // 8 pixels further in, together with sprite frame 3.
                if (showSkill) {
                    frame = 3;
                    g.setColor(16711680);
                    g.fillRect(cursorX - 52, cursorY - 52, 46, 2);
                    g.fillRect(cursorX + 6, cursorY - 52, 46, 2);
                    g.fillRect(cursorX - 52, cursorY + 52, 46, 2);
                    g.fillRect(cursorX + 6, cursorY + 52, 46, 2);
                    g.fillRect(cursorX - 52, cursorY - 52, 2, 46);
                    g.fillRect(cursorX - 52, cursorY + 6, 2, 46);
                    g.fillRect(cursorX + 52, cursorY - 52, 2, 46);
                    g.fillRect(cursorX + 52, cursorY + 6, 2, 46);
                    g.fillRect(cursorX - 52 + 8, cursorY - 52 + 8, 17, 2);
                    g.fillRect(cursorX + 52 - 17 - 8, cursorY - 52 + 8, 17, 2);
                    g.fillRect(cursorX - 52 + 8, cursorY + 52 - 8, 17, 2);
                    g.fillRect(cursorX + 52 - 17 - 8, cursorY + 52 - 8, 17, 2);
                    g.fillRect(cursorX - 52 + 8, cursorY - 52 + 8, 2, 17);
                    g.fillRect(cursorX - 52 + 8, cursorY + 52 - 8 - 17, 2, 17);
                    g.fillRect(cursorX + 52 - 8, cursorY - 52 + 8, 2, 17);
                    g.fillRect(cursorX + 52 - 8, cursorY + 52 - 8 - 17, 2, 17);
                } else {
                    g.setColor(currentCharacter == 0 ? 65280 : 255);
                    g.fillRect(cursorX - 3, cursorY - 3 + 1, 6, 4);
                    g.fillRect(cursorX - 3 + 1, cursorY - 3, 4, 6);
                    g.setColor(0);
                    g.fillRect(cursorX - 1, cursorY - 1, 2, 2);
                }
            } else if (gameMode == 1) {
                frame = 2;
            }
            if (frame != -1) {
                cursorSkin.paintFrame(frame, g, cursorX, cursorY);
                cursorSkin.setFrame(frame, 1);
            }
            // The pause bar centres showlist.length slots of 26 pixels at y 174.
            if (gamePause) {
                int iconX = (176 - 26 * showlist.length) / 2;
                g.setColor(208724);
                g.fillRect(iconX, 174, 26 * showlist.length, 26);
                g.setColor(16777215);
                g.drawRect(iconX - 1, 173, 26 * showlist.length + 2, 28);
                for (int slot = 0; slot < showlist.length; slot++) {
                    // A slot whose id canUse accepts shows its icon through wandCost; when
                    // that slot is selected, ids 18 and 17 also print Cell.costA and Cell.costB.
                    if (canUse(showlist[slot])) {
                        iconSprite.paintAt(wandCost[showlist[slot]], g, iconX, 174);
                        if (slot == selectedSkill) {
                            if (showlist[slot] == 18) {
                                Painter.setSource(macroData);
                                Painter.drawText(EncodedText.fromString(new StringBuffer().append("").append(Cell.costA).toString(), 1), iconX + 3, 175, 4);
                            } else if (showlist[slot] == 17) {
                                Painter.setSource(macroData);
                                Painter.drawText(EncodedText.fromString(new StringBuffer().append("").append(Cell.costB).toString(), 1), iconX + 3, 175, 4);
                            }
                        }
                    } else {
                        iconSprite.paintAt(30, g, iconX, 174);
                    }
                    if (slot == selectedSkill) {
                        iconSprite.paintAt(31, g, iconX, 174);
                    }
                    if (showlist[slot] == activeSkill) {
                        setCornerBounds(iconX, 174);
                        drawSweepLines(g, 26, 16742195);
                    }
                    iconX += 26;
                }
            } else if (selectMode == 1 && gameMode == 1) {
                drawList(g);
            }
        }
        // The HUD is drawn over the world layers, and the mode panels are drawn after it so they
        // sit on top.
        drawHud(g);
        if (gameMode == 4) {
            leftLabel = -1;
            rightLabel = -1;
            if (panel != null) {
                drawPanel(g, 0);
                if (lastOption == 4) {
                    leftLabel = 17;
                    rightLabel = 12;
                } else {
                    leftLabel = 5;
                    rightLabel = 6;
                }
            }
        } else if (gameMode == 5) {
            if (panel != null) {
                drawPanel(g, 0);
            }
            leftLabel = 10;
            rightLabel = -1;
        } else if (gameMode == 3) {
            leftLabel = -1;
            rightLabel = -1;
            if (panel != null) {
                drawPanel(g, 1);
                // Once the panel reports it is finished, the left label switches from 10 to 13.
                if (panel.isFinished()) {
                    leftLabel = 13;
                } else {
                    leftLabel = 10;
                }
            }
        }
        if (triggerBoss && state != 22) {
            Painter.fillPanel(g, 0, 0, 176, 28);
            long elapsed = timerNow - timerStart;
            new StringBuffer().append("").append(elapsed / 60000L).toString();
            Painter.setSource(tileData);
            // Formats the time as minutes with a leading 0, then seconds padded to two digits; for
            // example, 75000 ms gives "01'15''".
            String minutesText = new StringBuffer().append("0").append(elapsed / 60000L).append("'").toString();
            String timeText;
            if (elapsed / 1000L % 60L > 9L) {
                timeText = new StringBuffer().append(minutesText).append(elapsed / 1000L % 60L).append("''").toString();
            } else {
                timeText = new StringBuffer().append(minutesText).append("0").append(elapsed / 1000L % 60L).append("''").toString();
            }
            Painter.drawText(EncodedText.fromString(timeText, 1), 166, 23, 40);
            // These achievement flags are set on any frame drawn while elapsed is below 120000 ms
            // or 30000 ms.
            if (elapsed < 120000L) {
                Achievements.unlocked[33] = 1;
            }
            if (elapsed < 30000L) {
                Achievements.unlocked[34] = 1;
            }
        }
    }
}
