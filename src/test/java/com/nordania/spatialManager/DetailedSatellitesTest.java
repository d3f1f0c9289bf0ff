/*
 * Builds packet 31 data from satellite tuples and checks that the satellites table lists them
 * sorted by navigation system and then by PRN. It also checks that a shorter list replaces a
 * longer one.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.TypeConversion;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

public class DetailedSatellitesTest {

	/**
	 * Each tuple is system, PRN, frequency flags, elevation, azimuth and SNR; azimuth takes two
	 * bytes at offset 4 and the rest take one byte each, 7 bytes per satellite.
	 */
	static byte[] satellites(int[]... satellites) {
		byte[] data = new byte[7 * satellites.length];
		for (int i = 0; i < satellites.length; i++) {
			data[7 * i] = (byte) satellites[i][0];
			data[7 * i + 1] = (byte) satellites[i][1];
			data[7 * i + 2] = (byte) satellites[i][2];
			data[7 * i + 3] = (byte) satellites[i][3];
			TypeConversion.int16ToBytes(data, 7 * i + 4, satellites[i][4]);
			data[7 * i + 6] = (byte) satellites[i][5];
		}
		return data;
	}

	/**
	 * Joins the six columns of each row with '|' and skips rows whose cells are all empty, so
	 * blank rows left in the table are not counted.
	 */
	static List<String> rows(Table table) {
		List<String> rows = new ArrayList<String>();
		for (TableItem item : table.getItems()) {
			String row = item.getText(0);
			for (int j = 1; j < 6; j++)
				row += "|" + item.getText(j);
			if (!row.equals("|||||"))
				rows.add(row);
		}
		return rows;
	}

	@Test
	public void packet31FillsTheTableSortedBySystemThenPrn() throws Exception {
		TestMain main = TestMain.get();
		main.detailedSatellites.open();
		assertTrue(main.pumpUntil(() -> main.requested(31)));
		Shell shell = main.window(main.messages.getString("satellites"));
		Table table = TestMain.controls(shell, Table.class).get(0);

		// Sent as GLONASS 5, GPS 20, GPS 3; the expected rows put system 1 before system 2 and PRN
		// 3 before PRN 20, and flags 0x80 and 0x11 read as L5 and L1 C/A, L2C.
		main.receive(31, satellites(new int[] { 2, 5, 0x01, 40, 300, 38 }, new int[] { 1, 20, 0x11, -5, 45, 41 },
				new int[] { 1, 3, 0x80, 85, 180, 50 }));
		List<String> expected = List.of("GPS|3|L5|85|180|50", "GPS|20|L1 C/A, L2C|-5|45|41", "GLONASS|5|L1 C/A|40|300|38");
		assertTrue(main.pumpUntil(() -> expected.equals(rows(table))));

		// A shorter list leaves no rows of the longer one behind.
		main.receive(31, satellites(new int[] { 4, 11, 0x01, 30, 90, 35 }));
		assertTrue(main.pumpUntil(() -> rows(table).size() == 1));
		assertEquals(List.of("Galileo|11|L1 C/A|30|90|35"), rows(table));
		shell.close();
	}
}
