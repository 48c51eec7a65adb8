/*
 * Decodes a script's code buffer into routine calls and applies each one to shared static game
 * state: teams, the 5x5 building grid, money, timers, camera, dialogs and map cells. runRoutines
 * scans ScriptData.code for entries marked 123, unpacks an argument count, a routine id and the
 * arguments, then either acts inline or calls a helper here. Cinematic start (routine 35) parks
 * the main event list, grid, player teams and base position in static fields, and restoreMainState
 * swaps them back, so the two calls must pair. executeSerial reruns runRoutines, possibly from
 * inside runRoutines, until routine 53 clears serialRunning.
 */
package unnamed;

public final class RoutineScript implements ScriptHost {
    /**
     * Grid that routine 35 installs when called with args[0] == 1; restoreMainState then leaves
     * this same array in savedBuildings.
     */
    public static Buildings[] cinematicBuildings;

    /**
     * Main grid held while a cinematic runs, from routine 35 until restoreMainState writes it back
     * to GameState.grid.
     */
    private static Buildings[] savedBuildings;

    /**
     * Base position copied at cinematic start and written back by restoreMainState.
     */
    private static int savedBaseX, savedBaseY;

    /**
     * Side-0 team array parked during a cinematic; after a restore it points at the cinematic team
     * array instead.
     */
    private static Team[] savedTeams;

    /**
     * Installed as GameState.teams[0] at cinematic start, so units added during the cinematic land
     * here and not in the player's real teams.
     */
    public static Team[] cinematicTeams;

    /**
     * Player team count saved at cinematic start; restoreMainState copies it back and then zeroes
     * it.
     */
    private static int savedTeamCount;

    /**
     * Active team count saved at cinematic start; the live count is zeroed for the cinematic's
     * duration.
     */
    private static int savedActiveTeams;

    /**
     * Replaced by a fresh 100-slot array at every cinematic start and used as the live event list
     * until the restore.
     */
    private static ScriptEvent[] cinematicEvents = new ScriptEvent[100];

    /**
     * Holds the main event list during a cinematic; after restoreMainState it refers to the last
     * cinematic array instead.
     */
    private static ScriptEvent[] savedEvents = new ScriptEvent[100];

    /**
     * Live event count saved alongside savedEvents and written back by restoreMainState.
     */
    private static int savedEventCount = 0;

    /**
     * Set by routine 35 unless its args[1] is 1.
     */
    static boolean inCinematic;

    /**
     * Loop condition for executeSerial; routine 53 clears it, which ends the innermost running
     * serial loop.
     */
    private static boolean serialRunning = false;

    /**
     * Linear search over the first teamCounts[side] entries of the side's array; on duplicate ids
     * the lowest index wins, and a null array or no match gives null.
     */
    private static Team findTeam(short side, short id) {
        Team[] teams = null;
        if ((teams = GameState.teams[side]) == null) {
            return null;
        }

        int count = GameState.teamCounts[side];
        for (int i = 0; i < count; i++) {
            if (teams[i].id == id) {
                return teams[i];
            }
        }
        return null;
    }

    /**
     * Loads the text for the index, then turns each layout row into one slot per character with a
     * centered home position and a random off-screen start position, for an animation to fly them
     * in.
     */
    static void loadLevel(int levelIndex) {
        GameState.levelIndex = levelIndex;
        GameState.stringTable = TextUtil.getText(levelIndex, GameState.stringTable);
        // counts holds five rows, so the layout must describe at most five rows.
        short[] buf = new short[5];
        short[] counts = new short[5];
        short[] layout = TextUtil.readLayout(GameState.stringTable, buf, 132, (short) 124);
        TextUtil.loadResources(GameState.resources);
        GameState.slotCount = 0;
        int i = 0;
        // layout[0] is the row count; row i's text cell is addressed by layout[i + 1] and layout[i
        // + 2].
        while (i < layout[0]) {
            int count = GameState.stringTable.getCell(layout[i + 1], layout[i + 2]).length();
            GameState.slotCount += count;
            counts[i] = (short) count;
            i++;
        }
        // All five slot arrays are sized from the character total, so each character of every row
        // gets one slot.
        GameState.slotX = new int[GameState.slotCount];
        GameState.slotY = new int[GameState.slotCount];
        GameState.slotBaseX = new int[GameState.slotCount];
        GameState.slotBaseY = new int[GameState.slotCount];
        // One extra entry because each slot writes both slotPairs[slot] and slotPairs[slot + 1].
        GameState.slotPairs = new short[GameState.slotCount + 1];
        // Centers the block vertically on a 220-pixel screen, because the shift binds after the
        // subtraction: 3 rows of 20 pixels give (220 - 60) >> 1 = 80.
        int y = 220 - layout[0] * TextUtil.lineHeight() >> 1;
        int slot = 0;
        int row = 0;
        while (row < layout[0]) {
            TextBuilder cell;
            int cellCount = (cell = GameState.stringTable.getCell(layout[row + 1], layout[row + 2])).length();
            // Centers the row on a 176-pixel width: a row measuring 100 pixels starts at (176 -
            // 100) >> 1 = 38.
            int x = 176 - TextUtil.measure(cell) >> 1;
            int j = 0;
            while (j < counts[row]) {
                // Each slot covers the character range [start + j, start + j + 1), with the end
                // clamped to the cell length so it never reads past the row.
                if (j + 1 > cellCount) {
                    GameState.slotPairs[slot] = (short) (layout[row + 1] + j);
                    GameState.slotPairs[slot + 1] = (short) (layout[row + 1] + cellCount);
                } else {
                    GameState.slotPairs[slot] = (short) (layout[row + 1] + j);
                    GameState.slotPairs[slot + 1] = (short) (layout[row + 1] + (j + 1));
                }
                GameState.slotBaseX[slot] = x;
                GameState.slotBaseY[slot] = y;
                int side;
                // nextInt() % 2 is -1, 0 or 1. A nonzero value starts the glyph 176 pixels left or
                // right of its home x, at a y from 0 to 109; zero starts it at a random x above
                // the top edge.
                if ((side = GameState.random.nextInt() % 2) != 0) {
                    GameState.slotX[slot] = x + side * 176;
                    GameState.slotY[slot] = Math.abs(GameState.random.nextInt() % 110);
                } else {
                    // (n % 220) >> 1 spans -110..109, and after abs and negation y lies between
                    // -110 and 0.
                    GameState.slotX[slot] = Math.abs(GameState.random.nextInt() % 176);
                    GameState.slotY[slot] = -Math.abs(GameState.random.nextInt() % 220 >> 1);
                }
                // Advances by the width of this character alone, so the next slot's home sits
                // right after it.
                x += TextUtil.measure(GameState.stringTable.getCell(GameState.slotPairs[slot], GameState.slotPairs[slot + 1]));
                slot++;
                j++;
            }
            // Runs once per row, marking the group as loaded and resetting spawnTimer to 1000 and
            // spawnIndex to 0.
            GameState.groupLoaded = true;
            GameState.spawnTimer = 1000;
            GameState.spawnIndex = 0;
            y += TextUtil.lineHeight();
            row++;
        }
    }

