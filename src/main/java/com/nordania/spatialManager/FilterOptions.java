/*
 * Shows a dialog for the vehicle profile and several filter switches, kept in step with the device
 * through packets. Opening the dialog builds it and marks it out of date, which disables the
 * controls and sends a request every second. When update receives a reply packet, it fills in the
 * controls on the UI thread, enables them and stops the requests. Save encodes the controls into a
 * packet, sends it and marks the dialog out of date again, so the device's stored values are read
 * back. Closing the dialog cancels the timer and drops the shell, so the next open rebuilds it.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Filter settings dialogue
 * 
 * allows a number of filter settings to be changed such as the vehicle profile, reversing detection,
 * motion analysis and switching the internal GNSS on and off.
 */
public class FilterOptions {
	/**
	 * Null until the first open and again after disposal. Both open and update test it to decide
	 * whether widgets exist.
	 */
	private Shell shell = null;
	private Main main;
	
	// Controls
    private Combo comboVehicle;
    private Button btnInternalGnssEnabled;
    private Button btnMagneticHeadingEnabled;
    private Button btnAtmosphericAltitudeEnabled;
    private Button btnVelocityHeadingEnabled;
    private Button btnReversingDetectionEnabled;
    private Button btnMotionAnalysisEnabled;
    private Button btnAutomaticMagneticCalibration;
    private Button btnSave;
	
    /**
     * Assigned in createContents before the first setUpToDate call, which runs it. It reschedules
     * itself while upToDate is false.
     */
    private Runnable timer;
	/**
	 * Null until createContents calls setUpToDate(false). The timer unboxes it, so the timer must
	 * not run before that call.
	 */
	private Boolean upToDate;
	
	public FilterOptions(Main main) {
		this.main = main;
	}
	
