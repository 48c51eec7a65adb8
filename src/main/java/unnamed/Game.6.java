/*
 * Runs the per-frame game update and the 4×4 building grid that the player edits with a cursor.
 * updateFrame is the frame step: it advances squads, grid cells, the boss, effect slots and the
 * missile pool, moves the camera and checks script conditions. It does the fullest work in states
 * 2 and 6 and a lighter pass in state 1. loadCommands opens a command list for the cell under the
 * cursor, and canBuild, getCost, buildSelected and selectUnit check and apply the chosen entry.
 * findNearestCell and findSnapPosition give units a reachable spot beside a building, packed into
 * one int. Nearly all state is static and shared across these methods.
 */
package unnamed;

public final class Game
{
	private static byte mode = 1;
	private static byte subMode = 1;
	private static byte menuState = 0;
	private static byte previousMenuState = 0;
	static byte gameState = 1;
	public static Squad[] squads;
	public static byte activeCar = 0;
	public static byte numSquads = 0;
	public static int flag = 1;
	public static int builtUnits = 1;
	private static int waypointFilters = 0;
	private static int tryRepair = 0;
	private static CircularList spriteList;
	private static Element[] elements;
	private boolean panMode = false;
	static boolean paused = false;
	private static Overlay overlay;
	private static boolean menuMusic;
	public static boolean visible = true;
	private static boolean running = true;
	private int keyBuffer;
	private long frameTime;
	/**
	 * Its length is the number of rows in blockSizes, which is assigned inside the same
	 * expression, so it has four entries.
	 */
	private static byte[] blockTypes = new byte[(blockSizes = new int[][] 
			{ { 0x4000, 0x100, 0x4000, 0x10000 }, { 0x400, 0x100, 0x400, 0x10000 }, { 0x10000, 0x400, 0x10000, 0x100 }, { 0x100, 0x400, 0x100, 0x4000 } }).length];
	private static byte[] data;
	private static byte[] buffer;
	private MediaCanvas canvas;
	private static byte animIndex = 0;
	private byte prevPlacementType = -1;
	private long elapsedTime;
	static byte inputDelay = 0;
	private static short update = 0;
	private byte pendingUnitType = 0;
	private static byte unitID;
	public static int coins = 10000;
	private static byte[] commands;
	private static byte commandIndex = 0;
	public static Building[] cells;
	public static short cursorCol = 0;
	public static short cursorRow = 0;
	public static short originX;
	public static short originY;
	private boolean bossActive = false;
	private short bossTimer = 0;
	private short bossTimer2 = 0;
	private short bossX = 0;
	private short bossY = 0;
	static byte[] unitCounts = new byte[2];
	private static boolean bossAlive = false;
	private static byte killCount;
	private static byte gameID;
	private static short bossHealth;
	private static long bestTime;
	private static byte[] effectActive = new byte[10];
	private static short[] effectFrame = new short[10];
	private static int mapWidth;
	private static int mapHeight;
	private static int viewWidth;
	private static int viewHeight;
	public static int scrollX2;
	public static int scrollY2;
	private static int dragX = 0;
	private static int dragY = 0;
	/**
	 * scrollX/scrollY is the focus point in map pixels, while scrollX2/scrollY2 is the view's
	 * top-left corner that follows it.
	 */
	private static int scrollX = 0;
	private static int scrollY = 0;
	/**
	 * Set by moveCursor to the focus point's offset from the view centre. While either is
	 * non-zero, updateFrame stops pulling the view toward the focus point.
	 */
	private static int adjustX = 0;
	private static int adjustY = 0;
	private byte[] toolTypes = { 1, 2, 3, 4, 5, 6 };
	private static byte[] toolDrops = { 11, 12, 13 };
	/**
	 * Each entry is the bit mask that must be fully present in flag before canBuild allows that
	 * command index.
	 */
	private static int[] toolKeyMap = { 0, 1, 2, 4, 4, 16, 32, 4, 20, 32, 32, 0, 0, 0 };
	/**
	 * Indexed by command or building type. Zero entries make getCost derive the price from the
	 * cell under the cursor.
	 */
	private static int[] costTable = { 1000, 300, 400, 500, 500, 600, 1000, 100, 300, 250, 2000, 0, 0, 0, 2500, 2500, 2500 };

