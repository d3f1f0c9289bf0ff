/*
 * Opens the Network Connect window as a TCP client against a loopback server socket that stands in
 * for the device. A text port is rejected with an error and no connection. A real port makes
 * networkConnection non-null as soon as Connect is pressed. On the peer side, the test decodes the
 * first packet sent over the link, then sends a packet back and waits for deviceConnection to turn
 * true. disconnect must leave networkConnection null again.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class NetworkConnectTest {

	@Test
	public void connectsAsTcpClientBothWays() throws Exception {
		TestMain main = TestMain.get();
		// The 5-second timeout makes accept fail instead of hanging if the window never connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(5000);
			main.networkConnect.open();
			Shell shell = main.window("Network Connect");
			// Combo index 0 of the first combo is the TCP client mode.
			TestMain.controls(shell, Combo.class).get(0).select(0); // TCP client
			List<Text> fields = TestMain.controls(shell, Text.class);
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText("port");
			TestMain.press(shell, "Connect");
			assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("Error, Invalid port")));
			assertNull(main.networkConnection);
			fields.get(1).setText(Integer.toString(server.getLocalPort()));
			TestMain.press(shell, "Connect");
			// Checked before accept. The connection is already pending in the server's backlog of
			// 1, so the field is set during the press itself.
			assertNotNull(main.networkConnection);
			Socket peer = server.accept();
			assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("Connected")));

			// The boot mode request goes out through the link.
			peer.setSoTimeout(5000);
			InputStream input = peer.getInputStream();
			ANPacketDecoder decoder = new ANPacketDecoder();
			ANPacket request = null;
			while (request == null) {
				// Reads straight into the decoder's buffer and advances bufferLength by the count
				// read. packetDecode returns null until a whole packet is buffered, so the loop
				// keeps reading across partial reads.
				decoder.bufferLength += input.read(decoder.buffer, decoder.bufferLength, decoder.bufferSpace());
				request = decoder.packetDecode();
			}
			assertEquals(1, request.id);
			assertEquals(2, request.data[0]);

			// A packet from the peer reaches processPacket.
			main.deviceConnection = false;
			// By the (length, id) argument order used in NetworkConnectionTest, this is packet id
			// 6 with two zero data bytes.
			ANPacket text = new ANPacket(2, 6);
			peer.getOutputStream().write(ANPacketDecoder.packetEncode(text));
			assertTrue(main.pumpUntil(() -> main.deviceConnection));

			main.disconnect();
			assertNull(main.networkConnection);
			peer.close();
			shell.close();
		}
	}
}
