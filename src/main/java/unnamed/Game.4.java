/*
 * Runs the game's per-frame state machine: each call to update looks at g_state and does one small
 * piece of work, so loading and menus advance one frame at a time. State 1 parses the menu table
 * and base data. State 2 shows the splash images in turn, then picks a locale and moves on. State
 * 9 loads a level in stages, with g_old_state as the step counter, and ends by switching to state
 * 21, where play runs through updateFrame. Most other states only place a prepared CircularList
 * into g_gf when none is active. Camera, map and level data live in static fields shared by all of
 * these steps.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Image;

public final class Game {
    /**
     * Despite its name, this is the list of splash image ids that state 2 shows in order, two
     * seconds each. Its length ends the splash sequence, and the entry 4 also loads a second,
     * language-dependent image.
     */
    private byte[] hitSpanOffsets = {3, 4};
    /**
     * In state 9 this counts loading steps rather than holding an earlier state. Each update runs
     * the step equal to its value and then adds one.
     */
    private static byte g_old_state = 0;
    /**
     * Starting at 1 makes the first update run the resource-loading step.
     */
    private static byte g_state = 1;
    private static byte g_req_state = 1;
    private static byte g_counter_sound = 0;
    static byte g_flag_shadows = 1;
    public static Squad[] viewElements;
    public static byte nFlagHaveMissiles = 0;
    public static int allowedStrategy = 1;
    public static int g_flag_edit = 1;
    private static int g_sound_counter = 0;
    private byte g_index_build;
    private static EncodedText g_flag_lores;
    private static SpriteSheet[] viewHeros;
    private boolean reserved4 = false;
    static boolean g_bonus_mode = false;
    private static GameContext g_context;
    public static boolean g_flag_disable_advance = true;
    private static boolean g_need_repaint = true;
    private final ShopMenu MainMenu = new DefaultShopMenu();
    private long g_start_time;
    private static int[][] aiTableX;
    /**
     * aiTableX is assigned inside the size expression, so the static initializer builds the 4x4
     * table first and g_appdata gets one byte per row, which is 4.
     */
    private static byte[] g_appdata = new byte[(aiTableX = new int[][]{{16384, 256, 16384, 65536},
            {1024, 256, 1024, 65536}, {65536, 1024, 65536, 256}, {256, 1024, 256, 16384}}).length];
    private static ScrollList g_message;
    private byte g_text_page;
    /**
     * One-element holder passed to readTileRows in the same way as the local frames arrays. State
     * 2 later reads its first entry for createData.
     */
    private static short[] g_quality = {0};
    private static short[] g_last_scroges;
    private static Object g_last_resources;
    private static Object g_menulores;
    private static Object g_lores;
    private static byte[] g_setup;
    private static byte[] g_text_data;
    private static CircularList g_gf;
    private CircularList g_gl;
    private CircularList g_tips;
    private CircularList g_splash;
    private CircularList g_new_game;
    private CircularList g_load_game;
    private CircularList g_oriented;
    private CircularList g_fonts;
    private CircularList g_arrows;
    private CircularList g_delay;
    private CircularList g_map;
    private CircularList g_help;
    private CircularList g_battle_splash;
    private CircularList g_win_battle;
    private static byte g_current_level = 0;
    private static byte g_saved_level = 0;
    private static byte g_language = -1;
    private byte g_level_block = -1;
    private static boolean g_level_started = false;
    private long g_last_update;
    static byte g_dialog_state = 0;
    private static Image g_splash_image = null;
    private static Image g_language_image = null;
    /**
     * Starts at -1 so that the first pre-increment in state 2 selects entry 0.
     */
    private static int g_splash_index = -1;
    /**
     * Zero makes the first two-second check in state 2 pass at once when currentTime is a
     * wall-clock value.
     */
    private static long g_splash_time = 0L;
    private static byte g_bonus_set = 0;
    private static long g_bonus_start_time = 0L;
    private static byte g_saved_bonus_level = 0;
    private static int g_max_scroll_x;
    private static int g_max_scroll_y;
    private static int g_scroll_width;
    private static int g_scroll_height;
    private static int g_view_width;
    private static int g_view_height;
    public static int g_offset_x;
    public static int g_offset_y;
    private static int g_center_x = 0;
    private static int g_center_y = 0;
    private static boolean g_redraw_all = true;
    private static int g_screen_x;
    private static int g_screen_y;
    private int g_prev_camera_x;
    private int g_prev_camera_y;
    private static int g_camera_x;
    private static int g_camera_y;
    private static int g_camera_width;
    private static int g_camera_height;
    private static int g_camera_mode;
    private static short g_map_width;
    private static short g_map_height;
    private static int g_entity_count;
    private static short[] g_bonus_tiles;
    private static int g_bonus_tile_count;
    private static boolean g_bonus_loaded = false;
    /**
     * Indexed by g_current_level in load step 12, so normal levels must be 0 to 3. This matches
     * the < 4 check in step 11.
     */
    private static byte[] g_level_sets = {0, 0, 0, 0};

    /**
     * Every case does a bounded amount of work and breaks, so a caller calling this once per frame
     * keeps the display responsive. Transitions happen through setState, and most take effect on a
     * later call.
     */
    public final void update(long currentTime) {
        switch(g_state)
        {
        case 1: // '\001'
            try
            {
                // Menu table: count, length-prefixed titles, then three short columns and the image ids
                byte[] data = PackedResourceStream.loadBytes(16);
                // Byte 0 is skipped. The entry count is at byte 1 and is signed, so a value above
                // 127 gives a negative array size, which the catch below absorbs.
                int pos = 1;
                byte count = data[pos++];
                MainMenu.titles = new String[count];
                MainMenu.iconIds = new short[count];
                MainMenu.textIds = new short[count];
                MainMenu.linkIds = new short[count];
                for (int i = 0; i < count; i++) {
                    byte len = data[pos++];
                    MainMenu.titles[i] = new String(data, pos, len);
                    pos += len;
                }
                // After the titles come three short columns laid end to end: icons at pos, texts
                // at pos + 2*count and links at pos + 4*count. For example, with count 3 and
                // titles ending at 20, icons sit at 20-25, texts at 26-31 and links at 32-37.
                int stride2 = count << 1;
                int stride4 = count << 2;
                for (int i = 0; i < count; i++) {
                    MainMenu.iconIds[i] = Bootstrap.readShort(data, pos);
                    MainMenu.textIds[i] = Bootstrap.readShort(data, pos + stride2);
                    MainMenu.linkIds[i] = Bootstrap.readShort(data, pos + stride4);
                    pos += 2;
                }
                // pos has advanced 2*count during the loop, so adding 4*count lands just past the
                // link column. In the example that is 26 + 12 = 38.
                int offset = pos + stride4;
                // The number of image ids read comes from the images array length, not from the
                // data.
                for (int i = 0; i < MainMenu.images.length; i++) {
                    MainMenu.imageIds[i] = Bootstrap.readShort(data, offset);
                    offset += 2;
                }
                g_context = GameContext.create();
                g_index_build = (byte) Bootstrap.parseHeader(PackedResourceStream.loadBytes(15));
                buildSequences();
                g_last_scroges = readTileRows(null, 13, 14, g_quality, 1);
                g_text_data = PackedResourceStream.loadBytes(12);
                g_setup = PackedResourceStream.loadBytes(11);
                // Both resource slots take whatever g_last_resources holds at this point. State 2
                // replaces them once a locale is known.
                g_lores = g_last_resources;
                g_menulores = g_last_resources;
                loadOptions();
                // g_language is read after loadOptions runs, so the locale lookup uses whatever
                // that call left in it. Its initial value is -1.
                Bootstrap.selectLocale(g_language);
            }
            catch(Exception exception)
            {
                // Any failure is only printed, and the state still advances to 2, so the splash
                // runs even with partly loaded data.
                exception.printStackTrace();
            }
            setState((byte) 2);
            break;

        case 2: // '\002'
            // The stored time comes from System.currentTimeMillis, while the comparison uses the
            // time the caller passed in.
            if(currentTime - g_splash_time > 2000L)
            {
                // For example: index -1 becomes 0 and loads image 3; two seconds later it becomes
                // 1, which loads image 4 and the language image; after two more seconds it becomes
                // 2, equals the length, and control falls through to locale selection.
                if(++g_splash_index < hitSpanOffsets.length)
                {
                    g_splash_time = System.currentTimeMillis();
                    g_splash_image = PackedResourceStream.loadImage(hitSpanOffsets[g_splash_index]);
                    if(hitSpanOffsets[g_splash_index] == 4)
                    {
                        int imageId;
                        // With no language chosen yet (-1), the default image id 5 is used.
                        if(g_language >= 0)
                        {
                            EncodedText locale = Bootstrap.getText(g_language, 1, null);
                            new StringBuffer().append("lang: ").append(locale.getContent().toString()).toString();
                            // Entry 1 of the chosen language's text is compared as a locale
                            // string. Only an exact match picks image 6.
                            if(locale.getContent().toString().equals("fr-fr"))
                                imageId = 6;
                            else
                                imageId = 5;
                        } else
                        {
                            imageId = 5;
                        }
                        g_language_image = PackedResourceStream.loadImage(imageId);
                    }
                    // Leaves the outer switch, so the state stays 2 until the next image is due.
                    break;
                }
                // Drops the splash images so they can be collected before the menu data loads.
                g_splash_image = null;
                g_language_image = null;
                int locale;
                // A negative locale resets locale and variant to 0 and goes to state 3, skipping
                // the data built below. Otherwise the chosen locale is applied and the state
                // becomes 4.
                if((locale = Bootstrap.selectLocale(g_language)) < 0)
                {
                    Bootstrap.setLocale(0);
                    PackedResourceStream.setVariant(0);
                    setState((byte) 3);
                    break;
                }
                PackedResourceStream.setVariant(locale);
                Bootstrap.setLocale(locale);
                // Needs g_last_scroges, g_text_data and g_quality, which state 1 filled, so state
                // 1 must have run first.
                g_lores = g_last_resources = Bootstrap.createData(g_last_scroges, g_text_data, g_quality[0]);
                g_menulores = g_last_resources;
                // Four menu slots and one general slot. Here all five refer to the same object.
                Object aobj[] = {g_menulores, g_menulores, g_menulores, g_menulores, g_lores};
                MainMenu.resources = aobj;
                Bootstrap.loadBlock(2);
                Bootstrap.loadBlock(3);
                Bootstrap.loadBlock(1);
                setState((byte) 4);
            }
            break;

        case 3: // '\003'
            // Like the cases below, this installs the state's list only while g_gf is empty. A
            // list that is already active stays until something else clears g_gf.
            if(g_gf == null)
                g_gf = g_tips;
            break;

        case 4: // '\004'
            if(g_gf == null)
                g_gf = g_gl;
            break;

        case 6: // '\006'
            if(g_gf == null)
            {
                // State 6 also discards any open scrolling message before installing its list.
                g_message = null;
                g_gf = g_splash;
            }
            break;

        case 9: // '\t'
            // Collects garbage before every loading step so each step starts with as much free
            // heap as possible.
            System.gc();
            switch(g_old_state)
            {
                case 0:
                    // The current level goes into the bonus or normal slot before saveProgress
                    // runs, so the saved progress includes it.
                    if(g_bonus_mode)
                        g_saved_bonus_level = g_current_level;
                    else
                        g_saved_level = g_current_level;
                    saveProgress();
                    // Step 0 releases the menu lists and block 2 and then loads block 5, so the
                    // menu screens cannot be shown again without reloading.
                    Cache.clear();
                    g_splash = null;
                    g_load_game = null;
                    g_new_game = null;
                    g_gl = null;
                    g_tips = null;
                    g_splash = null;
                    g_new_game = null;
                    g_load_game = null;
                    g_arrows = null;
                    g_map = null;
                    g_help = null;
                    g_battle_splash = null;
                    g_win_battle = null;
                    Bootstrap.unloadBlock(2);
                    System.gc();
                    Bootstrap.loadBlock(5);
                    break;

                case 2:
                    if(viewHeros == null)
                    {
                        // Four sheets load once and are kept for later levels. Each is read from a
                        // data id plus the two ids after it. The last argument to load matches the
                        // one passed to readTileRows, and frames[0] is copied out immediately
                        // because the same holder is reused.
                        viewHeros = new SpriteSheet[4];
                        short[] frames = {0};
                        viewHeros[0] = new SpriteSheet();
                        viewHeros[0].load(PackedResourceStream.loadBytes(37), 3);
                        readTileRows(viewHeros[0], 38, 39, frames, 3);
                        viewHeros[0].frameCount = frames[0];
                        viewHeros[1] = new SpriteSheet();
                        viewHeros[1].load(PackedResourceStream.loadBytes(42), 2);
                        readTileRows(viewHeros[1], 43, 44, frames, 2);
                        viewHeros[1].frameCount = frames[0];
                        viewHeros[2] = new SpriteSheet();
                        viewHeros[2].load(PackedResourceStream.loadBytes(46), 2);
                        readTileRows(viewHeros[2], 47, 48, frames, 2);
                        viewHeros[2].frameCount = frames[0];
                        viewHeros[3] = new SpriteSheet();
                        viewHeros[3].load(PackedResourceStream.loadBytes(50), 2);
                        readTileRows(viewHeros[3], 51, 52, frames, 2);
                        viewHeros[3].frameCount = frames[0];
                    }
                    break;

                case 6:
                    // The overlay sheet is static and built only once, then shared through
                    // Overlay.sheet.
                    if(Overlay.sheet == null)
                    {
                        SpriteSheet sheet = Overlay.sheet = new SpriteSheet();
                        byte[] data = PackedResourceStream.loadBytes(54);
                        sheet.load(data, 1);
                        short[] frames = {0};
                        readTileRows(Overlay.sheet, 55, 56, frames, 1);
                        Overlay.sheet.frameCount = frames[0];
                    }
                    break;

                case 11:
                    if(!g_bonus_mode)
                    {
                        // Normal levels 0 to 3 load data 29 to 32. A higher level loads nothing
                        // here, but Level.start still runs. Bonus mode always loads 33 and sets
                        // vars[17] before prepareSpecialLevel.
                        if(g_current_level < 4)
                        {
                            Level.load(29 + g_current_level);
                            new StringBuffer().append("LEVEL1 + current_level:").append(29 + g_current_level).toString();
                            loadLevelTable();
                        }
                    } else
                    {
                        Level.load(33);
                        Level.vars[17] = 1;
                        prepareSpecialLevel();
                        loadLevelTable();
                    }
                    Level.start();
                    break;

                case 12:
                {
                    // The bonus tile rows and bank 59 load only while g_bonus_loaded is false.
                    if(!g_bonus_loaded)
                    {
                        short[] tiles = {0};
                        g_bonus_tiles = readTileRows(null, 57, 58, tiles, 1);
                        g_bonus_tile_count = tiles[0];
                        loadBank(59);
                    }
                    byte tileSet;
                    if(!g_bonus_mode)
                    {
                        // Normal play takes its tile set from g_level_sets and keeps block 7 +
                        // level loaded; for example, level 2 loads block 9. Bonus play uses
                        // g_bonus_set instead.
                        tileSet = g_level_sets[g_current_level];
                        g_level_block = (byte) (7 + g_current_level);
                        Bootstrap.loadBlock(g_level_block);
                    } else
                    {
                        tileSet = g_bonus_set;
                    }
                    // Each tile set spans three consecutive ids, so set 1 uses 20, 21 and 22.
                    loadTiles(17 + tileSet * 3, 18 + tileSet * 3, 19 + tileSet * 3);
                    // Wait until enough heap is free for the level
                    while(Runtime.getRuntime().freeMemory() < 35000L)
                    {
                        // Yielding lets other threads run between collections. The loop exits only
                        // once at least 35000 bytes are free.
                        Thread.yield();
                        System.gc();
                    }
                    g_offset_x = 0;
                    g_offset_y = 0;
                    g_view_width = 128;
                    g_view_height = 160;
                    g_camera_width = g_view_width;
                    g_camera_height = g_view_height;
                    g_camera_x = 0;
                    g_camera_y = 0;
                    g_screen_x = 0;
                    g_screen_y = 0;
                    g_prev_camera_x = g_camera_x;
                    g_prev_camera_y = g_camera_y;
                    g_camera_mode = 0;
                    // The viewport is set while the camera origin is still 0,0, before the
                    // centring offsets below are computed from the map size.
                    setViewport(g_camera_x, g_camera_y, g_screen_x, g_screen_y, g_camera_width, g_camera_height);
                    // Subtraction binds tighter than the shift, so this is (map - view) / 2. A
                    // 400-wide map gives (400 - 128) >> 1 = 136, and a map narrower than the view
                    // gives a negative offset.
                    g_offset_x = g_map_width - g_view_width >> 1;
                    g_offset_y = g_map_height - g_view_height >> 1;
                    g_center_x = g_map_width >> 1;
                    g_center_y = g_map_height >> 1;
                    if(g_bonus_mode)
                    {
                        // In bonus mode, entities from index 3 up are spawned here. The first
                        // three are not.
                        for(int i = 3; i < g_entity_count; i++)
                            spawnEntity(i);
                    }
                    // Integer division gives a camera step of one tenth of the map; for example,
                    // 400 gives 40.
                    Camera.stepX = g_map_width / 10;
                    Camera.stepY = g_map_height / 10;
                    short mapWidth = g_map_width;
                    short mapHeight = g_map_height;
                    g_view_width = 128;
                    g_view_height = 160;
                    // For example, a 400-wide map gives a largest scroll x of 400 - 128 - 1 = 271.
                    g_max_scroll_x = mapWidth - g_view_width - 1;
                    g_max_scroll_y = mapHeight - g_view_height - 1;
                    g_scroll_width = mapWidth;
                    g_scroll_height = mapHeight;
                    break;
                }

                case 13:
                    // The level is reset before the current level index is stored in vars[23].
                    // Mode 3 is then initialized and applied for bonus play, and mode 2 otherwise.
                    resetLevel();
                    Level.vars[23] = g_current_level;
                    initMode(g_bonus_mode ? 3 : 2);
                    applyMode(g_bonus_mode ? 3 : 2);
                    if(!g_level_started)
                        g_level_started = true;
                    break;

                case 14:
                    g_redraw_all = true;
                    Input.reset();
                    // Ends the loading sequence by switching to the play state 21. The increment
                    // below still runs, and the bonus timer starts from this moment.
                    setState((byte) 21);
                    g_flag_shadows = 1;
                    System.gc();
                    if(g_bonus_mode)
                        g_bonus_start_time = System.currentTimeMillis();
                    break;

                default:
                    break;
            }
            // Runs after every step, including those with no case, so each unused step value just
            // costs one frame.
            g_old_state++;
            break;

        case 10: // '\n'
            if(g_gf == null)
                g_gf = g_new_game;
            break;

        case 11: // '\013'
            if(g_message == null)
            {
                // Built only while no message is open. The page number selects list 20 + page and
                // text block 25 + page. The height leaves room for five text lines; with a line
                // height of 12 it is 100.
                g_message = new ScrollList(20 + g_text_page, g_lores, Bootstrap.getBlockGlyph(25 + g_text_page, null),
                        g_last_resources, 124, 160 - 5 * Bootstrap.getLineHeight());
            }
            break;

        case 17: // '\021'
            if(g_message == null)
            {
                EncodedText template = Bootstrap.getBlockGlyph(43, null);
                // Fills template 43 with the value SDKMIDlet.a returns for the MIDlet-Version key
                // before building message list 32.
                EncodedText encodedText = template.substitute(SDKMIDlet.a("MIDlet-Version"));
                g_message = new ScrollList(32, g_lores, encodedText, g_last_resources, 124, 160 - 5 * Bootstrap.getLineHeight());
            }
            break;

        case 18: // '\022'
            // Each update while needsRedraw is set handles the pending key flags once. When it is
            // cleared, block 11 is unloaded and control moves to state 6.
            if(MainMenu.needsRedraw)
            {
                switch (MainMenu.scene) {
                    case 0:
                        // Bit 0x20 moves the selection up and wraps around; with 3 slots, index 0
                        // goes to 2. Bit 0x40 moves down, wrapping with a modulo.
                        if ((MainMenu.flags & 0x20) != 0 && MainMenu.slots.length > 0) {
                            MainMenu.selIndex--;
                            if (MainMenu.selIndex < 0) {
                                MainMenu.selIndex = MainMenu.slots.length - 1;
                            }
                            MainMenu.selSlot = MainMenu.slots[MainMenu.selIndex];
                            MainMenu.selectEntry(MainMenu.selIndex);
                            break;
                        }
                        if ((MainMenu.flags & 0x40) != 0 && MainMenu.slots.length > 0) {
                            MainMenu.selIndex++;
                            MainMenu.selIndex %= MainMenu.slots.length;
                            MainMenu.selSlot = MainMenu.slots[MainMenu.selIndex];
                            MainMenu.selectEntry(MainMenu.selIndex);
                            break;
                        }
                        // If bit 8 or 0x10 is set while slots exist and selectEntitlement holds,
                        // the else path below toggles scroll between 0 and 1. Otherwise the select
                        // and back bits are handled here.
                        if ((MainMenu.flags & 8) == 0 && (MainMenu.flags & 0x10) == 0 || MainMenu.slots.length <= 0 || !MainMenu.selectEntitlement) {
                            // Bit 2 clears needsRedraw, so the next update leaves the menu.
                            if ((MainMenu.flags & 2) != 0) {
                                MainMenu.needsRedraw = false;
                                break;
                            }
                            // Without bit 1 or 4 there is nothing to act on this pass.
                            if ((MainMenu.flags & 1) == 0 && (MainMenu.flags & 4) == 0) {
                                break;
                            }
                            // When scroll is 0, scene 1 shows the buy URI for the current entry
                            // with the OK and Cancel softkeys.
                            if (MainMenu.scroll == 0) {
                                MainMenu.text = MainMenu.buyUris[MainMenu.selIndex];
                                MainMenu.leftSoftKey = MainMenu.images[7]; // OK
                                MainMenu.rightSoftKey = MainMenu.images[8]; // Cancel
                                MainMenu.scene = 1;
                                break;
                            }
                            if (MainMenu.scroll == 1) {
                                // When scroll is 1, the category URI is shown unless implMode is
                                // 1, or implMode is 3 and that URI is null or empty. In those
                                // cases scene 2 opens with only images[6] as a right softkey.
                                if (MainMenu.implMode != 1 && (MainMenu.implMode != 3
                                        || MainMenu.catUris[MainMenu.selIndex] != null && MainMenu.catUris[MainMenu.selIndex].compareTo("") != 0)) {
                                    MainMenu.leftSoftKey = MainMenu.images[7];
                                    MainMenu.rightSoftKey = MainMenu.images[8];
                                    MainMenu.text = MainMenu.catUris[MainMenu.selIndex];
                                    MainMenu.scene = 1;
                                    break;
                                }
                                MainMenu.leftSoftKey = null;
                                MainMenu.rightSoftKey = MainMenu.images[6];
                                MainMenu.scene = 2;
                            }
                            break;
                        }
                        if (MainMenu.scroll == 1) {
                            MainMenu.scroll = 0;
                            break;
                        }
                        MainMenu.scroll = 1;
                        break;

                    case 1:
                        // In scene 1, bit 2 returns to scene 0 and restores softkeys 5 and 6.
                        // Unlike scene 0, this keeps needsRedraw set.
                        if ((MainMenu.flags & 2) != 0) {
                            MainMenu.leftSoftKey = MainMenu.images[5];
                            MainMenu.rightSoftKey = MainMenu.images[6];
                            MainMenu.scene = 0;
                            break;
                        }
                        // Bit 1 asks the MIDP platform to handle the shown URI and then ends the
                        // MIDlet. A failure is ignored, and the menu stays on scene 1.
                        if ((MainMenu.flags & 1) != 0) {
                            String uri = MainMenu.text;
                            try {
                                MainMenu.midlet.platformRequest(uri);
                                MainMenu.midlet.notifyDestroyed();
                            } catch (Exception ignored) {}
                        }
                        break;

                    case 2:
                        if ((MainMenu.flags & 2) != 0) {
                            MainMenu.leftSoftKey = MainMenu.images[5];
                            MainMenu.rightSoftKey = MainMenu.images[6];
                            MainMenu.scene = 0;
                        }
                        break;

                    default:
                        break;
                }

                // Flags are cleared after every pass, so each key press is handled only once.
                MainMenu.flags = 0;
                break;
            }
            Bootstrap.unloadBlock(11);
            setState((byte) 6);
            break;

        case 19: // '\023'
            if(g_gf == null)
            {
                g_gf = g_load_game;
            }
            break;

        case 20: // '\024'
            if(g_gf == null)
            {
                g_gf = g_map;
            }
            break;

        case 21: // '\025'
            // Play state: all per-frame game work goes through updateFrame.
            updateFrame(currentTime);
            break;

        case 22: // '\026'
            if(g_gf == null)
            {
                g_gf = g_oriented;
            }
            break;

        case 23: // '\027'
            if(g_gf == null)
            {
                g_gf = g_fonts;
            }
            break;

        case 24: // '\030'
            if(g_gf == null)
            {
                g_gf = g_delay;
            }
            break;

        case 26: // '\032'
            if(g_gf == null)
            {
                g_gf = g_arrows;
            }
            break;

        case 28: // '\034'
            if(g_gf == null)
            {
            	g_gf = g_battle_splash;
            }
            break;

        case 29: // '\035'
            if(g_gf == null)
            {
                g_gf = g_help;
            }
            break;

        // States 32 and 33 both install the same win list.
        case 32: // ' '
            if(g_gf == null)
            {
            	g_gf = g_win_battle;
            }
            break;

        case 33: // '!'
            if(g_gf == null)
            {
                g_gf = g_win_battle;
            }
            break;

        default:
            break;
        }

        // Recorded after every state, including those that did nothing this call.
        g_last_update = currentTime;
    }
}
