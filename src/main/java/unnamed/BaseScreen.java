/*
 * Base for screens shown by the UI engine: each binds to the engine's shared instance, and every
 * hook but paint defaults to doing nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	public final UiEngine manager;

	public void onShow() {
	}

	public void onHide() {
	}

	public void onSizeChanged(int width, int height) {
	}

	public void onCommand(Command cmd) {
	}

	public void onKeyPressed(int code) {
	}

	public abstract void paint(Graphics g);

	public BaseScreen() {
		this.manager = UiEngine.getInstance();
	}
}
