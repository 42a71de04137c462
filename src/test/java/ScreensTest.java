/*
 * Walks the screens in name order, since the tests share one emulator session and each starts from
 * where the last one left off. The session starts with settings from a JAD file. The quit test
 * runs last, because it stops the loop for good.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Start, menu, help and about, the score table and the key sequence; quitting runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
	@BeforeClass
	public static void start() {
		Emulator.start("--propertiesjad", "target/test-classes/game.jad");
	}

	@Test
	public void a_startShowsTheTitleThenTheMenu() {
		// The title screen (screen state 4) comes first, and fire leads to the main menu.
		assertEquals(4, Engine.screen.screenState);
		assertEquals("ROCK FIELD", HighScoreScreen.titleText);
		assertTrue(GameCanvas.initialized);
		assertTrue(BitmapFont.getStringWidth("ROCK") > 0);
		Emulator.fire();
		assertEquals(1, Engine.screen.screenState);
	}

	@Test
	public void b_upAndDownMoveTheCursor() {
		Emulator.menu();
		Emulator.press(Emulator.code(Canvas.DOWN));
		Emulator.press(Emulator.code(Canvas.DOWN));
		assertEquals(2, Engine.screen.selectedIndex);
		Emulator.press(Emulator.code(Canvas.UP));
		assertEquals(1, Engine.screen.selectedIndex);
		// The cursor stops at the top: three ups from index 2 end at 0.
		Emulator.press(Emulator.code(Canvas.UP));
		Emulator.press(Emulator.code(Canvas.UP));
		assertEquals(0, Engine.screen.selectedIndex);
	}

	@Test
	public void c_helpIsWrappedIntoTheFramedListAndBacksOut() {
		Emulator.pick(1);
		assertEquals(3, Engine.screen.screenState);
		HighScoreScreen screen = Engine.screen;
		Emulator.softLeft();
		assertEquals(1, Engine.screen.screenState);
		// Going back opens a new screen object rather than reusing the help screen.
		assertTrue(screen != Engine.screen);
	}

	@Test
	public void d_aboutShowsTheVersion() throws Exception {
		Emulator.pick(2);
		assertEquals(3, Engine.screen.screenState);
		// Reflection reads the private wrapped lines; each one must fit within the screen width
		// less 32.
		java.lang.reflect.Field field = HighScoreScreen.class.getDeclaredField("lines");
		field.setAccessible(true);
		String text = String.join(" ", (String[]) field.get(null));
		assertTrue(text, text.contains("9.8.7"));
		for (String line : (String[]) field.get(null)) {
			assertTrue(line, BitmapFont.getStringWidth(line) < GameCanvas.screenWidth - 32);
		}
	}

	@Test
	public void e_theTableShowsTheStoredScores() {
		Emulator.pick(3);
		assertEquals(2, Engine.screen.screenState);
		// The table screen lists the stored names as its items.
		assertArrayEquals(HighScoreScreen.highScoreNames, Engine.screen.items);
		Emulator.softLeft();
		assertEquals(1, Engine.screen.screenState);
	}

	@Test
	public void f_theKeySequenceTogglesTheCheat() {
		Emulator.menu();
		boolean before = Engine.cheatEnabled;
		int[] keys = { Canvas.KEY_NUM1, Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM9 };
		for (int key : keys) {
			Emulator.press(key);
		}
		assertEquals(!before, Engine.cheatEnabled);
		// The sequence leaves the title screen showing, so fire returns to the menu before the
		// second run toggles the cheat back.
		assertEquals(4, Engine.screen.screenState);
		Emulator.fire();
		for (int key : keys) {
			Emulator.press(key);
		}
		assertEquals(before, Engine.cheatEnabled);
	}

	@Test
	public void g_theLastItemQuitsAndSavesTheScores() throws Exception {
		HighScoreScreen.highScoreNames[0] = "QUITTER";
		HighScoreScreen.highScores[0] = 123;
		Emulator.pick(4);
		// Picking the last item stops the loop and the engine; reloading afterwards proves the
		// scores were saved on the way out.
		Emulator.waitUntil(() -> !GameMidlet.running && Engine.state == 0);
		HighScoreScreen.highScoreNames[0] = "EMPTY";
		HighScoreScreen.highScores[0] = 0;
		HighScoreScreen.loadScores(1);
		assertEquals("QUITTER", HighScoreScreen.highScoreNames[0]);
		assertEquals(123, HighScoreScreen.highScores[0]);
	}
}
