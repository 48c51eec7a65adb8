/*
 * Keeps the game's shared state in static fields: screen and mode bytes, economy and damage
 * tables, map, path and effect buffers, and cached image objects. reloadImages optionally switches
 * the resource variant and locale, loads blocks 2, 3 and 1, then pushes the cached image data and
 * byte buffer through Bootstrap and stores the result back into the three image fields.
 * applyKeyMask clears released keys from the held-key bits, then resets the click count on one
 * screen and mode unless the mask is exactly 0x20.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class Game {
    private byte[] hitSpanOffsets = new byte[]{3, 4};

    private static byte lastDirection = -1;
    private static byte phase = 0;
    private static byte screenState = 1;
    private static byte gameMode = 1;
    private static byte lastKey = -1;
    private static byte cursorMode = 0;
    private static byte pendingFlag = 0;

    static byte mode = 1;
    private static byte defaultMode = 1;
    public static Squad[] spriteSheets;
    public static byte activeVehicle = 0;
    public static byte lapCount = 0;
    public static int featureMask = 1;
    public static int frameCounter = 1;
    private static int counter = 0;
    private static int bitsB = 0;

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
     * The field has the ShopMenu type but always holds a BackgroundPanel, created once per Game
     * instance.
     */
    private final ShopMenu renderer = new BackgroundPanel();
    private byte clickCount;

    private long clockTicks;

    private static int[][] blockSizes;
    /**
     * blockSizes is assigned inside this initializer, so blockTypes always gets one slot per row
     * of blockSizes: four rows give a four-entry array.
     */
    private static byte[] blockTypes = new byte[(blockSizes = new int[][]{{16384, 256, 16384, 65536},
            {1024, 256, 1024, 65536}, {65536, 1024, 65536, 256}, {256, 1024, 256, 16384}}).length];

    private static ScrollList dialog;
    private byte direction;

    private static short[] bonusTable = new short[]{0};
    private static short[] encryptedData;

    private static Object cachedImageData;
    private static Object backgroundImage2;
    private static Object bannerImage;

    private static byte[] dataA;
    private static byte[] buffer;

    private static CircularList currentMenu;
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

    private static EncodedText currentSound = null;
    private static byte currentLevel = 0;
    private static byte frameCounter2 = 0;
    private static byte focusIndex = -1;
    private byte cachedIndex = -1;

    private static boolean introShown = false;
    private long elapsedTime;

    private static int cursorFrame = 0;
    private long lastFrameTime = 0;
    private static int flashColor;
    private static int flashCounter;

    static byte difficulty = 0;
    private static short comboCounter = 0;
    private byte hoverIndex = 0;

    private EncodedText cachedImage = null;
    private short[] cachedRects = null;

    private static byte animPhase;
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

    private boolean bossActive = false;
    private short effectTimer = 0;
    private short effectDelay = 0;
    private short centerX = 0;
    private short centerY = 0;
    private short arcStart = 0;
    private short arcSweep = 0;
    private int animFrame = 0;
    private short boxX1 = 0;
    private short boxY1 = 0;
    private short boxX2 = 0;
    private short boxY2 = 0;
    private short boxX3 = 0;
    private short boxY3 = 0;

    private short bounceX = 0;
    private short bounceY = 0;

    private static Squad activeMarker = null;
    private byte markerPhase = 0;
    private byte markerPeriod = 8;
    private int markerWidth = 10;
    private int markerHeight = 10;

    private static Image backgroundImage = null;
    private static Image foregroundImage = null;

    private static int lastEventId = -1;
    private static long lastFrameTime2 = 0;

    private static byte fadeLevel;
    private static byte fadeDirection;

    /**
     * Two counters, indexed 0 and 1.
     */
    static byte[] unitCounts = new byte[2];
    private static boolean bossAlive = false;

    private static short bufferA;
    private static short bufferC;
    private static short bufferB;
    private static short bufferD;

    private static short hurtTimer = 0;
    private static EncodedText iconBuilder = null;

    private static int cycleCount = 0;

    static short[] pathX;
    private static short[] heights;
    private static short[] pathFlags;
    private static byte[][] mapData;
    private static byte sectionCount = 0;
    private static byte ammoCount = 0;
    private static byte optionB = 0;
    private static byte powerLevel;
    private static long demoStartTime = 0L;
    private static byte leftHeld = 0;
    private static byte mapCount = 0;
    private static byte bonusA = 0;
    private static byte bonusB = 0;
    private static byte baseSpeed = 50;
    static byte attack;
    static byte defense;
    static byte aimDir;
    private static byte killCount;
    static int health;
    private static int highScore;
    private static short level;
    private static byte highlightRow;
    private static short bossHealth;
    private static long bestTime;
    private static short bulletSpeed;
    private static short bulletDamage;
    /**
     * The five effect arrays are parallel, so index i in each describes the same effect slot; all
     * are sized 10, and a slot count change must resize all five together.
     */
    private static int[] effectTimers = new int[10];
    private static byte[] effectActive = new byte[10];
    private static short[] effectX = new short[10];
    private static short[] effectY = new short[10];
    private static short[] effectFrame = new short[10];
    private static byte mapWidth;
    private static byte bonusType;
    private static int clipRight;
    private static int clipBottom;
    private static int flashTimer;
    private static int mapHeight;
    private static int viewWidth;
    private static int viewHeight;
    public static int scrollX2;
    public static int scrollY2;
    private static int menuCursor = 0;
    private static int menuPage = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int cursorOffsetX = 0;
    private static int cursorOffsetY = 0;
    private static boolean firstFrame = true;
    private static int camX;
    private static int camY;
    private int lastX;
    private int lastY;
    private static int bufferX;
    private static int bufferY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int cursor;
    /**
     * Sixteen rectangle records of six shorts each, all zero at start.
     */
    private static short[][] rects = new short[16][6];
    private static int moduleCount = 0;
    private static short[] attackTable;
    private static short[] defenseTable;
    private static short gridWidth;
    private static short gridHeight;
    private byte[][] cellTypes;
    private byte[][] cellFlags;
    private static int cellCount;
    public static short[][] frames;
    private static byte[] safePoints;
    private static int animTick = 0;
    private int itemSlot;
    public static byte[] objectSizes;
    public static short[][] collisionMap;
    public static short[][] spawnMap;
    private static short cursorX;
    private static short[] bonusData;
    private static int storedValue;
    private static boolean bonusLoaded = false;
    private static boolean abort = false;
    private static boolean isPlaying = false;
    /**
     * Sixteen entries, so any index from 0 to 15 is covered; eight slots hold -1 and the other
     * eight hold each value from 0 to 7 exactly once.
     */
    private static byte[] directionTable = new byte[]{6, -1, 5, 4, 7, -1, -1, -1, -1, -1, -1, 3, 0, 1, -1, 2};
    private byte[] defaultCommands = new byte[]{1, 2, 3, 4, 5, 6};
    private static byte[] fallbackCommands = new byte[]{11, 12, 13};
    /**
     * damageValues and itemCodes both have 14 entries, while costTable has 17, so a shared index
     * is only in range for all three below 14.
     */
    private static int[] damageValues = new int[]{0, 1, 2, 4, 4, 16, 32, 4, 20, 32, 32, 0, 0, 0};
    private static int[] costTable = new int[]{1000, 300, 400, 500, 500, 600, 1000, 100, 300, 250, 2000, 0, 0, 0, 2500, 2500, 2500};
    private static int[] itemCodes = new int[]{69, 70, 71, 72, 73, 74, 75, 92, 93, 94, 95, 87, 88, 89};
    private static byte[] ammoTable = new byte[]{4, 0, 0, 0, 0};
    private static byte[] healthTable = new byte[]{0, 0, 0, 0};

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
     * Rebuilds the image data from resource blocks and writes the same result object into
     * bannerImage, cachedImageData and backgroundImage2.
     */
    private static void reloadImages(int index) {
        // An index of -1 skips the variant and locale change, so the blocks reload under the
        // current settings.
        if (index != -1) {
            PackedResourceStream.setVariant(index);
            Bootstrap.setLocale(index);
        }
        // Blocks load in the order 2, 3, 1, and all three finish before the cached data is handed
        // back to Bootstrap.
        Bootstrap.loadBlock(2);
        Bootstrap.loadBlock(3);
        Bootstrap.loadBlock(1);
        // The previous cachedImageData goes in first, so the reload starts from the last result
        // rather than from nothing.
        Bootstrap.setData(cachedImageData);
        Bootstrap.loadBytes(buffer);
        // After this chained assignment, bannerImage and cachedImageData refer to the same object
        // from getData.
        bannerImage = cachedImageData = Bootstrap.getData();
        backgroundImage2 = cachedImageData;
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
}
