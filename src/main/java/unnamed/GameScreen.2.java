package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Holds the menu and in-game state in static fields and turns key input into state changes through
 * handleKey. It implements Tables so that lists such as spectrumOrder can be used as menu
 * contents.
 */
public final class GameScreen implements Tables
{
    private static int loadStep = 0;
    private static int screenState = 1;
    private static int nextState = 1;
    private static int activeState = 1;
    private static int dialogState = -1;
    public static int boardState = 0;
    private static int pendingState = 0;
    static int mode = 1;
    static int previousMode = 1;
    /**
     * Seeded from the clock, so the sequence differs from one run to the next.
     */
    static Random random = new Random(System.currentTimeMillis());
    private Image startupImage;
    private Image bgImage;
    private static ButtonWidget cachedSprite;
    private static ButtonWidget windowSprite;
    private ButtonWidget cursorSprites;
    private ButtonWidget mapSprite;
    /**
     * Each of the three groups pairs with the entry at the same index in unitCounts. The key
     * handler only selects and orders squads in group 0.
     */
    public static Squad[][] unitGroups = new Squad[3][];
    public static int selectedUnit = 0;
    public static int deathCount = 0;
    public static int availableMask = 1;
    public static int round = 1;
    public static int attackStep = 0;
    public static int attackTick = 0;
    public static Text titleText = Text.create("", 1);
    private ButtonWidget cursorLayer;
    public static ButtonWidget buttonSprite;
    static boolean paused = false;
    private boolean dragging = false;
    static boolean tutorialDone = false;
    private static boolean flagA = false;
    private static Unlocks currentPanel;
    private static int soundLevel;
    public static boolean vibrationEnabled = true;
    static Camera camera;
    static Camera overviewCamera;
    static boolean autoRecruit = false;
    private static boolean firstLaunch = true;
    /**
     * Depth of stateStack. The top entry is stateStack[stackDepth - 1], and a depth of 0 counts as
     * an empty stack.
     */
    private static int stackDepth;
    private static int[] stateStack;
    private static boolean inputReady = false;
    private int pressedKeys;
    private final Renderer renderer = new GameRenderer(this);
    private int tapCount;
    private long lastTapTime;
    /**
     * handleKey drops any key whose timestamp is earlier than this value.
     */
    private static long elapsedMs = 0L;
    public static Voice popup;
    private int popupWidth;
    private int popupHeight;
    private int difficulty;
    static Object textFont;
    private static Object labelFont;
    static Object titleFont;
    private static byte[] bufferA;
    private static byte[] bufferB;
    private static byte[][] frameBytes;
    private static byte[][] panelBytes;
    private static Script currentScreen;
    private Script menuOptions;
    private Script levelSelectScreen;
    private Script menuSound;
    private Script helpScreen;
    private Script aboutScreen;
    private Script confirmScreen;
    private static int homeX;
    private static int homeY;
    private static int destX;
    private static int destY;
    private static int currentX;
    private static int currentY;
    static int currentLevel = 0;
    static int savedLevel = 0;
    private static boolean allLevelsOpen = false;
    static int animOffset = 0;
    private int focusIndex = 1;
    public static int score = 0;
    private static int attackIndex;
    public static int gold = 10000;
    public static int[] menuItems = {1, 2, 3, 4};
    private static int menuItemCount = 0;
    private static int menuScroll = 0;
    public static int actionIndex = 0;
    private static int menuVisible = 0;
    private static int menuRows = 0;
    private static int menuPadding = 0;
    private static int menuTop = 0;
    private static int menuHeight = 0;
    /**
     * Board cells stored row by row, five to a row. The index of a cell is cellY * 5 + cellX.
     */
    public static Cell[] cells;
    public static int cellX = 0;
    public static int cellY = 0;
    private boolean busy = false;
    private int actionType = 0;
    private int strikeX = 0;
    private int strikeY = 0;
    static int[] unitCounts = new int[3];
    static int offsetX = 0;
    static int offsetY = 0;
    static byte bonusIndex = 0;
    private static byte mapGroup = 0;
    static int counterA = 0;
    static short highlightCell;
    public static int requiredMask;
    public static short deniedSound;
    public static short highlightId;
    public static short denySound;
    static int slotCount;
    static int slotIndex;
    static Voice[] slotSprites = new Voice[7];

