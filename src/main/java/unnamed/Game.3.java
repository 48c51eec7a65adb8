/*
 * Holds the game's shared state as static fields and handles menu list construction, settings and
 * saved-game persistence through the SaveStore in hud, and teardown of level data. Settings are a
 * seven-byte record 1. A saved game is a variable-length record that saveGame writes and loadGame
 * reads in the same field order, so the two must change together. loadGame needs cells and spawns
 * allocated first, as resetAll does, and ends with initPages, which reads frames. releaseResources
 * nulls the level arrays and the missile pool, so they must be rebuilt before reuse.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Game {
    /**
     * Sound id captured by refreshPhase; resume replays it only when it equals 60.
     */
    private static byte lastDirection = -1;
    /**
     * refreshPhase moves this from 21 to 22 through setState when mode is 1 or 2.
     */
    private static byte screenState = 1;
    private static byte gameMode = 1;
    private static byte lastKey = -1;
    static byte mode = 1;
    public static Squad[] spawns;
    public static byte activeVehicle = 0;
    public static byte lapCount = 0;
    public static int featureMask = 1;
    private static int tickCount = 0;
    private byte levelIndex;
    private static EncodedText activeDialog;
    private static SpriteSheet[] unitTypes;
    private boolean paused2 = false;
    static boolean paused = false;
    private static SaveStore hud;
    private static boolean keyHeld;
    public static boolean visible = true;
    private static boolean running = true;
    private int keyBuffer;
    /**
     * Its data is loaded lazily in buildSequences, and its option decides whether entry 35 is
     * added to jumpSeq.
     */
    private final ShopMenu renderer = new DefaultShopMenu();
    private static ScrollList dialog;
    private byte direction;
    private static Object cachedImageData;
    private static Object bannerImage;
    private static byte[] buffer;
    private CircularList creditsScreen;
    private CircularList lastMenu;
    private CircularList jumpSeq;
    private CircularList downSprite;
    private CircularList attackSeq;
    private CircularList bombSprite;
    private CircularList deathSeq;
    private CircularList jumpSprite;
    private CircularList climbSeq;
    private CircularList aboutScreen;
    private CircularList hudSprite;
    private CircularList ammoSprite;
    private CircularList crouchSeq;
    private static byte frameCounter2 = 0;
    private static byte focusIndex = -1;
    private byte cachedIndex = -1;
    static byte difficulty = 0;
    private static short comboCounter = 0;
    public static int coins = 10000;
    public static Building[] cells;
    public static short originX;
    public static short originY;
    private boolean bossActive = false;
    private static Squad activeMarker = null;
    /**
     * Index 0 is the number of squads in spawns that saveGame writes and loadGame restores; index
     * 1 is only zeroed by resetAll here.
     */
    static byte[] unitCounts = new byte[2];
    private static boolean bossAlive = false;
    static short[] pathX;
    private static short[] heights;
    private static short[] pathFlags;
    private static byte[][] mapData;
    private static byte ammoCount = 0;
    private static byte optionB = 0;
    private static byte leftHeld = 0;
    static byte attack;
    static byte defense;
    static byte aimDir;
    private static byte killCount;
    static int health;
    private static int highScore;
    private static byte highlightRow;
    private static long bestTime;
    private static short bulletSpeed;
    private static byte[] effectActive = new byte[10];
    private static short[] attackTable;
    private static short[] defenseTable;
    private byte[][] cellTypes;
    private byte[][] cellFlags;
    public static short[][] frames;
    private static byte[] safePoints;
    public static byte[] objectSizes;
    public static short[][] collisionMap;
    public static short[][] spawnMap;
    private static short[] bonusData;
    private static boolean bonusLoaded = false;
    private static boolean abort = false;
    /**
     * loadGame compares a unit's kills with the entry at level + 1. For 30 kills at level 0 it
     * checks against 5, and if the level is then 1 it checks against 25. Index 0 is never reached
     * by that loop.
     */
    static final int[] levelThresholds = new int[]{0, 5, 25};

    /**
     * The current sound id is narrowed to a byte and kept before the sound is stopped, so resume
     * can restart it later.
     */
    public static void refreshPhase() {
        lastDirection = (byte) SoundPlayer.getCurrentId();
        if (screenState == 21 && (mode == 2 || mode == 1)) {
            setState((byte) 22);
        }

        SoundPlayer.stopIfPlaying();
    }

    /**
     * Restarts sound id 60 at volume 0 and clears keyBuffer so no key state from before the pause
     * is carried over.
     */
    public final void resume() {
        running = true;
        if (lastDirection == 60) {
            SoundPlayer.setVolume(0);
            SoundPlayer.play(lastDirection);
        }

        this.keyBuffer = 0;
    }

    /**
     * Recreates each menu list on every call, except climbSeq, which is built only when it is
     * null. Some contents depend on current state: the level index, whether save record 2 exists,
     * the shop option, and the stored ammoCount and optionB values.
     */
    private void buildSequences() {
        this.creditsScreen = new CircularList(17);
        this.creditsScreen.addSimple(5);
        this.creditsScreen.addSimple(6);

        this.lastMenu = new CircularList(0);
        // Adds one copy of entry 2 for each level index step; with levelIndex 0 or less the list
        // stays empty.
        for (int i = 0; i < this.levelIndex; i++) {
            this.lastMenu.addSimple(2);
        }

        this.jumpSeq = new CircularList(-100);

        this.jumpSeq.addSimple(18);

        this.jumpSeq.addSimple(30);

        // Runs when only 18 and 30 have been added, so hideSecond acts on a list holding exactly
        // those two entries. It runs only when save record 2 has no data.
        if (hud.isEmpty(2)) {
            this.jumpSeq.hideSecond();
        }

        this.jumpSeq.addSimple(51);
        this.jumpSeq.addSimple(19);

        this.jumpSeq.addSimple(32);

        // the menu's data is loaded on first use
        ShopMenu menu = this.renderer;
        if (menu.data == null) {
            menu.load();
        }
        // The option is read after the lazy load above, so even the first call sees the loaded
        // value.
        if (menu.option != 0) {
            this.jumpSeq.addSimple(35);
        }

        this.jumpSeq.addSimple(34);
        this.jumpSeq.addSimple(42);

        this.downSprite = new CircularList(19);

        this.downSprite.addSimple(20);

        this.downSprite.addSimple(21);
        this.downSprite.addSimple(22);
        this.downSprite.addSimple(23);
        this.downSprite.addSimple(24);

        this.attackSeq = new CircularList(34);

        this.attackSeq.addSimple(33);

        this.attackSeq.addSimple(53);

        // Pairs here carry fixed values 1 and 0, whereas ammoSprite passes the stored settings as
        // the third argument.
        this.attackSeq.addPair(54, (byte) 1, (byte) 0);

        this.attackSeq.addPair(55, (byte) 1, (byte) 0);

        this.bombSprite = new CircularList(62);

        this.bombSprite.addSimple(64);

        this.bombSprite.addSimple(65);

        this.bombSprite.addPair(54, (byte) 1, (byte) 0);

        this.bombSprite.addPair(55, (byte) 1, (byte) 0);
        this.bombSprite.addSimple(66);

        this.deathSeq = new CircularList(63);

        this.deathSeq.addSimple(5);
        this.deathSeq.addSimple(6);

        this.jumpSprite = new CircularList(46);

        this.jumpSprite.addSimple(5);
        this.jumpSprite.addSimple(6);

        // releaseResources never nulls climbSeq, so after the first build the same list is kept
        // across calls.
        if (this.climbSeq == null) {
            this.climbSeq = new CircularList(68);

            this.climbSeq.addSimple(5);
            this.climbSeq.addSimple(6);
        }

        this.aboutScreen = new CircularList(45);

        this.aboutScreen.addSimple(5);
        this.aboutScreen.addSimple(6);

        this.hudSprite = new CircularList(51);

        this.hudSprite.addSimple(31);

        this.hudSprite.addSimple(30);

        this.ammoSprite = new CircularList(52);

        // Uses ammoCount and optionB as they stand when the list is built, so the value shown is
        // the one restored by loadSettings. Each markLastHidden acts on the pair added just before
        // it.
        this.ammoSprite.addPair(36, (byte) 2, ammoCount);
        this.ammoSprite.markLastHidden();

        this.ammoSprite.addPair(41, (byte) 3, optionB);
        this.ammoSprite.markLastHidden();
        this.ammoSprite.addSimple(40);

        this.crouchSeq = new CircularList(44);

        this.crouchSeq.addSimple(5);
        this.crouchSeq.addSimple(6);
    }

    /**
     * Looks up text entry number entry and shows it through showScreen with the same key.
     */
    private static void showPage(int entry, byte key) {
        showScreen(Bootstrap.getGlyph(entry, null), key);
    }

    /**
     * Replaces any current dialog with the fixed values 124 and 80 minus the line height (a line
     * height of 12 gives 68), stores key in lastKey and switches to mode 4.
     */
    private static void showScreen(EncodedText str, byte key) {
        dialog = new ScrollList(-1, bannerImage,
                str,
                cachedImageData, 124, 80 - Bootstrap.getLineHeight());
        lastKey = key;
        setMode((byte) 4);
    }

    private static void initPages() {

        // Squad j takes its centre from frames[j + 1], so frames[0] is not used here. The start
        // position copies the centre, and each unit gets its index as its slot and a zero path
        // length.
        for (int j = 0; j < unitCounts[0]; j++) {

            Squad squad = spawns[j];

            squad.centerX = frames[j + 1][0];
            squad.centerY = frames[j + 1][1];
            squad.startX = squad.centerX;
            squad.startY = squad.centerY;
            for (byte k = 0; k < squad.count; k = (byte) (k + 1)) {
                squad.units[k].setSlot(k);
                squad.units[k].pathLength = 0;
            }
        }
    }

    /**
     * Layout: 0 is the inverse of keyHeld, 1 frameCounter2, 2 leftHeld, 3 the locale, 4 the
     * inverse of visible, 5 optionB, 6 ammoCount. Because booleans are stored as 0 for true, the
     * all-zero default record written by loadSettings reads back as true for both. loadSettings
     * reads index 3 into focusIndex.
     */
    private static void saveSettings() {
        byte[] data = new byte[7];
        data[0] = (byte) (keyHeld ? 0 : 1);
        data[2] = leftHeld;
        data[1] = frameCounter2;
        data[3] = (byte) Bootstrap.getLocale();

        data[4] = (byte) (visible ? 0 : 1);
        data[5] = optionB;
        data[6] = ammoCount;

        hud.save(1, data);
    }

    /**
     * Record layout: originX and originY, coins as four bytes, and for each cell a type byte,
     * followed by health and maxHealth only when the type is 0 or more. Then comes the squad
     * count, and for each squad its cost, slot and unit count, then each unit's type and kills.
     * For example, coins 10000 (0x2710) is written as 0x10, 0x27, 0, 0.
     */
    private static void saveGame(int recordID) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, originX);
        writeShort(out, originY);

        // coins are stored as a little-endian int
        int i = coins;
        OutputStream os = out;
        byte[] data = new byte[4];

        data[0] = (byte) i;
        data[1] = (byte) (i >> 8);
        data[2] = (byte) (i >> 16);
        data[3] = (byte) (i >> 24);
        try {
            os.write(data);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Negative types carry no health data. loadGame maps -3 and -2 to placeholderA and -1 to
        // placeholderC.
        for (i = 0; i < cells.length; i++) {
            byte type = cells[i].type;
            OutputStream outputStream = out;
            try {
                outputStream.write(type);
            } catch (IOException iOException) {
            }

            if (cells[i].type >= 0) {
                writeShort(out, cells[i].health);
                writeShort(out, cells[i].maxHealth);
            }
        }

        OutputStream os2 = out;
        try {
            os2.write(unitCounts[0]);
        } catch (IOException iOException) {
        }
        for (i = 0; i < unitCounts[0]; i++) {

            OutputStream outputStream1 = out;
            try {
                outputStream1.write(spawns[i].cost);
            } catch (IOException iOException) {
            }
            OutputStream outputStream2 = out;
            try {
                outputStream2.write(spawns[i].slot);
            } catch (IOException iOException) {
            }
            OutputStream outputStream3 = out;
            try {
                outputStream3.write(spawns[i].count);
            } catch (IOException iOException) {
            }
            for (byte j = 0; j < spawns[i].count; j = (byte) (j + 1)) {
                OutputStream outputStream = out;
                try {
                    outputStream.write(spawns[i].units[j].type);
                } catch (IOException iOException) {
                }
                OutputStream outputStream4 = out;
                try {
                    // Only the low eight bits of kills are stored. loadGame reads them back as a
                    // signed byte, so a stored 200 returns as -56.
                    outputStream4.write((byte) spawns[i].units[j].kills);
                } catch (IOException iOException) {
                }
            }
        }

        hud.save(recordID, out.toByteArray());
    }

    /**
     * When record 1 has no data, writes seven zero bytes, leaves every field unchanged and returns
     * false. Otherwise it restores the fields from the layout saveSettings writes and returns
     * true.
     */
    private static boolean loadSettings() {
        byte[] defaultData = new byte[7];
        if (hud.isEmpty(1)) {
            hud.save(1, defaultData);

            return false;
        }

        byte[] settings = hud.load(1);
        keyHeld = (settings[0] == 0);
        leftHeld = settings[2];
        frameCounter2 = settings[1];

        focusIndex = settings[3];

        visible = (settings[4] == 0);
        optionB = settings[5];
        ammoCount = settings[6];

        return true;
    }

    /**
     * Any exception from markForDelete is swallowed, so callers get no sign of failure.
     */
    private static void deleteRecord(int recNum) {
        try {
            hud.markForDelete(recNum);
        } catch (Exception iOException) {
        }
    }

    private static void clearPages() {
        unitCounts[0] = 0;
        activeVehicle = 0;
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
     * spawns gets room for five squads, which bounds how many squads loadGame can place later.
     * lapCount is zeroed here because loadGame only adds to it.
     */
    private void resetAll() {
        difficulty = 0;
        comboCounter = 0;
        highlightRow = -1;
        featureMask = 1;
        coins = 0;
        Building.load = 0;
        Building.capacity = 0;
        bossActive = false;
        bossAlive = false;
        spawns = new Squad[5];

        clearPages();
        initCells();
        lapCount = 0;

        unitCounts[1] = 0;
        attack = 0;
        aimDir = 0;
        defense = 0;
        killCount = 0;
        bestTime = 0L;
        bulletSpeed = -1;
        health = 0;
        highScore = 0;
        for (int i = 0; i < 10; i++) {
            effectActive[i] = 0;
        }

        this.paused2 = false;
        abort = false;
    }

    /**
     * When the record has no data, the current state is written as a new record and false is
     * returned with the fields untouched. Otherwise fields are read in saveGame's order and squads
     * are positioned through initPages.
     */
    private static boolean loadGame(int recordID) {
        if (hud.isEmpty(recordID)) {
            saveGame(recordID);
            return false;
        }

        ByteArrayInputStream in = new ByteArrayInputStream(hud.load(recordID));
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

        // The stored squad count must fit in spawns, which resetAll sizes to five.
        unitCounts[0] = readByte(in);
        for (int j = 0; j < unitCounts[0]; j++) {
            spawns[j] = new Squad((byte) 0, (byte) 0, (byte) 0, (short) 0);
            spawns[j].team = 0;
            spawns[j].cost = readByte(in);
            spawns[j].slot = readByte(in);

            byte b1 = readByte(in);
            spawns[j].hasUnits = true;
            // Increments once per loaded squad, on top of its current value.
            lapCount = (byte) (lapCount + 1);
            for (int k = 0; k < b1; k++) {
                byte unitType = readByte(in);

                Unit unit = new Unit(spawns[j], unitType);
                unit.kills = (short) readByte(in);
                while (unit.level < 2 && unit.kills > levelThresholds[unit.level + 1]) {
                    unit.upgrade();
                }
                spawns[j].addUnit(unit);
            }
        }

        // initPages positions every loaded squad from frames, so frames must already hold the
        // level's data.
        defense = 0;
        initPages();
        return true;
    }

    /**
     * Unloads block 5 and the block in cachedIndex, then resets cachedIndex to -1. It expects
     * Missile.pool to hold at least ten entries when called.
     */
    private void releaseResources() {
        int i;
        for (i = 0; i < spawns.length; i = (byte) (i + 1)) {
            if (spawns[i] != null) {
                spawns[i].clearUnits();
                spawns[i] = null;
            }
        }
        spawns = null;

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
        Bootstrap.unloadBlock(5);

        Bootstrap.unloadBlock(this.cachedIndex);
        this.cachedIndex = -1;
        bonusData = null;
        bonusLoaded = false;

        attackTable = defenseTable = null;

        // Collection is requested between groups of released references.
        System.gc();
        Game game = this;
        cellTypes = null;
        game.cellFlags = (byte[][]) null;
        frames = (short[][]) null;
        objectSizes = null;
        collisionMap = (short[][]) null;
        spawnMap = (short[][]) null;
        safePoints = null;

        System.gc();
        System.gc();

        unitTypes = null;
        Building.sprites = null;
        ScriptVm.release();

        pathX = null;
        mapData = (byte[][]) null;
        heights = null;
        pathFlags = null;

        for (i = 0; i < 10; i++) {
            Missile.pool[i].target = null;
            Missile.pool[i] = null;
        }

        Missile.pool = null;

        SoundPlayer.stopIfPlaying();
    }

    /**
     * Scans ScriptVm.code for a byte 123 whose byte at i + 2 is 2, 40 or 51. For each match, it
     * adds the looked-up text followed by "|***|". A match advances seven bytes in total, and any
     * other byte advances one. While paused, it returns the empty starting text.
     */
    private static EncodedText buildText() {

        int i = 0;
        int count = ScriptVm.code.length;
        EncodedText out = EncodedText.fromString("", 1);

        if (!paused) {
            while (i + 1 < count) {

                if (ScriptVm.code[i] == 123 && (ScriptVm.code[i + 2] == 2 || ScriptVm.code[i + 2] == 40 || ScriptVm.code[i + 2] == 51)) {

                    // The byte at i + 3 is masked with 0xFF00, so it adds 0 when non-negative and
                    // 0xFF00 when negative. With 3 and 7 the index is 7.
                    int index = (ScriptVm.code[i + 3] & 0xFF00) + (ScriptVm.code[i + 4] & 0xFF);
                    try {
                        EncodedText text = Bootstrap.getGlyph(index, null);
                        out = out.concat(text);
                        out = out.append("|***|");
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
     * Returns four pairs in eight ints. When not paused, each record 123 of kind 13 or 20 with a 1
     * at i + 4 adds the bytes at i + 12 and i + 14 to pair b - 20, so b must be 20 to 23. Those
     * kinds advance 17 bytes, and other bytes advance one. When paused, the pairs come from
     * mapData instead.
     */
    private static int[] buildCounts() {

        int i = 0;
        int count = ScriptVm.code.length;
        int[] buf = new int[8];

        if (!paused) {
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
            for (int j = 0; j < mapData.length; j++) {
                int n = 0;

                byte b = mapData[j][0];

                for (int k = 8; k < mapData[j].length; k++) {
                    n += mapData[j][k];
                }

                // n is the sum of a row's entries from index 8 on, minus entry 0. For a row with
                // entry 0 = 3 and entries 2 and 4 at 8 and 9, n = 3. Pair 0 gets 0 and 2, and pair
                // 1 gets 1 and 4.
                n -= b;
                for (int k = 8; k < mapData[j].length; k++) {
                    buf[2 * (k - 8)] = buf[2 * (k - 8)] + ((mapData[j][k] - n > 0) ? (mapData[j][k] - n) : 0);
                    buf[2 * (k - 8) + 1] = buf[2 * (k - 8) + 1] + mapData[j][k];
                }
            }
        }
        return buf;
    }

    /**
     * Stops any sound, builds the menu lists and only then loads block 2.
     */
    private void initialize() {
        SoundPlayer.stopIfPlaying();
        buildSequences();

        Bootstrap.loadBlock(2);
    }
}
