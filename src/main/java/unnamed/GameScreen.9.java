package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen-level state and drawing for a 128x160 display. Nearly everything is static, so every
 * instance shares the menu, effect pool and team tables.
 */
public final class GameScreen implements Tables
{

	public static int         boardState           = 0;
	private static int        menuMode               = 0;
	static int                controlMode            = 1;

	private Image             backgroundImage;
	private Image             overlayImage;
	private static ButtonWidget buttonPanel;
	public static int         selectedWeapon;
	private ButtonWidget      weaponButton;
	private ButtonWidget      arrowSprites;

	private ButtonWidget      sonarIndicator;
	public static Actor[][]   unitSlots              = new Actor[3][];
	public static int         currentSlot            = 0;
	public static int         speed                  = 0;
	public static int         modeFlag               = 1;
	public static Text        messageText            = Text.create("", 1);
	private static ButtonWidget[] iconSprites;

	public static ButtonWidget hudButton;
	private boolean            dragging               = false;

	static Camera cursor;
	static Camera map;
	static Camera minimap;
	private static boolean firstTime           = true;
	private int            inputCounter;
	public static Voice    hudMessage;
	private int            dialogScrollPos;

	static Object          mainFont;
	static Object          hintFont;
	static int             currentLevel        = 0;

	// pairs of (min, max) per path, max == 0 marks a path that is not offered
	private int[]          paths;
	private int            selectedPath        = 0;
	public static int      score               = 0;
	public static int[]    menuItems           = {1, 2, 3, 4};
	private static int     scrollOffset        = 0;
	public static int      menuIndex           = 0;
	private static int     visibleCount        = 0;
	private static int     totalItems          = 0;
	private static int     menuX               = 0;
	private static int     menuY               = 0;
	private static int     menuHeight          = 0;
	public static int      radarBlips;
	public static ButtonWidget panelSprites;

	private int           arcStart              = 0;
	private int           arcEnd                = 0;
	static IntBuffer      hudRect               = new IntBuffer();
	static IntBuffer      sonarRect             = new IntBuffer();
	static IntBuffer      shieldRect            = new IntBuffer();

	private int           pathMin;
	private int           pathMax;
	private Background[]  pathIcons             = new Background[6];

	static int[]          unitCount             = new int[3];
	static boolean countersDirty                = false;
	static int[]          teamA;
	static int[]          teamB;
	static int[]          nextTeamA;
	static int[]          nextTeamB;
	static int            swapTimer             = 0;
	static int            swapCount             = 0;

	private static Background[] effects = new Background[30];
	private static int[]        effectX = new int[30];
	private static int[]        effectY = new int[30];
	private static int[]        effectT = new int[30];
	private static int          effectCount = 0;
	static short                highlightCell;


	private void selectPath(int dir)
	{
		// This loop skips paths whose max is 0. It never ends unless at least one path is offered.
		do
		{
			// The +6 keeps the index non-negative when dir is -1: from path 0, (0 - 1 + 6) % 6 =
			// 5. Java's % would give -1 instead.
			this.selectedPath = (this.selectedPath + dir + 6) % 6;
		}
		while (this.paths[this.selectedPath * 2 + 1] == 0);

		this.pathMin = this.paths[this.selectedPath * 2];
		this.pathMax = this.paths[this.selectedPath * 2 + 1];

		// Path i's map position is positions[start + i]. Level 11 stores these from 8 instead of
		// 13.
		int start = 13;
		if (currentLevel == 11) start = 8;
		short x = minimap.level.positions[start + this.selectedPath][0];
		short y = minimap.level.positions[start + this.selectedPath][1];
		// This centres the minimap on the path. With scrollX 40 and width 60 the view centre is
		// 70, so a path at x 100 gives offsetX 30.
		minimap.offsetX = -(minimap.scrollX + minimap.width / 2) + x;
		minimap.offsetY = -(minimap.scrollY + minimap.height / 2) + y;
		minimap.updateView();
		minimap.clampView();

		Text msg = Decoder.loadText(168 + this.selectedPath, null).append("||")
			.concat(Decoder.loadText(180, messageText));
		// A range with min == max is shown as one number, so "5" rather than "5-5".
		Text numbers = (this.pathMin != this.pathMax) ?
			msg.append(": " + this.pathMin + "-" + this.pathMax + "||") : msg.append(": " + this.pathMin + "||");
		msg = numbers.concat(Decoder.loadText(174 + this.selectedPath, messageText));
		// The 4 pixels subtracted leave room for the 2-pixel margin used when the text is rendered
		// in drawDialog.
		GameScreen.hudMessage = new Voice(-1, null, msg, GameScreen.mainFont, GameScreen.sonarRect.width - 4, GameScreen.sonarRect.height - 4);
	}

