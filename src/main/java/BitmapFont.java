/*
 * Draws text from one glyph-atlas image whose grid, character set and glyph widths the constructor
 * reads from a binary resource. Chars map to atlas cells through a 16-way hash on their low four
 * bits, and findGlyph scans it for charWidth, measureChars and drawChars. wrapText breaks text to
 * a pixel width using the same widths and passes backslash tags through as separate lines.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

	public final int lineHeight;
	public final int spaceWidth;

	private Image atlas;

	private short[] srcX;
	private short[] srcY;

	private byte[] charWidths;

	/**
	 * Sixteen arrays indexed by char & 0xF, each holding flat (char, glyph index) pairs; for
	 * example 'A' (0x41) lands in bucket 1.
	 */
	private int[][] buckets = new int[16][];

	private static int alignMask = Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM;

	/**
	 * When non-null, adds a vertical offset to every font's drawing, indexed by character
	 * position, so it needs at least as many entries as the string drawn.
	 */
	public static int[] yOffsets = null;

	public BitmapFont(String path) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));

			// Header: one skipped byte, then atlas columns, cell width and cell height; spaces
			// advance by half the cell width, e.g. 8 gives 4.
			in.readByte();
			byte columnsOfChars = in.readByte();
			byte charWidth = in.readByte();
			byte charHeight = in.readByte();
			spaceWidth = charWidth >> 1;
			lineHeight = charHeight;

			char[] glyphChars = in.readUTF().toCharArray();
			int charCount = glyphChars.length;
			srcX = new short[charCount];
			srcY = new short[charCount];

			int[] bucketCounts = new int[16];
			for (int i = 0; i < charCount; i++) {
				bucketCounts[glyphChars[i] & 0xF]++;
			}
			for (int i = 16; --i >= 0;) {
				buckets[i] = new int[bucketCounts[i] << 1];
			}

			int[] bucketFill = new int[16];
			for (int i = 0; i < charCount; i++) {
				char ch = glyphChars[i];
				// Glyphs sit row-major in the atlas: with 10 columns and 8x12 cells, glyph 13 is
				// at (24, 12).
				srcX[i] = (short) ((i % columnsOfChars) * charWidth);
				srcY[i] = (short) ((i / columnsOfChars) * charHeight);
				int bucket = ch & 0xF;
				buckets[bucket][bucketFill[bucket]] = ch;
				buckets[bucket][bucketFill[bucket] + 1] = i;
				bucketFill[bucket] += 2;
			}

			charWidths = new byte[glyphChars.length];
			in.readFully(charWidths);

			byte[] imageData = new byte[in.readInt()];
			in.readFully(imageData);
			atlas = Image.createImage(imageData, 0, imageData.length);

			in.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Each non-space char costs its glyph width plus one gap pixel and each space costs
	 * spaceWidth; lineEnd marks the last space, so an overflowing line is cut there and the word
	 * in progress (pendingSegmentWidth) carries over. With maxWidth 20, 5-pixel glyphs and
	 * spaceWidth 3, "ab cd" reaches 21 at 'c', so "ab" is emitted and the next line starts at 'c'
	 * with width 6.
	 */
	public String[] wrapText(String input, int maxWidth) {
		String[] result = new String[10];
		int resultCount = 0;
		int resultCapacity = 10;

		char[] chars = input.toCharArray();
		int cursor = 0;
		int lineStart = 0;
		int lineEnd = 0;
		int lineWidth = 0;
		int pendingSegmentWidth = 0;
		boolean done = false;
		boolean flush = false;
		boolean forceNewline = false;
		boolean inTag = false;

		while (!done) {
			if (cursor == chars.length) {
				flush = true;
				done = true;
				lineEnd = cursor;
				if (lineStart > cursor) {
					break;
				}
			} else {
				char ch = chars[cursor];

				if (inTag) {
					inTag = false;
					// After a backslash, 'n' just skips the two-char sequence; any other letter
					// emits the tag as its own line, four chars for 'i' and 'g' (letter plus
					// two-digit index) and two otherwise.
					if (ch == 'n') {
						lineStart = cursor + 1;
					} else {
						flush = true;
						forceNewline = true;
						pendingSegmentWidth = 0;
						if (ch == 'i' || ch == 'g') {
							lineEnd = cursor + 3;
							lineStart = cursor - 1;
						} else {
							lineEnd = cursor + 1;
							lineStart = cursor - 1;
						}
					}
				} else if (ch == '\n') {
					flush = true;
					lineEnd = cursor;
					pendingSegmentWidth = 0;
				} else if (ch == '\\') {
					inTag = true;
					// A backslash ends pending text as its own line; before "\n" with nothing
					// pending it still flushes, which yields an empty line.
					if (lineStart < cursor || cursor + 1 < chars.length && chars[cursor + 1] == 'n') {
						flush = true;
						lineEnd = cursor;
						pendingSegmentWidth = 0;
					}
				} else if (ch == ' ') {
					lineWidth += spaceWidth;
					pendingSegmentWidth = 0;
					lineEnd = cursor;
				} else {
					int w = charWidth(ch) + 1;
					lineWidth += w;
					pendingSegmentWidth += w;
					if (lineWidth > maxWidth) {
						flush = true;
					}
				}
			}

			if (flush) {
				if (resultCount >= resultCapacity) {
					resultCapacity += 5;
					String[] expanded = new String[resultCapacity];
					for (int i = result.length; --i >= 0;) {
						expanded[i] = result[i];
					}
					result = expanded;
				}

				// No space since lineStart, so the line is cut at the current char, which begins
				// the next line with width reset to 0.
				boolean wrapForced = lineEnd <= lineStart;
				if (wrapForced) {
					lineEnd = cursor;
				}

				result[resultCount] = new String(chars, lineStart, lineEnd - lineStart);

				if (!wrapForced && !forceNewline) {
					lineStart = lineEnd + 1;
					lineWidth = pendingSegmentWidth;
				} else {
					lineStart = lineEnd;
					lineWidth = 0;
				}

				flush = false;
				forceNewline = false;
				resultCount++;
			}

			cursor++;
		}

		String[] trimmed = new String[resultCount];
		for (int i = resultCount; --i >= 0;) {
			trimmed[i] = result[i];
		}

		return trimmed;
	}

	public int measure(String text) {
		return measureChars(text.toCharArray(), 0, text.length());
	}

	/**
	 * Adds one gap pixel after each non-space char except the last, so "ab" measures width(a) + 1
	 * + width(b); chars not in the font add 0.
	 */
	public int measureChars(char[] chars, int offset, int length) {
		int totalWidth = 0;
		for (int i = length; --i >= 0;) {
			char ch = chars[offset];
			totalWidth += charWidth(ch);
			if (ch != ' ' && i != 0) {
				totalWidth++;
			}
			offset++;
		}
		return totalWidth;
	}

	public int charWidth(char ch) {
		if (ch == ' ') {
			return spaceWidth;
		}
		int idx = findGlyph(ch);
		if (idx == -1) {
			return 0;
		}
		return charWidths[idx];
	}

	private int findGlyph(int codepoint) {
		int result = -1;
		int[] bucket = buckets[codepoint & 0xF];

		int i = bucket.length - 2;
		while (i >= 0) {
			if (bucket[i] == codepoint) {
				result = bucket[i + 1];
				break;
			}
			i -= 2;
		}

		return result;
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawString(g, text.toCharArray(), x, y, anchor);
	}

	public void drawString(Graphics g, char[] chars, int x, int y, int anchor) {
		// Alignment is computed only when a non-default flag is set; HCENTER with a 40-pixel
		// string at x 100 starts at 80, and vertical flags use lineHeight.
		if ((anchor & alignMask) > 0) {
			int totalWidth = measureChars(chars, 0, chars.length);

			if ((anchor & Graphics.RIGHT) > 0) {
				x -= totalWidth;
			} else if ((anchor & Graphics.HCENTER) > 0) {
				x -= totalWidth / 2;
			}

			if ((anchor & Graphics.BOTTOM) > 0) {
				y -= lineHeight;
			} else if ((anchor & Graphics.VCENTER) > 0) {
				y -= lineHeight / 2;
			}
		}

		drawChars(g, chars, x, y);
	}

	private void drawChars(Graphics g, char[] chars, int x, int y) {
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipW = g.getClipWidth();
		int savedClipH = g.getClipHeight();

		int count = chars.length;
		int yOffset = 0;

		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);

		for (int i = 0; i < count; i++) {
			char ch = chars[i];

			if (yOffsets != null) {
				yOffset = yOffsets[i];
			}

			if (ch == ' ') {
				x += spaceWidth;
			} else {
				int idx = findGlyph(ch);
				if (idx != -1) {
					int glyphWidth = charWidths[idx];
					y += yOffset;
					// Clips to the glyph's cell and places the whole atlas so the glyph's source
					// position lands at (x, y), then restores the clip; chars not in the font are
					// skipped without advancing x.
					g.clipRect(x, y, glyphWidth, lineHeight);
					g.drawImage(atlas, x - srcX[idx], y - srcY[idx], Graphics.TOP | Graphics.LEFT);
					g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
					y -= yOffset;
					x += glyphWidth + 1;
				}
			}
		}

		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}
}
