/*
 * Opening the Packet Rates window must request packets 180 and 181. The test answers both and
 * checks the period, the UTC box and the table rows. Saving a timer period below 1000 sends
 * nothing. Saving 1500 with UTC unticked sends a 4-byte packet 180. Saving the rates sends packet
 * 181 with only the non-zero entry, then requests 181 again.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class PacketRatesTest {

	@Test
	public void showsPackets180And181AndSavesThemBack() throws Exception {
		TestMain main = TestMain.get();
		main.packetRates.open();
		assertTrue(main.pumpUntil(() -> main.requested(180) && main.requested(181)));

		Shell shell = main.window(main.messages.getString("packet_rates"));
		Text period = TestMain.controls(shell, Text.class).get(0);
		Button utc = TestMain.controls(shell, Button.class).get(1);
		Table table = TestMain.controls(shell, Table.class).get(0);

		// Byte 1 set ticks the UTC box. The unsigned 16-bit value at offset 2 is the timer period,
		// 2000.
		byte[] timer = { 0, 1, 0, 0 };
		TypeConversion.int16ToBytes(timer, 2, 2000);
		main.receive(180, timer);
		assertTrue(main.pumpUntil(() -> period.getText().equals("2000")));
		assertTrue(utc.getSelection());
		// Entries are 5 bytes from offset 2: a packet id, then a 32-bit period. The first entry is
		// id 20 with period 10, and the second is id 28 with period 0. The shown 50.0 Hz equals
		// 1,000,000 / (2000 × 10).
		byte[] periods = new byte[12];
		periods[2] = 20;
		TypeConversion.int32ToBytes(periods, 3, 10);
		periods[7] = 28; // period 0: not saved
		main.receive(181, periods);
		assertTrue(main.pumpUntil(() -> table.getItem(0).getText(0).equals("20")));
		assertEquals("50.0 Hz", table.getItem(0).getText(2));
		assertEquals("28", table.getItem(1).getText(0));

		List<Button> saves = TestMain.controls(shell, Button.class);
		// Only the Save buttons remain. By their order, the first saves the timer and the second
		// saves the rates.
		saves.removeIf(button -> !button.getText().equals(main.messages.getString("save")));
		// A timer period below 1000 is not sent.
		period.setText("999");
		main.sent.clear();
		saves.get(0).notifyListeners(SWT.Selection, new Event());
		assertNull(main.lastSent(180));
		period.setText("1500");
		utc.setSelection(false);
		saves.get(0).notifyListeners(SWT.Selection, new Event());
		ANPacket saved = main.lastSent(180);
		assertEquals(4, saved.length);
		assertEquals(1, saved.data[0]);
		assertEquals(0, saved.data[1]);
		// Byte 1 is 0 because UTC was unticked.
		assertEquals(1500, TypeConversion.bytesToUInt16(saved.data, 2));

		table.getItem(0).setText(1, "5");
		saves.get(1).notifyListeners(SWT.Selection, new Event());
		saved = main.lastSent(181);
		// Two leading bytes plus one 5-byte entry: id 20 now has period 5, and the period-0 entry
		// is left out.
		assertEquals(7, saved.length);
		assertEquals(1, saved.data[0]);
		assertEquals(20, saved.data[2]);
		assertEquals(5, TypeConversion.bytesToUInt32(saved.data, 3));
		assertTrue(main.pumpUntil(() -> main.requested(181)));
		shell.close();
	}
}
