package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Tables {

	private static int screenState = 1;
	private static int screenSub = 1;
	private static int dialogState = -1;
	public static int boardState = 0;
	static int mode = 1;
	static int previousMode = 1;
	static Random random = new Random(System.currentTimeMillis());
	private Image bgImage;
	private Image imgC;
	private static ButtonWidget backgroundSprite;
	private ButtonWidget cursorSprites;
	private ButtonWidget buttonC;
	public static Actor[][] unitGroups = new Actor[3][];
	public static int deathCount = 0;
	public static int builtMask = 1;
	public static Track titleText = Track.create("", 1);
	private ButtonWidget alertSet;
	public static ButtonWidget buttonSprite;
	static boolean paused = false;
	private boolean dragging = false;
	static boolean tutorialDone = false;
	public static boolean vibrationEnabled = true;
	private static boolean showHud = true;
	private static boolean hudVisible = true;
	static Camera camera;
	static Camera cameraView;
	static Camera listC;
	private static boolean firstRun = true;
	public static Voice popup;
	static Object textFont;
	static Object titleFont;
	private static Menu currentScreen;
	private Menu aboutScreen;
	private static int homeX;
	private static int homeY;
	private static int destX;
	private static int destY;
	private static int currentX;
	private static int currentY;
	private static int headingFrame = 0;
	static int currentLevel = 0;
	private long lastTime;
	private static ButtonWidget backdrop;
	public static Background background;
	static int fadeStep;
	static int fadeDelta;
	static boolean fadeActive = false;
	static int animOffset = 0;
	private static int scoreCount = 0;
	private int cooldown = 0;
	private int dropTimer = 0;
	public static int gold = 10000;
	public static int[] menuItems = {1, 2, 3, 4};
	public static int actionIndex = 0;
	public static int gridOriginX;
	private boolean busy = false;
	private int attemptCount = -1;
	private int attackTicks = 0;
	private int actionType = 0;
	private int strikeX = 0;
	private int strikeY = 0;
	private int animFrame = 0;

	// ---- Soft-key indices --------------------------------------------
	private static int rightSoftKey;
	private static int leftSoftKey;

	static int[] unitCounts = new int[3];
	static boolean dirty = false;
	static int layerTextId;
	private static int effectCount = 0;
	static Actor followedActor;
	private static long elapsedMillis;
	public static boolean bonusActive = false;
	public static long bonusTimer;
	public static long bonusLimit;
	static int slotIndex;
	static Voice[] slotSprites = new Voice[7];
	static int[] slotItems = new int[7];
	public static Event[] particles = new Event[100];
	public static int particleCount = 0;
	private static boolean drawListDirty = false;

	private static void setStateSoftKeys() {
		// Both keys reset first, so any mode or frame not matched below shows no soft keys.
		leftSoftKey = -1;
		rightSoftKey = -1;
		switch (mode) {
		case 1:
			leftSoftKey = 16;
			rightSoftKey = 11;
			// Frames 1 and 2 replace the mode-1 defaults; frame 0 keeps them.
			switch (boardState) {
			case 0:
				break;
			case 1:
				leftSoftKey = 7;
				rightSoftKey = 9;
				break;
			case 2:
				leftSoftKey = 7;
				rightSoftKey = 9;
				break;
			}
			break;
		case 2:
			if (deathCount > 1) {
				leftSoftKey = 15;
			} else {
				leftSoftKey = -1;
			}
			rightSoftKey = 11;
			break;
		case 3:
			if (popup != null) {
				if (popup.canAdvance()) {
					leftSoftKey = 13;
				} else {
					leftSoftKey = 10;
				}
			}
			break;
		case 4:
			if (dialogState == 4) {
				leftSoftKey = 17;
				rightSoftKey = 12;
			} else {
				leftSoftKey = 5;
				rightSoftKey = 6;
			}
			break;
		case 5:
			leftSoftKey = 10;
			rightSoftKey = -1;
			break;
		case 6:
			leftSoftKey = -1;
			if (Board.ready) {
				rightSoftKey = 14;
			} else {
				rightSoftKey = -1;
			}
			break;
		case 7:
			leftSoftKey = 13;
			rightSoftKey = -1;
			break;
		}
	}

	private static void setStageSoftKeys() {
		// The first switch sets leftSoftKey and the second sets rightSoftKey. States listed in neither keep
		// -1, meaning no soft key. State 21 is not in the second switch, so the values from
		// setStateSoftKeys stand.
		leftSoftKey = -1;
		rightSoftKey = -1;
		switch (screenState) {
		case 21:
			setStateSoftKeys();
			break;
		case 19:
		case 22:
		case 28:
			if (currentScreen != null) {
				// Requires selected to be a valid index into items.
				switch (currentScreen.items[currentScreen.selected]) {
				case 34:
				case 42:
				case 47:
				case 48:
					leftSoftKey = 15;
					break;
				default:
					leftSoftKey = 10;
				}
			}
			break;
		case 3:
			leftSoftKey = 2;
			break;
		case 4:
		case 6:
		case 7:
		case 8:
		case 10:
		case 20:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
			leftSoftKey = 10;
			break;
		}
		switch (screenState) {
		case 3:
			if (screenSub == 19) {
				rightSoftKey = 3;
			}
			break;
		case 7:
		case 8:
		case 10:
		case 11:
		case 17:
		case 19:
		case 22:
		case 23:
		case 25:
		case 26:
		case 28:
		case 29:
		case 30:
		case 32:
			rightSoftKey = 9;
			break;
		}
	}

	private static void drawBackground(Graphics g) {
		fillGradient(g, 0, camera.top, 128, camera.height / 2, 1, 1, 16777215, 0);
		// An odd height leaves one row uncovered by two halves. The second half starts a row
		// earlier and is a row taller. Height 41 gives 20 rows, then 21 rows from top + 19.
		if (camera.height / 2 % 2 == 0) {
			fillGradient(g, 0, camera.top + camera.height / 2, 128, camera.height / 2, 1, 1, 0, 16777215);
		} else {
			fillGradient(g, 0, camera.top + camera.height / 2 - 1, 128, camera.height / 2 + 1, 1, 1, 0, 16777215);
		}
	}

	private void paintScreen(Graphics g) {
		Decoder.setClip(g, 0, 0, 128, 160);
		if (screenState == 22) {
			drawBackground(g);
		}
		if (showHud) {
			backdrop.draw(0, g, 0, 0);
			int goldX = backdrop.coord(-1, 0, 0, 0);
			int goldY = backdrop.coord(-1, 0, 0, 1);
			Decoder.setFont(textFont);
			Decoder.drawText(formatCount(gold), goldX, goldY, 4);
			// Bar count is value * 50 / 150 / 2, with each bar 1 pixel wide on a 2-pixel pitch.
			// Capacity 150 with no offset gives 25 bars over 50 pixels.
			int greenBars = (Cell.capacity - animOffset) * 50 / 150 / 2;
			int redBars = Cell.load * 50 / 150 / 2;
			int barX = backdrop.coord(-1, 0, 1, 0);
			int barY = backdrop.coord(-1, 0, 1, 1);
			Decoder.setClip(g, 0, 0, 128, 160);
			g.setColor(65280);

			for (int i = 0; i < greenBars; ++i) {
				g.fillRect(barX + (i << 1), barY, 1, 6);
			}

			// Red bars are drawn over the green ones from the same start, so load covers capacity
			// from the left.
			g.setColor(16711680);

			for (int i = 0; i < redBars; ++i) {
				g.fillRect(barX + (i << 1), barY, 1, 6);
			}
		}

		if (hudVisible) {
			g.setColor(600637);
			g.fillRect(0, 148, 128, 12);
			g.setColor(2799082);
			g.drawRect(0, 148, 128, 12);
		}

		Decoder.setClip(g, 0, 0, 128, 160);
		if (mode == 6 || mode == 7) {
			int border;
			if (!fadeActive) {
				if (fadeStep > 17) {
					fadeStep = 17;
				}
				border = fadeStep * 3;
			} else {
				new StringBuffer().append("paint ").append(fadeStep).toString();
				// Reaching 27 reverses the fade. updateFrame then counts down and leaves the mode
				// once fadeStep drops below 0.
				if (fadeStep == 27) {
					fadeStep = 27;
					fadeDelta = -1;
				}

				border = fadeStep * 3;
			}

			// Borders never shrink below 28 on top and 12 below, which keeps the HUD areas clear.
			// Capped at fadeStep 17 the border is 51; at 27 it is 81.
			int topBorder = border > 28 ? border : 28;
			int bottomBorder = border > 12 ? border : 12;

			camera.setViewport(0, topBorder, 128, 160 - topBorder - bottomBorder, camera.map.width, camera.map.height);
			g.setColor(0);
			g.fillRect(0, 0, 128, border);
			g.fillRect(0, 160 - border, 128, border);

			if (mode == 7) {
				g.setColor(0);
				// Letterbox of 51 rows at top and bottom, leaving rows 51..108 visible.
				g.fillRect(0, 0, 128, 51);
				g.fillRect(0, 109, 128, 51);
				slotSprites[slotIndex].render(2, 109, 0);
				if (slotItems[slotIndex] != -1) {
					Decoder.setFont(titleFont);
					backgroundSprite.draw(slotItems[slotIndex], g, 128, 0);
					Track text;
					if (slotItems[slotIndex] == 0) {
						text = Decoder.getText(317, titleText);
					} else {
						text = Decoder.getText(318, titleText);
					}

					// Text wider than 68 is wrapped at 78 and centered in the 50-pixel band.
					// lines[0] is used as the line count, so two lines of height 10 start at (50 -
					// 20) / 2 = 15.
					if (Decoder.textWidth(text) > 68) {
						short[] lines = Decoder.wrapText(text, null, 78, (short) 124);
						Decoder.drawLines(text, lines, 1, lines[0], 39, (50 - lines[0] * Decoder.lineHeight()) / 2, 1);
					} else {
						Decoder.drawText(text, 39, (50 - Decoder.lineHeight()) / 2, 1);
					}
				}
			}
		}

		if (mode == 2 && screenState == 21) {
			drawMinimap(g);
		}
	}

	private void updateMoveAction(int elapsed) {
		switch (actionType) {
		case 17: {
			if (cooldown > 0) {
				cooldown = cooldown - elapsed;
				return;
			}

			int dx = currentX - destX;
			int dy = currentY - destY;
			int dist;
			// Closer than 5 snaps onto the target. This also keeps dist above zero for the
			// divisions below.
			if ((dist = DataIO.distance(dx, dy)) < 5) {
				currentX = destX;
				currentY = destY;
			} else {
				// Moves about 6 pixels per frame toward the target. With dx 30, dy 40 and a
				// distance of 50, it moves 3 and 4 (30*6/50 and 40*6/50, truncated).
				currentX = currentX - dx * 6 / dist;
				currentY = currentY - dy * 6 / dist;
			}

			headingFrame = 2 * DataIO.direction(-dx, -dy, 0);
			if (currentX == destX && currentY == destY) {
				if (currentX == homeX && currentY == homeY) {
					busy = false;
					attemptCount = -1;
					return;
				}

				++attemptCount;
				// Each target gets at most 18 blasts. After that the target becomes the cursor
				// position and the counter resets.
				if (attemptCount < 18) {
					// The offset is 32 minus a value from 0 to 63, so -31..32. Math.abs of
					// Integer.MIN_VALUE stays negative, but that value mod 64 is 0, so the range
					// still holds.
					int blastX = destX + (32 - Math.abs(random.nextInt()) % 64);
					int blastY = destY + (32 - Math.abs(random.nextInt()) % 64);

					for (int group = 0; group < unitCounts[1]; ++group) {
						if (unitGroups[1][group] != null) {
							for (int member = 0; member < unitGroups[1][group].count; ++member) {
								if (DataIO.distance(blastX - unitGroups[1][group].members[member].x, blastY - unitGroups[1][group].members[member].y) < 40) {
									unitGroups[1][group].members[member].hit(180);
								}
							}
						}
					}

					if (vibrationEnabled) {
						Device.vibrate(100);
					}

					addEffect(0, blastX, blastY, buttonSprite, 0);
					int tile = Camera.tileAt(blastX, blastY);
					// Only every third blast may spawn, and never on tile 110 or 2. dropTimer
					// keeps counting across targets.
					if (dropTimer % 3 == 0 && tile != 110 && tile != 2) {
						Spawn spawn = new Spawn((byte) 27, (short) blastX, (short) blastY, (byte) 4, 10000, 1);
						camera.map.add(spawn);
					}

					++dropTimer;
					// The next blast waits until 200 units of elapsed time have been subtracted at
					// the top of this case.
					cooldown = 200;
					return;
				}

				destX = homeX;
				destY = homeY;
				attemptCount = -1;
				return;
			}
			break;
		}
		case 18: {
			int dx = currentX - destX;
			int dy = currentY - destY;
			int dist;
			if ((dist = DataIO.distance(dx, dy)) < 5) {
				currentX = destX;
				currentY = destY;
			} else {
				currentX = currentX - dx * 6 / dist;
				currentY = currentY - dy * 6 / dist;
			}

			headingFrame = 2 * DataIO.direction(-dx, -dy, 0);
			// Blasts start once the mover is within 32 of the target, while it is still
			// travelling.
			if (DataIO.distance(currentX - destX, currentY - destY) < 32) {
				if (cooldown > 0) {
					cooldown = cooldown - elapsed;
					return;
				}

				++attemptCount;
				if (attemptCount < 18) {
					int blastX = currentX - Math.abs(random.nextInt()) % 32 * DataIO.sign(dx);
					int blastY = currentY - Math.abs(random.nextInt()) % 32 * DataIO.sign(dy);

					for (int group = 0; group < unitCounts[1]; ++group) {
						if (unitGroups[1][group] != null) {
							for (int member = 0; member < unitGroups[1][group].count; ++member) {
								if (DataIO.distance(blastX - unitGroups[1][group].members[member].x, blastY - unitGroups[1][group].members[member].y) < 40) {
									unitGroups[1][group].members[member].hit(180);
								}
							}
						}
					}

					if (vibrationEnabled) {
						Device.vibrate(100);
					}

					addEffect(0, blastX, blastY, buttonSprite, 0);
					int tile = Camera.tileAt(blastX, blastY);
					if (dropTimer % 3 == 0 && tile != 110 && tile != 2) {
						Spawn spawn = new Spawn((byte) 27, (short) blastX, (short) blastY, (byte) 4, 10000, 1);
						camera.map.add(spawn);
					}

					++dropTimer;
				}
			}

			if (currentX == destX && currentY == destY) {
				if (currentX == homeX && currentY == homeY) {
					busy = false;
					attemptCount = -1;
					return;
				}

				homeX = 0;
				homeY = 0;
				destX = 0;
				destY = 0;
			}
			break;
		}
		default:
			break;
		}
	}

	private void updateFrame(long now) {
		camera.threat = 0;
		int delta = (int) (now - lastTime);
		switch (mode) {
		case 1: {
			int elapsed = (int) (now - lastTime);

			for (int i = 0; i < 2; ++i) {
				if (unitGroups[0][i] != null && unitGroups[0][i].active) {
					unitGroups[0][i].update(now, elapsed, true);
				}
			}

			updateCells(now, elapsed);
			camera.scroll(4);
			camera.refresh();
			// Flag 82 is recomputed every frame from the current gold.
			if (gold < Tables.weights[7]) {
				GameData.flags[82] = 1;
			} else {
				GameData.flags[82] = 0;
			}

			if (boardState != 3 && GameData.checkTriggers()) {
				Board.evaluate();
			}

			if (!tutorialDone && currentLevel == 9) {
				if (GameData.flags[23] >= 1 && GameData.flags[19] >= 2) {
					GameData.flags[44] = 1;
				} else {
					GameData.flags[44] = 0;
				}
			}

			updateMenu();
			break;
		}
		case 2: {
			if (!paused) {
				updateMenu();
			}

			for (int side = 0; side < 3; ++side) {
				for (int i = 0; i < unitCounts[side]; ++i) {
					unitGroups[side][i].update(now, delta, true);
				}
			}

			updateCells(now, delta);
			if (busy) {
				switch (actionType) {
				case 17:
					if (attemptCount >= 0) {
						alertSet.setAnimation(2, 1);
					}
					updateMoveAction(delta);
					break;
				case 18:
					updateMoveAction(delta);
					break;
				case 27:
					updateAttack(delta);
					break;
				default:
					break;
				}
			}

			if (effectCount > 0) {
				updateEffects(delta);
			}

			if (dirty) {
				updateTimer(delta);
			}

			Scheduler.update(now);

			// raise the camera's threat to the highest level of any enemy close to its focus
			for (int group = 0; group < unitCounts[1]; ++group) {
				for (int member = 0; member < unitGroups[1][group].count; ++member) {
					Event unit = unitGroups[1][group].members[member];
					int dx = camera.focusX - unit.x;
					int dy = camera.focusY - unit.y;
					int level;
					// Squared distance under 70 means within about 8 pixels of the focus.
					if (dx * dx + dy * dy < 70 && (level = unit.threatLevel()) > camera.threat) {
						camera.threat = level;
					}
				}
			}

			// Scrolls faster (16) when not dragging.
			if (!dragging) {
				camera.scroll(16);
			} else {
				camera.scroll(4);
			}

			camera.refresh();
			camera.map.update(delta);
			Move.pending = false;
			if (animOffset > 0 && GameData.flags[16] > 0) {
				// scoreCount keeps the remainder, so animOffset drops by exactly one per 1000
				// units of elapsed time.
				scoreCount += delta;
				if (scoreCount >= 1000) {
					scoreCount -= 1000;
					--animOffset;
					Cell.refresh();
				}
			}

			if (GameData.checkTriggers()) {
				Board.evaluate();
			}

			if (bonusActive) {
				bonusTimer += delta;
				if (bonusTimer > bonusLimit) {
					bonusActive = false;
					GameData.flags[81] = 1;
				}
			}

			elapsedMillis += delta;
			// Flag 80 is only ever set here, never cleared.
			if (GameData.flags[10] != 0 && (GameData.flags[15] == 0 || deathCount == 0 && (Cell.load > Cell.capacity || GameData.flags[18] == 0 && Cell.queued == 0 && Cell.reserve == 0 && GameData.flags[24] == 0))) {
				GameData.flags[80] = 1;
			}

			if (!background.done) {
				background.update(delta);
				if (background.done) {
					showHud = true;
				}
			}
			break;
		}
		case 5:
			listC.scroll(4);
			listC.refresh();
			break;
		case 6:
			if (followedActor != null) {
				followedActor.advance();
				centerCamera(followedActor.posX, followedActor.posY, true);
			}

			for (int side = 0; side < 3; ++side) {
				for (int i = 0; i < unitCounts[side]; ++i) {
					unitGroups[side][i].update(now, delta, true);
				}
			}

			updateCells(now, delta);
			if (busy) {
				switch (actionType) {
				case 17:
					if (attemptCount >= 0) {
						alertSet.setAnimation(2, 1);
					}
					updateMoveAction(delta);
					break;
				case 18:
					updateMoveAction(delta);
					break;
				case 27:
					updateAttack(delta);
					break;
				default:
					break;
				}
			}

			if (effectCount > 0) {
				updateEffects(delta);
			}

			if (dirty) {
				updateTimer(delta);
			}

			Scheduler.update(now);
			camera.scroll(4);
			camera.refresh();
			camera.map.update(delta);
			Move.pending = false;
			fadeStep += fadeDelta;
			// At the fade's peak the board begins. This sits before the fadeStep < 0 check, so
			// both cannot happen in the same frame.
			if (fadeStep == 27 && fadeActive) {
				Board.begin();
				GameData.flags[45] = 0;
			}

			if (fadeStep < 0) {
				setStage(2);
				camera.setViewport(0, 28, 128, 120, camera.map.width, camera.map.height);
			}

			if (GameData.checkTriggers()) {
				Board.evaluate();
			}
			break;
		case 7:
			fadeStep += fadeDelta;
			break;
		default:
			break;
		}

		// Removed entries leave nulls. They are packed out first because the ordering loop below
		// reads each entry's fields without a null check.
		if (drawListDirty) {
			int kept = 0;

			for (int i = 0; i < particleCount; ++i) {
				if (particles[i] != null) {
					particles[kept] = particles[i];
					++kept;
				}
			}

			particleCount = kept;
		}

		drawListDirty = false;

		// keep the draw list ordered by y, moving each changed entry into place
		int index = 0;
		while (index < particleCount) {
			if (particles[index].moved) {
				int start = index;
				particles[index].moved = false;
				int step;
				if (index > 0 && particles[index].y < particles[index - 1].y) {
					for (; index > 0 && particles[index].y < particles[index - 1].y; index--) {
						Event swap = particles[index];
						particles[index] = particles[index - 1];
						particles[index - 1] = swap;
					}
					step = 1;
				} else if (index < particleCount - 1 && particles[index].y > particles[index + 1].y) {
					for (; index < particleCount - 1 && particles[index].y > particles[index + 1].y; index++) {
						Event swap = particles[index];
						particles[index] = particles[index + 1];
						particles[index + 1] = swap;
					}
					step = 0;
				} else {
					step = 1;
				}

				// After sinking an entry toward the front, the next unchecked entry is at start +
				// 1. After raising it toward the back, a new entry has moved down into start, so
				// start is checked again (step 0).
				index = start + step;
				continue;
			}
			index++;
		}

		animFrame = animFrame + 4;
	}

	private void startAction(int targetX, int targetY) {
		// A new action is ignored while one is still running. The action kind is taken from the
		// current menu selection.
		if (!busy) {
			attackTicks = 5000;
			actionType = menuItems[actionIndex];
			busy = true;
			strikeX = targetX;
			strikeY = targetY;
		}
	}
}
