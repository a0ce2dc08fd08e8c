/*
 * Plays frame sequences from a single sprite-sheet image. setSequence or playSequence picks a
 * sequence, and advance counts down that sequence's delay and moves to the next frame. paint draws
 * the current frame only when it has changed or a redraw is forced, then clears dirty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {

	private byte[][] sequences;
	private byte[] frameDelays;
	private byte[] currentSequence;
	public int delayCounter = 0;
	private int repeatsLeft;

	private Image image;

	private int frameWidth;
	private int frameHeight;
	private int columnShift;
	private int columnMask;

	public int sequenceIndex = 0;
	public int frameIndex = 0;
	public int x;
	public int y;
	public boolean visible;
	public boolean finished;
	public boolean dirty;

	public SpriteAnimation(Image image, byte[][] sequences, byte[] frameDelays, int frameWidth, int frameHeight,
			int columnShift) {
		this.image = image;
		this.sequences = sequences;
		this.frameDelays = frameDelays;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.columnShift = columnShift;

		// Builds a mask of the low columnShift bits; columnShift 2 gives 3.
		for (int i = columnShift; --i >= 0;) {
			columnMask |= 1 << i;
		}

		setSequence(0);
	}

	public void setSequence(int index) {
		sequenceIndex = index;
		currentSequence = sequences[sequenceIndex];
		frameIndex = 0;
		delayCounter = frameDelays[sequenceIndex];
		dirty = true;
		visible = true;
		finished = false;
		repeatsLeft = 0;
	}

	/**
	 * With repeats n, the sequence plays n times and stops on its last frame; repeats 0 loops
	 * forever.
	 */
	public void playSequence(int index, int repeats) {
		setSequence(index);
		repeatsLeft = repeats;
	}

	public void advance() {
		int prevFrame = frameIndex;

		if (finished) {
			return;
		}

		if (--delayCounter == 0) {
			if (frameIndex == currentSequence.length - 1) {
				if (repeatsLeft > 0) {
					repeatsLeft--;
					if (repeatsLeft == 0) {
						finished = true;
					} else {
						frameIndex = 0;
					}
				} else {
					frameIndex = 0;
				}
			} else {
				frameIndex++;
			}

			dirty = true;
			delayCounter = frameDelays[sequenceIndex];
		}
	}

	public void paint(Graphics g, boolean forceRedraw) {
		if (!visible) {
			return;
		}

		if (!forceRedraw && !dirty) {
			return;
		}

		int frame = currentSequence[frameIndex];
		// A negative frame number leaves the sprite undrawn for that frame.
		if (frame < 0) {
			return;
		}

		// High bits pick the sheet column and low bits the row: with columnShift 2, frame 6 is
		// column 1, row 2.
		int srcX = (frame >> columnShift) * frameWidth;
		int srcY = (frame & columnMask) * frameHeight;

		// Clipping to the frame rectangle and offsetting the whole sheet shows only the chosen
		// frame.
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);

		dirty = false;
	}
}
