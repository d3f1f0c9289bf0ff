/*
 * DeviceStandIn: a plain stand-in for the outside inertial navigation device, for trying the manager's
 * windows over Network (or over serial through a pty bridged to it with socat).
 *
 * Usage (after mvn compile): java -cp target/classes stubs/DeviceStandIn.java [PORT [LATITUDE LONGITUDE HEIGHT
 *   [DEVICEID [HARDWAREREVISION]]]]   defaults 16718, 55.6761 12.5683 20 (degrees, metres), 4, 1
 *
 * One TCP client at a time. The vehicle drives on a circle of 100 m radius at 10 m/s around the start
 * position, on the device's own clock; packets 20, 28 and 58 are computed from it and streamed at 10 Hz.
 * Requests (packet 1) are answered for 2, 3, 20, 23, 26, 28, 30, 31, 39, 50, 51, 54, 58, 69, 71, 72 and
 * 180-199 (stored configuration). Configuration writes are stored and acknowledged (packet 0); 4, 5, 45,
 * 48, 52, 72, 190 and 193 are acknowledged and applied. 10 is looped back, 55 is counted and receiver
 * file chunks are answered with PASHR,FIL,WRT,0, and 2/9 run the firmware update bootloader. One line is
 * printed per received packet.
 */
import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DeviceStandIn {

	static final double EARTH_RADIUS = 6378137, RADIUS = 100, SPEED = 10, GRAVITY = 9.80665;
	static final double FIELD_NORTH = 170, FIELD_EAST = 10, FIELD_DOWN = 480; // local magnetic field, mG
	static final int[] SATELLITES = { 1, 5, 40, 12, 1, 13, 25, 80, 1, 20, 60, 200, 1, 29, 15, 310, 2, 3, 35, 140,
		2, 17, 50, 260, 4, 11, 45, 30, 4, 24, 20, 170 }; // system, PRN, elevation, azimuth at start

	static int deviceID = 4, hardwareRevision = 1;
	static double latitude0, longitude0, height0; // circle centre, radians and metres
	static long motionStart = System.currentTimeMillis(), clockOffset = 0;
	static double headingOffset = 0;
	static Map<Integer, byte[]> configuration = new HashMap<Integer, byte[]>();
	static boolean bootloader = false;
	static long firmwareSize, gnssBytes;
	static int calibrationStatus = 0;
	static long calibrationStart;
	static OutputStream out;
	static boolean acknowledged;

	// simulated state, refreshed by simulate()
	static double t, latitude, longitude, height, rawRoll, rawPitch, roll, pitch, heading;
	static double[] velocity = new double[3], acceleration = new double[3], angularVelocity = new double[3];

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 16718;
		latitude0 = Math.toRadians(args.length > 1 ? Double.parseDouble(args[1]) : 55.6761);
		longitude0 = Math.toRadians(args.length > 2 ? Double.parseDouble(args[2]) : 12.5683);
		height0 = args.length > 3 ? Double.parseDouble(args[3]) : 20;
		if (args.length > 4) deviceID = Integer.parseInt(args[4]);
		if (args.length > 5) hardwareRevision = Integer.parseInt(args[5]);
		defaults();
		ServerSocket server = new ServerSocket(port);
		System.out.println("Device stand-in on port " + port + ", device id " + deviceID + ", hardware revision " + hardwareRevision);
		while (true) {
			try (Socket socket = server.accept()) {
				System.out.println("Client " + socket.getRemoteSocketAddress() + " connected");
				serve(socket);
			} catch (IOException e) {
				System.out.println(e);
			}
			System.out.println("Client disconnected");
		}
	}

	static void serve(Socket socket) throws IOException {
		socket.setSoTimeout(10);
		socket.setTcpNoDelay(true);
		InputStream in = socket.getInputStream();
		out = socket.getOutputStream();
		ANPacketDecoder decoder = new ANPacketDecoder();
		long nextStream = 0;
		while (true) {
			try {
				int count = in.read(decoder.buffer, decoder.bufferLength, decoder.bufferSpace());
				if (count < 0) return;
				decoder.bufferLength += count;
				ANPacket packet;
				while ((packet = decoder.packetDecode()) != null) process(packet);
			} catch (SocketTimeoutException e) {
			}
			if (System.currentTimeMillis() >= nextStream) {
				nextStream = System.currentTimeMillis() + 100;
				if (!bootloader) {
					send(build(20));
					send(build(28));
					send(build(58));
				}
			}
		}
	}

	static void defaults() {
		int[] lengths = { 4, 17, 17, 1, 4, 73, 17, 1, 13, 49, 1, 3, 8, 5, 49, 33, 17, 1, 1, 65 };
		for (int id = 180; id <= 199; id++) configuration.put(id, new byte[lengths[id - 180]]);
		byte[] data = configuration.get(180);
		data[1] = 1;
		TypeConversion.int16ToBytes(data, 2, 1000);
		data = configuration.get(181);
		int[] ids = { 20, 28, 58 };
		for (int i = 0; i < 3; i++) {
			data[2 + 5 * i] = (byte) ids[i];
			TypeConversion.int32ToBytes(data, 3 + 5 * i, 100);
		}
		for (int i = 1; i < 13; i += 4) TypeConversion.int32ToBytes(configuration.get(182), i, 115200);
		floats(configuration.get(185), 1, 1, 0, 0, 0, 1, 0, 0, 0, 1);
		data = configuration.get(186);
		data[2] = data[3] = data[4] = data[8] = 1;
		floats(configuration.get(189), 13, 1, 0, 0, 0, 1, 0, 0, 0, 1);
		floats(configuration.get(192), 4, 0.01);
		configuration.put(72, new byte[8]);
	}

	static void simulate() {
		long now = System.currentTimeMillis();
		t = (now - motionStart) / 1000.0;
		double rate = SPEED / RADIUS, angle = rate * t;
		latitude = latitude0 + RADIUS * Math.cos(angle) / EARTH_RADIUS;
		longitude = longitude0 + RADIUS * Math.sin(angle) / (EARTH_RADIUS * Math.cos(latitude0));
		height = height0 + 0.5 * Math.sin(t / 10);
		velocity = new double[] { -SPEED * Math.sin(angle), SPEED * Math.cos(angle), -0.05 * Math.cos(t / 10) };
		acceleration = new double[] { 0, SPEED * rate, 0 };
		angularVelocity = new double[] { 0.025 * Math.cos(t / 2), 0.01 * Math.cos(t / 3), rate };
		rawRoll = 0.05 * Math.sin(t / 2);
		rawPitch = 0.03 * Math.sin(t / 3);
		// the installation alignment (packet 185, DCM row-major) is taken off the simulated roll and pitch
		byte[] alignment = configuration.get(185);
		roll = rawRoll - Math.atan2(TypeConversion.bytesToFloat(alignment, 1 + 4 * 5), TypeConversion.bytesToFloat(alignment, 1 + 4 * 8));
		pitch = rawPitch + Math.asin(TypeConversion.bytesToFloat(alignment, 1 + 4 * 2));
		heading = (angle + Math.PI / 2 + headingOffset) % (2 * Math.PI);
		if (heading < 0) heading += 2 * Math.PI;
		if (heading > Math.PI) heading -= 2 * Math.PI;
		// Unlike a real magnetic calibration, which needs the device to be turned, calibration
		// here finishes 10 seconds after it starts, whatever the motion, with fixed result values.
		if ((calibrationStatus == 5 || calibrationStatus == 6) && now - calibrationStart >= 10000) {
			calibrationStatus -= 4; // 2D or 3D calibration completed
			byte[] values = configuration.get(189);
			values[0] = 1;
			floats(values, 1, 12.5, -8.25, calibrationStatus == 2 ? 3.5 : 0, 1.02, 0.01, 0, 0.01, 0.98, 0, 0, 0, 1);
		}
	}

	static void floats(byte[] data, int offset, double... values) {
		for (int i = 0; i < values.length; i++) TypeConversion.floatToBytes(data, offset + 4 * i, (float) values[i]);
	}

	static int filterStatus() {
		// orientation, navigation, heading and UTC initialised, 3D fix, internal GNSS enabled, velocity heading
		return 0x0F | (2 << 4) | (1 << 9) | (1 << 11);
	}

	static ANPacket build(int id) {
		simulate();
		ANPacket packet;
		byte[] d;
		switch (id) {
		case 2:
			packet = new ANPacket(1, 2);
			packet.data[0] = (byte) (bootloader ? 0 : 1);
			return packet;
		case 3:
			packet = new ANPacket(24, 3);
			int[] information = { 7, deviceID, hardwareRevision, 1001, 2002, 3003 };
			for (int i = 0; i < 6; i++) TypeConversion.int32ToBytes(packet.data, 4 * i, information[i]);
			return packet;
		case 20:
			packet = new ANPacket(100, 20);
			d = packet.data;
			TypeConversion.int16ToBytes(d, 2, filterStatus());
			long time = System.currentTimeMillis() + clockOffset;
			TypeConversion.int32ToBytes(d, 4, (int) (time / 1000));
			TypeConversion.int32ToBytes(d, 8, (int) (time % 1000) * 1000);
			TypeConversion.doubleToBytes(d, 12, latitude);
			TypeConversion.doubleToBytes(d, 20, longitude);
			TypeConversion.doubleToBytes(d, 28, height);
			floats(d, 36, velocity[0], velocity[1], velocity[2], acceleration[0], acceleration[1], acceleration[2],
				Math.hypot(acceleration[1], GRAVITY) / GRAVITY, roll, pitch, heading,
				angularVelocity[0], angularVelocity[1], angularVelocity[2], 0.8, 0.8, 1.2);
			return packet;
		case 23:
			packet = new ANPacket(4, 23);
			TypeConversion.int16ToBytes(packet.data, 2, filterStatus());
			return packet;
		case 26:
			packet = new ANPacket(12, 26);
			floats(packet.data, 0, 0.002, 0.002, 0.01);
			return packet;
		case 28:
			packet = new ANPacket(48, 28);
			floats(packet.data, 0, GRAVITY * Math.sin(rawPitch),
				acceleration[1] - GRAVITY * Math.sin(rawRoll) * Math.cos(rawPitch),
				-GRAVITY * Math.cos(rawRoll) * Math.cos(rawPitch),
				angularVelocity[0], angularVelocity[1], angularVelocity[2],
				FIELD_NORTH * Math.cos(heading) + FIELD_EAST * Math.sin(heading),
				FIELD_EAST * Math.cos(heading) - FIELD_NORTH * Math.sin(heading), FIELD_DOWN,
				25 + 0.5 * Math.sin(t / 60), 101325 * Math.pow(1 - 2.25577e-5 * height, 5.25588), 24 + 0.5 * Math.sin(t / 60));
			return packet;
		case 30:
			packet = new ANPacket(13, 30);
			floats(packet.data, 0, 0.9, 1.3);
			for (int i = 0; i < SATELLITES.length; i += 4) packet.data[8 + SATELLITES[i] - 1]++;
			return packet;
		case 31:
			packet = new ANPacket(SATELLITES.length / 4 * 7, 31);
			for (int i = 0; i < SATELLITES.length / 4; i++) {
				d = packet.data;
				d[7 * i] = (byte) SATELLITES[4 * i];
				d[7 * i + 1] = (byte) SATELLITES[4 * i + 1];
				d[7 * i + 2] = (byte) (SATELLITES[4 * i] == 1 ? 0x11 : 0x01); // L1 C/A, and L2C on GPS
				d[7 * i + 3] = (byte) (SATELLITES[4 * i + 2] + 5 * Math.sin(t / 600 + i));
				TypeConversion.int16ToBytes(d, 7 * i + 4, (int) (SATELLITES[4 * i + 3] + t / 120) % 360);
				d[7 * i + 6] = (byte) (30 + SATELLITES[4 * i + 2] / 5);
			}
			return packet;
		case 39:
			packet = new ANPacket(12, 39);
			floats(packet.data, 0, roll, pitch, heading);
			return packet;
		case 50:
			packet = new ANPacket(12, 50);
			floats(packet.data, 0, FIELD_NORTH, FIELD_EAST, FIELD_DOWN);
			return packet;
		case 51:
			packet = new ANPacket(20, 51);
			float pulseLength = TypeConversion.bytesToFloat(configuration.get(192), 4);
			TypeConversion.int32ToBytes(packet.data, 0, pulseLength > 0 ? (int) (SPEED * t / pulseLength) : 0);
			floats(packet.data, 4, SPEED * t, SPEED, 0);
			packet.data[16] = 1;
			return packet;
		case 54:
			packet = new ANPacket(4, 54);
			floats(packet.data, 0, 39.5);
			return packet;
		case 58:
			packet = new ANPacket(16, 58);
			for (int i = 0; i < 4; i++) floats(packet.data, 4 * i, 0.5 * Math.sin(2 * Math.PI * t / 8 + 0.2 * i));
			return packet;
		case 69:
			packet = new ANPacket(48, 69);
			d = packet.data;
			d[0] = 1; // Trimble
			d[1] = 4; // MB-One, updated by the receiver file upload through packet 55
			System.arraycopy("5012345678".getBytes(StandardCharsets.US_ASCII), 0, d, 2, 10);
			TypeConversion.int32ToBytes(d, 12, 4620);
			TypeConversion.int32ToBytes(d, 24, 0x32C400);
			return packet;
		case 71:
			packet = new ANPacket(28, 71);
			Arrays.fill(packet.data, 4, 8, (byte) 100);
			System.arraycopy(configuration.get(72), 0, packet.data, 8, 4);
			floats(packet.data, 12, 1e-6, -2e-6, 5e-7, 1e-6);
			return packet;
		case 191:
			packet = new ANPacket(3, 191);
			packet.data[0] = (byte) calibrationStatus;
			long elapsed = (System.currentTimeMillis() - calibrationStart) / 100;
			packet.data[1] = (byte) (calibrationStatus >= 5 ? elapsed : calibrationStatus > 0 ? 100 : 0);
			packet.data[2] = 3;
			return packet;
		default:
			d = configuration.get(id);
			if (d == null) return null;
			packet = new ANPacket(d.length, id);
			System.arraycopy(d, 0, packet.data, 0, d.length);
			return packet;
		}
	}

	static void send(ANPacket packet) throws IOException {
		out.write(ANPacketDecoder.packetEncode(packet));
	}

	static void acknowledge(ANPacket packet) throws IOException {
		ANPacket acknowledge = new ANPacket(4, 0);
		acknowledge.data[0] = (byte) packet.id;
		TypeConversion.int16ToBytes(acknowledge.data, 1, ANPacketDecoder.calculateCRC(packet.data, 0, packet.length));
		send(acknowledge);
		acknowledged = true;
	}

	static void process(ANPacket packet) throws IOException {
		String line = "Received packet " + packet.id + " length " + packet.length;
		acknowledged = false;
		byte[] d = packet.data;
		switch (packet.id) {
		case 1:
			for (int i = 0; i < packet.length; i++) {
				ANPacket reply = build(d[i] & 0xff);
				if (reply != null && (!bootloader || reply.id == 2)) send(reply);
			}
			break;
		case 2:
			bootloader = d[0] == 0;
			send(build(2));
			line += bootloader ? ", bootloader" : ", main program";
			break;
		case 4:
			defaults();
			headingOffset = 0;
			acknowledge(packet);
			break;
		case 5:
			motionStart = System.currentTimeMillis();
			acknowledge(packet);
			break;
		// Unlike a real device, firmware chunks are only counted against firmwareSize, never
		// stored or checked, so any image of the right size completes the update and leaves the
		// bootloader.
		case 9:
			long offset = TypeConversion.bytesToUInt32(d, 4);
			if (offset == 0) firmwareSize = TypeConversion.bytesToUInt32(d, 8);
			long next = offset + packet.length - (offset == 0 ? 16 : 8);
			ANPacket reply = new ANPacket(9, 8);
			System.arraycopy(d, 0, reply.data, 0, 4);
			TypeConversion.int32ToBytes(reply.data, 4, (int) next);
			reply.data[8] = (byte) (next >= firmwareSize ? 0 : 1);
			send(reply);
			line += ", firmware " + next + " of " + firmwareSize;
			if (next >= firmwareSize) {
				// the new firmware starts, as the device restarts into its main program after an update
				bootloader = false;
				line += ", completed";
			}
			break;
		case 10:
			send(packet);
			break;
		case 45:
			simulate();
			latitude0 += TypeConversion.bytesToDouble(d, 0) - latitude;
			longitude0 += TypeConversion.bytesToDouble(d, 8) - longitude;
			height0 += TypeConversion.bytesToDouble(d, 16) - height;
			acknowledge(packet);
			break;
		case 48:
			simulate();
			headingOffset += TypeConversion.bytesToFloat(d, 0) - heading;
			acknowledge(packet);
			break;
		case 52:
			clockOffset = TypeConversion.bytesToUInt32(d, 0) * 1000 + TypeConversion.bytesToUInt32(d, 4) / 1000 - System.currentTimeMillis();
			acknowledge(packet);
			break;
		case 55:
			gnssBytes += packet.length;
			line += ", GNSS receiver bytes " + gnssBytes;
			// Only receiver file-write chunks get an answer, always the success sentence, whereas
			// a real receiver answers its other commands too; here those bytes are only counted.
			if (new String(d, 0, packet.length, StandardCharsets.US_ASCII).startsWith("$PASHS,FIL,WRT,DAT,")) {
				String sentence = "PASHR,FIL,WRT,0";
				int checksum = 0;
				for (char c : sentence.toCharArray()) checksum ^= c;
				byte[] text = String.format("%s*%02X\r\n", sentence, checksum).getBytes(StandardCharsets.US_ASCII);
				ANPacket answer = new ANPacket(text.length, 55);
				System.arraycopy(text, 0, answer.data, 0, text.length);
				send(answer);
			}
			break;
		case 181:
			// entries are merged into the stored ones unless the clear flag is set; period 0 removes an entry
			TreeMap<Integer, Integer> periods = new TreeMap<Integer, Integer>();
			byte[] stored = configuration.get(181);
			if (d[1] == 0)
				for (int i = 2; i + 5 <= stored.length; i += 5) periods.put(stored[i] & 0xff, TypeConversion.bytesToInt32(stored, i + 1));
			for (int i = 2; i + 5 <= packet.length; i += 5) periods.put(d[i] & 0xff, TypeConversion.bytesToInt32(d, i + 1));
			periods.values().removeIf(period -> period == 0);
			stored = new byte[2 + 5 * periods.size()];
			stored[0] = d[0];
			int index = 2;
			for (Map.Entry<Integer, Integer> entry : periods.entrySet()) {
				stored[index] = (byte) (int) entry.getKey();
				TypeConversion.int32ToBytes(stored, index + 1, entry.getValue());
				index += 5;
			}
			configuration.put(181, stored);
			acknowledge(packet);
			break;
		case 190:
			if (d[0] == 2 || d[0] == 3) {
				calibrationStatus = d[0] + 3;
				calibrationStart = System.currentTimeMillis();
			} else if (d[0] == 0 || d[0] == 4) {
				calibrationStatus = 0;
				if (d[0] == 4) {
					configuration.put(189, new byte[49]);
					floats(configuration.get(189), 13, 1, 0, 0, 0, 1, 0, 0, 0, 1);
				}
			}
			configuration.put(190, Arrays.copyOf(d, packet.length));
			acknowledge(packet);
			break;
		case 193:
			// the current roll and pitch become the installation alignment
			simulate();
			double sr = Math.sin(rawRoll), cr = Math.cos(rawRoll), sp = Math.sin(rawPitch), cp = Math.cos(rawPitch);
			floats(configuration.get(185), 1, cp, 0, -sp, sr * sp, cr, sr * cp, cr * sp, -sr, cr * cp);
			configuration.put(193, Arrays.copyOf(d, packet.length));
			acknowledge(packet);
			break;
		default:
			if (packet.id == 72 || (packet.id >= 180 && packet.id <= 199 && packet.id != 191)) {
				configuration.put(packet.id, Arrays.copyOf(d, packet.length));
				acknowledge(packet);
			}
		}
		System.out.println(acknowledged ? line + ", acknowledged" : line);
	}
}
