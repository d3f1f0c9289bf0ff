/*
 * Opening the Reference Position Offset window must request packet 194. Its 49 bytes are a leading
 * byte and twelve floats, which fill the twelve text fields in order and enable them. Saving sends
 * the received bytes back with byte 0 set to 1 and the edited float replaced, then requests 194
 * again. A field that does not parse as a number sends nothing.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class ReferencePositionOffsetTest {

	@Test
	public void showsPacket194AndSavesItBack() throws Exception {
		TestMain main = TestMain.get();
		main.referencePointOffsets.open();
		assertTrue(main.pumpUntil(() -> main.requested(194)));

		Shell shell = main.window("Reference Position Offset");
		List<Text> offsets = TestMain.controls(shell, Text.class);
		byte[] data = new byte[49];
		for (int i = 0; i < 12; i++)
			TypeConversion.floatToBytes(data, 1 + 4 * i, i - 0.5f);
		main.receive(194, data);
		// The fields are enabled only after the packet has been handled.
		assertTrue(main.pumpUntil(() -> offsets.get(0).isEnabled()));
		assertEquals("-0.500 0.500 1.500", offsets.get(0).getText() + " " + offsets.get(1).getText() + " " + offsets.get(2).getText());
		assertEquals("10.500", offsets.get(11).getText());

		// Field 7 is the float at offset 1 + 4 × 7 = 29.
		offsets.get(7).setText("-3.25");
		main.sent.clear();
		TestMain.press(shell, main.messages.getString("save"));
		byte[] expected = data.clone();
		expected[0] = 1;
		TypeConversion.floatToBytes(expected, 29, -3.25f);
		assertArrayEquals(expected, main.lastSent(194).data);
		assertTrue(main.requested(194));

		// A field that is not a number sends nothing; its error box is closed by Enter.
		main.receive(194, data);
		assertTrue(main.pumpUntil(() -> offsets.get(0).isEnabled()));
		offsets.get(4).setText("x");
		main.sent.clear();
		// press blocks while the error box is open. The Enter key is posted from a timer so that
		// it arrives while the box is showing.
		main.display.timerExec(1000, () -> main.post(SWT.KeyDown, SWT.CR, 0));
		TestMain.press(shell, main.messages.getString("save"));
		assertNull(main.lastSent(194));
		shell.close();
	}
}
