package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The weapons: the shot in flight, its explosion and the end of the turn it hands back to the
 * battle, the computer players' trial shots, collisions with the terrain, and the weapon menu's
 * state and drawing. Angles are 4096ths of a turn, 0 along +x, 1024 down and 3072 up.
 */
public final class Hero {
	/** Added to a shot's y speed each frame, in 16.16. */
	static final int GRAVITY = 16384;
	/** Wind acceleration per point of tilt, in 16.16. */
	static final int WIND = 40;
	static final int WEAPONS = 23;

	static int selectedWeapon = 2;
	/** 0 closed, 1 sliding in, 2 open, 3 sliding out. */
	static int menuState;
	static boolean aiming;
	static int targetX;
	static int targetY;
	/** ammo[side][weapon][0]: shots left, -1 for no limit. */
	static int[][][] ammo = new int[4][WEAPONS][1];
	static int[][] menuLayout = {{2, 1, 8, 21}, {5, 11, 13, 9}, {6, 20, 4, 12}, {14, 15, 16, 17}};
	static boolean menuActive;
	static int hudStyle;
	static boolean weaponSynced;
	static boolean upHeld;
	static boolean downHeld;
	static boolean leftHeld;
	static boolean rightHeld;
	static boolean fireHeld;
	static boolean upReleased;
	static boolean downReleased;
	static boolean leftReleased;
	static boolean rightReleased;
	static boolean fireReleased;

	int hitX;
	int hitY;
	int landX;
	int landY;
	int projectileType;
	int posX;
	int posY;
	int previousX;
	int previousY;
	int frame;
	int transform;
	int fuse;
	boolean hidden;
	boolean split;
	boolean embedded;
	/** Per fragment: 0 x, 7 y, 1 and 2 speed (16.16), 4 alive, 5 frame. */
	int[][] fragments = new int[5][8];
	int fragmentIndex;
	/** Per strike: 0 x, 1 y, 2 and 3 speed (16.16 y in 3), 4 frame or -1 when done. */
	int[][] strikes = new int[5][5];
	int strikeIndex;
	int menuX;
	int menuY;
	int menuSpeed;
	int menuCellSize = 32;
	int menuRow;
	int menuColumn;
	int chosenWeapon;
	/** The shot's position and speed in 16.16. */
	private int fixedX;
	private int fixedY;
	private int speedX;
	private int speedY;

	static void resetAmmo() {
		for (int side = 0; side < 4; side++) {
			for (int weapon = 0; weapon < WEAPONS; weapon++) {
				ammo[side][weapon][0] = 2;
			}
			ammo[side][2][0] = -1;
			ammo[side][15][0] = -1;
			ammo[side][16][0] = -1;
			ammo[side][17][0] = -1;
		}
	}

	/** True on the other player's turn of an online match. */
	static boolean isRemoteTurn() {
		return Game.view.online && Game.battle.curSide != (Game.mission.isHost ? 0 : 1);
	}

	static boolean isBuried(int x, int y) {
		return Battle.isValidTile(x, y);
	}

	/**
	 * Walks the segment from (x0, y0) towards (x1, y1), the start left out, and keeps the first
	 * ground pixel inside the map in hitX and hitY.
	 */
	public final boolean collides(int x0, int y0, int x1, int y1) {
		int dx = x1 - x0;
		int dy = y1 - y0;
		int steps = Math.max(Math.abs(dx), Math.abs(dy));
		for (int i = 1; i <= steps; i++) {
			int x = x0 + dx * i / steps;
			int y = y0 + dy * i / steps;
			if (Battle.isValidTile(x, y)) {
				hitX = x;
				hitY = y;
				return true;
			}
		}
		return false;
	}

	/** Launches weapon from (x, y) at angle with power 0..200 and follows it in camera mode 2. */
	public final void fire(int weapon, int x, int y, int angle, int power) {
		Battle battle = Game.battle;
		if (ammo[battle.curSide][weapon][0] > 0) {
			ammo[battle.curSide][weapon][0]--;
		}
		projectileType = weapon;
		launch(x, y, angle, power);
		hidden = false;
		split = false;
		embedded = false;
		frame = 0;
		Game.view.cameraMode = 2;
	}

