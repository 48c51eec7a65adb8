package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Tables {
	private static int currentSoundId = -1;
	private static int screenState = 1;
	private static int dialogState = -1; // not showing any
	public static int boardState = 0;
	static int mode = 1;
	static Random random = new Random(System.currentTimeMillis());
	private Image bgImage; // background image for every screen
	private Image overlayImage;
	private static ButtonWidget layout;
	public static int lives;
	private ButtonWidget menuLayout;
	private ButtonWidget dialogLayout;
	public static Actor[][] unitGroups = new Actor[3][];
	public static int selectedUnit = 0;
	public static int deathCount = 0;
	public static int availableMask = 1;
	public static int builtMask = 1;
	private int initialActors;
	public static Track textBuffer = Track.create("", 1);
	static boolean pauseMode = false;
	private boolean dragging = false;
	static boolean alternateStyles = false;
	private static Storage recordStore;
	private static int soundLevel;
	public static boolean vibrationEnabled = true;
	static Camera camera;
	static boolean canAttack = false;
	private static boolean firstRun = true;
	private static boolean inputReady = false;
	private int tickCount;
	private final Renderer renderer = new CanvasRenderer(this);
	public static Voice popup;
	private int menuWidth;
	private int menuHeight;
	static Object dialogSkin;
	static Object font;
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
	static int currentLevel = 0;
	static int savedLevel = 0;
	private static boolean allLevelsOpen = false;
	private static int savedLanguage = -1;
	static int animOffset = 0;
	private static int scoreCount = 0;
	public static int score = 0;
	public static int gold = 10000;
	public static Cell[] cells;
	public static int gridOriginX;
	public static int gridOriginY;
	public static ButtonWidget menuWidget;
	private boolean busy = false;
	static IntBuffer dialogRect = new IntBuffer();
	static IntBuffer innerBox = new IntBuffer();
	static IntBuffer itemBounds = new IntBuffer();
	static int[] unitCounts = new int[3];
	static boolean dirty = false;
	static int bonusCount = 0;
	static byte[][] levelRecords;
	static byte bonusIndex = 0;
	private static byte mapGroup = 0;
	static int counterA = 0;
	static int tmplevel;
	static int pendingIndex;
	static int pendingLevel;
	private static int deadCount;
	static int heroX;
	static int heroY;
	static short highlightCell;
	private static long elapsedMillis;
	public static boolean bonusActive = false;
	public static int bestScore;
	public static short heroFacing;

	public static void pauseSound() {
		// REMEMBER THE PLAYING SOUND SO IT CAN BE RESTARTED
		if (Device.getCurrentSound() != -1) {
			currentSoundId = Device.getCurrentSound();
		}
		new StringBuffer().append("soundId ").append(currentSoundId).toString();
		if (screenState == 21 && (mode == 2 || mode == 1)) {
			setScreen(22);
		}
		Device.stopSound();
		firstRun = true;
	}

	public final void resumeSound() {
		firstRun = true;
		tickCount = 0;
		if (currentSoundId >= 0) {
			// GIVE THE DEVICE TIME BEFORE RESTARTING THE SOUND
			long currentTimeMillis = System.currentTimeMillis();
			// BLOCKS THE CALLING THREAD FOR ABOUT HALF A SECOND.
			while (System.currentTimeMillis() - currentTimeMillis < 500L) {
				Thread.yield();
			}
			Device.initSound();
			Device.playSound(currentSoundId);
		}
	}

	private void initMenus() {
		menuWidth = 118;
		int offset = 0;
		Decoder.setFont(font);
		int imageHeight;
		if (overlayImage != null) {
			imageHeight = overlayImage.getHeight() + 20;
		} else {
			imageHeight = 70;
		}
		// WITHOUT AN OVERLAY AND A 12 PIXEL LINE HEIGHT THIS GIVES 160 - 94 - 12 = 54.
		menuHeight = 160 - (imageHeight + 2 * Decoder.getLineHeight()) - 12;
	}

	private void loadImages() {
		// MENUS ARE BUILT ONCE. TOGGLE VALUES ARE TAKEN FROM THE SETTINGS AT THAT FIRST CALL.
		if (lobbyScreen != null) {
			return;
		}

		lobbyScreen = new Menu(8);
		lobbyScreen.addItem(5);
		lobbyScreen.addItem(6);

		introScreen = new Menu(0);
		for (int i = 0; i < initialActors; i++) {
			introScreen.addItem(1);
		}

		menuOptions = new Menu(-100);
		menuOptions.addItem(18);
		menuOptions.addItem(36);
		if (recordStore.isEmpty(2)) {
			// DISABLES ITEM 36 ONLY, WHEN THE GAME RECORD IS EMPTY.
			menuOptions.disableLast();
		}
		menuOptions.addItem(159);
		menuOptions.addItem(21);
		menuOptions.addItem(38);
		Renderer renderer;
		if ((renderer = this.renderer).entries == null) {
			renderer.loadEntries();
		}
		if ((renderer.entryCount != 0 ? 1 : 0) != 0) {
			menuOptions.addItem(41);
		}
		menuOptions.addItem(40);
		menuOptions.addItem(50);

		levelSelectScreen = new Menu(57);
		levelSelectScreen.addItem(22);
		levelSelectScreen.addItem(23);
		levelSelectScreen.addItem(24);
		levelSelectScreen.addItem(25);
		levelSelectScreen.addItem(26);
		levelSelectScreen.addItem(27);

		menuSound = new Menu(59);
		menuSound.addItem(39);
		menuSound.addItem(4);
		menuSound.addToggle(34, (byte) 1, (byte) soundLevel);
		menuSound.addToggle(47, (byte) 1, (byte) ((vibrationEnabled) ? 0 : 1));

		helpScreen = new Menu(58);
		helpScreen.addItem(19);
		helpScreen.addItem(20);
		helpScreen.addItem(21);
		helpScreen.addToggle(34, (byte) 1, (byte) soundLevel);
		helpScreen.addToggle(47, (byte) 1, (byte) ((vibrationEnabled) ? 0 : 1));
		helpScreen.addItem(35);

		gameOverScreen = new Menu(60);
		gameOverScreen.addItem(5);
		gameOverScreen.addItem(6);
		gameOverScreen.style = 1;

		menuLose = new Menu(56);
		menuLose.addItem(5);
		menuLose.addItem(6);
		menuLose.style = 1;

		menuGameOver = new Menu(55);
		menuGameOver.addItem(5);
		menuGameOver.addItem(6);
		menuGameOver.style = 1;

		creditsScreen = new Menu(53);
		creditsScreen.addItem(5);
		creditsScreen.addItem(6);
		creditsScreen.style = 1;

		menuInfo = new Menu(159);
		menuInfo.addItem(37);
		menuInfo.addItem(36);

		aboutScreen = new Menu(160);
		aboutScreen.addToggle(42, (byte) 2, bonusIndex);
		aboutScreen.addSpacer();
		aboutScreen.addToggle(48, (byte) 3, mapGroup);
		aboutScreen.addSpacer();
		aboutScreen.addItem(46);

		menuHelp = new Menu(18);
		menuHelp.addItem(151);
		menuHelp.addItem(152);
		menuHelp.addItem(153);

		endScreen = new Menu(52);
		endScreen.addItem(5);
		endScreen.addItem(6);
		endScreen.style = 1;
	}

	public static void startPlayback(int textId, int nextState) {
		showPopup(Decoder.getText(textId, null), nextState);
	}

	public static void showPopup(Track text, int nextState) {
		switch (nextState) {
		case 6:
		case 7:
			menuWidget.getBounds(34, dialogRect);

			// CENTRES ON A 128 BY 160 SCREEN, KEEPING 28 AT TOP AND 12 AT BOTTOM: A 60 HIGH BOX
			// LANDS AT Y 58.
			dialogRect.x = (short) ((128 - dialogRect.width) / 2);
			dialogRect.y = (short) (28 + (160 - dialogRect.height - 28 - 12) / 2);

			menuWidget.getItemBounds(34, 0, itemBounds);
			menuWidget.getItemBounds(34, 1, innerBox);

			itemBounds.x += dialogRect.x;
			itemBounds.y += dialogRect.y;

			innerBox.x += dialogRect.x;
			innerBox.y += dialogRect.y;
			break;

		// OTHER STATES USE ONE ITEM BOX, SO THE TEXT BOX IS A COPY OF IT.
		default:
			menuWidget.getBounds(32, dialogRect);

			dialogRect.x = (short) ((128 - dialogRect.width) / 2);
			dialogRect.y = (short) (28 + (160 - dialogRect.height - 28 - 12) / 2);

			menuWidget.getItemBounds(32, 0, itemBounds);
			innerBox.x = itemBounds.x;
			innerBox.y = itemBounds.y;
			innerBox.width = itemBounds.width;
			innerBox.height = itemBounds.height;

			itemBounds.x += dialogRect.x;
			itemBounds.y += dialogRect.y;

			innerBox.x += dialogRect.x;
			innerBox.y += dialogRect.y;
			break;
		}

		// 2 PIXELS OF MARGIN ON EACH SIDE OF THE TEXT BOX.
		popup = new Voice(-1, font, text, dialogSkin, innerBox.width - 4,
				innerBox.height - 4);
		dialogState = nextState;
		setStage(4);
	}

	public static void refreshBoard() {
		for (int i = 0; i < unitCounts[0]; i++) {
			Actor unit = unitGroups[0][i];
			// SPAWN POINT 0 IS NOT USED FOR THESE UNITS. UNIT I TAKES POINT I + 1.
			unit.posX = camera.map.spawnPoints[i + 1][0];
			unit.posY = camera.map.spawnPoints[i + 1][1];
			unit.targetX = unit.posX;
			unit.targetY = unit.posY;
			for (int j = 0; j < unit.moveCount; j++) {
				unit.moves[j].setSlot(j);
				unit.moves[j].cooldown = 0;
			}
		}
	}

	/**
	 * SETTINGS LAYOUT: 0 SOUNDLEVEL, 1 SAVED LEVEL, 2 COUNTERA, 3 LANGUAGE, 4 VIBRATION (0 MEANS ON), 5
	 * MAPGROUP, 6 BONUSINDEX, 7 ALLLEVELSOPEN. VALUES ARE CUT TO ONE BYTE.
	 */
	public static void saveSettings() {
		byte[] arrayA = new byte[8];
		arrayA[0] = (byte) soundLevel;
		arrayA[2] = (byte) counterA;
		arrayA[1] = (byte) savedLevel;
		arrayA[3] = (byte) Decoder.getLanguage();
		arrayA[4] = (byte) ((vibrationEnabled) ? 0 : 1);
		arrayA[5] = mapGroup;
		arrayA[6] = bonusIndex;
		arrayA[7] = (byte) (allLevelsOpen ? 1 : 0);
		recordStore.write(1, arrayA);
	}

	/**
	 * RECORD LAYOUT: GRIDORIGINX AND GRIDORIGINY AS SHORTS, GOLD AS INT, THEN ONE TYPE BYTE PER CELL,
	 * FOLLOWED BY THREE SHORTS ONLY WHEN THE TYPE IS NOT NEGATIVE. THEN UNIT COUNT, AND PER UNIT
	 * KIND, VARIANT, MOVE COUNT AND TYPE/POINTS PAIRS. LOADGAME READS THE SAME ORDER.
	 */
	public static void saveGame(int recordIndex) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataIO.writeShort(os, (short) gridOriginX);
		DataIO.writeShort(os, (short) gridOriginY);
		DataIO.writeInt(os, gold);
		for (int i = 0; i < cells.length; i++) {
			DataIO.writeByte(os, cells[i].type);
			if (cells[i].type >= 0) {
				DataIO.writeShort(os, (short) cells[i].charge);
				DataIO.writeShort(os, (short) cells[i].level);
				DataIO.writeShort(os, (short) cells[i].health);
			}
		}
		DataIO.writeByte(os, (byte) unitCounts[0]);
		for (int i = 0; i < unitCounts[0]; i++) {
			DataIO.writeByte(os, (byte) unitGroups[0][i].kind);
			DataIO.writeByte(os, (byte) unitGroups[0][i].variant);
			DataIO.writeByte(os, (byte) unitGroups[0][i].moveCount);
			for (int j = 0; j < unitGroups[0][i].moveCount; j++) {
				DataIO.writeByte(os, (byte) unitGroups[0][i].moves[j].type);
				DataIO.writeByte(os, (byte) unitGroups[0][i].moves[j].points);
			}
		}
		DataIO.writeByte(os, (byte) Cell.buildCount);
		DataIO.writeByte(os, (byte) Cell.upgradeCount);
		DataIO.writeShort(os, (short) score);
		recordStore.write(recordIndex, os.toByteArray());
	}

	private static boolean loadSettings() {
		byte[] arrayA = new byte[8];
		// A FIRST RUN STORES EIGHT ZERO BYTES, WHICH LOADSETTINGS WOULD LATER READ WITH SOUND ON.
		if (recordStore.isEmpty(1)) {
			recordStore.write(1, arrayA);
			return false;
		}
		arrayA = recordStore.read(1);
		soundLevel = arrayA[0];
		counterA = arrayA[2];
		savedLevel = arrayA[1];
		// THE LANGUAGE BYTE IS READ BACK INTO SAVEDLANGUAGE, NOT APPLIED TO THE DECODER HERE.
		savedLanguage = arrayA[3];
		vibrationEnabled = arrayA[4] == 0;
		mapGroup = arrayA[5];
		bonusIndex = arrayA[6];
		allLevelsOpen = (arrayA[7] == 1);
		new StringBuffer().append("record founs ").append(soundLevel).toString();
		return true;
	}

	private static void deleteRecord(int recordIndex) {
		// A FAILED DELETE IS IGNORED.
		try {
			recordStore.delete(recordIndex);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static void clearLevels() {
		unitGroups[0] = new Actor[2];
		unitCounts[0] = 0;
		selectedUnit = 0;
		Board.actors = new Actor[2];
	}

	public static void resetItems() {
		gridOriginX = 0;
		gridOriginY = 0;
		cells = new Cell[25];
		Board.cells = new Cell[25];

		for (int i = 0; i < 25; i++) {
			cells[i] = Cell.emptyCell;
			Board.cells[i] = Cell.emptyCell;
		}

		Cell.upgradeCount = 0;
		Cell.buildCount = 0;
		score = 0;
	}

	private void resetGame() {
		Cell.speedLevel = 1;
		Cell.rangeLevel = 1;
		Cell.powerLevel = 1;
		animOffset = 0;
		scoreCount = 0;
		busy = false;
		highlightCell = -1;
		availableMask = 1;
		gold = 0;
		Cell.spentGold = 0;
		Cell.earnedGold = 0;
		Cell.buildCount = 0;
		Cell.upgradeCount = 0;
		// RESETITEMS AND CLEARLEVELS BELOW ALSO RESET THE CELL GRID, THE SCORE AND THE PLAYER
		// UNITS TO TWO SLOTS.
		unitGroups[2] = new Actor[14];
		pauseMode = false;
		busy = false;
		dirty = false;
		dragging = false;
		clearLevels();
		resetItems();

		deathCount = 0;
		unitGroups[1] = new Actor[14];

		unitCounts[1] = 0;
		tmplevel = 0;
		pendingLevel = 0;
		pendingIndex = 0;
		deadCount = 0;
		canAttack = false;
		bonusActive = false;
		elapsedMillis = 0L;
		bestScore = 0;
		heroFacing = -1;

		heroX = 0;
		heroY = 0;
		lives = 6;
		inputReady = false;
	}

	/**
	 * AN EMPTY RECORD IS FILLED WITH THE CURRENT STATE AND FALSE IS RETURNED, SO THE GAME STATE IS
	 * LEFT UNCHANGED. THE READS BELOW MUST STAY IN THE SAME ORDER AND WIDTH AS THE WRITES IN
	 * SAVEGAME.
	 */
	private static boolean loadGame(int recordIndex) {
		if (recordStore.isEmpty(recordIndex)) {
			// ALWAYS SAVE ONE COPY
			saveGame(recordIndex);
			return false;
		}
		ByteArrayInputStream inArray = new ByteArrayInputStream(recordStore
				.read(recordIndex));
		gridOriginX = DataIO.readShort(inArray);
		gridOriginY = DataIO.readShort(inArray);
		gold = DataIO.readInt(inArray);
		Hud.flags[72] = 0;
		for (int i = 0; i < cells.length; i++) {
			byte id = DataIO.readByte(inArray);
			// NEGATIVE IDS ARE THE SHARED LOCKED, BLOCKED AND EMPTY CELLS AND CARRY NO SHORTS. ANY
			// OTHER ID READS THREE.
			switch (id) {
			case -1:
				cells[i] = Cell.lockedCell;
				break;
			case -2:
				cells[i] = Cell.blockedCell;
				break;
			case -3:
				cells[i] = Cell.emptyCell;
				break;
			default:
				// CELLS FORM A 5 BY 5 GRID IN ROW ORDER: INDEX 12 IS COLUMN 2, ROW 2.
				cells[i] = new Cell(id, 0, (byte) (i % 5), (byte) (i / 5),
						false);
				cells[i].charge = DataIO.readShort(inArray);
				cells[i].level = DataIO.readShort(inArray);
				cells[i].health = DataIO.readShort(inArray);
				// EVERY BUILT CELL OVERWRITES THIS FLAG, SO ONLY THE LAST BUILT CELL IN THE GRID
				// DECIDES IT.
				if (cells[i].type == 0 && cells[i].charge == 1500)
					Hud.flags[72] = 1;
				else
					Hud.flags[72] = 0;
				break;
			}
		}
		Cell.updateAll();
		Cell.recalculate();
		// UNITGROUPS[0] HAS TWO SLOTS AFTER CLEARLEVELS, SO A SAVED COUNT ABOVE 2 CANNOT BE
		// LOADED.
		unitCounts[0] = DataIO.readByte(inArray);
		for (int i = 0; i < unitCounts[0]; i++) {
			unitGroups[0][i] = new Actor((short) 0, (short) 0, (short) 0,
					(short) 0);
			unitGroups[0][i].state = 0;
			unitGroups[0][i].kind = (short) DataIO.readByte(inArray);
			unitGroups[0][i].variant = (short) DataIO.readByte(inArray);
			byte numPaths = DataIO.readByte(inArray);
			unitGroups[0][i].loaded = true;
			deathCount++;
			for (int j = 0; j < numPaths; j++) {
				byte id = DataIO.readByte(inArray);
				Move data = new Move(unitGroups[0][i], id);
				data.points = DataIO.readByte(inArray);
				// RAISE THE RANK UNTIL THE POINTS FIT ITS THRESHOLD
				while (data.rank < 2
						&& data.points > Tables.thresholds[data.rank + 1]) {
					data.promote();
				}
				unitGroups[0][i].addMove(data);
			}
		}
		Cell.buildCount = DataIO.readByte(inArray);
		Cell.upgradeCount = DataIO.readByte(inArray);
		score = DataIO.readShort(inArray);
		pendingIndex = 0;
		// MUST FOLLOW THE UNIT READS: IT PLACES EACH LOADED UNIT ON ITS SPAWN POINT AND CLEARS
		// MOVE COOLDOWNS.
		refreshBoard();
		return true;
	}

	public static Track collectTexts() {
		int length = Hud.scriptData.length;
		int pos = 0;
		Track text = Track.create("", 1);
		if (!alternateStyles) {
			// RECORDS START WITH BYTE 123 AND HAVE THEIR KIND AT POS + 2. THE TEXT ID IS BIG
			// ENDIAN, SO BYTES 0x01 0x2C GIVE 300. A MATCH ADVANCES 6 PLUS THE LOOP STEP.
			for (; pos + 1 < length; pos++) {
				if (Hud.scriptData[pos] == 123
						&& (Hud.scriptData[pos + 2] == 2
								|| Hud.scriptData[pos + 2] == 40 || Hud.scriptData[pos + 2] == 51)) {
					int textId = ((Hud.scriptData[pos + 3] & 0xff) << 8)
							+ (Hud.scriptData[pos + 4] & 0xff);
					try {
						text = (text = text.append(Decoder.getText(textId,
								textBuffer))).appendText("|***|");
					} catch (Exception e) {
					}
					pos += 6;
				}
			}
		}
		return text;
	}

	private static int[] collectStats() {
		int length = Hud.scriptData.length;
		int pos = 0;
		int[] totals = new int[12];
		int skipping = 0;
		if (!alternateStyles) {
			for (; pos + 1 < length; pos++) {
				// ENTRIES BETWEEN MARKERS 35 AND 37 ARE NOT COUNTED
				if (Hud.scriptData[pos] == 123 && Hud.scriptData[pos + 2] == 35) {
					skipping = 1;
				}
				if (Hud.scriptData[pos] == 123 && Hud.scriptData[pos + 2] == 37) {
					skipping = 0;
				}
				if (skipping == 0 && Hud.scriptData[pos] == 123) {
					switch (Hud.scriptData[pos + 2]) {
					case 13:
					case 20:
						if (Hud.scriptData[pos + 4] == 1) {
							byte slot = Hud.scriptData[pos + 10];
							byte earned = Hud.scriptData[pos + 12];
							byte total = Hud.scriptData[pos + 14];
							// SLOTS START AT 20: SLOT 20 FILLS TOTALS 0 AND 1. TWELVE ENTRIES
							// ALLOW SLOTS 20 TO 25.
							totals[2 * (slot - 20)] += earned;
							totals[2 * (slot - 20) + 1] += total;
						}
						pos += 16;
						break;
					default:
						break;
					}
				}
			}
		} else {
			for (int row = 0; row < levelRecords.length; row++) {
				int sum = 0;
				byte base = levelRecords[row][0];
				for (int col = 7; col < levelRecords[row].length; col++) {
					sum += levelRecords[row][col];
				}
				// EACH ROW GIVES BACK WHAT EXCEEDS ITS BASE: BASE 5 WITH COLUMNS 3 AND 4 GIVES
				// EXCESS 2, EARNED 1 AND 2, NEVER BELOW 0.
				int excess = sum - base;
				for (int col = 7; col < levelRecords[row].length; col++) {
					totals[2 * (col - 7)] += levelRecords[row][col] - excess > 0 ? levelRecords[row][col]
							- excess
							: 0;
					totals[2 * (col - 7) + 1] += levelRecords[row][col];
				}
			}
		}
		return totals;
	}

	private void prepareScreen(boolean loadSounds) {
		if (loadSounds) {
			Device.stopSound();
			Device.loadSound(53);
			Device.initSound();
			Device.playSound(53);
		}
		loadImages();
		if (bgImage == null) {
			bgImage = ImageLoader.loadImage(56);
		}
		if (overlayImage == null) {
			overlayImage = ImageLoader.loadImage(10);
		}
	}

	private static int getCurrentZone() {
		byte levelSum = 0;
		for (byte zone = 0; zone < 3; zone++) {
			// CUMULATIVE COUNTS: WITH COUNTS 4, 4, 4, LEVEL 5 IS ZONE 1. A LEVEL PAST ALL THREE
			// GIVES -1.
			if ((levelSum += Tables.levelCounts[zone]) > currentLevel) {
				return zone;
			}
		}
		return -1;
	}

	private static boolean isZoneStart() {
		new StringBuffer().append("current_level: ").append(currentLevel)
				.toString();
		if (alternateStyles) {
			return false;
		}
		byte levelSum = 0;
		// CHECKS BEFORE ADDING, SO WITH COUNTS 4, 4, 4 ONLY LEVELS 0, 4 AND 8 ARE ZONE STARTS.
		for (byte zone = 0; zone < 3; zone++) {
			if (levelSum == currentLevel) {
				return true;
			}
			levelSum += Tables.levelCounts[zone];
		}
		return false;
	}
}
