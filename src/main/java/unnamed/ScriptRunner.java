/*
 * Interprets the level script stored in GameFlags.code and applies each command to the shared
 * static state in GameEngine, GameFlags, Cell and MapData. runScript walks the code words, and
 * each word 123 starts a command made of an argument count, an opcode and that many arguments. The
 * opcode either changes state inline or calls a helper here, such as team creation in addUnits,
 * menu text in dispatchCommand or level progression in advanceTurn. Team commands find their team
 * by side and id through findTeam, so an earlier add command must have created it. Opcodes 52 and
 * 53 nest runScript inside a frame-polling loop.
 */
package unnamed;

public final class ScriptRunner
{

    /**
     * Set to true by opcode 35 and cleared there again only when its second argument is 1.
     */
    static boolean skipAnimation;
    /**
     * Set only by opcode 35 when its first argument is 0; loadLevel reads it to decide whether to
     * wipe the flags and redo level preparation.
     */
    static boolean levelStarted;

    /**
     * Drives the wait loop of opcode 52; only opcode 53 clears it, so that loop ends only when a
     * nested runScript pass executes opcode 53.
     */
    private static boolean looping = false;
    

    /**
     * Linear search of the first teamCounts[side] teams on one side; returns null when the side
     * has no array or no team matches the id.
     */
    private static Team findTeam(short side, short id)
    {
        Team[] teams = null;
        if((teams = GameEngine.teamsBySide[side]) == null)
        {
            return null;
        }
        int numTeams = GameEngine.teamCounts[side];

        for(int idx = 0; idx < numTeams; idx++)
        {
            if(teams[idx].id == id)
            {
                return teams[idx];
            }
        }

        return null;
    }

    /**
     * Sets up the level's title text and a random start point for GameEngine.unitX and unitY, then
     * turns the title on and resets timeLeft and visibleUnits.
     */
    static void setupLevel(int level)
    {
        GameEngine.titleText = PlatformInit.loadText(level, null);
        PlatformInit.setFont(GameEngine.mapLevel);

        // Centers the title in a 176-pixel width: text 100 pixels wide gives (176 - 100) >> 1 =
        // 38.
        GameEngine.titleX = (176 - PlatformInit.textWidth(GameEngine.titleText))>>1;
        GameEngine.titleY = 88;

        // Java's remainder keeps the sign, so side is -1, 0 or 1, and a nonzero side places the
        // point a full 176 pixels left or right of the title.
        int side = (GameEngine.random.nextInt() % 2);
        if (side != 0)
        {
            GameEngine.unitX = GameEngine.titleX + side * 176;
            // Math.abs of a remainder by 110 gives a row from 0 to 109.
            GameEngine.unitY = Math.abs(GameEngine.random.nextInt() % 110);
        }
        else
        {
            GameEngine.unitX = Math.abs(GameEngine.random.nextInt() % 176);
            // The remainder by 220 lies in -219..219 and the arithmetic shift halves it to
            // -110..109; abs and negation then give -110..0, so this start point sits at or above
            // the top edge.
            GameEngine.unitY = -Math.abs((GameEngine.random.nextInt() % 220)>>1);
        }

        GameEngine.showTitle = true;
        GameEngine.timeLeft = 1000;
        GameEngine.visibleUnits = 0;
    }





    /**
     * Adds a random number of units to the team picked by side data[0] and id data[1], creating
     * the team first if findTeam misses. data[2] and data[6] go to the Team constructor, data[3]
     * is the unit type, and data[4] and data[5] are the inclusive minimum and maximum count. With
     * canLeave the team is marked repeatable.
     */
    private static void addUnits(short[] data, boolean canLeave)
    {
        Team found = null;
        // A call with fewer than seven values adds nothing.
        if(data.length < 7)
        {
            new StringBuffer().append("bad ROUTINE_ADD_UNIT call ").append(data).toString();
            return;
        }

        short side = data[0];
        found = findTeam(side, data[1]);
        if(found == null)
        {
            found = new Team(side, data[1], data[2], data[6]);
            if(side == 0)
            {
                // A new side-0 team is built but not stored when two side-0 teams already exist,
                // and in that case no units are added.
                if(GameEngine.teamCounts[0] == 2) // Limit player teams to 2
                {
                    return;
                }
                // activeTeams counts only stored side-0 teams; buildMenu lowers it again when such
                // a team empties.
                GameEngine.activeTeams++;
            }
            GameEngine.teamsBySide[side][GameEngine.teamCounts[side]++] = found;
        }

        int rand = GameEngine.random.nextInt();
        if(rand < 0)
        {
            rand = -rand;
        }
        // Picks a count from data[4] to data[5] inclusive: with 2 and 4 the range is 3, rand % 3
        // gives 0..2 and the count is 2..4.
        int amount = rand % ((data[5] - data[4]) + 1) + data[4];

        int initialCount = 0;
        int spawnCount = 0;
        initialCount = amount;

        // Caps the first batch at a team size of five: with 3 units present and 4 rolled,
        // initialCount becomes 2 and spawnCount 2.
        if (initialCount + found.unitCount > 5)
        {
            initialCount = 5 - found.unitCount;
            spawnCount = amount - initialCount;
        }

        // Append units while the team has fewer than 5
        for(int i = 0; i < initialCount; i++)
        {
            found.addUnit(new Unit(found, (byte)data[3]));
        }

        // Insert the remaining units by index
        for(int i = 0; i < spawnCount; i++)
        {
            found.insertUnit(new Unit(found, (byte)data[3]), i);
        }

        if(canLeave)
        {
            found.repeatable = true;
        }

        // Only side-0 teams draw down unitsRemaining, by the full rolled amount across both
        // batches.
        if(found.side == 0)
        {
            GameEngine.unitsRemaining -= initialCount;
            GameEngine.unitsRemaining -= spawnCount;
        }
    }

