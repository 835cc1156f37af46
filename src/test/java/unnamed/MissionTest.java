package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MissionTest {
	/** Starts mission row from the main menu's missions list and runs its loader. */
	static void startMission(int row, long seed) {
		Emulator.toMainMenu();
		Game.rng.setSeed(seed);
		Game.menu.selected = 3;
		Emulator.press(Canvas.FIRE);
		for (int i = 0; i < row; i++) {
			Emulator.press(Canvas.DOWN);
		}
		Emulator.press(Canvas.FIRE);
		for (int i = 0; i < 100 && Game.mode != Game.MODE_BATTLE; i++) {
			Emulator.frames(1);
		}
		assertEquals(Game.MODE_BATTLE, Game.mode);
	}

	static void kill(int side) {
		for (int unit = 0; unit < 4; unit++) {
			Game.battle.units[side][unit][4] = -100000;
		}
	}

	@Test
	public void aMissionFromTheFileStartsWithItsGoalAndIsWonAndRecorded() {
		Mission.saveRecord(Mission.RECORDS + 2, 0);
		startMission(2, 2);
		Mission mission = Game.mission;
		assertEquals(3, mission.settings[7]);
		assertEquals(2, Game.units.computeStat(0));
		kill(1);
		Emulator.frames(1);
		assertTrue(mission.finished);
		assertTrue(Game.view.victory);
		assertEquals(4, Game.view.cameraMode);
		assertEquals(1, Mission.getRecord(Mission.RECORDS + 2, 0));
		assertTrue(Mission.names()[2].endsWith("*"));
	}

	/** Ends the current mission's check for goal with nothing else changed, and says how. */
	static int check(int goal) {
		Mission mission = Game.mission;
		mission.settings[7] = goal;
		mission.finished = false;
		Game.view.victory = false;
		Game.view.update();
		return !mission.finished ? 0 : Game.view.victory ? 1 : -1;
	}

	@Test
	public void eachGoalIsWonAndLostOnItsOwnTerms() {
		startMission(0, 0);
		Battle battle = Game.battle;
		int[] watched = Game.units.objects[0];
		assertEquals(8, watched[7]);
		Units units = Game.units;
		for (int goal = 1; goal <= 12; goal++) {
			kill(0);
			assertEquals("goal " + goal, -1, check(goal));
			battle.units[0][0][4] = 100;
		}
		// Goals that need every enemy dead, and those that also watch an object.
		int[] enemiesDead = {1, 2, 3, 7, 8, 11, 12};
		for (int i = 0; i < enemiesDead.length; i++) {
			battle.units[1][0][4] = 100;
			assertEquals(0, check(enemiesDead[i]));
			kill(1);
			assertEquals(1, check(enemiesDead[i]));
		}
		battle.units[1][0][4] = 100;
		int[] watching = {1, 2, 6, 8, 11};
		for (int i = 0; i < watching.length; i++) {
			watched[8] = 0;
			assertEquals(-1, check(watching[i]));
			watched[8] = 50;
			assertEquals(0, check(watching[i]));
		}
		watched[8] = 100;
		assertEquals(1, check(2));
		assertEquals(1, check(6));
		// Collectibles: five taken wins 4, none left wins 5, and 9 fails once five cannot be had.
		units.stats[7][2] = 5;
		assertEquals(1, check(4));
		units.stats[7][2] = 2;
		units.stats[7][0] = 1;
		assertEquals(0, check(5));
		assertEquals(-1, check(9));
		units.stats[7][0] = 0;
		assertEquals(1, check(5));
		units.stats[7][2] = 5;
		assertEquals(0, check(9));
		// Flags: won once none stands.
		assertEquals(1, check(10));
		units.add(9, 100, 0, 0);
		assertEquals(0, check(10));
		// Free for all: one team left or none, whoever it is.
		assertEquals(0, check(13));
		kill(0);
		assertEquals(1, check(13));
		assertFalse(Game.view.resultPending);
	}

	@Test
	public void sweepIsWonWhenItsLastCollectibleIsPickedUp() {
		startMission(4, 4);
		Emulator.frames(60);
		int[] unit = Game.battle.units[0][0];
		for (int slot = 0; slot < 3; slot++) {
			assertFalse(Game.mission.finished);
			int[] collectible = Game.units.objects[slot];
			collectible[0] = unit[0] << 16;
			collectible[1] = unit[1] << 16;
			Emulator.frames(1);
			assertEquals(2, collectible[2]);
		}
		assertTrue(Game.mission.finished);
		assertTrue(Game.view.victory);
	}

	@Test
	public void aMissionsWatchedObjectRestsOnGroundAfterTheMapLoads() {
		for (int seed = 0; seed < 5; seed++) {
			startMission(7, seed);
			Emulator.frames(60);
			int[] base = Game.units.objects[Game.mission.settings[11]];
			assertEquals(1, base[2]);
			assertTrue(Battle.isValidTile(base[0] >> 16, (base[1] >> 16) + 1));
		}
	}

	@Test
	public void aWinWithAnOverflowedScoreStillShowsTheStar() {
		Mission.saveRecord(Mission.RECORDS + 1, 0);
		startMission(1, 1);
		Mission mission = Game.mission;
		// The goal-2 record is ten times over each turn: one more turn takes it past the int range.
		Mission.saveRecord(mission.settings[11], Integer.MAX_VALUE / 5);
		Game.view.trackingObject = true;
		Game.battle.nextTurn();
		Mission.saveRecord(mission.settings[11], 48);
		assertTrue(mission.score < 0);
		kill(1);
		Emulator.frames(1);
		assertTrue(Game.view.victory);
		assertTrue(Mission.names()[1].endsWith("*"));
	}
}
