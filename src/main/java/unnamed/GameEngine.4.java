/*
 * Runs the game's top-level state machine: update is called once per tick with the current time
 * and branches on the static state code to load resources, choose which screen object becomes
 * activeMenu, step through level loading, drive the shop screen, or hand off to updateGameplay.
 * Almost all data is static, so one state fills images, sprite sets and counters that later states
 * read, and transitions go through setState. Level loading in state 9 is spread over successive
 * calls by loadProgress, with ResourceLoader.release and System.gc between steps. lastFrameTime is
 * stamped at the end of every call so states 17 and 31 can measure the elapsed time.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Nearly everything lives in static fields; the only instance fields are dialogX, bottomY and
 * dialogOffset, which state 11 and state 17 pass into new Dialog objects, so update must run on an
 * instance.
 */
public final class GameEngine {
    /**
     * Step counter for state 9. It is incremented after every call, even when no step matches, so
     * values 0, 10 and 11 just pass through. State 35 sets it back to 0.
     */
    private static int loadProgress = 0;
    /**
     * Starts at 1 so the very first update does the initial resource load. Every transition in
     * this class goes through setState.
     */
    private static int state = 1;
    /**
     * State that state 37 returns to once its fade has been drawn.
     */
    private static int idleState = 1;
    /**
     * Seeded from the clock when the class loads, so each run gets a different sequence.
     */
    static Random random = new Random(System.currentTimeMillis());
    private static Image backgroundImage;
    private static Image titleImage;
    private static SpriteSet currentDialog;
    private static Image bannerImage;
    private static SpriteSet cursorSprite;
    private static SpriteSet backdropSprite;
    /**
     * Only the outer three rows are allocated here; each row stays null until it is assigned
     * elsewhere.
     */
    public static EntityGroup[][] unitGroups = new EntityGroup[3][];
    public static int entityCount = 0;
    public static int gameSpeed = 1;

    public static int counter = 0;
    public static int coinCount = 0;
    private static int loopCount;
    /**
     * Passed as the fallback argument to Localization.loadText when the version dialog is built in
     * state 17.
     */
    public static EncodedText defaultText = EncodedText.fromString("", 1);
    private static SpriteSet[] dialogs;
    public static SpriteSet activeUnit;

    static boolean paused = false;
    private static boolean targeting = false;
    static boolean endlessRun = false;
    private static SaveStore store;
    static boolean canUpgrade = false;

    private static boolean loaded = false;
    /**
     * One shop screen for the whole run: state 1 feeds it the stats data, state 2 gives it the
     * fonts array, and state 18 reads and edits its selection state.
     */
    private static final ProductScreen gameMenu = new CatalogScreen();
    /**
     * Shared current dialog. States 11 and 17 build a new one only while this is null, so it has
     * to be cleared before those states can rebuild it. State 6 and level-load step 1 do that
     * clearing.
     */
    public static Dialog dialog;
    /**
     * Passed as the x position when state 11 and state 17 build a Dialog; layoutTitle is always
     * called just before either build.
     */
    private int dialogX;
    private int bottomY;
    /**
     * Added to the base ids 22 and 28 when state 11 builds its dialog. A value of 2, for example,
     * gives ids 24 and 30.
     */
    private int dialogOffset;
    static Object textFont;
    static Object titleFont;
    private static Image titleFontImage;
    private static Image textFontImage;
    /**
     * Current screen object. Most menu states assign it only while it is null, so the first screen
     * chosen stays in place until level-load step 1 clears it.
     */
    private static Font activeMenu;
    private static Font menuScreen;
    private static Font fixedMenu;
    private static Font battleScript;
    private static Font buttonFont;
    private static Font fallScript;
    private static Font characterMenu;
    private static Font hintFont;
    private static Font leftScript;
    private static Font infoFont;
    private static Font introScript;
    private static Font bonusScreen;
    private static Font headerFont;
    private static Font deathScript;
    private static Font endScreen;
    static int currentLevel = 0;
    static int maxStep = 0;
    /**
     * Starts at -1 and is handed to Localization.findSlot in state 2. A negative result sends the
     * game to state 3.
     */
    private static int lastKey = -1;
    /**
     * Bit 0 picks the next state in state 39, and the bits above it hold a slot number. State 2
     * clears bit 0 when no slot is found, and state 37 passes the whole byte to
     * ScriptRunner.initMap.
     */
    static byte menuFlags;
    /**
     * Time of the previous update call; states 17 and 31 subtract it from now to get the elapsed
     * time.
     */
    private static long lastFrameTime;
    static int powerDrain = 0;
    private static int hitCount = 0;
    /**
     * Starts at 10000 but is set to 0 by the first step of every level load.
     */
    public static int gold = 10000;
    public static int cellCol = 0;
    public static int viewY;
    private static SpriteSet buttonSprite;
    private static SpriteSet optionsPanel;

