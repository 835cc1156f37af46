package unnamed;

/**
 * Places a new map's objects during load steps 8 to 11: they start at the top of the map and fall
 * onto the ground. Step 0 empties the table, 1 places a mission's objects (targets, collectibles,
 * bases, flags, bombs), 2 mines, 3 barrels and health crates.
 */
public final class Builder {
	static final int MINES = 6;
	static final int BARRELS = 4;
	static final int HEALTH_CRATES = 2;

	public final void build(int step) {
		int[] settings = Game.mission.settings;
		boolean mission = settings[0] == 1;
		switch (step) {
		case 0:
			Game.units = new Units();
			break;
		case 1:
			if (mission) {
				// A mission's objects come first, so the one its goal watches has a known slot.
				// Targets and bases start with 50 points.
				place(5, settings[4], 50);
				place(7, settings[5], 0);
				place(8, settings[6], 50);
				place(9, settings[8], 0);
				place(10, settings[9], 0);
			}
			break;
		case 2:
			place(0, mission ? settings[10] : MINES, 0);
			break;
		case 3:
			place(4, mission ? 0 : BARRELS, 0);
			place(2, mission ? 0 : HEALTH_CRATES, 0);
			break;
		default:
			break;
		}
	}

	private void place(int kind, int count, int value) {
		Units units = Game.units;
		for (int i = 0; i < count; i++) {
			// As for a crate drop, the column is drawn again until it has ground, here above the water.
			do {
				units.dropX = 16 + Game.random(480);
				for (units.scanY = 0; !Battle.isValidTile(units.dropX, units.scanY) && units.scanY < GameView.groundLine; units.scanY++) {
				}
			} while (units.scanY >= GameView.groundLine);
			units.add(kind, units.dropX, 0, value);
		}
	}
}
