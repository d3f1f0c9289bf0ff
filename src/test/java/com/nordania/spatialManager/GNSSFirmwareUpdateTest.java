/*
 * Drives the GNSS firmware update window against a simulated device. It answers the
 * receiver-information request and feeds a 300-byte file through the window's file dialog with
 * posted key events. It then acknowledges each file-write chunk sent in packet 55 and checks the
 * chunk framing, the closing upgrade command and the status text. A second run that never
 * acknowledges checks the failure message.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GNSSFirmwareUpdateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The text of the last packet 55 sent, once it starts with the prefix (waits ten seconds). */
	static ANPacket waitSent55(TestMain main, String prefix) {
		// Two passes of pumpUntil make up the wait, and the first matching packet ends it, so
		// callers clear main.sent whenever an earlier packet would already match the prefix.
		for (int i = 0; i < 2; i++)
			if (main.pumpUntil(() -> main.lastSent(55) != null && text(main.lastSent(55)).startsWith(prefix)))
				return main.lastSent(55);
		throw new AssertionError("No " + prefix);
	}

	static String text(ANPacket packet) {
		// ISO-8859-1 maps each byte to one char, so the binary bytes after the ASCII header do not
		// upset the prefix test.
		return new String(packet.data, 0, packet.length, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void uploadsReceiverFileChunkByChunkOnAcknowledgements() throws Exception {
		TestMain main = TestMain.get();
		byte[] bytes = new byte[300];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 7);
		File file = folder.newFile("receiver.tar");
		Files.write(file.toPath(), bytes);

		main.gnssFirmwareUpdate.open();
		Shell shell = main.window("GNSS Firmware Update");
		assertTrue(main.pumpUntil(() -> main.requested(69)));
		byte[] information = new byte[48];
		information[1] = 4; // an Ashtech receiver
		main.receive(69, information);
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("Ready")));

		// Update's file dialog opens its location field (Ctrl+L), takes the file's path, then Enter,
		// pressed until the dialog is gone.
		int[] step = { 0 };
		// The runnable re-arms itself only while step is zero or more, so setting step to -1 after
		// the press ends the chain. Resetting step to 0 restarts the same runnable for the second
		// upload.
		Runnable dialog = new Runnable() {
			public void run() {
				if (step[0] == 0) {
					Event control = new Event();
					control.type = SWT.KeyDown;
					control.keyCode = SWT.CTRL;
					main.display.post(control);
					main.post(SWT.KeyDown, 'l', 0);
					control.type = SWT.KeyUp;
					main.display.post(control);
				} else if (step[0] == 1) {
					for (char c : file.getPath().toCharArray())
						main.post(SWT.KeyDown, c, 0);
				} else if (step[0] >= 2)
					main.post(SWT.KeyDown, SWT.CR, 0);
				if (step[0] >= 0) {
					step[0]++;
					main.display.timerExec(1000, this);
				}
			}
		};
		main.display.timerExec(1000, dialog);
		TestMain.press(shell, "Update");
		step[0] = -1;

		waitSent55(main, "$PASHS,FIL,WRT,OPN,0,receiver.tar,0*");
		byte[] acknowledge = "PASHR,FIL,WRT,0*30\r\n".getBytes("US-ASCII");
		// Chunks hold at most 224 bytes. For 300 bytes the first chunk has offset 0, length 224,
		// flag 1 and packet length 253, and the second has offset 224, length 76, flag 0 and
		// packet length 105. ByteBuffer reads the fields big-endian, and file data starts at byte
		// 26.
		for (int offset = 0; offset < 300; offset += 224) {
			// Clearing first keeps the previous chunk, which has the same prefix, from ending the
			// wait.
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

		// A chunk that is never acknowledged ends the upload with an error.
		step[0] = 0;
		main.display.timerExec(1000, dialog);
		TestMain.press(shell, "Update");
		step[0] = -1;
		waitSent55(main, "$PASHS,FIL,WRT,DAT,");
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("Firmware Update Failed, No Acknowledgement"))
				|| main.pumpUntil(() -> TestMain.texts(shell).contains("Firmware Update Failed, No Acknowledgement")));
		shell.close();
	}
}