	private void updateFrame(long now)
	{
	        // One time step, taken from elapsedTime, is shared by every subsystem updated this
	        // frame.
	        int delta = (int)(now - this.elapsedTime);
	        switch (gameState)
	        {
	        case 1:
	        {
	          int elapsed = (int)(now - this.elapsedTime);
	          for (int s = 0; s < 2; s++) {
	            if ((squads[s] != null) && (squads[s].active)) {
	              squads[s].update(now, elapsed, true);
	            }
	          }
	          if (bossAlive) {
	            updateBoss(elapsed);
	          }
	          updateCells(now, elapsed);
	          updateView(4);
	          refreshScreen();
	          if (ScriptVm.hasEvent()) {
	            this.runScript();
	          }
	          break;
	        }
	        case 2:
	        case 6:
	        {
	          if (menuMusic && SoundPlayer.getCurrentId() != 61) {
	            SoundPlayer.setVolume(0);
	            SoundPlayer.play(61);
	          }

	          // held direction keys accelerate the scroll, released keys let it decay
	          int keys;
	          // Pressing toward a direction first halves any speed in the opposite direction, then
	          // steps one unit, capped at ±20. For example, dragX 6 with the 0x804 mask held
	          // becomes 3, then 2, and after enough frames reaches -20. Once released, -20 decays
	          // to -10, -5, -2, -1 and then 0, because Java division truncates toward zero.
	          if (((keys = this.keyBuffer) & 0x804) != 0) {
	            if (dragX > 0) {
	              dragX /= 2;
	            }
	            if (--dragX < -20) {
	              dragX = -20;
	            }
	          }
	          else if ((keys & 0x2008) != 0) {
	            if (dragX < 0) {
	              dragX /= 2;
	            }
	            if (++dragX > 20) {
	              dragX = 20;
	            }
	          }
	          else {
	            dragX /= 2;
	          }

	          if ((keys & 0x201) != 0) {
	            if (dragY > 0) {
	              dragY /= 2;
	            }
	            if (--dragY < -20) {
	              dragY = -20;
	            }
	          }
	          else if ((keys & 0x8002) != 0) {
	            if (dragY < 0) {
	              dragY /= 2;
	            }
	            if (++dragY > 20) {
	              dragY = 20;
	            }
	          }
	          else {
	            dragY /= 2;
	          }

	          // The focus point is clamped to stay 12 pixels inside the map, but only on the axis
	          // that is moving.
	          if (dragX > 0) {
	            if ((scrollX += dragX) > mapWidth - 12)
	              scrollX = mapWidth - 12;
	          }
	          else if (dragX < 0 && (scrollX += dragX) < 12) {
	            scrollX = 12;
	          }

	          if (dragY > 0) {
	            if ((scrollY += dragY) > mapHeight - 12)
	              scrollY = mapHeight - 12;
	          }
	          else if (dragY < 0 && (scrollY += dragY) < 12) {
	            scrollY = 12;
	          }

	          // The view is moved only as far as needed to keep the focus point at least 12 pixels
	          // from each view edge.
	          if ((adjustX == 0) && (adjustY == 0))
	          {
	            if (scrollX2 > scrollX - 12) {
	              scrollX2 = scrollX - 12;
	            }
	            if (scrollX2 < scrollX + 12 - viewWidth) {
	              scrollX2 = scrollX + 12 - viewWidth;
	            }
	            if (scrollY2 > scrollY - 12) {
	              scrollY2 = scrollY - 12;
	            }
	            if (scrollY2 < scrollY + 12 - viewHeight)
	              scrollY2 = scrollY + 12 - viewHeight;
	          }

	          if ((this.panMode) && ((this.keyBuffer & 0x1FF0F) != 0)) {
	            setViewTarget(scrollX, scrollY, true);
	          }

	          // Player squads sit in slots 0 and 1, and the opposing side's squads start at slot
	          // 2, counted by unitCounts[1].
	          for (int s = 0; s < unitCounts[0]; s++) {
	            squads[s].update(now, delta, true);
	          }

	          for (int s = 0; s < unitCounts[1]; s++) {
	            squads[(s + 2)].update(now, delta, true);
	          }

	          updateCells(now, delta);

	          if (this.bossActive)
	          {
	            int step = delta;
	            // bossTimer2 starts at 0, so the first frame at once sets off six blasts around
	            // the boss position, then repeats them every 660 ms.
	            if (this.bossTimer2 <= 0)
	            {
	              spawnExplosion(this.bossX, this.bossY, 255);
	              spawnExplosion(this.bossX, (short)(this.bossY - 32), 255);
	              spawnExplosion((short)(this.bossX - 32), (short)(this.bossY - 10), 255);
	              spawnExplosion((short)(this.bossX + 32), (short)(this.bossY - 10), 255);
	              spawnExplosion((short)(this.bossX - 21), (short)(this.bossY + 21), 255);
	              spawnExplosion((short)(this.bossX + 21), (short)(this.bossY + 21), 255);

	              this.bossTimer2 = 660;
	            }
	            this.bossTimer2 -= step;
	            this.bossTimer -= step;

	            // While bossTimer stays positive, every opposing member within distance 100 of the
	            // boss receives a third of this frame's step. When the timer runs out, the boss
	            // phase ends.
	            if (this.bossTimer > 0) {
	              for (int s = 0; s < unitCounts[1]; s++) {
	                for (int member = 0; member < squads[(s + 2)].memberCount; member++) {
	                  if (distance(this.bossX - ((Item) squads[(s + 2)].members[member]).left, this.bossY - ((Item) squads[(s + 2)].members[member]).top) < 100) {
	                    squads[(s + 2)].members[member].qryStatusEffect(step / 3);
	                  }
	                }
	              }
	            }
	            else {
	              this.bossActive = false;
	            }
	          }

	          long deltaLong = delta;
	          // Each slot counts frames 1 to 10, one step per 66 ms, and returns to 0 after frame
	          // 10. Only one step is taken per update, so with delta 150 the counter goes from 0
	          // to 150 and then to 84, advancing once.
	          for (int effect = 0; effect < 10; effect++) {
	            if (effectActive[effect] != 0) {
	              effectFrame[effect] = (short)(int)(effectFrame[effect] + deltaLong);
	              if (effectFrame[effect] >= 66) {
	                effectFrame[effect] -= 66;
	                effectActive[effect]++;

	                if (effectActive[effect] > 10) {
	                  effectActive[effect] = 0;
	                }
	              }
	            }
	          }

	          if (bossAlive) {
	            updateBoss(delta);
	          }

	          for (int slot = 0; slot < 10; slot++)
	          {
	            Missile missile;
	            if ((missile = Missile.pool[slot]).activeFlag != 0)
	            {
	              if ((missile.target != null) && ((Item) missile.target).activeFlag) {
	                missile.activeFlag = 0;
	                missile.target = null;
	              }
	              else {
	                // State 1 is flight, state 2 is impact and state 3 is done. Any other value
	                // skips the slot through continue.
	                switch (missile.activeFlag) {
	                case 1:
	                {
	                  int flightTime;
	                  // Flight ends once travel time multiplied by xv per second reaches
	                  // remainder. At that point the missile switches to impact with a fresh start
	                  // time, and continue skips the clearing code below.
	                  if ((flightTime = (int)(now - missile.startTime)) * missile.xv / 1000 >= missile.remainder) {
	                    missile.activeFlag = 2;
	                    missile.frame = 0;
	                    missile.startTime = now;
	                    continue;
	                  }

	                  // Position is linear in time: the starting point plus the per-second step
	                  // scaled by the elapsed milliseconds.
	                  missile.xSpeed = (short)(missile.initialX + missile.xStep * flightTime / 1000);
	                  missile.ySpeed = (short)(missile.initialY + missile.yStep * flightTime / 1000);

	                  // explosive shots keep a short trail of past positions
	                  if ((missile.type == 2) || (missile.type == 3))
	                  {
	                    // When the trail is full, every entry shifts down one place so the oldest
	                    // position is dropped before the newest is appended.
	                    if (missile.xCount >= missile.xStack.length) {
	                      for (int t = 0; t < missile.xCount - 1; t++) {
	                        missile.xStack[t] = missile.xStack[(t + 1)];
	                        missile.yStack[t] = missile.yStack[(t + 1)];
	                      }
	                      missile.xCount--;
	                    }
	                    missile.xStack[missile.xCount] = missile.xSpeed;
	                    missile.yStack[missile.xCount] = missile.ySpeed;
	                    missile.xCount++;
	                  }

	                  missile.frame++;
	                  continue;
	                }
	                case 2:
	                  switch (missile.type)
	                  {
	                  // Impact effects run only when frame is 0, which the flight-to-impact switch
	                  // sets. Type 1 deals direct damage, while types 2 and 3 explode with radius
	                  // 16 or 32.
	                  case 1:
	                    if (missile.frame == 0) {
	                      missile.target.setCollision(missile.damage);
	                    }
	                    break;
	                  case 2:
	                    if (missile.frame == 0) {
	                      missile.explode(16, missile.endX, missile.endY);
	                    }
	                    missile.activeFlag = 3;
	                    break;
	                  case 3:
	                    if (missile.frame == 0) {
	                      missile.explode(32, missile.endX, missile.endY);
	                    }
	                    missile.activeFlag = 3;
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
	                if (missile.type == 1) {
	                  missile.activeFlag = 0;
	                  missile.target = null;
	                }
	                else {
	                  missile.frame = (byte)(int)((now - missile.startTime) / 200L);
	                  missile.activeFlag = 0;
	                  missile.target = null;
	                }
	              }
	            }
	          }

	          if (!this.panMode) {
	            updateView(16);
	          }
	          else {
	            updateView(4);
	          }
	          refreshScreen();

	          Unit.globalAlarm = false;

	          // The short-circuit order means update accumulates time only while both conditions
	          // hold. Each 2000 ms that passes removes one inputDelay step and refreshes the
	          // buildings.
	          if (inputDelay > 0 && ScriptVm.vars[5] > 0 && (update += delta) >= 2000) {
	            update -= 2000;
	            inputDelay--;
	            Building.refreshAll();
	          }

	          // Because && binds tighter than ||, vars[29] is set when vars[3] is non-zero and
	          // either vars[4] is 0, or there are no squads and either load exceeds capacity or
	          // vars[7] and vars[13] are both 0.
	          if (ScriptVm.vars[3] != 0 && (ScriptVm.vars[4] == 0 || numSquads == 0
	              && (Building.load > Building.capacity || ScriptVm.vars[7] == 0 && ScriptVm.vars[13] == 0))) {
	            ScriptVm.vars[29] = 1;
	          }

	          if (ScriptVm.hasEvent()) {
	            this.runScript();
	          }

	          // bestTime gathers the total time spent in these play states.
	          bestTime += (long) delta;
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
	   * Commands are allowed at once if their tryRepair bit is set, if they match gameID, or if
	   * they are command 1. Otherwise all toolKeyMap bits must be present in flag; command 8, for
	   * example, needs both 4 and 16 (mask 20). A set waypointFilters bit blocks the command.
	   * Finally, command 11 needs a cell whose type is not 0, and command 12 needs a damaged cell.
	   */
	  private static boolean canBuild(int commandIndex)
	  {
	    if (((tryRepair & 1 << commandIndex) != 0) || (commandIndex == gameID) || (commandIndex == 1)) {
	      return true;
	    }
	    
	    if ((flag & toolKeyMap[commandIndex]) != toolKeyMap[commandIndex]) {
	      return false;
	    }
	    
	    if ((waypointFilters & 1 << commandIndex) != 0) {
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
	  * commands priced from the cell. previousMenuState, saved by loadCommands, brings back the
	  * menu that was open before.
	  */
	 private static void buildSelected()
	  {
	    short row = cursorRow;
	    short col = cursorCol;
	    cells[((row << 2) + col)] = new Building(commands[commandIndex], (byte)0, (byte)col, (byte)row, true);
	    Building.refreshAll();

	    menuState = previousMenuState;

	    coins -= getCost(commands[commandIndex]);
	    gameID = -1;

	    bossHealth = -1;
	    SoundPlayer.setVolume(1);
	    SoundPlayer.play(62);
	  }

	/**
	 * If the active squad is not full, pendingUnitType becomes the first slot whose key is false.
	 * A squad of 5 keeps slot 0. The view then centres on that slot's offset from the squad
	 * centre. gameID and bossHealth are reset even when no squad is present.
	 */
	private void selectUnit()
	{
	    unitID = commands[commandIndex];

	    new StringBuffer().append("unitID: ").append(unitID).toString();
	    if (squads[activeCar] != null)
	    {
	      menuState = 2;
	      pendingUnitType = 0;

	      if (squads[activeCar].memberCount != 5) {
	        while (squads[activeCar].key[pendingUnitType]) {
	          pendingUnitType++;
	        }
	      }
	      setViewTarget(squads[activeCar].centerX + Squad.offsets[pendingUnitType][0], squads[activeCar].centerY + Squad.offsets[pendingUnitType][1], true);
	      
	      builtUnits |= 1 << commands[commandIndex];
	    }

	    gameID = -1;
	    bossHealth = -1;
	}

	/**
	 * Empty cells (type -1) get the toolTypes list. Cells in state 3 open no menu and leave
	 * commands unchanged. Other types get fixed lists, and any type not listed gets toolDrops. The
	 * current menu state is saved so that buildSelected can return to it.
	 */
	private void loadCommands()
	{
    int cell = (cursorRow << 2) + cursorCol;
	  byte[] options = null;

    if (cells[cell].type == -1)
    {
      options = this.toolTypes;
      previousMenuState = menuState;
      menuState = 1;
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
        options = toolDrops;
      }

      previousMenuState = menuState;
      menuState = 1;
    }

    commands = options;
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
	        queueHorizontalCopy(cursorCol, cursorRow, Building.placeholderB);
	      }
	      break;
	    case 2:
	      target = (row << 2) + col + 1;
	      if ((col < 3) && (cells[target].type != -3) && (cells[target].type != -2))
	      {
	        markCleared(cursorCol, cursorRow);
	        col++;
	        cursorCol = ((short)(cursorCol + 1));
	        queueHorizontalCopy(cursorCol, cursorRow, Building.placeholderB);
	      }
	      break;
	    case 0:
	      target = (row - 1 << 2) + col;
	      if ((row > 0) && (cells[target].type != -3) && (cells[target].type != -2))
	      {
	        markCleared(cursorCol, cursorRow);
	        row--;
	        cursorRow = ((short)(cursorRow - 1));
	        queueHorizontalCopy(cursorCol, cursorRow, Building.placeholderB);
	      }
	      break;
	    case 1:
	      target = (row + 1 << 2) + col;
	      if ((row < 3) && (cells[target].type != -3) && (cells[target].type != -2))
	      {
	        markCleared(cursorCol, cursorRow);
	        row++;
	        cursorRow = ((short)(cursorRow + 1));
	        queueHorizontalCopy(cursorCol, cursorRow, Building.placeholderB);
	      } 
	    
	      break;
	    default:
	      break;

	    }

	    // The focus point is set to the cell centre even when the cursor did not move. Cells are
	    // 20 pixels wide, so column 2 gives originX + 50.
	    scrollX = (originX + 10 + col * 20);
	    scrollY = (originY + row * 20 + 10);
	 
	    adjustX = (scrollX - (scrollX2 + (viewWidth >> 1)));
	    adjustY = (scrollY - (scrollY2 + (viewHeight >> 1)));
	    clampView();
	}

  /**
   * Only cells with a type of 0 or more are updated. A cell whose health falls to 0 or below is
   * destroyed, counted in killCount, replaced by placeholderC, and then all buildings are
   * refreshed.
   */
  private static void updateCells(long now, int delta)
  {
    for (int idx = 0; idx < cells.length; idx++) {
      if (cells[idx].type >= 0) {
        cells[idx].update(now, delta);

        if (cells[idx].health <= 0) {
          cells[idx].destroy(idx);
          killCount = (byte)(killCount + 1);
          if (visible) SoundPlayer.vibrate(700);
          cells[idx] = Building.placeholderC;
          Building.refreshAll();
        }
      }
    }

  }

  // returns the free neighbour of the building closest to (x, y), packed as (x << 16) + y
  private static int findSnapPosition(Building building, int x, int y)
  {
    if (building != null) {
      int left = building.left;
      int top = building.top;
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
        if ((dist = distance(candX - x, candY - y)) < bestDist) {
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
          if ((dist = (x - ((Item) cells[idx]).left) * (x - ((Item) cells[idx]).left) + (y - ((Item) cells[idx]).top) * (y - ((Item) cells[idx]).top)) < bestDist) {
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
      if (unit.frame == 21) {
        unit.target = nearestOfType;
      }
      return findSnapPosition(nearestOfType, x, y);
    }

    if (anyType) {
      if (unit.frame == 21) {
        unit.target = nearest;
      }
      return findSnapPosition(nearest, x, y);
    }
    return -1;
  }
}
