package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is held in static fields shared by every instance. The layout assumes a
 * 128-pixel-wide screen.
 */
public final class GameScreen implements Tables {
    private static int screenState = 1;
    private static int dialogState = -1;
    public static int boardState = 0;
    static int mode = 1;
    static int stage = 1;
    private Image backImage;
    private static ButtonWidget sharedSprite;
    public static int lives;
    private ButtonWidget cursorSprites;
    private ButtonWidget arrowSet;
    private ButtonWidget buttonC;
    public static Unit[][] unitGroups = new Unit[3][];
    public static int selectedUnit = 0;
    public static int level = 1;
    public static Track titleText = Track.fromString("", 1);
    private static ButtonWidget[] buttonArray;
    private ButtonWidget cursorLayer;
    private ButtonWidget alertSet;
    private ButtonWidget labelSprite;
    static boolean paused = false;
    private boolean dragging = false;
    static Camera camera;
    static Camera secondCamera;
    private static boolean enabled = true;
    public static Voice popup;
    private int offset;
    static Object textFont;
    private static Object labelFont;
    static Object titleFont;
    private Controller controller;
    private static int currentX;
    private static int currentY;
    private static int headingFrame = 0;
    private int focusIndex = 1;
    public static int[] menuItems = {1, 2, 3, 4};
    public static int actionIndex = 0;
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
    static Rect dialogRect = new Rect();
    static Rect innerBox = new Rect();
    static Rect itemBounds = new Rect();
    private int startX = 0;
    private int startY = 0;
    private int cornerAX = 0;
    private int cornerAY = 0;
    private int cornerBX = 0;
    private int cornerBY = 0;
    private int endX = 0;
    private int endY = 0;
    static boolean dirty = false;
    static int[] layerStartX;
    static int[] layerStartY;
    static int[] layerEndX;
    static int[] layerEndY;
    static int layerCount = 0;
    static int pathProgress = 0;
    static short[] layerBreaks;
    static int textTimer = 0;
    static int layerTextId;
    private static Effect[] effects = new Effect[30];
    private static int[] effectX = new int[30];
    private static int[] effectY = new int[30];
    private static int[] effectTimer = new int[30];
    private static int effectCount = 0;
    static short highlightCell;
    public static boolean bonusActive = false;
    public static long bonusTimer;
    public static long bonusLimit;
    public static short highlightId;
    public static Particle[] particles = new Particle[100];
    public static int particleCount = 0;

