/*
 * Starts the game from shop.jad, moves through the main menu into the shop, picks the second
 * product and confirms the purchase, then checks that the MIDlet ends and that the emulator
 * reports a message ending in that product's buy address.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class ShopTest {
    @Test
    public void shopJadShowsTheShopAndBuyHandsTheProductAddressToThePlatform() throws Throwable {
        List<String> requests = new CopyOnWriteArrayList<>();
        // Collects the text of every message the emulator reports. The list is copy-on-write so
        // that it can be added to while the test thread streams over it.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        GameHost game = GameHost.start("shop.jad");
        game.waitForScreen(4);
        game.press(GameHost.FIRE);
        game.waitForScreen(6);
        for (int i = 0; i < 10 && game.selectedId() != 35; i++)
            game.press(GameHost.DOWN);
        assertEquals(35, game.selectedId()); // more games
        game.press(GameHost.FIRE);
        game.waitForScreen(18);
        Object shop = game.get("renderer");
        game.press(GameHost.RIGHT); // the second product, SKYPATROL
        assertEquals(1, shop(shop, "productIndex"));
        game.press(GameHost.FIRE); // buy
        // Polls until the shop's scene field reads 1, the confirmation step.
        game.waitFor("the confirmation", () -> (Integer) shop(shop, "scene") == 1);
        game.press(GameHost.SOFT_LEFT); // yes
        game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        game.waitFor("the platform request", () -> requests.stream().anyMatch(
                t -> t.endsWith("URL: http://localhost/shop/buy/SKYPATROL")));
    }

    /** A field of the shop screen (declared in ShopMenu, the superclass of its class). */
    private static Object shop(Object shop, String name) throws Throwable {
        // getDeclaredField only searches the class it is called on, which is why the lookup goes
        // up to the superclass first. setAccessible lets the test read fields that are not public.
        java.lang.reflect.Field f = shop.getClass().getSuperclass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(shop);
    }
}
