/*
 * Provides the base canvas for a MIDP game. It runs the frame loop and tracks key state, soft-key
 * labels and screen transitions, and it holds static helpers for 16.16 fixed-point math, angles,
 * rectangles, bitmap text, sprite frames, binary resource readers and sound playback. On each
 * pass, run() computes the time delta, calls onUpdate, paints through flushFrame, calls
 * onLateUpdate, then copies pressedKeys into prevPressedKeys, so wasKeyPressed reports a press for
 * exactly one frame. The empty non-final methods (onUpdate, onLateUpdate, onKeyAction,
 * drawSoftKeyLabels, canDraw, getSoftKeyLabel, onPause, onLoadProgress) are left for a subclass to
 * override. Much of the state is static and reached through instance, so the constructor must run
 * before loadSpriteData, loadSounds or openDataBlock, which load resources via
 * instance.getClass(). Sounds play on a separate thread that waits on soundLock for the index that
 * requestSound leaves in pendingSound.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Also receives events from every Player created by prepareSound, and is the Runnable that
 * startThread runs as the frame loop.
 */
public class GameScreen extends GameCanvas implements PlayerListener, Runnable, CommandListener {

	// <editor-fold defaultstate="collapsed" desc="Public Fields">
	public boolean wasPaused;
	/**
	 * Set by hideNotify through setPaused and cleared by resume and requestQuit; run() compares it
	 * with wasPaused under the instance lock, so each change is handled once.
	 */
	public boolean paused;
	/**
	 * Ends the run() loop, after which the MIDlet is destroyed; it also stops hideNotify from
	 * pausing during shutdown.
	 */
	public boolean quitting;
	/**
	 * Surfaces in initialize and playTransition are created at this size.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	/**
	 * Computed once when the class loads, so a later change to screenHeight does not update it.
	 */
	public static int screenCenterY = (screenHeight / 2);
	/**
	 * These three set the soft-key bar: its top is at screenHeight - barHeight - barPadBottom and
	 * its width is screenWidth - 2 * barPadX.
	 */
	public int barHeight;
	public int barPadX = 0;
	public int barPadBottom = 0;
	/**
	 * Off-screen surface that paintScreen copies to the display; playTransition swaps it out while
	 * it runs.
	 */
	public Surface currentSurface;
	public static MIDlet midlet;
	public static GameScreen instance;
	public static Display display;
	public static Graphics graphics;
	/**
	 * Wall-clock milliseconds of the current frame, set by run(); CONDITION commands in
	 * renderFrame test it, so sprite blinking follows real time.
	 */
	public static long now;
	public static int frameCount;
	/**
	 * Slot 0 pairs with key code -6 and takes the "right" arguments of setSoftKeys; slot 1 pairs
	 * with -7 and the "left" arguments.
	 */
	public String[] softKeyLabels = new String[2];
	public int[] softKeyIds = new int[2];
	// computePartRect temporaries
	public static int[] srcRect = new int[5];
	public static int[] dstRect = new int[5];
	// Random/math helpers
	public static java.util.Random random = new java.util.Random();
	/**
	 * Divisors for the x^n terms of expFixed, indexed by power; expFixed never reads entries 0 and
	 * 1.
	 */
	public static int[] coefficients = {0x10000, 0x10000, 0x20000, 0x60000, 0x180000, 0x780000, 0x2D00000, 0x13B00000, 0x9D800000};
	public static int[] scratch = new int[3];
	/**
	 * Sine over one quarter turn in 16.16, sampled at 33 evenly spaced points from 0 to 102944 and
	 * ending at 65536 (1.0).
	 */
	private static final int[] sineTable = {0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409,
			39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571,
			64276, 64826, 65220, 65457, 65536};
	/**
	 * Gives 32 interpolation intervals between the table's samples.
	 */
	private static final int sineSteps = sineTable.length - 1;
	/**
	 * pollDirection checks these number keys first, in this order, and returns the angle at the
	 * same index of keyAngles.
	 */
	public static final int[] keyCodes = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8};
	/**
	 * Eight angles in the units of sinFixed, where a full turn is 411776; keyAngles and
	 * actionAngles use entries 1, 3, 4 and 6.
	 */
	public static final int[] angleTable = {257360, 308832, 360304, 205888, 0, 154416, 102944, 51472};
	public static final int[] keyAngles = {angleTable[1], angleTable[3], angleTable[4], angleTable[6]};
	/**
	 * Fallback for pollDirection when no listed number key is held, paired by index with
	 * actionAngles.
	 */
	public static final int[] gameActions = {Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN};
	public static final int[] actionAngles = {angleTable[1], angleTable[3], angleTable[4], angleTable[6]};
	/**
	 * lastAngle, vecX and vecY are static output registers for computeAngleTo and
	 * setVectorFromPolar; read them right after the call, because the next call overwrites them.
	 */
	public static int lastAngle;
	public static int vecX;
	public static int vecY;
	// Font and resources
	public static BitmapFont[] fonts;
	/**
	 * Each of these key sets has four slots of key codes, with 0 marking a free slot. heldKeys
	 * gains codes on press and loses them on release.
	 */
	public int[] heldKeys;
	/**
	 * Collects presses as they arrive during the current frame; run() clears it at the end of each
	 * frame.
	 */
	public int[] pressedKeys;
	/**
	 * A copy of pressedKeys taken at the end of the previous frame; wasKeyPressed and
	 * wasActionPressed read only this set.
	 */
	public int[] prevPressedKeys;
	/**
	 * Resource paths read from /Images.bin, indexed by sheet number like spriteRefCounts and
	 * sprites.
	 */
	public static String[] imageNames;
	public static byte[] spriteRefCounts;
	public static SpriteSheet[] sprites;
	/**
	 * Frame f's commands occupy frameCommands[spriteFrameStarts[f]] up to, but not including,
	 * spriteFrameStarts[f + 1]; entry 0 stays 0.
	 */
	public static short[] spriteFrameStarts;
	public static short[] frameCommands;
	/**
	 * Four shorts per frame: left, top, width, height, relative to the frame's origin.
	 */
	public static short[] partRects;
	public static int[][] palettes;
	/**
	 * -1 draws without a palette; otherwise it selects the row of palettes passed to drawRegion.
	 */
	public static int paletteIndex = -1;
	/**
	 * Cleared when a sheet gains its first reference, which makes the next loadSprites call do
	 * work; while set, loadSprites returns at once.
	 */
	public static boolean spritesLoaded = false;
	public static short[][][] animations;
	/**
	 * A nonzero value is a transition type; flushFrame plays the transition and resets this to 0,
	 * and paintScreen skips drawOverlay while it is nonzero.
	 */
	public int pendingState = 0;
	/**
	 * Allocated on the first playTransition and reused by later ones.
	 */
	private Surface fromSurface;
	private Surface toSurface;

	public GameScreen(MIDlet midlet) {

		// Passing false keeps key events flowing to keyPressed and keyReleased instead of
		// suppressing them in favor of polling.
		super(false);

		setFullScreenMode(true);

		// static initialization
		instance = this;
		GameScreen.midlet = midlet;
		display = Display.getDisplay(GameScreen.midlet);
		display.setCurrent(this);
		// GameCanvas graphics is the off-screen buffer that flushFrame pushes to the display with
		// flushGraphics.
		graphics = super.getGraphics();
	}

	/**
	 * Quitting ends run(), which then calls notifyDestroyed; stopAudio halts players and ends the
	 * sound thread.
	 */
	public static final void quit() {
		instance.requestQuit();
		instance.stopAudio();
	}
	/**
	 * Cache filled by the first openDataBlock call.
	 */
	public static byte[][] dataBlocks;
	/**
	 * loadSounds sets this to true after loading; requestSound ignores requests while it is false.
	 */
	public static boolean soundEnabled = false;
	/**
	 * Persisted as a single boolean by readOptionFlag and writeOptionFlag.
	 */
	public static boolean optionFlag = false;

	public static final int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Draws a non-negative 31-bit value and takes it modulo bound. If temp - result + bound - 1
	 * overflows to negative, the draw landed in the last, incomplete block of bound values, so it
	 * is redrawn; this gives every result in 0..bound-1 equal weight. A bound of 0 or less returns
	 * 0.
	 */
	public static final int randomBelow(int bound) {
		int result = 0;
		if (bound > 0) {
			int temp;
			do {
				temp = nextRandom() & 0x7FFFFFFF;
				result = temp % bound;
			} while (((temp - result) + (bound - 1)) < 0);
		}
		return result;
	}

	/**
	 * Rises from 0 at t = 0 to peak at duration/2 and back to 0 at duration, all in 16.16. With
	 * duration 2.0 and peak 1.0, slope is 2.0 and bend is -1.0, so t = 1.0 gives (-1.0 + 2.0) *
	 * 1.0 = 1.0.
	 */
	public static final int parabolaFixed(int t, int duration, int peak) {

		int slope = 4 * fixedDiv(peak, duration);
		int bend = -fixedDiv(slope, duration);

		return fixedMul(fixedMul(bend, t) + slope, t);
	}

	public static final int signOf(int value) {
		if (value > 0) {
			return 1;
		} else {
			return value < 0 ? -1 : 0;
		}
	}

	/**
	 * Rounds toward negative infinity when b > 0: floorDiv(-7, 2) is (-7 - 1) / 2 = -4.
	 */
	public static final int floorDiv(int a, int b) {
		return (a - floorMod(a, b)) / b;
	}

	/**
	 * For b > 0 the result lies in 0..b-1: floorMod(-7, 2) is -1 + 2 = 1.
	 */
	public static final int floorMod(int a, int b) {
		int result = a % b;
		if (result < 0) {
			result += b;
		}
		return result;
	}

	/**
	 * Maps t from [fromT, toT] onto [from, to] without clamping, truncating toward zero; the
	 * product uses a long so it cannot overflow. lerp(0, 100, 0, 10, 3) gives 30, and an empty
	 * range on either side returns from.
	 */
	public static final int lerp(int from, int to, int fromT, int toT, int t) {
		int result = from;
		int dt = toT - fromT;
		int dv = to - from;

		if (dv != 0 && dt != 0) {
			result += (int) (((long) dv * (t - fromT)) / dt);
		}

		return result;
	}

	/**
	 * Returns a + b / c in 16.16; mixFixed(1, 1, 2) is 0x18000, which is 1.5.
	 */
	public static final int mixFixed(int a, int b, int c) {
		return toFixed(a) + fixedDiv(toFixed(b), toFixed(c));
	}

	/**
	 * Converts an integer to 16.16. Only -32768..32767 fit; any other value returns 0.
	 */
	public static final int toFixed(int value) {
		long shifted = (long) value << 16;

		if (shifted > Integer.MAX_VALUE || shifted < Integer.MIN_VALUE) {
			return 0;
		}

		return (int) shifted;
	}

	/**
	 * The arithmetic shift floors, so -0.5 (0xFFFF8000) becomes -1.
	 */
	public static final int fixedToInt(int value) {
		return value >> 16;
	}

	/**
	 * Returns 0, not the nearest limit, when the value does not fit in an int.
	 */
	public static final int clampToInt(long value) {
		if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
			return 0;
		}

		return (int) value;
	}

	/**
	 * Adding 0x8000 before the shift rounds the product to the nearest 1/65536 instead of
	 * truncating; a product out of int range becomes 0 through clampToInt.
	 */
	public static final int fixedMul(int a, int b) {
		return clampToInt((a * (long) b + 0x8000L) >> 16);
	}

	/**
	 * Truncates toward zero; a b of 0 throws ArithmeticException from the long division.
	 */
	public static final int fixedDiv(int a, int b) {
		return clampToInt(((long) a << 16) / b);
	}

	/**
	 * Newton's method with a fixed eight steps, starting from (value + 1.0) / 2. For 4.0 the
	 * guesses run 2.5, 2.05, about 2.0006, then 2.0.
	 */
	public static final int fixedSqrt(int value) {
		int guess = (value + 0x10000) >> 1;

		for (int step = 0; step < 8; ++step) {
			guess = (guess + fixedDiv(value, guess)) >> 1;
		}

		return guess;
	}

	public static final int vectorDistance(int[] a, int[] b) {
		return approxLength(a[0] - b[0], a[1] - b[1]);
	}

	/**
	 * Approximates sqrt(x*x + y*y) as |x| + |y| - 11/16 of the smaller one (1/2 + 1/4 - 1/16). For
	 * (3.0, 4.0) this gives 7.0 - 2.0625 = 4.9375.
	 */
	public static final int approxLength(int x, int y) {
		int a = x, b = y;

		if (a < 0) {
			a = -a;
		}

		if (b < 0) {
			b = -b;
		}

		int small = a;
		if (b < a) {
			small = b;
		}

		return a + b - (small >> 1) - (small >> 2) + (small >> 4);
	}

	/**
	 * The three compare-and-swap steps sort the magnitudes so that a <= b <= c, then return c +
	 * 11/32 b + 1/4 a. For (2.0, 2.0, 1.0) this gives 2.0 + 0.6875 + 0.25 = 2.9375.
	 */
	public static final int approxLength3(int x, int y, int z) {
		int a = x, b = y, c = z, tmp;

		if (a < 0) {
			a = -a;
		}
		if (b < 0) {
			b = -b;
		}
		if (c < 0) {
			c = -c;
		}

		if (b < a) {
			tmp = a;
			a = b;
			b = tmp;
		}
		if (c < b) {
			tmp = b;
			b = c;
			c = tmp;
		}
		if (b < a) {
			tmp = a;
			a = b;
			b = tmp;
		}

		return c + 11 * (b >> 5) + (a >> 2);
	}

	/**
	 * Sums the series 1 + x + x^n / coefficients[n] for n = 2..8, with each power built by
	 * rounding fixedMul. The terms past x^8 are dropped, so accuracy falls as |x| grows.
	 */
	public static final int expFixed(int x) {
		int one = 0x10000;

		int x2 = fixedMul(x, x);
		int x3 = fixedMul(x2, x);
		int x4 = fixedMul(x2, x2);
		int x5 = fixedMul(x4, x);
		int x6 = fixedMul(x4, x2);
		int x7 = fixedMul(x6, x);
		int x8 = fixedMul(x4, x4);

		return one + x
				+ fixedDiv(x2, coefficients[2])
				+ fixedDiv(x3, coefficients[3])
				+ fixedDiv(x4, coefficients[4])
				+ fixedDiv(x5, coefficients[5])
				+ fixedDiv(x6, coefficients[6])
				+ fixedDiv(x7, coefficients[7])
				+ fixedDiv(x8, coefficients[8]);
	}

	/**
	 * Vectors in these helpers are int arrays holding (x, y) or (x, y, z). Each output slot reads
	 * only the same slot of its inputs, so dst may be the same array as an input.
	 */
	public static final void zeroVec3(int[] v) {
		v[0] = 0;
		v[1] = 0;
		v[2] = 0;
	}

	public static final void copyVec3(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
	}

	public static final void addVec2(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] + b[0];
		dst[1] = a[1] + b[1];
	}

	public static final void addVec3(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] + b[0];
		dst[1] = a[1] + b[1];
		dst[2] = a[2] + b[2];
	}

	public static final void subVec2(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
	}

	public static final void subVec3(int[] dst, int[] a, int[] b) {
		dst[0] = a[0] - b[0];
		dst[1] = a[1] - b[1];
		dst[2] = a[2] - b[2];
	}

	public static final void scaleVec3(int[] dst, int[] v, int factor) {
		dst[0] = fixedMul(v[0], factor);
		dst[1] = fixedMul(v[1], factor);
		dst[2] = fixedMul(v[2], factor);
	}

	public static final void divVec3(int[] dst, int[] v, int divisor) {
		dst[0] = fixedDiv(v[0], divisor);
		dst[1] = fixedDiv(v[1], divisor);
		dst[2] = fixedDiv(v[2], divisor);
	}

	public static final void scaleVec2(int[] dst, int[] v, int factor) {
		dst[0] = fixedMul(v[0], factor);
		dst[1] = fixedMul(v[1], factor);
	}

	public static final void divVec2(int[] dst, int[] v, int divisor) {
		dst[0] = fixedDiv(v[0], divisor);
		dst[1] = fixedDiv(v[1], divisor);
	}

	/**
	 * Rotates a quarter turn, (x, y) to (-y, x). Saving x first lets dst be the same array as v.
	 */
	public static final void perpVec2(int[] dst, int[] v) {
		int x = v[0];
		dst[0] = -v[1];
		dst[1] = x;
	}

	/**
	 * Returns a 16.16 dot product, with each term rounded by fixedMul.
	 */
	public static final int dotVec2(int[] a, int[] b) {
		return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
	}

	public static final int dot2(int ax, int ay, int bx, int by) {
		return fixedMul(ax, bx) + fixedMul(ay, by);
	}

	/**
	 * Goes through the shared vecX and vecY statics; angle 0 gives (length, 0).
	 */
	public static final void setFromAngle(int[] v, int angle, int length) {
		setVectorFromPolar(angle, length);
		v[0] = vecX;
		v[1] = vecY;
	}

	/**
	 * Inverts setFromAngle: (L, 0) returns 0, (0, L) returns 102944 and (-L, 0) returns 205888.
	 */
	public static final int vecAngle(int[] v) {
		return atan2Fixed(v[0], v[1]);
	}

	public static final int vecLength(int[] v) {
		return approxLength(v[0], v[1]);
	}

	public static final int vecLength3(int[] v) {
		return approxLength3(v[0], v[1], v[2]);
	}

	/**
	 * Each squared term becomes 0 once its component reaches 32768.0, because fixedMul returns 0
	 * on overflow.
	 */
	public static final int vecLengthSq(int[] v) {
		return fixedMul(v[0], v[0]) + fixedMul(v[1], v[1]);
	}

	public static final void lerpVec3(int[] dst, int[] a, int[] b, int from, int to, int t) {
		for (int axis = 0; axis < 3; ++axis) {
			dst[axis] = lerp(a[axis], b[axis], from, to, t);
		}
	}

	/**
	 * Folds the angle into 0..411775, negates the second half-turn and mirrors the second quarter
	 * onto the first, then finds the table interval by linear search and interpolates. For 257360
	 * the angle folds to 51472 with sign -1, which hits sample 16 exactly and returns -46340.
	 */
	public static final int sinFixed(int angle) {
		int wrapped = floorMod(angle, 411776);
		int sign = 1;

		if (wrapped > 205888) {
			wrapped -= 205888;
			sign = -1;
		}
		if (wrapped > 102944) {
			wrapped = 205888 - wrapped;
		}

		int lo = 0;
		int hi = 0;
		for (int step = 0; step < sineSteps; ++step) {
			hi = 102944 * (step + 1) / sineSteps;
			if (wrapped >= lo && wrapped <= hi) {
				return lerp(sineTable[step], sineTable[step + 1], lo, hi, wrapped) * sign;
			}
			lo = hi;
		}

		return 0;
	}

	/**
	 * Shifting by a quarter turn, cos(0) reads sinFixed(102944), which is 65536.
	 */
	public static final int cosFixed(int angle) {
		return sinFixed(angle + 102944);
	}

	/**
	 * Scans the 33 sampled directions for the one where x*sin - y*cos crosses from <= 0 to >= 0,
	 * and interpolates the crossing. sign and offset then unfold the quadrant that the absolute
	 * values removed. The result is not wrapped: (0, -L) returns -102944. (0, 0) returns the
	 * Integer.MIN_VALUE "no angle" value.
	 */
	public static final int atan2Fixed(int y, int x) {
		if (y == 0 && x == 0) {
			return Integer.MIN_VALUE;
		}

		int sign = -1;
		int offset = 102944;

		if (y < 0) {
			sign = 1;
			y = -y;
		}

		if (x < 0) {
			sign = -sign;
			offset = -offset;
			x = -x;
		}

		int prev = fixedMul(x, sineTable[0]) - fixedMul(y, sineTable[sineSteps]);
		for (int step = 0; step < sineSteps; ++step) {
			int cur = fixedMul(x, sineTable[1 + step]) - fixedMul(y, sineTable[sineSteps - 1 - step]);
			if (prev <= 0 && cur >= 0) {
				return lerp(offset + sign * 102944 * step / sineSteps,
						offset + sign * 102944 * (step + 1) / sineSteps,
						prev, cur, 0);
			}
			prev = cur;
		}

		return Integer.MIN_VALUE;
	}

	public static final int wrapAngle(int angle) {
		return floorMod(angle, 411776);
	}

	/**
	 * Converts an angle into a count of b equal sectors. With b = 8 and a = 400000, wrap=true
	 * truncates to 7, while wrap=false rounds to 8 and then takes modulo 8 to get 0.
	 */
	public static final int angleScale(int a, int b, boolean wrap) {
		if (wrap) {
			return (a * b) / 411776;
		}
		return ((a * b + 205888) / 411776) % b;
	}

	/**
	 * Number keys take priority over game actions, and the first held match in table order wins;
	 * Integer.MIN_VALUE means no direction is held.
	 */
	public final int pollDirection() {
		for (int i = 0; i < keyCodes.length; ++i) {
			if (isKeyHeld(keyCodes[i])) {
				return wrapAngle(keyAngles[i]);
			}
		}

		for (int i = 0; i < gameActions.length; ++i) {
			if (isActionHeld(gameActions[i])) {
				return wrapAngle(actionAngles[i]);
			}
		}

		return Integer.MIN_VALUE;
	}

	public static final void computeAngleTo(int x, int y) {
		lastAngle = atan2Fixed(x, y);
	}

	public static final void setVectorFromPolar(int angle, int length) {
		vecX = fixedMul(length, cosFixed(angle));
		vecY = fixedMul(length, sinFixed(angle));
	}

	/**
	 * Rectangles here are (left, top, right, bottom). An axis whose two values are both 0 counts
	 * as empty and takes other's span outright; otherwise the union is widened.
	 */
	public static final void unionRect(int[] r, int[] other) {
		if (0 == r[0] && 0 == r[2]) {
			r[0] = other[0];
			r[2] = other[2];
		} else {
			r[0] = Math.min(r[0], other[0]);
			r[2] = Math.max(r[2], other[2]);
		}

		if (0 == r[1] && 0 == r[3]) {
			r[1] = other[1];
			r[3] = other[3];
		} else {
			r[1] = Math.min(r[1], other[1]);
			r[3] = Math.max(r[3], other[3]);
		}
	}

	/**
	 * Circles are (x, y, radius). The comparison is strict and uses approxLength, so circles that
	 * only touch do not count as overlapping.
	 */
	public static final boolean circlesOverlap(int[] a, int[] b) {
		return approxLength(a[0] - b[0], a[1] - b[1]) < (a[2] + b[2]);
	}

	/**
	 * a is a rectangle (left, top, right, bottom); b is a circle (x, y, radius) tested by its
	 * bounding square.
	 */
	public static final boolean rectsOverlap(int[] a, int[] b) {
		return Math.max(a[0], b[0] - b[2]) < Math.min(a[2], b[0] + b[2])
				&& Math.max(a[1], b[1] - b[2]) < Math.min(a[3], b[1] + b[2]);
	}

	public static final boolean rectsIntersect(int[] a, int[] b) {
		return intersectRects(a, b, null);
	}

	/**
	 * All four edges are computed before out is written, so out may be a or b. out is filled even
	 * when the result is false.
	 */
	public static final boolean intersectRects(int[] a, int[] b, int[] out) {
		int left = Math.max(a[0], b[0]);
		int top = Math.max(a[1], b[1]);
		int right = Math.min(a[2], b[2]);
		int bottom = Math.min(a[3], b[3]);

		if (out != null) {
			out[0] = left;
			out[1] = top;
			out[2] = right;
			out[3] = bottom;
		}

		return left < right && top < bottom;
	}

	// <editor-fold defaultstate="collapsed" desc="Font Loading">
	public final void loadFonts() throws IOException {
		// Hands /fnt.all to BitmapFont.loadAll with a count of 3, then sets up an empty three-slot
		// cache that getFont fills on demand.
		BitmapFont.loadAll(getClass().getResourceAsStream("/fnt.all"), 3);
		fonts = new BitmapFont[3];
	}

	public static final BitmapFont getFont(int index) {
		// Only the low 16 bits select the font, which leaves room for the 0x10000 "no outline"
		// flag used by drawText.
		int fontIndex = index & 0xFFFF;

		if (fontIndex < 0 || fontIndex >= 3) {
			return null;
		}

		if (fonts[fontIndex] == null) {
			fonts[fontIndex] = BitmapFont.create(fontIndex);
		}

		return fonts[fontIndex];
	}

	public static final int fontHeight(int index) {
		BitmapFont font = getFont(index);
		// A missing font gives a height of 0 rather than an error.
		return font != null ? font.height : 0;
	}

	public static final int textWidth(int index, String s) {
		BitmapFont font = getFont(index);
		return font != null ? font.stringWidth(s) : 0;
	}

	// <editor-fold defaultstate="collapsed" desc="Text Wrapping">
	public static final Vector wrapText(String s, int index, int width) {
		BitmapFont font = getFont(index);
		if (null == font) {
			return null;
		}

		// Each line breaks at the last space since the line start, or mid-word when there is none.
		// The virtual '\n' used past the end flushes the final line. With 5-pixel characters and
		// width 15, "ab cd" gives "ab" and "cd". The leading space of a continued line still
		// counts toward its width before trim removes it. An empty string yields one empty line.
		Vector lines = new Vector();
		int lineStart = 0;
		int breakPos = 0;
		int penX = 0;
		int i = 0;
		int length = s.length();

		while (i <= length) {
			boolean doBreak = false;
			char c = '\n';

			if (i < length) {
				c = s.charAt(i);
			}

			if (c == ' ') {
				breakPos = i;
			}

			if (c == '\n') {
				doBreak = true;
			} else if ((penX += font.charWidth(c)) > width) {
				doBreak = true;
			}

			if (doBreak) {
				if (breakPos == lineStart || c == '\n') {
					breakPos = i;
				}
				if (breakPos != lineStart) {
					i = breakPos;
				}
				// Skips the break character itself so it does not begin the next line.
				if (c == '\n' || c == ' ') {
					++i;
				}
				lines.addElement(s.substring(lineStart, breakPos).trim());
				lineStart = i;
				breakPos = i;
				penX = 0;
				continue;
			}

			++i;
		}

		return lines;
	}

	/**
	 * Setting 0x10000 tells drawTextStyled to skip the outline.
	 */
	public static final void drawText(Surface surface, String s, int index, int x, int y, int anchor, int color) {
		drawTextStyled(surface, s, index | 0x10000, x, y, anchor, color, 0);
	}

	/**
	 * Converts HCENTER, RIGHT, VCENTER and BOTTOM anchors to a top-left position from the string
	 * width and font height. When 0x10000 is clear, it draws the text offset by one pixel in each
	 * of the four directions in outlineColor, then draws it in color on top. It leaves
	 * surface.font and surface.color changed.
	 */
	public static final void drawTextStyled(Surface surface, String s, int index, int x, int y, int anchor, int color, int outlineColor) {
		BitmapFont font = getFont(index & ~0x10000);
		if (font == null) {
			return;
		}

		int height = font.height;
		int width = font.stringWidth(s);

		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}

		surface.font = font;

		if ((index & 0x10000) == 0) {
			surface.color = outlineColor;
			surface.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
			surface.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
			surface.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
			surface.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		}

		surface.color = color;
		surface.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Replaces the first occurrence of each %n with args[n-1], going from the highest index down
	 * so that %1 is not matched inside %10. A null argument prints as "null"; formatString("%1 of
	 * %2", {"3", "5"}) gives "3 of 5".
	 */
	public static final String formatString(String s, Object[] args) {
		String result = new String(s);

		if (null == args) {
			return result;
		}

		for (int i = args.length - 1; i >= 0; --i) {
			String token = new StringBuffer().append("%").append(i + 1).toString();
			int index = result.indexOf(token);
			if (index >= 0) {
				String tail = result.substring(index + token.length());
				String value = null == args[i] ? "null" : args[i].toString();
				result = new StringBuffer().append(result.substring(0, index)).append(value).append(tail).toString();
			}
		}

		return result;
	}

	public static final void drawLines(Surface surface, Vector lines, int index, int x, int y, int anchor, int color) {
		drawLinesStyled(surface, lines, index | 0x10000, x, y, anchor, color, 0);
	}

	/**
	 * The block offset undoes half a line (VCENTER) or one line (BOTTOM), because every line is
	 * drawn again with the same anchor. For three 10-pixel lines VCENTERed at y = 100, the lines
	 * anchor at 90, 100 and 110 and so cover 85 to 115.
	 */
	public static final void drawLinesStyled(Surface surface, Vector lines, int index, int x, int y, int anchor, int color, int altColor) {
		BitmapFont font = getFont(index & ~0x10000);
		if (font == null) {
			return;
		}

		int totalHeight = font.height * lines.size();

		if ((anchor & Graphics.VCENTER) != 0) {
			y -= totalHeight / 2;
			y += font.height / 2;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= totalHeight;
			y += font.height;
		}

		for (int line = 0; line < lines.size(); ++line) {
			drawTextStyled(surface, (String) lines.elementAt(line), index, x, y + line * font.height, anchor, color, altColor);
		}
	}

	// </editor-fold>
	// </editor-fold>
	public final void initKeyState() {
		// Each set has four slots, so a fifth key held at the same time is not recorded.
		heldKeys = new int[4];
		pressedKeys = new int[4];
		prevPressedKeys = new int[4];
	}

	public final void clearKeys(int[] keys) {
		for (int i = 0; i < 4; ++i) {
			keys[i] = 0;
		}
	}

	public final void clearAllKeys() {
		clearKeys(heldKeys);
		clearKeys(pressedKeys);
		clearKeys(prevPressedKeys);
	}

	/**
	 * Runs on the system event thread. Key code -10 is dropped. A soft key with a label goes
	 * through pressSoftKey, and onKeyAction is then skipped so it fires only once. The second
	 * addKey for the soft key is harmless because addKey refuses duplicates.
	 */
	public final void keyPressed(int keyCode) {

		boolean handled = false;

		if (-10 == keyCode) {
			return; // ignore
		}

		// check if key is pressed on a soft key
		if (softKeyLabels[0] != null && keyCode == -6) {
			pressSoftKey(-6);
			handled = true;
		}
		if (softKeyLabels[1] != null && keyCode == -7) {
			pressSoftKey(-7);
			handled = true;
		}

		addKey(heldKeys, keyCode);
		addKey(pressedKeys, keyCode);

		if (!handled) {
			onKeyAction(keyCode);
		}
	}

	/**
	 * Only heldKeys changes on release, so a press released within the same frame still shows up
	 * through pressedKeys.
	 */
	public final void keyReleased(int keyCode) {
		removeKey(heldKeys, keyCode);
	}

	public final boolean containsKey(int[] keys, int key) {
		for (int i = 0; i < 4; ++i) {
			if (keys[i] == key) {
				return true;
			}
		}
		return false;
	}

	/**
	 * getGameAction throws IllegalArgumentException for codes that map to no game action, such as
	 * soft keys. That ends the scan and returns false, even when a later slot would match.
	 */
	public final boolean isGameActionHeld(int[] keys, int action) {
		try {
			for (int i = 0; i < 4; ++i) {
				if (keys[i] != 0 && getGameAction(keys[i]) == action) {
					return true;
				}
			}
		} catch (IllegalArgumentException e) {
			return false;
		}
		return false;
	}

	/**
	 * 0 is refused because it marks a free slot. Duplicates are refused too, and the method
	 * returns false when all four slots are full.
	 */
	public final boolean addKey(int[] keys, int key) {

		if (key != 0 && !containsKey(keys, key)) {
			for (int i = 0; i < 4; ++i) {
				if (keys[i] == 0) {
					keys[i] = key;
					return true;
				}
			}
		}

		return false;
	}

	public final boolean removeKey(int[] keys, int key) {

		if (key == 0) {
			return false;
		}

		for (int i = 0; i < 4; ++i) {
			if (keys[i] == key) {
				keys[i] = 0;
				return true;
			}
		}

		return false;
	}

	/**
	 * onKeyAction runs before the key is recorded in pressedKeys.
	 */
	public final void pressSoftKey(int keyCode) {
		onKeyAction(keyCode);
		addKey(pressedKeys, keyCode);
	}

	public final boolean isKeyHeld(int keyCode) {
		return containsKey(heldKeys, keyCode);
	}

	/**
	 * Reports presses collected during the previous frame, so each press is seen by exactly one
	 * onUpdate.
	 */
	public final boolean wasKeyPressed(int keyCode) {
		return containsKey(prevPressedKeys, keyCode);
	}

	public final boolean isActionHeld(int action) {
		return isGameActionHeld(heldKeys, action);
	}

	public final boolean wasActionPressed(int action) {
		return isGameActionHeld(prevPressedKeys, action);
	}

	public final boolean anyKeyPressed() {
		for (int i = 0; i < 4; ++i) {
			if (prevPressedKeys[i] != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called on the event thread, not the frame thread.
	 */
	public void onKeyAction(int keyCode) {
	}

	// <editor-fold defaultstate="collapsed" desc="Sprite Accessors">
	public static final void loadSpriteData(InputStream stream) throws IOException {
		// Closes the given stream after the frame table is read. The sheet arrays are sized at 26
		// no matter how many names /Images.bin holds.
		DataInputStream data = new DataInputStream(stream);
		readFrames(data);
		data.close();

		spriteRefCounts = new byte[26];

		sprites = new SpriteSheet[26];

		DataInputStream names = new DataInputStream(instance.getClass().getResourceAsStream("/Images.bin"));
		imageNames = readStringArray(names);
		names.close();
	}

	/**
	 * Format: a short frame count, then for each frame four rect shorts and the short end offset
	 * of its commands, then the commands themselves. Record f fills partRects[4f..4f+3] and
	 * spriteFrameStarts[f + 1], and the last offset gives the command count.
	 */
	public static final void readFrames(DataInputStream stream) throws IOException {
		int frameTotal = stream.readShort();
		spriteFrameStarts = new short[frameTotal + 1];
		partRects = new short[frameTotal * 4];

		int pos = 0;
		for (int f = 1; f <= frameTotal; ++f) {
			partRects[pos++] = stream.readShort();
			partRects[pos++] = stream.readShort();
			partRects[pos++] = stream.readShort();
			partRects[pos++] = stream.readShort();
			spriteFrameStarts[f] = stream.readShort();
		}

		int commandTotal = spriteFrameStarts[spriteFrameStarts.length - 1];
		frameCommands = new short[commandTotal];
		for (int c = 0; c < commandTotal; ++c) {
			frameCommands[c] = stream.readShort();
		}
	}

	/**
	 * Loads every sheet with a positive count that is not yet in memory and drops those with a
	 * count of zero. Progress goes from progressFrom to progressTo across the 26 sheets. Any
	 * exception is swallowed and leaves spritesLoaded false, so the next call tries again.
	 */
	public static final void loadSprites(boolean preload, int progressFrom, int progressTo) {
		if (spritesLoaded) {
			return;
		}

		try {
			for (int i = 0; i < spriteRefCounts.length; ++i) {

				if (spriteRefCounts[i] > 0) {
					if (null == sprites[i]) {
						InputStream resourceAsStream = instance.getClass().getResourceAsStream(imageNames[i]);
						sprites[i] = SpriteSheet.load(resourceAsStream);
						resourceAsStream.close();
					}
				} else {
					sprites[i] = null;
				}

				if (preload) {
					instance.onLoadProgress(lerp(progressFrom, progressTo, 0, spriteRefCounts.length - 1, i));
				}

			}
			spritesLoaded = true;
		} catch (Exception e) {
		}
	}

	/**
	 * The first reference only marks loading as needed; the sheet itself is read by the next
	 * loadSprites.
	 */
	public static final void retainSprite(int index) {
		if (spriteRefCounts[index]++ == 0) {
			spritesLoaded = false;
		}
	}

	/**
	 * At zero the sheet is dropped at once; releasing a sheet that is already at zero does
	 * nothing.
	 */
	public static final void releaseSprite(int index) {
		if (spriteRefCounts[index] == 0) {
			return;
		}
		if (--spriteRefCounts[index] == 0) {
			sprites[index] = null;
		}
	}

	/**
	 * Flipping mirrors pixel p to -p about (x, y). With left -3 and width 8, the pixels -3..4
	 * become -4..3, which is why the flipped left is -(left + w - 1).
	 */
	public static final void computePartRect(int frame, int x, int y, int[] rect, int flags) {
		int p = frame * 4;

		int left = partRects[p++];
		int top = partRects[p++];
		short w = partRects[p++];
		short h = partRects[p];

		if (0 != (flags & 0x1)) {
			left = -(left + w - 1);
		}
		if (0 != (flags & 0x2)) {
			top = -(top + h - 1);
		}

		int x0 = left + x;
		int y0 = top + y;

		rect[0] = x0;
		rect[1] = y0;
		rect[2] = x0 + w;
		rect[3] = y0 + h;
	}

	public static final short getPartWidth(int frame) {
		return partRects[frame * 4 + 2];
	}

	public static final short getPartHeight(int frame) {
		return partRects[frame * 4 + 3];
	}

	public static final void drawFrame(Surface surface, int frame, int x, int y) {
		renderFrame(surface, frame, x, y, 0);
	}

	/**
	 * Culls against the clip using the frame's bounding rect, then interprets its commands. DRAW
	 * blits the full part rect from the sheet named by the opcode's high byte. FLIPX and FLIPY
	 * toggle flips. OFFSET moves later nested frames, with flips applied. CUSTOMFRAME draws a
	 * nested frame. CONDITION sets or clears the 0x4 hide bit. Only CUSTOMFRAME checks the hide
	 * bit; DRAW does not.
	 */
	public static final void renderFrame(Surface surface, int frame, int x, int y, int flags) {

		computePartRect(frame, x, y, srcRect, flags);

		dstRect[0] = surface.getClipX();
		dstRect[1] = surface.getClipY();
		dstRect[2] = dstRect[0] + surface.clipWidth;
		dstRect[3] = dstRect[1] + surface.clipHeight;

		if (Math.max(srcRect[0], dstRect[0]) >= Math.min(srcRect[2], dstRect[2])
				|| Math.max(srcRect[1], dstRect[1]) >= Math.min(srcRect[3], dstRect[3])) {
			return;
		}

		int offX = 0;
		int offY = 0;

		short pc = spriteFrameStarts[frame];
		short pcEnd = spriteFrameStarts[frame + 1];
		while (pc != pcEnd) {
			short op = frameCommands[pc++];
			switch (op & 0xff) {
				case 0: { // DRAW

					SpriteSheet sheet = sprites[op >> 8];
					short sheetX = frameCommands[pc++];
					short sheetY = frameCommands[pc++];

					surface.drawRegion(
							sheet,
							sheetX, sheetY,
							srcRect[2] - srcRect[0], srcRect[3] - srcRect[1],
							srcRect[0], srcRect[1],
							0 != (flags & 0x1), 0 != (flags & 0x2),
							paletteIndex == -1 ? null : palettes[paletteIndex]);

					break;
				}

				case 1: // FLIPX
					flags ^= 0x1;
					break;

				case 2: // FLIPY
					flags ^= 0x2;
					break;

				case 3: // OFFSET

					if (0 != (flags & 0x1)) {
						offX = -frameCommands[pc++];
					} else {
						offX = frameCommands[pc++];
					}

					if (0 != (flags & 0x2)) {
						offY = -frameCommands[pc++];
					} else {
						offY = frameCommands[pc++];
					}
					break;

				case 4: // CUSTOMFRAME

					// skip nested frames hidden by a failed condition
					if (0 == (flags & 0x4)) {
						renderFrame(surface, frameCommands[pc++], x + offX, y + offY, flags);
					} else {
						pc++;
					}
					break;

				case 5: { // CONDITION

					short expected = frameCommands[pc++];
					short divisor = frameCommands[pc++];
					short modulus = frameCommands[pc++];

					// With divisor 250, modulus 2 and expected 0, nested frames show in even
					// quarter-seconds of the wall clock and hide in odd ones.
					if (expected == (now / divisor) % modulus) {
						flags &= ~0x4;
					} else {
						flags |= 0x4;
					}
					break;
				}
			}
		}
	}

	public static final void readAnimations(DataInputStream stream) throws IOException {
		animations = readShortCube(stream);
	}

	/**
	 * Returns the shared array itself, so changes affect every user.
	 */
	public static final short[][] getAnimation(int index) {
		return animations[index];
	}
	// </editor-fold>

	public final void playTransition(int type) {
		// Type 2 runs type 3 and then type 4. Each pass rebuilds toSurface from savedSurface and
		// fromSurface, weighted by an alpha that climbs from 0 to 255 over 500 ms, and repaints at
		// once. It blocks the calling thread for the whole transition.
		if (2 == type) {
			playTransition(3);
			playTransition(4);
			return;
		}

		long startTime = currentTimeMs();

		if (null == fromSurface) {
			fromSurface = new Surface(screenWidth, screenHeight);
			toSurface = new Surface(screenWidth, screenHeight);
		}

		// Showing toSurface as currentSurface makes paint() display the blended frames.
		Surface savedSurface = currentSurface;
		Surface from = fromSurface;
		Surface to = toSurface;

		drawOverlay(from);
		currentSurface = to;

		int elapsed = 0;
		while (true) {
			// At 250 ms the alpha is 127.
			int alpha = (elapsed * 255) / 500;

			to.begin(null);
			switch (type) {
				case 1:
					to.blend(savedSurface.pixels, from.pixels, alpha);
					break;
				case 3:
					to.blend(savedSurface.pixels, 0, alpha);
					break;
				case 4:
					to.blend(from.pixels, 0, 255 - alpha);
					break;
				case 5:
					to.dissolve(savedSurface.pixels, from.pixels, 255 - alpha);
					break;
			}
			to.end();

			repaint();
			serviceRepaints();

			// elapsed is capped at 500, so the last pass always runs at the full 500 ms value
			// before the loop ends.
			if (elapsed == 500) {
				break;
			}
			elapsed = Math.min(500, (int) (currentTimeMs() - startTime));
		}

		currentSurface = savedSurface;
		// Keeps the transition's duration out of the next frameDelta.
		lastFrameTime = 0; // next frame starts with a zero delta
	}

	/**
	 * The first call loads every block of the named resource, and later calls ignore name and
	 * serve from the cache. An exception while loading is swallowed. Each call returns a new
	 * stream over its block.
	 */
	public static final DataInputStream openDataBlock(String name, int index) {

		if (null == dataBlocks) {
			try {
				DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
				dataBlocks = new byte[stream.readShort()][];
				for (int i = 0; i < dataBlocks.length; ++i) {
					dataBlocks[i] = readByteBlock(stream);
				}
				stream.close();
			} catch (Exception e) {
			}
		}

		return new DataInputStream(new ByteArrayInputStream(dataBlocks[index]));
	}

	// <editor-fold defaultstate="collapsed" desc="Binary Readers/Writers">
	public static final byte[] readByteBlock(DataInputStream stream) throws IOException {
		byte[] block = new byte[stream.readInt()];
		stream.readFully(block);
		return block;
	}

	/**
	 * Reads a short count followed by that many UTF strings, matching writeStringArray.
	 */
	public static final String[] readStringArray(DataInputStream stream) throws IOException {
		String[] strings = new String[stream.readShort()];
		for (int i = 0; i < strings.length; ++i) {
			strings[i] = stream.readUTF();
		}
		return strings;
	}

	public static final void writeStringArray(DataOutputStream stream, String[] strings) throws IOException {
		stream.writeShort(strings.length);
		for (int i = 0; i < strings.length; ++i) {
			stream.writeUTF(strings[i]);
		}
	}

	public static final byte[] readByteArray(DataInputStream stream) throws IOException {
		byte[] bytes = new byte[stream.readShort()];
		for (int i = 0; i < bytes.length; ++i) {
			bytes[i] = stream.readByte();
		}
		return bytes;
	}

	public static final void writeByteArray(DataOutputStream stream, byte[] bytes) throws IOException {
		stream.writeShort(bytes.length);
		for (int i = 0; i < bytes.length; ++i) {
			stream.writeByte(bytes[i]);
		}
	}

	public static final short[] readShortArray(DataInputStream stream) throws IOException {
		short[] shorts = new short[stream.readShort()];
		for (int i = 0; i < shorts.length; ++i) {
			shorts[i] = stream.readShort();
		}
		return shorts;
	}

	/**
	 * A jagged array: each row carries its own short length.
	 */
	public static final short[][] readShortMatrix(DataInputStream stream) throws IOException {
		short[][] rows = new short[stream.readShort()][];
		for (int i = 0; i < rows.length; ++i) {
			rows[i] = readShortArray(stream);
		}
		return rows;
	}

	/**
	 * A short count of matrices, each read by readShortMatrix.
	 */
	public static final short[][][] readShortCube(DataInputStream stream) throws IOException {
		short[][][] cube = new short[stream.readShort()][][];
		for (int i = 0; i < cube.length; ++i) {
			cube[i] = readShortMatrix(stream);
		}
		return cube;
	}

	public static final int[] readIntArray(DataInputStream stream) throws IOException {
		int[] ints = new int[stream.readShort()];
		for (int i = 0; i < ints.length; ++i) {
			ints[i] = stream.readInt();
		}
		return ints;
	}

	public static final void writeIntArray(DataOutputStream stream, int[] ints) throws IOException {
		stream.writeShort(ints.length);
		for (int i = 0; i < ints.length; ++i) {
			stream.writeInt(ints[i]);
		}
	}

	/**
	 * Mirrors writeIntMatrix: a short row count, then each row in readIntArray form.
	 */
	public static final int[][] readIntMatrix(DataInputStream stream) throws IOException {
		int[][] rows = new int[stream.readShort()][];
		for (int i = 0; i < rows.length; ++i) {
			rows[i] = readIntArray(stream);
		}
		return rows;
	}

	public static final void writeIntMatrix(DataOutputStream stream, int[][] rows) throws IOException {
		stream.writeShort(rows.length);
		for (int i = 0; i < rows.length; ++i) {
			writeIntArray(stream, rows[i]);
		}
	}

	// </editor-fold>
	public static final void readOptionFlag(DataInputStream stream) throws IOException {
		optionFlag = stream.readBoolean();
	}

	public static final void writeOptionFlag(DataOutputStream stream) throws IOException {
		stream.writeBoolean(optionFlag);
	}

	/**
	 * Disabling passes false to stopSounds, which stops every prepared player; enabling passes
	 * true, which stops nothing.
	 */
	public static final void setSoundEnabled(boolean enabled) {
		stopSounds(enabled);
		soundEnabled = enabled;
	}

	public static final boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static final void toggleSound() {
		setSoundEnabled(!isSoundEnabled());
	}

	// <editor-fold defaultstate="collapsed" desc="Sound Fields">
	private static boolean audioBusy;
	/**
	 * soundBytes, soundMimes, players, soundPriorities and soundOneShot are parallel arrays
	 * indexed by sound number, in /Sounds.bin order.
	 */
	private static byte[][] soundBytes; // sound resource bytes
	private static String[] soundMimes; // sound content types
	private static Player[] players;
	/**
	 * When mixing is off, a sound starts only if its priority is above that of the one playing.
	 */
	private static int[] soundPriorities;
	/**
	 * Players for one-shot sounds are created when needed and closed when they stop; the others
	 * are prepared at load and kept.
	 */
	private static boolean[] soundOneShot;
	private static boolean mixingSupported = false;
	/**
	 * -1 means no sound is waiting to resume after a pause.
	 */
	private static int pausedSoundIndex = -1;
	/**
	 * Position at which the sound thread starts the next sound; reset to 0 after each play.
	 */
	private static long savedMediaTime;
	/**
	 * requestSound drops requests within 500 ms of the last stop or end-of-media event.
	 */
	private static long lastSoundEventTime = 0;
	// </editor-fold>
	private static Thread soundThread;
	/**
	 * Guards the hand-off of pendingSound to the sound thread and serializes player stops.
	 */
	private static Object soundLock = new Object();
	private static int pendingSound = -1;

	/**
	 * At end of media it clears soundRemaining and stops the player. On end of media or stop, a
	 * one-shot player is closed and its slot cleared so the next play recreates it, and the event
	 * time is recorded.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (PlayerListener.END_OF_MEDIA == event) {
			try {
				soundRemaining = -1;
				player.stop();
			} catch (MediaException e) {
			}
		}

		if (PlayerListener.END_OF_MEDIA == event || PlayerListener.STOPPED == event) {

			for (int i = 0; i < soundOneShot.length; ++i) {
				if (soundOneShot[i]) {
					if (players[i] == player) {
						closeSound(i);
						break;
					}
				}
			}

			lastSoundEventTime = currentTimeMs();
		}
	}

	/**
	 * /Sounds.bin holds a short count, then for each sound an int-length data block, a UTF content
	 * type, an int priority and a one-shot boolean. Only the first call loads, because players
	 * stays non-null afterwards. Sound is then enabled even if loading failed, and a worker thread
	 * starts that waits on soundLock and plays each pendingSound from savedMediaTime.
	 */
	public static final void loadSounds(boolean preload, int progressFrom, int progressTo) {

		// determine if we can mix sound
		String property = System.getProperty("supports.mixing");
		if (null != property) {
			mixingSupported = property.equals("true");
			mixingSupported = false;
		}

		if (null == players) {
			try {
				DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/Sounds.bin"));
				int count = stream.readShort();
				soundBytes = new byte[count][];
				soundMimes = new String[count];
				players = new Player[count];
				soundPriorities = new int[count];
				soundOneShot = new boolean[count];
				for (int i = 0; i < players.length; ++i) {
					soundBytes[i] = readByteBlock(stream);
					soundMimes[i] = stream.readUTF();
					soundPriorities[i] = stream.readInt();
					soundOneShot[i] = stream.readBoolean();

					if (!soundOneShot[i]) {
						prepareSound(i);
					}

					// update loading bar
					if (preload) {
						// Scaled to players.length, so the last report falls just below
						// progressTo.
						instance.onLoadProgress(lerp(progressFrom, progressTo, 0, players.length, i));
					}
				}

				stream.close();
			} catch (Exception e) {
			}
			setSoundEnabled(true);

			// build a new thread to play sounds
			soundThread = new Thread(new Runnable() {

				public final void run() {
					// The loop ends after stopSoundThread nulls soundThread and wakes the worker.
					while (null != getSoundThread()) {
						synchronized (getSoundLock()) {
							try {
								getSoundLock().wait();
								playSound(getPendingSound(), getSavedMediaTime());
								setPendingSound(-1);
								setSavedMediaTime(0);
							} catch (Exception e) {
							}
						}
					}
				}
			});

			soundThread.start();
		}
	}

	public static final void stopSoundThread() {
		synchronized (soundLock) {
			soundThread = null;
			pendingSound = -1;
			soundLock.notify();
		}
	}

	/**
	 * Returns true if the player already exists and false for empty data or an empty content type.
	 * Otherwise it realizes the player, prefetches it if it is realized, sets the volume to 75 and
	 * stores it even when realization stalled; the result says whether the player reached at least
	 * REALIZED.
	 */
	public static final boolean prepareSound(int index) {
		if (null != players[index]) {
			return true;
		}

		if (soundBytes[index].length == 0 || soundMimes[index].length() == 0) {
			return false;
		}

		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(soundBytes[index]), soundMimes[index]);
			player.addPlayerListener(GameScreen.instance);
			player.realize();

			if (player.getState() == Player.REALIZED) {
				player.prefetch();
			}

			VolumeControl control = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
			if (null != control) {
				control.setLevel(75);
			}

			players[index] = player;

			return player.getState() >= Player.REALIZED;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Errors from close are ignored; clearing the slot lets prepareSound build a new player later.
	 */
	public static final void closeSound(int index) {
		if (null == players[index]) {
			return;
		}

		try {
			players[index].close();
		} catch (Exception e) {
		}
		players[index] = null;
	}

	/**
	 * With isPause true the loop stops nothing. With false it stops every prepared player, and an
	 * exception from one player skips the rest.
	 */
	public static final void stopSounds(boolean isPause) {
		synchronized (soundLock) {
			try {
				for (int i = 0; i < players.length; ++i) {
					Player player = players[i];
					if (null != player && !isPause) {
						player.stop();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only records the index and wakes the sound thread. A second request that arrives before the
	 * worker takes the first one replaces it.
	 */
	public static final void requestSound(int index) {

		// ignore requests shortly after a sound event
		if (currentTimeMs() - lastSoundEventTime < 500) {
			return;
		}

		if (audioBusy || !isSoundEnabled()) {
			return;
		}

		if (index < 0 || index >= players.length) {
			return;
		}

		synchronized (soundLock) {
			pendingSound = index;
			soundLock.notify();
		}
	}

	/**
	 * Without mixing, a sound whose priority is not above the playing one's is dropped; otherwise
	 * every other started player is stopped first. The sound plays once from mediaTime.
	 * getDuration returns -1 (Player.TIME_UNKNOWN) when the length is unknown, which
	 * updateSoundTime treats as not tracking.
	 */
	public static final void playSound(int index, long mediaTime) {

		// without mixing, skip sounds whose priority is not above the playing sound's
		if (!mixingSupported && -1 != findPlayingSound()) {
			if (soundPriorities[index] <= soundPriorities[findPlayingSound()]) {
				return;
			}
		}

		try {
			if (!prepareSound(index)) {
				return;
			}

			Player player = players[index];

			if (!mixingSupported) {
				// stop currently playing sounds
				for (int i = 0; i < players.length; ++i) {
					Player other = players[i];
					if (null != other) {
						if (other != player) {
							if (other.getState() == Player.STARTED) {
								other.stop();
							}
						}
					}
				}
			}

			player.setLoopCount(1);
			player.prefetch();
			player.setMediaTime(mediaTime);
			player.start();

			soundRemaining = player.getDuration();
		} catch (Throwable ignore) {
		}
	}

	/**
	 * Stops started players, or every prepared player when isPause is true, and drops any pending
	 * request.
	 */
	public static final void stopSoundsAndClear(boolean isPause) {
		synchronized (soundLock) {
			try {
				for (int i = 0; i < players.length; ++i) {
					Player player = players[i];
					if (null != player) {
						if (player.getState() == Player.STARTED || isPause) {
							player.stop();
						}
					}
				}
			} catch (MediaException e) {
			}

			pendingSound = -1;
		}
	}

	/**
	 * Scans from the highest index down, so it returns the highest-numbered started player.
	 */
	public static final int findPlayingSound() {
		for (int i = players.length - 1; i >= 0; --i) {
			Player player = players[i];

			if (null != player) {
				if (player.getState() == Player.STARTED) {
					return i;
				}
			}
		}

		return -1;
	}

	public static final boolean isSoundPlaying(int index) {
		Player player = players[index];

		if (null == player) {
			return false;
		}

		if (player.getState() == Player.STARTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pausing remembers the playing sound and its position once; further pause calls do nothing
	 * until a resume. Resuming goes through requestSound, so its gates apply, and the saved index
	 * is cleared whether or not the request is accepted.
	 */
	public static final void pauseSounds(boolean pause) {

		if (pause) {
			if (-1 != pausedSoundIndex) {
				return;
			}

			pausedSoundIndex = findPlayingSound();

			if (-1 != pausedSoundIndex) {
				savedMediaTime = players[pausedSoundIndex].getMediaTime();
				stopSoundsAndClear(true);
			}
		} else {
			if (-1 != pausedSoundIndex) {
				requestSound(pausedSoundIndex);
				pausedSoundIndex = -1;
			}
		}
	}
	/**
	 * Counted down by updateSoundTime; -1 means no sound is being timed.
	 */
	private static long soundRemaining = -1; // time (ms) for current sound sample

	/**
	 * With 300 remaining and an elapsed of 500, the count reaches 0, every started player is
	 * stopped and tracking resets to -1.
	 */
	public static final void updateSoundTime(int elapsed) {
		if (-1 != soundRemaining) {
			soundRemaining = Math.max(0, soundRemaining - elapsed);
			if (0 == soundRemaining) {
				stopSoundsAndClear(true);
				soundRemaining = -1;
			}
		}
	}
	// </editor-fold>
	public long frameDelta = 0;
	/**
	 * 0 means there was no previous frame, so the next frameDelta is 0.
	 */
	public long lastFrameTime = 0;
	/**
	 * Holds soft-key snapshots pushed by pushState and restored by popState.
	 */
	public Stack stateStack = new Stack();

	/**
	 * Must run before run() starts, because the loop copies and clears the key arrays and paints
	 * currentSurface.
	 */
	public void initialize() throws IOException {
		initKeyState();
		loadFonts();
		currentSurface = new Surface(screenWidth, screenHeight);
	}

	public void stopAudio() {
		stopSoundsAndClear(true);
		stopSoundThread();
	}

	/**
	 * Called on the frame thread once per change into the paused state, before sounds are paused.
	 */
	public void onPause() {
	}

	/**
	 * Returning false leaves a sound paused on resume instead of requesting it again.
	 */
	public boolean isAudioResumable() {
		return true;
	}

	/**
	 * Called by the system when the canvas is hidden; pausing is skipped once quitting, so
	 * shutdown is not held up.
	 */
	public final void hideNotify() {
		if (!quitting) {
			setPaused();
		}
	}

	public final void showNotify() {
		resume();
	}

	public final void startThread() {
		new Thread(this).start();
	}

	/**
	 * Synchronized with the pause check in run() and flushFrame.
	 */
	public final synchronized void setPaused() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
	}

	/**
	 * run() sees quitting at the top of its next pass, at most one 200 ms sleep later if paused.
	 */
	public final void requestQuit() {
		paused = false;
		quitting = true;
	}

	public void resetTiming() {
		clearAllKeys();
		lastFrameTime = 0;
		now = 0;
		frameCount = 0;
	}

	public final void run() {

		try {
			while (!quitting) {

				synchronized (this) {

					// Handles each pause change once. Entering pause calls onPause, remembers and
					// stops the playing sound, then stops every other player. Leaving pause stops
					// nothing and resumes the remembered sound if isAudioResumable allows it. Keys
					// are cleared in both cases, so no key stays stuck down.
					if (paused != wasPaused) {
						wasPaused = paused;

						clearAllKeys();

						if (paused) {
							onPause();
							pauseSounds(paused);
							stopSounds(false);
						} else {

							stopSounds(true);
							if (isAudioResumable()) {
								pauseSounds(paused);
							}
						}
					}
				}
				// Zeroing lastFrameTime keeps the first frame after a pause from getting the whole
				// pause as its delta.
				if (paused) {
					Thread.sleep(200);
					lastFrameTime = 0;
					continue;
				}

				now = currentTimeMs();
				// With now at 1000 and the last frame at 967, the delta is 33 ms; the first frame
				// gets 0.
				frameDelta = lastFrameTime == 0 ? 0 : (now - lastFrameTime);
				lastFrameTime = now;

				++frameCount;

				onUpdate((int) frameDelta);

				flushFrame();

				onLateUpdate((int) frameDelta);

				// copy last frame's input
				System.arraycopy(pressedKeys, 0, prevPressedKeys, 0, 4);

				// clear per-frame updates
				clearKeys(pressedKeys);

				// The loop never sleeps while running, so the frame rate is bounded only by the
				// work and the painting.
				Thread.yield();
			}
		} catch (Throwable ignore) {
		}
		// Reached when quitting is set or when any Throwable escapes the loop; either way the
		// MIDlet is destroyed.
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics graphics) {
		paintScreen(graphics);
	}

	/**
	 * While a transition is pending, its repaints skip drawOverlay, so soft-key labels are not
	 * drawn over the blended frames.
	 */
	public final void paintScreen(Graphics graphics) {
		if (null == graphics || null == currentSurface) {
			return;
		}

		currentSurface.begin(graphics);
		if (pendingState == 0) {
			drawOverlay(currentSurface);
		}
		currentSurface.end();
	}

	/**
	 * Resets the clip to the full screen and draws the bar only when at least one label is set.
	 * With a 176x208 screen, barHeight 20, barPadX 2 and barPadBottom 0, the bar is 172x20 at (2,
	 * 188).
	 */
	public final void drawOverlay(Surface surface) {

		if (!canDraw(surface)) {
			return;
		}

		surface.setClip(0, 0, screenWidth, screenHeight);

		// draw soft key labels if state provides them
		if (null != softKeyLabels[0] || null != softKeyLabels[1]) {
			drawSoftKeyLabels(
					surface,
					barPadX,
					screenHeight - barHeight - barPadBottom,
					screenWidth - 2 * barPadX,
					barHeight,
					softKeyLabels);
		}
	}

	/**
	 * A pending transition runs before the normal paint; flushGraphics then pushes the GameCanvas
	 * buffer to the display.
	 */
	public final void flushFrame() {

		synchronized (this) {
			if (paused) {
				return;
			}
		}

		if (pendingState != 0) {
			playTransition(pendingState);
			pendingState = 0;
		}

		paintScreen(graphics);
		flushGraphics();
	}

	// push current state
	public final void pushState(int rightSKId, int leftSKId) {
		// The snapshot order (right label, left label, right id, left id) must match what popState
		// reads back.
		stateStack.push(new Object[]{
					softKeyLabels[0],
					softKeyLabels[1],
					new Integer(softKeyIds[0]),
					new Integer(softKeyIds[1])});
		setSoftKeyIds(rightSKId, leftSKId);
	}

	// restore last pushed state
	public final Object[] popState() {

		// An empty stack clears both soft keys with id -1 and returns null.
		Object[] state = stateStack.empty() ? null : (Object[]) stateStack.pop();

		if (null == state) {
			setSoftKeys(null, null, -1, -1);
		} else {
			setSoftKeys(
					(String) state[0], (String) state[1],
					((Integer) state[2]).intValue(),
					((Integer) state[3]).intValue());
		}

		return state;
	}

	public final void setSoftKeyIds(int rightSoftKeyId, int leftSoftKeyId) {
		// A negative id clears the label but is still stored; labels come from getSoftKeyLabel.
		setSoftKeys(
				rightSoftKeyId >= 0 ? getSoftKeyLabel(rightSoftKeyId) : null,
				leftSoftKeyId >= 0 ? getSoftKeyLabel(leftSoftKeyId) : null,
				rightSoftKeyId, leftSoftKeyId);
	}

	public final void setSoftKeyId(int softKey, int softKeyId) {
		setSoftKey(
				softKey,
				softKeyId >= 0 ? getSoftKeyLabel(softKeyId) : null,
				softKeyId);
	}

	public final void setSoftKeys(String rightSoftKeyLabel, String leftSoftKeyLabel, int rightSoftKeyId, int leftSoftKeyId) {

		setSoftKey(0, rightSoftKeyLabel, rightSoftKeyId);
		setSoftKey(1, leftSoftKeyLabel, leftSoftKeyId);
	}

	public final void setSoftKey(int softKey, String label, int softKeyId) {
		// Labels are compared by reference, so an equal but distinct string is still stored.
		if (softKeyLabels[softKey] == label && softKeyIds[softKey] == softKeyId) {
			return;
		}

		softKeyLabels[softKey] = label;
		softKeyIds[softKey] = softKeyId;
	}

	public final void commandAction(Command command, Displayable displayable) {
	}

	/**
	 * Runs on the frame thread before the frame is painted; onLateUpdate runs after flushFrame.
	 */
	public void onUpdate(int delta) {
	}

	public void onLateUpdate(int delta) {
	}

	public void drawSoftKeyLabels(Surface surface, int x, int y, int width, int height, String[] labels) {
	}

	/**
	 * Returning false skips the whole overlay, including soft-key labels.
	 */
	public boolean canDraw(Surface surface) {
		return true;
	}

	/**
	 * Converts the surface clip to (left, top, right, bottom) form.
	 */
	public static final void getSurfaceRect(Surface surface, int[] rect) {
		rect[0] = surface.getClipX();
		rect[1] = surface.getClipY();
		rect[2] = surface.getClipX() + surface.clipWidth;
		rect[3] = surface.getClipY() + surface.clipHeight;
	}

	public static final void setSurfaceRect(Surface surface, int[] rect) {
		surface.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
	}

	/**
	 * Same conversion as setSurfaceRect, but passed to surface.clipRect instead of setClip.
	 */
	public static final void setSurfaceClip(Surface surface, int[] rect) {
		surface.clipRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
	}

	public String getSoftKeyLabel(int softKeyId) {
		return null;
	}

	/**
	 * Wall-clock time used for frame deltas, transition timing and sound-request gating.
	 */
	public static final long currentTimeMs() {
		return System.currentTimeMillis();
	}

	public void onLoadProgress(int progress) {
	}

	public static final Thread getSoundThread() {
		return soundThread;
	}

	public static final Object getSoundLock() {
		return soundLock;
	}

	public static final int getPendingSound() {
		return pendingSound;
	}

	public static final long getSavedMediaTime() {
		return savedMediaTime;
	}

	/**
	 * These accessors let the anonymous sound thread reach the private sound state; each setter
	 * returns the value it stores.
	 */
	public static final int setPendingSound(int aPendingSound) {
		pendingSound = aPendingSound;
		return aPendingSound;
	}

	public static final long setSavedMediaTime(long aSavedMediaTime) {
		savedMediaTime = aSavedMediaTime;
		return aSavedMediaTime;
	}

}
