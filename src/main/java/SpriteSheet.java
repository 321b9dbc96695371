import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// A sprite sheet: a colour index a pixel and the sheet's own colour table (ARGB, alpha 0 is
// transparent), so that a palette can recolour it. The file holds the width (short), the colour
// table (GameScreen.readIntArray) and the indices, row by row (GameScreen.readByteBlock).
public class SpriteSheet {

	public int width;
	public int[] colors;
	public byte[] indices;

	public static final SpriteSheet load(InputStream stream) throws IOException {
		DataInputStream data = new DataInputStream(stream);
		SpriteSheet sheet = new SpriteSheet();
		sheet.width = data.readShort();
		sheet.colors = GameScreen.readIntArray(data);
		sheet.indices = GameScreen.readByteBlock(data);
		return sheet;
	}
}
