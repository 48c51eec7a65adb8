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

    /** Attack (status page, yes) until the script has sent the first enemy squad. */
    private static void startBattle() throws Throwable {
        game.press(GameHost.SOFT_LEFT);
        assertEquals(0, game.number("dialogAction"));
        game.press(GameHost.SOFT_LEFT);
        game.waitFor("the enemy squad", () -> game.number("mode") == 2 && game.registers()[3] == 1 && game.registers()[2] == 3);
    }

    @Test
    public void wonLevelShowsStatisticsAndLeadsToTheNextLevel() throws Throwable {
        game.newGame();
        assertEquals(1, game.number("mode")); // build grid
        assertEquals(0, game.cellType(5)); // headquarters
        // a power plant on the empty cell right of the headquarters: 300 of 1500 coins
        assertEquals(1500, game.number("coins"));
        game.press(GameHost.RIGHT);
        game.press(GameHost.FIRE); // the cell's command list, power plant first
        game.press(GameHost.FIRE); // its page
        assertEquals(6, game.number("dialogAction"));
        game.press(GameHost.SOFT_LEFT); // buy
        assertEquals(1200, game.number("coins"));
        assertEquals(1, game.cellType(6));

        startBattle();
        game.registers()[2] = 0; // every enemy unit killed
        game.waitForScreen(30); // statistics
        assertEquals(1, game.number("currentLevel"));
        game.press(GameHost.FIRE);
        game.waitForScreen(25); // level 2 intro
        game.press(GameHost.FIRE);
        game.waitForScreen(21);
        assertEquals(1, game.registers()[23]); // level index in the script
        assertEquals(1, game.cellType(6)); // the plant stays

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
        game.newGame();
        startBattle();
        game.registers()[4] = 0; // the headquarters fell
        game.waitFor("the defeat page", () -> game.number("mode") == 4 && game.number("dialogAction") == 4);
        game.press(GameHost.SOFT_LEFT); // retry: the level loads again
        game.waitFor("the level again", () -> game.number("screenState") == 21 && game.number("mode") == 1);
        game.waitForBuildPhase();
        assertEquals(0, game.registers()[3]);
        assertEquals(1, game.registers()[4]);

        startBattle();
        game.registers()[4] = 0;
        game.waitFor("the defeat page", () -> game.number("mode") == 4 && game.number("dialogAction") == 4);
        game.press(GameHost.SOFT_RIGHT); // quit
        game.waitForScreen(6);
        assertTrue(game.get("currentMenu") != null);
        assertEquals(18, game.selectedId());
    }
}
