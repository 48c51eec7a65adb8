package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Campaign level 1 played through the running game: won (statistics, next level, quit through the
 * pause menu) and lost (Retry/Quit page). Each test starts and ends at the main menu. Script
 * registers stand in for a long fight: 2 (enemy units left) and 4 (headquarters standing).
 */
public class PlayTest {
    private static GameHost game;

    @BeforeClass
    public static void start() throws Throwable {
        game = GameHost.start();
        game.waitForScreen(4); // sound prompt
        game.press(GameHost.FIRE);
        game.waitForScreen(6);
    }

    private static byte[] registers() throws Throwable {
        return (byte[]) game.get("unnamed.ScriptVm", "registers");
    }

    /** The level script has run up to its build phase (command 3). */
    private static void waitForBuildPhase() throws Throwable {
        game.waitFor("the build phase", () -> (Boolean) game.get("abort") && registers()[17] == 1);
    }

    private static int cellType(int cell) throws Throwable {
        return ((Number) GameHost.field(((Object[]) game.get("cells"))[cell], "type")).intValue();
    }

    /** New game from the main menu (past the overwrite question) through the intro to the grid. */
    private static void newGame() throws Throwable {
        game.press(GameHost.FIRE);
        Thread.sleep(300);
        if (game.number("screenState") == 33)
            game.press(GameHost.FIRE); // yes, overwrite the saved game
        game.waitForScreen(25); // level intro
        assertNotNull(game.get("dialog"));
        game.press(GameHost.FIRE);
        game.waitForScreen(21);
        waitForBuildPhase();
        assertEquals(1, game.number("mode")); // build grid
        assertEquals(0, cellType(5)); // headquarters
    }

    /** Attack (status page, yes) until the script has sent the first enemy squad. */
    private static void startBattle() throws Throwable {
        game.press(GameHost.SOFT_LEFT);
        assertEquals(0, game.number("lastKey"));
        game.press(GameHost.SOFT_LEFT);
        game.waitFor("the enemy squad", () -> game.number("mode") == 2 && registers()[3] == 1 && registers()[2] == 3);
    }

    @Test
    public void wonLevelShowsStatisticsAndLeadsToTheNextLevel() throws Throwable {
        newGame();
        // a power plant on the empty cell right of the headquarters: 300 of 1500 coins
        assertEquals(1500, game.number("coins"));
        game.press(GameHost.RIGHT);
        game.press(GameHost.FIRE); // the cell's command list, power plant first
        game.press(GameHost.FIRE); // its page
        assertEquals(6, game.number("lastKey"));
        game.press(GameHost.SOFT_LEFT); // buy
        assertEquals(1200, game.number("coins"));
        assertEquals(1, cellType(6));

        startBattle();
        registers()[2] = 0; // every enemy unit killed
        game.waitForScreen(30); // statistics
        assertEquals(1, game.number("currentLevel"));
        game.press(GameHost.FIRE);
        game.waitForScreen(25); // level 2 intro
        game.press(GameHost.FIRE);
        game.waitForScreen(21);
        assertEquals(1, registers()[23]); // level index in the script
        assertEquals(1, cellType(6)); // the plant stays

        game.press(GameHost.SOFT_RIGHT); // pause menu
        game.waitForScreen(22);
        game.press(GameHost.UP); // wraps to its last entry
        assertEquals(66, game.selectedId()); // main menu
        game.press(GameHost.FIRE);
        game.waitForScreen(24); // are you sure
        game.press(GameHost.FIRE);
        game.waitForScreen(6);
        assertEquals(18, game.selectedId());
    }

    @Test
    public void lostLevelOffersRetryAndQuit() throws Throwable {
        newGame();
        startBattle();
        registers()[4] = 0; // the headquarters fell
        game.waitFor("the defeat page", () -> game.number("mode") == 4 && game.number("lastKey") == 4);
        game.press(GameHost.SOFT_LEFT); // retry: the level loads again
        game.waitFor("the level again", () -> game.number("screenState") == 21 && game.number("mode") == 1);
        waitForBuildPhase();
        assertEquals(0, registers()[3]);
        assertEquals(1, registers()[4]);

        startBattle();
        registers()[4] = 0;
        game.waitFor("the defeat page", () -> game.number("mode") == 4 && game.number("lastKey") == 4);
        game.press(GameHost.SOFT_RIGHT); // quit
        game.waitForScreen(6);
        assertTrue(game.get("currentMenu") != null);
        assertEquals(18, game.selectedId());
    }
}
