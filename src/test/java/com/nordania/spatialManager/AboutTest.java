/*
 * Opens the About dialog through the real menu bar and checks that its six texts carry the version
 * and build date from Main.
 */
package com.nordania.spatialManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class AboutTest {

	@Test
	public void helpAboutOpensWithItsTexts() throws Exception {
		TestMain main = TestMain.get();
		String about = main.messages.getString("about");
		MenuItem item = null;
		// Walks the submenu of each top-level menu for the item whose text equals the localized
		// about string; item stays null if none matches.
		for (MenuItem menu : main.shell.getMenuBar().getItems())
			for (MenuItem child : menu.getMenu().getItems())
				if (child.getText().equals(about))
					item = child;
		// Delivers the selection event straight to the item's listeners, without a click.
		item.notifyListeners(SWT.Selection, new Event());
		Shell shell = main.window(about);
		assertNotNull(shell);
		List<String> texts = TestMain.texts(shell);
		assertEquals(6, texts.size());
		assertTrue(texts.get(0).endsWith(" Version " + Main.SOFTWARE_VERSION));
		assertEquals("Build Date: " + Main.BUILD_DATE, texts.get(1));
		assertTrue(texts.contains("support@vendor.example"));
		shell.close();
	}
}
