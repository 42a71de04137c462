import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * frames, regions and sheet are static, so every instance shares the most recently loaded file.
 * frames is indexed [sequence][frame][part][field].
 */
final class Animation {

	// Holds animation sequences
	private static byte[][][][] frames;

	// How many game ticks to wait before advancing a frame
	int frameDelay = 1;

	// How far to step forward/backward when cycling frames
	private int frameStep = 1;

	// If true, automatically call nextFrame() on each draw() call
	boolean autoAdvance;

	// If true, after finishing last frame, stop animating
	boolean oneShot = false;

	// Loaded animation spritesheet (all frames in one image)
	private static Image sheet;

	// Source region rectangles from spritesheet
	private static short[][] regions;

	// Currently selected animation sequence index
	int sequence;

	// Internal tick counter for frame timing
	private int tick;

	// Current frame index in the selected animation
	int frameIndex;

	// Whether animation is currently “playing” (updating frames)
	boolean playing = true;

	// Whether this animation should be rendered each draw() call
	private boolean visible = true;

	Animation(int sequenceIndex) {
		// Start with autoAdvance enabled and oneShot false
		oneShot = false;
		autoAdvance = true;

		// Choose which animation sequence this instance will play
		sequence = sequenceIndex;

		// Begin at the first frame
		frameIndex = 0;
	}

	final int getHeight() {
		// Look at the first part of the current frame of this sequence
		int regionIndex = frames[sequence][frameIndex][0][3];

		// Convert to an unsigned index (0..255) if negative
		if (regionIndex < 0) {
			regionIndex += 256;
		}

		// Return the height (in pixels) from regions[][]
		return regions[regionIndex][3];
	}

	final int getWidth() {
		// Look at the first part of the current frame of this sequence
		int regionIndex = frames[sequence][frameIndex][0][3];

		// Convert to an unsigned index (0..255) if negative
		if (regionIndex < 0) {
			regionIndex += 256;
		}

		// Return the width (in pixels) from regions[][]
		return regions[regionIndex][2];
	}

	// Load an animation spritesheet and its metadata
	static void loadAnimation(String resourceName) {
		DataInputStream in;
		try {
			// Open data file from resources folder
			in = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(resourceName + ".dat"));

			try {
				// Read how many regions (sub-rectangles) we have
				regions = new short[in.readShort()][4];

				for (int i = 0; i < regions.length; i++) {
					// Read X and Y as shorts, width and height as unsigned bytes
					regions[i][0] = in.readShort();
					regions[i][1] = in.readShort();
					regions[i][2] = in.readByte();
					if (regions[i][2] < 0) {
						regions[i][2] += 256;
					}
					regions[i][3] = in.readByte();
					if (regions[i][3] < 0) {
						regions[i][3] += 256;
					}
				}

				// Read how many sequences (animations) in this file
				frames = new byte[in.readByte()][][][];

				for (int k = 0; k < frames.length; k++) {
					// Read how many frames for this particular sequence
					frames[k] = new byte[in.readByte()][][];

					for (int l = 0; l < frames[k].length; l++) {
						// Read how many parts (sprites or layers) for this frame
						frames[k][l] = new byte[in.readByte()][];

						for (int i = 0; i < frames[k][l].length; i++) {
							// Each part has 4 bytes: [flipIndex, dx, dy, regionIndex]
							frames[k][l][i] = new byte[4];
							frames[k][l][i][0] = in.readByte();
							frames[k][l][i][1] = in.readByte();
							frames[k][l][i][2] = in.readByte();
							frames[k][l][i][3] = in.readByte();
						}
					}
				}
			} catch (EOFException e) {
				// If the file ends too early, this is not a valid animation file
				System.out.println("*** Animation file corrupted.");
			}

			// Close the data stream and clean up
			in.close();
			System.gc();

			// Load the spritesheet PNG image from resources
			sheet = Image.createImage(GameMidlet.instance.getClass().getResourceAsStream(resourceName + ".png"));
		} catch (Throwable e) {
			// If anything goes wrong, re-throw the exception
			throw sneakyThrow(e);
		}
	}

	// Advance to the next frame (with optional wrap or stop for oneShot)
	final void nextFrame() {
		// frameDelay must be at least 1, and not lower than the current tick, or == is never
		// reached. With a delay of 3 the frame advances on every third call.
		tick++;
		// Only switch to the next frame when tick reaches frameDelay
		if (tick == frameDelay) {
			tick = 0;
			frameIndex += frameStep;

			// If we went past the end, reset to 0 or stop playing for oneShot
			if (frameIndex >= frames[sequence].length) {
				frameIndex = 0;
				// nextFrame() itself ignores playing. Only draw() checks it, so callers that call
				// nextFrame() directly keep cycling.
				if (oneShot) {
					playing = false;
				}
			}
		}
	}

	// Go to the previous frame (similar logic as nextFrame)
	final void prevFrame() {
		// This steps immediately, without the tick and frameDelay timing.
		frameIndex -= frameStep;
		if (frameIndex < 0) {
			// If we go below 0, jump to the last frame (or stop for oneShot)
			frameIndex = frames[sequence].length - 1;
			if (oneShot) {
				playing = false;
			}
		}
	}

	// Draw the current frame at screen position (x, y)
	final void draw(int posX, int posY) {
		if (!visible) {
			return;
		}

		// Draw all parts for the current frame
		int seqIndex = sequence;
		int fIndex = frameIndex;
		for (int partIndex = 0; partIndex < frames[seqIndex][fIndex].length; partIndex++) {
			// Read part metadata: [flipIndex, dx, dy, regionIndex]
			int flipIndex = frames[seqIndex][fIndex][partIndex][0];
			if (flipIndex < 0) {
				flipIndex += 256;
			}
			int offsetX = frames[seqIndex][fIndex][partIndex][1];
			int offsetY = frames[seqIndex][fIndex][partIndex][2];

			int regionIndex = frames[seqIndex][fIndex][partIndex][3];
			if (regionIndex < 0) {
				regionIndex += 256;
			}

			// Look up source rectangle coordinates from regions[]
			short srcX = regions[regionIndex][0];
			short srcY = regions[regionIndex][1];
			short srcW = regions[regionIndex][2];
			short srcH = regions[regionIndex][3];

			// Determine how to flip/rotate based on flipIndex
			int transform = 0;
			// Values map to MIDP Sprite transforms. Any other value draws untransformed.
			switch (flipIndex) {
			case 0:
				transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
				break;
			case 14:
			case 166:
				transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
				break;
			case 90:
				transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
				break;
			case 180:
				transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
				break;
			}

			// Draw the sub-region using drawRegion()
			GameCanvas.screenGraphics.drawRegion(
				sheet,
				srcX, srcY, srcW, srcH,
				transform,
				posX + offsetX, posY + offsetY,
				Graphics.LEFT | Graphics.TOP
			);
		}

		// If not playing, do not advance to next frame
		if (!playing) {
			return;
		}

		// If autoAdvance is true, move to the next frame automatically
		if (autoAdvance) {
			nextFrame();
		}
	}

	// Helper to re-throw exceptions without wrapping
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
