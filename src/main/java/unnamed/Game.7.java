/*
 * Draws one frame of the game screen through drawFrame, using static and instance fields that hold
 * the camera, the 4x4 build grid, the squads, missiles, effects and dialogs. Layers are painted in
 * a fixed order, so later ones cover earlier ones: tile map, grid and buildings, squads, missiles,
 * particles, strips, cursor, build menu, coin HUD, edge arrow, dialogs, banner. The mode field
 * chooses which layers appear. While drawing, the method also sets fadeDirection and fadeLevel,
 * and a later write in the same frame replaces an earlier one. It also advances animation
 * counters, so each call counts as one frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Game {

    private byte[] hitSpanOffsets = {3, 4};
    private static byte screenState = 1;
    private static byte gameMode = 1;
    private static byte lastKey = -1;
    private static byte cursorMode = 0;
    private static byte pendingFlag = 0;
    /**
     * Chooses the layers drawFrame paints: 1 shows the build grid, labels and build menu, 2 shows
     * missiles and the targeting cursor, 3 and 4 show a dialog. Particles are skipped in 3 and 4.
     */
    static byte mode = 1;
    /**
     * Entries 0 and 1 are the two squads that activeVehicle picks from. Another unitCounts[1]
     * entries follow from index 2, so the array must hold at least 2 + unitCounts[1] items.
     */
    public static Squad[] spriteSheets;
    /**
     * Index into spriteSheets for the squad whose markers are drawn on top; it also picks the
     * cursor and flag colour (0 or other).
     */
    public static byte activeVehicle = 0;
    public static byte lapCount = 0;
    public static int featureMask = 1;
    public static int frameCounter = 1;
    private static int counter = 0;
    private static EncodedText activeDialog;
    private boolean targeting = false;
    static boolean paused = false;
    private static boolean keyHeld;
    public static boolean visible = true;
    private static boolean running = true;
    private long clockTicks;
    /**
     * blockSizes is assigned inside this initializer, so it is set as soon as the class
     * initializes, and blockTypes gets one entry per row of it (4).
     */
    private static byte[] blockTypes = new byte[(Game.blockSizes = new int[][]{
            {0x4000, 0x100, 0x4000, 0x10000},
            {0x400, 0x100, 0x400, 0x10000},
            {0x10000, 0x400, 0x10000, 0x100},
            {0x100, 0x400, 0x100, 0x4000}
    }).length];
    private static ScrollList dialog;
    private static Object backgroundImage2;
    private static Object bannerImage;
    private static byte[] dataA;
    private static byte[] buffer;
    private CircularList attackSeq;
    private EncodedText cachedImage = null;
    private short[] cachedRects = null;
    private static byte[] commandList;
    private static byte commandIndex = 0;
    /**
     * Sixteen cells of the 4x4 build grid, indexed (row << 2) + col. A type of 0 or more means the
     * entry is a PlacedBuilding and may be cast. -3 gets no outline, -2 gets the other outline
     * colour, and -1 shows the wrapped help text.
     */
    public static Building[] cells;
    /**
     * Grid cursor column and row; both must stay in 0..3 because they index cells without a bounds
     * check.
     */
    public static short cursorCol = 0;
    public static short cursorRow = 0;
    /**
     * World position of the grid's top-left corner; subtracting scrollX2/scrollY2 gives its screen
     * position.
     */
    public static short originX;
    public static short originY;
    private boolean bossActive = false;
    private short effectTimer = 0;
    private short arcStart = 0;
    private short arcSweep = 0;
    private int animFrame = 0;
    /**
     * Corner coordinates for drawBox, set just before each call: boxX1/boxY1 top-left, boxX2/boxY2
     * top-right, boxX3/boxY3 bottom-right, bounceX/bounceY bottom-left.
     */
    private short boxX1 = 0;
    private short boxY1 = 0;
    private short boxX2 = 0;
    private short boxY2 = 0;
    private short boxX3 = 0;
    private short boxY3 = 0;
    private short bounceX = 0;
    private short bounceY = 0;
    /**
     * Squad the blinking edge arrow points at. It is cleared once its count drops below 1 or once
     * it is inside the view.
     */
    private static Squad activeMarker = null;
    /**
     * Counts 0..markerPeriod-1 and the arrow shows only in the first half, so a period of 8 gives
     * 4 frames on and 4 off.
     */
    private byte markerPhase = 0;
    private byte markerPeriod = 8;
    private int markerWidth = 10;
    private int markerHeight = 10;
    private static byte fadeLevel;
    private static byte fadeDirection;
    static byte[] unitCounts = new byte[2];
    private static boolean bossAlive = false;
    /**
     * Start (A, C) and end (B, D) of the banner text position, blended by hurtTimer.
     */
    private static short bufferA;
    private static short bufferC;
    private static short bufferB;
    private static short bufferD;
    private static short hurtTimer = 0;
    private static EncodedText iconBuilder;
    private static short bulletSpeed;
    /**
     * Ten effect slots. effectTimers holds the draw colour, and effectActive holds the spread
     * size, where 0 means the slot is unused.
     */
    private static int[] effectTimers = new int[10];
    private static byte[] effectActive = new byte[10];
    private static short[] effectX = new short[10];
    private static short[] effectY = new short[10];
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Camera top-left in world pixels; every world position is drawn at its position minus these.
     */
    public static int scrollX2;
    public static int scrollY2;
    /**
     * Cursor position in world pixels.
     */
    private static int scrollX = 0;
    private static int scrollY = 0;
    /**
     * Indexed by tile type and passed with bonusData and bonusBase to Bootstrap.drawTile.
     */
    private static short[] attackTable;
    private static short[] defenseTable;
    /**
     * Tile map indexed [row][col] in 16-pixel tiles. 0 draws nothing, 1 a solid fill and above 1 a
     * drawTile image, with cellFlags as its extra argument.
     */
    private byte[][] cellTypes;
    private byte[][] cellFlags;
    private static short[] bonusData;
    private static int bonusBase;
    private static boolean abort = false;
    /**
     * Price per command, shown after its name with " $". Command 12 uses getCost instead, and 11
     * and 13 show no price.
     */
    private static int[] costTable = {
            1000, 300, 400, 500, 500,
            600, 1000, 100, 300, 250,
            2000, 0, 0, 0, 2500, 2500, 2500
    };
    /**
     * Text code per building type or command, passed to Bootstrap.getGlyph. With 14 entries, every
     * cell type and command drawn must be below 14.
     */
    private static int[] itemCodes = {
            69, 70, 71, 72, 73, 74, 75,
            92, 93, 94, 95, 87, 88, 89
    };

    /**
     * Paints everything for the current mode. It also steps arcStart/arcSweep, markerPhase and
     * animFrame, so calling it twice in one frame speeds those up.
     */
    private void drawFrame(Graphics graphics) {
        // The background fill covers 128x160, but this clip limits every draw until the menu code
        // changes it.
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(13399842);
        graphics.fillRect(0, 0, 128, 160);

        // tile map, 16x16 tiles
        short[] view = {(short) scrollX2, (short) scrollY2, (short) viewWidth, (short) viewHeight, 0, 0};
        // Screen y of the first tile row, which is minus scrollY2 modulo 16 for a non-negative
        // scroll. For scrollY2 = 37: 0 - 37 + (2 << 4) = -5, so row 2 starts 5 pixels above the
        // view.
        int firstTileY = view[5] - view[1] + (view[1] / 16 << 4);
        int firstTileX = view[4] - view[0] + (view[0] / 16 << 4);
        int tileY = firstTileY;
        // Rows run from scrollY2/16 to (scrollY2 + viewHeight - 1)/16 inclusive. For scrollY2 37
        // and viewHeight 160 that is rows 2..12, so cellTypes must reach that far.
        for (int row = view[1] / 16; row <= (view[1] + view[3] - 1) / 16; row++) {
            int tileX = firstTileX;
            for (int col = view[0] / 16; col <= (view[0] + view[2] - 1) / 16; col++) {
                Bootstrap.setGraphics(graphics);
                if (cellTypes[row][col] > 1) {
                    Bootstrap.drawTile(bonusData, bonusBase, attackTable[cellTypes[row][col]],
                            defenseTable[cellTypes[row][col]], 16, 16, cellFlags[row][col], tileX, tileY);
                } else if (cellTypes[row][col] == 1) {
                    graphics.setColor(16764040);
                    graphics.fillRect(tileX, tileY, 16, 16);
                }
                tileX += 16;
            }
            tileY += 16;
        }

        // 4x4 build grid with the cursor box
        if (mode == 1) {
            if (abort) {
                fadeDirection = 14;
            } else {
                fadeDirection = -1;
            }
            fadeLevel = 10;
            int gridX = originX - scrollX2;
            int gridY = originY - scrollY2;
            for (int gridRow = 0; gridRow < 4; gridRow++) {
                int cellX = gridX;
                int cellY = gridY + gridRow * 20;
                for (int gridCol = 0; gridCol < 4; gridCol++) {
                    // The outline is inset by one pixel, with corners at +1 and +19 of the
                    // 20-pixel cell, so the outlines of neighbouring cells never touch.
                    if (cells[(gridRow << 2) + gridCol].type != -3) {
                        if (cells[(gridRow << 2) + gridCol].type == -2) {
                            graphics.setColor(-16777063);
                        } else {
                            graphics.setColor(-16711936);
                        }
                        graphics.setStrokeStyle(1);
                        graphics.drawLine(cellX + 1, cellY + 1, cellX + 1 + 20 - 2, cellY + 1);
                        graphics.drawLine(cellX + 1 + 20 - 2, cellY + 1, cellX + 1 + 20 - 2, cellY + 1 + 20 - 2);
                        graphics.drawLine(cellX + 1 + 20 - 2, cellY + 1 + 20 - 2, cellX + 1, cellY + 1 + 20 - 2);
                        graphics.drawLine(cellX + 1, cellY + 1 + 20 - 2, cellX + 1, cellY + 1);
                        graphics.setStrokeStyle(0);
                    }
                    cellX += 20;
                }
            }
            // Cursor cell box. For cursorCol 2, boxX1 = gridX + 40 and boxX2 = gridX + 59, then
            // boxX1 moves in to gridX + 41 so the top-left corner sits inside the outline.
            boxX1 = (short) (gridX + cursorCol * 20);
            boxY1 = (short) (gridY + cursorRow * 20);
            boxX2 = (short) (boxX1 + 20 - 1);
            boxY2 = (short) (boxY1 + 1);
            boxX3 = (short) (boxX1 + 20 - 1);
            boxY3 = (short) (boxY1 + 20 - 1);
            bounceX = (short) (boxX1 + 1);
            bounceY = (short) (boxY1 + 20 - 1);
            boxX1++;
            boxY1++;
            drawBox(graphics, 20, 16777215);
        }

        // visible buildings, the selected one framed
        for (int i = 0; i < 16; i++) {
            // The type check comes first, so the PlacedBuilding cast only runs on building cells.
            // A building is drawn when its x, y lies in the view grown by 20 pixels on each side.
            if (cells[i].type >= 0 && scrollX2 <= ((PlacedBuilding) cells[i]).x + 20
                    && scrollY2 <= ((PlacedBuilding) cells[i]).y + 20
                    && scrollX2 + viewWidth + 20 >= ((PlacedBuilding) cells[i]).x
                    && scrollY2 + viewHeight + 20 >= ((PlacedBuilding) cells[i]).y) {
                // Frames buildings whose type equals bulletSpeed, where -1 frames none. The
                // 20-pixel box is centred on the building by starting 10 pixels up and left.
                if (bulletSpeed != -1 && cells[i].type == bulletSpeed) {
                    int bx = ((PlacedBuilding) cells[i]).x - scrollX2;
                    int by = ((PlacedBuilding) cells[i]).y - scrollY2;
                    boxX1 = (short) (bx - 10);
                    boxY1 = (short) (by - 10);
                    boxX2 = (short) (boxX1 + 20 - 1);
                    boxY2 = (short) (boxY1 + 1);
                    boxX3 = (short) (boxX1 + 20 - 1);
                    boxY3 = (short) (boxY1 + 20 - 1);
                    bounceX = (short) (boxX1 + 1);
                    bounceY = (short) (boxY1 + 20 - 1);
                    boxX1++;
                    boxY1++;
                    drawBox(graphics, 20, 16742195);
                }
                cells[i].paint(graphics);
            }
        }

        // Squads 0 and 1 are painted only while hasUnits is set, and null entries are skipped.
        for (int i = 0; i < 2; i++) {
            if (spriteSheets[i] == null) {
                continue;
            }
            if (spriteSheets[i].hasUnits) {
                spriteSheets[i].paint(graphics);
            }
            if (i == activeVehicle) {
                spriteSheets[i].drawMarkers();
            }
        }

        for (int i = 0; i < unitCounts[1]; i++) {
            spriteSheets[2 + i].paint(graphics);
        }

        // Draws the active squad's markers again after the extra sheets, so they end up on top.
        if (spriteSheets[activeVehicle] != null && spriteSheets[activeVehicle].hasUnits) {
            spriteSheets[activeVehicle].drawMarkers();
        }

        if (mode == 1) {
            // Label for the building under the cursor: a black box 10 pixels wider than the text
            // and centred on 128. For width 40 it starts at x 39 and is 50 wide.
            if (cursorMode == 0 && cells[(cursorRow << 2) + cursorCol].type >= 0) {
                graphics.setColor(0);
                activeDialog = Bootstrap.getGlyph(itemCodes[cells[(cursorRow << 2) + cursorCol].type], activeDialog);
                Bootstrap.setData(backgroundImage2);
                int labelWidth = Bootstrap.measureWidth(activeDialog);
                int lineHeight = Bootstrap.getLineHeight();
                graphics.fillRect((128 - labelWidth - 10) / 2, 25, labelWidth + 10, lineHeight + 2);
                Bootstrap.drawText(activeDialog, 64, 26, 1);
            }

            // A flag over each of the first unitCounts[0] squads at their centre: a 8x4 coloured
            // cloth on a 2x8 pole.
            for (int i = 0; i < unitCounts[0]; i++) {
                if (spriteSheets[i].hasUnits) {
                    int px = spriteSheets[i].centerX - scrollX2;
                    int py = spriteSheets[i].centerY - scrollY2;

                    graphics.setColor(i == 0 ? 13434675 : 3387645);
                    graphics.fillRect(px, py - 8, 8, 4);
                    graphics.setColor(7696749);
                    graphics.fillRect(px + 1, py - 8 + 4, 2, 8);
                }
            }

            // Text 85 and its line wrapping are built once and kept in these fields, so later
            // frames reuse them.
            if (cachedImage == null) {
                cachedImage = Bootstrap.getGlyph(85, null);
            }

            if (cachedRects == null) {
                cachedRects = Bootstrap.wrapLines(cachedImage, null, 64, (short) 124);
            }

            // The wrapped help text is shown only while the cursor is on a cell of type -1.
            if (cells[(cursorRow << 2) + cursorCol].type == -1) {
                Bootstrap.drawLines(cachedImage, cachedRects, 1, cachedRects[0], 2, 2, 20);
            }

            // Comes after the grid's fade values, so cursorMode 2 overrides them.
            if (cursorMode == 2) {
                fadeDirection = 7;
                fadeLevel = 8;
            }
        }

        if (mode == 2) {
            if (spriteSheets[0] != null) {
                for (int i = 0; i < 2; i++) {
                    // Flags the start point of a squad only once approxDistance puts its centre at
                    // least 20 from there.
                    if (spriteSheets[i] != null && spriteSheets[i].hasUnits
                            && approxDistance(spriteSheets[i].startX - spriteSheets[i].centerX, spriteSheets[i].startY - spriteSheets[i].centerY) >= 20) {
                        int px = spriteSheets[i].startX - scrollX2;
                        int py = spriteSheets[i].startY - scrollY2;

                        graphics.setColor(i == 0 ? 13434675 : 3387645);
                        graphics.fillRect(px, py - 8, 8, 4);
                        graphics.setColor(7696749);
                        graphics.fillRect(px + 1, py - 8 + 4, 2, 8);
                    }
                }
            }

            // missiles with their smoke trails
            for (int shotIndex = 0; shotIndex < 10; shotIndex++) {
                Missile shot;
                // Only pool slots with active == 1 are drawn; the other active values fall to
                // default and draw nothing.
                if ((shot = Missile.pool[shotIndex]).active != 0) {
                    int offsetX = 0 - scrollX2;
                    int offsetY = 0 - scrollY2;
                    switch (shot.active) {
                        case 1: {
                            // Scales the direction to the tail length, so dirLength must be
                            // non-zero. For dir (3, 4), dirLength 5 and tailLength 10, the step is
                            // (6, 8).
                            int stepX = shot.tailLength * shot.dirX / shot.dirLength;
                            int stepY = shot.tailLength * shot.dirY / shot.dirLength;
                            switch (shot.kind) {
                                case 2:
                                case 3: {
                                    int spread = 50;
                                    // Smoke goes from the oldest trail point (last index) to the
                                    // newest. Each point gets trail*5/trailCount puffs, and spread
                                    // drops by 5 per point from 50. With trailCount 4, point 3
                                    // gets 3 puffs of size 50*3/100 = 1.
                                    for (int trail = shot.trailCount - 1; trail >= 0; trail--) {
                                        int puffs = trail * 5 / shot.trailCount;
                                        int trailX = shot.trailX[trail] + offsetX;
                                        int trailY = shot.trailY[trail] + offsetY;
                                        for (int puff = 0; puff < puffs; puff++) {
                                            // Random grey from 192 to 255. nextInt() % 6 can be
                                            // negative, so each puff is jittered by -5..5 pixels.
                                            int grey = (ScriptVm.random.nextInt() & 0x3f) + 192;
                                            graphics.setColor(grey, grey, grey);
                                            int size = spread * puffs / 100;
                                            int puffX = trailX + ScriptVm.random.nextInt() % 6;
                                            int puffY = trailY + ScriptVm.random.nextInt() % 6;
                                            graphics.drawLine(puffX - size, puffY - size, puffX + size, puffY + size);
                                            graphics.drawLine(puffX - size, puffY + size, puffX + size, puffY - size);
                                        }
                                        if (spread > 0) {
                                            spread -= 5;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            graphics.setColor(16777215);
                            // Every branch here ends in continue, so case 1 never falls through to
                            // the outer default. Kind 1 is a line along the step, kind 2 a 2x2
                            // dot, and kind 3 a 4x4 head with a line from one step behind to two
                            // steps ahead.
                            switch (shot.kind) {
                                case 1:
                                    graphics.drawLine(shot.x + offsetX, shot.y + offsetY, shot.x + stepX + offsetX, shot.y + stepY + offsetY);
                                    continue;
                                case 2:
                                    graphics.setColor(3381555);
                                    graphics.fillArc(shot.x + offsetX - 1, shot.y + offsetY - 1, 2, 2, 0, 360);
                                    continue;
                                case 3:
                                    graphics.fillRect(shot.x - 2 + offsetX, shot.y - 2 + offsetY, 4, 4);
                                    graphics.drawLine(shot.x - stepX + offsetX, shot.y - stepY + offsetY,
                                            shot.x + (stepX << 1) + offsetX, shot.y + (stepY << 1) + offsetY);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        default:
                            break;
                    }
                }
            }

            // Set after the mode 2 drawing, so it is the fade state for mode 2 frames.
            if (lapCount > 1) {
                fadeDirection = 13;
            } else {
                fadeDirection = -1;
            }
            fadeLevel = 10;
        }

        // particle effects
        if (mode != 3 && mode != 4) {
            for (int i = 0; i < 10; i++) {
                if (effectActive[i] != 0) {
                    graphics.setColor(effectTimers[i]);
                    // effectActive[i] sets both the count and the jitter: a value of 3 draws 6
                    // small crosses, each within 3 pixels of the effect point.
                    for (int particle = 0; particle < effectActive[i] << 1; particle++) {
                        int particleX = effectX[i] - scrollX2 + ScriptVm.random.nextInt() % (effectActive[i] + 1);
                        int particleY = effectY[i] - scrollY2 + ScriptVm.random.nextInt() % (effectActive[i] + 1);
                        graphics.drawLine(particleX - 1, particleY - 1, particleX + 1, particleY + 1);
                        graphics.drawLine(particleX - 1, particleY + 1, particleX + 1, particleY - 1);
                    }
                }
            }
        }

        if (bossActive && effectTimer < 2000) {
            // Strips grow one pixel further apart every 300 of effectTimer, starting at 2. The
            // step fades from 16 at the left edge to 0 at x 64 and back up. For effectTimer 600,
            // the strip at x 32 gets (32 << 4)/64 = 8.
            int stripWidth = effectTimer / 300 + 2;
            int stripCount = viewWidth / stripWidth;

            for (int stripIndex = 0; stripIndex < stripCount; stripIndex++) {
                int fadeStep;
                if (stripIndex * stripWidth < 64) {
                    fadeStep = (64 - stripIndex * stripWidth << 4) / 64;
                } else {
                    fadeStep = (stripIndex * stripWidth - 64 << 4) / 64;
                }
                graphics.setColor(-1 - fadeStep * 1118464);
                graphics.fillRect(stripIndex * stripWidth, 0, 1, viewHeight);
            }
        }

        // cursor
        int px = 0 + scrollX - scrollX2;
        int py = 0 + scrollY - scrollY2;
        if (mode == 2) {
            int shape;
            int color;
            // The targeting reticle is eight outer bars forming the corners of an 80x80 square
            // around the cursor, plus eight shorter bars 8 pixels inside. The plus-shaped centre
            // mark replaces the small diamond.
            if (targeting) {
                shape = 1;
                color = 12582912;
                graphics.setColor(16711680);

                graphics.fillRect(px - 40, py - 40, 34, 2);
                graphics.fillRect(px - 40, py - 40, 2, 34);
                graphics.fillRect(px + 6, py - 40, 34, 2);
                graphics.fillRect(px + 40, py - 40, 2, 34);
                graphics.fillRect(px - 40, py + 40, 34, 2);
                graphics.fillRect(px - 40, py + 6, 2, 34);
                graphics.fillRect(px + 6, py + 40, 34, 2);
                graphics.fillRect(px + 40, py + 6, 2, 34);

                graphics.fillRect(px - 40 + 8, py - 40 + 8, 13, 2);
                graphics.fillRect(px - 40 + 8, py - 40 + 8, 2, 13);
                graphics.fillRect(px + 40 - 13 - 8, py - 40 + 8, 13, 2);
                graphics.fillRect(px + 40 - 8, py - 40 + 8, 2, 13);
                graphics.fillRect(px - 40 + 8, py + 40 - 8, 13, 2);
                graphics.fillRect(px - 40 + 8, py + 40 - 8 - 13, 2, 13);
                graphics.fillRect(px + 40 - 13 - 8, py + 40 - 8, 13, 2);
                graphics.fillRect(px + 40 - 8, py + 40 - 8 - 13, 2, 13);
            } else {
                shape = 2;
                color = activeVehicle == 0 ? 13434675 : 3387645;
            }
            graphics.setColor(color);
            switch (shape) {
                case 1:
                    graphics.fillRect(px - 1, py - 5, 2, 10);
                    graphics.fillRect(px - 5, py - 1, 10, 2);
                    break;
                default:
                    graphics.fillRect(px - 3, py - 3 + 1, 6, 4);
                    graphics.fillRect(px - 3 + 1, py - 3, 4, 6);
                    break;
            }
        } else if (mode == 1) {
            // Arrow of four 3-pixel rows with widths 4, 3, 2, 1 from py - 12 down to the tip at
            // py. The left half and the right half of px use different colours.
            for (int step = 0; step < 4; step++) {
                graphics.setColor(3387645);
                graphics.fillRect(px - 4 + step, py - 3 * (4 - step), 4 - step, 3);
                graphics.setColor(564651);
                graphics.fillRect(px, py - 3 * (4 - step), 4 - step, 3);
            }
        }

        // build menu at the bottom of the screen
        if (cursorMode == 1 && mode == 1) {
            fadeDirection = 7;
            fadeLevel = 8;
            if (pendingFlag != 2) {
                drawGradientBackground(graphics, 0, 160 - 3 * Bootstrap.getLineHeight(), 128, 3 * Bootstrap.getLineHeight(), 10);
                // For buildable command 3, a circle of radius 50 around the cursor, clipped above
                // the band, grows by 20 degrees a frame to 360. Then its start moves up by 20 a
                // frame until it vanishes, and both reset, so one cycle takes about 37 frames.
                if (commandList[commandIndex] == 3 && canBuild(commandList[commandIndex])) {
                    int arcX = scrollX - scrollX2;
                    int arcY = scrollY - scrollY2;
                    graphics.setClip(0, 0, 128, 160 - 3 * Bootstrap.getLineHeight());
                    graphics.setColor(16777215);
                    graphics.drawArc(arcX - 50, arcY - 50, 100, 100, arcStart + 2, arcSweep - arcStart);
                    if (arcSweep < 360) {
                        arcSweep += 20;
                    } else {
                        arcSweep = 360;
                        if (arcStart < 360) {
                            arcStart += 20;
                        } else {
                            arcStart = 0;
                            arcSweep = 0;
                        }
                    }
                }

                graphics.setClip(0, 160 - 3 * Bootstrap.getLineHeight(), 128, 3 * Bootstrap.getLineHeight());
                // A buildable command shows its name and price. One that cannot be built shows its
                // name followed by text 109 in place of a price.
                if (canBuild(commandList[commandIndex])) {
                    if (commandList[commandIndex] == 12) {
                        activeDialog = Bootstrap.getGlyph(itemCodes[commandList[commandIndex]], activeDialog);
                        activeDialog = activeDialog.append(" : ");
                        activeDialog = activeDialog.append("" + getCost(12) + " $");
                    } else if (commandList[commandIndex] != 13 && commandList[commandIndex] != 11) {
                        activeDialog = Bootstrap.getGlyph(itemCodes[commandList[commandIndex]], activeDialog);
                        activeDialog = activeDialog.append(" : ");
                        activeDialog = activeDialog.append("" + costTable[commandList[commandIndex]] + " $");
                    } else {
                        activeDialog = Bootstrap.getGlyph(itemCodes[commandList[commandIndex]], activeDialog);
                    }
                } else {
                    activeDialog = Bootstrap.getGlyph(itemCodes[commandList[commandIndex]], activeDialog);
                    activeDialog = activeDialog.append(" : ");
                    activeDialog = activeDialog.concat(Bootstrap.getGlyph(109, null));
                }

                short textWidth = (short) Bootstrap.measureWidth(activeDialog);
                // Text baseline is textTop + 6 = 160 - (5*lineHeight >> 1), half a line into the
                // band; for lineHeight 12, the band starts at 124 and the text at 130.
                short textTop = (short) (160 - (5 * Bootstrap.getLineHeight() >> 1) - 6);
                activeDialog.toString();
                Bootstrap.drawText(activeDialog, 64, textTop + 6, 17);
                // arrows on both sides of the label
                Bootstrap.fillTriangleColor((128 - textWidth >> 1) - 3 - 4, textTop + 6 + (Bootstrap.getLineHeight() >> 1),
                        (128 - textWidth >> 1) - 3, textTop + 6 + (Bootstrap.getLineHeight() >> 1) - 4,
                        (128 - textWidth >> 1) - 3, textTop + 6 + (Bootstrap.getLineHeight() >> 1) + 4, 16711680);
                Bootstrap.fillTriangleColor((textWidth + 128 >> 1) + 3 + 4, textTop + 6 + (Bootstrap.getLineHeight() >> 1),
                        (textWidth + 128 >> 1) + 3, textTop + 6 + (Bootstrap.getLineHeight() >> 1) - 4,
                        (textWidth + 128 >> 1) + 3, textTop + 6 + (Bootstrap.getLineHeight() >> 1) + 4, 16711680);
            }
        }
        Bootstrap.setData(backgroundImage2);
        drawCoinsHud(graphics);

        // blinking arrow at the screen edge pointing to an off-screen squad
        if (activeMarker != null) {
            if (activeMarker.count < 1) {
                activeMarker = null;
            } else {
                if (markerPhase < markerPeriod >> 1) {
                    int markerX = activeMarker.centerX - scrollX2;
                    int markerY = activeMarker.centerY - scrollY2;
                    int lineHeight = Bootstrap.getLineHeight();
                    int right = 0 + viewWidth;
                    int bottom = 0 + viewHeight - lineHeight;
                    if (markerX < 0) {
                        if (markerY < 0) {
                            Bootstrap.fillTriangleColor(0, 0, 0 + markerWidth, 0, 0, 0 + markerHeight, 16711680);
                        } else if (markerY < bottom) {
                            Bootstrap.fillTriangleColor(0, markerY, 0 + markerWidth, markerY - (markerHeight >> 1), 0 + markerWidth, markerY + (markerHeight >> 1), 16711680);
                        } else {
                            Bootstrap.fillTriangleColor(0, bottom, 0 + markerWidth, bottom, 0, bottom - markerHeight, 16711680);
                        }
                    } else if (markerX < right) {
                        if (markerY < 0) {
                            Bootstrap.fillTriangleColor(markerX, 0, markerX - (markerWidth >> 1), 0 + markerHeight, markerX + (markerWidth >> 1), 0 + markerHeight, 16711680);
                        } else if (markerY < bottom) {
                            activeMarker = null;
                        } else {
                            Bootstrap.fillTriangleColor(markerX, bottom, markerX - (markerWidth >> 1), bottom - markerHeight, markerX + (markerWidth >> 1), bottom - markerHeight, 16711680);
                        }
                    } else if (markerY < 0) {
                        Bootstrap.fillTriangleColor(right, 0, right - markerWidth, 0, right, 0 + markerHeight, 16711680);
                    } else if (markerY < bottom) {
                        Bootstrap.fillTriangleColor(right, markerY, right - markerWidth, markerY - (markerHeight >> 1), right - markerWidth, markerY + (markerHeight >> 1), 16711680);
                    } else {
                        Bootstrap.fillTriangleColor(right, bottom, right - markerWidth, bottom, right, bottom - markerHeight, 16711680);
                    }
                }
                // Advances only while a marker is set, so each new marker resumes the blink where
                // the last one stopped.
                markerPhase = (byte) ((markerPhase + 1) % markerPeriod);
            }
        }
        if (mode == 3) {
            fadeDirection = -1;
            fadeLevel = -1;
            if (dialog != null) {
                drawDialog(graphics, dialog);
                // fadeDirection 11 while the dialog can scroll further, and 9 once it reaches the
                // end.
                if (dialog.canScrollForward()) {
                    fadeDirection = 11;
                } else {
                    fadeDirection = 9;
                }
                fadeLevel = -1;
            }
        }
        if (mode == 4) {
            fadeDirection = -1;
            fadeLevel = -1;
            if (dialog != null) {
                drawDialog(graphics, dialog);
                // Fade values depend on whether the last key was 4.
                if (lastKey == 4) {
                    fadeDirection = 15;
                    fadeLevel = 16;
                } else {
                    fadeDirection = 5;
                    fadeLevel = 6;
                }
            }
        }

        animFrame += 4;
        // Banner text slides from (bufferA, bufferC) to (bufferB, bufferD) as hurtTimer falls from
        // 1000 to 0, then stays at the end once hurtTimer is negative. With A 0, B 100 and
        // hurtTimer 250, x = 75. It is skipped when screenState is 22.
        if (bossAlive && screenState != 22) {
            Bootstrap.setData(bannerImage);
            int textX;
            int textY;
            if (hurtTimer >= 0) {
                textX = bufferA + (bufferB - bufferA) * (1000 - hurtTimer) / 1000;
                textY = bufferC + (bufferD - bufferC) * (1000 - hurtTimer) / 1000;
            } else {
                textX = bufferB;
                textY = bufferD;
            }
            Bootstrap.drawText(iconBuilder, textX, textY, 4);
        }
    }
}
