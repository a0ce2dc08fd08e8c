/*
 * Holds shared static state for three jobs: tone playback from letter-encoded data, saving and
 * loading byte records in one record store, and turning device key codes into game action indices.
 * Keys go through keyCodes and keyActions into both a held count per action and a 20-slot ring
 * queue that pollKey drains. loadSounds must run before playSound.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public final class SoundManager {

	private static Sound[] sounds = null;
	private static Sound currentSound = null;
	public static boolean soundEnabled = true;
	public static int volume = 1;

	private static final int[] keyCodes = { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
			Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
			-1, -2, -3, -4, -5, -6, -7 };
	// Action indices triggered by each entry of keyCodes; some digit keys trigger a second action
	private static final int[][] keyActions = { { 0 }, { 1 }, { 2, 10 }, { 3 }, { 4, 12 }, { 5, 14 }, { 6, 13 }, { 7 },
			{ 8, 11 }, { 9 }, { 10 }, { 11 }, { 12 }, { 13 }, { 14 }, { 15 }, { 16 } };

	/**
	 * Held count per action; pressKey clears all of them first, so only the latest key's actions
	 * count as held.
	 */
	private static int[] keyHeld = new int[17];

	private static int queueHead = 0;
	private static int queueTail = 0;
	/**
	 * Ring buffer where head == tail means empty, so at most 19 actions can be pending.
	 */
	private static int[] keyQueue = new int[20];

	public static void loadSounds(String[] data) {
		int count = data.length;
		sounds = new Sound[count];
		for (int i = 0; i < count; i++) {
			sounds[i] = decodeSound(data[i]);
		}
	}

	public static void setVolume(int v) {
		volume = v;
	}

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	// Each byte is stored as two letters, high nibble first, with 'A' standing for 0
	private static Sound decodeSound(String encoded) {
		int byteCount = encoded.length() / 2;
		byte[] bytes = new byte[byteCount];
		int pos = 0;
		for (int i = 0; i < byteCount; i++) {
			// For example "BC" gives (1 << 4) + 2 = 0x12.
			bytes[i] = (byte) (((encoded.charAt(pos++) - 65) << 4) + (encoded.charAt(pos++) - 65));
		}
		return new Sound(bytes, Sound.FORMAT_TONE);
	}

	public static void playSound(int index, int loops) {
		// Volume 0 silences playback; otherwise the previous sound is stopped first so only one
		// plays at a time, and playback errors are ignored.
		if (volume == 0) {
			return;
		}
		stopSound();
		currentSound = sounds[index];
		try {
			currentSound.play(loops);
		} catch (Exception e) {
			// silently swallow
		}
	}

	public static void stopSound() {
		if (currentSound != null) {
			currentSound.stop();
			currentSound = null;
		}
	}

	public static byte[] readRecord(int recordId) {
		byte[] result = null;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("RS", true);
			// Record store IDs start at 1, so slot n is record n + 1; a slot past the current
			// count gives null.
			if (rs.getNumRecords() > recordId) {
				result = rs.getRecord(recordId + 1);
			}
		} catch (Exception e) {
			System.out.println(e);
		}

		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}

		System.gc();
		return result;
	}

	public static boolean writeRecord(int recordId, byte[] data) {
		boolean success = false;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("RS", true);
			// Overwrites an existing slot, otherwise appends when space allows; appending takes
			// the next ID, so a new slot lands where readRecord looks only when recordId equals
			// the current record count.
			if (rs.getNumRecords() > recordId) {
				rs.setRecord(recordId + 1, data, 0, data.length);
				success = true;
			} else if (rs.getSizeAvailable() >= data.length) {
				rs.addRecord(data, 0, data.length);
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}

		System.gc();
		return success;
	}

	private static int[] findKeyActions(int keyCode) {
		for (int i = 0; i < keyCodes.length; i++) {
			if (keyCode == keyCodes[i]) {
				return keyActions[i];
			}
		}
		return null;
	}

	public static void pressKey(int keyCode) {
		int[] actions = findKeyActions(keyCode);
		if (actions == null) {
			return;
		}

		clearKeyHeld();

		for (int i = 0; i < actions.length; i++) {
			int action = actions[i];
			enqueueKey(action);
			keyHeld[action]++;
		}
	}

	private static void enqueueKey(int action) {
		keyQueue[queueTail++] = action;
		if (queueTail >= keyQueue.length) {
			queueTail = 0;
		}
		// A full queue drops its oldest entry by moving the head past it.
		if (queueTail == queueHead) {
			queueHead++;
			if (queueHead >= keyQueue.length) {
				queueHead = 0;
			}
		}
	}

	public static void releaseKey(int keyCode) {
		int[] actions = findKeyActions(keyCode);
		if (actions == null) {
			return;
		}
		for (int i = 0; i < actions.length; i++) {
			int action = actions[i];
			// The guard keeps counts from going negative when a release follows clearKeyHeld.
			if (keyHeld[action] > 0) {
				keyHeld[action]--;
			}
		}
	}

	public static boolean hasKeyEvent() {
		return queueHead != queueTail;
	}

	public static int pollKey() {
		if (queueHead == queueTail) {
			// -66 signals an empty queue.
			return -66;
		}
		int key = keyQueue[queueHead++];
		if (queueHead >= keyQueue.length) {
			queueHead = 0;
		}
		return key;
	}

	public static void clearKeyHeld() {
		for (int i = keyHeld.length; --i >= 0;) {
			keyHeld[i] = 0;
		}
	}

	public static void flushKeys() {
		queueTail = queueHead;
		clearKeyHeld();
	}
}
