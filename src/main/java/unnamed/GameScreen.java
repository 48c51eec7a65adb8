package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Holds the game's screen state, mostly in static fields shared by every instance; processKeys
 * below reads and changes several of them.
 */
public final class GameScreen implements Tables
{
	private int[] frameIds = { 0 };

	private static int prevScreen = -1;

	private static int loadStep = 0;

	private static int screenState = 1;

	private static int nextState = 1;

	private static int defaultState = 1;

	private static int dialogState = -1;

	public static int boardState = 0;

	private static int pendingState = 0;

	static int mode = 1;

	static int previousMode = 1;

	static Random random = new Random(System.currentTimeMillis());

	private Image bgImage;

	private Image overlayImage;

	private static ButtonWidget cachedSprite;

	private static Image backImage;

	private static ButtonWidget backgroundSprite;

	public static int lives;

	private ButtonWidget cursorSprites;

	private ButtonWidget arrowSet;

	private ButtonWidget buttonC;

	public static Actor[][] unitGroups = new Actor[3][];

	public static int selectedUnit = 0;

	public static int deathCount = 0;

	public static int availableMask = 1;

	public static int builtMask = 1;

	public static int attackStep = 0;

	public static int blockedMask = 0;

	private int tickCount;

	public static Track titleText = Track.create("", 1);

	private static ButtonWidget[] buttonArray;

	private ButtonWidget cursorLayer;

	private ButtonWidget alertSet;

	private ButtonWidget labelSprite;

	public static ButtonWidget buttonSprite;

	private static Image bannerImage;

	static boolean paused = false;

	private boolean dragging = false;

	static boolean tutorialDone = false;

	private static boolean flagA = false;

	private static DisplayHelper currentPanel;

	private static int modeTimer;

	public static boolean vibrationEnabled = true;

	private static boolean showHud = true;

	private static boolean hudVisible = true;

	static Camera camera;

	static Camera cameraView;

	static Camera listC;

	static boolean canAttack = false;

	private static boolean firstRun = true;

	private static int stackDepth;

	private static int[] stateStack;

	private static boolean inputReady = false;

	private int heldKeys;

	private final Renderer renderer = new CanvasRenderer(this);

	private int tapCount;

	private long lastTapTime;

	// key sequences; completing a row triggers its action in processKeys
	private static int[][] keySequences = { { 0x4000, 0x100, 0x4000, 0x10000 }, { 0x400, 0x100, 0x400, 0x10000 },
			{ 0x10000, 0x400, 0x10000, 0x100 }, { 0x100, 0x400, 0x100, 0x4000 } };

	/**
	 * One progress counter per row of keySequences, holding the index of the next key expected in
	 * that row; its length follows keySequences.length.
	 */
	private static byte[] stepCounters = new byte[keySequences.length];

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

	private static byte[] byteBufferC;

	private static byte[][] frameBytes;

	private static byte[][] panelBytes;

	private static int bannerHeight = 0;

	private static Menu currentScreen;

	private Menu lobbyScreen;

	private Menu introScreen;

	private Menu menuOptions;

	private Menu menuHelp;

	private Menu levelSelectScreen;

	private Menu menuSound;

	private Menu helpScreen;

	private Menu gameOverScreen;

	private Menu menuLose;

	private Menu menuGameOver;

	private Menu creditsScreen;

	private Menu menuInfo;

	private Menu aboutScreen;

	private Menu endScreen;

	private static int homeX;

	private static int homeY;

	private static int destX;

	private static int destY;

	private static int currentX;

	private static int currentY;

	private static int headingFrame = 0;

	static int currentLevel = 0;

	static int savedLevel = 0;

	private static boolean allLevelsOpen = false;

	private static int savedLanguage = -1;

	private int[] nodAttacks;

	private int cursorIndex = 0;

	private int gcCounter = 0;

	private static boolean isDebug = false;

	private int sparkX = 0;

	private int sparkY = 0;

	private int ringSize = 0;

	private int ringPause = 0;

	private long lastTime;

	private static ButtonWidget backdrop;

	public static Background background;

	static int fadeStep;

	static int fadeDelta;

	static boolean fadeActive = false;

	static int animOffset = 0;

	private static int scoreCount = 0;

	private int focusIndex = 1;

	private int cooldown = 0;

	private int dropTimer = 0;

	public static int score = 0;

	private static int attackIndex;

	public static int gold = 10000;

	public static int[] menuItems = { 1, 2, 3, 4 };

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

	public static ButtonWidget extraSprite;

	private boolean busy = false;

	private int attemptCount = -1;

	private int attackTicks = 0;

	private int actionType = 0;

	private int strikeX = 0;

	private int strikeY = 0;

	private int arcStart = 0;

	private int arcEnd = 0;

	static IntBuffer dialogRect = new IntBuffer();

	static IntBuffer innerBox = new IntBuffer();

