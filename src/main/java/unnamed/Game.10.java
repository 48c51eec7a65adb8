/*
 * Keeps the game's shared state in static fields, such as coins, health, the 4x4 build grid,
 * camera origin and mode bytes, and changes that state by running commands that come out of the
 * script VM. runScriptLoop reads ScriptVm.outputBuffer for records made of '{', an argument count,
 * an opcode and the arguments. It sends each opcode to code that shows text screens, places
 * buildings, spawns units, moves the camera, grants rewards or moves on to the next level. Opcode
 * 52 nests the loop: it keeps running the VM and re-entering runScriptLoop until opcode 53 clears
 * isPlaying. Little-endian stream helpers and two geometry helpers, approxDistance and
 * lookupDirection, round out the class.
 */
package unnamed;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Game {
    private byte[] hitSpanOffsets = {3, 4};

    private static byte screenState = 1;
    private static byte gameMode = 1;
    /**
     * Set to 0 by opcode 3 when the script hands control back to the grid view.
     */
    private static byte cursorMode = 0;
    /**
     * handleCommand copies this into defaultMode before it switches to 3 for a ScrollList dialog.
     * Opcode 3 sets it to 1 and sets defaultMode to 2.
     */
    static byte mode = 1;
    private static byte defaultMode = 1;
    public static Squad[] spriteSheets;
    public static byte lapCount = 0;

    /**
     * advanceRound resets this to 1 at the start of every round.
     */
    public static int frameCounter = 1;

    /**
     * Bit mask rebuilt by opcode 33, where each argument n sets bit 1 << n; advanceRound clears
     * it.
     */
    private static int counter = 0;
    /**
     * Bit mask rebuilt by opcode 34 in the same way as counter; also cleared in advanceRound.
     */
    private static int bitsB = 0;

    private static EncodedText activeDialog;

    private static SpriteSheet[] unitTypes;
    /**
     * Switches rules in several places: advanceRound allows 10 levels instead of 4 and passes 3
     * rather than 2 to saveGame, opcode 5 adds a time bonus, and opcode 15 pays fixed amounts
     * chosen by ammoCount.
     */
    static boolean paused = false;

    private static boolean keyHeld;
    private static boolean running = true;

    private long clockTicks;
    private static ScrollList dialog;
    private byte direction;
    private static Object cachedImageData;
    private static Object bannerImage;
    /**
     * Text appended to the status screen by command 10002, then set to null so it is shown only
     * once.
     */
    private static EncodedText currentSound = null;
    // Current campaign level index.
    private static byte currentLevel = 0;
    /**
     * Receives the new level index in advanceRound when paused is false; leftHeld receives it when
     * paused is true.
     */
    private static byte frameCounter2 = 0;
    private static byte focusIndex = -1;
    private byte cachedIndex = -1;
    private byte hoverIndex = 0;
    // Player's coin count.
    public static int coins = 10000;
    /**
     * Its entry at commandIndex picks the description glyph and the price shown by commands 10003
     * and 10004.
     */
    private static byte[] commandList;
    // Selected index into commandList.
    private static byte commandIndex = 0;
    /** 16-cell build grid (4x4). */
    public static Building[] cells;
    /** Cursor X position in grid coordinates. */
    public static short cursorCol = 0;
    /** Cursor Y position in grid coordinates. */
    public static short cursorRow = 0;
    /** Camera origin for map scrolling. */
    public static short originX;
    /** Camera origin for map scrolling. */
    public static short originY;
    /** Elapsed-time thresholds, in tens of seconds, for the time bonus. */
    private static short[] heights;
    /** Time bonus amounts, in tens, matching each threshold. */
    private static short[] pathFlags;
    /** Route/wave parameters for randomized enemy attack generation. */
    private static byte[][] mapData;
    /**
     * In paused mode, opcode 15 maps 0, 1 and 2 to rewards of 5000, 3000 and 2000; any other value
     * adds no coins and leaves highScore at the script's argument.
     */
    private static byte ammoCount = 0;
    /**
     * Number of heights/pathFlags pairs that opcode 5 scans for the time bonus.
     */
    private static byte powerLevel;
    /**
     * Start time in milliseconds; opcode 5 measures elapsed seconds from it.
     */
    private static long demoStartTime = 0L;
    private static byte leftHeld = 0;
    /**
     * bonusA and bonusB bound the size of each group in queueRandomEvents, from bonusA up to
     * bonusB - 1. bonusB must exceed bonusA because their difference is used as a modulus.
     */
    private static byte bonusA = 0;
    private static byte bonusB = 0;
    /**
     * Written into each generated group and increased by one after every group. It is static, so
     * the increase carries over to later calls.
     */
    private static byte baseSpeed = 50;
    /**
     * Together with killCount and bestTime, this decides which text id advanceRound stores in
     * level.
     */
    static byte aimDir;
    private static byte killCount;
    static int health;
    private static int highScore;
    private static short level;
    private static byte highlightRow;
    private static short bossHealth;
    private static long bestTime;
    private static short bulletSpeed;
    private static short bulletDamage;
    /**
     * Camera target used by opcode 21 when it has no arguments, passed with the flag false.
     */
    private static int scrollX = 0;
    private static int scrollY = 0;
    /**
     * queueRandomEvents draws unitData[6] from 3 to cellCount - 1, so cellCount must be above 3.
     */
    private static int cellCount;
    /**
     * Indexed by point number; [0] is x and [1] is y, read by opcodes 21 and 25.
     */
    public static short[][] frames;
    private static boolean abort = false;
    private static boolean isPlaying = false;

    /** Dispatches a high-level campaign command. */
    private static void handleCommand(short[] commands) {
        EncodedText response = EncodedText.fromString("", 1);
        // Remember the mode in effect before any branch below changes it.
        defaultMode = mode;
        switch (commands[0]) {
            case 67: {
                showTextScreen(67, (byte) 4);
                break;
            }
            case 10002: {
                // The flag is true when the second argument is positive; the pending sound text is
                // appended once and then dropped.
                buildStatusMenu(commands[1] > 0);
                response = response.concat(currentSound);
                currentSound = null;
                showScreen(response, (byte) 0);
                break;
            }
            case 10003: {
                // The heading is glyph 76 plus the argument, so an argument of 2 shows glyph 78.
                // Then comes the selected command's description and glyph 86 with its cost. "||"
                // separates the parts.
                EncodedText loreBody = Bootstrap.getGlyph(76 + commands[1], null);
                loreBody = loreBody.append(new StringBuffer().append("||").append(Bootstrap
                        .getGlyph(69 + commandList[commandIndex], null)).toString());
                loreBody = loreBody.append(new StringBuffer().append("||").append(Bootstrap
                        .getGlyph(86, null)).append(" ").append(getCost(commandList[commandIndex]))
                        .append(" $").toString());
                showScreen(loreBody, (byte) 6);
                break;
            }
            case 10004: {
                // Command ids here are offset by 7, so command 7 uses glyphs 96 and 92.
                EncodedText loreBody = Bootstrap.getGlyph(96 + commandList[commandIndex] - 7, null);
                loreBody = loreBody.append(new StringBuffer().append("||").append(Bootstrap
                        .getGlyph(92 + commandList[commandIndex] - 7, null)).toString());
                loreBody = loreBody.append(new StringBuffer().append("||").append(Bootstrap
                        .getGlyph(86, null)).append(" ").append(getCost(commandList[commandIndex]))
                        .append(" $").toString());
                showScreen(loreBody, (byte) 7);
                break;
            }
            case 10005: {
                EncodedText movieScript = buildText();
                dialog = new ScrollList(commands[0], bannerImage, movieScript, cachedImageData, 124, 80 - Bootstrap.getLineHeight());
                mode = 3;
                break;
            }
            default: {
                // Any other id is used directly both as the glyph to show and as the ScrollList
                // id; mode 3 marks a dialog as active.
                EncodedText body = Bootstrap.getGlyph(commands[0], null);
                dialog = new ScrollList(commands[0], bannerImage, body, cachedImageData, 124, 80 - Bootstrap.getLineHeight());
                mode = 3;
                break;
            }
        }
    }

    /** Advances to the next level and resets round state. */
    private void advanceRound() {
        // Pre-increment: the reward and save below happen only while the new index is under the
        // limit. Example: when not paused, level 3 becomes 4, which is not below 4, so nothing is
        // paid or saved.
        if (++currentLevel < (paused ? 10 : 4)) {
            if (paused) {
                leftHeld = currentLevel;
            } else {
                frameCounter2 = currentLevel;
            }
            int unused = 0;
            // Example: registers[4] = 2 and registers[8] = 1 give 3000 + 500 = 3500, added to both
            // health and coins.
            int rewardTotal = 0 + 1500 * ScriptVm.registers[4] + 500 * ScriptVm.registers[8];
            health += rewardTotal;
            coins += rewardTotal;
            saveSettings();
            saveGame(paused ? 3 : 2);
        }

        // Per-round counters and both bit masks start fresh for every round, including the last
        // one.
        frameCounter = 1;
        counter = 0;
        bitsB = 0;

        // Resources are released before block 6 is loaded.
        releaseResources();
        Bootstrap.loadBlock(6);
        // bestTime is in milliseconds, so the test means under 360 seconds. With no kills and that
        // time, 122 is chosen when aimDir is 0 and 123 otherwise; every other case gives 124.
        if (aimDir == 0 && killCount == 0 && bestTime / 1000L < 360L) {
            level = 122;
        } else if (aimDir != 0 && killCount == 0 && bestTime / 1000L < 360L) {
            level = 123;
        } else {
            level = 124;
        }

        setState((byte) 30);
    }

    /** Issues a per-unit order by team and unit id. */
    private static void applyUnitOrder(short[] commands) {
        // Arguments are [team, unit id, order, queue flag]; a nonzero queue flag is passed as true
        // to setOrder.
        Squad team = findUnit(commands[0], commands[1]);
        boolean queue = commands[3] != 0;
        // If no squad matches, no order is issued.
        if (team == null) {
            new StringBuffer().append("Could Not Finf team allig: ").append(commands[0])
                    .append(" id: ").append(commands[1]).toString();
        } else {
            // Only the first team.count entries of units receive the order.
            for (int j = 0; j < team.count; j++) {
                team.units[j].setOrder((byte) commands[2], queue);
            }
        }
    }

    /** Executes pending VM commands and dispatches them. */
    private void runScriptLoop() {
        // Bytes other than '{' are passed over one at a time. Example record: '{', 1, 25, 7 runs
        // opcode 25 with argv {7}.
        for (int idx = 0; idx < ScriptVm.outputLength; idx++) {
            switch (ScriptVm.outputBuffer[idx]) {
                case '{': {
                    // Skip the '{', then read the count and the opcode; after the arguments, idx
                    // points past the record.
                    idx++;
                    byte argc = (byte) ScriptVm.outputBuffer[idx++];
                    byte opcode = (byte) ScriptVm.outputBuffer[idx++];
                    short[] argv = new short[argc];
                    for (int j = 0; j < argc; j++) {
                        argv[j] = ScriptVm.outputBuffer[idx++];
                    }
                    switch (opcode) {
                        case 2:
                            handleCommand(argv);
                            break;
                        // Returns to the grid view: pages reset, the camera centres on the cursor,
                        // modes are set and tower states are refreshed.
                        case 3:
                            initPages();
                            centerOnCursor();
                            cursorMode = 0;
                            defaultMode = 2;
                            mode = 1;
                            abort = true;
                            Building.updateTowerStates();
                            break;
                        case 5: {
                            if (paused) {
                                // Elapsed whole seconds. The first threshold i with heights[i] *
                                // 10 >= dt pays pathFlags[i] * 10, and no match pays 0. Example:
                                // heights[0] = 30 and dt = 250 gives 300 >= 250, so it pays
                                // pathFlags[0] * 10.
                                long dt = System.currentTimeMillis() - demoStartTime;
                                dt /= 1000L;
                                int reward = 0;

                                for (int i = 0; i < powerLevel; i++) {
                                    // The & 0xFF reads both tables as unsigned, so thresholds
                                    // reach up to 2550 seconds.
                                    if ((heights[i] & 0xFF) * 10 >= dt) {
                                        reward = (pathFlags[i] & 0xFF) * 10;
                                        break;
                                    }
                                }

                                coins += reward;
                                health += reward;
                            }

                            // The round advances whether or not a bonus was paid.
                            advanceRound();
                            break;
                        }
                        case 6:
                            setState((byte) 6);
                            break;
                        case 13:
                            addUnit(argv, true);
                            break;
                        case 14:
                            ScriptVm.registers[17] = 1;
                            break;
                        case 15:
                            // Outside paused mode, the script's argument is both the coins added
                            // and the recorded score.
                            highScore = argv[0];
                            if (paused) {
                                switch (ammoCount) {
                                    case 0:
                                        coins += 5000;
                                        highScore = 5000;
                                        break;
                                    case 1:
                                        coins += 3000;
                                        highScore = 3000;
                                        break;
                                    case 2:
                                        coins += 2000;
                                        highScore = 2000;
                                        break;
                                }
                            } else {
                                coins += argv[0];
                                highScore = argv[0];
                            }
                            break;
                        case 16:
                            ScriptVm.registers[18] = 1;
                            resetSpawn(argv[0]);
                            break;
                        case 20:
                            addUnit(argv, false);
                            break;
                        case 21:
                            // With no arguments, target the saved scroll position. With two, an id
                            // above 100 targets that squad's centre and any other targets the
                            // base. Any other count targets the point frames[argv[0]].
                            if (argv.length == 0) {
                                setViewTarget(scrollX, scrollY, false);
                            } else if (argv.length == 2) {
                                if (argv[1] > 100) {
                                    Squad team = findUnit(argv[0], argv[1]);
                                    setViewTarget(team.centerX, team.centerY, true);
                                } else {
                                    setViewTarget(Building.baseX, Building.baseY, true);
                                }
                            } else {
                                setViewTarget(frames[argv[0]][0], frames[argv[0]][1], true);
                            }
                            break;
                        case 22: {
                            short[] bounds = argv;
                            // Arguments are [owner, type, column, row]; the cell index is column +
                            // row * 4, so column 2, row 1 is cell 6. Other argument counts change
                            // nothing but still refresh towers.
                            if (bounds.length == 4) {
                                if (bounds[1] == -1) {
                                    int idx2 = bounds[2] + (bounds[3] << 2);
                                    cells[idx2] = Building.placeholderC;
                                } else {
                                    int idx2 = bounds[2] + (bounds[3] << 2);
                                    // A free cell (type -1) or type 0 is written in place;
                                    // otherwise a random free cell is used.
                                    if (cells[bounds[2] + (bounds[3] << 2)].type == -1 || bounds[1] == 0) {
                                        cells[idx2] = new Building((byte) bounds[1],
                                                (byte) bounds[0], (byte) bounds[2], (byte) bounds[3], false);
                                    } else {
                                        // Cell taken: pick random cells until a free one is found.
                                        byte nx = (byte) bounds[2];
                                        byte ny = (byte) bounds[3];

                                        // Keep drawing a random column and row in 0..3 until a
                                        // cell with negative type turns up.
                                        while (cells[nx + (ny << 2)].type >= 0) {
                                            nx = (byte) (Math.abs(ScriptVm.random.nextInt()) % 4);
                                            ny = (byte) (Math.abs(ScriptVm.random.nextInt()) % 4);
                                        }

                                        cells[nx + (ny << 2)] = new Building((byte) bounds[1], (byte) bounds[0], nx, ny, false);
                                    }
                                }

                                // For type 0 the cursor moves to the requested column and row.
                                if (bounds[1] == 0) {
                                    cursorCol = bounds[2];
                                    cursorRow = bounds[3];
                                }
                            }

                            // Tower states are recomputed after every grid command.
                            Building.updateTowerStates();
                            break;
                        }
                        case 25: {
                            int n = argv[0];
                            int x = frames[n][0];
                            int y = frames[n][1];
                            // Snap the origin down to a multiple of 10: x = 137 gives 130. Java's
                            // remainder keeps the sign, so x = -7 gives 0.
                            originX = (short) (x - x % 10);
                            originY = (short) (y - y % 10);
                            break;
                        }
                        case 29:
                            for (int i = 0; i < argv.length; i++) {
                                addSafePoint(argv[i]);
                            }
                            break;
                        case 33: {
                            short[] bounds = argv;
                            counter = 0;
                            for (int i = 0; i < bounds.length; i++) {
                                // Example: arguments {0, 3} give 1 | 8 = 9. Java uses only the low
                                // five bits of the shift count.
                                counter |= 1 << bounds[i];
                            }
                            break;
                        }
                        case 34: {
                            short[] bounds = argv;
                            bitsB = 0;
                            for (int i = 0; i < bounds.length; i++) {
                                bitsB |= 1 << bounds[i];
                            }
                            break;
                        }
                        case 40: {
                            new StringBuffer().append("ROUTINE_HIGHLIGHT: ").append(argv[0]).toString();
                            short[] bounds = argv;
                            // Needs at least two arguments: the second goes to highlightRow,
                            // narrowed to a byte, and the first to bossHealth.
                            highlightRow = (byte) argv[1];
                            bossHealth = bounds[0];
                            break;
                        }
                        case 45: {
                            applyUnitOrder(argv);
                            break;
                        }
                        case 48: {
                            initPages();
                            break;
                        }
                        case 51: {
                            new StringBuffer().append("ROUTINE_HIGHLIGHT_CELL: ").append(argv[0]).toString();
                            short[] bounds = argv;
                            // Same layout as opcode 40: the second argument is bulletSpeed and the
                            // first is bulletDamage.
                            bulletSpeed = argv[1];
                            bulletDamage = bounds[0];
                            break;
                        }
                        case 52: {
                            // Run the VM until a later command clears isPlaying.
                            for (isPlaying = true; isPlaying; ) {
                                if (ScriptVm.runAll()) {
                                    runScriptLoop();
                                }
                            }
                            break;
                        }
                        case 53: {
                            isPlaying = false;
                            break;
                        }
                        case 59: {
                            queueRandomEvents();
                            break;
                        }
                        case 60: {
                            // This is only a check and deducts nothing. Example: argv[0] = 50
                            // clears register 35 when coins are at least 500.
                            if (coins >= argv[0] * 10) {
                                ScriptVm.registers[35] = 0;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /** Finds the enemy-wave tier that matches a counter value. */
    private static int findTierIndex(int counter, byte[] tierList) {
        // tierList[1..4] hold upper bounds, and a zero bound is skipped. Example: bounds 2, 4, 6,
        // 0 with counter 5 return 2; a counter above every bound returns -1.
        for (int i = 0; i < 4; i++) {
            if (tierList[i + 1] != 0 && counter <= tierList[i + 1]) {
                return i;
            }
        }

        return -1;
    }

    /** Queues randomized enemy attack waves from map data. */
    private static void queueRandomEvents() {
        // Row layout read here: [0] total units, [1..4] tier bounds, [5..8] units left per tier.
        byte row = ScriptVm.registers[20];
        int remainingUnits = mapData[row][0];
        short[] unitData = new short[7];
        // Fields 0 and 2 of the template are fixed; the rest are set per group or per unit below.
        unitData[0] = 1;
        unitData[2] = 2;
        while (remainingUnits != 0) {
            // Group size runs from bonusA to bonusB - 1, capped at the units still to place.
            int spawnCount = bonusA + Math.abs(ScriptVm.random.nextInt()) % (bonusB - bonusA);
            if (spawnCount > remainingUnits) {
                spawnCount = remainingUnits;
            }

            unitData[1] = (short) baseSpeed;
            // One spawn value from 3 to cellCount - 1 is shared by the whole group.
            unitData[6] = (byte) (Math.abs(ScriptVm.random.nextInt()) % (cellCount - 3) + 3);
            remainingUnits -= spawnCount;

            while (spawnCount > 0) {
                // Roll 1..6, map the roll to a tier, and re-roll while that tier has no units
                // left.
                int tierLevel = Math.abs(ScriptVm.random.nextInt()) % 6 + 1;
                int tierFallback = 0;
                int tierSelected = findTierIndex(tierLevel, mapData[row]);

                for (; mapData[row][tierSelected + 5] <= 0; tierSelected = findTierIndex(tierLevel, mapData[row])) {
                    tierLevel = Math.abs(ScriptVm.random.nextInt()) % 6 + 1;
                }

                // Unit type is the tier plus 20; each placed unit uses up one of that tier's
                // count.
                unitData[3] = (byte) (tierSelected + 20);
                unitData[4] = 1;
                unitData[5] = 1;
                mapData[row][tierSelected + 5]--;
                spawnCount--;
                // Added through the same path as opcode 13.
                addUnit(unitData, true);
            }

            baseSpeed++;
        }
    }

    /** Returns an approximate Euclidean distance between two deltas. */
    public static int approxDistance(int dx, int dy) {
        // Work with absolute values, then split them into the larger (high) and smaller (low)
        // delta.
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int high;
        int low;

        if (dx < dy) {
            high = dy;
            low = dx;
        } else {
            high = dx;
            low = dy;
        }

        // The shifts give 246 * high + 102 * low, and >> 8 then divides the whole sum by 256.
        // Example: dx 3, dy 4 gives (984 + 306) >> 8 = 5. The sum must fit in an int.
        int estimate = (high << 8) + (high << 3) - (high << 4) - (high << 1) + (low << 7) - (low << 5) + (low << 3) - (low << 1) >> 8;
        // The result is never below the larger delta.
        return estimate < high ? high : estimate;
    }

    /** Writes a little-endian short; write errors are ignored. */
    private static void writeShort(OutputStream stream, short value) {
        byte[] data = new byte[2];
        // Low byte first: 0x1234 is written as 0x34, 0x12, in a single write call.
        data[0] = (byte) value;
        data[1] = (byte) (value >> 8);

        try {
            stream.write(data);
        } catch (IOException e) {
        }
    }

    /**
     * Returns the next byte as a signed byte. End of stream (-1) becomes byte -1, the same as a
     * data byte of 0xFF; an exception leaves 0.
     */
    private static byte readByte(InputStream file) {
        byte v = 0;
        try {
            v = (byte) file.read();
        } catch (Exception e) {
        }
        return v;
    }

    /** Reads a little-endian short; returns 0 on a read error. */
    private static short readShort(InputStream file) {
        int v = 0;
        try {
            // The first byte read is the low byte.
            v = file.read() + (file.read() << 8);
        } catch (Exception e) {
        }
        return (short) v;
    }

    /** Reads a little-endian int. */
    private static int readInt(InputStream file) {
        int v = 0;
        try {
            // Bytes arrive low first, so 1, 0, 0, 0 reads as 1. An exception keeps whatever was
            // summed before it.
            v = file.read();
            v += file.read() << 8;
            v += file.read() << 16;
            v += file.read() << 24;
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Indexed by the 4-bit code built in lookupDirection.
     */
    private static byte[] directionTable = {6, -1, 5, 4, 7, -1, -1, -1, -1, -1, -1, 3, 0, 1, -1, 2};

    /**
     * Looks up a direction index (0-7) from coordinate deltas.
     * Four sign tests are packed into a 4-bit table index; a zero delta
     * returns the given default.
     */
    public static byte lookupDirection(int deltaX, int deltaY, byte defaultDir) {
        if (deltaX == 0 && deltaY == 0) return defaultDir;
        // Each term tests one line through the origin, with slopes 2, 1/2, -1/2 and -2, and adds
        // 8, 4, 2 or 1 when the point is on the non-negative side. Example: dx 1, dy 0 passes all
        // four tests, giving index 15.
        return directionTable[0
                + ((deltaX << 1) - deltaY < 0 ? 0 : 8)
                + (deltaX - (deltaY << 1) < 0 ? 0 : 4)
                + (deltaX + (deltaY << 1) < 0 ? 0 : 2)
                + ((deltaX << 1) + deltaY < 0 ? 0 : 1)];
    }

}