    /**
     * Loads the level the script has moved to; opcode 37 calls it. It clears the pending menu and,
     * on the first load, the flags, then records the level number in flags[23], rebuilds the cells
     * and sets pendingState to -1.
     */
    private static void loadLevel()
    {
        GameEngine.pendingMenu = null;
        // Flags are cleared and the phase set only on the first load; opcode 35 with args[0] == 0
        // sets levelStarted so a later load keeps the flags.
        if(!levelStarted)
        {
            for(int flagIdx = 0; flagIdx < GameFlags.flags.length; flagIdx++)
            {
                GameFlags.flags[flagIdx] = 0;
            }
            GameEngine.prepareLevel();

            // Phase 3 is used for bonus levels and 2 otherwise, the same choice opcode 35 and
            // advanceTurn make.
            int nextMode = 2;
            if (GameEngine.isBonusLevel)
            {
                nextMode = 3;
            }

            GameEngine.setPhase(nextMode);
            if (GameEngine.isBonusLevel)
            {
                // flags[17] also hides menu text 143 in buildMenu; opcode 14 sets the same flag.
                GameFlags.flags[17] = 1;
                GameEngine.startBonus();
                new StringBuffer().append("LEVEL1 + current_level:").append(27 + GameEngine.currentLevel).toString();
                GameEngine.loadBonusUnits();
                // Types from index 3 up are the ones spawnRandomUnits draws from, so all of them
                // are loaded before random groups can use them.
                for (int i=3;i<MapData.typeCount;i++)
                {
                    MapData.loadType(i);
                }
            }
        }

        // flags[23] is written on every load, including later loads that skip the reset above.
        if (GameEngine.isBonusLevel)
        {
            GameFlags.flags[23] = (byte)GameEngine.bonusLevel;
        }
        else
        {
            GameFlags.flags[23] = (byte)GameEngine.currentLevel;
        }
        Cell.resetCells();
        Cell.refreshCells();
        GameEngine.pendingState = -1;
    }

    /**
     * Takes the team given by side data[0] and id data[1] off the board and out of the team list,
     * and lowers its flag counter by its unit count; a missing team is skipped.
     */
    private static void removeTeam(short[] data)
    {
        Team found = null;
        if((found = findTeam(data[0], data[1])) == null)
        {
            new StringBuffer().append("Could Not Finf team allig: ").append(data[0]).append(" id: ").append(data[1])
                    .toString();
            return;
        }

        // Each unit is removed by type and side while the team is still in the list, so the units
        // array is read before removeTeamFromList runs.
        for(int i = 0; i < found.unitCount; i++)
        {
            Team.removeFromBoard(found.units[i].type, found.side, -1);
        }

        GameFlags.flags[found.flagIndex] -= found.unitCount;

        GameEngine.removeTeamFromList(found);
    }

    /**
     * Builds the pause or status menu as '|'-separated text: a battle line or the out-of-battle
     * choices, then text 93 and a line per living side-0 team with its unit count.
     */
    private static Menu buildMenu(boolean inBattle)
    {
        Menu menu = Menu.fromString("", 1);

        if(!inBattle)
        {
            // Text 143 appears only while flags[17] is 0, which loadLevel on bonus levels and
            // opcode 14 change.
            if (GameFlags.flags[17] == 0)
            {
                menu = menu.concat(PlatformInit.loadText(143, GameEngine.textStyle));
                menu = menu.appendText("|");
            }
            // Text 305 is offered only while a slot is free; opcode 35 sets both counts to 0,
            // which hides it.
            if(Cell.usedSlots < Cell.maxSlots)
            {
                menu = menu.concat(PlatformInit.loadText(305, GameEngine.textStyle));
            }
            menu = menu.appendText("|");
        }
        else
        {
            menu = menu.concat(PlatformInit.loadText(92, GameEngine.textStyle));
            menu = menu.appendText("||");
        }

        menu = menu.concat(PlatformInit.loadText(93, GameEngine.textStyle));
        menu = menu.appendText("|");

        // Only the first two side-0 slots are checked, matching the two-team limit in addUnits; an
        // empty team is marked inactive and taken off the active count once.
        for(int i = 0; i < 2; i++)
        {
            if(GameEngine.teamsBySide[0][i] != null)
            {
                if(GameEngine.teamsBySide[0][i].unitCount > 0)
                {
                    menu = menu.concat(PlatformInit.loadText(82+i, GameEngine.textStyle));
                    // Each team line ends with its unit count, for example " 3|" for three units.
                    menu = menu.appendText(" "+GameEngine.teamsBySide[0][i].unitCount+"|");
                }
                else if(GameEngine.teamsBySide[0][i].active)
                {
                    GameEngine.teamsBySide[0][i].active = false;
                    GameEngine.activeTeams--;
                }
            }
        }

        return menu;
    }

