/*
 * Builds and refreshes a status window that shows device health and filter flags from ANPacket23
 * packets as rows of small coloured lights. open creates the window lazily as a child of the main
 * shell, and update copies each packet's flags into the lights only while that window exists. The
 * shell field is the shared state between the two: it is null until the first open and is set back
 * to null when the window is disposed, so the next open rebuilds every widget. Each light is a
 * StatusIcon canvas that paints one of three images from its colour and on/off state.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket23;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Holds one optional status window and the light widgets that update writes to; the window is
 * built on first open rather than in the constructor.
 */
public class Status {

	/**
	 * Null means no window exists; open tests it to decide whether to build, and update tests it
	 * to skip packets.
	 */
	private Shell shell = null;
	/**
	 * Supplies the parent shell, the window icon and the messages bundle that every localised
	 * label text is looked up from.
	 */
	private Main main;
	/**
	 * Label fields are set once in createContents and never changed afterwards; only the icon
	 * fields below change at run time.
	 */
	private Label lblSystemFailure;
	private Label lblAccelerometerFailure;
	private Label lblGyroscopeFailure;
	private Label lblMagnetometerFailure;
	private Label lblPressureFailure;
	private Label lblGnssFailure;
	private Label lblAccelerometerOverrange;
	private Label lblGyroscopeOverrange;
	private Label lblMagnetometerOverrange;
	private Label lblPressureOverrange;
	private Label lblMinimumTemperature;
	private Label lblMaximumTemperature;
	private Label lblLowVoltage;
	private Label lblHighVoltage;
	private Label lblGnssAntenna;
	private Label lblSerialPortOverflow;
	private Label lblOrientation;
	private Label lblNavigation;
	private Label lblHeading;
	private Label lblTime; 
	private Label lbl2dFix;
	private Label lbl3dFix;
	private Label lblSbasFix;
	private Label lblDifferential;
	private Label lblOmnistar;
	private Label lblRtkFloat;
	private Label lblRtk;
	private Label lblInternalGnss;
	private Label lblMagneticHeading;
	private Label lblVelocityHeading;
	private Label lblAtmosphericAltitude;
	private Label lblExternalPosition;
	private Label lblExternalVelocity;
	private Label lblExternalHeading;
	/**
	 * Each icon sits just before its label in the same group, so the two share one grid row.
	 */
	private StatusIcon icSystemFailure;
	private StatusIcon icAccelerometerFailure;
	private StatusIcon icGyroscopeFailure;
	private StatusIcon icMagnetometerFailure;
	private StatusIcon icPressureFailure;
	private StatusIcon icGnssFailure;
	private StatusIcon icAccelerometerOverrange;
	private StatusIcon icGyroscopeOverrange;
	private StatusIcon icMagnetometerOverrange;
	private StatusIcon icPressureOverrange;
	private StatusIcon icMinimumTemperature;
	private StatusIcon icMaximumTemperature;
	private StatusIcon icLowVoltage;
	private StatusIcon icHighVoltage;
	private StatusIcon icGnssAntenna;
	private StatusIcon icSerialPortOverflow;
	private StatusIcon icOrientation;
	private StatusIcon icNavigation;
	private StatusIcon icHeading;
	private StatusIcon icTime;
	private StatusIcon ic2dFix;
	private StatusIcon ic3dFix;
	private StatusIcon icSbasFix;
	private StatusIcon icDifferential;
	private StatusIcon icOmnistar;
	private StatusIcon icRtkFloat;
	private StatusIcon icRtk;
	private StatusIcon icInternalGnss;
	private StatusIcon icMagneticHeading;
	private StatusIcon icVelocityHeading;
	private StatusIcon icAtmosphericAltitude;
	private StatusIcon icExternalPosition;
	private StatusIcon icExternalVelocity;
	private StatusIcon icExternalHeading;
	
	
	public Status(Main main) {
		this.main = main;
	}
	
	/**
	 * Open dialog
	 */
	public void open() {
		// First call: build the widgets, then pack, which resizes the shell to its preferred
		// content size and so replaces the fixed size set in createContents.
		if(this.shell == null){
			createContents();
			shell.pack();		
			shell.open();
			shell.layout();
		}
		else{
			// The window already exists, so it is only opened again; the widgets and their last
			// states are kept.
			shell.open();
		}
	}
	
