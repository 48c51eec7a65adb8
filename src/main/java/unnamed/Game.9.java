/*
 * Keeps a scrolling map's shared static state and its helpers. updateScroll compares the new
 * scroll position with the last one and fills rects with copy regions, so a fixed-size wrapping
 * buffer redraws only the strips that came into view. loadMatrixData reads the cell grid and then
 * calls markHotspotArea, which rebuilds PathFinder.costMap. In that map traceLine stamps segments
 * with 100 and later checks lines against them. Squads built by addUnit live in spriteSheets and
 * are counted in unitCounts, and buildStatusMenu turns their unit counts into '|'-separated text.
 */
package unnamed;
import java.io.IOException;

public final class Game
{
	private static byte screenState;
	private static byte gameMode;
	private static byte pendingFlag;
	/**
	 * Squad slots: indices 0 and 1 hold side 0, indices 2 to 4 the other side; addUnit fills them
	 * in order and findUnit searches them, so at least five entries are needed.
	 */
	public static Squad[] spriteSheets;
	public static byte lapCount;
	public static int frameCounter;
	private static int counter;

	private static int bitsB;
	static boolean paused;
	public static boolean visible;
	private final ShopMenu renderer = new GameShopMenu();
	private static Object bannerImage;
	private static EncodedText currentSound;
	private static byte frameCounter2;
	private static Squad activeMarker;
	/**
	 * Filled slot count per side, which is also the next free offset inside that side's range of
	 * spriteSheets.
	 */
	static byte[] unitCounts;
	private static boolean bossAlive;
	private static short bufferA, bufferC, bufferB, bufferD;
	private static short hurtTimer;
	private static EncodedText iconBuilder;
	private static int cycleCount;
	static byte defense;
	private static byte mapWidth;
	private static byte bonusType;
	public static int scrollX2;
	public static int scrollY2;
	private static boolean firstFrame;
	private static int camX;
	private static int camY;
	private int lastX;
	private int lastY;
	private static int bufferX;
	private static int bufferY;
	private static int bufferWidth;
	private static int bufferHeight;
	/**
	 * Number of rects entries queued so far; every updateScroll and resetBuffer restarts it at
	 * zero.
	 */
	private static int cursor;
	/**
	 * One update queues at most eight entries, two strips per axis each split again by the other
	 * axis' wrap, within these 16 rows.
	 */
	private static short[][] rects;
	private static int moduleCount;
	private static short[] attackTable;
	private static short[] defenseTable;
	private static short gridWidth;
	private static short gridHeight;
	private byte[][] cellTypes;
	private byte[][] cellFlags;
	private static int cellCount;
	public static short[][] frames;
	private static byte[] safePoints;
	private static int animTick;
	private int itemSlot;
	public static byte[] objectSizes;
	public static short[][] collisionMap;
	public static short[][] spawnMap;
	private static short cursorX;
	private static boolean bonusLoaded;

	static
	{
		screenState = 1;
		gameMode = 1;
		pendingFlag = 0;
		lapCount = 0;
		frameCounter = 1;
		counter = 0;

		bitsB = 0;
		paused = false;
		visible = true;
		currentSound = null;
		frameCounter2 = 0;
		activeMarker = null;
		unitCounts = new byte[2];
		bossAlive = false;
		hurtTimer = 0;
		cycleCount = 0;

		firstFrame = true;

		rects = new short[16][6];
		moduleCount = 0;
		cellCount = 0;
		animTick = 0;

		bonusLoaded = false;
	}

