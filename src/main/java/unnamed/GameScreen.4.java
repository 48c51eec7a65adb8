package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * GameScreen — drives the screen state machine, resource loading and level setup.
 */
public final class GameScreen implements Tables {

    /**
     * State 2 shows one image per entry here, each for more than 3 seconds.
     */
    private int[] frameIds = { 0 };

    private static int loadStep = 0;

    private static int screenState = 1;

    private static int nextState = 1; // Entered when state 34 finishes loading

    static int mode = 1;

    public static int boardState = 0;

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

    private int initialActors;
    public static Track titleText = Track.create("", 1);
    private static ButtonWidget[] buttonArray;
    private ButtonWidget cursorLayer;
    private ButtonWidget alertSet;
    private ButtonWidget labelSprite;
    public static ButtonWidget buttonSprite;
    private static Image bannerImage;

    static boolean paused = false;

    static boolean tutorialDone = false;

    private static DisplayHelper currentPanel;
    private static int soundLevel;

    /** Active camera. */
    static Camera camera;

    static Camera cameraView;

    static Camera listC;
    static boolean canAttack = false;
    private static boolean firstPass = true;

    private final Renderer renderer = new CanvasRenderer(this);
    private static int[][] grid;
    private static long stateStartTime = 0L;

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

    /** Per-level frame data, indexed by Decoder.frameOf(level). */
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
    static int currentLevel = 0;

    static int savedLevel = 0;

    private static int savedLanguage = -1;

    private int[] nodAttacks;

    private int gcCounter = 0;
    private static boolean isDebug = false;

    private long lastTime;
    private static ButtonWidget backdrop;

    public static Background background;

    public static int gridOriginX;

    public static ButtonWidget extraSprite;

    private static Image frameImage = null;
    private static int frameIndex = -1;
    private static long frameStartTime = 0;
    static int bonusCount = 0;

    static int layerTextId;
    private static byte mapGroup = 0;

    static long levelStartTime = 0;

    static int counterA = 0;

    public static Event[] particles = new Event[100];

    public static int particleCount = 0;

