/*
 * Checks that the GPIO window shows each byte of packet 188 as its name from
 * ANPacket188.gpioFunctions. Save sends the edited bytes back with the first byte set to 1, then
 * disables the combos and requests the packet again.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket188;

import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class GPIOConfigurationTest {

	@Test
	public void showsPacket188ByFunctionNameAndSavesIt() throws Exception {
		TestMain main = TestMain.get();
		main.gpioConfiguration.open();
		assertTrue(main.pumpUntil(() -> main.requested(188)));

		Shell shell = main.window(main.messages.getString("gpios"));
		List<Combo> combos = TestMain.controls(shell, Combo.class);
		// GPIO 1 and 2 functions, then the auxiliary Tx and Rx ones; 3 is no Tx function.
		main.receive(188, new byte[] { 0, 13, 51, 3, 46, 0, 0, 0, 0, 0, 0, 0, 0 });
		// The combos stay disabled until the packet arrives, so being enabled shows the values
		// have been filled in.
		assertTrue(main.pumpUntil(() -> combos.get(0).isEnabled()));
		assertEquals(ANPacket188.gpioFunctions[13], combos.get(0).getText());
		assertEquals(ANPacket188.gpioFunctions[51], combos.get(1).getText());
		// The auxiliary Tx byte 3 is shown as the name at index 0.
		assertEquals(ANPacket188.gpioFunctions[0], combos.get(2).getText());
		assertEquals(ANPacket188.gpioFunctions[46], combos.get(3).getText());

		combos.get(2).select(combos.get(2).indexOf(ANPacket188.gpioFunctions[52]));
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("save"));
		// Besides the leading 1, only byte 3 changes, from 3 to the chosen 52.
		assertArrayEquals(new byte[] { 1, 13, 51, 52, 46, 0, 0, 0, 0, 0, 0, 0, 0 }, main.lastSent(188).data);
		// The configuration is read back after saving.
		assertTrue(main.requested(188));
		assertTrue(!combos.get(0).isEnabled());
		shell.close();
	}
}
