package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Settings (profile 1 of the record store) last across a restart. */
public class SettingsTest {
    /** Moves the menu cursor down to the entry with this text id and selects it. */
    private static void choose(GameHost game, int id) throws Throwable {
        for (int i = 0; i < 9 && game.selectedId() != id; i++)
            game.press(GameHost.DOWN);
        assertEquals(id, game.selectedId());
        game.press(GameHost.FIRE);
    }

    @Test
    public void settingsSavedOnLeavingOptionsAndSkirmishSetupAndOnExitAreRestoredAtTheNextStart() throws Throwable {
        // MicroEmulator's file record store lives under user.home: a fresh one for this JVM
        System.setProperty("user.home", Files.createTempDirectory("settings").toString());
        GameHost game = GameHost.startWithFileStore();
        game.waitForScreen(4);
        game.press(GameHost.FIRE);
        game.waitForScreen(6);
        choose(game, 34);
        game.waitForScreen(19);
        choose(game, 55); // vibration off
        game.press(GameHost.SOFT_RIGHT); // saves
        game.waitForScreen(6);
        choose(game, 51); // skirmish setup
        game.waitForScreen(28);
        choose(game, 36); // difficulty: normal
        game.press(GameHost.SOFT_RIGHT); // saves
        game.waitForScreen(6);
        choose(game, 42);
        game.waitForScreen(20);
        game.press(GameHost.FIRE); // exit: yes
        game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);

        GameHost again = GameHost.startWithFileStore();
        again.waitForScreen(4);
        assertNotSame(game.midlet.getClass(), again.midlet.getClass()); // a fresh class loader: no state carried over
        assertFalse((Boolean) again.get("vibrationOn"));
        assertEquals((byte) 1, again.get("skirmishDifficulty"));
        again.press(GameHost.FIRE);
        again.waitForScreen(6);
        choose(again, 51);
        again.waitForScreen(28);
        choose(again, 36); // steps on from the restored value
        assertEquals((byte) 2, again.get("skirmishDifficulty"));
        again.press(GameHost.SOFT_RIGHT);
        again.waitForScreen(6);
        choose(again, 34);
        again.waitForScreen(19);
        choose(again, 55);
        assertTrue((Boolean) again.get("vibrationOn"));
    }
}
