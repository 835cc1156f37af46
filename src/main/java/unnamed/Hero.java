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
	/**
	 * menuLayout[column][row] of the weapon menu: 1 grenade, 2 rocket, 4 punch, 5 airstrike, 6 bomb,
	 * 8 cluster, 9 teleport, 11 weight, 12 jetpack, 13 girder, 14 drill, 15 self-destruct, 16
	 * surrender, 17 skip, 18 rope, 20 mine. Other ids fly as plain shells.
	 */
	static int[][] menuLayout = {{2, 1, 8, 18}, {4, 6, 20, 12}, {5, 11, 9, 13}, {14, 15, 16, 17}};
	static boolean weaponTaken;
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
	int menuColumn;
	int menuRow;
	int chosenWeapon;
	/** The shot's position and speed in 16.16. */
	private int fixedX;
	private int fixedY;
	private int speedX;
	private int speedY;

	/**
	 * Shots each side starts a match with, by weapon; -1 for no limit, which a crate's pickup keeps
	 * for 2, 15, 16 and 17 only. The punch is never spent.
	 */
	static final int[] START_AMMO = {0, 5, -1, 0, 1, 0, 1, 0, 2, 2, 0, 1, 2, 3, 3, -1, -1, -1, 5, 0, 2, 0, 0};

	static void resetAmmo() {
		for (int side = 0; side < 4; side++) {
			for (int weapon = 0; weapon < WEAPONS; weapon++) {
				ammo[side][weapon][0] = START_AMMO[weapon];
			}
		}
		menuState = 0;
		weaponTaken = false;
		aiming = false;
		selectedWeapon = 2;
	}

	/** True on the other player's turn of an online match. */
	static boolean isRemoteTurn() {
		return Game.view.online && Game.battle.curSide != (Game.mission.isHost ? 0 : 1);
	}

	static boolean isBuried(int x, int y) {
		return Battle.isValidTile(x, y);
	}

	/**
	 * Walks the segment from (x0, y0) towards (x1, y1), the start left out, until a ground pixel
	 * inside the map, and keeps the last point before it in hitX and hitY: what lands there rests
	 * on the ground.
	 */
	public final boolean collides(int x0, int y0, int x1, int y1) {
		int dx = x1 - x0;
		int dy = y1 - y0;
		int steps = Math.max(Math.abs(dx), Math.abs(dy));
		hitX = x0;
		hitY = y0;
		for (int i = 1; i <= steps; i++) {
			int x = x0 + dx * i / steps;
			int y = y0 + dy * i / steps;
			if (Battle.isValidTile(x, y)) {
				return true;
			}
			hitX = x;
			hitY = y;
		}
		return false;
	}

	/**
	 * Launches weapon from (x, y) at angle with power 0..200 and follows it in camera mode 2, or
	 * puts the current unit in the state that the weapon runs in.
	 */
	public final void fire(int weapon, int x, int y, int angle, int power) {
		Battle battle = Game.battle;
		int[] unit = battle.units[battle.curSide][battle.curUnit & 15];
		if (ammo[battle.curSide][weapon][0] > 0) {
			ammo[battle.curSide][weapon][0]--;
		}
		if (Game.view.online && !isRemoteTurn()) {
			Game.link.sendFire(weapon, x, y, angle, power);
		}
		projectileType = weapon;
		launch(x, y, angle, power);
		hidden = false;
		split = false;
		embedded = false;
		frame = 0;
		fuse = 0;
		Game.view.cameraMode = 2;
		switch (weapon) {
		case 1:
		case 8:
		case 6:
			fuse = 60;
			break;
		case 20:
			fuse = 100;
			break;
		case 5:
			for (strikeIndex = 0; strikeIndex < strikes.length; strikeIndex++) {
				int[] strike = strikes[strikeIndex];
				strike[0] = x + (strikeIndex - 2) * 16;
				strike[1] = y - strikeIndex * 12;
				strike[2] = 0;
				strike[3] = strike[1] << 16;
				strike[4] = 0;
			}
			break;
		case 9:
			unit[17] = x;
			unit[18] = y;
			inUnitState(unit, 11);
			break;
		case 12:
			// The jetpack lifts off as a jump does, up to 16 pixels, stopping at a ceiling.
			collides(unit[0], unit[1], unit[0], unit[1] - 16);
			unit[1] = hitY;
			battle.deadlineMillis = System.currentTimeMillis() + 5000L;
			inUnitState(unit, 14);
			break;
		case 14:
			battle.drillX = x << 16;
			battle.drillY = y << 16;
			battle.drillVelX = GameView.cosTable[angle & 4095] << 1;
			battle.drillVelY = GameView.sinTable[angle & 4095] << 1;
			battle.drillSteps = 0;
			inUnitState(unit, 16);
			break;
		case 18:
			// The rope's hook flies straight, faster with more charge, for at most 40 frames.
			speedX = GameView.cosTable[angle & 4095] * (8 + power / 25);
			speedY = GameView.sinTable[angle & 4095] * (8 + power / 25);
			fuse = 40;
			break;
		default:
			break;
		}
	}

	/** The weapon runs in the unit's own state, which Battle plays; the camera stays on it. */
	private void inUnitState(int[] unit, int state) {
		unit[9] = state;
		unit[3] = 0;
		unit[10] = 0;
		projectileType = 0;
		Game.view.cameraMode = 1;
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

	/** Moves the shot one frame: gravity (none for the hook), the wind for the rocket, then the terrain. */
	private boolean step(int weapon) {
		previousX = posX;
		previousY = posY;
		if (weapon != 18) {
			speedY += GRAVITY;
		}
		if (weapon == 2) {
			speedX += Game.view.tilt * WIND;
		}
		fixedX += speedX;
		fixedY += speedY;
		posX = fixedX >> 16;
		posY = fixedY >> 16;
		return collides(previousX, previousY, posX, posY);
	}

	/** Moves the shot in flight one frame and lets it act. */
	public final void update() {
		Battle battle = Game.battle;
		switch (projectileType) {
		case 0:
			return;
		case 1:
		case 8:
		case 6:
		case 20:
			if (hidden || !split && step(projectileType) && bounce()) {
				// A bomb or mine lies where it lands; a mine becomes a map object that arms later.
				if (projectileType == 20 && !hidden) {
					int slot = Game.units.add(6, hitX, hitY, 0);
					if (slot >= 0) {
						Game.units.objects[slot][12] = 60;
					}
					hidden = true;
				}
			}
			if (projectileType == 8 && split) {
				updateFragments();
				return;
			}
			if (--fuse <= 0) {
				if (projectileType == 20) {
					endTurn(battle.getCursorX(), battle.getCursorY());
				} else if (projectileType == 8) {
					splitCluster();
				} else {
					explode(posX, posY, projectileType == 6 ? 40 : 24);
				}
			} else if (posY > GameView.groundLine) {
				endTurn(battle.getCursorX(), battle.getCursorY());
			}
			return;
		case 5:
			updateStrikes();
			return;
		case 13:
			// The girder falls onto its target row, or onto the ground above it, and stays there.
			boolean landed = step(13);
			if (landed || posY >= targetY) {
				int y = landed ? hitY : targetY;
				for (int row = y - 6; row < y; row++) {
					GameView.fillSpan(posX - 16, posX + 16, row);
				}
				endTurn(posX, y);
			}
			return;
		case 18:
			if (step(18)) {
				// The hook holds: the unit's feet fly to it along the rope when fire is pressed.
				int[] unit = battle.units[battle.curSide][battle.curUnit & 15];
				battle.shadowX = hitX;
				battle.shadowY = hitY;
				int angle = Camera.angle(hitX - unit[0], hitY - unit[1]);
				battle.ropeVelX = GameView.cosTable[angle] * 6;
				battle.ropeVelY = GameView.sinTable[angle] * 6;
				inUnitState(unit, 13);
			} else if (--fuse <= 0) {
				stop();
				Game.view.cameraMode = 1;
			}
			return;
		default:
			if (step(projectileType)) {
				explode(hitX, hitY, projectileType == 2 ? 24 : projectileType == 11 ? 32 : 16);
			} else if (posY > GameView.groundLine) {
				endTurn(battle.getCursorX(), battle.getCursorY());
			}
			return;
		}
	}

	/** Bounces off the ground it hit: back to the last free point, slower. True once at rest. */
	private boolean bounce() {
		posX = previousX;
		posY = previousY;
		fixedX = posX << 16;
		fixedY = posY << 16;
		speedX = speedX >> 1;
		speedY = -speedY >> 1;
		if (Math.abs(speedY) < 65536 && Math.abs(speedX) < 65536) {
			speedX = 0;
			speedY = 0;
			return true;
		}
		return false;
	}

	/** The cluster bursts into its fragments, thrown upward and apart. */
	private void splitCluster() {
		split = true;
		for (fragmentIndex = 0; fragmentIndex < fragments.length; fragmentIndex++) {
			int[] fragment = fragments[fragmentIndex];
			fragment[0] = posX << 16;
			fragment[7] = (posY - 2) << 16;
			fragment[1] = (fragmentIndex - 2) << 16;
			fragment[2] = -(3 + Game.random(3)) << 16;
			fragment[4] = 1;
			fragment[5] = 0;
		}
	}

	private void updateFragments() {
		boolean flying = false;
		for (fragmentIndex = 0; fragmentIndex < fragments.length; fragmentIndex++) {
			int[] fragment = fragments[fragmentIndex];
			if (fragment[4] <= 0) {
				continue;
			}
			int x = fragment[0] >> 16;
			int y = fragment[7] >> 16;
			fragment[2] += GRAVITY;
			fragment[0] += fragment[1];
			fragment[7] += fragment[2];
			if (collides(x, y, fragment[0] >> 16, fragment[7] >> 16)) {
				fragment[4] = 0;
				Game.view.addExplosion(hitX, hitY, 12);
				Game.battle.damageArea(hitX, hitY, 12);
			} else if (fragment[7] >> 16 > GameView.groundLine) {
				fragment[4] = 0;
			} else {
				flying = true;
				posX = fragment[0] >> 16;
				posY = fragment[7] >> 16;
			}
		}
		if (!flying) {
			endTurn(posX, posY);
		}
	}

	private void updateStrikes() {
		boolean falling = false;
		for (strikeIndex = strikes.length - 1; strikeIndex >= 0; strikeIndex--) {
			int[] strike = strikes[strikeIndex];
			if (strike[4] < 0) {
				continue;
			}
			int y = strike[1];
			strike[2] += GRAVITY;
			strike[3] += strike[2];
			strike[1] = strike[3] >> 16;
			if (collides(strike[0], y, strike[0], strike[1])) {
				strike[4] = -1;
				Game.view.addExplosion(hitX, hitY, 16);
				Game.battle.damageArea(hitX, hitY, 16);
			} else if (strike[1] > GameView.groundLine) {
				strike[4] = -1;
			} else {
				falling = true;
				posX = strike[0];
				posY = strike[1];
			}
		}
		if (!falling) {
			endTurn(posX, posY);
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
			if (step(weapon)) {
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

	/**
	 * The weapon menu's keys, once a frame before the battle's own update: the option soft key
	 * opens it on the player's turn, and a weapon chosen in it goes to the current unit.
	 */
	public final void updateMenu() {
		Battle battle = Game.battle;
		GameView view = Game.view;
		int[] unit = battle.units[battle.curSide][battle.curUnit & 15];
		if (menuState == 0 && weaponTaken) {
			weaponTaken = false;
			unit[11] = chosenWeapon;
			if (view.cameraMode == 0 && !aiming) {
				view.cameraMode = 1;
			}
		} else if (menuState == 0 && Game.pressed(Game.OPTION_KEY) && view.cameraMode == 1 && battle.waitFrames == 0
				&& !battle.aiControlled[battle.curSide] && !isRemoteTurn() && unit[9] == 0) {
			// The battle stands still in cursor mode while the menu is open.
			view.cameraMode = 0;
			menuState = 1;
			menuX = (Game.width - (menuCellSize << 2)) >> 1;
			menuY = Game.height;
			menuSpeed = 16;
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
		for (int column = 0; column < 4; column++) {
			for (int row = 0; row < 4; row++) {
				int weapon = menuLayout[column][row];
				int cellX = x + column * menuCellSize;
				int cellY = y + row * menuCellSize;
				drawIcon(g, cellX + 2, cellY + 2, weapon, 2);
				if (ammo[side][weapon][0] >= 0) {
					Game.camera.drawNumber(g, ammo[side][weapon][0], cellX + menuCellSize - 6, cellY + menuCellSize - 14, Game.smallFont);
				}
				if (column == menuColumn && row == menuRow) {
					g.setColor(0xFFFF00);
					g.drawRect(cellX, cellY, menuCellSize - 1, menuCellSize - 1);
				}
			}
		}
	}
}
