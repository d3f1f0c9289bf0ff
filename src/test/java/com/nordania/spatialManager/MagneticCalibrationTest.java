/*
 * Opens magnetic calibration from the menu bar, answers the requests for packets 50, 189 and 191,
 * and checks the field, status and calibration values shown. It then checks that Save returns
 * packet 189 in its received order with one edit. The four action buttons must send packet 190
 * with codes 2, 3, 0 and 4, and values must stay read-only while status reports a calibration in
 * progress.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class MagneticCalibrationTest {

	@Test
	public void opensFromToolsShowsPackets50And189And191AndSendsCommandsAndValues() throws Exception {
		TestMain main = TestMain.get();
		// Index 3 is the fourth menu of the main bar; the matching item is selected as a click
		// would select it.
		for (MenuItem item : main.shell.getMenuBar().getItems()[3].getMenu().getItems())
			if (item.getText().equals(main.messages.getString("magnetic_calibration")))
				item.notifyListeners(SWT.Selection, new Event());
		assertTrue(main.pumpUntil(() -> main.requested(191) && main.requested(189) && main.requested(50)));

		Shell shell = main.window(main.messages.getString("magnetic_calibration"));
		List<Text> values = TestMain.controls(shell, Text.class);
		byte[] field = new byte[12];
		TypeConversion.floatToBytes(field, 0, 170);
		TypeConversion.floatToBytes(field, 4, 10);
		TypeConversion.floatToBytes(field, 8, 480);
		main.receive(50, field);
		byte[] calibration = new byte[49];
		for (int i = 0; i < 12; i++)
			TypeConversion.floatToBytes(calibration, 1 + 4 * i, i + 0.25f);
		main.receive(189, calibration);
		// 0xC8 is 200, shown as "200 %".
		main.receive(191, new byte[] { 2, 100, (byte) 0xC8 });
		assertTrue(main.pumpUntil(() -> values.get(0).isEnabled()));
		assertTrue(TestMain.texts(shell).containsAll(List.of(main.messages.getString("3d_calibration_completed"), "200 %",
				"170.000", "10.000", "480.000", "3.366", "70.466")));
		// Hard iron X, then soft iron XX, XY, XZ on the first row.
		assertEquals("0.250 3.250 4.250 5.250", values.get(0).getText() + " " + values.get(1).getText() + " "
				+ values.get(2).getText() + " " + values.get(3).getText());

		// Save sends the values back in the order they came.
		values.get(2).setText("-1");
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("save"));
		byte[] expected = calibration.clone();
		expected[0] = 1;
		// The third text is float 4, at byte 1 + 4 × 4 = 17.
		TypeConversion.floatToBytes(expected, 17, -1f);
		assertArrayEquals(expected, main.lastSent(189).data);

		List<Integer> actions = new ArrayList<Integer>();
		for (String button : new String[] { "start_2d_calibration", "start_3d_calibration", "cancel", "reset" })
			TestMain.press(shell, main.messages.getString(button));
		// main.sent still holds the save, so only packets with id 190 are counted.
		for (ANPacket packet : main.sent)
			if (packet.id == 190)
				actions.add((int) packet.data[0]);
		assertEquals(List.of(2, 3, 0, 4), actions);

		// While a calibration runs, values that come in are shown but not editable.
		main.receive(191, new byte[] { 6, 10, 0 });
		main.receive(191, new byte[] { 6, 10, 0 });
		main.receive(189, calibration);
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains(main.messages.getString("3d_calibration_in_progress"))));
		// Pumping a little longer lets any pending update run before the field is checked as still
		// disabled.
		main.pump(100);
		assertFalse(values.get(0).isEnabled());
		shell.close();
	}
}
