import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// The MIDlet the phone starts: it creates the GameScreen once and hands it the phone's calls.
public class GameMIDlet extends MIDlet {

	public GameScreen screen;

	public void startApp() throws MIDletStateChangeException {
		if (null != screen) {
			screen.resume();
			return;
		}

		screen = new GameScreen(this);
		try {
			screen.initialize();
		} catch (IOException e) {
			throw new MIDletStateChangeException(e.toString());
		}
		GameScreen.loadSounds(false, 0, 0);
		screen.startThread();
	}

	public void pauseApp() {
		screen.setPaused();
	}

	public void destroyApp(boolean unconditional) {
		GameScreen.quit();
	}
}
