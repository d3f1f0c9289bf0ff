/*
 * Opening the Odometer window must request packets 192 and 51. The test answers with a hand-built
 * configuration and state, then checks the two check boxes and the fields. It edits the pulse
 * length, clears automatic measurement and saves. It expects an 8-byte packet 192 carrying the
 * edits, and a fresh request for 192 afterwards.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class OdometerConfigurationTest {

	@Test
	public void showsStateAndConfigurationAndSavesPacket192() throws Exception {
		TestMain main = TestMain.get();
		main.odometerConfiguration.open();
		assertTrue(main.pumpUntil(() -> main.requested(192) && main.requested(51)));

		Shell shell = main.window("Odometer");
		List<Button> checks = new ArrayList<Button>();
		// Only buttons with the CHECK style are kept, in control order, so push buttons such as
		// Save are skipped.
		for (Button button : TestMain.controls(shell, Button.class))
			if ((button.getStyle() & SWT.CHECK) != 0)
				checks.add(button);
		Text pulseLength = TestMain.controls(shell, Text.class).get(0);

		byte[] configuration = new byte[8];
		// Byte 1 drives the second check box. The float at offset 4 is the pulse length, shown
		// with six decimals as 0.125000.
		configuration[1] = 1;
		TypeConversion.floatToBytes(configuration, 4, 0.125f);
		main.receive(192, configuration);
		byte[] state = new byte[20];
		TypeConversion.int32ToBytes(state, 0, 1234);
		TypeConversion.floatToBytes(state, 4, 56.5f);
		TypeConversion.floatToBytes(state, 8, 2.25f);
		TypeConversion.floatToBytes(state, 12, 0.5f);
		// Byte 16 of the state drives the first check box.
		state[16] = 1;
		main.receive(51, state);

		final Button active = checks.get(0);
		// The received packets are handled on the UI thread, so the test pumps events until the
		// first box is ticked.
		assertTrue(main.pumpUntil(() -> active.getSelection()));
		// The int at offset 0 is shown as is, and the floats at 4, 8 and 12 with three decimals.
		assertTrue(TestMain.texts(shell).containsAll(List.of("1234", "56.500", "2.250", "0.500")));
		assertTrue(checks.get(1).getSelection()); // automatic pulse measurement
		assertEquals("0.125000", pulseLength.getText());

		pulseLength.setText("0.25");
		checks.get(1).setSelection(false);
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("save"));
		ANPacket saved = main.lastSent(192);
		assertEquals(8, saved.length);
		assertEquals(1, saved.data[0]);
		// Byte 1 follows the automatic-measurement box, now unticked.
		assertEquals(0, saved.data[1]);
		assertEquals(0.25f, TypeConversion.bytesToFloat(saved.data, 4), 0);
		// The configuration is read back after saving.
		assertTrue(main.pumpUntil(() -> main.requested(192)));
		shell.close();
	}
}
