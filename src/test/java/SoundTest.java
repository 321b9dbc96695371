import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Test;

// A requested sound of /Sounds.bin reaches the audio device (stubs/asound.conf), unless
// sound is off.
public class SoundTest {

	private static final File DEVICE = new File("target/audio-device.raw");

	@Test
	public void requestedToneReachesTheDevice() throws Exception {
		// sound 0's player is made by loadSounds: MicroEmulator's players say state 0, so
		// prepareSound, making one on request, does not play it that time
		Phone.start();
		// Only growth after this point counts, as earlier tests may have written to the device.
		long start = DEVICE.length();

		// Sound is on at start, so this turns it off.
		GameScreen.toggleSound();
		assertFalse(GameScreen.isSoundEnabled());
		GameScreen.requestSound(0);
		Thread.sleep(1500);
		assertEquals(start, DEVICE.length());

		GameScreen.toggleSound();
		GameScreen.requestSound(0);
		String first = samples(0);
		assertTrue(Phone.waitUntil(() -> played().contains(first)));

		// the last sound of the table is loaded too; its player is made here, as above
		Thread.sleep(1000); // past sound 0 and the quiet time after its end
		GameScreen.prepareSound(1);
		GameScreen.requestSound(1);
		String last = samples(1);
		assertTrue(Phone.waitUntil(() -> played().contains(last)));
	}

	// what the device holds
	private static String played() {
		try {
			RandomAccessFile device = new RandomAccessFile(DEVICE, "r");
			byte[] bytes = new byte[(int) device.length()];
			device.readFully(bytes);
			device.close();
			// ISO-8859-1 maps each byte to one char, so contains compares raw bytes.
			return new String(bytes, "ISO-8859-1");
		} catch (IOException e) {
			// A missing device file counts as nothing played, and waitUntil keeps polling.
			return "";
		}
	}

	// some of a sound's samples, past its WAV header
	private static String samples(int index) throws IOException {
		DataInputStream sounds = new DataInputStream(SoundTest.class.getResourceAsStream("/Sounds.bin"));
		sounds.readShort();
		// Skips whole table entries; the read order must match loadSounds.
		for (int i = 0; i < index; ++i) {
			GameScreen.readByteBlock(sounds);
			sounds.readUTF();
			sounds.readInt();
			sounds.readBoolean();
		}
		// Skips the 44-byte WAV header and takes 400 sample bytes.
		return new String(GameScreen.readByteBlock(sounds), 44, 400, "ISO-8859-1");
	}
}
