/*
 * Sends a byte stream of good and damaged packets over a loopback TCP link to a NetworkConnection.
 * It checks that the statistics window shows the decoder's counters, then that its labels grow
 * wide enough for larger counts.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class CommunicationsStatisticsTest {

	@Test
	public void showsTheDecoderCountersOfTheLink() throws Exception {
		TestMain main = TestMain.get();
		main.communicationsStatistics.update(0, 0, 0, 0, 0);
		main.communicationsStatistics.open();
		Shell shell = main.window("Communications Statistics");

		ANPacket packet = new ANPacket(2, 99);
		// Each encoded packet is 7 bytes, a 5-byte header and 2 data bytes, so three good ones
		// make 21.
		byte[] good = ANPacketDecoder.packetEncode(packet);
		byte[] bad = good.clone();
		// Flips a bit in the first data byte, so the header still checks but the CRC fails.
		bad[5] ^= 0x40;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The two stray bytes plus the damaged packet's 7 bytes are the 9 bytes discarded.
		bytes.write(new byte[] { 0x55, 0x55 });
		for (byte[] part : new byte[][] { good, bad, good, good })
			bytes.write(part);

		// The device end of a TCP link; the stream goes out in one write.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		main.networkConnection = new NetworkConnection(InetAddress.getLoopbackAddress(), server.getLocalPort(), false, main.networkConnect);
		Socket device = server.accept();
		device.getOutputStream().write(bytes.toByteArray());

		// 3 packets of 21 bytes; 9 bytes discarded: 8 by LRC errors, 1 by a CRC error.
		List<String> expected = List.of("Packets Decoded:", "3", "Bytes Decoded:", "21", "Bytes Discarded:", "9", "LRC Errors:", "8",
				"CRC Errors:", "1");
		// The result is kept and the link is closed before asserting, so a failed wait does not
		// leave the socket open.
		boolean shown = main.pumpUntil(() -> expected.equals(TestMain.texts(shell)));
		main.networkConnection.stop();
		main.networkConnection = null;
		device.close();
		server.close();
		// The failure message shows the texts actually displayed.
		assertTrue(String.valueOf(TestMain.texts(shell)), shown);

		// Counts that grow from one digit to four are shown whole.
		main.communicationsStatistics.update(1000, 2000, 3000, 4000, 5000);
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).get(9).equals("5000")));
		for (Label value : TestMain.controls(shell, Label.class))
			assertTrue(value.getText(), value.getSize().x >= value.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		shell.close();
	}
}
