/*
 * Runs the battle screen: it builds a destructible 512 by 256 pixel terrain over twenty loading
 * steps, moves the camera through its modes each frame, and paints sky, terrain, objects, effects
 * and the HUD. The terrain lives in two shared static tables. tab holds one packed word per 32 by
 * 32 cell, and pixelMask holds one bit per pixel, set for open sky and clear for ground. Island
 * shapes, explosions and the cleanup passes all end in fillSpan or carveSpan, which change mask
 * bits and mark the cell mixed; refreshTileStates then folds wholly open or wholly solid cells
 * back into cheap states. drawTerrain blits solid cells and rebuilds mixed ones into cached images
 * tinted with drawSky's gradient. Loop counters are fields, many static, so these methods share
 * state and must not interleave.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameView {
	/**
	 * Logical screen size: setViewMode swaps Game.width and Game.height for the rotated modes, and
	 * the camera clamps, HUD layout and dust placement all read these rather than Game's values.
	 */
	static int screenWidth = Game.width;
	static int screenHeight = Game.height;
	/**
	 * 0 is the upright view and the only one in which drawTerrain and the HUD bar draw anything;
	 * the rotated modes swap screen axes and remap keys in update.
	 */
	static int viewMode = 0;
	private int barLength;
	/**
	 * While barVisible is set, paint raises shotPower by 12 per frame up to 200 unless barFull is
	 * set; 200 fills the whole bar.
	 */
	boolean barVisible = false;
	boolean barFull = false;
	int shotPower;
	/**
	 * Kept within -100..100 by setTilt; it sets the sideways dust drift and the length of the
	 * arrow strip in the HUD bar, where 100 reaches half the bar.
	 */
	int tilt = -60;
	private int timerMarginX = 26;
	private int timerMarginY = 10;
	private int barWidth;
	private int barCenterX;
	private int barCenterY;
	private int barHeight = 16;
	private int shadowColor = 6316128;
	private int frameColor = 13684944;
	private int markerColor = 160;
	private int markerInnerColor = 41120;
	/**
	 * arrowPhase cycles from 0 to half the bar height minus 1, one step per paint, sliding the
	 * tilt arrows.
	 */
	private int arrowOffset;
	private int arrowPhase = 0;
	private int arrowColor = 8388608;
	/**
	 * 16.16 factor that maps a value of 100 to half the bar width, set during each HUD paint.
	 */
	private int barScale;
	private int powerColor = 15790080;
	private int offsetX;
	private int offsetY;
	private int angleIndex;
	private int stepAngle;
	/**
	 * Corner scratch for rotated bar shapes; fillHorizontalBar, fillVerticalBar and the end caps
	 * in addIsland all overwrite it.
	 */
	private int x0;
	private int y0;
	private int x1;
	private int y1;
	private int x2;
	private int y2;
	private int x3;
	private int y3;
	/** A point's x before it is turned, for the y of the same turn. */
	private int sourceX;
	/**
	 * Corner offsets of a 6 by 2 rectangle around its centre, multiplied by a scale before use;
	 * verticalBar is the same rectangle stood upright. Corners run round the edge, so corners
	 * 0-1-2 and 0-3-2 split it into two triangles.
	 */
	private int[][] horizontalBar;
	private int[][] verticalBar;
	/**
	 * Edge slopes in 16.16 pixels per row, used with the running edge offsets below by
	 * fillTriangle.
	 */
	private int slope01;
	private int slope02;
	private int slope12;
	private int scanY;
	private int edge01;
	private int edge02;
	private int edge12;
	private int triX0;
	private int triY0;
	private int triX1;
	private int triY1;
	private int triX2;
	private int triY2;
	private int swapX;
	private int swapY;
	/**
	 * Indexed by the sheet number in bits 4-7 of a cell word; level loading fills only slot 13.
	 */
	private Sprite[] tileSprites;
	private Image[] tileImages;
	/**
	 * Set while the switch key is down, so the mode change happens once, on release.
	 */
	private boolean switchHeld;
	/**
	 * 0 scrolls the cursor and aims, 1 follows the battle cursor, 2 follows the projectile, 3
	 * flies to a target, 4 shows the result, 5 follows a tracked object; resultLocked pins it at
	 * 4.
	 */
	int cameraMode;
	/**
	 * Pixels the cursor camera moves per step is twice scrollStep; scrollReady gates steps so
	 * weapon 13 moves once per key press.
	 */
	private int scrollStep;
	private boolean scrollReady;
	/**
	 * Packed cell words indexed [layer][column][row] over 16 by 8 cells of 32 pixels. Bits 0-3
	 * pick the frame, bits 4-7 the sheet, bits 8-11 the fill state (0 all open, 1 mixed, 2 all
	 * solid) and bits 16-23 a mixed cell's cache slot, 0 meaning none. Terrain uses layer 1.
	 */
	public static int[][][] tab = new int[4][16][8];
	/**
	 * One int per pixel row of each cell, [column][row][y & 31]; bit (x & 31) is 1 where the pixel
	 * is open and 0 where it is ground. Only rows 0-31 are used. The mask is the source of truth
	 * and the fill state in tab is a shortcut derived from it.
	 */
	static int[][][] pixelMask = new int[16][8][33];
	/**
	 * Per column, the row where ground starts under open space, filled by load step 14; 0 means no
	 * surface was found there or carveSpan removed it.
	 */
	public static int[] heightMap = new int[511];
	/**
	 * Loop counters shared by the static terrain methods; because they are fields, a method using
	 * one must not call another that uses the same one inside its loop.
	 */
	private static int clearX;
	private static int clearY;
	private static int fillX;
	private static int fillY;
	private static int scanColumn;
	private static int scanRow;
	private static int cellX;
	private static int cellY;
	private int index;
	/**
	 * Sheet number written into bits 4-7 of every cell by load step 2.
	 */
	int tileSetIndex;
	/**
	 * loadNextStep runs the step numbered by this field and then increments it; only the
	 * constructor sets it back to 0.
	 */
	int loadStep;
	int auxValue;
	int auxCount;
	/**
	 * When set, load steps 8 to 13 skip the builder passes and the speck cleanup.
	 */
	boolean quickLoad;
	private int leftPixel;
	private int rightPixel;
	static boolean terrainDirty = false;
	private static int rowColor;
	private int slotIndex;
	private static int centerPixel;
	private static int previousPixel;
	private static int maskRowIndex;
	private static int cellState;
	private static int maskRow;
	private static boolean hasZeroBit = false;
	private static boolean hasSetBit = false;
	private static int heightLow;
	static int sharedX;
	static int sharedY;
	/**
	 * Split of a long fillSpan into a pixel-by-pixel head up to a cell edge, whole mask rows in
	 * the middle and a pixel-by-pixel tail.
	 */
	private static int headLength;
	private static int tailLength;
	private static int middleLength;
	/**
	 * Ten parallel explosion slots; a timer above 0 marks a slot busy.
	 */
	private int[] explosionTimers;
	private int[] explosionX;
	private int[] explosionY;
	private int[] explosionRadius;
	private int explosionIndex;
	/**
	 * Midpoint circle state shared by fillCircle and explode.
	 */
	private static int circleError;
	private static int circleDeltaX;
	private static int circleDeltaY;
	private static int circleX;
	private static int circleY;
	/**
	 * Current x of fillSpan and carveSpan, shared between the two.
	 */
	static int spanX;
	private static int spanStart;
	private static int spanEnd;
	/**
	 * Holds one 32 by 32 ARGB cell while drawTerrain builds a cached image; load step 0 also
	 * zeroes its first 511 entries.
	 */
	private static int[] pixelBuffer = new int[1024];
	/**
	 * Pool of mutable 32 by 32 images for mixed cells; cacheOwners[slot] holds the layer, column
	 * and row of the cell using that slot, with -1 in the first entry when the slot is free.
	 */
	private static Image[] cacheImages = new Image[32];
	private static int[][] cacheOwners = new int[32][3];
	private static int cacheSlot = 0;
	private int column;
	private int row;
	private int drawX;
	private int drawY;
	private int tileValue;
	private int tileSheet;
	private int upperTileValue;
	private int upperState;
	private int firstColumn;
	private int firstRow;
	private int offsetInTileX;
	private int offsetInTileY;
	private int tileSize;
	private int layer;
	private int drawState;
	/**
	 * Cell and pixel indices used while a cached image is built.
	 */
	private static int cacheColumn;
	private static int cacheRow;
	private static int pixelRow;
	private static int pixelColumn;
	private static int rowMask;
	private int tileWidth;
	private int tileHeight;
	/**
	 * Visible cell counts, recomputed from the screen size by every drawTerrain.
	 */
	private static int tileColRange = 32;
	private static int tileRowRange = 16;
	private int cacheIndex;
	private int viewLeft;
	private int viewTop;
	private Graphics cacheGraphics;
	/**
	 * resultPending and resultLocked are set by showResult; while locked, update forces camera
	 * mode 4 each frame.
	 */
	boolean resultPending;
	boolean resultLocked;
	int focusTeam;
	private int focusUnit;
	Image backImage;
	Image waterImage;
	Image frontImage;
	/**
	 * Particle type ids returned by Game.particles.addType in prepareRound and used by the spawn
	 * helpers.
	 */
	public static int smokeEffect;
	public static int dustParticle;
	public static int blueParticle;
	public static int yellowParticle;
	public static int redParticle;
	boolean particlesCreated;
	boolean victory;
	public static boolean optionEnabled = false;
	public static int optionValue = 0;
	public static int optionIndex = 0;
	public static int mapLayout = 0;
	public static int restartFlag;
	boolean online;
	/**
	 * Two flight kinds: flying, from jumpCameraTo, moves at once and waits flyDelay frames on
	 * arrival; flyingDelayed, from moveCameraTo, waits flyDelay frames first and hands over as
	 * soon as it arrives.
	 */
	private boolean flying;
	private boolean flyingDelayed;
	private int flyDelay;
	private int distanceSquared;
	private int targetX;
	private int targetY;
	/**
	 * Flight position in whole pixels and in 16.16 fixed point; the fixed values accumulate
	 * velocity and the pixel values are their integer parts.
	 */
	private int currentX;
	private int currentY;
	private int fixedX;
	private int fixedY;
	private boolean approaching;
	/**
	 * Per-axis top flight speed in 16.16 pixels per frame.
	 */
	private int maxSpeedX;
	private int maxSpeedY;
	/**
	 * Squared pixel distance at which the flight switches from accelerating to a fixed-step
	 * approach.
	 */
	private int arriveDistance;
	private int velocityX;
	private int velocityY;
	/**
	 * When active, the turn ends at the millisecond time in turnTimerEnd; mode 1 keeps that time 5
	 * seconds ahead.
	 */
	public static boolean turnTimerActive = false;
	public static long turnTimerEnd = 0L;
	/**
	 * Direction, fire and jump keys after remapping for the view mode.
	 */
	boolean keyUp;
	boolean keyDown;
	boolean keyLeft;
	boolean keyRight;
	boolean keyFire;
	boolean keyJump;
	boolean keyBackJump;
	/**
	 * scrollPhaseX wraps within 0..127 as the cursor camera scrolls.
	 */
	private int scrollPhaseX;
	private int scrollPhaseY;
	/**
	 * World position of the view's top left; paint points Game.camera at the centre derived from
	 * it.
	 */
	int cameraX;
	int cameraY;
	/**
	 * World y of the water surface: objects moving below it are removed, and paint fills water
	 * from it down.
	 */
	public static int groundLine = 243;
	public static int waveIndex;
	private int probeY;
	int aimAngle;
	boolean trackingObject;
	private int startRed;
	private int startGreen;
	private int startBlue;
	private int endRed;
	private int endGreen;
	private int endBlue;
	private int deltaRed;
	private int deltaBlue;
	private int deltaGreen;
	private int gradientStep;
	private int skyBand;
	private int skyTop;
	/**
	 * Top and horizon colours of the theme picked in load step 2; drawSky and drawTerrain both
	 * interpolate between them in 16 bands of 16 pixels.
	 */
	private static int skyRed;
	private static int skyBlue;
	private static int skyGreen;
	private static int horizonRed;
	private static int horizonBlue;
	private static int horizonGreen;
	private static int deltaSkyRed;
	private static int deltaSkyBlue;
	private static int deltaSkyGreen;
	private int dustColor;
	private int workX;
	private int workRow;
	private long workLimit;
	private int workY;
	/**
	 * 4096 entries per full turn, scaled so 65536 is about 1.0; callers multiply and shift right
	 * by 16. buildTrigTables must fill them before any island shape uses them.
	 */
	public static int[] cosTable = new int[4096];
	public static int[] sinTable = new int[4096];
	private static int tableIndex;
	/**
	 * 25735 / 2^24 is about pi / 2048 radians, so 1024 steps cover a quarter turn in the 24-bit
	 * fixed point the series uses.
	 */
	private static int tableAngleStep = 25735;
	private static int tableAngle = 0;
	/**
	 * Correction terms after the first, so cosine runs to x^10/10! and sine to x^11/11!.
	 */
	private static int seriesTerms = 5;
	private static int termIndex;
	private static long termSign;
	private static long termPower;
	private static long termSum;
	private static int loopCount = 0;
	private static long factorialValue = 0L;
	private static long mathResult = 0L;
	/**
	 * 16 grains of 8 ints: [0] and [1] position and [2] and [3] velocity in 16.16, [6] frames
	 * until the next off-screen check, [7] a 0-15 phase. Grains are grouped by four, so grain >> 2
	 * picks speed and size.
	 */
	private int[][] dust;
	/**
	 * 21845 is about a third in 16.16, so the four groups move at about 1/3, 2/3, 4/3 and 5/3 of a
	 * pixel per unit.
	 */
	private static int[] dustSpeeds = {21845, 43691, 87381, 109227};
	private static int[] dustSizes = {2, 4, 6, 8};
	private int dustIndex;

	/**
	 * A request for mode 1 is stored as 2, so this method only leaves modes 0 and 2 behind.
	 * Rotated modes swap the logical width and height. Cache slots are freed and particles reset
	 * so nothing built for the old layout carries over.
	 */
	public final void setViewMode(int mode) {
		viewMode = mode;
		if (mode == 1) {
			viewMode = 2;
		}
		switch (viewMode) {
		case 0:
			screenWidth = Game.width;
			screenHeight = Game.height;
			break;
		case 1:
		case 2:
			screenWidth = Game.height;
			screenHeight = Game.width;
			break;
		default:
			break;
		}
		resetTileCache();
		try {
			for (cellY = 0; cellY < 8; cellY++) {
				for (cellX = 0; cellX < 16; cellX++) {
					// Clearing bits 16-23 detaches every layer-1 cell from its cached image, so
					// drawTerrain rebuilds each mixed cell on its next paint.
					tab[1][cellX][cellY] = tab[1][cellX][cellY] & ~0xff0000;
				}
			}
		} catch (Exception ex) {}
		Game.particles.reset();
	}

	/**
	 * Clamps to -100..100; for example 130 becomes 100 and -150 becomes -100.
	 */
	public final void setTilt(int value) {
		tilt = value;
		if (tilt > 100) {
			tilt = 100;
		}
		if (tilt < -100) {
			tilt = -100;
		}
	}

	public final void resetInput() {
		barVisible = false;
		barFull = false;
		shotPower = 0;
	}

	private void drawHealthBar(Graphics graphics, int unitCount, int width, int x, int y, int color) {
		if (unitCount < 1) {
			return;
		}
		// Length is width / 4 per unit of the side; nothing is drawn below 1.
		barLength = (width >> 2) * unitCount;
		// Masking with 0xfefefe drops each channel's low bit, so the shift halves every channel
		// without bits spilling into the next; 0xff0000 gives 0x7f0000 for the one-pixel shadow
		// line.
		graphics.setColor((color & 0xfefefe) >> 1);
		graphics.drawLine(x, y + 1, x + barLength, y + 1);
		graphics.setColor(color);
		graphics.drawLine(x, y, x + barLength, y);
	}

	/**
	 * Sets per-instance state only; the shared trig tables, terrain tables and image cache are
	 * filled by buildTrigTables, loadNextStep and resetTileCache.
	 */
	public GameView() {
		horizontalBar = new int[][]{{-3, -1}, {3, -1}, {3, 1}, {-3, 1}};
		verticalBar = new int[][]{{-1, -3}, {1, -3}, {1, 3}, {-1, 3}};
		tileSprites = new Sprite[16];
		tileImages = new Image[16];
		switchHeld = false;
		scrollStep = 4;
		scrollReady = true;
		tileSetIndex = 1;
		loadStep = 0;
		auxValue = 0;
		auxCount = 0;
		quickLoad = false;
		explosionTimers = new int[10];
		explosionX = new int[10];
		explosionY = new int[10];
		explosionRadius = new int[10];
		tileSize = 32;
		tileWidth = 32;
		tileHeight = 32;
		resultPending = false;
		resultLocked = false;
		particlesCreated = false;
		victory = false;
		flying = false;
		flyingDelayed = false;
		scrollPhaseX = 0;
		scrollPhaseY = 0;
		cameraX = 0;
		cameraY = 0;
		trackingObject = false;
		workLimit = 0L;
		dust = new int[16][8];
	}

	/**
	 * Loads '/' + name through Game.loadImage into sheet slot 13 and wraps it in a Sprite cut into
	 * 32 by 32 frames; the slot argument is not read. A sheet already in slot 13 is released
	 * first, followed by a 250 ms pause and System.gc(). A load error is printed and leaves
	 * tileImages[13] null while tileSprites[13] keeps its old sprite.
	 */
	public final void loadTileSheet(int slot, String name) {
		try {
			if (tileImages[13] != null) {
				tileImages[13] = null;
				try {
					Thread.sleep(250L);
				} catch (Exception ex) {}
				System.gc();
			}
			tileImages[13] = Game.loadImage("/" + name);
			tileSprites[13] = new Sprite(tileImages[13], tileWidth, tileHeight);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Builds one island of ground from a central circle and a ring of shapes around it.
	private void addIsland(int x, int y, int size, int kind) {
		offsetX = 0;
		offsetY = 0;
		// Arguments are halved, so callers work in a 1024 by 512 space; addIsland(400, 500, 128,
		// 2) centres at (200, 250) with radius 64.
		int centerX = x >> 1;
		int centerY = y >> 1;
		int radius = size >> 1;
		// 512 of the 4096 table steps is 45 degrees, giving eight ring positions on the edge of
		// the core circle.
		stepAngle = 512;
		fillCircle(centerX, centerY, radius);
		for (angleIndex = 0; angleIndex < 4096; angleIndex += stepAngle) {
			// Table values times the radius, shifted down 16, give pixel offsets; at angleIndex 0
			// that is about (radius, 0).
			offsetX = radius * cosTable[angleIndex] >> 16;
			offsetY = radius * sinTable[angleIndex] >> 16;
			switch (kind) {
			case 0:
			case 1:
			case 2:
				// Kinds 0 to 2 add a jittered circle of about half the radius; with radius 64 that
				// is 32 plus Game.random(32) minus 16.
				fillCircle(centerX + offsetX, centerY + offsetY, (radius >> 1) + Game.random(radius >> 1) - (radius >> 2));
				break;
			// Kind 3 places a cross of two rotated bars at each ring point, each at its own random
			// angle.
			case 3: {
				int px = centerX + offsetX;
				int py = centerY + offsetY;
				int angle = Game.random(4095);
				int scale = (radius >> 2) + Game.random(radius >> 2) - (radius >> 3);
				fillHorizontalBar(px, py, angle, scale);
				fillVerticalBar(px, py, angle, scale);
				break;
			}
			// Kind 4 places crosses at angles from Game.random(512), within the first eighth of a
			// turn, and caps the four bar ends with circles; the end points are the ends of each
			// bar's centre line rotated the same way.
			case 4: {
				int px = centerX + offsetX;
				int py = centerY + offsetY;
				int angle = Game.random(512);
				int scale = radius >> 2;
				fillHorizontalBar(px, py, angle, scale);
				x0 = horizontalBar[0][0] * scale;
				y0 = 0;
				x1 = horizontalBar[1][0] * scale;
				y1 = 0;
				// Same rotation as in fillHorizontalBar, applied only to the two end points.
				x0 = (sourceX = x0) * cosTable[angle] - y0 * sinTable[angle] >> 16;
				y0 = sourceX * sinTable[angle] + y0 * cosTable[angle] >> 16;
				x1 = (sourceX = x1) * cosTable[angle] - y1 * sinTable[angle] >> 16;
				y1 = sourceX * sinTable[angle] + y1 * cosTable[angle] >> 16;
				fillCircle(x0 + px, y0 + py, scale);
				fillCircle(x1 + px, y1 + py, scale);
				fillVerticalBar(px, py, angle, scale);
				x0 = 0;
				y0 = verticalBar[1][1] * scale;
				x1 = 0;
				y1 = verticalBar[2][1] * scale;
				x0 = (sourceX = x0) * cosTable[angle] - y0 * sinTable[angle] >> 16;
				y0 = sourceX * sinTable[angle] + y0 * cosTable[angle] >> 16;
				x1 = (sourceX = x1) * cosTable[angle] - y1 * sinTable[angle] >> 16;
				y1 = sourceX * sinTable[angle] + y1 * cosTable[angle] >> 16;
				fillCircle(x0 + px, y0 + py, scale);
				fillCircle(x1 + px, y1 + py, scale);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Scales the 6 by 2 rectangle, rotates each corner by angle (0-4095 per turn) with x' = x cos
	 * - y sin and y' = x sin + y cos in 16.16, moves it to (x, y) and fills it as two triangles.
	 * With scale 4 and angle 0 it covers roughly x - 12..x + 12 and y - 4..y + 4.
	 */
	private void fillHorizontalBar(int x, int y, int angle, int scale) {
		x0 = horizontalBar[0][0] * scale;
		y0 = horizontalBar[0][1] * scale;
		x1 = horizontalBar[1][0] * scale;
		y1 = horizontalBar[1][1] * scale;
		x2 = horizontalBar[2][0] * scale;
		y2 = horizontalBar[2][1] * scale;
		x3 = horizontalBar[3][0] * scale;
		y3 = horizontalBar[3][1] * scale;
		x0 = (sourceX = x0) * cosTable[angle] - y0 * sinTable[angle] >> 16;
		y0 = sourceX * sinTable[angle] + y0 * cosTable[angle] >> 16;
		x1 = (sourceX = x1) * cosTable[angle] - y1 * sinTable[angle] >> 16;
		y1 = sourceX * sinTable[angle] + y1 * cosTable[angle] >> 16;
		x2 = (sourceX = x2) * cosTable[angle] - y2 * sinTable[angle] >> 16;
		y2 = sourceX * sinTable[angle] + y2 * cosTable[angle] >> 16;
		x3 = (sourceX = x3) * cosTable[angle] - y3 * sinTable[angle] >> 16;
		y3 = sourceX * sinTable[angle] + y3 * cosTable[angle] >> 16;
		fillTriangle(x0 + x, y0 + y, x1 + x, y1 + y, x2 + x, y2 + y);
		fillTriangle(x0 + x, y0 + y, x3 + x, y3 + y, x2 + x, y2 + y);
	}

	/**
	 * Same as fillHorizontalBar with the rectangle stood upright, 2 wide and 6 tall before
	 * scaling; together the two make a cross.
	 */
	private void fillVerticalBar(int x, int y, int angle, int scale) {
		x0 = verticalBar[0][0] * scale;
		y0 = verticalBar[0][1] * scale;
		x1 = verticalBar[1][0] * scale;
		y1 = verticalBar[1][1] * scale;
		x2 = verticalBar[2][0] * scale;
		y2 = verticalBar[2][1] * scale;
		x3 = verticalBar[3][0] * scale;
		y3 = verticalBar[3][1] * scale;
		x0 = (sourceX = x0) * cosTable[angle] - y0 * sinTable[angle] >> 16;
		y0 = sourceX * sinTable[angle] + y0 * cosTable[angle] >> 16;
		x1 = (sourceX = x1) * cosTable[angle] - y1 * sinTable[angle] >> 16;
		y1 = sourceX * sinTable[angle] + y1 * cosTable[angle] >> 16;
		x2 = (sourceX = x2) * cosTable[angle] - y2 * sinTable[angle] >> 16;
		y2 = sourceX * sinTable[angle] + y2 * cosTable[angle] >> 16;
		x3 = (sourceX = x3) * cosTable[angle] - y3 * sinTable[angle] >> 16;
		y3 = sourceX * sinTable[angle] + y3 * cosTable[angle] >> 16;
		fillTriangle(x0 + x, y0 + y, x1 + x, y1 + y, x2 + x, y2 + y);
		fillTriangle(x0 + x, y0 + y, x3 + x, y3 + y, x2 + x, y2 + y);
	}

	// Midpoint circle, filled with ground span by span.
	private static void fillCircle(int x, int y, int radius) {
		// Skips circles wholly outside the 512 by 256 world; circles partly outside are clipped by
		// fillSpan.
		if (y < -radius) {
			return;
		}
		if (x < -radius) {
			return;
		}
		if (x > 511 + radius) {
			return;
		}
		if (y > 255 + radius) {
			return;
		}
		// circleError decides when y steps inward, and the deltas carry the running 2x and -2y
		// terms, so each step needs only additions.
		circleError = 1 - radius;
		circleDeltaX = 0;
		circleDeltaY = -2 * radius;
		circleX = 0;
		circleY = radius;
		// The centre row spans the full diameter; each loop step then fills four mirrored rows,
		// covering all eight octants. Rows filled twice near the diagonals end the same, since
		// solidifying a pixel again changes nothing.
		fillSpan(x - radius, x + radius, y);
		while (circleX < circleY) {
			if (circleError >= 0) {
				circleY--;
				circleDeltaY += 2;
				circleError += circleDeltaY;
			}
			circleX++;
			circleDeltaX += 2;
			circleError += circleDeltaX + 1;
			fillSpan(x - circleX, x + circleX, y + circleY);
			fillSpan(x - circleX, x + circleX, y - circleY);
			fillSpan(x - circleY, x + circleY, y + circleX);
			fillSpan(x - circleY, x + circleY, y - circleX);
		}
	}

	/**
	 * Scan-converts a triangle into ground with fillSpan. Corners are sorted by y; rows from the
	 * top corner to the middle one run between edges 0-1 and 0-2, and rows from the middle to the
	 * bottom between edges 1-2 and 0-2. The bottom row itself is not filled.
	 */
	private void fillTriangle(int ax, int ay, int bx, int by, int cx, int cy) {
		triX0 = ax;
		triY0 = ay;
		triX1 = bx;
		triY1 = by;
		triX2 = cx;
		triY2 = cy;
		// sort the corners by y
		if (triY0 > triY1) {
			swapX = triX1;
			swapY = triY1;
			triX1 = triX0;
			triY1 = triY0;
			triX0 = swapX;
			triY0 = swapY;
		}
		if (triY1 > triY2) {
			swapX = triX2;
			swapY = triY2;
			triX2 = triX1;
			triY2 = triY1;
			triX1 = swapX;
			triY1 = swapY;
		}
		if (triY0 > triY2) {
			swapX = triX2;
			swapY = triY2;
			triX2 = triX0;
			triY2 = triY0;
			triX0 = swapX;
			triY0 = swapY;
		}
		if (triY0 > triY1) {
			swapX = triX1;
			swapY = triY1;
			triX1 = triX0;
			triY1 = triY0;
			triX0 = swapX;
			triY0 = swapY;
		}
		if (triY1 > triY2) {
			swapX = triX2;
			swapY = triY2;
			triX2 = triX1;
			triY2 = triY1;
			triX1 = swapX;
			triY1 = swapY;
		}
		if (triY0 > triY2) {
			swapX = triX2;
			swapY = triY2;
			triX2 = triX0;
			triY2 = triY0;
			triX0 = swapX;
			triY0 = swapY;
		}
		try {
			// 16.16 x step per row, e.g. from (0, 0) to (10, 5): (10 << 16) / 5 = 131072, two
			// pixels per row. A flat edge divides by zero; the ArithmeticException is caught and
			// the slope becomes 0.
			slope01 = (triX1 - triX0 << 16) / (triY1 - triY0);
		} catch (Exception ex) {
			slope01 = 0;
		}
		try {
			slope02 = (triX2 - triX0 << 16) / (triY2 - triY0);
		} catch (Exception ex) {
			slope02 = 0;
		}
		try {
			slope12 = (triX2 - triX1 << 16) / (triY2 - triY1);
		} catch (Exception ex) {
			slope12 = 0;
		}
		// Edge offsets start one step in, so the first row already carries one slope's worth of
		// offset.
		edge01 = slope01;
		edge02 = slope02;
		edge12 = slope12;
		for (scanY = triY0; scanY < triY1; scanY++) {
			fillSpan(triX0 + (edge01 >> 16), triX0 + (edge02 >> 16), scanY);
			edge01 += slope01;
			edge02 += slope02;
		}
		// edge02 keeps accumulating past the middle corner so the long edge stays continuous,
		// while the short edge restarts from the middle corner's x.
		for (scanY = triY1; scanY < triY2; scanY++) {
			fillSpan(triX1 + (edge12 >> 16), triX0 + (edge02 >> 16), scanY);
			edge12 += slope12;
			edge02 += slope02;
		}
	}

	// Runs one step of level generation; returns true once all steps are done.
	public final boolean loadNextStep() {
		try {
			// Every step first marks all cache slots free and creates any of the 32 images still
			// missing.
			resetTileCache();
			switch (loadStep) {
			case 0:
				// Step 0 zeroes the height map and the first 511 entries of the shared pixel
				// buffer.
				for (index = 0; index < 511; index++) {
					heightMap[index] = 0;
					pixelBuffer[index] = 0;
				}
				break;
			case 1:
				try {
					// Step 1 zeroes layers 0 and 1, leaving every cell in state 0 with frame 0 and
					// sheet 0.
					for (clearY = 0; clearY < 8; clearY++) {
						for (clearX = 0; clearX < 16; clearX++) {
							tab[0][clearX][clearY] = 0;
							tab[1][clearX][clearY] = 0;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 2:
				// Step 2 picks one of five themes from Game.random(100) / 20, loads its tile sheet
				// into slot 13 and sets the sky, horizon and dust colours.
				tileSetIndex = 13;
				switch (Game.random(100) / 20) {
				case 0:
					loadTileSheet(13, "landscape1_tile.png");
					skyRed = 0;
					skyGreen = 0;
					skyBlue = 0;
					horizonRed = 224;
					horizonGreen = 64;
					horizonBlue = 0;
					dustColor = 16744448;
					break;
				case 1:
					loadTileSheet(13, "landscape2_tile.png");
					skyRed = 0;
					skyGreen = 0;
					skyBlue = 0;
					horizonRed = 0;
					horizonGreen = 32;
					horizonBlue = 168;
					dustColor = 8421504;
					break;
				case 2:
					loadTileSheet(13, "landscape3_tile.png");
					skyRed = 240;
					skyGreen = 128;
					skyBlue = 32;
					horizonRed = 32;
					horizonGreen = 16;
					horizonBlue = 0;
					dustColor = 11567136;
					break;
				case 3:
					loadTileSheet(13, "landscape4_tile.png");
					skyRed = 0;
					skyGreen = 128;
					skyBlue = 240;
					horizonRed = 64;
					horizonGreen = 64;
					horizonBlue = 128;
					dustColor = 14737663;
					break;
				case 4:
					loadTileSheet(13, "landscape5_tile.png");
					skyRed = 0;
					skyGreen = 0;
					skyBlue = 168;
					horizonRed = 192;
					horizonGreen = 192;
					horizonBlue = 0;
					dustColor = 11567136;
					break;
				default:
					break;
				}
				// Every layer-1 cell becomes sheet 13 in state 2 (512 is 0x200), with frames
				// repeating a 4 by 4 block: cell (5, 6) gets frame 1 + (2 << 2) = 9.
				for (fillY = 0; fillY < 8; fillY++) {
					for (fillX = 0; fillX < 16; fillX++) {
						tab[1][fillX][fillY] = (fillX & 3) + ((fillY & 3) << 2) + (tileSetIndex << 4) + 512;
					}
				}
				break;
			// Step 3 has no case and only advances the counter, as do steps 17 and 18. Step 4
			// visits each of the 128 cells once, px running 0, 32 up to 480 and py 0 to 224, sets
			// all 32 mask rows to -1 (all open) and marks the cell mixed; the island steps then
			// add ground to this empty sky.
			case 4:
				try {
					for (workX = 0; workX < 511; workX += 128) {
						for (workY = 0; workY < 128; workY += 32) {
							workLimit = 255L;
							for (workRow = 0; workRow < workLimit; workRow += 32) {
								int px = workX + workY;
								int py = workRow;
								if (py <= 255 && py >= 0 && px >= 0 && px <= 511) {
									try {
										if (tab[1][px >> 5][py >> 5] >> 8 != 0) {
											for (maskRowIndex = 0; maskRowIndex < 32; maskRowIndex++) {
												pixelMask[px >> 5][py >> 5][maskRowIndex] = -1;
											}
											tab[1][px >> 5][py >> 5] = tab[1][px >> 5][py >> 5] & 0xff | 0x100;
										}
									} catch (Exception ex) {}
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 5:
				try {
					// Steps 5 and 6 each place part of the islands for mapLayout; addIsland halves
					// coordinates, so x up to about 1000 and y up to about 500 fall in the 512 by
					// 256 world.
					switch (mapLayout) {
					case 0:
						addIsland(400, 500, 128, 2);
						addIsland(256, 300, 128, 2);
						break;
					case 1:
						addIsland(100, 300, 50, 2);
						addIsland(300, 300, 50, 2);
						addIsland(500, 200, 50, 2);
						addIsland(700, 300, 50, 2);
						addIsland(900, 300, 50, 2);
						break;
					case 2:
						addIsland(300, 350, 128, 2);
						addIsland(800, 250, 128, 2);
						break;
					case 3:
						addIsland(300, 300, 128, 4);
						addIsland(600, 500, 128, 2);
						break;
					case 4:
						addIsland(100, 300, 30, 2);
						addIsland(300, 300, 30, 2);
						addIsland(500, 200, 30, 2);
						addIsland(700, 300, 30, 2);
						addIsland(900, 300, 30, 2);
						break;
					case 5:
						addIsland(220, 350, 50, 2);
						addIsland(300, 300, 50, 2);
						addIsland(500, 200, 50, 2);
						addIsland(700, 300, 50, 2);
						addIsland(830, 350, 50, 2);
						break;
					case 6:
						addIsland(200, 300, 100, 2);
						addIsland(700, 300, 25, 2);
						addIsland(500, 450, 50, 2);
						break;
					case 7:
						addIsland(100, 300, 25, 2);
						addIsland(300, 350, 25, 2);
						addIsland(500, 200, 25, 2);
						addIsland(700, 300, 25, 2);
						addIsland(900, 300, 25, 2);
						break;
					default:
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					Thread.sleep(250L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 6:
				try {
					switch (mapLayout) {
					case 0:
						addIsland(600, 500, 128, 2);
						addIsland(768, 300, 128, 2);
						break;
					case 1:
						addIsland(200, 400, 100, 2);
						addIsland(400, 250, 50, 2);
						addIsland(600, 250, 50, 2);
						addIsland(800, 400, 100, 2);
						break;
					case 2:
						addIsland(700, 350, 128, 2);
						break;
					case 3:
						addIsland(300, 500, 128, 2);
						addIsland(750, 300, 128, 4);
						break;
					case 4:
						addIsland(200, 450, 50, 2);
						addIsland(400, 250, 30, 2);
						addIsland(600, 250, 30, 2);
						addIsland(800, 450, 50, 2);
						addIsland(500, 450, 50, 2);
						break;
					case 5:
						addIsland(200, 450, 50, 2);
						addIsland(400, 250, 50, 2);
						addIsland(600, 250, 50, 2);
						addIsland(800, 450, 50, 2);
						addIsland(500, 450, 50, 2);
						break;
					case 6:
						addIsland(600, 250, 25, 2);
						addIsland(800, 200, 100, 2);
						break;
					case 7:
						addIsland(200, 300, 25, 2);
						addIsland(400, 150, 25, 2);
						addIsland(600, 250, 25, 2);
						addIsland(800, 100, 25, 2);
						addIsland(500, 450, 50, 2);
						break;
					default:
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					Thread.sleep(250L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 7:
				try {
					resetTileCache();
				} catch (Exception ex) {}
				break;
			case 8:
				if (!quickLoad) {
					// Steps 8 to 11 run the four builder passes unless quickLoad is set; step 11
					// then pauses 250 ms.
					Game.builder.build(0);
				}
				break;
			case 9:
				if (!quickLoad) {
					Game.builder.build(1);
				}
				break;
			case 10:
				if (!quickLoad) {
					Game.builder.build(2);
				}
				break;
			case 11:
				if (!quickLoad) {
					Game.builder.build(3);
					try {
						Thread.sleep(250L);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			case 12:
				if (!quickLoad) {
					// Steps 12 and 13 remove one-pixel specks and gaps along rows: where the left
					// and right neighbours agree and the centre differs, the centre takes their
					// value. The pass runs in place, so a changed pixel is what the next column
					// sees as its left neighbour. Step 12 covers columns 1-255 and step 13 columns
					// 255-510, rows 1-254.
					for (workX = 1; workX < 256; workX++) {
						for (workY = 1; workY < 255; workY++) {
							leftPixel = pixelAt(workX - 1, workY);
							rightPixel = pixelAt(workX + 1, workY);
							centerPixel = pixelAt(workX, workY);
							if (leftPixel == rightPixel && centerPixel != leftPixel) {
								if (leftPixel == 0) {
									solidifyPixel(workX, workY);
								} else {
									carvePixel(workX, workY);
								}
							}
						}
					}
					try {
						Thread.sleep(250L);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			case 13:
				if (!quickLoad) {
					for (workX = 255; workX < 511; workX++) {
						for (workY = 1; workY < 255; workY++) {
							leftPixel = pixelAt(workX - 1, workY);
							rightPixel = pixelAt(workX + 1, workY);
							centerPixel = pixelAt(workX, workY);
							if (leftPixel == rightPixel && centerPixel != leftPixel) {
								if (leftPixel == 0) {
									solidifyPixel(workX, workY);
								} else {
									carvePixel(workX, workY);
								}
							}
						}
					}
					try {
						Thread.sleep(250L);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;
			case 14:
				try {
					// Step 14 scans each column down from row 1 and stores the first row where the
					// pixel turns from open to ground; a column that never does keeps the 0 from
					// step 0.
					for (scanColumn = 0; scanColumn < 512; scanColumn++) {
						previousPixel = pixelAt(scanColumn, 0);
						for (scanRow = 1; scanRow < 256; scanRow++) {
							if ((centerPixel = pixelAt(scanColumn, scanRow)) != previousPixel && centerPixel == 0) {
								heightMap[scanColumn] = scanRow;
								break;
							}
							previousPixel = centerPixel;
						}
					}
					previousPixel = heightMap[0];
					for (scanColumn = 1; scanColumn < 511; scanColumn++) {
						centerPixel = heightMap[scanColumn];
						heightMap[scanColumn] = centerPixel;
						previousPixel = centerPixel;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 15:
				try {
					resetTileCache();
				} catch (Exception ex) {}
				break;
			case 16:
				try {
					Thread.sleep(250L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 19:
				// Step 19 turns cells that ended wholly open into state 0 and wholly solid into
				// state 2, so drawTerrain skips or blits them instead of building cache images.
				refreshTileStates(0, 0, 16, 8);
				try {
					Thread.sleep(250L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			default:
				break;
			}
		} catch (Exception ex) {}
		loadStep++;
		// Steps run for loadStep 0 to 19, and the call that finishes step 19 returns true. An
		// exception in a step is swallowed and the counter still advances.
		if (loadStep == 20) {
			return true;
		}
		return false;
	}

	/**
	 * Marks all 32 cache slots free in cacheOwners and creates any missing 32 by 32 image.
	 */
	private void resetTileCache() {
		for (slotIndex = 0; slotIndex < 32; slotIndex++) {
			cacheOwners[slotIndex][0] = -1;
			cacheOwners[slotIndex][1] = 0;
			cacheOwners[slotIndex][2] = 0;
			for (index = 0; index < 32; index++) {
				if (cacheImages[index] == null) {
					cacheImages[index] = Image.createImage(32, 32);
				}
			}
		}
	}

	// Marks cells that are all air as state 0 and cells that are all ground as state 2.
	private static void refreshTileStates(int left, int top, int columns, int rows) {
		// The four arguments are not read; every layer-1 cell is scanned. Words with nothing above
		// bit 7 are skipped, and a scanned cell keeps its state unless all 32 rows are -1 or all
		// are 0.
		for (cellY = 0; cellY < 8; cellY++) {
			for (cellX = 0; cellX < 16; cellX++) {
				try {
					if (tab[1][cellX][cellY] >> 8 != 0) {
						hasZeroBit = false;
						hasSetBit = false;
						for (maskRow = 0; maskRow < 32; maskRow++) {
							if (pixelMask[cellX][cellY][maskRow] != -1) {
								hasZeroBit = true;
							}
							if (pixelMask[cellX][cellY][maskRow] != 0) {
								hasSetBit = true;
							}
						}
						if (!hasZeroBit) {
							// & 0xff also clears the cache slot; in state 0 pixelAt answers open
							// without reading the mask.
							tab[1][cellX][cellY] = tab[1][cellX][cellY] & 0xff;
						} else if (!hasSetBit) {
							// In state 2 pixelAt answers ground and drawTerrain blits the tile
							// frame without a cache image.
							tab[1][cellX][cellY] = tab[1][cellX][cellY] & 0xff | 0x200;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens one pixel by setting its mask bit and marks the cell mixed, which also clears bits 16
	 * and up, so drawTerrain rebuilds the cell's image. Points outside 0..511 by 0..255 are
	 * ignored, as are cells whose word has nothing above bit 7. E.g. (70, 40) sets bit 6 of
	 * pixelMask[2][1][8].
	 */
	public static void carvePixel(int x, int y) {
		if (y > 255) {
			return;
		}
		if (y < 0) {
			return;
		}
		if (x < 0) {
			return;
		}
		if (x > 511) {
			return;
		}
		try {
			if (tab[1][x >> 5][y >> 5] >> 8 == 0) {
				return;
			}
			pixelMask[x >> 5][y >> 5][y & 0x1f] = pixelMask[x >> 5][y >> 5][y & 0x1f] | 1 << (x & 0x1f);
			tab[1][x >> 5][y >> 5] = tab[1][x >> 5][y >> 5] & 0xff | 0x100;
		} catch (Exception ex) {}
	}

	/**
	 * Returns 1 for an open pixel and 0 for ground; points outside the world and failed lookups
	 * return 0. States 0 and 2 answer without reading the mask; any other state reads bit (x & 31)
	 * of the row.
	 */
	public static int pixelAt(int x, int y) {
		if (y > 255) {
			return 0;
		}
		if (y < 0) {
			return 0;
		}
		if (x < 0) {
			return 0;
		}
		if (x > 511) {
			return 0;
		}
		try {
			if ((cellState = tab[1][x >> 5][y >> 5] >> 8 & 0xf) == 0) {
				return 1;
			}
			if (cellState == 2) {
				return 0;
			}
			return pixelMask[x >> 5][y >> 5][y & 0x1f] >> (x & 0x1f) & 1;
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Turns one pixel to ground by clearing its bit: -1 - (1 << n) is all ones except bit n.
	 * Unlike carvePixel it also acts on cells in state 0. The cell becomes mixed and loses its
	 * cached image.
	 */
	private static void solidifyPixel(int x, int y) {
		if (y > 255) {
			return;
		}
		if (y < 0) {
			return;
		}
		if (x < 0) {
			return;
		}
		if (x > 511) {
			return;
		}
		try {
			pixelMask[x >> 5][y >> 5][y & 0x1f] = pixelMask[x >> 5][y >> 5][y & 0x1f] & -1 - (1 << (x & 0x1f));
			tab[1][x >> 5][y >> 5] = tab[1][x >> 5][y >> 5] & 0xff | 0x100;
		} catch (Exception ex) {}
	}

	/**
	 * Opens row y from the smaller x up to, but not including, the larger, after clamping both to
	 * 0..512; rows outside 0..256 and empty spans are skipped. A column whose stored surface row
	 * lies 0 to 19 rows above y gets its height map entry reset to 0.
	 */
	private static void carveSpan(int fromX, int toX, int y) {
		if (fromX == toX) {
			return;
		}
		if (y < 0) {
			return;
		}
		if (y > 256) {
			return;
		}
		try {
			if (fromX < 0) {
				fromX = 0;
			}
			if (toX < 0) {
				toX = 0;
			}
			if (fromX > 512) {
				fromX = 512;
			}
			if (toX > 512) {
				toX = 512;
			}
			if (fromX > toX) {
				spanStart = toX;
				spanEnd = fromX;
			} else {
				spanStart = fromX;
				spanEnd = toX;
			}
			for (spanX = spanStart; spanX < spanEnd; spanX++) {
				carvePixel(spanX, y);
				try {
					heightLow = heightMap[spanX] & 0xff;
					if (y - heightLow >= 0 && y - heightLow <= 19) {
						try {
							heightMap[spanX] = 0;
						} catch (Exception ex) {}
					}
				} catch (Exception ex) {}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns row y into ground from the smaller x to the larger, end excluded, after clamping x to
	 * 0..512. Spans under 32 pixels go pixel by pixel; longer ones write whole mask rows in the
	 * middle.
	 */
	public static void fillSpan(int fromX, int toX, int y) {
		if (fromX == toX) {
			return;
		}
		if (y < 0) {
			return;
		}
		if (y >= 256) {
			return;
		}
		if (fromX < 0) {
			fromX = 0;
		}
		if (toX < 0) {
			toX = 0;
		}
		if (fromX > 512) {
			fromX = 512;
		}
		if (toX > 512) {
			toX = 512;
		}
		if (fromX > toX) {
			spanStart = toX;
			spanEnd = fromX;
		} else {
			spanStart = fromX;
			spanEnd = toX;
		}
		if (spanEnd - spanStart < 32) {
			for (spanX = spanStart; spanX < spanEnd; spanX++) {
				solidifyPixel(spanX, y);
			}
		} else {
			// pixel by pixel up to the first cell edge, whole cell rows in between, pixel by pixel at the end
			headLength = 31 - (spanStart & 0x1f);
			// E.g. 40 to 200: head 23 covers 40..63, tail 8 covers 192..199, and middleLength (192
			// - 63) & 0xffffe1 = 129, so the middle loop zeroes the rows of the cells starting at
			// 64, 96, 128 and 160.
			tailLength = spanEnd & 0x1f;
			middleLength = spanEnd - tailLength - (spanStart + headLength) & 0xffffe1;
			for (spanX = spanStart; spanX <= spanStart + headLength; spanX++) {
				solidifyPixel(spanX, y);
			}
			for (spanX = spanStart + headLength + 1; spanX < spanStart + headLength + middleLength; spanX += 32) {
				int px = spanX;
				if (y <= 255 && y >= 0 && px >= 0 && px <= 511) {
					try {
						// A row of 0 makes 32 pixels ground at once; the state and cache bits are
						// then reset as solidifyPixel does.
						pixelMask[px >> 5][y >> 5][y & 0x1f] = 0;
						tab[1][px >> 5][y >> 5] = tab[1][px >> 5][y >> 5] & 0xff | 0x100;
					} catch (Exception ex) {}
				}
			}
			for (spanX = spanEnd - tailLength; spanX < spanEnd; spanX++) {
				solidifyPixel(spanX, y);
			}
		}
	}

	public final void clearExplosions() {
		for (explosionIndex = 0; explosionIndex < explosionTimers.length; explosionIndex++) {
			explosionTimers[explosionIndex] = 0;
			explosionX[explosionIndex] = 0;
			explosionY[explosionIndex] = 0;
			explosionRadius[explosionIndex] = 0;
		}
	}

	/**
	 * Takes the first free slot with a 6-frame timer; when all ten slots are busy the explosion is
	 * dropped, and no hole is carved for it.
	 */
	public final void addExplosion(int x, int y, int radius) {
		for (explosionIndex = 0; explosionIndex < explosionTimers.length; explosionIndex++) {
			if (explosionTimers[explosionIndex] < 1) {
				explosionTimers[explosionIndex] = 6;
				explosionX[explosionIndex] = x;
				explosionY[explosionIndex] = y;
				explosionRadius[explosionIndex] = radius;
				return;
			}
		}
	}

	/**
	 * The frame rises then falls: timers 5, 4, 3 show frames 0, 1, 2 and timers 2, 1 show frames
	 * 2, 1. The sprite is drawn radius pixels below the centre.
	 */
	public final void drawExplosions() {
		for (explosionIndex = 0; explosionIndex < explosionTimers.length; explosionIndex++) {
			if (explosionTimers[explosionIndex] > 0) {
				if (explosionTimers[explosionIndex] > 2) {
					Game.camera.drawSprite(Game.explosionSprite, explosionX[explosionIndex], explosionY[explosionIndex] + explosionRadius[explosionIndex], 5 - explosionTimers[explosionIndex], 0);
				} else {
					Game.camera.drawSprite(Game.explosionSprite, explosionX[explosionIndex], explosionY[explosionIndex] + explosionRadius[explosionIndex], explosionTimers[explosionIndex], 0);
				}
			}
		}
	}

	/**
	 * Counts each busy slot down once per frame; the hole is carved when the timer reaches 3, on
	 * the third update after addExplosion, part way through the animation.
	 */
	public final void updateExplosions() {
		for (explosionIndex = 0; explosionIndex < explosionTimers.length; explosionIndex++) {
			if (explosionTimers[explosionIndex] > 0) {
				explosionTimers[explosionIndex]--;
				if (explosionTimers[explosionIndex] == 3) {
					explode(explosionX[explosionIndex], explosionY[explosionIndex], explosionRadius[explosionIndex]);
				}
			}
		}
	}

	/**
	 * Emits eight coloured particles with x velocity Game.random(8) - 4 and an upward y velocity,
	 * both in 16.16, then eight smoke clusters scattered within spread pixels of (x, y), 32 smoke
	 * particles in all.
	 */
	public static void spawnDebris(int x, int y, int spread) {
		Game.particles.spawn(redParticle, x, y, Game.random(8) - 4 << 16, -(2 + Game.random(6)) << 16, 20, 0);
		Game.particles.spawn(yellowParticle, x, y, Game.random(8) - 4 << 16, -Game.random(6) << 16, 20, 0);
		Game.particles.spawn(blueParticle, x, y, Game.random(8) - 4 << 16, -(2 + Game.random(6)) << 16, 20, 0);
		Game.particles.spawn(redParticle, x, y, Game.random(8) - 4 << 16, -(2 + Game.random(6)) << 16, 20, 0);
		Game.particles.spawn(yellowParticle, x, y, Game.random(8) - 4 << 16, -(2 + Game.random(6)) << 16, 20, 0);
		Game.particles.spawn(blueParticle, x, y, Game.random(8) - 4 << 16, -(2 + Game.random(6)) << 16, 20, 0);
		Game.particles.spawn(redParticle, x, y, Game.random(8) - 4 << 16, -(2 + Game.random(6)) << 16, 20, 0);
		Game.particles.spawn(redParticle, x, y, Game.random(8) - 4 << 16, -(2 + Game.random(6)) << 16, 20, 0);
		spawnSmoke(x + (Game.random(spread << 1) - spread), y + (Game.random(spread << 1) - spread));
		spawnSmoke(x + (Game.random(spread << 1) - spread), y + (Game.random(spread << 1) - spread));
		spawnSmoke(x + (Game.random(spread << 1) - spread), y + (Game.random(spread << 1) - spread));
		spawnSmoke(x + (Game.random(spread << 1) - spread), y + (Game.random(spread << 1) - spread));
		spawnSmoke(x + (Game.random(spread << 1) - spread), y + (Game.random(spread << 1) - spread));
		spawnSmoke(x + (Game.random(spread << 1) - spread), y + (Game.random(spread << 1) - spread));
		spawnSmoke(x + (Game.random(spread << 1) - spread), y + (Game.random(spread << 1) - spread));
		spawnSmoke(x + (Game.random(spread << 1) - spread), y + (Game.random(spread << 1) - spread));
	}

	/**
	 * Four smoke particles jittered by a few pixels that rise at 2 pixels per frame (-131072 in
	 * 16.16).
	 */
	public static void spawnSmoke(int x, int y) {
		Game.particles.spawn(smokeEffect, x + (Game.random(8) - 4), y + (Game.random(8) - 4), 0, -131072, 20, 0);
		Game.particles.spawn(smokeEffect, x + (Game.random(8) - 4), y + (Game.random(8) - 4), 0, -131072, 20, 0);
		Game.particles.spawn(smokeEffect, x + (Game.random(8) - 4), y + (Game.random(8) - 4), 0, -131072, 20, 0);
		Game.particles.spawn(smokeEffect, x + (Game.random(8) - 4), y + (Game.random(8) - 4), 0, -131072, 20, 0);
	}

	public static void spawnPuff(int x, int y) {
		Game.particles.spawn(dustParticle, x + (Game.random(8) - 4), y + (Game.random(8) - 4), 0, 0, 80, 0);
	}

	// Carves a circular hole into the terrain.
	public static void explode(int x, int y, int radius) {
		// Same bounds test and midpoint circle as fillCircle, but with carveSpan. Debris spawns
		// only when some of the circle reaches the world. Afterwards every cell's state is
		// refreshed, so a cell the blast empties drops back to state 0.
		if (y < -radius) {
			return;
		}
		if (x < -radius) {
			return;
		}
		if (x > 511 + radius) {
			return;
		}
		if (y > 255 + radius) {
			return;
		}
		spawnDebris(x, y, radius);
		circleError = 1 - radius;
		circleDeltaX = 0;
		circleDeltaY = -2 * radius;
		circleX = 0;
		circleY = radius;
		carveSpan(x - radius, x + radius, y);
		while (circleX < circleY) {
			if (circleError >= 0) {
				circleY--;
				circleDeltaY += 2;
				circleError += circleDeltaY;
			}
			circleX++;
			circleDeltaX += 2;
			circleError += circleDeltaX + 1;
			carveSpan(x - circleX, x + circleX, y + circleY);
			carveSpan(x - circleX, x + circleX, y - circleY);
			carveSpan(x - circleY, x + circleY, y + circleX);
			carveSpan(x - circleY, x + circleY, y - circleX);
		}
		refreshTileStates(0, 0, 16, 8);
	}

	/**
	 * Draws the visible part of layer 1 one cell at a time, starting at the cell under the
	 * camera's top left, shifted by the camera's offset within that cell. Mixed cells use a cached
	 * image built on first need, solid cells paint the tile frame directly, and open cells draw
	 * nothing, leaving drawSky's gradient. Only viewMode 0 draws anything.
	 */
	public final void drawTerrain(Graphics graphics) {
		viewLeft = Game.camera.left;
		viewTop = Game.camera.top;
		tileWidth = tileSize;
		tileHeight = tileSize;
		// Two extra rows and columns cover partial cells at both edges; width 240 gives 240 / 32 +
		// 2 = 9 columns.
		tileRowRange = screenHeight / tileHeight + 2;
		tileColRange = screenWidth / tileWidth + 2;
		firstColumn = viewLeft / tileWidth;
		firstRow = viewTop / tileHeight;
		offsetInTileX = viewLeft - viewLeft / tileWidth * tileWidth;
		offsetInTileY = viewTop - viewTop / tileHeight * tileHeight;
		graphics.setClip(0, 0, Game.width, Game.height);
		for (layer = 1; layer < 2; layer++) {
			drawY = -offsetInTileY;
			for (row = 0; row < tileRowRange; row++) {
				drawX = -offsetInTileX;
				for (column = 0; column < tileColRange; column++) {
					try {
						// A read past the 16 by 8 grid throws and leaves tileValue 0, which draws
						// nothing.
						tileValue = tab[layer][column + firstColumn][row + firstRow];
						upperTileValue = tab[layer + 1][column + firstColumn][row + firstRow];
					} catch (Exception ex) {
						tileValue = 0;
					}
					// Unpacks the cell word: sheet from bits 4-7, state from 8-11, cache slot from
					// 16-23, frame from 0-3.
					tileSheet = tileValue >> 4 & 0xf;
					drawState = tileValue >> 8 & 0xf;
					cacheIndex = tileValue >> 16 & 0xff;
					tileValue &= 0xf;
					upperTileValue &= 0xf;
					upperState = upperTileValue >> 8 & 0xf;
					if (drawState == 0) {
						drawState = upperState;
					}
					// Cells on sheet 15 are never drawn.
					if (tileSheet != 15) {
						try {
							switch (drawState) {
							case 1:
								// A slot above 0 means the image is already built; carvePixel,
								// solidifyPixel and fillSpan clear it whenever the cell changes.
								if (cacheIndex > 0) {
									switch (viewMode) {
									case 0:
										graphics.drawImage(cacheImages[cacheIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
										break;
									default:
										break;
									}
									break;
								}
								// take a cache slot, freeing the cell that used it before
								cacheSlot = Game.random(30) + 1;
								cacheIndex = cacheSlot;
								if (cacheOwners[cacheSlot][0] >= 0) {
									tab[cacheOwners[cacheSlot][0]][cacheOwners[cacheSlot][1]][cacheOwners[cacheSlot][2]] = tab[cacheOwners[cacheSlot][0]][cacheOwners[cacheSlot][1]][cacheOwners[cacheSlot][2]] & 0xffff;
									cacheOwners[cacheSlot][0] = -1;
								}
								tab[layer][column + firstColumn][row + firstRow] = tab[layer][column + firstColumn][row + firstRow] & 0xffff | cacheIndex << 16;
								cacheOwners[cacheSlot][0] = layer;
								cacheOwners[cacheSlot][1] = column + firstColumn;
								cacheOwners[cacheSlot][2] = row + firstRow;
								cacheColumn = column + firstColumn;
								cacheRow = row + firstRow;
								switch (viewMode) {
								case 0:
									try {
										// Copies the cell's frame from the sheet at column
										// tileValue & 3 and row tileValue >> 2, 32 pixels each, so
										// frame 9 starts at (32, 64). A failure ends the whole
										// terrain pass.
										tileImages[tileSheet].getRGB(pixelBuffer, 0, 32, (tileValue & 3) << 5, tileValue >> 2 << 5, 32, 32);
									} catch (Exception ex) {
										return;
									}
									for (pixelRow = 0; pixelRow < 32; pixelRow++) {
										// Pixel rows inside the world take the sky colour of their
										// 16-pixel band, as drawSky paints it: world y 100 is band
										// 6, red skyRed + (deltaSkyRed * 6 >> 4). Rows outside
										// take the top sky colour.
										if ((row + firstRow << 5) + pixelRow >= 0 && (row + firstRow << 5) + pixelRow <= 255) {
											rowColor = (skyRed + (deltaSkyRed * ((row + firstRow << 5) + pixelRow >> 4) >> 4) << 16)
													+ (skyGreen + (deltaSkyGreen * ((row + firstRow << 5) + pixelRow >> 4) >> 4) << 8)
													+ (skyBlue + (deltaSkyBlue * ((row + firstRow << 5) + pixelRow >> 4) >> 4));
										} else {
											rowColor = (skyRed << 16) + (skyGreen << 8) + skyBlue;
										}
										rowMask = pixelMask[cacheColumn][cacheRow][pixelRow];
										for (pixelColumn = 0; pixelColumn < 32; pixelColumn++) {
											// Open pixels, whose bit is set, are overwritten with
											// the sky colour; bit 0 is pixel column 0. Ground
											// pixels keep the tile's colour.
											if ((rowMask & 1) != 0) {
												pixelBuffer[(pixelRow << 5) + pixelColumn] = rowColor;
											}
											rowMask >>= 1;
										}
									}
									cacheGraphics = cacheImages[cacheIndex].getGraphics();
									// The built image stays in the slot until the cell changes or
									// another cell takes the slot.
									cacheGraphics.drawRGB(pixelBuffer, 0, 32, 0, 0, 32, 32, false);
									graphics.drawImage(cacheImages[cacheIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
									break;
								default:
									break;
								}
								break;
							case 2:
								switch (viewMode) {
								case 0:
									// Solid cells paint the sheet frame straight from the sprite,
									// without a cache image.
									tileSprites[tileSheet].setFrame(tileValue);
									tileSprites[tileSheet].setTransform(Sprite.TRANS_NONE);
									tileSprites[tileSheet].setPosition(drawX, drawY);
									tileSprites[tileSheet].paint(graphics);
									break;
								default:
									break;
								}
								break;
							default:
								break;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					drawX += tileWidth;
				}
				drawY += tileHeight;
			}
			graphics.setClip(0, 0, Game.width, Game.height);
		}
	}

	/**
	 * Enters the result camera; with resultLocked set, update forces mode 4 each frame and the
	 * flight methods refuse to start.
	 */
	public final void showResult(boolean pending, int team, int unit) {
		this.resultPending = pending;
		this.focusTeam = team;
		this.focusUnit = unit;
		cameraMode = 4;
		resultLocked = true;
	}

	/**
	 * Registers the six particle types only on the first call, keeping the ids the spawn helpers
	 * use (the first type's id is not kept), then resets sides 0 to 3.
	 */
	public final void prepareRound() {
		if (!particlesCreated) {
			Game.particles.addType(7, 0, 8, 3, 142, 115, 93, 106, 87, 70, 20);
			blueParticle = Game.particles.addType(7, 0, 8, 3, 100, 100, 255, 50, 50, 175, 20);
			yellowParticle = Game.particles.addType(7, 0, 8, 3, 255, 255, 0, 150, 150, 0, 20);
			redParticle = Game.particles.addType(7, 0, 8, 3, 255, 60, 60, 100, 30, 30, 20);
			smokeEffect = Game.particles.addType(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 20);
			dustParticle = Game.particles.addType(3, 0, 8, 3, 192, 192, 192, 64, 64, 64, 80);
			particlesCreated = true;
		}
		Game.battle.resetSide(0);
		Game.battle.resetSide(1);
		Game.battle.resetSide(2);
		Game.battle.resetSide(3);
	}

	/**
	 * Starts a flight that moves at once to centre (x, y) and holds there delay frames before
	 * handing over. A target of (0, 0) is ignored, as is any call during the result screen.
	 */
	public final void jumpCameraTo(int x, int y, int delay) {
		if (cameraMode == 4) {
			return;
		}
		if (x == 0 && y == 0) {
			return;
		}
		flying = true;
		cameraMode = 3;
		this.flyDelay = delay;
		startFlight(x, y);
	}

	/**
	 * Starts a flight that waits delay frames before moving and hands over as soon as it arrives;
	 * refused during the result screen or while an object is tracked.
	 */
	public final void moveCameraTo(int x, int y, int delay) {
		if (cameraMode == 4) {
			return;
		}
		if (trackingObject) {
			return;
		}
		flyingDelayed = true;
		cameraMode = 3;
		this.flyDelay = delay;
		startFlight(x, y);
	}

	/**
	 * Sets up mode 3 with the top left that centres (x, y). Top speed per axis is distance << 11
	 * in 16.16, distance / 32 pixels per frame. E.g. 320 pixels away: 655360, ten pixels per
	 * frame, and arriveDistance 10 * 655360 >> 14 = 400, so the fixed-step approach starts within
	 * 20 pixels.
	 */
	private void startFlight(int x, int y) {
		if (cameraMode == 4) {
			return;
		}
		cameraMode = 3;
		targetX = x - (screenWidth >> 1);
		targetY = y - (screenHeight >> 1);
		currentX = cameraX;
		currentY = cameraY;
		fixedX = currentX << 16;
		fixedY = currentY << 16;
		approaching = false;
		maxSpeedX = Math.abs(currentX - targetX) << 11;
		maxSpeedY = Math.abs(currentY - targetY) << 11;
		if (maxSpeedX > maxSpeedY) {
			arriveDistance = (maxSpeedX >> 16) * maxSpeedX;
		} else {
			arriveDistance = (maxSpeedY >> 16) * maxSpeedY;
		}
		arriveDistance >>= 14;
		// Never below 64, eight pixels, so short flights still get a fixed-step approach.
		if (arriveDistance < 64) {
			arriveDistance = 64;
		}
		velocityX = 0;
		velocityY = 0;
	}

	/**
	 * One logic frame: remaps keys, runs the camera mode, steps particles, objects, explosions,
	 * the weapon menu and dust, then checks the mission's end rules, returning early once the
	 * mission is finished.
	 */
	public final void update() {
		switch (viewMode) {
		case 0:
			keyUp = Game.upKey;
			keyDown = Game.downKey;
			keyLeft = Game.leftKey;
			keyRight = Game.rightKey;
			keyFire = Game.fireKey;
			keyJump = Game.jumpKey;
			keyBackJump = Game.backJumpKey;
			break;
		case 1:
			// Rotated views remap the four direction keys; fire and jump keys stay as they are.
			keyUp = Game.leftKey;
			keyDown = Game.rightKey;
			keyLeft = Game.downKey;
			keyRight = Game.upKey;
			keyFire = Game.fireKey;
			keyJump = Game.jumpKey;
			keyBackJump = Game.backJumpKey;
			break;
		case 2:
			keyDown = Game.leftKey;
			keyUp = Game.rightKey;
			keyLeft = Game.upKey;
			keyRight = Game.downKey;
			keyFire = Game.fireKey;
			keyJump = Game.jumpKey;
			keyBackJump = Game.backJumpKey;
			break;
		default:
			break;
		}
		// The in-game menu can be opened from any camera mode except the result screen.
		if (cameraMode != 4 && (Game.menuRequested() || Game.menuKey)) {
			Game.menu.open(victory);
		}
		if (resultLocked) {
			cameraMode = 4;
		}
		switch (cameraMode) {
		case 0:
			// In mode 0 the jump keys are consumed both in Game and locally.
			Game.jumpKey = false;
			Game.backJumpKey = false;
			keyJump = false;
			keyBackJump = false;
			// Holding switch and releasing it moves to mode 1 with weapon 2 selected.
			if (Game.switchKey) {
				switchHeld = true;
				Hero.selectedWeapon = 2;
			} else if (switchHeld) {
				cameraMode = 1;
				Hero.selectedWeapon = 2;
				switchHeld = false;
			}
			if (Hero.menuState == 0) {
				// Weapon 13 moves a whole 32-pixel cell per key press, with the camera snapped to
				// the cell grid plus 22 on x; other weapons move 8 pixels per frame while a key is
				// held.
				if (Hero.selectedWeapon == 13) {
					scrollStep = 16;
					cameraX = (cameraX & ~0x1f) + 22;
					cameraY &= ~0x1f;
					if (!keyLeft && !keyRight && !keyUp && !keyDown) {
						scrollReady = true;
					}
				} else {
					scrollStep = 4;
					scrollReady = true;
				}
				if (keyLeft && scrollReady) {
					scrollPhaseX += scrollStep;
					scrollPhaseX &= 0x7f;
					cameraX -= scrollStep << 1;
					// The camera may go 256 pixels past the world's left and top, and is held to
					// 1280 minus the screen width on the right and 768 minus the screen height at
					// the bottom.
					if (cameraX < -256) {
						cameraX = -256;
					}
					scrollReady = false;
				}
				if (keyRight && scrollReady) {
					scrollPhaseX -= scrollStep;
					scrollPhaseX &= 0x7f;
					cameraX += scrollStep << 1;
					if (cameraX > 1280 - screenWidth) {
						cameraX = 1280 - screenWidth;
					}
					scrollReady = false;
				}
				if (keyDown && scrollReady) {
					scrollPhaseY -= scrollStep;
					scrollPhaseX &= 0x7f;
					cameraY += scrollStep << 1;
					if (cameraY > 768 - screenHeight) {
						cameraY = 768 - screenHeight;
					}
					scrollReady = false;
				}
				if (keyUp && scrollReady) {
					scrollPhaseY += scrollStep;
					scrollPhaseX &= 0x7f;
					cameraY -= scrollStep << 1;
					if (cameraY < -256) {
						cameraY = -256;
					}
					scrollReady = false;
				}
				// Fire while aiming at a point where Battle.isValidTile is false commits the
				// target. Weapons 5 and 11 fire from y -200 and switch to following the shot;
				// weapon 13 does so only when isNearUnit passes with 9216, otherwise it returns to
				// mode 1; other weapons fire at the target directly.
				if (Hero.aiming && !Battle.isValidTile(Game.camera.centerX, Game.camera.centerY) && keyFire) {
					Hero.targetX = Game.camera.centerX;
					Hero.targetY = Game.camera.centerY;
					Hero.aiming = false;
					if (Hero.selectedWeapon != 5 && Hero.selectedWeapon != 11 && Hero.selectedWeapon != 13) {
						Game.weapons.fire(Hero.selectedWeapon, Hero.targetX, Hero.targetY, 0, 0);
					} else if (Hero.selectedWeapon == 13) {
						if (Game.battle.isNearUnit(Game.camera.centerX, Game.camera.centerY, 9216)) {
							cameraMode = 2;
							Game.weapons.fire(Hero.selectedWeapon, Hero.targetX, -200, 1024, 0);
						} else {
							cameraMode = 1;
						}
					} else {
						cameraMode = 2;
						Game.weapons.fire(Hero.selectedWeapon, Hero.targetX, -200, 1024, 0);
					}
				}
				keyUp = false;
				keyDown = false;
				keyLeft = false;
				keyRight = false;
				keyFire = false;
				Game.battle.updateUnits();
			}
			// The turn clock runs in this mode, and the turn ends once remainingSeconds drops
			// below 0.
			Game.battle.tickTimer();
			if (Game.battle.remainingSeconds() < 0) {
				Game.weapons.endTurn(0, 0);
			}
			break;
		case 1:
			// Mode 1 keeps weapon 2, centres on the battle cursor and re-arms the turn timer 5
			// seconds ahead every frame, so the timer counts from when this mode is left.
			Hero.selectedWeapon = 2;
			if (Game.switchKey) {
				if (Hero.menuState == 0) {
					switchHeld = true;
					Hero.selectedWeapon = 2;
				}
			} else if (switchHeld && Hero.menuState == 0) {
				cameraMode = 0;
				Hero.selectedWeapon = 2;
				switchHeld = false;
			}
			turnTimerActive = false;
			turnTimerEnd = System.currentTimeMillis() + 5000L;
			Battle.running = true;
			cameraX = Game.battle.getCursorX() - (screenWidth >> 1);
			cameraY = Game.battle.getCursorY() - (screenHeight >> 1);
			Game.battle.updateUnits();
			Game.battle.tickTimer();
			if (Game.battle.remainingSeconds() < 0) {
				Game.weapons.endTurn(0, 0);
			}
			break;
		case 2: {
			// Mode 2 follows the projectile. For projectile types 1, 6, 7, 8, 20, 21 and 22 the
			// first key press starts the turn timer; while it runs, keys are kept and
			// Battle.running stays true, otherwise keys are cleared and Battle.running is false.
			if ((keyLeft || keyRight || keyDown || keyUp || keyFire || keyJump || keyBackJump) && !turnTimerActive) {
				int startsTimer;
				switch (Game.weapons.projectileType) {
				case 1:
				case 6:
				case 7:
				case 8:
				case 20:
				case 21:
				case 22:
					startsTimer = 1;
					break;
				case 2:
				case 5:
				case 11:
				case 19:
					startsTimer = 0;
					break;
				default:
					startsTimer = 0;
					break;
				}
				if (startsTimer != 0) {
					turnTimerActive = true;
				}
			}
			boolean waiting = false;
			if (turnTimerActive) {
				Battle.running = true;
				if (turnTimerEnd >= System.currentTimeMillis()) {
					waiting = true;
				} else {
					// Expiry zeroes turnTimerEnd, so later frames stop waiting even though
					// turnTimerActive stays set.
					turnTimerEnd = 0L;
				}
			}
			if (!waiting) {
				keyLeft = false;
				keyRight = false;
				keyDown = false;
				keyUp = false;
				keyFire = false;
				Battle.running = false;
			}
			cameraX = Game.weapons.posX - (screenWidth >> 1);
			cameraY = Game.weapons.posY - (screenHeight >> 1);
			Game.weapons.update();
			Game.battle.updateUnits();
			break;
		}
		// Mode 3: before the switch distance each axis accelerates by an eighth of its top speed
		// per frame toward the target; after it, each axis moves 3 pixels per frame while both are
		// more than 8 pixels off, then 1 pixel, until exactly on target.
		case 3:
			Battle.running = false;
			if (flying) {
				if (!approaching) {
					if (currentX < targetX) {
						velocityX += maxSpeedX >> 3;
						if (velocityX > maxSpeedX) {
							velocityX = maxSpeedX;
						}
					}
					if (currentX > targetX) {
						velocityX -= maxSpeedX >> 3;
						if (velocityX < -maxSpeedX) {
							velocityX = -maxSpeedX;
						}
					}
					if (currentY < targetY) {
						velocityY += maxSpeedY >> 3;
						if (velocityY > maxSpeedY) {
							velocityY = maxSpeedY;
						}
					}
					if (currentY > targetY) {
						velocityY -= maxSpeedY >> 3;
						if (velocityY < -maxSpeedY) {
							velocityY = -maxSpeedY;
						}
					}
					fixedX += velocityX;
					fixedY += velocityY;
				} else if (Math.abs(currentX - targetX) > 8 && Math.abs(currentY - targetY) > 8) {
					if (currentX < targetX) {
						fixedX += 196608;
					}
					if (currentX > targetX) {
						fixedX -= 196608;
					}
					if (currentY < targetY) {
						fixedY += 196608;
					}
					if (currentY > targetY) {
						fixedY -= 196608;
					}
				} else {
					if (currentX < targetX) {
						fixedX += 65536;
					}
					if (currentX > targetX) {
						fixedX -= 65536;
					}
					if (currentY < targetY) {
						fixedY += 65536;
					}
					if (currentY > targetY) {
						fixedY -= 65536;
					}
				}
				currentX = fixedX >> 16;
				currentY = fixedY >> 16;
				cameraX = currentX;
				cameraY = currentY;
				distanceSquared = (currentX - targetX) * (currentX - targetX) + (currentY - targetY) * (currentY - targetY);
				// The first frame within arriveDistance only begins the fixed-step approach;
				// arrival needs an exact match. This flight then counts flyDelay down and hands
				// over to mode 5 when an object is tracked, else mode 1, with 64 HUD frames and
				// startTimer(60).
				if (distanceSquared <= arriveDistance) {
					if (!approaching) {
						approaching = true;
					} else if (targetX == currentX && targetY == currentY) {
						flyDelay--;
						cameraX = targetX;
						cameraY = targetY;
						if (flyDelay <= 0) {
							if (trackingObject) {
								cameraMode = 5;
							} else {
								cameraMode = 1;
							}
							Game.battle.hudFrames = 64;
							Game.battle.startTimer(60);
							flying = false;
						}
					}
				}
			} else if (flyingDelayed) {
				// The delayed flight counts flyDelay down before moving, then flies the same way
				// and hands over on the frame it arrives.
				if (flyDelay > 0) {
					flyDelay--;
				} else {
					if (!approaching) {
						if (currentX < targetX) {
							velocityX += maxSpeedX >> 3;
							if (velocityX > maxSpeedX) {
								velocityX = maxSpeedX;
							}
						}
						if (currentX > targetX) {
							velocityX -= maxSpeedX >> 3;
							if (velocityX < -maxSpeedX) {
								velocityX = -maxSpeedX;
							}
						}
						if (currentY < targetY) {
							velocityY += maxSpeedY >> 3;
							if (velocityY > maxSpeedY) {
								velocityY = maxSpeedY;
							}
						}
						if (currentY > targetY) {
							velocityY -= maxSpeedY >> 3;
							if (velocityY < -maxSpeedY) {
								velocityY = -maxSpeedY;
							}
						}
						fixedX += velocityX;
						fixedY += velocityY;
					} else if (Math.abs(currentX - targetX) > 8 && Math.abs(currentY - targetY) > 8) {
						if (currentX < targetX) {
							fixedX += 196608;
						}
						if (currentX > targetX) {
							fixedX -= 196608;
						}
						if (currentY < targetY) {
							fixedY += 196608;
						}
						if (currentY > targetY) {
							fixedY -= 196608;
						}
					} else {
						if (currentX < targetX) {
							fixedX += 65536;
						}
						if (currentX > targetX) {
							fixedX -= 65536;
						}
						if (currentY < targetY) {
							fixedY += 65536;
						}
						if (currentY > targetY) {
							fixedY -= 65536;
						}
					}
					currentX = fixedX >> 16;
					currentY = fixedY >> 16;
					cameraX = currentX;
					cameraY = currentY;
					distanceSquared = (currentX - targetX) * (currentX - targetX) + (currentY - targetY) * (currentY - targetY);
					if (distanceSquared <= arriveDistance) {
						if (!approaching) {
							approaching = true;
						} else if (targetX == currentX && targetY == currentY) {
							if (trackingObject) {
								cameraMode = 5;
							} else {
								cameraMode = 1;
							}
							flyingDelayed = false;
							Game.battle.hudFrames = 64;
							Game.battle.startTimer(60);
							flying = false;
							flyingDelayed = false;
						}
					}
				}
			}
			Game.battle.updateUnits();
			break;
		// Mode 4 centres on the focus unit unless a result is pending without victory; a failed
		// lookup leaves the camera where it is. Only this mode updates the in-game menu.
		case 4:
			Battle.running = false;
			if (!resultPending) {
				try {
					cameraX = Game.battle.getUnitX(focusTeam, focusUnit) - (screenWidth >> 1);
					cameraY = Game.battle.getUnitY(focusTeam, focusUnit) - (screenHeight >> 1);
				} catch (Exception ex) {}
			} else if (victory) {
				try {
					cameraX = Game.battle.getUnitX(focusTeam, focusUnit) - (screenWidth >> 1);
					cameraY = Game.battle.getUnitY(focusTeam, focusUnit) - (screenHeight >> 1);
				} catch (Exception ex) {}
			}
			Game.battle.updateUnits();
			if (Game.menuActive()) {
				Game.menu.update(victory);
			}
			break;
		// Mode 5 centres on the object Game.units tracks.
		case 5:
			Battle.running = false;
			cameraX = Game.units.trackedX() - (screenWidth >> 1);
			cameraY = Game.units.trackedY() - (screenHeight >> 1);
			Game.battle.updateUnits();
			break;
		default:
			break;
		}
		// Active objects keep x and y in 16.16 at [0] and [1], velocity at [4] and [5], state at
		// [2] (0 inactive) and kind at [7]. State 3 falls at a fixed 3 pixels per frame; other
		// states gain gravity. A colliding move stops at the hit point, and a state-3 object that
		// lands becomes state 1 and ends tracking.
		Game.particles.update(128);
		Units units = Game.units;
		for (units.index = 0; units.index < units.objects.length; units.index++) {
			if (units.objects[units.index][2] != 0) {
				units.oldX = units.objects[units.index][0];
				units.oldY = units.objects[units.index][1];
				if (units.objects[units.index][2] == 3) {
					units.objects[units.index][5] = 196608;
				} else {
					units.objects[units.index][5] += units.gravity;
				}
				units.newX = units.objects[units.index][0] + units.objects[units.index][4];
				units.newY = units.objects[units.index][1] + units.objects[units.index][5];
				if (Game.weapons.collides(units.oldX >> 16, units.oldY >> 16, units.newX >> 16, units.newY >> 16)) {
					units.objects[units.index][4] = 0;
					units.objects[units.index][5] = 0;
					if (units.objects[units.index][2] == 3) {
						Game.view.stopTracking();
						units.objects[units.index][2] = 1;
						units.objects[units.index][3] = 0;
					}
					units.objects[units.index][0] = Game.weapons.hitX << 16;
					units.objects[units.index][1] = Game.weapons.hitY << 16;
				} else {
					units.objects[units.index][0] = units.newX;
					units.objects[units.index][1] = units.newY;
				}
				// Passing below groundLine stops tracking and deactivates the object once,
				// counting it in stats[kind][1] and recomputing stats[kind][0].
				if (units.objects[units.index][1] >> 16 > groundLine) {
					Game.view.stopTracking();
					if (units.objects[units.index][2] != 0) {
						units.objects[units.index][2] = 0;
						units.objects[units.index][8] = 0;
						units.stats[units.objects[units.index][7]][1]++;
						units.stats[units.objects[units.index][7]][0] = units.computeStat(units.objects[units.index][7]);
					}
				}
				switch (units.objects[units.index][2]) {
				// State 1 swings [3] from 0 to 5 and back, with [6] as the direction; paint draws
				// frame [3] >> 1.
				case 1:
					if (units.objects[units.index][6] > 0) {
						units.objects[units.index][3]++;
						if (units.objects[units.index][3] > 5) {
							units.objects[units.index][3] = 5;
							units.objects[units.index][6] = -1;
						}
					} else {
						units.objects[units.index][3]--;
						if (units.objects[units.index][3] < 0) {
							units.objects[units.index][3] = 0;
							units.objects[units.index][6] = 1;
						}
					}
					switch (units.objects[units.index][7]) {
					// Kind 0 holds frame 0 and moves to state 2 once isUnitNear passes with 512.
					case 0:
						units.objects[units.index][3] = 0;
						if (units.isUnitNear(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 512)) {
							units.objects[units.index][2] = 2;
						}
						break;
					case 1:
						// Kind 1 on pickup: state 2 with [10] counting how far its icon rises,
						// [11] set to the owner (team in the high byte, unit in the low byte),
						// ammo for weapon [9] raised by one and entries 17, 2, 15 and 16 set to -1
						// for that team.
						if (units.isUnitNear(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 256)) {
							units.objects[units.index][3] = 0;
							units.objects[units.index][10] = 0;
							units.objects[units.index][2] = 2;
							units.objects[units.index][11] = units.owner;
							spawnDebris(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 16);
							int team = units.owner >> 8;
							int weapon = units.objects[units.index][9];
							Hero.ammo[team][weapon][0]++;
							Hero.ammo[team][17][0] = -1;
							Hero.ammo[team][2][0] = -1;
							Hero.ammo[team][15][0] = -1;
							Hero.ammo[team][16][0] = -1;
						}
						break;
					case 2:
						// Kind 2 on pickup is removed at once; 20 plus Game.random(30) is added to
						// the unit's [13] with [12] set to 16, but only if it would not take [4]
						// past 100.
						if (units.isUnitNear(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 256)) {
							units.objects[units.index][3] = 0;
							units.objects[units.index][10] = 0;
							units.objects[units.index][2] = 0;
							units.objects[units.index][11] = units.owner;
							spawnDebris(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 16);
							Battle battle = Game.battle;
							int team = units.owner >> 8;
							int unit = units.owner & 0xff;
							int amount = Game.random(30) + 20;
							if (amount + battle.units[team][unit][4] <= 100) {
								battle.units[team][unit][12] = 16;
								battle.units[team][unit][13] += amount;
							}
							units.stats[2][2]++;
							units.stats[2][0] = units.computeStat(2);
						}
						break;
					case 6:
						units.objects[units.index][3] = 0;
						// Kind 6 counts [12] down first; the proximity test arms it only once [12]
						// is negative.
						if (units.objects[units.index][12] < 0) {
							if (units.isUnitNear(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 512)) {
								units.objects[units.index][2] = 2;
							}
							break;
						}
						units.objects[units.index][12]--;
						break;
					case 7:
						// Kind 7 on pickup is counted in stats[7][2], shows that count while in
						// state 2, and sends the camera to mode 1 with a 16-frame wait.
						if (units.isTargetNear(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 256, 0)) {
							units.objects[units.index][3] = 0;
							units.objects[units.index][10] = 0;
							units.objects[units.index][2] = 2;
							units.objects[units.index][11] = units.owner;
							spawnDebris(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 16);
							units.stats[7][2]++;
							units.stats[7][0] = units.computeStat(7);
							Game.view.cameraMode = 1;
							Game.battle.waitFrames = 16;
						}
						break;
					case 10:
						// Kind 10 goes straight to state 2, starting its countdown.
						units.objects[units.index][2] = 2;
						units.objects[units.index][3] = 0;
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (units.objects[units.index][7]) {
					// State 2, kinds 0 and 6: [3] counts up, by 2 per frame after 20, and above 40
					// the object is removed and Units.destroyAt runs at its position; from 0 that
					// takes 31 frames.
					case 0:
					case 6:
						units.objects[units.index][3]++;
						if (units.objects[units.index][3] > 20) {
							units.objects[units.index][3]++;
						}
						if (units.objects[units.index][3] > 40) {
							units.objects[units.index][2] = 0;
							Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
						}
						break;
					case 1:
						// Kinds 1 and 7 vanish 41 frames after pickup, when [10] passes 40; kind 1
						// is also counted in stats[1][2].
						units.objects[units.index][10]++;
						if (units.objects[units.index][10] > 40) {
							units.objects[units.index][2] = 0;
							units.stats[1][2]++;
							units.stats[1][0] = units.computeStat(1);
						}
						break;
					case 7:
						units.objects[units.index][10]++;
						if (units.objects[units.index][10] > 40) {
							units.objects[units.index][2] = 0;
						}
						break;
					case 10:
						// Kind 10 runs Units.destroyAt when [3] passes 100, 101 frames after
						// arming; paint shows (100 - [3]) / 10 + 1, counting 11 down to 1.
						units.objects[units.index][3]++;
						if (units.objects[units.index][3] > 100) {
							units.objects[units.index][2] = 0;
							Units.destroyAt(units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16);
						}
						break;
					default:
						break;
					}
					break;
				case 3:
					// State 3 swings [3] between 0 and 12 for the falling sprite's frame.
					if (units.objects[units.index][6] > 0) {
						units.objects[units.index][3]++;
						if (units.objects[units.index][3] > 12) {
							units.objects[units.index][3] = 12;
							units.objects[units.index][6] = -1;
						}
						break;
					}
					units.objects[units.index][3]--;
					if (units.objects[units.index][3] < 0) {
						units.objects[units.index][3] = 0;
						units.objects[units.index][6] = 1;
					}
					break;
				default:
					break;
				}
			}
		}
		updateExplosions();
		Hero hero = Game.weapons;
		// Weapon menu states: 0 hidden, 1 sliding up, 2 open, 3 sliding down.
		switch (Hero.menuState) {
		case 1:
			// Slides up by menuSpeed, slowing by 1 per frame to no less than 4, and is pinned at
			// Game.height minus six cells minus 8 once it passes six cells up.
			hero.menuY -= hero.menuSpeed;
			hero.menuSpeed--;
			if (hero.menuSpeed < 4) {
				hero.menuSpeed = 4;
			}
			if (hero.menuY < Game.height - hero.menuCellSize * 6) {
				Hero.menuState = 2;
				hero.menuY = Game.height - (hero.menuCellSize * 6 + 8);
			}
			Battle.running = false;
			Hero.weaponTaken = false;
			// falls through: the menu already reacts to keys while it slides in
		case 2:
			// Keys act on release: a press sets the held flag and the first frame without the key
			// sets the released flag, so one press moves the selection once however long it is
			// held.
			if (Game.upKey) {
				Hero.upHeld = true;
			}
			if (Game.downKey) {
				Hero.downHeld = true;
			}
			if (Game.leftKey) {
				Hero.leftHeld = true;
			}
			if (Game.rightKey) {
				Hero.rightHeld = true;
			}
			if (Game.fireKey) {
				Hero.fireHeld = true;
			}
			if (!Game.upKey && Hero.upHeld) {
				Hero.upReleased = true;
			}
			if (!Game.downKey && Hero.downHeld) {
				Hero.downReleased = true;
			}
			if (!Game.leftKey && Hero.leftHeld) {
				Hero.leftReleased = true;
			}
			if (!Game.rightKey && Hero.rightHeld) {
				Hero.rightReleased = true;
			}
			if (!Game.fireKey && Hero.fireHeld) {
				Hero.fireReleased = true;
			}
			if (Hero.upReleased) {
				Hero.upHeld = false;
				Hero.upReleased = false;
				// Up and down change menuRow, left and right change menuColumn; both wrap within
				// 0..3.
				hero.menuRow--;
				if (hero.menuRow < 0) {
					hero.menuRow = 3;
				}
			}
			if (Hero.downReleased) {
				Hero.downReleased = false;
				Hero.downHeld = false;
				hero.menuRow++;
				if (hero.menuRow > 3) {
					hero.menuRow = 0;
				}
			}
			if (Hero.leftReleased) {
				Hero.leftReleased = false;
				Hero.leftHeld = false;
				hero.menuColumn--;
				if (hero.menuColumn < 0) {
					hero.menuColumn = 3;
				}
			}
			if (Hero.rightReleased) {
				Hero.rightReleased = false;
				Hero.rightHeld = false;
				hero.menuColumn++;
				if (hero.menuColumn > 3) {
					hero.menuColumn = 0;
				}
			}
			if (Hero.fireReleased) {
				Hero.fireReleased = false;
				Hero.fireHeld = false;
				// Fire picks the menuLayout entry at the selection only when it is positive and
				// the current side's ammo for it is not 0, so -1 also passes.
				if (Hero.menuLayout[hero.menuColumn][hero.menuRow] > 0 && Hero.ammo[Game.battle.curSide][Hero.menuLayout[hero.menuColumn][hero.menuRow]][0] != 0) {
					Hero.weaponTaken = true;
					hero.chosenWeapon = Hero.menuLayout[hero.menuColumn][hero.menuRow];
					Hero.menuState = 3;
					hero.menuSpeed = 8;
				}
			}
			break;
		case 3:
			hero.menuY += hero.menuSpeed;
			hero.menuSpeed++;
			// Slides down faster each frame; once two cells below the screen the menu closes and
			// the choice acts: 17 ends the turn at the cursor, and 9, 5, 11 and 13 enter mode 0
			// aiming with that weapon.
			if (hero.menuY > Game.height + (hero.menuCellSize << 1)) {
				Hero.menuState = 0;
				if (hero.chosenWeapon == 17) {
					hero.endTurn(Game.battle.getCursorX(), Game.battle.getCursorY());
				}
				if (hero.chosenWeapon == 9) {
					Game.view.cameraMode = 0;
					Hero.aiming = true;
					Hero.selectedWeapon = 9;
				}
				if (hero.chosenWeapon == 5) {
					Game.view.cameraMode = 0;
					Hero.aiming = true;
					Hero.selectedWeapon = 5;
				}
				if (hero.chosenWeapon == 11) {
					Game.view.cameraMode = 0;
					Hero.aiming = true;
					Hero.selectedWeapon = 11;
				}
				if (hero.chosenWeapon == 13) {
					Game.view.cameraMode = 0;
					Hero.aiming = true;
					Hero.selectedWeapon = 13;
				}
			}
			break;
		default:
			break;
		}
		updateDust();
		Mission mission = Game.mission;
		// Mission rules run only when settings[1] and settings[0] are both 1. Except in type 13,
		// the mission is lost when no unit of a non-AI team has [4] above 0, or at once when side
		// 0 is done.
		if (mission.settings[1] == 1 && mission.settings[0] == 1) {
			if (mission.settings[7] != 13) {
				Battle battle = Game.battle;
				int alive;
				if (battle.sideDone[0]) {
					alive = 0;
				} else {
					// own units still alive
					battle.aliveCount = 0;
					for (battle.teamIndex = 0; battle.teamIndex < battle.sideCount; battle.teamIndex++) {
						battle.unitIndex = 0;
						if (!battle.aiControlled[battle.teamIndex]) {
							while (battle.unitIndex < battle.unitsPerSide) {
								if (battle.units[battle.teamIndex][battle.unitIndex][4] > 0) {
									battle.aliveCount++;
								}
								battle.unitIndex++;
							}
						}
					}
					alive = battle.aliveCount;
				}
				if (alive == 0) {
					mission.finish(false, 1);
					return;
				}
			}
			// settings[7] picks the rule; in types 1, 2, 6, 8 and 11, settings[11] indexes an
			// object whose [8] must stay above 0.
			switch (mission.settings[7]) {
			case 1: {
				if (Game.units.objects[mission.settings[11]][8] <= 0) {
					mission.finish(false, 1);
					return;
				}
				Battle battle = Game.battle;
				battle.aliveCount = 0;
				for (battle.teamIndex = 0; battle.teamIndex < battle.sideCount; battle.teamIndex++) {
					battle.unitIndex = 0;
					if (battle.aiControlled[battle.teamIndex]) {
						while (battle.unitIndex < battle.unitsPerSide) {
							if (battle.units[battle.teamIndex][battle.unitIndex][4] > 0) {
								battle.aliveCount++;
							}
							battle.unitIndex++;
						}
					}
				}
				if (battle.aliveCount == 0) {
					mission.finish(true, 0);
					return;
				}
				break;
			}
			case 2: {
				if (Game.units.objects[mission.settings[11]][8] <= 0) {
					mission.finish(false, 1);
					return;
				}
				// Type 2 wins once the object's [8] reaches 100, or earlier when no AI unit has
				// [4] above 0.
				if (Game.units.objects[mission.settings[11]][8] < 100) {
					Battle battle = Game.battle;
					battle.aliveCount = 0;
					for (battle.teamIndex = 0; battle.teamIndex < battle.sideCount; battle.teamIndex++) {
						battle.unitIndex = 0;
						if (battle.aiControlled[battle.teamIndex]) {
							while (battle.unitIndex < battle.unitsPerSide) {
								if (battle.units[battle.teamIndex][battle.unitIndex][4] > 0) {
									battle.aliveCount++;
								}
								battle.unitIndex++;
							}
						}
					}
					if (battle.aliveCount != 0) {
						break;
					}
				}
				mission.finish(true, 0);
				return;
			}
			case 3: {
				Battle battle = Game.battle;
				battle.aliveCount = 0;
				for (battle.teamIndex = 0; battle.teamIndex < battle.sideCount; battle.teamIndex++) {
					battle.unitIndex = 0;
					if (battle.aiControlled[battle.teamIndex]) {
						while (battle.unitIndex < battle.unitsPerSide) {
							if (battle.units[battle.teamIndex][battle.unitIndex][4] > 0) {
								battle.aliveCount++;
							}
							battle.unitIndex++;
						}
					}
				}
				if (battle.aliveCount == 0) {
					mission.finish(true, 0);
					return;
				}
				break;
			}
			case 4:
				// Type 4 wins once Mission.collected(7) reaches 5.
				if (Mission.collected(7) >= 5) {
					mission.finish(true, 0);
					return;
				}
				break;
			case 5:
				if (Mission.remaining(7) <= 0) {
					mission.finish(true, 0);
					return;
				}
				break;
			case 6:
				if (Game.units.objects[mission.settings[11]][8] <= 0) {
					mission.finish(false, 1);
					return;
				}
				if (Game.units.objects[mission.settings[11]][8] >= 100) {
					mission.finish(true, 0);
					return;
				}
				break;
			case 7: {
				Battle battle = Game.battle;
				battle.aliveCount = 0;
				for (battle.teamIndex = 0; battle.teamIndex < battle.sideCount; battle.teamIndex++) {
					battle.unitIndex = 0;
					if (battle.aiControlled[battle.teamIndex]) {
						while (battle.unitIndex < battle.unitsPerSide) {
							if (battle.units[battle.teamIndex][battle.unitIndex][4] > 0) {
								battle.aliveCount++;
							}
							battle.unitIndex++;
						}
					}
				}
				if (battle.aliveCount == 0) {
					mission.finish(true, 0);
					return;
				}
				break;
			}
			case 8: {
				Battle battle = Game.battle;
				battle.aliveCount = 0;
				for (battle.teamIndex = 0; battle.teamIndex < battle.sideCount; battle.teamIndex++) {
					battle.unitIndex = 0;
					if (battle.aiControlled[battle.teamIndex]) {
						while (battle.unitIndex < battle.unitsPerSide) {
							if (battle.units[battle.teamIndex][battle.unitIndex][4] > 0) {
								battle.aliveCount++;
							}
							battle.unitIndex++;
						}
					}
				}
				if (battle.aliveCount == 0) {
					mission.finish(true, 0);
					return;
				}
				if (Game.units.objects[mission.settings[11]][8] <= 0) {
					mission.finish(false, 1);
					return;
				}
				break;
			}
			case 9:
				// Type 9 needs 5 collected and then every AI unit down; it is lost once remaining
				// plus collected can no longer reach 5.
				if (Mission.collected(7) >= 5) {
					Battle battle = Game.battle;
					battle.aliveCount = 0;
					for (battle.teamIndex = 0; battle.teamIndex < battle.sideCount; battle.teamIndex++) {
						battle.unitIndex = 0;
						if (battle.aiControlled[battle.teamIndex]) {
							while (battle.unitIndex < battle.unitsPerSide) {
								if (battle.units[battle.teamIndex][battle.unitIndex][4] > 0) {
									battle.aliveCount++;
								}
								battle.unitIndex++;
							}
						}
					}
					if (battle.aliveCount == 0) {
						mission.finish(true, 0);
						return;
					}
					break;
				}
				if (Mission.remaining(7) + Mission.collected(7) < 5) {
					mission.finish(false, 1);
					return;
				}
				break;
			case 10:
				// Type 10 wins when Game.units.countOf(9) reaches 0.
				if (Game.units.countOf(9) == 0) {
					mission.finish(true, 0);
					return;
				}
				break;
			case 11: {
				Battle battle = Game.battle;
				battle.aliveCount = 0;
				for (battle.teamIndex = 0; battle.teamIndex < battle.sideCount; battle.teamIndex++) {
					battle.unitIndex = 0;
					if (battle.aiControlled[battle.teamIndex]) {
						while (battle.unitIndex < battle.unitsPerSide) {
							if (battle.units[battle.teamIndex][battle.unitIndex][4] > 0) {
								battle.aliveCount++;
							}
							battle.unitIndex++;
						}
					}
				}
				if (battle.aliveCount == 0) {
					mission.finish(true, 0);
					return;
				}
				if (Game.units.objects[mission.settings[11]][8] <= 0) {
					mission.finish(false, 1);
					return;
				}
				break;
			}
			case 12: {
				Battle battle = Game.battle;
				battle.aliveCount = 0;
				for (battle.teamIndex = 0; battle.teamIndex < battle.sideCount; battle.teamIndex++) {
					battle.unitIndex = 0;
					if (battle.aiControlled[battle.teamIndex]) {
						while (battle.unitIndex < battle.unitsPerSide) {
							if (battle.units[battle.teamIndex][battle.unitIndex][4] > 0) {
								battle.aliveCount++;
							}
							battle.unitIndex++;
						}
					}
				}
				if (battle.aliveCount == 0) {
					mission.finish(true, 0);
					return;
				}
				break;
			}
			case 13: {
				// count the teams that still have a living unit
				Battle battle = Game.battle;
				battle.aliveCount = 0;
				for (battle.teamIndex = 0; battle.teamIndex < battle.sideCount; battle.teamIndex++) {
					battle.teamAlive = false;
					if (!battle.sideDone[battle.teamIndex]) {
						// Only units 0 to 3 of each team are checked, and the mission is won once
						// at most one team has one with [4] above 0.
						for (battle.unitIndex = 0; battle.unitIndex < 4; battle.unitIndex++) {
							if (battle.units[battle.teamIndex][battle.unitIndex][4] > 0) {
								battle.teamAlive = true;
							}
						}
					}
					if (battle.teamAlive) {
						battle.aliveCount++;
					}
				}
				if (battle.aliveCount <= 1) {
					mission.finish(true, 0);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Draws back to front: sky, terrain, objects, the cursor or projectile for the camera mode
	 * with the battle overlay, explosions, particles, dust, then water, HUD, result text and the
	 * weapon menu. Any exception ends the frame quietly.
	 */
	public final void paint(Graphics graphics) {
		try {
			// cameraX and cameraY are the top left, so the camera is pointed at the view centre.
			Game.camera.lookAt(cameraX + (screenWidth >> 1), cameraY + (screenHeight >> 1));
			drawSky(graphics);
			drawTerrain(graphics);
			try {
				Units units = Game.units;
				for (units.index = 0; units.index < units.objects.length; units.index++) {
					if (units.objects[units.index][2] != 0) {
						switch (units.objects[units.index][7]) {
						case 0:
						case 6:
							// Kinds 0 and 6 switch sprite every two counter steps, so they blink
							// while the counter runs in state 2 and stay steady at 0.
							if ((units.objects[units.index][3] >> 1 & 1) == 0) {
								Game.camera.drawSprite(Game.mineSprite, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 0, 0);
								break;
							}
							Game.camera.drawSprite(Game.mineBlinkSprite, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 0, 0);
							break;
						case 1:
							if (units.objects[units.index][2] == 3) {
								Game.camera.drawSprite(Game.parachuteCrateSprite, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, units.objects[units.index][3] >> 1, 0);
								break;
							}
							// A kind 1 object in state 2 shows its weapon icon [10] pixels higher
							// each frame, drawn into Camera.buffer in screen coordinates.
							if (units.objects[units.index][2] == 2) {
								switch (viewMode) {
								case 0: {
									Hero hero = Game.weapons;
									int iconX = (units.objects[units.index][0] >> 16) - 8;
									int iconY = (units.objects[units.index][1] >> 16) - units.objects[units.index][10] - 16;
									int weapon = units.objects[units.index][9];
									switch (viewMode) {
									case 0:
										hero.drawIcon(Camera.buffer, iconX - Game.camera.left, iconY - Game.camera.top, weapon, 2);
										break;
									default:
										break;
									}
									break;
								}
								default:
									break;
								}
								break;
							}
							Game.camera.drawSprite(Game.crateSprite, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, units.objects[units.index][3] >> 1, 0);
							break;
						case 2:
							Game.camera.drawSprite(Game.healthCrateSprite, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, units.objects[units.index][3] >> 1, 0);
							break;
						case 3:
							Game.camera.drawSprite(0, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, units.objects[units.index][3] >> 1, 0);
							break;
						case 4:
							Game.camera.drawSprite(Game.barrelSprite, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, units.objects[units.index][3] >> 1, 0);
							break;
						case 5:
							Game.camera.drawSprite(Game.targetSprite, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 0, 0);
							// Kinds 5 and 8 also print their [8] value 36 pixels above the sprite.
							Game.camera.drawNumber(units.objects[units.index][8], units.objects[units.index][0] >> 16, (units.objects[units.index][1] >> 16) - 36, Game.smallFont);
							break;
						case 7:
							if (units.objects[units.index][2] == 2) {
								Game.camera.drawNumber(units.stats[7][2], units.objects[units.index][0] >> 16,
										(units.objects[units.index][1] >> 16) - units.objects[units.index][10] - 16, Game.numberFont);
								break;
							}
							Game.camera.drawSprite(Game.bonusCrateSprite, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, units.objects[units.index][3] >> 1, 0);
							break;
						case 8:
							Game.camera.drawSprite(Game.baseSprite, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 0, 0);
							Game.camera.drawNumber(units.objects[units.index][8], units.objects[units.index][0] >> 16, (units.objects[units.index][1] >> 16) - 36, Game.smallFont);
							break;
						case 9:
							Game.camera.drawSprite(Game.flagSprite, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, 0, 0);
							break;
						case 10:
							Game.camera.drawSprite(Game.bombSprite, units.objects[units.index][0] >> 16, units.objects[units.index][1] >> 16, units.objects[units.index][3] & 1, 0);
							Game.camera.drawNumber((100 - units.objects[units.index][3]) / 10 + 1, (units.objects[units.index][0] >> 16) - 6,
									(units.objects[units.index][1] >> 16) - 15, Game.numberFont);
							break;
						default:
							break;
						}
					}
				}
			} catch (Exception ex) {
				System.out.println("ERROR IN RENDERING SANDBOX OBJECTS!");
			}
			switch (cameraMode) {
			case 0:
				// Cursor colour is green (0x00ff00) where the aim is accepted and red (0xff0000)
				// otherwise; for weapon 13 it is green only over a wholly open cell that passes
				// isNearUnit with 9216.
				if (Hero.selectedWeapon == 13) {
					try {
						if ((tab[1][Game.camera.centerX >> 5][Game.camera.centerY >> 5] >> 8 & 0xf) == 0) {
							if (Game.battle.isNearUnit(Game.camera.centerX, Game.camera.centerY, 9216)) {
								Game.camera.drawCursor(16, 8, 65280);
							} else {
								Game.camera.drawCursor(16, 8, 16711680);
							}
						} else {
							Game.camera.drawCursor(16, 8, 16711680);
						}
					} catch (Exception ex) {
						Game.camera.drawCursor(16, 8, 16711680);
					}
				} else {
					if (!Battle.isValidTile(Game.camera.centerX, Game.camera.centerY)) {
						if (Hero.selectedWeapon != 5 && Hero.selectedWeapon != 11) {
							Game.camera.drawCursor(16, 8, 65280);
						} else {
							// these weapons need open sky above the cursor
							probeY = Game.camera.centerY;
							// Walks up from the cursor until isValidTile passes; reaching above
							// row 0 means the column is clear and the cursor turns green.
							while (!Battle.isValidTile(Game.camera.centerX, probeY) && probeY >= 0) {
								probeY--;
							}
							if (probeY < 1) {
								Game.camera.drawCursor(16, 8, 65280);
							} else {
								Game.camera.drawCursor(16, 8, 16711680);
							}
						}
					} else {
						Game.camera.drawCursor(16, 8, 16711680);
					}
				}
				Game.battle.draw();
				break;
			case 1:
			case 3:
			case 5:
				Game.battle.draw();
				break;
			case 2: {
				Hero hero = Game.weapons;
				GameView view = Game.view;
				int px = hero.posX;
				int py = hero.posY;
				Camera camera = Game.camera;
				// When the projectile leaves the view, aimAngle points from the view centre toward
				// it, and one below y 640 sends the camera back to mode 1.
				if (px < camera.left || py < camera.top || px > camera.left + screenWidth || py > camera.top + screenHeight) {
					view.aimAngle = Camera.angle(px - Game.camera.centerX, py - Game.camera.centerY);
					if (py > 640) {
						view.cameraMode = 1;
					}
				}
				hero.embedded = false;
				switch (hero.projectileType) {
				case 1:
					Game.camera.drawSprite(Game.grenadeSprite, hero.posX, hero.posY, hero.frame, hero.transform);
					Game.camera.drawNumber(hero.fuse / 10 + 1, hero.posX, hero.posY - 10, Game.numberFont);
					break;
				case 2:
					// Type 2 is marked embedded while Hero.isBuried holds at its position; the
					// flag is reset every frame just before.
					if (Hero.isBuried(hero.posX, hero.posY)) {
						hero.embedded = true;
					}
					Game.camera.drawSprite(Game.rocketSprite, hero.posX, hero.posY, hero.frame, hero.transform);
					break;
				case 5:
					for (hero.strikeIndex = 0; hero.strikeIndex < hero.strikes.length; hero.strikeIndex++) {
						if (hero.strikes[hero.strikeIndex][4] >= 0) {
							Game.camera.drawSprite(Game.airstrikeSprite, hero.strikes[hero.strikeIndex][0], hero.strikes[hero.strikeIndex][1], hero.strikes[hero.strikeIndex][4], 0);
						}
					}
					break;
				case 6:
					if (!hero.hidden) {
						Game.camera.drawSprite(Game.bombSprite, hero.posX, hero.posY, hero.frame, hero.transform);
					}
					break;
				case 7:
					Game.camera.drawSprite(Game.shotSprite, hero.posX, hero.posY, hero.frame, hero.transform);
					break;
				case 8:
					if (hero.split) {
						for (hero.fragmentIndex = 0; hero.fragmentIndex < hero.fragments.length; hero.fragmentIndex++) {
							if (hero.fragments[hero.fragmentIndex][4] > 0) {
								Game.camera.drawSprite(Game.clusterPartSprite, hero.fragments[hero.fragmentIndex][0] >> 16, hero.fragments[hero.fragmentIndex][7] >> 16, hero.fragments[hero.fragmentIndex][5],
										hero.transform);
							}
						}
						break;
					}
					Game.camera.drawSprite(Game.clusterSprite, hero.posX, hero.posY, 0, hero.transform);
					Game.camera.drawNumber(hero.fuse / 20 + 1, hero.posX, hero.posY - 10, Game.numberFont);
					break;
				case 11:
					Game.camera.drawSprite(Game.targetSprite, hero.posX, hero.posY, 0, hero.transform);
					break;
				case 18:
					Game.camera.drawLine(hero.previousX + 1, hero.previousY, hero.posX + 1, hero.posY, 8404992);
					Game.camera.drawLine(hero.previousX - 1, hero.previousY, hero.posX - 1, hero.posY, 8404992);
					Game.camera.drawLine(hero.previousX, hero.previousY + 1, hero.posX, hero.posY + 1, 8404992);
					Game.camera.drawLine(hero.previousX, hero.previousY - 1, hero.posX, hero.posY - 1, 8404992);
					Game.camera.drawLine(hero.previousX - 1, hero.previousY + 1, hero.posX - 1, hero.posY + 1, 8404992);
					Game.camera.drawLine(hero.previousX + 1, hero.previousY - 1, hero.posX + 1, hero.posY - 1, 8404992);
					break;
				case 19:
					Game.camera.drawSprite(0, hero.posX, hero.posY, hero.frame, hero.transform);
					break;
				case 20:
				case 22:
					if (!hero.hidden) {
						Game.camera.drawSprite(Game.mineSprite, hero.posX, hero.posY, hero.frame, hero.transform);
					}
					break;
				case 21:
					Game.camera.drawNumber(hero.fuse / 10, hero.posX, hero.posY - 10, Game.numberFont);
					Game.camera.drawSprite(0, hero.posX, hero.posY, hero.frame, hero.transform);
					break;
				default:
					break;
				}
				Game.battle.draw();
				break;
			}
			case 4:
				Game.battle.draw();
				break;
			default:
				break;
			}
			drawExplosions();
			Game.particles.paint(graphics, 128, 0);
			drawDust(graphics);
			switch (viewMode) {
			case 0: {
				// Water covers the screen from groundLine down: cameraY 100 with height 200 gives
				// 57 rows starting at screen y 143, with 64-pixel wave images above them shifted
				// by cameraX & 63.
				if (cameraY + screenHeight > groundLine - 16) {
					graphics.setColor(50, 137, 251);
					graphics.fillRect(0, screenHeight - (cameraY + screenHeight - groundLine), screenWidth, cameraY + screenHeight - groundLine);
					for (waveIndex = 0; waveIndex < (screenWidth >> 6) + 2; waveIndex++) {
						graphics.drawImage(waterImage, -(cameraX & 0x3f) + 64 * waveIndex, screenHeight - (cameraY + screenHeight - groundLine) - 16, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (cameraMode != 4) {
					// While the weapon menu shows, only the clock is drawn, and the turn timer
					// replaces it while it runs.
					if (Hero.menuState != 0) {
						if (turnTimerActive) {
							if (turnTimerEnd - System.currentTimeMillis() > 0L) {
								Game.camera.drawTimer((int) ((turnTimerEnd - System.currentTimeMillis()) / 1000L), screenWidth - timerMarginX, timerMarginY, Game.timerFont,
										18);
							}
							break;
						}
						Game.camera.drawTimer(Game.battle.remainingSeconds(), screenWidth - timerMarginX, timerMarginY, Game.timerFont, 18);
						break;
					}
					// Bar width is 5/8 of the screen: 240 gives 120 + 60 - 30 = 150.
					barWidth = (screenWidth >> 1) + (screenWidth >> 2) - (screenWidth >> 3);
					// barCenterX and barCenterY are assigned further down, so the icons and team
					// bars use the values from the previous paint, 0 on the first.
					Game.weapons.drawIcon(graphics, barCenterX - (barWidth >> 1) - 30, barCenterY - (barHeight >> 1) - 10, Game.battle.getCursorType(), 1);
					Game.weapons.drawIcon(graphics, barCenterX + (barWidth >> 1) + 4, barCenterY - (barHeight >> 1) - 10, 0, 1);
					graphics.setColor(0);
					graphics.fillRect(barCenterX + (barWidth >> 1) + 6, barCenterY - (barHeight >> 1) - 8, 24, 24);
					graphics.setColor(255, 0, 0);
					graphics.fillRect(barCenterX + (barWidth >> 1) + 11, barCenterY - (barHeight >> 1) - 4, 5, 16);
					graphics.fillRect(barCenterX + (barWidth >> 1) + 20, barCenterY - (barHeight >> 1) - 4, 5, 16);
					graphics.setColor(0);
					graphics.fillRect(barCenterX - (barWidth >> 1), barCenterY - (barHeight >> 1) - 4, barWidth, 4);
					// One slot per side, a quarter of the slot per unit: with two sides and a
					// 150-pixel bar each slot is 75, so 18 pixels per unit.
					switch (Game.battle.sideCount) {
					case 2:
						drawHealthBar(graphics, Game.battle.sideUnitCounts[0], barWidth >> 1, barCenterX - (barWidth >> 1) + 1,
								barCenterY - (barHeight >> 1) - 3, 16711680);
						drawHealthBar(graphics, Game.battle.sideUnitCounts[1], barWidth >> 1, barCenterX + 1, barCenterY - (barHeight >> 1) - 3,
								65280);
						break;
					case 3:
						drawHealthBar(graphics, Game.battle.sideUnitCounts[0], barWidth >> 2, barCenterX + 1 - (barWidth >> 1),
								barCenterY - (barHeight >> 1) - 3, 16711680);
						drawHealthBar(graphics, Game.battle.sideUnitCounts[1], barWidth >> 2, barCenterX + 1 - (barWidth >> 2),
								barCenterY - (barHeight >> 1) - 3, 65280);
						drawHealthBar(graphics, Game.battle.sideUnitCounts[2], barWidth >> 2, barCenterX + 1, barCenterY - (barHeight >> 1) - 3,
								16776960);
						break;
					case 4:
						drawHealthBar(graphics, Game.battle.sideUnitCounts[0], barWidth >> 2, barCenterX + 1 - (barWidth >> 1),
								barCenterY - (barHeight >> 1) - 3, 16711680);
						drawHealthBar(graphics, Game.battle.sideUnitCounts[1], barWidth >> 2, barCenterX + 1 - (barWidth >> 2),
								barCenterY - (barHeight >> 1) - 3, 65280);
						drawHealthBar(graphics, Game.battle.sideUnitCounts[2], barWidth >> 2, barCenterX + 1, barCenterY - (barHeight >> 1) - 3,
								16776960);
						drawHealthBar(graphics, Game.battle.sideUnitCounts[3], barWidth >> 2, barCenterX + 1 + (barWidth >> 2),
								barCenterY - (barHeight >> 1) - 3, 65535);
						break;
					default:
						break;
					}
					// 150 gives 49152, so tilt 100 draws 75 pixels and shotPower 200 fills all
					// 150.
					barScale = (barWidth << 15) / 100;
					barCenterX = screenWidth >> 1;
					barCenterY = screenHeight - (barHeight + 2);
					barCenterY -= 30;
					if (Game.battle.remainingSeconds() > 0) {
						if (turnTimerActive) {
							if (turnTimerEnd - System.currentTimeMillis() > 0L) {
								Game.camera.drawTimer((int) ((turnTimerEnd - System.currentTimeMillis()) / 1000L), screenWidth - timerMarginX, timerMarginY, Game.timerFont,
										18);
							}
						} else {
							Game.camera.drawTimer(Game.battle.remainingSeconds(), screenWidth - timerMarginX, timerMarginY, Game.timerFont, 18);
						}
					}
					// With barHeight 16 the phase cycles 0 to 7, shifting the arrows one pixel per
					// frame.
					arrowPhase++;
					if (arrowPhase >= barHeight >> 1) {
						arrowPhase = 0;
					}
					// moving arrows show the tilt direction and strength
					if (tilt < 0) {
						// The clip limits the arrows to the strip from the centre to the tilt
						// length, leftward for negative tilt and rightward otherwise.
						graphics.setClip(barCenterX + (tilt * barScale >> 16), barCenterY - (barHeight >> 1),
								-(tilt * barScale >> 16), barHeight);
						for (arrowOffset = -(barHeight >> 1); arrowOffset <= (barWidth >> 1) - (barHeight >> 1); arrowOffset += barHeight >> 1) {
							graphics.setColor(arrowColor);
							graphics.fillTriangle(barCenterX - arrowOffset - arrowPhase, barCenterY - (barHeight >> 1),
									barCenterX - arrowOffset - arrowPhase, barCenterY + (barHeight >> 1),
									barCenterX - arrowOffset - arrowPhase - (barHeight >> 1), barCenterY);
						}
					} else {
						graphics.setClip(barCenterX, barCenterY - (barHeight >> 1), tilt * barScale >> 16, barHeight);
						for (arrowOffset = -(barHeight >> 1); arrowOffset <= (barWidth >> 1) - (barHeight >> 1); arrowOffset += barHeight >> 1) {
							graphics.setColor(arrowColor);
							graphics.fillTriangle(barCenterX + arrowOffset + arrowPhase, barCenterY - (barHeight >> 1),
									barCenterX + arrowOffset + arrowPhase, barCenterY + (barHeight >> 1),
									barCenterX + arrowOffset + arrowPhase + (barHeight >> 1), barCenterY);
						}
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (barVisible) {
						if (!barFull) {
							// Power rises 12 per frame until barFull is set, capped at 200,
							// reached on the 17th frame from 0.
							shotPower += 12;
						}
						if (shotPower > 200) {
							shotPower = 200;
						}
						graphics.setColor(powerColor);
						graphics.fillRect(barCenterX - (barWidth >> 1), barCenterY - (barHeight >> 1), shotPower * barScale >> 16,
								barHeight);
					}
					graphics.setColor(markerColor);
					graphics.fillRect(barCenterX - 1, barCenterY - (barHeight >> 1), 2, barHeight);
					graphics.setColor(markerInnerColor);
					graphics.fillRect(barCenterX - 1, barCenterY - (barHeight >> 2), 2, barHeight >> 2);
					graphics.setColor(shadowColor);
					graphics.drawRect(barCenterX - (barWidth >> 1) + 1, barCenterY - (barHeight >> 1) + 1, barWidth, barHeight);
					graphics.setColor(frameColor);
					graphics.drawRect(barCenterX - (barWidth >> 1), barCenterY - (barHeight >> 1), barWidth, barHeight);
				}
				break;
			}
			default:
				break;
			}
			// The result screen draws text ids chosen by victory and mission type, plus a hint
			// placed by view mode and key layout.
			if (cameraMode == 4) {
				try {
					if (victory && Game.mission.settings[7] != 13) {
						Game.text.draw(graphics, 50, screenWidth >> 1, screenHeight >> 2, Graphics.HCENTER | Graphics.TOP, Game.numberFont);
					} else {
						Game.text.draw(graphics, 42, screenWidth >> 1, screenHeight >> 2, Graphics.HCENTER | Graphics.TOP, Game.numberFont);
					}
					if (resultPending && !victory) {
						Game.text.draw(graphics, 48, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP, Game.numberFont);
					}
				} catch (Exception ex) {}
				switch (viewMode) {
				case 0:
					if (Game.keysSwapped) {
						Game.text.draw(graphics, 104, 2, screenHeight, Graphics.LEFT | Graphics.BOTTOM, Game.hintFont);
						break;
					}
					Game.text.draw(graphics, 104, screenWidth - 2, screenHeight, Graphics.RIGHT | Graphics.BOTTOM, Game.hintFont);
					break;
				case 1:
				case 2:
					if (Game.keysSwapped) {
						Game.text.draw(graphics, 104, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM, Game.hintFont);
						break;
					}
					Game.text.draw(graphics, 104, screenWidth - 2, 32, Graphics.RIGHT | Graphics.BOTTOM, Game.hintFont);
					break;
				default:
					break;
				}
			}
			Hero hero = Game.weapons;
			switch (Hero.menuState) {
			// With the menu hidden, paint ends here.
			case 0:
				return;
			case 1:
			case 2:
			case 3:
				hero.drawMenu(graphics, hero.menuX, hero.menuY);
				break;
			default:
				break;
			}
		} catch (Exception ex) {}
	}

	public final void stopTracking() {
		// trackingObject must be cleared before moveCameraTo, which refuses the flight while it
		// is still set.
		if (trackingObject) {
			trackingObject = false;
			// Mode 1 is set, but moveCameraTo switches straight to mode 3 with a flight to the
			// battle cursor that waits 16 frames before moving.
			cameraMode = 1;
			Game.battle.waitFrames = 16;
			Game.view.moveCameraTo(Game.battle.getCursorX(), Game.battle.getCursorY(), 16);
		}
	}

	/**
	 * Fills the whole screen with eight bands stepping from (21, 83, 217) to (217, 217, 21) in
	 * eighths; band 4 is (119, 150, 119).
	 */
	public final void drawGradient(Graphics graphics) {
		startRed = 21;
		startGreen = 83;
		startBlue = 217;
		endRed = 217;
		endGreen = 217;
		endBlue = 21;
		deltaRed = endRed - startRed;
		deltaGreen = endGreen - startGreen;
		deltaBlue = endBlue - startBlue;
		graphics.setClip(0, 0, Game.width, Game.height);
		for (gradientStep = 0; gradientStep < 8; gradientStep++) {
			graphics.setColor(startRed + (deltaRed * gradientStep >> 3), startGreen + (deltaGreen * gradientStep >> 3), startBlue + (deltaBlue * gradientStep >> 3));
			graphics.fillRect(0, (Game.height >> 3) * gradientStep, Game.width, Game.height >> 3);
		}
		graphics.setColor(startRed + (deltaRed * gradientStep >> 3), startGreen + (deltaGreen * gradientStep >> 3), startBlue + (deltaBlue * gradientStep >> 3));
		graphics.fillRect(0, (Game.height >> 3) * gradientStep, Game.width, Game.height >> 3);
	}

	/**
	 * Paints one flat top colour above world row 0, then 16 bands of 16 pixels stepping toward the
	 * horizon colour in sixteenths, 256 rows in all, the same gradient drawTerrain puts in open
	 * pixels. With skyRed 0 and horizonRed 224, band 8 has red 112.
	 */
	public final void drawSky(Graphics graphics) {
		try {
			deltaSkyRed = horizonRed - skyRed;
			deltaSkyGreen = horizonGreen - skyGreen;
			deltaSkyBlue = horizonBlue - skyBlue;
			graphics.setClip(0, 0, Game.width, Game.height);
			// Screen y of world row 0; when it is 0 or less the flat fill has no height and draws
			// nothing.
			skyTop = 0 - Game.camera.top;
			graphics.setColor(skyRed, skyGreen, skyBlue);
			graphics.fillRect(0, 0, screenWidth, skyTop);
			for (skyBand = 0; skyBand < 16; skyBand++) {
				graphics.setColor(skyRed + (deltaSkyRed * skyBand >> 4), skyGreen + (deltaSkyGreen * skyBand >> 4), skyBlue + (deltaSkyBlue * skyBand >> 4));
				graphics.fillRect(0, skyTop + (skyBand << 4), 512, 16);
			}
		} catch (Exception ex) {}
	}

	// Fills the sine and cosine tables from Taylor series in 24-bit fixed point.
	public static void buildTrigTables() {
		// Computes the first quarter turn, 1024 entries, and mirrors each value into the other
		// three quadrants by sign. Results shift right by 8 from 24-bit to the 16.16 table scale,
		// so cos 0 becomes 16777215 >> 8 = 65535.
		for (tableIndex = 0; tableIndex < 1024; tableIndex++) {
			long angle = tableAngle;
			termPower = 2L;
			termSign = -1L;
			// 2^24 - 1 stands for 1.0, the first cosine term.
			termSum = 16777215L;
			for (termIndex = 0; termIndex < seriesTerms; termIndex++) {
				termSum += termSign * (power(angle, termPower) / factorial(termPower));
				termPower += 2L;
				termSign = -termSign;
			}
			cosTable[tableIndex] = (int) (termSum >> 8);
			termPower = 3L;
			termSign = -1L;
			termSum = angle;
			for (termIndex = 0; termIndex < seriesTerms; termIndex++) {
				termSum += termSign * (power(angle, termPower) / factorial(termPower));
				termPower += 2L;
				termSign = -termSign;
			}
			sinTable[tableIndex] = (int) (termSum >> 8);
			cosTable[2047 - tableIndex] = -cosTable[tableIndex];
			sinTable[2047 - tableIndex] = sinTable[tableIndex];
			cosTable[2048 + tableIndex] = -cosTable[tableIndex];
			sinTable[2048 + tableIndex] = -sinTable[tableIndex];
			cosTable[4095 - tableIndex] = cosTable[tableIndex];
			sinTable[4095 - tableIndex] = -sinTable[tableIndex];
			tableAngle += tableAngleStep;
		}
	}

	/**
	 * value! as a long by repeated multiplication; 0 gives 1, and the largest used, 11!, fits
	 * easily.
	 */
	private static long factorial(long value) {
		factorialValue = value;
		mathResult = 1L;
		for (loopCount = 0; loopCount < value; loopCount++) {
			mathResult *= factorialValue;
			factorialValue -= 1L;
		}
		return mathResult;
	}

	/**
	 * base raised to exponent in 24-bit fixed point, each multiply shifted right 24 to stay at
	 * scale; an exponent of 1 or less returns base.
	 */
	private static long power(long base, long exponent) {
		mathResult = base;
		if (exponent > 1L) {
			for (loopCount = 1; loopCount < exponent; loopCount++) {
				mathResult = mathResult * base >> 24;
			}
		}
		return mathResult;
	}

	// Puts a dust grain just outside a random edge of the view.
	private void respawnDust(int grain) {
		// About half the grains appear above or below the view, above only when a second roll
		// passes 75, and the rest at the left or right, 16 pixels outside the view.
		if (Game.random(100) > 50) {
			if (Game.random(100) > 75) {
				dust[grain][1] = Game.camera.top - 16 << 16;
				dust[grain][0] = Game.camera.left + (Game.random(screenWidth + 32) - 16) << 16;
			} else {
				dust[grain][1] = Game.camera.top + screenHeight + 16 << 16;
				dust[grain][0] = Game.camera.left + (Game.random(screenWidth + 32) - 16) << 16;
			}
		} else {
			if (Game.random(100) > 50) {
				dust[grain][0] = Game.camera.centerX + (screenWidth >> 1) + 16 << 16;
			} else {
				dust[grain][0] = Game.camera.centerX - (screenWidth >> 1) - 16 << 16;
			}
			dust[grain][1] = Game.camera.top + Game.random(screenHeight) << 16;
		}
		dust[grain][6] = 2;
		dust[grain][7] = Game.random(16);
		// x velocity follows tilt and the grain's group: group 0 at tilt -60 gives -60 * 21845 >>
		// 4 = -81919, about -1.25 pixels per frame; y velocity is always downward.
		dust[grain][2] = Game.view.tilt * dustSpeeds[grain >> 2] >> 4;
		dust[grain][3] = (3 + Game.random(3)) * dustSpeeds[grain >> 2] >> 1;
	}

	/**
	 * respawnDust reads Game.camera, so the grains land around the camera's current position.
	 */
	public final void initDust() {
		for (dustIndex = 0; dustIndex < dust.length; dustIndex++) {
			respawnDust(dustIndex);
		}
	}

	/**
	 * Moves every grain by its velocity, recomputing the x velocity from the current tilt each
	 * frame. A grain is checked against the view only when its countdown [6] runs out, then
	 * respawned if more than 16 pixels outside, and the countdown restarts at 8 plus
	 * Game.random(8).
	 */
	public final void updateDust() {
		for (dustIndex = 0; dustIndex < dust.length; dustIndex++) {
			dust[dustIndex][6]--;
			dust[dustIndex][2] = Game.view.tilt * dustSpeeds[dustIndex >> 2] >> 4;
			if (dust[dustIndex][6] < 0) {
				Camera camera = Game.camera;
				int px = dust[dustIndex][0] >> 16;
				int py = dust[dustIndex][1] >> 16;
				if (px < camera.left - 16 || py < camera.top - 16 || px > camera.left + screenWidth + 16 || py > camera.top + screenHeight + 16) {
					respawnDust(dustIndex);
				}
				dust[dustIndex][6] = 8 + Game.random(8);
			}
			dust[dustIndex][0] += dust[dustIndex][2];
			dust[dustIndex][1] += dust[dustIndex][3];
		}
	}

	/**
	 * Draws grains 0 to 7, the groups of sizes 2 and 4, only where Battle.isValidTile is false,
	 * and steps each drawn grain's phase.
	 */
	public final void drawBackDust(Graphics graphics) {
		try {
			graphics.setClip(0, 0, Game.width, Game.height);
			for (dustIndex = 0; dustIndex < dust.length >> 1; dustIndex++) {
				if (!Battle.isValidTile(dust[dustIndex][0] >> 16, dust[dustIndex][1] >> 16)) {
					Game.camera.drawDot(dust[dustIndex][0] >> 16, dust[dustIndex][1] >> 16, dustSizes[dustIndex >> 2], dustColor);
				}
				dust[dustIndex][7] = dust[dustIndex][7] + 1 & 0xf;
			}
		} catch (Exception ex) {}
	}

	/**
	 * Draws the back grains through drawBackDust, then grains 8 to 15, sizes 6 and 8, with no tile
	 * test.
	 */
	public final void drawDust(Graphics graphics) {
		try {
			graphics.setClip(0, 0, Game.width, Game.height);
			drawBackDust(graphics);
			for (dustIndex = dust.length >> 1; dustIndex < dust.length; dustIndex++) {
				Game.camera.drawDot(dust[dustIndex][0] >> 16, dust[dustIndex][1] >> 16, dustSizes[dustIndex >> 2], dustColor);
				dust[dustIndex][7] = dust[dustIndex][7] + 1 & 0xf;
			}
		} catch (Exception ex) {}
	}
}
