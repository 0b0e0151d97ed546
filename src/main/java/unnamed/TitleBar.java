/*
 * Draws a one-line title bar: a background fill, an optional left icon, and either text (the
 * override title or the default title) or a title image. Text is centred, shrunk through up to
 * three fonts and then ellipsized to fit beside the icon. The height is computed in the
 * constructor and again on every setSize call, from UiEngine's title font text height and the icon
 * height, capped at the allowed maximum.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleBar {

	private final UiEngine engine;

	private final Image leftIcon;

	private final String title;
	private final Image titleImage;

	private int width;
	private int maxHeight;

	public String overrideTitle;

	public int height;

	/**
	 * Create with the default icon named by the ICON_TITLE_BAR string.
	 */
	public TitleBar( UiEngine engine) {
		this(engine, ImageCache.loadImage(Strings.get("ICON_TITLE_BAR")));
	}

	/**
	 * Create with given left icon.
	 */
	public TitleBar( UiEngine engine, Image leftIcon) {
		this.engine = engine;
		this.leftIcon = leftIcon;

		String title = Strings.get("DEFAULT_TITLE");
		// A title that is null, one character or shorter, or "???" counts as absent, so paint
		// falls back to the title image.
		if (title == null || title.length() <= 1 || "???".equals(title)) {
			this.title = null;
		} else {
			this.title = title;
		}

		title = Strings.get("ICON_DEFAULT_TITLE");
		if (title == null || title.length() <= 1 || "???".equals(title)) {
			this.titleImage = null;
		} else {
			this.titleImage = ImageCache.loadImage(title);
		}

		setSize(engine.getWidth(), engine.getHeight());
	}

	/**
	 * Causes this title bar to paint itself.
	 */
	public final void paint(final Graphics g, final int x, final int y) {
		Font font = engine.titleFont;

		g.setColor(Theme.titleBackground);
		g.fillRect(x, y, width, height);

		int iconWidth = 0;
		int iconHeight = 0;
		if (leftIcon != null) {
			iconWidth = leftIcon.getWidth();
			if (iconWidth > width) {
				iconWidth = width;
			}
			iconHeight = leftIcon.getHeight();
			if (iconHeight > height) {
				iconHeight = height;
			}
		}

		int textX = 0;
		String text = null;
		if (overrideTitle != null) {
			text = overrideTitle;
		} else if (title != null) {
			text = title;
		}
		if (text != null) {
			// maxWidth keeps 16 pixels free beside the icon. Fonts are tried in the order
			// titleFont, largeFont, mediumFont, and the last one is used even if the text is still
			// too wide, because ellipsize then trims it.
			int maxWidth = width - iconWidth - 16;
			if (font.stringWidth(text) > maxWidth) {
				font = engine.largeFont;
				if (font.stringWidth(text) > maxWidth) {
					font = engine.mediumFont;
				}
			}
			text = TextLayout.ellipsize(text, maxWidth, font);
			final int textWidth = font.stringWidth(text);
			// Example: width 240, iconWidth 20 and text 100 wide give textX 70, which is at least
			// 28, so the text is centred on the whole bar. A smaller textX would overlap the icon,
			// so the text is centred in the space to the right of it instead.
			textX = (width - textWidth) / 2;
			if (textX < iconWidth + 8) {
				textX = iconWidth + 8 + (maxWidth - textWidth) / 2;
			}
		} else if (titleImage != null) {
			final int titleWidth = titleImage.getWidth();
			textX = (width - titleWidth) / 2;
			if (textX < iconWidth + 8) {
				textX = iconWidth + 8;
			}
			g.drawImage(titleImage, textX, y + height / 2, Graphics.VCENTER | Graphics.LEFT);
		}

		if (leftIcon != null) {
			// The icon is drawn only when the text or image starts at least 4 pixels past its
			// right edge. With neither text nor image, textX stays 0 and the icon is not drawn.
			if (textX >= iconWidth + 4) {
				g.drawRegion(leftIcon, 0, 0, iconWidth, iconHeight, 0, 2, y,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		// Uses the font that was finally chosen, so a smaller fallback font is still centred
		// vertically.
		final int textY = y + (height - engine.getTextHeight(font)) / 2;
		if (text != null) {
			g.setColor(Theme.titleText);
			g.setFont(font);
			g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Set the width and maximum height allowed for the bar. The minimum height is determined
	 * by the size of text and icons, to ensure they are not cropped.
	 */
	public final void setSize(final int width, final int maxHeight) {
		this.width = width;
		this.maxHeight = maxHeight;
		updateHeight();
	}

	private void updateHeight() {
		Font font = engine.titleFont;

		this.height = engine.getTextHeight(font);

		int iconHeight = 0;
		if (leftIcon != null) {
			iconHeight = leftIcon.getHeight();
		}

		// Example: text height 20, icon 24 and maxHeight 18 give a height of 18.
		if (iconHeight > this.height) {
			this.height = iconHeight;
		}

		if (this.height > maxHeight) {
			this.height = maxHeight;
		}

	}

}
