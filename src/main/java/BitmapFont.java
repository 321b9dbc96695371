import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// A font of /fnt.all. The file holds each font as a byte array (GameScreen.readByteArray) of the
// widths of the characters from ' ' on, then an int array (GameScreen.readIntArray) of their rows:
// height ints a character, bit n of a row set where column n is drawn.
public class BitmapFont {

	private static byte[][] widthTables;
	private static int[][] rowTables;
	public int height;
	private byte[] widths;
	private int[] rows;

	public static final void loadAll(InputStream stream, int count) throws IOException {
		DataInputStream data = new DataInputStream(stream);
		widthTables = new byte[count][];
		rowTables = new int[count][];
		for (int i = 0; i < count; ++i) {
			widthTables[i] = GameScreen.readByteArray(data);
			rowTables[i] = GameScreen.readIntArray(data);
		}
		data.close();
	}

	public static final BitmapFont create(int index) {
		BitmapFont font = new BitmapFont();
		font.widths = widthTables[index];
		font.rows = rowTables[index];
		font.height = font.rows.length / font.widths.length;
		return font;
	}

	public final int charWidth(char c) {
		if (c < ' ' || c - ' ' >= widths.length) {
			return 0;
		}
		return widths[c - ' '];
	}

	public final int stringWidth(String s) {
		int width = 0;
		for (int i = 0; i < s.length(); ++i) {
			width += charWidth(s.charAt(i));
		}
		return width;
	}

	// the columns of a row of a character's glyph
	public final int glyphRow(char c, int row) {
		if (0 == charWidth(c)) {
			return 0;
		}
		return rows[(c - ' ') * height + row];
	}
}
