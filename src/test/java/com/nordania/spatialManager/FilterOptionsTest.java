/*
 * Drives the filter options window. Opening it asks for packet 186, a received 186 sets the
 * vehicle profile and five checks, and save sends the edited packet and asks for it again.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;

import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class FilterOptionsTest {

	@Test
	public void showsPacket186AndSavesItBack() throws Exception {
		TestMain main = TestMain.get();
		main.filterOptions.open();
		assertTrue(main.pumpUntil(() -> main.requested(186)));

		Shell shell = main.window(main.messages.getString("filter_options"));
		Combo vehicle = TestMain.controls(shell, Combo.class).get(0);
		// internal GNSS, atmospheric altitude, velocity heading, reversing detection, motion analysis
		List<Button> checks = TestMain.controls(shell, Button.class).subList(0, 5);

		// Byte 1 is the vehicle profile index; the flags at 2, 5 and 7 set checks 0, 2 and 4.
		byte[] data = new byte[17];
		data[1] = 10;
		data[2] = 1;
		data[5] = 1;
		data[7] = 1;
		main.receive(186, data);
		assertTrue(main.pumpUntil(() -> vehicle.getSelectionIndex() == 10));
		boolean[] shown = { true, false, true, false, true };
		for (int i = 0; i < 5; i++)
			assertEquals(shown[i], checks.get(i).getSelection());

		vehicle.select(2);
		checks.get(0).setSelection(false);
		checks.get(3).setSelection(true);
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("save"));
		ANPacket saved = main.lastSent(186);
		assertEquals(17, saved.length);
		// Byte 0 is the permanent flag and byte 1 is profile 2; checks 0, 2, 3 and 4 map to bytes
		// 2, 5, 6 and 7, and bytes 3 and 4 stay zero.
		byte[] expected = { 1, 2, 0, 0, 0, 1, 1, 1 };
		for (int i = 0; i < expected.length; i++)
			assertEquals("byte " + i, expected[i], saved.data[i]);
		assertTrue(main.pumpUntil(() -> main.requested(186)));

		// A vehicle profile the list does not have shows the first entry.
		data[1] = (byte) 200;
		main.receive(186, data);
		assertTrue(main.pumpUntil(() -> vehicle.getSelectionIndex() == 0));
		shell.close();
	}
}
