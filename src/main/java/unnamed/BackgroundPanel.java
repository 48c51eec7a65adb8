package unnamed;

import javax.microedition.lcdui.Graphics;

final class BackgroundPanel extends ShopMenu{
	/**
	 * Paints the gradient over the full 128 by 160 area first.
	 */
	public final void drawBackground(Graphics g) {
		Game.drawGradientBackground(g, 0, 0, 128, 160, 10);
	}
}
