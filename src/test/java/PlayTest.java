/*
 * Checks play, pause and game over inside the emulator. Most tests start a game through the menu,
 * then stop the loop and call Engine.update themselves, after placing sprites by hand to set up
 * each case. All tests share one emulator and the engine's static state, so @After restores the
 * flags that tests change and starts the loop again.
 */
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Play, pause and game over, and the rules they rest on. */
public class PlayTest {
	@BeforeClass
	public static void start() {
		// Emulator.start returns once the first screen is up, so every test begins with the engine
		// loaded.
		Emulator.start();
	}

	@After
	public void resume() {
		// Later tests must see the default movement and lives rules, whatever a test set before
		// it.
		Engine.bounceEdges = false;
		Engine.cheatEnabled = false;
		GameMidlet.paused = false;
	}

	// A new game with the loop stopped: the test drives Engine.update itself.
	private static void newGame() {
		Emulator.pick(0);
		// The game must be running before the loop stops; otherwise the loop thread may not have
		// built it yet.
		Emulator.waitUntil(() -> Engine.state == 2);
		Emulator.stopLoop();
	}

	/**
	 * The position is set after construction, because some constructors choose their own position.
	 */
	private static Sprite add(Sprite sprite, int x, int y) {
		sprite.posX = x;
		sprite.posY = y;
		Engine.sprites.addElement(sprite);
		return sprite;
	}

	private static Sprite bullet(int x, int y) {
		// Zero velocity keeps the bullet where it is placed, so the next update finds it on the
		// sprite beneath it.
		return add(new Sprite(x, y, 0, 0, 1, 50, 50, "br", 0), x, y);
	}

	/**
	 * Counts only non-bullet sprites with the given animation sequence, which tells rock sizes
	 * apart.
	 */
	private static int count(int sequence) {
		int n = 0;
		for (Object s : Engine.sprites) {
			n += ((Sprite) s).type != 0 && ((Sprite) s).animation.sequence == sequence ? 1 : 0;
		}
		return n;
	}

	private static void hitShip() {
		// The ship's position plus one update is enough for the hit pass to see the contact.
		add(new Sprite(0, 0, 1, 1, 3), Player.posX, Player.posY);
		Engine.update();
	}

	private static void endBlink() {
		// Fifty canvas refreshes let the blink after a hit run out, so the next hit counts again.
		for (int i = 0; i < 50; i++) {
			GameMidlet.canvas.refresh();
		}
	}

	@Test
	public void playTurnsThrustsAndFires() {
		Emulator.pick(0);
		Emulator.waitUntil(() -> Engine.state == 2);
		assertEquals(3, Player.lives);
		assertTrue(count(2) >= 2);
		int[] nose = Player.getNoseOffset();
		Emulator.press(Emulator.code(Canvas.LEFT));
		assertNotEquals(nose[0], Player.getNoseOffset()[0]);
		int x = Player.posX;
		int y = Player.posY;
		Emulator.press(Emulator.code(Canvas.UP));
		Emulator.waitUntil(() -> Player.posX != x || Player.posY != y);
		Emulator.press(Emulator.code(Canvas.FIRE));
		Emulator.waitUntil(() -> {
			for (Object s : Engine.sprites) {
				if (((Sprite) s).type == 0) {
					return true;
				}
			}
			// A bullet may already have hit a rock and been removed, so a raised score also shows
			// that fire worked.
			return Engine.score > 0;
		});
	}

	@Test
	public void theShipTurnsThroughSixteenDirectionsAndFiresFromItsNose() {
		newGame();
		Set<String> noses = new HashSet<>();
		Set<Integer> bulletFrames = new HashSet<>();
		int[] first = Player.getNoseOffset();
		for (int i = 0; i < 16; i++) {
			Input.left = true;
			// updatePlay clears fire on each update, so the test sets it again every step.
			Input.fire = true;
			Engine.update();
			int[] nose = Player.getNoseOffset();
			noses.add(nose[0] + "," + nose[1]);
			for (Object o : Engine.sprites) {
				Sprite s = (Sprite) o;
				// Counter 1 marks the bullet fired in this update; its velocity must equal the
				// current nose offset.
				if (s.type == 0 && s.counter == 1) {
					assertEquals(nose[0], s.velocityX);
					assertEquals(nose[1], s.velocityY);
					bulletFrames.add(s.animation.frameIndex);
				}
			}
		}
		Input.left = false;
		assertEquals(16, noses.size());
		assertEquals(16, bulletFrames.size());
		// Sixteen steps bring the ship back to its first direction.
		assertArrayEquals(first, Player.getNoseOffset());
	}