    private static boolean attacking = false;
    /**
     * Four shorts laid out as x, y, width and height. They are filled during level-load step 9
     * from the options panel frame.
     */
    private static short[] bounds = new short[4];
    static short[] altBounds = new short[4];
    private static short[] innerBounds = new short[4];
    private static Image gaugeImage = null;
    private static Image cursorImage = null;
    /**
     * Starts at -1 so the first timed pass of state 2 raises it to 0 and loads the gauge and
     * cursor images. The second timed pass raises it to 1 and takes the finishing branch.
     */
    private static int loadPhase = -1;
    /**
     * Because this starts at 0, state 2's first check passes as soon as now exceeds 1000. It is
     * then set to the time of the first phase, so the second phase waits more than 1000 after
     * that.
     */
    private static long loadStartTime = 0;
    static boolean dirty = false;
    static int bonusLimit;
    static int bonusCount2;

    static EncodedText statusText;
    /**
     * Passed to ScriptRunner.initMap at level-load step 13 when endlessRun is set.
     */
    private static byte colorIndex = 0;

    /**
     * Set from currentLevel at level-load step 1 when endlessRun is true; otherwise maxStep gets the
     * level instead. Step 14 writes whichever applies into levelData[23].
     */
    static int endlessLevel = 0;
    static int playerScore;
    static int comboCount;
    static int deathCount;
    private static int hintCount;
    static int retries;
    static int bonusCount;
    /**
     * State 36 sets this to 256, 257 or 258 according to deaths, hints and elapsed time.
     */
    private static int pendingMisses;
    /**
     * Gate for states 35 to 39: each of them does nothing until this is true, so the fade is drawn
     * before any resources are swapped.
     */
    private static boolean fadeDrawn = false;
    static short highlightAction;
    /**
     * Cleared at level-load step 1. State 36 compares it, in whole seconds, against 360.
     */
    private static long elapsedMillis;

    public static boolean bossDefeated = false;
    public static int keyState;
    public static short highlightType;
    private static int levelCursor = 0;

