/*
 * Routes each key event to the behaviour of the current game state. A numeric state field picks a
 * branch of handleInput. The menu states move a shared Menu cursor, edit packed option values and
 * change state through setState, and the play state 21 splits again on screenState to handle
 * cursor moves, unit groups, special actions and dialogs. Almost all data is static and shared
 * with the rest of the program, including menus, unit groups, cells, camera targets, gold,
 * LevelTable counters and the save records, so the handler only mutates this state and marks a
 * redraw. Keys arrive as a bit mask, and many branches test several bits at once so that two
 * different key bits act alike.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    /**
     * Reset to zero just before every switch into state 9 made here, so whatever reads it starts
     * again from the beginning.
     */
    private static int loadProgress = 0;
    /**
     * Current top-level state that handleInput switches on; here it is changed only through
     * setState. Its initial value 1 has no branch in handleInput, so keys do nothing until another
     * state is set.
     */
    private static int state = 1;
    /**
     * State restored by opcode 6 in state 23. Also tested when a screenState 3 dialog closes: the
     * value 6 sends control back to state 6 instead of the previous display mode.
     */
    private static int idleState = 1;
    /**
     * Chooses what confirming in screenState 4 does: 0 starts play, 1 adds an Enemy, 2 uses an
     * action, 3 frees a cell, 4 reloads, 6 selects, 7 releases, 8 places a new cell. On back, 4
     * returns to state 6 and any other value restores the previous display mode.
     */
    private static int menuAction = -1;
    /**
     * Sub-mode of the screenState 1 play screen: 0 moves the cell cursor, 1 browses actionList, 2
     * works on the selected unit group. Changed through setMode.
     */
    private static int currentMode = 0;
    /**
     * Mode handed back to setMode after an action is applied; set to 0 when the command list opens
     * or a group action is used.
     */
    private static int lastAction = 0;
    /**
     * Sub-state of state 21 that selects which input branch runs; values 1 to 7 each have their
     * own handling.
     */
    static int screenState = 1;
    /**
     * Display mode passed to setDisplayMode when an overlay in screenState 3, 4, 5 or 7 is closed.
     */
    static int previousDisplayMode = 1;
    static Random random = new Random(System.currentTimeMillis());
    private static Image menuImage;
    private static Image backgroundImage;
    private static SpriteSet battleScript;
    private static Image overlayImage;
    private static SpriteSet iconSprites;
    private static SpriteSet cursorSprites;
    /**
     * Only row 0 is read or changed by input here. It is indexed by selectedUnit, and
     * groupCounts[0] bounds how many of its entries are scanned.
     */
    public static UnitGroup[][] unitGroups = new UnitGroup[3][];
    /**
     * Index into unitGroups[0]. Changing the selection picks the lowest-index active group other
     * than the current one, so the selection does not simply step forward.
     */
    public static int selectedUnit = 0;
    public static int entityCount = 0;
    /**
     * Used as a bit set. Play start ORs in 384 when LevelTable.counters[11] is positive, and key
     * 32 in mode 0 checks that every keyState bit is present. Set back to 1 on a new game.
     */
    public static int gameSpeed = 1;
    public static int levelNumber = 1;
    public static int counter = 0;
    public static int coinCount = 0;
    /**
     * Fallback text passed to PlatformInit.loadText when the end-screen dialog is built in state
     * 30.
     */
    public static EncodedText defaultText = EncodedText.create("", 1);
    private static SpriteSet[] unitSprites;
    private static SpriteSet activeDialog;
    public static SpriteSet effectSprite;
    /**
     * True while the defaultCommands list is open in screenState 2. Key 128 sets it; choosing an
     * action, action 26 or key 128 inside the list clears it.
     */
    static boolean paused = false;
    /**
     * Marks a chosen special action waiting for a target. While it is set, the next confirm
     * launches the action at the camera target instead of moving the selected group.
     */
    private static boolean targeting = false;
    /**
     * When true, progress is kept in record 3 and endlessLevel; when false, in record 2 and
     * maxStep. It also lowers the level limit checked in state 30 from 12 to 10.
     */
    static boolean endlessRun = false;
    /**
     * Its isFree checks on records 2 and 3 decide whether a new run starts at once or first passes
     * through a confirmation state (33 or 29).
     */
    private static SaveStore store;
    /**
     * 1 when the first entry of the state 4 menu was chosen, else 0; SoundPlayer is enabled only
     * when it is positive.
     */
    private static int soundChoice;
    /**
     * An option value of exactly 1 clears it; any other value sets it and calls
     * SoundPlayer.vibrateBriefly. It also gates the vibrateBriefly call after a special action is launched.
     */
    public static boolean soundEnabled = true;
    /**
     * In mode 2, lets confirm add a new Enemy to the selected group while the group has fewer than
     * 5 members.
     */
    static boolean canUpgrade = false;
    /**
     * Set on every key event, in every state.
     */
    private static boolean needsRedraw = true;
    /**
     * Set once play starts from screenState 4 with menuAction 0. Before that, screenState 2
     * ignores its tap, command-list and target keys; only key 64 still works.
     */
    private static boolean playStarted = false;
    /**
     * Accumulates any key bits within mask 131087 while in screenState 2; cleared when key 64
     * leaves for state 22.
     */
    private static int keyFlags;
    /**
     * State 18 forwards each key to this object as a flag through addFlags. The main menu calls
     * its init when it enters state 18.
     */
    private static final MiniGame gameMenu = new MiniGameImpl();
    /**
     * Number of key 32 taps counted in screenState 2; it goes back to 0 after the second tap.
     */
    private int tapCount;
    /**
     * Time of the first tap in a pair; the time argument of handleInput is compared against it.
     */
    private long lastTapTime;
    /**
     * Text box shared by several states. Key bits 513 call cancel and bits 32770 call accept, and
     * states clear it as they leave.
     */
    public static Avatar dialog;
    private int dialogX;
    private int bottomY;
    /**
     * Set to 0 to 5 from opcodes 22 to 27 in state 10; any other opcode keeps the earlier value.
     */
    private int selectedOption;
    static Object textFont;
    static Object titleFont;
    private static Menu activeMenu;
    /**
     * Reset after all progress is erased, but only when record 2 is then free.
     */
    private static Menu resumeMenu;
    /**
     * Built the first time state 10 is entered from the pause menu. Its entries are opcodes 22 to
     * 27, which state 10 turns into selectedOption.
     */
    private static Menu fallScript;
    private static Menu characterMenu;
    private static Menu titleMenu;
    private static Menu pauseMenu;
    private static Menu confirmMenu;
    /**
     * returnX and returnY take the screen position of the first cell of type 7 when a special
     * action is chosen; posX and posY copy them.
     */
    private static int returnX;
    private static int returnY;
    private static int cursorX;
    private static int cursorY;
    private static int posX;
    private static int posY;
    /**
     * Level index. Opcodes 150, 151 and 152 set it to 0, 4 and 8. In state 7 a level starts only
     * if it is at most maxStep, or if forceSkip is set.
     */
    static int currentLevel = 0;
    /**
     * Highest level reached while endlessRun is false; opcode 35 copies currentLevel into it before
     * saving.
     */
    static int maxStep = 0;
    /**
     * Set when the record 2 run passes its last level in state 30, which lets state 7 start any
     * level; cleared when all progress is erased.
     */
    private static boolean forceSkip = false;
    /**
     * State 3 ORs the chosen entry index into the bits above bit 0. The back key in state 10 tests
     * for the exact value 1, which marks entry from the pause menu.
     */
    static byte menuFlags;
    /**
     * Part of Cell.supply already committed. Each launch of action 27 adds 10, and the
     * affordability checks subtract it from supply before comparing with Cell.demand.
     */
    static int powerDrain = 0;
    public static int bonus = 0;
    /**
     * Passed both to the Enemy constructor and to getPrice, so the charge matches the member that
     * is added.
     */
    private static byte difficultyLevel;
    /**
     * Reduced by getPrice on each purchase and set to 0 when a fresh run starts.
     */
    public static int gold = 10000;
    /**
     * Opcodes of the actions on offer, indexed by actionIndex. Replaced by the group's list in
     * mode 2, or by defaultCommands when key 128 opens the command list.
     */
    public static byte[] actionList = {1, 2, 3, 4};
    private static int commandCount = 0;
    public static int actionIndex = 0;
    /**
     * Grid stored row by row with 5 columns; the cursor cell is cellRow * 5 + cellCol. For
     * example, cellRow 2 and cellCol 3 give index 13.
     */
    public static Cell[] cells;
    public static int cellCol = 0;
    public static int cellRow = 0;
    public static int viewLeft;
    public static int viewTop;
    /**
     * attacking marks a running special action, attackTimer starts it at 5000, attackMode holds
     * its opcode and attackCenterX/Y its target. While attacking is true, key 128 and choosing a
     * new special action are refused.
     */
    private static boolean attacking = false;
    private static short attackTimer = 0;
    private static short attackMode = 0;
    private static short attackCenterX = 0;
    private static short attackCenterY = 0;
    /**
     * Element 0 is the number of unitGroups[0] entries scanned when the selection changes.
     */
    static int[] groupCounts = new int[3];
    static int waveCount;
    static EncodedText statusText;
    /**
     * Set from the low byte of option values with opcode 42; colorIndex likewise uses opcode 48.
     */
    static byte bonusIndex = 0;
    private static byte colorIndex = 0;
    /**
     * Level saved for the record 3 run; copied into currentLevel when that run is continued.
     */
    static int endlessLevel = 0;
    /**
     * Confirming in mode 0 with a value above 9 enforces highlightType. It is set to -1 at play
     * start, and also when action 27 is chosen while its value is 27.
     */
    static short highlightAction;
    /**
     * Bit mask that must lie entirely inside gameSpeed for key 32 in mode 0 to dispatch command
     * 10002 instead of spawnX.
     */
    public static int keyState;
    public static short spawnX;
    /**
     * Cell type the cursor must be on for confirm to proceed; -1 accepts any cell. errorMsgId is
     * dispatched on a mismatch.
     */
    public static short highlightType;
    public static short errorMsgId;
    /**
     * screenState 7 steps cellIndex through objectPool; once it reaches cellTotal, the previous
     * display mode is restored.
     */
    static int cellTotal;
    static int cellIndex;
    static Avatar[] objectPool = new Avatar[7];
    /**
     * List loaded when key 128 opens the command list in screenState 2. Its opcodes 17, 18, 27 and
     * 26 are exactly the ones that branch's confirm handles.
     */
    private static byte[] defaultCommands = {18, 17, 27, 26};
    /**
     * Key bits that must arrive in this order, one per call, to complete the sequence in
     * handleInput.
     */
    private static int[] keyMasks = {1024, 256, 1024, 65536};
    /**
     * Number of sequence steps matched so far.
     */
    private static byte keyMaskIndex = 0;

    /**
     * Called once per key event with the key bit mask and a time in milliseconds; a double tap
     * compares two times against 1000. A few branches return right after dispatching a script
     * command.
     */
    public final void handleInput(int keys, long time) {
        // Secret key sequence: once completed during play it advances the running level
        if ((keyMasks[keyMaskIndex] & keys) != 0) {
            // Each call whose keys contain the expected bit moves one step, so four matching calls
            // complete the sequence.
            ++keyMaskIndex;
            if (keyMaskIndex == keyMasks.length) {
                // A completed sequence acts only in state 21 with screenState 2; in other states
                // it just starts over.
                if (state == 21) {
                    if (screenState == 2) {
                        ScriptRunner.advanceTurn();

                        // When the advanced turn reaches a level boundary, progress and cells are
                        // cleared and the level is saved: to record 3 when endlessRun is true, else
                        // to record 2.
                        if (isLevelBoundary()) {
                            resetProgress();
                            clearCells();
                            if (endlessRun) {
                                saveLevel(3);
                            } else {
                                saveLevel(2);
                            }
                        }
                    }
                }
                keyMaskIndex = 0;
            }
        } else {
            // A key without the expected bit restarts the sequence without counting, even if it
            // matches keyMasks[0].
            keyMaskIndex = 0;
        }

        needsRedraw = true;

        switch (state) {
            case 3:
            case 4:
            case 6:
            case 7:
            case 10:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
                // All the listed menu states share this handler, and keys do nothing while no menu
                // is active.
                if (activeMenu != null) {
                    // Bits 513 and 32770 move the highlight. Bits 10252 are the union of 2052 and
                    // 8200 and change the highlighted option's value in place.
                    if ((keys & 513) != 0) {
                        activeMenu.next();
                    } else if ((keys & 32770) != 0) {
                        activeMenu.previous();
                    } else if ((keys & 10252) != 0) {
                        if ((keys & 2052) != 0) {
                            // Packed option value: bits 16-23 lowest, bits 8-15 wrap-around, bits 0-7 current
                            if ((activeMenu.flags[activeMenu.index] & 2) != 0) {
                                int value = activeMenu.values[activeMenu.index] & 255;
                                int low = activeMenu.values[activeMenu.index] >> 16 & 255;
                                int high = activeMenu.values[activeMenu.index] >> 8 & 255;
                                if (value > low) {
                                    value--;
                                } else {
                                    value = high;
                                }

                                activeMenu.values[activeMenu.index] = (low & 255) << 16 | (high & 255) << 8 | value & 255;
                            }
                        } else if ((keys & 8200) != 0) {
                            // The other direction uses Menu.advance, whose stepping rule is kept
                            // in Menu.
                            activeMenu.advance();
                        }

                        // The new low byte is applied at once, so audio level, bonusIndex,
                        // soundEnabled and colorIndex change without a confirm.
                        int selected = activeMenu.values[activeMenu.index] & 255;
                        switch (activeMenu.opcodes[activeMenu.index]) {
                            case 34:
                                setAudioLevel(selected);
                                break;
                            case 42:
                                bonusIndex = (byte) selected;
                                break;
                            case 47:
                                soundEnabled = selected != 1;
                                if (soundEnabled) {
                                    SoundPlayer.vibrateBriefly();
                                }
                                break;
                            case 48:
                                colorIndex = (byte) selected;
                                break;
                            default:
                                break;
                        }
                    } else if ((keys & 4144) != 0) {
                        switch (state) {
                            case 3:
                                // The index lands above bit 0; for example, flags 1 and index 2
                                // give 5.
                                menuFlags |= (byte) (activeMenu.index << 1);
                                setState(39);
                                break;
                            case 4:
                                soundChoice = activeMenu.index == 0 ? 1 : 0;
                                // Sound is restarted under the new setting: stop, enable according
                                // to the choice, set looping, then play sound 43.
                                SoundPlayer.stop();
                                SoundPlayer.setEnabled(soundChoice > 0);
                                SoundPlayer.setLoopForever();
                                SoundPlayer.play(43);
                                // Load failures are only printed, so state 38 is still entered.
                                // backgroundImage is loaded only if it is not already present.
                                try {
                                    menuImage = loadImageBlocking(44);
                                    if (backgroundImage == null) {
                                        backgroundImage = loadImageBlocking(45);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                setState(38);
                                break;
                            case 6:
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    case 18:
                                        setState(7);
                                        break;

                                    case 21:
                                        menuFlags = 0;
                                        setState(10);
                                        break;

                                    // Opcode 36 continues the record 2 run from maxStep and keeps
                                    // gold and the other saved values.
                                    case 36:
                                        levelNumber = 1;
                                        counter = 0;
                                        coinCount = 0;
                                        endlessRun = false;
                                        currentLevel = maxStep;
                                        setState(35);
                                        break;

                                    case 38:
                                        setState(17);
                                        break;

                                    case 40:
                                        setState(19);
                                        break;

                                    case 41:
                                        setState(18);
                                        PlatformInit.setScreen(2);
                                        gameMenu.init();
                                        break;

                                    case 50:
                                        setState(20);
                                        break;

                                    // Opcode 158 switches to the record 3 run. A free record
                                    // starts fresh in state 28; otherwise state 29 offers to
                                    // continue or restart.
                                    case 158:
                                        endlessRun = true;
                                        if (store.isFree(3)) {
                                            currentLevel = 0;
                                            gold = 0;
                                            deleteRecord(3);
                                            setState(28);
                                        } else {
                                            setState(29);
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                break;
                            case 7:
                                // Level choice: opcodes 150, 151 and 152 give levels 0, 4 and 8;
                                // any other opcode keeps currentLevel.
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    case 150:
                                        currentLevel = 0;
                                        break;

                                    case 151:
                                        currentLevel = 4;
                                        break;

                                    case 152:
                                        currentLevel = 8;
                                        break;

                                    default:
                                        break;
                                }

                                // A locked level does nothing beyond updating currentLevel. For
                                // example, with maxStep 5, level 4 starts and level 8 is ignored.
                                if (currentLevel <= maxStep || forceSkip) {
                                    // An occupied record 2 goes to confirmation state 33. A free
                                    // one is cleared along with the economy values, and play
                                    // starts in state 35 with maxStep 0.
                                    if (!store.isFree(2)) {
                                        setState(33);
                                    } else {
                                        endlessRun = false;
                                        deleteRecord(2);
                                        maxStep = 0;
                                        gold = 0;
                                        bonus = 0;
                                        Cell.supply = 0;
                                        Cell.demand = 0;
                                        gameSpeed = 1;
                                        levelNumber = 1;
                                        counter = 0;
                                        coinCount = 0;
                                        setState(35);
                                    }
                                }
                                break;

                            case 10:
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    case 22:
                                        selectedOption = 0;
                                        break;
                                    case 23:
                                        selectedOption = 1;
                                        break;
                                    case 24:
                                        selectedOption = 2;
                                        break;
                                    case 25:
                                        selectedOption = 3;
                                        break;
                                    case 26:
                                        selectedOption = 4;
                                        break;
                                    case 27:
                                        selectedOption = 5;
                                        break;
                                    default:
                                        break;
                                }

                                // State 11 starts with no dialog, and its keys have no effect
                                // until one is set.
                                dialog = null;
                                activeMenu = null;
                                setState(11);
                                break;
                            case 19:
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    case 4:
                                        menuFlags = 1;
                                        setState(3);
                                        break;
                                    // Confirming an option steps it with advance and applies the
                                    // new value, the same result as the side keys give.
                                    case 34:
                                        activeMenu.advance();
                                        setAudioLevel(activeMenu.values[activeMenu.index] & 255);
                                        break;
                                    case 39:
                                        setState(32);
                                        activeMenu = confirmMenu;
                                        break;
                                    case 47:
                                        activeMenu.advance();
                                        soundEnabled = (activeMenu.values[activeMenu.index] & 255) != 1;
                                        if (soundEnabled) {
                                            SoundPlayer.vibrateBriefly();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 20:
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    // Opcode 5 saves before calling SDKMIDlet.c; opcode 6 returns
                                    // to the main menu.
                                    case 5:
                                        saveState();
                                        SDKMIDlet.c();
                                        break;
                                    case 6:
                                        setState(6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 22:
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    case 19:
                                        setState(21);
                                        break;
                                    case 20:
                                        setState(23);
                                        break;
                                    case 21:
                                        menuFlags = 1;
                                        setState(10);
                                        // Built only once and reused on later visits to state 10.
                                        if (fallScript == null) {
                                            fallScript = new Menu(57);
                                            fallScript.add(22);
                                            fallScript.add(23);
                                            fallScript.add(24);
                                            fallScript.add(25);
                                            fallScript.add(26);
                                            fallScript.add(27);
                                        }
                                        break;
                                    case 34:
                                        activeMenu.advance();
                                        setAudioLevel(activeMenu.values[activeMenu.index] & 255);
                                        break;
                                    case 35:
                                        // Opcode 35 stores currentLevel as the progress of the
                                        // active run, then saves.
                                        if (endlessRun) {
                                            endlessLevel = currentLevel;
                                        } else {
                                            maxStep = currentLevel;
                                        }
                                        saveState();
                                        setState(24);
                                        break;
                                    case 47:
                                        activeMenu.advance();
                                        soundEnabled = (activeMenu.values[activeMenu.index] & 255) != 1;
                                        if (soundEnabled) {
                                            SoundPlayer.vibrateBriefly();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 23:
                                // Opcode 5 clears entityCount and loadProgress and reloads through
                                // state 9; opcode 6 returns to idleState.
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    case 5:
                                        entityCount = 0;
                                        loadProgress = 0;
                                        setState(9);
                                        break;
                                    case 6:
                                        setState(idleState);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 24:
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    case 5:
                                        // Going back to the main menu restarts sound 43 from the
                                        // beginning.
                                        SoundPlayer.stop();
                                        SoundPlayer.play(43);
                                        setState(6);
                                        break;
                                    case 6:
                                        setState(22);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 26:
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    // Opcode 5 restarts the record 2 run at level 0 without
                                    // clearing gold or records.
                                    case 5:
                                        currentLevel = 0;
                                        endlessRun = false;
                                        setState(35);
                                        break;
                                    case 6:
                                        setState(6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 28:
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    case 42:
                                        activeMenu.advance();
                                        // Casting the whole value to byte keeps only its low 8
                                        // bits, the same result as the & 255 used elsewhere.
                                        bonusIndex = (byte) activeMenu.values[activeMenu.index];
                                        break;
                                    case 46:
                                        loadProgress = 0;
                                        setState(9);
                                        break;
                                    case 48:
                                        activeMenu.advance();
                                        colorIndex = (byte) activeMenu.values[activeMenu.index];
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 29:
                                // Entering either choice here commits to the record 3 run first.
                                endlessRun = true;
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    // Opcode 36 continues from endlessLevel after loadState;
                                    // opcode 37 deletes record 3 and starts fresh in state 28.
                                    case 36:
                                        levelNumber = 1;
                                        counter = 0;
                                        coinCount = 0;
                                        currentLevel = endlessLevel;
                                        loadProgress = 0;
                                        loadState();
                                        setState(9);
                                        break;
                                    case 37:
                                        currentLevel = 0;
                                        gold = 0;
                                        deleteRecord(3);
                                        setState(28);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 32:
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    // Erasing all progress: both records are deleted, both runs
                                    // reset, forceSkip cleared, resumeMenu reset if record 2 is
                                    // now free, and the result saved.
                                    case 5:
                                        setState(19);
                                        activeMenu = characterMenu;
                                        deleteRecord(2);
                                        deleteRecord(3);
                                        maxStep = 0;
                                        endlessLevel = 0;
                                        forceSkip = false;
                                        if (store.isFree(2)) {
                                            resumeMenu.reset();
                                        }
                                        saveState();
                                        break;
                                    case 6:
                                        setState(19);
                                        activeMenu = characterMenu;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 33:
                                switch (activeMenu.opcodes[activeMenu.index]) {
                                    // Overwrite confirmed: record 2 is deleted, the economy reset,
                                    // and maxStep set to the chosen level so that level stays
                                    // unlocked.
                                    case 5:
                                        endlessRun = false;
                                        deleteRecord(2);
                                        maxStep = currentLevel;
                                        gold = 0;
                                        bonus = 0;
                                        Cell.supply = 0;
                                        Cell.demand = 0;
                                        gameSpeed = 1;
                                        levelNumber = 1;
                                        counter = 0;
                                        coinCount = 0;
                                        setState(35);
                                        break;
                                    case 6:
                                        setState(7);
                                        activeMenu = characterMenu;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (keys == 64) {
                        switch (state) {
                            case 3:
                                // Back in state 3 takes the index from PlatformInit.getIndex
                                // instead of from the menu.
                                menuFlags |= (byte) (PlatformInit.getIndex() << 1);
                                setState(39);
                                break;
                            case 7:
                            case 19:
                            case 28:
                            case 29:
                                setState(6);
                                saveState();
                                break;
                            case 10:
                                // The exact value 1 means state 10 was reached from the pause
                                // menu, so back returns to pause state 22.
                                if (menuFlags == 1) {
                                    setState(22);
                                    break;
                                }
                                setState(6);
                                break;
                            case 11:
                                setState(10);
                                break;
                            case 22:
                                setState(21);
                                break;
                            case 23:
                                setState(22);
                                break;
                            case 32:
                                setState(19);
                                break;
                            default:
                                break;
                        }
                    }

                    // Cleared after every key handled in the menu states, so a menu must be
                    // supplied again before further keys act.
                    activeMenu = null;
                }
                break;
            case 11:
                // Dialog states scroll with the highlight keys, accept on bits 4112, and on key 64
                // drop the dialog and return to state 10.
                if (dialog != null) {
                    if ((keys & 513) != 0) {
                        dialog.cancel();
                    } else if ((keys & 32770) != 0) {
                        dialog.accept();
                    } else if ((keys & 4112) != 0) {
                        dialog.accept();
                    } else if (keys == 64) {
                        dialog = null;
                        activeMenu = null;
                        setState(10);
                    }
                }
                break;
            case 17:
                if (dialog != null) {
                    if ((keys & 513) != 0) {
                        dialog.cancel();
                    } else if ((keys & 32770) != 0) {
                        dialog.accept();
                    } else if ((keys & 4112) != 0) {
                        dialog.accept();
                    } else if (keys == 64) {
                        setState(6);
                    }
                }

                break;

            case 18:

                // One flag per key. Each pair of bits, such as 1 and 512, maps to the same flag,
                // and only exact single-key values match.
                switch (keys) {
                    case 1:
                    case 512:
                        gameMenu.addFlags(8);
                        break;
                    case 2:
                    case 32768:
                        gameMenu.addFlags(16);
                        break;
                    case 4:
                    case 2048:
                        gameMenu.addFlags(32);
                        break;
                    case 8:
                    case 8192:
                        gameMenu.addFlags(64);
                        break;
                    case 16:
                    case 4096:
                        gameMenu.addFlags(4);
                    default:
                        break;
                    case 32:
                        gameMenu.addFlags(1);
                        break;
                    case 64:
                        gameMenu.addFlags(2);
                }

                break;
            case 21:
                if (screenState == 1) {
                    if (currentMode == 0) {
                        // Each of the four direction pairs moves the cursor in directions 3, 2, 1
                        // and 0 and counts the move in LevelTable.counters[35].
                        if ((keys & 2052) != 0) {
                            if (currentMode == 0) {
                                LevelTable.counters[35]++;
                            }
                            moveCursor(3);
                        } else if ((keys & 8200) != 0) {
                            if (currentMode == 0) {
                                LevelTable.counters[35]++;
                            }
                            moveCursor(2);
                        } else if ((keys & 32770) != 0) {
                            if (currentMode == 0) {
                                LevelTable.counters[35]++;
                            }
                            moveCursor(1);
                        } else if ((keys & 513) != 0) {
                            if (currentMode == 0) {
                                LevelTable.counters[35]++;
                            }
                            moveCursor(0);
                        } else if ((keys & 4112) != 0) {
                            // When highlightAction is above 9 and highlightType is set, only a cell of
                            // that type is accepted. For example, highlightType 7 against
                            // cells[13].type 2 dispatches errorMsgId instead.
                            if (highlightAction > 9) {
                                int pos = cellRow * 5 + cellCol;
                                (new StringBuffer()).append("higcell: ").append(highlightType).toString();
                                (new StringBuffer()).append("pos: ").append(pos).toString();
                                if (highlightType != -1) {
                                    if (highlightType == cells[pos].type) {
                                        updateSelection();
                                    } else {
                                        ScriptRunner.dispatchCommand(new short[] {
                                                errorMsgId
                                        });
                                    }
                                } else {
                                    updateSelection();
                                }
                            } else {
                                updateSelection();
                            }
                        } else if ((keys & 32) != 0) {
                            if (currentMode == 0) {
                                // Key 32 dispatches 10002 with argument 1 when counters[17] is set
                                // and supply covers demand, otherwise with 0. If gameSpeed lacks
                                // any keyState bit, spawnX is dispatched instead.
                                if ((gameSpeed & keyState) == keyState) {
                                    // Level 9 of the record 2 run needs counters[12] of at least 1
                                    // and counters[8] of at least 2; otherwise command 242 is sent
                                    // and handling stops.
                                    if (!endlessRun && currentLevel == 9 && (LevelTable.counters[12] < 1 || LevelTable.counters[8] < 2)) {
                                        ScriptRunner.dispatchCommand(new short[] { 242 });
                                        return;
                                    }

                                    if (LevelTable.counters[17] != 0 && Cell.supply >= Cell.demand) {
                                        ScriptRunner.dispatchCommand(new short[] { 10002, 1 });
                                    } else {
                                        ScriptRunner.dispatchCommand(new short[] { 10002, 0 });
                                    }
                                } else {
                                    ScriptRunner.dispatchCommand(new short[] { spawnX });
                                }
                            } else {
                                updateSelection();
                            }
                        } else if (keys == 64) {
                            setState(22);
                        }
                    } else if (currentMode == 1) {
                        if ((keys & 64) != 0 && currentMode == 1) {
                            setMode(0);
                        } else if ((keys & 32770) != 0) {
                            nextMenuItem();
                        } else if ((keys & 513) != 0) {
                            previousMenuItem();
                        } else if ((keys & 4144) != 0) {
                            // Confirm applies the highlighted action from actionList.
                            applyAction();
                        } else if ((keys & 64) != 0) {
                            setMode(lastAction);
                        }
                    } else if (currentMode == 2) {
                        if ((keys & 4144) != 0) {
                            // A group of 5 members, or canUpgrade being false, opens the group's
                            // action list instead. With room, an Enemy is added and its price
                            // taken from gold.
                            if (!canUpgrade || unitGroups[0][selectedUnit].size == 5) {
                                setMode(1);
                                actionList = unitGroups[0][selectedUnit].getActions(0);
                                resetList(false);
                            } else {
                                unitGroups[0][selectedUnit].add(new Enemy(unitGroups[0][selectedUnit], difficultyLevel));
                                gold -= getPrice(difficultyLevel);
                                setMode(0);
                                placeUnit();
                            }
                        } else if ((keys & 64) != 0) {
                            setMode(0);
                            placeUnit();
                        }

                        // A side key moves to the first other active group and centres the view on
                        // it. For example, with groups 0, 1 and 2 active, selection 2 goes to 0,
                        // and 0 goes to 1.
                        if ((keys & 2052) != 0 || (keys & 8200) != 0) {
                            for (int i = 0; i < groupCounts[0]; ++i) {
                                if (i != selectedUnit && unitGroups[0][i].active) {
                                    selectedUnit = i;
                                    centerView(unitGroups[0][selectedUnit].centerX, unitGroups[0][selectedUnit].centerY, true);
                                    break;
                                }
                            }
                        }
                    }
                } else if (screenState == 2) {
                    if ((keys & 131087) != 0) {
                        keyFlags |= keys;
                    }

                    if (keys == 64) {
                        keyFlags = 0;
                        setState(22);
                    } else if (keys == 32 && playStarted) {
                        // A second tap within a second re-centres the view on the selected group
                        ++tapCount;
                        // The first tap also moves the selection. For taps at 200 and 900, the
                        // second re-centres on the newly selected group. For taps at 200 and 1500,
                        // the second only moves the selection again and the count restarts.
                        if (tapCount == 1) {
                            lastTapTime = time;
                        }

                        if (tapCount == 2 && (time - lastTapTime) < 1000L && unitGroups[0][selectedUnit].active) {
                            centerView(unitGroups[0][selectedUnit].centerX, unitGroups[0][selectedUnit].centerY, true);
                            tapCount = 0;
                        } else {
                            for (int i = 0; i < groupCounts[0]; ++i) {
                                if (i != selectedUnit && unitGroups[0][i].active) {
                                    selectedUnit = i;
                                    break;
                                }
                            }

                            if (tapCount == 2) {
                                tapCount = 0;
                            }
                        }
                    } else if (paused && playStarted) {
                        if ((keys & 64) != 0 && currentMode == 1) {
                            paused = false;
                        } else if ((keys & 8200) != 0) {
                            nextMenuItem();
                        } else if ((keys & 2052) != 0) {
                            previousMenuItem();
                        } else if ((keys & 4112) != 0) {
                            switch (actionList[actionIndex]) {
                                case 17:
                                case 18:
                                    // Actions 17 and 18 need supply minus powerDrain to cover
                                    // demand, then fall through to the shared checks. For example,
                                    // supply 50, powerDrain 10 and demand 35 pass with 40.
                                    if (Cell.supply - powerDrain < Cell.demand) {
                                        ScriptRunner.dispatchCommand(new short[] { 148 });
                                        return;
                                    }
                                case 27:
                                    // Each action also needs its own stock: 17 needs reserveA, 18
                                    // needs reserveB, and both need counters[11] positive. Action
                                    // 27 needs 10 more supply (30 fails in that example) and
                                    // counters[13] positive.
                                    if (actionList[actionIndex] == 17 && (Cell.reserveA == 0 || LevelTable.counters[11] <= 0)) {
                                        return;
                                    }

                                    if (actionList[actionIndex] == 18 && (Cell.reserveB == 0 || LevelTable.counters[11] <= 0)) {
                                        return;
                                    }

                                    if (actionList[actionIndex] == 27 && (Cell.supply - powerDrain - 10 < Cell.demand || LevelTable.counters[13] <= 0)) {
                                        return;
                                    }

                                    // Choosing an action only arms it: targeting makes the next
                                    // confirm launch it, and the camera target is set to the
                                    // screen centre.
                                    if (canUse(actionList[actionIndex]) && !attacking) {
                                        if (actionList[actionIndex] == 17) {
                                            LevelTable.counters[27] = 1;
                                        } else if (actionList[actionIndex] == 27) {
                                            LevelTable.counters[32] = 1;
                                            if (highlightAction == 27) {
                                                highlightAction = -1;
                                            }
                                        }

                                        targeting = true;
                                        paused = false;
                                        int num = -1;

                                        // The first cell of type 7 gives the starting position; if
                                        // there is none, the earlier values remain.
                                        for (int i = 0; i < cells.length; ++i) {
                                            if (cells[i].type == 7) {
                                                num = i;
                                                break;
                                            }
                                        }

                                        if (num != -1) {
                                            returnX = cells[num].screenX;
                                            returnY = cells[num].screenY;
                                            posX = returnX;
                                            posY = returnY;
                                        }

                                        // Centre of the camera rectangle; for example, x 100 and
                                        // width 240 give targetX 220.
                                        Camera.targetX = Camera.x + (Camera.width >> 1);
                                        Camera.targetY = Camera.y + (Camera.height >> 1);
                                        return;
                                    }
                                    break;
                                case 26:
                                    targeting = false;
                                    paused = false;
                                    break;
                                default:
                                    break;
                            }
                        } else if ((keys & 128) != 0 && playStarted) {
                            targeting = false;
                            paused = false;
                        }
                    } else if (keys == 128 && !attacking && playStarted) {
                        if (targeting) {
                            targeting = false;
                        }

                        actionList = defaultCommands;
                        actionIndex = 0;
                        commandCount = defaultCommands.length;
                        paused = true;
                        lastAction = 0;
                    } else if ((keys & 4112) != 0 && playStarted) {
                        if (!targeting) {
                            // With no action armed, confirm sends the selected group and each of
                            // its members to the camera target.
                            if (unitGroups[0] != null && unitGroups[0][selectedUnit] != null) {
                                unitGroups[0][selectedUnit].x = Camera.targetX;
                                unitGroups[0][selectedUnit].y = Camera.targetY;

                                for (int num = 0; num < unitGroups[0][selectedUnit].size; ++num) {
                                    unitGroups[0][selectedUnit].members[num].moveTo((short) Camera.targetX, (short) Camera.targetY);
                                }
                            }
                        } else {
                            // The previous effect sprites are released and a collection requested
                            // before new ones load; an interrupted sleep is ignored.
                            activeDialog = null;
                            System.gc();

                            try {
                                Thread.sleep(50L);
                            } catch (Exception e) {
                            }

                            short targetX = (short) Camera.targetX;
                            short targetY = (short) Camera.targetY;
                            // A running attack keeps its timer and centre. Only attackMode follows
                            // the new choice, so cursorX/Y take the older centre.
                            if (!attacking) {
                                attackTimer = 5000;
                                attackMode = (short) actionList[actionIndex];
                                attacking = true;
                                attackCenterX = targetX;
                                attackCenterY = targetY;
                            }

                            targeting = false;
                            cursorX = attackCenterX;
                            cursorY = attackCenterY;
                            attackMode = (short) actionList[actionIndex];
                            // Action 17 uses a reserveA charge and loads resource 57 with image
                            // 60; action 18 uses reserveB and loads resource 58 with image 59.
                            if (attackMode == 17 && Cell.reserveA > 0) {
                                --Cell.reserveA;
                                LevelTable.counters[28] = 1;

                                SpriteSet sprites = (activeDialog = new SpriteSet());
                                byte[] data = ResourceLoader.readResource(57);
                                sprites.load(data, 1, true);
                                activeDialog.images[0] = loadImageBlocking(60);
                                ResourceLoader.release();
                            }

                            if (attackMode == 18 && Cell.reserveB > 0) {
                                SpriteSet sprites = (activeDialog = new SpriteSet());
                                byte[] data = ResourceLoader.readResource(58);
                                sprites.load(data, 1, false);
                                activeDialog.images[0] = loadImageBlocking(59);
                                ResourceLoader.release();
                                --Cell.reserveB;
                            }

                            // Each launch of action 27 commits 10 more of the supply through
                            // powerDrain.
                            if (attackMode == 27) {
                                powerDrain += 10;
                            }

                            if (soundEnabled) {
                                SoundPlayer.vibrateBriefly();
                            }
                        }
                    }
                } else if (screenState == 3) {
                    if (dialog != null) {
                        if ((keys & 513) != 0) {
                            dialog.cancel();
                        } else if ((keys & 32770) != 0) {
                            dialog.accept();
                        } else if ((keys & 4112) != 0) {
                            dialog.accept();
                        } else if ((keys & 32) != 0) {
                            // While isDone reports true, key 32 calls accept. Otherwise it closes
                            // the dialog: to state 6 when idleState is 6, else back to the
                            // previous display mode.
                            if (dialog.isDone()) {
                                dialog.accept();
                            } else if (idleState == 6) {
                                setState(6);
                            } else {
                                Camera.dirty = true;
                                setDisplayMode(previousDisplayMode);
                                dialog = null;
                            }
                        }
                    }
                } else if (screenState == 4) {
                    // The back bit and key 32 are tested separately here, so a key value holding
                    // both runs both branches.
                    if ((keys & 513) != 0) {
                        dialog.cancel();
                    } else if ((keys & 32770) != 0) {
                        dialog.accept();
                    } else if ((keys & 64) != 0) {
                        Camera.dirty = true;

                        switch (menuAction) {
                            case 4:
                                setState(6);
                                break;
                            default:
                                setDisplayMode(previousDisplayMode);
                                break;
                        }
                    }

                    if ((keys & 32) != 0) {
                        Camera.dirty = true;
                        switch (menuAction) {
                            // Starting play resets the highlight rules, switches to display 2,
                            // loops sound 41, sets up script 163, refreshes the cursor with -1,
                            // adds speed bits 384 when counters[11] is positive, and enables
                            // screenState 2 input.
                            case 0:
                                highlightType = -1;
                                highlightAction = -1;
                                setDisplayMode(2);
                                LevelTable.counters[3] = 1;
                                LevelTable.counters[35] = 0;
                                SoundPlayer.stop();
                                SoundPlayer.setLoopForever();
                                SoundPlayer.play(41);
                                LevelTable.counters[18] = 1;
                                ScriptRunner.setupLevel(163);
                                moveCursor(-1);
                                if (LevelTable.counters[11] > 0) {
                                    gameSpeed |= 384;
                                }
                                playStarted = true;
                                break;
                            case 1:
                                // Inserts the new member at position actionIndex and charges its
                                // price.
                                unitGroups[0][selectedUnit].add(new Enemy(unitGroups[0][selectedUnit], difficultyLevel), actionIndex);
                                gold -= getPrice(difficultyLevel);
                                setDisplayMode(previousDisplayMode);
                                break;
                            case 2:
                                unitGroups[0][selectedUnit].useAction(actionIndex);
                                lastAction = 0;
                                placeUnit();
                                setMode(0);
                                setDisplayMode(previousDisplayMode);
                                break;
                            case 3:
                                // Only if canUse allows it: the price is charged, the cursor cell
                                // is released and replaced with Cell.emptyCell, then Cell.rebuild
                                // is called.
                                if (canUse(actionList[actionIndex])) {
                                    gold -= getPrice(actionList[actionIndex]);
                                    int pos = cellRow * 5 + cellCol;
                                    cells[pos].release(pos);
                                    cells[pos] = Cell.emptyCell;
                                    Cell.rebuild();
                                    setMode(lastAction);
                                }

                                setDisplayMode(previousDisplayMode);
                                break;
                            case 4:
                                loadProgress = 0;
                                setState(9);
                                break;
                            case 6:
                                selectUnit();
                                setMode(0);
                                setDisplayMode(previousDisplayMode);
                                break;
                            case 7:
                                releaseUnit();
                                setDisplayMode(previousDisplayMode);
                                break;
                            case 8: {
                                int pos = cellRow * 5 + cellCol;
                                // A zero counters[1] first resets the game script; then a new Cell
                                // is placed at the cursor's column and row.
                                if (LevelTable.counters[1] == 0) {
                                    ScriptRunner.resetGame();
                                }

                                cells[pos] = new Cell((byte) 0, 0, (byte) cellCol, (byte) cellRow, true);
                                setDisplayMode(2);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } else if (screenState == 5) {
                    if ((keys & 4144) != 0) {
                        Camera.dirty = true;
                        setDisplayMode(previousDisplayMode);
                        LevelTable.counters[24] = 1;
                    }

                    if ((keys & 2052) != 0) {
                        moveMenu(-1);
                    }

                    if ((keys & 8200) != 0) {
                        moveMenu(1);
                    }

                    if ((keys & 32770) != 0) {
                        dialog.accept();
                    }

                    if ((keys & 513) != 0) {
                        dialog.cancel();
                    }
                } else if (screenState == 6 && keys == 64 && ScriptRunner.skipAnimation) {
                    LevelTable.counters[25] = 1;
                } else if (screenState == 7 && keys == 32) {
                    // While the current object's isDone reports true, key 32 calls accept and
                    // stays. Otherwise it moves to the next object, so with cellTotal 3 the
                    // display closes after index 2.
                    if (objectPool[cellIndex].isDone()) {
                        objectPool[cellIndex].accept();
                        return;
                    }

                    ++cellIndex;
                    if (cellIndex == cellTotal) {
                        Camera.dirty = true;
                        setDisplayMode(previousDisplayMode);
                    }
                }
                break;
            case 25:
                if (dialog != null) {
                    if ((keys & 513) != 0) {
                        dialog.cancel();
                    } else if ((keys & 32770) != 0) {
                        dialog.accept();
                    } else if ((keys & 4112) != 0) {
                        dialog.accept();
                    } else if (keys == 64) {
                        setState(6);
                    }
                }

                // Runs after the dialog keys, so the 4112 bits both accept and reload through
                // state 9.
                if ((keys & 4144) != 0) {
                    setState(9);
                    loadProgress = 0;
                }
                break;
            case 27:
                if ((keys & 4144) != 0) {
                    setState(25);
                }
                break;
            case 30:
                // Level limit of the run: 12 for record 2, 10 for record 3.
                int levelLimit = 12;
                if (endlessRun) {
                    levelLimit = 10;
                }

                if ((keys & 4144) != 0) {
                    // Below the limit, confirm continues: record 3 reloads through state 9, record
                    // 2 goes to 35. At the limit, end state 31 opens; for example, record 2 at
                    // level 12 also sets forceSkip.
                    if (currentLevel < levelLimit) {
                        if (endlessRun) {
                            loadProgress = 0;
                            setState(9);
                        } else {
                            setState(35);
                        }
                    } else {
                        setState(31);
                        if (!endlessRun) {
                            forceSkip = true;
                        }

                        layoutTitle();

                        EncodedText text = PlatformInit.loadText(51, defaultText);
                        // The loaded text is formatted with the value returned for the
                        // MIDlet-Version attribute.
                        EncodedText formatted = text.formatWithText(SDKMIDlet.a("MIDlet-Version"));
                        dialog = new Avatar(-1, titleFont, formatted, textFont, dialogX, bottomY);
                    }
                } else if (keys == 64) {
                    battleScript = null;
                    if (currentLevel < levelLimit) {
                        setState(6);
                    } else {
                        setState(31);
                        if (!endlessRun) {
                            forceSkip = true;
                        }

                        layoutTitle();

                        EncodedText text = PlatformInit.loadText(51, defaultText);
                        EncodedText formatted = text.formatWithText(SDKMIDlet.a("MIDlet-Version"));
                        dialog = new Avatar(-1, titleFont, formatted, textFont, dialogX, bottomY);
                    }
                }
                break;
            case 31:
                // Key 32 leaves for the main menu, while the highlight and confirm keys still
                // scroll or accept the end-screen dialog.
                if (keys == 32) {
                    setState(6);
                }

                if (dialog != null) {
                    if ((keys & 513) != 0) {
                        dialog.cancel();
                    } else if ((keys & 32770) != 0) {
                        dialog.accept();
                    } else if ((keys & 4112) != 0) {
                        dialog.accept();
                    }
                }
                break;
            default:
                break;
        }
    }

}
