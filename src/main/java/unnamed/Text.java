package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The game's strings, one a line of a UTF-8 resource; a string's id is its line number. */
public final class Text {
	private final String[] strings;
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	public Text(String resource) throws IOException {
		strings = lines(resource);
	}

	/** The lines of a UTF-8 resource. */
	static String[] lines(String resource) throws IOException {
		InputStream in = Text.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException(resource);
		}
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		String all = new String(bytes.toByteArray(), "UTF-8");
		Vector lines = new Vector();
		int start = 0;
		for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
			lines.addElement(all.substring(start, end));
		}
		lines.addElement(all.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public final String get(int id) {
		return id >= 0 && id < strings.length ? strings[id] : "";
	}

	/** Draws string id at (x, y) with a Graphics anchor, in the colour font, over a shadow. */
	public final void draw(Graphics g, int id, int x, int y, int anchor, int color) {
		g.setFont(font);
		g.setColor(0);
		g.drawString(get(id), x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(get(id), x, y, anchor);
	}

	public final int textWidth(int id) {
		return font.stringWidth(get(id));
	}
}
