/*
 * Opening the Sensor Ranges window must request packet 184. Its bytes after byte 0 are three range
 * indices, one per combo in control order. Saving sends back 1 followed by the selected indices,
 * then requests 184 again.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;

import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class SensorConfigurationTest {

	@Test
	public void showsPacket184AndSavesItBack() throws Exception {
		TestMain main = TestMain.get();
		main.sensorConfiguration.open();
		assertTrue(main.pumpUntil(() -> main.requested(184)));

		Shell shell = main.window(main.messages.getString("sensor_ranges"));
		List<Combo> ranges = TestMain.controls(shell, Combo.class);

		// Indices 2, 1 and 2 give the first combo index 2, "500 degrees/s" and "8 Gauss".
		main.receive(184, new byte[] { 0, 2, 1, 2 });
		assertTrue(main.pumpUntil(() -> ranges.get(0).getSelectionIndex() == 2));
		assertEquals("500 degrees/s", ranges.get(1).getText());
		assertEquals("8 Gauss", ranges.get(2).getText());

		ranges.get(0).select(0);
		ranges.get(2).select(0);
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("save"));
		ANPacket saved = main.lastSent(184);
		// Byte 0 becomes 1 on save. The indices are now 0, 1 (unchanged) and 0.
		assertArrayEquals(new byte[] { 1, 0, 1, 0 }, saved.data);
		assertTrue(main.pumpUntil(() -> main.requested(184)));
		shell.close();
	}
}
