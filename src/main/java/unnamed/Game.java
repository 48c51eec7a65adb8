/*
 * Keeps the game's shared state in static fields: screen and mode bytes, economy and damage
 * tables, map, path and effect buffers, and cached font objects. reloadFonts optionally switches
 * the resource variant and locale, loads blocks 2, 3 and 1, then pushes textFont and
 * fontData through Bootstrap and stores the result back into the three font fields.
 * applyKeyMask clears released keys from the held-key bits, then resets the click count on one
 * screen and mode unless the mask is exactly 0x20.
 */

package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    private byte[] splashImageIds = new byte[]{3, 4};

    private static byte pausedSound = -1;
    private static byte loadStep = 0;
    private static byte screenState = 1;
    private static byte previousState = 1;
    private static byte dialogAction = -1;
    private static byte cursorMode = 0;
    private static byte savedCursorMode = 0;

    static byte mode = 1;
    private static byte previousMode = 1;
    public static Squad[] squads;
    public static byte activeSquad = 0;
    public static byte playerSquadsLeft = 0;
    public static int builtTypes = 1;
    public static int knownCommands = 1;
    private static int lockedCommands = 0;
    private static int unlockedCommands = 0;

    private byte localeCount;
    private static EncodedText scratchText;
    private static SpriteSheet[] unitSprites;

    private boolean strikeArmed = false;
    static boolean skirmish = false;
    private static SaveStore saveStore;
    private static boolean soundOn;
    public static boolean vibrationOn = true;
    private static boolean repaintNeeded = true;
    private int keyBuffer;

    /**
     * The field has the ShopMenu type but always holds a BackgroundPanel, created once per Game
     * instance.
     */
    private final ShopMenu renderer = new BackgroundPanel();
    private byte clickCount;

    private long firstClickTime;

    private static int[][] keySequences;
    /**
     * keySequences is assigned inside this initializer, so sequenceSteps always gets one slot per row
     * of keySequences: four rows give a four-entry array.
     */
    private static byte[] sequenceSteps = new byte[(keySequences = new int[][]{{16384, 256, 16384, 65536},
            {1024, 256, 1024, 65536}, {65536, 1024, 65536, 256}, {256, 1024, 256, 16384}}).length];

    private static ScrollList scrollText;
    private byte helpTopic;

    private static short[] atlasScanLength = new short[]{0};
    private static short[] fontAtlas;

    private static Object textFont;
    private static Object hudFont;
    private static Object titleFont;

    private static byte[] languageFontData;
    private static byte[] fontData;

    private static CircularList currentMenu;
    private CircularList soundMenu;
    private CircularList languageMenu;
    private CircularList mainMenu;
    private CircularList helpMenu;
    private CircularList optionsMenu;
    private CircularList pauseMenu;
    private CircularList restartMenu;
    private CircularList newGameMenu;
    private CircularList quitMenu;
    private CircularList exitMenu;
    private CircularList skirmishMenu;
    private CircularList skirmishSetupMenu;
    private CircularList resetMenu;

    private static EncodedText statusText = null;
    private static byte currentLevel = 0;
    private static byte campaignLevel = 0;
    private static byte savedLocale = -1;
    private byte levelTextBlock = -1;

    private static boolean introShown = false;
    private long lastUpdateTime;

    private static int cursorFrame = 0;
    private long lastFrameTime = 0;
    private static int flashColor;
    private static int flashCounter;

    static byte strikePowerDrain = 0;
    private static short drainTimer = 0;
    private byte hoverIndex = 0;

    private EncodedText emptyCellHint = null;
    private short[] emptyCellHintLines = null;

    private static byte selectedUnitType;
    /**
     * Coins start at 10000 for every run, since the value is set only in this static initializer.
     */
    public static int coins = 10000;

    private static byte[] commandList;
    private static byte commandIndex = 0;

    public static Building[] cells;
    public static short cursorCol = 0;
    public static short cursorRow = 0;
    public static short originX;
    public static short originY;
    static final int SPRITESIZE = 20;

    private boolean strikeActive = false;
    private short strikeTimer = 0;
    private short blastDelay = 0;
    private short strikeX = 0;
    private short strikeY = 0;
    private short arcStart = 0;
    private short arcSweep = 0;
    private int animFrame = 0;
    private short topLeftX = 0;
    private short topLeftY = 0;
    private short topRightX = 0;
    private short topRightY = 0;
    private short bottomRightX = 0;
    private short bottomRightY = 0;

    private short bottomLeftX = 0;
    private short bottomLeftY = 0;

    private static Squad activeMarker = null;
    private byte markerPhase = 0;
    private byte markerPeriod = 8;
    private int markerWidth = 10;
    private int markerHeight = 10;

    private static Image splashImage = null;
    private static Image languageImage = null;

    private static int splashIndex = -1;
    private static long splashTime = 0;

    private static byte rightSoftKey;
    private static byte leftSoftKey;

    /**
     * Two counters, indexed 0 and 1.
     */
    static byte[] squadCounts = new byte[2];
    private static boolean bannerActive = false;

    private static short bannerFromX;
    private static short bannerFromY;
    private static short bannerToX;
    private static short bannerToY;

    private static short bannerTimer = 0;
    private static EncodedText bannerText = null;

    private static int bannerSwaps = 0;

    static short[] unitBonuses;
    private static short[] timeBonusLimits;
    private static short[] timeBonusRewards;
    private static byte[][] waves;
    private static byte levelCount = 0;
    private static byte skirmishDifficulty = 0;
    private static byte skirmishVariant = 0;
    private static byte timeBonusCount;
    private static long skirmishStartTime = 0L;
    private static byte skirmishLevel = 0;
    private static byte waveCount = 0;
    private static byte groupSizeMin = 0;
    private static byte groupSizeMax = 0;
    private static byte nextSquadId = 50;
    static byte enemiesKilled;
    static byte unitsRecruited;
    static byte unitsLost;
    private static byte buildingsLost;
    static int points;
    private static int bonusPoints;
    private static short rank;
    private static byte highlightCommand;
    private static short highlightCommandText;
    private static long missionTime;
    private static short highlightCellType;
    private static short highlightCellText;
    /**
     * The five effect arrays are parallel, so index i in each describes the same effect slot; all
     * are sized 10, and a slot count change must resize all five together.
     */
    private static int[] effectColors = new int[10];
    private static byte[] effectActive = new byte[10];
    private static short[] effectX = new short[10];
    private static short[] effectY = new short[10];
    private static short[] effectTime = new short[10];
    private static byte costMapWidth;
    private static byte costMapHeight;
    private static int maxViewX;
    private static int maxViewY;
    private static int mapWidth;
    private static int mapHeight;
    private static int viewWidth;
    private static int viewHeight;
    public static int viewX;
    public static int viewY;
    private static int scrollSpeedX = 0;
    private static int scrollSpeedY = 0;
    private static int cursorX = 0;
    private static int cursorY = 0;
    private static int pendingScrollX = 0;
    private static int pendingScrollY = 0;
    private static boolean redrawMap = true;
    private static int camX;
    private static int camY;
    private int lastX;
    private int lastY;
    private static int bufferX;
    private static int bufferY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int rectCount;
    /**
     * Sixteen rectangle records of six shorts each, all zero at start.
     */
    private static short[][] rects = new short[16][6];
    private static int moduleCount = 0;
    private static short[] moduleX;
    private static short[] moduleY;
    private static short gridWidth;
    private static short gridHeight;
    private byte[][] tileMap;
    private byte[][] tileFlags;
    private static int hotspotCount;
    public static short[][] hotspots;
    private static byte[] safePoints;
    private static int safePointCount = 0;
    private int routeCount;
    public static byte[] routeLengths;
    public static short[][] routeX;
    public static short[][] routeY;
    private static short objectCount;
    private static short[] tilePixels;
    private static int tileScanLength;
    private static boolean tilesLoaded = false;
    private static boolean buildPhase = false;
    private static boolean scriptLoopRunning = false;
    /**
     * Sixteen entries, so any index from 0 to 15 is covered; eight slots hold -1 and the other
     * eight hold each value from 0 to 7 exactly once.
     */
    private static byte[] directionTable = new byte[]{6, -1, 5, 4, 7, -1, -1, -1, -1, -1, -1, 3, 0, 1, -1, 2};
    private byte[] defaultCommands = new byte[]{1, 2, 3, 4, 5, 6};
    private static byte[] fallbackCommands = new byte[]{11, 12, 13};
    /**
     * commandRequirements and commandTextIds both have 14 entries, while costTable has 17, so a shared index
     * is only in range for all three below 14.
     */
    private static int[] commandRequirements = new int[]{0, 1, 2, 4, 4, 16, 32, 4, 20, 32, 32, 0, 0, 0};
    private static int[] costTable = new int[]{1000, 300, 400, 500, 500, 600, 1000, 100, 300, 250, 2000, 0, 0, 0, 2500, 2500, 2500};
    private static int[] commandTextIds = new int[]{69, 70, 71, 72, 73, 74, 75, 92, 93, 94, 95, 87, 88, 89};
    private static byte[] ammoTable = new byte[]{4, 0, 0, 0, 0};
    private static byte[] levelTileSets = new byte[]{0, 0, 0, 0};

    /**
     * Row 0 is all zeros, so the first configuration adds nothing to any of its four values.
     */
    static final int[][] levelConfigs = new int[][]{
            {0, 0, 0, 0},
            {20, 20, 30, -5},
            {50, 50, 60, -10}
    };

    /**
     * Ascending thresholds, one per row of levelConfigs; adding a threshold needs a matching
     * config row.
     */
    static final int[] levelThresholds = new int[]{0, 5, 25};

    /**
     * Rebuilds the font data from resource blocks and writes the same result object into
     * titleFont, textFont and hudFont.
     */
    private static void reloadFonts(int index) {
        // An index of -1 skips the variant and locale change, so the blocks reload under the
        // current settings.
        if (index != -1) {
            PackedResourceStream.setVariant(index);
            Bootstrap.setLocale(index);
        }
        // Blocks load in the order 2, 3, 1, and all three finish before the cached data is handed
        // back to Bootstrap.
        Bootstrap.openBlock(2);
        Bootstrap.openBlock(3);
        Bootstrap.openBlock(1);
        // The previous textFont goes in first, so the reload starts from the last result
        // rather than from nothing.
        Bootstrap.setData(textFont);
        Bootstrap.loadBytes(fontData);
        // After this chained assignment, titleFont and textFont refer to the same object
        // from getData.
        titleFont = textFont = Bootstrap.getData();
        hudFont = textFont;
    }

    /**
     * Handles a key release given as a bit mask: it updates keyBuffer and may reset clickCount,
     * depending on screenState and mode.
     */
    public final void applyKeyMask(int mask) {
        // clear the released keys from the held-key bits
        if ((mask & 0x1ff0f) != 0) {
            // Only bits set in mask are cleared. For example, mask 0x21 shares bit 0 with 0x1ff0f,
            // so both bit 0 and bit 5 are cleared. Mask 0x20 alone shares no bit with 0x1ff0f and
            // leaves keyBuffer unchanged.
            keyBuffer &= ~mask;
        }
        // Only screen state 0x15 has release handling; every other state leaves the method after
        // the key bits are updated.
        switch (screenState) {
            case 0x15:
                switch (mode) {
                    case 2:
                        // Releasing a mask of exactly 0x20 keeps the click count; any other mask,
                        // including one that contains 0x20 with other bits, resets it to zero.
                        if (mask != 0x20) {
                            clickCount = 0;
                        }
                        return;

                    default:
                        return;
                }

            default:
                break;
        }
    }
    /*
 * Turns one key event at a time into game actions. Every event first advances four hidden key
 * sequences held in keySequences and sequenceSteps, then dispatches on the static screenState. Menu
 * screens move through, step and confirm entries of the shared CircularList in currentMenu and
 * pick the next screen through setState. In play (screen 21), mode and cursorMode choose between
 * squad control, building on a four-column cell grid, and dialogs whose dialogAction decides what a
 * confirm commits. Nearly all state is static and shared with the rest of the game, including
 * coins, cells, squads, ScriptVm.registers and the Building counters.
 */

    /**
     * Handles one key mask plus its event time in milliseconds. Most branches test bits with &,
     * but the back key (64) and a few others need exact equality, so a mask with extra bits set
     * skips them.
     */
    public final void handleKeys(int keyMask, long time) {
        // Each row advances on its own, so one event can move several rows. A miss resets the row
        // to step 0 without testing the key again. Row 0 expects 16384, 256, 16384, 65536;
        // pressing 16384 twice leaves it at 0, because the second press is tested against 256.
        for (int slot = 0; slot < keySequences.length; slot++) {
            if ((keySequences[slot][sequenceSteps[slot]] & keyMask) != 0) {
                sequenceSteps[slot] = (byte) (sequenceSteps[slot] + 1);
                // After the fourth match the row's action runs and the row restarts at step 0.
                if (sequenceSteps[slot] == keySequences[slot].length) {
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
                                if (!skirmish) {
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
                                            // On a match, cells are reinitialised and squads
                                            // cleared before the save. skirmish is false on this
                                            // path, so saveGame receives 2.
                                            initCells();
                                            clearSquads();
                                            saveGame(skirmish ? 3 : 2);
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
                            lockedCommands = 0;
                            break;
                        default:
                            break;
                    }
                    sequenceSteps[slot] = (byte) 0;
                }
            } else {
                sequenceSteps[slot] = (byte) 0;
            }
        }
        repaintNeeded = true;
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
                                skirmishDifficulty = (byte) value;
                                break;
                            case 41:
                                skirmishVariant = (byte) value;
                                break;
                            case 54:
                                soundOn = !soundOn;
                                SoundPlayer.setEnabled(soundOn);
                                // Outside screen 22 the cue is sound 60 at volume 0; on screen 22
                                // it is sound 62 at volume 1.
                                if (screenState != (byte) 22) {
                                    SoundPlayer.setLoopCount(0);
                                    SoundPlayer.play(60);
                                    break;
                                }
                                SoundPlayer.setLoopCount(1);
                                SoundPlayer.play(62);
                                break;
                            case 55:
                                vibrationOn = !vibrationOn;
                                if (vibrationOn) {
                                    SoundPlayer.vibrate(200);
                                }
                                break;
                            default:
                                break;
                        }
                    } else if ((keyMask & 8200) != 0) {
                        // The other direction lets stepPair change the entry, then runs the same
                        // id dispatch, so skirmishDifficulty and skirmishVariant follow the menu either way, and
                        // soundOn and vibrationOn flip.
                        currentMenu.stepPair();
                        int value = currentMenu.packed[currentMenu.cursor] & 255;
                        switch (currentMenu.ids[currentMenu.cursor]) {
                            case 36:
                                skirmishDifficulty = (byte) value;
                                break;
                            case 41:
                                skirmishVariant = (byte) value;
                                break;
                            case 54:
                                soundOn = !soundOn;
                                SoundPlayer.setEnabled(soundOn);
                                if (screenState != (byte) 22) {
                                    SoundPlayer.setLoopCount(0);
                                    SoundPlayer.play(60);
                                    break;
                                }
                                SoundPlayer.setLoopCount(1);
                                SoundPlayer.play(62);
                                break;
                            case 55:
                                vibrationOn = !vibrationOn;
                                if (vibrationOn) {
                                    SoundPlayer.vibrate(200);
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
                                reloadFonts(currentMenu.cursor);
                                emptyCellHint = null;
                                emptyCellHintLines = null;
                                // A screen 3 reached from screen 19 returns there; otherwise it
                                // goes on to screen 4.
                                if (previousState != (byte) 19) {
                                    setState((byte) 4);
                                    break;
                                }
                                setState((byte) 19);
                                break;
                            case 4:
                                // Entry 0 turns sound on and any other entry turns it off; screen
                                // 6 follows either way.
                                soundOn = currentMenu.cursor == 0;
                                SoundPlayer.setEnabled(soundOn);
                                SoundPlayer.setLoopCount(0);
                                SoundPlayer.play(60);
                                setState((byte) 6);
                                break;
                            case 6:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 18:
                                        // An existing slot-2 save sends the player to screen 33 to
                                        // confirm the overwrite. An empty slot starts at once:
                                        // level 0, slot-2 track, record 2 deleted, coins 0.
                                        if (!saveStore.isFree(2)) {
                                            setState((byte) 33);
                                            break;
                                        }
                                        currentLevel = (byte) 0;
                                        skirmish = false;
                                        deleteRecord(2);
                                        coins = 0;
                                        showLevelIntro();
                                        break;
                                    case 19:
                                        setState((byte) 10);
                                        break;
                                    case 30:
                                        skirmish = false;
                                        // Continues the slot-2 track from the level saved in
                                        // campaignLevel.
                                        currentLevel = campaignLevel;
                                        showLevelIntro();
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
                                        Bootstrap.openBlock(11);
                                        renderer.loadResources();
                                        break;
                                    case 42:
                                        setState((byte) 20);
                                        break;
                                    case 51:
                                        // skirmish true selects slot 3. An empty slot starts fresh
                                        // on screen 28 with 0 coins; a used one goes to screen 29
                                        // to continue or restart.
                                        skirmish = true;
                                        if (saveStore.isFree(3)) {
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
                                        // Ids 20 to 24 give help topic 0 to 4. Any other id leaves
                                        // helpTopic as it was, and screen 11 opens anyway.
                                        helpTopic = (byte) 0;
                                        break;
                                    case 21:
                                        helpTopic = (byte) 1;
                                        break;
                                    case 22:
                                        helpTopic = (byte) 2;
                                        break;
                                    case 23:
                                        helpTopic = (byte) 3;
                                        break;
                                    case 24:
                                        helpTopic = (byte) 4;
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
                                        currentMenu = resetMenu;
                                        break;
                                    case 53:
                                        try {
                                            // If data creation throws, the stack trace is printed
                                            // and screen 19 stays open.
                                            textFont = Bootstrap.createData(fontAtlas, languageFontData, atlasScanLength[0]);
                                            Bootstrap.setData(textFont);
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
                                        soundOn = !soundOn;
                                        SoundPlayer.setEnabled(soundOn);
                                        if (screenState != (byte) 22) {
                                            SoundPlayer.setLoopCount(0);
                                            SoundPlayer.play(60);
                                            break;
                                        }
                                        SoundPlayer.setLoopCount(1);
                                        SoundPlayer.play(62);
                                        break;
                                    case 55:
                                        currentMenu.stepPair();
                                        vibrationOn = !vibrationOn;
                                        if (vibrationOn) {
                                            SoundPlayer.vibrate(200);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 20:
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 5:
                                        // Settings are saved before SDKMIDlet.stopRunning() is called.
                                        saveSettings();
                                        SDKMIDlet.stopRunning();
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
                                        soundOn = !soundOn;
                                        SoundPlayer.setEnabled(soundOn);
                                        SoundPlayer.setLoopCount(1);
                                        SoundPlayer.play(62);
                                        break;
                                    case 55:
                                        vibrationOn = !vibrationOn;
                                        if (vibrationOn) {
                                            SoundPlayer.vibrate(200);
                                        }
                                        break;
                                    case 64:
                                        setState((byte) 21);
                                        break;
                                    case 65:
                                        setState((byte) 23);
                                        break;
                                    case 66:
                                        // The level is stored in the track that skirmish selects,
                                        // and settings are saved before screen 24 opens.
                                        if (skirmish) {
                                            skirmishLevel = currentLevel;
                                        } else {
                                            campaignLevel = currentLevel;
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
                                        // Leaving play clears playerSquadsLeft, releases resources and
                                        // resets loadStep before screen 9.
                                        playerSquadsLeft = (byte) 0;
                                        releaseResources();
                                        loadStep = (byte) 0;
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
                                        SoundPlayer.setLoopCount(0);
                                        SoundPlayer.play(60);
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
                                        skirmish = false;
                                        showLevelIntro();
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
                                        skirmishDifficulty = (byte) currentMenu.packed[currentMenu.cursor];
                                        break;
                                    case 40:
                                        loadStep = (byte) 0;
                                        setState((byte) 9);
                                        break;
                                    case 41:
                                        currentMenu.stepPair();
                                        skirmishVariant = (byte) currentMenu.packed[currentMenu.cursor];
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 29:
                                // Every confirm here sets skirmish, so both choices work on the
                                // slot-3 track.
                                skirmish = true;
                                switch (currentMenu.ids[currentMenu.cursor]) {
                                    case 30:
                                        // Continue takes the level from skirmishLevel and loads
                                        // settings before screen 9.
                                        currentLevel = skirmishLevel;
                                        loadStep = (byte) 0;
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
                                        currentMenu = optionsMenu;
                                        // Both save slots are deleted. hideSecond runs only if
                                        // slot 2 then reads as empty.
                                        deleteRecord(2);
                                        deleteRecord(3);
                                        if (saveStore.isFree(2)) {
                                            mainMenu.hideSecond();
                                        }
                                        break;
                                    case 6:
                                        setState((byte) 19);
                                        currentMenu = optionsMenu;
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
                                        skirmish = false;
                                        deleteRecord(2);
                                        coins = 0;
                                        showLevelIntro();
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
                                // reloadFonts then gets -1 instead of a cursor.
                                if (previousState == (byte) 19) {
                                    reloadFonts(-1);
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
                                currentMenu = optionsMenu;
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
                if (scrollText != null) {
                    if ((keyMask & 513) != 0) {
                        scrollText.scrollBack();
                        return;
                    } else if ((keyMask & 32770) != 0) {
                        scrollText.scrollForward();
                        return;
                    } else if ((keyMask & 4112) != 0) {
                        scrollText.scrollForward();
                        return;
                    } else if (keyMask == 64) {
                        scrollText = null;
                        currentMenu = null;
                        setState((byte) 10);
                        return;
                    }
                }
                break;
            case 17:
                if (scrollText != null) {
                    if ((keyMask & 513) != 0) {
                        scrollText.scrollBack();
                        return;
                    } else if ((keyMask & 32770) != 0) {
                        scrollText.scrollForward();
                        return;
                    } else if ((keyMask & 4112) != 0) {
                        scrollText.scrollForward();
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
                        SoundPlayer.stop();
                        return;
                    }
                    // Key 32 is ignored while bannerActive is true and falls through to the later
                    // checks.
                    if (keyMask == 32 && !bannerActive) {
                        clickCount = (byte) (clickCount + 1);
                        if (clickCount == (byte) 1) {
                            firstClickTime = time;
                        }
                        // A second press within a second recentres on the active squad
                        if (clickCount == (byte) 2 && time - firstClickTime < 1000L && squads[activeSquad].hasUnits) {
                            focusOn(squads[activeSquad].centerX, squads[activeSquad].centerY, true);
                            clickCount = (byte) 0;
                            return;
                        }
                        // Switches to the first other visible squad. With press one at t=0 (count
                        // 1, switch) and press two at t=600, the view recentres on the new squad.
                        // If press two comes at t=1500, it switches again and the count resets.
                        for (byte next = (byte) 0; next < squadCounts[0]; next = (byte) (next + 1)) {
                            if (next != activeSquad && squads[next].hasUnits) {
                                activeSquad = next;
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
                        // Arming needs room: capacity minus strikePowerDrain minus 4 must reach load.
                        // Capacity 20, strikePowerDrain 4 and load 12 give 12 ≥ 12. Register 13 must
                        // also be positive. Pressing again, or failing any check, disarms.
                        if (!strikeActive && !strikeArmed && Building.capacity - strikePowerDrain - 4 >= Building.load && ScriptVm.registers[13] > 0) {
                            strikeArmed = true;
                            return;
                        }
                        strikeArmed = false;
                        return;
                    }
                    // When not armed, confirm syncs the unit position. When armed, it starts the
                    // effect at the current view.
                    if ((keyMask & 4112) != 0 && !bannerActive) {
                        if (!strikeArmed) {
                            sendSquadToCursor();
                            return;
                        }
                        if (!strikeActive) {
                            this.strikeTimer = (short) 5000;
                            this.blastDelay = (short) 0;
                            this.strikeActive = true;
                            this.strikeX = (short) cursorX;
                            this.strikeY = (short) cursorY;
                        }
                        // Every armed confirm adds 4 to strikePowerDrain and uses up the arming, so
                        // confirm must be armed again each time.
                        strikePowerDrain = (byte) (strikePowerDrain + 4);
                        strikeArmed = false;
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
                            new StringBuffer().append("higcell: ").append(highlightCellType).toString();
                            new StringBuffer().append("pos: ").append(pos).toString();
                            // With highlightCommand above 6 and a target type set, confirming on a
                            // cell of another type shows message highlightCellText instead of opening
                            // the commands.
                            if (highlightCommand > (byte) 6 && highlightCellType != (short) -1 && highlightCellType != cells[pos].type) {
                                handleCommand(new short[]{highlightCellText});
                                return;
                            }
                            loadCommands();
                            return;
                        }
                        // Sends 10002 with 1 when register 17 is nonzero and capacity is at least
                        // load, and with 0 otherwise.
                        if ((keyMask & 32) != 0 && buildPhase) {
                            if (cursorMode == (byte) 0) {
                                if (ScriptVm.registers[17] != 0 && Building.capacity >= Building.load) {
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
                        // check of this branch, which leaves cursorMode at savedCursorMode.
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
                                    // Another highlighted command shows message highlightCommandText
                                    // instead; command 1 is exempt.
                                    if (highlightCommand > (byte) 0 && commandList[commandIndex] != highlightCommand && commandList[commandIndex] != (byte) 1 && highlightCommandText != (short) -1) {
                                        handleCommand(new short[]{highlightCommandText});
                                        return;
                                    }
                                    // The command's bit must be set in knownCommands. With
                                    // knownCommands 1, command 3 tests 1 & 8 = 0 and shows 10003
                                    // with 3.
                                    if ((knownCommands & (1 << commandList[commandIndex])) == 0) {
                                        handleCommand(new short[]{(short) 10003, (short) commandList[commandIndex]});
                                        return;
                                    }
                                    buildSelected();
                                    return;
                                }
                            } else if (commandList[commandIndex] <= (byte) 10) {
                                new StringBuffer().append("unit id: ").append(selectedUnitType).toString();
                                new StringBuffer().append("last ").append(savedCursorMode).toString();
                                // Commands 7 to 10 need savedCursorMode 0 and do not look at the cell.
                                if (savedCursorMode == (byte) 0 && canBuild(commandList[commandIndex])) {
                                    if (highlightCommand > (byte) 0 && commandList[commandIndex] != highlightCommand && highlightCommandText != (short) -1) {
                                        handleCommand(new short[]{highlightCommandText});
                                        return;
                                    }
                                    if ((knownCommands & (1 << commandList[commandIndex])) == 0) {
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
                                            if (highlightCommand > (byte) 0 && commandList[commandIndex] != highlightCommand && highlightCommandText != (short) -1) {
                                                handleCommand(new short[]{highlightCommandText});
                                                return;
                                            }
                                            cursorMode = savedCursorMode;
                                            // Command 12 is paid for with getCost(12) and repairs
                                            // the cell at once.
                                            coins -= getCost(12);
                                            cells[pos].repair();
                                            return;
                                        }
                                        break;
                                    case (byte) 13:
                                        if (canBuild(commandList[commandIndex])) {
                                            short[] command = new short[1];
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
                                            command[0] = messageId;
                                            handleCommand(command);
                                            cursorMode = savedCursorMode;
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
                            cursorMode = savedCursorMode;
                            return;
                        }
                        break;
                    }
                    if (cursorMode == (byte) 2) {
                        if ((keyMask & 4144) != 0) {
                            // An occupied slot opens page 104 instead of adding a unit.
                            if (squads[activeSquad].occupied[hoverIndex]) {
                                showPage(104, (byte) 1);
                                return;
                            }
                            // A unit of type selectedUnitType joins the active squad and is charged. The
                            // player then returns to the grid with the view on the cursor.
                            squads[activeSquad].addUnit(new Unit(squads[activeSquad], selectedUnitType));
                            coins -= getCost(selectedUnitType);
                            cursorMode = (byte) 0;
                            centerOnCursor();
                            SoundPlayer.setLoopCount(1);
                            SoundPlayer.play(62);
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
                                focusOn((short) (squads[activeSquad].centerX + Squad.offsets[hoverIndex][0]), (short) (squads[activeSquad].centerY + Squad.offsets[hoverIndex][1]), true);
                                return;
                            }
                            if ((keyMask & 32770) != 0) {
                                hoverIndex = (byte) (hoverIndex == 4 ? 0 : hoverIndex + 1);
                                focusOn((short) (squads[activeSquad].centerX + Squad.offsets[hoverIndex][0]), (short) (squads[activeSquad].centerY + Squad.offsets[hoverIndex][1]), true);
                                return;
                            }
                            break;
                        }
                        // If no other squad is visible, nothing changes.
                        for (byte next = (byte) 0; next < squadCounts[0]; next = (byte) (next + 1)) {
                            if (next != activeSquad && squads[next].hasUnits) {
                                activeSquad = next;
                                focusOn(squads[activeSquad].centerX, squads[activeSquad].centerY, true);
                                return;
                            }
                        }
                    }
                    break;
                }
                if (mode == (byte) 3) {
                    if (scrollText != null) {
                        if ((keyMask & 513) != 0) {
                            scrollText.scrollBack();
                            return;
                        }
                        // 36882 is 2|16|4096|32768, so those keys all page forward.
                        if ((keyMask & 36882) != 0) {
                            scrollText.scrollForward();
                            return;
                        }
                        // Key 32 pages forward until the text ends, then closes the dialog.
                        if ((keyMask & 32) != 0) {
                            if (scrollText.canScrollForward()) {
                                scrollText.scrollForward();
                                return;
                            }
                            // When previousState is 6, the end of the text returns to the main menu
                            // instead of play.
                            if (previousState == (byte) 6) {
                                releaseResources();
                                initialize();
                                setState((byte) 6);
                                SoundPlayer.setLoopCount(0);
                                SoundPlayer.play(60);
                                return;
                            }
                            redrawMap = true;
                            setMode(previousMode);
                            scrollText = null;
                            return;
                        }
                    }
                    break;
                }
                if (mode == (byte) 4) {
                    // Only the 513 and 32770 pairs scroll in this dialog.
                    if ((keyMask & 513) != 0) {
                        scrollText.scrollBack();
                        return;
                    }
                    if ((keyMask & 32770) != 0) {
                        scrollText.scrollForward();
                        return;
                    }
                    if ((keyMask & 64) != 0) {
                        // Back with dialogAction 4 returns to the main menu. Any other value restores
                        // mode by plain assignment and drops the dialog without taking the action.
                        redrawMap = true;
                        switch (dialogAction) {
                            case (byte) 4:
                                releaseResources();
                                initialize();
                                setState((byte) 6);
                                SoundPlayer.setLoopCount(0);
                                SoundPlayer.play(60);
                                return;
                            default:
                                mode = previousMode;
                                scrollText = null;
                                return;
                        }
                    }
                    if ((keyMask & 32) != 0) {
                        redrawMap = true;
                        switch (dialogAction) {
                            // Setting highlightCellType and highlightCommand to -1 turns off both grid
                            // gating checks. Squad mode then starts with registers 3 and 18 set
                            // and showBanner(107).
                            case (byte) 0:
                                highlightCellType = (short) -1;
                                highlightCommand = (byte) -1;
                                setMode((byte) 2);
                                ScriptVm.registers[3] = 1;
                                ScriptVm.registers[18] = 1;
                                showBanner(107);
                                return;
                            case (byte) 1:
                                // The unit at hoverIndex is replaced and the new one charged, then
                                // the view returns to the grid cursor.
                                squads[activeSquad].replaceUnit(new Unit(squads[activeSquad], selectedUnitType), hoverIndex);
                                coins -= getCost(selectedUnitType);
                                mode = previousMode;
                                cursorMode = (byte) 0;
                                centerOnCursor();
                                SoundPlayer.setLoopCount(1);
                                SoundPlayer.play(62);
                                return;
                            case (byte) 2:
                                // The squad unit at slot commandIndex is removed and savedCursorMode
                                // cleared.
                                squads[activeSquad].removeAt(commandIndex);
                                savedCursorMode = (byte) 0;
                                cursorMode = (byte) 0;
                                centerOnCursor();
                                setMode(previousMode);
                                return;
                            case (byte) 3:
                                // canBuild is checked again before charging. The building is
                                // removed, replaced by Building.placeholderC, and the tower states
                                // are recomputed.
                                if (canBuild(commandList[commandIndex])) {
                                    coins -= getCost(commandList[commandIndex]);
                                    int pos = (cursorRow << 2) + cursorCol;
                                    cells[pos].remove(pos);
                                    cells[pos] = Building.placeholderC;
                                    Building.updateTowerStates();
                                    cursorMode = savedCursorMode;
                                }
                                setMode(previousMode);
                                return;
                            case (byte) 4:
                                releaseResources();
                                loadStep = (byte) 0;
                                // Leaves play for screen 9; the return below then ends handling.
                                setState((byte) 9);
                                break;
                            case (byte) 5:
                                cursorMode = savedCursorMode;
                                setMode(previousMode);
                                return;
                            case (byte) 6:
                                buildSelected();
                                cursorMode = (byte) 0;
                                setMode(previousMode);
                                return;
                            case (byte) 7:
                                selectUnit();
                                // Unlike most cases, this sets mode by plain assignment rather
                                // than through setMode.
                                mode = previousMode;
                                return;
                            default:
                                break;
                        }
                        // Any other dialogAction leaves the dialog open.
                        return;
                    }
                }
                break;
            case 25:
                // Screen 25 scrolls its dialog, and back returns to menu 6 and unloads block 4.
                if (scrollText != null) {
                    if ((keyMask & 513) != 0) {
                        scrollText.scrollBack();
                    } else if ((keyMask & 36882) != 0) {
                        scrollText.scrollForward();
                    } else if (keyMask == 64) {
                        initialize();
                        setState((byte) 6);
                        Bootstrap.closeBlock(4);
                    }
                }
                // This check sits outside the dialog check, and that check does not return, so a
                // 16 or 4096 press both scrolls and starts: block 4 unloaded, screen 9, loadStep 0,
                // then System.gc().
                if ((keyMask & 4144) != 0) {
                    Bootstrap.closeBlock(4);
                    setState((byte) 9);
                    loadStep = (byte) 0;
                    System.gc();
                    return;
                }
                break;
            case 30:
                if ((keyMask & 4144) != 0) {
                    // The limit is 10 on the skirmish track and 4 otherwise. Level 3 without skirmish
                    // goes on; level 4 leads to the end screen.
                    if (currentLevel < (skirmish ? (byte) 10 : (byte) 4)) {
                        if (skirmish) {
                            loadStep = (byte) 0;
                            setState((byte) 9);
                        } else {
                            showLevelIntro();
                        }
                    } else {
                        // The end screen builds text 43 with SDKMIDlet.getProperty("MIDlet-Version")
                        // substituted. It is 124 wide and 158 minus two line heights tall, so a
                        // line height of 12 gives 134.
                        initialize();
                        setState((byte) 31);
                        EncodedText text = Bootstrap.getText(43, scratchText);
                        EncodedText versionText = text.formatWithText(SDKMIDlet.getProperty("MIDlet-Version"));
                        scrollText = new ScrollList(-1, titleFont, versionText, textFont, 124, 158 - 2 * Bootstrap.getFontLineHeight());
                    }
                    // Block 6 is unloaded on both paths.
                    Bootstrap.closeBlock(6);
                    return;
                }
                if (keyMask == 64) {
                    // Back below the limit returns to the menu with sound 60. At the limit it
                    // opens the same end screen.
                    if (currentLevel < (skirmish ? (byte) 10 : (byte) 4)) {
                        initialize();
                        setState((byte) 6);
                        SoundPlayer.setLoopCount(0);
                        SoundPlayer.play(60);
                    } else {
                        initialize();
                        setState((byte) 31);
                        EncodedText text = Bootstrap.getText(43, scratchText);
                        EncodedText versionText = text.formatWithText(SDKMIDlet.getProperty("MIDlet-Version"));
                        scrollText = new ScrollList(-1, titleFont, versionText, textFont, 124, 158 - 2 * Bootstrap.getFontLineHeight());
                    }
                    Bootstrap.closeBlock(6);
                    return;
                }
                break;
            case 31:
                // Key 32 goes to the menu without returning. None of the scroll masks below
                // contains 32, so nothing else happens.
                if (keyMask == 32) {
                    setState((byte) 6);
                    SoundPlayer.setLoopCount(0);
                    SoundPlayer.play(60);
                }
                if (scrollText != null) {
                    if ((keyMask & 513) != 0) {
                        scrollText.scrollBack();
                        return;
                    } else if ((keyMask & 32770) != 0) {
                        scrollText.scrollForward();
                        return;
                    } else if ((keyMask & 4112) != 0) {
                        scrollText.scrollForward();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }
    /*
 * Holds the game's shared state as static fields and handles menu list construction, settings and
 * saved-game persistence through saveStore, and teardown of level data. Settings are a
 * seven-byte record 1. A saved game is a variable-length record that saveGame writes and loadGame
 * reads in the same field order, so the two must change together. loadGame needs cells and squads
 * allocated first, as resetAll does, and ends with placeSquads, which reads hotspots. releaseResources
 * nulls the level arrays and the missile pool, so they must be rebuilt before reuse.
 */
    private static int tickCount = 0;

    /**
     * The current sound id is narrowed to a byte and kept before the sound is stopped, so resume
     * can restart it later.
     */
    public static void pauseGame() {
        pausedSound = (byte) SoundPlayer.getCurrentSound();
        if (screenState == 21 && (mode == 2 || mode == 1)) {
            setState((byte) 22);
        }

        SoundPlayer.stop();
    }

    /**
     * Restarts sound id 60 at volume 0 and clears keyBuffer so no key state from before the pause
     * is carried over.
     */
    public final void resume() {
        repaintNeeded = true;
        if (pausedSound == 60) {
            SoundPlayer.setLoopCount(0);
            SoundPlayer.play(pausedSound);
        }

        this.keyBuffer = 0;
    }

    /**
     * Recreates each menu list on every call, except quitMenu, which is built only when it is
     * null. Some contents depend on current state: the level index, whether save record 2 exists,
     * the shop option, and the stored skirmishDifficulty and skirmishVariant values.
     */
    private void buildMenus() {
        this.soundMenu = new CircularList(17);
        this.soundMenu.addSimple(5);
        this.soundMenu.addSimple(6);

        this.languageMenu = new CircularList(0);
        // Adds one copy of entry 2 for each locale; with localeCount 0 or less the list
        // stays empty.
        for (int i = 0; i < this.localeCount; i++) {
            this.languageMenu.addSimple(2);
        }

        this.mainMenu = new CircularList(-100);

        this.mainMenu.addSimple(18);

        this.mainMenu.addSimple(30);

        // Runs when only 18 and 30 have been added, so hideSecond acts on a list holding exactly
        // those two entries. It runs only when save record 2 has no data.
        if (saveStore.isFree(2)) {
            this.mainMenu.hideSecond();
        }

        this.mainMenu.addSimple(51);
        this.mainMenu.addSimple(19);

        this.mainMenu.addSimple(32);

        // the menu's data is loaded on first use
        ShopMenu menu = this.renderer;
        if (menu.productSlots == null) {
            menu.parseProducts();
        }
        // The option is read after the lazy load above, so even the first call sees the loaded
        // value.
        if (menu.implMode != 0) {
            this.mainMenu.addSimple(35);
        }

        this.mainMenu.addSimple(34);
        this.mainMenu.addSimple(42);

        this.helpMenu = new CircularList(19);

        this.helpMenu.addSimple(20);

        this.helpMenu.addSimple(21);
        this.helpMenu.addSimple(22);
        this.helpMenu.addSimple(23);
        this.helpMenu.addSimple(24);

        this.optionsMenu = new CircularList(34);

        this.optionsMenu.addSimple(33);

        this.optionsMenu.addSimple(53);

        // Pairs here carry fixed values 1 and 0, whereas skirmishSetupMenu passes the stored settings as
        // the third argument. Ids 54 and 55 flip soundOn and vibrationOn rather than read this value.
        this.optionsMenu.addPair(54, (byte) 1, (byte) 0);

        this.optionsMenu.addPair(55, (byte) 1, (byte) 0);

        this.pauseMenu = new CircularList(62);

        this.pauseMenu.addSimple(64);

        this.pauseMenu.addSimple(65);

        this.pauseMenu.addPair(54, (byte) 1, (byte) 0);

        this.pauseMenu.addPair(55, (byte) 1, (byte) 0);
        this.pauseMenu.addSimple(66);

        this.restartMenu = new CircularList(63);

        this.restartMenu.addSimple(5);
        this.restartMenu.addSimple(6);

        this.newGameMenu = new CircularList(46);

        this.newGameMenu.addSimple(5);
        this.newGameMenu.addSimple(6);

        // releaseResources never nulls quitMenu, so after the first build the same list is kept
        // across calls.
        if (this.quitMenu == null) {
            this.quitMenu = new CircularList(68);

            this.quitMenu.addSimple(5);
            this.quitMenu.addSimple(6);
        }

        this.exitMenu = new CircularList(45);

        this.exitMenu.addSimple(5);
        this.exitMenu.addSimple(6);

        this.skirmishMenu = new CircularList(51);

        this.skirmishMenu.addSimple(31);

        this.skirmishMenu.addSimple(30);

        this.skirmishSetupMenu = new CircularList(52);

        // Uses skirmishDifficulty and skirmishVariant as they stand when the list is built, so the value shown is
        // the one restored by loadSettings. Each markLastHidden acts on the pair added just before
        // it.
        this.skirmishSetupMenu.addPair(36, (byte) 2, skirmishDifficulty);
        this.skirmishSetupMenu.markLastHidden();

        this.skirmishSetupMenu.addPair(41, (byte) 3, skirmishVariant);
        this.skirmishSetupMenu.markLastHidden();
        this.skirmishSetupMenu.addSimple(40);

        this.resetMenu = new CircularList(44);

        this.resetMenu.addSimple(5);
        this.resetMenu.addSimple(6);
    }

    /**
     * Looks up text entry number entry and shows it through showScreen with the same key.
     */
    private static void showPage(int entry, byte key) {
        showScreen(Bootstrap.getText(entry, null), key);
    }

    /**
     * Replaces any current dialog with the fixed values 124 and 80 minus the line height (a line
     * height of 12 gives 68), stores key in dialogAction and switches to mode 4.
     */
    private static void showScreen(EncodedText str, byte key) {
        scrollText = new ScrollList(-1, titleFont,
                str,
                textFont, 124, 80 - Bootstrap.getFontLineHeight());
        dialogAction = key;
        setMode((byte) 4);
    }

    private static void placeSquads() {

        // Squad j takes its centre from hotspots[j + 1], so hotspots[0] is not used here. The start
        // position copies the centre, and each unit gets its index as its slot and a zero path
        // length.
        for (int j = 0; j < squadCounts[0]; j++) {

            Squad squad = squads[j];

            squad.centerX = hotspots[j + 1][0];
            squad.centerY = hotspots[j + 1][1];
            squad.startX = squad.centerX;
            squad.startY = squad.centerY;
            for (byte k = 0; k < squad.count; k = (byte) (k + 1)) {
                squad.units[k].setSlot(k);
                squad.units[k].pathLength = 0;
            }
        }
    }

    /**
     * Layout: 0 is the inverse of soundOn, 1 campaignLevel, 2 skirmishLevel, 3 the locale, 4 the
     * inverse of vibrationOn, 5 skirmishVariant, 6 skirmishDifficulty. Because booleans are stored as 0 for true, the
     * all-zero default record written by loadSettings reads back as true for both. loadSettings
     * reads index 3 into savedLocale.
     */
    private static void saveSettings() {
        byte[] data = new byte[7];
        data[0] = (byte) (soundOn ? 0 : 1);
        data[2] = skirmishLevel;
        data[1] = campaignLevel;
        data[3] = (byte) Bootstrap.getLocale();

        data[4] = (byte) (vibrationOn ? 0 : 1);
        data[5] = skirmishVariant;
        data[6] = skirmishDifficulty;

        saveStore.save(1, data);
    }

    /**
     * Record layout: originX and originY, coins as four bytes, and for each cell a type byte,
     * followed by health and maxHealth only when the type is 0 or more. Then comes the squad
     * count, and for each squad its id, slot and unit count, then each unit's type and kills.
     * For example, coins 10000 (0x2710) is written as 0x10, 0x27, 0, 0.
     */
    private static void saveGame(int recordID) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, originX);
        writeShort(out, originY);

        // coins are stored as a little-endian int
        int i = coins;
        OutputStream stream = out;
        byte[] data = new byte[4];

        data[0] = (byte) i;
        data[1] = (byte) (i >> 8);
        data[2] = (byte) (i >> 16);
        data[3] = (byte) (i >> 24);
        try {
            stream.write(data);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Negative types carry no health data. loadGame maps -3 and -2 to placeholderA and -1 to
        // placeholderC.
        for (i = 0; i < cells.length; i++) {
            try {
                stream.write(cells[i].type);
            } catch (IOException iOException) {
            }

            if (cells[i].type >= 0) {
                writeShort(out, cells[i].health);
                writeShort(out, cells[i].maxHealth);
            }
        }

        try {
            stream.write(squadCounts[0]);
        } catch (IOException iOException) {
        }
        for (i = 0; i < squadCounts[0]; i++) {

            try {
                stream.write(squads[i].id);
            } catch (IOException iOException) {
            }
            try {
                stream.write(squads[i].slot);
            } catch (IOException iOException) {
            }
            try {
                stream.write(squads[i].count);
            } catch (IOException iOException) {
            }
            for (byte j = 0; j < squads[i].count; j = (byte) (j + 1)) {
                try {
                    stream.write(squads[i].units[j].type);
                } catch (IOException iOException) {
                }
                try {
                    // Only the low eight bits of kills are stored. loadGame reads them back as a
                    // signed byte, so a stored 200 returns as -56.
                    stream.write((byte) squads[i].units[j].kills);
                } catch (IOException iOException) {
                }
            }
        }

        saveStore.save(recordID, out.toByteArray());
    }

    /**
     * When record 1 has no data, writes seven zero bytes, leaves every field unchanged and returns
     * false. Otherwise it restores the fields from the layout saveSettings writes and returns
     * true.
     */
    private static boolean loadSettings() {
        byte[] defaultData = new byte[7];
        if (saveStore.isFree(1)) {
            saveStore.save(1, defaultData);

            return false;
        }

        byte[] settings = saveStore.load(1);
        soundOn = (settings[0] == 0);
        skirmishLevel = settings[2];
        campaignLevel = settings[1];

        savedLocale = settings[3];

        vibrationOn = (settings[4] == 0);
        skirmishVariant = settings[5];
        skirmishDifficulty = settings[6];

        return true;
    }

    /**
     * Any exception from markConsumed is swallowed, so callers get no sign of failure.
     */
    private static void deleteRecord(int recNum) {
        try {
            saveStore.markConsumed(recNum);
        } catch (Exception iOException) {
        }
    }

    private static void clearSquads() {
        squadCounts[0] = 0;
        activeSquad = 0;
    }

    /**
     * All 16 slots share the single placeholderA object. loadGame reads exactly cells.length
     * entries, so the cell count is tied to the save format.
     */
    private static void initCells() {
        originX = 0;
        originY = 0;
        cells = new Building[16];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = Building.placeholderA;
        }
    }

    /**
     * squads gets room for five squads, which bounds how many squads loadGame can place later.
     * playerSquadsLeft is zeroed here because loadGame only adds to it.
     */
    private void resetAll() {
        strikePowerDrain = 0;
        drainTimer = 0;
        highlightCommand = -1;
        builtTypes = 1;
        coins = 0;
        Building.load = 0;
        Building.capacity = 0;
        strikeActive = false;
        bannerActive = false;
        squads = new Squad[5];

        clearSquads();
        initCells();
        playerSquadsLeft = 0;

        squadCounts[1] = 0;
        enemiesKilled = 0;
        unitsLost = 0;
        unitsRecruited = 0;
        buildingsLost = 0;
        missionTime = 0L;
        highlightCellType = -1;
        points = 0;
        bonusPoints = 0;
        for (int i = 0; i < 10; i++) {
            effectActive[i] = 0;
        }

        this.strikeArmed = false;
        buildPhase = false;
    }

    /**
     * When the record has no data, the current state is written as a new record and false is
     * returned with the fields untouched. Otherwise fields are read in saveGame's order and squads
     * are positioned through placeSquads.
     */
    private static boolean loadGame(int recordID) {
        if (saveStore.isFree(recordID)) {
            saveGame(recordID);
            return false;
        }

        ByteArrayInputStream in = new ByteArrayInputStream(saveStore.load(recordID));
        originX = readShort(in);
        originY = readShort(in);
        coins = readInt(in);

        for (int i = 0; i < cells.length; i++) {
            byte type = 0;
            switch (type = readByte(in)) {
                case -3:
                    cells[i] = Building.placeholderA;
                    break;
                case -2:
                    cells[i] = Building.placeholderA;

                    break;
                case -1:
                    cells[i] = Building.placeholderC;
                    break;
                default:
                    // Cell i receives i % 4 and i / 4, so cell 6 gets 2 and 1.
                    cells[i] = new Building(type, (byte) 0, (byte) (i % 4), (byte) (i / 4), false);
                    cells[i].health = readShort(in);
                    cells[i].maxHealth = readShort(in);
                    // For a type 0 cell, register 21 shows whether it is at full health: health 50
                    // of 100 sets 0, and 100 of 100 sets 1. When several type 0 cells exist, the
                    // last one read decides.
                    if (type == 0) {
                        if (cells[i].health < cells[i].maxHealth) {
                            ScriptVm.registers[21] = 0;
                        } else {
                            ScriptVm.registers[21] = 1;
                        }
                    }
                    break;
            }
        }

        // The stored squad count must fit in squads, which resetAll sizes to five.
        squadCounts[0] = readByte(in);
        for (int j = 0; j < squadCounts[0]; j++) {
            squads[j] = new Squad((byte) 0, (byte) 0, (byte) 0, (short) 0);
            squads[j].team = 0;
            squads[j].id = readByte(in);
            squads[j].slot = readByte(in);

            byte unitCount = readByte(in);
            squads[j].hasUnits = true;
            // Increments once per loaded squad, on top of its current value.
            playerSquadsLeft = (byte) (playerSquadsLeft + 1);
            for (int k = 0; k < unitCount; k++) {
                byte unitType = readByte(in);

                Unit unit = new Unit(squads[j], unitType);
                unit.kills = (short) readByte(in);
                while (unit.level < 2 && unit.kills > levelThresholds[unit.level + 1]) {
                    unit.upgrade();
                }
                squads[j].addUnit(unit);
            }
        }

        // placeSquads positions every loaded squad from hotspots, so hotspots must already hold the
        // level's data.
        unitsRecruited = 0;
        placeSquads();
        return true;
    }

    /**
     * Unloads block 5 and the block in levelTextBlock, then resets levelTextBlock to -1. It expects
     * Missile.pool to hold at least ten entries when called.
     */
    private void releaseResources() {
        int i;
        for (i = 0; i < squads.length; i = (byte) (i + 1)) {
            if (squads[i] != null) {
                squads[i].clearUnits();
                squads[i] = null;
            }
        }
        squads = null;

        for (i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                cells[i].disable();
                cells[i] = null;
            }
        }
        cells = null;

        if (activeMarker != null) {
            activeMarker.clearUnits();
            activeMarker = null;
        }
        Bootstrap.closeBlock(5);

        Bootstrap.closeBlock(this.levelTextBlock);
        this.levelTextBlock = -1;
        tilePixels = null;
        tilesLoaded = false;

        moduleX = moduleY = null;

        // Collection is requested between groups of released references.
        System.gc();
        tileMap = null;
        tileFlags = null;
        hotspots = null;
        routeLengths = null;
        routeX = null;
        routeY = null;
        safePoints = null;

        System.gc();
        System.gc();

        unitSprites = null;
        Building.sprites = null;
        ScriptVm.release();

        unitBonuses = null;
        waves = null;
        timeBonusLimits = null;
        timeBonusRewards = null;

        for (i = 0; i < 10; i++) {
            Missile.pool[i].target = null;
            Missile.pool[i] = null;
        }

        Missile.pool = null;

        SoundPlayer.stop();
    }

    /**
     * Scans ScriptVm.code for a byte 123 whose byte at i + 2 is 2, 40 or 51. For each match, it
     * adds the looked-up text followed by "|***|". A match advances seven bytes in total, and any
     * other byte advances one. While skirmish is set, it returns the empty starting text.
     */
    private static EncodedText collectScriptTexts() {

        int i = 0;
        int count = ScriptVm.code.length;
        EncodedText out = EncodedText.fromString("", 1);

        if (!skirmish) {
            while (i + 1 < count) {

                if (ScriptVm.code[i] == 123 && (ScriptVm.code[i + 2] == 2 || ScriptVm.code[i + 2] == 40 || ScriptVm.code[i + 2] == 51)) {

                    // Bytes i + 3 and i + 4 are the big-endian text id. With 1 and 7 the index is
                    // 263.
                    int index = ((ScriptVm.code[i + 3] & 0xFF) << 8) + (ScriptVm.code[i + 4] & 0xFF);
                    try {
                        EncodedText text = Bootstrap.getText(index, null);
                        out = out.concat(text);
                        out = out.appendText("|***|");
                    } catch (Exception exception) {
                    }
                    i += 6;
                }
                i++;
            }
        }
        return out;
    }

    /**
     * Returns four pairs in eight ints. When skirmish is not set, each record 123 of kind 13 or 20 with a 1
     * at i + 4 adds the bytes at i + 12 and i + 14 to pair b - 20, so b must be 20 to 23. Those
     * kinds advance 17 bytes, and other bytes advance one. When it is set, the pairs come from
     * waves instead.
     */
    private static int[] buildCounts() {

        int i = 0;
        int count = ScriptVm.code.length;
        int[] buf = new int[8];

        if (!skirmish) {
            while (i + 1 < count) {

                if (ScriptVm.code[i] == 123) {

                    switch (ScriptVm.code[i + 2]) {
                        case 13:
                        case 20:
                            if (ScriptVm.code[i + 4] == 1) {

                                byte b = ScriptVm.code[i + 10];
                                byte b1 = ScriptVm.code[i + 12];
                                byte b2 = ScriptVm.code[i + 14];

                                buf[2 * (b - 20)] = buf[2 * (b - 20)] + b1;
                                buf[2 * (b - 20) + 1] = buf[2 * (b - 20) + 1] + b2;
                            }
                            i += 16;
                            break;
                    }
                    i++;

                    continue;
                }
                i++;
            }
        } else {
            for (int j = 0; j < waves.length; j++) {
                int n = 0;

                byte b = waves[j][0];

                for (int k = 8; k < waves[j].length; k++) {
                    n += waves[j][k];
                }

                // n is the sum of a row's entries from index 8 on, minus entry 0. For a row with
                // entry 0 = 3 and entries 2 and 4 at 8 and 9, n = 3. Pair 0 gets 0 and 2, and pair
                // 1 gets 1 and 4.
                n -= b;
                for (int k = 8; k < waves[j].length; k++) {
                    buf[2 * (k - 8)] = buf[2 * (k - 8)] + ((waves[j][k] - n > 0) ? (waves[j][k] - n) : 0);
                    buf[2 * (k - 8) + 1] = buf[2 * (k - 8) + 1] + waves[j][k];
                }
            }
        }
        return buf;
    }

    /**
     * Stops any sound, builds the menu lists and only then loads block 2.
     */
    private void initialize() {
        SoundPlayer.stop();
        buildMenus();

        Bootstrap.openBlock(2);
    }
    /*
 * Runs the game's per-frame state machine: each call to update looks at screenState and does one small
 * piece of work, so loading and menus advance one frame at a time. State 1 parses the menu table
 * and base data. State 2 shows the splash images in turn, then picks a locale and moves on. State
 * 9 loads a level in stages, with loadStep as the step counter, and ends by switching to state
 * 21, where play runs through updateFrame. Most other states only place a prepared CircularList
 * into currentMenu when none is active. Camera, map and level data live in static fields shared by all of
 * these steps.
 */
    /**
     * Every case does a bounded amount of work and breaks, so a caller calling this once per frame
     * keeps the display responsive. Transitions happen through setState, and most take effect on a
     * later call.
     */
    public final void update(long currentTime) {
        switch(screenState)
        {
        case 1: // '\001'
            try
            {
                SoundPlayer.preload(60);
                SoundPlayer.preload(61);
                SoundPlayer.preload(62);
                // Menu table: count, length-prefixed titles, then three short columns and the text ids
                byte[] data = PackedResourceStream.loadBytes(16);
                // Byte 0 is skipped. The entry count is at byte 1 and is signed, so a value above
                // 127 gives a negative array size, which the catch below absorbs.
                int pos = 1;
                byte count = data[pos++];
                renderer.productIds = new String[count];
                renderer.itemTextIds = new short[count];
                renderer.buyTextIds = new short[count];
                renderer.catTextIds = new short[count];
                for (int i = 0; i < count; i++) {
                    byte len = data[pos++];
                    renderer.productIds[i] = new String(data, pos, len);
                    pos += len;
                }
                // After the titles come three short columns laid end to end: icons at pos, texts
                // at pos + 2*count and links at pos + 4*count. For example, with count 3 and
                // titles ending at 20, icons sit at 20-25, texts at 26-31 and links at 32-37.
                int secondColumn = count << 1;
                int thirdColumn = count << 2;
                for (int i = 0; i < count; i++) {
                    renderer.itemTextIds[i] = Bootstrap.bytesToShort(data, pos);
                    renderer.buyTextIds[i] = Bootstrap.bytesToShort(data, pos + secondColumn);
                    renderer.catTextIds[i] = Bootstrap.bytesToShort(data, pos + thirdColumn);
                    pos += 2;
                }
                // pos has advanced 2*count during the loop, so adding 4*count lands just past the
                // link column. In the example that is 26 + 12 = 38.
                int offset = pos + thirdColumn;
                // The number of text ids read comes from the texts array length, not from the
                // data.
                for (int i = 0; i < renderer.texts.length; i++) {
                    renderer.textIds[i] = Bootstrap.bytesToShort(data, offset);
                    offset += 2;
                }
                saveStore = SaveStore.getInstance();
                localeCount = (byte) Bootstrap.loadTextIndex(PackedResourceStream.loadBytes(15));
                loadSettings();
                buildMenus();
                fontAtlas = readTileRows(null, 13, 14, atlasScanLength, 1);
                fontData = PackedResourceStream.loadBytes(12);
                languageFontData = PackedResourceStream.loadBytes(11);
                // Both resource slots take whatever textFont holds at this point. State 2
                // replaces them once a locale is known.
                titleFont = textFont;
                hudFont = textFont;
                // savedLocale is read after loadSettings runs, so the locale lookup uses whatever
                // that call left in it. Its initial value is -1.
                Bootstrap.findLocaleFromHints(savedLocale);
            }
            catch(Exception exception)
            {
                // Any failure is only printed, and the state still advances to 2, so the splash
                // runs even with partly loaded data.
                exception.printStackTrace();
            }
            setState((byte) 2);
            break;

        case 2: // '\002'
            // The stored time comes from System.currentTimeMillis, while the comparison uses the
            // time the caller passed in.
            if(currentTime - splashTime > 2000L)
            {
                // For example: index -1 becomes 0 and loads image 3; two seconds later it becomes
                // 1, which loads image 4 and the language image; after two more seconds it becomes
                // 2, equals the length, and control falls through to locale selection.
                if(++splashIndex < splashImageIds.length)
                {
                    splashTime = System.currentTimeMillis();
                    splashImage = PackedResourceStream.loadImage(splashImageIds[splashIndex]);
                    if(splashImageIds[splashIndex] == 4)
                    {
                        int imageId;
                        // With no language chosen yet (-1), the default image id 5 is used.
                        if(savedLocale >= 0)
                        {
                            EncodedText locale = Bootstrap.getCommonString(savedLocale, 1, null);
                            new StringBuffer().append("lang: ").append(locale.getContent().toString()).toString();
                            // Entry 1 of the chosen language's text is compared as a locale
                            // string. Only an exact match picks image 6.
                            if(locale.getContent().toString().equals("fr-fr"))
                                imageId = 6;
                            else
                                imageId = 5;
                        } else
                        {
                            imageId = 5;
                        }
                        languageImage = PackedResourceStream.loadImage(imageId);
                    }
                    // Leaves the outer switch, so the state stays 2 until the next image is due.
                    break;
                }
                // Drops the splash images so they can be collected before the menu data loads.
                splashImage = null;
                languageImage = null;
                int locale;
                // A negative locale resets locale and variant to 0 and goes to state 3, skipping
                // the data built below. Otherwise the chosen locale is applied and the state
                // becomes 4.
                if((locale = Bootstrap.findLocaleFromHints(savedLocale)) < 0)
                {
                    Bootstrap.setLocale(0);
                    PackedResourceStream.setVariant(0);
                    setState((byte) 3);
                    break;
                }
                PackedResourceStream.setVariant(locale);
                Bootstrap.setLocale(locale);
                // Needs fontAtlas, fontData and atlasScanLength, which state 1 filled, so state
                // 1 must have run first.
                titleFont = textFont = Bootstrap.createData(fontAtlas, fontData, atlasScanLength[0]);
                hudFont = textFont;
                // Four menu slots and one general slot. Here all five refer to the same object.
                Object fonts[] = {hudFont, hudFont, hudFont, hudFont, titleFont};
                renderer.resources = fonts;
                Bootstrap.openBlock(2);
                Bootstrap.openBlock(3);
                Bootstrap.openBlock(1);
                setState((byte) 4);
            }
            break;

        case 3: // '\003'
            // Like the cases below, this installs the state's list only while currentMenu is empty. A
            // list that is already active stays until something else clears currentMenu.
            if(currentMenu == null)
                currentMenu = languageMenu;
            break;

        case 4: // '\004'
            if(currentMenu == null)
                currentMenu = soundMenu;
            break;

        case 6: // '\006'
            if(currentMenu == null)
            {
                // State 6 also discards any open scrolling message before installing its list.
                scrollText = null;
                currentMenu = mainMenu;
            }
            break;

        case 9: // '\t'
            // Collects garbage before every loading step so each step starts with as much free
            // heap as possible.
            System.gc();
            switch(loadStep)
            {
                case 0:
                    // The current level goes into the skirmish or campaign slot before saveSettings
                    // runs, so the saved progress includes it.
                    if(skirmish)
                        skirmishLevel = currentLevel;
                    else
                        campaignLevel = currentLevel;
                    saveSettings();
                    // Step 0 releases the menu lists and block 2 and then loads block 5, so the
                    // menu screens cannot be shown again without reloading.
                    SoundPlayer.stop();
                    mainMenu = null;
                    optionsMenu = null;
                    helpMenu = null;
                    soundMenu = null;
                    languageMenu = null;
                    newGameMenu = null;
                    exitMenu = null;
                    skirmishMenu = null;
                    skirmishSetupMenu = null;
                    resetMenu = null;
                    Bootstrap.closeBlock(2);
                    System.gc();
                    Bootstrap.openBlock(5);
                    break;

                case 2:
                    if(unitSprites == null)
                    {
                        // Four sheets load once and are kept for later levels. Each is read from a
                        // data id plus the two ids after it. The last argument to load matches the
                        // one passed to readTileRows, and frames[0] is copied out immediately
                        // because the same holder is reused.
                        unitSprites = new SpriteSheet[4];
                        short[] frames = {0};
                        unitSprites[0] = new SpriteSheet();
                        unitSprites[0].load(PackedResourceStream.loadBytes(37), 3);
                        readTileRows(unitSprites[0], 38, 39, frames, 3);
                        unitSprites[0].sheetWidth = frames[0];
                        unitSprites[1] = new SpriteSheet();
                        unitSprites[1].load(PackedResourceStream.loadBytes(42), 2);
                        readTileRows(unitSprites[1], 43, 44, frames, 2);
                        unitSprites[1].sheetWidth = frames[0];
                        unitSprites[2] = new SpriteSheet();
                        unitSprites[2].load(PackedResourceStream.loadBytes(46), 2);
                        readTileRows(unitSprites[2], 47, 48, frames, 2);
                        unitSprites[2].sheetWidth = frames[0];
                        unitSprites[3] = new SpriteSheet();
                        unitSprites[3].load(PackedResourceStream.loadBytes(50), 2);
                        readTileRows(unitSprites[3], 51, 52, frames, 2);
                        unitSprites[3].sheetWidth = frames[0];
                    }
                    break;

                case 6:
                    // The overlay sheet is static and built only once, then shared through
                    // Overlay.sheet.
                    if(Building.sprites == null)
                    {
                        SpriteSheet sheet = Building.sprites = new SpriteSheet();
                        byte[] data = PackedResourceStream.loadBytes(54);
                        sheet.load(data, 1);
                        short[] frames = {0};
                        readTileRows(Building.sprites, 55, 56, frames, 1);
                        Building.sprites.sheetWidth = frames[0];
                    }
                    break;

                case 11:
                    if(!skirmish)
                    {
                        // Normal levels 0 to 3 load data 29 to 32. A higher level loads nothing
                        // here, but startMainProgram still runs. Bonus mode always loads 33 and sets
                        // registers[17] before loadLevelData.
                        if(currentLevel < 4)
                        {
                            ScriptVm.init(29 + currentLevel);
                            new StringBuffer().append("LEVEL1 + current_level:").append(29 + currentLevel).toString();
                            buildCounts();
                        }
                    } else
                    {
                        ScriptVm.init(33);
                        ScriptVm.registers[17] = 1;
                        loadLevelData();
                        buildCounts();
                    }
                    ScriptVm.startMainProgram();
                    break;

                case 12:
                {
                    // The bonus tile rows and bank 59 load only while tilesLoaded is false.
                    if(!tilesLoaded)
                    {
                        short[] tiles = {0};
                        tilePixels = readTileRows(null, 57, 58, tiles, 1);
                        tileScanLength = tiles[0];
                        loadModules(59);
                    }
                    byte tileSet;
                    if(!skirmish)
                    {
                        // Normal play takes its tile set from levelTileSets and keeps block 7 +
                        // level loaded; for example, level 2 loads block 9. Bonus play uses
                        // skirmishVariant instead.
                        tileSet = levelTileSets[currentLevel];
                        levelTextBlock = (byte) (7 + currentLevel);
                        Bootstrap.openBlock(levelTextBlock);
                    } else
                    {
                        tileSet = skirmishVariant;
                    }
                    // Each tile set spans three consecutive ids, so set 1 uses 20, 21 and 22.
                    loadMatrixData(17 + tileSet * 3, 18 + tileSet * 3, 19 + tileSet * 3);
                    // Wait until enough heap is free for the level
                    while(Runtime.getRuntime().freeMemory() < 35000L)
                    {
                        // Yielding lets other threads run between collections. The loop exits only
                        // once at least 35000 bytes are free.
                        Thread.yield();
                        System.gc();
                    }
                    viewX = 0;
                    viewY = 0;
                    viewWidth = 128;
                    viewHeight = 160;
                    bufferWidth = viewWidth;
                    bufferHeight = viewHeight;
                    bufferX = 0;
                    bufferY = 0;
                    camX = 0;
                    camY = 0;
                    lastX = bufferX;
                    lastY = bufferY;
                    rectCount = 0;
                    // The viewport is set while the camera origin is still 0,0, before the
                    // centring offsets below are computed from the map size.
                    addCopyRect(bufferX, bufferY, camX, camY, bufferWidth, bufferHeight);
                    // Subtraction binds tighter than the shift, so this is (map - view) / 2. A
                    // 400-wide map gives (400 - 128) >> 1 = 136, and a map narrower than the view
                    // gives a negative offset.
                    viewX = gridWidth - viewWidth >> 1;
                    viewY = gridHeight - viewHeight >> 1;
                    cursorX = gridWidth >> 1;
                    cursorY = gridHeight >> 1;
                    if(skirmish)
                    {
                        // In bonus mode, entities from index 3 up are spawned here. The first
                        // three are not.
                        for(int i = 3; i < hotspotCount; i++)
                            addSafePoint(i);
                    }
                    // Integer division gives a camera step of one tenth of the map; for example,
                    // 400 gives 40.
                    PathFinder.mapWidth = gridWidth / 10;
                    PathFinder.mapHeight = gridHeight / 10;
                    short mapWidth = gridWidth;
                    short mapHeight = gridHeight;
                    viewWidth = 128;
                    viewHeight = 160;
                    // For example, a 400-wide map gives a largest scroll x of 400 - 128 - 1 = 271.
                    maxViewX = mapWidth - viewWidth - 1;
                    maxViewY = mapHeight - viewHeight - 1;
                    Game.mapWidth = mapWidth;
                    Game.mapHeight = mapHeight;
                    break;
                }

                case 13:
                    // The level is reset before the current level index is stored in vars[23].
                    // Mode 3 is then initialized and applied for bonus play, and mode 2 otherwise.
                    resetAll();
                    ScriptVm.registers[23] = currentLevel;
                    loadGame(skirmish ? 3 : 2);
                    saveGame(skirmish ? 3 : 2);
                    if(!introShown)
                        introShown = true;
                    break;

                case 14:
                    redrawMap = true;
                    Missile.initPool();
                    // Ends the loading sequence by switching to the play state 21. The increment
                    // below still runs, and the bonus timer starts from this moment.
                    setState((byte) 21);
                    mode = 1;
                    System.gc();
                    if(skirmish)
                        skirmishStartTime = System.currentTimeMillis();
                    break;

                default:
                    break;
            }
            // Runs after every step, including those with no case, so each unused step value just
            // costs one frame.
            loadStep++;
            break;

        case 10: // '\n'
            if(currentMenu == null)
                currentMenu = helpMenu;
            break;

        case 11: // '\013'
            if(scrollText == null)
            {
                // Built only while no message is open. The page number selects list 20 + page and
                // text block 25 + page. The height leaves room for five text lines; with a line
                // height of 12 it is 100.
                scrollText = new ScrollList(20 + helpTopic, titleFont, Bootstrap.getText(25 + helpTopic, null),
                        textFont, 124, 160 - 5 * Bootstrap.getFontLineHeight());
            }
            break;

        case 17: // '\021'
            if(scrollText == null)
            {
                EncodedText template = Bootstrap.getText(43, null);
                // Fills template 43 with the value SDKMIDlet.a returns for the MIDlet-Version key
                // before building message list 32.
                EncodedText encodedText = template.formatWithText(SDKMIDlet.getProperty("MIDlet-Version"));
                scrollText = new ScrollList(32, titleFont, encodedText, textFont, 124, 160 - 5 * Bootstrap.getFontLineHeight());
            }
            break;

        case 18: // '\022'
            // Each update while active is set handles the pending key flags once. When it is
            // cleared, block 11 is unloaded and control moves to state 6.
            if(renderer.active)
            {
                switch (renderer.scene) {
                    case 0:
                        // Bit 0x20 moves the selection up and wraps around; with 3 slots, index 0
                        // goes to 2. Bit 0x40 moves down, wrapping with a modulo.
                        if ((renderer.flags & 0x20) != 0 && renderer.productSlots.length > 0) {
                            renderer.selectedSlot--;
                            if (renderer.selectedSlot < 0) {
                                renderer.selectedSlot = renderer.productSlots.length - 1;
                            }
                            renderer.productIndex = renderer.productSlots[renderer.selectedSlot];
                            renderer.selectProduct(renderer.selectedSlot);
                            break;
                        }
                        if ((renderer.flags & 0x40) != 0 && renderer.productSlots.length > 0) {
                            renderer.selectedSlot++;
                            renderer.selectedSlot %= renderer.productSlots.length;
                            renderer.productIndex = renderer.productSlots[renderer.selectedSlot];
                            renderer.selectProduct(renderer.selectedSlot);
                            break;
                        }
                        // If bit 8 or 0x10 is set while slots exist and showBuy is set,
                        // the else path below toggles selection between 0 and 1. Otherwise the select
                        // and back bits are handled here.
                        if ((renderer.flags & 8) == 0 && (renderer.flags & 0x10) == 0 || renderer.productSlots.length <= 0 || !renderer.showBuy) {
                            // Bit 2 clears active, so the next update leaves the menu.
                            if ((renderer.flags & 2) != 0) {
                                renderer.active = false;
                                break;
                            }
                            // Without bit 1 or 4 there is nothing to act on this pass.
                            if ((renderer.flags & 1) == 0 && (renderer.flags & 4) == 0) {
                                break;
                            }
                            // When selection is 0, scene 1 shows the buy URI for the current entry
                            // with the OK and Cancel softkeys.
                            if (renderer.selection == 0) {
                                renderer.requestUri = renderer.buyUris[renderer.selectedSlot];
                                renderer.leftSoftKey = renderer.texts[7]; // OK
                                renderer.rightSoftKey = renderer.texts[8]; // Cancel
                                renderer.scene = 1;
                                break;
                            }
                            if (renderer.selection == 1) {
                                // When selection is 1, the category URI is shown unless implMode is
                                // 1, or implMode is 3 and that URI is null or empty. In those
                                // cases scene 2 opens with only texts[6] as a right softkey.
                                if (renderer.implMode != ShopMenu.IMPLMODE_STATIC && (renderer.implMode != ShopMenu.IMPLMODE_WAPSTATIC
                                        || renderer.catUris[renderer.selectedSlot] != null && renderer.catUris[renderer.selectedSlot].compareTo("") != 0)) {
                                    renderer.leftSoftKey = renderer.texts[7];
                                    renderer.rightSoftKey = renderer.texts[8];
                                    renderer.requestUri = renderer.catUris[renderer.selectedSlot];
                                    renderer.scene = 1;
                                    break;
                                }
                                renderer.leftSoftKey = null;
                                renderer.rightSoftKey = renderer.texts[6];
                                renderer.scene = 2;
                            }
                            break;
                        }
                        if (renderer.selection == 1) {
                            renderer.selection = 0;
                            break;
                        }
                        renderer.selection = 1;
                        break;

                    case 1:
                        // In scene 1, bit 2 returns to scene 0 and restores softkeys 5 and 6.
                        // Unlike scene 0, this keeps active set.
                        if ((renderer.flags & 2) != 0) {
                            renderer.leftSoftKey = renderer.texts[5];
                            renderer.rightSoftKey = renderer.texts[6];
                            renderer.scene = 0;
                            break;
                        }
                        // Bit 1 asks the MIDP platform to handle the shown URI and then ends the
                        // MIDlet. A failure is ignored, and the menu stays on scene 1.
                        if ((renderer.flags & 1) != 0) {
                            String uri = renderer.requestUri;
                            try {
                                renderer.midlet.platformRequest(uri);
                                renderer.midlet.notifyDestroyed();
                            } catch (Exception ignored) {}
                        }
                        break;

                    case 2:
                        if ((renderer.flags & 2) != 0) {
                            renderer.leftSoftKey = renderer.texts[5];
                            renderer.rightSoftKey = renderer.texts[6];
                            renderer.scene = 0;
                        }
                        break;

                    default:
                        break;
                }

                // Flags are cleared after every pass, so each key press is handled only once.
                renderer.flags = 0;
                break;
            }
            Bootstrap.closeBlock(11);
            setState((byte) 6);
            break;

        case 19: // '\023'
            if(currentMenu == null)
            {
                currentMenu = optionsMenu;
            }
            break;

        case 20: // '\024'
            if(currentMenu == null)
            {
                currentMenu = exitMenu;
            }
            break;

        case 21: // '\025'
            // Play state: all per-frame game work goes through updateFrame.
            updateFrame(currentTime);
            break;

        case 22: // '\026'
            if(currentMenu == null)
            {
                currentMenu = pauseMenu;
            }
            break;

        case 23: // '\027'
            if(currentMenu == null)
            {
                currentMenu = restartMenu;
            }
            break;

        case 24: // '\030'
            if(currentMenu == null)
            {
                currentMenu = quitMenu;
            }
            break;

        case 26: // '\032'
            if(currentMenu == null)
            {
                currentMenu = newGameMenu;
            }
            break;

        case 28: // '\034'
            if(currentMenu == null)
            {
            	currentMenu = skirmishSetupMenu;
            }
            break;

        case 29: // '\035'
            if(currentMenu == null)
            {
                currentMenu = skirmishMenu;
            }
            break;

        // States 32 and 33 both install the same reset list.
        case 32: // ' '
            if(currentMenu == null)
            {
            	currentMenu = resetMenu;
            }
            break;

        case 33: // '!'
            if(currentMenu == null)
            {
                currentMenu = resetMenu;
            }
            break;

        default:
            break;
        }

        // Recorded after every state, including those that did nothing this call.
        lastUpdateTime = currentTime;
    }
    /*
 * Draws every screen of the game on a fixed 128 by 160 canvas. paint chooses what to draw from the
 * state number in screenState and hands the work to helpers for menus, a striped blue backdrop, a
 * loading bar, a statistics page and a coin and capacity readout. Text goes through Bootstrap
 * after setData is given one of the three font objects. The helpers share state through static
 * fields: drawMenu clears repaintNeeded once it finishes a full pass, which makes states 11, 17 and
 * 25 stop painting, and every paint recomputes leftSoftKey and rightSoftKey before it ends with
 * drawSoftkeys.
 */

    public final void paint(Graphics g)
    {
        // Bootstrap gets the current Graphics before any of its drawing calls below.
        Bootstrap.setGraphics(g);
        switch (screenState)
        {
            case 1:
                clearScreen(g);
                break;

            case 2:
                clearScreen(g);
                // Anchor 3 centres the logo on (64, 80), and the second logo sits lower by a third
                // of the first logo's height plus 13 pixels.
                g.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                if (languageImage != null)
                {
                    g.drawImage(languageImage, 64, 80 + splashImage.getHeight() / 3 + 13, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;

            case 3:
            case 4:
            case 6:
            case 8:
            case 10:
            case 19:
            case 20:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
                drawMenu(g, true);
                break;

            case 9: // Progress bar
            {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(564651);
                // Shifts bind more loosely than subtraction, so the bar is centred: at step 7 the
                // width is 64 and x is (128 - 64) >> 1 = 32.
                int barWidth = 128 * loadStep / 14;
                g.fillRect(128 - barWidth >> 1, 140, barWidth, 10);
                Bootstrap.setData(hudFont);
                Bootstrap.renderText(Bootstrap.getText(56, scratchText), 64, 130 - (Bootstrap.getFontLineHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
            break;

            case 11:
                // A return here skips the soft key setup and the final drawSoftkeys as well, so
                // nothing more is drawn this frame.
                if (!repaintNeeded)
                {
                    return;
                }
                // falls through
            case 17:
                if (!repaintNeeded)
                {
                    return;
                }
                drawPanel(g);
            break;

            case 18:
                renderer.render(g);
            break;

            case 21:
                // Draws the frame unless mode is 3 or 4 with scrollText set and repaintNeeded clear, in
                // which case paint returns with nothing drawn.
                if (mode != 3 && mode != 4 || scrollText == null || repaintNeeded)
                {
                    drawFrame(g);
                    drawSoftkeys();
                    break;
                }
                return;

            case 22:
                drawFrame(g);
                drawMenu(g, true);
            break;

            case 25:
                if (!repaintNeeded)
                {
                    return;
                }
            {
                clearScreen(g);
                drawGradientBackground(g, 0, 0, 128, 160, 10);
                g.setColor(0);
                // Blacks out the top 120 rows over the backdrop and draws a white divider below
                // them, where scrollText is drawn.
                g.fillRect(0, 0, 128, 120);
                g.setColor(0xFFFFFF);
                g.drawLine(0, 120, 128, 120);
                scrollText.drawAt(2, 2, 0);
            }
            break;

            // Statistics page: each row puts a label glyph at x 5 and its value at x 118, moving
            // down one line height per row.
            case 30:
            {
                clearScreen(g);
                drawGradientBackground(g, 0, 0, 128, 160, 10);

                Bootstrap.setData(hudFont);
                int lineHeight = Bootstrap.getFontLineHeight();
                int y = 5;
                int x = 5;

                Bootstrap.renderText(Bootstrap.getText(113, scratchText), x, y, Graphics.LEFT);
                y += lineHeight;
                Bootstrap.renderText(Bootstrap.getText(115, scratchText), x, y, Graphics.LEFT);
                Bootstrap.renderText(EncodedText.fromString(enemiesKilled + "", 1), 118, y, Graphics.RIGHT);
                y += lineHeight;
                Bootstrap.renderText(Bootstrap.getText(116, scratchText), x, y, Graphics.LEFT);
                Bootstrap.renderText(EncodedText.fromString(unitsRecruited + "", 1), 118, y, Graphics.RIGHT);
                y += lineHeight;
                Bootstrap.renderText(Bootstrap.getText(114, scratchText), x, y, Graphics.LEFT);
                Bootstrap.renderText(EncodedText.fromString(unitsLost + "", 1), 118, y, Graphics.RIGHT);
                y += lineHeight;
                Bootstrap.renderText(Bootstrap.getText(117, scratchText), x, y, Graphics.LEFT);
                Bootstrap.renderText(EncodedText.fromString(buildingsLost + "", 1), 118, y, Graphics.RIGHT);
                y += lineHeight;
                Bootstrap.renderText(Bootstrap.getText(118, scratchText), x, y, Graphics.LEFT);
                Bootstrap.renderText(EncodedText.fromString(points + "", 1), 118, y, Graphics.RIGHT);
                y += lineHeight;
                Bootstrap.renderText(Bootstrap.getText(119, scratchText), x, y, Graphics.LEFT);
                Bootstrap.renderText(EncodedText.fromString(bonusPoints + "", 1), 118, y, Graphics.RIGHT);
                y += lineHeight;
                Bootstrap.renderText(Bootstrap.getText(120, scratchText), x, y, Graphics.LEFT);
                // For example 125000 ms gives 2 minutes and 5 seconds, which the zero padding
                // turns into "02:05".
                short minutes = (short) (missionTime / 60000L);
                byte seconds  = (byte) (missionTime / 1000L % 60L);
                Bootstrap.renderText(EncodedText.fromString((minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (seconds < 10 ? "0" + seconds : "" + seconds), 1), 118, y, Graphics.RIGHT);
                y += lineHeight;
                Bootstrap.renderText(Bootstrap.getText(121, scratchText), x, y, Graphics.LEFT);
                Bootstrap.renderText(Bootstrap.getText(rank, scratchText), 118, y, Graphics.RIGHT);
            }
            break;

            case 31:
                drawPanel(g);
            break;

            default:
            break;
        }

        // Both levels are cleared first, so any state not listed below ends this paint with -1.
        leftSoftKey = -1;
        rightSoftKey = -1;
        switch (screenState)
        {
            case 3:
                rightSoftKey = -1;
            break;
            case 4:
            case 6:
            case 8:
            case 10:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                leftSoftKey = 9;
                rightSoftKey = -1;
            break;
            case 19:
            case 22:
            case 28:
            {
                CircularList f = currentMenu;
                int cursor = currentMenu.cursor;
                // The ids that get 13 here are the ones drawMenu shows with a value on the right.
                switch (f.ids[cursor])
                {
                    case 36:
                    case 41:
                    case 54:
                    case 55:
                        leftSoftKey = 13;
                    break;

                    default:
                        leftSoftKey = 9;
                    break;
                }
                rightSoftKey = -1;
            }
            break;
            default:
            break;
        }
        switch (screenState)
        {
            case 3:
                if (previousState == 19)
                {
                    rightSoftKey = 4;
                }
            break;

            case 8:
            case 10:
            case 11:
            case 17:
            case 19:
            case 22:
            case 23:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 32:
                rightSoftKey = 8;
            break;

            default:
            break;
        }
        // Restores the full-screen clip, since helpers such as drawGradientBackground narrow it.
        g.setClip(0, 0, 128, 160);
        drawSoftkeys();
    }

    public static void drawGradientBackground(Graphics g, int x, int y, int width, int height, int shades)
    {
        // Splits the height into ten bands that get brighter blue by 17 per band, from 0 up to 153
        // in the last one.
        g.setClip(0, y, 128, height);
        int stepHeight = height / 10;
        int h = 0;
        for (int i = 0; i < 9; i++)
        {
            g.setColor(0, 0, h);
            g.fillRect(0, y + i * stepHeight, 128, stepHeight);
            h += 17;
        }
        g.setColor(0, 0, h);
        // The last band takes whatever height is left, so rounding never leaves a gap: a height of
        // 155 gives bands of 15 and a last band of 20 starting at row 135.
        g.fillRect(0, y + stepHeight * 9, 128, height - stepHeight * 9);
        g.setColor(1520716);
        // Overdraws every other row in one colour to give a scanline look.
        for (int i = y; i < y + height; i += 2)
            g.fillRect(0, i, 128, 1);
    }

    private void drawMenu(Graphics g, boolean active)
    {
        if (currentMenu == null)
        {
            return;
        }
        clearScreen(g);
        drawGradientBackground(g, 0, 0, 128, 160, 10);
        int y = 3;

        // Capacity -100 means no title; otherwise capacity holds the title's glyph id, which is
        // wrapped to 118 pixels with the line count in lines[0].
        if (currentMenu.capacity != -100)
        {
            EncodedText title;
            if (currentMenu == languageMenu)
            {
                title = Bootstrap.getCommonString(currentMenu.cursor, currentMenu.capacity, null);
            }
            else
            {
                title = Bootstrap.getText(currentMenu.capacity, null);
            }
            Bootstrap.setData(titleFont);
            Bootstrap.renderMeasureText(title);
            short[] lines = Bootstrap.splitString(title, null, 118, (short)124);
            Bootstrap.renderLines(title, lines, 1, lines[0], 64, 3, Graphics.TOP | Graphics.HCENTER);
            // Entries begin 12 pixels below the last title line.
            y = 3 + lines[0] * Bootstrap.getFontLineHeight();
            g.setColor(2241433);
            y += 12;
        }

        for (int c = 0; c < currentMenu.count; c++)
        {
            // Hidden entries take no line
            if ((currentMenu.types[c] & 8) != 0)
            {
                continue;
            }

            EncodedText item;
            if (currentMenu == languageMenu)
            {
                item = Bootstrap.getCommonString(c, currentMenu.ids[c], null);
            }
            else
            {
                item = Bootstrap.getText(currentMenu.ids[c], null);
            }
            Bootstrap.setData(textFont);
            int w = Bootstrap.renderMeasureText(item);
            // Entries with flag 0 are centred and can carry cursor arrows; the rest are drawn from
            // x 2 and never show arrows.
            if (currentMenu.flags[c] == 0)
            {
                // The arrows advance at most once every 100 ms no matter how often paint runs, and
                // cycle through 12 phases.
                if (System.currentTimeMillis() - lastFrameTime > 100L)
                {
                    cursorFrame++;
                    lastFrameTime = System.currentTimeMillis();
                }
                cursorFrame %= 12;
                int lefter = 0;
                if ((currentMenu.types[c] & 2) != 0)
                {
                    // Entries with a right-side value are moved 7 pixels left of centre.
                    lefter = -7;
                }

                Bootstrap.renderText(item, lefter + (128 - w >> 1), y + 3 + 3, Graphics.TOP | Graphics.LEFT);
                if (currentMenu.cursor == c)
                {
                    // Two triangles point inward at the text from both sides and move out by up to
                    // 5 pixels as cursorFrame grows.
                    Bootstrap.fillTriangle(lefter + (128 - w >> 1) - 3 - (cursorFrame >> 1) - 2, y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1), lefter + (128 - w >> 1) - 4 - 3 - (cursorFrame >> 1) - 2, y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1) - 4, lefter + (128 - w >> 1) - 4 - 3 - (cursorFrame >> 1) - 2, y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1) + 4, 0xFF);
                    Bootstrap.fillTriangle(lefter + (w + 128 >> 1) + 3 + (cursorFrame >> 1), y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1), lefter + (w + 128 >> 1) + 4 + 3 + (cursorFrame >> 1), y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1) - 4, lefter + (w + 128 >> 1) + 4 + 3 + (cursorFrame >> 1), y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1) + 4, 0xFF);
                }
            }
            else
            {
                Bootstrap.renderText(item, 2, y + 3 + 3, Graphics.TOP | Graphics.LEFT);
            }
            // Entries with a value shown on the right
            if ((currentMenu.types[c] & 2) != 0)
            {
                EncodedText valueText = null;
                byte valueOffset = 0;
                switch (currentMenu.ids[c])
                {
                    case 36:
                        // The two settings offset into glyph runs starting at 37 and 47; the flags
                        // for 54 and 55 pick glyph 5 when set and 6 when clear.
                        valueText = Bootstrap.getText(37 + skirmishDifficulty, null);
                    break;
                    case 41:
                        valueText = Bootstrap.getText(47 + skirmishVariant, null);
                    break;
                    case 54:
                        valueOffset = 0;
                        if (!soundOn)
                        {
                            valueOffset = 1;
                        }
                        valueText = Bootstrap.getText(5 + valueOffset, null);
                    break;
                    case 55:
                        valueOffset = 0;
                        if (!vibrationOn)
                        {
                            valueOffset = 1;
                        }
                        valueText = Bootstrap.getText(5 + valueOffset, null);
                    break;
                    default:
                    break;
                }
                // The value is drawn against x 121, and when the entry is selected it gets one
                // arrow just left of its measured width and one at the right edge.
                Bootstrap.renderText(valueText, 121, y + 3 + 3, Graphics.TOP | Graphics.RIGHT);
                if (currentMenu.cursor == c)
                {
                    int ww = Bootstrap.renderMeasureText(valueText);
                    Bootstrap.fillTriangle(128 - ww - 10, y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1), 128 - ww - 14, y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1) - 4, 128 - ww - 14, y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1) + 4, 0xFF);
                    Bootstrap.fillTriangle(123, y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1), 126, y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1) - 4, 126, y + 3 + 3 + (Bootstrap.getFontLineHeight() >> 1) + 4, 0xFF);
                }
            }
            // Rows are 12 pixels apart, and hidden rows are skipped before this step, so they
            // leave no gap.
            y += 12;
        }
        repaintNeeded = false;
    }

    private static void drawCoinsHud(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        g.setColor(0xff);
        g.fillRect(0, 0, 128, 0);
        g.setColor(0);

        EncodedText coinText = EncodedText.fromString(coins + " $", 1);
        int w = Bootstrap.renderMeasureText(coinText);

        g.fillRect(114 - w, 0, w + 4, Bootstrap.getFontLineHeight() + 2);
        Bootstrap.setData(hudFont);
        Bootstrap.renderText(coinText, 116, 0, Graphics.TOP | Graphics.RIGHT);

        // Maps the values onto a bar of up to 40 lines: with capacity 225 and strikePowerDrain 0, h is 225
        // * 80 / 225 / 2 = 40.
        int h = (Building.capacity - strikePowerDrain) * 80 / 225 / 2;
        int hh = Building.load * 80 / 225 / 2;

        if (ScriptVm.registers[26] == 0)
        {
            g.setColor(564651);
        }
        else
        {
            // Blink between the two bar colours
            ++flashCounter;
            if (flashCounter > 4)
            {
                flashCounter = 0;
                // flashColor starts at 0, so the bar is black until the first flip turns it to
                // 564651.
                if (flashColor == 564651)
                {
                    flashColor = 0xff0000;
                }
                else
                {
                    flashColor = 564651;
                }
            }
            g.setColor(flashColor);
        }
        // The background is (h + 1) * 2 pixels tall, leaving room for h one-pixel lines set two
        // pixels apart.
        g.fillRect(118, 0, 128, (h + 1) << 1);

        g.setColor(0xff00);
        // The first h - hh lines are green and the last hh lines, the share given by
        // Building.load, are red.
        for (int i = 0; i < h - hh; i++)
        {
            g.fillRect(120, 1 + (i << 1), 6, 1);
        }

        g.setColor(0xff0000);
        for (int i = h - hh; i < h; i++)
        {
            g.fillRect(120, 1 + (i << 1), 6, 1);
        }
    }
    /*
 * Runs the per-frame game update and the 4×4 building grid that the player edits with a cursor.
 * updateFrame is the frame step: it advances squads, grid cells, the air strike, effect slots and the
 * missile pool, moves the camera and checks script conditions. It does the fullest work in states
 * 2 and 6 and a lighter pass in state 1. loadCommands opens a command list for the cell under the
 * cursor, and canBuild, getCost, buildSelected and selectUnit check and apply the chosen entry.
 * findNearestCell and findSnapPosition give units a reachable spot beside a building, packed into
 * one int. Nearly all state is static and shared across these methods.
 */
	private void updateFrame(long now)
	{
	        // One time step, taken from lastUpdateTime, is shared by every subsystem updated this
	        // frame.
	        int delta = (int)(now - this.lastUpdateTime);
	        switch (mode)
	        {
	        case 1:
	        {
	          int elapsed = (int)(now - this.lastUpdateTime);
	          for (int s = 0; s < 2; s++) {
	            if ((squads[s] != null) && (squads[s].hasUnits)) {
	              squads[s].updateAll(now, elapsed, true);
	            }
	          }
	          if (bannerActive) {
	            tickBanner(elapsed);
	          }
	          updateCells(now, elapsed);
	          scrollView(4);
	          updateScroll();
	          if (ScriptVm.runAll()) {
	            this.runScriptLoop();
	          }
	          break;
	        }
	        case 2:
	        case 6:
	        {
	          if (soundOn && SoundPlayer.getCurrentSound() != 61) {
	            SoundPlayer.setLoopCount(0);
	            SoundPlayer.play(61);
	          }

	          // held direction keys accelerate the scroll, released keys let it decay
	          int keys;
	          // Pressing toward a direction first halves any speed in the opposite direction, then
	          // steps one unit, capped at ±20. For example, scrollSpeedX 6 with the 0x804 mask held
	          // becomes 3, then 2, and after enough frames reaches -20. Once released, -20 decays
	          // to -10, -5, -2, -1 and then 0, because Java division truncates toward zero.
	          if (((keys = this.keyBuffer) & 0x804) != 0) {
	            if (scrollSpeedX > 0) {
	              scrollSpeedX /= 2;
	            }
	            if (--scrollSpeedX < -20) {
	              scrollSpeedX = -20;
	            }
	          }
	          else if ((keys & 0x2008) != 0) {
	            if (scrollSpeedX < 0) {
	              scrollSpeedX /= 2;
	            }
	            if (++scrollSpeedX > 20) {
	              scrollSpeedX = 20;
	            }
	          }
	          else {
	            scrollSpeedX /= 2;
	          }

	          if ((keys & 0x201) != 0) {
	            if (scrollSpeedY > 0) {
	              scrollSpeedY /= 2;
	            }
	            if (--scrollSpeedY < -20) {
	              scrollSpeedY = -20;
	            }
	          }
	          else if ((keys & 0x8002) != 0) {
	            if (scrollSpeedY < 0) {
	              scrollSpeedY /= 2;
	            }
	            if (++scrollSpeedY > 20) {
	              scrollSpeedY = 20;
	            }
	          }
	          else {
	            scrollSpeedY /= 2;
	          }

	          // The focus point is clamped to stay 12 pixels inside the map, but only on the axis
	          // that is moving.
	          if (scrollSpeedX > 0) {
	            if ((cursorX += scrollSpeedX) > mapWidth - 12)
	              cursorX = mapWidth - 12;
	          }
	          else if (scrollSpeedX < 0 && (cursorX += scrollSpeedX) < 12) {
	            cursorX = 12;
	          }

	          if (scrollSpeedY > 0) {
	            if ((cursorY += scrollSpeedY) > mapHeight - 12)
	              cursorY = mapHeight - 12;
	          }
	          else if (scrollSpeedY < 0 && (cursorY += scrollSpeedY) < 12) {
	            cursorY = 12;
	          }

	          // The view is moved only as far as needed to keep the focus point at least 12 pixels
	          // from each view edge.
	          if ((pendingScrollX == 0) && (pendingScrollY == 0))
	          {
	            if (viewX > cursorX - 12) {
	              viewX = cursorX - 12;
	            }
	            if (viewX < cursorX + 12 - viewWidth) {
	              viewX = cursorX + 12 - viewWidth;
	            }
	            if (viewY > cursorY - 12) {
	              viewY = cursorY - 12;
	            }
	            if (viewY < cursorY + 12 - viewHeight)
	              viewY = cursorY + 12 - viewHeight;
	          }

	          if ((this.strikeArmed) && ((this.keyBuffer & 0x1FF0F) != 0)) {
	            focusOn(cursorX, cursorY, true);
	          }

	          // Player squads sit in slots 0 and 1, and the opposing side's squads start at slot
	          // 2, counted by squadCounts[1].
	          for (int s = 0; s < squadCounts[0]; s++) {
	            squads[s].updateAll(now, delta, true);
	          }

	          for (int s = 0; s < squadCounts[1]; s++) {
	            squads[(s + 2)].updateAll(now, delta, true);
	          }

	          updateCells(now, delta);

	          if (this.strikeActive)
	          {
	            int step = delta;
	            // blastDelay starts at 0, so the first frame at once sets off six blasts around
	            // the strike position, then repeats them every 660 ms.
	            if (this.blastDelay <= 0)
	            {
	              addEffect(this.strikeX, this.strikeY, 255);
	              addEffect(this.strikeX, (short)(this.strikeY - 32), 255);
	              addEffect((short)(this.strikeX - 32), (short)(this.strikeY - 10), 255);
	              addEffect((short)(this.strikeX + 32), (short)(this.strikeY - 10), 255);
	              addEffect((short)(this.strikeX - 21), (short)(this.strikeY + 21), 255);
	              addEffect((short)(this.strikeX + 21), (short)(this.strikeY + 21), 255);

	              this.blastDelay = 660;
	            }
	            this.blastDelay -= step;
	            this.strikeTimer -= step;

	            // While strikeTimer stays positive, every opposing member within distance 100 of the
	            // strike point receives a third of this frame's step. When the timer runs out, the strike
	            // phase ends.
	            if (this.strikeTimer > 0) {
	              for (int s = 0; s < squadCounts[1]; s++) {
	                for (int member = 0; member < squads[(s + 2)].count; member++) {
	                  if (approxDistance(this.strikeX - squads[(s + 2)].units[member].centerX, this.strikeY - squads[(s + 2)].units[member].centerY) < 100) {
	                    squads[(s + 2)].units[member].takeDamage(step / 3);
	                  }
	                }
	              }
	            }
	            else {
	              this.strikeActive = false;
	            }
	          }

	          long deltaLong = delta;
	          // Each slot counts frames 1 to 10, one step per 66 ms, and returns to 0 after frame
	          // 10. Only one step is taken per update, so with delta 150 the counter goes from 0
	          // to 150 and then to 84, advancing once.
	          for (int effect = 0; effect < 10; effect++) {
	            if (effectActive[effect] != 0) {
	              effectTime[effect] = (short)(effectTime[effect] + deltaLong);
	              if (effectTime[effect] >= 66) {
	                effectTime[effect] -= 66;
	                effectActive[effect]++;

	                if (effectActive[effect] > 10) {
	                  effectActive[effect] = 0;
	                }
	              }
	            }
	          }

	          if (bannerActive) {
	            tickBanner(delta);
	          }

	          for (int slot = 0; slot < 10; slot++)
	          {
	            Missile missile;
	            if ((missile = Missile.pool[slot]).active != 0)
	            {
	              if ((missile.target != null) && missile.target.disposed) {
	                missile.active = 0;
	                missile.target = null;
	              }
	              else {
	                // State 1 is flight, state 2 is impact and state 3 is done. Any other value
	                // skips the slot through continue.
	                switch (missile.active) {
	                case 1:
	                {
	                  int flightTime;
	                  // Flight ends once travel time multiplied by xv per second reaches
	                  // remainder. At that point the missile switches to impact with a fresh start
	                  // time, and continue skips the clearing code below.
	                  if ((flightTime = (int)(now - missile.startTime)) * missile.speed / 1000 >= missile.remaining) {
	                    missile.active = 2;
	                    missile.ticks = 0;
	                    missile.startTime = now;
	                    continue;
	                  }

	                  // Position is linear in time: the starting point plus the per-second step
	                  // scaled by the elapsed milliseconds.
	                  missile.currentX = (short)(missile.startX + missile.stepX * flightTime / 1000);
	                  missile.currentY = (short)(missile.startY + missile.stepY * flightTime / 1000);

	                  // explosive shots keep a short trail of past positions
	                  if ((missile.kind == 2) || (missile.kind == 3))
	                  {
	                    // When the trail is full, every entry shifts down one place so the oldest
	                    // position is dropped before the newest is appended.
	                    if (missile.pathIndex >= missile.pathX.length) {
	                      for (int t = 0; t < missile.pathIndex - 1; t++) {
	                        missile.pathX[t] = missile.pathX[(t + 1)];
	                        missile.pathY[t] = missile.pathY[(t + 1)];
	                      }
	                      missile.pathIndex--;
	                    }
	                    missile.pathX[missile.pathIndex] = missile.currentX;
	                    missile.pathY[missile.pathIndex] = missile.currentY;
	                    missile.pathIndex++;
	                  }

	                  missile.ticks++;
	                  continue;
	                }
	                case 2:
	                  switch (missile.kind)
	                  {
	                  // Impact effects run only when frame is 0, which the flight-to-impact switch
	                  // sets. Type 1 deals direct damage, while types 2 and 3 explode with radius
	                  // 16 or 32.
	                  case 1:
	                    if (missile.ticks == 0) {
	                      missile.target.takeDamage(missile.damage);
	                    }
	                    break;
	                  case 2:
	                    if (missile.ticks == 0) {
	                      missile.damageInRadius(16, missile.targetX, missile.targetY);
	                    }
	                    missile.active = 3;
	                    break;
	                  case 3:
	                    if (missile.ticks == 0) {
	                      missile.damageInRadius(32, missile.targetX, missile.targetY);
	                    }
	                    missile.active = 3;
	                    break;
	                  default:
	                    break;
	                  }
	                  break;
	                case 3:
	                  break;
	                default:
	                  continue;
	                }

	                // Impact and done states both reach this block, so a missile is cleared in the
	                // same frame it resolves.
	                if (missile.kind == 1) {
	                  missile.active = 0;
	                  missile.target = null;
	                }
	                else {
	                  missile.ticks = (byte)((now - missile.startTime) / 200L);
	                  missile.active = 0;
	                  missile.target = null;
	                }
	              }
	            }
	          }

	          if (!this.strikeArmed) {
	            scrollView(16);
	          }
	          else {
	            scrollView(4);
	          }
	          updateScroll();

	          Unit.globalAlarm = false;

	          // The short-circuit order means update accumulates time only while both conditions
	          // hold. Each 2000 ms that passes removes one strikePowerDrain step and refreshes the
	          // buildings.
	          if (strikePowerDrain > 0 && ScriptVm.registers[5] > 0 && (drainTimer += delta) >= 2000) {
	            drainTimer -= 2000;
	            strikePowerDrain--;
	            Building.updateTowerStates();
	          }

	          // Because && binds tighter than ||, vars[29] is set when vars[3] is non-zero and
	          // either vars[4] is 0, or there are no squads and either load exceeds capacity or
	          // vars[7] and vars[13] are both 0.
	          if (ScriptVm.registers[3] != 0 && (ScriptVm.registers[4] == 0 || playerSquadsLeft == 0
	              && (Building.load > Building.capacity || ScriptVm.registers[7] == 0 && ScriptVm.registers[13] == 0))) {
	            ScriptVm.registers[29] = 1;
	          }

	          if (ScriptVm.runAll()) {
	            this.runScriptLoop();
	          }

	          // missionTime gathers the total time spent in these play states.
	          missionTime += delta;
	          return;
	        }
	        default:
	          break;
	        }
	      }

	  /**
	   * The cell index is (row << 2) + col on the 4-wide grid. For a building of type 2 (cost 400)
	   * with health 50 of 100, command 11 returns -200, so subtracting it adds coins, and command
	   * 12 returns 200. Other zero-cost commands return 0. Multiplication happens before the
	   * integer division.
	   */
	  private static int getCost(int commandIndex)
	  {
	    int cell = (cursorRow << 2) + cursorCol;
	    if (costTable[commandIndex] <= 0) {
	      switch (commandIndex) {
	      case 11:
	        return -(costTable[cells[cell].type] * cells[cell].health / cells[cell].maxHealth);
	      case 12:
	        return costTable[cells[cell].type] * (cells[cell].maxHealth - cells[cell].health) / cells[cell].maxHealth;
	      }
	      
	      return 0;
	    }
	    
	    return costTable[commandIndex];
	  }

	  /**
	   * Commands are allowed at once if their unlockedCommands bit is set, if they match highlightCommand, or if
	   * they are command 1. Otherwise all commandRequirements bits must be present in builtTypes; command 8, for
	   * example, needs both 4 and 16 (mask 20). A set lockedCommands bit blocks the command.
	   * Finally, command 11 needs a cell whose type is not 0, and command 12 needs a damaged cell.
	   */
	  private static boolean canBuild(int commandIndex)
	  {
	    if (((unlockedCommands & 1 << commandIndex) != 0) || (commandIndex == highlightCommand) || (commandIndex == 1)) {
	      return true;
	    }
	    
	    if ((builtTypes & commandRequirements[commandIndex]) != commandRequirements[commandIndex]) {
	      return false;
	    }
	    
	    if ((lockedCommands & 1 << commandIndex) != 0) {
	      return false;
	    }

	    short row = cursorRow;
	    short col = cursorCol;
	    switch (commandIndex) {
	    case 11:
	      if (cells[((row << 2) + col)].type == 0) {
	        return false;
	      }
	      
	      break;
	    case 12:
	      if (cells[((row << 2) + col)].health == cells[((row << 2) + col)].maxHealth) {
	        return false;
	      }
	      
	      break;
	    }
	    

	    return true;
	  }

	 /**
	  * The cost is read after the cell has been replaced, so getCost sees the new building for
	  * commands priced from the cell. savedCursorMode, saved by loadCommands, brings back the
	  * menu that was open before.
	  */
	 private static void buildSelected()
	  {
	    short row = cursorRow;
	    short col = cursorCol;
	    cells[((row << 2) + col)] = new Building(commandList[commandIndex], (byte)0, (byte)col, (byte)row, true);
	    Building.updateTowerStates();

	    cursorMode = savedCursorMode;

	    coins -= getCost(commandList[commandIndex]);
	    highlightCommand = -1;

	    highlightCommandText = -1;
	    SoundPlayer.setLoopCount(1);
	    SoundPlayer.play(62);
	  }

	/**
	 * If the active squad is not full, hoverIndex becomes the first slot that is not occupied.
	 * A squad of 5 keeps slot 0. The view then centres on that slot's offset from the squad
	 * centre. highlightCommand and highlightCommandText are reset even when no squad is present.
	 */
	private void selectUnit()
	{
	    selectedUnitType = commandList[commandIndex];

	    new StringBuffer().append("unitID: ").append(selectedUnitType).toString();
	    if (squads[activeSquad] != null)
	    {
	      cursorMode = 2;
	      hoverIndex = 0;

	      if (squads[activeSquad].count != 5) {
	        while (squads[activeSquad].occupied[hoverIndex]) {
	          hoverIndex++;
	        }
	      }
	      focusOn(squads[activeSquad].centerX + Squad.offsets[hoverIndex][0], squads[activeSquad].centerY + Squad.offsets[hoverIndex][1], true);
	      
	      knownCommands |= 1 << commandList[commandIndex];
	    }

	    highlightCommand = -1;
	    highlightCommandText = -1;
	}

	/**
	 * Empty cells (type -1) get the defaultCommands list. Cells in state 3 open no menu and leave
	 * commands unchanged. Other types get fixed lists, and any type not listed gets fallbackCommands. The
	 * current cursorMode is saved so that buildSelected can return to it.
	 */
	private void loadCommands()
	{
    int cell = (cursorRow << 2) + cursorCol;
	  byte[] options = null;

    if (cells[cell].type == -1)
    {
      options = this.defaultCommands;
      savedCursorMode = cursorMode;
      cursorMode = 1;
    } else {
      if (cells[cell].state == 3)
      {
        return;
      }
      switch (cells[cell].type)
      {
      case 0:
        options = new byte[] { 12, 13 };

        break;
      case 2:
        options = new byte[] { 7, 8, 11, 12, 13 };

        break;
      case 5:
        options = new byte[] { 9, 10, 11, 12, 13 };

        break;
      default:
        options = fallbackCommands;
      }

      savedCursorMode = cursorMode;
      cursorMode = 1;
    }

    commandList = options;
    commandIndex = 0;
	}

	/**
	 * Direction 3 moves left, 2 moves right, 0 moves up and 1 moves down. The edge test comes
	 * first in each condition, so cells is never read at an out-of-range target such as -1. Cells
	 * of type -3 or -2 block the move.
	 */
	private static void moveCursor(int direction)
	{
	    int row = cursorRow;
	    int col = cursorCol;

	    switch (direction) {
	    case 3:
	      int target = (row << 2) + col - 1;
	      if ((col > 0) && (cells[target].type != -3) && (cells[target].type != -2))
	      {
	        markCleared(cursorCol, cursorRow);
	        col--;
	        cursorCol = ((short)(cursorCol - 1));
	        fillAround(cursorCol, cursorRow, Building.placeholderB);
	      }
	      break;
	    case 2:
	      target = (row << 2) + col + 1;
	      if ((col < 3) && (cells[target].type != -3) && (cells[target].type != -2))
	      {
	        markCleared(cursorCol, cursorRow);
	        col++;
	        cursorCol = ((short)(cursorCol + 1));
	        fillAround(cursorCol, cursorRow, Building.placeholderB);
	      }
	      break;
	    case 0:
	      target = (row - 1 << 2) + col;
	      if ((row > 0) && (cells[target].type != -3) && (cells[target].type != -2))
	      {
	        markCleared(cursorCol, cursorRow);
	        row--;
	        cursorRow = ((short)(cursorRow - 1));
	        fillAround(cursorCol, cursorRow, Building.placeholderB);
	      }
	      break;
	    case 1:
	      target = (row + 1 << 2) + col;
	      if ((row < 3) && (cells[target].type != -3) && (cells[target].type != -2))
	      {
	        markCleared(cursorCol, cursorRow);
	        row++;
	        cursorRow = ((short)(cursorRow + 1));
	        fillAround(cursorCol, cursorRow, Building.placeholderB);
	      } 
	    
	      break;
	    default:
	      break;

	    }

	    // The focus point is set to the cell centre even when the cursor did not move. Cells are
	    // 20 pixels wide, so column 2 gives originX + 50.
	    cursorX = (originX + 10 + col * 20);
	    cursorY = (originY + row * 20 + 10);
	 
	    pendingScrollX = (cursorX - (viewX + (viewWidth >> 1)));
	    pendingScrollY = (cursorY - (viewY + (viewHeight >> 1)));
	    clampView();
	}

  /**
   * Only cells with a type of 0 or more are updated. A cell whose health falls to 0 or below is
   * destroyed, counted in buildingsLost, replaced by placeholderC, and then all buildings are
   * refreshed.
   */
  private static void updateCells(long now, int delta)
  {
    for (int idx = 0; idx < cells.length; idx++) {
      if (cells[idx].type >= 0) {
        cells[idx].update(now, delta);

        if (cells[idx].health <= 0) {
          cells[idx].remove(idx);
          buildingsLost = (byte)(buildingsLost + 1);
          if (vibrationOn) SoundPlayer.vibrate(700);
          cells[idx] = Building.placeholderC;
          Building.updateTowerStates();
        }
      }
    }

  }

  // returns the free neighbour of the building closest to (x, y), packed as (x << 16) + y
  private static int findSnapPosition(Building building, int x, int y)
  {
    if (building != null) {
      int left = building.centerX;
      int top = building.centerY;
      // This large starting distance lets any unblocked neighbour win the first comparison.
      int bestDist = 268435455;
      int bestIndex = -1;

      for (int n = 0; n < PathFinder.neighborOffsets.length; n++)
      {
        // Neighbour offsets are scaled by 20 pixels, one grid cell.
        int candX = left + (PathFinder.neighborOffsets[n][0] << 1) * 10;
        int candY = top + (PathFinder.neighborOffsets[n][1] << 1) * 10;

        if (isBlocked(candX, candY)) {
          continue;
        }
        int dist;
        if ((dist = approxDistance(candX - x, candY - y)) < bestDist) {
          bestDist = dist;
          bestIndex = n;
        }
      }

      // If every neighbour is blocked, the building's own top-left corner is used instead. For
      // left 40, top 60 and offset (1, 0), the packed result is 60 × 65536 + 60 = 3932220.
      int snapX = (bestIndex != -1) ? (left + (PathFinder.neighborOffsets[bestIndex][0] << 1) * 10) : left;
      int snapY = (bestIndex != -1) ? (top + (PathFinder.neighborOffsets[bestIndex][1] << 1) * 10) : top;

      return (snapX << 16) + snapY;
    }

    // -1 is the result for a null building, which findNearestCell passes when no cell qualified.
    return -1;
  }

  /**
   * Distances are squared distances to each cell's left/top corner. A match of the requested type
   * is preferred over the nearest cell of any type, and the nearest cell is used only when anyType
   * is true. unit.target is changed only when unit.frame is 21. The result is a packed snap
   * position, or -1 when nothing qualifies.
   */
  static int findNearestCell(int x, int y, int type, boolean anyType, Unit unit)
  {
    Building nearest = null;
    Building nearestOfType = null;

    int bestDist = 268435455;
    int bestTypeDist = 268435455;
 
    for (int idx = 0; idx < cells.length; idx++) {
      if (cells[idx].type >= 0) {
        int row = idx / 4;
        int col = idx % 4;

        // interior cells fully surrounded by buildings cannot be reached
        boolean enclosed = false;

        // Only cells in rows and columns 1 to 2 can be enclosed. Edge cells always count as
        // reachable.
        if ((row != 0) && (col != 0) && (row != 3) && (col != 3)) {
          enclosed = true;
          for (int n = 0; n < PathFinder.neighborOffsets.length; n++) {
            // For interior cells, column plus offset and row plus offset stay within 0 to 3 as
            // long as neighborOffsets holds unit steps.
            int neighbor = col + PathFinder.neighborOffsets[n][0] + (row + PathFinder.neighborOffsets[n][1] << 2);

            if (cells[neighbor].type < 0)
            {
              enclosed = false;
              break;
            }
          }

        }

        if (!enclosed) {
          int dist;
          if ((dist = (x - cells[idx].centerX) * (x - cells[idx].centerX) + (y - cells[idx].centerY) * (y - cells[idx].centerY)) < bestDist) {
            bestDist = dist;
            nearest = cells[idx];
          }
          if ((cells[idx].type == type) && (dist < bestTypeDist)) {
            bestTypeDist = dist;
            nearestOfType = cells[idx];
          }
        }
      }
    }
    if (nearestOfType != null) {
      if (unit.type == 21) {
        unit.target = nearestOfType;
      }
      return findSnapPosition(nearestOfType, x, y);
    }

    if (anyType) {
      if (unit.type == 21) {
        unit.target = nearest;
      }
      return findSnapPosition(nearest, x, y);
    }
    return -1;
  }
    /*
 * Draws one frame of the game screen through drawFrame, using static and instance fields that hold
 * the camera, the 4x4 build grid, the squads, missiles, effects and dialogs. Layers are painted in
 * a fixed order, so later ones cover earlier ones: tile map, grid and buildings, squads, missiles,
 * particles, strips, cursor, build menu, coin HUD, edge arrow, dialogs, banner. The mode field
 * chooses which layers appear. While drawing, the method also sets leftSoftKey and rightSoftKey,
 * and a later write in the same frame replaces an earlier one. It also advances animation
 * counters, so each call counts as one frame.
 */

    /**
     * Paints everything for the current mode. It also steps arcStart/arcSweep, markerPhase and
     * animFrame, so calling it twice in one frame speeds those up.
     */
    private void drawFrame(Graphics graphics) {
        // The background fill covers 128x160, but this clip limits every draw until the menu code
        // changes it.
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(13399842);
        graphics.fillRect(0, 0, 128, 160);

        // tile map, 16x16 tiles
        short[] view = {(short) viewX, (short) viewY, (short) viewWidth, (short) viewHeight, 0, 0};
        // Screen y of the first tile row, which is minus viewY modulo 16 for a non-negative
        // scroll. For viewY = 37: 0 - 37 + (2 << 4) = -5, so row 2 starts 5 pixels above the
        // view.
        int firstTileY = view[5] - view[1] + (view[1] / 16 << 4);
        int firstTileX = view[4] - view[0] + (view[0] / 16 << 4);
        int tileY = firstTileY;
        // Rows run from viewY/16 to (viewY + viewHeight - 1)/16 inclusive. For viewY 37
        // and viewHeight 160 that is rows 2..12, so tileMap must reach that far.
        for (int row = view[1] / 16; row <= (view[1] + view[3] - 1) / 16; row++) {
            int tileX = firstTileX;
            for (int col = view[0] / 16; col <= (view[0] + view[2] - 1) / 16; col++) {
                Bootstrap.setGraphics(graphics);
                if (tileMap[row][col] > 1) {
                    Bootstrap.drawPixels(tilePixels, tileScanLength, moduleX[tileMap[row][col]],
                            moduleY[tileMap[row][col]], 16, 16, tileFlags[row][col], tileX, tileY);
                } else if (tileMap[row][col] == 1) {
                    graphics.setColor(16764040);
                    graphics.fillRect(tileX, tileY, 16, 16);
                }
                tileX += 16;
            }
            tileY += 16;
        }

        // 4x4 build grid with the cursor box
        if (mode == 1) {
            if (buildPhase) {
                leftSoftKey = 14;
            } else {
                leftSoftKey = -1;
            }
            rightSoftKey = 10;
            int gridX = originX - viewX;
            int gridY = originY - viewY;
            for (int gridRow = 0; gridRow < 4; gridRow++) {
                int cellX = gridX;
                int cellY = gridY + gridRow * 20;
                for (int gridCol = 0; gridCol < 4; gridCol++) {
                    // The outline is inset by one pixel, with corners at +1 and +19 of the
                    // 20-pixel cell, so the outlines of neighbouring cells never touch.
                    if (cells[(gridRow << 2) + gridCol].type != -3) {
                        if (cells[(gridRow << 2) + gridCol].type == -2) {
                            graphics.setColor(-16777063);
                        } else {
                            graphics.setColor(-16711936);
                        }
                        graphics.setStrokeStyle(1);
                        graphics.drawLine(cellX + 1, cellY + 1, cellX + 1 + 20 - 2, cellY + 1);
                        graphics.drawLine(cellX + 1 + 20 - 2, cellY + 1, cellX + 1 + 20 - 2, cellY + 1 + 20 - 2);
                        graphics.drawLine(cellX + 1 + 20 - 2, cellY + 1 + 20 - 2, cellX + 1, cellY + 1 + 20 - 2);
                        graphics.drawLine(cellX + 1, cellY + 1 + 20 - 2, cellX + 1, cellY + 1);
                        graphics.setStrokeStyle(0);
                    }
                    cellX += 20;
                }
            }
            // Cursor cell box. For cursorCol 2, topLeftX = gridX + 40 and topRightX = gridX + 59, then
            // topLeftX moves in to gridX + 41 so the top-left corner sits inside the outline.
            topLeftX = (short) (gridX + cursorCol * 20);
            topLeftY = (short) (gridY + cursorRow * 20);
            topRightX = (short) (topLeftX + 20 - 1);
            topRightY = (short) (topLeftY + 1);
            bottomRightX = (short) (topLeftX + 20 - 1);
            bottomRightY = (short) (topLeftY + 20 - 1);
            bottomLeftX = (short) (topLeftX + 1);
            bottomLeftY = (short) (topLeftY + 20 - 1);
            topLeftX++;
            topLeftY++;
            drawSweepLine(graphics, 20, 16777215);
        }

        // visible buildings, the selected one framed
        for (int i = 0; i < 16; i++) {
            // The type check comes first, so the position test only runs on building cells.
            // A building is drawn when its x, y lies in the view grown by 20 pixels on each side.
            if (cells[i].type >= 0 && viewX <= cells[i].centerX + 20
                    && viewY <= cells[i].centerY + 20
                    && viewX + viewWidth + 20 >= cells[i].centerX
                    && viewY + viewHeight + 20 >= cells[i].centerY) {
                // Frames buildings whose type equals highlightCellType, where -1 frames none. The
                // 20-pixel box is centred on the building by starting 10 pixels up and left.
                if (highlightCellType != -1 && cells[i].type == highlightCellType) {
                    int bx = cells[i].centerX - viewX;
                    int by = cells[i].centerY - viewY;
                    topLeftX = (short) (bx - 10);
                    topLeftY = (short) (by - 10);
                    topRightX = (short) (topLeftX + 20 - 1);
                    topRightY = (short) (topLeftY + 1);
                    bottomRightX = (short) (topLeftX + 20 - 1);
                    bottomRightY = (short) (topLeftY + 20 - 1);
                    bottomLeftX = (short) (topLeftX + 1);
                    bottomLeftY = (short) (topLeftY + 20 - 1);
                    topLeftX++;
                    topLeftY++;
                    drawSweepLine(graphics, 20, 16742195);
                }
                cells[i].draw(graphics);
            }
        }

        // Squads 0 and 1 are painted only while hasUnits is set, and null entries are skipped.
        for (int i = 0; i < 2; i++) {
            if (squads[i] == null) {
                continue;
            }
            if (squads[i].hasUnits) {
                squads[i].paint(graphics);
            }
            if (i == activeSquad) {
                squads[i].drawMarkers();
            }
        }

        for (int i = 0; i < squadCounts[1]; i++) {
            squads[2 + i].paint(graphics);
        }

        // Draws the active squad's markers again after the extra sheets, so they end up on top.
        if (squads[activeSquad] != null && squads[activeSquad].hasUnits) {
            squads[activeSquad].drawMarkers();
        }

        if (mode == 1) {
            // Label for the building under the cursor: a black box 10 pixels wider than the text
            // and centred on 128. For width 40 it starts at x 39 and is 50 wide.
            if (cursorMode == 0 && cells[(cursorRow << 2) + cursorCol].type >= 0) {
                graphics.setColor(0);
                scratchText = Bootstrap.getText(commandTextIds[cells[(cursorRow << 2) + cursorCol].type], scratchText);
                Bootstrap.setData(hudFont);
                int labelWidth = Bootstrap.renderMeasureText(scratchText);
                int lineHeight = Bootstrap.getFontLineHeight();
                graphics.fillRect((128 - labelWidth - 10) / 2, 25, labelWidth + 10, lineHeight + 2);
                Bootstrap.renderText(scratchText, 64, 26, Graphics.HCENTER);
            }

            // A flag over each of the first squadCounts[0] squads at their centre: a 8x4 coloured
            // cloth on a 2x8 pole.
            for (int i = 0; i < squadCounts[0]; i++) {
                if (squads[i].hasUnits) {
                    int px = squads[i].centerX - viewX;
                    int py = squads[i].centerY - viewY;

                    graphics.setColor(i == 0 ? 13434675 : 3387645);
                    graphics.fillRect(px, py - 8, 8, 4);
                    graphics.setColor(7696749);
                    graphics.fillRect(px + 1, py - 8 + 4, 2, 8);
                }
            }

            // Text 85 and its line wrapping are built once and kept in these fields, so later
            // frames reuse them.
            if (emptyCellHint == null) {
                emptyCellHint = Bootstrap.getText(85, null);
            }

            if (emptyCellHintLines == null) {
                emptyCellHintLines = Bootstrap.splitString(emptyCellHint, null, 64, (short) 124);
            }

            // The wrapped help text is shown only while the cursor is on a cell of type -1.
            if (cells[(cursorRow << 2) + cursorCol].type == -1) {
                Bootstrap.renderLines(emptyCellHint, emptyCellHintLines, 1, emptyCellHintLines[0], 2, 2, Graphics.TOP | Graphics.LEFT);
            }

            // Comes after the grid's soft keys, so cursorMode 2 overrides them.
            if (cursorMode == 2) {
                leftSoftKey = 7;
                rightSoftKey = 8;
            }
        }

        if (mode == 2) {
            if (squads[0] != null) {
                for (int i = 0; i < 2; i++) {
                    // Flags the start point of a squad only once approxDistance puts its centre at
                    // least 20 from there.
                    if (squads[i] != null && squads[i].hasUnits
                            && approxDistance(squads[i].startX - squads[i].centerX, squads[i].startY - squads[i].centerY) >= 20) {
                        int px = squads[i].startX - viewX;
                        int py = squads[i].startY - viewY;

                        graphics.setColor(i == 0 ? 13434675 : 3387645);
                        graphics.fillRect(px, py - 8, 8, 4);
                        graphics.setColor(7696749);
                        graphics.fillRect(px + 1, py - 8 + 4, 2, 8);
                    }
                }
            }

            // missiles with their smoke trails
            for (int shotIndex = 0; shotIndex < 10; shotIndex++) {
                Missile shot;
                // Only pool slots with active == 1 are drawn; the other active values fall to
                // default and draw nothing.
                if ((shot = Missile.pool[shotIndex]).active != 0) {
                    int offsetX = 0 - viewX;
                    int offsetY = 0 - viewY;
                    switch (shot.active) {
                        case 1: {
                            // Scales the direction to the tail length, so speed must be
                            // non-zero. For dir (3, 4), speed 5 and deceleration 10, the step is
                            // (6, 8).
                            int stepX = shot.deceleration * shot.stepX / shot.speed;
                            int stepY = shot.deceleration * shot.stepY / shot.speed;
                            switch (shot.kind) {
                                case 2:
                                case 3: {
                                    int spread = 50;
                                    // Smoke goes from the oldest trail point (last index) to the
                                    // newest. Each point gets trail*5/pathIndex puffs, and spread
                                    // drops by 5 per point from 50. With pathIndex 4, point 3
                                    // gets 3 puffs of size 50*3/100 = 1.
                                    for (int trail = shot.pathIndex - 1; trail >= 0; trail--) {
                                        int puffs = trail * 5 / shot.pathIndex;
                                        int trailX = shot.pathX[trail] + offsetX;
                                        int trailY = shot.pathY[trail] + offsetY;
                                        for (int puff = 0; puff < puffs; puff++) {
                                            // Random grey from 192 to 255. nextInt() % 6 can be
                                            // negative, so each puff is jittered by -5..5 pixels.
                                            int grey = (ScriptVm.random.nextInt() & 0x3f) + 192;
                                            graphics.setColor(grey, grey, grey);
                                            int size = spread * puffs / 100;
                                            int puffX = trailX + ScriptVm.random.nextInt() % 6;
                                            int puffY = trailY + ScriptVm.random.nextInt() % 6;
                                            graphics.drawLine(puffX - size, puffY - size, puffX + size, puffY + size);
                                            graphics.drawLine(puffX - size, puffY + size, puffX + size, puffY - size);
                                        }
                                        if (spread > 0) {
                                            spread -= 5;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            graphics.setColor(16777215);
                            // Every branch here ends in continue, so case 1 never falls through to
                            // the outer default. Kind 1 is a line along the step, kind 2 a 2x2
                            // dot, and kind 3 a 4x4 head with a line from one step behind to two
                            // steps ahead.
                            switch (shot.kind) {
                                case 1:
                                    graphics.drawLine(shot.currentX + offsetX, shot.currentY + offsetY, shot.currentX + stepX + offsetX, shot.currentY + stepY + offsetY);
                                    continue;
                                case 2:
                                    graphics.setColor(3381555);
                                    graphics.fillArc(shot.currentX + offsetX - 1, shot.currentY + offsetY - 1, 2, 2, 0, 360);
                                    continue;
                                case 3:
                                    graphics.fillRect(shot.currentX - 2 + offsetX, shot.currentY - 2 + offsetY, 4, 4);
                                    graphics.drawLine(shot.currentX - stepX + offsetX, shot.currentY - stepY + offsetY,
                                            shot.currentX + (stepX << 1) + offsetX, shot.currentY + (stepY << 1) + offsetY);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        default:
                            break;
                    }
                }
            }

            // Set after the mode 2 drawing, so it sets the soft keys for mode 2 frames.
            if (playerSquadsLeft > 1) {
                leftSoftKey = 13;
            } else {
                leftSoftKey = -1;
            }
            rightSoftKey = 10;
        }

        // particle effects
        if (mode != 3 && mode != 4) {
            for (int i = 0; i < 10; i++) {
                if (effectActive[i] != 0) {
                    graphics.setColor(effectColors[i]);
                    // effectActive[i] sets both the count and the jitter: a value of 3 draws 6
                    // small crosses, each within 3 pixels of the effect point.
                    for (int particle = 0; particle < effectActive[i] << 1; particle++) {
                        int particleX = effectX[i] - viewX + ScriptVm.random.nextInt() % (effectActive[i] + 1);
                        int particleY = effectY[i] - viewY + ScriptVm.random.nextInt() % (effectActive[i] + 1);
                        graphics.drawLine(particleX - 1, particleY - 1, particleX + 1, particleY + 1);
                        graphics.drawLine(particleX - 1, particleY + 1, particleX + 1, particleY - 1);
                    }
                }
            }
        }

        if (strikeActive && strikeTimer < 2000) {
            // Strips grow one pixel further apart every 300 of strikeTimer, starting at 2. The
            // step fades from 16 at the left edge to 0 at x 64 and back up. For strikeTimer 600,
            // the strip at x 32 gets (32 << 4)/64 = 8.
            int stripWidth = strikeTimer / 300 + 2;
            int stripCount = viewWidth / stripWidth;

            for (int stripIndex = 0; stripIndex < stripCount; stripIndex++) {
                int fadeStep;
                if (stripIndex * stripWidth < 64) {
                    fadeStep = (64 - stripIndex * stripWidth << 4) / 64;
                } else {
                    fadeStep = (stripIndex * stripWidth - 64 << 4) / 64;
                }
                graphics.setColor(-1 - fadeStep * 1118464);
                graphics.fillRect(stripIndex * stripWidth, 0, 1, viewHeight);
            }
        }

        // cursor
        int px = 0 + cursorX - viewX;
        int py = 0 + cursorY - viewY;
        if (mode == 2) {
            int shape;
            int color;
            // The targeting reticle is eight outer bars forming the corners of an 80x80 square
            // around the cursor, plus eight shorter bars 8 pixels inside. The plus-shaped centre
            // mark replaces the small diamond.
            if (strikeArmed) {
                shape = 1;
                color = 12582912;
                graphics.setColor(16711680);

                graphics.fillRect(px - 40, py - 40, 34, 2);
                graphics.fillRect(px - 40, py - 40, 2, 34);
                graphics.fillRect(px + 6, py - 40, 34, 2);
                graphics.fillRect(px + 40, py - 40, 2, 34);
                graphics.fillRect(px - 40, py + 40, 34, 2);
                graphics.fillRect(px - 40, py + 6, 2, 34);
                graphics.fillRect(px + 6, py + 40, 34, 2);
                graphics.fillRect(px + 40, py + 6, 2, 34);

                graphics.fillRect(px - 40 + 8, py - 40 + 8, 13, 2);
                graphics.fillRect(px - 40 + 8, py - 40 + 8, 2, 13);
                graphics.fillRect(px + 40 - 13 - 8, py - 40 + 8, 13, 2);
                graphics.fillRect(px + 40 - 8, py - 40 + 8, 2, 13);
                graphics.fillRect(px - 40 + 8, py + 40 - 8, 13, 2);
                graphics.fillRect(px - 40 + 8, py + 40 - 8 - 13, 2, 13);
                graphics.fillRect(px + 40 - 13 - 8, py + 40 - 8, 13, 2);
                graphics.fillRect(px + 40 - 8, py + 40 - 8 - 13, 2, 13);
            } else {
                shape = 2;
                color = activeSquad == 0 ? 13434675 : 3387645;
            }
            graphics.setColor(color);
            switch (shape) {
                case 1:
                    graphics.fillRect(px - 1, py - 5, 2, 10);
                    graphics.fillRect(px - 5, py - 1, 10, 2);
                    break;
                default:
                    graphics.fillRect(px - 3, py - 3 + 1, 6, 4);
                    graphics.fillRect(px - 3 + 1, py - 3, 4, 6);
                    break;
            }
        } else if (mode == 1) {
            // Arrow of four 3-pixel rows with widths 4, 3, 2, 1 from py - 12 down to the tip at
            // py. The left half and the right half of px use different colours.
            for (int step = 0; step < 4; step++) {
                graphics.setColor(3387645);
                graphics.fillRect(px - 4 + step, py - 3 * (4 - step), 4 - step, 3);
                graphics.setColor(564651);
                graphics.fillRect(px, py - 3 * (4 - step), 4 - step, 3);
            }
        }

        // build menu at the bottom of the screen
        if (cursorMode == 1 && mode == 1) {
            leftSoftKey = 7;
            rightSoftKey = 8;
            if (savedCursorMode != 2) {
                drawGradientBackground(graphics, 0, 160 - 3 * Bootstrap.getFontLineHeight(), 128, 3 * Bootstrap.getFontLineHeight(), 10);
                // For buildable command 3, a circle of radius 50 around the cursor, clipped above
                // the band, grows by 20 degrees a frame to 360. Then its start moves up by 20 a
                // frame until it vanishes, and both reset, so one cycle takes about 37 frames.
                if (commandList[commandIndex] == 3 && canBuild(commandList[commandIndex])) {
                    int arcX = cursorX - viewX;
                    int arcY = cursorY - viewY;
                    graphics.setClip(0, 0, 128, 160 - 3 * Bootstrap.getFontLineHeight());
                    graphics.setColor(16777215);
                    graphics.drawArc(arcX - 50, arcY - 50, 100, 100, arcStart + 2, arcSweep - arcStart);
                    if (arcSweep < 360) {
                        arcSweep += 20;
                    } else {
                        arcSweep = 360;
                        if (arcStart < 360) {
                            arcStart += 20;
                        } else {
                            arcStart = 0;
                            arcSweep = 0;
                        }
                    }
                }

                graphics.setClip(0, 160 - 3 * Bootstrap.getFontLineHeight(), 128, 3 * Bootstrap.getFontLineHeight());
                // A buildable command shows its name and price. One that cannot be built shows its
                // name followed by text 109 in place of a price.
                if (canBuild(commandList[commandIndex])) {
                    if (commandList[commandIndex] == 12) {
                        scratchText = Bootstrap.getText(commandTextIds[commandList[commandIndex]], scratchText);
                        scratchText = scratchText.appendText(" : ");
                        scratchText = scratchText.appendText("" + getCost(12) + " $");
                    } else if (commandList[commandIndex] != 13 && commandList[commandIndex] != 11) {
                        scratchText = Bootstrap.getText(commandTextIds[commandList[commandIndex]], scratchText);
                        scratchText = scratchText.appendText(" : ");
                        scratchText = scratchText.appendText("" + costTable[commandList[commandIndex]] + " $");
                    } else {
                        scratchText = Bootstrap.getText(commandTextIds[commandList[commandIndex]], scratchText);
                    }
                } else {
                    scratchText = Bootstrap.getText(commandTextIds[commandList[commandIndex]], scratchText);
                    scratchText = scratchText.appendText(" : ");
                    scratchText = scratchText.concat(Bootstrap.getText(109, null));
                }

                short textWidth = (short) Bootstrap.renderMeasureText(scratchText);
                // Text baseline is textTop + 6 = 160 - (5*lineHeight >> 1), half a line into the
                // band; for lineHeight 12, the band starts at 124 and the text at 130.
                short textTop = (short) (160 - (5 * Bootstrap.getFontLineHeight() >> 1) - 6);
                scratchText.toString();
                Bootstrap.renderText(scratchText, 64, textTop + 6, Graphics.TOP | Graphics.HCENTER);
                // arrows on both sides of the label
                Bootstrap.fillTriangle((128 - textWidth >> 1) - 3 - 4, textTop + 6 + (Bootstrap.getFontLineHeight() >> 1),
                        (128 - textWidth >> 1) - 3, textTop + 6 + (Bootstrap.getFontLineHeight() >> 1) - 4,
                        (128 - textWidth >> 1) - 3, textTop + 6 + (Bootstrap.getFontLineHeight() >> 1) + 4, 16711680);
                Bootstrap.fillTriangle((textWidth + 128 >> 1) + 3 + 4, textTop + 6 + (Bootstrap.getFontLineHeight() >> 1),
                        (textWidth + 128 >> 1) + 3, textTop + 6 + (Bootstrap.getFontLineHeight() >> 1) - 4,
                        (textWidth + 128 >> 1) + 3, textTop + 6 + (Bootstrap.getFontLineHeight() >> 1) + 4, 16711680);
            }
        }
        Bootstrap.setData(hudFont);
        drawCoinsHud(graphics);

        // blinking arrow at the screen edge pointing to an off-screen squad
        if (activeMarker != null) {
            if (activeMarker.count < 1) {
                activeMarker = null;
            } else {
                if (markerPhase < markerPeriod >> 1) {
                    int markerX = activeMarker.centerX - viewX;
                    int markerY = activeMarker.centerY - viewY;
                    int lineHeight = Bootstrap.getFontLineHeight();
                    int right = 0 + viewWidth;
                    int bottom = 0 + viewHeight - lineHeight;
                    if (markerX < 0) {
                        if (markerY < 0) {
                            Bootstrap.fillTriangle(0, 0, 0 + markerWidth, 0, 0, 0 + markerHeight, 16711680);
                        } else if (markerY < bottom) {
                            Bootstrap.fillTriangle(0, markerY, 0 + markerWidth, markerY - (markerHeight >> 1), 0 + markerWidth, markerY + (markerHeight >> 1), 16711680);
                        } else {
                            Bootstrap.fillTriangle(0, bottom, 0 + markerWidth, bottom, 0, bottom - markerHeight, 16711680);
                        }
                    } else if (markerX < right) {
                        if (markerY < 0) {
                            Bootstrap.fillTriangle(markerX, 0, markerX - (markerWidth >> 1), 0 + markerHeight, markerX + (markerWidth >> 1), 0 + markerHeight, 16711680);
                        } else if (markerY < bottom) {
                            activeMarker = null;
                        } else {
                            Bootstrap.fillTriangle(markerX, bottom, markerX - (markerWidth >> 1), bottom - markerHeight, markerX + (markerWidth >> 1), bottom - markerHeight, 16711680);
                        }
                    } else if (markerY < 0) {
                        Bootstrap.fillTriangle(right, 0, right - markerWidth, 0, right, 0 + markerHeight, 16711680);
                    } else if (markerY < bottom) {
                        Bootstrap.fillTriangle(right, markerY, right - markerWidth, markerY - (markerHeight >> 1), right - markerWidth, markerY + (markerHeight >> 1), 16711680);
                    } else {
                        Bootstrap.fillTriangle(right, bottom, right - markerWidth, bottom, right, bottom - markerHeight, 16711680);
                    }
                }
                // Advances only while a marker is set, so each new marker resumes the blink where
                // the last one stopped.
                markerPhase = (byte) ((markerPhase + 1) % markerPeriod);
            }
        }
        if (mode == 3) {
            leftSoftKey = -1;
            rightSoftKey = -1;
            if (scrollText != null) {
                drawDialog(graphics, scrollText);
                // leftSoftKey 11 while the dialog can scroll further, and 9 once it reaches the
                // end.
                if (scrollText.canScrollForward()) {
                    leftSoftKey = 11;
                } else {
                    leftSoftKey = 9;
                }
                rightSoftKey = -1;
            }
        }
        if (mode == 4) {
            leftSoftKey = -1;
            rightSoftKey = -1;
            if (scrollText != null) {
                drawDialog(graphics, scrollText);
                // The soft keys depend on whether dialogAction is 4.
                if (dialogAction == 4) {
                    leftSoftKey = 15;
                    rightSoftKey = 16;
                } else {
                    leftSoftKey = 5;
                    rightSoftKey = 6;
                }
            }
        }

        animFrame += 4;
        // Banner text slides from (bannerFromX, bannerFromY) to (bannerToX, bannerToY) as bannerTimer falls from
        // 1000 to 0, then stays at the end once bannerTimer is negative. With bannerFromX 0, bannerToX 100 and
        // bannerTimer 250, x = 75. It is skipped when screenState is 22.
        if (bannerActive && screenState != 22) {
            Bootstrap.setData(titleFont);
            int textX;
            int textY;
            if (bannerTimer >= 0) {
                textX = bannerFromX + (bannerToX - bannerFromX) * (1000 - bannerTimer) / 1000;
                textY = bannerFromY + (bannerToY - bannerFromY) * (1000 - bannerTimer) / 1000;
            } else {
                textX = bannerToX;
                textY = bannerToY;
            }
            Bootstrap.renderText(bannerText, textX, textY, Graphics.LEFT);
        }
    }
    /*
 * Holds the static state of a tile-based game and the helpers that act on it: squads, a 4-by-4
 * grid of Building tiles, the camera, the cursor, a ten-slot effect pool and the level data read
 * from resource 34. The camera is steered through a pending offset (pendingScrollX/Y): focusOn and
 * centerOnCursor set it, clampView keeps it inside the map bounds, and scrollView spends it a few
 * pixels per call. Screen changes go through setState, which keeps the previous state and prepares
 * the language font on entering state 3. Drawing helpers assume a fixed 128 by 160 pixel screen.
 */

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
     * Fills the whole screen. When scrollText.index is -1 the list starts at y 12. Otherwise a frame
     * two line heights tall is drawn around y 12 and the list starts two line heights lower. With
     * a line height of 10, the frame spans y 7 to 27 and the list starts at y 32.
     */
    private void drawPanel(Graphics g) {
        if (scrollText == null) {
            return;
        }
        clearScreen(g);
        int y = 12;
        drawGradientBackground(g, 0, 0, 128, 160, 10);
        if (scrollText.index != -1) {
            ScrollList d;
            // The title text is drawn only for a non-negative index with a tag; the frame below is
            // drawn for any index other than -1.
            if ((d = scrollText).index >= 0 && d.tag != null) {
                EncodedText s = Bootstrap.getText(d.index, null);
                Bootstrap.setData(d.tag);
                Bootstrap.renderText(s, 64, 12, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(2241433);
            // The title style must be set before getFontLineHeight, so the frame and the list offset
            // are sized by the title style's line height.
            Bootstrap.setData(titleFont);
            g.drawRect(6, 12 - Bootstrap.getFontLineHeight() / 2, 116, Bootstrap.getFontLineHeight() << 1);
            y = 12 + 2 * Bootstrap.getFontLineHeight();
        }
        scrollText.drawAt(66, y, 17);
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
        Bootstrap.setData(hudFont);
        // In state 3 the labels are taken from Bootstrap.getCommonString(); every other state uses
        // Bootstrap.getText.
        if (screenState == 3) {
            if (rightSoftKey >= 0) {
                Bootstrap.renderText(Bootstrap.getCommonString(Bootstrap.getLocale(), rightSoftKey, scratchText), 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (leftSoftKey >= 0) {
                Bootstrap.renderText(Bootstrap.getCommonString(Bootstrap.getLocale(), leftSoftKey, scratchText), 2, 158, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
        } else {
            if (rightSoftKey >= 0) {
                Bootstrap.renderText(Bootstrap.getText(rightSoftKey, scratchText), 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (leftSoftKey >= 0) {
                Bootstrap.renderText(Bootstrap.getText(leftSoftKey, scratchText), 2, 158, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Does nothing if the active slot is empty. Otherwise it stores the cursor pixel position as
     * the squad's start and replans every unit's route to it, truncated to short.
     */
    private static void sendSquadToCursor() {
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
        int i = (group = squad.team) == 0 ? 0 : 2;
        int end = group == 0 ? squadCounts[group] : 2 + squadCounts[group];
        for (; i < end && squads[i] != squad; i++) {}
        // A squad that is not in its group's range is ignored.
        if (i == end) {
            return;
        }
        if (group != 0) {
            squads[i].clearUnits();
            squads[i] = null;
            for (int j = i; j < end - 1; j++) {
                squads[j] = squads[j + 1];
            }
            squads[end - 1] = null;
            squadCounts[group]--;
            return;
        }
        // For group 0 the slot keeps its reference and squadCounts is unchanged.
        squads[i].hasUnits = false;
    }

    // Swaps the two value pairs every time the timer runs out; stops flashing after the second swap.
    private static void tickBanner(int step) {
        // The timer counts down by step and triggers only at -1000, then restarts at +1000, so
        // swaps after the first come every 2000 units. With a step of 50, that is 40 calls.
        if ((bannerTimer -= step) <= -1000) {
            short swapX = bannerToX;
            bannerToX = bannerFromX;
            bannerFromX = swapX;
            short swapY = bannerToY;
            bannerToY = bannerFromY;
            bannerFromY = swapY;
            bannerTimer = 1000;
            // bannerSwaps is not reset here, so every swap after the first also clears bannerActive and
            // register 18.
            if (++bannerSwaps > 1) {
                bannerActive = false;
                ScriptVm.registers[18] = 0;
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
            PackedResourceStream in;
            levelCount = (in = new PackedResourceStream(34)).readByte();
            int skipBefore = 0;
            int skipAfter = 0;
            int i;
            // Example with wave counts 3, 2, 4 and level 1: skipBefore is 3, waveCount is 2, and
            // after i++ skips this level's own count, skipAfter is 4. The stream then skips 27
            // bytes, reads 2 records and skips 36 bytes.
            for (i = 0; i != currentLevel; i++) {
                skipBefore += in.readByte();
            }
            waveCount = in.readByte();
            i++;
            for (; i != levelCount; i++) {
                skipAfter += in.readByte();
            }
            in.skip(skipBefore * 9);
            waves = new byte[waveCount][9];
            for (int w = 0; w != waveCount; w++) {
                in.read(waves[w]);
            }
            in.skip(skipAfter * 9);
            unitBonuses = new short[4];
            for (int w = 0; w < 4; w++) {
                unitBonuses[w] = PackedResourceStream.readUnsignedByte();
                new StringBuffer().append("units bonus ").append(unitBonuses[w]).toString();
            }
            // one pair of values per difficulty, three difficulties
            in.skip(2 * skirmishDifficulty);
            groupSizeMin = in.readByte();
            groupSizeMax = in.readByte();
            // Skips the pairs of higher difficulties: difficulty 0 skips 0 bytes before the pair
            // and 4 after; difficulty 2 skips 4 before and 0 after.
            in.skip(2 * (3 - skirmishDifficulty - 1));
            timeBonusLimits = new short[timeBonusCount = in.readByte()];
            timeBonusRewards = new short[timeBonusCount];
            for (int w = 0; w < timeBonusCount; w++) {
                timeBonusLimits[w] = PackedResourceStream.readUnsignedByte();
                timeBonusRewards[w] = PackedResourceStream.readUnsignedByte();
                new StringBuffer().append("time bonus ").append(timeBonusLimits[w] & 0xff).append(" ")
                        .append(timeBonusRewards[w] & 0xff).toString();
            }
            // Register 19 receives the wave count and register 20 is reset to 0, together with the
            // reserve.
            ScriptVm.registers[19] = waveCount;
            ScriptVm.registers[20] = 0;
            nextSquadId = 50;
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The offset runs from the current view centre to the point. For example, viewX 100, viewWidth
     * 128 and x 200 give 200 - 164 = 36. When moveCursor is false, the cursor stays where it is.
     */
    public static void focusOn(int x, int y, boolean moveCursor) {
        pendingScrollX = -(viewX + viewWidth / 2) + x;
        pendingScrollY = -(viewY + viewHeight / 2) + y;
        clampView();
        if (moveCursor) {
            cursorX = x;
            cursorY = y;
        }
    }

    private static void showLevelIntro() {
        loadStep = 0;
        Bootstrap.openBlock(4);
        int textId = 57 + currentLevel;
        // An index of -1 makes drawPanel draw no title. The body is text 57 + level joined to text
        // 61 by the literal "||".
        scrollText = new ScrollList(-1, null,
                Bootstrap.getText(textId, null).appendText(new StringBuffer().append("||").append(Bootstrap.getText(61, null)).toString()),
                textFont, 128, 120);
        setState((byte) 25);
    }

    public static void fillAround(int x, int y, Building tile) {
        for (int i = 0; i < 4; i++) {
            int t = y + PathFinder.neighborOffsets[i][1];
            int s;
            // The index is computed before the bounds check, but map is read only for neighbours
            // inside the 4-by-4 grid.
            int cell = (s = x + PathFinder.neighborOffsets[i][0]) + (t << 2);
            if (s < 0 || s >= 4 || t < 0 || t >= 4) {
                continue;
            }
            // A type -2 neighbour is always replaced. A type -3 neighbour is replaced only if the
            // outline test below finds no obstacle.
            boolean b = cells[cell].type == -2;
            boolean c;
            if (cells[cell].type == -3) {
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
                cells[cell] = tile;
            }
        }
    }

    /**
     * Same neighbour walk and bounds as fillAround, but only type -2 tiles change, to
     * Building.placeholderA; type -3 tiles are left alone.
     */
    private static void markCleared(int x, int y) {
        for (int i = 0; i < 4; i++) {
            int cell = x + PathFinder.neighborOffsets[i][0] + (y + PathFinder.neighborOffsets[i][1] << 2);
            if (x + PathFinder.neighborOffsets[i][0] < 0 || x + PathFinder.neighborOffsets[i][0] >= 4 || y + PathFinder.neighborOffsets[i][1] < 0 || y + PathFinder.neighborOffsets[i][1] >= 4) {
                continue;
            }
            if (cells[cell].type == -2) {
                cells[cell] = Building.placeholderA;
            }
        }
    }

    private void drawSweepLine(Graphics g, int scale, int color) {
        // The animation repeats every 20 frames. The head point sits at fraction t/20 of the first
        // side, and the tail point runs 10 frames ahead at (t+10)/20.
        int t = animFrame % 20;
        int x = topLeftX + (bottomLeftX - topLeftX) * t / 20;
        int y = topLeftY + (bottomLeftY - topLeftY) * t / 20;
        int dx2 = x - topLeftX;
        int dy2 = y - topLeftY;
        g.setColor(color);
        g.setStrokeStyle(0);
        // True when t is 10 or more. The leading point then passes the corner, so each side draws
        // the part up to that corner plus the overshoot along the next side, made by swapping the
        // vector's components and negating one to turn it 90 degrees.
        if (20 - t <= 10) {
            int px = topLeftX + (bottomLeftX - topLeftX) * (t + 10) / 20;
            int py = topLeftY + (bottomLeftY - topLeftY) * (t + 10) / 20;
            int pdx = px - bottomLeftX;
            int pdy = py - bottomLeftY;
            g.drawLine(bottomLeftX, bottomLeftY, x, y);
            g.drawLine(bottomLeftX, bottomLeftY, bottomLeftX + pdy, bottomLeftY - pdx);
            g.drawLine(topRightX, topRightY, bottomRightX - dx2, bottomRightY - dy2);
            g.drawLine(topRightX, topRightY, topRightX - pdy, topRightY + pdx);
            g.drawLine(topLeftX, topLeftY, topRightX - dy2, topRightY + dx2);
            g.drawLine(topLeftX, topLeftY, topLeftX + pdx, topLeftY + pdy);
            g.drawLine(bottomRightX, bottomRightY, bottomLeftX + dy2, bottomLeftY - dx2);
            g.drawLine(bottomRightX, bottomRightY, bottomRightX - pdx, bottomRightY - pdy);
        } else {
            int px = topLeftX + (bottomLeftX - topLeftX) * (t + 10) / 20;
            int py = topLeftY + (bottomLeftY - topLeftY) * (t + 10) / 20;
            int pdx = px - topLeftX;
            int pdy = py - topLeftY;
            // For t below 10 each side shows a single segment between fractions t/20 and
            // (t+10)/20, turned to match its side.
            g.drawLine(px, py, x, y);
            g.drawLine(bottomRightX - pdx, bottomRightY - pdy, bottomRightX - dx2, bottomRightY - dy2);
            g.drawLine(topRightX - pdy, topRightY + pdx, topRightX - dy2, topRightY + dx2);
            g.drawLine(bottomLeftX + pdy, bottomLeftY - pdx, bottomLeftX + dy2, bottomLeftY - dx2);
        }
    }

    private static void centerOnCursor() {
        short t = cursorRow;
        short s = cursorCol;
        short i = t;
        // Pixel centre of the tile: column 2 gives originX + 10 + 40 = originX + 50.
        cursorX = originX + 10 + s * 20;
        cursorY = originY + 10 + i * 20;
        pendingScrollX = cursorX - (viewX + viewWidth / 2);
        pendingScrollY = cursorY - (viewY + viewHeight / 2);
        clampView();
        // Makes updateScroll redraw the whole view buffer.
        redrawMap = true;
    }

    private static void setState(byte value) {
        // The font for state 3 is built here, before the state changes, from fontAtlas,
        // languageFontData and atlasScanLength[0].
        if (value == 3) {
            textFont = Bootstrap.createData(fontAtlas, languageFontData, atlasScanLength[0]);
        }
        repaintNeeded = true;
        previousState = screenState;
        screenState = value;
    }

    private static void setMode(byte nxt) {
        // Only one earlier mode is remembered; each call overwrites it.
        previousMode = mode;
        mode = nxt;
    }

    public static void countTile(Building b, int value) {
        // Tiles with a nonzero collisionType add nothing, not even to the total in register 1.
        if (b.collisionType != 0) {
            return;
        }
        // Types 0 to 5 add to registers 4 to 9 and type 6 adds to register 13; other types add
        // only to the total. A negative value subtracts. For example, type 2 with value 1 raises
        // registers 6 and 1 by one.
        switch (b.type) {
            case 0:
                ScriptVm.registers[4] += value;
                break;
            case 1:
                ScriptVm.registers[5] += value;
                break;
            case 2:
                ScriptVm.registers[6] += value;
                break;
            case 3:
                ScriptVm.registers[7] += value;
                break;
            case 4:
                ScriptVm.registers[8] += value;
                break;
            case 5:
                ScriptVm.registers[9] += value;
                break;
            case 6:
                ScriptVm.registers[13] += value;
                break;
            default:
                break;
        }
        ScriptVm.registers[1] += value;
    }

    public static void configureUnit(Unit u) {
        // Health is set equal to maxHealth, so a configured unit starts at full strength. Types
        // not listed keep their fields, and baseMorale is set only for types 7, 8, 20 and 21. The
        // sprites must be loaded before this is called.
        switch (u.type) {
            case 7:
                u.stepTime = 100;
                u.maxHealth = 100;
                u.health = 100;
                u.sprite = unitSprites[0];
                u.baseMorale = 60;
                u.attackDamage = 10;
                u.armor = 1;
                u.range = 35;
                break;
            case 8:
                u.stepTime = 100;
                u.maxHealth = 125;
                u.health = 125;
                u.sprite = unitSprites[0];
                u.baseMorale = 60;
                u.attackDamage = 10;
                u.armor = 6;
                u.range = 35;
                break;
            case 9:
                u.stepTime = 71;
                u.maxHealth = 300;
                u.health = 300;
                u.sprite = unitSprites[1];
                u.attackDamage = 12;
                u.armor = 8;
                u.range = 42;
                break;
            case 10:
                u.stepTime = 125;
                u.maxHealth = 700;
                u.health = 700;
                u.sprite = unitSprites[2];
                u.overlaySprite = unitSprites[3];
                u.attackDamage = 20;
                u.armor = 12;
                u.range = 30;
                break;
            case 20:
                u.stepTime = 100;
                u.maxHealth = 100;
                u.health = 100;
                u.sprite = unitSprites[0];
                u.baseMorale = 60;
                u.attackDamage = 10;
                u.armor = 0;
                u.range = 35;
                u.palette = 1;
                break;
            case 21:
                u.stepTime = 100;
                u.maxHealth = 100;
                u.health = 100;
                u.sprite = unitSprites[0];
                u.baseMorale = 60;
                u.attackDamage = 15;
                u.armor = 0;
                u.range = 45;
                u.palette = 2;
                break;
            case 22:
                u.stepTime = 71;
                u.maxHealth = 500;
                u.health = 500;
                u.sprite = unitSprites[2];
                u.overlaySprite = unitSprites[3];
                u.attackDamage = 16;
                u.armor = 10;
                u.range = 35;
                u.palette = 1;
                u.overlayPalette = 1;
                break;
            case 23:
                u.stepTime = 71;
                u.maxHealth = 200;
                u.health = 200;
                u.sprite = unitSprites[1];
                u.attackDamage = 13;
                u.armor = 8;
                u.range = 42;
                u.palette = 1;
                break;
            default:
                break;
        }
    }

    // Reuses the slot with the lowest state value.
    public static void addEffect(short x, short y, int color) {
        int pos = 0;
        // Strict > keeps the lowest index on ties. If every slot holds 1 except slot 4 with 0,
        // slot 4 is reused. A new effect starts with state 1.
        for (int i = 1; i < 10; i++) {
            if (effectActive[pos] > effectActive[i]) {
                pos = i;
            }
        }
        effectActive[pos] = 1;
        effectX[pos] = x;
        effectY[pos] = y;
        effectColors[pos] = color;
        effectTime[pos] = 0;
    }

    public static boolean isBlocked(int tx, int ty) {
        // Pixels are turned into 10-pixel cells. Java division truncates toward zero, so pixels -9
        // to -1 map to cell 0 and are not caught as outside.
        int cellX = tx / 10;
        int cellY = ty / 10;
        if (cellX < 0 || cellY < 0 || cellX >= costMapWidth || cellY >= costMapHeight) {
            return true;
        }
        // Cells outside the map, and cells with a cost above 1, count as blocked.
        if (PathFinder.costMap[cellY][cellX] > 1) {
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
        if (pendingScrollX == 0 && pendingScrollY == 0) {
            return;
        }
        if (pendingScrollX > t) {
            viewX += t;
            pendingScrollX -= t;
        } else if (pendingScrollX > 0) {
            viewX += pendingScrollX;
            pendingScrollX -= pendingScrollX;
        }
        if (pendingScrollX < -t) {
            viewX -= t;
            pendingScrollX += t;
        } else if (pendingScrollX < 0) {
            viewX += pendingScrollX;
            pendingScrollX -= pendingScrollX;
        }
        if (pendingScrollY > t) {
            viewY += t;
            pendingScrollY -= t;
        } else if (pendingScrollY > 0) {
            viewY += pendingScrollY;
            pendingScrollY -= pendingScrollY;
        }
        if (pendingScrollY < -t) {
            viewY -= t;
            pendingScrollY += t;
        } else if (pendingScrollY < 0) {
            viewY += pendingScrollY;
            pendingScrollY -= pendingScrollY;
        }
    }

    /**
     * Trims the pending offset so that viewX plus the offset stays between 0 and maxViewX, and
     * likewise for Y. For example, viewX 30 with a target of -50 becomes -30. It has to run after
     * every change to the target, as focusOn and centerOnCursor do.
     */
    private static void clampView() {
        if (viewX == 0 && pendingScrollX < 0) {
            pendingScrollX = 0;
        }
        if (pendingScrollX < 0 && pendingScrollX < -viewX) {
            pendingScrollX = -viewX;
        }
        if (viewY == 0 && pendingScrollY < 0) {
            pendingScrollY = 0;
        }
        if (pendingScrollY < 0 && pendingScrollY < -viewY) {
            pendingScrollY = -viewY;
        }
        if (viewX == maxViewX && pendingScrollX > 0) {
            pendingScrollX = 0;
        }
        if (pendingScrollX > 0 && pendingScrollX > maxViewX - viewX) {
            pendingScrollX = maxViewX - viewX;
        }
        if (viewY == maxViewY && pendingScrollY > 0) {
            pendingScrollY = 0;
        }
        if (pendingScrollY > 0 && pendingScrollY > maxViewY - viewY) {
            pendingScrollY = maxViewY - viewY;
        }
    }
    /*
 * Keeps a scrolling map's shared static state and its helpers. updateScroll compares the new
 * scroll position with the last one and fills rects with copy regions, so a fixed-size wrapping
 * buffer redraws only the strips that came into view. loadMatrixData reads the cell grid and then
 * calls loadCostMap, which rebuilds PathFinder.costMap. In that map traceLine stamps segments
 * with 100 and later checks lines against them. Squads built by addUnit live in squads and
 * are counted in squadCounts, and buildStatusText turns their unit counts into '|'-separated text.
 */

	static
	{
		screenState = 1;
		previousState = 1;
		savedCursorMode = 0;
		playerSquadsLeft = 0;
		knownCommands = 1;
		lockedCommands = 0;

		unlockedCommands = 0;
		skirmish = false;
		vibrationOn = true;
		statusText = null;
		campaignLevel = 0;
		activeMarker = null;
		squadCounts = new byte[2];
		bannerActive = false;
		bannerTimer = 0;
		bannerSwaps = 0;

		redrawMap = true;

		rects = new short[16][6];
		moduleCount = 0;
		hotspotCount = 0;
		safePointCount = 0;

		tilesLoaded = false;
	}

	/**
	 * Reads the new view position from viewX and viewY. The first call, or a jump of a full
	 * buffer width or height, falls back to resetBuffer. Otherwise camX is moved by the shift and
	 * only the exposed strip is queued: with bufferWidth 100, camX 90 and a shift of +20, camX
	 * wraps to 10, world columns bufferX+100..109 go to buffer columns 90..99 and bufferX+110..119
	 * to columns 0..9.
	 */
	private void updateScroll()
	{
		int y = viewY;
		int x = viewX;
		if(redrawMap)
		{
			resetBuffer(x, y);
			redrawMap = false;
			return;
		}
		rectCount = 0;
		int dx;
		if((dx = x - lastX) <= -bufferWidth || dx >= bufferWidth)
		{
			resetBuffer(x, y);
			return;
		}
		if(dx != 0)
		{
			int shiftX = dx;
			int oldCamX = camX;
			// the buffer wraps around, so a shift past its edge is split into two copies
			if((camX += shiftX) >= bufferWidth)
			{
				camX -= bufferWidth;
				queueHorizontalCopy(bufferX + bufferWidth, oldCamX, bufferWidth - oldCamX);
				queueHorizontalCopy(bufferX + bufferWidth + (bufferWidth - oldCamX), 0, camX);
			} else
			if(camX < 0)
			{
				// Scrolling left past column 0 splits the strip at the wrap: first from the new
				// camX to the right edge, then columns 0 up to the old camX.
				camX += bufferWidth;
				queueHorizontalCopy(bufferX + shiftX, camX, bufferWidth - camX);
				queueHorizontalCopy(bufferX + shiftX + bufferWidth - camX, 0, oldCamX);
			} else
			if(shiftX > 0)
				queueHorizontalCopy(bufferX + bufferWidth, oldCamX, shiftX);
			else
				queueHorizontalCopy(bufferX + shiftX, oldCamX + shiftX, -shiftX);
		}
		bufferX = x;
		lastX = x;
		int dy;
		// bufferX is already updated here, so vertical strips use the new x; a vertical jump drops
		// the horizontal strips, since resetBuffer sets rectCount back to 0.
		if((dy = y - lastY) <= -bufferHeight || dy >= bufferHeight)
		{
			resetBuffer(x, y);
			return;
		}
		if(dy != 0)
		{
			int shiftY = dy;
			int oldCamY = camY;
			if((camY += shiftY) >= bufferHeight)
			{
				camY -= bufferHeight;
				queueVerticalCopy(bufferY + bufferHeight, oldCamY, bufferHeight - oldCamY);
				queueVerticalCopy(bufferY + bufferHeight + (bufferHeight - oldCamY), 0, camY);
			} else
			if(camY < 0)
			{
				camY += bufferHeight;
				queueVerticalCopy(bufferY + shiftY, camY, bufferHeight - camY);
				queueVerticalCopy(bufferY + shiftY + bufferHeight - camY, 0, oldCamY);
			} else
			if(shiftY > 0)
				queueVerticalCopy(bufferY + bufferHeight, oldCamY, shiftY);
			else
				queueVerticalCopy(bufferY + shiftY, oldCamY + shiftY, -shiftY);
		}
		bufferY = y;
		lastY = y;
	}

	/**
	 * Puts world position (x, y) at buffer corner 0,0 and replaces the queue with one rect
	 * covering the whole buffer.
	 */
	private void resetBuffer(int x, int y)
	{
		bufferX = x;
		bufferY = y;
		camX = 0;
		camY = 0;
		lastX = x;
		lastY = y;
		rectCount = 0;
		addCopyRect(x, y, camX, camY, bufferWidth, bufferHeight);
	}

	/**
	 * Queues a column strip over the full height; rows wrap at camY, so rows camY to the bottom
	 * take world rows from bufferY and rows above camY continue from bufferY + bufferHeight -
	 * camY. A zero width queues nothing.
	 */
	private static void queueHorizontalCopy(int destX, int srcX, int width)
	{
		if(width == 0)
			return;
		addCopyRect(destX, bufferY, srcX, camY, width, bufferHeight - camY);
		if(camY != 0)
			addCopyRect(destX, bufferY + (bufferHeight - camY), srcX, 0, width, camY);
	}

	private static void queueVerticalCopy(int destY, int srcY, int height)
	{
		if(height == 0)
			return;
		addCopyRect(bufferX, destY, camX, srcY, bufferWidth - camX, height);
		if(camX != 0)
			addCopyRect(bufferX + (bufferWidth - camX), destY, 0, srcY, camX, height);
	}

	// entry layout: destination x, destination y, width, height, source x, source y
	private static void addCopyRect(int destX, int destY, int srcX, int srcY, int width, int height)
	{
		// As resetBuffer passes them, the first two arguments are world coordinates and the next
		// two buffer coordinates; all six are truncated to 16 bits, and rectCount is not checked
		// against the 16 rows.
		rects[rectCount][0] = (short)destX;
		rects[rectCount][1] = (short)destY;
		rects[rectCount][4] = (short)srcX;
		rects[rectCount][5] = (short)srcY;
		rects[rectCount][2] = (short)width;
		rects[rectCount][3] = (short)height;
		rectCount++;
	}

	/**
	 * Takes its nibble table from header resource headerIndex and reads rows from consecutive
	 * resources starting at firstRow; result[0] gets the big-endian value of the first two header
	 * bytes. With a null sheet only the first row is built and returned, otherwise each row goes
	 * to sheet.bitmaps[row] and null is returned.
	 */
	private static short[] readTileRows(SpriteSheet sheet, int headerIndex, int firstRow, short result[], int rowCount)
	{
		byte header[] = PackedResourceStream.loadBytes(headerIndex);
		result[0] = (short)(((header[0] & 0xff) << 8) + (header[1] & 0xff));
		for(int row = 0; row < rowCount; row++)
		{
			byte rowBytes[] = PackedResourceStream.loadBytes(firstRow + row);
			// Entry 0 is cleared, so a nibble of 0 always yields 0; every other entry gets the top
			// four bits of its high byte set.
			rowBytes[1] = 0;
			rowBytes[0] = 0;
			for(int col = 2; col < rowBytes.length; col += 2)
				rowBytes[col] |= 0xf0;

			// each header byte holds two 4-bit indices into the row's 16-bit entries
			short rowTiles[] = new short[header.length - 2 << 1];
			// Two outputs per header byte after the first two: byte 0x31 emits entry 3 (bytes 6
			// and 7), then entry 1 (bytes 2 and 3).
			for(int col = 2; col < header.length; col++)
			{
				rowTiles[col - 2 << 1] = (short)((rowBytes[2 * ((header[col] & 0xf0) >> 4)] << 8) + (rowBytes[2 * ((header[col] & 0xf0) >> 4) + 1] & 0xff));
				rowTiles[(col - 2 << 1) + 1] = (short)((rowBytes[2 * (header[col] & 0xf)] << 8) + (rowBytes[2 * (header[col] & 0xf) + 1] & 0xff));
			}

			if(sheet == null)
				return rowTiles;
			sheet.bitmaps[row] = rowTiles;
		}

		return null;
	}

	/**
	 * Reads a one-byte count from resource 59, then one moduleX and one moduleY short per module.
	 * tilesLoaded is set only when every read succeeds; any exception is dropped and leaves it
	 * unchanged.
	 */
	private static void loadModules(int unused)
	{
		try
		{
			PackedResourceStream stream = new PackedResourceStream(59);
			moduleCount = PackedResourceStream.readUnsignedByte();
			new StringBuffer().append("number of modules :").append(moduleCount).toString();
			moduleX = new short[moduleCount];
			moduleY = new short[moduleCount];
			for(int i = 0; i < moduleCount; i++)
			{
				moduleX[i] = stream.readShort();
				moduleY[i] = stream.readShort();
			}

			stream.close();
			tilesLoaded = true;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	/**
	 * Resets costMapHeight rows by costMapWidth columns of the cost map to 1, then stamps each segment,
	 * four shorts plus an ignored byte, with 100. Needs costMapWidth and costMapHeight set first; an
	 * exception stops it part way.
	 */
	private static void loadCostMap(int streamId)
	{
		try
		{
			byte[][] costMap = PathFinder.costMap;
			for(int row = 0; row < costMapHeight; row++)
			{
				for(int col = 0; col < costMapWidth; col++)
					costMap[row][col] = 1;

			}

			PackedResourceStream stream;
			short count = (stream = new PackedResourceStream(streamId)).readShort();
			for(int i = 0; i < count; i++)
			{
				short x1 = stream.readShort();
				short y1 = stream.readShort();
				short x2 = stream.readShort();
				short y2 = stream.readShort();
				stream.readByte();
				traceLine(x1, y1, x2, y2, (byte)100, costMap, true);
			}
			stream.close();

		}
		catch(Exception ex)
		{
			return;
		}
	}

	/**
	 * Only IOException is caught; after a normal return safePoints is always a new empty 7-slot
	 * array.
	 */
	private void loadMatrixData(int matrixStream, int hotspotStream, int objectStream)
	{
		knownCommands = 1;
		lockedCommands = 0;

		unlockedCommands = 0;
		try
		{
			PackedResourceStream stream;
			byte widthCells = (stream = new PackedResourceStream(matrixStream)).readByte();
			byte heightCells = stream.readByte();
			gridWidth = (short)(widthCells << 4);
			gridHeight = (short)(heightCells << 4);
			tileMap = new byte[heightCells][widthCells];
			tileFlags = new byte[heightCells][widthCells];

			for(int row = 0; row < heightCells; row++)
				stream.read(tileMap[row]);

			for(int row = 0; row < heightCells; row++)
				stream.read(tileFlags[row]);
			stream.close();

			// Cost cells are 10 units, rounded up to a power of two: 20 grid cells give gridWidth
			// 320, then 32; 25 give 400, then 40, then 64.
			costMapWidth = (byte)nextPowerOfTwo(gridWidth / 10);
			costMapHeight = (byte)nextPowerOfTwo(gridHeight / 10);
			new StringBuffer().append("matrixWidth: ").append(costMapWidth).toString();
			new StringBuffer().append("matrixHeight: ").append(costMapHeight).toString();
			loadCostMap(hotspotStream);

			PackedResourceStream objects;
			hotspots = new short[hotspotCount = (objects = new PackedResourceStream(objectStream)).readShort()][2];
			new StringBuffer().append("noOfHotspots ").append(hotspotCount).toString();
			for(int i = 0; i < hotspotCount; i++)
			{
				hotspots[i][0] = objects.readShort();
				hotspots[i][1] = objects.readShort();
				new StringBuffer().append("x  ").append(hotspots[i][0]).append(" y: ").append(hotspots[i][1]).toString();
			}

			// Skips a counted block of 13-byte records, then a short that is read and ignored,
			// then objectCount records of 6 bytes.
			objects.skip(objects.readShort() * 13);
			objectCount = objects.readShort();
			objects.readShort();
			new StringBuffer().append("NoOfObjects: ").append(objectCount).toString();
			objects.skip(objectCount * 6);
			// Each item is a size byte followed by that many routeX shorts and then as many
			// routeY shorts.
			routeCount = objects.read();
			routeLengths = new byte[routeCount];
			routeX = new short[routeCount][];
			routeY = new short[routeCount][];
			for(int i = 0; i < routeCount; i++)
			{
				routeLengths[i] = objects.readByte();
				routeX[i] = new short[routeLengths[i]];
				for(int j = 0; j < routeLengths[i]; j++)
					routeX[i][j] = objects.readShort();

				routeY[i] = new short[routeLengths[i]];
				for(int j = 0; j < routeLengths[i]; j++)
					routeY[i][j] = objects.readShort();

			}

			objects.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		safePointCount = 0;
		safePoints = new byte[7];
	}

	private static void addSafePoint(int value)
	{
		if(safePointCount == 7)
		{
			return;
		} else
		{
			safePoints[safePointCount] = (byte)value;
			safePointCount++;
			return;
		}
	}

	/**
	 * Returns -1 when nothing is stored, otherwise the entry at a random index taken modulo the
	 * stored count.
	 */
	public static int pickSafePoint()
	{
		if(safePointCount == 0)
			return -1;
		int abs = Math.abs(ScriptVm.random.nextInt());
		int index = abs % safePointCount;
		new StringBuffer().append("id ").append(index).toString();
		new StringBuffer().append("safePointsId[tmp] ").append(safePoints[index]).toString();
		new StringBuffer().append("no ").append(safePointCount).toString();
		return safePoints[index];
	}

	/**
	 * Smallest power of two not below value: 40 gives 64, 32 stays 32, and 1 or less gives 1.
	 */
	private static int nextPowerOfTwo(int value)
	{
		int result;
		for(result = 1; value > result; result <<= 1);
		return result;
	}

	// Walks a line over the grid of 10-unit cells: writes value into each cell when write is set,
	// otherwise returns true as soon as a cell holding 100 is crossed.
	public static boolean traceLine(int x1, int y1, int x2, int y2, byte value, byte[][] grid, boolean write)
	{
		// This shortcut needs x1 strictly positive, so x1 = 0 takes the general path; points
		// outside costMapWidth * 10 by costMapHeight * 10 are skipped, not clipped.
		if(x1 == x2 && x1 > 0 && x1 < costMapWidth * 10)
		{
			if(y1 > y2)
			{
				int swap = y1;
				y1 = y2;
				y2 = swap;
			}
			for(int y = y1; y <= y2; y++)
				if(y >= 0 && y < costMapHeight * 10)
					if(write)
					{
						grid[y / 10][x1 / 10] = value;
					} else
					{
						if(grid[y / 10][x1 / 10] == 100)
							return true;
						continue;
					}
			return false;
		}
		if(y1 == y2 && y1 > 0 && y1 < costMapHeight * 10)
		{
			if(x1 > x2)
			{
				int swap = x1;
				x1 = x2;
				x2 = swap;
			}
			for(int x = x1; x <= x2; x++)
				if(x >= 0 && x < costMapWidth * 10)
					if(write)
					{
						grid[y1 / 10][x / 10] = value;
					} else
					{
						if(grid[y1 / 10][x / 10] == 100)
							return true;
						continue;
					}
			return false;
		}
		// Bit 0 marks x decreasing, bit 1 y decreasing, bit 2 a steep line.
		int flags = 0;
		if(x1 > x2)
			flags = 1;
		if(y1 > y2)
			flags |= 2;
		int dx = x1 > x2 ? x1 - x2 : x2 - x1;
		int dy;
		if((dy = y1 > y2 ? y1 - y2 : y2 - y1) > dx)
			flags |= 4;
		// Swaps the endpoints so the loop always advances along the major axis: (50,40) to (10,0)
		// gives flags 3, becomes (10,0) to (50,40) and steps y by +1.
		switch(flags)
		{
		case 1: // '\001'
		case 3: // '\003'
		case 6: // '\006'
		case 7: // '\007'
			int swapX = x1;
			x1 = x2;
			x2 = swapX;
			int swapY = y1;
			y1 = y2;
			y2 = swapY;
			break;
		}
		int step;
		switch(flags)
		{
		case 1: // '\001'
		case 2: // '\002'
		case 5: // '\005'
		case 6: // '\006'
			step = -1;
			break;

		default:
			step = 1;
			break;
		}
		int dx2 = dx << 1;
		int dy2 = dy << 1;
		if(flags < 4)
		{
			int err = x1 - x2;
			int y = y1;
			for(; x1 <= x2; x1++)
			{
				if(x1 >= 0 && x1 < costMapWidth * 10 && y >= 0 && y < costMapHeight * 10)
					if(write)
					{
						grid[y / 10][x1 / 10] = value;
					} else
					if(grid[y / 10][x1 / 10] == 100)
						return true;
				if((err += dy2) > 0)
				{
					// The cell reached by the minor step is checked at the same x, so the points
					// visited always share an edge and no corner is cut.
					y += step;
					if(x1 >= 0 && x1 < costMapWidth * 10 && y >= 0 && y < costMapHeight * 10)
						if(write)
						{
							grid[y / 10][x1 / 10] = value;
						} else
						if(grid[y / 10][x1 / 10] == 100)
							return true;
					err -= dx2;
				}
			}

		} else
		{
			int err = y1 - y2;
			int x = x1;
			for(int row = y1; row <= y2; row++)
			{
				if(x >= 0 && x < costMapWidth * 10 && row >= 0 && row < costMapHeight * 10)
					if(write)
					{
						grid[row / 10][x / 10] = value;
					} else
					if(grid[row / 10][x / 10] == 100)
						return true;
				if((err += dx2) > 0)
				{
					if((x += step) >= 0 && x < costMapWidth * 10 && row >= 0 && row < costMapHeight * 10)
						if(write)
						{
							grid[row / 10][x / 10] = value;
						} else
						if(grid[row / 10][x / 10] == 100)
							return true;
					err -= dy2;
				}
			}

		}
		return false;
	}

	/**
	 * Type indexes squadCounts, so it must be 0 or 1; the match is on the squad's id field.
	 */
	private static Squad findSquad(short type, short id)
	{
		int end = type == 0 ? squadCounts[type] : 2 + squadCounts[type];
		for(int i = type != 0 ? 2 : 0; i < end; i++)
			if(squads[i].id == id)
				return squads[i];

		return null;
	}

	/**
	 * Centers the glyph width in 128: a width of 48 gives bannerToX 40. An odd random pick puts
	 * bannerFromX 128 left or right of that, with bannerFromY in 0..79. Otherwise bannerFromX is random in
	 * 0..127 and bannerFromY is in -80..0.
	 */
	private static void showBanner(int textId)
	{
		bannerText = Bootstrap.getText(textId, null);
		Bootstrap.setData(titleFont);
		short half;
		bannerToX = half = (short)(128 - Bootstrap.renderMeasureText(bannerText) >> 1);
		bannerToY = 64;
		int sel;
		if((sel = ScriptVm.random.nextInt() % 2) != 0)
		{
			bannerFromX = (short)(half + (sel << 7));
			bannerFromY = (short)Math.abs(ScriptVm.random.nextInt() % 80);
		} else
		{
			bannerFromX = (short)Math.abs(ScriptVm.random.nextInt() % 128);
			bannerFromY = (short)-Math.abs(ScriptVm.random.nextInt() % 160 >> 1);
		}
		bannerActive = true;
		bannerTimer = 1000;
		bannerSwaps = 0;
	}

	/**
	 * unitData needs seven entries: [0] side, [1] id, [4] and [5] the count range, [3] the unit
	 * kind. A squad that is not found is created, but if its side is full nothing is added.
	 */
	private static void addUnit(short unitData[], boolean locked)
	{
		if(unitData.length < 7)
		{
			new StringBuffer().append("bad ROUTINE_ADD_UNIT call ").append(unitData).toString();
			return;
		}
		short side;
		Squad squad;
		if((squad = findSquad(side = unitData[0], unitData[1])) == null)
		{
			squad = new Squad((byte)side, (byte)unitData[1], (byte)unitData[2], unitData[6]);
			if(side == 0)
			{
				if(squadCounts[0] == 2)
					return;
				playerSquadsLeft++;
			} else
			if(squadCounts[1] == 3)
				return;
			int base = side == 0 ? 0 : 2;
			squads[base + squadCounts[side]++] = squad;
		}
		int roll;
		if((roll = ScriptVm.random.nextInt()) < 0)
			roll = -roll;
		// Count falls between unitData[4] and unitData[5] inclusive: 2 and 4 give 2, 3 or 4.
		int count = roll % (unitData[5] - unitData[4] + 1) + unitData[4];
		int direct = count;
		int overflow = 0;
		// a squad holds at most five units; the rest replace existing ones
		if(count + squad.count > 5)
		{
			// A squad of 3 receiving 4 adds 2 units and replaces those in slots 0 and 1.
			direct = 5 - squad.count;
			overflow = count - direct;
		}
		for(int k = 0; k < direct; k++)
			squad.addUnit(new Unit(squad, (byte)unitData[3]));

		for(int k = 0; k < overflow; k++)
			squad.replaceUnit(new Unit(squad, (byte)unitData[3]), k);

		if(locked)
			squad.locked = true;
		if(side == 1)
			activeMarker = squad;
		// Squads of team 0 lower unitsRecruited by the full count, added plus replacing units.
		if(squad.team == 0)
			unitsRecruited = (byte)((unitsRecruited -= direct) - overflow);
	}

	/**
	 * Without alternate, puts glyph 100 when register 17 is zero and glyph 112 when load exceeds
	 * capacity; with it, glyph 90. Glyph 91 always follows, then glyph 83 or 84 and the unit count
	 * for each filled side-0 slot.
	 */
	private static void buildStatusText(boolean alternate)
	{
		statusText = EncodedText.fromString("", 1);
		if(!alternate)
		{
			if(ScriptVm.registers[17] == 0)
				statusText = statusText.concat(Bootstrap.getText(100, null));
			if(Building.capacity < Building.load)
			{
				statusText = (statusText = statusText.appendText("|")).concat(Bootstrap.getText(112, null));
			}
		} else
		{
			statusText = statusText.concat(Bootstrap.getText(90, null));
		}
		statusText = (statusText = (statusText = statusText.appendText("|")).concat(Bootstrap.getText(91, null))).appendText("|");
		for(int i = 0; i < 2; i++)
			if(squads[i] != null && squads[i].count > 0)
				statusText = (statusText = statusText.concat(Bootstrap.getText(i + 83, null)))
						.appendText(new StringBuffer().append(" ").append(squads[i].count).append("|").toString());

	}
    /*
 * Keeps the game's shared state in static fields, such as coins, points, the 4x4 build grid,
 * camera origin and mode bytes, and changes that state by running commands that come out of the
 * script VM. runScriptLoop reads ScriptVm.outputBuffer for records made of '{', an argument count,
 * an opcode and the arguments. It sends each opcode to code that shows text screens, places
 * buildings, spawns units, moves the camera, grants rewards or moves on to the next level. Opcode
 * 52 nests the loop: it keeps running the VM and re-entering runScriptLoop until opcode 53 clears
 * scriptLoopRunning. Little-endian stream helpers and two geometry helpers, approxDistance and
 * lookupDirection, round out the class.
 */
    /** Dispatches a high-level campaign command. */
    private static void handleCommand(short[] commands) {
        EncodedText response = EncodedText.fromString("", 1);
        // Remember the mode in effect before any branch below changes it.
        previousMode = mode;
        switch (commands[0]) {
            case 67: {
                showPage(67, (byte) 4);
                break;
            }
            case 10002: {
                // The flag is true when the second argument is positive; the pending sound text is
                // appended once and then dropped.
                buildStatusText(commands[1] > 0);
                response = response.concat(statusText);
                statusText = null;
                showScreen(response, (byte) 0);
                break;
            }
            case 10003: {
                // The heading is glyph 76 plus the argument, so an argument of 2 shows glyph 78.
                // Then comes the selected command's description and glyph 86 with its cost. "||"
                // separates the parts.
                EncodedText loreBody = Bootstrap.getText(76 + commands[1], null);
                loreBody = loreBody.appendText(new StringBuffer().append("||").append(Bootstrap
                        .getText(69 + commandList[commandIndex], null)).toString());
                loreBody = loreBody.appendText(new StringBuffer().append("||").append(Bootstrap
                        .getText(86, null)).append(" ").append(getCost(commandList[commandIndex]))
                        .append(" $").toString());
                showScreen(loreBody, (byte) 6);
                break;
            }
            case 10004: {
                // Command ids here are offset by 7, so command 7 uses glyphs 96 and 92.
                EncodedText loreBody = Bootstrap.getText(96 + commandList[commandIndex] - 7, null);
                loreBody = loreBody.appendText(new StringBuffer().append("||").append(Bootstrap
                        .getText(92 + commandList[commandIndex] - 7, null)).toString());
                loreBody = loreBody.appendText(new StringBuffer().append("||").append(Bootstrap
                        .getText(86, null)).append(" ").append(getCost(commandList[commandIndex]))
                        .append(" $").toString());
                showScreen(loreBody, (byte) 7);
                break;
            }
            case 10005: {
                EncodedText scriptTexts = collectScriptTexts();
                scrollText = new ScrollList(commands[0], titleFont, scriptTexts, textFont, 124, 80 - Bootstrap.getFontLineHeight());
                mode = 3;
                break;
            }
            default: {
                // Any other id is used directly both as the glyph to show and as the ScrollList
                // id; mode 3 marks a dialog as active.
                EncodedText body = Bootstrap.getText(commands[0], null);
                scrollText = new ScrollList(commands[0], titleFont, body, textFont, 124, 80 - Bootstrap.getFontLineHeight());
                mode = 3;
                break;
            }
        }
    }

    /** Advances to the next level and resets round state. */
    private void advanceRound() {
        // Pre-increment: the reward and save below happen only while the new index is under the
        // limit. Example: outside a skirmish, level 3 becomes 4, which is not below 4, so nothing is
        // paid or saved.
        if (++currentLevel < (skirmish ? 10 : 4)) {
            if (skirmish) {
                skirmishLevel = currentLevel;
            } else {
                campaignLevel = currentLevel;
            }
            // Example: registers[4] = 2 and registers[8] = 1 give 3000 + 500 = 3500, added to both
            // points and coins.
            int rewardTotal = 0 + 1500 * ScriptVm.registers[4] + 500 * ScriptVm.registers[8];
            points += rewardTotal;
            coins += rewardTotal;
            saveSettings();
            saveGame(skirmish ? 3 : 2);
        }

        // Per-round counters and both bit masks start fresh for every round, including the last
        // one.
        knownCommands = 1;
        lockedCommands = 0;
        unlockedCommands = 0;

        // Resources are released before block 6 is loaded.
        releaseResources();
        Bootstrap.openBlock(6);
        // missionTime is in milliseconds, so the test means under 360 seconds. With no kills and that
        // time, 122 is chosen when unitsLost is 0 and 123 otherwise; every other case gives 124.
        if (unitsLost == 0 && buildingsLost == 0 && missionTime / 1000L < 360L) {
            rank = 122;
        } else if (unitsLost != 0 && buildingsLost == 0 && missionTime / 1000L < 360L) {
            rank = 123;
        } else {
            rank = 124;
        }

        setState((byte) 30);
    }

    /** Issues a per-unit order by team and unit id. */
    private static void applyUnitOrder(short[] commands) {
        // Arguments are [team, unit id, order, queue flag]; a nonzero queue flag is passed as true
        // to order.
        Squad team = findSquad(commands[0], commands[1]);
        boolean queue = commands[3] != 0;
        // If no squad matches, no order is issued.
        if (team == null) {
            new StringBuffer().append("Could Not Finf team allig: ").append(commands[0])
                    .append(" id: ").append(commands[1]).toString();
        } else {
            // Only the first team.count entries of units receive the order.
            for (int j = 0; j < team.count; j++) {
                team.units[j].order((byte) commands[2], queue);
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
                        // Returns to the grid view: squads placed, the camera centres on the cursor,
                        // modes are set and tower states are refreshed.
                        case 3:
                            placeSquads();
                            centerOnCursor();
                            cursorMode = 0;
                            previousMode = 2;
                            mode = 1;
                            buildPhase = true;
                            Building.updateTowerStates();
                            break;
                        case 5: {
                            if (skirmish) {
                                // Elapsed whole seconds. The first threshold i with timeBonusLimits[i] *
                                // 10 >= dt pays timeBonusRewards[i] * 10, and no match pays 0. Example:
                                // timeBonusLimits[0] = 30 and dt = 250 gives 300 >= 250, so it pays
                                // timeBonusRewards[0] * 10.
                                long dt = System.currentTimeMillis() - skirmishStartTime;
                                dt /= 1000L;
                                int reward = 0;

                                for (int i = 0; i < timeBonusCount; i++) {
                                    // The & 0xFF reads both tables as unsigned, so thresholds
                                    // reach up to 2550 seconds.
                                    if ((timeBonusLimits[i] & 0xFF) * 10 >= dt) {
                                        reward = (timeBonusRewards[i] & 0xFF) * 10;
                                        break;
                                    }
                                }

                                coins += reward;
                                points += reward;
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
                            // Outside skirmish mode, the script's argument is both the coins added
                            // and the recorded score.
                            bonusPoints = argv[0];
                            if (skirmish) {
                                switch (skirmishDifficulty) {
                                    case 0:
                                        coins += 5000;
                                        bonusPoints = 5000;
                                        break;
                                    case 1:
                                        coins += 3000;
                                        bonusPoints = 3000;
                                        break;
                                    case 2:
                                        coins += 2000;
                                        bonusPoints = 2000;
                                        break;
                                }
                            } else {
                                coins += argv[0];
                                bonusPoints = argv[0];
                            }
                            break;
                        case 16:
                            ScriptVm.registers[18] = 1;
                            showBanner(argv[0]);
                            break;
                        case 20:
                            addUnit(argv, false);
                            break;
                        case 21:
                            // With no arguments, target the saved scroll position. With two, an id
                            // above 100 targets that squad's centre and any other targets the
                            // base. Any other count targets the point hotspots[argv[0]].
                            if (argv.length == 0) {
                                focusOn(cursorX, cursorY, false);
                            } else if (argv.length == 2) {
                                if (argv[1] > 100) {
                                    Squad team = findSquad(argv[0], argv[1]);
                                    if (team != null) {
                                        focusOn(team.centerX, team.centerY, true);
                                    }
                                } else {
                                    focusOn(Building.baseX, Building.baseY, true);
                                }
                            } else {
                                focusOn(hotspots[argv[0]][0], hotspots[argv[0]][1], true);
                            }
                            break;
                        case 22: {
                            short[] bounds = argv;
                            // Arguments are [owner, type, column, row]; the cell index is column +
                            // row * 4, so column 2, row 1 is cell 6. Other argument counts change
                            // nothing but still refresh towers.
                            if (bounds.length == 4) {
                                if (bounds[1] == -1) {
                                    int cell = bounds[2] + (bounds[3] << 2);
                                    cells[cell] = Building.placeholderC;
                                } else {
                                    int cell = bounds[2] + (bounds[3] << 2);
                                    // A free cell (type -1) or type 0 is written in place;
                                    // otherwise a random free cell is used.
                                    if (cells[bounds[2] + (bounds[3] << 2)].type == -1 || bounds[1] == 0) {
                                        cells[cell] = new Building((byte) bounds[1],
                                                (byte) bounds[0], (byte) bounds[2], (byte) bounds[3], false);
                                    } else {
                                        // Cell taken: pick random cells until a free one is found.
                                        byte nx = (byte) bounds[2];
                                        byte ny = (byte) bounds[3];

                                        // Keep drawing a random column and row in 0..3 until a
                                        // cell with negative type turns up; with none, nothing
                                        // is placed.
                                        int free = 0;
                                        for (int c = 0; c < cells.length; c++) {
                                            if (cells[c].type < 0) {
                                                free++;
                                            }
                                        }
                                        while (free > 0 && cells[nx + (ny << 2)].type >= 0) {
                                            nx = (byte) (Math.abs(ScriptVm.random.nextInt()) % 4);
                                            ny = (byte) (Math.abs(ScriptVm.random.nextInt()) % 4);
                                        }

                                        if (free > 0) {
                                            cells[nx + (ny << 2)] = new Building((byte) bounds[1], (byte) bounds[0], nx, ny, false);
                                        }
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
                            int x = hotspots[n][0];
                            int y = hotspots[n][1];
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
                            lockedCommands = 0;
                            for (int i = 0; i < bounds.length; i++) {
                                // Example: arguments {0, 3} give 1 | 8 = 9. Java uses only the low
                                // five bits of the shift count.
                                lockedCommands |= 1 << bounds[i];
                            }
                            break;
                        }
                        case 34: {
                            short[] bounds = argv;
                            unlockedCommands = 0;
                            for (int i = 0; i < bounds.length; i++) {
                                unlockedCommands |= 1 << bounds[i];
                            }
                            break;
                        }
                        case 40: {
                            new StringBuffer().append("ROUTINE_HIGHLIGHT: ").append(argv[0]).toString();
                            short[] bounds = argv;
                            // Needs at least two arguments: the second goes to highlightCommand,
                            // narrowed to a byte, and the first to highlightCommandText.
                            highlightCommand = (byte) argv[1];
                            highlightCommandText = bounds[0];
                            break;
                        }
                        case 45: {
                            applyUnitOrder(argv);
                            break;
                        }
                        case 48: {
                            placeSquads();
                            break;
                        }
                        case 51: {
                            new StringBuffer().append("ROUTINE_HIGHLIGHT_CELL: ").append(argv[0]).toString();
                            short[] bounds = argv;
                            // Same layout as opcode 40: the second argument is highlightCellType and the
                            // first is highlightCellText.
                            highlightCellType = argv[1];
                            highlightCellText = bounds[0];
                            break;
                        }
                        case 52: {
                            // Run the VM until a later command clears scriptLoopRunning.
                            for (scriptLoopRunning = true; scriptLoopRunning; ) {
                                if (ScriptVm.runAll()) {
                                    runScriptLoop();
                                }
                            }
                            break;
                        }
                        case 53: {
                            scriptLoopRunning = false;
                            break;
                        }
                        case 59: {
                            spawnWave();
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

    /** Queues randomized enemy attack waves from the wave data. */
    private static void spawnWave() {
        // Row layout read here: [0] total units, [1..4] tier bounds, [5..8] units left per tier.
        byte row = ScriptVm.registers[20];
        int remainingUnits = waves[row][0];
        short[] unitData = new short[7];
        // Fields 0 and 2 of the template are fixed; the rest are set per group or per unit below.
        unitData[0] = 1;
        unitData[2] = 2;
        while (remainingUnits != 0) {
            // Group size runs from groupSizeMin to groupSizeMax - 1, capped at the units still to place.
            int spawnCount = groupSizeMin + Math.abs(ScriptVm.random.nextInt()) % (groupSizeMax - groupSizeMin);
            if (spawnCount > remainingUnits) {
                spawnCount = remainingUnits;
            }

            unitData[1] = (short) nextSquadId;
            // One spawn value from 3 to hotspotCount - 1 is shared by the whole group.
            unitData[6] = (byte) (Math.abs(ScriptVm.random.nextInt()) % (hotspotCount - 3) + 3);
            remainingUnits -= spawnCount;

            while (spawnCount > 0) {
                // Roll 1..6, map the roll to a tier, and re-roll while that tier has no units
                // left.
                int tierLevel = Math.abs(ScriptVm.random.nextInt()) % 6 + 1;
                int tierFallback = 0;
                int tierSelected = findTierIndex(tierLevel, waves[row]);

                for (; waves[row][tierSelected + 5] <= 0; tierSelected = findTierIndex(tierLevel, waves[row])) {
                    tierLevel = Math.abs(ScriptVm.random.nextInt()) % 6 + 1;
                }

                // Unit type is the tier plus 20; each placed unit uses up one of that tier's
                // count.
                unitData[3] = (byte) (tierSelected + 20);
                unitData[4] = 1;
                unitData[5] = 1;
                waves[row][tierSelected + 5]--;
                spawnCount--;
                // Added through the same path as opcode 13.
                addUnit(unitData, true);
            }

            nextSquadId++;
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
