/*
 * Checks manual initialisation. The window opens with position and heading from the last packet
 * 20, converted from radians to degrees. Its two buttons send position with time as packets 45 and
 * 52, or heading as packet 48, each followed by a packet 1 whose first byte names it. Fields that
 * are not numbers raise an error box and send nothing.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class ManualInitialisationTest {

	@Test
	public void startsFromPacket20AndSendsPositionTimeAndHeading() throws Exception {
		TestMain main = TestMain.get();
		byte[] state = new byte[100];
		TypeConversion.doubleToBytes(state, 12, Math.PI / 4);
		TypeConversion.doubleToBytes(state, 20, -Math.PI / 2);
		TypeConversion.doubleToBytes(state, 28, 12.5);
		// The float at byte 72 is the heading, π/6 shown as 30.000.
		TypeConversion.floatToBytes(state, 72, (float) (Math.PI / 6));
		main.receive(20, state);
		main.manualInitialisation.open();
		Shell shell = main.window("Manual Initialisation");
		List<Text> texts = TestMain.controls(shell, Text.class);
		assertEquals("45.000000 -90.000000 12.500 30.000", texts.get(0).getText() + " " + texts.get(1).getText() + " "
				+ texts.get(2).getText() + " " + texts.get(3).getText());

		texts.get(0).setText("-30");
		main.sent.clear();
		List<Button> saves = TestMain.controls(shell, Button.class);
		long now = System.currentTimeMillis();
		saves.get(0).notifyListeners(SWT.Selection, new Event());
		ANPacket position = main.lastSent(45);
		// -30 degrees becomes -π/6 radians; the untouched longitude and height go out as shown.
		assertEquals(-Math.PI / 6, TypeConversion.bytesToDouble(position.data, 0), 1e-12);
		assertEquals(-Math.PI / 2, TypeConversion.bytesToDouble(position.data, 8), 1e-12);
		assertEquals(12.5, TypeConversion.bytesToDouble(position.data, 16), 0);
		assertEquals(0.01f, TypeConversion.bytesToFloat(position.data, 32), 0);
		ANPacket time = main.lastSent(52);
		// Packet 52 carries seconds at byte 0 and microseconds at byte 4, joined here into
		// milliseconds.
		long sent = TypeConversion.bytesToUInt32(time.data, 0) * 1000 + TypeConversion.bytesToUInt32(time.data, 4) / 1000;
		// The time sent is about 50 ms after the click, accepted within a second.
		assertEquals(now + 50, sent, 1000);
		assertEquals(45, main.lastSent(1).data[0]);

		texts.get(3).setText("90");
		saves.get(1).notifyListeners(SWT.Selection, new Event());
		ANPacket heading = main.lastSent(48);
		assertEquals(Math.PI / 2, TypeConversion.bytesToFloat(heading.data, 0), 1e-6);
		// A heading of 90 becomes π/2, and the second float is 0.1 degree in radians.
		assertEquals(0.1 * Math.PI / 180, TypeConversion.bytesToFloat(heading.data, 4), 1e-9);
		assertEquals(48, main.lastSent(1).data[0]);
		shell.close();
	}

	@Test
	public void reportsAFieldThatIsNotANumberAndSendsNothing() throws Exception {
		TestMain main = TestMain.get();
		main.manualInitialisation.open();
		Shell shell = main.window("Manual Initialisation");
		List<Text> texts = TestMain.controls(shell, Text.class);
		List<Button> saves = TestMain.controls(shell, Button.class);
		// An empty height and a word for heading each fail to parse, one for each save button.
		texts.get(2).setText("");
		texts.get(3).setText("north");
		// Each save shows an error box, closed here by Enter.
		Runnable enter = () -> main.post(SWT.KeyDown, SWT.CR, 0);
		main.display.timerExec(1000, enter);
		saves.get(0).notifyListeners(SWT.Selection, new Event());
		main.display.timerExec(1000, enter);
		saves.get(1).notifyListeners(SWT.Selection, new Event());
		assertTrue(main.sent.isEmpty());
		shell.close();
	}
}