	/**
	 * Reads the new view position from scrollX2 and scrollY2. The first call, or a jump of a full
	 * buffer width or height, falls back to resetBuffer. Otherwise camX is moved by the shift and
	 * only the exposed strip is queued: with bufferWidth 100, camX 90 and a shift of +20, camX
	 * wraps to 10, world columns bufferX+100..109 go to buffer columns 90..99 and bufferX+110..119
	 * to columns 0..9.
	 */
	private void updateScroll()
	{
		int scrollX = scrollX2;
		int scrollY = scrollY2;
		int x = scrollX;
		Game game = this;
		if(firstFrame)
		{
			game.resetBuffer(x, scrollY);
			firstFrame = false;
			return;
		}
		cursor = 0;
		int dx;
		if((dx = x - game.lastX) <= -bufferWidth || dx >= bufferWidth)
		{
			game.resetBuffer(x, scrollY);
			return;
		}
		if(dx != 0)
		{
			int shiftX = dx;
			Object placeholder = null;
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
		game.lastX = x;
		int dy;
		// bufferX is already updated here, so vertical strips use the new x; a vertical jump drops
		// the horizontal strips, since resetBuffer sets cursor back to 0.
		if((dy = scrollY - game.lastY) <= -bufferHeight || dy >= bufferHeight)
		{
			game.resetBuffer(x, scrollY);
			return;
		}
		if(dy != 0)
		{
			int shiftY = dy;
			Object placeholder = null;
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
		bufferY = scrollY;
		game.lastY = scrollY;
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
		cursor = 0;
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
		// two buffer coordinates; all six are truncated to 16 bits, and cursor is not checked
		// against the 16 rows.
		rects[cursor][0] = (short)destX;
		rects[cursor][1] = (short)destY;
		rects[cursor][4] = (short)srcX;
		rects[cursor][5] = (short)srcY;
		rects[cursor][2] = (short)width;
		rects[cursor][3] = (short)height;
		cursor++;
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
				rowTiles[col - 2 << 1] = (short)((rowBytes[2 * ((header[col] & 0xf0) >> 4)] << 8) + rowBytes[2 * ((header[col] & 0xf0) >> 4) + 1]);
				rowTiles[(col - 2 << 1) + 1] = (short)((rowBytes[2 * (header[col] & 0xf)] << 8) + rowBytes[2 * (header[col] & 0xf) + 1]);
			}

			if(sheet == null)
				return rowTiles;
			sheet.bitmaps[row] = rowTiles;
		}

		return null;
	}

	/**
	 * Reads a one-byte count from resource 59, then one attack and one defense short per module.
	 * bonusLoaded is set only when every read succeeds; any exception is dropped and leaves it
	 * unchanged.
	 */
	private static void loadModules(int unused)
	{
		try
		{
			PackedResourceStream stream = new PackedResourceStream(59);
			moduleCount = PackedResourceStream.readUnsignedByte();
			new StringBuffer().append("number of modules :").append(moduleCount).toString();
			attackTable = new short[moduleCount];
			defenseTable = new short[moduleCount];
			for(int i = 0; i < moduleCount; i++)
			{
				attackTable[i] = stream.readShort();
				defenseTable[i] = stream.readShort();
			}

			stream.close();
			bonusLoaded = true;
		}
		catch(Exception ex)
		{
			return;
		}
	}

