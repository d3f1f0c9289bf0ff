/*
 * Tests NetworkConnection on its own, without any window, in three modes chosen by the
 * constructor's address and flag: a TCP client to a given address, a TCP server when the address
 * is null, and a UDP server when the flag is true. Callbacks arrive on the connection's own
 * threads. The Recorder therefore stores them in blocking queues and a latch, which the test
 * thread polls with timeouts. encoded builds the wire bytes for a packet so both directions can be
 * compared byte for byte.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NetworkConnectionTest {

	/**
	 * Ignores status messages. Of the statistics it keeps only the decoded packet count.
	 */
	static class Recorder implements ConnectionEvents {
		LinkedBlockingQueue<ANPacket> packets = new LinkedBlockingQueue<ANPacket>();
		LinkedBlockingQueue<Integer> statistics = new LinkedBlockingQueue<Integer>();
		/**
		 * A count of 1 means await reports whether connectionClosed was called at least once.
		 */
		CountDownLatch closed = new CountDownLatch(1);

		public void updateStatusMessage(String statusMessage) {
		}

		public void connectionClosed() {
			closed.countDown();
		}

		public void networkEventANPacketReceived(ANPacket packet) {
			packets.add(packet);
		}

		public void networkEventUpdateCommunicationsStatistics(int packetsDecoded, int bytesDecoded, int bytesDiscarded, int lrcErrors, int crcErrors) {
			statistics.add(packetsDecoded);
		}
	}

	/**
	 * Each int is cast to a byte, so only its low 8 bits survive: 300 becomes 44.
	 */
	static byte[] encoded(int id, int... data) {
		ANPacket packet = new ANPacket(data.length, id);
		for (int i = 0; i < data.length; i++) {
			packet.data[i] = (byte) data[i];
		}
		return ANPacketDecoder.packetEncode(packet);
	}

	@Test
	public void tcpClientReceivesTransmitsAndReportsPeerClosing() throws Exception {
		Recorder recorder = new Recorder();
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// A non-null address with the flag false makes a TCP client. The accept that follows
		// returns its connection.
		NetworkConnection connection = new NetworkConnection(InetAddress.getLoopbackAddress(), server.getLocalPort(), false, recorder);
		Socket peer = server.accept();

		peer.getOutputStream().write(encoded(20, 1, 2, 3));
		ANPacket packet = recorder.packets.poll(5, TimeUnit.SECONDS);
		assertNotNull(packet);
		assertEquals(20, packet.id);
		assertArrayEquals(new byte[] {1, 2, 3}, packet.data);
		// The first statistics callback after one packet reports one decoded packet.
		assertEquals(Integer.valueOf(1), recorder.statistics.poll(5, TimeUnit.SECONDS));

		byte[] sent = encoded(1, 9);
		connection.transmitData(sent);
		byte[] read = new byte[sent.length];
		InputStream input = peer.getInputStream();
		// read may return fewer bytes than asked, so the loop continues until all sent.length
		// bytes have arrived.
		for (int n = 0; n < read.length; n += input.read(read, n, read.length - n));
		assertArrayEquals(sent, read);

		peer.close();
		assertTrue(recorder.closed.await(5, TimeUnit.SECONDS));
		server.close();
	}

	@Test
	public void tcpServerStopIsNotReportedAsClosed() throws Exception {
		Recorder recorder = new Recorder();
		// Binding to port 0 and closing again gives a free port for the connection to listen on.
		// Another process could take it in the gap.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		NetworkConnection connection = new NetworkConnection(null, port, false, recorder);
		// Without a client the data is dropped.
		connection.transmitData(encoded(1, 9));

		Socket peer = new Socket(InetAddress.getLoopbackAddress(), port);
		peer.getOutputStream().write(encoded(21, 7));
		assertNotNull(recorder.packets.poll(5, TimeUnit.SECONDS));

		connection.stop();
		// stop closes the accepted client, so the peer sees end of stream.
		assertEquals(-1, peer.getInputStream().read());
		// A local stop must not raise connectionClosed. Waiting 500 ms without the latch dropping
		// shows it did not.
		assertFalse(recorder.closed.await(500, TimeUnit.MILLISECONDS));
		peer.close();
	}

	@Test
	public void udpServerAnswersTheSenderItHeard() throws Exception {
		Recorder recorder = new Recorder();
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		// UDP server on the probed port. It learns where to reply from the datagram it receives.
		NetworkConnection connection = new NetworkConnection(null, port, true, recorder);

		byte[] request = encoded(1, 20);
		peer.send(new DatagramPacket(request, request.length, new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
		ANPacket packet = recorder.packets.poll(5, TimeUnit.SECONDS);
		assertNotNull(packet);
		assertEquals(1, packet.id);

		byte[] reply = encoded(20, 5, 6);
		connection.transmitData(reply);
		// The 64-byte buffer is larger than the reply. The length check confirms that exactly one
		// encoded packet came back.
		DatagramPacket datagram = new DatagramPacket(new byte[64], 64);
		peer.setSoTimeout(5000);
		peer.receive(datagram);
		assertEquals(reply.length, datagram.getLength());
		assertArrayEquals(reply, Arrays.copyOf(datagram.getData(), datagram.getLength()));

		connection.stop();
		peer.close();
	}
}
