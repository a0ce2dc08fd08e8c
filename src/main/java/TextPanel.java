/*
 * Lays out wrapped text with embedded image and alignment tags into fixed-height pages and paints
 * one page at a time. The constructor wraps the text with the font and calls layout, which records
 * where each page ends in pageStarts. paint replays lines from the start up to the current page so
 * alignment tags on earlier pages still apply, but draws only the current page. scroll and
 * getScrollFlags move and report the page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPanel {

	public BitmapFont font;
	public int width;
	public int height;
	public int contentHeight;
	public boolean drawn;
	public String[] lines;
	public Image[] images;
	public int align;
	public int textX;
	public int currentPage;
	public int[] pageStarts;
	public int pageCount;
	/**
	 * Starts at width; layout lowers it to centre the widest image-plus-text row from a g tag.
	 */
	public int leftMargin;

	public TextPanel(String text, Image[] images, int width, int height, BitmapFont font) {
		this.images = images;
		leftMargin = width;
		this.width = width;
		this.height = height;
		this.font = font;
		this.lines = font.wrapText(text, width);
		layout();
	}

	public void paint(Graphics g, int x, int y) {
		drawn = true;

		for (int i = 0, pageIndex = 0; pageIndex <= currentPage; pageIndex++) {
			while (i < pageStarts[pageIndex]) {
				String line = lines[i];
				char tag = 0;

				if (line.length() > 1 && line.charAt(0) == '\\') {
					tag = line.charAt(1);
				}

				if (tag == 'i' || tag == 'g') {
					if (pageIndex == currentPage) {
						int imgIndex = Integer.parseInt(line.substring(2, 4));
						Image img = images[imgIndex];
						int imgHeight = img.getHeight();

						if (tag == 'i') {
							g.drawImage(img, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
						} else {
							// A g tag is followed by a text line, drawn right of the image and
							// vertically centred on it.
							i++;
							String imgText = lines[i];
							int imgWidth = img.getWidth();
							int drawY = y + (imgHeight >> 1);
							g.drawImage(img, x + leftMargin, drawY, Graphics.VCENTER | Graphics.LEFT);
							font.drawString(g, imgText, x + leftMargin + imgWidth + 3, drawY, Graphics.VCENTER | Graphics.LEFT);
						}
						y += imgHeight + 3;
					}
				} else if (tag == 'l') {
					align = Graphics.TOP | Graphics.LEFT;
					textX = x;
				} else if (tag == 'c') {
					align = Graphics.TOP | Graphics.HCENTER;
					textX = x + (width >> 1);
				} else if (tag == 'r') {
					align = Graphics.TOP | Graphics.RIGHT;
					textX = x + (width - 1);
				} else if (tag == 0 && pageIndex == currentPage) {
					font.drawString(g, line, textX, y, align);
					y += font.lineHeight + 3;
				}

				i++;
			}
		}
	}

	public void layout() {
		int lineCount = lines.length;
		// pageStarts[k] is the first line index after page k, with lineCount as the last entry;
		// there is room for 25 entries.
		pageStarts = new int[25];

		int pageCountLocal = 0;
		int imageWidth = 0;
		int pageY = 0;
		int maxPageY = 0;
		boolean pageBreak = false;
		boolean inImageBlock = false;

		for (int i = 0; i < lineCount; i++) {
			String line = lines[i];
			char tag = 0;
			int lineHeight = 0;

			if (line.length() > 1 && line.charAt(0) == '\\') {
				tag = line.charAt(1);
			}

			if (tag == 'i' || tag == 'g') {
				int imgIndex = Integer.parseInt(line.substring(2, 4));
				lineHeight = images[imgIndex].getHeight() + 3;
				imageWidth = images[imgIndex].getWidth();
			} else if (tag == 'p') {
				// A p tag breaks only when the page already has content, so a leading one adds no
				// empty page.
				if (pageY > 0) {
					pageBreak = true;
				}
			} else if (tag == 0 && !inImageBlock) {
				lineHeight = font.lineHeight + 3;
			} else if (inImageBlock) {
				inImageBlock = false;
			}

			if (pageY + lineHeight > height) {
				pageBreak = true;
			} else {
				pageY += lineHeight;
			}

			if (pageBreak || i == lineCount - 1) {
				if (pageY > maxPageY) {
					maxPageY = pageY;
				}
			}

			if (pageBreak) {
				pageStarts[pageCountLocal++] = i;
				// The line that overflowed starts the new page, so its height seeds pageY.
				pageY = lineHeight;
				pageBreak = false;
			}

			if (tag == 'g') {
				i++;
				int textWidth = font.measure(lines[i]);
				int totalWidth = textWidth + 3 + imageWidth;
				// Subtraction binds before the shift: width 120, text 50 and image 20 give (120 -
				// 73) >> 1 = 23.
				int newMargin = width - totalWidth >> 1;
				if (newMargin < leftMargin) {
					leftMargin = newMargin;
				}
			}
		}

		// pageCount counts breaks, so pages run from 0 to pageCount inclusive.
		pageCount = pageCountLocal;
		pageStarts[pageCountLocal++] = lineCount;
		contentHeight = maxPageY;
	}

	public void scroll(int direction) {
		if (direction == 2) {
			if (currentPage < pageCount) {
				currentPage++;
			}
		} else if (direction == 1) {
			if (currentPage > 0) {
				currentPage--;
			}
		}
		drawn = false;
	}

	/**
	 * Bit 1 means an earlier page exists and bit 2 a later one, matching scroll's directions 1 and
	 * 2.
	 */
	public int getScrollFlags() {
		int flags = 0;
		if (currentPage > 0) {
			flags |= 1;
		}
		if (currentPage < pageCount) {
			flags |= 2;
		}
		return flags;
	}
}
