package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket3;
import com.nordania.anPackets.ANPacketDecoder;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Window showing the device information packet 3, which it requests while open. The last packet
 * is kept in deviceInformation whether or not the window is open, because Main reads it.
 */
public class DeviceInformation {

	/**
	 * Last packet 3 received, replaced on every update; null until the first one arrives.
	 */
	public ANPacket3 deviceInformation;

	private Shell shell = null;
	private Main main;

	private Runnable timer;
	private Label textSoftwareVersion;
	private Label textDeviceID;
	private Label textHardwareRevision;
	private Label textSerialNumber;

	public DeviceInformation(Main main) {
		this.main = main;
	}

	/**
	 * First call builds the window and starts its polling timer; later calls only reopen the same
	 * shell, so one window never runs two timers.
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

	public void update(ANPacket packet) {
		// Stored before anything else, since Main reads it as soon as this returns.
		final ANPacket3 anPacket3 = new ANPacket3(packet);
		deviceInformation = anPacket3;

		if (shell != null) {
			// Widgets are touched only on the display thread. The shell is checked again inside
			// because the window can close before the runnable runs.
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						textSoftwareVersion.setText(Long.toString(anPacket3.softwareVersion));
						textDeviceID.setText(Long.toString(anPacket3.deviceID));
						textHardwareRevision.setText(Long.toString(anPacket3.hardwareRevision));
						// The three parts as eight hex digits each, e.g. 1001, 2002, 3003 give
						// 000003E9000007D200000BBB.
						textSerialNumber.setText(String.format(Locale.ENGLISH, "%08X%08X%08X",
								anPacket3.serialNumber[0], anPacket3.serialNumber[1], anPacket3.serialNumber[2]));
					}
				}
			});
		}
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("device_information"));
		shell.setImage(main.shell.getImage());
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// Cancels the pending request so nothing is sent after closing; clearing shell
				// lets open() build a new window.
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		textSoftwareVersion = createRow("software_version");
		textDeviceID = createRow("device_id");
		textHardwareRevision = createRow("hardware_revision");
		textSerialNumber = createRow("serial_number");

		// Requests packet 3 every second for as long as the window is open.
		timer = new Runnable() {
			public void run() {
				// Request packet: id 1, one data byte holding the id of the packet wanted.
				ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = 3;
				main.transmitData(ANPacketDecoder.packetEncode(packet));

				main.display.timerExec(1000, this);
			}
		};
		// Sends the first request at once instead of a second after opening.
		timer.run();
	}

	/**
	 * Adds a name label and returns the value label beside it.
	 */
	private Label createRow(String key) {
		Label lblName = new Label(shell, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblName.setText(main.messages.getString(key) + ":");

		Label textValue = new Label(shell, SWT.NONE);
		GridData gd_textValue = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// Reserves width because the labels are still empty when pack() sizes the window.
		gd_textValue.widthHint = 200;
		textValue.setLayoutData(gd_textValue);
		return textValue;
	}
}
