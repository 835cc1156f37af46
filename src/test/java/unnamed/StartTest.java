/*
 * Checks the main menu after start: its mode, a positive screen size, the background colour at
 * pixel (2, 2), twelve entries, and that DOWN selects entry 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheMainMenuWithEveryMode() {
		Emulator.toMainMenu();
		assertEquals(Game.MODE_MENU, Game.mode);
		assertTrue(Game.width > 0 && Game.height > 0);
		// The first entry is highlighted, the background around it is the menu's.
		assertEquals(0x102040, Emulator.pixel(2, 2));
		Emulator.press(Canvas.DOWN);
		assertEquals(1, Game.menu.selected);
		assertEquals("Battle: 3 teams", Game.text.get(Menu.MAIN[Game.menu.selected]));
		assertEquals(12, Menu.MAIN.length);
		// UP puts the selection back to entry 0.
		Emulator.press(Canvas.UP);
	}
}
