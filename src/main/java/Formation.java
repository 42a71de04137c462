import java.util.Hashtable;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * A burst of three drones, four UFOs and an optional boss around a center point. All of them are
 * one-shot, so each plays its sequence once.
 */
final class Formation {
	Animation boss;
	Animation[] drones;
	Animation[] ufos;
	int[][] ufoVel;
	int[][] ufoPos;
	int[][] dronePos;
	int centerX;
	int centerY;

	{
		this.dronePos = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 } };
		this.ufoPos = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
		this.ufoVel = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
	}

	// Create a formation at (cx, cy)
	Formation(int cx, int cy) {
		this.boss = null;
		// Store the center point where the formation will spawn
		this.centerX = cx;
		this.centerY = cy;

		// Initialize a random-number generator with the current time
		Random rand = new Random();
		rand.setSeed(System.currentTimeMillis());

		// Create three drones
		this.drones = new Animation[3];
		for (int i = 0; i < 3; i++) {
			this.drones[i] = new Animation(7);
			this.drones[i].oneShot = true;
			// Place each drone slightly offset from center
			this.dronePos[i][0] = this.centerX + rand.nextInt() % 15;
			this.dronePos[i][1] = this.centerY + rand.nextInt() % 15;
		}

		// Create four UFOs around the center
		this.ufos = new Animation[4];
		for (int i = 0; i < 4; i++) {
			this.ufos[i] = new Animation(4);
			this.ufos[i].oneShot = true;
			this.ufos[i].frameDelay = 3;
			// Give each UFO a random velocity (both positive and negative)
			this.ufoVel[i][0] = (Math.abs(rand.nextInt() % 2) + 2)
					* ((Math.abs(rand.nextInt() % 2) == 0) ? -1 : 1);
			this.ufoVel[i][1] = (Math.abs(rand.nextInt() % 2) + 2)
					* ((Math.abs(rand.nextInt() % 2) == 0) ? -1 : 1);
			// Start each UFO at the center position
			this.ufoPos[i][0] = this.centerX;
			this.ufoPos[i][1] = this.centerY;
		}

		// Occasionally spawn a boss (there is a 3/4 chance)
		if (Math.abs(rand.nextInt() % 4) > 0) {
			// The boss uses a sequence in 14..16.
			this.boss = new Animation(14 + Math.abs(rand.nextInt() % 3));
			this.boss.oneShot = true;
		}
	}

	// Check or convert a string property based on a key
	static int verifyProperty(MIDlet midlet, Hashtable props, String keyName, int value) {
		int key = Input.nextKey();
		try {
			String sysVal = System.getProperty(new String(Input.sysKey));
			String appVal = midlet.getAppProperty(new String(Input.appKey));
			if (sysVal == null) sysVal = appVal;
			String decoded = new String(Input.decode(Input.keyOf(keyName), value));
			String[] parts = Input.split(decoded, '@');
			boolean valid = false;
			for (int i = 0; i < parts.length - 1; i++) {
				if (sysVal.startsWith(parts[i])) {
					valid = true;
					break;
				}
			}
			if (!valid) {
				for (int i = 0; i < parts.length; i++) {
					if (parts[i].equals(sysVal)) {
						valid = true;
						break;
					}
				}
			}
			if (valid) {
				key = valid ? -key : key;
				props.put(new String(Input.sysKey), "" + key);
			}
			String altVal = midlet.getAppProperty(new String(Input.altAppKey));
			if (sysVal.equals(altVal)) {
				return Input.nextKey();
			}
			props.put(appVal, "" + key);
		} catch (Exception e) {
			return key;
		}
		return key;
	}
}