	private void launch(int x, int y, int angle, int power) {
		posX = previousX = x;
		posY = previousY = y;
		fixedX = x << 16;
		fixedY = y << 16;
		speedX = GameView.cosTable[angle & 4095] * power >> 4;
		speedY = GameView.sinTable[angle & 4095] * power >> 4;
		transform = speedX < 0 ? 1 : 0;
	}

	/** Moves the shot one frame: gravity, the wind, then the terrain. */
	private boolean step() {
		previousX = posX;
		previousY = posY;
		speedY += GRAVITY;
		speedX += Game.view.tilt * WIND;
		fixedX += speedX;
		fixedY += speedY;
		posX = fixedX >> 16;
		posY = fixedY >> 16;
		return collides(previousX, previousY, posX, posY);
	}

	public final void update() {
		if (projectileType == 0) {
			return;
		}
		if (step()) {
			explode(hitX, hitY, 24);
		} else if (posY > GameView.groundLine) {
			endTurn(Game.battle.getCursorX(), Game.battle.getCursorY());
		}
	}

	private void explode(int x, int y, int radius) {
		Game.view.addExplosion(x, y, radius);
		Game.battle.damageArea(x, y, radius);
		endTurn(x, y);
	}

	/**
	 * Flies weapon's shot with no effects; the landing point goes in landX and landY. False when
	 * it falls into the water or leaves the world.
	 */
	public final boolean simulateShot(int x, int y, int angle, int power, int weapon) {
		int savedX = posX;
		int savedY = posY;
		int savedPreviousX = previousX;
		int savedPreviousY = previousY;
		int savedFixedX = fixedX;
		int savedFixedY = fixedY;
		int savedSpeedX = speedX;
		int savedSpeedY = speedY;
		int savedTransform = transform;
		launch(x, y, angle, power);
		boolean landed = false;
		for (int i = 0; i < 400 && posY <= GameView.groundLine; i++) {
			if (step()) {
				landed = true;
				landX = hitX;
				landY = hitY;
				break;
			}
		}
		posX = savedX;
		posY = savedY;
		previousX = savedPreviousX;
		previousY = savedPreviousY;
		fixedX = savedFixedX;
		fixedY = savedFixedY;
		speedX = savedSpeedX;
		speedY = savedSpeedY;
		transform = savedTransform;
		return landed;
	}

	/** Ends the shot in flight. */
	public final void stop() {
		projectileType = 0;
	}

	public final int currentWeapon() {
		return chosenWeapon;
	}

	/**
	 * Hands the turn back: the battle settles the damage and moves the turn on once its wait has
	 * run out, while the camera flies to (x, y).
	 */
	public final void endTurn(int x, int y) {
		stop();
		Battle battle = Game.battle;
		if (battle.waitFrames == 0) {
			Game.view.cameraMode = 1;
			battle.waitFrames = 32;
			Game.view.jumpCameraTo(x, y, 16);
		}
	}

	/** A weapon's icon at (x, y); style 1 frames it. */
	public final void drawIcon(Graphics g, int x, int y, int icon, int style) {
		if (style == 1) {
			g.setColor(0xC0C0C0);
			g.drawRect(x, y, 27, 27);
		}
		Game.camera.drawSprite(g, Game.iconSprite, x + 14, y + 28, icon, 0);
	}

	/** The 4x4 weapon menu at (x, y) with the chosen cell and the shots left. */
	public final void drawMenu(Graphics g, int x, int y) {
		int side = Game.battle.curSide;
		g.setColor(0);
		g.fillRect(x - 4, y - 4, (menuCellSize << 2) + 8, (menuCellSize << 2) + 8);
		for (int row = 0; row < 4; row++) {
			for (int column = 0; column < 4; column++) {
				int weapon = menuLayout[row][column];
				int cellX = x + row * menuCellSize;
				int cellY = y + column * menuCellSize;
				drawIcon(g, cellX + 2, cellY + 2, weapon, 2);
				if (ammo[side][weapon][0] >= 0) {
					Game.camera.drawNumber(g, ammo[side][weapon][0], cellX + menuCellSize - 6, cellY + menuCellSize - 14, Game.smallFont);
				}
				if (row == menuRow && column == menuColumn) {
					g.setColor(0xFFFF00);
					g.drawRect(cellX, cellY, menuCellSize - 1, menuCellSize - 1);
				}
			}
		}
	}
}
