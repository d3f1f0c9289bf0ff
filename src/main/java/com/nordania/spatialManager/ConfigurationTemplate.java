/*
 * Opens a window holding a Save button that stays disabled while the configuration is out of date.
 * Until it is up to date, it resends a request for ID 0xb8 every second through
 * main.display.timerExec. The polling starts when the window is built and stops on dispose or when
 * it is marked up to date. Received packets are posted to the UI thread but not yet acted on.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class ConfigurationTemplate {
	private Shell shell = null;
	private Main main;
	private Button btnSave;
	/**
	 * One Runnable scheduled and cancelled through timerExec, so at most one request poll is
	 * pending.
	 */
	private Runnable timer;
	
	private Boolean upToDate;

	/**
	 * Create the dialog.
	 */
	public ConfigurationTemplate(Main main) {
		this.main = main;
	}

	/**
	 * Open the dialog.
	 */
	public void open() {
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	
	public void update(ANPacket packet){
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (shell != null) {
						
					}
				}
			});
		}
	}
	
	/**
	 * Must run after btnSave and timer exist, since it enables the button and schedules the timer.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		btnSave.setEnabled(upToDate);
		// A negative delay in timerExec cancels the pending run of timer instead of scheduling it.
		if (!upToDate) main.display.timerExec(250, timer);
		else main.display.timerExec(-1, timer);
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("sensor_configuration"));
		shell.setImage(main.shell.getImage());
		
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		shell.addDisposeListener(new DisposeListener () {
			@Override
			public void widgetDisposed (DisposeEvent disposeEvent) {
				// The poll is cancelled on dispose so it stops sending requests once the window is
				// gone.
				main.display.timerExec(-1, timer);
				
				shell.dispose();
				shell = null;
			}
		});
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
			}
		});
		
		timer = new Runnable() {
			@Override
			public void run() {
				// Rescheduling only while out of date lets the loop stop itself once
				// setUpToDate(true) is called.
				if (!upToDate) {
					//send request again;
					ANPacket packet = new ANPacket(1, 0x01);
					packet.data[0] = (byte) 0xb8;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					
					main.display.timerExec(1000, this);
				}
			}
		};
		
		// configuration request
		
		setUpToDate(false);
		
	}

}
