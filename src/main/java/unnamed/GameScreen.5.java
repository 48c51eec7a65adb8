package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Tables {
    private static int loadStep = 0;
    private static int screenState = 1;
    public static int boardState = 0;
    static int mode = 1;
    static Random random = new Random(System.currentTimeMillis());
    private Image bgImage;
    private Image overlayImage;
    private static ButtonWidget cachedSprite;
    private static Image backImage;
    private ButtonWidget widget;
    private ButtonWidget arrowSet;
    private ButtonWidget buttonC;
    public static Track titleText = Track.of("", 1);
    private static ButtonWidget[] buttonArray;
    static boolean tutorialDone = false;
    private static boolean flagA = false;
    private static int soundLevel;
    public static boolean vibrationEnabled = true;
    private static boolean hudVisible = true;
    private static boolean firstRun = true;
    private final Renderer renderer = new GameRenderer(this);
    public static Voice popup;
    static Object textFont;
    private static Object labelFont;
    static Object titleFont;
    private static int bannerHeight = 0;
    private static Menu currentScreen;
    private Menu introScreen;
    private Menu menu;
    static int savedLevel = 0;
    private static boolean allLevelsOpen = false;
    private int sparkX = 0;
    private int sparkY = 0;
    private int ringSize = 0;
    private int ringPause = 0;
    private static Image frameImage = null;
    private static int rightSoftKey;
    private static int leftSoftKey;
    static byte bonusIndex = 0;
    private static byte mapGroup = 0;
    static int pendingLevel;
    static int pendingIndex;
    static int gameMode;
    private static int deadCount;
    static int cursorX;
    static int cursorY;
    private static int ratingTextId;
    private static long elapsedMillis;

    /**
     * Draws the current screenState, then the soft-key labels unless a case returned early.
     */
    public final void paint(Graphics g) {
        Decoder.beginFrame(g);

        switch (screenState) {
            case 1:
                clearScreen(g);
                break;

            case 2:
                clearScreen(g);
                // Anchor 3 is HCENTER | VCENTER, which centres the image on the 128x160 screen.
                g.drawImage(frameImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 10:
            case 19:
            case 20:
            case 23:
            case 24:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
                // drawMenu resets firstRun to false at its end, so this leaves it false once the
                // menu is drawn.
                firstRun = true;
                drawMenu(g, true);
                break;

            case 5:
            case 34:
                arrowSet.draw(10, g, 64, 80);
                break;

            case 9: {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                // Multiplying before dividing keeps precision, so loadStep 14 gives a 73-pixel
                // bar and 7 gives 36.
                final int barWidth = 73 * loadStep / 14;
                // If the sprite is loaded and the tutorial is not done, positions come from the
                // sprite. Otherwise fixed positions are used.
                if (cachedSprite != null && !tutorialDone) {
                    cachedSprite.draw(0, g, 0, 0);
                    int i = cachedSprite.query(-1, 0, 0, 0);
                    int j = cachedSprite.query(-1, 0, 0, 1);
                    buttonC.drawHighlight(0, g, i, j);
                    i = cachedSprite.query(-1, 0, 1, 0);
                    j = cachedSprite.query(-1, 0, 1, 1);
                    // The bar starts 36 pixels left of the sprite's reference point.
                    i -= 36;
                    Decoder.fillRect(g, i, j, barWidth, 3);
                    buttonC.draw(0, g, i, j, 0);
                    Decoder.fillRect(g, 0, 0, 128, 160);
                    i = cachedSprite.query(-1, 0, 2, 0);
                    j = cachedSprite.query(-1, 0, 2, 1);
                    // Anchor 36 is LEFT | BOTTOM.
                    g.drawImage(backImage, i, j, Graphics.LEFT | Graphics.BOTTOM);
                    break;
                }
                buttonC.drawHighlight(0, g, 64, 80);
                Decoder.fillRect(g, 28, 108, barWidth, 3);
                buttonC.draw(0, g, 28, 108, 0);
                break;
            }

            case 11:
                // The early return here, and those in cases 21 and 25, also skips the soft-key
                // labels below. drawMenu clears firstRun after each menu draw.
                if (!firstRun) return;
                drawMessage(g, 5, 4, false);
                break;

            case 17:
                drawMessage(g, 64, 1, true);
                break;

            case 18:
                renderer.draw(g);
                break;

            case 21:
                // In modes 7, 3 and 4, the board is left as it is while a popup is open and the
                // screen has already been drawn.
                if (mode == 7 || mode == 3 || mode == 4)
                    if (popup != null && !firstRun) return;
                drawBoard(g);
                break;

            case 22:
                firstRun = true;
                drawBoard(g);
                drawMenu(g, false);
                break;

            case 25: {
                if (!firstRun) return;
                clearScreen(g);
                // The help page is drawn only when both the sprite and the popup exist. Arrows
                // mark whether paging forward or back is possible.
                if (cachedSprite != null && popup != null) {
                    cachedSprite.draw(0, g, 0, 0);
                    int i = cachedSprite.query(-1, 0, 2, 0);
                    int j = cachedSprite.query(-1, 0, 2, 1);
                    g.drawImage(backImage, i, j, Graphics.LEFT | Graphics.BOTTOM);
                    cachedSprite.draw(2, g, 0, 160);
                    popup.render(44, 41, 0);
                    if (popup.canAdvance())
                        arrowSet.draw(3, g, 80, 86, 0);
                    if (popup.canRetreat())
                        arrowSet.draw(2, g, 80, 35, 0);
                }
                break;
            }

            case 27: {
                Decoder.fillRect(g, 0, 0, 128, 160);
                g.drawImage(bgImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                int i = countLevels();
                Track track = Decoder.lookupText(151 + i, titleText);
                Decoder.setPaint(titleFont);
                Decoder.drawText(track, 64, 128, 17);
                track = Track.of("-", 1);
                track = track.append(Decoder.lookupText(154, titleText));
                track = track.append(" ");
                // Evaluated left to right, so i is incremented before becoming text. i = 2 gives
                // "3", not "21".
                track = track.append(i + 1 + "");
                track = track.append("-");
                Decoder.drawText(track, 64, 128 - Decoder.lineHeight() - 5, 17);
                break;
            }

            case 30: {
                clearScreen(g);
                if (cachedSprite != null) {
                    cachedSprite.draw(1, g, 0, 0);
                    cachedSprite.draw(2, g, 0, 160);
                    // Growing red ring at a random spot, restarted after a short pause
                    if (ringPause == 0) {
                        // ringSize cycles through 0..14, growing the ring one pixel per paint.
                        // When it wraps to 0, a new spot is picked and ringPause holds the ring off
                        // for 10 paints. Speed therefore follows the repaint rate.
                        ringSize = (ringSize + 1) % 15;
                        if (ringSize == 0) {
                            sparkX = 15 + Math.abs(random.nextInt()) % 98;
                            sparkY = 35 + Math.abs(random.nextInt()) % 55;
                            ringPause = 10;
                        } else {
                            final int diameter = ringSize;
                            g.setColor(0xff0000);
                            g.fillRect(sparkX, sparkY, 1, 1);
                            // drawArc takes the top-left corner of the bounding box, so half the
                            // diameter is subtracted to centre the ring. A diameter of 14 spans
                            // sparkX - 7 to sparkX + 7.
                            g.drawArc(sparkX - diameter / 2, sparkY - diameter / 2, diameter, diameter, 0, 360);
                        }
                    } else {
                        ringPause--;
                    }
                    Decoder.setPaint(textFont);
                    // The row height is taken with the textFont paint, which the rows use, before
                    // switching to the heading paint.
                    final int rowHeight = Decoder.lineHeight();
                    Decoder.setPaint(labelFont);
                    Decoder.drawText(Decoder.lookupText(254, titleText), 7, 25, 4);
                    Decoder.setPaint(textFont);
                    // Two row heights below the heading leaves one blank line. Labels are
                    // left-aligned at 7 and values right-aligned at 121.
                    int j = 25 + (rowHeight << 1);
                    Decoder.drawText(Decoder.lookupText(256, titleText), 7, j, 4);
                    Decoder.drawText(Track.of(pendingLevel + "", 1), 121, j, 8);
                    j = j + rowHeight;
                    Decoder.drawText(Decoder.lookupText(257, titleText), 7, j, 4);
                    Decoder.drawText(Track.of(pendingIndex + "", 1), 121, j, 8);
                    j = j + rowHeight;
                    Decoder.drawText(Decoder.lookupText(255, titleText), 7, j, 4);
                    Decoder.drawText(Track.of(gameMode + "", 1), 121, j, 8);
                    j = j + rowHeight;
                    Decoder.drawText(Decoder.lookupText(258, titleText), 7, j, 4);
                    Decoder.drawText(Track.of(deadCount + "", 1), 121, j, 8);
                    j = j + rowHeight;
                    Decoder.drawText(Decoder.lookupText(259, titleText), 7, j, 4);
                    Decoder.drawText(formatCount(cursorX), 121, j, 8);
                    j = j + rowHeight;
                    Decoder.drawText(Decoder.lookupText(260, titleText), 7, j, 4);
                    Decoder.drawText(formatCount(cursorY), 121, j, 8);
                    j = j + rowHeight;
                    Decoder.drawText(Decoder.lookupText(261, titleText), 7, j, 4);
                    Decoder.drawText(formatTime(elapsedMillis), 121, j, 8);
                    j = j + rowHeight;
                    Decoder.drawText(Decoder.lookupText(262, titleText), 7, j, 4);
                    Decoder.drawText(Decoder.lookupText(ratingTextId, titleText), 121, j, 8);
                }
                break;
            }

            case 31:
                drawMessage(g, 64, 1, true);
                break;

            default:
                break;
        }

        // Soft-key labels along the bottom edge
        if (hudVisible) {
            Decoder.fillRect(g, 0, 0, 128, 160);
            Decoder.setPaint(labelFont);
            // Centres the labels inside a 12-pixel bar at the bottom edge. With a line height of
            // 10, this gives 159.
            int i = 160 - (12 - Decoder.lineHeight()) / 2;
            // On screenState 3, the labels come from the current item set rather than the plain
            // text table. A negative action means no label.
            if (screenState == 3) {
                if (rightSoftKey >= 0)
                    Decoder.drawText(Decoder.lookupItem(Decoder.currentSet(), rightSoftKey, titleText), 126, i, 40);
                if (leftSoftKey >= 0)
                    Decoder.drawText(Decoder.lookupItem(Decoder.currentSet(), leftSoftKey, titleText), 2, i, 36);
                return;
            }
            if (rightSoftKey >= 0)
                Decoder.drawText(Decoder.lookupText(rightSoftKey, titleText), 126, i, 40);
            if (leftSoftKey >= 0)
                Decoder.drawText(Decoder.lookupText(leftSoftKey, titleText), 2, i, 36);
        }
    }

    // Formats a number with a space between thousands and the zero-padded rest
    private static Track formatCount(int value) {
        String text = "";

        if (value / 1000 > 0) {
            text = value / 1000 + " ";
            if (value % 1000 < 10)
                text = text + "00" + (value % 1000);
            else if (value % 1000 < 100)
                text = text + "0" + (value % 1000);
            else
                text = text + (value % 1000 + "");
        } else {
            text = text + " " + (value % 1000 + "");
        }
        return Track.of(text, 1);
    }

    // Formats milliseconds as minutes' and seconds''
    private static Track formatTime(final long millis) {
        String s = (millis / 60000L > 9L ? "" : "0") + millis / 60000L + "'";
        if (millis / 1000L % 60L > 9L)
            s += millis / 1000L % 60L + "''";
        else
            s += "0" + millis / 1000L % 60L + "''";

        return Track.of(s, 1);
    }

    // Fills every other row from y downwards, blending from colour startColor towards colour endColor
    private static void fillGradient(final Graphics g, final int x, int y, final int width, final int height, final int i1,
                                     final int j1, final int endColor, final int startColor) {
        final int endRed = endColor >> 16 & 0xff;
        final int endGreen = endColor >> 8 & 0xff;
        final int endBlue = endColor & 0xff;
        final int startRed = startColor >> 16 & 0xff;
        final int startGreen = startColor >> 8 & 0xff;
        final int startBlue = startColor & 0xff;
        final int rows = height / 2;

        // height / 2 rows are drawn, two pixels apart, across the full 128-pixel width. Each channel
        // moves from startColor towards endColor without reaching it on the last row. A height below 2 draws
        // nothing.
        for (int row = 0; row < rows; row++) {
            g.setColor((((endRed - startRed) * row / rows + startRed & 0xff) << 16) | (((endGreen - startGreen) * row / rows + startGreen & 0xff) << 8) |
                    (((endBlue - startBlue) * row / rows + startBlue) & 0xff));
            g.fillRect(0, y + (row << 1), 128, 1);
        }
    }

    private void drawMenu(final Graphics g, final boolean fullScreen) {
        if (currentScreen == null)
            return;

        if (fullScreen) {
            if (bgImage != null)
                g.drawImage(bgImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            else
                clearScreen(g);
            if (overlayImage != null)
                g.drawImage(overlayImage, 64, 10, Graphics.TOP | Graphics.HCENTER);
        }
        int y;

        // The title starts 20 pixels below the banner on a full screen, or at a fixed 40 when
        // drawn over the board.
        if (fullScreen)
            y = bannerHeight + 20;
        else
            y = 40;

        // A titleKey of -100 means the menu has no title.
        if (currentScreen.titleKey != -100) {
            Track track;
            if (currentScreen == introScreen)
                track = Decoder.lookupItem(currentScreen.selected, currentScreen.titleKey, null);
            else
                track = Decoder.lookupText(currentScreen.titleKey, titleText);
            Decoder.setPaint(titleFont);
            Decoder.measure(track);
            // The title is wrapped to 118 pixels. The first entry of the result is used as the
            // line count.
            final short[] lines = Decoder.wrapText(track, null, 118, (short) 124);
            Decoder.drawLines(track, lines, 1, lines[0], 64, y, 17);
            y += lines[0] * Decoder.lineHeight();
            g.setColor(2241433);
        }

        y += 15;
        Decoder.setPaint(titleFont);
        int rowHeight = Decoder.lineHeight();
        // Screen 28 gives each item two lines of height.
        if (screenState == 28)
            rowHeight += Decoder.lineHeight();
        int lineHeight = Decoder.lineHeight();

        // Scroll the visible window so that the selection stays in view
        int windowStart = currentScreen.selected;
        // Near the end of the list, the start is pulled back by the overshoot. With 10 items and
        // selection 8, 8 + 2 - 10 + 1 = 1, so the start becomes 7.
        if (currentScreen.selected + 2 >= currentScreen.itemCount - 1) {
            windowStart -= currentScreen.selected + 2 - currentScreen.itemCount + 1;
        }
        if (windowStart <= 0)
            windowStart = 0;

        int counted = 0;
        // Steps the window start back from the selection, counting visible items from the start
        // itself. It stops after two, at item 0, or three above the selection, and passes hidden
        // items (flag 8) without counting them. With 20 visible items and selection 5, the window
        // starts at 3.
        for (; counted < 2 && windowStart != 0 && windowStart + 4 > currentScreen.selected + 1; windowStart--) {
            if ((currentScreen.itemFlags[windowStart] & 8) == 0)
                counted++;
        }

        // Up arrow when visible items lie above the window
        int moreAbove = 0;
        // An up arrow is shown only if some visible item lies before the window start.
        for (int i = windowStart - 1; i >= 0; i--) {
            if ((currentScreen.itemFlags[i] & 8) == 0) {
                moreAbove = 1;
                break;
            }
        }
        if (moreAbove != 0)
            arrowSet.drawHighlight(4, g, 64, y);

        int drawn = 0;
        // At most four visible items are drawn. Items with flag 8 take no row.
        for (int item = windowStart; item < currentScreen.itemCount && drawn < 4; item++) {
            if ((currentScreen.itemFlags[item] & 8) != 0)
                continue;
            drawn++;
            Object itemFont;
            if (currentScreen.selected == item)
                itemFont = titleFont;
            else
                itemFont = textFont;
            Track label;
            if (currentScreen == introScreen)
                label = Decoder.lookupItem(item, currentScreen.itemIds[item], null);
            else
                label = Decoder.lookupText(currentScreen.itemIds[item], titleText);
            Decoder.setPaint(itemFont);
            // Items without flag 2 are plain labels. Those with it also show a value chosen by
            // their text id.
            if ((currentScreen.itemFlags[item] & 2) == 0) {
                if (currentScreen.layoutFlags[item] == 0)
                    Decoder.drawText(label, 64, y, 1);
                else
                    Decoder.drawText(label, 3, y, 4);
                // On screen 7, ids 151, 152 and 153 need levels 0, 4 and 8, and other ids keep 0.
                // Markers flank an entry whose level is above savedLevel while allLevelsOpen is false.
                if (screenState == 7) {
                    int requiredLevel = 0;
                    switch (currentScreen.itemIds[item]) {
                        case 151: // '\227'
                            requiredLevel = 0;
                            break;

                        case 152: // '\230'
                            requiredLevel = 4;
                            break;

                        case 153: // '\231'
                            requiredLevel = 8;
                            break;
                    }
                    if (requiredLevel > savedLevel && !allLevelsOpen) {
                        int textWidth = Decoder.measure(label);
                        if (currentScreen.layoutFlags[item] == 0) {
                            // The centred text spans (128 - width) / 2 to (128 + width) / 2. Each
                            // marker sits 7 pixels outside an edge.
                            arrowSet.draw(7, g, (128 - textWidth) / 2 - 7, y + rowHeight / 2);
                            arrowSet.draw(7, g, (textWidth + 128) / 2 + 7, y + rowHeight / 2);
                        } else {
                            arrowSet.draw(7, g, 10, y + rowHeight / 2);
                            arrowSet.draw(7, g, textWidth + 3 + 7, y + rowHeight / 2);
                        }
                    }
                }
            } else {
                int labelWidth = Decoder.measure(label);
                // Three pixels past the right edge of a centred label, where the value text
                // starts.
                int valueX = (labelWidth + 128) / 2 + 3;
                switch (currentScreen.itemIds[item]) {
                    case 34: // '"'
                        // The value is text 5 when soundLevel is non-zero or vibrationEnabled or flagA is
                        // set, and text 6 otherwise.
                        Track soundValue = Decoder.lookupText(5 + (soundLevel != 0 ? 0 : 1), null);
                        soundValue = label.append(" ").append(soundValue);
                        if (currentScreen.layoutFlags[item] == 0)
                            Decoder.drawText(soundValue, 64, y, 1);
                        else
                            Decoder.drawText(soundValue, 3, y, 4);
                        if (currentScreen.selected == item) {
                            int width = Decoder.measure(soundValue);
                            arrowSet.drawHighlight(7, g, (128 - width) / 2 - 2, y + rowHeight / 2);
                            arrowSet.drawHighlight(6, g, (128 - width) / 2 + width + 2, y + rowHeight / 2);
                        }
                        break;

                    case 42: // '*'
                        if (currentScreen.layoutFlags[item] == 0)
                            Decoder.drawText(label, 64, y, 1);
                        else
                            Decoder.drawText(label, 3, y, 4);
                        Decoder.setPaint(textFont);
                        Track bonusValue = Decoder.lookupText(43 + bonusIndex, null);
                        if (currentScreen.selected == item) {
                            // Measured after switching to textFont, so the arrows fit the width of
                            // the value as drawn.
                            int width = Decoder.measure(bonusValue);
                            if (currentScreen.layoutFlags[item] == 0)
                                Decoder.drawText(bonusValue, valueX, y + lineHeight, 4);
                            else
                                Decoder.drawText(bonusValue, 114, y + lineHeight, 8);
                            // The value sits on the next line. The arrows go three quarters of a
                            // line lower, with the right one fixed at 114.
                            arrowSet.drawHighlight(7, g, 128 - width - 9 - 3 - 2, y + lineHeight + 3 * lineHeight / 4);
                            arrowSet.drawHighlight(6, g, 114, y + lineHeight + 3 * lineHeight / 4);
                        } else if (currentScreen.layoutFlags[item] == 0)
                            Decoder.drawText(bonusValue, valueX, y + lineHeight, 4);
                        else
                            Decoder.drawText(bonusValue, 125, y + lineHeight, 8);
                        break;

                    case 47: // '/'
                        Track vibrationValue = Decoder.lookupText(5 + (vibrationEnabled ? 0 : 1), null);
                        vibrationValue = label.append(" ").append(vibrationValue);
                        if (currentScreen.layoutFlags[item] == 0)
                            Decoder.drawText(vibrationValue, 64, y, 1);
                        else
                            Decoder.drawText(vibrationValue, 3, y, 4);
                        if (currentScreen.selected == item) {
                            int width = Decoder.measure(vibrationValue);
                            arrowSet.drawHighlight(7, g, (128 - width) / 2 - 2, y + rowHeight / 2);
                            arrowSet.drawHighlight(6, g, (128 - width) / 2 + width + 2, y + rowHeight / 2);
                        }
                        break;

                    case 48: // '0'
                        if (currentScreen.layoutFlags[item] == 0)
                            Decoder.drawText(label, 64, y, 1);
                        else
                            Decoder.drawText(label, 3, y, 4);
                        Track groupValue = Decoder.lookupText(115 + mapGroup, null);
                        if (currentScreen.selected == item) {
                            Decoder.setPaint(textFont);
                            int width = Decoder.measure(groupValue);
                            if (currentScreen.layoutFlags[item] == 0)
                                Decoder.drawText(groupValue, valueX, y + Decoder.lineHeight(), 4);
                            else
                                Decoder.drawText(groupValue, 114, y + lineHeight, 8);
                            arrowSet.drawHighlight(7, g, 128 - width - 9 - 3 - 2, y + lineHeight + 3 * lineHeight / 4);
                            arrowSet.drawHighlight(6, g, 114, y + lineHeight + 3 * lineHeight / 4);
                        } else if (currentScreen.layoutFlags[item] == 0)
                            Decoder.drawText(groupValue, valueX, y + lineHeight, 4);
                        else
                            Decoder.drawText(groupValue, 125, y + lineHeight, 8);
                        break;

                    case 49: // '1'
                        if (currentScreen.layoutFlags[item] == 0)
                            Decoder.drawText(label, 64, y, 1);
                        else
                            Decoder.drawText(label, 3, y, 4);
                        Track flagValue = Decoder.lookupText(5 + (flagA ? 0 : 1), null);
                        if (currentScreen.layoutFlags[item] == 0)
                            Decoder.drawText(flagValue, valueX, y, 4);
                        else
                            Decoder.drawText(flagValue, 125, y, 8);
                        break;
                }
            }
            y += rowHeight;
        }

        // Down arrow when more than four visible items remain from the window start
        int remaining = 0;
        // A down arrow is shown when more than the four drawable visible items remain from the
        // window start.
        for (int i = windowStart; i < currentScreen.itemCount; i++) {
            if ((currentScreen.itemFlags[i] & 8) == 0)
                remaining++;
        }
        if (remaining > 4) {
            arrowSet.drawHighlight(5, g, 64, y + 3);
        }
        arrowSet.setEnabled(4, 1);
        arrowSet.setEnabled(5, 1);
        arrowSet.setEnabled(7, 1);
        arrowSet.setEnabled(6, 1);
        // Marks the menu as drawn. Cases 11, 21 and 25 of paint read this before redrawing.
        firstRun = false;
    }
}