    /**
     * args: [0] side, [1] team id, [2] and [6] go to a new Team, [3] unit type, [4] and [5] the
     * inclusive minimum and maximum unit count. Reuses an existing team with that side and id, or
     * creates one.
     */
    private static void addUnits(short[] args, boolean directional) {
        if (args.length < 7) {
            GameState.log(new StringBuffer().append("bad ROUTINE_ADD_UNIT call ").append(args).toString());
            return;
        }
        short side;
        Team team;
        // A new team is only stored after the side-0 limit check, so a rejected team leaves no
        // trace.
        if ((team = findTeam(side = args[0], args[1])) == null) {
            team = new Team(side, args[1], args[2], args[6]);
            // Side 0 holds at most two teams: a third new player team makes the whole call return
            // without adding units, and only player teams raise activeTeams.
            if (side == 0) {
                if (GameState.teamCounts[0] == 2) {
                    return;
                }
                GameState.activeTeams++;
            }
            GameState.teams[side][GameState.teamCounts[side]++] = team;
        }
        int rand;
        // Folds the random value to non-negative before the modulo so count cannot fall below
        // args[4].
        if ((rand = GameState.random.nextInt()) < 0) {
            rand = -rand;
        }
        int count;
        // Picks a count in [args[4], args[5]]; with min 2, max 4 and rand 17: 17 % 3 = 2, plus 2
        // gives 4.
        int direct = count = rand % (args[5] - args[4] + 1) + args[4];
        int extra = 0;
        // A team holds five units directly; with 3 units and a count of 4, direct becomes 2 and
        // extra 2.
        if (count + team.unitCount > 5) {
            direct = 5 - team.unitCount;
            extra = count - direct;
        }
        // The first units go through the one-argument addUnit, up to the five-unit limit.
        for (int z = 0; z < direct; z++) {
            team.addUnit(new Unit(team, args[3]));
        }
        // Overflow units use the indexed addUnit overload, with z running from 0.
        for (int z = 0; z < extra; z++) {
            team.addUnit(new Unit(team, args[3]), z);
        }
        // The directional flag is only ever set here, never cleared, so one directional call marks
        // the team for good.
        if (directional) {
            team.directional = true;
        }
        // Player units are taken from the reserve, direct plus extra, which is the full random
        // count.
        if (team.side == 0) {
            GameState.reserveUnits -= direct;
            GameState.reserveUnits -= extra;
        }
    }

    /**
     * Restores the main battlefield after a cinematic: swaps the event list, base position,
     * buildings, player teams and active team count back to their saved values, moves the
     * cursor onto the type-0 building, and sets the viewport.
     */
    public static void restoreMainState() {
        GameState.events = savedEvents;
        GameState.eventCount = savedEventCount;
        // Pointing savedEvents at the cinematic array swaps the roles, so the next cinematic start
        // overwrites it with the live main list.
        savedEvents = cinematicEvents;
        GameState.grid = savedBuildings;
        savedBuildings = cinematicBuildings;
        // The grid has just been swapped, so buildings are prepared and then updated against the
        // restored array.
        Buildings.prepareBuildings();
        Buildings.updateBuildings();
        GameState.teams[0] = savedTeams;
        savedTeams = cinematicTeams;
        GameState.teamCounts[0] = savedTeamCount;
        GameState.activeTeams = savedActiveTeams;
        // Zeroed after use, so a stale count is not restored by a second call without a new
        // cinematic.
        savedTeamCount = 0;
        GameState.currentMap = GameState.mainMap;
        // Camera limits are in 16-pixel tiles: a map 320 pixels wide gives maxX 20.
        Camera.maxX = GameState.currentMap.mapData.widthPx / 16;
        Camera.maxY = GameState.currentMap.mapData.heightPx / 16;
        GameState.currentMap.mapData.reset();
        GameState.baseX = savedBaseX;
        GameState.baseY = savedBaseY;
        // Walks the 5x5 grid with row = i / 5 and col = i % 5, so cell 7 is row 1, column 2; if
        // several cells hold type 0, the cursor ends on the last.
        for (int i = 0; i < 25; i++) {
            if (GameState.grid[i].typeId >= 0) {
                int row = i / 5;
                int col = i % 5;
                GameState.grid[i].setPosition(col, row, (byte) 80);
                if (GameState.grid[i].typeId == 0) {
                    GameState.cursorX = col;
                    GameState.cursorY = row;
                }
            }
        }
        // Viewport rectangle 0, 25, 176, 195, clamped by the restored map's pixel size.
        GameState.currentMap.setViewport(0, 25, 176, 195, GameState.currentMap.mapData.widthPx, GameState.currentMap.mapData.heightPx);
    }

