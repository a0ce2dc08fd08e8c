// Stand-in for the Nokia UI API's Sound (no registry serves it): a device that
// keeps the tone data it is given and makes no sound.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	private byte[] data;
	private int type;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void play(int loops) {
	}

	public void stop() {
	}
}
