/*
 * Runs a child window for magnetometer calibration. It polls the device over main's transmit link
 * on a 200 ms timer and shows the calibration status, progress, error, the hard- and soft-iron
 * values and the model's local field. It also lets the user start, cancel or reset calibration, or
 * write edited values back. open builds the window on first use, createContents lays out the
 * widgets and starts the timer, and update is fed packets, switches to the UI thread and fills
 * widgets by packet id. The flags upToDate, updateDisabled and updateWMMValues are shared by
 * update, the timer and the buttons, and decide which ids the timer asks for and whether the value
 * fields can be edited.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket50;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MagneticCalibration {
	/**
	 * Action codes written into data[0] of the one-byte 0xBE packets sent by the calibration
	 * buttons.
	 */
	private static final int ACTION_CANCEL_CALIBRATION = 0;
	private static final int ACTION_STABILISE_HEADING = 1;
	private static final int ACTION_START_2D_CALIBRATION = 2;
	private static final int ACTION_START_3D_CALIBRATION = 3;
	private static final int ACTION_RESET_CALIBRATION = 4;

	/**
	 * Null whenever the window is not built; the dispose listener resets it so the next open
	 * rebuilds everything and update ignores packets meanwhile.
	 */
	private Shell shell = null;
	private Main main;
	
	Label txtStatus;
	ProgressBar progressBar;
	Label txtError;
	private Text textHardIronX;
	private Text textHardIronY;
	private Text textHardIronZ;
	private Text textSoftIronXX;
	private Text textSoftIronYX;
	private Text textSoftIronZX;
	private Text textSoftIronXY;
	private Text textSoftIronYY;
	private Text textSoftIronZY;
	private Text textSoftIronXZ;
	private Text textSoftIronYZ;
	private Text textSoftIronZZ;
	private Button btnSave;
	/**
	 * Self-rescheduling poll task created in createContents, kept in a field so the dispose
	 * listener can cancel it.
	 */
	private Runnable timer;
	/**
	 * True once the value fields hold what the device last reported; while false the timer keeps
	 * asking for 0xBD. It is boxed and stays null until createContents calls setUpToDate.
	 */
	private Boolean upToDate;
	/**
	 * Set while status packets report code 5 or 6; it keeps the fields and Save disabled and stops
	 * 0xBD polling until a later status clears it.
	 */
	private Boolean updateDisabled = false;
	/**
	 * Keeps the timer asking for 0x32 until a field packet arrives after the INS filter reports
	 * initialised.
	 */
	private Boolean updateWMMValues = true;
	private Group grpWorldMagneticModel;
	private Label lblX_1;
	private Label lblY_1;
	private Label lblZ_1;
	private Label textWMMX;
	private Label textWMMY;
	private Label textWMMZ;
	private Label lblMg;
	private Label lblMg_1;
	private Label lblMg_2;
	private Label lblDeclination;
	private Label lblInclination;
	private Label textWMMDeclination;
	private Label textWMMInclination;
	private Label lblDegrees;
	private Label lblDegrees_1;

	/**
	 * Only stores main; no widgets exist until open is called.
	 */
	public MagneticCalibration(Main main) {
		this.main = main;
	}
	
	/**
	 * Builds the window on the first call or after it was disposed; later calls just reopen the
	 * existing shell, keeping its values and the running timer.
	 */
	public void open() {
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else {
			shell.open();
		}
	}

	/**
	 * May be called off the UI thread, so all widget work is queued with asyncExec; packets
	 * arriving while no window exists are dropped.
	 */
	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					// Checked again inside the task because the window can be disposed between
					// queuing and running.
					if (shell != null) {
						if (packet.id == 0xBF) {
							// data[0] is the status code, data[1] the progress bar position and
							// data[2] the error percentage; a code with no case, such as 11, shows
							// the system error text.
							switch (packet.data[0]) {
							case 0:
								txtStatus.setText(main.messages.getString("calibration_not_completed"));
								break;
							case 1:
								txtStatus.setText(main.messages.getString("2d_calibration_completed"));
								break;
							case 2:
								txtStatus.setText(main.messages.getString("3d_calibration_completed"));
								break;
							case 3:
								txtStatus.setText(main.messages.getString("user_calibration_completed"));
								break;
							case 4:
								txtStatus.setText(main.messages.getString("stabilising_in_progress"));
								break;
							case 5:
								txtStatus.setText(main.messages.getString("2d_calibration_in_progress"));
								break;
							case 6:
								txtStatus.setText(main.messages.getString("3d_calibration_in_progress"));
								break;
							case 7:
								txtStatus.setText(main.messages.getString("excessive_roll_error"));
								break;
							case 8:
								txtStatus.setText(main.messages.getString("excessive_pitch_error"));
								break;
							case 9:
								txtStatus.setText(main.messages.getString("sensor_overrange_error"));
								break;
							case 10:
								txtStatus.setText(main.messages.getString("time_out_error"));
								break;
							case 12:
								txtStatus.setText(main.messages.getString("interference_error"));
								break;
							default:
								txtStatus.setText(main.messages.getString("system_error"));
								break;
							}
							// 5 and 6 are the 2D and 3D calibration in-progress states
							if((packet.data[0] == 5) || (packet.data[0] == 6)) {
								updateDisabled = true;
								setUpToDate(false);
							} else {
								updateDisabled = false;
							}

							progressBar.setSelection(packet.data[1]);
							// Masking with 0xFF reads the byte as unsigned, so a raw byte of -56
							// shows as "200 %".
							txtError.setText((packet.data[2] & 0xFF) + " %");
						}
						else if (packet.id == 0xBD) {
							// Twelve 4-byte floats follow data[0] at offsets 1 to 45: hard iron X,
							// Y, Z, then soft iron row by row (XX, XY, XZ, YX, ... ZZ). The Save
							// handler writes the same offsets, so values round-trip unchanged.
							textHardIronX.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 1)));
							textHardIronY.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 5)));
							textHardIronZ.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 9)));
							textSoftIronXX.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 13)));
							textSoftIronXY.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 17)));
							textSoftIronXZ.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 21)));
							textSoftIronYX.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 25)));
							textSoftIronYY.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 29)));
							textSoftIronYZ.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 33)));
							textSoftIronZX.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 37)));
							textSoftIronZY.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 41)));
							textSoftIronZZ.setText(String.format(Locale.ENGLISH,"%.3f", TypeConversion.bytesToFloat(packet.data, 45)));

							
							// During calibration the fields stay disabled and upToDate stays
							// false, so once the status leaves 5 and 6 the timer fetches the new
							// values again.
							if (updateDisabled == false) {
								setUpToDate(true);
							}
						}
						else if (packet.id == 0x32) {
							ANPacket50 anPacket50 = new ANPacket50(packet);
							textWMMX.setText(String.format(Locale.ENGLISH,"%.3f", anPacket50.localMagneticField[0]));
							textWMMY.setText(String.format(Locale.ENGLISH,"%.3f", anPacket50.localMagneticField[1]));
							textWMMZ.setText(String.format(Locale.ENGLISH,"%.3f", anPacket50.localMagneticField[2]));
							// Declination is the horizontal angle atan2(Y, X) in degrees; for X =
							// 200 and Y = 200 it shows 45.000.
							textWMMDeclination.setText(String.format(Locale.ENGLISH,"%.3f",(Math.atan2(anPacket50.localMagneticField[1], anPacket50.localMagneticField[0]) * 180/Math.PI)));
							// Inclination is the angle of the field below the horizontal magnitude.
							textWMMInclination.setText(String.format(Locale.ENGLISH,"%.3f",(Math.atan2(anPacket50.localMagneticField[2], Math.hypot(anPacket50.localMagneticField[0], anPacket50.localMagneticField[1])) * 180/Math.PI)));
							// After the filter reports initialised, the current model values are
							// kept and the timer stops asking for them; a newly built window turns
							// polling back on.
							if (main.anPacket20.status.insFilterInitialised)
							{
								updateWMMValues = false;
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Each value field and Save are enabled only when upToDate is true and updateDisabled is
	 * false, so updateDisabled must be set before calling this, as update does for codes 5 and 6.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		textHardIronX.setEnabled(upToDate & (!updateDisabled));
		textHardIronY.setEnabled(upToDate & (!updateDisabled));
		textHardIronZ.setEnabled(upToDate & (!updateDisabled));
		textSoftIronXX.setEnabled(upToDate & (!updateDisabled));
		textSoftIronYX.setEnabled(upToDate & (!updateDisabled));
		textSoftIronZX.setEnabled(upToDate & (!updateDisabled));
		textSoftIronXY.setEnabled(upToDate & (!updateDisabled));
		textSoftIronYY.setEnabled(upToDate & (!updateDisabled));
		textSoftIronZY.setEnabled(upToDate & (!updateDisabled));
		textSoftIronXZ.setEnabled(upToDate & (!updateDisabled));
		textSoftIronYZ.setEnabled(upToDate & (!updateDisabled));
		textSoftIronZZ.setEnabled(upToDate & (!updateDisabled));
		btnSave.setEnabled(upToDate & (!updateDisabled));
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// Child of main's shell, sharing its icon.
		shell = new Shell(main.shell);
		shell.setSize(680, 523);
		shell.setText(main.messages.getString("magnetic_calibration"));
		shell.setImage(main.shell.getImage());
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.horizontalSpacing = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);
		// timerExec(-1, timer) cancels the pending poll; nulling shell makes update drop packets
		// and lets open rebuild the window.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		
		Group grpCalibrationProcess = new Group(shell, SWT.NONE);
		GridLayout gl_grpCalibrationProcess = new GridLayout(2, false);
		gl_grpCalibrationProcess.marginBottom = 5;
		gl_grpCalibrationProcess.marginTop = 5;
		gl_grpCalibrationProcess.marginRight = 5;
		gl_grpCalibrationProcess.marginLeft = 5;
		grpCalibrationProcess.setLayout(gl_grpCalibrationProcess);
		grpCalibrationProcess.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpCalibrationProcess.setText(main.messages.getString("calibration_process"));
		
		Label lblStatus = new Label(grpCalibrationProcess, SWT.NONE);
		lblStatus.setText(main.messages.getString("status") + ":");
		
		// txtStatus, progressBar and txtError are the widgets update fills from status packets.
		txtStatus = new Label(grpCalibrationProcess, SWT.NONE);
		txtStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblProgress = new Label(grpCalibrationProcess, SWT.NONE);
		lblProgress.setText(main.messages.getString("progress") + ":");
		
		progressBar = new ProgressBar(grpCalibrationProcess, SWT.NONE);
		GridData gd_progressBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_progressBar.heightHint = 20;
		progressBar.setLayoutData(gd_progressBar);
		
		Label lblError = new Label(grpCalibrationProcess, SWT.NONE);
		lblError.setText(main.messages.getString("error") + ":");
		
		txtError = new Label(grpCalibrationProcess, SWT.NONE);
		txtError.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		// Holds the four action buttons in a two-column grid spanning both columns of the group.
		Composite composite = new Composite(grpCalibrationProcess, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		
		Button btnStart2dCalibration = new Button(composite, SWT.NONE);
		btnStart2dCalibration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each action button sends a one-byte 0xBE packet whose only byte is its action
				// code.
				ANPacket packet = new ANPacket(1, 0xBE);
				packet.data[0] = ACTION_START_2D_CALIBRATION;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		btnStart2dCalibration.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnStart2dCalibration.setText(main.messages.getString("start_2d_calibration"));
		
		Button btnStart3dCalibration = new Button(composite, SWT.NONE);
		btnStart3dCalibration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ANPacket packet = new ANPacket(1, 0xBE);
				packet.data[0] = ACTION_START_3D_CALIBRATION;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		btnStart3dCalibration.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnStart3dCalibration.setText(main.messages.getString("start_3d_calibration"));
		
		Button btnCancel = new Button(composite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ANPacket packet = new ANPacket(1, 0xBE);
				packet.data[0] = ACTION_CANCEL_CALIBRATION;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		btnCancel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText(main.messages.getString("cancel"));
		
		Button btnReset = new Button(composite, SWT.NONE);
		btnReset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ANPacket packet = new ANPacket(1, 0xBE);
				packet.data[0] = ACTION_RESET_CALIBRATION;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				// Makes the next timer tick ask for 0xBD again, so the fields pick up the values
				// after the reset.
				upToDate = false;
			}
		});
		btnReset.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false,1, 1));
		btnReset.setText(main.messages.getString("reset"));
		
		Group grpCalibrationValues = new Group(shell, SWT.NONE);
		// Six columns per row: axis label, hard-iron field, empty spacer, then three soft-iron
		// fields; the header row fills the same six with spans of 2, 1 and 3.
		GridLayout gl_grpCalibrationValues= new GridLayout(6, false);
		gl_grpCalibrationValues.marginRight = 5;
		gl_grpCalibrationValues.marginTop = 5;
		gl_grpCalibrationValues.marginLeft = 5;
		gl_grpCalibrationValues.marginBottom = 5;
		grpCalibrationValues.setLayout(gl_grpCalibrationValues);
		grpCalibrationValues.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpCalibrationValues.setText(main.messages.getString("calibration_values"));
		
		Label lblHardIron = new Label(grpCalibrationValues, SWT.NONE);
		lblHardIron.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblHardIron.setText(main.messages.getString("hard_iron") + ":");
		
		Label spacer = new Label(grpCalibrationValues, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		
		Label lblSoftIron = new Label(grpCalibrationValues, SWT.NONE);
		lblSoftIron.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 3, 1));
		lblSoftIron.setText(main.messages.getString("soft_iron") + ":");
		
		Label lblX = new Label(grpCalibrationValues, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("X:");
		
		textHardIronX = new Text(grpCalibrationValues, SWT.BORDER);
		textHardIronX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Empty label fills the spacer column so the soft-iron fields line up under their header.
		new Label(grpCalibrationValues, SWT.NONE);
		
		textSoftIronXX = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronXX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronXY = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronXY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronXZ = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronXZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblY = new Label(grpCalibrationValues, SWT.NONE);
		lblY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblY.setText("Y:");
		
		textHardIronY = new Text(grpCalibrationValues, SWT.BORDER);
		textHardIronY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(grpCalibrationValues, SWT.NONE);
		
		textSoftIronYX = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronYX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronYY = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronYY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronYZ = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronYZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblZ = new Label(grpCalibrationValues, SWT.NONE);
		lblZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZ.setText("Z:");
		
		textHardIronZ = new Text(grpCalibrationValues, SWT.BORDER);
		textHardIronZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(grpCalibrationValues, SWT.NONE);
		
		textSoftIronZX = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronZX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronZY = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronZY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		textSoftIronZZ = new Text(grpCalibrationValues, SWT.BORDER);
		textSoftIronZZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		btnSave = new Button(grpCalibrationValues, SWT.NONE);
		// Spans all six columns so the button sits centred under the grid.
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 6, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// 0x31 is 49, matching the bytes filled here: data[0] plus twelve floats, the
					// last ending at offset 45 + 4.
					ANPacket packet = new ANPacket(0x31, 0xBD);
					packet.data[0] = 0x01;
					// If any field fails to parse, the NumberFormatException skips the whole send,
					// so no partial packet is transmitted, the fields keep their typed text and an
					// error is shown.
					TypeConversion.floatToBytes(packet.data, 1, Float.parseFloat(textHardIronX.getText()));
					TypeConversion.floatToBytes(packet.data, 5, Float.parseFloat(textHardIronY.getText()));
					TypeConversion.floatToBytes(packet.data, 9, Float.parseFloat(textHardIronZ.getText()));
					TypeConversion.floatToBytes(packet.data, 13, Float.parseFloat(textSoftIronXX.getText()));
					TypeConversion.floatToBytes(packet.data, 17, Float.parseFloat(textSoftIronXY.getText()));
					TypeConversion.floatToBytes(packet.data, 21, Float.parseFloat(textSoftIronXZ.getText()));
					TypeConversion.floatToBytes(packet.data, 25, Float.parseFloat(textSoftIronYX.getText()));
					TypeConversion.floatToBytes(packet.data, 29, Float.parseFloat(textSoftIronYY.getText()));
					TypeConversion.floatToBytes(packet.data, 33, Float.parseFloat(textSoftIronYZ.getText()));
					TypeConversion.floatToBytes(packet.data, 37, Float.parseFloat(textSoftIronZX.getText()));
					TypeConversion.floatToBytes(packet.data, 41, Float.parseFloat(textSoftIronZY.getText()));
					TypeConversion.floatToBytes(packet.data, 45, Float.parseFloat(textSoftIronZZ.getText()));
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Disables the fields and makes the timer re-read 0xBD, so the window then
					// shows what the device reports rather than the typed text.
					setUpToDate(false);
				}
				catch (NumberFormatException e1)
				{
					main.showInvalidNumber(shell);
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));
		
		grpWorldMagneticModel = new Group(shell, SWT.NONE);
		// Six columns hold two label/value/unit triples per row: X with declination, Y with
		// inclination, and Z alone.
		grpWorldMagneticModel.setLayout(new GridLayout(6, false));
		grpWorldMagneticModel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpWorldMagneticModel.setText("World Magnetic Model Local Field");
		
		lblX_1 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblX_1.setText("X:");
		
		textWMMX = new Label(grpWorldMagneticModel, SWT.NONE);
		textWMMX.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textWMMX.setText("0");
		
		lblMg = new Label(grpWorldMagneticModel, SWT.NONE);
		GridData gd_lblMg = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblMg.widthHint = 50;
		lblMg.setLayoutData(gd_lblMg);
		lblMg.setText("mG");
		
		lblDeclination = new Label(grpWorldMagneticModel, SWT.NONE);
		lblDeclination.setText("Declination:");
		
		textWMMDeclination = new Label(grpWorldMagneticModel, SWT.NONE);
		textWMMDeclination.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textWMMDeclination.setText("0");
		
		lblDegrees = new Label(grpWorldMagneticModel, SWT.NONE);
		lblDegrees.setText("Degrees");
		
		lblY_1 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblY_1.setText("Y:");
		
		textWMMY = new Label(grpWorldMagneticModel, SWT.NONE);
		textWMMY.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,1, 1));
		textWMMY.setText("0");
		
		lblMg_1 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblMg_1.setText("mG");
		
		lblInclination = new Label(grpWorldMagneticModel, SWT.NONE);
		lblInclination.setText("Inclination:");
		
		textWMMInclination = new Label(grpWorldMagneticModel, SWT.NONE);
		textWMMInclination.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,1, 1));
		textWMMInclination.setText("0");
		
		lblDegrees_1 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblDegrees_1.setText("Degrees");
		
		lblZ_1 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblZ_1.setText("Z:");
		
		textWMMZ = new Label(grpWorldMagneticModel, SWT.NONE);
		textWMMZ.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false,1, 1));
		textWMMZ.setText("0");
		
		lblMg_2 = new Label(grpWorldMagneticModel, SWT.NONE);
		lblMg_2.setText("mG");
		// Three empty labels fill the right half of the Z row.
		new Label(grpWorldMagneticModel, SWT.NONE);
		new Label(grpWorldMagneticModel, SWT.NONE);
		new Label(grpWorldMagneticModel, SWT.NONE);
		// Restarts model polling for a rebuilt window, since an earlier window may have turned it
		// off.
		updateWMMValues = true;
		
		// Must run before the timer's first tick, because the timer unboxes upToDate; it also
		// starts with the fields disabled until the first 0xBD packet arrives.
		setUpToDate(false);
		timer = new Runnable() {
			@Override
			public void run() {
				// Status (0xBF) is asked for on every tick, values (0xBD) only while stale and no
				// calibration is running, and the model field (0x32) only until updateWMMValues
				// clears. Each request is a one-byte packet of id 1 carrying the wanted id.
				ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = (byte)0xBF;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				if ((!upToDate) && (updateDisabled == false)) {
					packet = new ANPacket(1, 1);
					packet.data[0] = (byte)0xBD;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
				if(updateWMMValues)
				{
					packet = new ANPacket(1, 1);
					packet.data[0] = (byte)0x32;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				}
				// Reschedules itself every 200 ms on the UI thread until the dispose listener
				// cancels it.
				main.display.timerExec(200, this);
			}
		};
		// The first tick runs at once instead of waiting 200 ms.
		timer.run();
	}
}
