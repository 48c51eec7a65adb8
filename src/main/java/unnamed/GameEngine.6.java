/*
 * Runs the per-frame game update and the player's build and purchase actions on a grid of cells.
 * updateGame advances units, tiles, the camera, timed attacks, effects and achievement flags
 * according to screenState, then compacts and depth-sorts a draw list. Selecting a cell goes
 * through updateSelection, which loads that cell's action list, and then applyAction, which checks
 * canUse and getPrice against gold before it places a tile, buys a strike, repairs, researches or
 * adds a unit. Almost all state is static and shared by every method; only cooldown and
 * defaultActions belong to an instance. Two area attacks run over many frames: stepAttack and
 * tickSpecial.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameEngine {
   private static int currentMode = 0;
   private static int lastAction = 0;
   static int screenState = 1;
   static Random random = new Random(System.currentTimeMillis());
   private static Image backgroundImage;
   private static Image titleImage;
   private static Image bannerImage;
   private static SpriteSheet cursorSprite;
   private static SpriteSheet backdropSprite;
   /**
    * Three unit groups, each filled from index 0 up to the count in groupCounts at the same index.
    * Group 0 receives research upgrades and group 1 takes damage from both area attacks.
    */
   public static Actor[][] unitGroups = new Actor[3][];
   public static int selectedUnit = 0;
   public static int entityCount = 0;
   public static int gameSpeed = 1;
   public static int levelNumber = 1;
   public static int counter = 0;
   public static int coinCount = 0;
   public static Label defaultText = Label.fromString("", 1);
   private static SpriteSheet activeDialog;
   public static SpriteSheet activeUnit;
   static boolean paused = false;
   private static boolean targeting = false;
   static boolean endlessRun = false;
   private static SaveStore store;
   public static boolean soundEnabled = true;
   private static boolean playStarted = false;
   private static int keyFlags;
   private static Level introScript;
   private static Level bonusScreen;
   private static int returnX;
   private static int returnY;
   private static int cursorX;
   private static int cursorY;
   private static int posX;
   private static int posY;
   private static int moveDir = 0;
   static int currentLevel = 0;
   private static byte[] checksums;
   private static long lastFrameTime;
   static int powerDrain = 0;
   private static int hitCount = 0;
   private int cooldown = 0;
   public static int bonus = 0;
   private static byte difficultyLevel;
   public static int gold = 10000;
   /**
    * The action ids shown for the selected cell, with actionIndex picking one. updateSelection
    * replaces the whole array with the cell's own list or with defaultActions.
    */
   public static byte[] actionList = new byte[]{1, 2, 3, 4};
   public static int actionIndex = 0;
   /**
    * Row-major grid five cells wide; the selected cell is always found at cellRow * 5 + cellCol.
    */
   public static Tile[] cells;
   public static int cellCol = 0;
   public static int cellRow = 0;
   private static boolean attacking = false;
   /**
    * -1 while no strike run is in progress; otherwise it counts the strikes made so far, and the
    * run stops its strikes once it reaches 18.
    */
   private static byte attackStep = -1;
   private static short attackTimer = 0;
   private static short attackTimerB = 0;
   private static short attackMode = 0;
   private static short attackCenterX = 0;
   private static short attackCenterY = 0;
   private static int animStep = 0;
   /**
    * Number of used entries in each unitGroups row; the update and damage loops use it as their
    * upper bound.
    */
   static int[] groupCounts = new int[3];
   static boolean dirty = false;
   static int bonusCount2;
   static Label statusText;
   private static int effectCount = 0;
   static Actor activeSpawner;
   static short highlightAction;
   static short actionErrorMsgId;
   private static long elapsedMillis;
   public static boolean bossDefeated = false;
   public static long bonusElapsed;
   public static long bestTimeMs;
   /**
    * Draw list kept ordered by depth; null entries are removed when resetRequested is set, and
    * entries flagged needsSort are moved to their place.
    */
   private static Decoration[] actorList;
   private static int spriteCount = 0;
   private static boolean resetRequested = false;
   /**
    * Used as the action list whenever the selected cell is empty (type -1).
    */
   private byte[] defaultActions = new byte[]{1, 2, 3, 4, 5, 6, 8, 7, 9};
   /**
    * Requirement bitmask per item id: canUse needs every set bit to also be set in gameSpeed. For
    * example, item 11 costs 68 = 64 | 4, so bits 2 and 6 are both needed.
    */
   private static short[] itemCosts = new short[]{0, 1, 2, 4, 1, 18, 18, 64, 64, 128, 4, 68, 260, 32, 48, 96, 288, 128, 384, 0, 0, 256, 0, 0, 0, 0, 0, 512, 0, 0};
   /**
    * Price per item id, also indexed by cell type; a zero entry makes getPrice work the price out
    * from the selected cell.
    */
   private static short[] itemPrices = new short[]{1000, 300, 400, 500, 500, 600, 600, 700, 1000, 1000, 100, 200, 300, 250, 500, 1000, 1250, 750, 1200, 0, 0, 0, 0, 2500, 2500, 2500, 0, 0, 0, 0};
   /**
    * Ten animation slots: a nonzero stage means the slot is running; it advances once every 66 ms
    * and is cleared after passing stage 10.
    */
   private static byte[] activeFlags = new byte[10];
   private static short[] particleX = new short[10];
   private static short[] particleY = new short[10];
   private static short[] particleTime = new short[10];

   /**
    * Moves a strike marker from posX/posY toward cursorX/cursorY by about six units per call and
    * strikes around the target on arrival. Nothing moves while cooldown is still counting down.
    */
   private void stepAttack(int elapsed) {
      if (this.cooldown > 0) {
         this.cooldown -= elapsed;
         return;
      }

      if (attackStep >= 0 && attackMode == 17) {
         activeDialog.setAnimation(0, 1);
      }

      int dx = posX - cursorX;
      int dy = posY - cursorY;
      int distance;
      // The snap stops the marker from stepping past the target: from under 5 away, a 6-unit step
      // would overshoot. Example: with dx 30, dy 40 and a distance of 50, the step is 30*6/50 = 3
      // and 40*6/50 = 4.
      if ((distance = Metric.distance(dx, dy)) < 5) {
         posX = cursorX;
         posY = cursorY;
      } else {
         posX -= dx * 6 / distance;
         posY -= dy * 6 / distance;
      }

      // dx and dy point from the target to the marker, so they are negated to face the direction
      // of travel.
      moveDir = Metric.direction(-dx, -dy, (byte)0);
      if (posX == cursorX && posY == cursorY) {
         // Reaching the return point returnX/returnY ends the whole attack.
         if (posX == returnX && posY == returnY) {
            attacking = false;
            attackStep = -1;
            return;
         }

         // attackStep starts at -1, so this branch runs for steps 0 through 17, giving 18 strikes
         // in all.
         if (++attackStep < 18) {
            // random impact point around the target
            int hitX = cursorX + (44 - Math.abs(random.nextInt()) % 88);
            int hitY = cursorY + (44 - Math.abs(random.nextInt()) % 88);

            // Every group-1 member within 40 of the impact point takes 180 damage; null groups are
            // skipped.
            for(int group = 0; group < groupCounts[1]; ++group) {
               if (unitGroups[1][group] != null) {
                  for(int member = 0; member < unitGroups[1][group].memberCount; ++member) {
                     if (Metric.distance(hitX - unitGroups[1][group].members[member].x, hitY - unitGroups[1][group].members[member].y) < 40) {
                        unitGroups[1][group].members[member].damage(180);
                     }
                  }
               }
            }

            if (soundEnabled) {
               Audio.playEffect();
            }

            addEffect(hitX, hitY, activeUnit, (byte)0);
            // The marker stays on the target, so in mode 17 strikes come 100 ms apart. In other
            // modes a strike lands on every call.
            if (attackMode == 17) {
               this.cooldown = 100;
               return;
            }

            this.cooldown = 0;
            return;
         }

         // In mode 17 the target becomes the return point, so the marker travels back and the
         // return-point check ends the run.
         if (attackMode == 17) {
            cursorX = returnX;
            cursorY = returnY;
            attackStep = -1;
            return;
         }

         // Setting both the target and the return point to 0,0 sends the marker to the origin,
         // where the same return-point check ends the run.
         returnX = 0;
         returnY = 0;
         cursorX = 0;
         cursorY = 0;
      }
   }

   /**
    * Per-frame driver. If the camera is inactive, it only checks achievements. Otherwise it
    * updates the state picked by screenState (1, 2 or 6), then cleans up and sorts the draw list
    * in every state.
    */
   private void updateGame(long time) {
      if (!Camera.active) {
         if (Achievements.checkUnlocked()) {
            Settings.showUnlocked();
         }

         return;
      }

      // Frame time in milliseconds since lastFrameTime, narrowed to int.
      int elapsed = (int)(time - lastFrameTime);
      switch(screenState) {
      case 1:
         updateDirtyFlags();

         // Only the first two group-0 entries are updated here, and null or inactive ones are
         // skipped.
         for(int unit = 0; unit < 2; ++unit) {
            if (unitGroups[0][unit] != null && unitGroups[0][unit].active) {
               unitGroups[0][unit].update(time, elapsed, true);
            }
         }

         updateTiles(time, elapsed);
         Camera.follow(4);
         Camera.update();
         // Flag 31 holds 1 while gold is below the price of item 7, which is 700 in itemPrices.
         if (gold < itemPrices[7]) {
            Achievements.values[31] = 1;
         } else {
            Achievements.values[31] = 0;
         }

         if (Achievements.checkUnlocked()) {
            Settings.showUnlocked();
         }

         // At level 9 outside an endless run, flag 17 reflects both conditions. The break
         // skips the reset, so the flag is cleared only when a condition fails.
         if (!endlessRun && currentLevel == 9) {
            if (Achievements.values[12] >= 1 && Achievements.values[8] >= 2) {
               Achievements.values[17] = 1;
               break;
            }

            Achievements.values[17] = 0;
         }
         break;
      case 2:
         updateDirtyFlags();
         // Pausing stops camera input and the counter for flag 35, but units, tiles, attacks and
         // effects below still advance.
         if (!paused) {
            if (keyFlags != 0) {
               Achievements.values[35]++;
            }

            Camera.handleInput(keyFlags);
            if (targeting && keyFlags != 0) {
               centerView(Camera.x, Camera.y, true);
            }
         }

         // Unlike state 1, there is no null check here, so every entry below the groupCounts count
         // must be filled.
         for(int group = 0; group < 3; ++group) {
            for(int unit = 0; unit < groupCounts[group]; ++unit) {
               unitGroups[group][unit].update(time, elapsed, true);
            }
         }

         updateTiles(time, elapsed);
         // Attack modes 17 and 18 use the moving strike marker, and mode 27 uses the pulsing area
         // attack; other modes do nothing.
         if (attacking) {
            switch(attackMode) {
            case 17:
            case 18:
               stepAttack(elapsed);
               break;
            case 27:
               tickSpecial(elapsed);
               break;
            default:
               break;
            }
         }

         if (effectCount > 0) {
            updateEffects(elapsed);
         }

         long step = (long)elapsed;

         // Only one 66 ms period is taken off per frame, so a long frame carries its remainder
         // into the next one. Java's remainder keeps the sign, so the jitter ranges from -stage to
         // +stage; for example, stage 3 adds between -3 and 3. A slot cleared to 0 takes a
         // remainder by 1, which is always 0.
         for(int slot = 0; slot < 10; ++slot) {
            if (activeFlags[slot] != 0) {
               particleTime[slot] += (short)step;
               if (particleTime[slot] >= 66) {
                  particleTime[slot] -= 66;
                  ++activeFlags[slot];
                  if (activeFlags[slot] > 10) {
                     activeFlags[slot] = 0;
                  }

                  particleX[slot] += Achievements.random.nextInt() % (activeFlags[slot] + 1);
                  particleY[slot] += Achievements.random.nextInt() % (activeFlags[slot] + 1);
               }
            }
         }

         if (dirty) {
            tickTimer(elapsed);
         }

         Hud.update(time);
         if (!targeting) {
            Camera.follow(16);
         } else {
            Camera.follow(4);
         }

         Camera.update();
         Camera.refresh();
         InputState.changed = false;
         // The short-circuit means hitCount grows only while powerDrain is positive and flag 5 is
         // set. Each full 1000 ms takes one off powerDrain, and the excess time is carried forward.
         if (powerDrain > 0 && Achievements.values[5] > 0 && (hitCount += elapsed) >= 1000) {
            hitCount -= 1000;
            --powerDrain;
            Tile.refreshAll();
         }

         if (Achievements.checkUnlocked()) {
            Settings.showUnlocked();
         }

         // bonusElapsed grows only while bossDefeated holds; once it passes bestTimeMs, flag 30 is
         // set and the timing stops.
         if (bossDefeated && (bonusElapsed += (long)elapsed) > bestTimeMs) {
            bossDefeated = false;
            Achievements.values[30] = 1;
         }

         elapsedMillis += (long)elapsed;
         // Flag 29 is set when flag 3 is on and either flag 4 is off, or no entities remain and
         // power used exceeds supply or every listed means of attack is at zero. Nothing here
         // clears it.
         if (Achievements.values[3] != 0 && (Achievements.values[4] == 0
               || entityCount == 0 && (Tile.powerUsed > Tile.powerSupply || Achievements.values[7] == 0 && Tile.artilleryCount == 0 && Tile.airStrikeCount == 0 && Achievements.values[13] == 0))) {
            Achievements.values[29] = 1;
         }
         break;
      // Follows activeSpawner and centres the view on it. It does no input, slot animation, timed
      // counters or flag 29 check.
      case 6:
         if (activeSpawner != null && activeSpawner.members != null) {
            activeSpawner.step();
            centerView(activeSpawner.centerX, activeSpawner.centerY, true);
         }

         for(int group = 0; group < 3; ++group) {
            for(int unit = 0; unit < groupCounts[group]; ++unit) {
               unitGroups[group][unit].update(time, elapsed, true);
            }
         }

         updateTiles(time, elapsed);
         if (attacking) {
            switch(attackMode) {
            case 17:
            case 18:
               stepAttack(elapsed);
               break;
            case 27:
               tickSpecial(elapsed);
               break;
            default:
               break;
            }
         }

         if (effectCount > 0) {
            updateEffects(elapsed);
         }

         if (dirty) {
            tickTimer(elapsed);
         }

         Hud.update(time);
         Camera.follow(4);
         Camera.update();
         Camera.refresh();
         InputState.changed = false;
         if (Achievements.checkUnlocked()) {
            Settings.showUnlocked();
         }
         break;
      default:
         break;
      }

      // drop removed entries from the draw list
      if (resetRequested) {
         // Compaction keeps the order of the surviving entries, so the depth order is kept.
         // resetRequested is cleared afterwards either way.
         int kept = 0;

         for(int entry = 0; entry < spriteCount; ++entry) {
            if (actorList[entry] != null) {
               actorList[kept] = actorList[entry];
               kept++;
            }
         }

         spriteCount = kept;
      }

      resetRequested = false;

      // move each marked entry to its place by depth
      int index = 0;
      // A marked entry is swapped left past deeper neighbours, or else right past shallower ones.
      // After a left move, the entry now at start was already checked, so scanning resumes at
      // start + 1. After a right move, start holds an entry not yet checked, so the scan stays
      // there. Example: depths [1, 5, 3] with the last entry marked become [1, 3, 5].
      while(index < spriteCount) {
         if (actorList[index].needsSort) {
            int start = index;
            int pos = index;
            actorList[pos].needsSort = false;
            int advance;
            if (pos > 0 && actorList[pos].depth < actorList[pos - 1].depth) {
               for(; pos > 0 && actorList[pos].depth < actorList[pos - 1].depth; --pos) {
                  Decoration swap = actorList[pos];
                  actorList[pos] = actorList[pos - 1];
                  actorList[pos - 1] = swap;
               }

               advance = 1;
            } else if (pos < spriteCount - 1 && actorList[pos].depth > actorList[pos + 1].depth) {
               for(; pos < spriteCount - 1 && actorList[pos].depth > actorList[pos + 1].depth; ++pos) {
                  Decoration swap = actorList[pos];
                  actorList[pos] = actorList[pos + 1];
                  actorList[pos + 1] = swap;
               }

               advance = 0;
            } else {
               advance = 1;
            }

            index = start + advance;
            continue;
         }

         ++index;
      }

      animStep += 4;
   }

   /**
    * Pulsed area attack around attackCenterX/attackCenterY: six bursts fire at once and again
    * every 660 ms, while health drains nearby until attackTimer runs out.
    */
   private static void tickSpecial(int elapsed) {
      if (attackTimerB <= 0) {
         // The bursts form a ring: one at the centre, one 44 above it, two 44 to each side and 14
         // above, and two 29 to each side and 29 below.
         spawnBurst(attackCenterX, attackCenterY, 255);
         spawnBurst(attackCenterX, (short)(attackCenterY - 44), 255);
         spawnBurst((short)(attackCenterX - 44), (short)(attackCenterY - 14), 255);
         spawnBurst((short)(attackCenterX + 44), (short)(attackCenterY - 14), 255);
         spawnBurst((short)(attackCenterX - 29), (short)(attackCenterY + 29), 255);
         spawnBurst((short)(attackCenterX + 29), (short)(attackCenterY + 29), 255);
         attackTimerB = 660;
      }

      attackTimerB -= elapsed;
      if ((attackTimer -= elapsed) > 0) {
         for(int group = 0; group < groupCounts[1]; ++group) {
            Actor actor = unitGroups[1][group];

            for(int member = 0; member < actor.memberCount; ++member) {
               if (Metric.distance(attackCenterX - actor.members[member].x, attackCenterY - actor.members[member].y) < 100) {
                  // Damage scales with frame time, so for example a 33 ms frame deals 11 to each
                  // group-1 member within 100 of the centre. Group entries are not null-checked.
                  actor.members[member].damage(elapsed / 3);
               }
            }
         }
      } else {
         attacking = false;
      }

   }

   /**
    * Returns the table price when it is positive; otherwise it derives the price from the selected
    * cell's type and health.
    */
   public static int getPrice(int item) {
      if (itemPrices[item] <= 0) {
         int cell = cellRow * 5 + cellCol;
         switch(item) {
         case 19:
            // Negative, so subtracting it from gold pays out the tile's value scaled by remaining
            // health. For example, a price of 500 at health 30 of 100 gives -150.
            return -(itemPrices[cells[cell].type] * cells[cell].health / cells[cell].maxHealth);
         case 20:
            break;
         case 21:
            switch(cells[cell].type) {
            case 0:
               return 1000;
            case 1:
               return 1200;
            case 2:
               return 800;
            case 3:
               return 500;
            case 4:
               return 1400;
            case 5:
               return 1200;
            case 6:
               return 1000;
            case 7:
               return 1600;
            case 8:
               return 1500;
            case 9:
               return 2500;
            default:
               break;
            }
            break;
         default:
            return 0;
         }

         // Reached by item 20, and by item 21 for types outside 0 to 9: the price scaled by
         // missing health. For example, 500 * (100 - 30) / 100 = 350.
         return itemPrices[cells[cell].type] * (cells[cell].maxHealth - cells[cell].health) / cells[cell].maxHealth;
      }

      return itemPrices[item];
   }

   /**
    * Item 1, an item equal to highlightAction, or an item whose bit is set in coinCount is always allowed.
    * Any other item needs all its itemCosts bits in gameSpeed, its bit clear in counter, and the
    * extra per-item checks.
    */
   private static boolean canUse(int item) {
      if ((coinCount & 1 << item) == 0 && item != highlightAction && item != 1) {
         if ((gameSpeed & itemCosts[item]) != itemCosts[item]) {
            return false;
         }

         if ((counter & 1 << item) != 0) {
            return false;
         }

         int row = cellRow;
         int col = cellCol;
         switch(item) {
         case 17:
         case 18:
            if (Achievements.values[11] == 0) {
               return false;
            }
            break;
         case 19:
            // Item 19 is refused on type 0 cells, and on type 7 at level 4 or type 9 at level 8.
            if (cells[row * 5 + col].type == 0) {
               return false;
            }

            if (cells[row * 5 + col].type == 7 && currentLevel == 4) {
               return false;
            }

            if (cells[row * 5 + col].type == 9 && currentLevel == 8) {
               return false;
            }
            break;
         case 20:
            // Item 20 is refused when the cell already has full health.
            if (cells[row * 5 + col].health == cells[row * 5 + col].maxHealth) {
               return false;
            }
            break;
         case 27:
            if (Achievements.values[13] == 0) {
               return false;
            }
            break;
         default:
            break;
         }

         return true;
      }

      return true;
   }

   /**
    * Builds a new tile of the selected id on the selected cell, then returns to the lastAction
    * mode and charges its price. Setting highlightAction/actionErrorMsgId to -1 removes both the
    * canUse exception and the restriction check in applyAction.
    */
   private static void placeUnit() {
      int row = cellRow;
      int col = cellCol;
      cells[row * 5 + col] = new Tile(actionList[actionIndex], 0, (byte)col, (byte)row, true);
      Tile.refreshAll();
      setMode(lastAction);
      gold -= getPrice(actionList[actionIndex]);
      highlightAction = -1;
      actionErrorMsgId = -1;
   }

   /**
    * Item 14 is bought outright: bonus rises, which adds 250 to getScore. Any other id, given a
    * selected unit, enters mode 2 and moves the camera onto that unit, storing the offset moved in
    * deltaX/deltaY. The id's bit in levelNumber is set so that applyAction will no longer dispatch
    * command 10004 for it.
    */
   private static void selectUnit() {
      difficultyLevel = actionList[actionIndex];
      (new StringBuffer()).append("unitID: ").append(difficultyLevel).toString();
      if (difficultyLevel == 14) {
         ++bonus;
         levelNumber |= 1 << actionList[actionIndex];
         gold -= getPrice(difficultyLevel);
      } else if (unitGroups[0][selectedUnit] != null) {
         setMode(2);
         Camera.deltaX = -Camera.x + unitGroups[0][selectedUnit].centerX;
         Camera.deltaY = -Camera.y + unitGroups[0][selectedUnit].centerY;
         Camera.x = unitGroups[0][selectedUnit].centerX;
         Camera.y = unitGroups[0][selectedUnit].centerY;
         Camera.apply();
         levelNumber |= 1 << actionList[actionIndex];
      }

      highlightAction = -1;
      actionErrorMsgId = -1;
   }

   /**
    * The checks run in order: affordability (skipped in mode 2), then a busy cell (state 2) for
    * ids other than 19 to 22, then the handling picked by id range. Ids up to 9 are tiles, ids 17
    * to 29 other than 28 are special actions, and ids 10 to 16 and 28 are units.
    */
   private void applyAction() {
      int cell = cellRow * 5 + cellCol;
      if (canUse(actionList[actionIndex]) && getPrice(actionList[actionIndex]) > gold && lastAction != 2) {
         Settings.dispatchCommand(new short[]{147});
         return;
      }

      if (cells[cell].type >= 0 && cells[cell].state == 2 && canUse(actionList[actionIndex]) && actionList[actionIndex] != 19 && actionList[actionIndex] != 20
            && actionList[actionIndex] != 21 && actionList[actionIndex] != 22) {
         Settings.dispatchCommand(new short[]{148});
         return;
      }

      if (actionList[actionIndex] <= 9) {
         if (canUse(actionList[actionIndex]) && cells[cell].type == -1) {
            // While highlightAction is positive, only that id or id 1 may go ahead; any other id
            // dispatches actionErrorMsgId as a message and stops.
            if (highlightAction > 0 && actionList[actionIndex] != highlightAction && actionList[actionIndex] != 1 && actionErrorMsgId != -1) {
               Settings.dispatchCommand(new short[]{actionErrorMsgId});
               return;
            }

            // While the id's bit in levelNumber is clear, command 10003 is sent with the id and
            // nothing is placed.
            if ((levelNumber & 1 << actionList[actionIndex]) == 0) {
               Settings.dispatchCommand(new short[]{10003, (short)actionList[actionIndex]});
               return;
            }

            placeUnit();
            return;
         }
      } else if (actionList[actionIndex] > 16 && actionList[actionIndex] != 28) {
         switch(actionList[actionIndex]) {
         case 17:
            if (canUse(actionList[actionIndex])) {
               gold -= getPrice(actionList[actionIndex]);
               // The counters raised here are read by the flag 29 check in updateGame.
               ++Tile.artilleryCount;
               return;
            }
            break;
         case 18:
            if (canUse(actionList[actionIndex])) {
               gold -= getPrice(actionList[actionIndex]);
               ++Tile.airStrikeCount;
               return;
            }
            break;
         case 19:
            if (canUse(actionList[actionIndex])) {
               // Selling does not happen here; screen 146 is opened instead.
               showScreen(146, 3);
               return;
            }
            break;
         case 20:
            if (canUse(actionList[actionIndex])) {
               if (highlightAction > 0 && actionList[actionIndex] != highlightAction && actionErrorMsgId != -1) {
                  Settings.dispatchCommand(new short[]{actionErrorMsgId});
                  return;
               }

               setMode(lastAction);
               gold -= getPrice(actionList[actionIndex]);
               cells[cell].repair();
               return;
            }
            break;
         case 21:
            if (canUse(actionList[actionIndex])) {
               setMode(lastAction);
               gold -= getPrice(actionList[actionIndex]);
               return;
            }
            break;
         case 22:
            if (canUse(actionList[actionIndex])) {
               short messageId;
               // Message ids 72 to 81 follow cell types 0 to 9, and any other type uses 86.
               switch(cells[cellRow * 5 + cellCol].type) {
               case 0:
                  messageId = 72;
                  break;
               case 1:
                  messageId = 73;
                  break;
               case 2:
                  messageId = 74;
                  break;
               case 3:
                  messageId = 75;
                  break;
               case 4:
                  messageId = 76;
                  break;
               case 5:
                  messageId = 77;
                  break;
               case 6:
                  messageId = 78;
                  break;
               case 7:
                  messageId = 79;
                  break;
               case 8:
                  messageId = 80;
                  break;
               case 9:
                  messageId = 81;
                  break;
               default:
                  messageId = 86;
                  break;
               }

               Settings.dispatchCommand(new short[]{messageId});
               setMode(lastAction);
               return;
            }
            break;
         // Research ids 23 to 25 are not checked with canUse. Each resets its research field,
         // rebuilds the cell's data and upgrades group 0.
         case 23:
            Tile.healthResearch = 0;
            buildCellData(cells[cell]);

            for(int group = 0; group < groupCounts[0]; ++group) {
               InputState[] members = unitGroups[0][group].members;
               byte count = unitGroups[0][group].memberCount;

               for(int member = 0; member < count; ++member) {
                  // health is raised before maxHealth, so both use the old maximum. For example, a
                  // maximum of 95 and health of 50 become 104 and 59.
                  members[member].health += members[member].maxHealth * 10 / 100;
                  members[member].maxHealth += members[member].maxHealth * 10 / 100;
               }
            }

            gold -= getPrice(actionList[actionIndex]);
            setMode(0);
            break;
         case 24:
            Tile.armorResearch = 0;
            buildCellData(cells[cell]);

            for(int group = 0; group < groupCounts[0]; ++group) {
               InputState[] members = unitGroups[0][group].members;
               byte count = unitGroups[0][group].memberCount;

               for(int member = 0; member < count; ++member) {
                  // Only member types 10 to 12 gain armour or weapon levels.
                  switch(members[member].type) {
                  case 10:
                  case 11:
                  case 12:
                     ++members[member].armorLevel;
                     break;
                  default:
                     break;
                  }
               }
            }

            gold -= getPrice(actionList[actionIndex]);
            setMode(0);
            return;
         case 25:
            Tile.weaponResearch = 0;
            buildCellData(cells[cell]);

            for(int group = 0; group < groupCounts[0]; ++group) {
               InputState[] members = unitGroups[0][group].members;
               byte count = unitGroups[0][group].memberCount;

               for(int member = 0; member < count; ++member) {
                  switch(members[member].type) {
                  case 10:
                  case 11:
                  case 12:
                     ++members[member].weaponLevel;
                     break;
                  default:
                     break;
                  }
               }
            }

            gold -= getPrice(actionList[actionIndex]);
            setMode(0);
            return;
         case 26:
            setMode(0);
            scrollView();
            return;
         case 29:
            if (canUse(actionList[actionIndex])) {
               (new StringBuffer()).append("nodAttacks.size() ").append(checksums.length).toString();
               // The attack display opens only when checksums is not empty.
               if (checksums.length > 0) {
                  Camera.showAttacks = true;
                  setDisplayMode(5);
                  return;
               }
            }
            break;
         default:
            break;
         }
      } else {
         (new StringBuffer()).append("unit id: ").append(difficultyLevel).toString();
         (new StringBuffer()).append("last ").append(lastAction).toString();
         // In mode 0 a unit id goes through the same highlightAction and levelNumber gating as a tile,
         // using command 10004, before selectUnit runs.
         if (lastAction == 0) {
            if (canUse(actionList[actionIndex])) {
               if (highlightAction > 0 && actionList[actionIndex] != highlightAction && actionErrorMsgId != -1) {
                  Settings.dispatchCommand(new short[]{actionErrorMsgId});
                  return;
               }

               if ((levelNumber & 1 << actionList[actionIndex]) == 0) {
                  Settings.dispatchCommand(new short[]{10004, (short)actionList[actionIndex]});
                  return;
               }

               selectUnit();
               return;
            }
         } else if (lastAction == 2) {
            // In mode 2, id 28 adds a member of type difficultyLevel and charges that type's
            // price, while any other id opens screen 157. Either way the mode returns to 0.
            if (unitGroups[0][selectedUnit] != null) {
               if (actionList[actionIndex] != 28) {
                  showScreen(157, 1);
               } else {
                  unitGroups[0][selectedUnit].addMember(new InputState(unitGroups[0][selectedUnit], difficultyLevel));
                  gold -= getPrice(difficultyLevel);
               }
            }

            setMode(0);
            scrollView();
            return;
         }
      }

   }

   /**
    * For example, flag 4 at 2, flag 8 at 3 and bonus 1 give 3000 + 1500 + 250 = 4750.
    */
   public static int getScore() {
      int score = 0 + 1500 * Achievements.values[4] + 500 * Achievements.values[8];
      return score + bonus * 250;
   }

   /**
    * Acts only in mode 0. An empty cell offers defaultActions, a cell in state 3 is ignored with
    * the mode left unchanged, and any other cell offers its own list. In the first and last cases
    * the mode becomes 1.
    */
   private void updateSelection() {
      int cell = cellRow * 5 + cellCol;
      if (currentMode == 0) {
         byte[] actions;
         if (cells[cell].type == -1) {
            actions = this.defaultActions;
            setMode(1);
         } else {
            if (cells[cell].state == 3) {
               return;
            }

            actions = cells[cell].actions;
            setMode(1);
         }

         // Arrays are compared by reference, so the list is reset only when a different array is
         // installed.
         if (actions != actionList) {
            actionList = actions;
            resetList(true);
         }
      }

   }
}
