package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived coloured dots in world coordinates. A type, registered with addType, gives the
 * size at birth and at death, the drag and gravity shifts, the colour at birth and at death and a
 * life; each particle moves by its velocity, slows, falls, shrinks and fades over its life.
 */
public final class Particles {
	static final int CAPACITY = 512;
	private int[][] types = new int[16][];
	private int typeCount;
	/** Per slot: type, x, y, vx, vy (16.16), age, life; life 0 marks a free slot. */
	private final int[][] slots = new int[CAPACITY][7];
	private int next;

	/**
	 * Registers a type and returns its id: sizes at birth and death, drag shift (0 none), gravity
	 * shift (0 none, n adds 1/2^n pixel a frame), colours at birth and death as red, green and blue,
	 * and the default life in frames.
	 */
	public final int addType(int size, int endSize, int drag, int gravity, int red, int green, int blue, int endRed,
			int endGreen, int endBlue, int life) {
		if (typeCount == types.length) {
			int[][] grown = new int[typeCount << 1][];
			System.arraycopy(types, 0, grown, 0, typeCount);
			types = grown;
		}
		types[typeCount] = new int[] {size, endSize, drag, gravity, red, green, blue, endRed, endGreen, endBlue, life};
		return typeCount++;
	}

	/** Adds one particle at pixel (x, y) with a 16.16 velocity; life 0 takes the type's. */
	public final void spawn(int type, int x, int y, int vx, int vy, int life, int flags) {
		if (type < 0 || type >= typeCount) {
			return;
		}
		int[] p = slots[next];
		next = (next + 1) % CAPACITY;
		p[0] = type;
		p[1] = x << 16;
		p[2] = y << 16;
		p[3] = vx;
		p[4] = vy;
		p[5] = 0;
		p[6] = life > 0 ? life : types[type][10];
	}

	/** Moves the first count slots one frame. */
	public final void update(int count) {
		for (int i = 0; i < count && i < CAPACITY; i++) {
			int[] p = slots[i];
			if (p[6] == 0) {
				continue;
			}
			int[] t = types[p[0]];
			if (t[2] > 0) {
				p[3] -= p[3] >> t[2];
				p[4] -= p[4] >> t[2];
			}
			if (t[3] > 0) {
				p[4] += 65536 >> t[3];
			}
			p[1] += p[3];
			p[2] += p[4];
			if (++p[5] >= p[6]) {
				p[6] = 0;
			}
		}
	}

	/** Draws the first count slots relative to the camera. */
	public final void paint(Graphics g, int count, int flags) {
		Camera camera = Game.camera;
		for (int i = 0; i < count && i < CAPACITY; i++) {
			int[] p = slots[i];
			if (p[6] == 0) {
				continue;
			}
			int[] t = types[p[0]];
			int age = p[5];
			int life = p[6];
			int size = t[0] + (t[1] - t[0]) * age / life;
			g.setColor(t[4] + (t[7] - t[4]) * age / life, t[5] + (t[8] - t[5]) * age / life, t[6] + (t[9] - t[6]) * age / life);
			if (size > 0) {
				g.fillRect((p[1] >> 16) - camera.left - (size >> 1), (p[2] >> 16) - camera.top - (size >> 1), size, size);
			}
		}
	}

	public final void reset() {
		for (int i = 0; i < CAPACITY; i++) {
			slots[i][6] = 0;
		}
		next = 0;
	}
}
