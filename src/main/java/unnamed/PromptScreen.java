/*
 * Shows a titled message as text wrapped into a scrolling list, with an optional image centered
 * below it. setContent stores the commands, font, text and image and then calls onSizeChanged,
 * which wraps the text, clamps the image size and rebuilds the list. paint reads the list and
 * sizes that onSizeChanged computed, so setContent must run before the first paint. Up and down
 * keys scroll the text, and the ok and back commands reach the owner as numeric action codes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PromptScreen extends BaseScreen implements ListDataSource {
	private ScreenListener owner;
	private Font font;
	private String text;
	public String title;
	private TitleBar header;
	private Image image;
	private Command okCommand;
	private Command backCommand;
	private int imageWidth;
	private int imageHeight;
	private Vector lines;
	private ScrollableList list;

	public PromptScreen(ScreenListener owner) {
		this.owner = owner;
		this.title = null;
		this.header = new TitleBar(this.manager);
	}

	public final String toString() {
		return "PromptScreen";
	}

	public final void setContent(Command okCmd, Command backCmd, Font font,
			int labelColor, int textColor, int backgroundColor, String text,
			Image image) {
		this.okCommand = okCmd;
		this.backCommand = backCmd;
		this.font = font;
		this.text = text;
		this.image = image;
		onSizeChanged(this.manager.getWidth(), this.manager.getHeight());
	}

	public final void show() {
		this.manager.show(this);
	}

	public final void paint(Graphics g) {
		int x = 0;
		int y = 0;
		int width = this.manager.getWidth();
		int height = this.manager.getHeight();

		g.setColor(Theme.backgroundColor);
		g.fillRect(x, y, width, height);

		this.header.overrideTitle = this.title;
		this.header.paint(g, x, y);
		y += this.header.height;
		g.setColor(Theme.dividerColor);
		g.fillRect(x, y, width, 10);
		y += 10;

		// Leftover height is split in thirds and one third becomes the gap above the text.
		// Example: height 200, y 40, list 60, image 40 leaves 54, so the list starts 18 lower; a
		// negative leftover adds no gap.
		int space = (height - y - this.list.height - 6 - this.imageHeight) / 3;
		if (space > 0) {
			y += space;
		}
		// Passing 3 makes the list center each line when the text wraps to three lines or fewer.
		this.list.paintRows(g, x, y, 3);
		y += this.list.height;
		y += 6;

		if (this.image != null) {
			// Centered with the clamped width, so an image wider than the screen is placed at x.
			g.drawImage(this.image, x + (width - this.imageWidth) / 2, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void onCommand(Command c) {
		// Commands are matched by identity: ok gives 501, back gives 503 when it is the shared
		// exit command and 502 otherwise.
		if (c == this.okCommand) {
			this.owner.onAction(501, c);
		} else if (c == this.backCommand) {
			if (this.backCommand == Commands.exitCommand) {
				this.owner.onAction(503, c);
			} else
				this.owner.onAction(502, c);
		}
	}

	public final void onHide() {
		this.manager.removeCommand(this.okCommand);
		this.manager.removeCommand(this.backCommand);
	}

	public final void onShow() {
		if (this.okCommand != null) {
			this.manager.addCommand(this.okCommand);
		}
		if (this.backCommand != null) {
			this.manager.addCommand(this.backCommand);
		}
	}

	public final void onSizeChanged(int width, int height) {
		int x = 0;
		int y = 0;

		// y accumulates the same header, 10-pixel divider and 6-pixel gap that paint uses, leaving
		// the height that list and image share.
		this.header.setSize(width, height);
		y += this.header.height;
		y += 10;
		y += 6;
		int lineHeight = this.manager.getTextHeight(this.font);
		this.imageWidth = (this.imageHeight = 0);
		if (this.image != null) {
			this.imageWidth = this.image.getWidth();
			this.imageHeight = this.image.getHeight();

			// Keeps room for four text lines plus 12 pixels: with 15-pixel lines slack is 72, so
			// on a 200 high screen with y 40 the image is capped at 88.
			int slack = 4 * lineHeight + 12;
			if (this.imageWidth > width) {
				this.imageWidth = width;
			}
			if (this.imageHeight > height - y - slack) {
				this.imageHeight = (height - y - slack);
			}
		}
		// Keeps a 14-pixel margin; a screen narrower than that wraps to its full width instead of
		// a negative one.
		int textWidth = width - 14;
		if (textWidth < 0) {
			textWidth = width;
		}
		this.lines = TextLayout.wrapLines(this.text, textWidth, this.font);
		// The list fits every wrapped line plus 6 but no more than the height left beside the
		// image; beyond that it scrolls.
		int textHeight = height - y - 6 - this.imageHeight;
		int listHeight = this.lines.size() * lineHeight + 6;
		if (listHeight > textHeight) {
			listHeight = textHeight;
		}
		this.list = new ScrollableList(this, this.lines.size(),
				width, listHeight, this.font, lineHeight,
				Theme.textColor, Theme.backColor, Theme.scrollColor,
				Theme.highlightColor);

		// No highlight bar, so the message reads as plain text rather than a selectable row.
		this.list.selectColorEnabled = false;
	}

	public final void onKeyPressed(int code) {
		int action = this.manager.getGameAction(code);
		switch (action) {
		case UiEngine.DOWN:
			this.list.scrollDown();
			break;
		case UiEngine.UP:
			this.list.scrollUp();
		}
	}

	public final void onListChanged(ScrollableList list, int x, int y,
			int width, int height) {
		this.manager.repaint();
	}

	public final String getItemText(ScrollableList list, int index) {
		// Rows are the lines wrapped in onSizeChanged, and the list was built with their count, so
		// the index stays in range.
		return (String) this.lines.elementAt(index);
	}

	public final Image getItemIcon(ScrollableList list, int index) {
		return null;
	}
}
