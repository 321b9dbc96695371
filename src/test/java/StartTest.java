/*
 * Runs the MIDlet in MicroEmulator and watches frameCount. The count should advance and stop on
 * hideNotify and pauseApp, and advance again on showNotify and startApp. After quit it should stop
 * for good, with the host back at its launcher.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

// The phone starts the MIDlet, the loop runs, pauses, resumes and ends.
public class StartTest {

	@Test
	public void loopRunsPausesResumesAndQuits() throws Exception {
		GameScreen screen = Phone.start();
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		assertTrue(host.midlet instanceof GameMIDlet);
		// frameDelta above 0 shows that frame timing is measured.
		assertTrue(Phone.waitUntil(() -> GameScreen.frameCount > 10 && screen.frameDelta > 0));

		screen.hideNotify();
		assertTrue(isFrozen());
		screen.showNotify();
		assertFalse(isFrozen());

		host.pauseApp();
		assertTrue(isFrozen());
		host.startApp();
		assertFalse(isFrozen());

		GameScreen.quit();
		assertTrue(Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher)); // the host was told
		assertTrue(isFrozen());
	}

	private static boolean isFrozen() throws InterruptedException {
		// The first sleep lets any frame already running end before the count is read.
		Thread.sleep(300);
		int frames = GameScreen.frameCount;
		Thread.sleep(300);
		return frames == GameScreen.frameCount;
	}
}
