/*
 * Shows the north seeking status of packet 71 in a two-column window of name and value labels.
 * createContents builds one row per field and starts a timer that requests packet 71 at once and
 * then every 500 ms until the window is disposed. update decodes a received packet on the UI
 * thread, converting the angle and rates from radians to degrees, and does nothing while no window
 * exists.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Window showing the north seeking status packet 71, which it requests while open; angles are
 * shown in degrees.
 */
public class NorthSeekingStatus {

	private Shell shell = null;
	private Main main;

	private Runnable timer;
	private Label textFlags;
	/**
	 * Progress of the four stages, read from bytes 4 to 7.
	 */
	private Label[] textStageProgress = new Label[4];
	private Label textRotationAngle;
	/**
	 * X, Y and Z bias, read from the floats at bytes 12, 16 and 20.
	 */
	private Label[] textGyroscopeBias = new Label[3];
	private Label textGyroscopeBiasError;

	public NorthSeekingStatus(Main main) {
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
	 * Queues the decoding onto the UI thread; the second shell test covers a window closed before
	 * the queued runnable runs.
	 */
	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						// The 16-bit flags at bytes 0 and 1 are shown as four hex digits, so 5
						// becomes 0x0005.
						textFlags.setText(String.format(Locale.ENGLISH, "0x%04X", TypeConversion.bytesToUInt16(packet.data, 0)));
						// Bytes 2 and 3 are reserved; the four stage progress bytes follow.
						for (int i = 0; i < 4; i++)
							textStageProgress[i].setText((packet.data[4 + i] & 0xFF) + " %");
						// The float at byte 8 is in radians; 1.5708 shows as 90.000 degrees.
						textRotationAngle.setText(String.format(Locale.ENGLISH, "%.3f degrees",
								TypeConversion.bytesToFloat(packet.data, 8) * 180 / Math.PI));
						for (int i = 0; i < 3; i++)
							textGyroscopeBias[i].setText(String.format(Locale.ENGLISH, "%.6f degrees/s",
									TypeConversion.bytesToFloat(packet.data, 12 + 4 * i) * 180 / Math.PI));
						// The error float at byte 24 is converted like the biases, so 0.001 rad/s
						// shows as 0.057296 degrees/s.
						textGyroscopeBiasError.setText(String.format(Locale.ENGLISH, "%.6f degrees/s",
								TypeConversion.bytesToFloat(packet.data, 24) * 180 / Math.PI));
					}
				}
			});
		}
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("North Seeking Status");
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
				// Cancels the pending request so the polling stops with the window.
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		textFlags = createRow("Flags");
		for (int i = 0; i < 4; i++)
			textStageProgress[i] = createRow("Stage " + (i + 1) + " Progress");
		textRotationAngle = createRow("Rotation Angle");
		textGyroscopeBias[0] = createRow("Gyroscope Bias X");
		textGyroscopeBias[1] = createRow("Gyroscope Bias Y");
		textGyroscopeBias[2] = createRow("Gyroscope Bias Z");
		textGyroscopeBiasError = createRow("Gyroscope Bias Error");

		// Requests packet 71 every 500 ms for as long as the window is open.
		timer = new Runnable() {
			public void run() {
				ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = 71;
				main.transmitData(ANPacketDecoder.packetEncode(packet));

				main.display.timerExec(500, this);
			}
		};
		// Sends the first request immediately; each run then schedules the next.
		timer.run();
	}

	/**
	 * Adds a name label and returns the value label beside it.
	 */
	private Label createRow(String name) {
		// Each call adds two cells to the two-column grid, so rows appear in the order they are
		// created.
		Label lblName = new Label(shell, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblName.setText(name + ":");

		Label textValue = new Label(shell, SWT.NONE);
		GridData gd_textValue = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textValue.widthHint = 150;
		textValue.setLayoutData(gd_textValue);
		return textValue;
	}
}
