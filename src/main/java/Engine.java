/*
 * Drives the game one frame at a time through the state value: update sends each frame to the
 * screens, to play or to the paused wait, and draw renders the same state. load must run before
 * any open, because open gives each new HighScoreScreen the menu texts that load reads. Play keeps
 * its state in static fields: sprites holds rocks, other targets and bullets, formations holds
 * explosions, and score and wave carry across updates. A play update reads input first, then moves
 * sprites, tests hits and removes the dead, advances explosions, and decides game over or the next
 * wave last.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game for GameMidlet's loop: the screens of HighScoreScreen, play and pause. state is
 * 0 before loading (nothing is drawn), 1 on a screen, 2 in play and 3 paused.
 */
final class Engine {
	static int state;
	/**
	 * Reset by newGame, raised by shoot with each target's own score, and compared with the
	 * table's lowest entry once the last life is gone.
	 */
	static int score;
	// Asteroid speeds are derived from it; see Sprite's name constructor.
	static int baseSpeed = 40;
	/**
	 * Set from the Bounce setting by Input.setup; the tests show that it makes rocks reverse and
	 * the ship stop at an edge instead of wrapping.
	 */
	static boolean bounceEdges;
	/**
	 * Toggled from a menu by a key sequence; the tests show that a hit then costs no life.
	 */
	static boolean cheatEnabled;

	/**
	 * Frame and background pieces, each loaded once by load from the PNG of the same name.
	 */
	static Image frameTopLeft;
	static Image frameTopRight;
	static Image frameBottomLeft;
	static Image frameBottomRight;
	static Image frameTopLeftInner;
	static Image frameTopRightInner;
	static Image frameLeft;
	static Image frameRight;
	static Image frameTop;
	static Image frameBottom;
	static Image backgroundImage;
	static Image cornerImage;

	static HighScoreScreen screen;
	// New game, help, about, high scores and exit; the last one quits.
	private static String[] menuItems;
	/**
	 * Bullets are the sprites of type 0. newGame replaces this with a new Vector.
	 */
	static Vector sprites;
	/**
	 * One explosion is added for each hit and removed once none of its animations still plays.
	 */
	static Vector formations;
	/**
	 * Counts the waves started in this game; nextWave uses it for the rock count and for the kind
	 * of the extra sprite.
	 */
	private static int wave;
	static Image pausedFrame;

	static void init() {
		HighScoreScreen.loadScores(1);
	}

	/**
	 * Resources are loaded first, so the title screen (screen state 4) opened at the end can draw
	 * at once.
	 */
	static void load() {
		BitmapFont.loadFonts(GameMidlet.instance, "/");
		Animation.loadAnimation("/anim");
		frameTopLeft = loadImage("/frameTopLeft");
		frameTopRight = loadImage("/frameTopRight");
		frameBottomLeft = loadImage("/frameBottomLeft");
		frameBottomRight = loadImage("/frameBottomRight");
		frameTopLeftInner = loadImage("/frameTopLeftInner");
		frameTopRightInner = loadImage("/frameTopRightInner");
		frameLeft = loadImage("/frameLeft");
		frameRight = loadImage("/frameRight");
		frameTop = loadImage("/frameTop");
		frameBottom = loadImage("/frameBottom");
		backgroundImage = loadImage("/background");
		cornerImage = loadImage("/corner");
		HighScoreScreen.titleText = Input.getText("TITLE");
		HighScoreScreen.titleTextAlt = Input.getText("TITLE_ALT");
		menuItems = new String[] { Input.getText("NEW_GAME"), Input.getText("HELP"), Input.getText("ABOUT"),
				Input.getText("HIGH_SCORES"), Input.getText("EXIT") };
		open(4);
	}

	/**
	 * A missing image surfaces as a RuntimeException that carries the name, so load fails instead
	 * of leaving a null field.
	 */
	static Image loadImage(String name) {
		try {
			return Image.createImage(name + ".png");
		} catch (IOException e) {
			throw new RuntimeException(name);
		}
	}

	// A new screen in the given state, with the menu items.
	static HighScoreScreen open(int screenState) {
		// Each call builds a new screen and drops the old one.
		screen = new HighScoreScreen();
		screen.setItems(menuItems);
		screen.screenState = screenState;
		HighScoreScreen.needsRedraw = true;
		state = 1;
		return screen;
	}

	private static void openTable() {
		open(2).setItemsAndScores(HighScoreScreen.highScoreNames, HighScoreScreen.highScores);
	}

	static void update() {
		// This must run first, so that the flags read below cover the keys pressed since the last
		// frame.
		Input.beginFrame();
		if (state == 1) {
			updateScreen();
		} else if (state == 2) {
			updatePlay();
		} else if (state == 3 && Input.fire) {
			// Consuming the press keeps the first play update from firing a bullet with it.
			Input.fire = false;
			state = 2;
		}
	}

