/*
 * Uploads a 300-byte firmware file. The version from the file header is shown, packet 2 asks for
 * the bootloader, and once it answers the file goes out in packets 9. Each piece after the first
 * is sent on an acknowledgement (packet 8) that names the transfer id and the index reached.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FirmwareUpdateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Acknowledgement data: transfer id at 0, next index at 4, response byte at 8.
	 */
	static byte[] acknowledge(int id, int index, int response) {
		byte[] data = new byte[9];
		TypeConversion.int32ToBytes(data, 0, id);
		TypeConversion.int32ToBytes(data, 4, index);
		data[8] = (byte) response;
		return data;
	}

	@Test
	public void uploadsFileThroughBootloaderToComplete() throws Exception {
		TestMain main = TestMain.get();
		byte[] bytes = new byte[300];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		// The file starts with the ANFW tag and carries version 1234 at offset 8, shown as 1.234.
		System.arraycopy("ANFW".getBytes("US-ASCII"), 0, bytes, 0, 4);
		TypeConversion.int32ToBytes(bytes, 8, 1234);
		File file = folder.newFile("small.anfw");
		Files.write(file.toPath(), bytes);

		main.firmwareUpdate.open();
		Shell shell = main.window(main.messages.getString("firmware_update"));
		// The path is typed in, as the file dialog would set it.
		TestMain.controls(shell, Text.class).get(0).setText(file.getPath());
		main.firmwareUpdate.setConnected(true);
		TestMain.press(shell, main.messages.getString("upload"));
		assertTrue(TestMain.texts(shell).contains(main.messages.getString("version") + ": 1.234"));
		assertEquals(0, main.lastSent(2).data[0]); // bootloader mode requested

		main.receive(2, new byte[] {0});
		ANPacket first = main.lastSent(9);
		// The first piece has a 16-byte header, with the transfer id at 0 and file size 300 at 8,
		// followed by 224 file bytes, so file byte 100 lands at 116.
		assertEquals(240, first.length);
		int id = TypeConversion.bytesToInt32(first.data, 0);
		assertEquals(300, TypeConversion.bytesToInt32(first.data, 8));
		assertEquals(bytes[100], first.data[116]);

		main.sent.clear();
		// An acknowledgement for a different transfer id sends nothing.
		main.receive(8, acknowledge(id + 1, 224, 1)); // another transfer's
		assertNull(main.lastSent(9));
		main.receive(8, acknowledge(id, 224, 1));
		ANPacket second = main.lastSent(9);
		// Later pieces have an 8-byte header of id and index 224, then the remaining 300 − 224 =
		// 76 bytes.
		assertEquals(8 + 76, second.length);
		assertEquals(224, TypeConversion.bytesToInt32(second.data, 4));
		assertEquals(bytes[224], second.data[8]);

		// Index 300 with response 0 ends the upload.
		main.receive(8, acknowledge(id, 300, 0));
		String complete = main.messages.getString("status") + ": "
				+ main.messages.getString("firmware_update_complete");
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains(complete)));
		main.receive(2, new byte[] {1});
		main.firmwareUpdate.setConnected(false);
		shell.close();
	}
}
