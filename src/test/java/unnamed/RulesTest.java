package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a campaign level rests on: path finding around walls (PathFinder alone), the level
 * script's conditions and waits (the real script 29 in the game's ScriptVm), building costs against
 * coins, and damage removing units and buildings (in play). The game tests start and end at the
 * main menu.
 */
public class RulesTest {
    private static GameHost game;

    @BeforeClass
    public static void start() throws Throwable {
        game = GameHost.start();
        game.waitForScreen(4);
        game.press(GameHost.FIRE);
        game.waitForScreen(6);
    }

    @Test
    public void pathGoesAroundAWall() {
        PathFinder.mapWidth = 10;
        PathFinder.mapHeight = 10;
        for (byte[] row : PathFinder.costMap)
            java.util.Arrays.fill(row, (byte) 1);
        for (int y = 0; y < 4; y++)
            PathFinder.costMap[y][5] = PathFinder.NODE_COLLISION; // a wall at x 5 from y 0 to 3
        int n = PathFinder.findPath(3, 2, 7, 2);
        // entries run from the destination back to the start, each a neighbour of the next
        assertEquals(7, PathFinder.pathX[0]);
        assertEquals(3, PathFinder.pathX[n - 1]);
        for (int i = 0; i < n; i++) {
            assertTrue(PathFinder.costMap[PathFinder.pathY[i]][PathFinder.pathX[i]] != PathFinder.NODE_COLLISION);
            if (i > 0)
                assertTrue(Math.abs(PathFinder.pathX[i] - PathFinder.pathX[i - 1]) <= 1 && Math.abs(PathFinder.pathY[i] - PathFinder.pathY[i - 1]) <= 1);
        }

        for (int y = 4; y < 10; y++)
            PathFinder.costMap[y][5] = PathFinder.NODE_COLLISION; // closed: the path stops short of the wall
        n = PathFinder.findPath(3, 2, 7, 2);
        for (int i = 0; i < n; i++)
            assertTrue(PathFinder.pathX[i] < 5);

        // an open 32 by 32 map: the whole diagonal (32 cells, the destination twice), and again
        // 25 searches later, when the search tags have wrapped to the same ones
        PathFinder.mapWidth = 32;
        PathFinder.mapHeight = 32;
        for (byte[] row : PathFinder.costMap)
            java.util.Arrays.fill(row, (byte) 1);
        for (int round = 0; round < 2; round++) {
            assertEquals(33, PathFinder.findPath(0, 0, 31, 31));
            for (int i = 0; i < 24; i++)
                PathFinder.findPath(31, 0, 28, 0); // far from the diagonal
        }
    }

