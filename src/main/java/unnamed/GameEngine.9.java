/*
 * Holds the game's shared static state and the helpers that act on it; every field and method is
 * static, so all callers share one copy. setState, setMode and setDisplayMode each record the
 * value they replace, then recompute derived draw settings (leftLabel, rightLabel), and the
 * recompute sets bit 0x02 of dirtyFlags. A 5x5 cells grid is filled around a point, given per-type
 * option lists and turned into stat bonuses. unitGroups and cells are plotted on a radar, actors
 * are kept in a render list sorted by sortKey, and a ten-slot particle pool reuses the slot with
 * the lowest flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    /**
     * Only setState writes this; it first copies the old value into idleState, so idleState is the
     * state active before the latest switch.
     */
    private static int state = 1;
    private static int idleState = 1;
    /**
     * setMode copies currentMode into lastAction before overwriting it.
     */
    private static int currentMode = 0;
    private static int lastAction = 0;

    static int displayMode = 1;
    static int previousDisplayMode = 1;

    private static Image backgroundImage;
    private static Image titleImage;

    private static SpriteSet backdropSprite;

    /**
     * Three rows that start null. drawRadar reads row 1 up to groupCounts[1] entries and the first
     * two entries of row 0.
     */
    public static EntityGroup[][] unitGroups = new EntityGroup[3][];

    public static int entityCount = 0;

    public static int gameSpeed = 1;

    private static SpriteSet[] dialogs;

    public static SpriteSet activeUnit;

    private static int pendingValue;

    private static boolean needsRedraw = true;

    static Object textFont;
    static Object titleFont;

    private static Image titleFontImage;
    private static Image textFontImage;

    private static Font bonusScreen;

    private static int menuIndex = 0;

    /**
     * Bit 0x01 is set by setDisplayMode for modes 3 and 4, and bit 0x02 whenever draw parameters
     * are recomputed; nothing here clears them.
     */
    public static int dirtyFlags;

    static int powerDrain = 0;

    /**
     * Read as a 5x5 grid with index x + y * 5. Type -2 is free, type -3 needs the line test in
     * placeTileAround, and types of 0 or more appear on the radar.
     */
    public static Cell[] cells;

    public static int cellCol = 0;
    public static int cellRow = 0;

    /**
     * Origin added when placeTileAround projects grid cells to the coordinates passed to
     * Camera.lineHits.
     */
    public static int viewX;
    public static int viewY;

    /**
     * drawSweepLines uses animStep % lineCount as its progress; it is not advanced in this class.
     */
    private static int animStep = 0;

    /**
     * Filled by setCornerBounds.
     */
    private static int corner1X = 0;
    private static int corner1Y = 0;
    private static int corner2X = 0;
    private static int corner2Y = 0;
    private static int corner3X = 0;
    private static int corner3Y = 0;
    private static int corner4X = 0;
    private static int corner4Y = 0;

    private static int rightLabel;
    private static int leftLabel;

    /**
     * Element 1 is the number of group-1 entries drawRadar plots.
     */
    static int[] groupCounts = new int[3];

    static int bonusCount2;
    static int bonusTotal;

    private static boolean fadeDrawn = false;

    /**
     * Holds spriteCount entries in sortKey order. removeSprite leaves null holes that still count
     * toward spriteCount.
     */
    private static Actor[] actorList;

    private static int spriteCount = 0;

    private static boolean resetRequested = false;

    /**
     * Default option list for cell types with no case in buildCellData; every such cell shares
     * this one array.
     */
    private static byte[] armorIds = { 19, 20, 22 };

    /**
     * Ten parallel particle slots with one index. spawnParticle stores x in particleX and y in
     * particleY.
     */
    private static int[] colors = new int[10];
    private static byte[] activeFlags = new byte[10];
    private static short[] particleX = new short[10];
    private static short[] particleY = new short[10];
    private static short[] particleTime = new short[10];

    /**
     * Puts the given cell on each neighboring cell that is free (type -2), or of type -3
     * when none of the four test lines across it hits a blocked tile.
     */
    public static void placeTileAround(int x, int y, Cell cell) {
        int e = 0;
        int adx, ady;
        int index;

        // Visits the four neighbors given by Constants.neighborOffsets; for example (2,3) maps to
        // index 2 + 3 * 5 = 17.
        for (int dir = 0; dir < 4; dir++) {
            adx = x + Constants.neighborOffsets[dir][0];
            ady = y + Constants.neighborOffsets[dir][1];
            index = adx + ady * 5;

            // The index is computed first, but cells is read only after this bounds check.
            if (adx < 0 || adx >= 5 || ady < 0 || ady >= 5) {
                continue;
            }

            boolean isFree = cells[index].type == -2;
            boolean isReachable = false;

            // Projects the cell onto a skewed grid: each column step adds 32 to x and subtracts 10
            // from y, and each row step adds 10 to x and 32 to y. Note that (cx + 1 << 5) shifts
            // the sum, because + binds tighter than <<.
            if (cells[index].type == -3) {
                int cx = adx;
                int cy = ady;

                // With viewX = viewY = 0, cx = 1, cy = 2: point 1 is (47,49), point 2 (94,86),
                // point 3 (79,49) and point 4 (67,91).
                int x1 = viewX + cy * 10 + (cx << 5) - 5;
                int y1 = viewY + (cy << 5) - cx * 10 - 5;
                int x2 = viewX + (cy + 1) * 10 + (cx + 1 << 5);
                int y2 = viewY + (cy + 1 << 5) - (cx + 1) * 10 + 10;
                int x3 = x1 + 32;
                int y3 = y1;
                int x4 = viewX + (cy + 1) * 10 + (cx << 5) + 5;
                int y4 = viewY + (cy + 1 << 5) - cx * 10 + 5;
                // Tests four lines, from point 1 and from point 2 to each of points 3 and 4; one
                // true result from lineHits makes the cell unreachable.
                boolean hit1To3 = Camera.lineHits(x1, y1, x3, y3, (byte) 1, Constants.blockedTiles, false);
                boolean hit1To4 = Camera.lineHits(x1, y1, x4, y4, (byte) 1, Constants.blockedTiles, false);
                boolean hit2To3 = Camera.lineHits(x2, y2, x3, y3, (byte) 1, Constants.blockedTiles, false);
                boolean hit2To4 = Camera.lineHits(x2, y2, x4, y4, (byte) 1, Constants.blockedTiles, false);

                isReachable = !(hit1To3 | hit1To4 | hit2To3 | hit2To4);
            }

            // The same Cell object goes into every matching neighbor, so several slots can
            // reference one instance.
            if (isFree | isReachable) {
                cells[index] = cell;
            }
        }
    }

    /**
     * Replaces free neighboring cells (type -2) with the empty cell.
     */
    private static void markFreeNeighbors(int x, int y) {
        int e = 0;
        for (int dir = 0; dir < 4; dir++) {
            // The && chain checks bounds before cells[index] is read, so an off-grid index is
            // never used.
            int index = x + Constants.neighborOffsets[dir][0] + (y + Constants.neighborOffsets[dir][1]) * 5;
            if (x + Constants.neighborOffsets[dir][0] >= 0 && x + Constants.neighborOffsets[dir][0] < 5 && y + Constants.neighborOffsets[dir][1] >= 0 && y + Constants.neighborOffsets[dir][1] < 5
                && cells[index].type == -2) {
                // Only type -2 slots change, and each gets the shared Cell.emptyCell instance.
                cells[index] = Cell.emptyCell;
            }
        }
    }

    /**
     * Draws the minimap in the top-left corner.
     */
    private static void drawRadar(Graphics g) {
        // Nothing is drawn until Cell.turn - powerDrain reaches Cell.turnLimit.
        if (Cell.turn - powerDrain >= Cell.turnLimit) {
            PlatformInit.drawFrame(g, 0, 0, 51, 51);
            g.setColor(4474677);
            g.fillRect(0, 0, 50, 50);
            g.setColor(0);
            g.drawRect(0, 0, 50, 50);
            // The second rectangle, offset by one pixel, thickens the border to two pixels.
            g.drawRect(1, 1, 50, 50);

            // Draw the units of group 1 (red)
            g.setColor(16711680);
            if (unitGroups != null) {
                // The loop bound is groupCounts[1], not the row length; each entry up to it must
                // be non-null, since only members is checked.
                for (int i = 0; i < groupCounts[1]; i++) {
                    if (unitGroups[1][i].members != null) {
                        Enemy[] snapshot = unitGroups[1][i].members;
                        for (int j = 0; j < unitGroups[1][i].count; j++) {
                            // Scales map coordinates into 48 pixels, multiplying before dividing
                            // to keep precision: with mapWidth 480, x = 240 gives 240 * 48 / 480 =
                            // 24, drawn at 25.
                            g.fillRect(1 + snapshot[j].x * 48 / Camera.mapWidth, 1 + snapshot[j].y * 48 / Camera.mapHeight, 2, 2);
                        }
                    }
                }

                // Draw the active units of group 0 (green)
                g.setColor(65280);
                if (unitGroups[0] != null) {
                    // Only the first two group-0 entries are plotted, and only those marked
                    // active.
                    for (int i = 0; i < 2; i++) {
                        if (unitGroups[0][i] != null && unitGroups[0][i].active && unitGroups[0][i].members != null) {
                            Enemy[] snapshot = unitGroups[0][i].members;
                            for (int j = 0; j < unitGroups[0][i].count; j++) {
                                g.fillRect(1 + snapshot[j].x * 48 / Camera.mapWidth, 1 + snapshot[j].y * 48 / Camera.mapHeight, 2, 2);
                            }
                        }
                    }
                }
            }

            // Draw cells
            for (int i = 0; i < 25; i++) {
                // Negative types such as -2 and -3 are skipped; other cells are drawn 3x3 with the
                // same scaling as units.
                if (cells[i] != null && cells[i].type >= 0) {
                    g.fillRect(1 + cells[i].x * 48 / Camera.mapWidth, 1 + cells[i].y * 48 / Camera.mapHeight, 3, 3);
                }
            }
        }
    }

    /**
     * Draws the sweep animation effect.
     */
    private static void drawSweepLines(Graphics g, int lineCount, int color) {
        // Progress within the cycle; lineCount must be nonzero. For example, animStep 95 with
        // lineCount 40 gives 15.
        int reset = animStep % lineCount;

        // End position of the center line
        int center_end_x = corner1X + (corner4X - corner1X) * reset / lineCount;
        int center_end_y = corner1Y + (corner4Y - corner1Y) * reset / lineCount;

        // Shift of each line endpoint relative to its corner
        int end1_x = center_end_x - corner1X;
        int end1_y = center_end_y - corner1Y;

        // Set line color
        g.setColor(color);
        g.setStrokeStyle(0);

        // In the last ten steps the point ten steps ahead passes corner4. Its overshoot past
        // corner4 is measured instead, and the trailing segments are drawn bent around each
        // corner. For example, lineCount 40 and progress 35 give a y overshoot of 21 + 27 - 45 =
        // 3.
        if (lineCount - reset <= 10) {
            // Last steps of the cycle
            int center_end_x2 = corner1X + (corner4X - corner1X) * (reset + 10) / lineCount;
            int center_end_y2 = corner1Y + (corner4Y - corner1Y) * (reset + 10) / lineCount;
            int end2_x = center_end_x2 - corner4X;
            int end2_y = center_end_y2 - corner4Y;

            g.drawLine(corner4X, corner4Y, center_end_x, center_end_y);
            g.drawLine(corner4X, corner4Y, corner4X + end2_y, corner4Y - end2_x);
            g.drawLine(corner2X, corner2Y, corner3X - end1_x, corner3Y - end1_y);
            g.drawLine(corner2X, corner2Y, corner2X - end2_y, corner2Y + end2_x);
            g.drawLine(corner1X, corner1Y, corner2X - end1_y, corner2Y + end1_x);
            g.drawLine(corner1X, corner1Y, corner1X + end2_x, corner1Y + end2_y);
            g.drawLine(corner3X, corner3Y, corner4X + end1_y, corner4Y - end1_x);
            g.drawLine(corner3X, corner3Y, corner3X - end2_x, corner3Y - end2_y);
        } else {
            // Rest of the cycle
            int center_end_x2 = corner1X + (corner4X - corner1X) * (reset + 10) / lineCount;
            int center_end_y2 = corner1Y + (corner4Y - corner1Y) * (reset + 10) / lineCount;
            int end2_x = center_end_x2 - corner1X;
            int end2_y = center_end_y2 - corner1Y;

            // Each side gets one segment from the point at the current progress to the point ten
            // steps ahead.
            g.drawLine(center_end_x2, center_end_y2, center_end_x, center_end_y);
            g.drawLine(corner3X - end2_x, corner3Y - end2_y, corner3X - end1_x, corner3Y - end1_y);
            g.drawLine(corner2X - end2_y, corner2Y + end2_x, corner2X - end1_y, corner2Y + end1_x);
            g.drawLine(corner4X + end2_y, corner4Y - end2_x, corner4X + end1_y, corner4Y - end1_x);
        }
    }

    /**
     * Sets the corners of the 26-pixel square used by the sweep lines.
     */
    private static void setCornerBounds(int x, int y) {
        // For x = 10, y = 20 the result is corner1 (11,21), corner2 (35,21), corner3 (35,45)
        // and corner4 (11,45); corner1 moves inward only after corner4X has been derived from x.
        corner1X = x;
        corner1Y = y;
        corner2X = x + 26 - 1;
        corner2Y = y + 1;
        corner3X = x + 26 - 1;
        corner3Y = y + 26 - 1;
        corner4X = x + 1;
        corner4Y = y + 26 - 1;
        corner1X++;
        corner1Y++;
    }

    /**
     * Scrolls the camera to the stored position.
     */
    public static void scrollView() {
        // cellRow is passed as the first argument and cellCol as the second.
        Camera.scrollTo(cellRow, cellCol);
    }

    /**
     * Switches to a new state, preparing what that state needs first.
     */
    public static void setState(int newState) {
        // Preparation runs before state changes, so updateLayout at the end sees the new state
        // with its resources ready.
        switch (newState) {
            case 6:
                reset();
                initMenuFonts();
                // Images load only if not yet loaded, so they are kept across later entries into
                // state 6.
                if (backgroundImage == null) {
                    backgroundImage = loadImageBlocking(44);
                }
                if (titleImage == null) {
                    titleImage = loadImageBlocking(45);
                }
                break;

            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // Clearing fadeDrawn lets the fade be drawn again on entering any of these states.
                fadeDrawn = false;
                break;

            case 3:
                textFont = PlatformInit.makeLabel(textFontImage, ResourceLoader.getText(11));
                titleFont = PlatformInit.makeLabel(titleFontImage, ResourceLoader.getText(10));
                break;
        }

        needsRedraw = true;
        // The outgoing state is kept in idleState, and needsRedraw forces a full redraw.
        idleState = state;
        state = newState;
        updateLayout();
    }

    /**
     * Switches to a new display mode and applies its settings.
     */
    public static void setDisplayMode(int mode) {
        previousDisplayMode = displayMode;
        displayMode = mode;
        // This switch runs after displayMode is updated, and applyDisplaySettings reads the new
        // value.
        switch (mode) {
            case 3:
            case 4:
                dirtyFlags |= 0x01;
                break;
            case 5:
                // menuIndex is set to -1 before moveMenu(1), so the move starts from -1.
                menuIndex = -1;
                moveMenu(1);
                break;
        }
        applyDisplaySettings();
    }

    /**
     * Switches to a new mode and sets its draw parameters.
     */
    public static void setMode(int mode) {
        needsRedraw = true;
        lastAction = currentMode;
        currentMode = mode;
        applyModeLimits();
    }

    /**
     * Sets draw parameters based on the current mode.
     */
    private static void applyModeLimits() {
        // Only modes 0, 1 and 2 change the values; other modes keep the previous ones but still
        // set bit 0x02.
        switch (currentMode) {
            case 0:
                leftLabel = 16;
                rightLabel = 11;
                break;
            case 1:
            case 2:
                leftLabel = 7;
                rightLabel = 9;
                break;
        }
        dirtyFlags |= 0x02;
    }

    /**
     * Adjusts display parameters based on the current display mode.
     */
    private static void applyDisplaySettings() {
        switch (displayMode) {
            // Mode 1 hands off to applyModeLimits, which sets the dirty bit itself, so the early
            // return skips setting it a second time.
            case 1:
                applyModeLimits();
                return;
            case 2:
                // leftLabel is 15 with more than one entity and -1 otherwise.
                if (entityCount > 1) {
                    leftLabel = 15;
                } else {
                    leftLabel = -1;
                }
                rightLabel = 11;
                break;
        }
        dirtyFlags |= 0x02;
    }

    /**
     * Adds the amount to the counter for the cell's type and to the total counter.
     */
    public static void addStatBonus(Cell cell, int amount) {
        // A locked cell adds nothing, not even to the total in stats[1].
        if (cell.locked != 0) {
            return;
        }

        // Types 0 to 9 map to stats[type + 4]; for example type 3 with amount 50 adds 50 to
        // stats[7] and to stats[1]. Other types add only to stats[1].
        switch (cell.type) {
            case 0:
                LevelTable.stats[4] += amount;
                break;
            case 1:
                LevelTable.stats[5] += amount;
                break;
            case 2:
                LevelTable.stats[6] += amount;
                break;
            case 3:
                LevelTable.stats[7] += amount;
                break;
            case 4:
                LevelTable.stats[8] += amount;
                break;
            case 5:
                LevelTable.stats[9] += amount;
                break;
            case 6:
                LevelTable.stats[10] += amount;
                break;
            case 7:
                LevelTable.stats[11] += amount;
                break;
            case 8:
                LevelTable.stats[12] += amount;
                break;
            case 9:
                LevelTable.stats[13] += amount;
                break;
        }

        LevelTable.stats[1] += amount;
    }

    /**
     * Fills the cell.options array based on the cell type.
     */
    public static void buildCellData(Cell cell) {
        byte[] options;

        // Every case allocates a new array except the default, which shares armorIds. Types 1, 3
        // and 4 fall through to the default.
        switch (cell.type) {
            case 0:
                options = new byte[2];
                options[0] = 20;
                options[1] = 22;
                break;
            case 2:
                options = new byte[6];
                options[0] = 10;
                options[1] = 11;
                options[2] = 12;
                options[3] = 19;
                options[4] = 20;
                options[5] = 22;
                break;
            case 5:
                options = new byte[7];
                options[0] = 13;
                options[1] = 14;
                options[2] = 15;
                options[3] = 16;
                options[4] = 19;
                options[5] = 20;
                options[6] = 22;
                break;
            case 6:
                options = new byte[4];
                options[0] = 19;
                options[1] = 20;
                options[2] = 22;
                options[3] = 29;
                new StringBuffer().append("option_list.length ").append(options.length).toString();
                break;
            case 7:
                options = new byte[5];
                options[0] = 17;
                options[1] = 18;
                options[2] = 19;
                options[3] = 20;
                options[4] = 22;
                break;
            case 8: {
                // The length n + 3 matches the entries written only when each flag is 0 or 1. For
                // example, 24 and 23 enabled gives length 5 with {24, 23, 19, 20, 22}.
                int n = Cell.option25Enabled + Cell.option23Enabled + Cell.option24Enabled;
                int first = 0;
                options = new byte[n + 3];
                int ptr = 0;
                if (Cell.option24Enabled == 1) {
                    options[ptr++] = 24;
                }
                if (Cell.option25Enabled == 1) {
                    options[ptr++] = 25;
                }
                if (Cell.option23Enabled == 1) {
                    options[ptr++] = 23;
                }
                options[ptr++] = 19;
                options[ptr++] = 20;
                options[ptr] = 22;
                break;
            }
            case 9:
                options = new byte[3];
                options[0] = 19;
                options[1] = 20;
                options[2] = 22;
                break;
            default:
                options = armorIds;
                break;
        }

        cell.options = options;
    }

    /**
     * Applies template data to the entity based on its type.
     */
    public static void applyUnitTemplate(Enemy e) {
        // dialogs must hold at least 15 entries, since index 14 is read. Kinds 13, 15, 16, 23 and
        // 24 leave speed unchanged, and kinds not listed are left untouched.
        switch (e.kind) {
            case 10:
                e.maxHealth = 100;
                e.health = 100;
                e.shield = 100;
                e.sprite = dialogs[0];
                e.speed = 60;
                e.attackPower = 10;
                e.attackRange = 1;
                e.cost = 60;
                break;
            case 11:
                e.maxHealth = 100;
                e.health = 75;
                e.shield = 75;
                e.sprite = dialogs[0];
                e.speed = 60;
                e.attackPower = 15;
                e.attackRange = 6;
                e.cost = 70;
                break;
            case 12:
                e.maxHealth = 100;
                e.health = 125;
                e.shield = 125;
                e.sprite = dialogs[2];
                e.speed = 60;
                e.attackPower = 10;
                e.attackRange = 6;
                e.cost = 60;
                break;
            case 13:
                e.maxHealth = 71;
                // health and shield start at the same value, which for several kinds is above
                // maxHealth.
                e.health = 300;
                e.shield = 300;
                e.sprite = dialogs[3];
                e.attackPower = 12;
                e.attackRange = 8;
                e.cost = 75;
                break;
            case 15:
                e.maxHealth = 71;
                e.health = 500;
                e.shield = 500;
                e.sprite = dialogs[4];
                e.sprite2 = dialogs[5];
                e.attackPower = 15;
                e.attackRange = 10;
                e.cost = 60;
                break;
            case 16:
                e.maxHealth = 125;
                e.health = 700;
                e.shield = 700;
                e.sprite = dialogs[6];
                e.sprite2 = dialogs[7];
                e.attackPower = 20;
                e.attackRange = 12;
                e.cost = 50;
                break;
            case 20:
                e.maxHealth = 100;
                e.health = 100;
                e.shield = 100;
                e.sprite = dialogs[10];
                e.speed = 60;
                e.attackPower = 10;
                e.attackRange = 0;
                e.cost = 60;
                break;
            case 21:
                e.speed = 60;
                e.maxHealth = 100;
                e.health = 75;
                e.shield = 75;
                e.sprite = dialogs[11];
                e.attackPower = 15;
                e.attackRange = 5;
                e.cost = 70;
                break;
            case 22:
                e.maxHealth = 100;
                e.health = 100;
                e.shield = 100;
                e.sprite = dialogs[12];
                e.speed = 60;
                e.attackPower = 15;
                e.attackRange = 0;
                e.cost = 80;
                break;
            case 23:
                e.maxHealth = 71;
                e.health = 500;
                e.shield = 500;
                e.sprite = dialogs[4];
                e.sprite2 = dialogs[5];
                e.attackPower = 16;
                e.attackRange = 10;
                e.cost = 60;
                // Matches kind 15 except for attackPower 16 and the splitFlag and explodes
                // settings.
                e.splitFlag = 1;
                e.explodes = 1;
                break;
            case 24:
                e.maxHealth = 71;
                e.health = 200;
                e.shield = 200;
                e.sprite = dialogs[14];
                e.attackPower = 13;
                e.attackRange = 8;
                e.cost = 75;
                break;
        }
    }

    /**
     * Adds an object to the render list, keeping it sorted by sortKey.
     */
    public static void addSprite(Actor obj) {
        // There is no capacity check, so spriteCount must stay below actorList.length.
        actorList[spriteCount++] = obj;
        // Insertion sort: the new actor moves forward past null holes and larger keys, and equal
        // keys keep insertion order. For example, keys [2,5] plus 3 gives [2,3,5].
        for (int j = spriteCount - 1; j > 0 && (actorList[j - 1] == null || actorList[j].sortKey < actorList[j - 1].sortKey); j--) {
            Actor tmp = actorList[j];
            actorList[j] = actorList[j - 1];
            actorList[j - 1] = tmp;
        }
    }

    /**
     * Removes an object from the render list.
     */
    public static void removeSprite(Actor obj) {
        for (int j = 0; j < spriteCount; j++) {
            if (actorList[j] == obj) {
                // Only the first match is cleared and spriteCount is not reduced, so the hole
                // stays in the list.
                actorList[j] = null;
                break;
            }
        }
        // Set even when obj was not found.
        resetRequested = true;
    }

    /**
     * Stores the audio level, enables sound when it is above zero and plays the track for the current state.
     */
    private static void setAudioLevel(int level) {
        pendingValue = level;
        // A track is still chosen and played when level is 0 or less; only the enabled flag
        // changes.
        SoundPlayer.setEnabled(level > 0);
        SoundPlayer.setLoopForever();
        // State 22 picks between two tracks based on displayMode, and all other states use track
        // 43.
        if (state == 22) {
            if (displayMode == 1) {
                SoundPlayer.play(42);
            } else {
                SoundPlayer.play(41);
            }
        } else {
            SoundPlayer.play(43);
        }
    }

    /**
     * Spawns a visual effect particle at screen coordinates.
     */
    private static void spawnParticle(short screenX, short screenY, int type) {
        // Pick the slot with the lowest flag value
        int best = 0;
        // Ties go to the lowest index, so when all flags are equal slot 0 is overwritten.
        for (int i = 1; i < 10; i++) {
            if (activeFlags[best] > activeFlags[i]) {
                best = i;
            }
        }

        // Initialize the particle
        activeFlags[best] = 0x01;
        // Converts to scrolled coordinates; the short casts truncate values outside the short
        // range.
        particleX[best] = (short) (screenX - Camera.scrollX);
        particleY[best] = (short) (screenY + Camera.scrollY - Camera.offsetY);
        colors[best] = 0xFF;
        particleTime[best] = 0;
    }

    /**
     * Loads an image, running the garbage collector and sleeping briefly until loading succeeds.
     */
    private static Image loadImageBlocking(int id) {
        Image img = null;
        // Returns only once getImage gives a non-null image. Each retry runs gc, then sleeps 100
        // ms, ignoring interruptions.
        while (img == null) {
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
            img = ResourceLoader.getImage(id);
        }
        return img;
    }

    /**
     * Null until state 6 has been entered, since only setState assigns backgroundImage.
     */
    static Image getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * Draws the background.
     */
    static void drawGame(Graphics g) {
        drawBackground(g);
    }
}
