/*
 * Shows a window for viewing, editing and sending a device's alignment offsets, next to a jME 3D
 * view of the orientation and GNSS antenna position embedded through the SWT–AWT bridge. The
 * window is built on first open; a timer then requests packet 185 every second until update()
 * receives a reply and fills the fields. Editing the angle or GNSS fields redraws the model. Save
 * and the zero-orientation button send packets and put the form back into the waiting state, so
 * fresh values are requested. The shell, timer and upToDate flag are shared by these paths, and
 * update() posts its widget changes to the display thread.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket185;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeCanvasContext;
import com.jme3.system.NativeLibraryLoader;

import java.awt.BorderLayout;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as its own selection listener, so it can be attached directly to a menu item or button that
 * should open the alignment window.
 */
public class AlignmentConfiguration extends SelectionAdapter{
	/**
	 * Any selection event opens, or brings back, the window; the event contents are ignored.
	 */
	public void widgetSelected(SelectionEvent e){
		open();
	}

    /**
     * Null means no window exists; the dispose listener resets it to null so the next open()
     * rebuilds every widget.
     */
    private Shell shell = null;
	private Main main;

	private Text textRollOffset;
	private Text textYawOffset;
	private Text textPitchOffset;

	private Text textGnssXOffset;
	private Text textGnssYOffset;
	private Text textGnssZOffset;

	private Text textOdometerXOffset;
	private Text textOdometerYOffset;
	private Text textOdometerZOffset;

	private Text textExternalDataXOffset;
	private Text textExternalDataYOffset;
	private Text textExternalDataZOffset;

	private Button btnSave; // sends the offsets to the device
	/**
	 * Self-rescheduling request loop, created in createContents and shared by setUpToDate and the
	 * dispose listener, both of which cancel it with timerExec(-1, timer).
	 */
	private Runnable timer;

	/**
	 * Stays null until createContents calls setUpToDate(false); the timer unboxes it, so it must
	 * be set before the timer first runs.
	 */
	private Boolean upToDate;

	/**
	 * The embedded jME application; it is created per window and stopped when the shell is
	 * disposed.
	 */
	private AlignmentModelApplication alignmentModelApplication;

	/**
	 * Only keeps the reference; no widgets exist until open() is called.
	 */
	public AlignmentConfiguration(Main main){
		this.main = main;
	}

