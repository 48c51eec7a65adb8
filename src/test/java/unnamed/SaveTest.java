/*
 * Checks saved games through the running game: Continue after a won campaign round, Skirmish
 * options coming back when it is continued, and a save record written and read back. Each test
 * starts its own game and reaches the main menu through toMenu; buildPhase and winRound then take
 * a level from the build grid to the mission report (screen 30). The asserts read the game's
 * fields by reflection through GameHost. describe turns the saved state into one string, so a
 * save, reset and load cycle is checked with a single comparison.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/** Saved games: Continue, the second track (Skirmish), and the save record. */
public class SaveTest {
    /** Sound prompt, then the main menu. */
    private static GameHost toMenu() throws Throwable {
        // GameHost.start waits until a MIDlet other than the one before it shows a screen, so each
        // test gets a game of its own.
        GameHost game = GameHost.start();
        game.waitForScreen(4);
        // FIRE without moving picks the prompt's first entry.
        game.press(GameHost.FIRE);
        game.waitForScreen(6);
        return game;
    }

    /** Waits on the play screen until the level script has opened the build phase. */
    private static void buildPhase(GameHost game) throws Throwable {
        game.waitForScreen(21);
        // Screen 21 alone is not enough: mode 1 with buildPhase set means the script has opened
        // the grid, so cursor keys act on cells.
        game.waitFor("the build phase", () -> game.number("mode") == 1 && (Boolean) game.get("buildPhase"));
    }

    /** From the build phase: start the battle, then end the round with the game's key sequence (row 1: 3 1 3 9). */
    private static void winRound(GameHost game) throws Throwable {
        // The first SOFT_LEFT opens the confirmation and the second accepts it.
        game.press(GameHost.SOFT_LEFT); // "start the battle?"
        game.press(GameHost.SOFT_LEFT);
        game.waitFor("battle mode", () -> game.number("mode") == 2);
        // Each char is passed as its int code, so '3' is key code 51, a number key, unlike the
        // negative codes of the arrow and soft keys.
        for (char key : "3139".toCharArray())
            game.press(key);
        game.waitForScreen(30); // mission report
    }

    @Test
    public void continueRestoresTheSavedCampaign() throws Throwable {
        GameHost game = toMenu();
        // With Continue hidden, DOWN moves from the first entry straight to id 51; after a won
        // round the same step lands on Continue, id 30.
        game.press(GameHost.DOWN);
        assertEquals(51, game.selectedId()); // no save yet: Continue is hidden
        game.press(GameHost.UP);
        game.press(GameHost.FIRE); // new game
        game.waitForScreen(25);
        game.press(GameHost.FIRE);
        buildPhase(game);
        // a power plant on the cell right of the home cell
        game.press(GameHost.RIGHT);
        // Cells are numbered row by row in a grid four wide, so row 1, column 2 gives 1 * 4 + 2 =
        // 6.
        int cell = game.number("cursorRow") * 4 + game.number("cursorCol");
        // FIRE opens the cell's command list, FIRE again opens the first entry's page, and
        // SOFT_LEFT buys it.
        game.press(GameHost.FIRE);
        game.press(GameHost.FIRE);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(1, cellType(game, cell));
        // Squad 0's unit count before the battle is the floor checked after Continue.
        int units = (Byte) GameHost.field(((Object[]) game.get("squads"))[0], "count");
        winRound(game);
        // The coins after the round are read once the report shows; the continued game must come
        // back with at least these.
        int coins = game.number("coins");
        game.press(GameHost.SOFT_RIGHT); // back to the menu
        game.waitForScreen(6);
        game.press(GameHost.DOWN);
        assertEquals(30, game.selectedId());
        game.press(GameHost.FIRE);
        game.waitForScreen(25); // level 2's intro
        game.press(GameHost.FIRE);
        game.waitForScreen(21);
        // currentLevel counts from 0, so 1 is level 2.
        assertEquals(1, game.number("currentLevel"));
        assertEquals(1, cellType(game, cell));
        assertTrue((Byte) GameHost.field(((Object[]) game.get("squads"))[0], "count") >= units);
        // a fresh level 2 would start with its script's coin bonus only
        game.waitFor("the saved coins", () -> game.number("coins") >= coins);
    }

    @Test
    public void secondTrackKeepsItsOptionsAndContinuesFromScreen29() throws Throwable {
        GameHost game = toMenu();
        game.press(GameHost.DOWN);
        // With Continue hidden, the second entry is Skirmish.
        game.press(GameHost.FIRE); // Skirmish, slot 3 empty
        game.waitForScreen(28);
        assertEquals(36, game.selectedId());
        // RIGHT changes the value on the cursor's row; two RIGHTs on the next row give map set 2,
        // which comes back as skirmishVariant 2.
        game.press(GameHost.RIGHT); // difficulty: normal
        game.press(GameHost.DOWN);
        game.press(GameHost.RIGHT);
        game.press(GameHost.RIGHT); // map set 2
        game.press(GameHost.DOWN);
        assertEquals(40, game.selectedId());
        game.press(GameHost.FIRE);
        buildPhase(game);
        // The loaded script must match the bytes stored as the resource /_script33.
        assertArrayEquals(resource("/_script33"), (byte[]) game.get("unnamed.ScriptVm", "code"));
        byte[] settings = (byte[]) game.call(game.get("saveStore"), "load", 1);
        assertEquals(2, settings[5]); // option 41
        assertEquals(1, settings[6]); // option 36
        winRound(game);
        int coins = game.number("coins");
        game.press(GameHost.SOFT_RIGHT);
        game.waitForScreen(6);
        game.set("skirmishDifficulty", (byte) 0); // as a restarted game before its settings are read
        game.set("skirmishVariant", (byte) 0);
        game.press(GameHost.DOWN);
        assertEquals(51, game.selectedId()); // Continue stays hidden: the campaign's slot 2 is empty
        game.press(GameHost.FIRE);
        // With slot 3 now filled, the same entry opens screen 29, where id 30 continues the saved
        // game.
        game.waitForScreen(29);
        game.press(GameHost.DOWN);
        assertEquals(30, game.selectedId());
        game.press(GameHost.FIRE);
        game.waitForScreen(21);
        assertEquals(1, game.number("currentLevel"));
        assertEquals(true, game.get("skirmish"));
        // These were zeroed before, so values of 1 and 2 can only come from the save.
        assertEquals(1, game.number("skirmishDifficulty"));
        assertEquals(2, game.number("skirmishVariant"));
        game.waitFor("the saved coins", () -> game.number("coins") >= coins);
    }

