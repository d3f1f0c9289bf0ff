/*
 * Runs the ephemeris downloader against a local HTTP server that records each request URI and
 * answers with the bytes in reply; the ephemeris.url property points the downloader at it. One
 * test connects a device through packets 20 and 3, then checks that only the packet 61 ephemerides
 * of a mixed reply are forwarded, in order. The other calls the raw download directly and checks
 * that the reply reaches the device whole, split into packets 55.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EphemerisDownloaderTest {

	static HttpServer server;
	/**
	 * Filled on the server's handler thread and polled by the tests with a timeout.
	 */
	static LinkedBlockingQueue<URI> requests = new LinkedBlockingQueue<URI>();
	/**
	 * Each test sets this before its request is made.
	 */
	static byte[] reply;

	/** A Main whose device link only records what is sent. */
	static class RecordingMain extends Main {
		LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();

		@Override
		protected void transmitData(byte[] data) {
			sent.add(data);
		}
	}

	/**
	 * Encodes a packet 61 of the given length, with the system byte at offset 4 and byte 5 set to
	 * 7.
	 */
	static byte[] packet61(int length, int system) {
		ANPacket packet = new ANPacket(length, 61);
		packet.data[4] = (byte) system;
		packet.data[5] = 7;
		return ANPacketDecoder.packetEncode(packet);
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI());
			// The length of reply is sent as the content length.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// The downloader reaches the server's free port through this property.
		System.setProperty("ephemeris.url", "http://localhost:" + server.getAddress().getPort() + "/ephemeris");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void deviceInformationAfterConnectionSendsOnlyEphemerisPacketsForThePosition() throws Exception {
		// Kept so they can be compared byte for byte with what is forwarded.
		byte[] gps = packet61(132, 1), glonass = packet61(94, 2);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(gps);
		stream.write(packet61(92, 1)); // ionospheric/UTC, not an ephemeris
		stream.write(packet61(132, 3)); // unknown system
		// Three stray bytes and a packet 20 between the packets must also be left out.
		stream.write(new byte[] { 1, 2, 3 });
		stream.write(ANPacketDecoder.packetEncode(new ANPacket(132, 20)));
		stream.write(glonass);
		reply = stream.toByteArray();
		TestMain main = TestMain.get();

		// The device's first packet, a system state with the filter initialised, asks for packet 3.
		main.deviceConnection = false;
		byte[] state = new byte[100];
		// Status bit 1 at offset 2, with latitude −33.5° and longitude 151.25° stored in radians
		// at 12 and 20.
		TypeConversion.int16ToBytes(state, 2, 0x0002);
		TypeConversion.doubleToBytes(state, 12, Math.toRadians(-33.5));
		TypeConversion.doubleToBytes(state, 20, Math.toRadians(151.25));
		main.receive(20, state);
		assertTrue(main.requested(3));
		// Device id 1, hardware revision 5000
		byte[] information = new byte[24];
		TypeConversion.int32ToBytes(information, 4, 1);
		TypeConversion.int32ToBytes(information, 8, 5000);
		main.receive(3, information);

		URI uri = requests.poll(5, TimeUnit.SECONDS);
		assertEquals("/ephemeris/anpp", uri.getPath());
		// The position is sent in degrees; the pattern allows trailing zeros.
		assertTrue(uri.getQuery(), uri.getQuery().matches("latitude=-33\\.50*&longitude=151\\.250*"));
		assertTrue(main.pumpUntil(() -> ephemerides(main).size() == 2));
		// Pumps a little longer so that an extra packet sent late would still show up.
		main.pump(200);
		List<byte[]> sent = ephemerides(main);
		assertEquals(2, sent.size());
		assertArrayEquals(gps, sent.get(0));
		assertArrayEquals(glonass, sent.get(1));
	}

	/** The packets 61 the main window has sent, encoded. */
	static List<byte[]> ephemerides(TestMain main) {
		List<byte[]> sent = new ArrayList<byte[]>();
		// Reads main.sent while holding main's lock.
		synchronized (main) {
			for (ANPacket packet : main.sent)
				if (packet.id == 61)
					sent.add(ANPacketDecoder.packetEncode(packet));
		}
		return sent;
	}

	@Test
	public void skytraqDataGoesInPassthroughPiecesAndAsksForAll() throws Exception {
		// 600 bytes cycling through every byte value.
		reply = new byte[600];
		for (int i = 0; i < reply.length; i++)
			reply[i] = (byte) i;
		RecordingMain main = new RecordingMain();

		new EphemerisDownloader(main).downloadEphemerisSkytraq(false, new double[] { 1, 2, 3 });

		URI uri = requests.poll(5, TimeUnit.SECONDS);
		assertEquals("/ephemeris/skytraq", uri.getPath());
		// This request carries no position in its query.
		assertNull(uri.getQuery());
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Each transmission is decoded on its own, so each must hold exactly one whole packet;
		// pieces are appended until 600 bytes arrive, which takes at least three packets of at
		// most 255.
		while (received.size() < reply.length) {
			ANPacketDecoder decoder = new ANPacketDecoder();
			byte[] data = main.sent.poll(5, TimeUnit.SECONDS);
			System.arraycopy(data, 0, decoder.buffer, 0, data.length);
			decoder.bufferLength = data.length;
			ANPacket packet = decoder.packetDecode();
			assertEquals(55, packet.id);
			assertTrue(packet.length <= 255);
			received.write(packet.data, 0, packet.length);
		}
		// Both order and content survive the split.
		assertArrayEquals(reply, received.toByteArray());
	}
}