	/**
	 * A shell that still exists is shown again as it is. After disposal shell is null, so the
	 * contents are rebuilt.
	 */
	public void open() {
		if(shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	
	/**
	 * May be called off the UI thread. The widget work is posted with asyncExec, and packets that
	 * arrive while no dialog exists are ignored.
	 */
	public void update(final ANPacket packet) {
		if(shell != null) {
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					// Checked again on the UI thread, because the dialog may have been disposed
					// after the outer check.
					if(shell != null) {
						// Masking with 0xFF reads the byte as 0 to 255. An index past the 14 combo
						// items falls back to item 0, so a value of 20 selects the first entry.
						if((packet.data[1] & 0xFF) < comboVehicle.getItemCount()) {
							comboVehicle.select(packet.data[1] & 0xFF);
						} else {
							comboVehicle.select(0);
						}
		
		                // Byte 3 of the reply is not read here.
		                btnInternalGnssEnabled.setSelection(packet.data[2] != 0);
		    	        btnAtmosphericAltitudeEnabled.setSelection(packet.data[4] != 0);
		    	        btnVelocityHeadingEnabled.setSelection(packet.data[5] != 0);
		    	        btnReversingDetectionEnabled.setSelection(packet.data[6] != 0);
		    	        btnMotionAnalysisEnabled.setSelection(packet.data[7] != 0);
		                
		                setUpToDate(true);
		            }
				}
			});
		}
	}
	
	/**
	 * Disables every control while out of date, so nothing is edited or saved until fresh values
	 * arrive.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		comboVehicle.setEnabled(upToDate);
		btnInternalGnssEnabled.setEnabled(upToDate);
        btnAtmosphericAltitudeEnabled.setEnabled(upToDate);
        btnVelocityHeadingEnabled.setEnabled(upToDate);
        btnReversingDetectionEnabled.setEnabled(upToDate);
        btnMotionAnalysisEnabled.setEnabled(upToDate);
        btnSave.setEnabled(upToDate);
        
        // start or stop update timer
        if(!upToDate) {
            // Sends the first request at once, and the timer then repeats every 1000 ms.
            timer.run();
        } else {
        	// A negative delay in timerExec cancels the pending run of the timer.
        	main.display.timerExec(-1, timer);
        }
	}
	
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("filter_options"));
		shell.setImage(main.shell.getImage());
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		// Cancels the polling so the timer stops sending requests once the window is gone.
		// Clearing shell lets open rebuild the dialog.
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
		        shell.dispose();
		        shell = null;
			}
		});
		
		Label lblVehicleProfile = new Label(shell, SWT.NONE);
		lblVehicleProfile.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblVehicleProfile.setText(main.messages.getString("vehicle_profile") + ":");
		
		comboVehicle = new Combo(shell, SWT.READ_ONLY);
		// The item order sets the index sent as byte 1 on save and read back in update.
		comboVehicle.setItems(new String[] {main.messages.getString("unlimited"), main.messages.getString("bicycle"), main.messages.getString("car"), main.messages.getString("hovercraft"), main.messages.getString("submarine"), main.messages.getString("3d_underwater_vehicle"), main.messages.getString("fixed_wing_plane"), main.messages.getString("3d_aircraft"), main.messages.getString("human"), main.messages.getString("small_boat"), main.messages.getString("ship"), main.messages.getString("stationary"), "Stunt Plane", "Race Car"});
		comboVehicle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboVehicle.select(0);
		
		// The empty labels fill the first grid column, so each checkbox sits under the combo in
		// the second column.
		@SuppressWarnings("unused")
		Label lblDummy = new Label(shell, SWT.NONE);
		
		btnInternalGnssEnabled = new Button(shell, SWT.CHECK);
		btnInternalGnssEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnInternalGnssEnabled.setText(main.messages.getString("internal_gnss_enabled"));
		
		@SuppressWarnings("unused")
		Label lblDummy2 = new Label(shell, SWT.NONE);
		
		btnAtmosphericAltitudeEnabled = new Button(shell, SWT.CHECK);
		btnAtmosphericAltitudeEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnAtmosphericAltitudeEnabled.setText(main.messages.getString("atmospheric_altitude_enabled"));
		
		@SuppressWarnings("unused")
		Label lblDummy3 = new Label(shell, SWT.NONE);
		
		btnVelocityHeadingEnabled = new Button(shell, SWT.CHECK);
		btnVelocityHeadingEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnVelocityHeadingEnabled.setText(main.messages.getString("velocity_heading_enabled"));
		
		@SuppressWarnings("unused")
		Label lblDummy4 = new Label(shell, SWT.NONE);
		
		btnReversingDetectionEnabled = new Button(shell, SWT.CHECK);
		btnReversingDetectionEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnReversingDetectionEnabled.setText(main.messages.getString("reversing_detection_enabled"));
		
		@SuppressWarnings("unused")
		Label lblDummy5 = new Label(shell, SWT.NONE);
		
		btnMotionAnalysisEnabled = new Button(shell, SWT.CHECK);
		btnMotionAnalysisEnabled.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		btnMotionAnalysisEnabled.setText(main.messages.getString("motion_analysis_enabled"));
		
		btnSave = new Button(shell, SWT.NONE);
		// Spans both columns so the button is centred below the grid.
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
		        try {
		            ANPacket packet = new ANPacket(0x11, 0xba);
		            // The payload fills bytes 0 through 16, which matches the 0x11 (17) passed to
		            // the constructor. Bytes 3, 8 and 9 to 16 are always sent as 0.
		            packet.data[0] = 1;
		            // With no selection, getSelectionIndex returns -1, which becomes the byte
		            // 0xFF.
		            packet.data[1] = (byte)comboVehicle.getSelectionIndex();
		            
		            if(btnInternalGnssEnabled.getSelection()) {
		            	packet.data[2] = 1;
		            } else {
		            	packet.data[2] = 0;
		            }
		            
		            packet.data[3] = 0;
		            
		            if(btnAtmosphericAltitudeEnabled.getSelection() == true) {
		            	packet.data[4] = 1;
		            } else {
		            	packet.data[4] = 0;
		            }
		                
		            if(btnVelocityHeadingEnabled.getSelection() == true) {
		            	packet.data[5] = 1;
		            } else {
		            	packet.data[5] = 0;
		            }
		                
		            if(btnReversingDetectionEnabled.getSelection() == true) {
		            	packet.data[6] = 1;
		            } else {
		            	packet.data[6] = 0;
		            }
		                
		            if(btnMotionAnalysisEnabled.getSelection() == true) {
		            	packet.data[7] = 1;
		            } else {
		            	packet.data[7] = 0;
	            	}
		            
		            packet.data[8] = 0;
		                
		            for(int i = 9; i < 9 + 8; i++) {
		            	packet.data[i] = 0;
	            	}

		            // Any exception from building or sending is caught and ignored. In that case
		            // setUpToDate(false) is skipped and the controls stay enabled.
		            main.transmitData(ANPacketDecoder.packetEncode(packet));
		            
		            // Disables the form and starts polling, so the values the device actually
		            // stored replace what was entered.
		            setUpToDate(false);
		        } catch (Exception exception) {
		        }
			}
		});
		btnSave.setText(main.messages.getString("save"));
		
		// request the current filter options every second until they arrive
		timer = new Runnable() {
	        public void run() {
	            // Once update sets upToDate to true, the timer neither sends nor reschedules
	            // itself.
	            if(!upToDate) {
	                // A one-byte payload carrying the same value as the id given to the save
	                // packet, 0xba.
	                ANPacket an_packet = new ANPacket(1, 1);
	                an_packet.data[0] = (byte) 0xba;
	                main.transmitData(ANPacketDecoder.packetEncode(an_packet));
	                main.display.timerExec(1000, this);
	            }
	        }
	    };
	    // Must come after the timer is assigned, because setUpToDate(false) runs it at once.
	    setUpToDate(false);
	}
}
