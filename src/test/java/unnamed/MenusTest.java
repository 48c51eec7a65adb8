package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help, About and Options from the main menu. One game for the class; each test starts and ends on the main menu. */
public class MenusTest {
    private static GameHost game;

    @BeforeClass
    public static void start() throws Throwable {
        game = GameHost.start();
        game.waitForScreen(4);
        game.press(GameHost.DOWN); // "Enable sound?" no
        game.press(GameHost.FIRE);
        game.waitForScreen(6);
    }

    /** Moves the menu cursor down to the entry with this text id and selects it. */
    private static void choose(int id) throws Throwable {
        for (int i = 0; i < 9 && game.selectedId() != id; i++)
            game.press(GameHost.DOWN);
        assertEquals(id, game.selectedId());
        game.press(GameHost.FIRE);
    }

    private static String text(Object dialog) throws Throwable {
        return (String) game.call(GameHost.field(dialog, "text"), "getContent");
    }

    @Test
    public void helpTopicOpensItsPageAndBackReturnsToTheTopics() throws Throwable {
        choose(19);
        game.waitForScreen(10);
        choose(22); // Building
        game.waitForScreen(11);
        Object page = game.get("scrollText");
        assertEquals(22, GameHost.field(page, "index")); // titled with its topic
        assertTrue(text(page).startsWith("Move the cursor to a free site")); // text 27
        game.press(GameHost.DOWN); // the text fits one page: nothing to page
        assertEquals(0, GameHost.field(page, "scrollOffset"));
        game.press(GameHost.SOFT_RIGHT);
        game.waitForScreen(10);
        game.press(GameHost.SOFT_RIGHT);
        game.waitForScreen(6);
    }

    @Test
    public void aboutShowsTheMidletVersion() throws Throwable {
        choose(32);
        game.waitForScreen(17);
        game.waitFor("the About page", () -> game.get("scrollText") != null);
        String about = text(game.get("scrollText"));
        assertTrue(about, about.contains("Version 1.0.0")); // game.jad's MIDlet-Version in place of \0
        game.press(GameHost.SOFT_RIGHT);
        game.waitForScreen(6);
    }

    @Test
    public void placeholdersExpandInOneAndTwoByteTexts() {
        assertEquals("v1.0", EncodedText.fromString("v\\0\\", 1).formatWithText("1.0").toString()); // a lone backslash ends it

        EncodedText twoByte = new EncodedText(); // encoding 0: two bytes a character, high byte first
        twoByte.bytes = new byte[] {0, 'a', 0, '\\', 0, '\\', 0, '\\', 0, '0', 0x01, 0x10};
        twoByte.length = 6;
        assertEquals("a\\1.0\u0110", twoByte.formatWithText("1.0").toString());
        assertEquals("a\\\\\\0\u0110 $", twoByte.appendText(" $").toString());
    }

    @Test
    public void optionsToggleSoundAndVibrationAndResetProgressAfterConfirming() throws Throwable {
        // a saved campaign, so the main menu offers Continue: start level 1 and quit to the menu
        choose(18);
        game.waitForScreen(25);
        game.press(GameHost.FIRE);
        game.waitForScreen(21);
        game.waitFor("the build phase", () -> game.number("mode") == 1 && (Boolean) game.get("buildPhase"));
        game.press(GameHost.SOFT_RIGHT);
        game.waitForScreen(22);
        choose(66); // main menu
        game.waitForScreen(24);
        game.press(GameHost.FIRE); // yes
        game.waitForScreen(6);
        Object menu = game.get("mainMenu");
        assertEquals(0, ((byte[]) GameHost.field(menu, "types"))[1] & 8); // Continue shown

        choose(34);
        game.waitForScreen(19);
        assertFalse((Boolean) game.get("unnamed.SoundPlayer", "enabled")); // "no" at the prompt
        choose(54);
        assertTrue((Boolean) game.get("soundOn")); // the first press turns sound on
        assertTrue((Boolean) game.get("unnamed.SoundPlayer", "enabled"));
        assertEquals(-1, game.get("unnamed.SoundPlayer", "loopCount")); // menu music set to loop for play(60)
        game.press(GameHost.FIRE);
        assertFalse((Boolean) game.get("unnamed.SoundPlayer", "enabled"));
        choose(55);
        assertFalse((Boolean) game.get("vibrationOn"));
        game.press(GameHost.FIRE);
        assertTrue((Boolean) game.get("vibrationOn"));

        choose(33);
        game.waitForScreen(32);
        choose(6); // no
        game.waitForScreen(19);
        assertFalse((Boolean) game.call(game.get("saveStore"), "isFree", 2));
        choose(33);
        game.waitForScreen(32);
        choose(5); // yes
        game.waitForScreen(19);
        assertTrue((Boolean) game.call(game.get("saveStore"), "isFree", 2));
        game.press(GameHost.SOFT_RIGHT);
        game.waitForScreen(6);
        assertEquals(8, ((byte[]) GameHost.field(menu, "types"))[1] & 8); // Continue hidden
    }
}
