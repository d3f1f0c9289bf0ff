/*
 * Runs a configuration export and import against TestMain. Export asks for a list of packets with
 * a packet 1 request and writes the first answer to each into one .anpp file, which the test
 * decodes to check order and content. Import replays the file one packet per acknowledgement
 * (packet 0), holds packet 182 to the end, and reports failure when an acknowledgement carries a
 * nonzero result. A file cut short is rejected before anything is sent.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class ConfigurationExportTest {

	@Test
	public void exportWritesTheAnswersAndImportReplaysThemOnePerAcknowledgement() throws Exception {
		TestMain main = TestMain.get();
		// Export files are looked for in the directory the application's classes load from.
		File directory = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		FilenameFilter exported = (dir, name) -> name.startsWith("SpatialFOGConfiguration_") && name.endsWith(".anpp");
		// Old exports are removed so that exactly one file is found afterwards.
		for (File old : directory.listFiles(exported))
			old.delete();
		// Export needs a device that is still talking.
		main.deviceConnectionTimeout = System.currentTimeMillis() + 60000;
		main.deviceConnection = true;
		main.configurationExport.open();
		Shell shell = main.window(main.messages.getString("configuration_export"));
		Label status = TestMain.controls(shell, Label.class).get(0);

		TestMain.press(shell, main.messages.getString("export"));
		// The request's data lists packet ids, one per byte.
		ANPacket request = main.lastSent(1);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < request.length; i++)
			ids.add(request.data[i] & 0xff);
		assertTrue(ids.containsAll(List.of(180, 181, 182, 185, 186)));
		for (int i = 0; i < ids.size(); i++) {
			// Each answer's first byte is its position in the request, so the order in the file
			// can be checked.
			main.receive(ids.get(i), new byte[] { (byte) i, 1 });
			// A repeated answer is not written twice.
			main.receive(ids.get(0), new byte[] { 99, 1 });
		}
		assertTrue(main.pumpUntil(() -> status.getText().endsWith(main.messages.getString("export_successful"))));

		File[] files = directory.listFiles(exported);
		assertEquals(1, files.length);
		byte[] file = Files.readAllBytes(files[0].toPath());
		ANPacketDecoder decoder = new ANPacketDecoder();
		// The file is loaded straight into the decoder's buffer and decoded one packet at a time.
		System.arraycopy(file, 0, decoder.buffer, 0, file.length);
		decoder.bufferLength = file.length;
		List<Integer> replayed = new ArrayList<Integer>();
		for (int i = 0; i < ids.size(); i++) {
			ANPacket packet = decoder.packetDecode();
			assertEquals((int) ids.get(i), packet.id);
			// Only the first answer to each id was written; a repeat carrying 99 would fail this
			// check.
			assertEquals(i, packet.data[0]);
			// Import leaves out packets 3 and 69 and sends the baud rates (182) last.
			if (packet.id != 3 && packet.id != 69 && packet.id != 182)
				replayed.add(packet.id);
		}
		replayed.add(182);

		// The file dialog offers the exported file; Enter, pressed until the dialog is gone, accepts it.
		boolean[] imported = { false };
		// The flag is set only after press returns, so this timer keeps posting Enter every second
		// until then.
		Runnable enter = new Runnable() {
			public void run() {
				if (!imported[0]) {
					main.post(SWT.KeyDown, SWT.CR, 0);
					main.display.timerExec(1000, this);
				}
			}
		};
		main.display.timerExec(1000, enter);
		main.sent.clear();
		// Import needs a device that is still talking.
		main.deviceConnectionTimeout = System.currentTimeMillis() + 60000;
		main.deviceConnection = true;
		TestMain.press(shell, main.messages.getString("import"));
		imported[0] = true;
		// The next packet goes out only after the previous one is acknowledged.
		for (int id : replayed) {
			// Requests go out again when packets come after a quiet spell.
			main.sent.removeIf(packet -> packet.id == 1);
			assertEquals(1, main.sent.size());
			assertEquals(id, main.sent.remove(0).id);
			// Acknowledges the packet whose id is in byte 0, with a zero result in the last byte.
			main.receive(0, new byte[] { (byte) id, 0, 0, 0 });
			main.pump(20);
		}
		assertTrue(main.pumpUntil(() -> status.getText().endsWith(main.messages.getString("import_successful"))));
		main.sent.removeIf(packet -> packet.id == 1);
		assertTrue(main.sent.isEmpty());

		// A nonzero result for packet 182 marks the configuration as failed.
		main.receive(0, new byte[] { (byte) 182, 0, 0, 1 });
		assertTrue(main.pumpUntil(() -> status.getText().endsWith(main.messages.getString("configuration_failed"))));

		// A file cut short within a packet is not read, and nothing of it is sent.
		Files.write(files[0].toPath(), Arrays.copyOf(file, file.length - 1));
		imported[0] = false;
		main.display.timerExec(1000, enter);
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("import"));
		imported[0] = true;
		files[0].delete();
		main.sent.removeIf(packet -> packet.id == 1);
		assertTrue(main.sent.isEmpty());
		assertTrue(status.getText().endsWith(main.messages.getString("cant_read_file")));
		shell.close();
		// Clears the connection fields that were set above.
		main.deviceConnectionTimeout = 0;
		main.deviceConnection = false;
	}
}
