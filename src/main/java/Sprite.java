/*
 * Sprite models one moving enemy or object. A constructor sets its type, score, image name,
 * velocity and Animation sequence, and move() then advances its position and frame on each tick.
 * Width and height come from Animation.getWidth/getHeight, so Animation.loadAnimation must have
 * filled the shared frame tables before any constructor that builds an animation runs. When
 * GameCanvas.initialized is set, types 1 to 5 have their velocity halved. A static property check
 * reports a match through the sign of its result.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

final class Sprite {
	/**
	 * 4 for type 4 (ufo3) and 1 for every other kind.
	 */
	int stepScale;
	private String imageName;
	int type;
	int posX;
	int posY;
	int health;
	int score;
	int width;
	int height;
	int velocityX;
	int velocityY;
	Animation animation;
	/**
	 * Multiplies velocity in move(); it is 1 unless the named constructor is given an explicit
	 * velocity.
	 */
	private int moveScale;
	/**
	 * Random 0..3 in the two main constructors (forced to 0 for type 4 in the type constructor)
	 * and 0..10 in the no-argument one; the type constructor appends it to imageName.
	 */
	private int variant;
	/**
	 * Random 0..4 by default; the named constructor also uses it briefly as the offset from screen
	 * centre before setting its final value.
	 */
	private int spawnDelay;
	int counter;
	int threshold;

	{
		// Set in the instance initializer, so every constructor starts with 30.
		threshold = 30;
	}

	// A sprite of the given type, with that type's score, name and animation
	Sprite(int posX, int posY, int velocityX, int velocityY, int type) {
		// Seeded from the clock, so two sprites built within the same millisecond get the same
		// variant and delays.
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		this.posX = posX;
		this.posY = posY;
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		this.type = type;
		// Halving uses an arithmetic shift, so 3 becomes 1 and -3 becomes -2, while 1 shifts to 0
		// and is restored to 1; speed therefore never drops to zero here.
		if (GameCanvas.initialized && this.type > 0 && this.type < 6) {
			this.velocityX >>= 1;
			if (this.velocityX == 0) {
				this.velocityX = velocityX;
			}
			this.velocityY >>= 1;
			if (this.velocityY == 0) {
				this.velocityY = velocityY;
			}
		}
		this.moveScale = 1;
		if (this.type == 4) {
			this.variant = 0;
			this.stepScale = 4;
		} else {
			this.variant = Math.abs(random.nextInt() % 4);
			this.stepScale = 1;
		}
		this.health = 5;
		switch (this.type) {
		case 0:
			this.imageName = null;
			this.score = 200;
			break;
		case 1:
			this.imageName = "ufo1";
			this.score = 200;
			this.animation = new Animation(10);
			this.animation.autoAdvance = false;
			break;
		case 2:
			this.imageName = "ufo2";
			this.score = 250;
			this.animation = new Animation(11);
			this.animation.autoAdvance = false;
			break;
		case 3: {
			this.imageName = "a21";
			this.score = 250;
			this.animation = new Animation(1);
			// 0 or 1 plus 3 gives a frameDelay of 3 or 4 once initialized, and 1 or 2 before;
			// nextFrame() only advances when its tick counter reaches this value.
			int delay = Math.abs(random.nextInt() % 2);
			if (GameCanvas.initialized) {
				delay += 3;
			} else {
				delay += 1;
			}
			this.animation.frameDelay = delay;
			this.animation.autoAdvance = false;
			break;
		}
		case 4:
			this.imageName = "ufo3";
			this.score = 430;
			this.animation = new Animation(13);
			this.animation.autoAdvance = false;
			break;
		case 5: {
			this.imageName = "a11";
			this.score = 350;
			this.animation = new Animation(0);
			int delay = Math.abs(random.nextInt() % 2);
			if (GameCanvas.initialized) {
				delay += 3;
			} else {
				delay += 1;
			}
			this.animation.frameDelay = delay;
			this.animation.autoAdvance = false;
			break;
		}
		case 6:
			this.imageName = null;
			this.score = 200;
			break;
		// Builds an "a3" sprite on sequence 2 but records it as type 5, worth 100 once initialized
		// and 200 before.
		case 10: {
			this.imageName = "a31";
			this.type = 5;
			this.animation = new Animation(2);
			int delay = Math.abs(random.nextInt() % 2);
			if (GameCanvas.initialized) {
				delay += 3;
				this.score = 100;
			} else {
				delay += 1;
				this.score = 200;
			}
			this.animation.frameDelay = delay;
			this.animation.autoAdvance = false;
			break;
		}
		}
		// For example, type 3 with variant 2 becomes "a212"; for types 0 and 6 imageName is null,
		// so concatenation yields a name such as "null2".
		if (this.type != 1 && this.type != 2 && this.type != 4) {
			this.imageName = this.imageName + this.variant;
		}
		this.counter = 0;
		this.spawnDelay = Math.abs(random.nextInt() % 5);
		// The size comes from the first part of frame 0. Types 0 and 6 have no animation and keep
		// the size 0.
		if (this.animation != null) {
			this.width = this.animation.getWidth();
			this.height = this.animation.getHeight();
		}
	}

	// A sprite by name, or by the kind that pointValue + comboCount picks
	Sprite(int posX, int posY, int velocityX, int velocityY, int moveScale, int pointValue, int comboCount,
			String spriteName, int spawnDelay) {
		this.counter = 0;
		this.health = 5;
		// pointValue 1 scores 350, 2 scores 250 and anything else 200; the switch below may
		// override this.
		this.score = (pointValue == 1 ? 350 : pointValue == 2 ? 250 : 200);
		int combined = pointValue + comboCount;
		this.stepScale = 1;
		this.imageName = spriteName;
		// The sum picks the kind: 100 gives type 0, 200 gives type 6, and 300 parses the digits
		// after index 3 of the name, so "ufo3" gives 3, which becomes type 4. Any other sum builds
		// a name such as pointValue 1, comboCount 2 → "a120", with type 3 because 3 divides by 3.
		switch (combined) {
		case 100:
			this.type = 0;
			break;
		case 200:
			this.type = 6;
			break;
		case 300:
			this.type = Integer.parseInt(spriteName.substring(3, spriteName.length()));
			if (this.type == 3) {
				this.stepScale = 4;
				this.counter = 0;
				this.type = 4;
				this.score = 430;
			} else {
				this.score = (this.type == 2 ? 250 : 200);
			}
			break;
		default:
			this.imageName = "a" + pointValue + comboCount + "0";
			this.type = combined % 3 == 0 ? 3 : 5;
			break;
		}
		Random rand = new Random();
		// posX -100 requests a position derived from the name's hash, so the same name always
		// lands on the same spot; nextInt() % (w/2) + w/2 spans 1..w-1, e.g. 1..239 for w = 240.
		if (posX == -100) {
			rand.setSeed(this.imageName.hashCode());
			this.posX = rand.nextInt() % (GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth >> 1);
			this.posY = rand.nextInt() % (GameCanvas.screenHeight >> 1) + (GameCanvas.screenHeight >> 1);
			// A point inside the middle third on both axes is moved to the top strip at y = 10.
			if (this.posY > (GameCanvas.screenHeight / 3) && this.posY < GameCanvas.screenHeight - (GameCanvas.screenHeight / 3) && this.posX > (GameCanvas.screenWidth / 3) && this.posX < GameCanvas.screenWidth - (GameCanvas.screenWidth / 3)) {
				this.posY = 10;
			}
		} else {
			this.posX = posX;
			this.posY = posY;
		}
		if (velocityX == -100) {
			// nextInt() % 8 gives -7..7; with baseSpeed 40 and a remainder of 3, (30 + 40) / 20 =
			// 3. A zero result is then replaced by 2 horizontally and 3 vertically.
			this.velocityX = (rand.nextInt() % 8 * 10 + Engine.baseSpeed) / 20;
			this.velocityY = (rand.nextInt() % 8 * 10 + Engine.baseSpeed) / 20;
			this.moveScale = 1;
			if (this.velocityX == 0) {
				this.velocityX += 2;
			}
			if (this.velocityY == 0) {
				this.velocityY += 3;
			}
			// Pushes the sprite at least 30 px from the centre on each axis and turns its velocity
			// away from the centre; for example, w = 240 and posX 130 give an offset of 10, so
			// posX becomes 150 and a velocityX of -2 flips to 2.
			if (GameCanvas.initialized) {
				this.spawnDelay = this.posX - (GameCanvas.screenWidth >> 1);
				if (Math.abs(this.spawnDelay) < 30) {
					this.posX = (GameCanvas.screenWidth >> 1) + (this.spawnDelay > 0 ? 30 : -30);
				}
				if (this.spawnDelay * this.velocityX < 0) {
					this.velocityX = -this.velocityX;
				}
				this.spawnDelay = this.posY - (GameCanvas.screenHeight >> 1);
				if (Math.abs(this.spawnDelay) < 30) {
					this.posY = (GameCanvas.screenHeight >> 1) + (this.spawnDelay > 0 ? 30 : -30);
				}
				if (this.spawnDelay * this.velocityY < 0) {
					this.velocityY = -this.velocityY;
				}
			}
		} else {
			// Type 4 is halved here, and the block at the end of the constructor may halve it
			// again.
			if (this.type == 4) {
				this.velocityX = velocityX >> 1;
				this.velocityY = velocityY >> 1;
			} else {
				this.velocityX = velocityX;
				this.velocityY = velocityY;
			}
			this.moveScale = moveScale;
		}
		this.variant = Math.abs(rand.nextInt() % 4);
		// A negative argument asks for a random delay of 0..4.
		this.spawnDelay = spawnDelay < 0 ? Math.abs(rand.nextInt() % 5) : spawnDelay;
		// The direction picks a block of four frames (_dn 4, _lv 8, _up 12, otherwise 0), and 4 -
		// Player.animFrame picks the frame within it; for example, "_lv" with animFrame 1 gives
		// frame 11. With playing false, draw() keeps showing that frame.
		if (this.imageName.startsWith("br")) {
			// 'br' prefix: frame chosen from the player's direction
			int frameOffset = 0;
			this.animation = new Animation(5);
			this.animation.playing = false;
			if (Player.direction.equals("_dn")) {
				frameOffset = 4;
			} else if (Player.direction.equals("_lv")) {
				frameOffset = 8;
			} else if (Player.direction.equals("_up")) {
				frameOffset = 12;
			}
			this.animation.frameIndex = frameOffset + 4 - Player.animFrame;
			this.score = 50;
		} else if (this.imageName.startsWith("bb")) {
			// 'bb' prefix: same frame choice, another sequence
			int frameOffset = 0;
			this.animation = new Animation(3);
			this.animation.playing = false;
			if (Player.direction.equals("_dn")) {
				frameOffset = 4;
			} else if (Player.direction.equals("_lv")) {
				frameOffset = 8;
			} else if (Player.direction.equals("_up")) {
				frameOffset = 12;
			}
			this.animation.frameIndex = frameOffset + 4 - Player.animFrame;
		} else if (this.imageName.startsWith("rocket")) {
			// 'rocket' prefix: frame chosen from the name's digit and direction suffix
			int frameOffset = 0;
			this.animation = new Animation(8);
			this.animation.playing = false;
			if (this.imageName.endsWith("_dn")) {
				frameOffset = 4;
			} else if (this.imageName.endsWith("_lv")) {
				frameOffset = 8;
			} else if (this.imageName.endsWith("_up")) {
				frameOffset = 12;
			}
			// The digit at index 6 is added to the offset, so "rocket2_up" shows frame 14.
			this.animation.frameIndex = frameOffset + Integer.parseInt(this.imageName.substring(6, 7));
		} else if (this.imageName.startsWith("a1")) {
			this.animation = new Animation(0);
			this.animation.autoAdvance = false;
		} else if (this.imageName.startsWith("a2")) {
			this.animation = new Animation(1);
			int delay = Math.abs(rand.nextInt() % 2) + 1;
			this.animation.frameDelay = delay;
			this.animation.autoAdvance = false;
		} else if (this.imageName.startsWith("a3")) {
			this.animation = new Animation(2);
			int delay = Math.abs(rand.nextInt() % 2) + 1;
			this.animation.frameDelay = delay;
			this.animation.autoAdvance = false;
			if (GameCanvas.initialized) {
				this.score = 100;
			} else {
				this.score = 200;
			}
		} else if (this.imageName.startsWith("ufo")) {
			// ufo1, ufo2 and ufo3 (type 4) take sequences 10, 11 and 13, as in the type constructor.
			this.animation = new Animation(9 + this.type);
			this.animation.autoAdvance = false;
		}

		// Ensure non-zero velocities when the prefix is 'a'
		if (this.imageName.startsWith("a")) {
			if (this.velocityX == 0) {
				this.velocityX = 1;
			}
			if (this.velocityY == 0) {
				this.velocityY = 1;
			}
		}

		// getWidth/getHeight read the first part of the current frameIndex, so br, bb and rocket
		// sprites take their size from the frame chosen above, not from frame 0.
		this.width = this.animation.getWidth();
		this.height = this.animation.getHeight();

		// Halve the velocity if the game is initialized
		int newX = this.velocityX;
		int newY = this.velocityY;
		if (GameCanvas.initialized && this.type > 0 && this.type < 6) {
			this.velocityX >>= 1;
			if (this.velocityX == 0) {
				this.velocityX = newX;
			}
			this.velocityY >>= 1;
			if (this.velocityY == 0) {
				this.velocityY = newY;
			}
		}
	}

	// A sprite at a random position, with no animation
	Sprite() {
		// No animation is created and type stays 0, so move() shifts the position but never calls
		// nextFrame(). posX = nextInt() % screenWidth can be negative, anywhere from -(w-1) to
		// w-1.
		this.width = 0;
		this.height = 0;
		this.counter = 0;
		this.health = 5;
		this.stepScale = 1;
		Random rand = new Random();
		this.posX = rand.nextInt() % GameCanvas.screenWidth;
		this.posY = rand.nextInt() % GameCanvas.screenHeight;
		this.velocityX = ((rand.nextInt() % 8 + 1) * 10 + Engine.baseSpeed) / 20;
		this.velocityY = ((rand.nextInt() % 8 + 1) * 10 + Engine.baseSpeed) / 20;
		this.moveScale = 1;
		this.variant = Math.abs(rand.nextInt() % 11);
		this.spawnDelay = Math.abs(rand.nextInt() % 5);
	}

	// Update position and animation each frame
	final void move() {
		// Type 6 never moves. Type 0 moves but has no animation, so the frame step and the edge
		// handling are skipped.
		if (this.type != 6) {
			this.posX += this.velocityX * this.moveScale;
			this.posY += this.velocityY * this.moveScale;
		}
		if (this.type != 0) {
			this.animation.nextFrame();
			if (Engine.bounceEdges) {
				// Bounce off screen edges
				if (this.posX > GameCanvas.screenWidth) {
					this.posX = GameCanvas.screenWidth;
					this.velocityX = -this.velocityX;
				}
				if (this.posX < 0) {
					this.posX = 0;
					this.velocityX = -this.velocityX;
				}
				if (this.posY >= GameCanvas.screenHeight) {
					this.posY = GameCanvas.screenHeight - 1;
					this.velocityY = -this.velocityY;
				}
				if (this.posY < 0) {
					this.posY = 1;
					this.velocityY = -this.velocityY;
				}
			} else {
				if (this.type == 4) {
					// Type 4 wraps with a quarter-size margin; for w = 240 and width 40, posX 252
					// exceeds 251 and becomes 252 - 281 = -29.
					if (this.posX > GameCanvas.screenWidth + (this.width >> 2) + 1) {
						this.posX -= GameCanvas.screenWidth + this.width + 1;
					}
					if (this.posX < -(this.width >> 2) - 1) {
						this.posX += GameCanvas.screenWidth + this.width + 1;
					}
					if (this.posY >= GameCanvas.screenHeight + (this.height >> 2) + 1) {
						this.posY -= GameCanvas.screenHeight + this.height + 1;
					}
					if (this.posY < -(this.height >> 2) - 1) {
						this.posY += GameCanvas.screenHeight + this.height + 1;
					}
				} else {
					// Wrap horizontally
					if (this.posX - (this.width >> 1) >= GameCanvas.screenWidth) {
						this.posX = this.posX - GameCanvas.screenWidth - this.width;
					} else if (this.posX + (this.width >> 1) <= 0) {
						this.posX = this.posX + GameCanvas.screenWidth + this.width;
					}
					// Wrap vertically
					if (this.posY - (this.height >> 1) >= GameCanvas.screenHeight) {
						this.posY = this.posY - GameCanvas.screenHeight - this.height;
					} else if (this.posY + (this.height >> 1) <= 0) {
						this.posY = this.posY + GameCanvas.screenHeight + this.height;
					}
				}
			}
		}
	}

	// Check or convert a string property based on a key
	static int checkAppProperty(MIDlet midlet, Hashtable props, String propName, int key) {
		// Returns an Input.nextKey() value, negated only when the name property equals the decoded
		// expected string; a missing property throws NullPointerException inside the try, and the
		// value is returned unnegated.
		int idx = Input.nextKey();
		try {
			String propertyKey = new String(Input.nameKey);
			String appProperty = midlet.getAppProperty(propertyKey);
			String expected = new String(Input.decode(Input.keyOf(propName), key));
			// Compare stored value with expected decoded string
			if (!appProperty.equals(expected)) {
				if (midlet.getAppProperty(new String(Input.altKey)).equals(expected)) {
					props.put(propertyKey, "" + (-idx));
				}
			} else {
				idx = -idx;
				props.put(propertyKey, "" + idx);
				if (midlet.getAppProperty(new String(Input.versionKey)).equals("1.1")) {
					props.put(propertyKey, "1.1");
				} else {
					props.put(propertyKey, "1.0");
				}
				if (midlet.getAppProperty(new String(Input.minVersionKey)).equals("1.0")) {
					props.put(propertyKey, "1.0");
				} else {
					props.put(propertyKey, "2.0");
				}
			}
		} catch (Exception e) {
			return idx;
		}
		return idx;
	}
}
