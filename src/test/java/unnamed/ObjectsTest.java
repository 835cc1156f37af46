/*
 * Tests map objects in seeded two-side matches: a crate dropped at turn end, a mine set off by a
 * nearby unit with a barrel in its blast, and crates that reach the water. Each test starts a
 * match through BattleTest, clears the existing objects with WeaponsTest.clearObjects so that only
 * the objects under test act, and then edits terrain and the object and unit arrays directly
 * between frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ObjectsTest {
	/** Ground from x0 to x1 at row y, open air above it. */
	static void ledge(int x0, int x1, int y) {
		// Blasts of radius 12, centred 12 rows above y and every 8 pixels along the span, overlap
		// and clear the air above it.
		for (int x = x0; x <= x1; x += 8) {
			GameView.explode(x, y - 12, 12);
		}
		// Rows y to y+7 are then filled, so the ledge's top surface is row y.
		for (int row = y; row < y + 8; row++) {
			GameView.fillSpan(x0, x1, row);
		}
	}

	@Test
	public void aDroppedCrateIsFollowedDownAndPickedUpByAUnitWalkingIntoIt() throws Exception {
		BattleTest.startMatch(2, 42);
		WeaponsTest.clearObjects();
		BattleTest.untilTurnOf(0);
		Battle battle = Game.battle;
		// Side 1 walks into the crate by hand later, so its AI control is turned off.
		battle.aiControlled[1] = false;
		// The private turnCountdown is zeroed by reflection before the turn is ended, and the test
		// then waits up to 300 frames for camera mode 5 with a crate in the last slot.
		Field countdown = Battle.class.getDeclaredField("turnCountdown");
		countdown.setAccessible(true);
		countdown.setInt(battle, 0);
		Game.weapons.endTurn(battle.getCursorX(), battle.getCursorY());
		Units units = Game.units;
		for (int i = 0; i < 300 && Game.view.cameraMode != 5; i++) {
			Emulator.frames(1);
		}
		assertEquals(5, Game.view.cameraMode);
		int[] crate = units.objects[units.lastSlot];
		assertEquals(3, crate[2]);
		assertEquals(1, crate[7]);
		Emulator.frames(1);
		// The camera is centred on the tracked object: its left edge plus half the screen width
		// equals trackedX.
		assertEquals(units.trackedX(), Game.view.cameraX + (GameView.screenWidth >> 1));
		// It is moved over a column with no unit near, so that nobody takes it on landing.
		int best = 0;
		// For each x from 60 to 450 in steps of 10, near is the distance to the closest of the
		// eight units; the x with the largest such distance wins, and on a tie the first one is
		// kept.
		for (int x = 60, far = -1; x < 460; x += 10) {
			int near = 512;
			for (int side = 0; side < 2; side++) {
				for (int unit = 0; unit < 4; unit++) {
					near = Math.min(near, Math.abs(battle.units[side][unit][0] - x));
				}
			}
			if (near > far) {
				far = near;
				best = x;
			}
		}
		// Only the whole-pixel part in the upper 16 bits is set, and the fraction is dropped.
		crate[0] = best << 16;
		for (int i = 0; i < 300 && crate[2] == 3; i++) {
			Emulator.frames(1);
		}
		assertEquals(1, crate[2]);
		int x = crate[0] >> 16;
		int y = crate[1] >> 16;
		// A ledge from x-40 to x+8 at the landing row gives the unit flat ground to walk right
		// onto the crate, and the crate is snapped to that row.
		ledge(x - 40, x + 8, y);
		crate[1] = y << 16;
		BattleTest.untilTurnOf(1);
		int weapon = crate[9];
		int before = Hero.ammo[1][weapon][0];
		int[] unit = battle.units[1][battle.curUnit];
		// The current side-1 unit is put 30 pixels left of the crate and walks right for at most
		// 40 frames.
		unit[0] = x - 30;
		unit[1] = y;
		Emulator.hold(Canvas.RIGHT, true);
		for (int i = 0; i < 40 && crate[2] == 1; i++) {
			Emulator.frames(1);
		}
		Emulator.hold(Canvas.RIGHT, false);
		assertEquals(2, crate[2]);
		// For unit 2, the expected value is 258.
		assertEquals((1 << 8) + battle.curUnit, crate[11]);
		// A negative ammo count stays as it is, and any other count rises by one.
		assertEquals(before < 0 ? before : before + 1, Hero.ammo[1][weapon][0]);
		Emulator.frames(45);
		assertEquals(0, crate[2]);
	}

	@Test
	public void minesArmNearUnitsAndBlowUpAndBarrelsBurstInBlasts() {
		BattleTest.startMatch(2, 43);
		WeaponsTest.clearObjects();
		BattleTest.untilTurnOf(0);
		Battle battle = Game.battle;
		Units units = Game.units;
		ledge(200, 300, 150);
		int mine = units.add(0, 260, 150, 0);
		int barrel = units.add(4, 230, 150, 0);
		int[] unit = battle.units[1][0];
		unit[0] = 290;
		unit[1] = 150;
		unit[4] = 100;
		unit[13] = 0;
		// At 30 pixels the mine stays at state 1; moving the unit to 270, 10 pixels away, changes
		// it to 2 within one frame.
		Emulator.frames(3);
		assertEquals(1, units.objects[mine][2]);
		unit[0] = 270;
		Emulator.frames(1);
		assertEquals(2, units.objects[mine][2]);
		// State 2 lasts through 30 more frames and ends within 5 more, leaving unit[13] below
		// zero.
		for (int i = 0; i < 30; i++) {
			Emulator.frames(1);
			assertEquals(2, units.objects[mine][2]);
		}
		Emulator.frames(5);
		assertEquals(0, units.objects[mine][2]);
		assertTrue(unit[13] < 0);
		// The barrel 30 pixels away was in the mine's blast and burst.
		assertEquals(0, units.objects[barrel][2]);
		assertEquals(1, units.stats[4][1]);
		assertEquals(0, units.stats[4][0]);
	}

	@Test
	public void objectsInTheWaterAreGoneAndCounted() {
		BattleTest.startMatch(2, 45);
		WeaponsTest.clearObjects();
		Units units = Game.units;
		// Both crates count in computeStat before any frame runs.
		int crate = units.add(2, 5, GameView.groundLine - 2, 0);
		units.add(2, 40, 0, 0);
		assertEquals(2, units.computeStat(2));
		Emulator.frames(3);
		assertEquals(0, units.objects[crate][2]);
		assertEquals(1, units.stats[2][1]);
		assertEquals(1, units.stats[2][0]);
	}
}
