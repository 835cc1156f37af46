package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;

/**
 * CannonGame: first one run through the program's own frames (update, then paint), then the rules
 * it rests on, a group each, driven through its update with the state set up by hand.
 */
@RunWith(Enclosed.class)
public class CannonGameTest {
	/** The program's frame loop, from the main menu: a shot from the cannon hits a jumper. */
	public static class InTheGame {
		@After
		public void back() {
			CannonGameTest.back();
		}

		@Test
		public void theCannonMovesFiresAndAHitJumperScores() {
			Emulator.toMainMenu();
			Game.menuRequested();
			Game.menu.selected = 0;
			for (int i = 0; i < 6; i++) {
				Emulator.press(Canvas.DOWN);
			}
			assertEquals("Cannon", Game.text.get(Menu.MAIN[Game.menu.selected]));
			Emulator.press(Canvas.FIRE);
			assertEquals(Game.MODE_MINI, Game.mode);
			assertSame(Game.miniGames[0], Game.miniGame);
			CannonGame game = (CannonGame) Game.miniGame;
			assertEquals(0, get(game, "score"));
			assertEquals(3, get(game, "lives"));
			int x = get(game, "cannonPos");
			Emulator.hold(Canvas.RIGHT, true);
			Emulator.frames(1);
			Emulator.hold(Canvas.RIGHT, false);
			assertEquals(x + 8, get(game, "cannonPos"));
			// A seeking jumper 40 px ahead of the cannon, at its height and standing still.
			x += 8;
			int y = get(game, "cannonY") >> 16;
			put(jumpers(game)[0][0], 0, x + 40, y, 0);

			Emulator.hold(Canvas.FIRE, true);
			for (int i = 0; i < 10 && get(game, "score") == 0; i++) {
				Emulator.frames(1);
			}
			Emulator.hold(Canvas.FIRE, false);
			assertEquals(200, get(game, "score"));
			assertEquals(3, jumpers(game)[0][0][5]);
			assertEquals(3, get(game, "lives"));
			// The shot's smoke trail and the blast's debris are live particles, even though no
			// battle has registered the particle types.
			Emulator.frames(2);
			assertTrue(liveParticles() > 8);
		}
	}

	/** Points for a hit depend on what the jumper was doing. */
	public static class ShotAgainstJumper {
		@After
		public void back() {
			CannonGameTest.back();
		}

		private static int hit(int state) {
			CannonGame game = start(false);
			int x = get(game, "cannonPos") + 48;
			int y = (Game.height >> 1) - 40;
			put(jumpers(game)[0][0], state, x, y, 0);
			if (state == 1) {
				put(tanks(game)[0], 1, x, y + 4, 0);
			}
			shoot(game, x, y);
			game.update();
			return get(game, "score");
		}

		@Test
		public void aHitScoresByTheJumpersStateAndStartsABlastThere() {
			int[] points = {200, 125, 55, 0};
			for (int state = 0; state < 4; state++) {
				assertEquals(points[state], hit(state));
				assertEquals(3, jumpers((CannonGame) Game.miniGame)[0][0][5]);
			}
			hit(0);
			CannonGame game = (CannonGame) Game.miniGame;
			int[][] blasts = (int[][]) field(game, "explosions");
			assertEquals(get(game, "cannonPos") + 48, blasts[0][0]);
			assertEquals((Game.height >> 1) - 40, blasts[0][1]);
			assertEquals(0, blasts[0][2]);
		}
	}

	/** A jumper that reaches its tank lifts it off the map; shot while lifting, it drops it. */
	public static class TankLiftAndDrop {
		@After
		public void back() {
			CannonGameTest.back();
		}

		@Test
		public void aJumperOnItsTankLiftsItAwayAndThenChases() {
			CannonGame game = start(false);
			alone(game);
			int ground = Game.height - 32;
			put(tanks(game)[0], 0, 600, ground, 0);
			put(jumpers(game)[0][0], 0, 600, ground, 0);
			game.update();
			assertEquals(1, jumpers(game)[0][0][5]);
			assertEquals(1, tanks(game)[0][5]);

			// Both rise half a pixel an update until the jumper is above y = 32.
			int updates = 0;
			while (jumpers(game)[0][0][5] == 1 && updates < 1000) {
				game.update();
				updates++;
				if (jumpers(game)[0][0][5] == 1) {
					assertEquals(jumpers(game)[0][0][1], tanks(game)[0][1]);
				}
			}
			assertEquals(2 * (ground - 32) + 1, updates);
			assertEquals(3, tanks(game)[0][5]);
			assertEquals(2, jumpers(game)[0][0][5]);
			assertTrue(jumpers(game)[0][0][1] >> 16 < 32);
			int[][] blasts = (int[][]) field(game, "explosions");
			assertEquals(600, blasts[0][0]);
			assertEquals(0, blasts[0][2]);
		}