	private void initLayout() {
		GameScreen.panelSprites.getBounds(32, GameScreen.hudRect);
		GameScreen.hudRect.x = (short)((128 - GameScreen.hudRect.width) / 2);
		// This centres the panel vertically in the band that excludes 28 pixels at the top and 12
		// at the bottom. A height of 100 gives y = 28 + (160 - 100 - 40) / 2 = 38.
		GameScreen.hudRect.y = (short)(28 + (160 - GameScreen.hudRect.height - 28 - 12) / 2);
		GameScreen.panelSprites.getFrameBounds(32, 0, GameScreen.shieldRect);
		// sonarRect copies shieldRect's panel-local origin before either is shifted by hudRect.
		// Reordering these lines would add the offset twice.
		GameScreen.sonarRect.x = GameScreen.shieldRect.x;
		GameScreen.sonarRect.y = GameScreen.shieldRect.y;
		// The text area takes the left two thirds of the shield and the minimap the right third. A
		// width of 90 gives 60 and 30.
		GameScreen.sonarRect.width = (short)(2 * GameScreen.shieldRect.width / 3);
		GameScreen.sonarRect.height = GameScreen.shieldRect.height;
		GameScreen.shieldRect.x += GameScreen.hudRect.x;
		GameScreen.shieldRect.y += GameScreen.hudRect.y;
		GameScreen.sonarRect.x += GameScreen.hudRect.x;
		GameScreen.sonarRect.y += GameScreen.hudRect.y;
		minimap.setRegion(GameScreen.shieldRect.x + 2 * GameScreen.shieldRect.width / 3, GameScreen.shieldRect.y, GameScreen.shieldRect.width / 3, GameScreen.shieldRect.height, minimap.level.frontImage, minimap.level.backImage);
		minimap.panel.visible = true;
		// Starting at 5 makes selectPath(1) wrap around and search from path 0.
		this.selectedPath = 5;

		for (int i = 0; i < 6; ++i) {
			new StringBuffer().append("i: ").append(i);
			// Only index 4 uses two layered sprites, iconSprites 4 and 5. The other paths use
			// iconSprites[i + 10].
			if (i + 20 == 24) {
				this.pathIcons[i] = new Background(GameScreen.iconSprites[4]);
				this.pathIcons[i].overlay = new Background(GameScreen.iconSprites[5]);
				this.pathIcons[i].overlay.setAnim(4, 0, 1);
			} else {
				this.pathIcons[i] = new Background(GameScreen.iconSprites[i + 10]);
			}

			this.pathIcons[i].setAnim(4, 0, 1);
		}

		GameScreen.hudMessage = null;
		this.selectPath(1);
	}