    private static void setVm(String name, Object value) throws Throwable {
        java.lang.reflect.Field f = game.scene().getClass().getClassLoader().loadClass("unnamed.ScriptVm").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object vm(String method, Object... args) throws Throwable {
        Class<?> vm = game.scene().getClass().getClassLoader().loadClass("unnamed.ScriptVm");
        MethodType type = args.length == 0 ? MethodType.methodType(method.equals("runAll") ? boolean.class : void.class)
                : MethodType.methodType(void.class, int.class);
        return MethodHandles.lookup().findStatic(vm, method, type).invokeWithArguments(args);
    }

    /** Runs the script for the given frames; returns the commands it emitted, as [command, args...]. */
    private static List<String> frames(int count) throws Throwable {
        List<String> out = new ArrayList<>();
        for (int f = 0; f < count; f++) {
            vm("runAll");
            short[] buf = (short[]) game.get("unnamed.ScriptVm", "outputBuffer");
            int length = ((Number) game.get("unnamed.ScriptVm", "outputLength")).intValue();
            for (int i = 0; i < length; i++)
                if (buf[i] == 123) {
                    StringBuilder s = new StringBuilder().append(buf[i + 2]);
                    for (int a = 0; a < buf[i + 1]; a++)
                        s.append(' ').append(buf[i + 3 + a]);
                    out.add(s.toString());
                    i += 2 + buf[i + 1];
                }
        }
        return out;
    }

    @Test
    public void levelScriptWaitsForItsConditions() throws Throwable {
        // a new level: origin, home cell, squad 1 (3 riflemen), coins, ready, build phase; then it waits
        vm("init", 29);
        vm("startMainProgram");
        assertEquals(List.of("25 0", "22 0 0 1 1", "13 0 1 10 7 3 3 1", "15 1500", "14", "3"), frames(60));
        game.registers()[2] = 3; // the battle starts: the enemy squad, then the script waits for it to go
        game.registers()[3] = 1;
        assertEquals(List.of("13 1 101 2 20 3 3 3"), frames(60));
        game.registers()[29] = 1; // lost: the Retry/Quit page, then nothing more
        assertEquals(List.of("2 67"), frames(60));

        // a level continued from a save (home and squad standing) skips both; cleared: level complete
        vm("init", 29);
        vm("startMainProgram");
        game.registers()[4] = 1;
        game.registers()[10] = 3;
        assertEquals(List.of("25 0", "15 1500", "14", "3"), frames(60));
        game.registers()[3] = 1;
        assertEquals(List.of("13 1 101 2 20 3 3 3", "5"), frames(60));

        // a branch not taken goes on after its offset; a random jump that hits lands on its target
        vm("init", 29);
        byte[] code = new byte[100];
        System.arraycopy(new byte[] {
            119, 0, 1, // register 0 == 1: false
            1, 0, 91, // branch +91
            91, 1, 1, // register 1 = 1
            81, 0, 8, 127, // random jump +8, chance 127: always
            91, 1, 3, 0, // register 1 = 3 (jumped over)
            91, 2, 2, // register 2 = 2
        }, 0, code, 0, 20);
        setVm("code", code);
        vm("startMainProgram");
        frames(10);
        assertArrayEquals(new byte[] {0, 1, 2}, java.util.Arrays.copyOf(game.registers(), 3));
    }

    @Test
    public void scriptCommandsSkipAMissingSquadAndAFullGrid() throws Throwable {
        game.newGame();
        setVm("programs", null); // the level script stands still; the commands below are run by hand
        setVm("outputBuffer", new short[] {123, 2, 21, 1, 150}); // look at squad 150: there is none
        setVm("outputLength", (byte) 5);
        game.call(game.scene(), "runScriptLoop");

        Object[] cells = (Object[]) game.get("cells");
        Object[] before = cells.clone();
        java.util.Arrays.fill(cells, cells[5]); // every cell holds the home
        setVm("outputBuffer", new short[] {123, 4, 22, 0, 1, 0, 0}); // a power plant on cell 0
        setVm("outputLength", (byte) 7);
        Thread command = new Thread(() -> {
            try {
                game.call(game.scene(), "runScriptLoop");
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        });
        command.setDaemon(true);
        command.start();
        command.join(5000);
        assertFalse("no free cell: the command ends", command.isAlive());
        for (Object cell : cells)
            assertSame(before[5], cell);
        System.arraycopy(before, 0, cells, 0, 16);
        quitToMainMenu();
    }

    private static void quitToMainMenu() throws Throwable {
        game.press(GameHost.SOFT_RIGHT);
        game.waitForScreen(22);
        game.press(GameHost.UP);
        game.press(GameHost.FIRE);
        game.waitForScreen(24);
        game.press(GameHost.FIRE);
        game.waitForScreen(6);
    }

    /** Opens the cursor cell's commands, moves to entry index, picks it and buys it (the page shows once a type). */
    private static void build(int index) throws Throwable {
        game.press(GameHost.FIRE);
        for (int i = 0; i < index; i++)
            game.press(GameHost.RIGHT);
        game.press(GameHost.FIRE);
        if (game.number("mode") == 4)
            game.press(GameHost.SOFT_LEFT);
    }

    @Test
    public void buildingsCostCoinsAndOneDearerThanTheCoinsIsRefused() throws Throwable {
        game.newGame();
        game.press(GameHost.RIGHT);
        build(0); // power plant 300
        game.press(GameHost.LEFT);
        game.press(GameHost.LEFT);
        build(1); // barracks 400
        game.press(GameHost.RIGHT);
        game.press(GameHost.DOWN);
        build(0);
        game.press(GameHost.UP);
        game.press(GameHost.UP);
        build(0);
        assertArrayEquals(new int[] {1, 2, 1, 1}, new int[] {game.cellType(6), game.cellType(4), game.cellType(9), game.cellType(1)});
        assertEquals(1500 - 3 * 300 - 400, game.number("coins"));

        game.press(GameHost.RIGHT); // a free cell; a barracks (400) is more than the 200 coins left
        assertEquals(-1, game.cellType(2));
        game.press(GameHost.FIRE);
        game.press(GameHost.RIGHT);
        game.press(GameHost.FIRE);
        assertEquals(3, game.number("mode")); // the "not enough money" message
        assertEquals(200, game.number("coins"));
        assertEquals(-1, game.cellType(2));
        game.press(GameHost.SOFT_LEFT); // closes the message
        assertEquals(1, game.number("mode"));
        game.press(GameHost.SOFT_RIGHT); // closes the command list
        quitToMainMenu();
    }

    private static void hurt(Object target, int damage) throws Throwable {
        MethodHandles.privateLookupIn(target.getClass(), MethodHandles.lookup())
                .findVirtual(target.getClass(), "takeDamage", MethodType.methodType(void.class, int.class))
                .invoke(target, damage);
    }

    @Test
    public void damageRemovesUnitsAndBuildings() throws Throwable {
        game.newGame();
        game.press(GameHost.RIGHT);
        build(0); // a power plant
        game.press(GameHost.SOFT_LEFT);
        game.press(GameHost.SOFT_LEFT);
        game.waitFor("the enemy squad", () -> game.number("mode") == 2 && game.registers()[2] == 3);

        Object enemies = ((Object[]) game.get("squads"))[2];
        Object unit = ((Object[]) GameHost.field(enemies, "units"))[0];
        hurt(unit, ((Number) GameHost.field(unit, "health")).intValue() - 1);
        Thread.sleep(300);
        assertEquals(3, ((Number) GameHost.field(enemies, "count")).intValue()); // hurt, not dead
        hurt(unit, 1);
        game.waitFor("the unit removed", () -> ((Number) GameHost.field(enemies, "count")).intValue() == 2);
        assertEquals(2, game.registers()[2]);
        assertEquals(1, game.number("enemiesKilled")); // enemies killed

        game.waitFor("the plant built", () -> game.registers()[5] == 1); // register 5: power plants standing
        Object plant = ((Object[]) game.get("cells"))[6];
        hurt(plant, ((Number) GameHost.field(plant, "health")).intValue());
        game.waitFor("the plant removed", () -> game.cellType(6) == -1);
        assertEquals(0, game.registers()[5]);
        assertEquals(1, game.number("buildingsLost")); // buildings lost
        quitToMainMenu();
    }

    private static int building(String name) throws Throwable {
        return ((Number) game.get("unnamed.Building", name)).intValue();
    }

    @Test
    public void fadingBuildingLostAndLongIdleTimesKeepPowerAndPace() throws Throwable {
        game.newGame();
        int load = building("load"), capacity = building("capacity");
        game.press(GameHost.RIGHT);
        build(0); // a power plant, fading in for two seconds
        Object plant = ((Object[]) game.get("cells"))[6];
        hurt(plant, ((Number) GameHost.field(plant, "health")).intValue());
        game.waitFor("the plant removed", () -> game.cellType(6) == -1);
        assertEquals(load, building("load"));
        assertEquals(capacity, building("capacity"));

        Object home = ((Object[]) game.get("cells"))[5];
        for (int frame = 0; frame < 900; frame++) // 36 seconds with nothing to shoot at
            game.call(home, "update", 0L, 40);
        assertTrue(((Number) GameHost.field(home, "cooldown")).intValue() <= 0); // ready to fire

        game.press(GameHost.SOFT_LEFT);
        game.press(GameHost.SOFT_LEFT);
        game.waitFor("the enemy squad", () -> game.number("mode") == 2 && game.registers()[2] == 3);
        Object enemy = ((Object[]) GameHost.field(((Object[]) game.get("squads"))[2], "units"))[0];
        Object pace = GameHost.field(enemy, "stepTime");
        for (int frame = 0; frame < 300; frame++)
            game.call(enemy, "update", 0L, 0, true);
        assertEquals(pace, GameHost.field(enemy, "stepTime")); // time per step, as before
        quitToMainMenu();
    }
}
