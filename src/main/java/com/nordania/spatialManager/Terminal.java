/*
 * Shows a read-only text window, owned by the main shell, that collects strings passed to addText.
 * open builds it on first use and again after it has been closed, and text sent while no window
 * exists is dropped rather than kept.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Terminal {
	private Shell shell = null;

	private Main main;

	private Text text;

	public Terminal(Main main) {
		this.main = main;
	}

	public void open() {
		// The field is null before the first call and after the dispose listener clears it, so
		// widgets are rebuilt only then; otherwise the existing window is just reopened.
		if (shell == null) {
			createContents();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}

	// Add text to the terminal object
	public void addText(String packetPrint) {
		if (shell != null) {
			// Appending happens on the display thread via asyncExec so callers on other threads
			// can use this; the inner check repeats because the window may close before the queued
			// task runs.
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (shell != null) {		// Check the shell isn't null again
						text.append(packetPrint);
					}
				}
			});
		}
	}

	protected void createContents() {
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(548, 445);
		shell.setText(main.messages.getString("terminal"));
		shell.setImage(main.shell.getImage());
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
			}
		});

		FillLayout fl_shell = new FillLayout(SWT.HORIZONTAL);
		fl_shell.marginWidth = 10;
		fl_shell.marginHeight = 10;
		shell.setLayout(fl_shell);

		text = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		text.setEditable(false);
	}
}
