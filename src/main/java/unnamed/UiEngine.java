/*
 * Hosts one BaseScreen at a time on a single full-screen Canvas, forwards key presses to it and
 * turns two soft keys into the left and right commands. A bar at the bottom shows the command
 * labels. Soft keys default to codes -6 and -7, and switch to -21 and -22 when -6 reads as the
 * DOWN game action. That alternate mode also picks smaller fonts and trims text heights. getHeight
 * reports only the area above the soft key bar, and screens use it for layout.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiEngine extends Canvas {

	public final Font smallFont;

	public final Font mediumFont;

	public final Font largeFont;

	public final Font boldFont;

	public final Font titleFont;

	private final boolean altKeyMode;

	private final int leftSoftKey;
	private final int rightSoftKey;

	private final Font commandFont;
	private final int softKeyBarHeight;

	private Command leftCommand;
	private Command rightCommand;

	private BaseScreen currentScreen;

	private boolean needsClear;

	/**
	 * Created eagerly when the class loads, so the key probing and the switch to full screen run
	 * once, before any caller gets the instance.
	 */
	private static final UiEngine instance = new UiEngine();

	public static final UiEngine getInstance() {
		return instance;
	}

	private UiEngine() {
		int left = -6;
		int right = -7;
		try {
			// An IllegalArgumentException for an unknown key code keeps the default codes -6 and
			// -7.
			final int action = getGameAction(left);
			if (action == Canvas.DOWN) {
				left = -21;
				right = -22;
			}
		} catch (final IllegalArgumentException e) {
			// avoid receiving 'Unknown keyCode'
		}
		this.leftSoftKey = left;
		this.rightSoftKey = right;
		this.altKeyMode = leftSoftKey != -6;

		if (altKeyMode) {
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			mediumFont = smallFont;
			boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		} else {
			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			boldFont = largeFont;
			titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		}

		this.commandFont = largeFont;
		// Fixed at construction, so the bar height never follows later font or size changes.
		this.softKeyBarHeight = getTextHeight(commandFont);

		setFullScreenMode(true);
	}

	public final Font fontForSize(final int searchHeight) {
		// Larger search heights get smaller fonts: below 20 gives largeFont, above 100 gives
		// smallFont, and 20 to 100 inclusive gives mediumFont.
		if (searchHeight < 20) {
			return largeFont;
		} else if (searchHeight > 100) {
			return smallFont;
		} else {
			return mediumFont;
		}
	}

	public final int getTextHeight(final Font font) {
		int size = font.getHeight();
		// In alternate mode a font height of 22 becomes 20 and a height of 26 becomes 23.
		if (altKeyMode) {
			if (size <= 23) {
				size -= 2;
			} else {
				size -= 3;
			}
		}
		return size;
	}

	public final void show(final BaseScreen screen) {
		show(screen, false);
	}

	public final void show(final BaseScreen screen, final boolean clearNextPaint) {
		System.out.println("UIEngine.show");
		// The old screen gets onHide before it is replaced, then the new one gets onShow. The
		// clear flag is used up by the next paint only.
		onHide();
		currentScreen = screen;
		onShow();
		this.needsClear = clearNextPaint;
		repaint();
	}

	private void onShow() {
		if (currentScreen != null) {
			currentScreen.onShow();
		}
	}

	private void onHide() {
		if (currentScreen != null) {
			currentScreen.onHide();
		}
	}

	public final void addCommand(final Command command) {
		// SCREEN, OK, HELP and ITEM commands go to the left soft key and every other type goes to
		// the right. A new command replaces whatever was already in that slot.
		switch (command.getCommandType()) {
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
		case Command.ITEM:
			this.leftCommand = command;
			break;
		default:
			this.rightCommand = command;
			break;
		}
	}

	public final void removeCommand(final Command command) {
		if (command == leftCommand) {
			leftCommand = null;
		}
		if (command == rightCommand) {
			rightCommand = null;
		}
	}

	public final int getHeight() {
		final int height = super.getHeight();
		final int screenHeight = height - softKeyBarHeight;
		// Example: a 320-pixel canvas with a 20-pixel bar reports 300. The result is floored at 0.
		return screenHeight > 0 ? screenHeight : 0;
	}

	public final void sizeChanged(final int w, final int h) {
		if (currentScreen != null) {
			// Passes the height above the soft key bar instead of h.
			currentScreen.onSizeChanged(w, getHeight());
		}
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}

	public final void keyPressed(final int c) {
		if (currentScreen != null) {
			if (c == leftSoftKey) {
				if (leftCommand != null) {
					currentScreen.onCommand(leftCommand);
				}
			} else if (c == rightSoftKey) {
				if (rightCommand != null) {
					currentScreen.onCommand(rightCommand);
				}
			} else {
				currentScreen.onKeyPressed(c);
			}
		}
	}

	public final void keyRepeated(final int keyCode) {
		// Holding a soft key never repeats its command. Other held keys are delivered again as
		// presses.
		if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
			// ignore
		} else {
			keyPressed(keyCode);
		}
	}

	public final void paint(final Graphics g) {
		final int width = getWidth();
		int height = super.getHeight();

		final int y = height - softKeyBarHeight;
		g.setColor(Theme.softKeyBackground);
		g.fillRect(0, y, width, softKeyBarHeight);

		// The screen area only shrinks when there are soft key labels to show
		if (leftCommand != null || rightCommand != null) {
			g.setColor(Theme.softKeyText);
			g.setFont(commandFont);
			if (leftCommand != null) {
				g.drawString(leftCommand.getLabel(), 1, y, Graphics.TOP | Graphics.LEFT);
			}
			if (rightCommand != null) {
				g.drawString(rightCommand.getLabel(), width - 1, y, Graphics.TOP | Graphics.RIGHT);
			}
			height = getHeight();
		}

		// When command labels are shown, this clip keeps the screen's painting out of the bar.
		g.setClip(0, 0, width, height);

		if (needsClear) {
			needsClear = false;
			fillColor(g, 0, 0, width, height, Theme.background);
		}

		if (currentScreen != null) {
			currentScreen.paint(g);
		} else {
			g.setColor(Theme.splashBackground);
			g.fillRect(0, 0, width, height);
			try {
				// With no current screen, the splash image is loaded again on every paint, and a
				// load failure is only printed.
				final Image logo = Image.createImage(Strings.get("ICON_SPLASH"));
				g.drawImage(logo, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the rectangle one row per drawRGB call, reusing a single pixel buffer as wide as the
	 * rectangle.
	 */
	private static void fillColor(final Graphics g, int x, int y, final int width, int height, final int color) {
		final int[] buffer = new int[width];
		for (int n = 0; n < buffer.length; n++) {
			buffer[n] = color;
		}
		while (--height >= 0) {
			g.drawRGB(buffer, 0, width, x, y, width, 1, true);
			y++;
		}
	}

}
