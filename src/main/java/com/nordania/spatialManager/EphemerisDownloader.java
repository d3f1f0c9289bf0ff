package com.nordania.spatialManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket61;
import com.nordania.anPackets.ANPacketDecoder;

/**
 * Downloads satellite ephemeris from the ephemeris server and passes it to the device for a GNSS
 * hot start.
 */
public class EphemerisDownloader {

	/**
	 * Url of the ephemeris server, overridden with the system property ephemeris.url
	 */
	private static final String EPHEMERIS_URL = "http://www.vendor.example/ephemeris";

	private Main main;

	public EphemerisDownloader(Main main) {
		this.main = main;
	}

	/**
	 * Downloads a stream of packets 61 and sends the ephemerides among them to the device.
	 */
	public void downloadEphemeris(final boolean positionValid, final double[] position) {
		// Own thread, so the blocking HTTP read never holds the UI. An I/O error ends the download
		// and is only printed.
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = request("/anpp", positionValid, position);
					ANPacketDecoder decoder = new ANPacketDecoder();
					int bytesReceived;
					// Reads into the decoder's free space, so a packet split across reads is
					// completed on the next one.
					while ((bytesReceived = in.read(decoder.buffer, decoder.bufferLength, decoder.bufferSpace())) > 0) {
						decoder.bufferLength += bytesReceived;
						ANPacket packet;
						while ((packet = decoder.packetDecode()) != null) {
							// Only packets 61 are forwarded.
							if (packet.id != 61) continue;
							ANPacket61 anPacket61 = new ANPacket61(packet);
							// Packets carrying neither a GPS nor a GLONASS ephemeris are dropped.
							if (anPacket61.gpsEphemeris != null || anPacket61.glonassEphemeris != null)
								main.transmitData(ANPacketDecoder.packetEncode(packet));
						}
					}
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Downloads the receiver's own ephemeris data and passes it to the receiver through packets 55.
	 */
	public void downloadEphemerisSkytraq(final boolean positionValid, final double[] position) {
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = request("/skytraq", positionValid, position);
					// One packet 55 with room for 255 bytes is reused; each read becomes its own
					// packet of at most 255 bytes.
					ANPacket anPacket = new ANPacket(0xFF, 0x37);
					int bytesReceived;
					while ((bytesReceived = in.read(anPacket.data, 0, 0xFF)) > 0) {
						anPacket.length = bytesReceived;
						main.transmitData(ANPacketDecoder.packetEncode(anPacket));
					}
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Requests the satellites over the position (radians) when it is valid, otherwise all of them.
	 */
	private InputStream request(String path, boolean positionValid, double[] position) throws IOException {
		// The system property replaces only the base; the path is always appended.
		String url = System.getProperty("ephemeris.url", EPHEMERIS_URL) + path;
		if (positionValid)
			url += String.format(Locale.ENGLISH, "?latitude=%f&longitude=%f", position[0] * 180.0 / Math.PI, position[1] * 180.0 / Math.PI);
		HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
		httpURLConnection.setRequestMethod("GET");
		return httpURLConnection.getInputStream();
	}
}
