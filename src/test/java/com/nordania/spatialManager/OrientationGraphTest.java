/*
 * Feeds packet 20 state and packet 26 deviations into the Orientation window and reads its labels,
 * blank spacers removed. The first 16 labels hold roll, pitch, slip, heading, course and the three
 * angular rates, all converted from radians to degrees. Labels 16 to 21 hold the standard
 * deviations. A course from velocity is used only at speed, and otherwise the heading plus the
 * last slip is used, so the two packet 20 calls must come in this order.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class OrientationGraphTest {

	/**
	 * Writes 13 floats from offset 36 in 4-byte steps. North and east velocity go at 36 and 40,
	 * then five zeros. Roll, pitch and heading go at 64, 68 and 72, and x, y, z at 76, 80 and 84.
	 * Clearing the redraw timeout lets the next packet redraw the window at once.
	 */
	static void state(TestMain main, float north, float east, float roll, float pitch, float heading, float x, float y, float z) throws Exception {
		byte[] data = new byte[100];
		float[] values = { north, east, 0, 0, 0, 0, 0, roll, pitch, heading, x, y, z };
		for (int i = 0; i < values.length; i++)
			TypeConversion.floatToBytes(data, 36 + 4 * i, values[i]);
		main.stateGraphsRedrawTimeout = 0;
		main.receive(20, data);
	}

	/** The window's texts without the blank spacers. */
	static List<String> shown(Shell shell) {
		return TestMain.texts(shell).stream().filter(t -> !t.isEmpty()).toList();
	}

	@Test
	public void showsPacket20AnglesCourseSlipAndPacket26Deviations() throws Exception {
		TestMain main = TestMain.get();
		main.orientationGraph.open();
		assertTrue(main.pumpUntil(() -> main.requested(26)));
		Shell shell = main.window(main.messages.getString("orientation"));

		// Moving east at 2 m/s with a heading of 350 degrees: course 90, slip wrapped to 100.
		state(main, 0, 2, 0.1f, -0.2f, (float) Math.toRadians(350), 0.5f, -0.25f, 1);
		List<String> expected = List.of("Roll:", "5.7296", "Pitch:", "-11.4592", "Slip:", "100.0000", "Heading:", "350.0000", "Course:",
				"90.0000", "X:", "28.6479", "Y:", "-14.3239", "Z:", "57.2958");
		assertTrue(main.pumpUntil(() -> shown(shell).subList(0, 16).equals(expected)));

		// Below 1.15 m/s the course is the heading plus the last slip.
		state(main, 0, 1, 0, 0, 0.5f, 0, 0, 0);
		assertTrue(main.pumpUntil(() -> shown(shell).subList(5, 10).equals(List.of("100.0000", "Heading:", "28.6479", "Course:", "128.6479"))));

		byte[] deviations = new byte[12];
		TypeConversion.floatToBytes(deviations, 0, 0.01f);
		TypeConversion.floatToBytes(deviations, 4, 0.02f);
		TypeConversion.floatToBytes(deviations, 8, 0.05f);
		// 0.01, 0.02 and 0.05 rad become 0.5730, 1.1459 and 2.8648 degrees.
		main.orientationStandardDeviationTimeout = 0;
		main.receive(26, deviations);
		assertTrue(main.pumpUntil(() -> shown(shell).subList(16, 22).equals(List.of("Roll:", "0.5730", "Pitch:", "1.1459", "Heading:", "2.8648"))));
		shell.close();
	}
}
