package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator, as the phone runs it (com.ea.sdk.SDKMIDlet in the emulator's
 * MIDlet class loader, record store in memory), and reads its state by reflection. One game a JVM:
 * surefire forks a JVM for each test class.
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
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "game.jad", "com.ea.sdk.SDKMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        return new GameHost(MIDletBridge.getCurrentMIDlet());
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

    /** Presses and releases a key through the canvas, as the phone's keypad does. */
    void press(int keyCode) throws Exception {
        Object canvas = Display.getDisplay(midlet).getCurrent();
        for (String event : new String[] {"keyPressed", "keyReleased"}) {
            Method m = canvas.getClass().getDeclaredMethod(event, int.class);
            m.setAccessible(true);
            m.invoke(canvas, keyCode);
            Thread.sleep(120);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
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

    /** Waits until the game shows the given screen state. */
    void waitForScreen(int state) throws Exception {
        waitFor("screen " + state, () -> number("screenState") == state);
        Thread.sleep(200); // a few frames, so the screen's list is installed
    }
}
