/*
 * Drives battles through the emulator's frames and, in places, calls Battle and Hero methods
 * directly on unit rows set by hand. startMatch chooses a team count on the main menu and a fixed
 * random seed, then waits for battle mode. untilTurnOf waits until a side's unit takes keys, so
 * tests call it before pressing anything. Units are int rows indexed by side and unit: columns 0
 * and 1 hold the position and column 4 the health.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {
	/** Starts a match of teams from the main menu and runs its loader. */
	static void startMatch(int teams, long seed) {
		Emulator.toMainMenu();
		Game.rng.setSeed(seed);
		// The first menu entry gives two teams, so three teams selects entry 1.
		Game.menu.selected = teams - 2;
		Emulator.press(Canvas.FIRE);
		// The 100-frame bound makes a loader that never finishes fail the assert below instead of
		// hanging the test.
		for (int i = 0; i < 100 && Game.mode != Game.MODE_BATTLE; i++) {
			Emulator.frames(1);
		}
		assertEquals(Game.MODE_BATTLE, Game.mode);
	}

	/** Runs frames until the current unit of side takes keys. */
	static void untilTurnOf(int side) {
		Battle battle = Game.battle;
		// A unit takes keys when the camera is in mode 1, no wait frames remain, the battle is
		// running and that unit's column 9 is zero; after 3000 frames the side assert fails
		// instead.
		for (int i = 0; i < 3000 && !(Game.view.cameraMode == 1 && battle.curSide == side && battle.waitFrames == 0
				&& Battle.running && battle.units[side][battle.curUnit][9] == 0); i++) {
			Emulator.frames(1);
		}
		assertEquals(side, battle.curSide);
	}

	/**
	 * Keys are read each frame, so frames is how long the action is held, for example how far the
	 * aim turns.
	 */
	static void holdFor(int action, int frames) {
		Emulator.hold(action, true);
		Emulator.frames(frames);
		Emulator.hold(action, false);
	}

	/** A crater around (320, 110) with a floor at rows 150 to 159 from x 280 to 360. */
	static void floorUnderCrater() {
		// Clears a circle of radius 40, then refills rows 150 to 159 so that a unit at y 149
		// stands on them.
		GameView.explode(320, 110, 40);
		for (int y = 150; y < 160; y++) {
			GameView.fillSpan(280, 360, y);
		}
	}

	@Test
	public void thePlayersShotHurtsAComputerUnitAndTheTurnPasses() {
		startMatch(2, 7);
		WeaponsTest.clearObjects();
		untilTurnOf(0);
		Battle battle = Game.battle;
		Hero weapons = Game.weapons;
		int[] aim = null;
		int target = -1;
		// Searches the aims the keys can reach: a facing, up held m frames, fire held n frames.
		for (int facing = 0; facing < 2 && aim == null; facing++) {
			// A one-frame tap sets the facing before the search; me is read afterwards, so any
			// step the tap made is included.
			holdFor(facing == 0 ? Canvas.LEFT : Canvas.RIGHT, 1);
			int[] me = battle.units[0][battle.curUnit];
			for (int m = 2; m < 48 && aim == null; m++) {
				// Each held frame after the first turns the aim 32 steps. Facing left, m = 2 gives
				// 2080, capped at 3071. Facing right, it gives 4064, masked into 0 to 4095. Power
				// is 12 per fire frame, so n = 3 gives 36.
				int angle = facing == 0 ? Math.min(2048 + 32 * (m - 1), 3071) : (4096 - 32 * (m - 1)) & 4095;
				for (int n = 1; n <= 16 && aim == null; n++) {
					// The shot starts 16 px above the unit. A landing within 8 px of a live side-1
					// unit on both axes fixes the aim.
					if (weapons.simulateShot(me[0], me[1] - 16, angle, 12 * n, 2)) {
						for (int unit = 0; unit < 4; unit++) {
							int[] other = battle.units[1][unit];
							if (other[4] > 0 && Math.abs(other[0] - weapons.landX) < 8 && Math.abs(other[1] - weapons.landY) < 8) {
								aim = new int[] {m, n};
								target = unit;
							}
						}
					}
				}
			}
		}
		assertNotNull("no reachable shot", aim);
		holdFor(Canvas.UP, aim[0]);
		holdFor(Canvas.FIRE, aim[1]);
		Emulator.frames(1);
		// One frame after release, camera mode 2 and a type 2 projectile show that the shot is in
		// flight.
		assertEquals(2, Game.view.cameraMode);
		assertEquals(2, weapons.projectileType);
		for (int i = 0; i < 2000 && battle.curSide == 0; i++) {
			Emulator.frames(1);
		}
		assertEquals(1, battle.curSide);
		assertTrue(battle.units[1][target][4] < 100);
	}

	@Test
	public void aTurnThatRunsOutOfTimeGivesTheNextUnitAFullTurn() throws Exception {
		startMatch(3, 5);
		WeaponsTest.clearObjects();
		untilTurnOf(0);
		Battle battle = Game.battle;
		// With the computer off, side 1 takes keys, so its move and timer can be checked.
		battle.aiControlled[1] = false;
		// Setting the private deadline one second in the past makes the current turn run out on
		// the next frames.
		Field end = Battle.class.getDeclaredField("endMillis");
		end.setAccessible(true);
		end.setLong(battle, System.currentTimeMillis() - 1000);
		untilTurnOf(1);
		assertTrue(battle.remainingSeconds() >= 58);
		int[] unit = battle.units[1][battle.curUnit];
		int x = unit[0];
		holdFor(Canvas.LEFT, 30);
		// If the left hold did not move the unit, right is held as long; otherwise a one-frame tap
		// keeps it off x.
		holdFor(Canvas.RIGHT, unit[0] == x ? 30 : 1);
		Emulator.frames(40);
		assertEquals(1, battle.curSide);
		assertTrue(unit[0] != x);
		assertTrue(battle.remainingSeconds() >= 55);
	}

	@Test
	public void collidesStopsJustBeforeTheFirstGroundPixelPastTheStart() {
		startMatch(2, 3);
		GameView.explode(200, 60, 30);
		GameView.fillSpan(190, 210, 70);
		Hero weapons = Game.weapons;
		// The line stops at row 69, one above the refilled row 70. Starting on row 70 and going up
		// finds nothing, so the start pixel is not tested.
		assertTrue(weapons.collides(200, 50, 200, 80));
		assertEquals(200, weapons.hitX);
		assertEquals(69, weapons.hitY);
		assertFalse(weapons.collides(200, 70, 200, 50));
		assertFalse(weapons.collides(-60, -60, -10, -10));
	}

	@Test
	public void damageFallsOffWithTheRingsAndFallsAndWaterHurt() {
		startMatch(2, 3);
		Battle battle = Game.battle;
		floorUnderCrater();
		int[][] units = battle.units[1];
		int[] distances = {10, 20, 30};
		for (int unit = 0; unit < 3; unit++) {
			units[unit][0] = 300 + distances[unit];
			units[unit][1] = 149;
			units[unit][4] = 100;
			units[unit][13] = 0;
		}
		// The units are 10, 20 and 30 px from the centre. Column 13 gets about -34, about -10 and
		// nothing, and the nearest unit's column 9 becomes 4.
		battle.damageArea(300, 149, 16);
		assertTrue(units[0][13] <= -32 && units[0][13] >= -36);
		assertTrue(units[1][13] <= -8 && units[1][13] >= -12);
		assertEquals(0, units[2][13]);
		assertEquals(4, units[0][9]);

		// A unit landing faster than 24 queues its speed as damage.
		units[0][0] = 320;
		units[0][1] = 120;
		units[0][5] = 0;
		units[0][6] = 28;
		units[0][9] = 0;
		units[0][13] = 0;
		// One below the water line turns into a grave.
		units[1][1] = GameView.groundLine;
		units[1][5] = 0;
		units[1][6] = 0;
		battle.updateUnits();
		assertEquals(-30, units[0][13]);
		assertEquals(149, units[0][1]);
		assertEquals(8, units[1][9]);
		assertEquals(-100000, units[1][4]);
	}

	@Test
	public void aFallingUnitStandsOnTheHeadOfTheFirstUnitOfSideZero() {
		startMatch(2, 3);
		Battle battle = Game.battle;
		floorUnderCrater();
		for (int side = 0; side < 2; side++) {
			for (int unit = 1; unit < 4; unit++) {
				// Moving every other unit to x 40 leaves only these two rows close enough to meet.
				battle.units[side][unit][0] = 40;
			}
		}
		int[] below = battle.units[0][0];
		int[] faller = battle.units[1][0];
		int[][] rows = {{320, 149, 0, 0, 100, 0, 0}, {320, 110, 0, 0, 100, 0, 2}};
		System.arraycopy(rows[0], 0, below, 0, 7);
		System.arraycopy(rows[1], 0, faller, 0, 7);
		below[9] = faller[9] = 0;
		for (int i = 0; i < 30; i++) {
			battle.updateUnits();
		}
		// The faller rests at 133, 16 px above the lower unit's y of 149.
		assertEquals(133, faller[1]);
		assertEquals(149, below[1]);
	}

	@Test
	public void turnsSkipDoneSidesAndDeadUnits() throws Exception {
		startMatch(3, 5);
		untilTurnOf(0);
		Battle battle = Game.battle;
		Game.view.trackingObject = true;
		battle.sideDone[1] = true;
		// Addition binds before &, so this is (last + 1) & 3, wrapping 3 to 0. Killing that unit
		// and marking side 1 done makes side 2 go next, with the unit after it.
		int next = ((int[]) Emulator.field(battle, "lastUnit"))[2] + 1 & 3;
		battle.units[2][next][4] = -100000;
		battle.nextTurn();
		assertEquals(2, battle.curSide);
		assertEquals((next + 1) & 3, battle.curUnit);
		assertEquals(2, battle.units[2][battle.curUnit][11]);
	}

	@Test
	public void theComputerAimsAtAShotLandingAmongItsEnemies() throws Exception {
		startMatch(2, 11);
		untilTurnOf(0);
		Battle battle = Game.battle;
		battle.aiControlled[0] = true;
		int[] me = battle.units[0][battle.curUnit];
		for (int i = 0; i < 3000 && Battle.turnPhase != 1; i++) {
			Emulator.frames(1);
		}
		assertEquals(1, Battle.turnPhase);
		// Phase 1 means the computer has chosen its aim; the chosen angle and power sit in private
		// fields.
		int angle = ((Integer) Emulator.field(battle, "chargeAngle")).intValue();
		int power = ((Integer) Emulator.field(battle, "chargeLimit")).intValue();
		Hero weapons = Game.weapons;
		assertTrue(weapons.simulateShot(me[0], me[1] - 16, angle, power, me[11]));
		int enemies = 0;
		int allies = 0;
		for (int side = 0; side < 2; side++) {
			for (int unit = 0; unit < 4; unit++) {
				int[] u = battle.units[side][unit];
				int dx = u[0] - weapons.landX;
				int dy = u[1] - weapons.landY;
				// Only units within the square root of 128 (about 11 px) of the landing point are
				// counted.
				if (u[4] >= 0 && dx * dx + dy * dy < 128) {
					if (side == 0) {
						allies++;
					} else {
						enemies++;
					}
				}
			}
		}
		assertTrue(enemies > allies);
		// The shot it fires takes that aim and power.
		for (int i = 0; i < 400 && weapons.projectileType == 0; i++) {
			Emulator.frames(1);
		}
		// Speed is the table value times power, shifted right by 4; for example, power 48 triples
		// it.
		assertEquals(GameView.cosTable[angle] * power >> 4, Emulator.field(weapons, "speedX"));
		assertEquals(GameView.sinTable[angle] * power >> 4, Emulator.field(weapons, "speedY"));
	}
}
