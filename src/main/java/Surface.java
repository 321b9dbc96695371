import javax.microedition.lcdui.Graphics;

// A software frame buffer: ARGB pixels, drawn within a clip and shown on a Graphics.
public class Surface {

	public int width;
	public int height;
	public int[] pixels;
	private int clipX;
	private int clipY;
	public int clipWidth;
	public int clipHeight;
	public BitmapFont font;
	public int color;
	private Graphics target;

	public Surface(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new int[width * height];
		setClip(0, 0, width, height);
	}

	// bind the Graphics the pixels will be shown on (null: none); the pixels are kept
	public final void begin(Graphics graphics) {
		target = graphics;
	}

	public final void end() {
		if (null != target) {
			target.drawRGB(pixels, 0, width, 0, 0, width, height, false);
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Clip">
	public final void setClip(int x, int y, int w, int h) {
		clipX = 0;
		clipY = 0;
		clipWidth = width;
		clipHeight = height;
		clipRect(x, y, w, h);
	}

	public final void clipRect(int x, int y, int w, int h) {
		int right = Math.min(clipX + clipWidth, x + w);
		int bottom = Math.min(clipY + clipHeight, y + h);
		clipX = Math.max(clipX, x);
		clipY = Math.max(clipY, y);
		clipWidth = Math.max(0, right - clipX);
		clipHeight = Math.max(0, bottom - clipY);
	}

	public final int getClipX() {
		return clipX;
	}

	public final int getClipY() {
		return clipY;
	}
	// </editor-fold>

	private final void plot(int x, int y, int argb) {
		if (x >= clipX && y >= clipY && x < clipX + clipWidth && y < clipY + clipHeight) {
			pixels[y * width + x] = argb;
		}
	}

	// the glyphs of font in color, from the top left corner
	public final void drawString(String s, int x, int y, int anchor) {
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			int w = font.charWidth(c);
			for (int row = 0; row < font.height; ++row) {
				int bits = font.glyphRow(c, row);
				for (int col = 0; col < w; ++col) {
					if (0 != ((bits >> col) & 1)) {
						plot(x + col, y + row, color);
					}
				}
			}
			x += w;
		}
	}

	public final void drawRegion(SpriteSheet sheet, int sx, int sy, int w, int h, int dx, int dy, boolean flipX, boolean flipY, int[] palette) {
		int[] colors = null == palette ? sheet.colors : palette;

		for (int row = 0; row < h; ++row) {
			int from = (sy + (flipY ? h - 1 - row : row)) * sheet.width + sx;
			for (int col = 0; col < w; ++col) {
				int argb = colors[sheet.indices[from + (flipX ? w - 1 - col : col)] & 0xff];
				if (0 != (argb >>> 24)) {
					plot(dx + col, dy + row, argb);
				}
			}
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Blending">
	// each channel from a (alpha 0) to b (alpha 255)
	public final void blend(int[] a, int[] b, int alpha) {
		mix(a, b, 0, alpha, false);
	}

	public final void blend(int[] a, int color, int alpha) {
		mix(a, null, color, alpha, false);
	}

	// each pixel from a or from b, a's share level / 255; a pixel leaves a once as level falls
	public final void dissolve(int[] a, int[] b, int level) {
		mix(a, b, 0, level, true);
	}

	private final void mix(int[] a, int[] b, int color, int level, boolean dissolve) {
		for (int y = clipY; y < clipY + clipHeight; ++y) {
			for (int i = y * width + clipX, end = i + clipWidth; i < end; ++i) {
				int other = null == b ? color : b[i];
				if (dissolve) {
					int hash = (i * 0x9E3779B1) ^ (i * 0x85EBCA6B >>> 13); // a fixed threshold a pixel
					pixels[i] = (((hash * 0x9E3779B1 >>> 16) * 255) >>> 16) < level ? a[i] : other;
				} else {
					int result = 0;
					for (int shift = 0; shift < 32; shift += 8) {
						int from = (a[i] >>> shift) & 0xff;
						result |= (from + (((other >>> shift) & 0xff) - from) * level / 255) << shift;
					}
					pixels[i] = result;
				}
			}
		}
	}
	// </editor-fold>
}
