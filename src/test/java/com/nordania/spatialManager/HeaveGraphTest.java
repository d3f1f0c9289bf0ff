/*
 * Checks that packet 58's four floats show as three-decimal text and feed the first chart series.
 * A 16-byte packet 55 arriving between them must not be taken as heave.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.TypeConversion;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.swtchart.Chart;

public class HeaveGraphTest {

	@Test
	public void packet58ShowsAndA16BytePacket55LeavesTheHeave() throws Exception {
		TestMain main = TestMain.get();
		main.heaveGraph.open();
		Shell shell = main.window("Heave");

		main.receive(58, heave(1.5f, -0.25f, 0, 2));
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).containsAll(List.of("1.500", "-0.250", "0.000", "2.000"))));

		// a GNSS passthrough packet of the heave packet's length is no heave data
		main.receive(55, heave(9, 9, 9, 9));
		main.receive(58, heave(3, 0, 0, 0));
		assertTrue(main.pumpUntil(() -> TestMain.texts(shell).contains("3.000")));
		double[] history = TestMain.controls(shell, Chart.class).get(0).getSeriesSet().getSeries("1").getYSeries();
		// Only 1.5 and 3 end the series; a 9 here would mean packet 55 had been plotted.
		assertArrayEquals(new double[] { 1.5, 3 }, Arrays.copyOfRange(history, history.length - 2, history.length), 0);
		shell.close();
	}

	/**
	 * Packs four floats into 16 bytes, four bytes apiece.
	 */
	private static byte[] heave(float... points) {
		byte[] data = new byte[16];
		for (int i = 0; i < 4; i++)
			TypeConversion.floatToBytes(data, 4 * i, points[i]);
		return data;
	}
}
