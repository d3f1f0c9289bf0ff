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
 * The SensorConfiguration class provides an interface for configuring
 * accelerometers, gyroscopes and magnetometers range.
 */
public class SensorConfiguration {

	/**
	 * The shell.
	 */
	private Shell shell = null;

	/**
	 * The main.
	 */
	private Main main;

	/**
	 * The combo for selecting accelerometers range.
	 */
	private Combo comboAccelerometerRange;

	/**
	 * The combo for selecting gyroscopes range.
	 */
	private Combo comboGyroscopeRange;

	/**
	 * The combo for selecting magnetometers range.
	 */
	private Combo comboMagnetometerRange;

	/**
	 * The button for saving ranges on the device.
	 */
	private Button btnSave;

	/**
	 * The timer, for requesting the current settings stored in the device.
	 */
	private Runnable timer;

	/**
	 * Boolean variable indicating whether the interface is up to date with the
	 * current settings stored in the device.
	 */
	private Boolean upToDate;

	/**
	 * Instantiates a new SensorConfiguration, given the main application.
	 *
	 * @param main
	 *            the main application this SensorConfiguration belongs to
	 */
	public SensorConfiguration(Main main) {
		this.main = main;
	}

	/**
	 * Open the sensor ranges configuration window.
	 */
	public void open() {
		// The shell is built once and reused; the dispose listener sets it back to null so the
		// next call rebuilds every widget and the timer.
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}

	/**
	 * Update the interface according to the received packet.
	 *
	 * @param packet
	 *            the packet
	 */
	public void update(ANPacket packet) {
		if (shell != null) {
			// Packets arrive off the UI thread, so widget access is posted to the display thread;
			// the shell is checked again inside because it may be disposed before the runnable
			// runs.
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						// Set accelerometers range
						if ((packet.data[1] & 0xFF) < comboAccelerometerRange.getItemCount()) {
							comboAccelerometerRange.select(packet.data[1] & 0xFF);
						}
						// Set gyroscopes range
						if ((packet.data[2] & 0xFF) < comboGyroscopeRange.getItemCount()) {
							comboGyroscopeRange.select(packet.data[2] & 0xFF);
						}
						// Set magnetometers range
						if ((packet.data[3] & 0xFF) < comboMagnetometerRange.getItemCount()) {
							comboMagnetometerRange.select(packet.data[3] & 0xFF);
						}
						// Interface is up to date
						setUpToDate(true);
					}
				}
			});
		}
	}

	/**
	 * Sets the up to date boolean variable, thus enabling user interaction.
	 *
	 * @param upToDate
	 *            the up to date boolean variable
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		// While not up to date every control is disabled, so the user cannot save values that the
		// device has not yet confirmed.
		comboAccelerometerRange.setEnabled(upToDate);
		comboGyroscopeRange.setEnabled(upToDate);
		comboMagnetometerRange.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);

		// Going stale starts polling at once; becoming current cancels the pending timer, since
		// timerExec with a negative delay removes the runnable.
		if (!upToDate) {
			timer.run();
		} else {
			main.display.timerExec(-1, timer);
		}
	}

	/**
	 * Create contents of the sensor ranges configuration window.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("sensor_ranges"));
		shell.setImage(main.shell.getImage());
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		// Add a disposer listener to the shell
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// The polling timer is cancelled before the shell reference is cleared, otherwise
				// it would keep sending requests for a closed window.
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		// Accelerometers range
		Label lblAccelerometerRange = new Label(shell, SWT.NONE);
		lblAccelerometerRange.setAlignment(SWT.TRAIL);
		lblAccelerometerRange.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblAccelerometerRange.setText(main.messages.getString("accelerometers_range") + ":");

		// Accelerometers range combo
		comboAccelerometerRange = new Combo(shell, SWT.READ_ONLY);
		// The list position is the value sent to and read from the device, so items must stay in
		// device index order; here index 2 means 16 g.
		comboAccelerometerRange.setItems(new String[] { "2 g", "4 g", "16 g" });
		comboAccelerometerRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAccelerometerRange.select(0);

		// Gyroscopes range
		Label lblGyroscopeRange = new Label(shell, SWT.NONE);
		lblGyroscopeRange.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblGyroscopeRange.setAlignment(SWT.TRAIL);
		lblGyroscopeRange.setText(main.messages.getString("gyroscopes_range") + ":");

		// Gyroscopes range combo
		comboGyroscopeRange = new Combo(shell, SWT.READ_ONLY);
		comboGyroscopeRange.setItems(new String[] { "250 degrees/s", "500 degrees/s", "2000 degrees/s" });
		comboGyroscopeRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGyroscopeRange.select(0);

		// Magnetometers range
		Label lblMagnetometerRange = new Label(shell, SWT.NONE);
		lblMagnetometerRange.setAlignment(SWT.TRAIL);
		lblMagnetometerRange.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblMagnetometerRange.setText(main.messages.getString("magnetometers_range") + ":");

		// Magnetometers range combo
		comboMagnetometerRange = new Combo(shell, SWT.READ_ONLY);
		comboMagnetometerRange.setItems(new String[] { "2 Gauss", "4 Gauss", "8 Gauss" });
		comboMagnetometerRange.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboMagnetometerRange.select(0);

		// Save button
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// Create and transmit the packet
				ANPacket packet = new ANPacket(4, 0xB8);
				// The leading 0x01 byte precedes the three range indexes; the data layout must
				// match what update reads back at indexes 1 to 3.
				packet.data[0] = (byte) 0x01;
				packet.data[1] = (byte) comboAccelerometerRange.getSelectionIndex();
				packet.data[2] = (byte) comboGyroscopeRange.getSelectionIndex();
				packet.data[3] = (byte) comboMagnetometerRange.getSelectionIndex();

				// Transmit the packet
				main.transmitData(ANPacketDecoder.packetEncode(packet));

				// Set interface not up to date
				setUpToDate(false);

			}
		});

		// Create a timer for requesting settings stored in the device every
		// second
		timer = new Runnable() {
			public void run() {
				// The timer stops rescheduling itself once upToDate is true, so polling ends when
				// a reply arrives even if the cancel is missed.
				if (!upToDate) {
					// Create and transmit packet
					ANPacket packet = new ANPacket(1, 1);
					// The request carries the settings packet id 0xB8 in its single data byte,
					// asking the device to send that packet back.
					packet.data[0] = (byte) 0xB8;

					// Transmit the packet
					main.transmitData(ANPacketDecoder.packetEncode(packet));

					// Rerun this runnable in 1 second
					main.display.timerExec(1000, this);
				}
			}
		};

		// Starts in the stale state so the first request goes out immediately and the controls
		// stay disabled until the device answers.
		setUpToDate(false);
	}
}
