/*
 * Drives the dual antenna window. Opening it asks for packet 196, a received 196 sets the
 * automatic-offset check, the orientation and three offsets, and save sends the edited packet and
 * asks for it again.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class DualAntennaConfigurationTest {

	@Test
	public void showsPacket196AndSavesItBack() throws Exception {
		TestMain main = TestMain.get();
		main.dualAntennaConfiguration.open();
		assertTrue(main.pumpUntil(() -> main.requested(196)));

		Shell shell = main.window("Dual Antenna");
		List<Text> offsets = TestMain.controls(shell, Text.class);
		Button automatic = TestMain.controls(shell, Button.class).get(0);
		Combo orientation = TestMain.controls(shell, Combo.class).get(0);

		// Layout used here: byte 0 is the permanent flag, a 16-bit options word at 1 (value 1
		// checks automatic offset), byte 3 the orientation index, and offset floats at 5, 9 and
		// 13.
		byte[] data = new byte[17];
		TypeConversion.int16ToBytes(data, 1, 1);
		data[3] = 2;
		TypeConversion.floatToBytes(data, 5, 1.5f);
		TypeConversion.floatToBytes(data, 9, -0.25f);
		TypeConversion.floatToBytes(data, 13, 0.75f);
		main.receive(196, data);

		final Button automaticOffset = automatic;
		assertTrue(main.pumpUntil(() -> automaticOffset.getSelection()));
		assertEquals(2, orientation.getSelectionIndex());
		assertEquals("1.500 -0.250 0.750", offsets.get(0).getText() + " " + offsets.get(1).getText() + " " + offsets.get(2).getText());

		automatic.setSelection(false);
		orientation.select(3);
		offsets.get(2).setText("-2");
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("save"));
		ANPacket saved = main.lastSent(196);
		// Save keeps the received bytes except for the permanent flag set to 1, options 0 once
		// automatic is unchecked, orientation 3 and Z −2.
		byte[] expected = data.clone();
		expected[0] = 1;
		TypeConversion.int16ToBytes(expected, 1, 0);
		expected[3] = 3;
		TypeConversion.floatToBytes(expected, 13, -2f);
		assertArrayEquals(expected, saved.data);
		// The configuration is read back after saving.
		assertTrue(main.requested(196));
		shell.close();
	}
}
