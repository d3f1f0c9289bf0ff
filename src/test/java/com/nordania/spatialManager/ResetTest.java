/*
 * Opens the Reset window from the third menu of the main shell's menu bar and presses each reset
 * button. The two plain resets send packet 5 straight away, each with its own fixed four-byte
 * code. Factory restore first shows a confirmation and sends packet 4 only after Yes.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class ResetTest {

	@Test
	public void sendsResetColdStartAndFactoryRestoreAfterYes() throws Exception {
		TestMain main = TestMain.get();
		// Menus are found by position: index 2 is the third top-level menu, and its item is
		// matched by its text.
		for (MenuItem item : main.shell.getMenuBar().getItems()[2].getMenu().getItems())
			if (item.getText().equals(main.messages.getString("reset")))
				item.notifyListeners(SWT.Selection, new Event());
		Shell shell = main.window(main.messages.getString("reset"));

		TestMain.press(shell, main.messages.getString("reset"));
		// The test only compares the code bytes as given.
		assertArrayEquals(new byte[] { 0x7E, 0x7A, 0x05, 0x21 }, main.lastSent(5).data);
		TestMain.press(shell, "Cold Start Reset");
		assertArrayEquals(new byte[] { (byte) 0xB7, 0x38, 0x5D, (byte) 0x9A }, main.lastSent(5).data);

		// The confirmation is a native box, placed at the screen's corner under Xvfb: Yes is
		// clicked where it shows; Return (No) after that keeps a missed click from hanging.
		Runnable yes = () -> main.post(SWT.MouseDown, 252, 137);
		Runnable no = () -> main.post(SWT.KeyDown, SWT.CR, 0);
		main.display.timerExec(1000, yes);
		main.display.timerExec(3000, no);
		TestMain.press(shell, main.messages.getString("factory_restore"));
		// A delay of −1 cancels the pending Return, so it cannot fire into a later window once the
		// box has been answered.
		main.display.timerExec(-1, no);
		assertNotNull(main.lastSent(4));
		assertArrayEquals(new byte[] { 0x1C, (byte) 0x9E, 0x42, (byte) 0x85 }, main.lastSent(4).data);
		shell.close();
	}
}
