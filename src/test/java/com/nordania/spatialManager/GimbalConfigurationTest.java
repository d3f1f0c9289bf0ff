/*
 * Checks the gimbal window. Packet 72's angle and packet 199's value arrive in radians and show in
 * degrees. Two Save presses send them back in radians, with byte 0 of packet 199 set to 1 and the
 * value field disabled afterwards.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class GimbalConfigurationTest {

	@Test
	public void showsPackets72And199AndSendsThem() throws Exception {
		TestMain main = TestMain.get();
		main.gimbalConfiguration.open();
		assertTrue(main.pumpUntil(() -> main.requested(199) && main.requested(72)));

		Shell shell = main.window("Gimbal");
		List<Text> texts = TestMain.controls(shell, Text.class);
		byte[] angle = new byte[8];
		TypeConversion.floatToBytes(angle, 0, (float) (-Math.PI / 2)); // shown from 0 to 360
		main.receive(72, angle);
		byte[] configuration = new byte[65];
		TypeConversion.floatToBytes(configuration, 1, (float) (Math.PI / 1800));
		main.receive(199, configuration);
		assertTrue(main.pumpUntil(() -> texts.get(1).isEnabled()));
		assertTrue(TestMain.texts(shell).contains("270.000"));
		// π/1800 rad is 0.1 degree, shown with six decimals.
		assertEquals("0.100000", texts.get(1).getText());

		texts.get(0).setText("90");
		texts.get(1).setText("0.5");
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("save"));
		// Both Save buttons are pressed: one found on the shell by its message, the other inside
		// the shell's third child.
		TestMain.press(shell.getChildren()[2], "Save");
		assertEquals(Math.PI / 2, TypeConversion.bytesToFloat(main.lastSent(72).data, 0), 1e-6);
		ANPacket saved = main.lastSent(199);
		assertEquals(1, saved.data[0]);
		assertEquals(0.5 * Math.PI / 180, TypeConversion.bytesToFloat(saved.data, 1), 1e-9);
		assertTrue(!texts.get(1).isEnabled());
		shell.close();
	}
}
