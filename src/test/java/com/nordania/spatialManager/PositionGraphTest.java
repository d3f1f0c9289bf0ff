/*
 * Opening the Position window must request packet 54. After Reset, the first packet 20 becomes the
 * start point, and the next is shown as latitude and longitude in degrees together with north and
 * east distances in metres from that start. The packet 54 value is subtracted from the height to
 * give the MSL height. The three floats near the end of packet 20 are shown as the north, east and
 * down deviations.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.TypeConversion;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class PositionGraphTest {

	/**
	 * The status word at offset 2 set to 3 marks the filters as initialised. Latitude and
	 * longitude go at 12 and 20 as doubles in radians, the height 100 at 28, and the deviations
	 * 0.5, 0.75 and 1.25 at 88, 92 and 96. Clearing the redraw timeout lets the next packet redraw
	 * the window at once.
	 */
	static void position(TestMain main, double latitude, double longitude) throws Exception {
		byte[] data = new byte[100];
		TypeConversion.int16ToBytes(data, 2, 0x0003); // filters initialised
		TypeConversion.doubleToBytes(data, 12, latitude);
		TypeConversion.doubleToBytes(data, 20, longitude);
		TypeConversion.doubleToBytes(data, 28, 100);
		TypeConversion.floatToBytes(data, 88, 0.5f);
		TypeConversion.floatToBytes(data, 92, 0.75f);
		TypeConversion.floatToBytes(data, 96, 1.25f);
		main.positionGraphRedrawTimeout = 0;
		main.receive(20, data);
	}

	static boolean shows(Shell shell, List<String> texts) {
		return Collections.indexOfSubList(TestMain.texts(shell), texts) >= 0;
	}

	@Test
	public void showsPositionFromTheStartAndHeightAboveTheGeoid() throws Exception {
		TestMain main = TestMain.get();
		main.positionGraph.open();
		assertTrue(main.pumpUntil(() -> main.requested(54)));
		Shell shell = main.window(main.messages.getString("position"));
		// Without Reset, an earlier start point could remain and shift the north and east
		// distances.
		TestMain.press(shell, main.messages.getString("reset"));

		// The first packet after Reset is the start; the next is 1e-5 rad north, 2e-5 rad east.
		position(main, 0, 0);
		byte[] geoid = new byte[4];
		TypeConversion.floatToBytes(geoid, 0, 30);
		main.receive(54, geoid);
		position(main, 1e-5, 2e-5);
		// 1e-5 rad is 0.000573 degrees and 2e-5 rad is 0.001146. East covers twice the angle but
		// slightly more than twice the metres of north, so the two directions use different radii.
		assertTrue(main.pumpUntil(() -> shows(shell, List.of("0.000573", "Longitude:", "0.001146", "North:", "63.355", "East:", "127.565"))));
		// 100 − 30 gives an MSL height of 70.000.
		assertTrue(shows(shell, List.of("100.000", "MSL Height:", "70.000")));
		assertTrue(shows(shell, List.of("0.500", "East:", "0.750", "Down:", "1.250")));
		shell.close();
	}
}