	private static void updateScreen() {
		screen.update();
		// The checks run in this order, so a confirmed name wins over an exit or a fire release in
		// the same frame.
		if (screen.alternateMode) {
			// Name entry is confirmed.
			HighScoreScreen.insertScore(HighScoreScreen.playerName, score);
			HighScoreScreen.showYourScore = true;
			openTable();
		} else if (screen.exitRequested) {
			// Backing out of the main menu (screen state 1) quits; from any other screen it opens
			// the main menu.
			if (screen.screenState == 1) {
				GameMidlet.running = false;
			} else {
				open(1);
			}
		} else if (screen.fireReleased) {
			switch (screen.selectedIndex) {
			case 0:
				newGame();
				break;
			case 1:
				open(3).wrapText("txt_help");
				break;
			case 2:
				open(3).wrapText("txt_about");
				break;
			case 3:
				openTable();
				break;
			}
		}
	}

	/**
	 * The vectors must exist before nextWave adds the first rocks, and state 2 is set last, so
	 * play begins with a full field.
	 */
	private static void newGame() {
		score = 0;
		wave = 0;
		Player.reset();
		sprites = new Vector();
		formations = new Vector();
		nextWave();
		state = 2;
	}

	private static void nextWave() {
		// Each name gives its own position, pushed away from the centre where the ship starts.
		for (int i = 0; i < 2 + wave && i < 8; i++) {
			sprites.addElement(new Sprite(-100, -100, -100, -100, 1, 3, i, "a3", -1));
		}
		// The last argument cycles with the wave: wave 0 gives 1, wave 1 gives 2, wave 2 gives 4,
		// and wave 3 starts over at 1.
		sprites.addElement(new Sprite(0, GameCanvas.screenHeight >> 2, 2, 1, wave % 3 == 2 ? 4 : wave % 3 + 1));
		wave++;
	}

	private static void updatePlay() {
		// Either soft key pauses before anything moves; clearing both keeps the same press from
		// counting again after the resume.
		if (Input.leftSoftKey || Input.rightSoftKey) {
			Input.leftSoftKey = false;
			Input.rightSoftKey = false;
			pause();
			return;
		}
		if (Input.left) {
			Player.nextFrame();
		}
		if (Input.right) {
			Player.prevFrame();
		}
		if (Input.up) {
			Player.move(1);
		}
		// Clearing fire gives one bullet per press; the bullet starts at the nose and moves by the
		// nose offset on each update.
		if (Input.fire) {
			Input.fire = false;
			int[] nose = Player.getNoseOffset();
			sprites.addElement(new Sprite(Player.posX + nose[0], Player.posY + nose[1], nose[0], nose[1], 2, 50, 50, "br", 0));
		}
		Player.updatePosition();

		// A sprite whose health drops to 0 is removed below.
		for (int i = 0; i < sprites.size(); i++) {
			Sprite s = (Sprite) sprites.elementAt(i);
			s.move();
			// Bullets never wrap: one dies when its counter passes its threshold or when it leaves
			// the screen on any side.
			if (s.type == 0 && (++s.counter > s.threshold || s.posX < 0 || s.posY < 0
					|| s.posX > GameCanvas.screenWidth || s.posY > GameCanvas.screenHeight)) {
				s.health = 0;
			}
		}
		// Dead sprites stay in the vector until the removal pass below, so the indices stay stable
		// while these loops run.
		for (int i = 0; i < sprites.size(); i++) {
			Sprite target = (Sprite) sprites.elementAt(i);
			if (target.type == 0) {
				continue;
			}
			// Any non-bullet sprite near the ship counts as touching it; Player.tickBlink decides
			// what the hit costs.
			if (touches(target, Player.posX, Player.posY, 4)) {
				Player.tickBlink();
			}
			// The loop stops once the target is dead, and spent bullets are skipped, so a bullet
			// removes at most one target.
			for (int j = 0; j < sprites.size() && target.health > 0; j++) {
				Sprite bullet = (Sprite) sprites.elementAt(j);
				if (bullet.type == 0 && bullet.health > 0 && touches(target, bullet.posX, bullet.posY, bullet.width >> 1)) {
					bullet.health = 0;
					target.health = 0;
					shoot(target);
				}
			}
		}
		boolean field = false;
		// Walking backwards lets removeElementAt drop an element without skipping the one after
		// it.
		for (int i = sprites.size() - 1; i >= 0; i--) {
			Sprite s = (Sprite) sprites.elementAt(i);
			if (s.health <= 0) {
				sprites.removeElementAt(i);
			} else if (s.type != 0) {
				field = true;
			}
		}

		for (int i = formations.size() - 1; i >= 0; i--) {
			Formation f = (Formation) formations.elementAt(i);
			// A formation stays while any of its boss, UFO or drone animations still plays; its
			// UFO pieces drift by their velocities until then.
			boolean playing = f.boss != null && f.boss.playing;
			for (int k = 0; k < f.ufos.length; k++) {
				f.ufoPos[k][0] += f.ufoVel[k][0];
				f.ufoPos[k][1] += f.ufoVel[k][1];
				playing |= f.ufos[k].playing;
			}
			for (int k = 0; k < f.drones.length; k++) {
				playing |= f.drones[k].playing;
			}
			if (!playing) {
				formations.removeElementAt(i);
			}
		}

		// Game over is tested before the next wave, so a last hit that also clears the field ends
		// the game.
		if (Player.lives <= 0) {
			// A score above the table's lowest goes to name entry.
			if (score > HighScoreScreen.highScores[HighScoreScreen.highScores.length - 1]) {
				open(5).resetState();
			} else {
				open(1);
			}
		} else if (!field) {
			nextWave();
		}
	}

