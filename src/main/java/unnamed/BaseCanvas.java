package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The mini-games' common base: the program starts one in one of its two modes, then runs its
 * update and paint each frame once it is ready.
 */
public abstract class BaseCanvas {
	public abstract void start(boolean mode);

	public abstract void update();

	public abstract void paint(Graphics g);

	/** False while the mode still loads. */
	public boolean isReady() {
		return true;
	}
}
