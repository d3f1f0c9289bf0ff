/*
 * Tests the main window over a loopback TCP connection and with packets injected by
 * TestMain.receive. It covers connecting and disconnecting, the packets written to the log, the
 * status indicators and satellite table, the World Wind view and position history, and whether
 * each menu item opens its window. Helpers build encoded packets and packet 20 payloads, read a
 * log back into packet ids, and read an indicator's private text.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.Test;

public class MainTest {

	@Test
	public void connectLogsPacketsWithTimePacketsAndConnectAgainDisconnects() throws Exception {
		TestMain main = TestMain.get();
		// Port 0 takes a free loopback port with a backlog of one; the window connects to it, and
		// the accepted socket plays the device.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket device = connect(main, server);
			assertEquals("Disconnect", main.btnConnect.getText());
			assertTrue(main.requested(2));

			main.lastPacketId = 179; // as at start-up
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(encode(2, new byte[] { 1 }));
			out.write(encode(23, new byte[4]));
			out.write(encode(28, new byte[48]));
			out.write(encode(23, new byte[4]));
			out.write(encode(30, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0 }));
			device.getOutputStream().write(out.toByteArray());
			// Byte 8 of packet 30 is the value shown in row 0 of the satellite table, 7 here.
			assertTrue(main.pumpUntil(() -> text(main.connectionIndicator).equals("Connected")
					&& main.table.getItem(0).getText(1).equals("7")));

			main.btnConnect.notifyListeners(SWT.Selection, new Event());
			assertEquals("Connect", main.btnConnect.getText());
			assertEquals("No Connection", text(main.connectionIndicator));
			// Disconnecting resets the table counts to 0.
			assertEquals("0", main.table.getItem(0).getText(1));
			device.close();
		}

		// The device sent 2, 23, 28, 23 and 30, and the log also holds a 21 before each 23.
		assertEquals(Arrays.asList(2, 21, 23, 28, 21, 23, 30), logged(new File(main.logFilename)));
	}

	@Test
	public void aSerialPortThatDoesNotOpenLeavesTheWindowDisconnected() throws Exception {
		TestMain main = TestMain.get();
		main.comboConnectionType.select(0);
		main.comboPort.setText("/dev/null");
		main.comboBaudRate.setText("115200");
		main.btnConnect.notifyListeners(SWT.Selection, new Event());
		// Opening /dev/null as a serial port fails, so no log stream is created and the button
		// keeps its Connect label.
		assertFalse(main.serialConnected);
		assertNull(main.logFileStream);
		assertEquals("Connect", main.btnConnect.getText());
	}

	/** Connects the main window as a TCP client to the server, and returns the device's end. */
	private static Socket connect(TestMain main, ServerSocket server) throws Exception {
		// The host goes in the port field and the TCP port in the baud rate field; accept then
		// waits for the window's connection.
		main.networkConnectionType = 0;
		main.comboConnectionType.select(1);
		main.comboPort.setText("127.0.0.1");
		main.comboBaudRate.setText(Integer.toString(server.getLocalPort()));
		main.btnConnect.notifyListeners(SWT.Selection, new Event());
		return server.accept();
	}

	/** The ids of the packets in the log, which is then deleted. */
	private static List<Integer> logged(File log) throws Exception {
		ANPacketDecoder decoder = new ANPacketDecoder();
		byte[] bytes = Files.readAllBytes(log.toPath());
		// The whole file is copied into the decoder's buffer at once, so packetDecode walks it
		// until no packet remains.
		System.arraycopy(bytes, 0, decoder.buffer, 0, bytes.length);
		decoder.bufferLength = bytes.length;
		List<Integer> ids = new ArrayList<Integer>();
		ANPacket packet;
		while ((packet = decoder.packetDecode()) != null)
			ids.add(packet.id);
		log.delete();
		return ids;
	}

	@Test
	public void packets2_20_23And30SetTheIndicatorsAndSatelliteTable() throws Exception {
		TestMain main = TestMain.get();
		main.receive(2, new byte[] { 0 });
		// Status byte 0 in packet 2 shows Bootloader and 1 shows Connected; until a status packet
		// arrives, the health indicators read Unknown and Heading Invalid.
		assertTrue(main.pumpUntil(() -> text(main.connectionIndicator).equals("Bootloader")));
		assertEquals("Unknown", text(main.systemHealthIndicator));
		assertEquals("Heading\nInvalid", text(main.headingHealthIndicator));
		main.receive(2, new byte[] { 1 });
		assertTrue(main.pumpUntil(() -> text(main.connectionIndicator).equals("Connected")));

		// filter and INS initialised, heading initialised, 3D fix, magnetometers active
		main.statusRedrawTimeout = 0;
		main.receive(20, packet20(0x0427, 0, 0.5));
		assertTrue(main.pumpUntil(() -> text(main.systemHealthIndicator).equals("Healthy")));
		assertEquals("3D Fix", text(main.gnssStatusIndicator));
		assertEquals("Heading\nLocked", text(main.headingHealthIndicator));

		// velocity heading at 2 m/s counts only above a 2D fix
		main.statusRedrawTimeout = 0;
		main.receive(20, packet20(0x0817, 2, 0.5));
		assertTrue(main.pumpUntil(() -> text(main.gnssStatusIndicator).equals("2D Fix")));
		assertEquals("Heading\nUnlocked\n0s", text(main.headingHealthIndicator));

		// a system failure hides the sensor failure; no fix
		main.statusRedrawTimeout = 0;
		main.receive(23, new byte[] { 3, 0, 7, 0 });
		assertTrue(main.pumpUntil(() -> text(main.systemHealthIndicator).equals("System Failure")));
		assertEquals("No Fix", text(main.gnssStatusIndicator));

		main.receive(30, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 9, 8, 3, 2, 1 });
		// Packet 30 bytes 8 to 12 fill column 1 of table rows 0 to 4 in order, so row 4 is waited
		// on as the last one written.
		assertTrue(main.pumpUntil(() -> main.table.getItem(4).getText(1).equals("1")));
		for (int i = 0; i < 4; i++)
			assertEquals(new String[] { "9", "8", "3", "2" }[i], main.table.getItem(i).getText(1));
	}

	@Test
	public void resetViewPansToThePositionAndClearHistoryEmptiesIt() throws Exception {
		TestMain main = TestMain.get();
		// Setting zoomSet and zeroing worldWindRedrawTimeout lets this packet reach the position
		// history checked next.
		main.zoomSet = true;
		main.worldWindRedrawTimeout = 0;
		main.receive(20, packet20(0x0003, 0, -0.3));
		assertTrue(main.pumpUntil(() -> main.positionHistory.size() > 0));

		TestMain.press(main.shell, "Reset View");
		BasicOrbitView view = (BasicOrbitView) main.worldWindCanvas.getView();
		assertTrue(main.pumpUntil(() -> {
			Position center = view.getCenterPosition();
			// Reset View centres on packet 20's position, latitude -0.3 and longitude 0.2 radians,
			// within 1e-3.
			return Math.abs(center.getLatitude().radians + 0.3) < 1e-3 && Math.abs(center.getLongitude().radians - 0.2) < 1e-3;
		}));

		// The layer keeps the track path, which draws the positions that come after.
		TestMain.press(main.shell, "Clear History");
		assertTrue(main.pumpUntil(() -> main.positionHistory.isEmpty() && main.positionHistoryLayer.getNumRenderables() == 1));
		main.worldWindRedrawTimeout = 0;
		main.receive(20, packet20(0x0003, 0, -0.4));
		assertTrue(main.pumpUntil(() -> main.positionHistoryPath.getPositions().iterator().hasNext()));
		// The path's first position is the new packet's -0.4 latitude, so no point from before the
		// clear survived.
		assertEquals(-0.4, main.positionHistoryPath.getPositions().iterator().next().getLatitude().radians, 1e-9);
		assertTrue(main.positionHistoryLayer.getRenderables().iterator().next() == main.positionHistoryPath);

		// Event markers past 200 clear the layer, the path stays.
		for (int i = 0; i < 200; i++) {
			// event1Timeout is zeroed before each packet so each of the 200 counts as a new event.
			main.event1Timeout = 0;
			main.receive(20, packet20(0x0082, 0, -0.4));
		}
		assertEquals(1, main.positionHistoryLayer.getNumRenderables());
		assertTrue(main.positionHistoryLayer.getRenderables().iterator().next() == main.positionHistoryPath);
	}

	@Test
	public void closingWhileConnectedOverNetworkClosesTheLog() throws Exception {
		TestMain main = TestMain.get();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket device = connect(main, server);
			main.lastPacketId = 179; // as at start-up
			device.getOutputStream().write(encode(23, new byte[4]));
			device.getOutputStream().write(encode(30, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0 }));
			assertTrue(main.pumpUntil(() -> main.table.getItem(0).getText(1).equals("5")));
			main.shell.close();
			device.close();
		}
		// No packet 2 is sent here, so the log holds only 21, 23 and 30.
		assertEquals(Arrays.asList(21, 23, 30), logged(new File(main.logFilename)));
	}

	@Test
	public void everyMenuItemOpensItsWindow() throws Exception {
		TestMain main = TestMain.get();
		// Only items whose window title differs from their text are mapped; every other item's
		// title is its own text.
		Map<String, String> titles = Map.of("Communications", "Communications Statistics",
				"Reference Point Offsets", "Reference Position Offset", "Serial Passthrough", "Serial Port Passthrough");
		for (MenuItem menu : main.shell.getMenuBar().getItems())
			for (MenuItem item : menu.getMenu().getItems()) {
				// the 3D view (a GL canvas of its own) has its own test
				if (item.getText().equals("Exit") || item.getText().equals("3D Model"))
					continue;
				String title = titles.getOrDefault(item.getText(), item.getText());
				item.notifyListeners(SWT.Selection, new Event());
				// Passing the title as the message names the item whose window failed to appear.
				assertTrue(title, main.pumpUntil(() -> main.window(title) != null && main.window(title).isVisible()));
				main.window(title).close();
			}
	}

	/**
	 * ANPacket takes the length first, then the id; packetEncode frames the packet the way
	 * ANPacketDecoder reads it.
	 */
	private static byte[] encode(int id, byte[] data) {
		ANPacket packet = new ANPacket(data.length, id);
		System.arraycopy(data, 0, packet.data, 0, data.length);
		return ANPacketDecoder.packetEncode(packet);
	}

	/** A packet 20 at longitude 0.2 rad, moving north at the speed given. */
	private static byte[] packet20(int filterStatus, float speed, double latitude) {
		// The filter status is a 16-bit value at byte 2, latitude and longitude are doubles at 12
		// and 20, and speed is a float at 36; the rest of the 100 bytes stay zero.
		byte[] data = new byte[100];
		TypeConversion.int16ToBytes(data, 2, filterStatus);
		TypeConversion.doubleToBytes(data, 12, latitude);
		TypeConversion.doubleToBytes(data, 20, 0.2);
		TypeConversion.floatToBytes(data, 36, speed);
		return data;
	}

	/** The text a status indicator shows (its private lines, joined). */
	static String text(StatusIndicator indicator) {
		try {
			// Any reflection failure, such as a renamed field, becomes an AssertionError so the
			// test fails.
			Field field = StatusIndicator.class.getDeclaredField("text");
			field.setAccessible(true);
			return String.join("\n", (String[]) field.get(indicator));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
