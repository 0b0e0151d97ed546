/*
 * Static text fitting helpers for a Font: longest fitting prefix, cutting text with trailing dots,
 * wrapping at whitespace or newlines, and a rotating marquee window.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextLayout {
	private TextLayout() {
	}

	public static final int fitLength(String text, int maxWidth, Font font) {
		// Tries prefixes from longest down; returns 0 when even one character is too wide.
		for (int i = text.length(); i > 0; i--) {
			if (font.substringWidth(text, 0, i) <= maxWidth)
				return i;
		}
		return 0;
	}

	public static final String ellipsize(String text, int width, Font font) {
		String dots = "...";
		if (font.substringWidth(text, 0, text.length()) <= width) {
			return text;
		}
		// Reserves the width of the trailing dots.
		width -= font.stringWidth(dots);
		for (int chars = text.length(); chars > 0; chars--) {
			if (font.substringWidth(text, 0, chars) <= width) {
				return new StringBuffer().append(text.substring(0, chars))
						.append(dots).toString();
			}
		}
		// Reached when no prefix fits beside the dots.
		return dots;
	}

	public static final Vector wrapLines(String text, int width, Font font) {
		int start = 0;
		int lastWhiteSpace = 0;
		int length = 1;
		Vector lines = new Vector();
		text = text.trim();
		int i = 0;
		int slength = text.length();
		while (i < slength) {
			if (isWhitespace(text.charAt(i))) {
				lastWhiteSpace = i;
			}
			// length counts characters from start through i, and the line is measured before
			// deciding to break.
			int lineWidth = font.substringWidth(text, start, length);
			// A newline always ends the line, whatever its width.
			if (text.charAt(i) == '\n') {
				lines.addElement(text.substring(start, i));
				i++;
				start = i;
				length = 1;
				lastWhiteSpace = 0;
			} else if (lineWidth >= width) {
				// No whitespace on this line, so the break falls mid-word at the current character
				// count.
				if (lastWhiteSpace == 0) {
					lastWhiteSpace = start + length;
				}
				lines.addElement(text.substring(start, lastWhiteSpace));
				// Whitespace after the break is skipped so the next line starts on a visible
				// character.
				for (start = lastWhiteSpace; start < text.length()
						&& isWhitespace(text.charAt(start)); start++) {
				}
				i = start;
				length = 1;
				lastWhiteSpace = 0;
			} else {
				length++;
				i++;
			}
		}
		// Remaining text that never reached the width becomes the last line.
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
		return lines;
	}

	private static boolean isWhitespace(char c) {
		String whitespaces = " \t\r\n\f";
		if (whitespaces.indexOf(c) == -1)
			return false;
		return true;
	}

	public static final String scrollText(String text, int offset,
			String separator, int width, Font font) {
		// Offset 0 shows the plain text without the separator.
		if (offset == 0) {
			return text.substring(0, fitLength(text, width, font));
		}
		String scrollText = new StringBuffer().append(text).append(separator)
				.toString();
		// Rotates text plus separator left by offset: "abc" with " - " and offset 2 gives "c -
		// ab", which is then cut to width.
		scrollText = new StringBuffer().append(
				scrollText.substring(offset, scrollText.length())).append(
				scrollText.substring(0, offset)).toString();
		return scrollText.substring(0, fitLength(scrollText, width, font));
	}
}
