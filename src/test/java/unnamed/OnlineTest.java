package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Two phones in one JVM: the tests' own game hosts, and a second copy of the game, loaded apart
 * so that it has statics of its own, joins it over a loopback socket.
 */
public class OnlineTest {
	/** Loads the game's classes anew, everything else from the tests' loader. */
	static final class Phone extends URLClassLoader {
		final Object game;
		final Image screen = Image.createImage(Game.width, Game.height);

		Phone() throws Exception {
			super(new URL[] {new File("target/classes").toURI().toURL()}, OnlineTest.class.getClassLoader());
			game = loadClass("unnamed.Game").getDeclaredConstructor().newInstance();
			call(game, "load");
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith("unnamed.")) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}
		}

		Object get(String owner, String name) throws Exception {
			Field field = loadClass("unnamed." + owner).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		}

		void set(String owner, String name, Object value) throws Exception {
			Field field = loadClass("unnamed." + owner).getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		}

		void frame() throws Exception {
			call(game, "tick");
			Graphics g = screen.getGraphics();
			game.getClass().getMethod("paint", Graphics.class).invoke(game, g);
		}

		void key(int action, boolean down) throws Exception {
			Method setKey = game.getClass().getDeclaredMethod("setKey", int.class, boolean.class);
			setKey.setAccessible(true);
			setKey.invoke(game, Game.instance.getKeyCode(action), down);
		}
	}

	static Object call(Object owner, String name) throws Exception {
		Method method = owner.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(owner);
	}

	/** Frames on both phones, the host's first. */
	static void frames(Phone other, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Emulator.frames(1);
			other.frame();
			Thread.sleep(1);
		}
	}

	/** The host's match from its menu entry, the other phone's from its own, both loaded. */
	static Phone connect() throws Exception {
		ServerSocket free = new ServerSocket(0);
		String address = "localhost:" + free.getLocalPort();
		free.close();
		Emulator.toMainMenu();
		Link.address = address;
		Game.menu.selected = 4;
		Emulator.press(Canvas.FIRE);
		assertEquals(Game.MODE_WAIT, Game.mode);
		Phone other = new Phone();
		other.set("Link", "address", address);
		Object mission = other.get("Game", "mission");
		mission.getClass().getDeclaredMethod("startOnline", boolean.class).invoke(mission, Boolean.FALSE);
		for (int i = 0; i < 400 && !(Game.mode == Game.MODE_BATTLE && ((Integer) other.get("Game", "mode")).intValue() == Game.MODE_BATTLE); i++) {
			frames(other, 1);
		}
		assertEquals(Game.MODE_BATTLE, Game.mode);
		assertEquals(Game.MODE_BATTLE, ((Integer) other.get("Game", "mode")).intValue());
		return other;
	}

	static int[][][] units(Phone phone) throws Exception {
		return (int[][][]) Emulator.field(phone.get("Game", "battle"), "units");
	}

	@Test
	public void bothPhonesPlayTheSameMatchAndSeeEachOthersTurn() throws Exception {
		Phone other = connect();
		try {
			assertArrayEquals(GameView.heightMap, (int[]) other.get("GameView", "heightMap"));
			assertEquals(units(other)[1][2][0], Game.battle.units[1][2][0]);
			// Without mines, which each phone sets off on its own, the terrain stays the same on both.
			WeaponsTest.clearObjects();
			int[][] objects = (int[][]) Emulator.field(other.get("Game", "units"), "objects");
			for (int i = 0; i < objects.length; i++) {
				objects[i][2] = 0;
			}
			// The host plays side 0: its walk and shot show on the other phone.
			Battle battle = Game.battle;
			for (int i = 0; i < 600 && !(Game.view.cameraMode == 1 && battle.curSide == 0 && battle.waitFrames == 0); i++) {
				frames(other, 1);
			}
			int unit = battle.curUnit;
			int x = battle.units[0][unit][0];
			for (int way = 0; way < 2 && battle.units[0][unit][0] == x; way++) {
				Emulator.hold(way == 0 ? Canvas.LEFT : Canvas.RIGHT, true);
				frames(other, 6);
				Emulator.hold(way == 0 ? Canvas.LEFT : Canvas.RIGHT, false);
				frames(other, 2);
			}
			assertTrue(battle.units[0][unit][0] != x);
			// The last frame's message may still be on its way.
			for (int i = 0; i < 100 && battle.units[0][unit][0] != units(other)[0][unit][0]; i++) {
				frames(other, 1);
			}
			assertEquals(battle.units[0][unit][0], units(other)[0][unit][0]);
			BattleTest.holdFor(Canvas.UP, 6);
			BattleTest.holdFor(Canvas.FIRE, 8);
			// The other phone flies the same shot, with the same wind, to the same end.
			Object weapons = other.get("Game", "weapons");
			for (int i = 0; i < 200 && (Game.weapons.projectileType != 0 || ((Integer) Emulator.field(weapons, "posX")).intValue() == 0
					|| ((Integer) Emulator.field(weapons, "projectileType")).intValue() != 0); i++) {
				frames(other, 1);
			}
			assertEquals(Game.weapons.posX, ((Integer) Emulator.field(weapons, "posX")).intValue());
			assertEquals(Game.weapons.posY, ((Integer) Emulator.field(weapons, "posY")).intValue());
			for (int i = 0; i < 1500 && battle.curSide == 0; i++) {
				frames(other, 1);
			}
			assertEquals(1, battle.curSide);
			// Then the other phone plays side 1, and the host sees it.
			Object otherBattle = other.get("Game", "battle");
			Object otherView = other.get("Game", "view");
			for (int i = 0; i < 600 && !(((Integer) Emulator.field(otherBattle, "curSide")).intValue() == 1
					&& ((Integer) Emulator.field(otherView, "cameraMode")).intValue() == 1 && ((Integer) Emulator.field(otherBattle, "waitFrames")).intValue() == 0); i++) {
				frames(other, 1);
			}
			int otherUnit = ((Integer) Emulator.field(otherBattle, "curUnit")).intValue();
			x = units(other)[1][otherUnit][0];
			// A wall may stand on one side of a unit on a random map: then it walks the other way.
			for (int way = 0; way < 2 && units(other)[1][otherUnit][0] == x; way++) {
				other.key(way == 0 ? Canvas.RIGHT : Canvas.LEFT, true);
				frames(other, 6);
				other.key(way == 0 ? Canvas.RIGHT : Canvas.LEFT, false);
				frames(other, 2);
			}
			assertTrue(units(other)[1][otherUnit][0] != x);
			for (int i = 0; i < 100 && units(other)[1][otherUnit][0] != battle.units[1][otherUnit][0]; i++) {
				frames(other, 1);
			}
			assertEquals(units(other)[1][otherUnit][0], battle.units[1][otherUnit][0]);
		} finally {
			call(other.game, "showMainMenu");
			Emulator.toMainMenu();
		}
	}

	@Test
	public void theNextTurnStartsFromTheMapTheTurnLeftOnBothPhones() throws Exception {
		Phone other = connect();
		try {
			Battle battle = Game.battle;
			for (int i = 0; i < 600 && !(Game.view.cameraMode == 1 && battle.curSide == 0 && battle.waitFrames == 0); i++) {
				frames(other, 1);
			}
			// A mine in the ground below a unit on both phones, set off on the host only, as when
			// the phones drift apart; then a bomb, dropped on both, which ends the host's turn.
			int[] mine = {battle.units[1][0][0] << 16, battle.units[1][0][1] + 25 << 16, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, -1};
			int[][] objects = (int[][]) Emulator.field(other.get("Game", "units"), "objects");
			System.arraycopy(mine, 0, objects[0], 0, mine.length);
			System.arraycopy(mine, 0, Game.units.objects[0], 0, mine.length);
			Game.units.objects[0][2] = 2;
			int[] unit = battle.units[0][battle.curUnit];
			Game.weapons.fire(6, unit[0], unit[1] - 8, 0, 0);
			for (int i = 0; i < 2000 && battle.curSide == 0; i++) {
				frames(other, 1);
			}
			assertEquals(1, battle.curSide);
			assertEquals(0, Game.units.objects[0][2]);
			// The host sends its battle and plays one frame on; the other phone takes it in the
			// frame its own next turn starts, so both stand one frame past the same battle.
			Emulator.frames(1);
			Object link = other.get("Game", "link");
			for (int i = 0; i < 2000 && ((Integer) Emulator.field(link, "statesTaken")).intValue() == 0; i++) {
				other.frame();
				Thread.sleep(1);
			}
			int[][][] units = units(other);
			// Units by position and health (the current unit's weapon slot is each phone's own).
			for (int i = 0; i < 8; i++) {
				for (int slot : new int[] {0, 1, 4}) {
					assertEquals(battle.units[i >> 2][i & 3][slot], units[i >> 2][i & 3][slot]);
				}
			}
			for (int i = 0; i < objects.length; i++) {
				assertArrayEquals(Game.units.objects[i], objects[i]);
			}
			assertArrayEquals(GameView.heightMap, (int[]) other.get("GameView", "heightMap"));
			int[][][] masks = (int[][][]) other.get("GameView", "pixelMask");
			int[][][] cells = (int[][][]) other.get("GameView", "tab");
			for (int i = 0; i < 128; i++) {
				assertArrayEquals(GameView.pixelMask[i >> 3][i & 7], masks[i >> 3][i & 7]);
				assertEquals(GameView.tab[1][i >> 3][i & 7] & 0xffff, cells[1][i >> 3][i & 7] & 0xffff);
			}
		} finally {
			call(other.game, "showMainMenu");
			Emulator.toMainMenu();
		}
	}

	@Test
	public void aDroppedConnectionEndsTheMatch() throws Exception {
		Phone other = connect();
		call(other.game, "showMainMenu");
		frames(other, 5);
		assertFalse(Game.mission.isConnected());
		Game.weapons.endTurn(Game.battle.getCursorX(), Game.battle.getCursorY());
		for (int i = 0; i < 300 && Game.view.cameraMode != 4; i++) {
			Emulator.frames(1);
		}
		assertEquals(4, Game.view.cameraMode);
		assertTrue(Game.view.resultLocked);
		Emulator.toMainMenu();
	}
}
