/*
 * Writes a one-packet encoded log to a temporary folder, types its path and a Z offset into the
 * converter window, and checks the CSV written beside it.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogConverterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void convertsTheLogWithTheOffsetsTyped() throws Exception {
		TestMain main = TestMain.get();
		// A packet 20 with 100 payload bytes, holding the time at byte 4 and the height double at
		// byte 28.
		ANPacket state = new ANPacket(100, 20);
		TypeConversion.int32ToBytes(state.data, 4, 1600000000);
		TypeConversion.doubleToBytes(state.data, 28, 10.0); // height
		File log = folder.newFile("drive.anpp");
		Files.write(log.toPath(), ANPacketDecoder.packetEncode(state));

		main.logConverter.open();
		Shell shell = main.window(main.messages.getString("log_converter"));
		// The path is typed in, as the file dialog would set it.
		List<Text> fields = TestMain.controls(shell, Text.class);
		fields.get(0).setText(log.getPath());
		fields.get(3).setText("1.5"); // Z offset, down
		TestMain.press(shell, main.messages.getString("convert"));
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("Conversion complete")));

		List<String> lines = Files.readAllLines(new File(folder.getRoot(), "drive_SystemState.csv").toPath());
		assertEquals(2, lines.size());
		// The height 10.0 less the 1.5 offset gives 8.5 in the sixth column of the second line,
		// the file having two lines for the one packet.
		assertEquals("8.5", lines.get(1).split(",")[5]);
		shell.close();
	}
}