    /**
     * Undoes a team's footprint: per-unit occupancy first, then its supply flag, then the removal
     * itself; a missing team is only logged.
     */
    private static void removeTeam(short[] args) {
        Team team;
        if ((team = findTeam(args[0], args[1])) == null) {
            GameState.log(new StringBuffer().append("Could Not Finf team allig: ").append(args[0]).append(" id: ").append(args[1]).toString());
            return;
        }
        for (int i = 0; i < team.unitCount; i++) {
            Team.updateOccupancy(team.units[i].unitType, team.side, -1);
        }
        // flags is a byte array, so this compound subtraction narrows the result back to a byte.
        ScriptData.flags[team.supplyIndex] -= team.unitCount;
        GameState.removeTeamState(team);
    }

    /** Builds the menu text listing the player's teams; teams without units are deactivated. */
    private static TextBuilder buildMenu(boolean altHeader) {
        TextBuilder menu = TextBuilder.create("", 1);
        TextBuilder head;
        // The normal header shows text 144 until routine 14 sets flag 44, and text 321 only while
        // buildingCount is below buildingLimit.
        if (!altHeader) {
            if (ScriptData.flags[44] == 0) {
                menu = menu.append(TextUtil.getText(144, GameState.stringTable)).append("|");
            }
            if (Buildings.buildingCount < Buildings.buildingLimit) {
                menu = menu.append(TextUtil.getText(321, GameState.stringTable));
            }
            head = menu.append("||");
        } else {
            head = menu.append(TextUtil.getText(93, GameState.stringTable)).append("||");
        }
        TextBuilder result = head.append(TextUtil.getText(94, GameState.stringTable)).append("|");
        // Only the first two player teams are listed, matching the two-team limit in addUnits. A
        // team with no units is marked inactive and the active-team count drops by one, only the
        // first time the menu finds it empty.
        for (int i = 0; i < 2; i++) {
            if (GameState.teams[0][i] != null) {
                if (GameState.teams[0][i].unitCount > 0) {
                    // Teams 0 and 1 are labeled by texts 83 and 84, each followed by " " and the
                    // unit count, then "|", for example " 3|".
                    result = result.append(TextUtil.getText(i + 83, GameState.stringTable))
                            .append(new StringBuffer().append(" ").append(GameState.teams[0][i].unitCount).append("|").toString());
                } else if (GameState.teams[0][i].active) {
                    GameState.teams[0][i].active = false;
                    GameState.activeTeams--;
                }
            }
        }
        return result;
    }

    /** Shows the message or dialog selected by args[0]. */
    public static void runCommand(short[] args) {
        
        TextBuilder text = TextBuilder.create("", 1);
        // The cursor falls back to its default before every dialog variant.
        GameState.lastCursor = GameState.defaultCursor;
        switch (args[0]) {
            case 54:
                GameState.showMessage(54, 4);
                break;
            case 10002:
                // args[1] above zero selects buildMenu's alternate header (text 93).
                GameState.showMessage(text.append(buildMenu(args[1] > 0)), 0);
                break;
            case 10003:
                // Title text 73 + args[1], then text 91, a line with text 61 + faction code, then
                // text 92, the faction label and text 150, shown with mode 6.
                GameState.showMessage(TextUtil.getText(73 + args[1], null).append(new StringBuffer().append("||").append(TextUtil.getText(91, GameState.stringTable)).toString())
                        .appendLine(TextUtil.getText(61 + GameState.factions[GameState.currentFaction], GameState.stringTable).toString())
                        .append(new StringBuffer().append("||").append(TextUtil.getText(92, GameState.stringTable)).append(" ").append(GameState.factionLabel(GameState.factions[GameState.currentFaction])).append(" ").append(TextUtil.getText(150, GameState.stringTable)).toString()), 6);
                break;
            case 10004:
                // Same layout as 10003 but with text ids offset by faction code minus 10: faction
                // 10 uses texts 104 and 95. Shown with mode 7.
                GameState.showMessage(TextUtil.getText(104 + GameState.factions[GameState.currentFaction] - 10, null).append(new StringBuffer().append("||").append(TextUtil.getText(91, GameState.stringTable)).toString())
                        .appendLine(TextUtil.getText(95 + GameState.factions[GameState.currentFaction] - 10, GameState.stringTable).toString())
                        .append(new StringBuffer().append("||").append(TextUtil.getText(92, GameState.stringTable)).append(" ").append(GameState.factionLabel(GameState.factions[GameState.currentFaction])).append(" ").append(TextUtil.getText(150, GameState.stringTable)).toString()), 7);
                break;
            case 10005: {
                // Differs from the default branch only in taking its title from buildTitle instead
                // of text args[0].
                TextBuilder title = GameState.buildTitle();
                GameState.ui.get(33, GameState.dialogBox);
                // Centers the dialog on the 176x220 screen: a box 120 wide gets x = (176 - 120) /
                // 2 = 28.
                GameState.dialogBox.x = (short) ((176 - GameState.dialogBox.width) / 2);
                GameState.dialogBox.y = (short) ((220 - GameState.dialogBox.height) / 2);
                GameState.ui.get(33, 0, GameState.contentOffset);
                GameState.ui.get(33, 1, GameState.contentBounds);
                // Both content rectangles are read relative to the dialog, so they are shifted by
                // its screen position.
                GameState.contentOffset.x += GameState.dialogBox.x;
                GameState.contentOffset.y += GameState.dialogBox.y;
                GameState.contentBounds.x += GameState.dialogBox.x;
                GameState.contentBounds.y += GameState.dialogBox.y;
                // Text wraps inside the content bounds less 8 pixels on each axis.
                GameState.message = new Message(args[0], GameState.resources, title, GameState.font, GameState.contentBounds.width - 8, GameState.contentBounds.height - 8);
                GameState.setState(3);
                break;
            }
            default: {
                // The command id itself doubles as the text id for the title.
                TextBuilder title = TextUtil.getText(args[0], null);
                GameState.ui.get(33, GameState.dialogBox);
                GameState.dialogBox.x = (short) ((176 - GameState.dialogBox.width) / 2);
                GameState.dialogBox.y = (short) ((220 - GameState.dialogBox.height) / 2);
                GameState.ui.get(33, 0, GameState.contentOffset);
                GameState.ui.get(33, 1, GameState.contentBounds);
                GameState.contentOffset.x += GameState.dialogBox.x;
                GameState.contentOffset.y += GameState.dialogBox.y;
                GameState.contentBounds.x += GameState.dialogBox.x;
                GameState.contentBounds.y += GameState.dialogBox.y;
                GameState.message = new Message(args[0], GameState.resources, title, GameState.font, GameState.contentBounds.width - 8, GameState.contentBounds.height - 8);
                GameState.setState(3);
                break;
            }
        }
    }

