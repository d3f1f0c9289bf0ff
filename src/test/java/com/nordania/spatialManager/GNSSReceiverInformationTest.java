/*
 * Checks the GNSS receiver information window. A packet 69 from receiver() fills the model,
 * serial, firmware, licence and other labels. The two send buttons put the licence and the L-band
 * setting out in packet 55: framed for a BD930, and as plain text for an MB-One.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class GNSSReceiverInformationTest {

	/**
	 * Builds a 48-byte packet 69 in which only the model byte varies. The firmware field 4620
	 * shows as 4.62, and the two values at 32 and 36 are seconds, compared below as Date text in
	 * the local time zone.
	 */
	static byte[] receiver(int model) {
		byte[] data = new byte[48];
		data[0] = 1; // Trimble
		data[1] = (byte) model;
		System.arraycopy("5012K34567".getBytes(), 0, data, 2, 10);
		TypeConversion.int32ToBytes(data, 12, 4620);
		TypeConversion.int32ToBytes(data, 16, 4);
		TypeConversion.int32ToBytes(data, 20, 0x12118003);
		TypeConversion.int32ToBytes(data, 24, 0x2020678F);
		TypeConversion.int32ToBytes(data, 28, 123456);
		TypeConversion.int32ToBytes(data, 32, 1767225600);
		TypeConversion.int32ToBytes(data, 36, 1798761600);
		data[40] = 4; // HP+G2
		data[41] = 3; // 0.07 m, 0.02 m
		return data;
	}

	static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}

	/**
	 * Trims the packet to its length so the whole payload can be compared as one array.
	 */
	static byte[] sent(TestMain main) {
		ANPacket packet = main.lastSent(55);
		return Arrays.copyOf(packet.data, packet.length);
	}

	@Test
	public void showsPacket69AndSendsLicenceAndLBandInPackets55() throws Exception {
		TestMain main = TestMain.get();
		main.gnssReceiverInformation.open();
		assertTrue(main.pumpUntil(() -> main.requested(69)));
		Shell shell = main.window("GNSS Receiver Information");

		main.receive(69, receiver(2));
		List<String> expected = List.of("Model:", "Trimble BD930", "Serial Number:", "5012K34567", "Firmware Version:", "4.62", "License:",
				"SF-LIC-8MM (RTK)");
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).subList(0, 8).equals(expected)));
		assertTrue(TestMain.texts(shell).containsAll(List.of("0.07m Horizontal, 0.02m Vertical", "123456", "HP+G2",
				new Date(1767225600000L).toString(), new Date(1798761600000L).toString())));

		// A BD930 takes the licence in a Trimble 0xC1 packet with a two-byte length, blanks removed.
		Text licence = TestMain.controls(shell, Text.class).get(0);
		licence.setText("AB CD\r\nEF");
		List<Button> send = TestMain.controls(shell, Button.class);
		send.get(0).notifyListeners(SWT.Selection, new Event());
		// 0x5D is the low byte of the sum of every byte between the leading 0x02 and it (605), and
		// 0x03 closes the frame.
		assertArrayEquals(bytes(0x02, 0x00, 0xC1, 0x00, 0x07, 0x00, 'A', 'B', 'C', 'D', 'E', 'F', 0x5D, 0x03), sent(main));

		// An MB-One takes the plain text with CRLF line ends.
		main.receive(69, receiver(4));
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("Trimble MB-One")));
		licence.setText("AB\nCD");
		send.get(0).notifyListeners(SWT.Selection, new Event());
		assertArrayEquals(bytes('A', 'B', '\r', '\n', 'C', 'D'), sent(main));

		// L-band: satellite RTXAE (21), 1545.49 MHz, 2400 baud in a Trimble 0xAD packet.
		TestMain.controls(shell, Combo.class).get(0).select(2);
		send.get(1).notifyListeners(SWT.Selection, new Event());
		// Here too the byte before 0x03 is the low byte of the sum after 0x02 (720 gives 0xD0),
		// and 0x0B counts the eleven bytes that follow it.
		assertArrayEquals(bytes(0x02, 0x00, 0xAD, 0x0B, 1, 11, 21, 64, 0x5C, 0x1E, 0x4E, 0x50, 0x09, 0x60, 54, 0xD0, 0x03), sent(main));
		shell.close();
	}
}