	private void drawDialog(Graphics g, Voice v) {
		drawBackground(g);
		g.setColor(0);
		g.fillRect(GameScreen.shieldRect.x, GameScreen.shieldRect.y, GameScreen.shieldRect.width, GameScreen.shieldRect.height);
		GameScreen.panelSprites.drawAt(32, g, GameScreen.hudRect.x, GameScreen.hudRect.y);
		g.setColor(1520716);

		for (int i = 0; i < GameScreen.shieldRect.height + 2; i += 2) {
			g.fillRect(GameScreen.shieldRect.x, GameScreen.shieldRect.y + i, GameScreen.shieldRect.width, 1);
		}

		// The clip keeps the map and path icons inside the minimap view. It is reset to the full
		// screen after the icons are drawn.
		Decoder.clipRect(g, minimap.viewX, minimap.viewY, minimap.width, minimap.height);
		minimap.paint(g);
		int start = 13;
		if (currentLevel == 11) start = 8;

		for (int i = 0; i < 6; ++i) {
			if (this.paths[(i << 1) + 1] != 0) {
				if (i + 20 == 24) {
					this.pathIcons[i].sprite.frame = 1;
					this.pathIcons[i].overlay.sprite.frame = 1;
				}

				this.pathIcons[i].draw(g, minimap.viewX + minimap.level.positions[start + i][0] - minimap.scrollX,
					minimap.viewY + minimap.level.positions[start + i][1] - minimap.scrollY);
			}
		}

		Decoder.clipRect(g, 0, 0, 128, 160);
		g.setColor(16777215);
		g.drawRect(GameScreen.sonarRect.x + GameScreen.sonarRect.width, GameScreen.sonarRect.y, GameScreen.shieldRect.width - GameScreen.sonarRect.width, GameScreen.sonarRect.height);
		v.render(GameScreen.sonarRect.x + GameScreen.sonarRect.width / 2, GameScreen.sonarRect.y + 2, 1);
		// The left and right arrows appear only while both minimap offsets are zero.
		if (minimap.offsetX == 0 && minimap.offsetY == 0) {
			this.arrowSprites.drawAnimated(0, g, minimap.viewX, minimap.viewY + minimap.height / 2);
			this.arrowSprites.setFrame(0, 1);
			this.arrowSprites.drawAnimated(1, g, minimap.viewX + minimap.width, minimap.viewY + minimap.height / 2);
			this.arrowSprites.setFrame(1, 1);
		}

		if (v.canAdvance()) {
			this.arrowSprites.drawAnimated(3, g, GameScreen.hudRect.x + GameScreen.hudRect.width / 2, GameScreen.hudRect.y + GameScreen.hudRect.height);
			this.arrowSprites.setFrame(3, 1);
		}

		if (v.canRetreat()) {
			this.arrowSprites.drawAnimated(2, g, GameScreen.hudRect.x + GameScreen.hudRect.width / 2, GameScreen.hudRect.y);
			this.arrowSprites.setFrame(2, 1);
		}
	}