    /**
     * Layers are painted in order, so later steps cover earlier ones. The camera clip is set first
     * and stays in effect for everything after it.
     */
    private void drawBoard(Graphics g) {
        // 1. Фоновое изображение
        Decoder.setClip(g, camera.screenX, camera.screenY, camera.clipWidth, camera.clipHeight);
        camera.paint(g);

        // 2. Сетка (только в режиме 1)
        if (mode == 1) {
            // World-to-screen conversion: subtract the scroll, then add the camera's screen
            // origin.
            int baseX = gridOriginX - camera.scrollX + camera.screenX;
            int baseY = gridOriginY - camera.scrollY + camera.screenY;

            // Isometric layout. Each row moves the start 10 right and 24 down, and each column
            // moves 24 right and 10 up. The cells array is indexed row * 5 + col, so it needs at
            // least 25 entries.
            for (int row = 0; row < 5; row++) {
                int x = baseX + row * 10;
                int y = baseY + row * 24;
                for (int col = 0; col < 5; col++) {
                    // Type -3 cells get no outline. Type -2 cells, or every cell when boardState
                    // is 3, use the first colour.
                    if (cells[row * 5 + col].type != -3) {
                        if (boardState == 3 || cells[row * 5 + col].type == -2) {
                            g.setColor(0x8FD4);
                        } else {
                            g.setColor(0xFD24);
                        }
                        g.setStrokeStyle(Graphics.DOTTED);
                        // четыре линии, образующие ромб
                        g.drawLine(x + 1 - 5, y + 1 + 5,
                                x + 1 + 24 - 2 - 5, y + 1 - 5);
                        g.drawLine(x + 1 + 24 - 2 - 5, y + 1 - 5,
                                x + 1 + 24 - 2 + 5, y + 1 + 24 - 2 - 5);
                        g.drawLine(x + 1 + 24 - 2 + 5, y + 1 + 24 - 2 - 5,
                                x + 1 + 5, y + 1 + 24 - 2 + 5);
                        g.drawLine(x + 1 + 5, y + 1 + 24 - 2 + 5,
                                x + 1 - 5, y + 1 + 5);
                        g.setStrokeStyle(Graphics.SOLID);
                    }
                    x += 24;   // шаг по X для следующего столбца
                    y -= 10;   // сдвиг вверх для следующего столбца
                }
            }

            // Подсветка выделенной ячейки
            startX = baseX + cellY * 10 + cellX * 24;
            // Same formula as the grid loop with row = cellY and col = cellX. (cellX << 1) * 5 is
            // cellX * 10, the upward shift per column. For example, cellX 2 and cellY 1 give x =
            // baseX + 58 and y = baseY + 4.
            startY = baseY + cellY * 24 - (cellX << 1) * 5;
            cornerAX = startX + 24 - 5 - 1;
            cornerAY = startY - 5 + 1;
            cornerBX = startX + 24 + 5 - 1;
            cornerBY = startY + 24 - 5 - 1;
            endX = startX + 5 + 1;
            endY = startY + 24 + 5 - 1;
            // Runs only after the corner fields are computed, because they all read the unadjusted
            // top-left. Moving these two lines up shifts every corner by 5 or 6 pixels.
            startX = startX - 5 + 1;
            startY = startY + 5 + 1;

            if (boardState == 1) {
                // Green when the selected cell's type is -1, red otherwise.
                int highlightColor = (cells[cellY * 5 + cellX].type == -1) ? 0x85D537 : 0xD5373B;
                // Two triangles sharing the edge from (startX, startY) to (cornerBX, cornerBY) fill
                // the whole diamond.
                Decoder.fillTriangle(startX, startY, cornerAX, cornerAY, cornerBX, cornerBY, highlightColor);
                Decoder.fillTriangle(startX, startY, endX, endY, cornerBX, cornerBY, highlightColor);
            }
            drawAnimatedLines(g, 24, 0xFFFFFF);
        }

        // 3. Ячейки поля
        for (int i = 0; i < 25; i++) {
            // Negative types have nothing to draw. Cells more than 24 beyond the view on any side
            // are culled.
            if (cells[i].type < 0) continue;
            // вне экрана?
            if (camera.scrollX > cells[i].px + 24 ||
                    camera.scrollY > cells[i].py + 24 ||
                    camera.scrollX + camera.viewWidth + 24 < cells[i].px ||
                    camera.scrollY + camera.viewHeight + 24 < cells[i].py) continue;

            int sx = 0, sy = 0;
            int tx = 0, ty = 0;

            // sx, sy, tx and ty stay 0 unless this cell's type is the highlighted one.
            if (highlightId != -1 && cells[i].type == highlightId) {
                sx = cells[i].px - camera.scrollX + camera.screenX;
                sy = cells[i].py - camera.scrollY + camera.screenY;
                // The cell's px and py are its centre, so subtracting 12 gives the top-left of its
                // 24-pixel box. The corner math below matches the grid highlight.
                startX = sx - 12;
                startY = sy - 12;
                cornerAX = startX + 24 - 5 - 1;
                cornerAY = startY - 5 + 1;
                cornerBX = startX + 24 + 5 - 1;
                cornerBY = startY + 24 - 5 - 1;
                endX = startX + 5 + 1;
                endY = startY + 24 + 5 - 1;
                startX = startX - 5 + 1;
                startY = startY + 5 + 1;

                drawAnimatedLines(g, 24, 0xFF7733);

                // The centre of the selected grid cell uses the same formula as the grid, shifted
                // by 12 to the middle.
                tx = gridOriginX - camera.scrollX + camera.screenX + 12
                        + cellY * 10 + cellX * 24;
                ty = gridOriginY - camera.scrollY + camera.screenY + 12
                        + cellY * 24 - (cellX << 1) * 5;
            }

            cells[i].draw(g);  // отрисовка самой ячейки

            // Both screen coordinates must differ from the selected cell's centre; if either
            // matches, the marker is skipped. For cells that are not highlighted, sx, tx, sy and
            // ty all stay 0, so this is false anyway.
            if (highlightId != -1 && cells[i].type == highlightId
                    && sx != tx && sy != ty) {
                cursorSprites.drawAnimated(10, g, sx, sy - 12);
                // Advances once per matching cell drawn, so several matching cells in one frame
                // step animation 10 several times.
                cursorSprites.step(10, 1);
            }
        }

        // 4. Эффекты/частицы
        for (int i = 0; i < particleCount; i++) {
            if (particles[i] != null) {
                particles[i].draw(g);
            }
        }

        // 5. Активный юнит
        if (unitGroups[0][selectedUnit] != null
                && unitGroups[0][selectedUnit].active) {
            unitGroups[0][selectedUnit].animate();
        }

        // 6. Дополнительные подсказки (только в режиме 1)
        if (mode == 1) {
            // Shown only when boardState is 0, screenState is 21 and the selected cell type is
            // non-negative. The type indexes codeIndices, so negatives must not reach it.
            if (boardState == 0 && screenState == 21
                    && cells[cellY * 5 + cellX].type >= 0) {
                g.setColor(0);
                titleText = Decoder.loadText(codeIndices[cells[cellY * 5 + cellX].type], titleText);
                Decoder.setFont(labelFont);
                int textWidth = Decoder.textWidth(titleText);
                int textHeight = Decoder.fontHeight();
                int boxWidth = textWidth + 10;
                // The box is centred on a 128-wide screen. For example, a text width of 40 gives a
                // box of 50 at x = 39. The text is drawn from x 64 with anchor 1.
                g.fillRect((128 - boxWidth) / 2, 28, boxWidth, textHeight + 2);
                Decoder.drawText(titleText, 64, 29, 1);
            }
        }

        // 7. HUD или специфичные для раунда элементы (mode == 2)
        if (mode == 2) {
            if (unitGroups[0] != null) {
                for (int side = 0; side < 2; side++) {
                    if (unitGroups[0][side] != null
                            && unitGroups[0][side].active) {
                        // юнит сместился от исходной точки не менее чем на 20
                        if (DataIO.distance(unitGroups[0][side].x - unitGroups[0][side].originX,
                                unitGroups[0][side].y - unitGroups[0][side].originY) >= 20) {
                            int screenX = unitGroups[0][side].x - camera.scrollX + camera.screenX;
                            int screenY = unitGroups[0][side].y - camera.scrollY + camera.screenY;
                            // Here the step comes before the draw, unlike animation 10 above.
                            cursorSprites.step(4 + side, 1);
                            cursorSprites.drawAnimated(4 + side, g, screenX, screenY);
                        }
                    }
                }
            }
            // screenState 22 hides the HUD here, and also the hints, the animated text and the
            // bonus timer below.
            if (screenState != 22) {
                Hud.draw(g);
            }
        }

        // 8. HUD для режимов 6 и 7
        if ((mode == 6 || mode == 7) && screenState != 22) {
            Hud.draw(g);
        }

        // 9. Всплывающие эффекты/анимации (busy)
        if (busy) {
            switch (actionType) {
                case 17:
                    // A non-negative attemptCount plays animation 2. Otherwise the fixed frame
                    // headingFrame is drawn.
                    if (attemptCount >= 0) {
                        alertSet.drawAnimated(2, g,
                                currentX - camera.scrollX + camera.screenX,
                                currentY - camera.scrollY + camera.screenY);
                    } else {
                        alertSet.drawFrame(headingFrame, g,
                                currentX - camera.scrollX + camera.screenX,
                                currentY - camera.scrollY + camera.screenY);
                    }
                    break;
                case 18:
                    labelSprite.drawFrame(headingFrame, g,
                            currentX - camera.scrollX + camera.screenX,
                            currentY - camera.scrollY + camera.screenY);
                    break;
                case 27:
                    cursorLayer.drawAnimated(focusIndex, g,
                            strikeX - camera.scrollX + camera.screenX,
                            strikeY - camera.scrollY + camera.screenY);
                    if (attackTicks < 2000) {
                        // The grid spacing grows by one pixel every 300 ticks: 2 at tick 0, 7 at
                        // tick 1500, and 8 from 1800 up to the 2000 cutoff. A wider spacing gives
                        // fewer lines.
                        int rowSpacing = 2 + (attackTicks / 300);
                        int rows = camera.viewHeight / rowSpacing;
                        g.setColor(0xFFFFFF);
                        for (int row = 0; row < rows; row++) {
                            g.fillRect(0, camera.screenY + row * rowSpacing, 128, 1);
                        }
                        int columnSpacing = 2 + (attackTicks / 300);
                        int cols = camera.viewWidth / columnSpacing;
                        for (int col = 0; col < cols; col++) {
                            // Vertical lines start at x 0, and the horizontal ones span 128
                            // pixels. Neither adds camera.screenX.
                            g.fillRect(col * columnSpacing, camera.screenY, 1, camera.viewHeight);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // 10. Анимация эффектов
        if (effectCount > 0) {
            // Scans all 30 slots regardless of effectCount, which only gates the loop. A negative
            // timer hides a slot.
            for (int i = 0; i < 30; i++) {
                if (effects[i] != null && effectTimer[i] >= 0) {
                    int screenX = effectX[i] - camera.scrollX + camera.screenX;
                    int screenY = effectY[i] - camera.scrollY + camera.screenY;
                    effects[i].draw(g, screenX, screenY);
                }
            }
        }

        // 11. Анимированный текст
        if (dirty && screenState != 22) {
            titleText = Decoder.loadText(layerTextId, titleText);
            for (int iLayer = 0; iLayer < layerCount; iLayer++) {
                int curX, curY;
                if (pathProgress >= 0) {
                    // pathProgress 1000 places the layer at its start and 0 at its end. For
                    // example, start 0, end 100 and progress 250 give 0 + 100 * 750 / 1000 = 75.
                    // Multiplying before dividing keeps integer precision.
                    curX = layerStartX[iLayer] + (layerEndX[iLayer] - layerStartX[iLayer])
                            * (1000 - pathProgress) / 1000;
                    curY = layerStartY[iLayer] + (layerEndY[iLayer] - layerStartY[iLayer])
                            * (1000 - pathProgress) / 1000;
                } else {
                    // A negative progress snaps every layer to its end point.
                    curX = layerEndX[iLayer];
                    curY = layerEndY[iLayer];
                }
                Decoder.setFont(titleFont);
                // layerBreaks holds layerCount + 1 boundaries, and layer i draws the characters from
                // layerBreaks[i] up to layerBreaks[i + 1].
                Decoder.drawTextRange(titleText, layerBreaks[iLayer],
                        layerBreaks[iLayer + 1] - layerBreaks[iLayer], curX, curY);
            }
        }

        // 12. Общий UI (если не режимы 6/7)
        if (mode != 6 && mode != 7) {
            int cursorX = camera.screenX + (camera.cursorX) - camera.scrollX;
            int cursorY = camera.screenY + (camera.cursorY) - camera.scrollY;

            if (mode == 2) {
                int cursorAnim = 0;
                if (dragging) {
                    cursorAnim = 7;
                    // Sets the camera state while drawing. The mode stays 1 after dragging ends,
                    // so the next frame uses animation 8.
                    camera.cursorMode = 1;
                    g.setColor(0xFF0000);
                    // Разметка зоны
                    g.fillRect(cursorX - 40,       cursorY - 40,        34, 2); // top-left H
                    // The bracket spans 80x80 around the cursor. Each 34-long segment stops 6 from
                    // the centre, leaving a 12-pixel gap in the middle of every side. For example,
                    // the top edge covers -40..-6 and +6..+40.
                    g.fillRect(cursorX + 6,        cursorY - 40,        34, 2); // top-right H
                    g.fillRect(cursorX - 40,       cursorY + 40,        34, 2); // bottom-left H
                    g.fillRect(cursorX + 6,        cursorY + 40,        34, 2); // bottom-right H
                    g.fillRect(cursorX - 40,       cursorY - 40,         2, 34); // top-left V
                    g.fillRect(cursorX - 40,       cursorY + 6,          2, 34); // bottom-left V
                    g.fillRect(cursorX + 40,       cursorY - 40,         2, 34); // top-right V
                    g.fillRect(cursorX + 40,       cursorY + 6,          2, 34); // bottom-right V
                    // Inner ticks are 13 long and inset 8 from each outer corner.
                    g.fillRect(cursorX - 40 + 8,   cursorY - 40 + 8,    13, 2);
                    g.fillRect(cursorX + 40 - 13-8, cursorY - 40+8,    13, 2);
                    g.fillRect(cursorX - 40 + 8,   cursorY + 40 - 8,    13, 2);
                    g.fillRect(cursorX + 40 - 13-8, cursorY + 40 - 8,    13, 2);
                    g.fillRect(cursorX - 40 + 8,   cursorY - 40 + 8,     2, 13);
                    g.fillRect(cursorX - 40 + 8,   cursorY + 40 - 8- 13, 2, 13);
                    g.fillRect(cursorX + 40 - 8,   cursorY - 40 + 8,     2, 13);
                    g.fillRect(cursorX + 40 - 8,   cursorY + 40 - 8- 13, 2, 13);
                } else if (camera.cursorMode == 0) {
                    cursorAnim = selectedUnit;
                } else if (camera.cursorMode == 1) {
                    cursorAnim = 8;
                }

                // lives equal to 12 replaces the whole cursor with animation 11.
                if (lives != 12) {

                    // Shows the static frame 10 * selectedUnit when in cursor mode 0 or once the
                    // chosen animation has finished.
                    if (camera.cursorMode == 0 || cursorSprites.finished[cursorAnim]) {
                        cursorSprites.drawFrame(10 * selectedUnit, g, cursorX, cursorY);
                    } else {
                        cursorSprites.drawAnimated(cursorAnim, g, cursorX, cursorY);
                    }

                    if (!cursorSprites.finished[2 + selectedUnit]) {
                        cursorSprites.drawAnimated(2 + selectedUnit, g,
                                camera.cursorX - camera.scrollX + camera.screenX,
                                camera.cursorY - camera.scrollY + camera.screenY);
                    }
                } else {
                    cursorSprites.drawAnimated(11, g, cursorX, cursorY);
                }
            } else if (mode == 1) {
                cursorSprites.drawAnimated(lives, g, cursorX, cursorY);
            }

            // Панель выбора предметов
            if (paused) {
                // Menu slots are 26 wide and centred on the 128-pixel screen. With 4 items the
                // width is 104, so x = 12.
                int menuX = (128 - 26 * menuItems.length) / 2;
                g.setColor(0x032F54);
                g.fillRect(menuX, 115, 26 * menuItems.length, 25);
                g.setColor(0xFFFFFF);
                // The border sits one pixel outside the filled panel on every side.
                g.drawRect(menuX - 1, 114, 26 * menuItems.length + 2, 27);

                for (int idx = 0; idx < menuItems.length; idx++) {
                    if (isAvailable(menuItems[idx])) {
                        // identityMap turns an item id into its sprite frame. Unavailable items
                        // show frame 29, and frame 30 is overlaid on the selected slot.
                        extraSprite.drawFrame(identityMap[menuItems[idx]], g, menuX, 115);

                        if (idx == actionIndex) {
                            // Stock counts are shown only for items 18 and 17, and only in the
                            // selected slot.
                            if (menuItems[idx] == 18) {
                                Decoder.setFont(textFont);
                                Track listText = Track.fromString("" + Cell.secondItemStock, 1);
                                Decoder.drawText(listText, menuX + 3, 116, 4);
                            } else if (menuItems[idx] == 17) {
                                Decoder.setFont(textFont);
                                Track listText = Track.fromString("" + Cell.firstItemStock, 1);
                                Decoder.drawText(listText, menuX + 3, 116, 4);
                            }
                        }
                    } else {
                        extraSprite.drawFrame(29, g, menuX, 115);
                    }

                    // Подсветка текущего пункта
                    if (idx == actionIndex) {
                        extraSprite.drawFrame(30, g, menuX, 115);
                    }
                    if (menuItems[idx] == highlightCell) {
                        // The outline is set to this slot's position and drawn 26 wide to match
                        // the slot width.
                        setLineEndpoints(menuX, 115);
                        drawAnimatedLines(g, 26, 0xFF7733);
                    }
                    menuX += 26;
                }
            } else if (boardState == 1 && mode == 1) {
                drawMenu(g);
            }

            // Restores the default font after the stock counts switch to textFont.
            Decoder.setFont(labelFont);
        }

        // 15. Текстовые диалоги (popup)
        if (mode == 3 && popup != null) {
            drawOverlayPanel(g, 33, popup);
        }

        if (mode == 4 && popup != null) {
            // dialogState 6 and 7 use the list layout, and every other state uses the overlay.
            if (dialogState == 6 || dialogState == 7) {
                drawListPanel(g, popup);
            } else {
                drawOverlayPanel(g, 32, popup);
            }
        }

        if (mode == 5 && popup != null) {
            drawDialog(g, popup);
        }

        // 16. Оверлей
        paintScreen(g);

        // 17. «Bonus» таймер (screenState != 22)
        if (bonusActive && screenState != 22) {
            long remainingMs = bonusLimit - bonusTimer;
            new StringBuffer().append("").append(
                    remainingMs / 1000L / 60L
            ).toString();

            Decoder.setFont(labelFont);
            Decoder.drawText(formatTime(remainingMs), 123, 33, 24);

            // The 120000 and 30000 ms thresholds are two minutes and thirty seconds. These flags
            // are only ever set to 1 here, and they are set again on every frame below the
            // threshold.
            if (remainingMs < 120000L) {
                Stats.flags[84] = 1;
            }
            if (remainingMs < 30000L) {
                Stats.flags[85] = 1;
            }
        }
    }

    /**
     * ic is the frame drawn at dialogRect, 33 or 32 from the callers.
     */
    private void drawOverlayPanel(Graphics g, int ic, Voice voice) {
        drawBackground(g);
        g.setColor(0);
        g.fillRect(itemBounds.x, itemBounds.y, itemBounds.width, itemBounds.height);

        extraSprite.drawFrame(ic, g, dialogRect.x, dialogRect.y);
        g.setColor(0x17344C);
        // Every other row is filled, producing stripes.
        for (int i = 0; i < innerBox.height; i += 2) {
            g.fillRect(innerBox.x, innerBox.y + i, innerBox.width, 1);
        }
        // The accent line is drawn only when the text box is offset from the item box.
        if (itemBounds.x != innerBox.x) {
            g.setColor(0x089DAB);
            g.fillRect(innerBox.x, innerBox.y, 1, innerBox.height);
        }

        if (voice != null) {
            voice.render(innerBox.x + (innerBox.width >> 1) + 1,
                    innerBox.y + 2, 1);
        }
        // The down arrow at the bottom centre means more text follows, and the up arrow at the top
        // means earlier text exists.
        if (voice.canAdvance()) {
            arrowSet.drawAnimated(3, g,
                    dialogRect.x + dialogRect.width / 2,
                    dialogRect.y + dialogRect.height);
            arrowSet.step(3, 1);
        }
        if (voice.canRetreat()) {
            arrowSet.drawAnimated(2, g,
                    dialogRect.x + dialogRect.width / 2,
                    dialogRect.y);
            arrowSet.step(2, 1);
        }
    }

    private void drawListPanel(Graphics g, Voice voice) {

        drawBackground(g);
        g.setColor(0x000000); // #000000 — чёрный фон списка
        g.fillRect(itemBounds.x, itemBounds.y, itemBounds.width, itemBounds.height);
        g.setColor(0x17344C);
        // Runs to height + 2. For a height of 10 the rows drawn are 0, 2 … 10, so the last row
        // lands just below the box.
        for (int i = 0; i < (itemBounds.height + 2); i += 2) {
            g.fillRect(itemBounds.x, itemBounds.y + i, itemBounds.width, 1);
        }

        extraSprite.drawFrame(34, g, dialogRect.x, dialogRect.y);

        if (dialogState != 6) {
            // Определяем набор кнопок по menuItems[actionIndex]
            int one = -1, two = -1;
            // Ids 10 and 11 share button 0. Id 14 draws its own frame shifted 13 left and 12 up.
            // Ids 15 and 16 draw two buttons at the same point. Any other id draws nothing here.
            switch (menuItems[actionIndex]) {
                case 10: one = 0; break;
                case 11: one = 0; break;
                case 12: one = 2; break;
                case 13: one = 3; break;
                case 14:
                    extraSprite.drawFrame(menuItems[actionIndex], g,
                            itemBounds.x + (innerBox.x - itemBounds.x)/2 - 13,
                            itemBounds.y + itemBounds.height/2 - 12);
                    break;
                case 15: one = 4; two = 5; break;
                case 16: one = 6; two = 7; break;
            }

            if (one != -1) {
                // The button's frame is reset to 0 before every draw.
                buttonArray[one].frame = 0;
                buttonArray[one].drawFrame(0, g,
                        itemBounds.x + (innerBox.x - itemBounds.x)/2,
                        itemBounds.y + itemBounds.height/2);
            }
            if (two != -1) {
                buttonArray[two].frame = 0;
                buttonArray[two].drawFrame(0, g,
                        itemBounds.x + (innerBox.x - itemBounds.x)/2,
                        itemBounds.y + itemBounds.height/2);
            }
        } else {
            // Если dialogState == 6, рисуем иконку из Cell.iconSprite
            Cell.iconSprite.drawFrame(0 + menuItems[actionIndex],
                    g,
                    itemBounds.x + (innerBox.x - itemBounds.x)/2,
                    itemBounds.y + itemBounds.height/2);
        }

        voice.render(innerBox.x + (innerBox.width >> 1) + 1, innerBox.y + 2, 1);
        if (voice.canAdvance()) {
            arrowSet.drawAnimated(3, g,
                    dialogRect.x + dialogRect.width / 2,
                    dialogRect.y + dialogRect.height);
            arrowSet.step(3, 1);
        }
        if (voice.canRetreat()) {
            arrowSet.drawAnimated(2, g,
                    dialogRect.x + dialogRect.width / 2,
                    dialogRect.y);
            arrowSet.step(2, 1);
        }
    }
}
