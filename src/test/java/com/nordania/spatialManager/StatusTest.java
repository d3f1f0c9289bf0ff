package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.TypeConversion;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class StatusTest {

	/** The indices of the lit icons, in the window's order. */
	static List<Integer> lit(Shell shell) {
		List<Integer> lit = new ArrayList<Integer>();
		try {
			// The icons keep their lit state only in the private field state.
			Field state = Status.StatusIcon.class.getDeclaredField("state");
			state.setAccessible(true);
			List<Status.StatusIcon> icons = TestMain.controls(shell, Status.StatusIcon.class);
			for (int i = 0; i < icons.size(); i++)
				if (state.getBoolean(icons.get(i)))
					lit.add(i);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return lit;
	}

	static void send(TestMain main, int id, int systemStatus, int filterStatus) throws Exception {
		// Packet 20 carries 100 bytes, packet 23 four; both hold the system status at offset 0 and
		// the filter status at 2.
		byte[] data = new byte[id == 20 ? 100 : 4];
		TypeConversion.int16ToBytes(data, 0, systemStatus);
		TypeConversion.int16ToBytes(data, 2, filterStatus);
		// Zeroed before every packet, as the checks expect each packet to be drawn without
		// waiting.
		main.statusRedrawTimeout = 0;
		main.receive(id, data);
	}

	@Test
	public void eachFlagLightsItsOwnIndicator() throws Exception {
		TestMain main = TestMain.get();
		main.status.open();
		Shell shell = main.window(main.messages.getString("status"));
		assertEquals(34, TestMain.controls(shell, Status.StatusIcon.class).size());
		// Filter bit 10 (icon 28) is the magnetometers' heading, and its label says so.
		assertEquals("Magnetic Heading", TestMain.texts(shell).get(28));

		// System status bits 0-15 light the failure, overrange and alarm icons 0-15 in order.
		for (int bit = 0; bit < 16; bit++) {
			send(main, 23, 1 << bit, 0);
			final List<Integer> expected = List.of(bit);
			assertTrue("system bit " + bit, main.pumpUntil(() -> expected.equals(lit(shell))));
		}
		// Filter bits: initialisation 0-3, fix types 1-7, events (none), sources 9-15.
		int[][] filter = { { 0x1, 16 }, { 0x2, 17 }, { 0x4, 18 }, { 0x8, 19 }, { 0x80, -1 }, { 0x100, -1 } };
		List<int[]> cases = new ArrayList<int[]>(List.of(filter));
		// The fix type fills bits 4-6: type 3 is 0x30 and lights icon 22.
		for (int type = 1; type <= 7; type++)
			cases.add(new int[] { type << 4, 19 + type });
		// Bits 9-15 light icons 27-33, so bit 10 lights icon 28.
		for (int bit = 9; bit < 16; bit++)
			cases.add(new int[] { 1 << bit, 18 + bit });
		for (int[] c : cases) {
			send(main, 23, 0, c[0]);
			final List<Integer> expected = c[1] < 0 ? List.of() : List.of(c[1]);
			assertTrue("filter " + Integer.toHexString(c[0]), main.pumpUntil(() -> expected.equals(lit(shell))));
		}

		// The status word of packet 20 reaches the window too.
		send(main, 20, 0x8001, 0x0023);
		assertTrue(main.pumpUntil(() -> List.of(0, 15, 16, 17, 21).equals(lit(shell))));
		shell.close();
	}
}