		@Test
		public void aDroppedTankFallsToTheGroundAndDrivesAgain() {
			CannonGame game = start(false);
			alone(game);
			int ground = Game.height - 32;
			int x = get(game, "cannonPos") + 48;
			int y = (Game.height >> 1) - 40;
			put(jumpers(game)[0][0], 1, x, y, 0);
			put(tanks(game)[0], 1, x, y, 0);
			int waves = get(game, "waveCount");
			shoot(game, x, y);
			game.update();
			assertEquals(125, get(game, "score"));
			assertEquals(2, tanks(game)[0][5]);

			int last = tanks(game)[0][1];
			int updates = 0;
			while (tanks(game)[0][5] == 2 && updates < 100) {
				game.update();
				updates++;
				assertTrue(tanks(game)[0][1] > last);
				last = tanks(game)[0][1];
			}
			assertEquals(0, tanks(game)[0][5]);
			assertEquals(ground << 16, tanks(game)[0][1]);
			// Driving again: one pixel an update along the ground.
			tanks(game)[0][2] = 65536;
			game.update();
			assertEquals((x + 1) << 16, tanks(game)[0][0]);
			assertEquals(waves, get(game, "waveCount"));
		}
	}

	/** A chaser that reaches the cannon launches it as a missile, and its fall costs a life. */
	public static class MissileAndLives {
		@After
		public void back() {
			CannonGameTest.back();
		}

		/** Puts a chaser on the cannon and runs the launching update. */
		private static CannonGame launch(boolean endless) {
			CannonGame game = start(endless);
			alone(game);
			put(jumpers(game)[0][0], 2, get(game, "cannonPos"), get(game, "cannonY") >> 16, 0);
			game.update();
			return game;
		}

		/** Updates until the missile is gone, returning how many it took. */
		private static int fall(CannonGame game) {
			int updates = 0;
			while (flag(game, "missileActive") && updates < 1000) {
				game.update();
				updates++;
			}
			return updates;
		}

		@Test
		public void aChaserOnTheCannonLaunchesTheMissile() {
			CannonGame game = launch(false);
			assertTrue(flag(game, "missileActive"));
			assertEquals(get(game, "cannonPos"), get(game, "missileX"));
			assertEquals(get(game, "cannonY") >> 16, get(game, "missileY"));
			assertEquals(-16, get(game, "missileVy"));
			// The controls are locked while it flies.
			int x = get(game, "cannonPos");
			Game.rightKey = true;
			Game.fireKey = true;
			game.update();
			Game.rightKey = false;
			Game.fireKey = false;
			assertEquals(x, get(game, "cannonPos"));
			assertEquals(0, ((int[][]) field(game, "playerShots"))[0][0]);
		}

		@Test
		public void aGameQuitWithItsMissileOutStartsAgainClean() {
			launch(false);
			CannonGame game = start(false);
			assertFalse(flag(game, "missileActive"));
			Emulator.frames(40);
			assertEquals(3, get(game, "lives"));
			assertEquals(1, get(game, "waveCount"));
		}

		@Test
		public void theMissileFallsOutAndALifeIsLost() {
			CannonGame game = launch(false);
			int y = get(game, "missileY");
			int speed = -16;
			int expected = 0;
			while (y <= Game.width << 1) {
				y += speed;
				speed += 2;
				expected++;
			}
			int waves = get(game, "waveCount");
			assertEquals(3, get(game, "lives"));
			assertEquals(expected, fall(game));
			assertEquals(2, get(game, "lives"));
			assertFalse(flag(game, "gameOver"));
			assertEquals(512, get(game, "cannonPos"));
			assertEquals(Game.height >> 1 << 16, get(game, "cannonY"));
			assertEquals(waves + 1, get(game, "waveCount"));
		}

		@Test
		public void theLastLifeEndsTheGameAndConfirmGoesToTheMenu() {
			CannonGame game = start(false);
			set(game, "lives", 1);
			set(game, "score", 1234);
			alone(game);
			put(jumpers(game)[0][0], 2, get(game, "cannonPos"), get(game, "cannonY") >> 16, 0);
			game.update();
			fall(game);
			assertEquals(0, get(game, "lives"));
			assertTrue(flag(game, "gameOver"));
			// The program's frames: the black wipe, then the score and the soft key label.
			Emulator.frames(17);
			assertEquals(Game.MODE_MINI, Game.mode);
			assertEquals(0, Emulator.pixel(2, 2));
			assertTrue(drawn(Game.height >> 1, (Game.height >> 1) + 40));
			assertTrue(drawn(Game.height - 20, Game.height - 1));
			assertEquals(1234, get(game, "score"));
			Emulator.press(Canvas.FIRE);
			assertEquals(Game.MODE_MENU, Game.mode);
		}
	}

	/**
	 * The plain mode ends at the fourth wave reset: start, cleared waves and lost lives all count.
	 * Endless mode goes on.
	 */
	public static class WaveLimit {
		@After
		public void back() {
			CannonGameTest.back();
		}