    /**
     * Each argument is a bit index: args {1, 3} give 0b1010 = 10; empty args clear every block.
     */
    private static void setBlockedBuildings(short[] args) {
        GameState.blockedBuildings = 0;
        for (int i = 0; i < args.length; i++) {
            GameState.blockedBuildings |= 1 << args[i];
        }
    }

    /**
     * Same bit encoding as the blocked mask, applied to the available mask.
     */
    private static void setAvailableBuildings(short[] args) {
        GameState.availableBuildings = 0;
        for (int i = 0; i < args.length; i++) {
            GameState.availableBuildings |= 1 << args[i];
        }
    }

    /** Enters headquarters placement: clears the grid when flag 1 is unset and moves the cursor to the first usable cell if the start cell is blocked. */
    private static void placeHeadquarters() {
        // State 1 with build mode 3 and cursor type 9; the cursor starts at cell (0, 0).
        GameState.setState(1);
        GameState.buildMode = 3;
        GameState.cursorType = 9;
        GameState.cursorX = 0;
        GameState.cursorY = 0;
        if (ScriptData.flags[1] == 0) {
            for (int i = 0; i < 25; i++) {
                GameState.grid[i] = Buildings.nullBuilding;
            }
        }
        // A typeId below -1 marks a cell the cursor cannot rest on; the scan takes the first cell
        // with typeId -1 or higher, and if none exists the cursor stays at (0, 0).
        if (GameState.grid[GameState.cursorY * 5 + GameState.cursorX].typeId < -1) {
            for (int i = 0; i < 25; i++) {
                if (GameState.grid[i].typeId >= -1) {
                    GameState.cursorY = i / 5;
                    GameState.cursorX = i % 5;
                    break;
                }
            }
        }
        GameState.refreshView();
        GameState.setSelection(-1);
    }

    /**
     * args: [0] side, [1] team id, [2] order passed to every unit, [3] nonzero for the order flag.
     */
    private static void setPath(short[] args) {
        Team team = findTeam(args[0], args[1]);
        // Read before the team lookup, so args needs four entries even when the team is missing.
        boolean orderFlag = args[3] != 0;
        if (team == null) {
            GameState.log(new StringBuffer().append("Could Not Finf team allig: ").append(args[0]).append(" id: ").append(args[1]).toString());
            return;
        }
        for (int i = 0; i < team.unitCount; i++) {
            team.units[i].setOrder(args[2], orderFlag);
        }
    }

    /**
     * args[0] is the required count and the rest are bit indexes: {2, 0, 4} give count 2 and mask
     * 0b10001 = 17.
     */
    private static void setMustHaveBuildings(short[] args) {
        GameState.requiredCount = args[0];
        GameState.requiredBuildings = 0;
        for (int i = 1; i < args.length; i++) {
            GameState.requiredBuildings |= 1 << args[i];
        }
    }

    /** Empties the grid, resets flag 1, the strike counters and the reward lock, and requests a redraw and update. */
    public static void resetBuildings() {
        // Fills the grid with emptyBuilding, unlike placeHeadquarters and routine 22, which use
        // nullBuilding.
        for (int i = 0; i < 25; i++) {
            GameState.grid[i] = Buildings.emptyBuilding;
        }
        ScriptData.flags[1] = 0;
        Buildings.strikesOne = 0;
        Buildings.strikesTwo = 0;
        GameState.rewardLock = 0;
        GameState.needsRedraw = 1;
        GameState.needsUpdate = 1;
    }

    /**
     * args come in pairs of message id and text id; an odd trailing argument is ignored, so 5
     * arguments give 2 messages.
     */
    private static void setCinematicCoolMessages(short[] args) {
        GameState.coolMessageCount = args.length / 2;
        int i = 0;
        int j = 0;
        while (i < GameState.coolMessageCount) {
            GameState.coolMessageIds[i] = args[j];
            GameState.coolMessages[i] = new Message(TextUtil.getText(args[j + 1], null), GameState.font);
            i++;
            j += 2;
        }
        // State 7 starts on the first message, since the index is reset to 0 right after.
        GameState.setState(7);
        GameState.coolMessageIndex = 0;
    }

