package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, as the phone runs it (com.ea.sdk.SDKMIDlet in the emulator's
 * MIDlet class loader, record store in memory), and reads its state by reflection. Surefire forks a
 * JVM for each test class.
 */
final class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    private final Class<?> game;

    private GameHost(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.game = midlet.getClass().getClassLoader().loadClass("unnamed.Game");
    }

    static GameHost start() throws Exception {
        return start("game.jad", "memory");
    }

    /** Starts the game with the application properties of another JAD (a path from the project root). */
    static GameHost start(String jad) throws Exception {
        return start(jad, "memory");
    }

    /**
     * Starts the game (again, in this JVM) with MicroEmulator's file record store, which keeps
     * <user.home>/.microemulator/suite-null/sdk.rs (user.home is read once, at the first start).
     */
    static GameHost startWithFileStore() throws Exception {
        return start("game.jad", "file");
    }

    /** Starts the game and waits for a MIDlet other than one started before. */
    private static GameHost start(String jad, String rms) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, "--propertiesjad", jad, "com.ea.sdk.SDKMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        MIDlet m;
        while ((m = MIDletBridge.getCurrentMIDlet()) == null || m == before || !m.getClass().getName().equals("com.ea.sdk.SDKMIDlet")
                || Display.getDisplay(m).getCurrent() == null) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        return new GameHost(m);
    }

    /** A static field of Game (or of the named class), read in the game's class loader. */
    Object get(String name) throws Exception {
        return get("unnamed.Game", name);
    }

    Object get(String className, String name) throws Exception {
        Field f = game.getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : scene());
    }

    int number(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    Object scene() throws Exception {
        Object canvas = Display.getDisplay(midlet).getCurrent();
        Field f = canvas.getClass().getDeclaredField("scene");
        return f.get(canvas);
    }

    /**
     * Presses and releases a key through the canvas, as the phone's keypad does, and waits until the
     * game has taken both events. Method handles, not Method.invoke: after about 15 reflective calls
     * the JVM generates an accessor class in the MIDlet class loader, which cannot load it.
     */
    void press(int keyCode) throws Throwable {
        Object canvas = Display.getDisplay(midlet).getCurrent();
        for (String event : new String[] {"keyPressed", "keyReleased"}) {
            Method m = canvas.getClass().getDeclaredMethod(event, int.class);
            m.setAccessible(true);
            java.lang.invoke.MethodHandles.lookup().unreflect(m).invoke(canvas, keyCode);
            waitFor("the game to take the key", () -> field(canvas, "readIndex").equals(field(canvas, "writeIndex"))
                    || MIDletBridge.getCurrentMIDlet() != midlet);
            Thread.sleep(80);
        }
    }

    /** Sets a static field of Game (a byte field takes a Byte). */
    void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Calls the game's own code through method handles (see hit): a static method when target is a
     * class name, else a method of the object target; name "new" calls a constructor. The first
     * declared one of that name and argument count is taken; pass arguments in the declared types.
     */
    Object call(Object target, String name, Object... args) throws Throwable {
        Class<?> c = target instanceof String ? game.getClassLoader().loadClass((String) target) : target.getClass();
        java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
        if (name.equals("new")) {
            for (java.lang.reflect.Constructor<?> k : c.getDeclaredConstructors()) {
                if (k.getParameterCount() == args.length) {
                    k.setAccessible(true);
                    return lookup.unreflectConstructor(k).invokeWithArguments(args);
                }
            }
        }
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                java.lang.invoke.MethodHandle h = lookup.unreflect(m);
                return java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? h.invokeWithArguments(args)
                        : h.bindTo(target).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    interface Condition {
        boolean holds() throws Throwable;
    }

    void waitFor(String what, Condition condition) throws Throwable {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** A field of an object of the game, by reflection. */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The id of the selected entry of the menu on screen. */
    int selectedId() throws Exception {
        Object menu = get("currentMenu");
        return ((int[]) field(menu, "ids"))[(Integer) field(menu, "cursor")];
    }

    /** The level script's registers. */
    byte[] registers() throws Throwable {
        return (byte[]) get("unnamed.ScriptVm", "registers");
    }

    /** The level script has run up to its build phase (command 3). */
    void waitForBuildPhase() throws Throwable {
        waitFor("the build phase", () -> (Boolean) get("buildPhase") && registers()[17] == 1);
    }

    /** The building type in a grid cell. */
    int cellType(int cell) throws Throwable {
        return ((Number) field(((Object[]) get("cells"))[cell], "type")).intValue();
    }

    /** New game from the main menu (past the overwrite question) through the intro to the grid. */
    void newGame() throws Throwable {
        press(FIRE);
        Thread.sleep(300);
        if (number("screenState") == 33)
            press(FIRE); // yes, overwrite the saved game
        waitForScreen(25); // level intro
        press(FIRE);
        waitForScreen(21);
        waitForBuildPhase();
    }

    /** Waits until the game shows the given screen state. */
    void waitForScreen(int state) throws Throwable {
        waitFor("screen " + state, () -> number("screenState") == state);
        Thread.sleep(200); // a few frames, so the screen's list is installed
    }
}
