package unnamed;

import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Stack;

/**
 * Stack of key characters that is matched against text, using character tables loaded
 * from the /mlkymtch.bin resource.
 */
public final class KeyMatcher extends Stack {

	/**
	 * Character folding table; two characters match when their entries are equal.
	 */
	private static final char[] charTable = new char[256];

	/**
	 * Flag bits per character, used for spaces, word boundaries and key groups.
	 */
	private static final int[] flagTable = new int[256];

	static {
		try {
			final Class KeyMatcherInit = Class.forName("unnamed.KeyMatcher");
			final DataInputStream in = new DataInputStream(KeyMatcherInit.getResourceAsStream("/mlkymtch.bin"));
			try {
				// The resource holds 256 one-byte folding entries followed by 256 two-byte
				// little-endian flag words, 768 bytes in all. A short or missing file fails class
				// initialization.
				for (int n = 0; n < charTable.length; n++) {
					charTable[n] = (char) in.readUnsignedByte();
				}
				for (int n = 0; n < flagTable.length; n++) {
					// Bytes 0x12 then 0x01 give the flag word 0x0112.
					flagTable[n] = in.readUnsignedByte() + (in.readUnsignedByte() << 8);
				}
			} finally {
				in.close();
			}
		} catch (final Exception e) {
			throw new IllegalStateException("Missing or invalid bin resource");
		}
	}

	/**
	 * Pushes a character to the match stack and returns it.
	 */
	public final char pushChar(final char keychar) {
		// The key is boxed because the Stack holds objects only.
		push(new Character(keychar));
		return keychar;
	}

	/**
	 * Pop out the last keychar you pushed on.
	 */
	public final char popChar() {
		return ((Character) pop()).charValue();
	}

	/**
	 * Return the key character at the position in the stack.
	 */
	public final char getChar(final int level) {
		return ((Character) elementAt(level)).charValue();
	}

	/**
	 * Check one text character against one key. Keys 1 to 12 test a flag bit of the
	 * character, a space tests the space flag, anything else compares folded characters.
	 */
	private static boolean matchChar(final char test, final char last) {

		// Both characters must be below 256 to index the tables. Flag bit 0 marks space, value 2
		// marks a word boundary, and values 4 and 8 mark a word start. Keys 1 to 12 test bits 4 to
		// 15, so key 3 tests 64.
		switch (last) {

		case 1:
			if ((flagTable[test] & (1 << 4)) != 0) {
				return true;
			}
			break;

		case 2:
			if ((flagTable[test] & (1 << 4 << 1)) != 0) {
				return true;
			}
			break;

		case 3:
			if ((flagTable[test] & (1 << 4 << 2)) != 0) {
				return true;
			}
			break;

		case 4:
			if ((flagTable[test] & (1 << 4 << 3)) != 0) {
				return true;
			}
			break;

		case 5:
			if ((flagTable[test] & (1 << 4 << 4)) != 0) {
				return true;
			}
			break;

		case 6:
			if ((flagTable[test] & (1 << 4 << 5)) != 0) {
				return true;
			}
			break;

		case 7:
			if ((flagTable[test] & (1 << 4 << 6)) != 0) {
				return true;
			}
			break;

		case 8:
			if ((flagTable[test] & (1 << 4 << 7)) != 0) {
				return true;
			}
			break;

		case 9:
			if ((flagTable[test] & (1 << 4 << 8)) != 0) {
				return true;
			}
			break;

		case 10:
			if ((flagTable[test] & (1 << 4 << 9)) != 0) {
				return true;
			}
			break;

		case 11:
			if ((flagTable[test] & (1 << 4 << 10)) != 0) {
				return true;
			}
			break;

		case 12:
			if ((flagTable[test] & (1 << 4 << 11)) != 0) {
				return true;
			}
			break;

			// Whitespace character

		case 32:
			if ((flagTable[test] & 1) != 0) {
				return true;
			}
			break;

		default:
			if (charTable[test] == charTable[last]) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	/**
	 * Match the keys against a byte string. Start and length specify a substring of the input.
	 * If a negative length is specified, treats the byte array as null-terminated. Returns null
	 * for null input or when there is no match, an empty MatchStack when there are no keys,
	 * otherwise a MatchStack holding the position of the match.
	 */
	public final MatchStack matchBytes(final byte[] in, final int offset, final int length) {

		if (in == null) {
			return null;
		}
		// An empty MatchStack means a match with no keys, distinct from null for no match.
		if (size() <= 0) {
			// No keys match everything
			return new MatchStack();
		}

		// Populate number of bytes
		int actualLen = length;
		// A negative length scans to a zero byte, and throws ArrayIndexOutOfBoundsException if
		// none follows.
		if (actualLen < 0) {
			actualLen = 0;
			while (in[offset + actualLen] != 0) {
				actualLen++;
			}
		}

		// Current position in input
		int pos = 0;
		int check;

		// Start matching
		while (pos < actualLen) {

			check = 0;
			final char first = getChar(0);
			// When the first key carries flag 4 or 8, matches may start only at a word start or at
			// a byte matching that key.
			final boolean pre = (flagTable[first] & (8 | 4)) != 0;
			if (pre) {
				// Skip ahead to a word start or a match of the first key
				while (pos < actualLen && (flagTable[in[offset + pos] & 0xFF] & (8 | 4)) == 0
						&& !matchChar((char) (in[offset + pos] & 0xFF), first)) {
					pos++;
				}
				if (pos >= actualLen) {
					return null;
				}
			}
			// The keys are compared in order against the bytes from pos. Success comes once all
			// keys have matched, so "ab" in "xab" yields Match(1, 2).
			int eval = pos;

			// Compare the keys with the following characters
			do {
				if (check >= size()) {
					// Found the local match, build it
					MatchStack result = new MatchStack();
					result.pushMatch(new Match(pos, check));
					return result;
				}
			} while (eval < actualLen && matchChar((char) (in[offset + eval++] & 0xFF), getChar(check++)));

			// No match here, try the next position
			pos++;
			// In anchored mode the scan resumes at the next boundary byte, which the skip loop
			// then examines.
			if (pre) {
				// Skip to the next word boundary
				while (pos < actualLen && (flagTable[in[offset + pos] & 0xFF] & 2) == 0) {
					pos++;
				}
			}
		}

		return null;
	}

	/**
	 * Perform matchBytes on a String object, converting to bytes.
	 */
	public final MatchStack matchString(final String src) {

		if (src != null) {
			try {
				// Each character becomes a single byte so it can index the 256-entry tables. An
				// unsupported encoding yields null.
				final byte[] in = src.getBytes("ISO-8859-1");
				return this.matchBytes(in, 0, in.length);

			} catch (final UnsupportedEncodingException e) {
				System.out.println("matchKeysInString: encoding error");
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Copy this matcher, allowing for incremental modification of the cloned instance.
	 */
	public final KeyMatcher copy() {
		// The copy shares the static tables but owns its keys, so changes to the copy leave this
		// matcher unchanged.
		final KeyMatcher clone = new KeyMatcher();
		for (int n = 0; n < size(); n++) {
			clone.pushChar(((Character) elementAt(n)).charValue());
		}
		return clone;
	}

}
