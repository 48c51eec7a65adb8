package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void startReachesMainMenuAndExitEndsTheMidlet() throws Throwable {
        GameHost game = GameHost.start();
        game.waitForScreen(4); // the sound prompt, after loading and the splash
        game.press(GameHost.FIRE);
        game.waitForScreen(6); // the main menu
        assertEquals(18, game.selectedId()); // new game
        game.press(GameHost.DOWN);
        int second = game.selectedId();
        game.press('1'); // a key no menu uses
        assertEquals(6, game.number("screenState"));
        assertEquals(second, game.selectedId());
        game.press(GameHost.UP);
        game.press(GameHost.UP); // the list wraps round to its last entry
        assertEquals(42, game.selectedId()); // exit
        game.press(GameHost.FIRE);
        game.waitForScreen(20); // exit confirmation
        game.press(GameHost.FIRE); // yes
        game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
