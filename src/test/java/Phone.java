import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// Starts the project's MIDlet in MicroEmulator Headless, in this JVM, and reads the phone's screen.
public class Phone {

	public static GameScreen start() throws Exception {
		// Later test classes reuse the running MIDlet instead of starting another.
		if (null == GameScreen.instance) {
			// The system class loader lets the tests see the same GameScreen statics as the
			// MIDlet.
			Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
		}
		if (!waitUntil(() -> GameScreen.frameCount > 2)) {
			throw new IllegalStateException("the game loop did not start");
		}
		return GameScreen.instance;
	}

	public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every millisecond for up to 5 seconds. The condition is checked at least once, and
		// false means it timed out.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(1)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
		}
		return true;
	}

	// one row of the phone's screen, as the host shows it
	public static int[] screenRow(int y) {
		// Reads the host's display image, so the check covers the whole path to the screen.
		Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] row = new int[GameScreen.screenWidth];
		screen.getRGB(row, 0, row.length, 0, y, row.length, 1);
		return row;
	}
}
