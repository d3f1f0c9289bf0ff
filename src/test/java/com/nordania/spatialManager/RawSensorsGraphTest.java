/*
 * Builds packet 28 from twelve floats and checks their labels in the Raw Sensors window. π is
 * shown as 180.0000, so that value is converted from radians to degrees. The window has a chart
 * with a series named "P", and its newest point must equal the pressure value just received.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.swtchart.Chart;

public class RawSensorsGraphTest {

	@Test
	public void packet28ShowsAndMovesThePressureHistory() throws Exception {
		TestMain main = TestMain.get();
		main.rawSensorsGraph.open();
		Shell shell = main.window("Raw Sensors");

		byte[] data = new byte[48];
		// The first four values are shown with four decimals, the fourth in degrees. The last six
		// are shown with two decimals.
		float[] values = { 1, 2, -3, (float) Math.PI, 0, 0, 100, 200, 300, 25, 101325, 20 };
		for (int i = 0; i < 12; i++)
			TypeConversion.floatToBytes(data, 4 * i, values[i]);
		main.rawSensorsRedrawTimeout = 0;
		main.receive(28, data);
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).containsAll(List.of("1.0000", "2.0000", "-3.0000",
				"180.0000", "100.00", "300.00", "25.00", "101325.00", "20.00"))));

		// the pressure chart follows the pressure, as the label beside it does
		Chart pressureChart = null;
		// The chart is found by its "P" series. If no chart has one, pressureChart stays null and
		// the next line throws.
		for (Chart chart : TestMain.controls(shell, Chart.class))
			if (chart.getSeriesSet().getSeries("P") != null)
				pressureChart = chart;
		double[] history = pressureChart.getSeriesSet().getSeries("P").getYSeries();
		// The last element of the y series is the newest sample.
		assertEquals(101325, history[history.length - 1], 0);
		shell.close();
	}
}