	private void drawMenu(Graphics g) {
		panelSprites.drawAt(36, g, menuX, menuY);
		panelSprites.drawAt(37, g, menuX, menuY + menuHeight - 2);
		this.arrowSprites.drawAnimated(3, g, menuX + 13, menuY + menuHeight + 5);
		this.arrowSprites.drawAnimated(2, g, menuX + 13, menuY - 5);
		this.arrowSprites.setFrame(2, 1);
		this.arrowSprites.setFrame(3, 1);
		g.setColor(208724);
		g.fillRect(menuX, menuY, 26, menuHeight);
		Decoder.setTarget(mainFont);
		int boxHeight = 25;
		short[] wrapData = null;
		int textWidth = 0;

		// A negative code means the item has no description. textWidth then stays 0 and wrapData
		// stays null.
		if (Tables.codeMap[menuItems[menuIndex]] >= 0)
		{
			GameScreen.messageText = Decoder.loadText(Tables.codeMap[menuItems[menuIndex]], messageText);
			textWidth = Decoder.measure(messageText);

			// Text wider than 66 pixels is wrapped, and the box grows by one line height.
			if (textWidth > 66)
			{
				wrapData = Decoder.wrap(messageText, null, 66, (short)124);
				boxHeight   += Decoder.lineHeight();
			}
		}

		if (menuMode == 2) {
			int x = menuX;
			int y = menuY;
			// Rows are 25 pixels apart and are counted from the first visible row, scrollOffset.
			int selectY = y + (menuIndex - scrollOffset) * 25;
			int selectX = x + 26;
			g.setColor(208724);
			g.fillRect(selectX, selectY, 65, boxHeight);
			panelSprites.drawAt(38, g, selectX, selectY);
			panelSprites.drawAt(39, g, selectX, selectY + boxHeight);
			Decoder.setTarget(mainFont);

			if (menuItems[menuIndex] == 26) {
				Decoder.drawText(Decoder.loadText(9, messageText), selectX + 2, selectY + 2, 4);
			} else if (menuItems[menuIndex] != 28) {
				++selectY;

				if (wrapData == null) {
					Decoder.drawText(messageText, selectX + 1, selectY, 4);
				} else {
					Decoder.drawWrapped(messageText, wrapData, 1, wrapData[0], selectX + 1, selectY, 4);
					selectY += Decoder.lineHeight() * (wrapData[0] - 1);
				}

				// Menu index 0 maps to moves[4] and index 4 to moves[0]. In this mode menuIndex
				// must stay within 0..4.
				Move m = unitSlots[0][currentSlot].moves[5 - menuIndex - 1];
				selectY += Decoder.lineHeight() + 2;
				g.setColor(65280);
				// The bar is scaled to 30 pixels, so hp 5 of maxHp 10 fills 15. maxHp must be
				// non-zero.
				g.fillRect(selectX + 1, selectY, 30 * m.hp / m.maxHp, 3);
				g.setColor(255);
				g.drawRect(selectX + 1, selectY, 30, 3);
				g.setColor(65280);
				selectY += 4;

				// Level 1 or more draws one chevron. Level 2 adds a second chevron 2 pixels lower.
				if (m.level >= 1) {
					g.drawLine(selectX + 1 + 4, selectY, selectX + 1, selectY + 4);
					g.drawLine(selectX + 1 + 4, selectY, selectX + 1 + 8, selectY + 4);
				}

				selectY += 2;

				if (m.level == 2) {
					g.drawLine(selectX + 1 + 4, selectY, selectX + 1, selectY + 4);
					g.drawLine(selectX + 1 + 4, selectY, selectX + 1 + 8, selectY + 4);
				}
			}

			for (int i = scrollOffset; i < scrollOffset + visibleCount; ++i) {
				panelSprites.drawAt(Tables.identityMap[menuItems[i]], g, x, y);

				if (i == menuIndex) {
					if (menuItems[menuIndex] != 28 && menuItems[menuIndex] != 26) {
						panelSprites.drawAt(31, g, x, y);
					} else {
						panelSprites.drawAt(30, g, x, y);
					}
				}

				y += 25;
			}
		} else {
			// expanding ring around the cursor
			if (menuItems[menuIndex] == 3 && isAvailable(menuItems[menuIndex])) {
				int centerX = cursor.targetX - cursor.scrollX + cursor.viewX;
				int centerY = cursor.targetY - cursor.scrollY + cursor.viewY;
				g.setColor(16777215);
				g.drawArc(centerX - 100, centerY - 100, 200, 200, this.arcStart + 2, this.arcEnd - this.arcStart);

				if (this.arcEnd < 360) {
					this.arcEnd += 20;
				} else {
					this.arcEnd = 360;

					if (this.arcStart < 360) {
						this.arcStart += 20;
					} else {
						this.arcStart = 0;
						this.arcEnd = 0;
					}
				}
			}

			int cost;
			int x        = menuX;
			int y        = menuY;

			for (int i = scrollOffset; i < scrollOffset + visibleCount; ++i) {
				if (i == menuIndex) {
					g.setColor(208724);
					g.fillRect(x - 70 + 5, y, 65, boxHeight);
					panelSprites.drawAt(40, g, x, y);
					panelSprites.drawAt(41, g, x, y + boxHeight);
				}

				if (!isAvailable(menuItems[i])) {
					panelSprites.drawAt(29, g, x, y);

					if (i == menuIndex) {
						panelSprites.drawAt(31, g, x, y);
						Decoder.drawText(Decoder.loadText(181, messageText), x - 1, y + 1, 8);
					}
				} else {
					panelSprites.drawAt(Tables.identityMap[menuItems[i]], g, x, y);

					if (i == menuIndex) {
						panelSprites.drawAt(30, g, x, y);
					}

					if (i == menuIndex) {
						switch (menuItems[i]) {
							case 14:
								Decoder.drawText(Text.create("" + score, 1), x + 3, y + 1, 4);
								break;

							case 17:
								Decoder.drawText(Text.create("" + Cell.gold, 1), x + 3, y + 1, 4);
								break;

							case 18:
								Decoder.drawText(Text.create("" + Cell.gems, 1), x + 3, y + 1, 4);
								break;

							default:
								break;
						}

						cost = getCost(menuItems[menuIndex]);

						// This test matches the wrap test above: wrapData is non-null exactly when
						// textWidth > 66.
						if (textWidth <= 66) {
							Decoder.drawText(messageText, x - 1, y + 1, 8);

							if (cost != 0) {
								Decoder.drawText(Text.create(cost + " $", 1), x - 1, y + boxHeight - 1, 40);
							}
						} else {
							Decoder.drawWrapped(messageText, wrapData, 1, wrapData[0], x - 1, y, 8);

							if (cost != 0) {
								Decoder.drawText(Text.create(cost + " $", 1), x - 1, y + boxHeight, 40);
							}
						}
					}
				}

				if (i == menuIndex) {
					panelSprites.drawAt(31, g, x, y);
				}

				if (menuItems[i] == highlightCell) {
					setLineEndpoints(x, y);
					drawAnimatedLines(g, 26, 16742195);
				}

				y += 25;
			}

			// Items after the visible window are drawn as placeholder frame 27, one per 25-pixel
			// row.
			for (int i = scrollOffset + visibleCount; i < totalItems; ++i) {
				panelSprites.drawAt(27, g, x, y);
				y += 25;
			}
		}
	}