    /**
     * Shows the screen or banner chosen by data[0]: 54 opens screen 54, 10002 the menu from
     * buildMenu, 10003 and 10004 price screens for the selected level, and any other value becomes
     * the text id of a banner shown in mode 3.
     */
    public static void dispatchCommand(short[] data)
    {
        Menu menu = null;
        // Keeps the skip flag as it was before this command runs.
        GameEngine.lastSkipFlag = GameEngine.skipFlag;
        switch(data[0])
        {
            case 54:
            {
                GameEngine.openScreen(54, 4);
                break;
            }
            case 10002:
            {
                // A positive data[1] selects the in-battle version of the menu.
                menu = buildMenu(data[1] > 0);
                GameEngine.showScreen(menu, 0);
                break;
            }
            case 10003:
            {
                // data[1] offsets the heading text from 72, and the cost of the selected level
                // picks the text filled into the 90 line from 61 onward.
                menu = PlatformInit.loadText(72 + data[1], null);

                menu = menu.appendText("||" + PlatformInit.loadText(90, GameEngine.textStyle));
                menu = menu.formatWithValue(PlatformInit.loadText(61 + GameEngine.costs[GameEngine.selectedLevel], GameEngine.textStyle));
                menu = menu.appendText("||" + PlatformInit.loadText(91, GameEngine.textStyle) + " " + GameEngine.costOf(GameEngine.costs[GameEngine.selectedLevel]) + " " + PlatformInit.loadText(149, GameEngine.textStyle));
                GameEngine.showScreen(menu, 6);
                break;
            }
            case 10004:
            {
                // These text ids count from a cost of 10: a cost of 12 uses heading 105 and value
                // text 96.
                menu = PlatformInit.loadText(103 + GameEngine.costs[GameEngine.selectedLevel] - 10, null);

                menu = menu.appendText("||" + PlatformInit.loadText(90, GameEngine.textStyle));
                menu = menu.formatWithValue(PlatformInit.loadText(94 + GameEngine.costs[GameEngine.selectedLevel] - 10, GameEngine.textStyle));
                menu = menu.appendText("||" + PlatformInit.loadText(91, GameEngine.textStyle) + " " + GameEngine.costOf(GameEngine.costs[GameEngine.selectedLevel]) + " " + PlatformInit.loadText(149, GameEngine.textStyle));
                GameEngine.showScreen(menu, 7);
                break;
            }
            default:
            {
                menu = PlatformInit.loadText(data[0], null);
                GameEngine.activeBanner = new Banner(data[0], GameEngine.mapLevel, menu, GameEngine.bannerX, GameEngine.bannerData[2], GameEngine.bannerData[3]);
                GameEngine.setMode(3);
                break;
            }
        }


    }

    /**
     * Moves to the next level, adds its reward to both gold totals and enters the play state, then
     * always re-arms the turn, clears both masks and sends event 36.
     */
    public static void advanceTurn()
    {
        SoundPlayer.stop();

        // Bonus runs end at level 10 and normal runs at 12.
        int maxRounds = GameEngine.isBonusLevel ? 10 : 12;
        if(GameEngine.currentLevel < maxRounds)
        {
            GameEngine.currentLevel++;
            int reward = GameEngine.computeReward();
            GameEngine.totalGold += reward;
            GameEngine.roundGold += reward;
            // Reaching the last level still pays its reward, but progress is not recorded and no
            // state is entered: from level 11 of a normal run, level 12 is paid for and the game
            // stays where it is.
            if(GameEngine.currentLevel != maxRounds)
            {
                if(GameEngine.isBonusLevel)
                {
                    GameEngine.bonusLevel = GameEngine.currentLevel;
                }
                else
                {
                    GameEngine.levelProgress = GameEngine.currentLevel;
                }
                GameEngine.refreshLevelData();
                int nextMode = GameEngine.isBonusLevel ? 3 : 2;
                GameEngine.enterState(nextMode);
            }
        }


        GameEngine.turnReady = 1;
        GameEngine.lockedMask = 0;
        GameEngine.hiddenMask = 0;
        GameEngine.sendEvent(36);
    }

