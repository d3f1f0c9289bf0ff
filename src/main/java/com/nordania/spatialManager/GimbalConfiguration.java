/*
 * Shows a gimbal dialog that displays the device's current angle from packet 72, sends a new angle
 * as packet 72, and reads and writes an encoder resolution through packet 199. Angles and
 * resolution are entered and shown in degrees but carried in packets as radians. createContents
 * builds the window and starts a 500 ms timer that requests packet 72 on every tick and packet 199
 * only while upToDate is false. update fills the widgets from replies, and a 199 reply sets
 * upToDate to true, while saving a resolution sets it back to false so the next ticks fetch the
 * stored value.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket199;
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

public class GimbalConfiguration {

	private Shell shell = null;
	private Main main;

	private Button btnSaveGimbalAngle;

	private Runnable timer;
	/**
	 * Tracks only the encoder resolution; the gimbal angle is requested on every tick regardless
	 * of this flag.
	 */
	private Boolean upToDate;
	private Label lblGimbalAngle;
	private Label lblDegrees;
	private Group grpSetGimbalAngle;
	private Text textSetGimbalAngle;
	private Label lblDegrees_1;
	private Group grpEncoderResolution;
	private Text textEncoderResolution;
	private Label lblDegreespulse;
	private Button btnSaveEncoderResolution;

	public GimbalConfiguration(Main main) {
		this.main = main;
	}

	public void open() {
		// Builds the window once; the dispose listener clears shell, so a later open rebuilds it
		// and restarts the timer.
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}

	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						// Packets are told apart by id and length, and any other packet is
						// ignored.
						if (packet.id == 72 && packet.length == 8) {
							float currentAngle = TypeConversion.bytesToFloat(packet.data, 0);
							// Negative angles are wrapped into the range 0 to 2π before
							// conversion, so -π/2 shows as 270.000 rather than -90.000.
							if(currentAngle < 0) {
								currentAngle += 2 * Math.PI;
							}
							lblGimbalAngle
									.setText(String.format(Locale.ENGLISH, "%.3f", currentAngle * 180 / Math.PI));
							
						} else if (packet.id == 199 && packet.length == 65) {
							// The resolution arrives in radians per pulse and is shown in degrees
							// with six decimals; only this reply marks the form up to date.
							ANPacket199 anPacket199 = new ANPacket199(packet);
							textEncoderResolution.setText(String.format(Locale.ENGLISH, "%.6f", anPacket199.encoderResolution * 180 / Math.PI));
							setUpToDate(true);
						}
					}
				}
			});
		}
	}

	/**
	 * Unlike the GPIO dialog, this neither starts nor stops the timer and gates only the encoder
	 * resolution field and its Save button, so the angle controls stay enabled.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;

		textEncoderResolution.setEnabled(upToDate);
		btnSaveEncoderResolution.setEnabled(upToDate);

	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("Gimbal");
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
				// Cancels the pending tick, which would otherwise keep rescheduling itself for a
				// closed window.
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		
		Group grpGimbalAngle = new Group(shell, SWT.NONE);
		grpGimbalAngle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpGimbalAngle.setText("Gimbal Angle");
		grpGimbalAngle.setLayout(new GridLayout(2, false));
		
		lblGimbalAngle = new Label(grpGimbalAngle, SWT.NONE);
		lblGimbalAngle.setText("0.0");
		lblGimbalAngle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblDegrees = new Label(grpGimbalAngle, SWT.NONE);
		lblDegrees.setText("Degrees");
		
		grpSetGimbalAngle = new Group(shell, SWT.NONE);
		grpSetGimbalAngle.setLayout(new GridLayout(2, false));
		grpSetGimbalAngle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpSetGimbalAngle.setText("Set Gimbal Angle");
		
		textSetGimbalAngle = new Text(grpSetGimbalAngle, SWT.BORDER);
		textSetGimbalAngle.setText("0.0");
		textSetGimbalAngle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblDegrees_1 = new Label(grpSetGimbalAngle, SWT.NONE);
		lblDegrees_1.setText("Degrees");
		
		btnSaveGimbalAngle = new Button(grpSetGimbalAngle, SWT.NONE);
		btnSaveGimbalAngle.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSaveGimbalAngle.setText(main.messages.getString("save"));
		btnSaveGimbalAngle.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Packet 72 of 8 bytes holds the entered degrees as a radian float in data[0] to
				// data[3] (for example, 90 becomes about 1.5708) and zeros in data[4] to data[7].
				// Text that is not a number makes parseFloat throw before anything is sent.
				ANPacket packet = new ANPacket(8, 72);
				float angle = (float) (Float.parseFloat(textSetGimbalAngle.getText()) * Math.PI / 180);
				TypeConversion.floatToBytes(packet.data, 0, angle);

				for (int i = 4; i < 8; i++) {
					packet.data[i] = 0;
				}

				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		
		grpEncoderResolution = new Group(shell, SWT.NONE);
		grpEncoderResolution.setLayout(new GridLayout(2, false));
		grpEncoderResolution.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpEncoderResolution.setText("Encoder Resolution");
		
		textEncoderResolution = new Text(grpEncoderResolution, SWT.BORDER);
		textEncoderResolution.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblDegreespulse = new Label(grpEncoderResolution, SWT.NONE);
		lblDegreespulse.setText("Degrees/Pulse");
		
		btnSaveEncoderResolution = new Button(grpEncoderResolution, SWT.NONE);
		btnSaveEncoderResolution.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ANPacket packet;
				// Packet 199 of 65 bytes: data[0] is 1, the resolution sits as a radian float in
				// data[1] to data[4] (for example, 0.1 degrees/pulse becomes about 0.001745), and
				// the remaining bytes are zero.
				packet = new ANPacket(65,199);
				
				packet.data[0] = 1;
				float resolution = (float) (Float.parseFloat(textEncoderResolution.getText()) * Math.PI / 180);
				TypeConversion.floatToBytes(packet.data, 1, resolution);
				for(int i = 5; i < 65; i++) {
					packet.data[i] = 0x00;
				}
				
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				// Disables the field until a fresh packet 199 arrives, and the false flag also
				// makes the timer request that packet again.
				setUpToDate(false);
			}
		});
		btnSaveEncoderResolution.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSaveEncoderResolution.setText("Save");
		
		// The resolution request stops once upToDate is true, but the timer itself keeps
		// rescheduling every 500 ms until the window is disposed.
		timer = new Runnable() {
			public void run() {
				if (!upToDate) {
					ANPacket packet;
					
					//Request Encoder Resolution
					packet = new ANPacket(1, 1);
					packet.data[0] = (byte) 199;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
				
				//Request gimbal angle
				ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = (byte) 72;
				main.transmitData(ANPacketDecoder.packetEncode(packet));

				main.display.timerExec(500, this);
			}
		};

		// setUpToDate here does not start the timer, so the explicit run sends the first requests
		// and begins the 500 ms cycle; timer must already be assigned at this point.
		setUpToDate(false);
		timer.run();
	}
}