    @Test
    public void saveRecordRoundTripsCellsAndSquads() throws Throwable {
        GameHost game = toMenu();
        game.press(GameHost.FIRE);
        game.waitForScreen(25);
        game.press(GameHost.FIRE);
        buildPhase(game);
        game.press(GameHost.SOFT_RIGHT); // pause: the level stands still
        game.waitForScreen(22);
        Object[] cells = (Object[]) game.get("cells");
        // two more buildings on free cells, one of them damaged
        int placed = 0;
        // Scans from the last cell down; a type below 0 marks a free cell, and the loop stops
        // after two have been placed.
        for (int i = 15; i >= 0 && placed < 2; i--) {
            if ((Byte) GameHost.field(cells[i], "type") < 0) {
                // Building types 1 and 2 in turn, at column i % 4 and row i / 4; for example, cell
                // 14 gives column 2, row 3.
                cells[i] = game.call("unnamed.Building", "new", (byte) (1 + placed), (byte) 0, (byte) (i % 4), (byte) (i / 4), false);
                // The post-increment makes only the first placed building the damaged one.
                if (placed++ == 0)
                    setShort(cells[i], "health", (short) 123);
            }
        }
        // a second squad with three units that have fought
        Object[] squads = (Object[]) game.get("squads");
        byte[] counts = (byte[]) game.get("squadCounts");
        Object squad = game.call("unnamed.Squad", "new", (byte) 0, (byte) 2, (byte) 11, (short) 1);
        // counts[0] is the number of squads in use, so the new squad takes the next slot and the
        // count grows by one, which describe then reads.
        squads[counts[0]++] = squad;
        // Each pair is a unit type and its kills.
        int[][] units = {{7, 3}, {9, 7}, {10, 30}};
        for (int[] u : units) {
            Object unit = game.call("unnamed.Unit", "new", squad, (byte) u[0]);
            setShort(unit, "kills", (short) u[1]);
            // Upgrades while the kills exceed the next threshold, 5 and then 25: 3 kills give no
            // upgrade, 7 give one and 30 give two.
            for (int level = 0; level < 2 && u[1] > new int[] {0, 5, 25}[level + 1]; level++)
                game.call(unit, "upgrade");
            game.call(squad, "addUnit", unit);
        }
        game.set("coins", 4321);
        String before = describe(game);
        // Saves to slot 2 and clears the level; loadGame must report success and rebuild the same
        // description.
        game.call("unnamed.Game", "saveGame", 2);
        game.call(game.scene(), "resetAll");
        assertEquals(true, game.call("unnamed.Game", "loadGame", 2));
        assertEquals(before, describe(game));

        Object store = game.call("unnamed.SaveStore", "getInstance"); // profiles 1 to 10; the game uses 1 to 3
        game.call(store, "save", 10, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) game.call(store, "load", 10));
    }

    private static int cellType(GameHost game, int cell) throws Throwable {
        return (Byte) GameHost.field(((Object[]) game.get("cells"))[cell], "type");
    }

    /**
     * Writes through Field.setShort, for the short fields health and kills.
     */
    private static void setShort(Object owner, String name, short value) throws Throwable {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setShort(owner, value);
    }

    /** What the save record holds, as the game's fields show it. */
    private static String describe(GameHost game) throws Throwable {
        StringBuilder s = new StringBuilder();
        s.append("origin ").append(game.get("originX")).append(',').append(game.get("originY"));
        s.append(" coins ").append(game.get("coins")).append("\ncells");
        for (Object cell : (Object[]) game.get("cells"))
            s.append(' ').append(GameHost.field(cell, "type")).append(':').append(GameHost.field(cell, "health"))
                    .append('/').append(GameHost.field(cell, "maxHealth"));
        // Only the first squadCounts[0] squads are described, and in each squad only its first
        // count units.
        int squads = ((byte[]) game.get("squadCounts"))[0];
        for (int i = 0; i < squads; i++) {
            Object squad = ((Object[]) game.get("squads"))[i];
            s.append("\nsquad id ").append(GameHost.field(squad, "id")).append(" slot ").append(GameHost.field(squad, "slot"));
            Object[] units = (Object[]) GameHost.field(squad, "units");
            for (int j = 0; j < (Byte) GameHost.field(squad, "count"); j++)
                s.append(" unit ").append(GameHost.field(units[j], "type")).append(" kills ").append(GameHost.field(units[j], "kills"))
                        .append(" level ").append(GameHost.field(units[j], "level")).append(" hp ").append(GameHost.field(units[j], "maxHealth"));
        }
        return s.toString();
    }

    private static byte[] resource(String name) throws Throwable {
        // Copies the whole resource one byte at a time until read returns -1.
        try (InputStream in = SaveTest.class.getResourceAsStream(name)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;)
                out.write(b);
            return out.toByteArray();
        }
    }
}
