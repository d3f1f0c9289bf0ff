package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.TypeConversion;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class DeviceInformationTest {

	static List<String> labelTexts(Main main, String title) {
		List<String> texts = new ArrayList<String>();
		for (Shell shell : main.shell.getShells())
			if (shell.getText().equals(title))
				for (Control control : shell.getChildren())
					if (control instanceof Label)
						texts.add(((Label) control).getText());
		return texts;
	}

	@Test
	public void packet3IsKeptWhileClosedAndShownWhenOpen() throws Exception {
		Main main = new Main();
		main.display = Display.getDefault();
		main.createContents();

		ANPacket packet = new ANPacket(24, 3);
		int[] values = { 7, 4, 0x9000, 1001, 2002, 3003 };
		for (int i = 0; i < 6; i++)
			TypeConversion.int32ToBytes(packet.data, 4 * i, values[i]);

		// Main reads the parsed packet right after update, with the window never opened.
		main.processPacket(packet);
		assertEquals(4, main.deviceInformation.deviceInformation.deviceID);
		assertEquals(0x9000, main.deviceInformation.deviceInformation.hardwareRevision);

		main.deviceInformation.open();
		main.processPacket(packet);
		while (main.display.readAndDispatch());
		List<String> texts = labelTexts(main, "Device Information");
		assertTrue(texts.toString(), texts.containsAll(List.of("Software Version:", "7", "4", "36864", "000003E9000007D200000BBB")));
		main.shell.dispose();
	}
}
