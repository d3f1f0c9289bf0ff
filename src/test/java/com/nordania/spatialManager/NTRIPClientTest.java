/*
 * Drives the NTRIP client window against a caster thread listening on the loopback interface, and
 * separately checks the chunked transfer decoder. The caster handles one connection at a time and
 * answers it by its request line: the sourcetable for the root path, a 401 when the Basic
 * credential does not match, and otherwise a data response followed by CORRECTIONS on a socket it
 * leaves open. The window test goes from listing mountpoints, through a refused login, to a
 * streamed connection. It then expects the streamed bytes to leave the application unchanged as
 * packet 55.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class NTRIPClientTest {

	/**
	 * Sent after a successful login. The test compares it byte for byte with the data of the last
	 * packet 55 the application sent.
	 */
	static final byte[] CORRECTIONS = {(byte) 0xD3, 0, 3, 1, 2, 3, 0x55, 0x66, 0x77};

	/** A small NTRIP 2.0 caster: the sourcetable, Basic authorisation, then CORRECTIONS. */
	static class Caster extends Thread {
		/**
		 * Port 0 lets the system choose a free port, which the test reads with getLocalPort. The
		 * socket is bound at construction, so a client can connect even before run reaches accept.
		 */
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		/**
		 * Keeps every accepted socket so the test can close them at the end. The caster never
		 * closes the one that streams corrections.
		 */
		final List<Socket> sockets = new ArrayList<Socket>();

		/**
		 * A daemon thread blocked in accept does not keep the JVM alive after the tests finish.
		 */
		Caster() throws IOException {
			setDaemon(true);
			start();
		}

		/**
		 * The loop has no exit of its own. It ends only through an IOException, such as accept
		 * failing once the test closes the server.
		 */
		public void run() {
			try {
				while (true) {
					Socket socket = server.accept();
					sockets.add(socket);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
					// The request line comes first. Header lines are then read up to the blank
					// line or end of stream, and only the Authorization value is kept, after its
					// 15-character prefix. Without that header the value stays empty, which takes
					// the 401 branch below.
					String request = in.readLine(), authorization = "";
					for (String line; (line = in.readLine()) != null && !line.isEmpty();)
						if (line.startsWith("Authorization: "))
							authorization = line.substring(15);
					OutputStream out = socket.getOutputStream();
					// The table lists RTK2 before RTK1, but the test expects the combo to read
					// RTK1, RTK2, so the window must order the names itself.
					if (request.startsWith("GET / ")) {
						out.write(("HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nContent-Type: gnss/sourcetable\r\n\r\n"
								+ "STR;RTK2;Two;RTCM 3.2;1004(1);2;GPS;NET;AUS;-33.87;151.21;0;0;gen;none;B;N;9600;\r\n"
								+ "STR;RTK1;One;RTCM 3.2;1004(1);2;GPS;NET;AUS;-33.87;151.21;0;0;gen;none;N;N;9600;\r\n"
								+ "ENDSOURCETABLE\r\n").getBytes("US-ASCII"));
						// Closing after the table lets the client read the sourcetable to end of
						// stream.
						socket.close();
					} else if (!authorization.equals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes()))) {
						out.write("HTTP/1.1 401 Unauthorized\r\nNtrip-Version: Ntrip/2.0\r\n\r\n".getBytes("US-ASCII"));
						socket.close();
					} else {
						// The socket stays open after the corrections, as for a live stream, and
						// the loop goes back to accept.
						out.write("HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nContent-Type: gnss/data\r\n\r\n".getBytes("US-ASCII"));
						out.write(CORRECTIONS);
						out.flush();
					}
				}
			} catch (IOException e) {
			}
		}
	}

	@Test
	public void listsMountpointsRefusesWrongPasswordAndStreamsCorrections() throws Exception {
		TestMain main = TestMain.get();
		Caster caster = new Caster();
		// TestMain is shared between tests, so the latitude is changed only for this run and put
		// back before the window closes.
		double latitude = main.anPacket20.position[0];
		main.anPacket20.position[0] = 0.5;
		main.ntripclient.open();
		Shell shell = main.window("NTRIP Client");
		// Text fields in control order: host, port, user and password.
		List<Text> fields = TestMain.controls(shell, Text.class);
		fields.get(0).setText("127.0.0.1");
		fields.get(1).setText(Integer.toString(caster.server.getLocalPort()));
		fields.get(2).setText("user");
		fields.get(3).setText("wrong");
		// The password is still wrong here. Listing still works because the caster does not check
		// credentials for the sourcetable.
		TestMain.press(shell, "Get mountpoints");
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("Mountpoints Received")));
		Combo mountpoints = TestMain.controls(shell, Combo.class).get(0);
		assertArrayEquals(new String[] {"RTK1", "RTK2"}, mountpoints.getItems());

		// Index 1 is RTK2 in the sorted list.
		mountpoints.select(1);
		TestMain.press(shell, "Connect");
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("Unauthorized")));
		TestMain.press(shell, "Disconnect");

		fields.get(3).setText("secret");
		// Clearing the record means lastSent(55) can only come from this connection.
		main.sent.clear();
		TestMain.press(shell, "Connect");
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("Connected") && main.lastSent(55) != null));
		ANPacket corrections = main.lastSent(55);
		// Only the first length bytes of the packet's data are compared.
		assertArrayEquals(CORRECTIONS, Arrays.copyOf(corrections.data, corrections.length));

		TestMain.press(shell, "Disconnect");
		main.anPacket20.position[0] = latitude;
		shell.close();
		// Closing the server makes the caster's accept throw, which ends its thread.
		caster.server.close();
		for (Socket socket : caster.sockets)
			socket.close();
	}

	/**
	 * The 5-byte header "fff\r\n" announces 4095 bytes, making the stream 4114 bytes long. Fed in
	 * 4096-byte reads, the first read holds the header and 4091 data bytes. The second read holds
	 * the last 4 data bytes, the CRLF, a 2-byte chunk and the terminating zero chunk. The output
	 * must still be 4095 'z' followed by "ok".
	 */
	@Test
	public void chunkedDecoderKeepsAFullSizeChunkThatStraddlesReads() throws Exception {
		byte[] data = new byte[0xFFF];
		Arrays.fill(data, (byte) 'z');
		ByteArrayOutputStream stream = new ByteArrayOutputStream(), decoded = new ByteArrayOutputStream();
		stream.write("fff\r\n".getBytes("US-ASCII"));
		stream.write(data);
		stream.write("\r\n2\r\nok\r\n0\r\n\r\n".getBytes("US-ASCII"));
		byte[] bytes = stream.toByteArray(), payload = new byte[8192];
		ChunkedTransferDecoder decoder = new ChunkedTransferDecoder();
		for (int start = 0; start < bytes.length; start += 4096) {
			byte[] read = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + 4096));
			// decode returns the number of bytes it wrote into payload, and only those bytes are
			// appended.
			decoded.write(payload, 0, decoder.decode(read, read.length, payload, payload.length));
		}
		assertArrayEquals((new String(data, "US-ASCII") + "ok").getBytes("US-ASCII"), decoded.toByteArray());
	}
}