	/**
	 * Update dialog
	 * @param packet - An23 packet
	 */
	public void update(ANPacket23 packet){
		// Packets that arrive while no window is open are dropped and not buffered. A rebuilt
		// window shows every light empty until the next packet, because new icons start with state
		// false. Each setState here repaints at once, so this method must run on the SWT UI
		// thread.
		if(shell != null){
			icSystemFailure.setState(packet.systemFailure);
			icAccelerometerFailure.setState(packet.accelerometerSensorFailure);
			icGyroscopeFailure.setState(packet.gyroscopeSensorFailure);
			icMagnetometerFailure.setState(packet.magnetometerSensorFailure);
			icAccelerometerOverrange.setState(packet.accelerometerOverRange);
			icGyroscopeOverrange.setState(packet.gyroscopeOverRange);
			icMagnetometerOverrange.setState(packet.magnetometerOverRange);
			icMinimumTemperature.setState(packet.minimumTemperatureAlarm);
			icMaximumTemperature.setState(packet.maximumTemperatureAlarm);
			icLowVoltage.setState(packet.lowVoltageAlarm);
			icHighVoltage.setState(packet.highVoltageAlarm);
			icSerialPortOverflow.setState(packet.dataOverflowAlarm);
			icOrientation.setState(packet.orientationFilterInitialised);
			icHeading.setState(packet.headingInitialised);
			icMagneticHeading.setState(packet.magnetometersActive);
			icVelocityHeading.setState(packet.velocityHeadingActive);
			icExternalPosition.setState(packet.externalPositionActive);
			icExternalVelocity.setState(packet.externalVelocityActive);
			icExternalHeading.setState(packet.externalHeadingActive);
			icPressureFailure.setState(packet.pressureSensorFailure);
			icGnssFailure.setState(packet.gnssFailure);
			icPressureOverrange.setState(packet.pressureOverRange);
			icGnssAntenna.setState(packet.gnssAntennaAlarm);
			icNavigation.setState(packet.insFilterInitialised);
			icTime.setState(packet.utcTimeValid);
			// gnssFixType turns on at most one of the seven fix lights. For example, a value of 3
			// lights only SBAS, and 0 or any value outside 1..7 leaves all seven off.
			ic2dFix.setState((packet.gnssFixType == 1) ? true : false);
			ic3dFix.setState((packet.gnssFixType == 2) ? true : false);
			icSbasFix.setState((packet.gnssFixType == 3) ? true : false);
			icDifferential.setState((packet.gnssFixType == 4) ? true : false);
			icOmnistar.setState((packet.gnssFixType == 5) ? true : false);
			icRtkFloat.setState((packet.gnssFixType == 6) ? true : false);
			icRtk.setState((packet.gnssFixType == 7) ? true : false);
			icInternalGnss.setState(packet.internalGnssActive);
			icAtmosphericAltitude.setState(packet.atmosphericAltitudeActive);
		}
	}
	
