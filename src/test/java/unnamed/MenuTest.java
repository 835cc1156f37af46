/*
 * Drives the emulated game through its menus by stepping frames with Emulator and reading the
 * game's statics directly. One test pauses a mini-game, checks that held keys leave its cursorX
 * alone, resumes, then quits through the pause menu. The other runs a mini-game until its gameOver
 * flag is set and confirms back to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
	/**
	 * Holds the pause key across two frames before letting it go, so the frame loop sees both a
	 * press and a release.
	 */
	private static void pause() {
		Emulator.pauseKey(true);
		Emulator.frames(2);
		Emulator.pauseKey(false);
	}

	@Test
	public void pauseFreezesAMiniGameUntilResumedAndQuitLeavesIt() throws Exception {
		Emulator.toMainMenu();
		Game.menu.selected = 10;
		Emulator.press(Canvas.FIRE);
		assertTrue(Game.miniGame instanceof BattleScreen);
		pause();
		assertTrue(Game.paused);
		Object cursor = Emulator.field(Game.miniGame, "cursorX");
		Emulator.hold(Canvas.RIGHT, true);
		Emulator.frames(5);
		assertEquals(cursor, Emulator.field(Game.miniGame, "cursorX"));
		Emulator.hold(Canvas.RIGHT, false);
		Emulator.press(Canvas.FIRE);
		assertFalse(Game.paused);
		Emulator.hold(Canvas.RIGHT, true);
		Emulator.frames(5);
		Emulator.hold(Canvas.RIGHT, false);
		// Five held frames after resuming move cursorX by 20 in all, so input was frozen only
		// while paused.
		assertEquals(((Integer) cursor).intValue() + 20, ((Integer) Emulator.field(Game.miniGame, "cursorX")).intValue());
		pause();
		// With the pause menu shown, DOWN then FIRE picks the entry that leaves to MODE_MENU and
		// clears paused.
		Emulator.press(Canvas.DOWN);
		Emulator.press(Canvas.FIRE);
		assertEquals(Game.MODE_MENU, Game.mode);
		assertFalse(Game.paused);
	}

	@Test
	public void gameOverIsConfirmedBackToTheMainMenu() throws Exception {
		Emulator.toMainMenu();
		Game.menu.selected = 8;
		Emulator.press(Canvas.FIRE);
		// The landing ship falls with no thrust and is wrecked three times.
		for (int i = 0; i < 2000 && !((Boolean) Emulator.field(Game.miniGame, "gameOver")).booleanValue(); i++) {
			Emulator.frames(1);
		}
		// Twenty more frames pass with the game still in MODE_MINI, so leaving it needs the pause
		// key.
		Emulator.frames(20);
		assertEquals(Game.MODE_MINI, Game.mode);
		Emulator.pauseKey(true);
		Emulator.frames(1);
		Emulator.pauseKey(false);
		assertEquals(Game.MODE_MENU, Game.mode);
	}
}