	private void drawMessage(Graphics g, int x, int anchor, boolean clipped) {
		if (hudMessage == null) return;

		if (this.backgroundImage != null) {
			// Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
			g.drawImage(this.backgroundImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
		}

		int textY;

		if (this.overlayImage != null) {
			// Anchor 17 is TOP|HCENTER. The title text starts 20 pixels below this image, or at y
			// 70 when there is no image.
			g.drawImage(this.overlayImage, 64, 10, Graphics.TOP | Graphics.HCENTER);
			textY = this.overlayImage.getHeight() + 20;
		} else {
			textY = 70;
		}

		Voice title = hudMessage;

		if (title.titleId >= 0 && title.titleFont != null) {
			Text titleText = Decoder.loadText(title.titleId, messageText);
			Decoder.setTarget(title.titleFont);
			Decoder.drawText(titleText, 64, textY, 17);
		}

		textY += 2 * Decoder.lineHeight();
		Decoder.setTarget(hintFont);
		if (hudMessage.canRetreat()) this.arrowSprites.drawAt(3, g, 64, textY);

		if (!clipped) {
			textY += hudMessage.render(x, textY, anchor);
		} else {
			Voice voice = hudMessage;
			Decoder.setTarget(voice.font);
			// Only a window of wrapped lines is drawn, at most visibleLines lines starting after topLine.
			// The clip hides lines outside the window and is restored straight afterwards.
			int first = voice.topLine + 1;
			int count = Math.min(voice.visibleLines, voice.lines[0] - voice.topLine);
			Decoder.clipRect(g, 0, textY + voice.lineHeight, 128, voice.height - voice.lineHeight);
			Decoder.drawWrapped(voice.text, voice.lines, first, count, x, textY - voice.scrollOffset + voice.lineHeight, anchor);
			Decoder.clipRect(g, 0, 0, 128, 160);
			textY += voice.height;
		}

		if (hudMessage.canAdvance()) {
			this.arrowSprites.drawAt(4, g, 64, textY);
		}
	}

	private static void clearScreen(Graphics g) {
		// The clip is reset first so the fill covers the whole screen whatever clip was left
		// active.
		Decoder.clipRect(g, 0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
	}

 private void updateMenu() {
  if (inputCounter != 0) {
   // Counts frames that had input.
   GameData.counters[86]++;
  }

  cursor.update(this.inputCounter);

  if (this.dragging && this.inputCounter != 0) {
   centerCamera(cursor.targetX, cursor.targetY, true);
  }

  if (controlMode == 2) {
   int nextFrame = 0;

   if (this.dragging) {
    nextFrame = 7;
   } else if (cursor.state == 0) {
    nextFrame = 0 + currentSlot;
   } else if (cursor.state == 1) {
    nextFrame = 8;
   }

   // Weapon 12 always shows frame 11 and skips the slot frames.
   if (selectedWeapon == 12) {
    this.weaponButton.setFrame(11, 1);
    return;
   }

   if (cursor.state != 0 && !this.weaponButton.enabled[nextFrame]) {
    this.weaponButton.setFrame(nextFrame, 1);
   }

   if (!this.weaponButton.enabled[2 + currentSlot]) {
    this.weaponButton.setFrame(2 + currentSlot, 1);
    return;
   }
  } else if (controlMode == 1) {
   this.weaponButton.setFrame(selectedWeapon, 1);
  }
 }

	public static void removeItem(Actor actor)
	{
		short type = actor.disarmed;
		int n    = unitCount[type];
		Actor[] slots = unitSlots[type];
		int i;

		// The search stops at the first slot holding actor. i == n means it was not found, and the
		// soft keys are then left unchanged.
		for (i = 0; slots[i] != actor && i < n; ++i) {}

		if (i == n) return;

		// Type 0 entries are never removed; only their moved flag is cleared. Other types shift
		// later entries left so the first unitCount entries stay packed.
		if (type != 0)
		{
			slots[i] = null;

			for (int slot = i; slot < n - 1; ++slot) slots[slot] = slots[slot + 1];

			--unitCount[type];
		}
		else {
			slots[i].moved = false;
		}

		setStateSoftKeys();
	}

	// swaps the current and next team tables each time the timer runs out
	private static void updateTimer(int delta)
	{
		swapTimer -= delta;

		if (swapTimer <= -1000)
		{
			int[] swap = nextTeamA;
			nextTeamA  = teamA;
			teamA      = swap;
			swap       = nextTeamB;
			nextTeamB  = teamB;
			teamB      = swap;
			swapTimer  = 1000;
			++swapCount;

			if (swapCount > 1)
			{
				countersDirty = false;
				GameData.counters[45] = 0;
			}
		}
	}

	static void addEffect(int time, int x, int y, ButtonWidget image, int type)
	{
		// The pool is fixed at 30. When it is full, a new effect is dropped silently.
		if (effectCount != 30)
		{
			int slot;
			// effectCount must equal the number of non-null slots, or this search can run past a
			// free slot.
			for (slot = 0; slot < 30; ++slot) if (effects[slot] == null) break;
			++effectCount;

			(effects[slot] = new Background(image)).setAnim(type, 0, 1);

			effectX[slot] = x;
			effectY[slot] = y;
			effectT[slot] = time;
		}
	}

	private static void updateEffects(int dt)
	{
		// The count lets the scan be skipped when no effect is live.
		if (effectCount > 0)
		{
			for (int i = 0; i < 30; ++i)
			{
				if (effects[i] != null)
				{
					effects[i].advance(dt);
					// effectT holds the start time passed to addEffect plus all elapsed dt.
					effectT[i] += dt;
					// A finished animation frees its slot for addEffect to reuse.
					if (effects[i].finished)
					{
						effects[i] = null;
						--effectCount;
					}
				}
			}
		}
	}
}
