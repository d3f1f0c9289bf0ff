/*
 * Checks the Serial Port Passthrough window against a pseudo terminal that plays the external
 * serial device. Connecting fails while another handle holds the port and succeeds once it is
 * released. In one direction, only the data of packet 10 for the chosen port (port byte 2) must
 * reach the terminal. In the other, bytes written by the terminal must come back out as packet 10
 * data in order. Reopening the window while connected must still offer Disconnect.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fazecast.jSerialComm.SerialPort;
import com.nordania.anPackets.ANPacket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class SerialPassthroughTest {

	/** The bytes passed through from the device: the data of the packets 10 sent, after the port byte. */
	static byte[] passedThrough(TestMain main) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Walks the whole sent record in order, so that the chunks joined together give the full
		// stream.
		for (int i = 0; i < main.sent.size(); i++) {
			ANPacket packet = main.sent.get(i);
			if (packet.id == 10 && packet.data[0] == 2)
				bytes.write(packet.data, 1, packet.length - 1);
		}
		return bytes.toByteArray();
	}

	@Test
	public void routesBytesBothWaysForTheChosenPort() throws Exception {
		TestMain main = TestMain.get();
		// A pseudo terminal, through util-linux script, stands for the external serial device.
		Process device = new ProcessBuilder("script", "-qfc", "stty raw -echo; tty; sleep 60", "/dev/null").start();
		InputStream fromSerial = device.getInputStream();
		StringBuilder tty = new StringBuilder();
		// Reads up to the newline to get the device path. trim removes the carriage return left
		// before it.
		for (int c; (c = fromSerial.read()) != '\n';)
			tty.append((char) c);
		try {
			main.serialPassthrough.open();
			Shell shell = main.window("Serial Port Passthrough");
			Combo port = TestMain.controls(shell, Combo.class).get(0);
			// The pseudo terminal is not among the listed ports, so its path is added and
			// selected.
			port.add(tty.toString().trim());
			port.select(port.getItemCount() - 1);
			TestMain.controls(shell, Combo.class).get(2).select(1); // Auxiliary Port Passthrough
			// Holding the port open here makes the first Connect fail, so the window must still
			// show Connect.
			SerialPort busy = SerialPort.getCommPort(tty.toString().trim());
			busy.openPort(0);
			TestMain.press(shell, main.messages.getString("connect"));
			assertFalse(TestMain.texts(shell).contains(main.messages.getString("disconnect")));
			busy.closePort();
			TestMain.press(shell, main.messages.getString("connect"));
			assertTrue(TestMain.texts(shell).contains(main.messages.getString("disconnect")));

			// Port byte 1 belongs to another port and must be dropped, so only "abc" reaches the
			// terminal.
			main.receive(10, new byte[] {1, 'x'}); // another port's
			main.receive(10, new byte[] {2, 'a', 'b', 'c'});
			byte[] written = new byte[3];
			// A read may return fewer bytes, so the loop runs until all three have arrived.
			for (int n = 0; n < 3;)
				n += fromSerial.read(written, n, 3 - n);
			assertArrayEquals("abc".getBytes(), written);

			byte[] data = new byte[300];
			// The values wrap at 256, so the pattern repeats after 255.
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) i;
			// Clearing the record means passedThrough counts only bytes from this write.
			main.sent.clear();
			device.getOutputStream().write(data);
			device.getOutputStream().flush();
			// The 300 bytes may come out as several packets. The test waits until their joined
			// data is at least as long as what was written, then compares the stream exactly.
			assertTrue(main.pumpUntil(() -> passedThrough(main).length >= data.length));
			assertArrayEquals(data, passedThrough(main));

			// Reopened while connected, the window offers Disconnect.
			shell.close();
			main.serialPassthrough.open();
			Shell reopened = main.window("Serial Port Passthrough");
			assertTrue(TestMain.controls(reopened, Button.class).get(0).isEnabled());
			TestMain.press(reopened, main.messages.getString("disconnect"));
			reopened.close();
		} finally {
			// Runs even when an assertion fails, so the script process does not outlive the test.
			device.destroy();
		}
	}
}
