package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the canvas, loads the game and runs its frame loop from the main menu. */
public final class Start extends MIDlet {
	private Game game;

	protected void startApp() {
		if (game == null) {
			Link.address = getAppProperty("Online-Address");
			game = new Game();
			try {
				game.load();
			} catch (Exception e) {
				e.printStackTrace();
				notifyDestroyed();
				return;
			}
			Display.getDisplay(this).setCurrent(game);
		}
		if (!game.running) {
			game.running = true;
			new Thread(game).start();
		}
	}

	protected void pauseApp() {
		game.running = false;
	}

	protected void destroyApp(boolean unconditional) {
		game.running = false;
	}
}