    /** Runs the script's code buffer: each entry 123 is followed by an argument count, a routine id and the arguments. */
    public static void runRoutines() {
        int argCount = 0;

        int routine = 0;

        // Values other than 123 are stepped over one at a time, so only marked entries run.
        for (int pos = 0; pos < ScriptData.codeLength; pos++) {
            switch (ScriptData.code[pos]) {
                case 123:
                    int next = pos + 1;
                    // Both count and routine id are narrowed to byte, so only values up to 127
                    // read back unchanged.
                    argCount = (byte) ScriptData.code[next];
                    next++;
                    routine = (byte) ScriptData.code[next];
                    // pos now points at the first argument. After the argument loop it points just
                    // past them, and the for-loop increment moves one more step. In [123, 2, 15,
                    // 500, 1, X], X at index 5 is never examined.
                    pos = next + 1;
                    short[] args = new short[argCount];
                    for (int argIndex = 0; argIndex < argCount; argIndex++) {
                        args[argIndex] = ScriptData.code[pos++];
                    }
                    // Unlisted routine ids are decoded and then ignored.
                    switch (routine) {
                        case 2:
                            GameState.log("COOL_MESSAGE");
                            runCommand(args);
                            break;
                        case 3:
                            GameState.log("ACTIVATE_BUILD_MODE");
                            // Leaves any build mode, then re-enters state 1 with build mode 0,
                            // cursor type 6 and screen 54.
                            GameState.buildModeActive = false;
                            GameState.exitBuildMode();
                            GameState.refreshView();
                            GameState.buildMode = 0;
                            GameState.setState(1);
                            GameState.cursorType = 6;
                            Screen.reset();
                            Screen.show(54);
                            break;
                        case 15:
                            GameState.log("ROUTINE_GIVE_MONEY");
                            // args[1] == 1 empties the wallet before the gift is added.
                            GameState.lastGift = args[0];
                            if (args[1] == 1) {
                                GameState.money = 0;
                            }
                            // On timed levels a nonzero gift is replaced by a difficulty amount,
                            // 1500, 1200 or 800. A difficulty outside 0..2 adds nothing but leaves
                            // lastGift at args[0].
                            if (GameState.timedLevel) {
                                if (args[0] != 0) {
                                    switch (GameState.difficulty) {
                                        case 0:
                                            GameState.money += 1500;
                                            GameState.lastGift = 1500;
                                            break;
                                        case 1:
                                            GameState.money += 1200;
                                            GameState.lastGift = 1200;
                                            break;
                                        case 2:
                                            GameState.money += 800;
                                            GameState.lastGift = 800;
                                            break;
                                    }
                                } else {
                                    GameState.money += args[0];
                                    GameState.lastGift = args[0];
                                }
                                break;
                            } else {
                                GameState.money += args[0];
                                GameState.lastGift = args[0];
                                break;
                            }
                        case 14:
                            GameState.log("ROUTINE_OBJECTIVE_COMPLETED");
                            // Flag 44 also drops text 144 from the normal menu header.
                            ScriptData.flags[44] = 1;
                            break;
                        case 22:
                            GameState.log("ROUTINE_ADD_BUILDING");
                            // Needs exactly 4 arguments; the grid is refreshed even when the count
                            // is wrong. args[1] == -1 clears the cell at (args[2], args[3]).
                            if (args.length == 4) {
                                if (args[1] == -1) {
                                    int cell = args[3] * 5 + args[2];
                                    GameState.grid[cell] = Buildings.nullBuilding;
                                } else {
                                    int cell = args[3] * 5 + args[2];
                                    // An occupied target for a non-HQ type moves the building to a
                                    // random cell whose typeId is negative, drawn again until one
                                    // is found. A target with typeId below -1 passes straight
                                    // through the loop and is used as given.
                                    if (GameState.grid[args[2] + (args[3] * 5)].typeId != -1 && args[1] != 0) {
                                        int cellX = args[2];
                                        int cellY = args[3];
                                        while (GameState.grid[cellX + (cellY * 5)].typeId >= 0) {
                                            cellX = Math.abs(GameState.random.nextInt()) % 5;
                                            cellY = Math.abs(GameState.random.nextInt()) % 5;
                                        }
                                        GameState.grid[(cellY * 5) + cellX] = new Buildings((byte) args[1], args[0], (byte) cellX, (byte) cellY, false);
                                    } else {
                                        GameState.grid[cell] = new Buildings((byte) args[1], args[0], (byte) args[2], (byte) args[3], false);
                                    }
                                }
                                // Type 0 is never relocated, so the cursor lands on the cell it
                                // was placed in.
                                if (args[1] == 0) {
                                    GameState.cursorX = args[2];
                                    GameState.cursorY = args[3];
                                }
                            }
                            Buildings.updateBuildings();
                            break;
                        case 45:
                            GameState.log("ROUTINE_SET_PATH: ");
                            setPath(args);
                            break;
                        case 47:
                            GameState.log("ROUTINE_MUST_HAVE_BUILDINGS: ");
                            setMustHaveBuildings(args);
                            break;
                        case 33:
                            GameState.log("ROUTINE_BLOCK_BUILDINGS: ");
                            setBlockedBuildings(args);
                            break;
                        case 34:
                            GameState.log("ROUTINE_AVAILABLE_BUILDINGS: ");
                            setAvailableBuildings(args);
                            break;
                        case 43:
                            GameState.log("ROUTINE_SKIP_UNIT_LIST: ");
                            GameState.skipUnits = true;
                            break;
                        case 42:
                            GameState.log("ROUTINE_SET_BUILDING_LIFE");
                            // args[2], args[3] name one cell, and args[1] >= 0 names a type across
                            // the grid; both can apply in one call, all with hit points args[4].
                            if (args[3] > -1 && args[2] > -1) {
                                int cell = args[3] * 5 + args[2];
                                if (GameState.grid[cell].typeId >= 0) {
                                    GameState.grid[cell].hitpoints = args[4];
                                    GameState.grid[cell].maxHitpoints = args[4];
                                }
                            }
                            if (args[1] >= 0) {
                                for (int i = 0; i < GameState.grid.length; i++) {
                                    if (GameState.grid[i].typeId == args[1]) {
                                        GameState.grid[i].hitpoints = args[4];
                                        GameState.grid[i].maxHitpoints = args[4];
                                    }
                                }
                            }
                            break;
                        case 16:
                            GameState.log("ROUTINE_PLAY_STRING_ANIMATION");
                            // Flag 45 is set before the text slots are built by loadLevel.
                            ScriptData.flags[45] = 1;
                            loadLevel(args[0]);
                            break;
                        case 20:
                            GameState.log("ROUTINE_ADD_UNIT");
                            addUnits(args, false);
                            break;
                        case 13:
                            GameState.log("ROUTINE_CREATE_DIRECTIONAL_ATTACK");
                            addUnits(args, true);
                            break;
                        case 48:
                            GameState.exitBuildMode();
                            break;
                        case 49:
                            // Only logs; no sell state is changed.
                            GameState.log(new StringBuffer().append("ROUTINE_BLOCK_SELL: ").append(args[0]).append(" ").append(args[1]).toString());
                            break;
                        case 50:
                            resetBuildings();
                            break;
                        case 31:
                            GameState.log(new StringBuffer().append("ROUTINE_SET_LOAD_FLAG ").append(args[0]).toString());
                            // Only load flags 1 and 2 act; other values are just logged.
                            switch (args[0]) {
                                case 1:
                                    GameState.resetLevelState();
                                    break;
                                case 2: {
                                    // The refund is computed with rewardLock cleared, then added
                                    // to both money and totalMoney. The lock and strike counters
                                    // end at 0 and money is zeroed after the restart.
                                    int savedRewardLock = GameState.rewardLock;
                                    GameState.rewardLock = 0;
                                    int refund = GameState.refundValue();
                                    GameState.totalMoney += refund;
                                    GameState.money += refund;
                                    GameState.rewardLock = savedRewardLock;
                                    Buildings.strikesOne = 0;
                                    Buildings.strikesTwo = 0;
                                    GameState.rewardLock = 0;
                                    GameState.restartLevel();
                                    GameState.money = 0;
                                    break;
                                }
                            }
                            break;
                        case 41:
                            GameState.log("ROUTINE_PLACE_HQ: ");
                            placeHeadquarters();
                            break;
                        case 25: {
                            GameState.log("ROUTINE_SET_BASE_POSITION");
                            // args[0] indexes cellPositions; the pixel position is snapped down to
                            // the 16-pixel grid, so x 37 becomes 32.
                            short index = args[0];
                            short px = GameState.currentMap.mapData.cellPositions[index][0];
                            short py = GameState.currentMap.mapData.cellPositions[index][1];
                            GameState.baseX = px - (px % 16);
                            GameState.baseY = py - (py % 16);
                            break;
                        }
                        case 29:
                            // Every argument is a map cell id applied in order.
                            for (int cell = 0; cell < args.length; cell++) {
                                GameState.currentMap.mapData.applyCell(args[cell]);
                            }
                            break;
                        case 46: {
                            GameState.log(new StringBuffer().append("ROUTINE_START_TIMER: ").append(args[0]).append(" ").append(args[1]).toString());
                            GameState.timerRunning = true;
                            GameState.timerElapsed = 0L;
                            // Minutes and seconds to milliseconds plus 500: args {2, 30} give (120
                            // + 30) * 1000 + 500 = 150500.
                            GameState.timerLimit = (((args[0] * 60) + args[1]) * 1000) + 500;
                            break;
                        }
                        case 44:
                            GameState.log(new StringBuffer().append("ROUTINE_GIVE_SPECIAL_STRIKE: ").append(args[0]).append(" ").append(args[1]).toString());
                            // Only strike kinds 17 and 18 are counted; other kinds are logged and
                            // dropped.
                            switch (args[0]) {
                                case 17:
                                    Buildings.strikesOne += args[1];
                                    break;
                                case 18:
                                    Buildings.strikesTwo += args[1];
                                    break;
                            }
                            break;
                        case 21:
                            GameState.log("MOVE_CAMERA");
                            GameState.followTeam = null;
                            // No arguments keep the current view. Two arguments with args[1] above
                            // 100 follow that team; a missing team is only logged. Two with a
                            // smaller args[1] go to the HQ. Any other count uses args[0] as a cell
                            // index.
                            if (args.length == 0) {
                                GameState.moveCamera(GameState.currentMap.viewX, GameState.currentMap.viewY, false);
                            } else if (args.length == 2) {
                                if (args[1] > 100) {
                                    Team toTeam;
                                    if ((toTeam = findTeam(args[0], args[1])) == null) {
                                        GameState.log(new StringBuffer().append("Could Not Finf team allig: ").append(args[0]).append(" id: ").append(args[1]).toString());
                                    } else {
                                        GameState.moveCamera(toTeam.centerX, toTeam.centerY, true);
                                    }
                                } else {
                                    GameState.moveCamera(Buildings.hqX, Buildings.hqY, true);
                                }
                            } else {
                                // One argument, or three or more, is read as a cell index into
                                // cellPositions.
                                GameState.moveCamera(GameState.currentMap.mapData.cellPositions[args[0]][0], GameState.currentMap.mapData.cellPositions[args[0]][1], true);
                            }
                            break;
                        case 5:
                            GameState.log("ROUTINE_LEVEL_FINISHED");
                            // Timed levels pay the reward of the first threshold, read unsigned
                            // times 10 seconds, that is not below the elapsed seconds. Threshold
                            // byte 12 (120 s) with reward byte 50 pays 500; past every threshold
                            // pays 0.
                            if (GameState.timedLevel) {
                                long elapsed = (System.currentTimeMillis() - GameState.startTime) / 1000;
                                int reward = 0;
                                for (int t = 0; t < GameState.timeCount; t++) {
                                    if ((GameState.timeThresholds[t] & 0xFF) * 10 >= elapsed) {
                                        reward = (GameState.timeRewards[t] & 0xFF) * 10;
                                        break;
                                    }
                                }
                                GameState.money += reward;
                                GameState.totalMoney += reward;
                            }
                            // The round cap is 12, or 10 on timed levels.
                            int maxRounds = 12;
                            if (GameState.timedLevel) {
                                maxRounds = 10;
                            }
                            // Below the cap the round counter rises and the building refund is
                            // paid. The round that reaches the cap skips endLevel and the dialog;
                            // at or above the cap, nothing here changes rounds or money.
                            if (GameState.roundCount < maxRounds) {
                                GameState.roundCount++;
                                int refund = GameState.refundValue();
                                GameState.totalMoney += refund;
                                GameState.money += refund;
                                if (GameState.roundCount != maxRounds) {
                                    if (GameState.timedLevel) {
                                        GameState.timedRoundsDone = GameState.roundCount;
                                    } else {
                                        GameState.untimedRoundsDone = GameState.roundCount;
                                    }
                                    GameState.endLevel();
                                    GameState.showDialog(GameState.timedLevel ? 3 : 2);
                                }
                            }
                            // Building masks are cleared on every finish, so the next level must
                            // set them again.
                            GameState.needsUpdate = 1;
                            GameState.blockedBuildings = 0;
                            GameState.availableBuildings = 0;
                            GameState.refreshHud();
                            break;
                        case 36:
                            GameState.log("ROUTINE_CINEMATIC_FOLLOW_GROUP");
                            // An unknown team sets followTeam to null, which stops following.
                            GameState.followTeam = findTeam(args[0], args[1]);
                            break;
                        case 6:
                            GameState.log("GAME_OVER");
                            GameState.showResult(6);
                            break;
                        case 40:
                            GameState.log(new StringBuffer().append("ROUTINE_HIGHLIGHT: ").append(args[0]).toString());
                            // args[0] is the side and args[1] the id to highlight.
                            GameState.highlightId = args[1];
                            GameState.highlightSide = args[0];
                            break;
                        case 39: {
                            GameState.log("ROUTINE_ORDER_MOVE_TEAM");
                            Team team;
                            if ((team = findTeam(args[0], args[1])) == null) {
                                GameState.log(new StringBuffer().append("!!!ERROR script_moveTeam: no such team id:").append(args[1]).toString());
                            } else {
                                // args[2] indexes cellPositions; the team target and each unit's
                                // move use that cell's pixel position.
                                short px = GameState.currentMap.mapData.cellPositions[args[2]][0];
                                short py = GameState.currentMap.mapData.cellPositions[args[2]][1];
                                team.targetX = px;
                                team.targetY = py;
                                for (int i = 0; i < team.unitCount; i++) {
                                    team.units[i].moveTo(px, py);
                                }
                            }
                            break;
                        }
                        case 37:
                            GameState.log("ROUTINE_CINEMATIC_END");
                            // Marks the cinematic done and sets flag 45; restoring the main state
                            // is left to restoreMainState.
                            GameState.cinematicDone = true;
                            ScriptData.flags[45] = 1;
                            break;
                        case 38:
                            GameState.log("ROUTINE_REMOVE_TEAM");
                            removeTeam(args);
                            break;
                        case 35:
                            GameState.log("ROUTINE_CINEMATIC_START");
                            GameState.cinematicDone = false;
                            // All main state is copied into the saved fields before any of it is
                            // overwritten, so restoreMainState can swap it back.
                            savedEvents = GameState.events;
                            savedEventCount = GameState.eventCount;
                            savedBaseX = GameState.baseX;
                            savedBaseY = GameState.baseY;
                            savedBuildings = GameState.grid;
                            inCinematic = true;
                            savedTeams = GameState.teams[0];
                            GameState.teams[0] = cinematicTeams;
                            savedTeamCount = GameState.teamCounts[0];
                            savedActiveTeams = GameState.activeTeams;
                            GameState.activeTeams = 0;
                            GameState.teamCounts[0] = 0;
                            GameState.cinematicIndex = 0;
                            GameState.followTeam = null;
                            GameState.cinematicMode = 1;
                            // Zeroing both counts makes buildingCount < buildingLimit false, so
                            // the menu omits text 321 during the cinematic.
                            Buildings.buildingCount = 0;
                            Buildings.buildingLimit = 0;
                            // A new array each time keeps cinematic events apart from the saved
                            // main list.
                            GameState.events = cinematicEvents = new ScriptEvent[100];
                            GameState.eventCount = 0;
                            // Only args[0] == 1 switches to the cinematic grid and map; otherwise
                            // the cinematic plays on the main map with the main grid.
                            if (args[0] == 1) {
                                GameState.grid = cinematicBuildings;
                                GameState.currentMap = GameState.cinematicMap;
                                Camera.maxX = GameState.currentMap.mapData.widthPx / 16;
                                Camera.maxY = GameState.currentMap.mapData.heightPx / 16;
                                GameState.currentMap.mapData.reset();
                            }
                            // args[1] == 1 clears inCinematic straight after it was set above.
                            if (args[1] == 1) {
                                inCinematic = false;
                            }
                            GameState.setState(6);
                            GameState.currentMap.mapData.finish();
                            break;
                        case 60:
                            // args[0] is in units of 10: 50 clears flag 92 once money reaches 500.
                            if (GameState.money >= args[0] * 10) {
                                ScriptData.flags[92] = 0;
                            }
                            break;
                        case 53:
                            // Ends the executeSerial loop once control returns to it.
                            serialRunning = false;
                            GameState.log("ROUTINE_STOP_EXECUTE_SERIAL");
                            break;
                        case 57:
                            GameState.log("ROUTINE_STOP_CINEMATIC_FOLLOW_GROUP");
                            GameState.followTeam = null;
                            break;
                        case 56:
                            GameState.log("ROUTINE_SET_LIFE_FOR_TEAM");
                            setLifeForTeam(args);
                            break;
                        case 54:
                            GameState.log("ROUTINE_CINEMATIC_COOL_MSG");
                            setCinematicCoolMessages(args);
                            break;
                        case 55: {
                            GameState.log("ROUTINE_CHANGE_CURSOR_TYPE");
                            GameState.cursorType = args[0];
                            break;
                        }
                        case 59:
                            GameState.log("ROUTINE_SKIRMISH_NEXT_WAVE");
                            startSkirmishWave();
                            break;
                        case 51:
                            GameState.log(new StringBuffer().append("ROUTINE_HIGHLIGHT_CELL: ").append(args[0]).toString());
                            GameState.cellHighlightRow = args[1];
                            GameState.cellHighlightCol = args[0];
                            break;
                        case 52:
                            GameState.log("ROUTINE_START_EXECUTE_SERIAL");
                            // Runs nested: runRoutines re-enters itself from within executeSerial
                            // and returns here only after a routine 53.
                            executeSerial();
                            break;
                        case 58:
                            GameState.log("ROUTINE_RESTORE_BUILDINGS_HITPOINTS");
                            restoreBuildingsHitpoints(args);
                            break;
                    }
            }
        }
    }