		private static void clearWave(CannonGame game) {
			for (int i = 0; i < 8; i++) {
				jumpers(game)[0][i][5] = 3;
			}
			game.update();
		}

		@Test
		public void threeClearedWavesEndIt() {
			CannonGame game = start(false);
			assertEquals(1, get(game, "waveCount"));
			clearWave(game);
			clearWave(game);
			assertEquals(3, get(game, "waveCount"));
			assertFalse(flag(game, "gameOver"));
			clearWave(game);
			assertEquals(4, get(game, "waveCount"));
			assertTrue(flag(game, "gameOver"));
			assertEquals(3, get(game, "lives"));
			// Nothing moves after the game over.
			int[] tank = tanks(game)[0].clone();
			game.update();
			assertEquals(tank[0], tanks(game)[0][0]);
		}

		@Test
		public void aLostLifeCountsAsAReset() {
			CannonGame game = start(false);
			clearWave(game);
			clearWave(game);
			alone(game);
			put(jumpers(game)[0][0], 2, get(game, "cannonPos"), get(game, "cannonY") >> 16, 0);
			game.update();
			MissileAndLives.fall(game);
			assertEquals(2, get(game, "lives"));
			assertTrue(flag(game, "gameOver"));
		}

		@Test
		public void endlessModeGoesOn() {
			CannonGame game = start(true);
			for (int i = 0; i < 6; i++) {
				clearWave(game);
			}
			assertEquals(7, get(game, "waveCount"));
			assertFalse(flag(game, "gameOver"));
		}

		@Test
		public void itStartsFromTheMainMenuEntry() {
			Emulator.toMainMenu();
			Game.menu.selected = 0;
			for (int i = 0; i < 7; i++) {
				Emulator.press(Canvas.DOWN);
			}
			assertEquals("Cannon: endless", Game.text.get(Menu.MAIN[Game.menu.selected]));
			Emulator.press(Canvas.FIRE);
			assertSame(Game.miniGames[0], Game.miniGame);
			assertTrue(flag((CannonGame) Game.miniGame, "endlessMode"));
		}
	}

	/** Back to the main menu, its first entry chosen, as the other tests expect it. */
	static void back() {
		Emulator.toMainMenu();
		Game.menu.selected = 0;
	}

	/** Starts the cannon game in one mode as the menu does, with every key up. */
	static CannonGame start(boolean endless) {
		Emulator.toMainMenu();
		Game.menuRequested();
		Game.startMiniGame(0, endless);
		Game.paused = false;
		return (CannonGame) Game.miniGame;
	}

	/**
	 * Leaves jumper 0 and tank 0 alone on the map, so that no other one gets in the way. Jumper 7
	 * stays, far above, so that the wave is not cleared when jumper 0 goes.
	 */
	static void alone(CannonGame game) {
		for (int i = 1; i < 8; i++) {
			jumpers(game)[0][i][5] = 3;
			tanks(game)[i][5] = 3;
		}
		put(jumpers(game)[0][7], 0, 0, -4000, 0);
	}

	/** Sets a jumper's or tank's state and pixel position, standing still. */
	static void put(int[] slot, int state, int x, int y, int mirror) {
		slot[0] = x << 16;
		slot[1] = y << 16;
		slot[2] = 0;
		slot[3] = 0;
		slot[5] = state;
		slot[6] = mirror;
	}

	/** A player shot at (x, y), moving right. */
	static void shoot(CannonGame game, int x, int y) {
		int[] shot = ((int[][]) field(game, "playerShots"))[0];
		shot[0] = 8;
		shot[1] = x;
		shot[2] = y;
	}

	/** Whether some pixel in the rows from top to bottom is white. */
	static boolean drawn(int top, int bottom) {
		for (int y = top; y <= bottom; y++) {
			for (int x = 0; x < Game.width; x++) {
				if (Emulator.pixel(x, y) == 0xFFFFFF) {
					return true;
				}
			}
		}
		return false;
	}

	static int liveParticles() {
		try {
			Field field = Particles.class.getDeclaredField("slots");
			field.setAccessible(true);
			int live = 0;
			for (int[] slot : (int[][]) field.get(Game.particles)) {
				if (slot[6] != 0) {
					live++;
				}
			}
			return live;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static int[][][] jumpers(CannonGame game) {
		return (int[][][]) field(game, "jumpers");
	}

	static int[][] tanks(CannonGame game) {
		return (int[][]) field(game, "tanks");
	}

	static int get(CannonGame game, String name) {
		return ((Integer) field(game, name)).intValue();
	}

	static boolean flag(CannonGame game, String name) {
		return ((Boolean) field(game, name)).booleanValue();
	}

	static Object field(CannonGame game, String name) {
		try {
			return declared(name).get(game);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(CannonGame game, String name, int value) {
		try {
			declared(name).setInt(game, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field declared(String name) {
		try {
			Field field = CannonGame.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}
}
