package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The view onto the world. World calls are drawn relative to the view into buffer; the calls that
 * take a Graphics draw in screen coordinates. Sprites are placed by their bottom centre.
 */
public final class Camera {
	/** The Graphics being drawn this frame. */
	static Graphics buffer;
	private static final Font NUMBERS = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	Sprite[] sprites;
	int left;
	int top;
	int centerX;
	int centerY;
	/** Frames of shaking left. */
	int shake;

	/** Centres the view on a world point. */
	public final void lookAt(int x, int y) {
		centerX = x;
		centerY = y;
		left = x - (GameView.screenWidth >> 1);
		top = y - (GameView.screenHeight >> 1);
		if (shake > 0) {
			shake--;
			left += Game.random(shake) - (shake >> 1);
			top += Game.random(shake) - (shake >> 1);
		}
	}

	public final void drawSprite(int id, int x, int y, int frame, int transform) {
		drawSprite(buffer, id, x - left, y - top, frame, transform);
	}

	/** A frame past the last shows the last; a transform other than 0 mirrors. */
	public final void drawSprite(Graphics g, int id, int x, int y, int frame, int transform) {
		Sprite sprite = sprites[id];
		int frames = sprite.getRawFrameCount();
		sprite.setFrame(frame < 0 ? 0 : frame >= frames ? frames - 1 : frame);
		sprite.setTransform(transform != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
		sprite.setPosition(x - (sprite.getWidth() >> 1), y - sprite.getHeight());
		sprite.paint(g);
	}

	public final void drawNumber(int value, int x, int y, int font) {
		drawNumber(buffer, value, x - left, y - top, font);
	}

	/** Draws value centred on x, its top at y, in the colour font. */
	public final void drawNumber(Graphics g, int value, int x, int y, int font) {
		g.setFont(NUMBERS);
		g.setColor(0);
		g.drawString(String.valueOf(value), x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
		g.setColor(font);
		g.drawString(String.valueOf(value), x, y, Graphics.HCENTER | Graphics.TOP);
	}

	public final void drawLine(int x0, int y0, int x1, int y1, int color) {
		buffer.setColor(color);
		buffer.drawLine(x0 - left, y0 - top, x1 - left, y1 - top);
	}

	public final void drawDot(int x, int y, int size, int color) {
		buffer.setColor(color);
		buffer.fillRect(x - left - (size >> 1), y - top - (size >> 1), size, size);
	}

	/** Cross hairs on the centre of the view: arms of length size, open for gap pixels. */
	public final void drawCursor(int size, int gap, int color) {
		int x = centerX - left;
		int y = centerY - top;
		int inner = gap >> 1;
		buffer.setColor(color);
		buffer.drawLine(x - size, y, x - inner, y);
		buffer.drawLine(x + inner, y, x + size, y);
		buffer.drawLine(x, y - size, x, y - inner);
		buffer.drawLine(x, y + inner, x, y + size);
	}

	/** The turn's seconds in a box of size pixels centred on x, at the top y. */
	public final void drawTimer(int seconds, int x, int y, int font, int size) {
		buffer.setColor(0);
		buffer.fillRect(x - size, y - 2, size << 1, size + 2);
		buffer.setColor(font);
		buffer.drawRect(x - size, y - 2, size << 1, size + 2);
		drawNumber(buffer, seconds, x, y, font);
	}

	/**
	 * The direction of (dx, dy) in 4096ths of a turn, 0 along +x and 1024 along +y, found in the
	 * trig tables: a binary search of the first quarter, then mirrored into the right quarter.
	 */
	public static int angle(int dx, int dy) {
		long ax = Math.abs(dx);
		long ay = Math.abs(dy);
		int low = 0;
		int high = 1024;
		while (low < high) {
			int mid = (low + high) >> 1;
			if (GameView.sinTable[mid] * ax >= GameView.cosTable[mid] * ay) {
				high = mid;
			} else {
				low = mid + 1;
			}
		}
		if (dx < 0) {
			low = dy < 0 ? 2048 + low : 2048 - low;
		} else if (dy < 0) {
			low = 4096 - low;
		}
		return low & 4095;
	}
}