    /**
     * Blocks the caller: runRoutines runs each time ScriptData.advance() returns true, until one
     * of those runs executes routine 53.
     */
    static void executeSerial() {
        serialRunning = true;
        while (serialRunning) {
            if (ScriptData.advance()) {
                runRoutines();
            }
        }
    }

    /**
     * Current and maximum health are both set to args[2]; a missing team is only logged.
     */
    private static void setLifeForTeam(short[] args) {
        Team team = findTeam(args[0], args[1]);
        if (team == null) {
            GameState.log(new StringBuffer().append("Could Not Finf team allig: ").append(args[0]).append(" id: ").append(args[1]).toString());
            return;
        }
        for (int i = 0; i < team.unitCount; i++) {
            team.units[i].maxHealth = args[2];
            team.units[i].health = args[2];
        }
    }

    /**
     * args[0] is a percentage of each building type's table maximum; integer division rounds down,
     * so 50% of 300 is 150 and 33% of 100 is 33.
     */
    private static void restoreBuildingsHitpoints(short[] args) {
        short pct = args[0];
        for (int i = 0; i < GameState.grid.length; i++) {
            if (GameState.grid[i].typeId >= 0) {
                GameState.grid[i].maxHitpoints = Buildings.maxHitpoints[GameState.grid[i].typeId];
                GameState.grid[i].hitpoints = (pct * GameState.grid[i].maxHitpoints) / 100;
            }
        }
    }

