package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * A mission's settings and its stored record. settings: 0 and 1 switch the goals on, 2 the
 * number of teams, 3 the map layout, 4 to 6 how many targets (kind 5), collectibles (7) and bases
 * (8) the builder places, 7 the goal, 8 to 10 how many flags (9), bombs (10) and mines, 11 the
 * object slot a goal watches. A won mission's record, its id RECORDS plus the mission's row, holds
 * 1 plus the score, or 1 where that is not above 0.
 */
public final class Mission {
	static final int SETTINGS = 12;
	static final int RECORDS = 32;
	private static final String STORE = "unnamed";
	/** Rows of the missions file: a name, then the settings. */
	private static String[] names;
	private static int[][] rows;
	int[] settings = new int[SETTINGS];
	int score;
	boolean isHost;
	/** The row of the mission being played, and whether it has ended. */
	int index;
	boolean finished;

	private static void load() {
		if (rows != null) {
			return;
		}
		Vector lines = new Vector();
		try {
			String[] all = Text.lines("/missions.txt");
			for (int i = 0; i < all.length; i++) {
				if (all[i].length() > 0 && all[i].charAt(0) != '#') {
					lines.addElement(all[i]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		names = new String[lines.size()];
		rows = new int[lines.size()][SETTINGS];
		for (int i = 0; i < names.length; i++) {
			String line = (String) lines.elementAt(i);
			int bar = line.indexOf('|');
			names[i] = line.substring(0, bar).trim();
			int from = bar + 1;
			for (int s = 0; s < SETTINGS; s++) {
				int comma = line.indexOf(',', from);
				rows[i][s] = Integer.parseInt(line.substring(from, comma < 0 ? line.length() : comma).trim());
				from = comma + 1;
			}
		}
	}

	/** The missions' names, a won one marked with a star. */
	static String[] names() {
		load();
		String[] marked = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			marked[i] = getRecord(RECORDS + i, 0) > 0 ? names[i] + " *" : names[i];
		}
		return marked;
	}

	/** Starts mission index: its settings, map and objects, then the battle with its goal. */
	public final void start(int index) {
		load();
		System.arraycopy(rows[index], 0, settings, 0, SETTINGS);
		this.index = index;
		score = 0;
		finished = false;
		GameView.mapLayout = settings[3];
		Game.startBattle(settings[2], true);
	}

	/** Online play: hosts, or joins, a two-team match; it starts once the phones are connected. */
	public final void startOnline(boolean host) {
		isHost = host;
		Game.link = new Link(host);
		Game.mode = Game.MODE_WAIT;
	}

	/** The connected match, on the map and seed the host picked, so both phones play the same. */
	final void startLinked() {
		settings = new int[SETTINGS];
		GameView.mapLayout = Game.link.layout;
		Game.rng.setSeed(Game.link.seed);
		Game.startBattle(2, true);
		Game.view.online = true;
	}

	public final boolean isConnected() {
		return Game.link != null && Game.link.open;
	}

	/** Ends the mission in the result view, won or lost, once; a win keeps its record. */
	public final void finish(boolean won, int code) {
		if (finished) {
			return;
		}
		finished = true;
		GameView view = Game.view;
		view.victory = won;
		if (won) {
			saveRecord(RECORDS + index, Math.max(score + 1, 1));
		}
		view.showResult(!won, Game.battle.curSide, Game.battle.curUnit);
	}

	public static int collected(int kind) {
		return Game.units.stats[kind][2];
	}

	public static int remaining(int kind) {
		return Game.units.stats[kind][0];
	}

	/** The stored record id, or fallback when none is stored. */
	public static int getRecord(int id, int fallback) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				byte[] data = store.getRecord(id + 1);
				return data == null ? fallback : (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return fallback;
		}
	}

	public static void saveRecord(int id, int value) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				byte[] data = {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
				while (store.getNextRecordID() <= id + 1) {
					store.addRecord(new byte[0], 0, 0);
				}
				store.setRecord(id + 1, data, 0, 4);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
