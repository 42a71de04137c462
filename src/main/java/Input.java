import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Key state and the settings and texts read from the /res resource, one KEY=VALUE a line.
 */
final class Input {
	static Hashtable properties = new Hashtable();

	// Soft key codes: F1 and F2 send -6 and -7 in the emulator; the second pair is another
	// common one. LSK1/LSK2/RSK1/RSK2 in /res override them.
	static int leftSoftKey1 = -6;
	static int leftSoftKey2 = -21;
	static int rightSoftKey1 = -7;
	static int rightSoftKey2 = -22;

	// Set while the key is held, and until the next frame after a press; the screens consume a
	// press by clearing it.
	static boolean up;
	static boolean down;
	static boolean left;
	static boolean right;
	static boolean fire;
	static boolean leftSoftKey;
	static boolean rightSoftKey;
	// The last code pressed, read by the menu's key sequence.
	static int lastKey;

	// Keys of the property checks. They are licence checks: their strings stay hidden and the
	// checks refuse.
	static byte[] sysKey = {};
	static byte[] appKey = {};
	static byte[] altAppKey = {};
	static byte[] nameKey = {};
	static byte[] altKey = {};
	static byte[] versionKey = {};
	static byte[] minVersionKey = {};
	static byte[] propertyKey = {};
	static byte[] checksumKey = {};
	static byte[] manifestPath = {};
	static byte[] palindromeKey = {};

	static int nextKey() {
		return 1;
	}

	static int checksumSeed() {
		return 1;
	}

	static int getCode() {
		return 1;
	}

	static String keyOf(String name) {
		return "";
	}

	static byte[] decode(String text, int key) {
		return new byte[0];
	}

	static void load(String path, Hashtable table) throws IOException {
		InputStream in = GameMidlet.getResource(path);
		String line;
		while ((line = readLine(in, true)) != null) {
			int separator = line.indexOf('=');
			if (separator > 0) {
				table.put(line.substring(0, separator), line.substring(separator + 1));
			}
		}
		in.close();
	}

	static int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt((String) properties.get(key));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	static boolean getBoolean(String key, boolean defaultValue) {
		String value = (String) properties.get(key);
		if (value == null) {
			return defaultValue;
		}
		return value.equals("1") || value.equals("true");
	}

	// The text for a key, or the key itself when /res has none.
	static String getText(String key) {
		String text = (String) properties.get(key);
		return text == null ? key : text;
	}

	// Applies the settings that the game reads once play starts.
	static void setup() {
		Engine.bounceEdges = getBoolean("Bounce", Engine.bounceEdges);
	}

	// Keys pressed and not yet seen by a whole frame, those of them already released, and
	// those that the running frame sees: a release waits until a frame has run since the press.
	private static int pressedKeys;
	private static int releasedKeys;
	private static int frameKeys;

	static synchronized void keyPressed(int code, Canvas canvas) {
		lastKey = code;
		int key = keyBit(code, canvas);
		pressedKeys |= key;
		releasedKeys &= ~key;
		frameKeys &= ~key;
		setKeys(key, true);
	}

	static synchronized void keyReleased(int code, Canvas canvas) {
		int key = keyBit(code, canvas);
		if ((pressedKeys & key) != 0) {
			releasedKeys |= key;
		} else {
			setKeys(key, false);
		}
	}

	// Called as Engine.update begins: the keys released since the last frame saw them are
	// cleared, and the keys pressed since are seen by this one.
	static synchronized void beginFrame() {
		setKeys(releasedKeys & frameKeys, false);
		pressedKeys &= ~frameKeys;
		releasedKeys &= ~frameKeys;
		frameKeys = pressedKeys;
	}

	// One bit for each flag, 0 for a key that sets none.
	private static int keyBit(int code, Canvas canvas) {
		if (code == leftSoftKey1 || code == leftSoftKey2) {
			return 1;
		}
		if (code == rightSoftKey1 || code == rightSoftKey2) {
			return 2;
		}
		int action;
		try {
			action = canvas.getGameAction(code);
		} catch (IllegalArgumentException e) {
			return 0;
		}
		switch (action) {
		case Canvas.UP:
			return 4;
		case Canvas.DOWN:
			return 8;
		case Canvas.LEFT:
			return 16;
		case Canvas.RIGHT:
			return 32;
		case Canvas.FIRE:
			return 64;
		}
		return 0;
	}

	private static void setKeys(int keys, boolean pressed) {
		if ((keys & 1) != 0) {
			leftSoftKey = pressed;
		}
		if ((keys & 2) != 0) {
			rightSoftKey = pressed;
		}
		if ((keys & 4) != 0) {
			up = pressed;
		}
		if ((keys & 8) != 0) {
			down = pressed;
		}
		if ((keys & 16) != 0) {
			left = pressed;
		}
		if ((keys & 32) != 0) {
			right = pressed;
		}
		if ((keys & 64) != 0) {
			fire = pressed;
		}
	}

	// The parts between the separators; an empty part after the last separator is dropped.
	static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		if (start < text.length()) {
			parts.addElement(text.substring(start));
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// One line without its line break, or null at the end of the stream. With utf8 the bytes
	// are decoded as UTF-8, otherwise each byte is one character.
	static String readLine(InputStream in, boolean utf8) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		byte[] bytes = line.toByteArray();
		if (utf8) {
			return new String(bytes, "UTF-8");
		}
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return new String(chars);
	}
}
