/*
 * Drives the live loop from Phone.start and reads the emulator's display through Phone.screenRow.
 * It checks that pixels written to the current surface appear on screen and that a clip narrows a
 * surface's rectangle. It also checks that every transition type from 1 to 5 shows at least one
 * mixed frame before pendingState returns to 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// What the loop draws reaches the phone's screen, and so does each blended frame
// of a transition.
public class ScreenTest {

	private static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		screen = Phone.start();
	}

	@Test
	public void surfaceReachesTheScreenEachFrame() throws Exception {
		Arrays.fill(screen.currentSurface.pixels, 0xFF3366CC);
		// Alpha is masked off, so only the colour is compared.
		assertTrue(Phone.waitUntil(() -> (Phone.screenRow(100)[50] & 0xFFFFFF) == 0x3366CC));
	}

	@Test
	public void surfaceRectAndClip() {
		Surface surface = new Surface(100, 100);
		int[] rect = new int[4];
		// Corner pairs: the clip cuts x 10 to 50 back to 10 to 30.
		GameScreen.setSurfaceRect(surface, new int[] {10, 20, 50, 60});
		GameScreen.setSurfaceClip(surface, new int[] {0, 0, 30, 100});
		GameScreen.getSurfaceRect(surface, rect);
		assertArrayEquals(new int[] {10, 20, 30, 60}, rect);
	}

	@Test
	public void everyTransitionShowsBlendedFrames() throws Exception {
		for (int type = 1; type <= 5; ++type) {
			Arrays.fill(screen.currentSurface.pixels, 0xFFFF0000);
			Thread.sleep(100);
			screen.pendingState = type;
			boolean blended = false;
			// Polls the screen until a blend shows or the transition ends, when pendingState
			// becomes 0.
			while (!blended && 0 != screen.pendingState) {
				blended = isBlend(Phone.screenRow(100));
			}
			assertTrue("transition " + type, blended);
			assertTrue(Phone.waitUntil(() -> 0 == screen.pendingState));

			if (1 == type) { // later transitions go to a green frame
				// fromSurface is private, so it is reached by reflection; turning it green gives
				// later transitions a red and a green end.
				Field from = GameScreen.class.getDeclaredField("fromSurface");
				from.setAccessible(true);
				Arrays.fill(((Surface) from.get(screen)).pixels, 0xFF00FF00);
			}
		}
	}

	// a colour between red, green and black, or a mixture of them (a dissolve)
	private static boolean isBlend(int[] row) {
		for (int i = 0; i < row.length; ++i) {
			int rgb = row[i] & 0xFFFFFF;
			// A colour outside pure red, green and black is a blend; a pixel unlike the first one
			// shows a dissolve.
			if ((rgb != 0xFF0000 && rgb != 0x00FF00 && rgb != 0) || rgb != (row[0] & 0xFFFFFF)) {
				return true;
			}
		}
		return false;
	}
}
