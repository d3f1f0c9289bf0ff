/*
 * Shows five communication counters in a child window that opens when a selection this listener is
 * attached to fires. update stores the latest counts every time and, only while the window exists,
 * queues a label refresh on the UI thread through main.display.asyncExec. The window is built on
 * first open and dropped on dispose. Counts that arrive while it is closed still show up, because
 * createContents starts each value label from the stored fields.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CommunicationsStatistics extends SelectionAdapter {
	
	public void widgetSelected(SelectionEvent e) {
		open();
	}
	
	/**
	 * Null until the first open and again after the window is disposed; open, update and the
	 * queued refresh all branch on it.
	 */
	private Shell shell = null;
	private Main main;
	
	Label textPacketsDecoded;
	Label textBytesDecoded;
	Label textBytesDiscarded;
	Label textLRCErrors;
	Label textCRCErrors;
	
	/**
	 * Latest counts, kept even while no window exists so createContents can start the labels from
	 * them.
	 */
	private int packetsDecoded = 0;
	private int bytesDecoded = 0;
	private int bytesDiscarded = 0;
	private int lrcErrors = 0;
	private int crcErrors = 0;

	public CommunicationsStatistics(Main main) {
		this.main = main;
	}

	public void open() {
		// The dispose listener resets shell to null, so a closed window is rebuilt here rather
		// than reopening a disposed shell.
		if(shell == null)
		{
			createContents();
			shell.pack();
			shell.open();
			shell.layout();		
		} else
		{
			shell.open();
		}
	}
	
	public void update(int packetsDecoded, int bytesDecoded, int bytesDiscarded, int lrcErrors, int crcErrors) {
		this.packetsDecoded = packetsDecoded;
		this.bytesDecoded = bytesDecoded;
		this.bytesDiscarded = bytesDiscarded;
		this.lrcErrors = lrcErrors;
		this.crcErrors = crcErrors;
		
		if(shell != null){
			// Label text must be set on the UI thread, so the refresh is queued with asyncExec,
			// which returns without waiting.
			main.display.asyncExec(new Runnable() {
				public void run(){
					// The window may be closed between queueing and running, so shell is tested
					// again before its labels are touched.
					if(shell != null) { 
						textPacketsDecoded.setText(Integer.toString(CommunicationsStatistics.this.packetsDecoded));
						textBytesDecoded.setText(Integer.toString(CommunicationsStatistics.this.bytesDecoded));
						textBytesDiscarded.setText(Integer.toString(CommunicationsStatistics.this.bytesDiscarded));
						textLRCErrors.setText(Integer.toString(CommunicationsStatistics.this.lrcErrors));
						textCRCErrors.setText(Integer.toString(CommunicationsStatistics.this.crcErrors));
					}				
				}
			});
		}
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setSize(357, 207);
		shell.setText("Communications Statistics");
		shell.setImage(main.shell.getImage());		//$NON-NLS-1$
		// Two columns pair each caption label with its value label, one counter per row.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		// Clearing shell here makes the next open rebuild the contents and stops update from
		// queueing refreshes.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
			}
		});
		
		Label lblPacketsDecoded = new Label(shell, SWT.NONE);
		lblPacketsDecoded.setText("Packets Decoded:");
		
		textPacketsDecoded = new Label(shell, SWT.NONE);
		GridData gd_textPacketsDecoded = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textPacketsDecoded.widthHint = 100;
		textPacketsDecoded.setLayoutData(gd_textPacketsDecoded);
		textPacketsDecoded.setText(Integer.toString(this.packetsDecoded));
		
		Label lblBytesDecoded = new Label(shell, SWT.NONE);
		lblBytesDecoded.setText("Bytes Decoded:");
		
		textBytesDecoded = new Label(shell, SWT.NONE);
		GridData gd_textBytesDecoded = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textBytesDecoded.widthHint = 100;
		textBytesDecoded.setLayoutData(gd_textBytesDecoded);
		textBytesDecoded.setText(Integer.toString(this.bytesDecoded));
		
		Label lblBytesDiscarded = new Label(shell, SWT.NONE);
		lblBytesDiscarded.setText("Bytes Discarded:");
		
		textBytesDiscarded = new Label(shell, SWT.NONE);
		GridData gd_textBytesDiscarded = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textBytesDiscarded.widthHint = 100;
		textBytesDiscarded.setLayoutData(gd_textBytesDiscarded);
		textBytesDiscarded.setText(Integer.toString(this.bytesDiscarded));
		
		Label lblLrcErrors = new Label(shell, SWT.NONE);
		lblLrcErrors.setText("LRC Errors:");
		
		textLRCErrors = new Label(shell, SWT.NONE);
		GridData gd_textLRCErrors = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textLRCErrors.widthHint = 100;
		textLRCErrors.setLayoutData(gd_textLRCErrors);
		textLRCErrors.setText(Integer.toString(this.lrcErrors));
		
		Label lblCrcErrors = new Label(shell, SWT.NONE);
		lblCrcErrors.setText("CRC Errors:");
		
		textCRCErrors = new Label(shell, SWT.NONE);
		GridData gd_textCRCErrors = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_textCRCErrors.widthHint = 100;
		textCRCErrors.setLayoutData(gd_textCRCErrors);
		textCRCErrors.setText(Integer.toString(this.crcErrors));
	}
}
