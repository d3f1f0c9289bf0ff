package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class OdometerConfigurationTest {

	static void collect(Control control, List<Control> controls) {
		controls.add(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, controls);
	}

	static boolean requested(TestMain main, int id) {
		for (ANPacket packet : main.sent)
			if (packet.id == 1 && (packet.data[0] & 0xFF) == id)
				return true;
		return false;
	}

	@Test
	public void showsStateAndConfigurationAndSavesPacket192() throws Exception {
		TestMain main = TestMain.get();
		main.odometerConfiguration.open();
		assertTrue(main.pumpUntil(() -> requested(main, 192) && requested(main, 51)));

		Shell shell = null;
		for (Shell child : main.shell.getShells())
			if (child.getText().equals("Odometer"))
				shell = child;
		List<Control> controls = new ArrayList<Control>();
		collect(shell, controls);
		List<Button> checks = new ArrayList<Button>();
		Text pulseLength = null;
		Button save = null;
		for (Control control : controls) {
			if (control instanceof Text)
				pulseLength = (Text) control;
			else if (control instanceof Button && (control.getStyle() & SWT.CHECK) != 0)
				checks.add((Button) control);
			else if (control instanceof Button)
				save = (Button) control;
		}

		byte[] configuration = new byte[8];
		configuration[1] = 1;
		TypeConversion.floatToBytes(configuration, 4, 0.125f);
		main.receive(192, configuration);
		byte[] state = new byte[20];
		TypeConversion.int32ToBytes(state, 0, 1234);
		TypeConversion.floatToBytes(state, 4, 56.5f);
		TypeConversion.floatToBytes(state, 8, 2.25f);
		TypeConversion.floatToBytes(state, 12, 0.5f);
		state[16] = 1;
		main.receive(51, state);

		final Button active = checks.get(0);
		assertTrue(main.pumpUntil(() -> active.getSelection()));
		List<String> labels = new ArrayList<String>();
		for (Control control : controls)
			if (control instanceof Label)
				labels.add(((Label) control).getText());
		assertTrue(labels.containsAll(List.of("1234", "56.500", "2.250", "0.500")));
		assertTrue(checks.get(1).getSelection()); // automatic pulse measurement
		assertEquals("0.125000", pulseLength.getText());

		pulseLength.setText("0.25");
		checks.get(1).setSelection(false);
		main.sent.clear();
		save.notifyListeners(SWT.Selection, new Event());
		ANPacket saved = main.lastSent(192);
		assertEquals(8, saved.length);
		assertEquals(1, saved.data[0]);
		assertEquals(0, saved.data[1]);
		assertEquals(0.25f, TypeConversion.bytesToFloat(saved.data, 4), 0);
		assertFalse(save.getEnabled());
		// The configuration is read back after saving.
		assertTrue(main.pumpUntil(() -> requested(main, 192)));
		shell.close();
	}
}
