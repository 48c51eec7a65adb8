/*
 * Turns one key event at a time into game actions. Every event first advances four hidden key
 * sequences held in blockSizes and blockTypes, then dispatches on the static screenState. Menu
 * screens move through, step and confirm entries of the shared CircularList in currentMenu and
 * pick the next screen through setState. In play (screen 21), mode and cursorMode choose between
 * squad control, building on a four-column cell grid, and dialogs whose lastKey decides what a
 * confirm commits. Nearly all state is static and shared with the rest of the game, including
 * coins, cells, spriteSheets, GameVars.registers and the Building counters.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class Game {
    private byte[] hitSpanOffsets = new byte[]{(byte) 3, (byte) 4};
    /**
     * Reset to 0 on every path in this method that goes to screen 9: new game, continue, restart
     * and the leave-play confirmations.
     */
    private static byte phase = (byte) 0;
    /**
     * The screen number handleKeys switches on; it is read here and changed only through setState.
     */
    private static byte screenState = (byte) 1;
    /**
     * Compared with 19 on screen 3, to choose where a pick goes and whether back works, and with 6
     * when a mode-3 dialog reaches its end.
     */
    private static byte gameMode = (byte) 1;
    /**
     * Chooses what a mode-4 dialog commits on key 32 (cases 0 to 7), and whether its back key
     * returns to the main menu (value 4).
     */
    private static byte lastKey = (byte) -1;
    /**
     * In mode 1, 0 moves the grid cursor, 1 browses commandList and 2 picks one of five squad
     * slots through hoverIndex.
     */
    private static byte cursorMode = (byte) 0;
    /**
     * The value cursorMode returns to when the command list closes. Commands 7 to 10 are accepted
     * only while it is 0.
     */
    private static byte pendingFlag = (byte) 0;
    /**
     * On screen 21: 1 is grid and command handling, 2 is squad control, 3 is a scrolling dialog,
     * and 4 is a dialog whose confirm action lastKey picks.
     */
    static byte mode = (byte) 1;
    /**
     * The mode that comes back when a mode-3 or mode-4 dialog closes.
     */
    private static byte defaultMode = (byte) 1;
    /**
     * Squads indexed by activeVehicle. Only the first unitCounts[0] entries are scanned when
     * switching squads.
     */
    public static Squad[] spriteSheets;
    public static byte activeVehicle = (byte) 0;
    public static byte lapCount = (byte) 0;
    public static int featureMask = 1;
    /**
     * Used as a bit set: bit n must be 1 before command n runs without first showing message 10003
     * or 10004. The starting value 1 sets only bit 0.
     */
    public static int frameCounter = 1;
    /**
     * Zeroed by the fourth key sequence.
     */
    private static int counter = 0;
    private static EncodedText activeDialog;
    private boolean paused2 = false;
    static boolean paused = false;
    /**
     * Save store asked whether slots 2 and 3 are empty. Slot 2 goes with paused false, slot 3 with
     * paused true.
     */
    private static SaveStore hud;
    /**
     * Set false when a sound option entry holds 1, true for any other value, and passed straight
     * to Sound.setEnabled.
     */
    private static boolean keyHeld;
    /**
     * False when option entry 55 holds 1. Sound.vibrate(200) fires each time it becomes true.
     */
    public static boolean visible = true;
    private static boolean running = true;
    /**
     * Collects squad-mode key bits by OR. It is cleared only when play is left for screen 22.
     */
    private int keyBuffer;
    /**
     * Panel that loads its resources as screen 18 opens and then receives one flag bit per key
     * pressed there.
     */
    private final ShopMenu renderer = new BackgroundPanel();
    /**
     * Counts key-32 presses in squad mode for double-press detection. It returns to 0 after the
     * second press.
     */
    private byte clickCount;
    /**
     * Event time of the first of two key-32 presses, measured against the one-second double-press
     * window.
     */
    private long clockTicks;
    // Key sequences; each row is matched step by step against the pressed keys.
    private static int[][] blockSizes = new int[][]{new int[]{16384, 256, 16384, 65536}, new int[]{1024, 256, 1024, 65536}, new int[]{65536, 1024, 65536, 256}, new int[]{256, 1024, 256, 16384}};
    /**
     * One progress index per row of blockSizes: the position, 0 to 3, of the key bit that row
     * expects next.
     */
    private static byte[] blockTypes = new byte[blockSizes.length];
    /**
     * Scrolling text used by screens 11, 17, 25 and 31 and by play modes 3 and 4. It is set to
     * null when several of these close.
     */
    private static ScrollList dialog;
    /**
     * Set to 0 to 4 from entry ids 20 to 24 on screen 10, just before screen 11 opens.
     */
    private byte direction;
    /**
     * Its first entry is passed to Resources.createData together with encryptedData and dataA.
     */
    private static short[] bonusTable = new short[]{0};
    private static short[] encryptedData;
    private static Object cachedImageData;
    private static Object bannerImage;
    private static byte[] dataA;
    private static byte[] buffer;
    /**
     * Menu the menu screens move through, step and confirm. If it is null those screens ignore
     * every key.
     */
    private static CircularList currentMenu;
    /**
     * attackSeq becomes the current menu on returning to screen 19, and crouchSeq on entering
     * screen 32. jumpSeq.hideSecond() runs when slot 2 is empty after the saves are deleted.
     */
    private CircularList jumpSeq;
    private CircularList attackSeq;
    private CircularList crouchSeq;
    /**
     * Checked against 10 on the paused track or 4 otherwise to choose between going on and the end
     * screen. It is saved into leftHeld or frameCounter2.
     */
    private static byte currentLevel = (byte) 0;
    /**
     * Level saved for the slot-2 track. Entry 30 on screen 6 continues from it.
     */
    private static byte frameCounter2 = (byte) 0;
    private static byte focusIndex = (byte) -1;
    /**
     * Grows by 4 each time an armed confirm fires. It is subtracted in the arming check, so every
     * use makes the next one harder.
     */
    static byte difficulty = (byte) 0;
    /**
     * Squad slot 0 to 4 used in cursorMode 2. It wraps in both directions.
     */
    private byte hoverIndex = (byte) 0;
    private EncodedText cachedImage = null;
    private short[] cachedRects = null;
    private static byte animPhase;
    /**
     * Starts at 10000. Purchases subtract getCost, new games set it to 0, and the third key
     * sequence adds 10000.
     */
    public static int coins = 10000;
    /**
     * Commands offered for the cursor cell. commandIndex wraps over it, and lastKey 2 also uses
     * commandIndex as the squad slot to remove.
     */
    private static byte[] commandList;
    private static byte commandIndex = (byte) 0;
    /**
     * Grid cells indexed by (cursorRow << 2) + cursorCol, four per row, so row 2, column 1 is
     * index 9.
     */
    public static Building[] cells;
    public static short cursorCol = (short) 0;
    public static short cursorRow = (short) 0;
    /**
     * True while the effect started by an armed confirm runs. While it is true, arming cannot
     * succeed.
     */
    private boolean bossActive = false;
    private short effectTimer = (short) 0;
    private short effectDelay = (short) 0;
    /**
     * The view scroll position captured when the effect starts.
     */
    private short centerX = (short) 0;
    private short centerY = (short) 0;
    /**
     * Element 0 is the number of squads scanned when switching the active one.
     */
    static byte[] unitCounts = new byte[2];
    /**
     * While true, key 32 and the confirm keys do nothing in squad mode.
     */
    private static boolean bossAlive = false;
    private static byte ammoCount = (byte) 0;
    private static byte optionB = (byte) 0;
    /**
     * Level saved for the slot-3 (paused) track. Entry 30 on screen 29 restores it.
     */
    private static byte leftHeld = (byte) 0;
    /**
     * When above 0, commands other than this value show message bossHealth instead of running. For
     * commands 0 to 6, command 1 is exempt. Above 6, it also gates the grid confirm. lastKey 0
     * sets it to -1.
     */
    private static byte highlightRow;
    private static short bossHealth;
    /**
     * Cell type the grid confirm expects while highlightRow is above 6; -1 turns the check off.
     * bulletDamage is the message shown on a mismatch.
     */
    private static short bulletSpeed;
    private static short bulletDamage;
    /**
     * View position copied into centerX and centerY when the effect starts.
     */
    private static int scrollX = 0;
    private static int scrollY = 0;
    /**
     * Set true whenever a play dialog closes.
     */
    private static boolean firstFrame = true;
    /**
     * Key 32 in cursorMode 0 acts only while this is true.
     */
    private static boolean abort = false;
    /**
     * Only its first three entries are summed, to test currentLevel when the second key sequence
     * completes.
     */
    private static byte[] ammoTable = new byte[]{(byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 0};

    /**
     * Handles one key mask plus its event time in milliseconds. Most branches test bits with &,
     * but the back key (64) and a few others need exact equality, so a mask with extra bits set
     * skips them.
     */
    public final void handleKeys(int keyMask, long time) {
        // Each row advances on its own, so one event can move several rows. A miss resets the row
        // to step 0 without testing the key again. Row 0 expects 16384, 256, 16384, 65536;
        // pressing 16384 twice leaves it at 0, because the second press is tested against 256.
        for (int slot = 0; slot < blockSizes.length; slot++) {
            if ((blockSizes[slot][blockTypes[slot]] & keyMask) != 0) {
                blockTypes[slot] = (byte) (blockTypes[slot] + 1);
                // After the fourth match the row's action runs and the row restarts at step 0.
                if (blockTypes[slot] == blockSizes[slot].length) {
                    switch (slot) {
                        case 0:
                            // Row 0 acts only in play with mode 1 or 2, and sends command 10005
                            // through handleCommand.
                            if (screenState == (byte) 21 && (mode == (byte) 1 || mode == (byte) 2)) {
                                handleCommand(new short[]{(short) 10005});
                            }
                            break;
                        case 1:
                            if (screenState == (byte) 21 && mode == (byte) 2) {
                                advanceRound();
                                if (!paused) {
                                    new StringBuffer().append("current_level: ").append(currentLevel).toString();
                                    byte total = (byte) 0;
                                    byte idx = (byte) 0;
                                    // total starts at 0 and adds ammoTable[idx] while idx < 3.
                                    // With {4, 0, 0, ...} the totals tested are 0, 4 and 4, so
                                    // currentLevel 0 or 4 sets found and level 2 does not.
                                    while (true) {
                                        boolean found;
                                        if (idx < (byte) 3) {
                                            if (total != currentLevel) {
                                                total = (byte) (total + ammoTable[idx]);
                                                idx = (byte) (idx + 1);
                                                continue;
                                            }
                                            found = true;
                                        } else {
                                            found = false;
                                        }
                                        if (found) {
                                            // On a match, cells are reinitialised and pages
                                            // cleared before the save. paused is false on this
                                            // path, so saveGame receives 2.
                                            initCells();
                                            clearPages();
                                            saveGame(paused ? 3 : 2);
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2:
                            if (screenState == (byte) 21) {
                                // Row 2 adds 10000 coins on screen 21 whatever the mode.
                                coins += 10000;
                            }
                            break;
                        case 3:
                            counter = 0;
                            break;
                        default:
                            break;
                    }
                    blockTypes[slot] = (byte) 0;
                }
            } else {
                blockTypes[slot] = (byte) 0;
            }
        }
        running = true;
        // The menu screens share one handler. Each mask pairs two bits, the same pairs screen 18
        // treats as one key: 513 is 1|512, 32770 is 2|32768, 2052 is 4|2048, 8200 is 8|8192 and
        // 4144 is 16|32|4096.
        switch (screenState) {
            case 3:
            case 4:
            case 6:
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
                if (currentMenu != null) {
                    // The 513 and 32770 pairs move the cursor through visible entries without
                    // changing any setting.
                    if ((keyMask & 513) != 0) {
                        currentMenu.previousVisible();
                    } else if ((keyMask & 32770) != 0) {
                        currentMenu.nextVisible();
                    } else if ((keyMask & 2052) != 0) {
                        // Packed option: low bound in bits 16-23, high bound in bits 8-15, value in bits 0-7
                        if ((currentMenu.types[currentMenu.cursor] & 2) != 0) {
                            int current = currentMenu.packed[currentMenu.cursor] & 255;
                            int low = (currentMenu.packed[currentMenu.cursor] >> 16) & 255;
                            int high = (currentMenu.packed[currentMenu.cursor] >> 8) & 255;
                            if (current > low) {
                                current--;
                            } else {
                                current = high;
                            }
                            // The bounds are packed back unchanged, so the next step sees the same
                            // range.
                            currentMenu.packed[currentMenu.cursor] = (low & 255) << 16 | (high & 255) << 8 | current & 255;
                        }
                        // Applied even when the entry could not step, so an entry with id 36 still
                        // copies its current low byte.
                        int value = currentMenu.packed[currentMenu.cursor] & 255;
                        switch (currentMenu.ids[currentMenu.cursor]) {
                            case 36:
                                ammoCount = (byte) value;
                                break;
                            case 41:
                                optionB = (byte) value;
                                break;
                            case 54:
                                keyHeld = value != 1;
                                Sound.setEnabled(keyHeld);
                                // Outside screen 22 the cue is sound 60 at volume 0; on screen 22
                                // it is sound 62 at volume 1.
                                if (screenState != (byte) 22) {
                                    Sound.setVolume(0);
                                    Sound.play(60);
                                    break;
                                }
                                Sound.setVolume(1);
                                Sound.play(62);
                                break;
                            case 55:
                                visible = value != 1;
                                if (visible) {
                                    Sound.vibrate(200);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if ((keyMask & 8200) != 0) {
                        // The other direction lets stepPair change the entry, then runs the same
                        // id dispatch, so ammoCount, optionB, keyHeld and visible follow the menu
                        // either way.
                        currentMenu.stepPair();
                        int value = currentMenu.packed[currentMenu.cursor] & 255;
                        switch (currentMenu.ids[currentMenu.cursor]) {
                            case 36:
                                ammoCount = (byte) value;
                                break;
                            case 41:
                                optionB = (byte) value;
                                break;
                            case 54:
                                keyHeld = value != 1;
                                Sound.setEnabled(keyHeld);
                                if (screenState != (byte) 22) {
                                    Sound.setVolume(0);
                                    Sound.play(60);
                                    break;
                                }
                                Sound.setVolume(1);
                                Sound.play(62);
                                break;
                            case 55:
                                visible = value != 1;
                                if (visible) {
                                    Sound.vibrate(200);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if ((keyMask & 4144) != 0) {
                        // Confirm keys act by screen and by the id of the selected entry.
                        switch (screenState) {
                            case 3:
                                // Clearing the two caches after loading images for the chosen
                                // index makes them rebuild from the new images.
                                reloadImages(currentMenu.cursor);
                                cachedImage = null;
                                cachedRects = null;
                                // A screen 3 reached from screen 19 returns there; otherwise it
                                // goes on to screen 4.
                                if (gameMode != (byte) 19) {
                                    setState((byte) 4);
                                    break;
                                }
                                setState((byte) 19);
                                break;
                            case 4:
                                // Entry 0 turns sound on and any other entry turns it off; screen
                                // 6 follows either way.
                                keyHeld = currentMenu.cursor == 0;
                                Sound.setEnabled(keyHeld);
                                Sound.setVolume(0);
                                Sound.play(60);
                                setState((byte) 6);
                                break;
                            case 6:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 18:
                                        // An existing slot-2 save sends the player to screen 33 to
                                        // confirm the overwrite. An empty slot starts at once:
                                        // level 0, slot-2 track, record 2 deleted, coins 0.
                                        if (!hud.isEmpty(2)) {
                                            setState((byte) 33);
                                            break;
                                        }
                                        currentLevel = (byte) 0;
                                        paused = false;
                                        deleteRecord(2);
                                        coins = 0;
                                        showStartDialog();
                                        break;
                                    case 19:
                                        setState((byte) 10);
                                        break;
                                    case 30:
                                        paused = false;
                                        // Continues the slot-2 track from the level saved in
                                        // frameCounter2.
                                        currentLevel = frameCounter2;
                                        showStartDialog();
                                        break;
                                    case 32:
                                        setState((byte) 17);
                                        break;
                                    case 34:
                                        setState((byte) 19);
                                        break;
                                    case 35:
                                        setState((byte) 18);
                                        // Block 11 and the renderer's resources are loaded as
                                        // screen 18 opens, before its keys reach the renderer.
                                        Resources.loadBlock(11);
                                        renderer.loadResources();
                                        break;
                                    case 42:
                                        setState((byte) 20);
                                        break;
                                    case 51:
                                        // paused true selects slot 3. An empty slot starts fresh
                                        // on screen 28 with 0 coins; a used one goes to screen 29
                                        // to continue or restart.
                                        paused = true;
                                        if (hud.isEmpty(3)) {
                                            currentLevel = (byte) 0;
                                            coins = 0;
                                            deleteRecord(3);
                                            setState((byte) 28);
                                            break;
                                        }
                                        setState((byte) 29);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 10:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 20:
                                        // Ids 20 to 24 give direction 0 to 4. Any other id leaves
                                        // direction as it was, and screen 11 opens anyway.
                                        direction = (byte) 0;
                                        break;
                                    case 21:
                                        direction = (byte) 1;
                                        break;
                                    case 22:
                                        direction = (byte) 2;
                                        break;
                                    case 23:
                                        direction = (byte) 3;
                                        break;
                                    case 24:
                                        direction = (byte) 4;
                                        break;
                                    default:
                                        break;
                                }
                                setState((byte) 11);
                                break;
                            case 19:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 33:
                                        setState((byte) 32);
                                        currentMenu = crouchSeq;
                                        break;
                                    case 53:
                                        try {
                                            // If data creation throws, the stack trace is printed
                                            // and screen 19 stays open.
                                            cachedImageData = Resources.createData(encryptedData, dataA, bonusTable[0]);
                                            Resources.setData(cachedImageData);
                                            setState((byte) 3);
                                            break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    case 54:
                                        // On screen 19 the sound and vibration entries step first
                                        // and then apply, with the same cues as the step keys.
                                        currentMenu.stepPair();
                                        keyHeld = (currentMenu.packed[currentMenu.cursor] & 255) != 1;
                                        Sound.setEnabled(keyHeld);
                                        if (screenState != (byte) 22) {
                                            Sound.setVolume(0);
                                            Sound.play(60);
                                            break;
                                        }
                                        Sound.setVolume(1);
                                        Sound.play(62);
                                        break;
                                    case 55:
                                        currentMenu.stepPair();
                                        visible = (currentMenu.packed[currentMenu.cursor] & 255) != 1;
                                        if (visible) {
                                            Sound.vibrate(200);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 20:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        // Settings are saved before SDKMIDlet.c() is called.
                                        saveSettings();
                                        SDKMIDlet.c();
                                        break;
                                    case 6:
                                        setState((byte) 6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 22: {
                                // stepPair runs for whichever entry is selected, ids 64 to 66
                                // included, before the id is checked.
                                currentMenu.stepPair();
                                int value = currentMenu.packed[currentMenu.cursor] & 255;
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 54:
                                        keyHeld = value != 1;
                                        Sound.setEnabled(keyHeld);
                                        Sound.setVolume(1);
                                        Sound.play(62);
                                        break;
                                    case 55:
                                        visible = value != 1;
                                        if (visible) {
                                            Sound.vibrate(200);
                                        }
                                        break;
                                    case 64:
                                        setState((byte) 21);
                                        break;
                                    case 65:
                                        setState((byte) 23);
                                        break;
                                    case 66:
                                        // The level is stored in the track that paused selects,
                                        // and settings are saved before screen 24 opens.
                                        if (paused) {
                                            leftHeld = currentLevel;
                                        } else {
                                            frameCounter2 = currentLevel;
                                        }
                                        saveSettings();
                                        setState((byte) 24);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 23:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        // Leaving play clears lapCount, releases resources and
                                        // resets phase before screen 9.
                                        lapCount = (byte) 0;
                                        releaseResources();
                                        phase = (byte) 0;
                                        setState((byte) 9);
                                        break;
                                    case 6:
                                        setState((byte) 22);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 24:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        // Returning to the main menu releases and reinitialises
                                        // everything before screen 6.
                                        releaseResources();
                                        initialize();
                                        setState((byte) 6);
                                        Sound.setVolume(0);
                                        Sound.play(60);
                                        break;
                                    case 6:
                                        setState((byte) 22);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 26:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        currentLevel = (byte) 0;
                                        paused = false;
                                        showStartDialog();
                                        break;
                                    case 6:
                                        setState((byte) 6);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 28:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 36:
                                        currentMenu.stepPair();
                                        // Casting the packed int to byte keeps bits 0 to 7, the
                                        // same value the other screens get by masking with 255.
                                        ammoCount = (byte) currentMenu.packed[currentMenu.cursor];
                                        break;
                                    case 40:
                                        phase = (byte) 0;
                                        setState((byte) 9);
                                        break;
                                    case 41:
                                        currentMenu.stepPair();
                                        optionB = (byte) currentMenu.packed[currentMenu.cursor];
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 29:
                                // Every confirm here sets paused, so both choices work on the
                                // slot-3 track.
                                paused = true;
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 30:
                                        // Continue takes the level from leftHeld and loads
                                        // settings before screen 9.
                                        currentLevel = leftHeld;
                                        phase = (byte) 0;
                                        loadSettings();
                                        setState((byte) 9);
                                        break;
                                    case 31:
                                        currentLevel = (byte) 0;
                                        deleteRecord(3);
                                        setState((byte) 28);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 32:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        setState((byte) 19);
                                        currentMenu = attackSeq;
                                        // Both save slots are deleted. hideSecond runs only if
                                        // slot 2 then reads as empty.
                                        deleteRecord(2);
                                        deleteRecord(3);
                                        if (hud.isEmpty(2)) {
                                            jumpSeq.hideSecond();
                                        }
                                        break;
                                    case 6:
                                        setState((byte) 19);
                                        currentMenu = attackSeq;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 33:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        // A confirmed overwrite does the same new-game reset as id
                                        // 18 on an empty slot.
                                        currentLevel = (byte) 0;
                                        paused = false;
                                        deleteRecord(2);
                                        coins = 0;
                                        showStartDialog();
                                        break;
                                    case 6:
                                        setState((byte) 6);
                                        currentMenu = null;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (keyMask == 64) {
                        switch (screenState) {
                            case 3:
                                // Back on screen 3 works only when it was entered from screen 19;
                                // reloadImages then gets -1 instead of a cursor.
                                if (gameMode == (byte) 19) {
                                    reloadImages(-1);
                                    setState((byte) 19);
                                }
                                break;
                            case 10:
                            case 19:
                            case 25:
                            case 28:
                            case 29:
                                // These screens return to menu 6 and save settings on back.
                                setState((byte) 6);
                                saveSettings();
                                break;
                            case 11:
                                setState((byte) 10);
                                break;
                            case 22:
                                setState((byte) 21);
                                break;
                            case 23:
                                setState((byte) 22);
                                break;
                            case 32:
                                setState((byte) 19);
                                currentMenu = attackSeq;
                                break;
                            default:
                                break;
                        }
                    }
                    // Runs after every key on these screens, replacing any menu assigned just
                    // above. Menu keys do nothing until currentMenu is set again.
                    currentMenu = null;
                }
                break;
            case 11:
                // The scroll screens return straight away. 4112 also scrolls forward. Back on
                // screen 11 drops the dialog and menu and returns to screen 10.
                if (dialog != null) {
                    if ((keyMask & 513) != 0) {
                        dialog.scrollBack();
                        return;
                    } else if ((keyMask & 32770) != 0) {
                        dialog.scrollForward();
                        return;
                    } else if ((keyMask & 4112) != 0) {
                        dialog.scrollForward();
                        return;
                    } else if (keyMask == 64) {
                        dialog = null;
                        currentMenu = null;
                        setState((byte) 10);
                        return;
                    }
                }
                break;
            case 17:
                if (dialog != null) {
                    if ((keyMask & 513) != 0) {
                        dialog.scrollBack();
                        return;
                    } else if ((keyMask & 32770) != 0) {
                        dialog.scrollForward();
                        return;
                    } else if ((keyMask & 4112) != 0) {
                        dialog.scrollForward();
                        return;
                    } else if (keyMask == 64) {
                        // Back on screen 17 goes to menu 6 but keeps the dialog reference.
                        setState((byte) 6);
                        return;
                    }
                }
                break;
            case 18:
                // Screen 18 matches exact codes only, so a combined mask does nothing. Each pair
                // gives one flag: 4 or 2048 adds 32, and 16 or 4096 adds 4.
                switch (keyMask) {
                    case 1:
                    case 512:
                        this.renderer.addFlags(8);
                        return;
                    case 2:
                    case 32768:
                        this.renderer.addFlags(16);
                        return;
                    case 4:
                    case 2048:
                        this.renderer.addFlags(32);
                        return;
                    case 8:
                    case 8192:
                        this.renderer.addFlags(64);
                        return;
                    case 16:
                    case 4096:
                        this.renderer.addFlags(4);
                        return;
                    case 32:
                        this.renderer.addFlags(1);
                        return;
                    case 64:
                        this.renderer.addFlags(2);
                        return;
                    default:
                        return;
                }
            case 21:
                if (mode == (byte) 2) {
                    // 130831 covers bits 0 to 3 and 8 to 16, so 16, 32, 64 and 128 never reach
                    // keyBuffer.
                    if ((keyMask & 130831) != 0) {
                        keyBuffer |= keyMask;
                    }
                    if (keyMask == 64) {
                        keyBuffer = 0;
                        setState((byte) 22);
                        Sound.stopIfPlaying();
                        return;
                    }
                    // Key 32 is ignored while bossAlive is true and falls through to the later
                    // checks.
                    if (keyMask == 32 && !bossAlive) {
                        clickCount = (byte) (clickCount + 1);
                        if (clickCount == (byte) 1) {
                            clockTicks = time;
                        }
                        // A second press within a second recentres on the active squad
                        if (clickCount == (byte) 2 && time - clockTicks < 1000L && spriteSheets[activeVehicle].visible) {
                            setViewTarget(spriteSheets[activeVehicle].centerX, spriteSheets[activeVehicle].centerY, true);
                            clickCount = (byte) 0;
                            return;
                        }
                        // Switches to the first other visible squad. With press one at t=0 (count
                        // 1, switch) and press two at t=600, the view recentres on the new squad.
                        // If press two comes at t=1500, it switches again and the count resets.
                        for (byte next = (byte) 0; next < unitCounts[0]; next = (byte) (next + 1)) {
                            if (next != activeVehicle && spriteSheets[next].visible) {
                                activeVehicle = next;
                                break;
                            }
                        }
                        if (clickCount == (byte) 2) {
                            clickCount = (byte) 0;
                            return;
                        }
                        break;
                    }
                    if ((keyMask & 128) != 0) {
                        // Arming needs room: capacity minus difficulty minus 4 must reach load.
                        // Capacity 20, difficulty 4 and load 12 give 12 ≥ 12. Register 13 must
                        // also be positive. Pressing again, or failing any check, disarms.
                        if (!bossActive && !paused2 && Building.capacity - difficulty - 4 >= Building.load && GameVars.registers[13] > 0) {
                            paused2 = true;
                            return;
                        }
                        paused2 = false;
                        return;
                    }
                    // When not armed, confirm syncs the unit position. When armed, it starts the
                    // effect at the current view.
                    if ((keyMask & 4112) != 0 && !bossAlive) {
                        if (!paused2) {
                            syncUnitPosition();
                            return;
                        }
                        int viewX = scrollX;
                        int viewY = scrollY;
                        if (!bossActive) {
                            this.effectTimer = (short) 5000;
                            this.effectDelay = (short) 0;
                            this.bossActive = true;
                            this.centerX = (short) viewX;
                            this.centerY = (short) viewY;
                        }
                        // Every armed confirm adds 4 to difficulty and uses up the arming, so
                        // confirm must be armed again each time.
                        difficulty = (byte) (difficulty + 4);
                        paused2 = false;
                        return;
                    }
                    break;
                }
                if (mode == (byte) 1) {
                    if (cursorMode == (byte) 0) {
                        if ((keyMask & 2052) != 0) {
                            // The four key pairs move the cursor in directions 3, 2, 1 and 0.
                            moveCursor(3);
                            return;
                        }
                        if ((keyMask & 8200) != 0) {
                            moveCursor(2);
                            return;
                        }
                        if ((keyMask & 32770) != 0) {
                            moveCursor(1);
                            return;
                        }
                        if ((keyMask & 513) != 0) {
                            moveCursor(0);
                            return;
                        }
                        if ((keyMask & 4112) != 0) {
                            int pos = (cursorRow << 2) + cursorCol;
                            new StringBuffer().append("higcell: ").append(bulletSpeed).toString();
                            new StringBuffer().append("pos: ").append(pos).toString();
                            // With highlightRow above 6 and a target type set, confirming on a
                            // cell of another type shows message bulletDamage instead of opening
                            // the commands.
                            if (highlightRow > (byte) 6 && bulletSpeed != (short) -1 && bulletSpeed != cells[pos].type) {
                                handleCommand(new short[]{bulletDamage});
                                return;
                            }
                            loadCommands();
                            return;
                        }
                        // Sends 10002 with 1 when register 17 is nonzero and capacity is at least
                        // load, and with 0 otherwise.
                        if ((keyMask & 32) != 0 && abort) {
                            if (cursorMode == (byte) 0) {
                                if (GameVars.registers[17] != 0 && Building.capacity >= Building.load) {
                                    handleCommand(new short[]{(short) 10002, (short) 1});
                                    return;
                                }
                                handleCommand(new short[]{(short) 10002, (short) 0});
                                return;
                            }
                            loadCommands();
                            return;
                        }
                        if (keyMask == 64) {
                            setState((byte) 22);
                            return;
                        }
                        break;
                    }
                    if (cursorMode == (byte) 1) {
                        // Back zeroes cursorMode, then, with no return, reaches the last back
                        // check of this branch, which leaves cursorMode at pendingFlag.
                        if ((keyMask & 64) != 0 && cursorMode == (byte) 1) {
                            cursorMode = (byte) 0;
                        }
                        if ((keyMask & 8200) != 0) {
                            // Wraps forward: with 5 commands, index 4 becomes 0.
                            commandIndex = (byte) (commandIndex == commandList.length - 1 ? 0 : commandIndex + 1);
                            return;
                        }
                        if ((keyMask & 2052) != 0) {
                            // Wraps backward: index 0 becomes the last command.
                            commandIndex = (byte) (commandIndex == (byte) 0 ? commandList.length - 1 : commandIndex - 1);
                            return;
                        }
                        if ((keyMask & 4144) != 0) {
                            int pos = (cursorRow << 2) + cursorCol;
                            // Checks run in order and the first failure shows its message and
                            // stops. An unaffordable buildable command shows 102.
                            if (canBuild(commandList[commandIndex]) && getCost(commandList[commandIndex]) > coins) {
                                handleCommand(new short[]{(short) 102});
                                return;
                            }
                            // An occupied cell in state 2 refuses every buildable command except
                            // 11, 12 and 13, showing 103.
                            if (cells[pos].type >= (short) 0 && cells[pos].state == (byte) 2 && canBuild(commandList[commandIndex]) && commandList[commandIndex] != (byte) 11 && commandList[commandIndex] != (byte) 12
                                    && commandList[commandIndex] != (byte) 13) {
                                handleCommand(new short[]{(short) 103});
                                return;
                            }
                            // Commands 0 to 6 need an empty cell (type -1). On an occupied cell,
                            // nothing happens.
                            if (commandList[commandIndex] <= (byte) 6) {
                                if (canBuild(commandList[commandIndex]) && cells[pos].type == (short) -1) {
                                    // Another highlighted command shows message bossHealth
                                    // instead; command 1 is exempt.
                                    if (highlightRow > (byte) 0 && commandList[commandIndex] != highlightRow && commandList[commandIndex] != (byte) 1 && bossHealth != (short) -1) {
                                        handleCommand(new short[]{bossHealth});
                                        return;
                                    }
                                    // The command's bit must be set in frameCounter. With
                                    // frameCounter 1, command 3 tests 1 & 8 = 0 and shows 10003
                                    // with 3.
                                    if ((frameCounter & (1 << commandList[commandIndex])) == 0) {
                                        handleCommand(new short[]{(short) 10003, (short) commandList[commandIndex]});
                                        return;
                                    }
                                    placeUnit();
                                    return;
                                }
                            } else if (commandList[commandIndex] <= (byte) 10) {
                                new StringBuffer().append("unit id: ").append(animPhase).toString();
                                new StringBuffer().append("last ").append(pendingFlag).toString();
                                // Commands 7 to 10 need pendingFlag 0 and do not look at the cell.
                                if (pendingFlag == (byte) 0 && canBuild(commandList[commandIndex])) {
                                    if (highlightRow > (byte) 0 && commandList[commandIndex] != highlightRow && bossHealth != (short) -1) {
                                        handleCommand(new short[]{bossHealth});
                                        return;
                                    }
                                    if ((frameCounter & (1 << commandList[commandIndex])) == 0) {
                                        handleCommand(new short[]{(short) 10004, (short) commandList[commandIndex]});
                                        return;
                                    }
                                    selectUnit();
                                    return;
                                }
                            } else {
                                switch (commandList[commandIndex]) {
                                    case (byte) 11:
                                        if (canBuild(commandList[commandIndex])) {
                                            // Command 11 charges nothing here; it only opens page
                                            // 101.
                                            showPage(101, (byte) 3);
                                            return;
                                        }
                                        break;
                                    case (byte) 12:
                                        if (canBuild(commandList[commandIndex])) {
                                            if (highlightRow > (byte) 0 && commandList[commandIndex] != highlightRow && bossHealth != (short) -1) {
                                                handleCommand(new short[]{bossHealth});
                                                return;
                                            }
                                            cursorMode = pendingFlag;
                                            // Command 12 is paid for with getCost(12) and repairs
                                            // the cell at once.
                                            coins -= getCost(12);
                                            cells[pos].repair();
                                            return;
                                        }
                                        break;
                                    case (byte) 13:
                                        if (canBuild(commandList[commandIndex])) {
                                            short[] ss = new short[1];
                                            short messageId;
                                            // Command 13 shows message 76 plus the cell type for
                                            // types 0 to 6 (type 3 gives 79), and 89 for any other
                                            // type, -1 included. Coins stay the same.
                                            switch (cells[(cursorRow << 2) + cursorCol].type) {
                                                case 0:
                                                    messageId = (short) 76;
                                                    break;
                                                case 1:
                                                    messageId = (short) 77;
                                                    break;
                                                case 2:
                                                    messageId = (short) 78;
                                                    break;
                                                case 3:
                                                    messageId = (short) 79;
                                                    break;
                                                case 4:
                                                    messageId = (short) 80;
                                                    break;
                                                case 5:
                                                    messageId = (short) 81;
                                                    break;
                                                case 6:
                                                    messageId = (short) 82;
                                                    break;
                                                default:
                                                    messageId = (short) 89;
                                                    break;
                                            }
                                            ss[0] = messageId;
                                            handleCommand(ss);
                                            cursorMode = pendingFlag;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // A confirm always ends handling here, even when none of the branches
                            // above applied.
                            return;
                        }
                        if ((keyMask & 64) != 0) {
                            cursorMode = pendingFlag;
                            return;
                        }
                        break;
                    }
                    if (cursorMode == (byte) 2) {
                        if ((keyMask & 4144) != 0) {
                            // An occupied slot opens page 104 instead of adding a unit.
                            if (spriteSheets[activeVehicle].occupied[hoverIndex]) {
                                showPage(104, (byte) 1);
                                return;
                            }
                            // A unit of type animPhase joins the active squad and is charged. The
                            // player then returns to the grid with the view on the cursor.
                            spriteSheets[activeVehicle].addUnit(new Unit(spriteSheets[activeVehicle], animPhase));
                            coins -= getCost(animPhase);
                            cursorMode = (byte) 0;
                            centerOnCursor();
                            Sound.setVolume(1);
                            Sound.play(62);
                            return;
                        }
                        if ((keyMask & 64) != 0) {
                            cursorMode = (byte) 0;
                            centerOnCursor();
                            return;
                        }
                        // Keys other than the horizontal pairs cycle hoverIndex over five slots
                        // and move the view to the squad centre plus that slot's offset. The
                        // horizontal pairs switch squads.
                        if ((keyMask & 2052) == 0 && (keyMask & 8200) == 0) {
                            if ((keyMask & 513) != 0) {
                                hoverIndex = (byte) (hoverIndex == (byte) 0 ? 4 : hoverIndex - 1);
                                setViewTarget((short) (spriteSheets[activeVehicle].centerX + Squad.offsets[hoverIndex][0]), (short) (spriteSheets[activeVehicle].centerY + Squad.offsets[hoverIndex][1]), true);
                                return;
                            }
                            if ((keyMask & 32770) != 0) {
                                hoverIndex = (byte) (hoverIndex == 4 ? 0 : hoverIndex + 1);
                                setViewTarget((short) (spriteSheets[activeVehicle].centerX + Squad.offsets[hoverIndex][0]), (short) (spriteSheets[activeVehicle].centerY + Squad.offsets[hoverIndex][1]), true);
                                return;
                            }
                            break;
                        }
                        // If no other squad is visible, nothing changes.
                        for (byte next = (byte) 0; next < unitCounts[0]; next = (byte) (next + 1)) {
                            if (next != activeVehicle && spriteSheets[next].visible) {
                                activeVehicle = next;
                                setViewTarget(spriteSheets[activeVehicle].centerX, spriteSheets[activeVehicle].centerY, true);
                                return;
                            }
                        }
                    }
                    break;
                }
                if (mode == (byte) 3) {
                    if (dialog != null) {
                        if ((keyMask & 513) != 0) {
                            dialog.scrollBack();
                            return;
                        }
                        // 36882 is 2|16|4096|32768, so those keys all page forward.
                        if ((keyMask & 36882) != 0) {
                            dialog.scrollForward();
                            return;
                        }
                        // Key 32 pages forward until the text ends, then closes the dialog.
                        if ((keyMask & 32) != 0) {
                            if (dialog.canScrollForward()) {
                                dialog.scrollForward();
                                return;
                            }
                            // When gameMode is 6, the end of the text returns to the main menu
                            // instead of play.
                            if (gameMode == (byte) 6) {
                                releaseResources();
                                initialize();
                                setState((byte) 6);
                                Sound.setVolume(0);
                                Sound.play(60);
                                return;
                            }
                            firstFrame = true;
                            setMode(defaultMode);
                            dialog = null;
                            return;
                        }
                    }
                    break;
                }
                if (mode == (byte) 4) {
                    // Only the 513 and 32770 pairs scroll in this dialog.
                    if ((keyMask & 513) != 0) {
                        dialog.scrollBack();
                        return;
                    }
                    if ((keyMask & 32770) != 0) {
                        dialog.scrollForward();
                        return;
                    }
                    if ((keyMask & 64) != 0) {
                        // Back with lastKey 4 returns to the main menu. Any other value restores
                        // mode by plain assignment and drops the dialog without taking the action.
                        firstFrame = true;
                        switch (lastKey) {
                            case (byte) 4:
                                releaseResources();
                                initialize();
                                setState((byte) 6);
                                Sound.setVolume(0);
                                Sound.play(60);
                                return;
                            default:
                                mode = defaultMode;
                                dialog = null;
                                return;
                        }
                    }
                    if ((keyMask & 32) != 0) {
                        firstFrame = true;
                        switch (lastKey) {
                            // Setting bulletSpeed and highlightRow to -1 turns off both grid
                            // gating checks. Squad mode then starts with registers 3 and 18 set
                            // and resetSpawn(107).
                            case (byte) 0:
                                bulletSpeed = (short) -1;
                                highlightRow = (byte) -1;
                                setMode((byte) 2);
                                GameVars.registers[3] = 1;
                                GameVars.registers[18] = 1;
                                resetSpawn(107);
                                return;
                            case (byte) 1:
                                // The unit at hoverIndex is replaced and the new one charged, then
                                // the view returns to the grid cursor.
                                spriteSheets[activeVehicle].replaceUnit(new Unit(spriteSheets[activeVehicle], animPhase), hoverIndex);
                                coins -= getCost(animPhase);
                                mode = defaultMode;
                                cursorMode = (byte) 0;
                                centerOnCursor();
                                Sound.setVolume(1);
                                Sound.play(62);
                                return;
                            case (byte) 2:
                                // The squad unit at slot commandIndex is removed and pendingFlag
                                // cleared.
                                spriteSheets[activeVehicle].removeAt(commandIndex);
                                pendingFlag = (byte) 0;
                                cursorMode = (byte) 0;
                                centerOnCursor();
                                setMode(defaultMode);
                                return;
                            case (byte) 3:
                                // canBuild is checked again before charging. The cell builds, is
                                // replaced by Building.placeholderC, and the tower states are
                                // recomputed.
                                if (canBuild(commandList[commandIndex])) {
                                    coins -= getCost(commandList[commandIndex]);
                                    int pos = (cursorRow << 2) + cursorCol;
                                    cells[pos].build(pos);
                                    cells[pos] = Building.placeholderC;
                                    Building.updateTowerStates();
                                    cursorMode = pendingFlag;
                                }
                                setMode(defaultMode);
                                return;
                            case (byte) 4:
                                releaseResources();
                                phase = (byte) 0;
                                // Leaves play for screen 9; the return below then ends handling.
                                setState((byte) 9);
                                break;
                            case (byte) 5:
                                cursorMode = pendingFlag;
                                setMode(defaultMode);
                                return;
                            case (byte) 6:
                                placeUnit();
                                cursorMode = (byte) 0;
                                setMode(defaultMode);
                                return;
                            case (byte) 7:
                                selectUnit();
                                // Unlike most cases, this sets mode by plain assignment rather
                                // than through setMode.
                                mode = defaultMode;
                                return;
                            default:
                                break;
                        }
                        // Any other lastKey leaves the dialog open.
                        return;
                    }
                }
                break;
            case 25:
                // Screen 25 scrolls its dialog, and back returns to menu 6 and unloads block 4.
                if (dialog != null) {
                    if ((keyMask & 513) != 0) {
                        dialog.scrollBack();
                    } else if ((keyMask & 36882) != 0) {
                        dialog.scrollForward();
                    } else if (keyMask == 64) {
                        initialize();
                        setState((byte) 6);
                        Resources.unloadBlock(4);
                    }
                }
                // This check sits outside the dialog check, and that check does not return, so a
                // 16 or 4096 press both scrolls and starts: block 4 unloaded, screen 9, phase 0,
                // then System.gc().
                if ((keyMask & 4144) != 0) {
                    Resources.unloadBlock(4);
                    setState((byte) 9);
                    phase = (byte) 0;
                    System.gc();
                    return;
                }
                break;
            case 30:
                if ((keyMask & 4144) != 0) {
                    // The limit is 10 on the paused track and 4 otherwise. Level 3 without paused
                    // goes on; level 4 leads to the end screen.
                    if (currentLevel < (paused ? (byte) 10 : (byte) 4)) {
                        if (paused) {
                            phase = (byte) 0;
                            setState((byte) 9);
                        } else {
                            showStartDialog();
                        }
                    } else {
                        // The end screen builds text 43 with SDKMIDlet.a("MIDlet-Version")
                        // substituted. It is 124 wide and 158 minus two line heights tall, so a
                        // line height of 12 gives 134.
                        initialize();
                        setState((byte) 31);
                        EncodedText text = Resources.getGlyph(43, activeDialog);
                        EncodedText versionText = text.substitute(SDKMIDlet.a("MIDlet-Version"));
                        dialog = new ScrollList(-1, bannerImage, versionText, cachedImageData, 124, 158 - 2 * Resources.getLineHeight());
                    }
                    // Block 6 is unloaded on both paths.
                    Resources.unloadBlock(6);
                    return;
                }
                if (keyMask == 64) {
                    // Back below the limit returns to the menu with sound 60. At the limit it
                    // opens the same end screen.
                    if (currentLevel < (paused ? (byte) 10 : (byte) 4)) {
                        initialize();
                        setState((byte) 6);
                        Sound.setVolume(0);
                        Sound.play(60);
                    } else {
                        initialize();
                        setState((byte) 31);
                        EncodedText text = Resources.getGlyph(43, activeDialog);
                        EncodedText versionText = text.substitute(SDKMIDlet.a("MIDlet-Version"));
                        dialog = new ScrollList(-1, bannerImage, versionText, cachedImageData, 124, 158 - 2 * Resources.getLineHeight());
                    }
                    Resources.unloadBlock(6);
                    return;
                }
                break;
            case 31:
                // Key 32 goes to the menu without returning. None of the scroll masks below
                // contains 32, so nothing else happens.
                if (keyMask == 32) {
                    setState((byte) 6);
                    Sound.setVolume(0);
                    Sound.play(60);
                }
                if (dialog != null) {
                    if ((keyMask & 513) != 0) {
                        dialog.scrollBack();
                        return;
                    } else if ((keyMask & 32770) != 0) {
                        dialog.scrollForward();
                        return;
                    } else if ((keyMask & 4112) != 0) {
                        dialog.scrollForward();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }
}
