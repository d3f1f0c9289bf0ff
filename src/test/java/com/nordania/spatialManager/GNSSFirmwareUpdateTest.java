package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GNSSFirmwareUpdateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The text of the last packet 55 sent, once it starts with the prefix (waits ten seconds). */
	static ANPacket waitSent55(TestMain main, String prefix) {
		for (int i = 0; i < 2; i++)
			if (main.pumpUntil(() -> main.lastSent(55) != null && text(main.lastSent(55)).startsWith(prefix)))
				return main.lastSent(55);
		throw new AssertionError("No " + prefix);
	}

	static String text(ANPacket packet) {
		return new String(packet.data, 0, packet.length, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	static void set(Object object, String name, Object value) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	@Test
	public void uploadsReceiverFileChunkByChunkOnAcknowledgements() throws Exception {
		TestMain main = TestMain.get();
		byte[] bytes = new byte[300];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 7);
		File file = folder.newFile("receiver.tar");
		Files.write(file.toPath(), bytes);

		GNSSFirmwareUpdate update = main.gnssFirwmareUpdate;
		update.open();
		Shell shell = main.window("GNSS Firmware Update");
		assertTrue(main.pumpUntil(() -> main.requested(69)));
		byte[] information = new byte[48];
		information[1] = 4; // an Ashtech receiver
		main.receive(69, information);
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("Ready")));

		// Update's file dialog can't be answered here: its path and thread are set as it sets them.
		set(update, "firmwarePath", file.getPath());
		GNSSFirmwareUpdate.AshtechUpdateThread thread = update.new AshtechUpdateThread();
		set(update, "ashtechUpdateThread", thread);
		thread.start();

		waitSent55(main, "$PASHS,FIL,WRT,OPN,0,receiver.tar,0*");
		byte[] acknowledge = "PASHR,FIL,WRT,0*30\r\n".getBytes("US-ASCII");
		for (int offset = 0; offset < 300; offset += 224) {
			main.sent.clear();
			ANPacket chunk = waitSent55(main, "$PASHS,FIL,WRT,DAT,");
			int length = Math.min(224, 300 - offset);
			assertEquals(29 + length, chunk.length);
			assertEquals(length, ByteBuffer.wrap(chunk.data).getShort(19));
			assertEquals(offset + length == 300 ? 0 : 1, chunk.data[21]);
			assertEquals(offset, ByteBuffer.wrap(chunk.data).getInt(22));
			assertEquals(bytes[offset + length - 1], chunk.data[25 + length]);
			main.receive(55, acknowledge);
		}
		waitSent55(main, "$PASHS,UPL,UPG,receiver.tar*");
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("Firmware Uploaded, Wait 2 Minutes Then Power Cycle")));
		shell.close();
	}
}