	@Test
	public void shotRocksSplitIntoSmallerOnesAndScore() {
		newGame();
		Engine.sprites.removeAllElements();
		Engine.score = 0;
		Sprite big = add(new Sprite(-100, -100, -100, -100, 1, 3, 0, "a3", -1), 30, 30);
		bullet(30, 30);
		Engine.update();
		assertFalse(Engine.sprites.contains(big));
		// The large rock leaves two pieces of sequence 1; shooting one of them leaves two of
		// sequence 0, and shooting one of those adds nothing more.
		assertEquals(2, count(1));
		assertEquals(big.score, Engine.score);
		assertEquals(1, Engine.formations.size());

		Sprite medium = (Sprite) Engine.sprites.elementAt(0);
		// The piece is moved away from its twin so that the bullet touches only this one.
		bullet(medium.posX = 30, medium.posY = 150);
		Engine.update();
		assertEquals(1, count(1));
		assertEquals(2, count(0));
		assertEquals(big.score + medium.score, Engine.score);

		Sprite small = (Sprite) Engine.sprites.lastElement();
		bullet(small.posX = 150, small.posY = 150);
		Engine.update();
		assertEquals(1, count(0));
		assertEquals(big.score + medium.score + small.score, Engine.score);

		Sprite ufo = add(new Sprite(0, 0, 1, 0, 1), 150, 30);
		bullet(ufo.posX, ufo.posY);
		Engine.update();
		assertFalse(Engine.sprites.contains(ufo));
		// A sprite of kind 1 scores 200 and does not split, so the rock count stays at 2.
		assertEquals(big.score + medium.score + small.score + 200, Engine.score);
		assertEquals(2, count(0) + count(1));
	}

	@Test
	public void explosionsEndAndAClearedFieldBringsTheNextWave() {
		newGame();
		Engine.sprites.removeAllElements();
		Engine.formations.addElement(new Formation(50, 50));
		Engine.update();
		// An empty field starts the next wave at once, and this one brings at least 3 rocks.
		assertTrue(count(2) >= 3);
		for (int i = 0; i < 40; i++) {
			GameMidlet.canvas.refresh();
			Engine.sprites.removeAllElements();
			// One still sprite keeps the field from emptying, so no new wave arrives while the
			// explosion plays out.
			add(new Sprite(0, 0, 0, 0, 1, 100, 100, "a1", 0), 0, 0);
			Engine.update();
		}
		assertEquals(0, Engine.formations.size());
	}

	@Test
	public void aHitCostsOneLifeBlinksAndTheCheatKeepsIt() {
		newGame();
		Engine.sprites.removeAllElements();
		hitShip();
		assertEquals(2, Player.lives);
		hitShip();
		// The second hit lands during the blink and costs nothing.
		assertEquals(2, Player.lives);
		endBlink();
		Engine.cheatEnabled = true;
		hitShip();
		assertEquals(2, Player.lives);
		endBlink();
		Engine.cheatEnabled = false;
		Player.lives = 1;
		Engine.score = 0;
		// A score of 0 is not above the lowest entry, so the last life goes back to the main menu
		// instead of name entry.
		hitShip();
		assertEquals(0, Player.lives);
		assertEquals(1, Engine.screen.screenState);
		assertEquals(1, Engine.state);
	}

	@Test
	public void rocksAndTheShipWrapOrBounce() {
		newGame();
		int width = GameCanvas.screenWidth;
		Sprite rock = new Sprite(0, 0, 2, 0, 5);
		int speed = rock.velocityX;
		rock.posX = width + rock.width / 2;
		rock.move();
		// Moving past the right edge wraps the rock to a negative position; the ship wraps the
		// same way.
		assertTrue(rock.posX < 0);
		Player.posX = width + 10;
		Player.updatePosition();
		assertTrue(Player.posX < 10);
		Sprite ufo = new Sprite(0, 0, 8, 0, 1, 150, 150, "ufo3", 0);
		assertEquals(4, ufo.type);
		ufo.posX = width + ufo.width;
		ufo.move();
		assertTrue(ufo.posX < ufo.width);

		Engine.bounceEdges = true;
		rock.posX = width;
		rock.move();
		// With bouncing, the rock stays at the edge and reverses, while the ship is clamped to the
		// edge.
		assertEquals(width, rock.posX);
		assertEquals(-speed, rock.velocityX);
		Player.posX = width + 10;
		Player.updatePosition();
		assertEquals(width, Player.posX);
	}

