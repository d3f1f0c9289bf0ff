/*
 * Checks the GPIO output window. Packet 195 fills the combos: the first from byte 1, the rest from
 * rates packed four bits each into 16-bit words. Save sends the packet back with byte 0 set to 1
 * and requests it again.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class GPIOOutputConfigurationTest {

	@Test
	public void showsPacket195AndSavesItBack() throws Exception {
		TestMain main = TestMain.get();
		main.gpioOutput.open();
		assertTrue(main.pumpUntil(() -> main.requested(195)));

		Shell shell = main.window("GPIO Output");
		List<Combo> combos = TestMain.controls(shell, Combo.class);
		byte[] data = new byte[33];
		data[1] = 1;
		TypeConversion.int16ToBytes(data, 2, 0x94); // GPZDA: GPIO1 4 (1 Hz), auxiliary Tx 9 (50 Hz)
		TypeConversion.int16ToBytes(data, 16, 0x0C); // TSS: GPIO1 12 is no rate
		TypeConversion.int16ToBytes(data, 30, 0x70); // GPGST: auxiliary Tx 7 (10 Hz)
		main.receive(195, data);
		assertTrue(main.pumpUntil(() -> combos.get(0).isEnabled()));
		assertEquals(main.messages.getString("always_3d_fix"), combos.get(0).getText());
		// 0x94 splits into a low nibble 4 for combo 1 and a high nibble 9 for combo 2.
		assertEquals("1 Hz 50 Hz", combos.get(1).getText() + " " + combos.get(2).getText());
		assertEquals("10 Hz", combos.get(26).getText());
		assertEquals("Off", combos.get(27).getText());

		combos.get(29).select(5); // Simrad GPIO1 2 Hz
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("save"));
		byte[] expected = data.clone();
		expected[0] = 1;
		// The TSS word's rate 12 is not kept and goes back as 0, while selection 5 on combo 29
		// lands in the word at byte 18.
		TypeConversion.int16ToBytes(expected, 16, 0);
		TypeConversion.int16ToBytes(expected, 18, 5);
		assertArrayEquals(expected, main.lastSent(195).data);
		assertTrue(main.requested(195));
		shell.close();
	}
}
