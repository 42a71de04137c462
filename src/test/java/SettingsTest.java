/*
 * Puts device settings into Input.properties before the emulator starts, so the start applies
 * them, then checks the soft keys, screen size, frame time, bounce and starting lives.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Device settings as /res gives them, applied by the start. */
public class SettingsTest {
	@Test
	public void theStartAppliesTheDeviceSettings() throws Exception {
		String[][] settings = { { "LSK1", "-30" }, { "EW", "120" }, { "EH", "150" }, { "CL", "1" }, { "CLLG", "true" },
				{ "TICK", "50" }, { "Lives", "5" }, { "Bounce", "1" } };
		for (String[] setting : settings) {
			Input.properties.put(setting[0], setting[1]);
		}
		Emulator.start();
		assertEquals(-30, Input.leftSoftKey1);
		assertEquals(120, GameCanvas.screenWidth);
		assertEquals(150, GameCanvas.screenHeight);
		assertEquals(50, GameMidlet.frameMillis);
		assertTrue(Engine.bounceEdges);

		Field left = GameCanvas.class.getDeclaredField("leftCommand");
		left.setAccessible(true);
		Emulator.stopLoop();
		// Invoking the canvas's leftCommand sets rightSoftKey, not leftSoftKey.
		GameMidlet.canvas.commandAction((Command) left.get(GameMidlet.canvas), GameMidlet.canvas);
		assertTrue(Input.rightSoftKey);
		Input.rightSoftKey = false;
		// The remapped code -30 now acts as the left soft key.
		GameMidlet.canvas.keyPressed(-30);
		assertTrue(Input.leftSoftKey);
		GameMidlet.canvas.keyReleased(-30);
		Input.leftSoftKey = false;

		Emulator.pick(0);
		Emulator.waitUntil(() -> Engine.state == 2);
		assertEquals(5, Player.lives);
	}
}