	static IntBuffer itemBounds = new IntBuffer();

	private int pairFirst;

	private int pairSecond;

	private Background[] dialogs = new Background[6];

	private int animFrame = 0;

	private int startX = 0;

	private int startY = 0;

	private int cornerAX = 0;

	private int cornerAY = 0;

	private int cornerBX = 0;

	private int cornerBY = 0;

	private int endX = 0;

	private int endY = 0;

	private static Image frameImage = null;

	private static int frameIndex = -1;

	private static long frameStartTime = 0L;

	private static int rightSoftKey;

	private static int leftSoftKey;

	static int[] unitCounts = new int[3];

	static boolean dirty = false;

	static int[] layerStartX;

	static int[] layerStartY;

	static int[] layerEndX;

	static int[] layerEndY;

	static int layerCount = 0;

	static int pathProgress = 0;

	static short[] layerBreaks;

	static int bonusCount = 0;

	static int layerTextId;

	private static Background[] effects = new Background[30];

	private static int[] effectX = new int[30];

	private static int[] effectY = new int[30];

	private static int[] effectTimer = new int[30];

	private static int effectCount = 0;

	static short[] unitBonuses;

	static short[] glyphY;

	static short[] glyphW;

	static byte[][] levelRecords;

	private static byte levelCount = 0;

	static byte bonusIndex = 0;

	private static byte mapGroup = 0;

	static byte byteFlagD;

	static long levelStartTime = 0;

	static int counterA = 0;

	private static byte recordCount = 0;

	static int bonusBaseA = 0;

	static int bonusBaseB = 0;

	static int baseDuration = 50;

	static int pendingLevel;

	static int pendingIndex;

	static int gameMode;

	private static int deadCount;

	static int cursorX;

	static int cursorY;

	private static int ratingTextId;

	static Actor highlightCell;

	static short highlightRow;

	static short pendingMessage;

	private static long elapsedMillis;

	public static boolean bonusActive = false;

	public static long bonusTimer;

	public static long bonusLimit;

	public static int bestScore;

	public static short deniedSound;

	public static short highlightId;

	public static short denySound;

	static int slotCount;

	static int slotIndex;

	static Voice[] slotSprites = new Voice[7];

	static int[] slotItems = new int[7];

	public static Event[] particles = new Event[100];

	public static int particleCount = 0;

	private static boolean drawListDirty = false;

	/**
	 * Called with a key bitmask; each bit set may advance several sequences at once, since every
	 * row is tested against the same mask.
	 */
	public final void processKeys(int keys)
	{
		for (int index = 0; index < keySequences.length; index++)
		{
			// A press that does not match the expected key resets that row to 0 and is not tested
			// again against the row's first key. So in row 0, pressing 0x4000 twice leaves the
			// counter at 0, not 1.
			if ((keySequences[index][stepCounters[index]] & keys) != 0)
			{
				stepCounters[index]++;
				// All rows have 4 entries, so a sequence completes on its fourth matching press.
				if (stepCounters[index] == keySequences[index].length)
				{
					switch (index)
					{
						case 0:
							// Completing a sequence outside screenState 21 still resets its
							// counter but has no effect, except for row 3.
							if (screenState == 21)
							{
								if (mode == 1 || mode == 2)
								{
									Board.addItems(new short[] { 10005 });
								}
							}
							break;
						case 1:
							if (screenState == 21 && mode == 2)
							{
								Board.unlockAll();
								if (!tutorialDone && isLevelUnlocked())
								{
									GameScreen.resetItems();
									GameScreen.clearLevels();
									// Inside this branch tutorialDone is false, so the argument is
									// always 2.
									GameScreen.saveGame((tutorialDone) ? 3 : 2);
								}
							}
							break;
						case 2:
							if (screenState == 21)
							{
								// Each completion adds 10000 with no upper limit.
								gold += 10000;
							}
							break;
						case 3:
							// This is the only action that does not check screenState or mode.
							GameScreen.attackStep = 0;
							break;
						default:
							break;
					}
					// Must run after a completion; otherwise the next call would read
					// keySequences[index][4] and throw ArrayIndexOutOfBoundsException.
					stepCounters[index] = 0;
				}
			}
			else
			{
				stepCounters[index] = 0;
			}
		}

		// Once any bit of the mask is present, every bit of keys is cleared from heldKeys,
		// including bits outside the mask.
		if ((keys & 0x1ff0f) != 0)
		{
			heldKeys &= ~keys;
		}

		// Screen states other than 21 need no further handling here.
		switch (screenState)
		{
			case 21:
				switch (mode)
				{
					case 2:
						// In state 21, mode 2, any press other than 32 restarts tapCount, so
						// only holding or repeating 32 lets it keep counting.
						if (keys != 32)
						{
							tapCount = 0;
						}
						return;
					default:
						return;
				}
		}

		return;
	}

}
