/*
 * Opening the baud rate window must request packet 182. The test answers with one known rate per
 * port and one rate not in the list, and checks that Save sends nothing while any combo shows the
 * unknown entry at index 0. After a valid rate is chosen and the permanent box is unticked, it
 * expects a 17-byte packet 182 with the flag byte cleared and the rates in their 32-bit slots at
 * offsets 1, 5 and 9.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class PortConfigurationTest {

	@Test
	public void showsPacket182AndSavesItBack() throws Exception {
		TestMain main = TestMain.get();
		main.portConfiguration.open();
		assertTrue(main.pumpUntil(() -> main.requested(182)));

		Shell shell = main.window(main.messages.getString("baud_rates"));
		List<Combo> bauds = TestMain.controls(shell, Combo.class);
		Button permanent = TestMain.controls(shell, Button.class).get(0);

		// Byte 0 is the flag shown by the permanent check box. The 32-bit rates follow at offsets
		// 1, 5, 9 and 13, and the last is left at zero.
		byte[] data = new byte[17];
		data[0] = 1;
		TypeConversion.int32ToBytes(data, 1, 2000000);
		TypeConversion.int32ToBytes(data, 5, 9600);
		TypeConversion.int32ToBytes(data, 9, 12345); // no such rate: unknown
		main.receive(182, data);
		assertTrue(main.pumpUntil(() -> permanent.getSelection()));
		assertEquals("2000000", bauds.get(0).getText());
		assertEquals("9600", bauds.get(1).getText());
		// A rate with no matching item leaves the combo at index 0.
		assertEquals(0, bauds.get(2).getSelectionIndex());

		// Nothing is sent while a port's rate is unknown.
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("save"));
		assertEquals(null, main.lastSent(182));

		// Item 4 is 9600, as the check on offset 9 below confirms.
		bauds.get(2).select(4);
		permanent.setSelection(false);
		TestMain.press(shell, main.messages.getString("save"));
		ANPacket saved = main.lastSent(182);
		assertEquals(17, saved.length);
		assertEquals(0, saved.data[0]);
		assertEquals(2000000, TypeConversion.bytesToUInt32(saved.data, 1));
		assertEquals(9600, TypeConversion.bytesToUInt32(saved.data, 5));
		assertEquals(9600, TypeConversion.bytesToUInt32(saved.data, 9));
		shell.close();
	}
}
