package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LandscapeSceneTest {
	private static Field field(String name) throws Exception {
		Field f = LandscapeScene.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static int get(String name) throws Exception {
		return field(name).getInt(Game.miniGame);
	}

	private static void set(String name, Object value) throws Exception {
		field(name).set(Game.miniGame, value);
	}

	/** Picks the main menu entry from the top and runs the loader to its end. */
	private static void start(int entry) {
		Emulator.toMainMenu();
		while (Game.menu.selected != entry) {
			Emulator.press(Canvas.DOWN);
		}
		Emulator.press(Canvas.FIRE);
		for (int n = 0; n < 40 && !Game.miniGameReady; n++) {
			Emulator.frames(1);
		}
		assertTrue(Game.miniGameReady);
	}

	/** Puts the ship over the pad at the given speeds (16.16); the pad test runs in the next update. */
	private static void touchPad(int vx, int vy) throws Exception {
		set("cameraX", 256);
		set("cameraY", 158);
		set("scrollX", 256 << 16);
		set("scrollY", 158 << 16);
		set("velocityX", vx);
		// Gravity adds 8192 before the pad test.
		set("velocityY", vy - 8192);
		Emulator.frames(1);
	}

	/** Runs frames until the wreck or the landing is over and the ship flies again. */
	private static void settle() throws Exception {
		for (int n = 0; n < 200 && get("state") != 1; n++) {
			Emulator.frames(1);
		}
		assertEquals(1, get("state"));
	}

	@Test
	public void landingLoadsFromTheMenuAndCrashesIntoTheTerrain() throws Exception {
		Emulator.toMainMenu();
		Game.rng.setSeed(1);
		for (int n = 0; n < 12 && !"Landing".equals(Game.text.get(Menu.MAIN[Game.menu.selected])); n++) {
			Emulator.press(Canvas.DOWN);
		}
		assertEquals(8, Game.menu.selected);
		Emulator.press(Canvas.FIRE);
		assertTrue(Game.miniGame instanceof LandscapeScene);
		// The loading screen shows while the loader runs one step a frame.
		assertFalse(Game.miniGameReady);
		assertEquals(0, Emulator.pixel(2, 2));
		for (int n = 0; n < 40 && !Game.miniGameReady; n++) {
			Emulator.frames(1);
		}
		assertEquals(20, Game.view.loadStep);
		Emulator.frames(1);
		assertEquals(20, Game.view.loadStep);
		// A full tank: the fuel bar is green down to the bottom.
		assertEquals(0x00A000, Emulator.pixel(5, Game.height - 10));
		// Left, then right as long, leaves the ship falling onto the hill centred at x 128.
		Emulator.hold(Canvas.LEFT, true);
		Emulator.frames(22);
		Emulator.hold(Canvas.LEFT, false);
		Emulator.hold(Canvas.RIGHT, true);
		for (int n = 0; n < 22 && get("state") == 1; n++) {
			Emulator.frames(1);
		}
		Emulator.hold(Canvas.RIGHT, false);
		for (int n = 0; n < 100 && get("state") == 1; n++) {
			Emulator.frames(1);
		}
		assertEquals(2, get("state"));
		assertTrue(get("power") < 1024);
		int x = Game.weapons.hitX;
		int y = Game.weapons.hitY;
		assertTrue(x > 64 && x < 192);
		assertEquals(1, GameView.pixelAt(x, y));
		assertTrue(GameView.pixelAt(x + 1, y) == 0 || GameView.pixelAt(x, y + 1) == 0 || GameView.pixelAt(x + 1, y + 1) == 0);
		assertEquals(x, get("scrollX") >> 16);
		// The wreck's explosion carves a crater there; then the next ship starts with a life less.
		Emulator.frames(4);
		assertEquals(1, GameView.pixelAt(x, y));
		settle();
		assertEquals(2, get("livesLeft"));
		assertEquals(1024, get("power"));
		assertEquals(256, get("scrollX") >> 16);
	}

	@Test
	public void padLandingsScoreTheFuelLeftAndWindGrowsClamped() throws Exception {
		start(8);
		// Up burns 8 a frame, left and right 4.
		Emulator.hold(Canvas.UP, true);
		Emulator.hold(Canvas.LEFT, true);
		Emulator.frames(5);
		Emulator.hold(Canvas.UP, false);
		Emulator.hold(Canvas.LEFT, false);
		assertEquals(1024 - 60, get("power"));
		// Falling at just under 1 px/frame lands; the fuel left is scored.
		touchPad(0, 65535);
		assertEquals(3, get("state"));
		settle();
		assertEquals(964, get("score"));
		assertEquals(2, get("roundNumber"));
		assertEquals(1024, get("power"));
		assertEquals(0, get("wind"));
		// 1 px/frame down, or more than 4 px/frame to the left, wrecks the ship on the pad.
		touchPad(0, 65536);
		assertEquals(2, get("state"));
		settle();
		touchPad(-262145, 0);
		assertEquals(2, get("state"));
		settle();
		assertEquals(964, get("score"));
		assertEquals(1, get("livesLeft"));
		// From round 3 on each landing widens the wind by 3; the wind never passes 100.
		touchPad(524287, 0);
		settle();
		assertEquals(3, get("windLevel"));
		assertTrue(Math.abs(get("wind")) <= 3);
		set("windLevel", 1 << 29);
		touchPad(0, 0);
		settle();
		int wind = get("wind");
		assertEquals(100, Math.abs(wind));
		assertEquals(wind, Game.view.tilt);
		// The wind pushes the flying ship sideways.
		Emulator.frames(1);
		assertEquals(wind << 9, get("velocityX"));
	}

	@Test
	public void gameEndsAfterFourTimedLandingsOrThreeWrecks() throws Exception {
		start(9);
		assertTrue(field("timedMode").getBoolean(Game.miniGame));
		for (int landing = 1; landing <= 4; landing++) {
			assertFalse(field("gameOver").getBoolean(Game.miniGame));
			touchPad(0, 0);
			settle();
		}
		assertTrue(field("gameOver").getBoolean(Game.miniGame));
		assertEquals(5, get("roundNumber"));
		// Once over, the pause key (labelled OK) does not pause but goes back to the menu.
		Emulator.pauseKey(true);
		Emulator.frames(1);
		Emulator.pauseKey(false);
		assertFalse(Game.paused);
		assertEquals(Game.MODE_MENU, Game.mode);
		// Untimed, the third wreck ends the game; quitting during a wreck does not carry it over.
		start(8);
		touchPad(0, 65536);
		Emulator.pauseKey(true);
		Emulator.frames(1);
		Emulator.pauseKey(false);
		assertTrue(Game.paused);
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		assertEquals(Game.MODE_MENU, Game.mode);
		start(8);
		// The first frame flies: no leftover wreck, no landing on the pad where the last ship was.
		assertEquals(1, get("state"));
		assertEquals(3, get("livesLeft"));
		for (int wreck = 1; wreck <= 3; wreck++) {
			assertFalse(field("gameOver").getBoolean(Game.miniGame));
			touchPad(0, 65536);
			settle();
		}
		assertTrue(field("gameOver").getBoolean(Game.miniGame));
		// The black curtain closes, then fire goes back to the menu.
		Emulator.frames(20);
		assertEquals(0, Emulator.pixel(2, 2));
		Emulator.press(Canvas.FIRE);
		assertEquals(Game.MODE_MENU, Game.mode);
	}
}
