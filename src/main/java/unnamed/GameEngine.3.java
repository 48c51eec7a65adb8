/*
 * Holds the game's global state in static fields and moves it between memory and a record store.
 * Sound is paused and resumed, menus are built from numeric text ids, and message screens are
 * opened. Record 1 holds an 8-byte settings block, and other records hold a stream-encoded game
 * state; saveGame and loadSave must keep the same field order. Slots, entity groups and level
 * totals are shared arrays that newGame, loadSave and computeLevelTotals fill in. They are then
 * read by the rest of the program.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    /**
     * Sound id captured when pausing; -1 means nothing was playing, so resetGame restarts no
     * sound.
     */
    private static int pausedSound = -1;
    private static int state = 1;
    private static int messageType = -1;
    static int mode = 1;
    static Random random = new Random(System.currentTimeMillis());
    private static Image menuImage;
    private static Image titleImage;
    private static SpriteSet mainSprites;
    private static SpriteSet iconSprites;
    /**
     * Three group lists, whose live sizes are kept in groupCounts; only list 0 is written by
     * saveGame and restored by loadSave.
     */
    public static EntityGroup[][] groups = new EntityGroup[3][];
    public static int selectedGroup = 0;
    public static int loadedGroupCount = 0;
    public static int gameSpeed = 1;
    public static int tick = 0;
    private static int slotCount;
    static boolean customLevels = false;
    private static SaveStore store;
    private static int volume;
    public static boolean soundEnabled = true;
    private static boolean needsRepaint = true;
    private static int frames;
    private static final ProductScreen productScreen = new DefaultState();
    public static Avatar avatar;
    /**
     * Set by createFireButton; boxHeight depends on the title image and the title font's line
     * height.
     */
    private int boxWidth;
    private int boxHeight;
    static Object textFont;
    static Object titleFont;
    private static Image textFontImage;
    private static Image titleFontImage;
    private static Wizard startMenu;
    private static Wizard slotMenu;
    private static Wizard mainMenu;
    private static Wizard aboutMenu;
    private static Wizard helpMenu;
    private static Wizard optionsMenu;
    private static Wizard pauseMenu;
    private static Wizard quitMenu;
    private static Wizard restartMenu;
    private static Wizard exitMenu;
    private static Wizard saveMenu;
    private static Wizard moreMenu;
    private static Wizard settingsMenu;
    private static Wizard resetMenu;
    static int currentLevel = 0;
    static int maxLevel = 0;
    private static boolean tutorialShown = false;
    private static int storedLanguage = -1;
    /**
     * Five pairs of totals, indexed 2*k and 2*k+1, rebuilt from scratch by computeLevelTotals.
     */
    private static byte[] levelTotals;
    public static int resumeDelay;
    public static int reserve = 0;
    public static int money = 10000;
    /**
     * Always 25 entries once resetSlots runs; loadSave reads them as a 5-wide grid.
     */
    public static Slot[] slots;
    public static int selectedSlot = 0;
    public static int cursorX;
    public static int cursorY;
    /**
     * Entries 2 and 3 of these rectangles are the sizes openScreen passes to Avatar.
     */
    private static short[] screenRect = new short[4];
    static short[] dialogRect = new short[4];
    private static short[] panelRect = new short[4];
    static int[] groupCounts = new int[3];
    static byte[][] customData;
    static byte musicLevel = 0;
    private static byte effectsLevel = 0;
    static int completedLevels = 0;
    static int turn;
    /**
     * Levels per stage; the running sums 4, 8 and 12 mark stage boundaries.
     */
    private static byte[] stageSizes = {
        4, 4, 4
    };
    // experience needed for each rank
    static final byte[] rankThresholds = {
        0, 5, 25
    };

    /**
     * Reads the current sound before stopping playback, so the id that was playing survives for
     * resetGame to restart. In modes 1 and 2, state 21 is moved to 22; any other state is left as
     * it is.
     */
    public static void loadGame() {
        pausedSound = SoundPlayer.getCurrentSound();
        if (state == 21 && (mode == 2 || mode == 1)) {
            setState(22);
        }
        SoundPlayer.stop();
    }

    /**
     * Resumes after loadGame: it forces a repaint, sets a 3-step resume delay, clears the frame
     * count and loops the remembered sound if there was one.
     */
    public static void resetGame() {
        needsRepaint = true;
        resumeDelay = 3;
        frames = 0;
        if (pausedSound >= 0) {
            SoundPlayer.setLoopForever();
            SoundPlayer.play(pausedSound);
        }
    }

    /**
     * The title font must be selected before getLineHeight, because the height read belongs to the
     * current font. Example: with no title image and a line height of 12, boxHeight = 220 - (30 +
     * 36) - 4 = 150.
     */
    private void createFireButton() {
        boxWidth = 148;
        int i = 30;
        if (titleImage != null) {
            i = 30 + titleImage.getHeight();
        }
        PlatformInit.setFont(titleFont);
        boxHeight = 220 - (i + 3 * PlatformInit.getLineHeight()) - 4;
    }

    /**
     * Builds every menu from text ids, so store, slotCount and volume must already be set. The
     * main menu's item 36 is disabled while record 2 is free, and item 41 is added only when the
     * product screen's mode is nonzero. That screen reads its app properties lazily, the first
     * time productTypes is found null.
     */
    private static void initMenuFonts() {
        (startMenu = new Wizard(8)).addItem(5);
        startMenu.addItem(6);
        slotMenu = new Wizard(0);
        for (int i = 0; i < slotCount; i++) {
            slotMenu.addItem(1);
        }
        (mainMenu = new Wizard(-100)).addItem(18);
        mainMenu.addItem(36);
        if (store.isFree(2)) {
            mainMenu.disableLastItem();
        }
        mainMenu.addItem(158);
        mainMenu.addItem(21);
        mainMenu.addItem(38);
        ProductScreen screen;
        if ((screen = productScreen).productTypes == null) {
            screen.readAppProperties();
        }
        boolean hasMode = screen.mode != 0;
        if (hasMode) {
            mainMenu.addItem(41);
        }
        mainMenu.addItem(40);
        mainMenu.addItem(50);
        (helpMenu = new Wizard(57)).addItem(22);
        helpMenu.addItem(23);
        helpMenu.addItem(24);
        helpMenu.addItem(25);
        helpMenu.addItem(26);
        helpMenu.addItem(27);
        (optionsMenu = new Wizard(59)).addItem(39);
        optionsMenu.addItem(4);
        optionsMenu.addItem(34, (byte) 1, (byte) 0);
        optionsMenu.addItem(47, (byte) 1, (byte) 0);
        optionsMenu.addItem(34, volume);
        (pauseMenu = new Wizard(58)).addItem(19);
        pauseMenu.addItem(20);
        pauseMenu.addItem(21);
        pauseMenu.addItem(34, (byte) 1, (byte) 0);
        pauseMenu.addItem(47, (byte) 1, (byte) 0);
        pauseMenu.addItem(35);
        pauseMenu.addItem(34, volume);
        (quitMenu = new Wizard(60)).addItem(6);
        quitMenu.addItem(5);
        (restartMenu = new Wizard(56)).addItem(6);
        restartMenu.addItem(5);
        (exitMenu = new Wizard(55)).addItem(6);
        exitMenu.addItem(5);
        (saveMenu = new Wizard(53)).addItem(6);
        saveMenu.addItem(5);
        (moreMenu = new Wizard(158)).addItem(37);
        moreMenu.addItem(36);
        (settingsMenu = new Wizard(159)).addItem(42, (byte) 2, musicLevel);
        settingsMenu.addItem();
        settingsMenu.addItem(48, (byte) 3, effectsLevel);
        settingsMenu.addItem();
        settingsMenu.addItem(46);
        (aboutMenu = new Wizard(18)).addItem(150);
        aboutMenu.addItem(151);
        aboutMenu.addItem(152);
        (resetMenu = new Wizard(52)).addItem(6);
        resetMenu.addItem(5);
    }

    /**
     * Loads text id i and shows it as a message of type j.
     */
    public static void showScreen(int i, int j) {
        openScreen(PlatformInit.loadText(i, null), j);
    }

    /**
     * Message types 6 and 7 are sized from dialogRect, and every other type from panelRect's width
     * entry and screenRect's height entry minus 10. The display then switches to mode 4 with
     * messageType recorded.
     */
    public static void openScreen(EncodedText encodedtext, int i) {
        switch (i) {
        case 6 :
        case 7 :
            avatar = new Avatar(encodedtext, textFont, dialogRect[2], dialogRect[3]);
            break;
        default :
            avatar = new Avatar(encodedtext, textFont, panelRect[2], screenRect[3] - 10);
            break;
        }
        messageType = i;
        setDisplayMode(4);
    }

    /**
     * Puts each group in list 0 back at its level start, taking positions[i+1] so that entry 0 is
     * never used by a group. Each unit gets its own index as its slot and a zero timer.
     */
    public static void resetEntities() {
        for (int i = 0; i < groupCounts[0]; i++) {
            EntityGroup group;
            (group = groups[0][i]).originX = LevelData.positions[i + 1][0];
            group.originY = LevelData.positions[i + 1][1];
            group.startX = group.originX;
            group.startY = group.originY;
            for (int j = 0; j < group.unitCount; j++) {
                group.units[j].setSlot(j);
                group.units[j].timer = 0;
            }
        }
    }

    // settings record: volume, max level, completed levels, language, sound, effects, music, tutorial
    public static void saveSettings() {
        byte[] data;
        (data = new byte[8])[0] = (byte) volume;
        data[2] = (byte) completedLevels;
        data[1] = (byte) maxLevel;
        data[3] = (byte) PlatformInit.getLanguage();
        data[4] = (byte) (soundEnabled ? 0 : 1);
        data[5] = effectsLevel;
        data[6] = musicLevel;
        data[7] = (byte) (tutorialShown ? 1 : 0);
        store.save(1, data);
    }

    /**
     * Writes the two cursor shorts, then money, then each slot's type. The three shorts for a slot
     * follow only when its type is non-negative, since negative types are the shared markers that
     * loadSave rebuilds without data. Next come the group count and, for each group, its grid
     * position and units (kind, experience). The stream ends with the built and destroyed counts
     * and the reserve. Any reordering here must be mirrored in loadSave.
     */
    public static void saveGame(int record) {
        ByteArrayOutputStream stream;
        StreamUtil.write(stream = new ByteArrayOutputStream(), (short) cursorX);
        StreamUtil.write(stream, (short) cursorY);
        StreamUtil.write(stream, money);
        for (int i = 0; i < slots.length; i++) {
            StreamUtil.write(stream, slots[i].type);
            if (slots[i].type >= 0) {
                StreamUtil.write(stream, (short) slots[i].progress);
                StreamUtil.write(stream, (short) slots[i].target);
                StreamUtil.write(stream, (short) slots[i].bonus);
            }
        }
        StreamUtil.write(stream, (byte) groupCounts[0]);
        for (int i = 0; i < groupCounts[0]; i++) {
            StreamUtil.write(stream, (byte) groups[0][i].gridX);
            StreamUtil.write(stream, (byte) groups[0][i].gridY);
            StreamUtil.write(stream, groups[0][i].unitCount);
            for (int j = 0; j < groups[0][i].unitCount; j++) {
                StreamUtil.write(stream, groups[0][i].units[j].kind);
                StreamUtil.write(stream, (byte) groups[0][i].units[j].experience);
            }
        }
        StreamUtil.write(stream, (byte) Slot.builtCount);
        StreamUtil.write(stream, (byte) Slot.destroyedCount);
        StreamUtil.write((OutputStream) stream, (short) (byte) reserve);
        store.save(record, stream.toByteArray());
    }

    /**
     * Returns false after writing an all-zero 8-byte record when record 1 does not exist yet.
     * Otherwise it decodes the layout saveSettings writes; sound counts as enabled when byte 4 is
     * 0.
     */
    private static boolean loadSettings() {
        byte[] empty = new byte[8];
        if (store.isFree(1)) {
            store.save(1, empty);
            return false;
        }
        byte[] data;
        volume = (data = store.load(1))[0];
        completedLevels = data[2];
        maxLevel = data[1];
        storedLanguage = data[3];
        soundEnabled = data[4] == 0;
        effectsLevel = data[5];
        musicLevel = data[6];
        tutorialShown = data[7] == 1;
        new StringBuffer().append("record founs ").append(volume).toString();
        return true;
    }

    /**
     * Any failure from the store, including a missing record, is swallowed.
     */
    private static void deleteRecord(int record) {
        try {
            store.delete(record);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * List 0 gets room for only two groups, which also bounds what loadSave can restore into it.
     */
    public static void resetGroups() {
        groups[0] = new EntityGroup[2];
        groupCounts[0] = 0;
        selectedGroup = 0;
    }

    /**
     * All 25 slots share the single Slot.EMPTY object until loadSave or game code replaces them.
     */
    public static void resetSlots() {
        cursorX = 0;
        cursorY = 0;
        slots = new Slot[25];
        for (int i = 0; i < 25; i++) {
            slots[i] = Slot.EMPTY;
        }
        Slot.destroyedCount = 0;
        Slot.builtCount = 0;
        reserve = 0;
    }

    /**
     * Lists 1 and 2 get room for 11 groups each.
     */
    public static void newGame() {
        resetGroups();
        resetSlots();
        loadedGroupCount = 0;
        groups[1] = new EntityGroup[11];
        groupCounts[1] = 0;
        groups[2] = new EntityGroup[11];
        groupCounts[2] = 0;
    }

    /**
     * If the record is free, the current state is written there and false is returned. Otherwise
     * slots and groups[0] must already be allocated, as newGame does. Flag 21 ends as 1 only if
     * some type-0 slot has progress equal to its target.
     */
    static boolean loadSave(int record) {
        if (store.isFree(record)) {
            saveGame(record);
            return false;
        }
        ByteArrayInputStream stream;
        cursorX = StreamUtil.readShort(stream = new ByteArrayInputStream(store.load(record)));
        cursorY = StreamUtil.readShort(stream);
        money = StreamUtil.readInt(stream);
        LevelScript.flags[21] = 0;
        for (int i = 0; i < slots.length; i++) {
            byte type;
            switch (type = StreamUtil.readByte(stream)) {
                case -3:
                    // Codes -3, -2 and -1 map to shared constant slots that carry no stored data.
                    slots[i] = Slot.EMPTY;
                    break;
                case -2:
                    slots[i] = Slot.LOCKED;
                    break;
                case -1:
                    slots[i] = Slot.BLOCKED;
                    break;
                default:
                    // slots form a 5x5 grid
                    slots[i] = new Slot(type, 0, (byte) (i % 5), (byte) (i / 5), false);
                    slots[i].progress = StreamUtil.readShort(stream);
                    slots[i].target = StreamUtil.readShort(stream);
                    slots[i].bonus = StreamUtil.readShort(stream);
                    if (slots[i].type == 0 && slots[i].progress == slots[i].target) {
                        LevelScript.flags[21] = 1;
                    }
                    break;
            }
        }
        groupCounts[0] = StreamUtil.readByte(stream);
        for (int i = 0; i < groupCounts[0]; i++) {
            groups[0][i] = new EntityGroup((short) 0, (short) 0, (short) 0, (short) 0);
            groups[0][i].state = 0;
            groups[0][i].gridX = (short) StreamUtil.readByte(stream);
            groups[0][i].gridY = (short) StreamUtil.readByte(stream);
            byte count = StreamUtil.readByte(stream);
            groups[0][i].active = true;
            // loadedGroupCount is only incremented here, never cleared, so repeated loads add up
            // unless newGame resets it.
            loadedGroupCount++;
            for (int j = 0; j < count; j++) {
                byte kind = StreamUtil.readByte(stream);
                Unit unit;
                (unit = new Unit(groups[0][i], kind)).experience = StreamUtil.readByte(stream);
                // Promotes while experience is strictly above the next rank's threshold, stopping
                // at rank 2. Example: experience 30 passes 5 and then 25, ending at rank 2, while
                // exactly 5 stays at rank 0.
                while (unit.rank < 2 && unit.experience > rankThresholds[unit.rank + 1]) {
                    unit.promote();
                }
                groups[0][i].addUnit(unit);
            }
        }
        Slot.builtCount = StreamUtil.readByte(stream);
        Slot.destroyedCount = StreamUtil.readByte(stream);
        reserve = StreamUtil.readShort(stream);
        turn = 0;
        // Groups were created at zero coordinates, so this moves them to their level positions.
        resetEntities();
        return true;
    }

    /**
     * For built-in levels it scans the script for records whose opcode byte is 13 or 20 and whose
     * byte at offset 4 is 1. It adds the bytes at offsets 12 and 14 to the pair chosen by the byte
     * at offset 10 minus 20. Example: index 21 updates totals 2 and 3. For custom levels it sums
     * each entry's bytes from offset 6, and the amount over the limit in byte 0 is subtracted from
     * every first total, floored at zero. Example: limit 5 with values 3 and 4 gives excess 2, so
     * first totals gain 1 and 2 while second totals gain 3 and 4.
     */
    public static void computeLevelTotals() {
        int length = LevelScript.data.length;
        int pos = 0;
        levelTotals = new byte[10];
        int skipping = 0;
        if (!customLevels) {
            // '{' '#' starts a skipped block, '{' '%' ends it
            for (; pos + 1 < length; pos++) {
                if (LevelScript.data[pos] == 123 && LevelScript.data[pos + 2] == 35) {
                    skipping = 1;
                }
                if (LevelScript.data[pos] == 123 && LevelScript.data[pos + 2] == 37) {
                    skipping = 0;
                }
                if (skipping == 0 && LevelScript.data[pos] == 123) {
                    switch (LevelScript.data[pos + 2]) {
                        case 13:
                        case 20:
                            if (LevelScript.data[pos + 4] == 1) {
                                byte index = LevelScript.data[pos + 10];
                                byte first = LevelScript.data[pos + 12];
                                byte second = LevelScript.data[pos + 14];
                                levelTotals[2 * (index - 20)] += first;
                                levelTotals[2 * (index - 20) + 1] += second;
                            }
                            // Skips the rest of the record; together with the loop's increment the
                            // scan advances 17 bytes.
                            pos += 16;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            for (int i = 0; i < customData.length; i++) {
                int sum = 0;
                byte limit = customData[i][0];
                for (int j = 6; j < customData[i].length; j++) {
                    sum += customData[i][j];
                }
                int excess = sum > limit ? sum - limit : 0;
                for (int j = 6; j < customData[i].length; j++) {
                    levelTotals[2 * (j - 6)] += customData[i][j] - excess > 0 ? customData[i][j] - excess : 0;
                    levelTotals[2 * (j - 6) + 1] += customData[i][j];
                }
            }
        }
    }

    /**
     * Example: level 5 fails 4 > 5 but passes 8 > 5, so it is stage 1; levels 12 and above return
     * -1.
     */
    private static int stageOfCurrentLevel() {
        byte total = 0;
        for (byte stage = 0; stage < 3; stage++) {
            if ((total += stageSizes[stage]) > currentLevel) {
                return stage;
            }
        }
        return -1;
    }

    /**
     * True only for levels 0, 4 and 8, where a stage begins; always false for custom levels.
     */
    private static boolean isStageStart() {
        new StringBuffer().append("current_level: ").append(currentLevel).toString();
        if (customLevels) {
            return false;
        }
        byte total = 0;
        for (byte stage = 0; stage < 3; stage++) {
            if (total == currentLevel) {
                return true;
            }
            total += stageSizes[stage];
        }
        return false;
    }

    /**
     * Builds both fonts from their images and from language-specific blocks, treating a negative
     * language as language 0. The font images must be loaded before this runs.
     */
    private static void loadImages() {
        int language;
        if ((language = PlatformInit.getLanguage()) < 0) {
            language = 0;
        }
        textFont = PlatformInit.createFont(textFontImage, ResourceLoader.loadBlock(8 + PlatformInit.getLanguageOffset(language)));
        titleFont = PlatformInit.createFont(titleFontImage, ResourceLoader.loadBlock(9 + PlatformInit.getLanguageOffset(language)));
    }
}
