/*
 * Checks that the velocity and acceleration window shows the seven floats that packet 20 holds
 * from byte 36 on, each with three decimals and in its own place.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class VelocityAccelerationGraphTest {

	@Test
	public void showsPacket20VelocityAccelerationAndGForce() throws Exception {
		TestMain main = TestMain.get();
		main.velocityAccelerationGraph.open();
		Shell shell = main.window(main.messages.getString("velocity_and_acceleration"));

		byte[] data = new byte[100];
		// The values are exact in binary, so their shown digits are fixed; 1.0625, the g force, is
		// shown as 1.063.
		float[] values = { 1.5f, -2.25f, 0.125f, 3.5f, -4.75f, 9.875f, 1.0625f };
		for (int i = 0; i < values.length; i++)
			TypeConversion.floatToBytes(data, 36 + 4 * i, values[i]);
		main.stateGraphsRedrawTimeout = 0;
		main.receive(20, data);

		// North, east, down, then X, Y, Z, then g force, each beside its own label.
		List<String> expected = List.of("North:", "1.500", "East:", "-2.250", "Down:", "0.125", "X:", "3.500", "Y:", "-4.750",
				"Z:", "9.875", "1.063");
		// Empty texts are dropped before comparing, so only labels and filled fields count, in the
		// window's order.
		assertTrue(main.pumpUntil(() -> expected.equals(TestMain.texts(shell).stream().filter(t -> !t.isEmpty()).toList())));
		shell.close();
	}
}