    /**
     * Scans table[1..6] for the first nonzero threshold not below value and returns its 0-based
     * position. With {_, 2, 4, 6, 0, 0, 0}, value 3 gives 1; zero entries are skipped, and -1
     * means no match.
     */
    private static int indexOfLevel(int value, byte[] table) {
        for (int i = 0; i < 6; i++) {
            if (table[i + 1] != 0 && value <= table[i + 1]) {
                return i;
            }
        }
        return -1;
    }

    /** Spawns the next skirmish wave: splits the plan's unit total into teams of random size and adds units of randomly chosen types that still have stock. */
    private static void startSkirmishWave() {
        // Flag 57 picks the plan row: [0] total units, [1..6] level thresholds for indexOfLevel,
        // [7..12] remaining stock for each level.
        byte attackPlan = ScriptData.flags[57];
        int remaining = GameState.spawnTable[attackPlan][0];
        // Reused for every addUnits call: side 1 and args[2] = 9 stay fixed, and the other fields
        // are refilled per team or unit.
        short[] cmd = new short[7];
        cmd[0] = 1;
        cmd[2] = 9;
        while (remaining != 0) {
            // Group size is spawnMin plus a value below spawnMax - spawnMin, capped at what
            // remains: min 2 and max 5 give 2 to 4.
            int count = GameState.spawnMin + Math.abs(GameState.random.nextInt()) % (GameState.spawnMax - GameState.spawnMin);
            if (count > remaining) {
                count = remaining;
            }
            cmd[1] = (short) GameState.spawnWave;
            // The Team's last argument is drawn from 3 up to cellRange - 1.
            cmd[6] = (byte) ((Math.abs(GameState.random.nextInt()) % (GameState.currentMap.mapData.cellRange - 3)) + 3);
            remaining -= count;
            while (count > 0) {
                int roll = Math.abs(GameState.random.nextInt()) % 6 + 1;
                int level = indexOfLevel(roll, GameState.spawnTable[attackPlan]);
                // Rolls again until the chosen level has stock, so the loop ends only while some
                // level has stock left.
                while (GameState.spawnTable[attackPlan][level + 7] <= 0) {
                    level = indexOfLevel(Math.abs(GameState.random.nextInt()) % 6 + 1, GameState.spawnTable[attackPlan]);
                }
                // Unit type is level + 20, and min = max = 1 makes each addUnits call add exactly
                // one unit.
                cmd[3] = (byte) (level + 20);
                cmd[4] = 1;
                cmd[5] = 1;
                byte[] planRow = GameState.spawnTable[attackPlan];
                // Spends one unit of that level's stock in the shared spawn table.
                planRow[level + 7] = (byte) (planRow[level + 7] - 1);
                count--;
                addUnits(cmd, true);
            }
            // Each group gets the next wave number as its team id, so addUnits starts a new team
            // per group rather than merging into the last one.
            GameState.spawnWave++;
        }
    }
}