    /** Main game state machine — update logic for all game screens. */
    public final void updateState(long time)
    {
        gcCounter++;
        // On the 151st tick the counter passes 150. The heap is collected, then the calling thread
        // pauses 50 ms before the counter restarts.
        if (gcCounter > 150) {
            System.gc();

            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            gcCounter = 0;
        }
        switch (screenState) {

        case 1: {
            // Label table: length-prefixed strings, then x/y/width columns, then extras
            byte[] data = ImageLoader.loadBytes(38);
            Renderer target = renderer;
            int pos = 1;
            pos++;
            // The table starts at index 2. The entry count is the signed byte at index 1, so it
            // must stay within 0..127. A higher value reads back as negative, and the array
            // allocations below then fail.
            byte count = data[1];
            target.labels = new String[count];
            target.xs = new short[count];
            target.ys = new short[count];
            target.widths = new short[count];
            int k = 0;
            do {
                if (k >= target.labels.length)
                    break;
                // Each label is a one-byte length followed by that many bytes. The length is
                // signed, so a label can be at most 127 bytes.
                byte len = data[pos++];
                target.labels[k] = new String(data, pos, len);
                pos += len;
                k++;
            } while (true);
            // The label table has three column arrays after the strings, each j shorts (2j bytes).
            // With j = 3, xs starts at pos, ys at pos + 6 and widths at pos + 12.
            int j = target.labels.length;
            int yOffset = j << 1;
            int widthOffset = j << 2;
            for (int row = 0; row < j; row++)
            {
                target.xs[row] = Decoder.readShort(data, pos);
                target.ys[row] = Decoder.readShort(data, pos + yOffset);
                target.widths[row] = Decoder.readShort(data, pos + widthOffset);
                pos += 2;
            }

            // The row loop has already moved pos 2j bytes, through the xs column. Adding 4j more
            // skips the ys and widths columns. With j = 3, pos ends 18 bytes past where the
            // columns began.
            pos += widthOffset;
            int extra = 0;

            do {
                if (extra >= target.items.length)
                    break;
                target.extras[extra] = Decoder.readShort(data, pos);
                pos += 2;
                extra++;
            } while (true);
            currentPanel = DisplayHelper.create();
            initialActors = Decoder.countOf(ImageLoader.loadBytes(37));
            arrowSet = new ButtonWidget();
            arrowSet.load(ImageLoader.loadBytes(65), 1);
            arrowSet.images[0] = ImageLoader.loadImage(57);
            loadImages();
            Image theImage = ImageLoader.loadImage(3);
            frameBytes = new byte[1][];
            for (int n = 0; n < frameBytes.length; n++) {
                frameBytes[n] = ImageLoader.loadBytes(n + 9);
            }
            bufferA = ImageLoader.loadBytes(8);
            textFont = Decoder.createSprite(theImage, bufferA);

            theImage = ImageLoader.loadImage(2);
            panelBytes = new byte[1][];
            for (int n = 0; n < panelBytes.length; n++) {
                panelBytes[n] = ImageLoader.loadBytes(n + 7);
            }
            // bufferB and byteBufferC are the same array. titleFont and labelFont are built
            // from the same image and bytes.
            bufferB = byteBufferC = ImageLoader.loadBytes(6);
            titleFont = Decoder.createSprite(theImage, byteBufferC);
            labelFont = Decoder.createSprite(theImage, bufferB);

            pushState(2);
            break;
        }

        // State 2: Frame animation (cycle through frame images)
        case 2:
            // frameStartTime starts at 0 and frameIndex at -1. So the first tick after 3000 ms
            // shows frameIds[0]. Each later image stays up for more than 3 seconds before the next
            // one, or before settings load.
            if ((time - frameStartTime) > 3000) {
                frameIndex++;
                if (frameIndex < frameIds.length) {
                    frameStartTime = time;
                    frameImage = ImageLoader.loadImage(frameIds[frameIndex]);
                } else {
                    loadSettings();
                    frameImage = null;

                    // A negative result sends play to state 3. Otherwise the language's frame and
                    // panel data are decoded first, then play goes to state 4.
                    int language = Decoder.findLevel(savedLanguage);
                    if (language < 0) {
                        Decoder.setIndex(0);
                        ImageLoader.setLevel(0);
                        pushState(3);
                    } else {
                        ImageLoader.setLevel(language);
                        Decoder.setIndex(language);

                        Decoder.begin(1);
                        Decoder.push(textFont);
                        Decoder.push(
                            frameBytes[Decoder.frameOf(language)]);
                        textFont = Decoder.pop();

                        Decoder.push(labelFont);
                        Decoder.push(
                            panelBytes[Decoder.frameOf(language)]);
                        // After this line, titleFont and labelFont refer to the same object.
                        titleFont = labelFont = Decoder.pop();

                        Object slots[] = {
                            labelFont, textFont, textFont, labelFont, titleFont
                        };
                        // renderer.slots is read by position, so the order of this array is the
                        // order the renderer sees.
                        renderer.slots = slots;
                        pushState(4);
                    }

                    // These loads run on both branches. A failure is only printed: the image stays
                    // null and bannerHeight keeps its previous value. Step 1 of state 5 reloads
                    // any image that is still null.
                    try {

                        bgImage = ImageLoader.loadImage(56);
                        overlayImage = ImageLoader.loadImage(10);
                        bannerHeight = overlayImage.getHeight();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
            break;

        case 3:
            if (currentScreen == null) {
                currentScreen = introScreen;
            }
            break;

        case 4:
            if (currentScreen == null) {
                currentScreen = lobbyScreen;
            }
            break;

        case 5:
            switch (loadStep)
            {
            case 1:
                try {
                    if (bgImage == null) {
                        bgImage = ImageLoader.loadImage(56);
                    }
                    if (overlayImage == null) {
                        overlayImage = ImageLoader.loadImage(10);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 2:
                // play sound cue
                Device.play(53);
                // Sound is enabled only when soundLevel is above zero, and soundLevel also sets the volume.
                Device.setEnabled(soundLevel > 0);
                Device.commit();
                Device.cue(53);
                Device.setVolume(soundLevel);
                pushState(6);
                stateStartTime = System.currentTimeMillis();
                break;
            }
            // loadStep advances on every tick of state 5, including the tick that moves on to
            // state 6.
            loadStep++;
            break;

        case 6:
            if (currentScreen == null) {
                popup = null;
                currentScreen = menuOptions;
            }
            break;

        case 7:
            if (currentScreen == null) {
                currentScreen = menuHelp;
            }
            break;


        // State 9 runs one sub-step per tick, chosen by loadStep. Step 4 and any step above 14
        // fall to default and do nothing but advance.
        case 9:
            // Level loading, one step per tick
            System.gc();
            new StringBuffer().append("Loading step: ").append(loadStep).toString();
            if (buttonC == null) {
                buttonC = new ButtonWidget();
                buttonC.load(ImageLoader.loadBytes(67), 1);
                buttonC.images[0] = ImageLoader.loadImage(62);
            }
            // buttonC is created on the first loading tick and dropped at step 14, so each new
            // load creates it again.
            buttonC.select(0, 1);

            switch (loadStep) {
            case 0:
                // Case 0: Cleanup — free previous level resources
                Device.stop();
                overlayImage = null;
                // Only one of counterA and savedLevel records the current level, depending on
                // tutorialDone. It is updated before saveSettings() runs.
                if (tutorialDone) {
                    if (cachedSprite != null) {
                        cachedSprite.images[0] = null;
                        cachedSprite = null;
                    }
                    backImage = null;
                    counterA = currentLevel;
                } else {
                    savedLevel = currentLevel;
                }
                saveSettings();

                // Null out all menu references so GC can reclaim them.
                GameScreen screen = this;
                Device.reset();
                screen.menuOptions = null;
                screen.menuSound = null;
                screen.levelSelectScreen = null;
                screen.lobbyScreen = null;
                screen.introScreen = null;
                screen.menuOptions = null;
                screen.menuHelp = null;
                screen.levelSelectScreen = null;
                screen.menuSound = null;
                screen.menuLose = null;
                screen.menuGameOver = null;
                screen.creditsScreen = null;
                screen.menuInfo = null;
                screen.aboutScreen = null;
                screen.endScreen = null;

                // The first collection frees the menus. The second frees whatever Assets.cache
                // held.
                System.gc();
                Assets.cache = null;
                System.gc();
                break;

            case 1:
                if (buttonArray == null) {
                    // Slots 1, 8, 9 and 14 are never filled here, so code reading buttonArray must
                    // allow null entries.
                    buttonArray = new ButtonWidget[16];
                    buttonArray[0] = new ButtonWidget();
                    buttonArray[0].load(ImageLoader.loadBytes(81), 1);
                    buttonArray[0].images[0] = ImageLoader.loadImage(80);
                    buttonArray[2] = new ButtonWidget();
                    buttonArray[2].load(ImageLoader.loadBytes(87), 1);
                    buttonArray[2].images[0] = ImageLoader.loadImage(86);
                    buttonArray[3] = new ButtonWidget();
                    buttonArray[3].load(ImageLoader.loadBytes(91), 1);
                    buttonArray[3].images[0] = ImageLoader.loadImage(90);
                    buttonArray[6] = new ButtonWidget();
                    buttonArray[6].load(ImageLoader.loadBytes(94), 1);
                    buttonArray[6].images[0] = ImageLoader.loadImage(92);
                    buttonArray[7] = new ButtonWidget();
                    buttonArray[7].load(ImageLoader.loadBytes(102), 1);
                    buttonArray[7].images[0] = ImageLoader.loadImage(100);
                    buttonArray[4] = new ButtonWidget();
                    // The second argument to load matches the number of images filled in. These
                    // two widgets take 2, the others 1.
                    buttonArray[4].load(ImageLoader.loadBytes(97), 2);
                    buttonArray[4].images[0] = ImageLoader.loadImage(95);
                    buttonArray[4].images[1] = ImageLoader.loadImagePair(95, 96);
                    buttonArray[5] = new ButtonWidget();
                    buttonArray[5].load(ImageLoader.loadBytes(105), 2);
                    buttonArray[5].images[0] = ImageLoader.loadImage(103);
                    buttonArray[5].images[1] = ImageLoader.loadImagePair(103, 104);
                    buttonArray[10] = new ButtonWidget();
                    buttonArray[10].load(ImageLoader.loadBytes(89), 1);
                    buttonArray[10].images[0] = ImageLoader.loadImage(88);
                    buttonArray[12] = new ButtonWidget();
                    buttonArray[12].load(ImageLoader.loadBytes(83), 1);
                    buttonArray[12].images[0] = ImageLoader.loadImage(82);
                    buttonArray[11] = new ButtonWidget();
                    buttonArray[11].load(ImageLoader.loadBytes(99), 1);
                    buttonArray[11].images[0] = ImageLoader.loadImage(98);
                    buttonArray[13] = new ButtonWidget();
                    buttonArray[13].load(ImageLoader.loadBytes(107), 1);
                    buttonArray[13].images[0] = ImageLoader.loadImage(106);
                    buttonArray[15] = new ButtonWidget();
                    buttonArray[15].load(ImageLoader.loadBytes(109), 1);
                    buttonArray[15].images[0] = ImageLoader.loadImage(108);
                }
                break;

            case 2:
                if (Cell.spriteA == null) {
                    Cell.spriteA = new ButtonWidget();
                    Cell.spriteA.load(ImageLoader.loadBytes(112), 1);
                    Cell.spriteA.images[0] = ImageLoader.loadImage(110);
                }
                if (buttonSprite == null) {
                    buttonSprite = new ButtonWidget();
                    buttonSprite.load(ImageLoader.loadBytes(35), 1);
                    bannerImage = ImageLoader.loadImage(63);
                    buttonSprite.images[0] = bannerImage;
                }

                break;

            case 3:
                if (cursorSprites == null) {
                    cursorSprites = new ButtonWidget();
                    cursorSprites.load(ImageLoader.loadBytes(68), 1);
                    cursorSprites.images[0] = ImageLoader.loadImage(64);
                }
                break;

            case 5:
                if (Cell.spriteB == null) {
                    Cell.spriteB = new ButtonWidget();
                    Cell.spriteB.load(ImageLoader.loadBytes(79), 1);
                    Cell.spriteB.images[0] = ImageLoader.loadImage(78);
                }
                break;

            case 6:
                if (backgroundSprite == null) {
                    backgroundSprite = new ButtonWidget();
                    backgroundSprite.load(ImageLoader.loadBytes(34), 1);
                    backgroundSprite.images[0] = ImageLoader.loadImage(12);
                }
                if (extraSprite == null) {
                    extraSprite = new ButtonWidget();
                    extraSprite.load(ImageLoader.loadBytes(32), 1);
                    extraSprite.images[0] = ImageLoader.loadImage(11);
                }
                break;

            case 7:
                if (backdrop == null) {
                    backdrop = new ButtonWidget();
                    backdrop.load(ImageLoader.loadBytes(33), 1);
                    backdrop.images[0] = ImageLoader.loadImage(13);
                    background = new Background(backdrop);
                }
                // This runs on every pass through step 7, even when the backdrop already exists.
                background.update(0, -1, -1);
                break;

            case 8:
                if (cursorLayer == null) {
                    cursorLayer = new ButtonWidget();
                    cursorLayer.load(ImageLoader.loadBytes(73), 1);
                    cursorLayer.images[0] = ImageLoader.loadImage(72);
                }
                break;

            case 9:
                if (alertSet == null) {
                    alertSet = new ButtonWidget();
                    alertSet.load(ImageLoader.loadBytes(75), 1);
                    alertSet.images[0] = ImageLoader.loadImage(74);
                }
                if (labelSprite == null) {
                    labelSprite = new ButtonWidget();
                    labelSprite.load(ImageLoader.loadBytes(77), 1);
                    labelSprite.images[0] = ImageLoader.loadImage(76);
                }
                break;

            case 10:
                Assets.load();
                if (Assets.panel == null) {
                    Assets.panel = new ButtonWidget();
                    Assets.panel.load(ImageLoader.loadBytes(71), 1);
                    Assets.panelBase = ImageLoader.loadImage(69);
                    Assets.panelImage = ImageLoader.loadImagePair(69, 70);
                    Assets.panel.images[0] = Assets.panelImage;
                }
                if (Assets.panelOverlay == null) {
                    // Reuses the sprite and image loaded in step 2
                    Assets.panelOverlay = buttonSprite;
                    Assets.banner = bannerImage;
                    Assets.panelOverlay.images[0] =
                        Assets.banner;
                }
                if (Icons.sprite == null) {
                    Icons.sprite = new ButtonWidget();
                    Icons.sprite.load(ImageLoader.loadBytes(114), 1);
                    Icons.sprite.images[0] = ImageLoader.loadImage(113);
                }

                break;

            // Case 11: Initialize level state
            case 11:
                // Each level starts with an empty particle list of capacity 100.
                particles = new Event[100];
                particleCount = 0;

                cameraView = new Camera();
                if (!tutorialDone)
                {
                    // currentLevel must be a valid index into Tables.groupOf.
                    cameraView.group = Tables.groupOf[currentLevel];
                } else 
                {
                    cameraView.group = mapGroup;
                }
                if (!Geometry.labelsLoaded) {
                    Geometry.labelImages[0] = ImageLoader.loadImage(84);
                    Geometry.loadLabel(85);
                }
                // Group g uses three consecutive resources: 14+3g, 15+3g and 16+3g. Group 4 uses
                // 26, 27 and 28. Group 5 uses 29, 30 and 31.
                cameraView.bounds = new Geometry(14 + 3 * cameraView.group,
                        15 + 3 * cameraView.group, 16 + 3 * cameraView.group);
                cameraView.layout();
                // Center the view inside the bounds
                cameraView.offsetX = cameraView.bounds.width - cameraView.viewWidth >> 1;
                cameraView.offsetY = cameraView.bounds.height - cameraView.viewHeight >> 1;
                cameraView.centerX = cameraView.bounds.width >> 1;
                cameraView.centerY = cameraView.bounds.height >> 1;

                listC = new Camera();
                // Level 11 gives listC group 5, and every other level gives it group 4.
                if (currentLevel == 11) {
                    listC.group = 5;
                } else {
                    listC.group = 4;
                }
                listC.bounds = new Geometry(
                    14 + (3 * listC.group),
                    15 + (3 * listC.group),
                    16 + (3 * listC.group)
                );
                listC.layout();
                listC.offsetX = listC.bounds.width - listC.viewWidth >> 1;
                listC.offsetY = listC.bounds.height - listC.viewHeight >> 1;
                listC.centerX = listC.bounds.width >> 1;
                listC.centerY = listC.bounds.height >> 1;

                cameraView.bounds.reset();
                camera = cameraView;
                // Integer division drops partial tiles: a width of 250 gives 15 tiles.
                Tiles.tilesX = camera.bounds.width / 16;
                Tiles.tilesY = camera.bounds.height / 16;
                camera.setViewport(0, 28, 128, 120,
                    camera.bounds.width, camera.bounds.height);

                Actor.reset();
                break;

            // Case 12: Load level data and reset state
            case 12:            
                if (!tutorialDone) {
                    // Outside the tutorial, only levels 0..11 load level data, from resources
                    // 39..50. Level 12 or higher loads nothing here and keeps the previous
                    // nodAttacks.
                    if (currentLevel < 12) {
                        GameData.loadLevel(39+currentLevel);
                        new StringBuffer().append("LEVEL1 + current_level:").append(39+currentLevel).toString();
                        nodAttacks = computeLevelCounts();
                    }
                } else
                {
                    GameData.loadLevel(51);
                }
                // The flags are zeroed after loadLevel, so any flag a level needs must be set
                // after this loop.
                for (int i = 0; i < GameData.flags.length; i++) {
                    GameData.flags[i] = 0;
                }
                if (tutorialDone) {
                    GameData.flags[44] = 1;
                }

                if (tutorialDone) {
                    loadLevelData();
                    new StringBuffer().append("LEVEL1 + current_level:").append(39+currentLevel).toString();
                    nodAttacks = computeLevelCounts();

                    for (int i = 3; i < camera.bounds.count; i++) {
                        camera.bounds.removeAt(i);
                    }
                    levelStartTime = time;
                }

                // apply() runs after the flags are reset and set, so it sees the final values.
                GameData.apply();

                // Once isDebug is true, these two sounds are not played on later loads.
                if (!isDebug) {
                    Device.play(55);
                    Device.play(54);
                    isDebug = true;
                }
                break;

            case 13:
                resetGame();

                // save level in flags[74]
                GameData.flags[74] = (byte) currentLevel;
                // The tutorial uses slot 3 and the normal game uses slot 2. The slot is loaded
                // before it is saved.
                loadGame(((tutorialDone)? 3:2));
                saveGame(((tutorialDone)? 3:2));
                break;

            case 14:
                camera.input.enabled = true;
                Device.stop();
                Device.cue(55);
                // 0x15 is state 21, which runs updateFrame each tick.
                pushState(0x15);
                mode = 2;
                if (cachedSprite != null) {
                    cachedSprite.images[0] = null;
                    cachedSprite = null;
                }
                backImage = null;
                buttonC = null;

                Board.clear();
                camera.dispose();
                break;

            default:
                break;
            }
            loadStep++;
            break;

        case 10:
            if (currentScreen == null) {
                currentScreen = levelSelectScreen;
            }
            break;

        case 11:
            if (popup == null) {
                initMenus();
                popup = new Voice(22 + difficulty,
                    titleFont,
                    Decoder.loadTrack(28 + difficulty, null),
                    textFont, popupWidth, popupHeight);
            }
            break;

        case 17: {
            // elapsed is measured from lastTime, which is set at the end of the previous call.
            int elapsed = (int) (time - lastTime);
            if (popup == null) {
                initMenus();
                Track track = Decoder.loadTrack(51, titleText);
                track = track.resolve(SDKMIDlet.a("MIDlet-Version"));
                popup = new Voice(38,
                    titleFont, track,
                    textFont, popupWidth, popupHeight);
            } else {
                popup.tick(elapsed);
            }
            break;
        }

        case 31: {
            int elapsed = (int) (time - lastTime);
            if (popup != null) {
                popup.tick(elapsed);
            }
            break;
        }

        case 18:
            Renderer gsb = renderer;
            if (!gsb.active)
            {
                pushState(6);
            } else
            {
                switch (gsb.state) {

                case 0:
                    // Selection wraps both ways. With 3 options, stepping back from 0 lands on 2,
                    // and stepping forward from 2 lands on 0. Both branches skip an empty option
                    // list.
                    if ((gsb.flags & 0x20) != 0 && gsb.options.length > 0) {
                        gsb.selected--;
                        if (gsb.selected < 0) {
                            gsb.selected = gsb.options.length - 1;
                        }
                        gsb.selectedItem = gsb.options[gsb.selected];
                        gsb.select(gsb.selected);
                    } else if ((gsb.flags & 0x40) != 0 && gsb.options.length > 0) {
                        gsb.selected++;
                        gsb.selected %= gsb.options.length;
                        gsb.selectedItem = gsb.options[gsb.selected];
                        gsb.select(gsb.selected);
                    } else if (((gsb.flags & 8) != 0 || (gsb.flags & 0x10) != 0)
                            && gsb.options.length > 0 && gsb.wrap) {
                        if (gsb.toggle == 1) {
                            gsb.toggle = 0;
                        } else {
                            gsb.toggle = 1;
                        }
                    } else if ((gsb.flags & 2) != 0) {
                        gsb.active = false;
                    } else if ((gsb.flags & 1) != 0
                            || (gsb.flags & 4) != 0) {
                        if (gsb.toggle == 0) {
                            // Open the selected entry's link
                            gsb.url = gsb.urls[gsb.selected];
                            gsb.current = gsb.items[7];
                            gsb.next = gsb.items[8];
                            gsb.state = 1;
                        } else if (gsb.toggle == 1) {
                            // Kind 1 never opens a name. Kind 3 opens one only when it is non-null
                            // and non-empty. Any other kind opens it regardless. When no name is
                            // opened, the screen falls to state 2 with no current item.
                            if (gsb.kind != 1
                                    && (gsb.kind != 3
                                        || gsb.names[gsb.selected] != null
                                        && gsb.names[gsb.selected].compareTo("") != 0)) {
                                gsb.current = gsb.items[7];
                                gsb.next = gsb.items[8];
                                gsb.url = gsb.names[gsb.selected];
                                gsb.state = 1;
                            } else {
                                gsb.current = null;
                                gsb.next = gsb.items[6];
                                gsb.state = 2;
                            }
                        }
                    }
                    break;

                case 1:
                    // Open URI in browser
                    if ((gsb.flags & 2) != 0) {
                        gsb.current = gsb.items[5];
                        gsb.next = gsb.items[6];
                        gsb.state = 0;
                    } else if ((gsb.flags & 1) != 0) {
                        Device.stop();
                        String uri = gsb.url;
                        try {
                            // If platformRequest throws, notifyDestroyed is skipped and the screen
                            // stays in state 1.
                            gsb.midlet.platformRequest(uri);
                            gsb.midlet.notifyDestroyed();
                        } catch (Exception e) {
                            // ignore browser failure
                        }
                    }
                    break;

                case 2:
                    if ((gsb.flags & 2) != 0) {
                        gsb.current = gsb.items[5];
                        gsb.next = gsb.items[6];
                        gsb.state = 0;
                    }
                    break;

                }

                // Input bits are cleared after every tick, so one key press moves the selection or
                // changes state only once.
                gsb.flags = 0;

            }
            break;

        case 19:
            if (currentScreen == null)
            {
                currentScreen = menuSound;
                setStageSoftKeys();
            }
            break;

        case 20:
            if (currentScreen == null)
            {
                currentScreen = creditsScreen;
            }
            break;

        case 32:
            if (currentScreen == null)
            {
                currentScreen = endScreen;
            }
            break;

        case 23:
            if (currentScreen == null)
            {
                currentScreen = gameOverScreen;
            }
            break;

        case 24:
            if (currentScreen == null) {
                currentScreen = menuGameOver;
            }
            break;

        case 26:
            if (currentScreen == null) {
                currentScreen = menuLose;
            }
            break;

        case 28:
            if (currentScreen == null) {
                currentScreen = aboutScreen;
                setStageSoftKeys();
            }
            break;

        case 29:
            if (currentScreen == null) {
                currentScreen = menuInfo;
            }
            break;

        case 21:
            updateFrame(time);
            break;

        case 22:
            if (currentScreen == null)
            {
                currentScreen = helpScreen;
                setStageSoftKeys();
            }
            break;

        case 33:
            if (currentScreen == null)
            {
                currentScreen = endScreen;
            }
            break;

        case 34:
            switch (loadStep)
            {
            // Step 0 only spends one tick before loading begins.
            case 0: loadStep++; break;

            case 1:
                if (cachedSprite == null) {
                    cachedSprite = new ButtonWidget();
                }
                loadStep++;
                break;

            case 2:
                if (cachedSprite != null) {
                    cachedSprite.load(ImageLoader.loadBytes(66), 1);
                }
                loadStep++;
                break;

            case 3:
                if (cachedSprite != null && cachedSprite.images[0] == null) {
                    cachedSprite.images[0] = ImageLoader.loadImage(58);
                }
                loadStep++;
                break;

            case 4:
                // The back image is chosen by the count of levels, starting at resource 59.
                backImage = ImageLoader.loadImage(59 + countLevels());
                // loadStep is reset before leaving, so the next sub-step sequence starts at step
                // 0.
                loadStep = 0;
                pushState(nextState);
                break;
            }
            break;

        default:
            break;

        }
        // lastTime is updated last, so elapsed in states 17 and 31 covers the full gap between
        // calls.
        lastTime = time;
    }
}
