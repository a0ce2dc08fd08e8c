/*
 * Shows one line of bitmap-font text in a fixed-width strip, drawn into an offscreen image of the
 * font's line height. setText measures the text: text that fits is centred and stays still, while
 * longer text scrolls left by scrollStep once every delay calls to update, which redraws the
 * image. draw only copies that image, and painted tells the caller whether the latest image has
 * been drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollingText {

	private int width;
	private int height;
	private BitmapFont font;
	private int gap;
	private int scrollStep;
	private int backgroundColor;
	private int textWidth;

	private Image buffer;
	private Graphics bufferGraphics;

	private int scrollX;
	private int delayCounter;
	private int delay;

	public String text = null;
	public int scrolling = 0;
	public boolean painted;

	public ScrollingText(int width, int gap, int scrollStep, int delay, int backgroundColor, BitmapFont font) {
		this.width = width;
		this.gap = gap;
		this.scrollStep = scrollStep;
		this.font = font;
		this.backgroundColor = backgroundColor;
		this.delay = delay;
		this.height = font.lineHeight;
		buffer = Image.createImage(width, height);
		bufferGraphics = buffer.getGraphics();
	}

	public void setText(String t) {
		text = t;
		if (text != null) {
			textWidth = font.measure(text);
			if (textWidth <= width) {
				scrolling = 0;
			} else {
				// Scrolling text counts as wider by the width of "..", which lengthens the
				// distance before the strip wraps.
				textWidth += font.measure("..");
				scrolling = 1;
				scrollX = width;
			}
			redraw();
		}
		painted = false;
		delayCounter = delay;
	}

	private void redraw() {
		bufferGraphics.setClip(0, 0, width, height);
		bufferGraphics.setColor(backgroundColor);
		bufferGraphics.fillRect(0, 0, width, height);

		if (scrolling == 0) {
			font.drawString(bufferGraphics, text, width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		} else {
			font.drawString(bufferGraphics, text, scrollX, 0, Graphics.TOP | Graphics.LEFT);
			// A second copy follows at textWidth plus gap so the strip looks continuous; it is
			// drawn only once its start lies inside the strip.
			int nextX = scrollX + textWidth + gap;
			if (nextX < width) {
				font.drawString(bufferGraphics, text, nextX, 0, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void draw(Graphics g, int drawX, int drawY) {
		if (text != null) {
			g.drawImage(buffer, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			painted = true;
		}
	}

	public void update() {
		if (scrolling == 1) {
			if (--delayCounter <= 0) {
				scrollX -= scrollStep;
				// Once the text has fully left on the left, it restarts at gap, which is where the
				// trailing copy stood, so the scroll shows no jump.
				if (scrollX < -textWidth) {
					scrollX = gap;
				}
				painted = false;
				delayCounter = delay;
				if (text != null) {
					redraw();
				}
			}
		}
	}
}