    /**
     * Builds lockedMask from bit positions: arguments {0, 3} give 0b1001 = 9, and no arguments
     * leave it 0. Java uses only the low five bits of an int shift count, so only positions 0 to
     * 31 give distinct bits; setHiddenFlags works the same way.
     */
    private static void setLockedFlags(short[] data)
    {
        GameEngine.lockedMask = 0;
        int i=0;
        while(i < data.length)
        {
            GameEngine.lockedMask |= (1 << data[i]);
            i++;
        }
    }

    private static void setHiddenFlags(short[] data)
    {
        GameEngine.hiddenMask = 0;
        int i=0;
        while(i < data.length)
        {
            GameEngine.hiddenMask |= (1 << data[i]);
            i++;
        }
    }

    /**
     * Sets flag data[2] on every unit of team (data[0], data[1]) to on when data[3] is nonzero and
     * off when it is 0; data[3] is read before the team check, so four values are needed even when
     * the team is missing.
     */
    private static void setUnitState(short[] data)
    {
        Team team = null;
        team = findTeam(data[0], data[1]);
        boolean enable = data[3] != 0;
        if(team == null)
        {
            new StringBuffer().append("Could Not Finf team allig: ").append(data[0]).append(" id: ").append(data[1])
                    .toString();
            return;
        }
        for(int i = 0; i < team.unitCount; i++)
        {
            team.units[i].setFlag(data[2], enable);
        }
    }

    /**
     * data[0] selects the team and the remaining values are bit positions for teamMask: {5, 1, 2}
     * selects 5 and sets the mask to 6.
     */
    private static void setTeamBits(short[] data)
    {
        GameEngine.selectedTeam = data[0];
        GameEngine.teamMask = 0;
        int i=1;
        while(i < data.length)
        {
            GameEngine.teamMask |= (1 << data[i]);
            i++;
        }
    }

    /**
     * Empties the 5 by 5 grid, clears flag 1 and both special strike counts, and resets the turn
     * state to index 1, ready.
     */
    public static void resetGame()
    {
        int i = 0;
        while(i < 25) // 5x5 cells
        {
            // Every slot gets the same EMPTY_CELL reference.
            GameEngine.cells[i] = Cell.EMPTY_CELL;
            i++;
        }

        GameFlags.flags[1] = 0;
        Cell.specialStrikeA = 0;
        Cell.specialStrikeB = 0;
        GameEngine.tempMode = 0;
        GameEngine.turnIndex = 1;
        GameEngine.turnReady = 1;
    }

    /**
     * Reads (unit type, text id) pairs into the parallel unitTypes and unitBanners arrays, then
     * opens mode 7 with the first group selected. Five values make two groups, and the odd last
     * value is ignored.
     */
    private static void loadUnits(short[] data)
    {
        GameEngine.unitGroups = data.length / 2;

        int i = 0;
        int idx = 0;
        while(i < GameEngine.unitGroups)
        {
            GameEngine.unitTypes[i] = data[idx];
            GameEngine.unitBanners[i] = new Banner(PlatformInit.loadText(data[idx + 1], null), GameEngine.bannerX, 176, 28);
            i++;
            idx += 2;
        }

        GameEngine.setMode(7);
        GameEngine.selectedUnitGroup = 0;
    }