	/**
	 * A box test, not a circle: on each axis the distance must be under half the sprite's size
	 * plus the radius. A sprite 20 wide at x 100, with radius 4, touches points from x 87 to x
	 * 113.
	 */
	private static boolean touches(Sprite s, int x, int y, int radius) {
		return Math.abs(s.posX - x) < (s.width >> 1) + radius && Math.abs(s.posY - y) < (s.height >> 1) + radius;
	}

	// Scores a shot sprite and explodes it; an asteroid splits into two of the next smaller size.
	private static void shoot(Sprite target) {
		score += target.score;
		formations.addElement(new Formation(target.posX, target.posY));
		int sequence = target.animation.sequence;
		// Only sequences 1 and 2 split; sequence 2 gives pieces of type 3 and sequence 1 gives
		// type 5, and any other target just explodes.
		if (sequence == 1 || sequence == 2) {
			int type = sequence == 2 ? 3 : 5;
			// The pieces leave at right angles; the type constructor halves their speed.
			sprites.addElement(new Sprite(target.posX, target.posY, target.velocityY * 2, -target.velocityX * 2, type));
			// A target moving by (3, 1) sends its pieces off by (2, -6) and (-2, 6), before the
			// constructor halves them.
			sprites.addElement(new Sprite(target.posX, target.posY, -target.velocityY * 2, target.velocityX * 2, type));
		}
	}

	static void draw() {
		Graphics g = GameCanvas.screenGraphics;
		if (state == 1) {
			screen.paint();
		} else if (state == 2) {
			drawPlay();
		} else {
			if (pausedFrame == null) {
				// The frame is drawn once into an image and shadowed.
				pausedFrame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
				// drawPlay draws through GameCanvas.screenGraphics, so pointing that at the image
				// captures one play frame; it is restored before the shadow so later frames reach
				// the screen again.
				GameCanvas.screenGraphics = pausedFrame.getGraphics();
				drawPlay();
				GameCanvas.screenGraphics = g;
				GameCanvas.drawShadow(pausedFrame);
			}
			g.drawImage(pausedFrame, 0, 0, Graphics.LEFT | Graphics.TOP);
			BitmapFont.drawString(g, Input.getText("PAUSED"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private static void drawPlay() {
		Graphics g = GameCanvas.screenGraphics;
		// The black fill comes first; score and lives are drawn last, so they stay on top of the
		// sprites, explosions and ship.
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		for (int i = 0; i < sprites.size(); i++) {
			Sprite s = (Sprite) sprites.elementAt(i);
			s.animation.draw(s.posX, s.posY);
		}
		for (int i = 0; i < formations.size(); i++) {
			Formation f = (Formation) formations.elementAt(i);
			for (int k = 0; k < f.drones.length; k++) {
				f.drones[k].draw(f.dronePos[k][0], f.dronePos[k][1]);
			}
			for (int k = 0; k < f.ufos.length; k++) {
				f.ufos[k].draw(f.ufoPos[k][0], f.ufoPos[k][1]);
			}
			if (f.boss != null) {
				f.boss.draw(f.centerX, f.centerY);
			}
		}
		Player.drawWrapped();
		BitmapFont.drawString(g, "" + score, 2, 2, Graphics.LEFT | Graphics.TOP);
		BitmapFont.drawString(g, Input.getText("LIVES") + Player.lives, GameCanvas.screenWidth - 2, 2, Graphics.RIGHT | Graphics.TOP);
	}

	// Play pauses on the frame it shows; fire resumes. Outside play nothing happens.
	static void pause() {
		if (state == 2) {
			// Clearing it makes the next draw capture the frame as it stands at the pause.
			pausedFrame = null;
			state = 3;
		}
	}

	static void stop() {
		state = 0;
	}

	static void cleanup() {
		// screen stays null until load opens the first one.
		if (screen != null) {
			screen.releaseResources();
		}
	}
}
