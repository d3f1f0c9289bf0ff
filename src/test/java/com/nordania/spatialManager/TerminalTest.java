/*
 * Checks that the terminal window shows a text packet (id 6) as it arrives and turns packets 0
 * into acknowledgement lines. A zero result byte gives a success line, and a non-zero one gives a
 * failure line that carries the result.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class TerminalTest {

	@Test
	public void showsTextPacketsAndAcknowledgements() throws Exception {
		TestMain main = TestMain.get();
		main.terminal.open();
		Shell shell = main.window(main.messages.getString("terminal"));
		Text text = TestMain.controls(shell, Text.class).get(0);

		main.receive(6, "Hello\n".getBytes("US-ASCII"));
		main.receive(0, new byte[] {(byte) 180, 0, 0, 0});
		main.receive(0, new byte[] {(byte) 181, 0, 0, 3});
		// This waits for "Result", which only the last line contains, so all three packets are
		// shown before the whole text is compared.
		assertTrue(main.pumpUntil(() -> text.getText().contains("Result")));
		assertEquals("Hello\nAcknowledge Success on Packet ID:180\n"
				+ "Acknowledge Failure on Packet ID:181 Result:3\n", text.getText());
		shell.close();
	}
}
