package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu, the pause menu over a frozen mode, the loading screen and the soft key labels
 * of a game over. Entries are string ids.
 */
public final class Menu {
	/** Main menu entries: battles of 2, 3 and 4 teams, missions, online host and join, each mini-game twice. */
	static final int[] MAIN = {20, 21, 22, 5, 6, 29, 23, 24, 25, 26, 27, 28};
	static final int[] PAUSE = {1, 2};
	int selected;
	int pauseSelected;
	/** While above -1, the main menu lists the missions and this is the chosen one. */
	int missionSelected = -1;
	private String[] missionNames;

	private int move(int index, int count) {
		if (Game.pressed(Canvas.UP)) {
			index = (index + count - 1) % count;
		}
		if (Game.pressed(Canvas.DOWN)) {
			index = (index + 1) % count;
		}
		return index;
	}

	public final void updateMain() {
		if (missionSelected >= 0) {
			missionSelected = move(missionSelected, missionNames.length);
			if (Game.pressed(Canvas.FIRE)) {
				Game.mission.start(missionSelected);
				missionSelected = -1;
			} else if (Game.pressed(Game.PAUSE_KEY)) {
				missionSelected = -1;
			}
			return;
		}
		selected = move(selected, MAIN.length);
		if (!Game.pressed(Canvas.FIRE)) {
			return;
		}
		switch (MAIN[selected]) {
		case 5:
			missionNames = Mission.names();
			missionSelected = 0;
			break;
		case 6:
		case 29:
			Game.mission.startOnline(MAIN[selected] == 6);
			break;
		default:
			if (selected < 3) {
				Game.startBattle(selected + 2, false);
			} else {
				// Entries 6 and 7 start the first mini-game, 8 and 9 the second, 10 and 11 the third;
				// the second of each pair starts its other mode.
				Game.startMiniGame((selected - 6) >> 1, ((selected - 6) & 1) != 0);
			}
			break;
		}
	}

	public final void paintMain(Graphics g) {
		g.setColor(0x102040);
		g.fillRect(0, 0, Game.width, Game.height);
		if (missionSelected >= 0) {
			paintList(g, missionNames, missionSelected);
			return;
		}
		String[] names = new String[MAIN.length];
		for (int i = 0; i < MAIN.length; i++) {
			names[i] = Game.text.get(MAIN[i]);
		}
		paintList(g, names, selected);
	}

	private void paintList(Graphics g, String[] names, int current) {
		int line = 18;
		int top = (Game.height - names.length * line) >> 1;
		if (top < 4) {
			// A list taller than the screen scrolls to keep the chosen entry in view.
			top = Math.max(Game.height - names.length * line - 4, Math.min(4, (Game.height >> 1) - current * line));
		}
		for (int i = 0; i < names.length; i++) {
			if (i == current) {
				g.setColor(0x4060A0);
				g.fillRect(8, top + i * line - 1, Game.width - 16, line);
			}
			g.setColor(i == current ? 0xFFFF00 : 0xFFFFFF);
			g.drawString(names[i], Game.width >> 1, top + i * line, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** Pauses the current mode with the pause menu over it. */
	public final void open(boolean victory) {
		if (!Game.paused) {
			Game.paused = true;
			pauseSelected = 0;
		}
	}

	/** Runs instead of the paused mode's update: resume, or quit to the main menu. */
	public final void updatePause() {
		pauseSelected = move(pauseSelected, PAUSE.length);
		if (Game.pressed(Canvas.FIRE)) {
			if (pauseSelected == 0) {
				Game.paused = false;
			} else {
				quit(false);
			}
		}
	}

	public final void paintPause(Graphics g) {
		int box = PAUSE.length * 18 + 28;
		int top = (Game.height - box) >> 1;
		g.setColor(0);
		g.fillRect(16, top, Game.width - 32, box);
		g.setColor(0xFFFFFF);
		g.drawRect(16, top, Game.width - 32, box);
		Game.text.draw(g, 3, Game.width >> 1, top + 4, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		for (int i = 0; i < PAUSE.length; i++) {
			Game.text.draw(g, PAUSE[i], Game.width >> 1, top + 24 + i * 18, Graphics.HCENTER | Graphics.TOP,
					i == pauseSelected ? 0xFFFF00 : 0x808080);
		}
	}

	/** The result view of a battle or mission: leaving it goes back to the main menu. */
	public final void update(boolean victory) {
		quit(victory);
	}

	/** Ends the mode and shows the main menu. */
	public final void quit(boolean victory) {
		Game.showMainMenu();
	}

	/** Labels the soft keys with string ids, -1 for none; the pause key's label is on its side. */
	public final void draw(Graphics g, int left, int right) {
		if (Game.keysSwapped) {
			int swap = left;
			left = right;
			right = swap;
		}
		if (left >= 0) {
			Game.text.draw(g, left, 2, Game.height - 2, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF);
		}
		if (right >= 0) {
			Game.text.draw(g, right, Game.width - 2, Game.height - 2, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF);
		}
	}

	public final void paintLoading(Graphics g, int step, int steps) {
		g.setColor(0);
		g.fillRect(0, 0, Game.width, Game.height);
		Game.text.draw(g, 4, Game.width >> 1, (Game.height >> 1) - 20, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF);
		g.setColor(0xFFFFFF);
		g.drawRect(16, Game.height >> 1, Game.width - 32, 8);
		g.fillRect(16, Game.height >> 1, (Game.width - 32) * step / steps, 8);
	}
}
