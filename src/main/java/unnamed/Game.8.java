/*
 * Holds the static state of a tile-based game and the helpers that act on it: squads, a 4-by-4
 * grid of Building tiles, the camera, the cursor, a ten-slot effect pool and the level data read
 * from resource 34. The camera is steered through a pending offset (targetTo_X/Y): focusOn and
 * centerOnCursor set it, clampView keeps it inside the map bounds, and scrollView spends it a few
 * pixels per call. Screen changes go through setState, which keeps the previous state and prepares
 * dialog data on entering state 3. Drawing helpers assume a fixed 128 by 160 pixel screen.
 */
package unnamed;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Game {
    private static byte selection = 0;
    private static byte curState = 1;
    private static byte prevState = 1;
    private static byte stateStep = 0;
    static byte mode = 1;
    private static byte prevMode = 1;
    /**
     * Group 0 squads take slots from 0 for squadCounts[0] entries, and group 1 squads take slots
     * from 2 onward, as removeSquad searches them.
     */
    public static Squad[] squads;
    public static byte activeSquad = 0;
    private static int musicTimer = 0;
    private static EncodedText gameMessage;
    private static SpriteSheet[] sprites;
    private static SaveStore hud;
    /**
     * Raised by setState so the next frame knows the state has just changed.
     */
    private static boolean stateChanged = true;
    private static ScrollList dialog;
    private byte btnPressed;
    /**
     * One-element array whose first value is passed to Bootstrap.createData when state 3 is
     * entered.
     */
    private static short[] dataIndex = {0};
    private static short[] colorTable;
    private static Object dialogData;
    private static Object labelStyle;
    private static Object titleStyle;
    private static byte[] dataBytes;
    private static byte[] extraBytes;
    private static byte level = 0;
    /**
     * Indexed as column + row * 4, so fillAround and markCleared treat it as 4 columns with bounds
     * 0..3 on each axis.
     */
    public static Building[] map;
    /**
     * cursorCol and cursorRow are tile coordinates; centerOnCursor turns them into pixel
     * coordinates using 20-pixel tiles.
     */
    public static short cursorCol = 0;
    public static short cursorRow = 0;
    /**
     * Pixel position of tile (0,0); tile pixel positions in this class are taken relative to it.
     */
    public static short originX;
    public static short originY;
    private int animFrame = 0;
    /**
     * Corner points and the moving point that drawSweepLine uses for its outline animation.
     */
    private short boxX1 = 0;
    private short boxY1 = 0;
    private short boxX2 = 0;
    private short boxY2 = 0;
    private short boxX3 = 0;
    private short boxY3 = 0;
    private short bounceX = 0;
    private short bounceY = 0;
    /**
     * A negative softkey id hides that label in drawSoftkeys.
     */
    private static byte rightSoftkey;
    private static byte leftSoftkey;
    static byte[] squadCounts = new byte[2];
    private static boolean flashing = false;
    /**
     * gTime/gTimeOffsetMax and gTime2/gTimeOffsetMin are swapped in pairs by tickSwap.
     */
    private static short gTime;
    private static short gTime2;
    private static short gTimeOffsetMax;
    private static short gTimeOffsetMin;
    private static short swapTimer = 0;
    private static int swapCount = 0;
    /**
     * Four bonus values, refilled on each loadLevelData call.
     */
    static short[] unitBonus;
    /**
     * Parallel arrays of length timeBonusCount: a time value and the bonus that goes with it.
     */
    private static short[] timeBonusTimes;
    private static short[] timeBonusValues;
    /**
     * One 9-byte record per wave of the current level.
     */
    private static byte[][] waveData;
    private static byte levelCount = 0;
    /**
     * Expected to be 0, 1 or 2, because loadLevelData skips goal and limit pairs for three
     * difficulties.
     */
    private static byte difficulty = 0;
    private static byte timeBonusCount;
    private static byte waveCount = 0;
    private static byte levelGoal = 0;
    private static byte levelLimit = 0;
    private static byte reserve = 50;
    /**
     * Effect pool of ten parallel slots: ped holds the slot state, pex/pey the position, petm the
     * type and pef a counter that addEffect resets to 0.
     */
    private static int[] petm = new int[10];
    private static byte[] ped = new byte[10];
    private static short[] pex = new short[10];
    private static short[] pey = new short[10];
    private static short[] pef = new short[10];
    /**
     * Measured in 10-pixel cells, since isBlocked divides pixel coordinates by 10 before
     * comparing.
     */
    private static byte mapWidth;
    private static byte mapHeight;
    /**
     * Highest camX and camY that clampView lets the camera reach.
     */
    private static int camMaxX;
    private static int camMaxY;
    private static int viewWidth;
    private static int viewHeight;
    public static int camX;
    public static int camY;
    /**
     * Cursor position in pixels, separate from the tile position in cursorCol/cursorRow.
     */
    private static int cursorX = 0;
    private static int cursorY = 0;
    /**
     * Distance the camera still has to travel; scrollView uses it up and clampView bounds it.
     */
    private static int targetTo_X = 0;
    private static int targetTo_Y = 0;
    private static boolean cursorChanged = true;

    /**
     * Fills the lower half of the screen (y 80, height 80) with the gradient, then draws the list
     * anchored at x 66 on its top edge.
     */
    private static void drawDialog(Graphics g, ScrollList d) {
        drawGradientBackground(g, 0, 80, 128, 80, 10);
        if (d != null) {
            d.drawAt(66, 80, 1);
        }
    }

    /**
     * Fills the whole screen. When dialog.index is -1 the list starts at y 12. Otherwise a frame
     * two line heights tall is drawn around y 12 and the list starts two line heights lower. With
     * a line height of 10, the frame spans y 7 to 27 and the list starts at y 32.
     */
    private void drawPanel(Graphics g) {
        if (dialog == null) {
            return;
        }
        clearScreen(g);
        int y = 12;
        drawGradientBackground(g, 0, 0, 128, 160, 10);
        if (dialog.index != -1) {
            ScrollList d;
            // The title text is drawn only for a non-negative index with a tag; the frame below is
            // drawn for any index other than -1.
            if ((d = dialog).index >= 0 && d.tag != null) {
                EncodedText s = Bootstrap.getGlyph(d.index, null);
                Bootstrap.measureWidth(d.tag);
                Bootstrap.drawText(s, 64, 12, 17);
            }
            g.setColor(2241433);
            // The title style must be set before getLineHeight, so the frame and the list offset
            // are sized by the title style's line height.
            Bootstrap.setData(titleStyle);
            g.drawRect(6, 12 - Bootstrap.getLineHeight() / 2, 116, Bootstrap.getLineHeight() << 1);
            y = 12 + 2 * Bootstrap.getLineHeight();
        }
        dialog.drawAt(66, y, 17);
    }

    private static void clearScreen(Graphics g) {
        // Resets the clip to the full screen first, so that a clip left by earlier drawing cannot
        // limit the fill.
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
    }

    // Right label at the bottom right corner, left label at the bottom left corner.
    private static void drawSoftkeys() {
        Bootstrap.setData(labelStyle);
        // In state 3 the labels are taken from Bootstrap.getTextSet(); every other state uses
        // Bootstrap.getGlyph.
        if (curState == 3) {
            if (rightSoftkey >= 0) {
                Bootstrap.drawText(Bootstrap.getGlyphFrom(Bootstrap.getTextSet(), rightSoftkey, gameMessage), 126, 158, 40);
            }
            if (leftSoftkey >= 0) {
                Bootstrap.drawText(Bootstrap.getGlyphFrom(Bootstrap.getTextSet(), leftSoftkey, gameMessage), 2, 158, 36);
                return;
            }
        } else {
            if (rightSoftkey >= 0) {
                Bootstrap.drawText(Bootstrap.getGlyph(rightSoftkey, gameMessage), 126, 158, 40);
            }
            if (leftSoftkey >= 0) {
                Bootstrap.drawText(Bootstrap.getGlyph(leftSoftkey, gameMessage), 2, 158, 36);
            }
        }
    }

    /**
     * Does nothing if the active slot is empty. Otherwise it stores the cursor pixel position as
     * the squad's start and replans every unit's route to it, truncated to short.
     */
    private static void syncUnitPosition() {
        if (squads[activeSquad] == null) {
            return;
        }
        squads[activeSquad].startX = (short) cursorX;
        squads[activeSquad].startY = (short) cursorY;
        for (int i = 0; i < squads[activeSquad].count; i++) {
            squads[activeSquad].units[i].planRoute((short) cursorX, (short) cursorY);
        }
    }

    // Group 0 squads stay in their slot and are only hidden; other groups are compacted from slot 2 on.
    public static void removeSquad(Squad squad) {
        byte group;
        // Search range for the squad: group 0 covers slots 0 to squadCounts[0]-1, and another
        // group covers 2 to 2+count-1. For example, group 1 with count 3 uses slots 2, 3 and 4;
        // removing slot 3 moves slot 4 down, clears slot 4 and leaves the count at 2.
        int i = (group = squad.group) == 0 ? 0 : 2;
        int end = group == 0 ? squadCounts[group] : 2 + squadCounts[group];
        for (; i < end && squads[i] != squad; i++) {}
        // A squad that is not in its group's range is ignored.
        if (i == end) {
            return;
        }
        if (group != 0) {
            squads[i].release();
            squads[i] = null;
            for (int j = i; j < end - 1; j++) {
                squads[j] = squads[j + 1];
            }
            squads[end - 1] = null;
            squadCounts[group]--;
            return;
        }
        // For group 0 the slot keeps its reference and squadCounts is unchanged.
        squads[i].visible = false;
    }

    // Swaps the two value pairs every time the timer runs out; stops flashing after the second swap.
    private static void tickSwap(int step) {
        // The timer counts down by step and triggers only at -1000, then restarts at +1000, so
        // swaps after the first come every 2000 units. With a step of 50, that is 40 calls.
        if ((swapTimer -= step) <= -1000) {
            short tmp = gTimeOffsetMax;
            gTimeOffsetMax = gTime;
            gTime = tmp;
            short tmp2 = gTimeOffsetMin;
            gTimeOffsetMin = gTime2;
            gTime2 = tmp2;
            swapTimer = 1000;
            // swapCount is not reset here, so every swap after the first also clears flashing and
            // register 18.
            if (++swapCount > 1) {
                flashing = false;
                Stats.registers[18] = 0;
            }
        }
    }

    /**
     * Resource 34 begins with a level count byte and one wave-count byte per level, followed by
     * the 9-byte wave records of all levels in order. The method skips the records of earlier
     * levels, reads its own, skips the rest, then reads the bonuses, the goal and limit for the
     * current difficulty, and the time bonus table.
     */
    private static void loadLevelData() {
        try {
            ResourceStream in;
            levelCount = (in = new ResourceStream(34)).nextByte();
            int skipBefore = 0;
            int skipAfter = 0;
            int i;
            // Example with wave counts 3, 2, 4 and level 1: skipBefore is 3, waveCount is 2, and
            // after i++ skips this level's own count, skipAfter is 4. The stream then skips 27
            // bytes, reads 2 records and skips 36 bytes.
            for (i = 0; i != level; i++) {
                skipBefore += in.nextByte();
            }
            waveCount = in.nextByte();
            i++;
            for (; i != levelCount; i++) {
                skipAfter += in.nextByte();
            }
            in.skip(skipBefore * 9);
            waveData = new byte[waveCount][9];
            for (int w = 0; w != waveCount; w++) {
                in.read(waveData[w]);
            }
            in.skip(skipAfter * 9);
            unitBonus = new short[4];
            for (int w = 0; w < 4; w++) {
                unitBonus[w] = ResourceStream.nextShort();
                new StringBuffer().append("units bonus ").append(unitBonus[w]).toString();
            }
            // one pair of values per difficulty, three difficulties
            in.skip(2 * difficulty);
            levelGoal = in.nextByte();
            levelLimit = in.nextByte();
            // Skips the pairs of higher difficulties: difficulty 0 skips 0 bytes before the pair
            // and 4 after; difficulty 2 skips 4 before and 0 after.
            in.skip(2 * (3 - difficulty - 1));
            timeBonusTimes = new short[timeBonusCount = in.nextByte()];
            timeBonusValues = new short[timeBonusCount];
            for (int w = 0; w < timeBonusCount; w++) {
                timeBonusTimes[w] = ResourceStream.nextShort();
                timeBonusValues[w] = ResourceStream.nextShort();
                new StringBuffer().append("time bonus ").append(timeBonusTimes[w] & 0xff).append(" ")
                        .append(timeBonusValues[w] & 0xff).toString();
            }
            // Register 19 receives the wave count and register 20 is reset to 0, together with the
            // reserve.
            Stats.registers[19] = waveCount;
            Stats.registers[20] = 0;
            reserve = 50;
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The offset runs from the current view centre to the point. For example, camX 100, viewWidth
     * 128 and x 200 give 200 - 164 = 36. When moveCursor is false, the cursor stays where it is.
     */
    public static void focusOn(int x, int y, boolean moveCursor) {
        targetTo_X = -(camX + viewWidth / 2) + x;
        targetTo_Y = -(camY + viewHeight / 2) + y;
        clampView();
        if (moveCursor) {
            cursorX = x;
            cursorY = y;
        }
    }

    private static void showLevelIntro() {
        selection = 0;
        Bootstrap.selectStyle(4);
        int textId = 57 + level;
        // An index of -1 makes drawPanel draw no title. The body is text 57 + level joined to text
        // 61 by the literal "||".
        dialog = new ScrollList(-1, null,
                Bootstrap.getGlyph(textId, null).concat(new StringBuffer().append("||").append(Bootstrap.getGlyph(61, null)).toString()),
                dialogData, 128, 120);
        setState((byte) 25);
    }

    public static void fillAround(int x, int y, Building tile) {
        int p = 0;
        for (int i = 0; i < 4; i++) {
            int t = y + PathFinder.neighborOffsets[i][1];
            int s;
            // The index is computed before the bounds check, but map is read only for neighbours
            // inside the 4-by-4 grid.
            int w2 = (s = x + PathFinder.neighborOffsets[i][0]) + (t << 2);
            if (s < 0 || s >= 4 || t < 0 || t >= 4) {
                continue;
            }
            // A type -2 neighbour is always replaced. A type -3 neighbour is replaced only if the
            // outline test below finds no obstacle.
            boolean b = map[w2].type == -2;
            boolean c;
            if (map[w2].type == -3) {
                int cy = t;
                int cx = s;
                short ox = originX;
                short oy = originY;
                // The outline is the 20-pixel tile grown by 5 pixels on each side. With origin 0
                // and column 1, x0 is 15 and x1 is 15 + 29 = 44.
                int _x0 = ox + cx * 20 - 5;
                int _y0 = oy + cy * 20 - 5;
                int _x1 = _x0 + 20 - 1 + 10;
                int _y1 = _y0 + 20 - 1 + 10;
                // the tile counts only when none of the four border lines hits an obstacle
                c = !(traceLine(_x0, _y0, _x0, _y1, (byte) 1, PathFinder.costMap, false)
                        | traceLine(_x0, _y0, _x1, _y0, (byte) 1, PathFinder.costMap, false)
                        | traceLine(_x0, _y1, _x1, _y1, (byte) 1, PathFinder.costMap, false)
                        | traceLine(_x1, _y0, _x1, _y1, (byte) 1, PathFinder.costMap, false));
            } else {
                c = false;
            }
            // The non-short-circuit | here and in the outline test means all four traceLine calls
            // always run.
            if (b | c) {
                map[w2] = tile;
            }
        }
    }

    /**
     * Same neighbour walk and bounds as fillAround, but only type -2 tiles change, to
     * Building.cleared; type -3 tiles are left alone.
     */
    private static void markCleared(int x, int y) {
        int p = 0;
        for (int i = 0; i < 4; i++) {
            int w2 = x + PathFinder.neighborOffsets[i][0] + (y + PathFinder.neighborOffsets[i][1] << 2);
            if (x + PathFinder.neighborOffsets[i][0] < 0 || x + PathFinder.neighborOffsets[i][0] >= 4 || y + PathFinder.neighborOffsets[i][1] < 0 || y + PathFinder.neighborOffsets[i][1] >= 4) {
                continue;
            }
            if (map[w2].type == -2) {
                map[w2] = Building.cleared;
            }
        }
    }

    private void drawSweepLine(Graphics g, int scale, int color) {
        // The animation repeats every 20 frames. The head point sits at fraction t/20 of the first
        // side, and the tail point runs 10 frames ahead at (t+10)/20.
        int t = animFrame % 20;
        int x = boxX1 + (bounceX - boxX1) * t / 20;
        int y = boxY1 + (bounceY - boxY1) * t / 20;
        int dx2 = x - boxX1;
        int dy2 = y - boxY1;
        g.setColor(color);
        g.setStrokeStyle(0);
        // True when t is 10 or more. The leading point then passes the corner, so each side draws
        // the part up to that corner plus the overshoot along the next side, made by swapping the
        // vector's components and negating one to turn it 90 degrees.
        if (20 - t <= 10) {
            int px = boxX1 + (bounceX - boxX1) * (t + 10) / 20;
            int py = boxY1 + (bounceY - boxY1) * (t + 10) / 20;
            int pdx = px - bounceX;
            int pdy = py - bounceY;
            g.drawLine(bounceX, bounceY, x, y);
            g.drawLine(bounceX, bounceY, bounceX + pdy, bounceY - pdx);
            g.drawLine(boxX2, boxY2, boxX3 - dx2, boxY3 - dy2);
            g.drawLine(boxX2, boxY2, boxX2 - pdy, boxY2 + pdx);
            g.drawLine(boxX1, boxY1, boxX2 - dy2, boxY2 + dx2);
            g.drawLine(boxX1, boxY1, boxX1 + pdx, boxY1 + pdy);
            g.drawLine(boxX3, boxY3, bounceX + dy2, bounceY - dx2);
            g.drawLine(boxX3, boxY3, boxX3 - pdx, boxY3 - pdy);
        } else {
            int px = boxX1 + (bounceX - boxX1) * (t + 10) / 20;
            int py = boxY1 + (bounceY - boxY1) * (t + 10) / 20;
            int pdx = px - boxX1;
            int pdy = py - boxY1;
            // For t below 10 each side shows a single segment between fractions t/20 and
            // (t+10)/20, turned to match its side.
            g.drawLine(px, py, x, y);
            g.drawLine(boxX3 - pdx, boxY3 - pdy, boxX3 - dx2, boxY3 - dy2);
            g.drawLine(boxX2 - pdy, boxY2 + pdx, boxX2 - dy2, boxY2 + dx2);
            g.drawLine(bounceX + pdy, bounceY - pdx, bounceX + dy2, bounceY - dx2);
        }
    }

    private static void centerOnCursor() {
        short t = cursorRow;
        short s = cursorCol;
        short i = t;
        // Pixel centre of the tile: column 2 gives originX + 10 + 40 = originX + 50.
        cursorX = originX + 10 + s * 20;
        cursorY = originY + 10 + i * 20;
        targetTo_X = cursorX - (camX + viewWidth / 2);
        targetTo_Y = cursorY - (camY + viewHeight / 2);
        clampView();
        // Tells later code that the cursor has moved.
        cursorChanged = true;
    }

    private static void setState(byte value) {
        // Dialog data for state 3 is built here, before the state changes, from colorTable,
        // dataBytes and dataIndex[0].
        if (value == 3) {
            dialogData = Bootstrap.createData(colorTable, dataBytes, dataIndex[0]);
        }
        stateChanged = true;
        prevState = curState;
        curState = value;
    }

    private static void setMode(byte nxt) {
        // Only one earlier mode is remembered; each call overwrites it.
        prevMode = mode;
        mode = nxt;
    }

    public static void countTile(Building b, int value) {
        // Tiles with a nonzero skipFlag add nothing, not even to the total in register 1.
        if (b.skipFlag != 0) {
            return;
        }
        // Types 0 to 5 add to registers 4 to 9 and type 6 adds to register 13; other types add
        // only to the total. A negative value subtracts. For example, type 2 with value 1 raises
        // registers 6 and 1 by one.
        switch (b.type) {
            case 0:
                Stats.registers[4] += value;
                break;
            case 1:
                Stats.registers[5] += value;
                break;
            case 2:
                Stats.registers[6] += value;
                break;
            case 3:
                Stats.registers[7] += value;
                break;
            case 4:
                Stats.registers[8] += value;
                break;
            case 5:
                Stats.registers[9] += value;
                break;
            case 6:
                Stats.registers[13] += value;
                break;
            default:
                break;
        }
        Stats.registers[1] += value;
    }

    public static void configureUnit(Unit u) {
        // Health is set equal to maxHealth, so a configured unit starts at full strength. Types
        // not listed keep their fields, and baseMorale is set only for types 7, 8, 20 and 21. The
        // sprites must be loaded before this is called.
        switch (u.type) {
            case 7:
                u.attackPower = 100;
                u.maxHealth = 100;
                u.health = 100;
                u.sprite = sprites[0];
                u.baseMorale = 60;
                u.strikeOffset = 10;
                u.elevation = 1;
                u.range = 35;
                break;
            case 8:
                u.attackPower = 100;
                u.maxHealth = 125;
                u.health = 125;
                u.sprite = sprites[0];
                u.baseMorale = 60;
                u.strikeOffset = 10;
                u.elevation = 6;
                u.range = 35;
                break;
            case 9:
                u.attackPower = 71;
                u.maxHealth = 300;
                u.health = 300;
                u.sprite = sprites[1];
                u.strikeOffset = 12;
                u.elevation = 8;
                u.range = 42;
                break;
            case 10:
                u.attackPower = 125;
                u.maxHealth = 700;
                u.health = 700;
                u.sprite = sprites[2];
                u.overlaySprite = sprites[3];
                u.strikeOffset = 20;
                u.elevation = 12;
                u.range = 30;
                break;
            case 20:
                u.attackPower = 100;
                u.maxHealth = 100;
                u.health = 100;
                u.sprite = sprites[0];
                u.baseMorale = 60;
                u.strikeOffset = 10;
                u.elevation = 0;
                u.range = 35;
                u.palette = 1;
                break;
            case 21:
                u.attackPower = 100;
                u.maxHealth = 100;
                u.health = 100;
                u.sprite = sprites[0];
                u.baseMorale = 60;
                u.strikeOffset = 15;
                u.elevation = 0;
                u.range = 45;
                u.palette = 2;
                break;
            case 22:
                u.attackPower = 71;
                u.maxHealth = 500;
                u.health = 500;
                u.sprite = sprites[2];
                u.overlaySprite = sprites[3];
                u.strikeOffset = 16;
                u.elevation = 10;
                u.range = 35;
                u.palette = 1;
                u.overlayPalette = 1;
                break;
            case 23:
                u.attackPower = 71;
                u.maxHealth = 200;
                u.health = 200;
                u.sprite = sprites[1];
                u.strikeOffset = 13;
                u.elevation = 8;
                u.range = 42;
                u.palette = 1;
                break;
            default:
                break;
        }
    }

    // Reuses the slot with the lowest state value.
    public static void addEffect(short _x, short _y, int type) {
        int pos = 0;
        // Strict > keeps the lowest index on ties. If every slot holds 1 except slot 4 with 0,
        // slot 4 is reused. A new effect starts with state 1.
        for (int i = 1; i < 10; i++) {
            if (ped[pos] > ped[i]) {
                pos = i;
            }
        }
        ped[pos] = 1;
        pex[pos] = _x;
        pey[pos] = _y;
        petm[pos] = type;
        pef[pos] = 0;
    }

    public static boolean isBlocked(int tx, int ty) {
        // Pixels are turned into 10-pixel cells. Java division truncates toward zero, so pixels -9
        // to -1 map to cell 0 and are not caught as outside.
        int tx2 = tx / 10;
        int ty2 = ty / 10;
        if (tx2 < 0 || ty2 < 0 || tx2 >= mapWidth || ty2 >= mapHeight) {
            return true;
        }
        // Cells outside the map, and cells with a cost above 1, count as blocked.
        if (PathFinder.costMap[ty2][tx2] > 1) {
            return true;
        }
        return false;
    }

    /**
     * Each axis moves at most t pixels per call, and the camera move is taken off the pending
     * offset. With a target of 25 and t of 10, the camera moves 10, 10, then 5. Once the positive
     * branch has run, the offset is still non-negative, so the negative branch cannot also move on
     * the same call.
     */
    private static void scrollView(int t) {
        if (targetTo_X == 0 && targetTo_Y == 0) {
            return;
        }
        if (targetTo_X > t) {
            camX += t;
            targetTo_X -= t;
        } else if (targetTo_X > 0) {
            camX += targetTo_X;
            targetTo_X -= targetTo_X;
        }
        if (targetTo_X < -t) {
            camX -= t;
            targetTo_X += t;
        } else if (targetTo_X < 0) {
            camX += targetTo_X;
            targetTo_X -= targetTo_X;
        }
        if (targetTo_Y > t) {
            camY += t;
            targetTo_Y -= t;
        } else if (targetTo_Y > 0) {
            camY += targetTo_Y;
            targetTo_Y -= targetTo_Y;
        }
        if (targetTo_Y < -t) {
            camY -= t;
            targetTo_Y += t;
        } else if (targetTo_Y < 0) {
            camY += targetTo_Y;
            targetTo_Y -= targetTo_Y;
        }
    }

    /**
     * Trims the pending offset so that camX plus the offset stays between 0 and camMaxX, and
     * likewise for Y. For example, camX 30 with a target of -50 becomes -30. It has to run after
     * every change to the target, as focusOn and centerOnCursor do.
     */
    private static void clampView() {
        if (camX == 0 && targetTo_X < 0) {
            targetTo_X = 0;
        }
        if (targetTo_X < 0 && targetTo_X < -camX) {
            targetTo_X = -camX;
        }
        if (camY == 0 && targetTo_Y < 0) {
            targetTo_Y = 0;
        }
        if (targetTo_Y < 0 && targetTo_Y < -camY) {
            targetTo_Y = -camY;
        }
        if (camX == camMaxX && targetTo_X > 0) {
            targetTo_X = 0;
        }
        if (targetTo_X > 0 && targetTo_X > camMaxX - camX) {
            targetTo_X = camMaxX - camX;
        }
        if (camY == camMaxY && targetTo_Y > 0) {
            targetTo_Y = 0;
        }
        if (targetTo_Y > 0 && targetTo_Y > camMaxY - camY) {
            targetTo_Y = camMaxY - camY;
        }
    }
}
