package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once for all tests on MicroEmulator's headless device, as its own headless
 * start does, then stops the frame loop so that tests run the frames themselves.
 */
final class Emulator {
	static final Image screen;

	static {
		Headless.main(new String[] {"--appclassloader", "system", "unnamed.Start"});
		long end = System.currentTimeMillis() + 20000;
		while ((Game.instance == null || Game.miniGames == null) && System.currentTimeMillis() < end) {
			sleep();
		}
		Game.instance.running = false;
		sleep();
		screen = Image.createImage(Game.width, Game.height);
	}

	private static void sleep() {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	static Game game() {
		return Game.instance;
	}

	/** Runs n frames: the current mode's update, then its paint. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			Game.instance.tick();
			Game.instance.paint(screen.getGraphics());
		}
	}

	/** Presses and releases the key of a game action, then runs a frame. */
	static void press(int action) {
		hold(action, true);
		hold(action, false);
		frames(1);
	}

	static void hold(int action, boolean down) {
		Game.instance.setKey(Game.instance.getKeyCode(action), down);
	}

	/** The pause soft key. */
	static void pauseKey(boolean down) {
		Game.instance.setKey(Game.keysSwapped ? -6 : -7, down);
	}

	/** A field of owner's, private ones too. */
	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Back to the main menu with every key up. */
	static void toMainMenu() {
		for (int action : new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE}) {
			hold(action, false);
		}
		pauseKey(false);
		Game.showMainMenu();
		Game.menu.selected = 0;
		frames(1);
	}
}