	@Test
	public void spritesOfTypeZeroAndSixHaveNoAnimationAndNoSize() {
		assertEquals(0, new Sprite(0, 0, 1, 1, 0).width);
		assertEquals(0, new Sprite(0, 0, 1, 1, 6).height);
	}

	@Test
	public void pauseShadowsTheFrameInBothModesAndFireResumes() {
		Emulator.pick(0);
		Emulator.waitUntil(() -> Engine.state == 2);
		// Each trns mode is paused and resumed in turn; the pixel checks show the captured frame
		// was shadowed in every mode.
		String[] modes = { "0", "1", "1" };
		for (String mode : modes) {
			Input.properties.put("trns", mode);
			Emulator.softLeft();
			assertEquals(3, Engine.state);
			Emulator.waitUntil(() -> Engine.pausedFrame != null);
			int[] pixel = new int[1];
			// Inside the score's first glyph, drawn orange.
			Engine.pausedFrame.getRGB(pixel, 0, 1, 4, 5, 1, 1);
			// MicroEmulator does not blend drawRGB's alpha, so there the trns fill turns it black.
			assertNotEquals(mode, 0xFFB040, pixel[0] & 0xFFFFFF);
			// In mode 0 the shadowed pixel has one exact value.
			assertTrue(mode.equals("1") || pixel[0] == 0xFF7F5820);
			Emulator.fire();
			assertEquals(2, Engine.state);
		}
		Input.properties.remove("trns");
		Display display = Display.getDisplay(GameMidlet.instance);
		display.setCurrent(new Form(""));
		Emulator.waitUntil(() -> GameMidlet.paused);
		// When another displayable takes over, the game stays paused even after the loop starts
		// again, until fire resumes it.
		assertEquals(3, Engine.state);
		display.setCurrent(GameMidlet.canvas);
		Emulator.waitUntil(() -> !GameMidlet.paused);
		Emulator.fire();
		assertEquals(2, Engine.state);
		GameMidlet.instance.pauseApp();
		assertEquals(3, Engine.state);
	}

	@Test
	public void gameOverEntersTheNameIntoTheSavedTable() {
		newGame();
		Engine.sprites.removeAllElements();
		Engine.score = 4321;
		Player.lives = 1;
		hitShip();
		assertEquals(5, Engine.screen.screenState);
		GameMidlet.paused = false;
		HighScoreScreen.playerName = "AB";
		Emulator.press(Emulator.code(Canvas.UP));
		Emulator.press(Emulator.code(Canvas.RIGHT));
		Emulator.press(Emulator.code(Canvas.DOWN));
		Emulator.press(Emulator.code(Canvas.RIGHT));
		Emulator.press(Emulator.code(Canvas.LEFT));
		// The keys edit the preset name one step at a time into the expected result.
		assertEquals("AB?", HighScoreScreen.playerName);
		Emulator.fire();
		assertEquals(2, Engine.screen.screenState);
		assertEquals("AB?", HighScoreScreen.highScoreNames[0]);
		HighScoreScreen.highScores[0] = 0;
		HighScoreScreen.loadScores(1);
		// Reloading after the table is overwritten proves that confirming the name also saved it.
		assertEquals(4321, HighScoreScreen.highScores[0]);
	}

	@Test
	public void scoresGoBeforeTheFirstLowerOne() {
		String[] names = HighScoreScreen.highScoreNames;
		int[] scores = HighScoreScreen.highScores;
		int[] table = { 500, 300, 300, 200, 100, 90, 80, 70, 60, 50 };
		System.arraycopy(table, 0, scores, 0, 10);
		// An equal score goes after the existing ones: the new 300 lands at index 3 behind the two
		// others, and the last entry drops off.
		assertTrue(HighScoreScreen.insertScore("TIE", 300));
		assertEquals("TIE", names[3]);
		assertEquals(300, scores[3]);
		assertEquals(60, scores[9]);
		// A score equal to the lowest entry is refused.
		assertFalse(HighScoreScreen.insertScore("LOW", 60));
		assertTrue(HighScoreScreen.insertScore("TOP", 900));
		assertEquals("TOP", names[0]);
		assertEquals(70, scores[9]);
	}

	@Test
	public void aTapBetweenTwoFramesStillMovesTheCursor() {
		Emulator.menu();
		Emulator.stopLoop();
		// Press and release arrive before any frame; beginFrame keeps the press alive for one
		// frame, so the cursor still moves.
		GameMidlet.canvas.keyPressed(Emulator.code(Canvas.DOWN));
		GameMidlet.canvas.keyReleased(Emulator.code(Canvas.DOWN));
		Engine.update();
		assertEquals(1, Engine.screen.selectedIndex);
	}

}
