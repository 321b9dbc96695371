import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

// Job 10: a requested sound of /Sounds.bin reaches the audio device (stubs/asound.conf), unless
// sound is off.
public class SoundTest {

	private static final File DEVICE = new File("target/audio-device.raw");

	@Test
	public void requestedToneReachesTheDevice() throws Exception {
		// sound 0's player is made by loadSounds: MicroEmulator's players say state 0, so
		// prepareSound, making one on request, does not play it that time
		Phone.start();
		long start = DEVICE.length();

		GameScreen.toggleSound();
		assertFalse(GameScreen.isSoundEnabled());
		GameScreen.requestSound(0);
		Thread.sleep(1500);
		assertEquals(start, DEVICE.length());

		GameScreen.toggleSound();
		GameScreen.requestSound(0);
		assertTrue(Phone.waitUntil(() -> DEVICE.length() > start));
		Thread.sleep(200);
		byte[] played = new byte[(int) (DEVICE.length() - start)];
		RandomAccessFile device = new RandomAccessFile(DEVICE, "r");
		device.seek(start);
		device.readFully(played);
		device.close();

		DataInputStream sounds = new DataInputStream(SoundTest.class.getResourceAsStream("/Sounds.bin"));
		sounds.readShort();
		byte[] wav = GameScreen.readByteBlock(sounds);
		String samples = new String(wav, 44, 400, "ISO-8859-1"); // past the WAV header
		assertTrue(new String(played, "ISO-8859-1").contains(samples));
	}
}