    /**
     * Scans the whole script once from the start. Every word other than 123 is stepped over alone.
     * A 123 word is followed by the argument count, the opcode and the arguments, and the opcode's
     * case acts on them.
     */
    public static void runScript()
    {
        short argCount = 0;
        byte opcode = 0;

        for(int i = 0; i < GameFlags.codeLength; i++)
        {
            switch(GameFlags.code[i])
            {
                case 123:
                    i++;
                    // Both the count and the opcode are narrowed to byte, so only values from -128
                    // to 127 keep their value.
                    argCount = (byte)GameFlags.code[i++];
                    opcode = (byte)GameFlags.code[i++];
                    short[] args = new short[argCount];
                    for(int j = 0; j < argCount; j++)
                    {
                        args[j] = GameFlags.code[i++];
                    }
                    // After the arguments are read, i points just past them, and the loop's own
                    // increment then steps over that word. For {123, 2, 15, 500, 1, X} the count
                    // is 2, the opcode 15, the arguments {500, 1}, and X is passed over without
                    // being checked for 123.
                    switch(opcode)
                    {
                        case 3:
                            GameEngine.paused = false;
                            GameEngine.clearEvents();
                            GameEngine.resetUnits();
                            Cell.resetCells();
                            Cell.refreshCells();
                            GameEngine.setMode(1);
                            GameEngine.setScene(0);
                            // The current sound is stopped before looping is set and sound 42
                            // starts.
                            SoundPlayer.stop();
                            SoundPlayer.setLoopForever();
                            SoundPlayer.play(42);
                            break;
                        case 2:
                            dispatchCommand(args);
                            break;
                        case 13:
                            addUnits(args, true);
                            break;
                        case 15:
                            // Sets the round reward from args[0]; args[1] equal to 1 first zeroes
                            // roundGold.
                            GameEngine.rewardBase = args[0];
                            if( args[1] == 1)
                            {
                                GameEngine.roundGold = 0;
                            }

                            if (GameEngine.isBonusLevel)
                            {
                                if (args[0] == 0)
                                {
                                    GameEngine.roundGold += args[0];
                                    GameEngine.rewardBase = args[0];
                                }
                                else
                                {
                                    // On bonus levels with a nonzero base, the tier replaces
                                    // args[0]: tier 1 with 300 gold already in the round gives
                                    // 1500 and a base of 1200. Another tier value leaves roundGold
                                    // as it is and the base at args[0].
                                    switch(GameEngine.bonusTier)
                                    {
                                        case 0:
                                            GameEngine.roundGold = (1500 + GameEngine.roundGold);
                                            GameEngine.rewardBase = 1500;
                                            break;
                                        case 1:
                                            GameEngine.roundGold = (1200 + GameEngine.roundGold);
                                            GameEngine.rewardBase = 1200;
                                            break;
                                        case 2:
                                            GameEngine.roundGold = (800 + GameEngine.roundGold);
                                            GameEngine.rewardBase = 800;
                                            break;
                                    }
                                }
                            }
                            else
                            {
                                GameEngine.roundGold += args[0];
                                GameEngine.rewardBase = args[0];
                            }
                            break;
                        case 16:
                            // Flag 18 is raised before setupLevel runs.
                            GameFlags.flags[18] = 1;
                            setupLevel(args[0]);
                            break;
                        case 20:
                            addUnits(args, false);
                            break;
                        case 5:
                            if (GameEngine.isBonusLevel)
                            {
                                int bonusAmount = 0;
                                long secs = (System.currentTimeMillis()/1000);
                                for (int j = 0; j < GameEngine.bonusCount; j++)
                                {
                                    // Bonus times and values are bytes read as unsigned 0 to 255
                                    // and scaled by 10, so a stored -56 reads as 200; the first
                                    // entry that matches wins, and with no match nothing is added.
                                    if (((GameEngine.bonusTimes[j] & 0xFF)*10) >= secs)
                                    {
                                        bonusAmount = (GameEngine.bonusValues[j] & 0xFF)*10;
                                        break;
                                    }
                                }
                                GameEngine.roundGold += bonusAmount;
                                GameEngine.totalGold += bonusAmount;
                            }
                            advanceTurn();
                            break;
                        case 25:
                            // Snaps the scroll to the 16-pixel grid: 37 becomes 32. For negative
                            // values the remainder is negative too, so they round toward zero.
                            int x = MapData.positions[args[0]][0];
                            int y = MapData.positions[args[0]][1];
                            x -= (x % 16);
                            y -= (y % 16);
                            GameEngine.scrollX = x;
                            GameEngine.scrollY = y;
                            break;
                        case 21:
                            GameEngine.pendingMenu = null;
                            // No arguments return the camera to the map's view center without the
                            // moving flag; two arguments target a team or the default cell; any
                            // other count uses position index args[0].
                            if(args.length == 0)
                            {
                                GameEngine.moveCamera(MapData.viewX, MapData.viewY, false);
                            }
                            else if(args.length == 2)
                            {
                                // Team ids above 100 center on that team, skipped when missing.
                                if(args[1] > 100)
                                {
                                    Team team = null;
                                    team = findTeam(args[0], args[1]);
                                    if(team == null)
                                    {
                                        new StringBuffer().append("Could Not Finf team allig: ").append(args[0]).append(" id: ").append(args[1])
                                                .toString();
                                    }
                                    else
                                    {
                                        GameEngine.moveCamera(team.startX, team.startY, true);
                                    }
                                }
                                else
                                {
                                    GameEngine.moveCamera(Cell.defaultX, Cell.defaultY, true);
                                }
                            }
                            else
                            {
                                GameEngine.moveCamera(MapData.positions[args[0]][0], MapData.positions[args[0]][1], true);
                            }
                            break;
                        case 29:
                            {
                                int typeIdx = 0;
                                while(typeIdx < args.length)
                                {
                                    MapData.loadType(args[typeIdx]);
                                    ++typeIdx;
                                }
                            }
                            break;
                        case 42:
                            {
                                // args[2] is the column and args[3] the row, so column 2 of row 3
                                // is cell 17; the single cell changes only when both are
                                // nonnegative and it holds a type.
                                if(args[3] > -1 && args[2] > -1)
                                {
                                    int cellIdx = args[3] * 5 + args[2];
                                    if(GameEngine.cells[cellIdx].type >= 0)
                                    {
                                        GameEngine.cells[cellIdx].current = args[4];
                                        GameEngine.cells[cellIdx].max = args[4];
                                    }
                                }
                                // A nonnegative args[1] also sets current and max to args[4] on
                                // every cell of that type, so both rules can apply in one command.
                                if(args[1] >= 0)
                                {
                                    int cellIdx = 0;
                                    while(cellIdx < GameEngine.cells.length)
                                    {
                                        if(GameEngine.cells[cellIdx].type == args[1])
                                        {
                                            GameEngine.cells[cellIdx].current = args[4];
                                            GameEngine.cells[cellIdx].max = args[4];
                                        }
                                        ++cellIdx;
                                    }
                                }
                            }
                            break;
                        case 6:
                            GameEngine.sendEvent(6);
                            break;
                        case 37:
                            loadLevel();
                            break;
                        case 31:
                            new StringBuffer().append("ROUTINE_SET_LOAD_FLAG ").append(args[0]).toString();
                            switch(args[0])
                            {
                                // Value 2 closes the round: the reward is worked out with tempMode
                                // forced to 0, added to both totals, the strikes and tempMode are
                                // cleared, and roundGold is zeroed only after finishRound returns.
                                // Value 1 ends the level, and other values do nothing.
                                case 2:
                                    {
                                        int savedTempMode = GameEngine.tempMode;
                                        GameEngine.tempMode = 0;
                                        int reward = GameEngine.computeReward();
                                        GameEngine.totalGold += reward;
                                        GameEngine.roundGold += reward;
                                        GameEngine.tempMode = savedTempMode;
                                        Cell.specialStrikeA = 0;
                                        Cell.specialStrikeB = 0;
                                        GameEngine.tempMode = 0;
                                        GameEngine.finishRound();
                                        GameEngine.roundGold = 0;
                                    }
                                    break;
                                case 1:
                                    GameEngine.endLevel();
                                    break;
                            }
                            break;
                        case 40:
                            {
                                new StringBuffer().append("ROUTINE_HIGHLIGHT: ").append(args[0]).toString();
                                // args[0] is the column and args[1] the row; opcode 51 does the
                                // same for the cell highlight.
                                GameEngine.highlightRow = args[1];
                                GameEngine.highlightCol = args[0];
                            }
                            break;
                        case 51:
                            {
                                new StringBuffer().append("ROUTINE_HIGHLIGHT_CELL: ").append(args[0]).toString();
                                GameEngine.cellRow = args[1];
                                GameEngine.cellCol = args[0];
                            }
                            break;
                        case 43:
                            GameEngine.spawnFlag = true;
                            break;
                        case 36:
                            // The pending menu holds the team itself and is null when no team
                            // matches.
                            GameEngine.pendingMenu = findTeam(args[0], args[1]);
                            break;
                        case 22:
                            {
                                // Places a cell of type args[1] built with args[0] at column
                                // args[2], row args[3]; type -1 puts the default cell there
                                // instead. Calls without four arguments only refresh the cells.
                                if(args.length == 4)
                                {
                                    if(args[1] == -1)
                                    {
                                        int cellIdx = args[3] * 5 + args[2];
                                        GameEngine.cells[cellIdx] = Cell.defaultCell;
                                    }
                                    else
                                    {
                                        int cellIdx = args[3] * 5 + args[2];
                                        // A nonzero type aimed at a cell already holding a type is
                                        // moved to random cells until one has a negative type;
                                        // type 0 always goes to the given spot and moves the
                                        // cursor there.
                                        if(GameEngine.cells[args[2] + args[3] * 5].type != -1 && args[1] != 0)
                                        {
                                            int newX = args[2];
                                            int newY = args[3];
                                            while(GameEngine.cells[newX + newY * 5].type >= 0)
                                            {
                                                newX = Math.abs(GameEngine.random.nextInt()) % 5;
                                                newY = Math.abs(GameEngine.random.nextInt()) % 5;
                                            }
                                            GameEngine.cells[newY * 5 + newX] = new Cell((byte)args[1], args[0], (byte)newX, (byte)newY, false);
                                        }
                                        else
                                        {
                                            GameEngine.cells[cellIdx] = new Cell((byte)args[1], args[0], (byte)args[2], (byte)args[3], false);
                                        }
                                    }
                                    if(args[1] == 0)
                                    {
                                        GameEngine.cursorX = args[2];
                                        GameEngine.cursorY = args[3];
                                    }
                                }
                                Cell.refreshCells();
                            }
                            break;
                        case 35:
                            {
                                // Enters mode 6, clears the pending turns and menu, sets
                                // pendingState to 1 and empties the slot counts used by buildMenu.
                                // With two arguments, args[0] equal to 0 sets the phase and
                                // levelStarted, and args[1] equal to 1 turns skipAnimation back
                                // off.
                                int loadMode = 6;
                                skipAnimation = true;
                                if(args.length == 2)
                                {
                                    if(args[0] == 0)
                                    {
                                        int nextMode = GameEngine.isBonusLevel ? 3 : 2;
                                        GameEngine.setPhase(nextMode);
                                        levelStarted = true;
                                    }
                                    if(args[1] == 1)
                                    {
                                        skipAnimation = false;
                                    }
                                }
                                GameEngine.setMode(loadMode);
                                GameEngine.pendingTurns = 0;
                                GameEngine.pendingMenu = null;
                                GameEngine.pendingState = 1;
                                Cell.usedSlots = 0;
                                Cell.maxSlots = 0;
                                SoundPlayer.play(41);
                            }
                            break;
                        case 60:
                            GameEngine.levelIndex = (byte)args[0];
                            GameEngine.sendEvent(37);
                            break;
                        case 48:
                            GameEngine.clearEvents();
                            break;
                        case 46:
                            {
                                new StringBuffer().append("ROUTINE_START_TIMER: ").append(args[0]).append(" ")
                                        .append(args[1]).toString();
                                GameEngine.timerRunning = true;
                                GameEngine.timerElapsed = 0;
                                // The first argument is weighted by 60 and the result turned into
                                // milliseconds plus 500: arguments 2 and 30 give 150500.
                                GameEngine.timerLength = (args[0] * 60 + args[1]) * 1000 + 500;
                            }
                            break;
                        case 45:
                            setUnitState(args);
                            break;
                        case 33:
                            setLockedFlags(args);
                            break;
                        case 34:
                            setHiddenFlags(args);
                            break;
                        case 47:
                            setTeamBits(args);
                            break;
                        case 38:
                            removeTeam(args);
                            break;
                        case 50:
                            resetGame();
                            break;
                        case 58:
                            scaleCosts(args);
                            break;
                        case 14:
                            GameFlags.flags[17] = 1;
                            break;
                        case 59:
                            spawnRandomUnits();
                            break;
                        case 44:
                            new StringBuffer().append("ROUTINE_GIVE_SPECIAL_STRIKE: ").append(args[0]).append(" ")
                                    .append(args[1]).toString();
                            // Kind 17 adds to strike A and kind 18 to strike B; other kinds change
                            // nothing.
                            switch(args[0])
                            {
                                case 17:
                                    Cell.specialStrikeA += args[1];
                                    break;
                                default:
                                    if(args[0] == 18)
                                    {
                                        Cell.specialStrikeB += args[1];
                                    }
                                    break;
                            }
                            break;
                        case 49:
                            new StringBuffer().append("ROUTINE_BLOCK_SELL: ").append(args[0]).append(" ")
                                    .append(args[1]).toString();
                            break;
                        case 61:
                            // Clears flag 38 once the round's gold reaches ten times args[0]: 50
                            // needs 500.
                            if(GameEngine.roundGold >= args[0] * 10)
                            {
                                GameFlags.flags[38] = 0;
                            }
                            break;
                        case 39:
                            {
                                Team team = null;
                                if((team = findTeam(args[0], args[1])) == null)
                                {
                                    new StringBuffer().append("!!!ERROR script_moveTeam: no such team id:")
                                            .append(args[1]).toString();
                                }
                                else
                                {
                                    // Moves the team and each of its units to the map position
                                    // indexed by args[2].
                                    short posX = MapData.positions[args[2]][0];
                                    short posY = MapData.positions[args[2]][1];
                                    team.posX = posX;
                                    team.posY = posY;
                                    int j = 0;
                                    while(j < team.unitCount)
                                    {
                                        team.units[j].moveTo(posX, posY);
                                        ++j;
                                    }
                                }
                            }
                            break;
                        case 52:
                            // Waits here, running the script again from its start whenever
                            // pollFrame returns true, until one of those nested passes executes
                            // opcode 53.
                            looping=true;
                            while(looping)
                            {
                                if(GameFlags.pollFrame())
                                {
                                    runScript();
                                }
                            }
                            break;
                        case 53:
                            looping=false;
                            break;
                        case 54:
                            loadUnits(args);
                            break;
                        case 56:
                            setUnitValues(args);
                            break;
                        case 57:
                            GameEngine.pendingMenu = null;
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets both boosts of every unit in team (data[0], data[1]).
     */
    private static void setUnitValues(short[] data)
    {
        // A missing team is skipped; attack and defense both take data[2].
        Team team = findTeam(data[0], data[1]);
        if(team == null)
        {
            new StringBuffer().append("Could Not Finf team allig: ").append(data[0]).append(" id: ").append(data[1])
                    .toString();
            return;
        }
        int idx = 0;
        while(idx < team.unitCount)
        {
            team.units[idx].atkBoost = data[2];
            team.units[idx].defBoost = data[2];
            ++idx;
        }
    }

    /**
     * Resets each occupied cell's max to its type's base value and its current to data[0] percent
     * of that, in integer math: base 250 at 40 gives 100, and at 150 gives 375.
     */
    private static void scaleCosts(short[] data)
    {
        short percentage = data[0];
        int idx = 0;
        while(idx < GameEngine.cells.length)
        {
            if(GameEngine.cells[idx].type >= 0)
            {
                GameEngine.cells[idx].max = Cell.baseValues[GameEngine.cells[idx].type];
                Cell cell = GameEngine.cells[idx];
                cell.current = cell.max * percentage / 100;
            }
            ++idx;
        }
    }

    /**
     * Treats arr[1] to arr[5] as rising thresholds and returns the first slot whose nonzero
     * threshold is at least target. With thresholds {2, 4, 0, 6, ...}, target 5 skips 2, 4 and the
     * zero and returns 3; with no match the result is -1.
     */
    private static int findIndex(int target, byte[] arr)
    {
        int idx = 0;
        while(idx < 5)
        {
            if(arr[idx + 1] != 0 && target <= arr[idx + 1])
            {
                return idx;
            }
            ++idx;
        }
        return -1;
    }

    /**
     * Splits the level's total in levelCounts[flags[20]][0] into side-1 groups. Each group gets a
     * new team id from groupId and a random type from 3 upward, and its units are added one at a
     * time.
     */
    private static void spawnRandomUnits()
    {
        int remaining = 0;
        byte levelRef = GameFlags.flags[20];
        remaining = GameEngine.levelCounts[levelRef][0];

        short[] spawnInfo = new short[7];
        spawnInfo[0] = 1;
        spawnInfo[2] = 2;

        while(remaining != 0)
        {
            // The group size runs from minGroup to maxGroup - 1 and is capped at what remains:
            // with 2 and 5 it is 2 to 4.
            int allocation = GameEngine.minGroup + Math.abs(GameFlags.random.nextInt()) % (GameEngine.maxGroup - GameEngine.minGroup);
            if(allocation > remaining)
            {
                allocation = remaining;
            }
            spawnInfo[1] = (short)GameEngine.groupId;
            spawnInfo[6] = (byte)(Math.abs(GameFlags.random.nextInt()) % (MapData.typeCount - 3) + 3);
            remaining -= allocation;
            while(allocation > 0)
            {
                // A roll from 1 to 6 chooses the unit kind through findIndex, and rolls repeat
                // until the kind still has stock in entries 6 onward of the level row.
                int rollIdx = Math.abs(GameFlags.random.nextInt()) % 6 + 1;
                int unitIdx = findIndex(rollIdx, GameEngine.levelCounts[levelRef]);
                while(GameEngine.levelCounts[levelRef][unitIdx + 6] <= 0)
                {
                    rollIdx = Math.abs(GameFlags.random.nextInt()) % 6 + 1;
                    unitIdx = findIndex(rollIdx, GameEngine.levelCounts[levelRef]);
                }
                spawnInfo[3] = (byte)(unitIdx + 20);
                // Equal minimum and maximum of 1 make addUnits add exactly one unit each time, and
                // that kind's stock drops by one.
                spawnInfo[4] = 1;
                spawnInfo[5] = 1;
                GameEngine.levelCounts[levelRef][unitIdx + 6]--;
                --allocation;
                addUnits(spawnInfo, true);
            }
            // The id is raised after each group, so the next group misses in findTeam and forms a
            // new team.
            ++GameEngine.groupId;
        }
    }
    
    
    
    
	/**
	 * Drops every MapData reference and marks the map unloaded before asking the VM to collect
	 * garbage.
	 */
	static void releaseResources() {
		MapData.loaded = false;
		MapData.layers = null;
		MapData.positions = null;
		MapData.tiles = null;
		MapData.tileSet = null;
		MapData.tileImage = null;
		MapData.collision = null;
		MapData.overlay = null;
		System.gc();
	}

	/**
	 * Rebuilds the map for levelIndex: frees the old data, then initializes, resets, sets the
	 * viewport and loads the map, marking it loaded only after load returns.
	 */
	static void initMap(byte levelIndex) {
		releaseResources();
		MapData.levelIndex = levelIndex;
		MapData.init();
		// Subtraction binds tighter than the shift, so this centers a 176 by 220 area: a screen
		// 240 wide gives an offset of 32.
		MapData.offsetX = MapData.screenWidth - 176 >> 1;
		MapData.offsetY = MapData.screenHeight - 220 >> 1;
		MapData.scrollX = 0;
		MapData.scrollY = 0;

		MapData.reset();

		MapData.viewX = MapData.screenWidth >> 1;
		MapData.viewY = MapData.screenHeight >> 1;
		// Counts how many whole 16-pixel tiles fit across and down the screen.
		Viewport.tilesX = MapData.screenWidth / 16;
		Viewport.tilesY = MapData.screenHeight / 16;
		MapData.setViewport(28, 172, MapData.screenWidth, MapData.screenHeight);

		MapData.load();
		MapData.loaded = true;
	}
    
    
}
