/*
 * Shows the odometer's live state from packet 51 and edits its configuration in packet 192.
 * createContents builds a state group, a configuration group and a save button, marks the
 * configuration stale and starts a 500 ms timer that requests packet 51 on every tick and packet
 * 192 while the configuration is stale. update decodes either packet on the UI thread; only packet
 * 192 marks the configuration current, which unlocks its controls and stops its requests. Saving
 * sends a packet 192 and marks it stale again until the device answers. Disposing the window
 * cancels the timer and clears shell.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog showing the live odometer state (packet 51) and editing the odometer configuration
 * (packet 192).
 */
public class OdometerConfiguration {

	private Shell shell = null;
	private Main main;

	/**
	 * Value labels filled from packet 51: pulse count, distance, speed and slip.
	 */
	private Label lblPulseCountValue;
	private Label lblDistanceValue;
	private Label lblSpeedValue;
	private Label lblSlipValue;
	private Button btnActive;
	private Text textPulseLength;
	private Button btnAutomaticPulseMeasurement;
	private Button btnSave;

	private Runnable timer;
	/**
	 * Null until createContents calls setUpToDate(false); the timer unboxes it, so it must be set
	 * before the first run.
	 */
	private Boolean upToDate;

	public OdometerConfiguration(Main main) {
		this.main = main;
	}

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

	/**
	 * Dispatches on the packet id; packets other than 51 and 192 change nothing.
	 */
	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						if (packet.id == 51) {
							// Pulse count is a signed 32-bit value at bytes 0 to 3, followed by
							// floats for distance, speed and slip at bytes 4, 8 and 12.
							lblPulseCountValue.setText(Integer.toString(TypeConversion.bytesToInt32(packet.data, 0)));
							lblDistanceValue.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 4)));
							lblSpeedValue.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 8)));
							lblSlipValue.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 12)));
							// Any nonzero byte 16 ticks the box, which stays disabled and only
							// displays the flag.
							btnActive.setSelection(packet.data[16] != 0);
						} else if (packet.id == 192) {
							// Byte 1 is the automatic pulse measurement flag; the pulse length
							// float at bytes 4 to 7 is shown to six decimals, so 0.0125 reads
							// 0.012500.
							btnAutomaticPulseMeasurement.setSelection(packet.data[1] != 0);
							textPulseLength.setText(String.format(Locale.ENGLISH, "%.6f", TypeConversion.bytesToFloat(packet.data, 4)));
							// Unlocking here is what stops the timer requesting packet 192; packet
							// 51 alone never unlocks.
							setUpToDate(true);
						}
					}
				}
			});
		}
	}

	/**
	 * Only the configuration controls are locked; the state is shown whenever it arrives.
	 */
	private void setUpToDate(Boolean upToDate) {
		// The timer is neither started nor cancelled here; it keeps running and reads this flag on
		// each tick.
		this.upToDate = upToDate;

		textPulseLength.setEnabled(upToDate);
		btnAutomaticPulseMeasurement.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
	}

	/**
	 * Adds a name, value and unit cell to a three-column group and returns the value label, which
	 * starts at 0; an empty unit leaves the third cell blank.
	 */
	private Label addRow(Group group, String key, String unit) {
		Label lblName = new Label(group, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText(main.messages.getString(key) + ":");

		Label lblValue = new Label(group, SWT.NONE);
		GridData gd_lblValue = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblValue.widthHint = 80;
		lblValue.setLayoutData(gd_lblValue);
		lblValue.setText("0");

		Label lblUnit = new Label(group, SWT.NONE);
		lblUnit.setText(unit);
		return lblValue;
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("odometer"));
		shell.setImage(main.shell.getImage());
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		Group grpState = new Group(shell, SWT.NONE);
		grpState.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpState.setText(main.messages.getString("status"));
		grpState.setLayout(new GridLayout(3, false));

		lblPulseCountValue = addRow(grpState, "pulse_count", "");
		lblDistanceValue = addRow(grpState, "distance", main.messages.getString("metres"));
		lblSpeedValue = addRow(grpState, "speed", main.messages.getString("metres_per_second"));
		lblSlipValue = addRow(grpState, "slip", main.messages.getString("metres"));

		btnActive = new Button(grpState, SWT.CHECK);
		btnActive.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnActive.setText(main.messages.getString("active"));
		btnActive.setEnabled(false);

		Group grpConfiguration = new Group(shell, SWT.NONE);
		grpConfiguration.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpConfiguration.setText(main.messages.getString("configuration"));
		grpConfiguration.setLayout(new GridLayout(3, false));

		Label lblPulseLength = new Label(grpConfiguration, SWT.NONE);
		lblPulseLength.setText(main.messages.getString("pulse_length") + ":");

		textPulseLength = new Text(grpConfiguration, SWT.BORDER);
		GridData gd_textPulseLength = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textPulseLength.widthHint = 80;
		textPulseLength.setLayoutData(gd_textPulseLength);
		textPulseLength.setText("0");

		Label lblMetres = new Label(grpConfiguration, SWT.NONE);
		lblMetres.setText(main.messages.getString("metres"));

		btnAutomaticPulseMeasurement = new Button(grpConfiguration, SWT.CHECK);
		btnAutomaticPulseMeasurement.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnAutomaticPulseMeasurement.setText(main.messages.getString("automatic_pulse_measurement"));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Byte 0 makes the setting permanent; bytes 2 and 3 are reserved and stay zero.
					ANPacket packet = new ANPacket(8, 192);
					packet.data[0] = 1;
					packet.data[1] = (byte) (btnAutomaticPulseMeasurement.getSelection() ? 1 : 0);
					// An unparsable pulse length throws before transmitData, so nothing is sent
					// and the controls stay unlocked.
					TypeConversion.floatToBytes(packet.data, 4, Float.parseFloat(textPulseLength.getText()));

					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Locks the configuration until packet 192 comes back from the device.
					setUpToDate(false);
				} catch (Exception e) {
				}
			}
		});

		// Runs every 500 ms while the dialog is open: the state is always requested, and the
		// configuration only while not up to date.
		timer = new Runnable() {
			public void run() {
				ANPacket packet;
				// At most two requests go out per tick: the configuration first, while stale, then
				// the state.
				if (!upToDate) {
					packet = new ANPacket(1, 1);
					// The cast keeps the low eight bits, 0xC0, since 192 does not fit a signed
					// byte.
					packet.data[0] = (byte) 192;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}

				packet = new ANPacket(1, 1);
				packet.data[0] = 51;
				main.transmitData(ANPacketDecoder.packetEncode(packet));

				// Reschedules unconditionally, so only the dispose listener's cancel stops the
				// polling.
				main.display.timerExec(500, this);
			}
		};

		// Must come before timer.run(): it sets upToDate to false, so the first tick requests
		// packet 192 as well as 51 instead of unboxing a null flag.
		setUpToDate(false);
		timer.run();
	}
}
