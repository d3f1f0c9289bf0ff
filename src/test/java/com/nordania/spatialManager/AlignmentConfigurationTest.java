/*
 * Drives the alignment window. Opening it asks the device for packet 185, a received 185 fills the
 * angle and offset fields, and save sends a permanent 185 built from the fields, then asks for it
 * again. A second test presses the zero-orientation button and checks the packet 193 it sends.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jme3.system.JmeContext;
import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket185;
import com.nordania.anPackets.TypeConversion;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class AlignmentConfigurationTest {

	@Test
	public void showsPacket185AsAnglesAndOffsetsAndSavesItBack() throws Exception {
		TestMain main = TestMain.get();
		main.alignmentConfiguration.open();
		assertTrue(main.pumpUntil(() -> main.requested(185)));

		Shell shell = main.window(main.messages.getString("alignment"));
		// roll, pitch, heading, odometer X/Y/Z, GNSS antenna X/Y/Z, external data X/Y/Z
		List<Text> fields = TestMain.controls(shell, Text.class);

		ANPacket185 alignment = new ANPacket185();
		// The DCM is built from 10, −20 and 30 degrees, so the fields should show these angles
		// again in degrees with three decimals.
		alignment.eulerToDCM(new double[] { Math.toRadians(10), Math.toRadians(-20), Math.toRadians(30) });
		alignment.gnssAntennaOffset[0] = 1.5f;
		alignment.odometerOffset[2] = -0.25f;
		alignment.externalDataOffset[1] = 2f;
		main.receive(185, alignment.toANPacket().data);
		// Fields update through the event loop, so events are pumped until roll shows.
		assertTrue(main.pumpUntil(() -> fields.get(0).getText().equals("10.000")));
		assertEquals("-20.000", fields.get(1).getText());
		assertEquals("30.000", fields.get(2).getText());
		// Index 5 is odometer Z, 6 is GNSS antenna X and 10 is external data Y.
		assertEquals("-0.250", fields.get(5).getText());
		assertEquals("1.500", fields.get(6).getText());
		assertEquals("2.000", fields.get(10).getText());

		// Roll and odometer X change; every other field keeps the value from the received packet.
		fields.get(0).setText("5");
		fields.get(3).setText("0.5");
		// Cleared so that lastSent can only return the packet sent by save.
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("save"));
		ANPacket185 saved = new ANPacket185(main.lastSent(185));
		assertTrue(saved.permanent);
		double[] euler = saved.dcmToEuler();
		// The angles pass through a float DCM, so they match only to within 1e-3 degree.
		assertEquals(5, Math.toDegrees(euler[0]), 1e-3);
		assertEquals(-20, Math.toDegrees(euler[1]), 1e-3);
		assertEquals(30, Math.toDegrees(euler[2]), 1e-3);
		assertEquals(0.5f, saved.odometerOffset[0], 0);
		assertEquals(-0.25f, saved.odometerOffset[2], 0);
		assertEquals(1.5f, saved.gnssAntennaOffset[0], 0);
		assertEquals(2f, saved.externalDataOffset[1], 0);
		assertTrue(main.pumpUntil(() -> main.requested(185)));

		// Closing the window stops its 3D view.
		Field field = AlignmentConfiguration.class.getDeclaredField("alignmentModelApplication");
		field.setAccessible(true);
		JmeContext context = ((AlignmentModelApplication) field.get(main.alignmentConfiguration)).getContext();
		assertTrue(main.pumpUntil(() -> context.isCreated()));
		shell.close();
		assertTrue(main.pumpUntil(() -> !context.isCreated()));
	}

	@Test
	public void zeroCurrentOrientationSendsPacket193() throws Exception {
		TestMain main = TestMain.get();
		main.alignmentConfiguration.open();
		Shell shell = main.window(main.messages.getString("alignment"));
		TestMain.press(shell, main.messages.getString("zero_current_orientation"));
		ANPacket zero = main.lastSent(193);
		// Five bytes: 0 in the first byte and a fixed 32-bit value in bytes 1 to 4.
		assertEquals(5, zero.length);
		assertEquals(0, zero.data[0]);
		assertEquals(0x9A4E8055L, TypeConversion.bytesToUInt32(zero.data, 1));
		// After zeroing, the window asks for the alignment again.
		assertTrue(main.pumpUntil(() -> main.requested(185)));
		shell.close();
	}
}