	/**
	 * Resets bonusType rows by mapWidth columns of the cost map to 1, then stamps each segment,
	 * four shorts plus an ignored byte, with 100. Needs mapWidth and bonusType set first; an
	 * exception stops it part way.
	 */
	private static void markHotspotArea(int streamId)
	{
		try
		{
			byte[][] costMap = PathFinder.costMap;
			for(int row = 0; row < bonusType; row++)
			{
				for(int col = 0; col < mapWidth; col++)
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
		frameCounter = 1;
		counter = 0;

		bitsB = 0;
		try
		{
			PackedResourceStream stream;
			byte widthCells = (stream = new PackedResourceStream(matrixStream)).readByte();
			byte heightCells = stream.readByte();
			gridWidth = (short)(widthCells << 4);
			gridHeight = (short)(heightCells << 4);
			cellTypes = new byte[heightCells][widthCells];
			cellFlags = new byte[heightCells][widthCells];

			for(int row = 0; row < heightCells; row++)
				stream.read(cellTypes[row]);

			for(int row = 0; row < heightCells; row++)
				stream.read(cellFlags[row]);

			// Cost cells are 10 units, rounded up to a power of two: 20 grid cells give gridWidth
			// 320, then 32; 25 give 400, then 40, then 64.
			mapWidth = (byte)nextPowerOfTwo(gridWidth / 10);
			bonusType = (byte)nextPowerOfTwo(gridHeight / 10);
			new StringBuffer().append("matrixWidth: ").append(mapWidth).toString();
			new StringBuffer().append("matrixHeight: ").append(bonusType).toString();
			markHotspotArea(hotspotStream);

			PackedResourceStream objects;
			frames = new short[cellCount = (objects = new PackedResourceStream(objectStream)).readShort()][2];
			new StringBuffer().append("noOfHotspots ").append(cellCount).toString();
			for(int i = 0; i < cellCount; i++)
			{
				frames[i][0] = objects.readShort();
				frames[i][1] = objects.readShort();
				new StringBuffer().append("x  ").append(frames[i][0]).append(" y: ").append(frames[i][1]).toString();
			}

			// Skips a counted block of 13-byte records, then a short that is read and ignored,
			// then cursorX records of 6 bytes.
			objects.skip(objects.readShort() * 13);
			cursorX = objects.readShort();
			objects.readShort();
			new StringBuffer().append("NoOfObjects: ").append(cursorX).toString();
			objects.skip(cursorX * 6);
			// Each item is a size byte followed by that many collisionMap shorts and then as many
			// spawnMap shorts.
			itemSlot = objects.read();
			objectSizes = new byte[itemSlot];
			collisionMap = new short[itemSlot][];
			spawnMap = new short[itemSlot][];
			for(int i = 0; i < itemSlot; i++)
			{
				objectSizes[i] = objects.readByte();
				collisionMap[i] = new short[objectSizes[i]];
				for(int j = 0; j < objectSizes[i]; j++)
					collisionMap[i][j] = objects.readShort();

				spawnMap[i] = new short[objectSizes[i]];
				for(int j = 0; j < objectSizes[i]; j++)
					spawnMap[i][j] = objects.readShort();

			}

			objects.close();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		animTick = 0;
		safePoints = new byte[7];
	}

	private static void addSafePoint(int value)
	{
		if(animTick == 7)
		{
			return;
		} else
		{
			safePoints[animTick] = (byte)value;
			animTick++;
			return;
		}
	}

	/**
	 * Returns -1 when nothing is stored, otherwise the entry at a random index taken modulo the
	 * stored count.
	 */
	public static int pickSafePoint()
	{
		if(animTick == 0)
			return -1;
		int abs = Math.abs(ScriptVm.random.nextInt());
		int unusedIndex = 0;
		int index = abs % animTick;
		new StringBuffer().append("id ").append(index).toString();
		new StringBuffer().append("safePointsId[tmp] ").append(safePoints[index]).toString();
		new StringBuffer().append("no ").append(animTick).toString();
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
		// outside mapWidth * 10 by bonusType * 10 are skipped, not clipped.
		if(x1 == x2 && x1 > 0 && x1 < mapWidth * 10)
		{
			if(y1 > y2)
			{
				int swap = y1;
				y1 = y2;
				y2 = swap;
			}
			for(int y = y1; y <= y2; y++)
				if(y >= 0 && y < bonusType * 10)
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
		if(y1 == y2 && y1 > 0 && y1 < bonusType * 10)
		{
			if(x1 > x2)
			{
				int swap = x1;
				x1 = x2;
				x2 = swap;
			}
			for(int x = x1; x <= x2; x++)
				if(x >= 0 && x < mapWidth * 10)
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
				if(x1 >= 0 && x1 < mapWidth * 10 && y >= 0 && y < bonusType * 10)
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
					if(x1 >= 0 && x1 < mapWidth * 10 && y >= 0 && y < bonusType * 10)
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
				if(x >= 0 && x < mapWidth * 10 && row >= 0 && row < bonusType * 10)
					if(write)
					{
						grid[row / 10][x / 10] = value;
					} else
					if(grid[row / 10][x / 10] == 100)
						return true;
				if((err += dx2) > 0)
				{
					if((x += step) >= 0 && x < mapWidth * 10 && row >= 0 && row < bonusType * 10)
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
	 * Type indexes unitCounts, so it must be 0 or 1; the match is on the squad's cost field.
	 */
	private static Squad findUnit(short type, short id)
	{
		int end = type == 0 ? unitCounts[type] : 2 + unitCounts[type];
		for(int i = type != 0 ? 2 : 0; i < end; i++)
			if(spriteSheets[i].cost == id)
				return spriteSheets[i];

		return null;
	}

	/**
	 * Centers the glyph width in 128: a width of 48 gives bufferB 40. An odd random pick puts
	 * bufferA 128 left or right of that, with bufferC in 0..79. Otherwise bufferA is random in
	 * 0..127 and bufferC is in -80..0.
	 */
	private static void resetSpawn(int seed)
	{
		iconBuilder = Bootstrap.getGlyph(seed, null);
		Bootstrap.setData(bannerImage);
		short half;
		bufferB = half = (short)(128 - Bootstrap.measureWidth(iconBuilder) >> 1);
		bufferD = 64;
		int sel;
		if((sel = ScriptVm.random.nextInt() % 2) != 0)
		{
			bufferA = (short)(half + (sel << 7));
			bufferC = (short)Math.abs(ScriptVm.random.nextInt() % 80);
		} else
		{
			bufferA = (short)Math.abs(ScriptVm.random.nextInt() % 128);
			bufferC = (short)-Math.abs(ScriptVm.random.nextInt() % 160 >> 1);
		}
		bossAlive = true;
		hurtTimer = 1000;
		cycleCount = 0;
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
		if((squad = findUnit(side = unitData[0], unitData[1])) == null)
		{
			squad = new Squad((byte)side, (byte)unitData[1], (byte)unitData[2], unitData[6]);
			if(side == 0)
			{
				if(unitCounts[0] == 2)
					return;
				lapCount++;
			} else
			if(unitCounts[1] == 3)
				return;
			int base = side == 0 ? 0 : 2;
			spriteSheets[base + unitCounts[side]++] = squad;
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
		// Squads of team 0 lower defense by the full count, added plus replacing units.
		if(squad.team == 0)
			defense = (byte)((defense -= direct) - overflow);
	}

	/**
	 * Without alternate, puts glyph 100 when register 17 is zero and glyph 112 when load exceeds
	 * capacity; with it, glyph 90. Glyph 91 always follows, then glyph 83 or 84 and the unit count
	 * for each filled side-0 slot.
	 */
	private static void buildStatusMenu(boolean alternate)
	{
		currentSound = EncodedText.fromString("", 1);
		if(!alternate)
		{
			if(ScriptVm.registers[17] == 0)
				currentSound = currentSound.concat(Bootstrap.getGlyph(100, null));
			if(Building.capacity < Building.load)
			{
				currentSound = (currentSound = currentSound.append("|")).concat(Bootstrap.getGlyph(112, null));
			}
		} else
		{
			currentSound = currentSound.concat(Bootstrap.getGlyph(90, null));
		}
		currentSound = (currentSound = (currentSound = currentSound.append("|")).concat(Bootstrap.getGlyph(91, null))).append("|");
		for(int i = 0; i < 2; i++)
			if(spriteSheets[i] != null && spriteSheets[i].count > 0)
				currentSound = (currentSound = currentSound.concat(Bootstrap.getGlyph(i + 83, null)))
						.append(new StringBuffer().append(" ").append(spriteSheets[i].count).append("|").toString());

	}
}
