import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts GameMidlet in MicroEmulator's headless host, as a user's start does, and sends it keys. */
final class Emulator {
	static void start(String... args) {
		if (GameMidlet.instance == null) {
			String[] all = new String[args.length + 3];
			System.arraycopy(args, 0, all, 0, args.length);
			all[args.length] = "--appclassloader";
			all[args.length + 1] = "system";
			all[args.length + 2] = "GameMidlet";
			Headless.main(all);
		}
		waitUntil(() -> Engine.state == 1);
	}

	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			GameMidlet.sleep(10);
		}
	}

	static int code(int gameAction) {
		return GameMidlet.canvas.getKeyCode(gameAction);
	}

	// Holds the key for a few frames of the game loop.
	static void press(int keyCode) {
		GameMidlet.canvas.keyPressed(keyCode);
		GameMidlet.sleep(4 * GameMidlet.frameMillis);
		GameMidlet.canvas.keyReleased(keyCode);
		GameMidlet.sleep(2 * GameMidlet.frameMillis);
	}

	static void fire() {
		press(code(Canvas.FIRE));
	}

	static void softLeft() {
		press(Input.leftSoftKey1);
	}

	// Opens a fresh menu screen, with the loop stopped while it is swapped in.
	static void menu() {
		stopLoop();
		Engine.open(1);
		GameMidlet.paused = false;
	}

	// Stops the game loop; the test then drives Engine.update itself.
	static void stopLoop() {
		GameMidlet.paused = true;
		GameMidlet.sleep(4 * GameMidlet.frameMillis);
	}

	// Picks menu item i, counting from the top.
	static void pick(int item) {
		menu();
		for (int i = 0; i < item; i++) {
			press(code(Canvas.DOWN));
		}
		fire();
	}
}
