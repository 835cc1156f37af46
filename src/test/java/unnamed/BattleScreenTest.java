package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleScreenTest {
	private static Field field(String name) throws Exception {
		Field f = BattleScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(String name) throws Exception {
		return field(name).get(Game.miniGame);
	}

	private static void set(String name, Object value) throws Exception {
		field(name).set(Game.miniGame, value);
	}

	private static int[][] table(String name) throws Exception {
		return (int[][]) get(name);
	}

	private static void start(boolean endless) {
		Emulator.toMainMenu();
		Game.startMiniGame(2, endless);
	}

	/** Holds fire for one update, which moves the lane on by one, then releases it: the shot. */
	private static void fire() {
		Emulator.hold(Canvas.FIRE, true);
		Emulator.frames(1);
		Emulator.hold(Canvas.FIRE, false);
		Emulator.frames(1);
	}

	@Test
	public void missileFromTheMenuDestroysAFallingArrowFor73Points() throws Exception {
		Emulator.toMainMenu();
		Game.rng.setSeed(6);
		for (int i = 0; i < 10; i++) {
			Emulator.press(Canvas.DOWN);
		}
		assertEquals("Missile defence", Game.text.get(Menu.MAIN[Game.menu.selected]));
		Emulator.press(Canvas.FIRE);
		assertEquals(Game.MODE_MINI, Game.mode);
		assertTrue(Game.miniGame instanceof BattleScreen);
		Emulator.frames(1);
		int[] arrow = table("arrows")[0];
		int cursorY = Game.height >> 1;
		// Steer the cursor onto the row where the first arrow will cross the cursor's height.
		int crossX = arrow[0] + arrow[2] * (cursorY - (arrow[1] >> 16)) >> 16;
		int action = crossX < (Game.width >> 1) ? Canvas.LEFT : Canvas.RIGHT;
		Emulator.hold(action, true);
		while (Math.abs((Integer) get("cursorX") - crossX) > 2) {
			Emulator.frames(1);
		}
		Emulator.hold(action, false);
		int cursorX = (Integer) get("cursorX");
		fire();
		assertEquals(98, get("ammo"));
		// The middle launcher's missile climbs 2 px an update towards the marked target.
		int[] missile = table("missiles")[0];
		assertEquals(Game.height - 26, missile[1] >> 16);
		assertEquals(cursorX, missile[4]);
		while (missile[3] != 0) {
			Emulator.frames(1);
		}
		assertEquals(-1, table("targets")[0][2]);
		// Trails and the burst are particles: their types exist before any battle has run.
		Field slots = Particles.class.getDeclaredField("slots");
		slots.setAccessible(true);
		int live = 0;
		for (int[] p : (int[][]) slots.get(Game.particles)) {
			live += p[6] != 0 ? 1 : 0;
		}
		assertTrue(live > 0);
		// Ten updates on, a ripple grows where the target was.
		Emulator.frames(10);
		int[] ripple = table("ripples")[0];
		assertEquals(cursorX, ripple[0]);
		assertTrue(ripple[2] > 0);
		// A freed slot may be refilled by a new arrow at the top in the same update.
		int score = 0;
		for (int y = 0; arrow[3] != 0 && arrow[1] >> 16 >= y;) {
			y = arrow[1] >> 16;
			score = (Integer) get("score");
			Emulator.frames(1);
		}
		assertEquals(73, (Integer) get("score") - score);
		assertEquals(-1, field("endDelay").get(null));
		Emulator.toMainMenu();
	}

	@Test
	public void launchIsRefusedAtOrBelowTheLauncher() throws Exception {
		start(false);
		// Each press of one update moves the lane on: 1, 2, then 0. Aimed at the middle
		// launcher's height and below the right one, the target slot is freed, no missile flies
		// and no ammo is spent; one pixel above the left launcher it flies.
		for (int y : new int[] {Game.height - 24, Game.height - 40}) {
			field("cursorY").set(null, y);
			fire();
			assertEquals(0, table("missiles")[0][3]);
			assertEquals(-1, table("targets")[0][2]);
		}
		assertEquals(99, get("ammo"));
		field("cursorY").set(null, Game.height - 33);
		fire();
		assertEquals(-131072, table("missiles")[0][3]);
		assertEquals(0, table("targets")[0][2]);
		assertEquals(98, get("ammo"));
		Emulator.toMainMenu();
	}

	/** One update with a ripple of the given age and an arrow 8 px right of and 18 px below its centre. */
	private static boolean survives(int age) throws Exception {
		start(false);
		int x = Game.width >> 1;
		int y = Game.height >> 1;
		int[] ripple = table("ripples")[0];
		ripple[0] = x;
		ripple[1] = y;
		ripple[2] = age;
		// Slot 10: new arrows fill the first free slots, at most six live.
		int[] arrow = table("arrows")[10];
		int[] row = {x + 8 << 16, y + 18 << 16, 0, 1, x, 10000, 0};
		System.arraycopy(row, 0, arrow, 0, row.length);
		Emulator.frames(1);
		assertEquals(arrow[3] == 0 ? 73 : 0, get("score"));
		return arrow[3] != 0;
	}

	@Test
	public void rippleRadiusIsHalfTheAgeGrowingAndHalfTheRestShrinking() throws Exception {
		// Gaps are cut by 8 a side: the arrow counts as 10 px away.
		assertTrue(survives(20));
		assertFalse(survives(22));
		assertFalse(survives(106));
		assertTrue(survives(108));
		Emulator.toMainMenu();
	}

	@Test
	public void wavesAddAmmoAndOnlyThePlainModeStopsAtWaveFour() throws Exception {
		for (boolean endless : new boolean[] {false, true}) {
			start(endless);
			set("spawned", 20);
			Emulator.frames(1);
			assertEquals(1, get("wave"));
			assertEquals(119, get("ammo"));
			set("wave", 3);
			set("spawned", 50);
			Emulator.frames(1);
			assertEquals(4, get("wave"));
			assertEquals(129, get("ammo"));
			assertEquals(!endless, get("gameOver"));
		}
		Emulator.toMainMenu();
	}

	@Test
	public void landingEndsTheGame32UpdatesLaterAndFireLeavesIt() throws Exception {
		start(false);
		int[] site = {Game.width >> 1, Game.height - 24};
		int[] row = {site[0] << 16, site[1] - 5 << 16, 0, 65536, site[0], site[1], 1};
		System.arraycopy(row, 0, table("arrows")[10], 0, row.length);
		Emulator.frames(2);
		assertEquals(0, table("arrows")[10][3]);
		Emulator.frames(30);
		assertFalse((Boolean) get("gameOver"));
		Emulator.frames(1);
		assertTrue((Boolean) get("gameOver"));
		Emulator.press(Canvas.FIRE);
		assertEquals(Game.MODE_MENU, Game.mode);
	}
}