    /**
     * Routes one key event using screenState and, in state 21, also using mode. Key codes are bit
     * sets, so one mask such as 0x201 (0x200 | 0x001) accepts either of two codes. State 18 shows
     * which single codes are paired this way. A code of exactly 64 is tested with == rather than
     * as a mask. timeNow must use the same clock as elapsedMs.
     */
    public final void handleKey(int keyCode, long timeNow) {
        if (timeNow < elapsedMs) {
            return;
        }
        // All of these states are list screens driven by currentScreen. They share the same
        // handling for up, down, left/right value changes, confirm and the exact code 64.
        switch (screenState) {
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
            case 33: {
                // Nothing happens while currentScreen is null. Because the end of this case clears it after
                // every key, each of these screens reacts to only one key until currentScreen is
                // assigned again.
                if (currentScreen != null) {
                    if ((keyCode & 0x201) != 0) {
                        currentScreen.moveUp();
                    } else if ((keyCode & 0x8002) != 0) {
                        currentScreen.moveDown();
                    } else if ((keyCode & 0x804) != 0) {
                        Script menu = currentScreen;
                        // cyclic values hold min, max and current in one int
                        if ((menu.itemFlags[menu.selected] & 2) != 0) {
                            // Decrements and wraps. For example, min 0, max 3 and current 0 is
                            // packed as 0x000300. It wraps to current 3 and is repacked as
                            // 0x000303.
                            int current = menu.itemValues[menu.selected] & 0xff;
                            int minimum = menu.itemValues[menu.selected] >> 16 & 0xff;
                            int maximum = menu.itemValues[menu.selected] >> 8 & 0xff;
                            if (current > minimum) {
                                current--;
                            } else {
                                current = maximum;
                            }
                            menu.itemValues[menu.selected] = (minimum & 0xff) << 16 | (maximum & 0xff) << 8 | current & 0xff;
                        }
                        // This is the low byte of the packed value, read after any wrap above, so
                        // it is the value now shown on screen.
                        int value = currentScreen.itemValues[currentScreen.selected] & 0xff;
                        switch (currentScreen.itemIds[currentScreen.selected]) {
                            // Item 34 sets the level stored in soundLevel. A level of 0 disables
                            // Device, and any other level replays the track for the current screen
                            // at that volume.
                            case 34: {
                                soundLevel = value;
                                Device.setEnabled(value > 0);
                                Device.stop();
                                if (screenState == 22) {
                                    if (mode == 1) {
                                        Device.play(54);
                                    } else {
                                        Device.play(55);
                                    }
                                } else {
                                    Device.play(53);
                                }
                                Device.setVolume(soundLevel);
                                break;
                            }
                            case 42: {
                                bonusIndex = (byte) value;
                                break;
                            }
                            case 47: {
                                // The assignment inside the condition stores the setting. A value
                                // of 1 turns it off. Any other value turns it on and gives a 100
                                // ms vibration as feedback.
                                if (vibrationEnabled = value != 1) {
                                    Device.vibrate(100);
                                }
                                break;
                            }
                            case 48: {
                                mapGroup = (byte) value;
                                break;
                            }
                            case 49: {
                                flagA = value != 1;
                                break;
                            }
                            default:
                                break;
                        }
                    } else if ((keyCode & 0x2008) != 0) {
                        // Forward change. Unlike the backward branch, item 34 only restarts the
                        // track when the new level is above 0.
                        currentScreen.nextValue();
                        int value = currentScreen.itemValues[currentScreen.selected] & 0xff;
                        switch (currentScreen.itemIds[currentScreen.selected]) {
                            case 34: {
                                soundLevel = value;
                                Device.setEnabled(value > 0);
                                if (soundLevel > 0) {
                                    Device.stop();
                                    if (screenState == 22) {
                                        if (mode == 1) {
                                            Device.play(54);
                                        } else {
                                            Device.play(55);
                                        }
                                    } else {
                                        Device.play(53);
                                    }
                                    Device.setVolume(soundLevel);
                                }
                                break;
                            }
                            case 42: {
                                bonusIndex = (byte) value;
                                break;
                            }
                            case 47: {
                                if (vibrationEnabled = value != 1) {
                                    Device.vibrate(100);
                                }
                                break;
                            }
                            case 48: {
                                mapGroup = (byte) value;
                                break;
                            }
                            case 49: {
                                flagA = value != 1;
                                break;
                            }
                            default:
                                break;
                        }
                    } else if ((keyCode & 0x1030) != 0) {
                        // 0x1030 accepts the codes 0x10, 0x20 and 0x1000.
                        switch (screenState) {
                            case 3: {
                                // The selected index picks the image set and the language. textFont
                                // and labelFont are then rebuilt from that language's
                                // frameBytes and panelBytes. Each build needs setMode, setTarget
                                // and setData to be called first.
                                ImageLoader.selectSet(currentScreen.selected);
                                Decoder.setLanguage(currentScreen.selected);
                                Decoder.setMode(1);
                                Decoder.setTarget(textFont);
                                Decoder.setData(frameBytes[Decoder.languageIndex(currentScreen.selected)]);
                                textFont = Decoder.build();
                                Decoder.setTarget(labelFont);
                                Decoder.setData(panelBytes[Decoder.languageIndex(currentScreen.selected)]);
                                titleFont = labelFont = Decoder.build();
                                // Reads the top of the stack without popping it, using -1 when the
                                // stack is empty. When the language screen was opened from state
                                // 19 it returns there; otherwise it goes on to state 4.
                                if ((stackDepth == 0 ? -1 : stateStack[stackDepth - 1]) == 19) {
                                    popState();
                                } else {
                                    pushState(4);
                                }
                                bgImage = ImageLoader.loadImage(10);
                                break;
                            }
                            case 4: {
                                loadStep = 0;
                                // Entry 0 maps to level 1 and any other entry maps to 0. The level
                                // is written into item 34 of both menuSound and helpScreen so the
                                // two menus agree.
                                soundLevel = (byte) (currentScreen.selected == 0 ? 1 : 0);
                                menuSound.setValue(34, soundLevel);
                                helpScreen.setValue(34, soundLevel);
                                pushState(5);
                                break;
                            }
                            case 6: {
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 18: {
                                        pushState(7);
                                        break;
                                    }
                                    case 21: {
                                        pushState(10);
                                        break;
                                    }
                                    // Clears the round counters and resumes from savedLevel.
                                    case 36: {
                                        round = 1;
                                        attackStep = 0;
                                        attackTick = 0;
                                        tutorialDone = false;
                                        currentLevel = savedLevel;
                                        buildMenu();
                                        break;
                                    }
                                    case 38: {
                                        pushState(17);
                                        break;
                                    }
                                    case 40: {
                                        pushState(19);
                                        break;
                                    }
                                    case 41: {
                                        pushState(18);
                                        Decoder.setMode(2);
                                        renderer.start();
                                        break;
                                    }
                                    case 50: {
                                        pushState(20);
                                        break;
                                    }
                                    case 159: {
                                        tutorialDone = true;
                                        // When record 3 exists, it is deleted and the level and
                                        // gold are cleared before going to state 28. Otherwise
                                        // the handler goes to state 29.
                                        if (currentPanel.hasRecord(3)) {
                                            currentLevel = 0;
                                            gold = 0;
                                            deleteRecord(3);
                                            pushState(28);
                                            break;
                                        }
                                        pushState(29);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 7: {
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 151: {
                                        currentLevel = 0;
                                        break;
                                    }
                                    case 152: {
                                        currentLevel = 4;
                                        break;
                                    }
                                    case 153: {
                                        currentLevel = 8;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // A level above savedLevel is refused unless allLevelsOpen is set.
                                // currentLevel keeps the new value even when the request is
                                // refused.
                                if (currentLevel > savedLevel && !allLevelsOpen) {
                                    break;
                                }
                                // Without record 2 the handler asks first through state 33. With
                                // it, progress is wiped here and savedLevel goes back to 0,
                                // whereas state 33 keeps currentLevel as savedLevel.
                                if (!currentPanel.hasRecord(2)) {
                                    pushState(33);
                                    break;
                                }
                                tutorialDone = false;
                                deleteRecord(2);
                                savedLevel = 0;
                                gold = 0;
                                score = 0;
                                Cell.capacity = 0;
                                Cell.load = 0;
                                availableMask = 1;
                                round = 1;
                                attackStep = 0;
                                attackTick = 0;
                                buildMenu();
                                break;
                            }
                            case 10: {
                                // Item ids 22 to 27 map to difficulty 0 to 5. Any other id leaves
                                // difficulty unchanged.
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 22: {
                                        difficulty = 0;
                                        break;
                                    }
                                    case 23: {
                                        difficulty = 1;
                                        break;
                                    }
                                    case 24: {
                                        difficulty = 2;
                                        break;
                                    }
                                    case 25: {
                                        difficulty = 3;
                                        break;
                                    }
                                    case 26: {
                                        difficulty = 4;
                                        break;
                                    }
                                    case 27: {
                                        difficulty = 5;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // popup and currentScreen are cleared so state 11 does not start
                                // with the list still attached.
                                popup = null;
                                currentScreen = null;
                                pushState(11);
                                break;
                            }
                            case 19: {
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 4: {
                                        Image image = ImageLoader.loadImage(3);
                                        bufferA = ImageLoader.loadBytes(8);
                                        textFont = Decoder.createFont(image, bufferA);
                                        Decoder.setTarget(labelFont);
                                        Decoder.setData(bufferB);
                                        titleFont = labelFont = Decoder.build();
                                        pushState(3);
                                        break;
                                    }
                                    case 34: {
                                        currentScreen.nextValue();
                                        soundLevel = currentScreen.itemValues[currentScreen.selected] & 0xff;
                                        Device.setEnabled(soundLevel > 0);
                                        Device.stop();
                                        if (screenState == 22) {
                                            if (mode == 1) {
                                                Device.play(54);
                                            } else {
                                                Device.play(55);
                                            }
                                        } else {
                                            Device.play(53);
                                        }
                                        Device.setVolume(soundLevel);
                                        break;
                                    }
                                    case 39: {
                                        pushState(32);
                                        currentScreen = confirmScreen;
                                        break;
                                    }
                                    case 47: {
                                        currentScreen.nextValue();
                                        if (vibrationEnabled = (currentScreen.itemValues[currentScreen.selected] & 0xff) != 1) {
                                            Device.vibrate(100);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 20: {
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 5: {
                                        // Settings are saved and sound is stopped before
                                        // SDKMIDlet.c is called.
                                        saveSettings();
                                        Device.stopAll();
                                        SDKMIDlet.c();
                                        break;
                                    }
                                    case 6: {
                                        pushState(6);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 22: {
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 19: {
                                        pushState(21);
                                        break;
                                    }
                                    case 20: {
                                        pushState(23);
                                        break;
                                    }
                                    case 21: {
                                        pushState(10);
                                        // Built once on first use. Its items 22 to 27 are the same
                                        // ids that state 10 turns into difficulty 0 to 5.
                                        if (levelSelectScreen == null) {
                                            levelSelectScreen = new Script(57);
                                            levelSelectScreen.addItem(22);
                                            levelSelectScreen.addItem(23);
                                            levelSelectScreen.addItem(24);
                                            levelSelectScreen.addItem(25);
                                            levelSelectScreen.addItem(26);
                                            levelSelectScreen.addItem(27);
                                        }
                                        break;
                                    }
                                    case 34: {
                                        currentScreen.nextValue();
                                        soundLevel = currentScreen.itemValues[currentScreen.selected] & 0xff;
                                        // The level must be stored in soundLevel before
                                        // Device.setVolume reads it below.
                                        Device.setEnabled(soundLevel > 0);
                                        Device.stop();
                                        Device.play(53);
                                        if (screenState == 22) {
                                            if (mode == 1) {
                                                Device.play(54);
                                            } else {
                                                Device.play(55);
                                            }
                                        } else {
                                            Device.play(53);
                                        }
                                        Device.setVolume(soundLevel);
                                        break;
                                    }
                                    case 35: {
                                        // With tutorialDone the level is kept in counterA;
                                        // otherwise it is kept in savedLevel. Either way it is
                                        // stored before saveSettings runs.
                                        if (tutorialDone) {
                                            counterA = currentLevel;
                                        } else {
                                            savedLevel = currentLevel;
                                        }
                                        saveSettings();
                                        prepareScreen(false);
                                        pushState(24);
                                        break;
                                    }
                                    case 47: {
                                        currentScreen.nextValue();
                                        if (vibrationEnabled = (currentScreen.itemValues[currentScreen.selected] & 0xff) != 1) {
                                            Device.vibrate(100);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 23: {
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    // The group loadStep = 0, nextState = 9, pushState(34)
                                    // appears here and in states 28 and 29. nextState is always
                                    // assigned before state 34 is pushed.
                                    case 5: {
                                        deathCount = 0;
                                        loadStep = 0;
                                        nextState = 9;
                                        pushState(34);
                                        Device.stopAll();
                                        break;
                                    }
                                    case 6: {
                                        popState();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 24: {
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 5: {
                                        prepareScreen(true);
                                        pushState(6);
                                        break;
                                    }
                                    case 6: {
                                        popState();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 26: {
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 5: {
                                        currentLevel = 0;
                                        tutorialDone = false;
                                        buildMenu();
                                        break;
                                    }
                                    case 6: {
                                        pushState(6);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 28: {
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 42: {
                                        currentScreen.nextValue();
                                        // The cast to byte keeps only the low 8 bits, the same as
                                        // masking with 0xff. For example, 0x000302 becomes 2.
                                        bonusIndex = (byte) currentScreen.itemValues[currentScreen.selected];
                                        break;
                                    }
                                    case 46: {
                                        loadStep = 0;
                                        nextState = 9;
                                        pushState(34);
                                        break;
                                    }
                                    case 48: {
                                        currentScreen.nextValue();
                                        mapGroup = (byte) currentScreen.itemValues[currentScreen.selected];
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 29: {
                                // This is set for any confirm in state 29, including items that
                                // are not handled below.
                                tutorialDone = true;
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 36: {
                                        round = 1;
                                        attackStep = 0;
                                        attackTick = 0;
                                        currentLevel = counterA;
                                        loadSettings();
                                        loadStep = 0;
                                        nextState = 9;
                                        pushState(34);
                                        break;
                                    }
                                    case 37: {
                                        currentLevel = 0;
                                        gold = 0;
                                        deleteRecord(3);
                                        pushState(28);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 32: {
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 5: {
                                        // The pop comes first, then currentScreen is set to
                                        // menuSound. Both progress records and the level counters
                                        // are cleared before saveSettings runs.
                                        popState();
                                        currentScreen = menuSound;
                                        deleteRecord(2);
                                        deleteRecord(3);
                                        savedLevel = 0;
                                        counterA = 0;
                                        allLevelsOpen = false;
                                        if (currentPanel.hasRecord(2)) {
                                            menuOptions.reset();
                                        }
                                        saveSettings();
                                        break;
                                    }
                                    case 6: {
                                        popState();
                                        currentScreen = menuSound;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 33: {
                                switch (currentScreen.itemIds[currentScreen.selected]) {
                                    case 5: {
                                        tutorialDone = false;
                                        deleteRecord(2);
                                        savedLevel = currentLevel;
                                        gold = 0;
                                        score = 0;
                                        Cell.capacity = 0;
                                        Cell.load = 0;
                                        availableMask = 1;
                                        round = 1;
                                        attackStep = 0;
                                        attackTick = 0;
                                        buildMenu();
                                        break;
                                    }
                                    case 6: {
                                        popState();
                                        currentScreen = menuSound;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (keyCode == 64) {
                        switch (screenState) {
                            case 3: {
                                // Acts only when state 3 was entered over state 19. In that case
                                // the text data is rebuilt for Decoder.currentLanguage() rather
                                // than for the highlighted entry, and the handler returns.
                                if (activeState == 19) {
                                    Decoder.setMode(1);
                                    Decoder.setTarget(textFont);
                                    Decoder.setData(frameBytes[Decoder.languageIndex(Decoder.currentLanguage())]);
                                    textFont = Decoder.build();
                                    Decoder.setTarget(labelFont);
                                    Decoder.setData(panelBytes[Decoder.languageIndex(Decoder.currentLanguage())]);
                                    titleFont = labelFont = Decoder.build();
                                    popState();
                                }
                                break;
                            }
                            case 7: 
                            case 19: 
                            case 28: 
                            case 29: {
                                // These screens go back to state 6 and save on the way out.
                                pushState(6);
                                saveSettings();
                                break;
                            }
                            case 10: 
                            case 11: {
                                popState();
                                break;
                            }
                            case 22: {
                                pushState(21);
                                break;
                            }
                            case 23: {
                                popState();
                                break;
                            }
                            case 32: {
                                popState();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    currentScreen = null;
                }
                break;
            }
            case 11: {
                if (popup != null) {
                    if ((keyCode & 0x201) != 0) {
                        popup.scrollUp();
                        return;
                    }
                    if ((keyCode & 0x8002) != 0) {
                        popup.scrollDown();
                        return;
                    }
                    // 0x1010 scrolls down as well, so confirm reads as next page in this popup.
                    if ((keyCode & 0x1010) != 0) {
                        popup.scrollDown();
                        return;
                    }
                    // popup and currentScreen are cleared before popping so the earlier state does
                    // not inherit them.
                    if (keyCode == 64) {
                        popup = null;
                        currentScreen = null;
                        popState();
                        return;
                    }
                }
                break;
            }
            case 17: {
                if (popup != null) {
                    if ((keyCode & 0x201) != 0) {
                        popup.scrollUp();
                        return;
                    }
                    if ((keyCode & 0x8002) != 0) {
                        popup.scrollDown();
                        return;
                    }
                    if ((keyCode & 0x1010) != 0) {
                        popup.scrollDown();
                        return;
                    }
                    if (keyCode == 64) {
                        pushState(6);
                        return;
                    }
                }
                break;
            }
            case 18: {
                // Translates single key codes into renderer codes, with two device codes mapped to
                // each renderer code. Combined bits match no case and are ignored. Every path
                // returns without touching currentScreen.
                switch (keyCode) {
                    case 1: 
                    case 512: {
                        renderer.keyPressed(8);
                        return;
                    }
                    case 2: 
                    case 32768: {
                        renderer.keyPressed(16);
                        return;
                    }
                    case 4: 
                    case 2048: {
                        renderer.keyPressed(32);
                        return;
                    }
                    case 8: 
                    case 8192: {
                        renderer.keyPressed(64);
                        return;
                    }
                    case 16: 
                    case 4096: {
                        renderer.keyPressed(4);
                        break;
                    }
                    case 32: {
                        renderer.keyPressed(1);
                        return;
                    }
                    case 64: {
                        renderer.keyPressed(2);
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            case 21: {
                // Code 32 scrolls the current slot text. Once that text is finished it moves to
                // the next slot. When slotIndex reaches slotCount the stage set in previousMode starts and
                // the camera gets a 128 by 120 viewport at y 28.
                if (mode == 7) {
                    if (keyCode == 32) {
                        if (slotSprites[slotIndex].hasMore()) {
                            slotSprites[slotIndex].scrollDown();
                            return;
                        }
                        if (++slotIndex == slotCount) {
                            setStage(previousMode);
                            camera.setViewport(0, 28, 128, 120, camera.map.width, camera.map.height);
                        }
                        return;
                    }
                    break;
                }
                if (mode == 6) {
                    // Only sets flag 76, and only when Board.skippable allows it.
                    if (keyCode == 64 && Board.skippable) {
                        GameData.flags[76] = 1;
                        return;
                    }
                    break;
                }
                if (mode == 2) {
                    // Any key with a bit in 0x1ff0f is added to pressedKeys. Code 64 clears
                    // pressedKeys before opening state 22.
                    if ((keyCode & 0x1ff0f) != 0) {
                        pressedKeys |= keyCode;
                    }
                    if (keyCode == 64) {
                        pressedKeys = 0;
                        pushState(22);
                        return;
                    }
                    if (keyCode == 32 && inputReady) {
                        // a second tap within a second centres the camera on the selected squad
                        tapCount++;
                        // tapCount counts taps, and the time is recorded on the first tap. A second
                        // tap after 1000 ms or more, or on a squad without cameraView, resets the
                        // count, so the next tap counts as a first tap again.
                        if (tapCount == 1) {
                            lastTapTime = timeNow;
                        }
                        if (tapCount != 2 || timeNow - lastTapTime >= 1000L || !unitGroups[0][selectedUnit].cameraView) {
                            // The search starts at index 0 and takes the first visible squad other
                            // than the current one. For example, with squads 0, 1 and 2 all
                            // visible and 1 selected, it picks 0.
                            for (int loop = 0; loop < unitCounts[0]; loop++) {
                                if (loop != selectedUnit && unitGroups[0][loop].cameraView) {
                                    selectedUnit = loop;
                                    break;
                                }
                            }
                            if (tapCount == 2) {
                                tapCount = 0;
                            }
                        } else {
                            centerCamera(unitGroups[0][selectedUnit].tileX, unitGroups[0][selectedUnit].tileY, true);
                            tapCount = 0;
                        }
                        // The later call decides the frame that is left, which is 2 +
                        // selectedUnit.
                        cursorSprites.setFrame(0 + selectedUnit);
                        cursorSprites.setFrame(2 + selectedUnit);
                        return;
                    }
                    if (paused && inputReady) {
                        // The 0x40 bit closes the action menu only when boardState is 1.
                        if ((keyCode & 0x40) != 0 && boardState == 1) {
                            paused = false;
                            return;
                        }
                        if ((keyCode & 0x2008) != 0) {
                            nextMenuItem();
                            return;
                        }
                        if ((keyCode & 0x804) != 0) {
                            prevMenuItem();
                            return;
                        }
                        if ((keyCode & 0x1010) != 0) {
                            switch (menuItems[actionIndex]) {
                                // Items 17 and 18 first need free capacity, then fall through to
                                // the per-item checks under 27. For example, capacity 50,
                                // animOffset 10 and load 45 give 40 < 45, so message 149 is shown.
                                case 17: 
                                case 18: {
                                    if (Cell.capacity - animOffset < Cell.load) {
                                        Board.showMessage(new short[]{149});
                                        return;
                                    }
                                }
                                case 27: {
                                    if (menuItems[actionIndex] == 17 && (Cell.specialCharges == 0 || GameData.flags[22] <= 0)) {
                                        return;
                                    }
                                    if (menuItems[actionIndex] == 18 && (Cell.supportCharges == 0 || GameData.flags[22] <= 0)) {
                                        return;
                                    }
                                    // Item 27 needs 10 more units of room than the other items.
                                    // This matches the animOffset += 10 applied when it is used.
                                    if (menuItems[actionIndex] == 27 && (Cell.capacity - animOffset - 10 < Cell.load || GameData.flags[24] <= 0)) {
                                        return;
                                    }
                                    // Placement cannot start while busy is set. Before that, items
                                    // 17 and 27 set their progress flags, and 27 also clears
                                    // highlightCell when it points at 27.
                                    if (isAvailable(menuItems[actionIndex]) && !busy) {
                                        if (menuItems[actionIndex] == 17) {
                                            GameData.flags[78] = 1;
                                        } else if (menuItems[actionIndex] == 27) {
                                            GameData.flags[83] = 1;
                                            if (highlightCell == 27) {
                                                highlightCell = -1;
                                            }
                                        }
                                        dragging = true;
                                        paused = false;
                                        // first cell of type 7, or -1
                                        int found = -1;
                                        for (int loop = 0; loop < cells.length; loop++) {
                                            if (cells[loop].type == 7) {
                                                found = loop;
                                                break;
                                            }
                                        }
                                        if (found != -1) {
                                            homeX = cells[found].screenX;
                                            homeY = cells[found].screenY;
                                            currentX = homeX;
                                            currentY = homeY;
                                        }
                                        // The cursor goes to the centre of the view. For example,
                                        // viewX 40 and viewWidth 128 give cursorX 104.
                                        camera.cursorX = camera.viewX + (camera.viewWidth >> 1);
                                        camera.cursorY = camera.viewY + (camera.viewHeight >> 1);
                                        return;
                                    }
                                    break;
                                }
                                case 26: {
                                    dragging = false;
                                    paused = false;
                                    break;
                                }
                                default:
                                    break;
                            }
                            return;
                        }
                        if ((keyCode & 0x80) != 0 && inputReady) {
                            dragging = false;
                            paused = false;
                            return;
                        }
                        break;
                    }
                    // Exact code 128 opens the action list from Tables.spectrumOrder, but only
                    // when not busy and only once input is ready.
                    if (keyCode == 128 && !busy && inputReady) {
                        if (dragging) {
                            dragging = false;
                        }
                        menuItems = Tables.spectrumOrder;
                        actionIndex = 0;
                        menuItemCount = Tables.spectrumOrder.length;
                        paused = true;
                        return;
                    }
                    if ((keyCode & 0x1010) != 0 && inputReady) {
                        // Without a placement in progress, the confirm orders every member of the
                        // selected squad to the cursor. The casts to short wrap any coordinate
                        // above 32767.
                        if (!dragging) {
                            if (unitGroups[0] != null && unitGroups[0][selectedUnit] != null) {
                                unitGroups[0][selectedUnit].targetX = camera.cursorX;
                                unitGroups[0][selectedUnit].targetY = camera.cursorY;
                                for (int loop = 0; loop < unitGroups[0][selectedUnit].memberCount; loop++) {
                                    unitGroups[0][selectedUnit].members[loop].moveTo((short) camera.cursorX, (short) camera.cursorY);
                                }
                            }
                        } else {
                            actionType = menuItems[actionIndex];
                            // Items 17 and 18 each use up one charge, and only when a charge is
                            // left. Item 27 has no charge; it raises animOffset by 10 instead.
                            if (actionType == 17 && Cell.specialCharges > 0) {
                                startAction(camera.cursorX, camera.cursorY);
                                dragging = false;
                                destX = strikeX;
                                destY = strikeY;
                                Cell.specialCharges--;
                                GameData.flags[79] = 1;
                            }
                            if (actionType == 18 && Cell.supportCharges > 0) {
                                startAction(camera.cursorX, camera.cursorY);
                                dragging = false;
                                destX = strikeX;
                                destY = strikeY;
                                Cell.supportCharges--;
                            }
                            if (actionType == 27) {
                                startAction(camera.cursorX, camera.cursorY);
                                animOffset += 10;
                                dragging = false;
                                destX = strikeX;
                                destY = strikeY;
                                cursorLayer.setFrame(1);
                                focusIndex = 1;
                            }
                            // The vibration runs for any confirm made during placement, whether or
                            // not an item matched.
                            if (vibrationEnabled) {
                                Device.vibrate(2000);
                            }
                        }
                        cursorSprites.setFrame(0 + selectedUnit);
                        cursorSprites.setFrame(2 + selectedUnit);
                        return;
                    }
                    break;
                }
                // In this mode boardState acts as a sub-state. 0 is the board cursor, 1 is the
                // action list and 2 is the squad panel. pendingState holds the value to restore
                // when the list closes.
                if (mode == 1) {
                    if (boardState != 0 && boardState != 3) {
                        if (boardState == 1) {
                            if ((keyCode & 0x40) != 0 && boardState == 1) {
                                refreshBoard();
                                boardState = 0;
                                setStateSoftKeys();
                                return;
                            }
                            if ((keyCode & 0x8002) != 0) {
                                nextMenuItem();
                                return;
                            }
                            if ((keyCode & 0x201) != 0) {
                                prevMenuItem();
                                return;
                            }
                            if ((keyCode & 0x1030) != 0) {
                                executeAction();
                                return;
                            }
                            if ((keyCode & 0x40) != 0) {
                                boardState = pendingState;
                                return;
                            }
                            break;
                        }
                        if (boardState == 2) {
                            if ((keyCode & 0x1030) != 0) {
                                // With autoRecruit, a squad that does not have 5 members gains one
                                // directly and gold is charged. Otherwise the member list opens.
                                if (autoRecruit && unitGroups[0][selectedUnit].memberCount != 5) {
                                    unitGroups[0][selectedUnit].addMember(new Move(unitGroups[0][selectedUnit], attackIndex));
                                    gold -= getCost(attackIndex);
                                    boardState = 0;
                                    refreshBoard();
                                } else {
                                    pendingState = boardState;
                                    boardState = 1;
                                    setStateSoftKeys();
                                    menuItems = unitGroups[0][selectedUnit].menuOptions(0);
                                    actionIndex = 0;
                                    menuScroll = 0;
                                    menuItemCount = menuItems.length;
                                    // Up to three rows are shown. menuTop is 38 + (100 - 75) / 2 =
                                    // 50 after integer division.
                                    menuRows = 3;
                                    menuVisible = menuItems.length >= 3 ? 3 : menuItems.length;
                                    menuHeight = 75;
                                    menuTop = 38 + (100 - menuHeight) / 2;
                                    menuPadding = 5;
                                }
                            } else if ((keyCode & 0x40) != 0) {
                                boardState = 0;
                                setStateSoftKeys();
                                refreshBoard();
                            }
                            // Left and right jump to the first other visible squad and centre the
                            // camera on it. This runs after any confirm or back handling done in
                            // the same call.
                            if ((keyCode & 0x804) == 0 && (keyCode & 0x2008) == 0) {
                                break;
                            }
                            for (int loop = 0; loop < unitCounts[0]; loop++) {
                                if (loop != selectedUnit && unitGroups[0][loop].cameraView) {
                                    selectedUnit = loop;
                                    centerCamera(unitGroups[0][selectedUnit].tileX, unitGroups[0][selectedUnit].tileY, true);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    // Each cursor step on the board counts into flag 86, and only when
                    // boardState is 0.
                    if ((keyCode & 0x804) != 0) {
                        if (boardState == 0) {
                            GameData.flags[86]++;
                        }
                        moveCursor(3);
                        return;
                    }
                    if ((keyCode & 0x2008) != 0) {
                        if (boardState == 0) {
                            GameData.flags[86]++;
                        }
                        moveCursor(2);
                        return;
                    }
                    if ((keyCode & 0x8002) != 0) {
                        if (boardState == 0) {
                            GameData.flags[86]++;
                        }
                        moveCursor(1);
                        return;
                    }
                    if ((keyCode & 0x201) != 0) {
                        if (boardState == 0) {
                            GameData.flags[86]++;
                        }
                        moveCursor(0);
                        return;
                    }
                    if ((keyCode & 0x1010) != 0) {
                        if (highlightCell > 9) {
                            // The grid is five cells wide. For example, cellX 2 and cellY 3 give
                            // index 17.
                            int pos = cellY * 5 + cellX;
                            new StringBuffer().append("higcell: ").append(highlightId).toString();
                            new StringBuffer().append("pos: ").append(pos).toString();
                            // While a highlight is active, only a cell whose type equals
                            // highlightId can be opened. Any other cell shows the denySound
                            // message.
                            if (highlightId != -1) {
                                if (highlightId == cells[pos].type) {
                                    selectMenu();
                                    return;
                                }
                                Board.showMessage(new short[]{denySound});
                                return;
                            }
                            selectMenu();
                            return;
                        }
                        selectMenu();
                        return;
                    }
                    if ((keyCode & 0x20) != 0) {
                        if (boardState == 0) {
                            // All bits of requiredMask must be present in availableMask. For example, a
                            // mask of 0x180 passes with 0x181 but fails with 0x101.
                            if ((availableMask & requiredMask) != requiredMask) {
                                Board.showMessage(new short[]{deniedSound});
                                return;
                            }
                            // On level 9, before the tutorial is complete, flag 23 must be at
                            // least 1 and flag 19 at least 2.
                            if (!tutorialDone && currentLevel == 9 && (GameData.flags[23] < 1 || GameData.flags[19] < 2)) {
                                Board.showMessage(new short[]{247});
                                return;
                            }
                            if (GameData.flags[44] != 0 && Cell.capacity >= Cell.load) {
                                Board.showMessage(new short[]{10002, 1});
                                return;
                            }
                            Board.showMessage(new short[]{10002, 0});
                            return;
                        }
                        selectMenu();
                        return;
                    }
                    if (keyCode == 64) {
                        pushState(22);
                        return;
                    }
                    break;
                }
                if (mode == 3) {
                    if (popup != null) {
                        if ((keyCode & 0x201) != 0) {
                            popup.scrollUp();
                            return;
                        }
                        if ((keyCode & 0x8002) != 0) {
                            popup.scrollDown();
                            return;
                        }
                        if ((keyCode & 0x1010) != 0) {
                            popup.scrollDown();
                            return;
                        }
                        // 0x20 pages through the popup first. At the end it goes to state 6 when
                        // activeState is 6; otherwise it closes the popup and returns to previousMode.
                        if ((keyCode & 0x20) != 0) {
                            if (popup.hasMore()) {
                                popup.scrollDown();
                                return;
                            }
                            if (activeState == 6) {
                                prepareScreen(true);
                                pushState(6);
                                return;
                            }
                            camera.hud.dirty = true;
                            setStage(previousMode);
                            popup = null;
                            return;
                        }
                    }
                    break;
                }
                if (mode == 4) {
                    if ((keyCode & 0x201) != 0) {
                        popup.scrollUp();
                    } else if ((keyCode & 0x8002) != 0) {
                        popup.scrollDown();
                    } else if ((keyCode & 0x40) != 0) {
                        camera.hud.dirty = true;
                        // On cancel, dialog 4 leaves for state 6 and every other dialog returns to
                        // the previousMode stage.
                        switch (dialogState) {
                            case 4: {
                                prepareScreen(true);
                                pushState(6);
                                break;
                            }
                            default:
                                setStage(previousMode);
                                break;
                        }
                    }
                    // A key that carries both 0x40 and 0x20 runs the cancel above and this confirm
                    // in the same call.
                    if ((keyCode & 0x20) != 0) {
                        camera.hud.dirty = true;
                        switch (dialogState) {
                            case 0: {
                                highlightId = -1;
                                highlightCell = -1;
                                setStage(2);
                                GameData.flags[10] = 1;
                                GameData.flags[86] = 0;
                                Device.stopAll();
                                Device.play(55);
                                GameData.flags[45] = 1;
                                Board.showHint(164);
                                moveCursor(-1);
                                // Adds bits 0x80 and 0x100 to availableMask only when flag 22 is
                                // positive. inputReady is set last, and mode 2 ignores most keys
                                // until it is true.
                                if (GameData.flags[22] > 0) {
                                    availableMask |= 0x180;
                                }
                                inputReady = true;
                                return;
                            }
                            case 1: {
                                // Replaces the member at actionIndex with the new one and charges
                                // its cost.
                                unitGroups[0][selectedUnit].setMember(new Move(unitGroups[0][selectedUnit], attackIndex), actionIndex);
                                gold -= getCost(attackIndex);
                                setStage(previousMode);
                                return;
                            }
                            case 2: {
                                unitGroups[0][selectedUnit].removeMember(actionIndex);
                                pendingState = 0;
                                boardState = 0;
                                refreshBoard();
                                setStage(previousMode);
                                return;
                            }
                            case 3: {
                                // The cost is charged and the old cell released before
                                // Cell.pending takes its place. clearPending must run after the
                                // pending cell is stored.
                                if (isAvailable(menuItems[actionIndex])) {
                                    gold -= getCost(menuItems[actionIndex]);
                                    int pos = cellY * 5 + cellX;
                                    cells[pos].release(pos);
                                    cells[pos] = Cell.pending;
                                    Cell.clearPending();
                                    boardState = pendingState;
                                }
                                setStage(previousMode);
                                return;
                            }
                            case 4: {
                                loadStep = 0;
                                pushState(9);
                                return;
                            }
                            case 5: {
                                boardState = pendingState;
                                setStage(previousMode);
                                return;
                            }
                            case 6: {
                                placeBuilding();
                                boardState = 0;
                                setStage(previousMode);
                                return;
                            }
                            case 7: {
                                deployUnit();
                                setStage(previousMode);
                                return;
                            }
                            case 8: {
                                int pos = cellY * 5 + cellX;
                                if (GameData.flags[1] == 0) {
                                    Board.showIntro();
                                }
                                // A new cell is placed at the cursor position, again using index
                                // cellY * 5 + cellX.
                                cells[pos] = new Cell((byte) 0, 0, (byte) cellX, (byte) cellY, true);
                                setStage(2);
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                if (mode == 5) {
                    if ((keyCode & 0x1030) != 0) {
                        camera.hud.dirty = true;
                        // mode takes the value of previousMode and previousMode becomes 5, so the two values
                        // swap places.
                        mode = previousMode;
                        previousMode = 5;
                        setStateSoftKeys();
                        GameData.flags[75] = 1;
                    }
                    // These checks are not exclusive. Several bits in one key code can change the
                    // page and scroll in the same call, and only the up bit returns early.
                    if ((keyCode & 0x804) != 0) {
                        changePage(-1);
                    }
                    if ((keyCode & 0x2008) != 0) {
                        changePage(1);
                    }
                    if ((keyCode & 0x8002) != 0) {
                        popup.scrollDown();
                    }
                    if ((keyCode & 0x201) != 0) {
                        popup.scrollUp();
                        return;
                    }
                }
                break;
            }
            case 25: {
                if (popup != null) {
                    if ((keyCode & 0x201) != 0) {
                        popup.scrollUp();
                    } else if ((keyCode & 0x8002) != 0) {
                        popup.scrollDown();
                    } else if ((keyCode & 0x1010) != 0) {
                        popup.scrollDown();
                    } else if (keyCode == 64) {
                        prepareScreen(true);
                        pushState(6);
                    }
                }
                // 0x1030 contains 0x1010, so a confirm that has just scrolled the popup above also
                // moves on to state 9 here.
                if ((keyCode & 0x1030) != 0) {
                    pushState(9);
                    loadStep = 0;
                    System.gc();
                    return;
                }
                break;
            }
            case 27: {
                if ((keyCode & 0x1030) != 0) {
                    pushState(25);
                    return;
                }
                break;
            }
            case 30: {
                // The last level is 12 before the tutorial is complete and 10 after it. From that
                // level on, confirm and back both lead to state 31.
                int limit = 12;
                if (tutorialDone) {
                    limit = 10;
                }
                if ((keyCode & 0x1030) != 0) {
                    if (currentLevel < limit) {
                        if (tutorialDone) {
                            loadStep = 0;
                            pushState(9);
                            return;
                        }
                        buildMenu();
                        return;
                    }
                    pushState(31);
                    // Before the tutorial is complete, reaching the end sets allLevelsOpen and saves
                    // it. allLevelsOpen is what lets state 7 open levels above savedLevel.
                    if (!tutorialDone) {
                        allLevelsOpen = true;
                        saveSettings();
                    }
                    prepareScreen(true);
                    initMenus();
                    Text defaultText = Decoder.getText(51, titleText);
                    // The popup text is text 51 followed by the string SDKMIDlet.a returns for
                    // "MIDlet-Version".
                    Text versionText = defaultText.append(SDKMIDlet.a("MIDlet-Version"));
                    popup = new Voice(-1, titleFont, versionText, textFont, popupWidth, popupHeight);
                    return;
                }
                if (keyCode == 64) {
                    cachedSprite = null;
                    if (currentLevel < limit) {
                        prepareScreen(true);
                        pushState(6);
                        return;
                    }
                    pushState(31);
                    if (!tutorialDone) {
                        allLevelsOpen = true;
                        saveSettings();
                    }
                    initMenus();
                    prepareScreen(true);
                    Text defaultText = Decoder.getText(51, titleText);
                    Text versionText = defaultText.append(SDKMIDlet.a("MIDlet-Version"));
                    popup = new Voice(-1, titleFont, versionText, textFont, popupWidth, popupHeight);
                    return;
                }
                break;
            }
            case 31: {
                // Code 32 goes to state 6, and the popup handling below still runs in the same
                // call.
                if (keyCode == 32) {
                    prepareScreen(true);
                    pushState(6);
                }
                if (popup != null) {
                    if ((keyCode & 0x201) != 0) {
                        Voice box = popup;
                        // page up: move back by one page less one line
                        if (box.canPageUp()) {
                            // For example, topLine 5 with 4 visible lines becomes 2. topLine 2
                            // would become -1 and is held at 0.
                            box.topLine -= box.visibleLines - 1;
                            if (box.topLine < 0) {
                                box.topLine = 0;
                            }
                            box.scrollDelay = 2000;
                        }
                        return;
                    }
                    if ((keyCode & 0x8002) != 0) {
                        popup.pageDown();
                        return;
                    }
                    if ((keyCode & 0x1010) != 0) {
                        popup.pageDown();
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

}
