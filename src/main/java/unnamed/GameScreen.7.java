package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Tables {

    public static int boardState = 0;
    private static int pendingState = 0;
    static int difficulty = 1;
    static Random random = new Random(System.currentTimeMillis());
    private Image backgroundImage;
    private static Animation cursorAnimation;
    private Animation selectionAnimation;
    private Animation effectAnimation;
    /**
     * Index 0 holds the player's groups and index 1 the groups hit by strikes. groupCounts gives
     * how many entries of each row are in use.
     */
    public static Actor[][] unitGroups = new Actor[3][];
    public static int selectedUnit = 0;
    public static int selectedTarget = 0;
    /**
     * Each mask keeps one bit per item id, tested as 1 << id.
     */
    public static int availableMask = 1;
    public static int builtMask = 1;
    public static int disabledMask = 0;
    public static int alwaysAvailableMask = 0;
    public static TextBox textBox = TextBox.create("", 1);
    private Animation strikeAnimation;
    public static Animation sharedAnimation;
    static boolean finished = false;
    public static boolean vibrationEnabled = true;
    static Camera camera;
    static Camera secondaryCamera;
    private static boolean firstRun = true;
    private int tickCount;
    static Object lock;
    private Controller controller;
    static int currentLevel = 0;
    private int[] nodeAttacks;
    private int strikeFrame = 1;
    public static int score = 0;

    private static int attackIndex;
    public static int gold = 10000;

    public static int[] menuItems = {1, 2, 3, 4}; // menu selections
    private static int menuItemCount = 0;
    private static int menuScroll = 0;

    public static int actionIndex = 0;
    private static int menuVisible = 0;
    private static int menuRows = 0;
    private static int menuHeight = 0;
    private static int menuY = 0;
    private static int menuWidth = 0;
    public static Cell[] cells;
    public static int cellX = 0;
    public static int cellY = 0;
    public static int gridOriginX;
    public static int gridOriginY;
    private boolean strikeActive = false;
    private int strikeTimer = 0;
    private int strikeType = 0;
    private int strikeX = 0;
    private int strikeY = 0;
    static int[] groupCounts = new int[3];

    // Runs an active strike: spawns random effects around the target and damages nearby enemy units.
    private void updateAirStrike(int elapsed) {
        // Only strike type 27 is handled here. Other types leave the strike untouched.
        if (strikeActive && strikeType == 27) {
            this.strikeAnimation.update(this.strikeFrame, 1);
            Animation animation = this.strikeAnimation;
            int frame = this.strikeFrame;
            // The strike animation frame is reset to 0 once it finishes.
            if (animation.finished[frame]) {
                this.strikeFrame = 0;
            }
            strikeTimer -= elapsed;
            if (strikeTimer > 0) {
                // About one tick in ten spawns a blast near the target.
                int roll = Math.abs(random.nextInt()) % 100;
                if (roll < 10) {
                    // random.nextInt() % 100 can be negative, so the offset lies in -49..49 on
                    // each axis.
                    short effectX = (short) (strikeX + random.nextInt() % 100 / 2);
                    short effectY = (short) (strikeY + random.nextInt() % 100 / 2);
                    int tile;
                    if ((tile = Camera.tileAt(effectX, effectY)) != 110 && tile != 2) {
                        Effect effect = new Effect((byte) 27, effectX, effectY, (byte) 4, 10000, 1);
                        camera.effects.add(effect);
                    }
                }
                // Group 1 members within distance 100 take elapsed / 3 damage per tick. An elapsed
                // of 30 deals 10, and an elapsed below 3 deals none.
                for (int group = 0; group < groupCounts[1]; group++) {
                    for (int member = 0; member < unitGroups[1][group].memberCount; member++) {
                        if (DataIO.distance(strikeX - unitGroups[1][group].members[member].posX,
                                strikeY - unitGroups[1][group].members[member].posY) < 100) {
                            unitGroups[1][group].members[member].damage(elapsed / 3);
                        }
                    }
                }
            } else {
                // When the timer runs out, a final blast (effect 28) is shown on the target unless
                // its tile is excluded, and the strike ends.
                int tile;
                if ((tile = Camera.tileAt(strikeX, strikeY)) != 110 && tile != 2) {
                    Effect effect = new Effect((byte) 28, (short) strikeX, (short) strikeY, (byte) 4, 10000, 1);
                    camera.effects.add(effect);
                }
                strikeActive = false;
            }
        }
    }

    private static void placeBuilding() {
        // The grid is row-major, 5 cells per row. Cell (3, 2) is index 13.
        cells[cellY * 5 + cellX] = new Cell((byte) menuItems[actionIndex], 0, (byte) cellX, (byte) cellY, true);
        Cell.refreshAll();
        // Returns to the state saved when the menu opened, then refreshes.
        boardState = pendingState;
        refreshState();

        // The cost is read after the new cell is placed. For an item without a fixed weight,
        // getCost would read the new cell.
        gold -= getCost(menuItems[actionIndex]);
        // Building the highlighted item clears the highlight and its pending message.
        if (highlightCell == menuItems[actionIndex]) {
            highlightCell = -1;
            pendingMessage = -1;
        }
    }

    private static void deployUnit() {
        // attackIndex is kept so a later item 28 can add a member of this unit type.
        attackIndex = menuItems[actionIndex];
        new StringBuffer().append("unitID: ").append(attackIndex).toString();
        // Unit 14 is bought outright: it raises score, which adds 250 per point to getIncome, and
        // is charged at once.
        if (attackIndex == 14) {
            score++;
            builtMask |= 1 << menuItems[actionIndex];
            gold -= getCost(attackIndex);
        } else if (unitGroups[0][selectedUnit] != null) {
            boardState = 2;
            refreshState();
            // The delta is taken from the old focus to the unit before the focus moves. Doing it
            // after would give a zero scroll.
            camera.deltaX = -camera.focusX + unitGroups[0][selectedUnit].posX;
            camera.deltaY = -camera.focusY + unitGroups[0][selectedUnit].posY;
            camera.focusX = unitGroups[0][selectedUnit].posX;
            camera.focusY = unitGroups[0][selectedUnit].posY;
            camera.applyScroll();
            builtMask |= 1 << menuItems[actionIndex];
        }

        if (highlightCell == menuItems[actionIndex]) {
            highlightCell = -1;
            pendingMessage = -1;
        }
    }

    public static int getCost(int obj) {
        int cost;
        // A positive table weight is a fixed price. Items with weight <= 0 are priced from the
        // cell under the cursor.
        if (Tables.weights[obj] > 0)
            cost = Tables.weights[obj];
        else {
            cost = 0;
            int idx = cellY * 5 + cellX;
            switch (obj) {
                case 19:
                    // Selling returns gold in proportion to remaining health. With weight 1000 and
                    // health 30 of 100 this gives -300, so subtracting it adds 300 gold.
                    cost = -((Tables.weights[cells[idx].type] * cells[idx].health) / cells[idx].maxHealth);
                    break;

                case 20:
                    // Repair cost scales with missing health. With weight 1000 and health 30 of
                    // 100 it costs 700. The cursor cell must have type >= 0 and maxHealth > 0, or
                    // the lookup or the division throws.
                    cost = (Tables.weights[cells[idx].type] * (cells[idx].maxHealth - cells[idx].health)) / cells[idx].maxHealth;
                    break;

                case 21:
                    switch (cells[idx].type) {
                        case 0:
                            cost = 1000;
                            break;
                        case 1:
                            cost = 1200;
                            break;
                        case 2:
                            cost = 800;
                            break;
                        case 3:
                            cost = 500;
                            break;
                        case 4:
                            cost = 1400;
                            break;
                        case 5:
                            cost = 1200;
                            break;
                        case 6:
                            cost = 1000;
                            break;
                        case 7:
                            cost = 1600;
                            break;

                        case 8:
                            cost = 1500;
                            break;

                        case 9:
                            cost = 2500;
                            break;

                        default:
                            cost = (Tables.weights[cells[idx].type] * (cells[idx].maxHealth - cells[idx].health)) / cells[idx].maxHealth;
                            break;
                    }
            }
        }
        return cost;
    }

    private static boolean isAvailable(int obj) {
        boolean enabled;

        // The always-available bit, the highlighted item and item 1 skip every later check,
        // including disabledMask.
        if (((alwaysAvailableMask & 1 << obj) != 0) || (obj == highlightCell) || (obj == 1))
            return true;

        // Every bit of the item's flag mask must be present in availableMask, not just one of
        // them.
        enabled = ((availableMask & Tables.flagMasks[obj]) == Tables.flagMasks[obj]);
        if (!enabled)
            return false;

        if ((disabledMask & (1 << obj)) != 0)
            return false;

        int row = cellY;
        int col = cellX;
        switch (obj) {
            case 17:
            case 18:
                // Items 17 and 18 stay unavailable until upgrades[22] is nonzero.
                if (GameData.upgrades[22] == 0) return false;
                break;
            case 19:
                // Selling is refused for type 0, for type 7 on level 4 and for type 9 on level 8.
                if (cells[(row * 5) + col].type == 0)
                    return false;
                if ((cells[(row * 5) + col].type == 7) && (currentLevel == 4))
                    return false;
                if ((cells[(row * 5) + col].type == 9) && (currentLevel == 8))
                    return false;
                break;
            case 20:
                if (cells[(row * 5) + col].health == cells[(row * 5) + col].maxHealth)
                    return false;
                break;
            case 27:
                if (GameData.upgrades[24] == 0)
                    return false;
                break;
        }
        return true;
    }

    // Carries out the currently selected menu item for the cell under the cursor.
    private void confirmMenuItem() {
        int cellIndex = cellY * 5 + cellX;
        // The gold check runs only for available items. When pendingState is 2 it is skipped,
        // because the charge then comes from the deploy step.
        if (isAvailable(menuItems[actionIndex]) && getCost(menuItems[actionIndex]) > gold && pendingState != 2) {
            MessageBox.show(new short[]{148});
            return;
        }
        // A cell in state 2 blocks every action except sell, repair, item 21 and info (19 to 22).
        if (cells[cellIndex].type >= 0 && cells[cellIndex].state == 2 && isAvailable(menuItems[actionIndex])
                && menuItems[actionIndex] != 19 && menuItems[actionIndex] != 20
                && menuItems[actionIndex] != 21 && menuItems[actionIndex] != 22) {
            MessageBox.show(new short[]{149});
            return;
        }
        // Items 0 to 9 are buildings for empty cells. Items above 16 other than 28 act on the
        // cell. The rest (10 to 16 and 28) are units.
        if (menuItems[actionIndex] <= 9) {
            if (isAvailable(menuItems[actionIndex]) && cells[cellIndex].type == -1) {
                // While an item is highlighted, other non-basic items only repeat the pending
                // message.
                if (highlightCell > 0 && menuItems[actionIndex] != highlightCell && menuItems[actionIndex] != 1
                        && pendingMessage != -1) {
                    MessageBox.show(new short[]{pendingMessage});
                    return;
                }
                // Each item needs its bit in builtMask before it can be placed. Otherwise message
                // 10003 names the item.
                if ((builtMask & 1 << menuItems[actionIndex]) == 0) {
                    MessageBox.show(new short[]{10003, (short) menuItems[actionIndex]});
                    return;
                }
                placeBuilding();
                return;
            }
        } else if (menuItems[actionIndex] > 16 && menuItems[actionIndex] != 28) {
            switch (menuItems[actionIndex]) {
                case 17:
                    if (isAvailable(menuItems[actionIndex])) {
                        // Items 17 and 18 only spend gold and raise the global counts. The cell is
                        // not changed.
                        gold -= getCost(menuItems[actionIndex]);
                        Cell.poundCount++;
                        return;
                    }
                    break;
                case 18:
                    if (isAvailable(menuItems[actionIndex])) {
                        gold -= getCost(menuItems[actionIndex]);
                        Cell.mineCount++;
                        return;
                    }
                    break;
                case 19:
                    if (isAvailable(menuItems[actionIndex])) {
                        startPlayback(147, 3);
                        return;
                    }
                    break;
                case 20:
                    if (isAvailable(menuItems[actionIndex])) {
                        if (highlightCell > 0 && menuItems[actionIndex] != highlightCell && pendingMessage != -1) {
                            MessageBox.show(new short[]{pendingMessage});
                            return;
                        }
                        boardState = pendingState;
                        refreshState();
                        gold -= getCost(menuItems[actionIndex]);
                        cells[cellIndex].repair();
                        return;
                    }
                    break;
                case 21:
                    if (isAvailable(menuItems[actionIndex])) {
                        boardState = pendingState;
                        gold -= getCost(menuItems[actionIndex]);
                        return;
                    }
                    break;
                case 22:
                    if (isAvailable(menuItems[actionIndex])) {
                        short[] messages = new short[1];
                        short messageId;
                        // Info messages 73 to 82 match cell types 0 to 9. Any other type shows 87.
                        switch (cells[cellY * 5 + cellX].type) {
                            case 0:
                                messageId = 73;
                                break;
                            case 1:
                                messageId = 74;
                                break;
                            case 2:
                                messageId = 75;
                                break;
                            case 3:
                                messageId = 76;
                                break;
                            case 4:
                                messageId = 77;
                                break;
                            case 5:
                                messageId = 78;
                                break;
                            case 6:
                                messageId = 79;
                                break;
                            case 7:
                                messageId = 80;
                                break;
                            case 8:
                                messageId = 81;
                                break;
                            case 9:
                                messageId = 82;
                                break;
                            default:
                                messageId = 87;
                                break;
                        }
                        messages[0] = messageId;
                        MessageBox.show(messages);
                        boardState = pendingState;
                        return;
                    }
                    break;
                case 23:
                    Cell.healthBoostTimer = 0;
                    beginUpgrade(cells[cellIndex]);
                    // Unlike the other cell actions, this case does not call isAvailable.
                    for (int group = 0; group < groupCounts[0]; group++) {
                        Move[] members = unitGroups[0][group].members;
                        int count = unitGroups[0][group].memberCount;
                        for (int member = 0; member < count; member++) {
                            // Health grows first, while maxHealth still holds its old value, so
                            // both rise by the same 10%. With maxHealth 95, both go up by 9 and
                            // the new maximum is 104.
                            members[member].health += members[member].maxHealth * 10 / 100;
                            members[member].maxHealth += members[member].maxHealth * 10 / 100;
                        }
                    }
                    gold -= getCost(menuItems[actionIndex]);
                    pendingState = 0;
                    boardState = 0;
                    refreshState();
                    break;
                case 24:
                    Cell.armorBoostTimer = 0;
                    beginUpgrade(cells[cellIndex]);
                    for (int group = 0; group < groupCounts[0]; group++) {
                        Move[] members = unitGroups[0][group].members;
                        int count = unitGroups[0][group].memberCount;
                        for (int member = 0; member < count; member++) {
                            switch (members[member].unitType) {
                                case 10:
                                case 11:
                                case 12:
                                    members[member].armorLevel++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    gold -= getCost(menuItems[actionIndex]);
                    pendingState = 0;
                    boardState = 0;
                    refreshState();
                    return;
                case 25:
                    Cell.attackBoostTimer = 0;
                    beginUpgrade(cells[cellIndex]);
                    for (int group = 0; group < groupCounts[0]; group++) {
                        Move[] members = unitGroups[0][group].members;
                        int count = unitGroups[0][group].memberCount;
                        for (int member = 0; member < count; member++) {
                            switch (members[member].unitType) {
                                case 10:
                                case 11:
                                case 12:
                                    members[member].attackLevel++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    gold -= getCost(menuItems[actionIndex]);
                    pendingState = 0;
                    boardState = 0;
                    refreshState();
                    return;
                case 26:
                    pendingState = 0;
                    boardState = 0;
                    resetMenu();
                    refreshState();
                    return;
                case 29:
                    if (isAvailable(menuItems[actionIndex])) {
                        new StringBuffer().append("nodAttacks.size() ").append(nodeAttacks.length).toString();
                        // Targeting starts only when at least one attack node exists.
                        if (nodeAttacks.length > 0) {
                            camera.targetMarker.visible = true;
                            setStage(5);
                            initLayout();
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            new StringBuffer().append("unit id: ").append(attackIndex).toString();
            new StringBuffer().append("last ").append(pendingState).toString();
            if (pendingState == 0) {
                if (isAvailable(menuItems[actionIndex])) {
                    if (highlightCell > 0 && menuItems[actionIndex] != highlightCell && pendingMessage != -1) {
                        MessageBox.show(new short[]{pendingMessage});
                        return;
                    }
                    if ((builtMask & 1 << menuItems[actionIndex]) == 0) {
                        MessageBox.show(new short[]{10004, (short) menuItems[actionIndex]});
                        return;
                    }
                    deployUnit();
                    return;
                }
            } else if (pendingState == 2) {
                // Only item 28 adds a member of the type remembered in attackIndex and charges
                // that type's cost. Any other item only plays feedback. Either way the menu then
                // closes and returns to state 0.
                if (unitGroups[0][selectedUnit] != null) {
                    if (menuItems[actionIndex] != 28) {
                        startPlayback(158, 1);
                    } else {
                        unitGroups[0][selectedUnit].addMember(new Move(unitGroups[0][selectedUnit], attackIndex));
                        gold -= getCost(attackIndex);
                    }
                }
                pendingState = 0;
                boardState = 0;
                refreshState();
                resetMenu();
                return;
            }
        }
    }

    public static int getIncome() {
        // For example, upgrades[15] = 2, upgrades[19] = 1 and score = 3 give 3000 + 500 + 750 =
        // 4250.
        return 0 + 1500 * GameData.upgrades[15] + 500 * GameData.upgrades[19] + score * 250;
    }

    private void selectMenu() {
        int cellIndex = cellY * 5 + cellX;
        if (boardState == 0) {
            int[] sub_menu = null;
            if (cells[cellIndex].type == -1) {
                sub_menu = Tables.permutation;
                pendingState = boardState;
                boardState = 1;
                refreshState();
            } else if (cells[cellIndex].state == 3)
                return;
            else {
                sub_menu = cells[cellIndex].menuOptions;
                pendingState = boardState;
                boardState = 1;
                refreshState();
            }
            // The cursor and scroll are reset only when a different array is chosen, so reopening
            // the same menu keeps the previous selection.
            if (sub_menu != menuItems) {
                menuItems = sub_menu;
                actionIndex = 0;
                menuScroll = 0;
                menuItemCount = menuItems.length;
                menuRows = 3;
                menuVisible = (menuItems.length >= 3 ? 3 : menuItems.length);
                menuWidth = 75;
                // With width 75 this gives 38 + 12 = 50.
                menuY = 38 + (100 - menuWidth) / 2;
                menuHeight = 97;
            }
        } else {
            if (cells[cellIndex].type == -1) {
                startPlayback(167, 8);
            }
        }
    }

    private static void nextMenuItem() {
        if (actionIndex == menuItemCount - 1) {
            menuScroll = 0;
        } else if (actionIndex == menuScroll + menuVisible - 1) {
            menuScroll++;
        }
        // menuScroll is the first of menuVisible visible rows. With 5 items and 3 visible, moving past
        // index 4 wraps to 0 and resets the window to 0. menuItemCount must be > 0, or % throws
        // ArithmeticException.
        actionIndex = (actionIndex + 1) % menuItemCount;
    }

    private static void prevMenuItem() {
        if (actionIndex == 0) {
            // Wrapping back from 0 to the last item moves the window to its end. With 5 items and
            // 3 visible it starts at 2.
            menuScroll = menuItemCount - menuVisible;
        } else if (actionIndex == menuScroll) {
            menuScroll--;
        }
        actionIndex = (actionIndex + menuItemCount - 1) % menuItemCount;
    }

    public static void moveCursor(int arg) {
        int row = cellY;
        int col = cellX;
        int target;
        switch (arg) {
            case 0: //up
                target = 5 * row - 5 + col;
                // The bounds test must come first. Its short-circuit keeps cells[target] from
                // being read outside the 5 x 5 grid. Types -2 and -3 cannot be entered.
                if (row > 0 && cells[target].type != -3 && cells[target].type != -2) {
                    clearHighlight(cellX, cellY);
                    --row;
                    --cellY;
                    setCellAround(cellX, cellY, Cell.highlightColor);
                }
                break;
            case 1: //down
                target = 5 * row + 5 + col;
                if (row < 4 && cells[target].type != -3 && cells[target].type != -2) {
                    clearHighlight(cellX, cellY);
                    ++row;
                    ++cellY;
                    setCellAround(cellX, cellY, Cell.highlightColor);
                }
                break;
            case 2: //right
                target = 5 * row + col + 1;
                if (col < 4 && cells[target].type != -3 && cells[target].type != -2) {
                    clearHighlight(cellX, cellY);
                    ++col;
                    ++cellX;
                    setCellAround(cellX, cellY, Cell.highlightColor);
                }
                break;
            case 3: //left
                target = 5 * row + col - 1;
                if (col > 0 && cells[target].type != -3 && cells[target].type != -2) {
                    clearHighlight(cellX, cellY);
                    --col;
                    --cellX;
                    setCellAround(cellX, cellY, Cell.highlightColor);
                }
                break;
            default:
                clearHighlight(cellX, cellY);
        }

        // Isometric placement: row 1, column 2 gives focusX = gridOriginX + 70 and focusY =
        // gridOriginY + 16. The default case clears the highlight but still recentres on the cell.
        camera.focusX = gridOriginX + 12 + row * 10 + col * 24;
        camera.focusY = gridOriginY + 12 + row * 24 - col * 10;
        // The scroll delta is measured from the centre of the current view to the new focus.
        camera.deltaX = camera.focusX - (camera.viewX + (camera.viewWidth >> 1));
        camera.deltaY = camera.focusY - (camera.viewY + (camera.viewHeight >> 1));
        camera.applyScroll();
    }

    private static int deadCount;

    private static void updateCells(long time, int elapsed) {
        int deadCellCount = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].type >= 0) {
                cells[i].update(time, elapsed);
                if (cells[i].health <= 0) { // 죽은 Cell
                    // The explosion uses the cell's position, so it must be queued before the slot
                    // is replaced by Cell.emptyCell.
                    Effect deadCellExplodor = new Effect((byte) 21, (short) cells[i].posX,
                            (short) cells[i].posY, (byte) 4,
                            -1, 2);
                    camera.effects.add(deadCellExplodor);

                    // onDestroyed runs while the dead cell still occupies slot i.
                    cells[i].onDestroyed(i);
                    deadCount++;

                    cells[i] = Cell.emptyCell;
                    deadCellCount++;
                }
            }
        }

        // refreshAll runs once after the loop, not once per destroyed cell. Vibration is tied to
        // vibrationEnabled.
        if (deadCellCount > 0) {
            if (vibrationEnabled) {
                Device.vibrate(700);
            }
            Cell.refreshAll();
        }
    }
    static short pendingMessage;

    // 셀 주변에서 (x, y)에 가장 가까운 빈 자리를 찾아 (x << 16) + y 형태로 돌려준다.
    private static int findNearestSpot(Cell cell, int x, int y) {
        int dir = -1;
        if (cell != null) {
            int cellX = cell.posX;
            int cellY = cell.posY;

            int minDistance = 268435455;
            for (int i = 0; i < Directions.offsets.length; i++) {
                // Each direction offset is scaled by 32 (<< 1 << 4), so an offset of (1, -1) tests
                // the point 32 right of and 32 above the cell.
                int newX = cellX + (Directions.offsets[i][0] << 1 << 4);
                int newY = cellY + (Directions.offsets[i][1] << 1 << 4);
                if (!Camera.isBlocked(newX, newY)) {
                    int curDistance = DataIO.distance(newX - x, newY - y);
                    if (curDistance < minDistance) {
                        minDistance = curDistance;
                        dir = i;
                    }
                }
            }
            if (dir != -1) {
                cellX += Directions.offsets[dir][0] << 1 << 4;
                cellY += Directions.offsets[dir][1] << 1 << 4;
            }
            // Packs the spot as (x << 16) + y, so x = 100, y = 40 gives 6553640. When every
            // neighbour is blocked the cell's own position is returned, and a null cell gives -1.
            return (cellX << 16) + cellY;
        } else return -1; // No Target
    }

    // 주어진 종류의 가장 가까운 셀을, 없으면 필요할 때 가장 가까운 셀을 목표로 삼아 그 옆 자리를 돌려준다.
    static int findTarget(int stX, int stY, int targetCell, boolean isShowNearestCell, Move move) {
        int distance;
        Cell target = null;
        Cell finalTarget = null;

        int targetDistance_byType = 268435455;
        int targetDistance_byDistance = 268435455;

        for (int i = 0; i < cells.length; i++) { // 타겟 셀 식별
            if (cells[i].type >= 0) {
                // This is the squared distance, which is enough for comparing. A difference of (3,
                // 4) gives 25.
                distance = (stX - cells[i].posX) * (stX - cells[i].posX) + (stY - cells[i].posY) * (stY - cells[i].posY);

                // Despite its name, targetDistance_byType tracks the nearest cell of any type. The
                // typed search uses targetDistance_byDistance.
                if (distance < targetDistance_byType) {
                    targetDistance_byType = distance;
                    target = cells[i];
                }
                if (cells[i].type == targetCell) {
                    if (distance < targetDistance_byDistance) {
                        targetDistance_byDistance = distance;
                        finalTarget = cells[i];
                    }
                }
            }
        }

        Cell curTarget = null;
        if (finalTarget != null) {
            // Only unit type 22 remembers the chosen cell. Other movers get only the packed spot.
            if (move.unitType == 22)
                move.targetCell = finalTarget;
            return findNearestSpot(finalTarget, stX, stY);
        } else if (isShowNearestCell) {
            curTarget = target;
            if (move.unitType == 22)
                move.targetCell = target;
            return findNearestSpot(curTarget, stX, stY);
        } else
            return -1; // 아무런 목표가 없다면. 이동안함.
    }

    static short highlightCell;
}
