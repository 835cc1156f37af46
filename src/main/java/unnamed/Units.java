package unnamed;

/**
 * The map's objects. objects[slot]: 0 x and 1 y in 16.16, 2 state (0 gone, 1 resting, 2
 * triggered, 3 falling), 3 counter, 4 and 5 speed in 16.16, 6 swing direction, 7 kind, 8 value,
 * 9 weapon, 10 counter, 11 owner, 12 delay. stats[kind]: 0 left on the map, 1 destroyed or lost,
 * 2 collected.
 */
public final class Units {
	static final int KINDS = 11;
	int[][] objects = new int[32][13];
	int[][] stats = new int[KINDS][3];
	int index;
	int oldX;
	int oldY;
	int newX;
	int newY;
	int gravity = 32768;
	/** The unit found by isUnitNear or isTargetNear, as (side << 8) + unit. */
	int owner;
	int radiusSq;
	int radiusSqWide;
	int distSq;
	boolean placed;
	int dropX;
	int dropY;
	int scanY;
	int slot;
	int lastSlot;

	/** How many objects of kind are still on the map to be had, a taken collectible (state 2) not. */
	public final int computeStat(int kind) {
		int count = 0;
		for (int i = 0; i < objects.length; i++) {
			if (objects[i][2] != 0 && objects[i][7] == kind && (kind != 7 || objects[i][2] != 2)) {
				count++;
			}
		}
		return count;
	}

	public final int countOf(int kind) {
		return computeStat(kind);
	}

	/** A living unit of any side within the squared distance r of (x, y), kept in owner. */
	public final boolean isUnitNear(int x, int y, int r) {
		for (int side = 0; side < Game.battle.sideCount; side++) {
			if (isTargetNear(x, y, r, side)) {
				return true;
			}
		}
		return false;
	}

	/** A living unit of side within the squared distance r of (x, y), kept in owner. */
	public final boolean isTargetNear(int x, int y, int r, int side) {
		Battle battle = Game.battle;
		for (int unit = 0; unit < battle.unitsPerSide; unit++) {
			int[] u = battle.units[side][unit];
			if (u[4] > 0 && (u[0] - x) * (u[0] - x) + (u[1] - y) * (u[1] - y) <= r) {
				owner = (side << 8) + unit;
				return true;
			}
		}
		return false;
	}

	/** The object the camera follows: the last one dropped. */
	public final int trackedX() {
		return objects[lastSlot][0] >> 16;
	}

	public final int trackedY() {
		return objects[lastSlot][1] >> 16;
	}

	/** Puts an object of kind at pixel (x, y) in the first free slot; returns the slot or -1. */
	public final int add(int kind, int x, int y, int value) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i][2] == 0) {
				int[] o = objects[i];
				for (int f = 0; f < o.length; f++) {
					o[f] = 0;
				}
				o[0] = x << 16;
				o[1] = y << 16;
				o[2] = 1;
				o[6] = 1;
				o[7] = kind;
				o[8] = value;
				o[12] = -1;
				stats[kind][0] = computeStat(kind);
				return i;
			}
		}
		return -1;
	}

	/** An object blows up at (x, y): a crater, damage around it and debris. */
	public static void destroyAt(int x, int y) {
		Game.view.addExplosion(x, y, 20);
		Game.battle.damageArea(x, y, 20);
	}
}
