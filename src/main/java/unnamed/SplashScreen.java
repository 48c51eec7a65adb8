/*
 * Loads lowercase-named PNG resources from the classpath root and paints the splash image centred
 * at (120,160), or lets Assets draw a fallback when no splash image exists; start hands control to
 * GameEngine.init.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen extends GameScreen {
    public final Image loadImage(String imageName) {
        InputStream in = null;
        try {
            // "Logo" resolves to "/logo.png"; the stream is assigned inline so the finally block
            // can close it.
            return Image.createImage(in = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(imageName.toLowerCase()).append(".png").toString()));
        } catch (IOException ioe) {
            // A read failure returns null instead of propagating.
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    public final void paintSplash(Graphics graphics) {
        if (Assets.getSplashImage() != null) {
            graphics.drawImage(Assets.getSplashImage(), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        Assets.drawFallback(graphics);
    }

    protected final void start() {
        GameEngine.init();
    }
}
