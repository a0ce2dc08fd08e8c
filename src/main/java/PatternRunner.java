/**
 * Drives a boolean output array through a scripted light pattern. load copies a byte program into
 * a working copy, and step reads that copy backwards in triples, calling applyMode to set the
 * outputs and a per-mode timer. Each tick call counts that timer down, animates the outputs and
 * calls step again when the mode's cycle ends. Repeat counts are decremented only in the working
 * copy, so reloading restores them.
 */
public final class PatternRunner {

	/**
	 * Ticks between timer firings for each mode; a value of 0 makes the timer fire on every tick,
	 * because the decremented counter is already at or below zero.
	 */
	private static final byte[] periods = { 0, 0, 0, 0, 0, 0, 6, 3, 2, 2, 2, 2, 1 };

	private byte[] workingProgram;
	private boolean[] outputs;
	private byte[] program;
	public boolean stepped;
	private boolean restartPending;
	private int outputCount;
	private int counter;
	private int mode;
	private int index;
	private int position;
	private int arg;

	public PatternRunner(boolean[] buffer) {
		outputs = buffer;
		outputCount = buffer.length;
	}

	public void load(byte[] src) {
		int size = src.length;
		program = src;
		workingProgram = new byte[size];
		System.arraycopy(src, 0, workingProgram, 0, size);
		// Starts at the last byte, the argument of the final triple; with three bytes, position is
		// 2.
		position = size - 1;
		step();
	}

	private void step() {
		stepped = false;

		if (restartPending) {
			applyMode(0, 0);
			restartPending = false;
			return;
		}

		if (position <= 0) {
			return;
		}

		// The program is read from its end in triples of (mode, repeat count, argument)
		byte modeIndex = workingProgram[position - 2];
		// Example: triple {7, 2, 4} runs mode 7 twice. The first step drops the count to 1 and
		// keeps position, and the second drops it to 0 and moves to the previous triple.
		byte count = --workingProgram[position - 1];
		byte argIndex = workingProgram[position];

		// A mode of -1 restarts from a fresh copy of the program instead of applying a mode.
		if (modeIndex == -1) {
			load(program);
			return;
		}

		if (count == 0) {
			position -= 3;
		}

		applyMode(modeIndex, argIndex);
		stepped = true;

		// Once the first triple is used up, the next step switches to mode 0, which changes no
		// outputs and never calls step again.
		if (position <= 0) {
			restartPending = true;
		}
	}

	public void applyMode(int m, int a) {
		mode = m;
		counter = periods[mode];

		// A negative argument keeps the previous arg.
		if (a >= 0) {
			arg = a;
		}

		switch (mode) {
		case 1:
			for (int i = outputCount; --i >= 0;) {
				outputs[i] = i == arg;
			}
			break;
		case 2:
			outputs[arg] = true;
			break;
		case 3:
			outputs[arg] = false;
			break;
		case 4:
		case 9:
		case 11:
			for (int i = arg; --i >= 0;) {
				outputs[i] = true;
			}
			break;
		case 5:
		case 7:
		case 8:
		case 10:
			for (int i = arg; --i >= 0;) {
				outputs[i] = false;
			}
			break;
		case 12:
			for (int i = arg; --i >= 0;) {
				outputs[i] = i == 0;
			}
			break;
		}

		// Sets the start index for the animated modes: sweeps 8 and 9 and chase 12 start at 0, and
		// the downward sweeps 10 and 11 start at arg - 1.
		switch (mode) {
		case 6:
		case 7:
		case 8:
		case 9:
		case 12:
			index = 0;
			break;
		case 10:
		case 11:
			index = arg - 1;
			break;
		}
	}

	public void tick() {
		boolean stepTriggered = false;
		boolean timerFired = false;
		boolean modeComplete = false;

		if (--counter <= 0) {
			counter = periods[mode];
			timerFired = true;
		}

		switch (mode) {
		case 2:
		case 3:
		case 4:
		case 5:
			stepTriggered = timerFired;
			break;

		// Blinks one output: the first firing turns it off, and the second turns it on and steps.
		case 6:
			if (timerFired) {
				outputs[arg] = (index == 1);
				stepTriggered = (index == 1);
				index = 1 - index;
			}
			break;

		case 7:
			if (timerFired) {
				index = 1 - index;
				for (int i = arg; --i >= 0;) {
					outputs[i] = (index == 1);
				}
				stepTriggered = (index == 0);
			}
			break;

		// Mode 8 lights and mode 9 clears outputs 0 to arg - 1, one per firing; with arg 3, the
		// fourth firing pushes index to 4 and completes.
		case 8:
		case 9:
			if (timerFired) {
				if (index < arg) {
					outputs[index] = (mode == 8);
				}
				if (++index > arg) {
					modeComplete = true;
				}
			}
			break;

		case 10:
		case 11:
			if (timerFired) {
				if (index >= 0) {
					outputs[index] = (mode == 10);
				}
				if (--index < -1) {
					modeComplete = true;
				}
			}
			break;

		case 12:
			if (timerFired) {
				outputs[index] = false;
				if (++index >= arg) {
					index = 0;
				}
				outputs[index] = true;
				stepTriggered = (index == 0);
			}
			break;
		}

		// A finished sweep is reset with the same arg before step runs.
		if (modeComplete) {
			stepTriggered = true;
			applyMode(mode, arg);
		}

		if (stepTriggered) {
			step();
		}
	}
}
