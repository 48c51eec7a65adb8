/*
 * Holds a game's global state as static fields: a numbered state machine (state, pendingState,
 * screenState, prevState), loaded images and sprite sheets, drawing layers, map and combat values,
 * and fixed lookup tables for items, bonuses and scales. The only behavior is clearKeyFlags, which
 * edits the shared keyFlags bit mask and, in one state and sub-screen, resets tapCount. Because
 * almost everything is static, every GameEngine instance and any class in the package sees the
 * same values. tapCount, timer, the cursor and scroll fields and keyOrder are the exceptions and
 * belong to each instance.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    private static int pendingState = -1;
    private static int loadFlags = 0;
    /**
     * Current top-level state; clearKeyFlags reads it, and only state 21 gets extra handling
     * there.
     */
    private static int state = 1;
    private static int stateTimer = 1;
    private static int lastInput = -1;
    private static int stateStep = 0;
    private static int stateSubStep = 0;
    static int screenState = 1;
    static int prevState = 1;
    /**
     * Seeded from the clock when the class loads, so each run draws a different sequence; every
     * user shares this one generator.
     */
    static Random rand = new Random(System.currentTimeMillis());
    private static Image logoImage;
    private static Image backgroundImage;
    private static SpriteSheet pauseBackground;
    private static Image titleImage;
    private static SpriteSheet titleObject;
    private static SpriteSheet powerGauge;
    /**
     * Only the outer array of three rows is allocated; each row stays null until assigned, so
     * reading enemyArrays[i][j] before that throws NullPointerException.
     */
    public static Actor[][] enemyArrays = new Actor[3][];
    public static int gridSize = 0;
    public static int entityCount = 0;
    public static int combatTimer = 1;
    public static int levelNumber = 1;
    public static int playerScore = 0;
    public static int coinCount = 0;
    private static int menuIndex;
    public static Label defaultText = Label.create("", 1);
    private static SpriteSheet[] appearsanimation;
    private static SpriteSheet appearsanimationtutorial;
    public static SpriteSheet powerActor;
    static boolean inputEnabled = false;
    private static boolean fliYN = false;
    static boolean fliYNResult = false;
    private static Popup popup;
    private static int popupTimer;
    public static boolean showHud = true;
    static boolean paused = false;
    private static boolean firstFrame = true;
    private static boolean repaintPending = false;
    private static int keyFlags;
    private static final StateTransitions introState = new IntroTransitions();
    /**
     * Unlike most state here this is per instance: clearKeyFlags resets it to 0 only for the
     * object it is called on.
     */
    private int tapCount;
    private long timer;
    public static SaveStore recordStore;
    private int cursorX;
    private int cursorY;
    private int scrollOffset;
    /**
     * Both locks start null and must be assigned before any synchronized block uses them, or that
     * block throws NullPointerException.
     */
    static Object syncLock;
    static Object loadLock;
    private static Image shellBuf;
    private static Image bodyBuf;
    private static Layer menuLayer;
    private static Layer titleLayer;
    private static Layer backLayer;
    private static Layer frontLayer;
    private static Layer skyLayer;
    private static Layer groundLayer;
    private static Layer cloudLayer;
    private static Layer shadowLayer;
    private static Layer effectLayer;
    private static Layer hudLayer;
    private static Layer textLayer;
    private static Layer iconLayer;
    private static Layer cursorLayer;
    private static Layer frameLayer;
    private static Layer overlayLayer;
    private static int layerX;
    private static int layerY;
    private static int layerWidth;
    private static int layerHeight;
    private static int layerOffsetX;
    private static int layerOffsetY;
    private static int frameCount = 0;
    static int scrollX = 0;
    static int scrollY = 0;
    private static boolean scrolling = false;
    private static int selectedIndex = -1;
    private static byte[] dataBuffer;
    private static int dataOffset = 0;
    static byte language;
    private static int dragX = 0;
    private static int dragY = 0;
    private static int dragStartX = 0;
    private static int dragStartY = 0;
    private static long loadTimer;
    static int viewWidth;
    static int moveTimer;
    public static int counter;
    private static int actionPrice;
    private static int turnIndex;
    static int menuCursor = 0;
    private static int menuTop = 0;
    private int cooldown = 0;
    public static int mapRating = 0;
    private static byte mapBoost;
    public static int curMap_capacity = 10000;
    public static byte[] gameHour = {1, 2, 3, 4};
    private static int boostCount = 0;
    private static int curMap_id = 0;
    public static int curMap_rating = 0;
    private static int curMap_distance = 0;
    private static int talkBoxX = 0;
    private static int talkBoxY = 0;
    private static int talkBoxMaxH = 0;
    public static Tile[] curMap_tiles;
    public static int storyIndex = 0;
    public static int storyPage = 0;
    public static int viewRow;
    public static int viewCol;
    private static SpriteSheet actionsheet;
    private static SpriteSheet ui;
    private static boolean laserbeam_right = false;
    private static byte laserbeam_lon = -1;
    private static short laserbeam_target_x = 0;
    private static short laserbeam_target_y = 0;
    private static short laserbeam_ani = 0;
    private static short laserbeam_keef_distance = 0;
    private static short laserbeam_kdist_MAX = 0;
    private int scrollWait = 0;
    private int laserbeammintual = 0;
    /**
     * Four entries each and zero-filled; atkVelX, atkVelY and defVelX below stay null until
     * assigned.
     */
    private static short[] atkReachX = new short[4];
    static short[] atkReachY = new short[4];
    private static short[] defReachX = new short[4];
    private static int itemID = 0;
    private static int itemLevel = 0;
    private static int cellX = 0;
    private static int cellY = 0;
    private static int selectPos = 0;
    private static int powerTimer = 0;
    private static int arrowAni_f = 0;
    private static int arrowAni_m = 0;
    private static int arrowY = 0;
    private static Image menuImg = null;
    private static Image imgPlayer = null;
    private static int selectedItem = -1;
    private static long prevTime = 0L;
    private static int popupX;
    private static int popupY;
    static int[] slotValues = new int[3];
    static boolean ending = false;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int textScroll = 0;
    static Label titleText;
    static int textLine = 0;
    /**
     * effects, effectX and effectY all have length ten, so one index from 0 to 9 fits all three.
     */
    private static Effect[] effects = new Effect[10];
    private static int[] effectX = new int[10];
    private static int[] effectY = new int[10];
    private static int effectCount = 0;
    static short[] atkVelX;
    static short[] atkVelY;
    static short[] defVelX;
    static byte[][] mapData;
    private static byte curAttackFrame = 0;
    static byte difficulty = 0;
    private static byte menuMode = 0;
    static byte stageId;
    static int stageTimer = 0;
    private static byte tutorialStep = 0;
    static int shakeX = 0;
    static int shakeY = 0;
    static int volume = 50;
    static int bossHp;
    static int bossMaxHp;
    static int bossState;
    private static int bossTimer;
    static int targetX;
    static int targetY;
    private static int targetTimer;
    private static boolean targetLocked = false;
    static Actor player;
    static short playerX;
    static short playerY;
    private static long pauseTime;
    public static boolean gameOver = false;
    public static long startTime;
    public static long playTime;
    public static int totalScore;
    public static short statAttack;
    public static short statDefense;
    public static short statSpeed;
    static int worldX;
    static int worldY;
    /**
     * saveSlots and slotSizes both have seven entries; every slot starts null and every size
     * starts 0.
     */
    static SaveStore[] saveSlots = new SaveStore[7];
    static int[] slotSizes = new int[7];
    private static Message[] messages;
    private static int messageCount = 0;
    private static boolean messageVisible = false;
    /**
     * Instance array holding 1 to 9 once each, in ascending order except that 8 comes before 7.
     */
    private byte[] keyOrder = {1, 2, 3, 4, 5, 6, 8, 7, 9};
    private static byte[] shopItems = {19, 20, 22};
    private static byte[] bonusItems = {18, 17, 27, 26};
    /**
     * itemIds, itemFlags, itemPrices and itemIcons each have 30 entries, so an item id from 0 to
     * 29 indexes all four; itemIds maps each index to itself.
     */
    private static byte[] itemIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
            24, 25, 26, 27, 28, 29};
    /**
     * Each value is a sum of distinct powers of two, e.g. 18 is 16 + 2 and 384 is 256 + 128, so a
     * single bit can be tested with &; the largest, 512, fits easily in a short.
     */
    private static short[] itemFlags = {0, 1, 2, 4, 1, 18, 18, 64, 64, 128, 4, 68, 260, 32, 48, 96, 288, 128, 384, 0, 0, 256,
            0, 0, 0, 0, 0, 512, 0, 0};
    /**
     * The largest price is 2500, within short range; ids 19 to 22 and 26 to 29 have price 0.
     */
    private static short[] itemPrices = {1000, 300, 400, 500, 500, 600, 600, 700, 1000, 1000, 100, 200, 300, 250, 500, 1000,
            1250, 750, 1200, 0, 0, 0, 0, 2500, 2500, 2500, 0, 0, 0, 0};
    /**
     * Ids 21, 27 and 28 hold -1; every other entry is non-negative.
     */
    private static short[] itemIcons = {61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 94, 95, 96, 97, 98, 99, 100, 101, 102, 84, 85,
            -1, 86, 89, 87, 88, 9, -1, -1, 246};
    private static byte[] slotCapacity = {4, 4, 4};
    /**
     * Twelve entries, two of them negative (-5 and -10), so adding one of those lowers a total
     * instead of raising it.
     */
    static final byte[] levelBonus = {0, 0, 0, 0, 20, 20, 30, -5, 50, 50, 60, -10};
    static final byte[] rankBonus = {0, 5, 25};
    /**
     * Matches the first ten itemIcons entries except at index 8, which is 71 here and 69 there.
     */
    private static int[] iconIds = {61, 62, 63, 64, 65, 66, 67, 68, 71, 70};
    private static int[] diffConstraLevel = new int[10];
    private static byte[] actionFlavor = new byte[10];
    private static short[] moveSequence = new short[10];
    private static short[] ID = new short[10];
    private static short[] moveTargets = new short[10];
    /**
     * All four are powers of two (2^10, 2^8, 2^10, 2^16), so for non-negative values multiplying
     * or dividing by one matches shifting left or right by 10, 8, 10 or 16 bits.
     */
    private static int[] scaleFactors = {1024, 256, 1024, 65536};
    private static byte loadStep = 0;

    /**
     * Only a mask that overlaps 0x1ff0f (bits 0 to 3 and 8 to 16) touches keyFlags. For example,
     * mask 4 clears bit 2, while mask 32 (bit 5) lies outside and leaves keyFlags unchanged. The
     * state check below runs either way.
     */
    public final void clearKeyFlags(int mask) {
        // drop released keys from the held-key mask
        if ((mask & 0x1ff0f) != 0) {
            // Once any overlap is found, every bit of mask is cleared, not just those inside
            // 0x1ff0f: mask 0x21 also clears bit 5.
            keyFlags &= ~mask;
        }
        // Only state 21 with screenState 2 has an effect here; every other pairing returns or
        // breaks without doing anything more.
        switch (state) {
            case 21:
                switch (screenState) {
                    case 2:
                        // 32 is the one mask that leaves tapCount alone; any other value, 0
                        // included, resets it. Since 32 also skips the keyFlags update above, a
                        // mask of 32 on this screen changes nothing.
                        if (mask != 32) {
                            tapCount = 0;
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