	/**
	 * Open the window.
	 */
	public void open(){
					
		// The first open builds, packs and lays out the shell; later calls just reopen the
		// existing one.
		if (shell == null){
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else{
			shell.open();
		}
	}

	/**
	 * Called with an alignment packet, possibly off the UI thread; it does nothing while the
	 * window is closed.
	 */
	public void update(ANPacket packet){
		
		if (shell != null){
			// Widget access must happen on the SWT display thread, so the refresh is queued with
			// asyncExec instead of run here.
			main.display.asyncExec(new Runnable(){
				public void run(){
					
					// Checked again because the shell can be disposed between queueing and
					// running; without this the text fields would be disposed widgets.
					if (shell != null){

					ANPacket185 anPacket185 = new ANPacket185(packet);
					
					// yaw, pitch roll based on transmitted DCM
					double[] euler = anPacket185.dcmToEuler();

					// Radians become degrees with three decimals; e.g. 0.5 rad gives
					// 0.5*180/3.14159 = 28.648. Locale.ENGLISH keeps a dot as separator so
					// Float.parseFloat can read the text back.
					textRollOffset.setText(String.format(Locale.ENGLISH, "%.3f", euler[0] * 180 / (float) Math.PI));
					textPitchOffset.setText(String.format(Locale.ENGLISH, "%.3f", euler[1] * 180 / (float) Math.PI));
					textYawOffset.setText(String.format(Locale.ENGLISH, "%.3f", euler[2] * 180 / (float) Math.PI));

					// Each setText fires the field's modify listener, which queues an extra
					// updateModel call.
					textGnssXOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.gnssAntennaOffset[0]));
					textGnssYOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.gnssAntennaOffset[1]));
					textGnssZOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.gnssAntennaOffset[2]));

					textOdometerXOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.odometerOffset[0]));
					textOdometerYOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.odometerOffset[1]));
					textOdometerZOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.odometerOffset[2]));

					textExternalDataXOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.externalDataOffset[0]));
					textExternalDataYOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.externalDataOffset[1]));
					textExternalDataZOffset.setText(String.format(Locale.ENGLISH, "%.3f", anPacket185.externalDataOffset[2]));

					// set data in 3D model
					try{
						// The model is driven from the freshly written text, not the packet, so it
						// matches exactly what the fields show.
						alignmentModelApplication.updateState(Float.parseFloat(textRollOffset.getText()), Float.parseFloat(textPitchOffset.getText()), Float.parseFloat(textYawOffset.getText()),
																	Float.parseFloat(textGnssXOffset.getText()), Float.parseFloat(textGnssYOffset.getText()), Float.parseFloat(textGnssZOffset.getText()));
						// we have data, set panel to up to date
						setUpToDate(true);
					} catch (Exception e){
						// number format exception
					}}
				}
			});
		}
	}

	/**
	 * Locks all inputs and Save while waiting for device data, and unlocks them once a reply has
	 * arrived.
	 */
	private void setUpToDate(Boolean upToDate){

		this.upToDate = upToDate;

		textRollOffset.setEnabled(upToDate);
		textYawOffset.setEnabled(upToDate);
		textPitchOffset.setEnabled(upToDate);

		textGnssXOffset.setEnabled(upToDate);
		textGnssYOffset.setEnabled(upToDate);
		textGnssZOffset.setEnabled(upToDate);

		textOdometerXOffset.setEnabled(upToDate);
		textOdometerYOffset.setEnabled(upToDate);
		textOdometerZOffset.setEnabled(upToDate);

		textExternalDataXOffset.setEnabled(upToDate);
		textExternalDataYOffset.setEnabled(upToDate);
		textExternalDataZOffset.setEnabled(upToDate);

		btnSave.setEnabled(upToDate);

		// Going stale sends a request at once and starts the one-second loop; becoming current
		// cancels any pending timer run.
		if (!upToDate){
			timer.run();
		} else{
			main.display.timerExec(-1, timer); // cancel timer
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents(){



		// Owned by the main shell, so it stays tied to the main window.
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(600, 650);
		shell.setText(main.messages.getString("alignment"));
		shell.setImage(main.shell.getImage());
		// Two columns: the 3D view spans both, the four offset groups fill a 2x2 grid, and Save
		// spans both below them.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Stops the request loop and the render loop before dropping the shell reference, so
		// neither keeps running for a closed window.
		shell.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent disposeEvent){


				main.display.timerExec(-1, timer); // cancel timer
				alignmentModelApplication.stop();
				
				shell.dispose();
				// Without this, open() would try to reopen a disposed shell instead of building a
				// new one.
				shell = null; // reset shell to null, so open() creates the window again
			}
		});

		// An embedded composite is needed for SWT_AWT.new_Frame to host an AWT frame; the view
		// spans both columns and is at least 200 pixels tall.
		Composite composite = new Composite(shell, SWT.EMBEDDED);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1);
		gd_composite.minimumHeight = 200;
		composite.setLayoutData(gd_composite);

		java.awt.Frame frame = SWT_AWT.new_Frame(composite);

		java.awt.Panel panel = new java.awt.Panel();
		frame.add(panel);

		panel.setLayout(new BorderLayout(0, 0));

		// jME extracts native libraries at start; pointing it at the system temp directory gives
		// it a writable location.
		NativeLibraryLoader.setCustomExtractionFolder(System.getProperty("java.io.tmpdir"));
		java.util.logging.Logger.getLogger("com.jme3").setLevel(java.util.logging.Level.OFF); // disable jme logger

		AppSettings settings = new AppSettings(true);

		// Determine refresh rate and color bit depth
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		// The first reported display mode sets refresh rate and colour depth; with no modes jME's
		// defaults are kept.
		DisplayMode[] modes = device.getDisplayModes();
		if (modes.length > 0){
			settings.setFrequency(modes[0].getRefreshRate());
			settings.setBitsPerPixel(modes[0].getBitDepth());
		}

		settings.setAudioRenderer(null);	// disable audio playback
		// Caps rendering at 30 frames per second for the small preview.
		settings.setFrameRate(30);

		// Order matters: settings must be set before createCanvas, the context is a
		// JmeCanvasContext only after createCanvas, and startCanvas comes after the canvas is in
		// the panel.
		alignmentModelApplication = new AlignmentModelApplication();
		alignmentModelApplication.setSettings(settings);
		alignmentModelApplication.createCanvas();

		JmeCanvasContext ctx = (JmeCanvasContext) alignmentModelApplication.getContext();
		/** 1st. Tell JME that it should render onto the panel. */
		ctx.setSystemListener(alignmentModelApplication);

		/** 2nd. Place the Canvas object in the Canvas container. */
		panel.add(ctx.getCanvas());
		// The black background shows while the canvas has not drawn yet.
		panel.setBackground(java.awt.Color.black);

		/** 3rd. Begin jME3 rendering. */
		alignmentModelApplication.startCanvas();

		// Three columns per row: label, text field and unit label.
		Group grpSpatialAlignment = new Group(shell, SWT.NONE);
		grpSpatialAlignment.setLayout(new GridLayout(3, false));
		grpSpatialAlignment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpSpatialAlignment.setText(main.messages.getString("alignment") + " " + main.messages.getString("offset"));

		Label lblRollOffset = new Label(grpSpatialAlignment, SWT.NONE);
		lblRollOffset.setText(main.messages.getString("roll") + " " + main.messages.getString("offset") + ":");

		textRollOffset = new Text(grpSpatialAlignment, SWT.BORDER);
		GridData gd_textRollOffset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textRollOffset.widthHint = 80;
		textRollOffset.setLayoutData(gd_textRollOffset);
		// Fields start at "0" so the model can be drawn before the first reply arrives.
		textRollOffset.setText("0");
		// Only the angle and GNSS fields redraw the model, because updateState takes just those
		// six values.
		textRollOffset.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event){
				updateModel();
			}
		});

		Label lblDegrees = new Label(grpSpatialAlignment, SWT.NONE);
		lblDegrees.setText(main.messages.getString("degrees"));

		Label lblPitchOffset = new Label(grpSpatialAlignment, SWT.NONE);
		lblPitchOffset.setText(main.messages.getString("pitch") + " " + main.messages.getString("offset") + ":");

		textPitchOffset = new Text(grpSpatialAlignment, SWT.BORDER);
		textPitchOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textPitchOffset.setText("0");
		textPitchOffset.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event){
				updateModel();
			}
		});

		Label lblDegrees_1 = new Label(grpSpatialAlignment, SWT.NONE);
		lblDegrees_1.setText(main.messages.getString("degrees"));

		Label lblYawOffset = new Label(grpSpatialAlignment, SWT.NONE);
		lblYawOffset.setText(main.messages.getString("heading") + " " + main.messages.getString("offset") + ":");

		textYawOffset = new Text(grpSpatialAlignment, SWT.BORDER);
		textYawOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textYawOffset.setText("0");
		textYawOffset.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event){
				updateModel();
			}
		});

		Label lblDegrees_2 = new Label(grpSpatialAlignment, SWT.NONE);
		lblDegrees_2.setText(main.messages.getString("degrees"));

		// Asks the device to take its current attitude as the zero orientation; the form then
		// re-requests the resulting offsets.
		Button btnZeroCurrentOrientation = new Button(grpSpatialAlignment, SWT.NONE);
		btnZeroCurrentOrientation.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event){

				// build packet
				ANPacket packet = new ANPacket(5, 0xc1);

				// Five data bytes: a flag at index 0 and a 32-bit constant written into indices 1
				// to 4.
				packet.data[0] = 0; // no custom angle

				TypeConversion.int32ToBytes(packet.data, 1, 0x9A4E8055);

				// send packet
				main.transmitData(ANPacketDecoder.packetEncode(packet));

				// Locks the form and restarts polling so the fields show the device's new
				// alignment.
				setUpToDate(false);
			}
		});

		// Spans all three columns of the alignment group, on its own row.
		btnZeroCurrentOrientation.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnZeroCurrentOrientation.setText(main.messages.getString("zero_current_orientation"));

		Group grpOdometerOffset = new Group(shell, SWT.NONE);
		grpOdometerOffset.setText(main.messages.getString("odometer") + " " + main.messages.getString("offset"));
		grpOdometerOffset.setLayout(new GridLayout(3, false));
		grpOdometerOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblOdometerXOffset = new Label(grpOdometerOffset, SWT.NONE);
		lblOdometerXOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOdometerXOffset.setText("X " + main.messages.getString("offset") + ":");

		textOdometerXOffset = new Text(grpOdometerOffset, SWT.BORDER);
		// Later overridden anyway, since setUpToDate at the end of createContents sets every
		// field's enabled state.
		textOdometerXOffset.setEnabled(false);
		GridData gd_textOdometerXOffset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textOdometerXOffset.widthHint = 80;
		textOdometerXOffset.setLayoutData(gd_textOdometerXOffset);
		textOdometerXOffset.setText("0");

		Label lblMetres_3 = new Label(grpOdometerOffset, SWT.NONE);
		lblMetres_3.setText(main.messages.getString("metres"));

		Label lblOdometerYOffset = new Label(grpOdometerOffset, SWT.NONE);
		lblOdometerYOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOdometerYOffset.setText("Y " + main.messages.getString("offset") + ":");

		textOdometerYOffset = new Text(grpOdometerOffset, SWT.BORDER);
		textOdometerYOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textOdometerYOffset.setText("0");

		Label lblMetres_4 = new Label(grpOdometerOffset, SWT.NONE);
		lblMetres_4.setText(main.messages.getString("metres"));

		Label lblOdometerZOffset = new Label(grpOdometerOffset, SWT.NONE);
		lblOdometerZOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOdometerZOffset.setText("Z " + main.messages.getString("offset") + ":");

		textOdometerZOffset = new Text(grpOdometerOffset, SWT.BORDER);
		textOdometerZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textOdometerZOffset.setText("0");

		Label lblMetres_5 = new Label(grpOdometerOffset, SWT.NONE);
		lblMetres_5.setText(main.messages.getString("metres"));

		Group grpGnssAntennaOffset = new Group(shell, SWT.NONE);
		grpGnssAntennaOffset.setLayout(new GridLayout(3, false));
		grpGnssAntennaOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpGnssAntennaOffset.setText(main.messages.getString("gnss_antenna") + " " + main.messages.getString("offset"));

		Label lblGnssAntennaXOffset = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblGnssAntennaXOffset.setText("X " + main.messages.getString("offset") + ":");

		textGnssXOffset = new Text(grpGnssAntennaOffset, SWT.BORDER);
		textGnssXOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textGnssXOffset.setText("0");
		textGnssXOffset.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event){
				updateModel();
			}
		});

		Label lblMetres = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblMetres.setText(main.messages.getString("metres"));

		Label lblGnssAntennaYOffset = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblGnssAntennaYOffset.setText("Y " + main.messages.getString("offset") + ":");

		textGnssYOffset = new Text(grpGnssAntennaOffset, SWT.BORDER);
		textGnssYOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textGnssYOffset.setText("0");
		textGnssYOffset.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event){
				updateModel();
			}
		});

		Label lblMetres_1 = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblMetres_1.setText(main.messages.getString("metres"));

		Label lblGnssAntennaZOffset = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblGnssAntennaZOffset.setText("Z " + main.messages.getString("offset") + ":");

		textGnssZOffset = new Text(grpGnssAntennaOffset, SWT.BORDER);
		textGnssZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textGnssZOffset.setText("0");
		textGnssZOffset.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent event){
				updateModel();
			}
		});

		Label lblMetres_2 = new Label(grpGnssAntennaOffset, SWT.NONE);
		lblMetres_2.setText(main.messages.getString("metres"));

		Group grpExternalDataOffset = new Group(shell, SWT.NONE);
		grpExternalDataOffset.setLayout(new GridLayout(3, false));
		grpExternalDataOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpExternalDataOffset.setText(main.messages.getString("external_data") + " " + main.messages.getString("offset"));

		Label lblExternalDataXOffset = new Label(grpExternalDataOffset, SWT.NONE);
		lblExternalDataXOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblExternalDataXOffset.setText("X " + main.messages.getString("offset") + ":");

		textExternalDataXOffset = new Text(grpExternalDataOffset, SWT.BORDER);
		textExternalDataXOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textExternalDataXOffset.setText("0");

		Label lblMetres_6 = new Label(grpExternalDataOffset, SWT.NONE);
		lblMetres_6.setText(main.messages.getString("metres"));

		Label lblExternalDataYOffset = new Label(grpExternalDataOffset, SWT.NONE);
		lblExternalDataYOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblExternalDataYOffset.setText("Y " + main.messages.getString("offset") + ":");

		textExternalDataYOffset = new Text(grpExternalDataOffset, SWT.BORDER);
		textExternalDataYOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textExternalDataYOffset.setText("0");

		Label lblMetres_7 = new Label(grpExternalDataOffset, SWT.NONE);
		lblMetres_7.setText(main.messages.getString("metres"));

		Label lblExternalDataZOffset = new Label(grpExternalDataOffset, SWT.NONE);
		lblExternalDataZOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblExternalDataZOffset.setText("Z " + main.messages.getString("offset") + ":");

		textExternalDataZOffset = new Text(grpExternalDataOffset, SWT.BORDER);
		textExternalDataZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textExternalDataZOffset.setText("0");

		Label lblMetres_8 = new Label(grpExternalDataOffset, SWT.NONE);
		lblMetres_8.setText(main.messages.getString("metres"));

		// Save spans both shell columns, centred under the four groups.
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){

				try{
					
					ANPacket185 anPacket185 = new ANPacket185();
					
					// Marks the configuration as permanent before it is sent.
					anPacket185.permanent = true;

					double[] euler = new double[3];
					// Degrees from the form become radians for the DCM; e.g. 90 gives 90*π/180 ≈
					// 1.5708.
					euler[0] = Double.parseDouble(textRollOffset.getText()) * Math.PI / 180.0;
					euler[1] = Double.parseDouble(textPitchOffset.getText()) * Math.PI / 180.0;
					euler[2] = Double.parseDouble(textYawOffset.getText()) * Math.PI / 180.0;

					anPacket185.eulerToDCM(euler);

					// save offsets
					anPacket185.gnssAntennaOffset[0] = Float.parseFloat(textGnssXOffset.getText());
					anPacket185.gnssAntennaOffset[1] = Float.parseFloat(textGnssYOffset.getText());
					anPacket185.gnssAntennaOffset[2] = Float.parseFloat(textGnssZOffset.getText());

					anPacket185.odometerOffset[0] = Float.parseFloat(textOdometerXOffset.getText());
					anPacket185.odometerOffset[1] = Float.parseFloat(textOdometerYOffset.getText());
					anPacket185.odometerOffset[2] = Float.parseFloat(textOdometerZOffset.getText());

					anPacket185.externalDataOffset[0] = Float.parseFloat(textExternalDataXOffset.getText());
					anPacket185.externalDataOffset[1] = Float.parseFloat(textExternalDataYOffset.getText());
					anPacket185.externalDataOffset[2] = Float.parseFloat(textExternalDataZOffset.getText());

					// Runs only if all twelve fields parsed; any bad value jumps to the catch and
					// nothing is sent.
					main.transmitData(ANPacketDecoder.packetEncode(anPacket185.toANPacket()));

					// set panel to not be up to date, so the alignment is requested again
					setUpToDate(false);
				} catch (
						Exception e1){
					// number format exception
					main.showInvalidNumber(shell);
				}

			}
		});
		btnSave.setText(main.messages.getString("save"));
		
		// While the form is stale, each run sends one request and schedules itself again 1000 ms
		// later; once upToDate is true the next run neither sends nor reschedules, which ends the
		// chain.
		timer = new Runnable(){
			@Override
			public void run(){

				if (!upToDate){
					// build packet to request alignment parameters

					ANPacket packet = new ANPacket(1, 1);

					// write data

					packet.data[0] = (byte) 185; // 185 - Alignment Configuration

					main.transmitData(ANPacketDecoder.packetEncode(packet));

					// Passing this reschedules the same Runnable, so setUpToDate can cancel it
					// with the identical reference.
					main.display.timerExec(1000, this);
				}
			}
		};

		// set that the form is not up to date, so the timer will begin requesting alignment data regularly
		setUpToDate(false);
	}

	/**
	 * Reads the six model values from the form. A field that does not parse, such as an empty one
	 * or a lone "-" while typing, is skipped and the model keeps its last state.
	 */
	private void updateModel(){
		
		// Queued rather than run inline, so it reads the text after the current modify event has
		// finished.
		main.display.asyncExec(new Runnable(){
			public void run(){
				
				try{
					alignmentModelApplication.updateState(Float.parseFloat(textRollOffset.getText()), Float.parseFloat(textPitchOffset.getText()), Float.parseFloat(textYawOffset.getText()),
																Float.parseFloat(textGnssXOffset.getText()), Float.parseFloat(textGnssYOffset.getText()), Float.parseFloat(textGnssZOffset.getText()));
				} catch (Exception e){
					// number format exception
				}				
			}
		});
		
	}
}