    /**
     * Advances the machine by one tick. Each branch does at most one state's work, and every path
     * falls through to the final stamping of lastFrameTime, so a state change takes effect on the
     * next call.
     */
    public final void update(long now) {
        switch (state) {
            case 1:
                // Three sounds are preloaded before any image or data is read.
                SoundPlayer.preload(43);
                SoundPlayer.preload(41);
                SoundPlayer.preload(42);
                textFontImage = loadImageBlocking(3);
                titleFontImage = loadImageBlocking(4);
                // The script data is read before the stats data. The stats go to the shop screen,
                // and the script data gives loopCount through Localization.readVersion, before
                // initMenuFonts runs.
                byte[] scriptData = ResourceLoader.readBytes(5);
                byte[] statsData = ResourceLoader.readBytes(6);
                gameMenu.loadData(statsData);
                store = SaveStore.getInstance();
                loopCount = Localization.readVersion(scriptData);
                initMenuFonts();
                backdropSprite = new SpriteSet();
                // Only the frame data is loaded here; image slot 0 of the backdrop is filled
                // later, in state 2's first phase.
                backdropSprite.load(ResourceLoader.readBytes(7), 1, false);
                loadImages();
                // State 2 then waits on the timer before finishing the load.
                setState(2);
                break;
            case 2:
                // Splash phase: after a second, finish loading and pick the first menu
                if (now - loadStartTime > 1000L) {
                    int slot;
                    // Trace: loadPhase -1 becomes 0, which is less than 1, so the gauge and cursor
                    // images load and the timer restarts. On the next timed pass it becomes 1, so
                    // loadState runs and a menu is chosen.
                    if (++loadPhase < 1) {
                        loadStartTime = now;
                        gaugeImage = loadImageBlocking(0);
                        cursorImage = loadImageBlocking(1);
                        backdropSprite.images[0] = loadImageBlocking(2);
                    } else {
                        loadState();
                        // The gauge image loaded in the first phase is dropped here, once the
                        // second phase starts.
                        gaugeImage = null;
                        // All five slots of the shop's fonts array hold the same titleFont
                        // reference.
                        Object[] fontArray = new Object[5];
                        fontArray[0] = titleFont;
                        fontArray[1] = titleFont;
                        fontArray[2] = titleFont;
                        fontArray[3] = titleFont;
                        fontArray[4] = titleFont;
                        gameMenu.fonts = fontArray;
                        // If findSlot returns 2, for example, bank and slot 2 are selected, the
                        // mode is set to 1, and the game enters state 4. A negative result falls
                        // back to slot and bank 0, clears bit 0 of menuFlags, and enters state 3.
                        if ((slot = Localization.findSlot(lastKey)) < 0) {
                            Localization.setSlot(0);
                            ResourceLoader.selectBank(0);
                            menuFlags = (byte)(menuFlags & 254);
                            setState(3);
                        } else {
                            ResourceLoader.selectBank(slot);
                            Localization.setSlot(slot);
                            Localization.setMode(1);
                            setState(4);
                        }
                        // The state has already been changed, so a failed load here just leaves
                        // backgroundImage or titleImage null instead of stopping the game.
                        try {
                            backgroundImage = loadImageBlocking(44);
                            titleImage = loadImageBlocking(45);
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
                break;
            case 3:
                // Menu states share one pattern: they assign their screen object only while
                // activeMenu is null and otherwise do nothing.
                if (activeMenu == null) {
                    activeMenu = fixedMenu;
                }
                break;
            case 4:
                if (activeMenu == null) {
                    activeMenu = menuScreen;
                }
                break;
            case 6:
                if (activeMenu == null) {
                    // Entering this screen also drops any open dialog.
                    dialog = null;
                    activeMenu = battleScript;
                }
                break;
            case 7:
                if (activeMenu == null) {
                    activeMenu = buttonFont;
                }
                break;
            case 9:
                // Level loading, one step per call
                System.gc();
                new StringBuffer().append("Loading step: ").append(loadProgress).toString();
                switch (loadProgress) {
                    // Step 1 resets all per-level counters and flags before anything new is
                    // loaded.
                    case 1:
                        SoundPlayer.stop();
                        ScriptRunner.levelStarted = false;
                        Cell.zoom = 1;
                        Cell.scale = 1;
                        Cell.step = 1;
                        powerDrain = 0;
                        hitCount = 0;
                        attacking = false;
                        highlightAction = -1;
                        gameSpeed = 1;
                        gold = 0;
                        Cell.alpha = 0;
                        Cell.offsetY = 0;
                        Cell.offsetX = 0;
                        Cell.rotation = 0;
                        paused = false;
                        attacking = false;
                        dirty = false;
                        targeting = false;
                        playerScore = 0;
                        deathCount = 0;
                        comboCount = 0;
                        hintCount = 0;
                        canUpgrade = false;
                        bossDefeated = false;
                        elapsedMillis = 0L;
                        keyState = 0;
                        highlightType = -1;
                        retries = 0;
                        bonusCount = 0;
                        loaded = false;
                        // An endless run records its level in endlessLevel, and a normal run
                        // records it in maxStep. Both happen before saveState, so the save
                        // includes the new value.
                        if (endlessRun) {
                            endlessLevel = currentLevel;
                        }
                        else {
                            maxStep = currentLevel;
                        }
                        saveState();
                        // Menu images and screen objects are released before System.gc so their
                        // memory is free for the level assets loaded in later steps.
                        currentDialog = null;
                        bannerImage = null;
                        backgroundImage = null;
                        titleImage = null;
                        battleScript = null;
                        characterMenu = null;
                        fallScript = null;
                        menuScreen = null;
                        fixedMenu = null;
                        battleScript = null;
                        buttonFont = null;
                        fallScript = null;
                        characterMenu = null;
                        infoFont = null;
                        bonusScreen = null;
                        headerFont = null;
                        deathScript = null;
                        endScreen = null;
                        activeMenu = null;
                        dialog = null;
                        System.gc();
                        reset();
                        break;
                    case 2:
                        Camera.image = loadImageBlocking(63);
                        Camera.setIndex(64);
                        ResourceLoader.release();
                        System.gc();
                        break;
                    case 3:
                        Cell.overlaySprite = new SpriteSet();
                        // The shadow image is loaded before the frame data but goes into image
                        // slot 0 only after load has run on the sprite set.
                        Image shadowImage = loadImageBlocking(61);
                        Cell.overlaySprite.load(ResourceLoader.readBytes(62), 1, false);
                        Cell.overlaySprite.images[0] = shadowImage;
                        ResourceLoader.release();
                        System.gc();
                        break;
                    case 4:
                        Message.sprite = new SpriteSet();
                        Message.sprite.load(ResourceLoader.readBytes(93), 1, false);
                        buttonSprite = new SpriteSet();
                        buttonSprite.load(ResourceLoader.readBytes(94), 1, false);
                        Message.sprite.images[0] = loadImageBlocking(91);
                        buttonSprite.images[0] = loadImageBlocking(92);
                        ResourceLoader.release();
                        break;
                    case 5:
                        // Fifteen slots are created, but only indices 0, 2, 3, 4, 5, 6, 7, 10, 11,
                        // 12 and 14 are filled. Slots 4 and 5 are loaded with two images each, and
                        // the rest with one.
                        dialogs = new SpriteSet[15];
                        dialogs[4] = new SpriteSet();
                        dialogs[4].load(ResourceLoader.readBytes(65), 2, false);
                        dialogs[5] = new SpriteSet();
                        dialogs[5].load(ResourceLoader.readBytes(66), 2, false);
                        dialogs[14] = new SpriteSet();
                        dialogs[14].load(ResourceLoader.readBytes(67), 1, false);
                        dialogs[3] = new SpriteSet();
                        dialogs[3].load(ResourceLoader.readBytes(68), 1, false);
                        dialogs[6] = new SpriteSet();
                        dialogs[6].load(ResourceLoader.readBytes(69), 1, false);
                        dialogs[10] = new SpriteSet();
                        dialogs[10].load(ResourceLoader.readBytes(70), 1, false);
                        dialogs[11] = new SpriteSet();
                        dialogs[11].load(ResourceLoader.readBytes(71), 1, false);
                        dialogs[12] = new SpriteSet();
                        dialogs[12].load(ResourceLoader.readBytes(72), 1, false);
                        dialogs[0] = new SpriteSet();
                        dialogs[0].load(ResourceLoader.readBytes(73), 1, false);
                        dialogs[2] = new SpriteSet();
                        dialogs[2].load(ResourceLoader.readBytes(74), 1, false);
                        dialogs[7] = new SpriteSet();
                        dialogs[7].load(ResourceLoader.readBytes(75), 1, false);
                        Cell.iconSprite = new SpriteSet();
                        Cell.iconSprite.load(ResourceLoader.readBytes(76), 1, false);
                        ResourceLoader.release();
                        System.gc();
                        break;
                    case 6:
                        // The cache is on only while each two-image set loads, because the second
                        // image is built from the pair of ids that starts with the first image's
                        // id. It is turned off with a collection before the next set.
                        ResourceLoader.setCacheEnabled(true);
                        dialogs[4].images[0] = loadImageBlocking(77);
                        dialogs[4].images[1] = ResourceLoader.loadImagePair(77, 78);
                        ResourceLoader.setCacheEnabled(false);
                        System.gc();
                        ResourceLoader.setCacheEnabled(true);
                        dialogs[5].images[0] = loadImageBlocking(79);
                        dialogs[5].images[1] = ResourceLoader.loadImagePair(79, 80);
                        ResourceLoader.setCacheEnabled(false);
                        ResourceLoader.release();
                        System.gc();
                        break;
                    case 7:
                        // The remaining single images are spread over steps 7 and 8, with a
                        // collection after nearly every load.
                        dialogs[14].images[0] = loadImageBlocking(81);
                        System.gc();
                        dialogs[3].images[0] = loadImageBlocking(82);
                        System.gc();
                        dialogs[6].images[0] = loadImageBlocking(83);
                        System.gc();
                        dialogs[10].images[0] = loadImageBlocking(84);
                        ResourceLoader.release();
                        System.gc();
                        break;
                    case 8:
                        dialogs[11].images[0] = loadImageBlocking(85);
                        System.gc();
                        dialogs[12].images[0] = loadImageBlocking(86);
                        System.gc();
                        dialogs[0].images[0] = loadImageBlocking(87);
                        System.gc();
                        dialogs[2].images[0] = loadImageBlocking(88);
                        System.gc();
                        dialogs[7].images[0] = loadImageBlocking(89);
                        System.gc();
                        Cell.iconSprite.images[0] = loadImageBlocking(90);
                        ResourceLoader.release();
                        System.gc();
                        break;
                    case 9:
                        optionsPanel = new SpriteSet();
                        optionsPanel.load(ResourceLoader.readBytes(54), 1, false);
                        // Each rectangle takes its x and y from one frame point and its width and
                        // height from another. For bounds, point 3 gives the origin, and point 4
                        // minus point 3 gives the size.
                        bounds[0] = (short)optionsPanel.getFrameRect(-1, 0, 3, 0);
                        bounds[1] = (short)optionsPanel.getFrameRect(-1, 0, 3, 1);
                        bounds[2] = (short)(optionsPanel.getFrameRect(-1, 0, 4, 0) - bounds[0]);
                        bounds[3] = (short)(optionsPanel.getFrameRect(-1, 0, 4, 1) - bounds[1]);
                        // Center the panel on the 176x220 screen
                        bounds[0] = (short)(bounds[0] + (176 - bounds[2] >> 1));
                        bounds[1] = (short)(bounds[1] + (220 - bounds[3] >> 1));
                        innerBounds[0] = (short)optionsPanel.getFrameRect(-1, 0, 0, 0);
                        innerBounds[1] = (short)optionsPanel.getFrameRect(-1, 0, 0, 1);
                        innerBounds[2] = (short)(optionsPanel.getFrameRect(-1, 0, 1, 0) - innerBounds[0]);
                        innerBounds[3] = (short)(optionsPanel.getFrameRect(-1, 0, 1, 1) - innerBounds[1]);
                        // innerBounds and altBounds are read relative to the panel and then moved
                        // by the panel's centred origin. Both measure their size to frame point 1.
                        innerBounds[0] = (short)(innerBounds[0] + bounds[0]);
                        innerBounds[1] = (short)(innerBounds[1] + bounds[1]);
                        altBounds[0] = (short)optionsPanel.getFrameRect(-1, 0, 2, 0);
                        altBounds[1] = (short)optionsPanel.getFrameRect(-1, 0, 2, 1);
                        altBounds[2] = (short)(optionsPanel.getFrameRect(-1, 0, 1, 0) - altBounds[0]);
                        altBounds[3] = (short)(optionsPanel.getFrameRect(-1, 0, 1, 1) - altBounds[1]);
                        altBounds[0] = (short)(altBounds[0] + bounds[0]);
                        altBounds[1] = (short)(altBounds[1] + bounds[1]);
                        activeUnit = new SpriteSet();
                        activeUnit.load(ResourceLoader.readBytes(55), 1, false);
                        cursorSprite = new SpriteSet();
                        cursorSprite.load(ResourceLoader.readBytes(56), 1, true);
                        optionsPanel.images[0] = loadImageBlocking(51);
                        System.gc();
                        activeUnit.images[0] = loadImageBlocking(52);
                        System.gc();
                        cursorSprite.images[0] = loadImageBlocking(53);
                        ResourceLoader.release();
                        break;
                    case 12:
                        // Step 12 picks the level table. A normal run at level 3 selects 30 and
                        // computes checksums. Levels 12 and above select nothing. An endless run
                        // always selects 39.
                        levelCursor = 0;
                        Camera.focusIndex = -1;
                        if (!endlessRun) {
                            if (currentLevel < 12) {
                                LevelTable.select(27 + currentLevel);
                                new StringBuffer().append("LEVEL1 + current_level:").append(27 + currentLevel).toString();
                                computeChecksums();
                            }
                            break;
                        }
                        LevelTable.select(39);
                        break;
                    case 13:
                        if (endlessRun) {
                            // Endless runs set up the map with colorIndex at this step. Normal
                            // runs turn the camera off instead.
                            ScriptRunner.initMap(colorIndex);
                            break;
                        }
                        Camera.enabled = false;
                        break;
                    case 14:
                        // levelData is cleared after prepare and resetLevel, so only index 23, the
                        // level cast to a byte, is non-zero when gameplay starts in state 21.
                        LevelTable.prepare();
                        resetLevel();
                        for (int i = 0; i < LevelTable.levelData.length; ++i) {
                            LevelTable.levelData[i] = 0;
                        }
                        if (endlessRun) {
                            LevelTable.levelData[23] = (byte)endlessLevel;
                        } else {
                            LevelTable.levelData[23] = (byte)currentLevel;
                        }
                        Camera.ready = true;
                        setState(21);
                        setDisplayMode(2);
                        break;
                    default:
                        break;
                }
                // Runs even when the state has just changed to 21, so the counter keeps climbing
                // until state 35 resets it.
                loadProgress++;
                break;
            case 10:
                if (activeMenu == null) {
                    activeMenu = fallScript;
                }
                break;
            case 11:
                // Built only once per visit, since a non-null dialog skips this branch.
                if (dialog == null) {
                    layoutTitle();
                    dialog = new Dialog(22 + dialogOffset, titleFont, Localization.loadText(28 + dialogOffset, null), textFont, dialogX, bottomY);
                }
                break;
            case 17: {
                // Measured from the previous call. The tick that creates the dialog does not
                // advance it.
                int elapsed = (int)(now - lastFrameTime);
                if (dialog == null) {
                    layoutTitle();
                    EncodedText template = Localization.loadText(51, defaultText);
                    // Text 51 is formatted with the MIDlet-Version attribute value returned
                    // through SDKMIDlet.a, giving the version dialog.
                    EncodedText versionText = template.formatWithText(SDKMIDlet.a("MIDlet-Version"));
                    dialog = new Dialog(38, titleFont, versionText, textFont, dialogX, bottomY);
                } else {
                    dialog.tick(elapsed);
                }
                break;
            }
            case 18:
                // State 18 acts only when the shop has a pending input. Otherwise it falls through
                // to setState(6) and leaves the shop.
                if (gameMenu.open) {
                    ProductScreen screen = gameMenu;
                    switch (screen.screenState) {
                        case 0:
                            // Flag 32 steps back with wraparound and flag 64 steps forward. With
                            // three products, slot 0 goes back to 2, and slot 2 goes forward to
                            // 0.
                            if ((screen.flags & 32) != 0 && screen.productTypes.length > 0) {
                                screen.slot--;
                                if (screen.slot < 0) {
                                    screen.slot = screen.productTypes.length - 1;
                                }
                                screen.productIndex = screen.productTypes[screen.slot];
                                screen.selectProduct(screen.slot);
                                break;
                            }
                            if ((screen.flags & 64) != 0 && screen.productTypes.length > 0) {
                                screen.slot++;
                                screen.slot %= screen.productTypes.length;
                                screen.productIndex = screen.productTypes[screen.slot];
                                screen.selectProduct(screen.slot);
                                break;
                            }
                            // Flags 8 or 16 swap focusButton between 0 and 1. This happens only
                            // when products exist and the left button is shown. Otherwise flag 2
                            // clears open, and flag 1 or 4 acts on the focused button.
                            if ((screen.flags & 8) == 0 && (screen.flags & 16) == 0 || screen.productTypes.length <= 0 || !screen.showLeftButton) {
                                if ((screen.flags & 2) != 0) {
                                    screen.open = false;
                                    break;
                                }
                                if ((screen.flags & 1) == 0 && (screen.flags & 4) == 0) {
                                    break;
                                }
                                // Button 0 shows the selected product's buy URI in screenState 1,
                                // with soft keys from texts 7 and 8.
                                if (screen.focusButton == 0) {
                                    screen.uri = screen.buyUris[screen.slot];
                                    screen.leftSoftKey = screen.texts[7];
                                    screen.rightSoftKey = screen.texts[8];
                                    screen.screenState = 1;
                                    break;
                                }
                                if (screen.focusButton == 1) {
                                    // Button 1 shows buyData in screenState 1, except in mode 1,
                                    // or in mode 3 when buyData is null or equal to the empty
                                    // string. In those cases screenState 2 is used, with only the
                                    // right soft key.
                                    if (screen.mode != 1 && (screen.mode != 3
                                            || screen.buyData[screen.slot] != null && screen.buyData[screen.slot].compareTo("") != 0)) {
                                        screen.leftSoftKey = screen.texts[7];
                                        screen.rightSoftKey = screen.texts[8];
                                        screen.uri = screen.buyData[screen.slot];
                                        screen.screenState = 1;
                                        break;
                                    }
                                    screen.leftSoftKey = null;
                                    screen.rightSoftKey = screen.texts[6];
                                    screen.screenState = 2;
                                }
                                break;
                            }
                            if (screen.focusButton == 1) {
                                screen.focusButton = 0;
                                break;
                            }
                            screen.focusButton = 1;
                            break;
                        case 1:
                            // In screenState 1, flag 2 returns to the list with soft keys 5 and 6.
                            // Flag 1 stops sound, hands the shown text to platformRequest, and
                            // then ends the MIDlet. Any exception is ignored and the screen stays
                            // as it is.
                            if ((screen.flags & 2) != 0) {
                                screen.leftSoftKey = screen.texts[5];
                                screen.rightSoftKey = screen.texts[6];
                                screen.screenState = 0;
                                break;
                            }
                            if ((screen.flags & 1) != 0) {
                                SoundPlayer.stop();
                                String uri = screen.uri;
                                try {
                                    screen.midlet.platformRequest(uri);
                                    screen.midlet.notifyDestroyed();
                                }
                                catch (Exception ignored) {
                                }
                            }
                            break;
                        case 2:
                            if ((screen.flags & 2) != 0) {
                                screen.leftSoftKey = screen.texts[5];
                                screen.rightSoftKey = screen.texts[6];
                                screen.screenState = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // Flags are cleared after every pass, so each key press is handled exactly
                    // once.
                    screen.flags = 0;
                    break;
                }
                setState(6);
                break;
            case 19:
                if (activeMenu == null) {
                    activeMenu = characterMenu;
                }
                break;
            case 20:
                if (activeMenu == null) {
                    activeMenu = bonusScreen;
                }
                break;
            case 21:
                // All in-level work happens in updateGameplay, which this class enters once
                // loading step 14 sets state 21.
                this.updateGameplay(now);
                break;
            case 22:
                if (activeMenu == null) {
                    activeMenu = hintFont;
                }
                break;
            case 23:
                if (activeMenu == null) {
                    activeMenu = leftScript;
                }
                break;
            case 24:
                if (activeMenu == null) {
                    activeMenu = introScript;
                }
                break;
            case 26:
                if (activeMenu == null) {
                    activeMenu = infoFont;
                }
                break;
            case 28:
                if (activeMenu == null) {
                    activeMenu = deathScript;
                }
                break;
            case 29:
                if (activeMenu == null) {
                    activeMenu = headerFont;
                }
                break;
            case 31: {
                // State 31 only advances a dialog that already exists; it never creates one.
                int elapsed = (int)(now - lastFrameTime);
                if (dialog != null) {
                    dialog.tick(elapsed);
                }
                break;
            }
            case 32:
                if (activeMenu == null) {
                    activeMenu = endScreen;
                }
                break;
            case 33:
                if (activeMenu == null) {
                    activeMenu = endScreen;
                }
                break;
            case 35:
                if (fadeDrawn) {
                    ResourceLoader.release();
                    // Setting loadProgress to 0 means the next time state 9 loads, it starts again
                    // from step 1.
                    loadProgress = 0;
                    reset();
                    currentDialog = new SpriteSet();
                    currentDialog.load(ResourceLoader.readBytes(50), 1, false);
                    currentDialog.images[0] = loadImageBlocking(46);
                    if (bannerImage == null) {
                        // The banner is loaded only when none is held, using the image id 47 plus
                        // levelIndex.
                        bannerImage = loadImageBlocking(47 + levelIndex());
                    }
                    // Two text ids per level: level 3 gives 125. Text 144 is appended after a "||"
                    // separator.
                    int textId = 119 + (currentLevel << 1);
                    dialog = new Dialog(-1, null,
                            Localization.loadText(textId, null).appendText(new StringBuffer().append("||").append(Localization.loadText(144, null)).toString()),
                            textFont, 84, 61);
                    // Only a normal run at a level boundary goes to state 27 and resets the level.
                    // Endless runs and mid-range levels go to state 25.
                    if (!isLevelBoundary() || endlessRun) {
                        setState(25);
                        break;
                    }
                    setState(27);
                    resetLevel();
                }
                break;
            case 36:
                if (fadeDrawn) {
                    ResourceLoader.release();
                    // The summary sprite and background are reloaded only when nothing is held
                    // from an earlier screen.
                    if (currentDialog == null) {
                        reset();
                        currentDialog = new SpriteSet();
                        currentDialog.load(ResourceLoader.readBytes(50), 1, false);
                        currentDialog.images[0] = loadImageBlocking(46);
                        backgroundImage = loadImageBlocking(44);
                    }
                    // With no deaths, no hints and under 360 whole seconds, the result is 256.
                    // With deaths but no hints inside the time, it is 257. Anything else, for
                    // example 360000 ms or a hint used, gives 258.
                    if (deathCount == 0 && hintCount == 0 && (elapsedMillis / 1000L) < 360L) {
                        pendingMisses = 256;
                    } else if (deathCount != 0 && hintCount == 0 && (elapsedMillis / 1000L) < 360L) {
                        pendingMisses = 257;
                    } else {
                        pendingMisses = 258;
                    }
                    setState(30);
                }
                break;
            case 37:
                if (fadeDrawn) {
                    // After the fade, the map is set up from the full menuFlags byte, and control
                    // returns to idleState.
                    ScriptRunner.initMap(menuFlags);
                    setState(idleState);
                }
                break;
            case 38:
                if (fadeDrawn) {
                    layoutTitle();
                    setState(6);
                }
                break;
            case 39:
                if (fadeDrawn) {
                    // Example: menuFlags 5 (binary 101) has bit 0 set, so the next state is 19.
                    // The byte is then shifted to 2 and stored back, and slot and bank 2 are
                    // selected if they are not already current. Mode 1 is set only when bit 0 was
                    // clear.
                    int firstBit = menuFlags & 1;
                    if (firstBit != 0) {
                        setState(19);
                    } else {
                        setState(4);
                    }
                    if ((menuFlags = (byte)(menuFlags >> 1)) != Localization.currentSlot()) {
                        ResourceLoader.selectBank(menuFlags);
                        Localization.setSlot(menuFlags);
                    }
                    if (firstBit == 0) {
                        Localization.setMode(1);
                    }
                    loadImages();
                    // The old title image is dropped and collected before the reload, so the two
                    // copies are never held together.
                    titleImage = null;
                    System.gc();
                    titleImage = loadImageBlocking(45);
                    ResourceLoader.release();
                }
                break;
            default:
                break;
        }
        // Stamped on every call, whichever state ran, so elapsed times never span more than one
        // tick.
        lastFrameTime = now;
    }

}
