/*
 * Weapon tests on seeded two-side matches. The weapon menu is opened by a soft key and driven with
 * taps, while other shots are fired directly through Game.weapons.fire with a weapon number, a
 * start point and two further values. Frames are then stepped until projectileType returns to 0.
 * The arena helper builds a flat floor under the current unit, so that craters and landing points
 * can be checked with pixelAt and the unit's position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WeaponsTest {
	/** Presses a key for one frame and lets it go the next, as the menu reads releases. */
	static void tap(int action) {
		Emulator.hold(action, true);
		Emulator.frames(1);
		Emulator.hold(action, false);
		Emulator.frames(1);
	}

	/** A match on the player's turn, with a flat floor at row 150 from x 200 to 440 under open sky. */
	static int[] arena(long seed) {
		BattleTest.startMatch(2, seed);
		clearObjects();
		BattleTest.untilTurnOf(0);
		// Blasts of radius 60 at x 260, 320 and 380, on rows 100 and 40, overlap and open the sky
		// over the whole floor from 200 to 440.
		for (int x = 260; x <= 380; x += 60) {
			GameView.explode(x, 100, 60);
			GameView.explode(x, 40, 60);
		}
		// Rows 150 to 169 are filled, so the floor's top is row 150, and the unit is then put on
		// it at x 320.
		for (int y = 150; y < 170; y++) {
			GameView.fillSpan(200, 440, y);
		}
		Battle battle = Game.battle;
		int[] unit = battle.units[0][battle.curUnit];
		unit[0] = 320;
		unit[1] = 150;
		return unit;
	}

	/** No mines or barrels, so nothing but the weapons under test goes off. */
	static void clearObjects() {
		// Index 2 of every object is set to 0, the value the other tests read as gone.
		for (int i = 0; i < Game.units.objects.length; i++) {
			Game.units.objects[i][2] = 0;
		}
	}

	static void openMenu() {
		// The raw key code depends on keysSwapped: -7 when swapped, otherwise -6. Both press and
		// release are sent before any frame runs.
		Emulator.game().setKey(Game.keysSwapped ? -7 : -6, true);
		Emulator.game().setKey(Game.keysSwapped ? -7 : -6, false);
		// Runs at most 60 frames until menuState reaches 2, the value the tests expect while the
		// menu is shown.
		for (int i = 0; i < 60 && Hero.menuState != 2; i++) {
			Emulator.frames(1);
		}
	}

	@Test
	public void theMenuHandsALimitedWeaponToTheUnitAndFiringSpendsIt() {
		BattleTest.startMatch(2, 21);
		clearObjects();
		BattleTest.untilTurnOf(0);
		Battle battle = Game.battle;
		openMenu();
		assertEquals(2, Hero.menuState);
		// An empty slot cannot be taken: the airstrike starts with none.
		tap(Canvas.RIGHT);
		tap(Canvas.RIGHT);
		assertEquals(5, Hero.menuLayout[Game.weapons.menuColumn][Game.weapons.menuRow]);
		tap(Canvas.FIRE);
		assertEquals(2, Hero.menuState);
		// Two taps left and one down reach the cell whose FIRE closes the menu within 30 frames
		// and puts 1 in the unit's slot 11.
		tap(Canvas.LEFT);
		tap(Canvas.LEFT);
		tap(Canvas.DOWN);
		tap(Canvas.FIRE);
		Emulator.frames(30);
		assertEquals(0, Hero.menuState);
		assertEquals(1, battle.units[0][battle.curUnit][11]);
		assertEquals(1, Game.view.cameraMode);
		BattleTest.holdFor(Canvas.UP, 8);
		BattleTest.holdFor(Canvas.FIRE, 6);
		Emulator.frames(1);
		assertEquals(1, Game.weapons.projectileType);
		// After this single shot, side 0's count for weapon 1 is 4.
		assertEquals(4, Hero.ammo[0][1][0]);
	}

	/** Runs frames until the shot in flight is over. */
	static int untilLanded(int most) {
		// Returns the frames spent, capped at most, so a caller can tell a shot that ended in time
		// from one that was cut off.
		int frames = 0;
		while (Game.weapons.projectileType != 0 && frames < most) {
			Emulator.frames(1);
			frames++;
		}
		return frames;
	}

	@Test
	public void fusedShotsWaitClustersSplitAndStrikesFallFromAbove() {
		arena(31);
		Hero weapons = Game.weapons;
		// Fired from 16 rows above the floor, the shot is still in flight above row 150 after 50
		// frames. A frame count above zero then shows it had not already ended.
		weapons.fire(1, 320, 134, 3072, 0);
		Emulator.frames(50);
		assertEquals(1, weapons.projectileType);
		assertTrue(weapons.posY < 150);
		int frames = untilLanded(30);
		assertTrue(frames > 0 && frames < 30);
		Emulator.frames(5);
		assertEquals(1, GameView.pixelAt(320, 150));

		// The unit is moved to x 220, away from x 320 where the cluster is fired.
		arena(31)[0] = 220;
		weapons = Game.weapons;
		weapons.fire(8, 320, 134, 3072, 0);
		Emulator.frames(62);
		assertTrue(weapons.split);
		untilLanded(200);
		for (int i = 0; i < weapons.fragments.length; i++) {
			assertEquals(0, weapons.fragments[i][4]);
		}

		arena(31)[0] = 220;
		weapons = Game.weapons;
		// Fired at row -200, the strikes start at that row, and pixels at x 288 and 352, 32 either
		// side of 320, are checked just under the floor.
		weapons.fire(5, 320, -200, 1024, 0);
		assertEquals(-200, weapons.strikes[0][1]);
		assertEquals(352, weapons.strikes[4][0]);
		untilLanded(300);
		Emulator.frames(5);
		assertEquals(1, GameView.pixelAt(288, 151));
		assertEquals(1, GameView.pixelAt(352, 151));
	}

	@Test
	public void teleportJetpackAndDrillRunInTheUnitsState() {
		int[] unit = arena(33);
		Battle battle = Game.battle;
		Hero weapons = Game.weapons;
		// Teleport to (260, 140): unit[9] is 11 at once and 0 again within 25 frames, with the
		// unit at x 260 and waitFrames counting.
		weapons.fire(9, 260, 140, 0, 0);
		assertEquals(11, unit[9]);
		Emulator.frames(25);
		assertEquals(260, unit[0]);
		assertEquals(0, unit[9]);
		assertTrue(battle.waitFrames > 0);

		// The jetpack lifts off on select, straight away or after aiming, and up steers it.
		for (int aimed = 0; aimed < 2; aimed++) {
			unit = arena(33);
			battle = Game.battle;
			// Row 149 is one row above the floor, and weapon 12 is chosen directly in slot 11.
			unit[1] = 149;
			unit[11] = 12;
			// On the second pass, two frames of UP leave unit[9] at 3 before FIRE, which covers
			// lift-off after aiming.
			if (aimed == 1) {
				BattleTest.holdFor(Canvas.UP, 2);
				assertEquals(3, unit[9]);
			}
			BattleTest.holdFor(Canvas.FIRE, 1);
			Emulator.frames(1);
			assertEquals(14, unit[9]);
			assertEquals(1, Hero.ammo[0][12][0]);
			int y = unit[1];
			assertTrue(y < 149);
			// Ten frames of UP lift the unit more than 20 rows, and a deadline of 0 then ends the
			// flight on the next frame.
			BattleTest.holdFor(Canvas.UP, 10);
			assertTrue(unit[1] < y - 20);
			battle.deadlineMillis = 0;
			Emulator.frames(1);
			assertEquals(0, unit[9]);
		}

		unit = arena(33);
		battle = Game.battle;
		// A second floor at rows 200 to 209 lies under the first, with open air between rows 170
		// and 199.
		for (int y = 200; y < 210; y++) {
			GameView.fillSpan(200, 440, y);
		}
		Game.weapons.fire(14, 320, 134, 1024, 0);
		assertEquals(16, unit[9]);
		Emulator.frames(30);
		// After 30 frames the drill is below row 150, and pixelAt(320, 152) reads 1.
		assertTrue(unit[1] > 150);
		assertEquals(1, GameView.pixelAt(320, 152));
		// Open ground ahead ends the drilling and the turn.
		for (int i = 0; i < 60 && unit[9] == 16; i++) {
			Emulator.frames(1);
		}
		assertTrue(battle.waitFrames > 0);
	}

	@Test
	public void theRopesHookHoldsAndPullsTheUnitAcross() {
		int[] unit = arena(35);
		Battle battle = Game.battle;
		Hero weapons = Game.weapons;
		// A wall from x 380 to 390 and rows 40 to 149 stands to the right of the unit at 320.
		for (int y = 40; y < 150; y++) {
			GameView.fillSpan(380, 390, y);
		}
		// The hook lands on the wall's left face at x 379, above row 80, and 30 frames of FIRE
		// pull the unit to within 4 pixels of it.
		weapons.fire(18, 320, 134, 3584, 100);
		untilLanded(40);
		assertEquals(13, unit[9]);
		assertEquals(379, battle.shadowX);
		assertTrue(battle.shadowY < 80);
		BattleTest.holdFor(Canvas.FIRE, 30);
		assertEquals(0, unit[9]);
		assertTrue(Math.abs(unit[0] - battle.shadowX) < 4);

		// From the edge of a ledge, a hook held on the floor below pulls the unit's feet all the way to it.
		unit = arena(35);
		battle = Game.battle;
		weapons = Game.weapons;
		// The floor from x 330 rises to row 110, so the unit at (330, 109) stands on the ledge's
		// edge.
		for (int y = 110; y < 150; y++) {
			GameView.fillSpan(330, 440, y);
		}
		unit[0] = 330;
		unit[1] = 109;
		// Fired from 16 rows above the feet, the hook holds at row 149 on the lower floor, and
		// FIRE pulls the feet to within 4 pixels of it on both axes.
		weapons.fire(18, 330, 93, 1536, 100);
		untilLanded(40);
		assertEquals(13, unit[9]);
		assertEquals(149, battle.shadowY);
		BattleTest.holdFor(Canvas.FIRE, 30);
		assertEquals(0, unit[9]);
		assertTrue(Math.abs(unit[0] - battle.shadowX) < 4);
		assertTrue(Math.abs(unit[1] - battle.shadowY) < 4);
	}

	@Test
	public void aPunchKnocksTheUnitInFrontAndEndsTheTurn() {
		int[] unit = arena(37);
		Battle battle = Game.battle;
		// The enemy stands 10 pixels right of the unit, with 100 in slot 4 and 0 in slot 13, so
		// any change in slot 13 comes from the punch.
		int[] enemy = battle.units[1][0];
		enemy[0] = 330;
		enemy[1] = 150;
		enemy[4] = 100;
		enemy[13] = 0;
		unit[2] = 0;
		unit[11] = 4;
		// One frame of FIRE with weapon 4 puts unit[9] at 15. Within 8 frames the enemy's slot 13
		// falls to -12 or less, and 5 frames later the unit is back at 0 with waitFrames counting.
		BattleTest.holdFor(Canvas.FIRE, 1);
		assertEquals(15, unit[9]);
		Emulator.frames(8);
		assertTrue(enemy[13] <= -12);
		assertEquals(4, enemy[9]);
		Emulator.frames(5);
		assertEquals(0, unit[9]);
		assertTrue(battle.waitFrames > 0);
	}
}
