package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Tables {
    private static int loadStep = 0;
    private static int screenState = 1;
    private static int nextState = 1;
    private static int previousState = 1;
    static int mode = 1;
    static int previousMode = 1;
    private Image bgImage;
    private static ButtonWidget backgroundSprite;
    private ButtonWidget cursorSprites;
    private ButtonWidget buttonC;
    public static Actor[][] unitGroups = new Actor[3][];
    private static ButtonWidget[] buttonArray;
    static boolean tutorialDone = false;
    static Camera camera;
    private static boolean firstRun = true;
    private static int stackDepth;
    private static int[] stateStack;
    public static Voice popup;
    static Object textFont;
    static int currentLevel = 0;
    private static ButtonWidget backdrop;
    public static Background background;
    static int animOffset = 0;
    public static Cell[] cells;
    public static int cellX = 0;
    public static int cellY = 0;
    public static int gridOriginX;
    public static int gridOriginY;
    private int animFrame = 0;
    private int startX = 0;
    private int startY = 0;
    private int cornerAX = 0;
    private int cornerAY = 0;
    private int cornerBX = 0;
    private int cornerBY = 0;
    private int endX = 0;
    private int endY = 0;
    static int[] unitCounts = new int[3];
    static int layerCount = 0;
    static int bonusCount = 0;
    static int layerTextId;
    static short[] unitBonuses;
    static short[] glyphY;
    static short[] glyphW;
    static byte[][] levelRecords;
    private static byte levelCount = 0;
    static byte bonusIndex = 0;
    static byte byteFlagD;
    private static byte recordCount = 0;
    static int bonusBaseA = 0;
    static int bonusBaseB = 0;
    static int baseDuration = 50;
    static int gameMode;
    private static int deadCount;
    private static int ratingTextId;
    private static long elapsedMillis;
    public static Event[] particles = new Event[100];
    public static int particleCount = 0;
    private static boolean drawListDirty = false;
    private void buildMenu() {
        // Text ids come in pairs per level. Level 3 uses 126.
        int off = 120 + (currentLevel << 1);
        popup =
        new Voice(
                -1,
                null,
                Decoder.text(off, null).wrap(
                        new StringBuffer().append("||")
                                .append(Decoder.text(145, null))
                                .toString()), textFont, 80, 45);
    
        // resetGame runs only for an unlocked level whose tutorial is not done. In every other
        // case the state goes to 25 without a reset.
        if (!isLevelUnlocked() || tutorialDone){
            nextState = 25;
        } else {
            nextState = 27;
            resetGame();
        }
        loadStep = 0;
        // State 34 is entered with nextState already set, so nextState must be assigned before
        // this push.
        pushState(34);
    }

    private static void loadLevelData() {
        try {
            ImageLoader stream = new ImageLoader(52);

            // The file begins with the level count, then one record count per level. currentLevel
            // must be below that count, because both loops stop on != and would otherwise run past
            // it.
            levelCount = stream.readByte();

            int recordsBefore = 0;
            int recordsAfter = 0;

            int i = 0;

            // sum the record counts of the levels before and after the current one
            for (; i != currentLevel; ++i){
                recordsBefore += stream.readByte();
            }

            recordCount = (byte) stream.readByte();

            for (++i; i != levelCount; ++i) {
                recordsAfter += stream.readByte();
            }

            // Each record is 13 bytes. Skipping the earlier levels' records, reading this level's,
            // then skipping the later ones leaves the stream at the section that follows. With
            // counts 2,3,4 and currentLevel 1: skip 26 bytes, read 3 records, skip 52 bytes.
            stream.skip((recordsBefore) * 13);
            levelRecords = new byte[recordCount][13];

            for (i = 0; i != recordCount; ++i) {
                stream.read(levelRecords[i]);
            }

            stream.skip((recordsAfter) * 13);
            unitBonuses = new short[6];
            for (int k = 0; k < 6; k++) {
                // These shorts come from ImageLoader's static readShort, not from the stream
                // instance, so both sources must stay in step.
                unitBonuses[k] = ImageLoader.readShort();
                new StringBuffer().append("units bonus ").append(unitBonuses[k]).toString();
            }

            // Three two-byte pairs follow, and bonusIndex (0..2) picks one. For bonusIndex 1 this
            // skips 2 bytes, reads 2, then skips 2, always consuming 6 bytes so the next count
            // lines up.
            stream.skip(2 * bonusIndex);

            bonusBaseA = stream.readByte();
            bonusBaseB = stream.readByte();
            stream.skip(2 * ((3 - bonusIndex) - 1));

            // This count sizes glyphY and glyphW. Each entry is read as a pair of shorts, y then
            // w.
            byteFlagD = (byte) stream.readByte();

            glyphY = new short[byteFlagD];
            glyphW = new short[byteFlagD];
            for (int k = 0; k < byteFlagD; k++) {
                glyphY[k] = ImageLoader.readShort();
                glyphW[k] = ImageLoader.readShort();
                new StringBuffer().append("time bonus ").append(glyphY[k] & 0xff).append(" ").append(
                        glyphW[k] & 0xff).toString();
            }
            GameData.stats[56] = recordCount;
            GameData.stats[57] = 0;

            baseDuration = 50;

            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public static void centerCamera(int x, int y, boolean flag) {
        // The pan is the offset from the view centre to the target. With camera.x 100, viewWidth
        // 240 and x 300, panX is 80.
        camera.panX = -(camera.x + camera.viewWidth / 2) + x;
        camera.panY = -(camera.y + camera.viewHeight / 2) + y;
        camera.update();

        if (flag) {
            camera.targetX = x;
            camera.targetY = y;
        }

        return;
    }

    public static void disableNearbyTraps(int x, int y, int radius) {
        for (int i = 0; i < unitCounts[1]; i++) {
            Move[] lst = unitGroups[1][i].moves;
            for (int j = 0; j < unitGroups[1][i].count; j++) {
                if (lst[j].type == 23) {
                    int dx = lst[j].x - x;
                    int dy = lst[j].y - y;
                    // The squared distance is compared with 80² to avoid a square root. Traps
                    // exactly 80 away are included.
                    if (dx * dx + dy * dy <= 6400) {
                        lst[j].active = false;
                    }
                }
            }
        }
    }

    public static void selectRatingAndEnter() {
        // The integer division truncates, so 359999 ms counts as 359 s, still under the six-minute
        // limit.
        if ((gameMode == 0) && (deadCount == 0) && ((elapsedMillis / 1000L) < 360L)) {
            ratingTextId = 263;
        } else if ((gameMode != 0) && (deadCount == 0) && ((elapsedMillis / 1000L) < 360L)) {
            ratingTextId = 264;
        } else {
            ratingTextId = 265;
        }
        loadStep = 0;
        nextState = 30;
        pushState(34);
    }

    public static void setCellAround(int x, int y, Cell cell) {
        for (int k = 0; k < 4; k++) {
            int y1 = y + Directions.offsets[k][1];
            int x1 = x + Directions.offsets[k][0];
            // idx is used only after the bounds test below. The grid is 5x5, stored row by row.
            int idx = x1 + y1 * 5;
            if ((x1 >= 0) && (x1 < 5) && (y1 >= 0) && (y1 < 5)) {
                // -2 neighbours are always replaced; -3 neighbours only when none of the four edge tests hits
                boolean emptyNeighbour = cells[idx].kind == -2;
                boolean clearPath;
                if (cells[idx].kind == -3) {
                    int row = y1;
                    int col = x1;
                    // gridOriginX and gridOriginY serve as the grid's pixel origin here. For row 1,
                    // col 2 and origin (0,0): left 53, top -1, right 82, bottom 20.
                    int originX = gridOriginX;
                    int originY = gridOriginY;
                    int left = originX + row * 10 + col * 24 - 5;
                    int top = originY + row * 24 - col * 10 - 5;
                    int right = originX + (row + 1) * 10 + (col + 1) * 24;
                    int bottom = originY + (row + 1) * 24 - (col + 1) * 10 + 10;
                    int cornerX = left + 24;
                    int cornerY = top;
                    int otherX = originX + (row + 1) * 10 + col * 24 + 5;
                    int otherY = originY + (row + 1) * 24 - col * 10 + 5;
                    // non-short-circuit: all four tests always run
                    clearPath = !(Geometry.intersects(left, top, cornerX, cornerY, (byte) 1, Directions.mask, false)
                            | Geometry.intersects(left, top, otherX, otherY, (byte) 1, Directions.mask, false)
                            | Geometry.intersects(right, bottom, cornerX, cornerY, (byte) 1, Directions.mask, false)
                            | Geometry.intersects(right, bottom, otherX, otherY, (byte) 1, Directions.mask, false));
                } else {
                    clearPath = false;
                }

                if (emptyNeighbour | clearPath) {
                    cells[idx] = cell;
                }
            }
        }

        return;
    }

    private static void clearHighlight(int x, int y) {
        for (int i = 0; i < 4; ++i) {
            // idx may point outside the grid, but the || chain tests the bounds before cells[idx]
            // is read.
            int idx = (x + Directions.offsets[i][0]) + (y + Directions.offsets[i][1]) * 5;
            if (((x + Directions.offsets[i][0] < 0) || (x + Directions.offsets[i][0] >= 5)
                    || (y + Directions.offsets[i][1] < 0) || (y + Directions.offsets[i][1] >= 5)
                    || (cells[idx].kind != -2))) {
                continue;
            }
            cells[idx] = Cell.empty;
        }

        return;
    }

    private static void drawMinimap(Graphics graphics) {
        // Until Cell.duration ticks have passed since animOffset, only the background is drawn.
        if ((Cell.timer - animOffset) < Cell.duration) {
            if (!background.loaded) {
                background.draw(graphics, 0, 0);
            }
            return;
        }

        if (!background.loaded) {
            background.draw(graphics, 0, 0);
                return;
        }
        backdrop.draw(2, graphics, 0, 0);
        if (unitGroups != null) {
            // 0xFF0000 (red) marks group 1. The later 0x00FF00 (green) covers group 0 and also the
            // cells, since the colour is not reset.
            graphics.setColor(16711680);
            for (int p = 0; p < unitCounts[1]; ++p) {
                if (unitGroups[1][p].moves != null) {
                    Move[] array = unitGroups[1][p].moves;
                    for (int i = 0; i < unitGroups[1][p].count; ++i) {
                        // Positions are scaled to a 38-pixel map offset by 1. The multiply comes
                        // before the divide to keep integer precision. With map width 760 and x
                        // 380: 1+19 = 20.
                        graphics.fillRect(1 + array[i].x * 38
                                / camera.map.width, 1 + array[i].y * 38
                                / camera.map.height, 1, 1);
                    }

                }
            }

            graphics.setColor(65280);
            if (unitGroups[0] != null) {
                // Only the first two group-0 actors are drawn. unitCounts[0] is not consulted.
                for (int j = 0; j < 2; ++j) {
                    if ((unitGroups[0][j] != null)
                            && (unitGroups[0][j].visible)) {
                        if (unitGroups[0][j].moves != null) {
                            Move[] array = unitGroups[0][j].moves;

                            for (int i = 0; i < unitGroups[0][j].count; ++i) {
                                graphics.fillRect(1 + array[i].x * 38
                                        / camera.map.width, 1 + array[i].y
                                        * 38 / camera.map.height, 1, 1);
                            }

                        }
                    }
                }
            }
        }

        for (int k = 0; k < 5 * 5; ++k) {
            if (cells[k] != null) {
                if (cells[k].kind >= 0) {

                    graphics.fillRect(1 + cells[k].x * 38 / camera.map.width,
                            1 + cells[k].y * 38 / camera.map.height, 2, 2);
                }

            }
        }

        return;
    }

    private void drawAnimatedLines(Graphics graphics, int steps, int color) {
        // step runs 0..steps-1, so steps must be positive or the modulo throws. segA is the
        // segment length in steps.
        int step = animFrame % steps;
        int segA = 10;
        int centreX = startX + ((endX - startX) * step / steps);
        int centreY = startY + ((endY - startY) * step / steps);
        int dxCentre = centreX - startX;
        int dyCentre = centreY - startY;

        graphics.setColor(color);
        graphics.setStrokeStyle(Graphics.SOLID);

        // Near the end of the edge the segment's far end (step+10) overshoots endX/endY.
        // segDX/segDY hold that overshoot and are drawn again from each corner so the pattern
        // wraps around.
        if ((steps - step) <= segA) {
            int endStep = step + segA;
            int segEndX = startX + ((endX - startX) * endStep / steps);
            int segEndY = startY + ((endY - startY) * endStep / steps);
            int segDX = segEndX - endX;
            int segDY = segEndY - endY;

            graphics.drawLine(endX, endY, centreX, centreY);
            // The offsets along the start→end edge are reused for the other three edges by swapping
            // dx/dy and negating one, a 90° turn.
            graphics.drawLine(endX, endY, endX + segDY, endY - segDX);
            graphics.drawLine(cornerAX, cornerAY, cornerBX - dxCentre, cornerBY - dyCentre);
            graphics.drawLine(cornerAX, cornerAY, cornerAX - segDY, cornerAY + segDX);
            graphics.drawLine(startX, startY, cornerAX - dyCentre, cornerAY + dxCentre);
            graphics.drawLine(startX, startY, startX + segDX, startY + segDY);
            graphics.drawLine(cornerBX, cornerBY, endX + dyCentre, endY - dxCentre);
            graphics.drawLine(cornerBX, cornerBY, cornerBX - segDX, cornerBY - segDY);
        } else {
            int segX = startX + ((endX - startX) * (step + segA) / steps);
            int segY = startY + ((endY - startY) * (step + segA) / steps);
            int segDX = segX - startX;
            int segDY = segY - startY;

            graphics.drawLine(segX, segY, centreX, centreY);
            graphics.drawLine(cornerBX - segDX, cornerBY - segDY, cornerBX - dxCentre, cornerBY - dyCentre);
            graphics.drawLine(cornerAX - segDY, cornerAY + segDX, cornerAX - dyCentre, cornerAY + dxCentre);
            graphics.drawLine(endX + segDY, endY - segDX, endX + dyCentre, endY - dxCentre);
        }
    }

    private void setLineEndpoints(int x, int y) {
        startX = x;
        startY = y;
        cornerAX = startX + 26 - 1;
        cornerAY = startY + 1;
        cornerBX = startX + 26 - 1;
        cornerBY = startY + 25 - 1;
        endX = startX + 1;
        endY = startY + 25 - 1;
        // The corners are computed before this increment and so use the unshifted x,y. For x=y=0:
        // cornerA (25,1), cornerB (25,24), end (1,24), start (1,1).
        ++startX;
        ++startY;
    }

    public static void scrollCameraToCursor() {
        camera.centerOn(cellY, cellX);
        return;
    }

    public static void pushState(int state) {
        // stackDepth is the stack depth. The stack holds 10 entries, so more than 10 pushes
        // without a reset throws.
        if (stateStack == null) {
            stateStack = new int[10];
            stackDepth = 0;
        }
        // Entering states 6, 22 or 9 empties the history first, so afterwards only the screen just
        // left can be popped.
        if ((state == 6) || (state == 22) || (state == 9)) {
            stackDepth = 0;
        }
        stateStack[stackDepth++] = screenState;
        firstRun = true;
        previousState = screenState;
        screenState = state;
        setStageSoftKeys();
    }

    /**
     * Must follow a matching pushState, since popping at depth 0 throws. firstRun makes the
     * restored state re-initialise.
     */
    private static void popState() {
        screenState = stateStack[--stackDepth];
        firstRun = true;
        setStageSoftKeys();
    }

    public static void setStage(int s) {
        // previousMode keeps the mode being replaced.
        previousMode = mode;
        mode = s;
        setStateSoftKeys();
        firstRun = true;
        return;
    }

    public static void addCellScore(Cell cell, int score) {
        // Locked cells add nothing, not even to the total in stats[1].
        if (cell.locked != 0)
            return;
        // Kinds 0..9 map to stats[15+kind], for example kind 3 to stats[18]. Other kinds only add
        // to the total.
        switch (cell.kind) {
            case 0:
                GameData.stats[15] += score;
                break;
            case 1:
                GameData.stats[16] += score;
                break;
            case 2:
                GameData.stats[17] += score;
                break;
            case 3:
                GameData.stats[18] += score;
                break;
            case 4:
                GameData.stats[19] += score;
                break;
            case 5:
                GameData.stats[20] += score;
                break;
            case 6:
                GameData.stats[21] += score;
                break;
            case 7:
                GameData.stats[22] += score;
                break;
            case 8:
                GameData.stats[23] += score;
                break;
            case 9:
                GameData.stats[24] += score;
        }
        GameData.stats[1] += score;
    }

    public static void fillOptionList(Cell cell) {
        // command ids offered for each cell kind
        switch (cell.kind)
            {
                case 0:
                    {
                        int[] list;
                        list = new int[2];
                        list[0] = 20;
                        list[1] = 22;
                        cell.options = list;
                        break;
                    }

                case 2:
                    {
                        int[] units;
                        units = new int[6];
                        units[0] = 10;
                        units[1] = 11;
                        units[2] = 12;
                        units[3] = 19;
                        units[4] = 20;
                        units[5] = 22;
                        cell.options = units;
                        break;
                    }

                case 5:
                    {
                        int[] ability;
                        ability = new int[7];
                        ability[0] = 13;
                        ability[1] = 14;
                        ability[2] = 15;
                        ability[3] = 16;
                        ability[4] = 19;
                        ability[5] = 20;
                        ability[6] = 22;
                        cell.options = ability;
                        break;
                    }

                case 6:
                    {
                        int[] upgrades;
                        upgrades = new int[4];
                        upgrades[0] = 19;
                        upgrades[1] = 20;
                        upgrades[2] = 22;
                        upgrades[3] = 29;
                        new StringBuffer().append("option_list.length ").append(upgrades.length).toString();
                        cell.options = upgrades;
                        break;
                    }

                                       

                case 7:
                    {
                        int[] resources;
                        resources = new int[5];
                        resources[0] = 17;
                        resources[1] = 18;
                        resources[2] = 19;
                        resources[3] = 20;
                        resources[4] = 22;
                        cell.options = resources;
                        break;
                    }

                case 8:
                    {
                        // The flags must be 0 or 1. Any other value would make the array size
                        // disagree with the number of slots filled. With all three set the list is
                        // 24,25,23,19,20,22.
                        int total;
                        total = Cell.hasTrap + Cell.hasMine + Cell.hasShield;
                        int[] server = new int[total + 3];
                        int o = 0;
                        if (Cell.hasShield == 1)
                            {
                                ++o;
                                server[0] = 24;
                            }
                        if (Cell.hasTrap == 1)
                            {
                                server[o++] = 25;
                            }
                        if (Cell.hasMine == 1)
                            {
                                server[o++] = 23;
                            }
                        server[o++] = 19;
                        server[o++] = 20;
                        server[o++] = 22;
                        cell.options = server;
                        break;
                    }

                case 9:
                    {
                        int[] options;
                        options = new int[3];
                        options[0] = 19;
                        options[1] = 20;
                        options[2] = 22;
                        cell.options = options;
                        break;
                    }

                default:
                    {
                        // Kinds without a case share the one Tables.sampleIndices array, so a
                        // change to one cell's options shows in all of them.
                        cell.options = Tables.sampleIndices;
                        break;
                    }
            }
    }

    public static void initUnitStats(Move unit) {
        switch (unit.type) {
            case 20: {
                unit.health = 100;
                unit.maxHealth = 100;
                unit.armor = 100;
                unit.sprite = buttonArray[10];
                unit.cost = 60;
                unit.range = 10;
                unit.kind = 0;
                unit.speed = 60;

                return;
            }

            case 10: {
                unit.health = 100;
                unit.maxHealth = 100;
                unit.armor = 100;
                unit.sprite = buttonArray[0];
                unit.cost = 60;
                unit.range = 10;
                unit.kind = 1;
                unit.speed = 60;

                return;
            }

            case 22: {
                unit.health = 100;
                unit.maxHealth = 100;
                unit.armor = 100;
                unit.sprite = buttonArray[12];
                unit.cost = 60;
                unit.range = 15;
                unit.kind = 0;
                unit.speed = 80;

                return;
            }

            case 21: {
                unit.cost = 60;
                unit.health = 100;
                unit.maxHealth = 75;
                unit.armor = 75;
                unit.sprite = buttonArray[11];
                unit.range = 15;
                unit.kind = 5;
                unit.speed = 70;

                return;
            }

            case 11: {
                unit.health = 100;
                unit.maxHealth = 75;
                unit.armor = 75;
                unit.sprite = buttonArray[0];
                unit.cost = 60;
                unit.range = 15;
                unit.kind = 6;
                unit.speed = 70;

                return;
            }

            case 12: {
                unit.health = 100;
                unit.maxHealth = 125;
                unit.armor = 125;
                unit.sprite = buttonArray[2];
                unit.cost = 60;
                unit.range = 10;
                unit.kind = 6;
                unit.speed = 60;

                return;
            }

            case 13: {
                // Types 13, 25, 15, 24 and 16 leave cost unchanged, and types not listed leave the
                // unit untouched. buttonArray must be loaded before any call.
                unit.health = 71;
                unit.maxHealth = 300;
                unit.armor = 300;
                unit.sprite = buttonArray[3];
                unit.range = 12;
                unit.kind = 8;
                unit.speed = 75;

                return;
            }

            case 25: {
                unit.health = 71;
                unit.maxHealth = 200;
                unit.armor = 200;
                unit.sprite = buttonArray[15];
                unit.range = 13;
                unit.kind = 8;
                unit.speed = 75;

                return;
            }

            case 15: {
                unit.health = 71;
                unit.maxHealth = 500;
                unit.armor = 500;
                unit.sprite = buttonArray[4];
                unit.altSprite = buttonArray[5];
                unit.range = 15;
                unit.kind = 10;
                unit.speed = 60;

                return;
            }

            case 24: {
                unit.health = 71;
                unit.maxHealth = 500;
                unit.armor = 500;
                unit.sprite = buttonArray[4];
                unit.altSprite = buttonArray[5];
                unit.range = 16;
                unit.kind = 10;
                unit.speed = 60;
                unit.flagA = 1;
                unit.flagB = 1;

                return;
            }

            case 16: {
                unit.health = 125;
                unit.maxHealth = 700;
                unit.armor = 700;
                unit.sprite = buttonArray[6];
                unit.altSprite = buttonArray[7];
                unit.range = 20;
                unit.kind = 12;
                unit.speed = 50;

                return;
            }

            case 23: {
                unit.cost = 100;
                unit.health = 125;
                unit.maxHealth = 300;
                unit.armor = 300;
                unit.sprite = buttonArray[13];
                unit.range = 21;
                unit.kind = 12;
                unit.speed = 60;
                // disableNearbyTraps clears this flag for type-23 moves within range.
                unit.active = true;


            }
        }
    }

    // inserts keeping the list ordered by priority
    public static void addDrawable(Event elem)
    {
        particles[particleCount++] = elem;
        int i = particleCount - 1;
        while (i > 0 && (particles[i - 1] == null || particles[i].priority < particles[i - 1].priority))
            {
                Event tmp = particles[i];
                particles[i] = particles[i - 1];
                particles[i - 1] = tmp;
                --i;
            }
    }

    /**
     * Only the first matching slot is cleared, and particleCount is not reduced. The hole stays
     * counted and is marked by drawListDirty.
     */
    public static void removeDrawable(Event elem)
    {
        for (int i = 0; i < particleCount; ++i)
            {
                if (particles[i] == elem)
                    {
                        particles[i] = null;
                        break;
                    }
            }
        drawListDirty = true;
    }
    

    
    static Image getBgImage(GameScreen screen) {
        return screen.bgImage;
    }

    static void drawScreen(Graphics graphics) {
        clearScreen(graphics);
    }
}
