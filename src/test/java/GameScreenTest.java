/*
 * Checks GameScreen's helpers against worked numbers: 16.16 fixed-point maths and angles, circle
 * and rectangle tests, font metrics and wrapping, key and soft-key state, sprite frames built from
 * a hand-written data stream, and data blocks written to a file and read back. All tests share one
 * live GameScreen from Phone.start, so key and soft-key checks act on the running loop. Where a
 * result only shows after a frame passes, they poll with Phone.waitUntil. Static fields such as
 * paletteIndex and optionFlag are set and then reset inside a test, so later draws and reads start
 * from a known state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

// On the running program: maths, text, keys, soft keys, sprites, data files.
public class GameScreenTest {

	/**
	 * 1.0 in 16.16 fixed point.
	 */
	private static final int ONE = 0x10000;
	/**
	 * π scaled by ONE: 3.14159 × 65536 ≈ 205887.4, rounded up to 205888.
	 */
	private static final int PI = 205888;
	private static GameScreen screen;

	@BeforeClass
	public static void start() throws Exception {
		// Phone.start only launches the MIDlet if no instance exists yet, so every test class gets
		// the same screen.
		screen = Phone.start();
	}

	// <editor-fold defaultstate="collapsed" desc="Fixed-point maths and geometry">
	@Test
	public void fixedPointArithmetic() {
		assertEquals(6 * ONE, GameScreen.fixedMul(2 * ONE, 3 * ONE));
		assertEquals(3 * ONE, GameScreen.fixedDiv(6 * ONE, 2 * ONE));
		// 0x100 is 1/256 in 16.16, so the quotient would be about 32767 × 256, far past the int
		// range; the expected result is 0.
		assertEquals(0, GameScreen.fixedDiv(0x7FFF0000, 0x100)); // out of range
		// The delta of 2 allows for rounding in the root.
		assertEquals(2 * ONE, GameScreen.fixedSqrt(4 * ONE), 2);
		// Rounds toward minus infinity: -7 / 2 = -3.5 gives -4, not Java's -3, and the remainder
		// is then -7 - 2 × (-4) = 1.
		assertEquals(-4, GameScreen.floorDiv(-7, 2));
		assertEquals(1, GameScreen.floorMod(-7, 2));
		// Halfway through the range 0 to 10 gives halfway from 0 to 100. With the empty range 3 to
		// 3 on the next line, the expected result is the first value, 7.
		assertEquals(50, GameScreen.lerp(0, 100, 0, 10, 5));
		assertEquals(7, GameScreen.lerp(7, 100, 3, 3, 5));
		// A 3-4-5 triangle gives length 5; the approximation may be off by a quarter unit. In 3D,
		// 4 + 9 + 36 = 49 gives 7, within a tenth.
		assertEquals(5 * ONE, GameScreen.approxLength(-3 * ONE, 4 * ONE), ONE / 4);
		assertEquals(7 * ONE, GameScreen.approxLength3(2 * ONE, -3 * ONE, 6 * ONE), 7 * ONE / 10);
		for (int i = 0; i < 1000; ++i) {
			int r = GameScreen.randomBelow(7);
			assertTrue(r >= 0 && r < 7);
		}
		// An empty range is expected to give 0.
		assertEquals(0, GameScreen.randomBelow(0));
	}

	@Test
	public void anglesInAllFourQuadrants() {
		assertEquals(ONE, GameScreen.sinFixed(PI / 2));
		assertEquals(-ONE, GameScreen.sinFixed(-PI / 2));
		assertEquals(-ONE, GameScreen.cosFixed(PI));
		assertEquals(PI / 2, GameScreen.wrapAngle(PI / 2 + 4 * PI));
		// Tries PI/8, 3PI/8 and so on up to 15PI/8, the middle of each octant. setVectorFromPolar
		// writes the static vecX and vecY that atan2Fixed reads. 200 is about 0.003 radians.
		for (int angle = PI / 8; angle < 2 * PI; angle += PI / 4) {
			GameScreen.setVectorFromPolar(angle, 10 * ONE);
			assertEquals(angle, GameScreen.wrapAngle(GameScreen.atan2Fixed(GameScreen.vecX, GameScreen.vecY)), 200);
		}
		// A zero vector has no angle. It gives Integer.MIN_VALUE, the same value pollDirection
		// returns below when no direction is held.
		assertEquals(Integer.MIN_VALUE, GameScreen.atan2Fixed(0, 0));
	}

	@Test
	public void overlapsAndRects() {
		// Circles are {x, y, r}. Centres 8 apart overlap with radii 5 + 4 = 9, but not with 3 + 4
		// = 7.
		assertTrue(GameScreen.circlesOverlap(new int[] {0, 0, 5}, new int[] {8, 0, 4}));
		assertFalse(GameScreen.circlesOverlap(new int[] {0, 0, 3}, new int[] {8, 0, 4}));
		// Rectangles are corner pairs. A circle centred at x = 12 with radius 3 reaches 9, inside
		// the edge at 10; centred at 14 it only reaches 11.
		assertTrue(GameScreen.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {12, 5, 3}));
		assertFalse(GameScreen.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {14, 5, 3}));
		int[] out = new int[4];
		// Corners {5, 5} to {10, 10} are the shared part. The next call's rectangles only touch
		// along x = 10, which does not count as overlap.
		assertTrue(GameScreen.intersectRects(new int[] {0, 0, 10, 10}, new int[] {5, 5, 20, 20}, out));
		assertArrayEquals(new int[] {5, 5, 10, 10}, out);
		assertFalse(GameScreen.intersectRects(new int[] {0, 0, 10, 10}, new int[] {10, 0, 20, 10}, out));
		int[] union = new int[4];
		// Starting from an all-zero array, the union is just the first rectangle; adding {1, 6, 7,
		// 9} widens it to min x 1 and max y 9.
		GameScreen.unionRect(union, new int[] {5, 5, 8, 8});
		GameScreen.unionRect(union, new int[] {1, 6, 7, 9});
		assertArrayEquals(new int[] {1, 5, 8, 9}, union);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Fonts and text">
	@Test
	public void fontsAndWrapping() {
		assertEquals(8, GameScreen.fontHeight(0));
		assertEquals(13, GameScreen.fontHeight(2));
		// Index 3 is expected to have height 0.
		assertEquals(0, GameScreen.fontHeight(3));
		assertEquals(20, GameScreen.textWidth(0, "ab c"));
		assertEquals(Arrays.asList("aaa", "bbb"), GameScreen.wrapText("aaa bbb", 0, 20));
		assertEquals(Arrays.asList("ab", "cd"), GameScreen.wrapText("ab\ncd", 0, 100));
		// A word wider than 20 pixels is broken inside the word, after four characters.
		assertEquals(Arrays.asList("abcd", "efgh"), GameScreen.wrapText("abcdefgh", 0, 20));
		// %1 and %2 take the first and second arguments; the Integer is printed as its number.
		assertEquals("3 of 5", GameScreen.formatString("%1 of %2", new Object[] {"3", new Integer(5)}));
	}

	@Test
	public void textOutlineAndAnchors() {
		Surface plain = new Surface(40, 40);
		GameScreen.drawText(plain, "a", 0, 10, 5, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
		// Arguments are surface, text, font, x, y, anchor and colour. Column 10 is lit and column
		// 9 left of the glyph stays 0.
		assertEquals(0xFFFFFF, plain.pixels[6 * 40 + 10]); // glyph rows 1 to 6, columns 0 to 3
		assertEquals(0, plain.pixels[6 * 40 + 9]);

		Surface styled = new Surface(40, 40);
		// The extra colour 0xFF outlines the glyph: it appears left of the lit pixel and above it.
		GameScreen.drawTextStyled(styled, "a", 0, 10, 5, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xFF);
		assertEquals(0xFFFFFF, styled.pixels[6 * 40 + 10]);
		assertEquals(0xFF, styled.pixels[6 * 40 + 9]);
		assertEquals(0xFF, styled.pixels[5 * 40 + 10]);

		Surface centred = new Surface(40, 40);
		// Centred on (20, 10), the 8-high glyph's top row lands at row 6 and its left column at
		// 18. So (18, 7) is lit, while (17, 7) and (18, 6) stay clear.
		GameScreen.drawText(centred, "a", 0, 20, 10, Graphics.HCENTER | Graphics.VCENTER, 0xFFFFFF);
		assertEquals(0xFFFFFF, centred.pixels[7 * 40 + 18]);
		assertEquals(0, centred.pixels[7 * 40 + 17] | centred.pixels[6 * 40 + 18]);

		Surface lines = new Surface(40, 40);
		Vector two = GameScreen.wrapText("a\na", 0, 40);
		// Two 8-high lines anchored at the bottom on y = 39 fill rows 24 to 39. Glyph row 1 of
		// each line is lit at rows 24 and 32, and row 23 above them stays clear.
		GameScreen.drawLines(lines, two, 0, 0, 39, Graphics.BOTTOM, 0xFFFFFF);
		assertEquals(0xFFFFFF, lines.pixels[(39 - 16 + 1) * 40]);
		assertEquals(0xFFFFFF, lines.pixels[(39 - 8 + 1) * 40]);
		assertEquals(0, lines.pixels[(39 - 16) * 40]);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Keys and soft keys">
	@Test
	public void keysAndDirections() throws Exception {
		screen.keyPressed(Canvas.KEY_NUM2);
		assertTrue(screen.isKeyHeld(Canvas.KEY_NUM2));
		// KEY_NUM2 reads as direction 3PI/2.
		assertEquals(3 * PI / 2, screen.pollDirection());
		// a key pressed in a frame is last frame's key in the next one
		assertTrue(Phone.waitUntil(() -> {
			screen.keyPressed(Canvas.KEY_NUM2);
			return screen.wasKeyPressed(Canvas.KEY_NUM2) && screen.anyKeyPressed();
		}));
		// With no new press, it clears again one frame later.
		assertTrue(Phone.waitUntil(() -> !screen.wasKeyPressed(Canvas.KEY_NUM2)));
		screen.keyReleased(Canvas.KEY_NUM2);
		assertEquals(Integer.MIN_VALUE, screen.pollDirection());

		// LEFT is a game action. getKeyCode gives whatever key code the emulator maps it to, and
		// that direction reads as PI.
		int left = screen.getKeyCode(Canvas.LEFT);
		screen.keyPressed(left);
		assertTrue(screen.isActionHeld(Canvas.LEFT));
		assertEquals(PI, screen.pollDirection());
		assertTrue(Phone.waitUntil(() -> {
			screen.keyPressed(left);
			return screen.wasActionPressed(Canvas.LEFT);
		}));
		screen.keyReleased(left);
		assertFalse(screen.isActionHeld(Canvas.LEFT));
	}

	@Test
	public void softKeyStates() {
		// Arguments are the two labels and then the two ids, left first.
		screen.setSoftKeys("Menu", "Back", 1, 2);
		// Pushing a state sets the ids 3 and -1 and clears both labels.
		screen.pushState(3, -1);
		assertArrayEquals(new int[] {3, -1}, screen.softKeyIds);
		assertArrayEquals(new String[] {null, null}, screen.softKeyLabels); // getSoftKeyLabel's hook
		screen.popState();
		assertArrayEquals(new String[] {"Menu", "Back"}, screen.softKeyLabels);
		assertArrayEquals(new int[] {1, 2}, screen.softKeyIds);
		// Popping with nothing saved returns null and leaves null labels and ids of -1.
		assertNull(screen.popState());
		assertArrayEquals(new String[] {null, null}, screen.softKeyLabels);
		assertArrayEquals(new int[] {-1, -1}, screen.softKeyIds);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Sprites">
	private static final int MAGENTA = 0xFFFF00FF, CYAN = 0xFF00FFFF, YELLOW = 0xFFFFFF00, BACK = 0xFF123456;

	@Test
	public void spritesRenderWithCommandsClipAndPalette() throws Exception {
		// the frames: 0 draws all of sheet 0; 1 FLIPX then frame 0; 2 OFFSET 20,0 then frame 0;
		// 3 frame 0 under a false CONDITION, then frame 2 under a true one
		short[][] frames = {{0, 0, 16, 16, 3}, {0, 0, 16, 16, 6}, {0, 0, 16, 16, 11}, {0, 0, 16, 16, 23}};
		// Each frame's fifth value above is where its commands end in this array: 3, 6, 11 and 23.
		short[] commands = {0, 0, 0, 1, 4, 0, 3, 20, 0, 4, 0, 5, 1, 1, 1, 4, 0, 5, 0, 1, 1, 4, 2};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(frames.length);
		for (short[] frame : frames) {
			for (short value : frame) {
				data.writeShort(value);
			}
		}
		for (short command : commands) {
			data.writeShort(command);
		}
		// The stream holds the frame count, then five shorts a frame, then the commands.
		GameScreen.loadSpriteData(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("/sheet0.bin", GameScreen.imageNames[0]);

		// Two retains and one release leave a count of 1, so sheet 0 stays loaded.
		GameScreen.retainSprite(0);
		GameScreen.retainSprite(0);
		GameScreen.loadSprites(false, 0, 0);
		GameScreen.releaseSprite(0);
		assertTrue(GameScreen.spritesLoaded && null != GameScreen.sprites[0]);

		Surface s = new Surface(64, 64);
		Arrays.fill(s.pixels, BACK);
		GameScreen.drawFrame(s, 0, 0, 0);
		// Points are (x, y) pairs. The sheet's transparent part leaves the background at (8, 8).
		assertPixels(s, new int[] {0, 0, 8, 0, 0, 8, 8, 8}, new int[] {MAGENTA, CYAN, YELLOW, BACK});
		GameScreen.drawFrame(s, 1, 40, 0); // mirrored about column 40
		// The magenta of sheet column 0 stays at x = 40, and the cyan lands to its left, at 25.
		assertPixels(s, new int[] {25, 0, 40, 0}, new int[] {CYAN, MAGENTA});
		// Here the last argument 2 mirrors the frame vertically about row 40.
		GameScreen.renderFrame(s, 0, 0, 40, 2); // mirrored about row 40
		assertPixels(s, new int[] {0, 25, 0, 40}, new int[] {YELLOW, MAGENTA});
		GameScreen.drawFrame(s, 3, 0, 48);
		// The false condition skips frame 0, so (0, 48) keeps the background. Frame 2's offset of
		// 20 puts magenta at (20, 48).
		assertPixels(s, new int[] {0, 48, 20, 48}, new int[] {BACK, MAGENTA});

		// A palette replaces the sheet's colours by index: index 1 becomes opaque blue and alpha-0
		// entries draw nothing.
		GameScreen.palettes = new int[][] {{0, 0xFF0000FF, 0, 0}};
		GameScreen.paletteIndex = 0;
		GameScreen.drawFrame(s, 0, 40, 40);
		// Reset so later draws use the sheet's own colours again.
		GameScreen.paletteIndex = -1;
		assertPixels(s, new int[] {40, 40, 48, 40}, new int[] {0xFF0000FF, BACK});

		Surface clipped = new Surface(32, 32);
		clipped.setClip(0, 0, 8, 8);
		// Drawn at x = 8, the frame lies wholly outside the 8 × 8 clip. At (4, 4), only x and y 4
		// to 7 reach the pixels.
		GameScreen.drawFrame(clipped, 0, 8, 0);
		GameScreen.drawFrame(clipped, 0, 4, 4);
		assertPixels(clipped, new int[] {4, 4, 7, 7, 8, 4, 8, 0}, new int[] {MAGENTA, MAGENTA, 0, 0});

		GameScreen.releaseSprite(0);
		GameScreen.releaseSprite(0);
		// Three releases against two retains leave the count at 0 and free the sheet.
		assertEquals(0, GameScreen.spriteRefCounts[0]);
		assertNull(GameScreen.sprites[0]);
	}

	private static void assertPixels(Surface s, int[] points, int[] colors) {
		for (int i = 0; i < colors.length; ++i) {
			// points holds an x, y pair for each expected colour.
			assertEquals("pixel " + i, colors[i], s.pixels[points[2 * i + 1] * s.width + points[2 * i]]);
		}
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Data files">
	@Test
	public void dataBlocksRoundTrip() throws Exception {
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(block);
		// The writes below must be read back in the same order.
		GameScreen.writeStringArray(out, new String[] {"a", "b"});
		GameScreen.writeByteArray(out, new byte[] {1, -2});
		GameScreen.writeIntArray(out, new int[] {3, -4});
		GameScreen.writeIntMatrix(out, new int[][] {{5}, {6, 7}});
		GameScreen.optionFlag = true;
		GameScreen.writeOptionFlag(out);
		new DataOutputStream(block).write(new byte[] {0, 1, 0, 1, 0, 2, 0, 8, 0, 9}); // a short cube

		// Written at the test classpath root, so "/blocks.bin" opens as a resource.
		File file = new File(new File(Phone.class.getResource("/").toURI()), "blocks.bin");
		DataOutputStream blocks = new DataOutputStream(new FileOutputStream(file));
		// The file holds a short count of 2, then for each block an int length and its bytes:
		// first one byte, 42, then the stream above.
		blocks.writeShort(2);
		blocks.writeInt(1);
		blocks.writeByte(42);
		blocks.writeInt(block.size());
		block.writeTo(blocks);
		blocks.close();

		assertEquals(42, GameScreen.openDataBlock("/blocks.bin", 0).readByte());
		DataInputStream in = GameScreen.openDataBlock("/blocks.bin", 1);
		assertArrayEquals(new String[] {"a", "b"}, GameScreen.readStringArray(in));
		assertArrayEquals(new byte[] {1, -2}, GameScreen.readByteArray(in));
		assertArrayEquals(new int[] {3, -4}, GameScreen.readIntArray(in));
		assertArrayEquals(new int[][] {{5}, {6, 7}}, GameScreen.readIntMatrix(in));
		// Cleared first, so only readOptionFlag can set it again.
		GameScreen.optionFlag = false;
		GameScreen.readOptionFlag(in);
		assertTrue(GameScreen.optionFlag);
		GameScreen.readAnimations(in);
		assertArrayEquals(new short[] {8, 9}, GameScreen.getAnimation(0)[0]);
	}
	// </editor-fold>
}