	/**
	 * Create contents of the application window.
	 */
	protected void createContents() {
		// Making the window a child of the main shell keeps it owned by that shell, so it is
		// disposed along with it.
		shell = new Shell(main.shell);
		// The minimum size of 20x20 is the smallest the user can shrink the window to. The 455x624
		// size set below is overridden when open calls pack.
		shell.setSize(new Point(20, 20));
		shell.setMinimumSize(new Point(20, 20));
		shell.setSize(455, 624);
		shell.setText(main.messages.getString("status"));
		shell.setImage(main.shell.getImage());
		
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Setting shell back to null on dispose is what makes the next open rebuild the window and
		// makes update stop touching icons that have been disposed.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				shell.dispose();
				shell = null;
			}
		});

		// The shell has one column, so the system and filter groups are stacked vertically. Each
		// of them has three columns, so its three subgroups sit side by side.
		Group grpSystemStatus = new Group(shell, SWT.NONE);
		GridLayout gl_grpSystemStatus = new GridLayout(3, false);
		gl_grpSystemStatus.marginTop = 5;
		gl_grpSystemStatus.marginRight = 5;
		gl_grpSystemStatus.marginLeft = 5;
		gl_grpSystemStatus.marginBottom = 5;
		grpSystemStatus.setLayout(gl_grpSystemStatus);
		grpSystemStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpSystemStatus.setText(main.messages.getString("system_status"));
		
		// Every subgroup uses two columns and is filled in icon-then-label order. Creating a label
		// before its icon would shift every later pair by one cell.
		Group grpFailures = new Group(grpSystemStatus, SWT.NONE);
		grpFailures.setLayout(new GridLayout(2, false));
		grpFailures.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpFailures.setText(main.messages.getString("failures"));
		
		// The failure, overrange and alarm lights are red, so a set flag shows red and a clear
		// flag shows the empty image.
		icSystemFailure = new StatusIcon(grpFailures, SWT.NONE);
		icSystemFailure.setColour(StatusIcon.RED);
		
		lblSystemFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblSystemFailure.setText(main.messages.getString("system"));
		
		icAccelerometerFailure = new StatusIcon(grpFailures, SWT.NONE);
		icAccelerometerFailure.setColour(StatusIcon.RED);
		
		lblAccelerometerFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblAccelerometerFailure.setText(main.messages.getString("accelerometers"));
		
		icGyroscopeFailure = new StatusIcon(grpFailures, SWT.NONE);
		icGyroscopeFailure.setColour(StatusIcon.RED);
		
		lblGyroscopeFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblGyroscopeFailure.setText(main.messages.getString("gyroscopes"));
		
		icMagnetometerFailure = new StatusIcon(grpFailures, SWT.NONE);
		icMagnetometerFailure.setColour(StatusIcon.RED);
		
		lblMagnetometerFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblMagnetometerFailure.setText(main.messages.getString("magnetometers"));
		
		icPressureFailure = new StatusIcon(grpFailures, SWT.NONE);
		icPressureFailure.setColour(StatusIcon.RED);
		
		lblPressureFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblPressureFailure.setText(main.messages.getString("pressure"));
	
		icGnssFailure = new StatusIcon(grpFailures, SWT.NONE);
		icGnssFailure.setColour(StatusIcon.RED);
		
		lblGnssFailure = new Label(grpFailures, SWT.SHADOW_NONE);
		lblGnssFailure.setText(main.messages.getString("gnss"));
		
		// Overrange has four rows, while failures and alarms have six each.
		Group grpOverrange = new Group(grpSystemStatus, SWT.NONE);
		grpOverrange.setLayout(new GridLayout(2, false));
		grpOverrange.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpOverrange.setText(main.messages.getString("overrange"));
		
		icAccelerometerOverrange = new StatusIcon(grpOverrange, SWT.NONE);
		icAccelerometerOverrange.setColour(StatusIcon.RED);
		
		lblAccelerometerOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
		lblAccelerometerOverrange.setText(main.messages.getString("accelerometers"));
		
		icGyroscopeOverrange = new StatusIcon(grpOverrange, SWT.NONE);
		icGyroscopeOverrange.setColour(StatusIcon.RED);
		
		lblGyroscopeOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
		lblGyroscopeOverrange.setText(main.messages.getString("gyroscopes"));
		
		icMagnetometerOverrange = new StatusIcon(grpOverrange, SWT.NONE);
		icMagnetometerOverrange.setColour(StatusIcon.RED);
		
		lblMagnetometerOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
		lblMagnetometerOverrange.setText(main.messages.getString("magnetometers"));
		
		icPressureOverrange = new StatusIcon(grpOverrange, SWT.NONE);
		icPressureOverrange.setColour(StatusIcon.RED);
		
		lblPressureOverrange = new Label(grpOverrange, SWT.SHADOW_NONE);
		lblPressureOverrange.setText(main.messages.getString("pressure"));
		
		Group grpAlarms = new Group(grpSystemStatus, SWT.NONE);
		grpAlarms.setLayout(new GridLayout(2, false));
		grpAlarms.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpAlarms.setText(main.messages.getString("alarms"));
		
		icMinimumTemperature = new StatusIcon(grpAlarms, SWT.NONE);
		icMinimumTemperature.setColour(StatusIcon.RED);
		
		lblMinimumTemperature = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblMinimumTemperature.setText(main.messages.getString("minimum_temperature"));
		
		icMaximumTemperature = new StatusIcon(grpAlarms, SWT.NONE);
		icMaximumTemperature.setColour(StatusIcon.RED);
				
		lblMaximumTemperature = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblMaximumTemperature.setText(main.messages.getString("maximum_temperature"));
		
		icLowVoltage = new StatusIcon(grpAlarms, SWT.NONE);
		icLowVoltage.setColour(StatusIcon.RED);
				
		lblLowVoltage = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblLowVoltage.setText(main.messages.getString("low_voltage"));
		
		icHighVoltage = new StatusIcon(grpAlarms, SWT.NONE);
		icHighVoltage.setColour(StatusIcon.RED);
				
		lblHighVoltage = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblHighVoltage.setText(main.messages.getString("high_voltage"));
		
		icGnssAntenna = new StatusIcon(grpAlarms, SWT.NONE);
		icGnssAntenna.setColour(StatusIcon.RED);
		
		lblGnssAntenna = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblGnssAntenna.setText(main.messages.getString("gnss_antenna"));
		
		icSerialPortOverflow = new StatusIcon(grpAlarms, SWT.NONE);
		icSerialPortOverflow.setColour(StatusIcon.RED);
				
		lblSerialPortOverflow = new Label(grpAlarms, SWT.SHADOW_NONE);
		lblSerialPortOverflow.setText(main.messages.getString("serial_port_overflow"));
		
		// The filter group is laid out like the system group, with the same margins and three
		// side-by-side subgroups.
		Group grpFilterStatus = new Group(shell, SWT.NONE);
		GridLayout gl_grpFilterStatus = new GridLayout(3, false);
		gl_grpFilterStatus.marginRight = 5;
		gl_grpFilterStatus.marginTop = 5;
		gl_grpFilterStatus.marginLeft = 5;
		gl_grpFilterStatus.marginBottom = 5;
		grpFilterStatus.setLayout(gl_grpFilterStatus);
		grpFilterStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpFilterStatus.setText(main.messages.getString("filter_status"));
		
		Group grpInitialisation = new Group(grpFilterStatus, SWT.NONE);
		grpInitialisation.setLayout(new GridLayout(2, false));
		grpInitialisation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpInitialisation.setText(main.messages.getString("initialisation"));
		
		// The initialisation, fix and source lights are green, so here a set flag shows green.
		icOrientation = new StatusIcon(grpInitialisation, SWT.NONE);
		icOrientation.setColour(StatusIcon.GREEN);
		
		lblOrientation = new Label(grpInitialisation, SWT.SHADOW_NONE);
		lblOrientation.setText(main.messages.getString("orientation"));
		
		icNavigation = new StatusIcon(grpInitialisation, SWT.NONE);
		icNavigation.setColour(StatusIcon.GREEN);
		
		lblNavigation = new Label(grpInitialisation, SWT.SHADOW_NONE);
		lblNavigation.setText(main.messages.getString("navigation"));
		
		icHeading = new StatusIcon(grpInitialisation, SWT.NONE);
		icHeading.setColour(StatusIcon.GREEN);
		
		lblHeading = new Label(grpInitialisation, SWT.SHADOW_NONE);
		lblHeading.setText(main.messages.getString("heading"));
		
		icTime = new StatusIcon(grpInitialisation, SWT.NONE);
		icTime.setColour(StatusIcon.GREEN);
		
		lblTime = new Label(grpInitialisation, SWT.SHADOW_NONE);
		lblTime.setText(main.messages.getString("time"));
		
		Group grpGnssFix = new Group(grpFilterStatus, SWT.NONE);
		grpGnssFix.setLayout(new GridLayout(2, false));
		grpGnssFix.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpGnssFix.setText(main.messages.getString("gnss_fix"));
		
		// Only the seven fix types that update maps to a gnssFixType value get a light.
		ic2dFix = new StatusIcon(grpGnssFix, SWT.NONE);
		ic2dFix.setColour(StatusIcon.GREEN);
		
		lbl2dFix = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lbl2dFix.setText(main.messages.getString("2d"));
		
		ic3dFix = new StatusIcon(grpGnssFix, SWT.NONE);
		ic3dFix.setColour(StatusIcon.GREEN);
		
		lbl3dFix = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lbl3dFix.setText(main.messages.getString("3d"));
		
		icSbasFix = new StatusIcon(grpGnssFix, SWT.NONE);
		icSbasFix.setColour(StatusIcon.GREEN);
		
		lblSbasFix = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lblSbasFix.setText(main.messages.getString("sbas"));
		
		icDifferential = new StatusIcon(grpGnssFix, SWT.NONE);
		icDifferential.setColour(StatusIcon.GREEN);
		
		lblDifferential = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lblDifferential.setText(main.messages.getString("differential"));
		
		icOmnistar = new StatusIcon(grpGnssFix, SWT.NONE);
		icOmnistar.setColour(StatusIcon.GREEN);
		
		lblOmnistar = new Label(grpGnssFix, SWT.SHADOW_NONE);
		// This text and the RTK Float text are fixed strings and do not come from the messages
		// bundle, so they stay the same in every language.
		lblOmnistar.setText("Omnistar");
		
		icRtkFloat = new StatusIcon(grpGnssFix, SWT.NONE);
		icRtkFloat.setColour(StatusIcon.GREEN);
		
		lblRtkFloat = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lblRtkFloat.setText("RTK Float");
		
		icRtk = new StatusIcon(grpGnssFix, SWT.NONE);
		icRtk.setColour(StatusIcon.GREEN);
		
		lblRtk = new Label(grpGnssFix, SWT.SHADOW_NONE);
		lblRtk.setText(main.messages.getString("rtk"));
		
		Group grpFilterSources = new Group(grpFilterStatus, SWT.NONE);
		grpFilterSources.setLayout(new GridLayout(2, false));
		grpFilterSources.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpFilterSources.setText(main.messages.getString("filter_sources"));
			
		// Each source light is driven by its own boolean flag in update, so several sources can be
		// lit at once.
		icInternalGnss = new StatusIcon(grpFilterSources, SWT.NONE);
		icInternalGnss.setColour(StatusIcon.GREEN);
		
		lblInternalGnss = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblInternalGnss.setText(main.messages.getString("internal_gnss"));
		
		// This icon is driven by packet.magnetometersActive in update.
		icMagneticHeading = new StatusIcon(grpFilterSources, SWT.NONE);
		icMagneticHeading.setColour(StatusIcon.GREEN);
		
		lblMagneticHeading = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblMagneticHeading.setText(main.messages.getString("magnetic_heading"));
		
		icVelocityHeading = new StatusIcon(grpFilterSources, SWT.NONE);
		icVelocityHeading.setColour(StatusIcon.GREEN);
		
		lblVelocityHeading = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblVelocityHeading.setText(main.messages.getString("velocity_heading"));
		
		icAtmosphericAltitude = new StatusIcon(grpFilterSources, SWT.NONE);
		icAtmosphericAltitude.setColour(StatusIcon.GREEN);
		
		lblAtmosphericAltitude = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblAtmosphericAltitude.setText(main.messages.getString("atmospheric_altitude"));
		
		icExternalPosition = new StatusIcon(grpFilterSources, SWT.NONE);
		icExternalPosition.setColour(StatusIcon.GREEN);
		
		lblExternalPosition = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblExternalPosition.setText(main.messages.getString("external_position"));
		
		icExternalVelocity = new StatusIcon(grpFilterSources, SWT.NONE);
		icExternalVelocity.setColour(StatusIcon.GREEN);
		
		lblExternalVelocity = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblExternalVelocity.setText(main.messages.getString("external_velocity"));
		
		icExternalHeading = new StatusIcon(grpFilterSources, SWT.NONE);
		icExternalHeading.setColour(StatusIcon.GREEN);
		
		lblExternalHeading = new Label(grpFilterSources, SWT.SHADOW_NONE);
		lblExternalHeading.setText(main.messages.getString("external_heading"));	
	}
	
	/**
	 * Small status icon
	 */
	public class StatusIcon extends Canvas {
		/**
		 * Colour codes for setColour. If EMPTY is chosen as the colour, paintControl draws the
		 * empty image even when the state is on.
		 */
		public static final int EMPTY = 0;
		public static final int RED = 1;
		public static final int GREEN = 2;
		/**
		 * Cached from the canvas and used both to create the images and to look up the white
		 * system colour while painting.
		 */
		private Display display;
		private Image indicatorGreen;
		private Image indicatorEmpty;
		private Image indicatorRed;
		/**
		 * These defaults mean a new icon paints the empty image until setState(true) is called.
		 */
		private int colour = RED;
		private boolean state = false;
		
		public StatusIcon(Composite parent, int style) {
			// NO_REDRAW_RESIZE stops a repaint when only the size changes, and DOUBLE_BUFFERED
			// draws off-screen before copying, so the image does not flicker.
			super(parent, style | SWT.NO_REDRAW_RESIZE | SWT.DOUBLE_BUFFERED);
			display = getDisplay();
			// Each icon loads its own copies of the three images from the classpath through Main's
			// class loader and owns them until it is disposed. A missing resource gives a null
			// stream, which the SWT Image constructor rejects with an exception.
			indicatorRed = new Image(display, Main.class.getResourceAsStream("/images/redradio.png"));
			indicatorEmpty = new Image(display, Main.class.getResourceAsStream("/images/emptyradio.png")); 
			indicatorGreen = new Image(display, Main.class.getResourceAsStream("/images/greenradio.png"));
			
			// Ties the release of the images to the widget's lifetime, so they are freed whenever
			// the parent window is disposed.
			addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					StatusIcon.this.widgetDisposed(e);
				}
			});
			
			addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					StatusIcon.this.paintControl(e);
				}
			});
		}
		
		/**
		 * Sets the state
		 * @param state - true if active
		 */
		public void setState(Boolean state) {
			// The Boolean is unboxed for this comparison, so a null argument throws a
			// NullPointerException. A repaint happens only when the value actually changes: redraw
			// marks the canvas dirty and update paints it at once.
			if(state != this.state) {
				this.state = state;
				redraw();
				update();
			}
		}
		
		/**
		 * Sets the color
		 * @param colour - RED or GREEN
		 */
		public void setColour(int colour){
			// Works like setState: an unchanged colour causes no repaint. The colours set in
			// createContents differ from the RED default only for the green icons.
			if (colour != this.colour){
				this.colour = colour;
				redraw();
				update();
			}
		}
		
		/**
		 * Sets size of indicator
		 */
		@Override
		public Point computeSize(int wHint, int hHint, boolean changed) {
			// Returns a fixed 15x15 size whatever hints the layout passes, so the grid reserves
			// the same cell for every light.
			return new Point(15,15);
		}
		
		/**
		 * Dispose of images
		 * @param e - Dispose event
		 */
		private void widgetDisposed(DisposeEvent e) {
			// SWT images hold native resources that garbage collection does not free, so each of
			// the three must be disposed here.
			indicatorRed.dispose();
			indicatorEmpty.dispose();
			indicatorGreen.dispose();
		}
		
		/**
		 * Draws the indicator
		 * @param e - PaintEvent
		 */
		private void paintControl(PaintEvent e) {
			// Antialiasing and the white foreground are set up on the event's GC before any image
			// is drawn.
			GC gc = e.gc;
			gc.setAntialias(SWT.ON);
			gc.setTextAntialias(SWT.ON);
			gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
			
			// Set indicator colour according to state
			if(state) {
				// The image is chosen as follows. Off gives empty. On with GREEN gives green. On
				// with RED gives red. On with any other colour code, such as EMPTY, gives empty.
				if(colour == GREEN) {
					gc.drawImage(indicatorGreen, 0, 0);	
				}
				else if(colour == RED) {
					gc.drawImage(indicatorRed, 0, 0);	
				}
				else {
					gc.drawImage(indicatorEmpty, 0, 0);
				}
			} 
			else {
				gc.drawImage(indicatorEmpty, 0, 0);
			}
		}
	}
}
