/*
 * Shows a window that tracks the navigation position from each incoming ANPacket20: latitude and
 * longitude, north and east offsets in metres from an anchor point, ellipsoidal and MSL height,
 * and the north, east and down standard deviations, each plotted over a rolling history. Packets
 * reach updatePosition from outside the UI thread; it pushes samples into the history buffers,
 * turns radian offsets into metres with the scale factors that setStartPosition computes for the
 * anchor, and hands the widget refresh to the SWT display thread through asyncExec.
 * updateGeoidHeight stores the offset used for the MSL label. open builds the widgets only once;
 * createContents also starts a 2-second timer that sends a packet through main.transmitData, and
 * disposing the shell cancels that timer and sets shell back to null so the next open rebuilds the
 * window.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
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
import org.swtchart.Chart;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;

public class PositionGraph {
	/**
	 * Capacity given to every history buffer, and also the number of zero samples the Reset button
	 * pushes to clear the north and east traces.
	 */
	private static final int historySamples = 300;
	
	/**
	 * WGS84 ellipsoid parameters; setStartPosition uses the semi-major axis and the first
	 * eccentricity squared to get the radii of curvature.
	 */
	private final static double WGS84_SEMIMAJOR = 6378137.0;
	private final static double WGS84_SEMIMINOR = 6356752.3142;
	private final static double WGS84_FLATTENING = 0.0033528106718309896;
	private final static double WGS84_ECCENTRICITY2 = 0.006694380004260835;
	
	/**
	 * Stays null while no window exists. updatePosition checks it to decide whether to post a UI
	 * refresh, and the dispose listener resets it so open builds new widgets.
	 */
	private Shell shell = null;
	private Main main;
	private Label altitudeText;
	private Label heightText;
	private Label positionNorthText;
	private Label positionEastText;
	private Label positionErrorNorthText;
	private Label positionErrorEastText;
	private Label positionErrorDownText;
	private Button btnClear;
	private Chart positionChart;
	private Chart heightChart;
	private Chart positionErrorChart;
	/**
	 * Index 0 is north metres, 1 is east metres, 2 is the raw position[2] height; all three are
	 * read by the charts.
	 */
	private LinkedList positionHistory[];
	/**
	 * North, east and down position standard deviations, in the order of
	 * positionStandardDeviation.
	 */
	private LinkedList positionErrorHistory[];
	/**
	 * Subtracted from the packet height to give the MSL label; geoidHeightSet keeps that label
	 * blank until a value has been stored.
	 */
	private float geoidHeight = 0.0f;
	private Boolean geoidHeightSet = false;
	/**
	 * Anchor latitude and longitude in radians. It is null until an initialised packet arrives,
	 * and it becomes null again after Reset, which makes the next initialised packet re-anchor.
	 */
	private double startPosition[];
	/**
	 * Metres per radian of latitude (index 0) and longitude (index 1) at the anchor, so a radian
	 * difference times this gives metres.
	 */
	private double geodeticScaling[];
	/**
	 * Latest packet received. A default instance is created so that createContents can format its
	 * labels before any real packet has arrived.
	 */
	private ANPacket20 anPacket20;
	private double position[];
	private Label lblLatitude;
	private Label latitudeText;
	private Label longitudeText;

	/**
	 * Allocates three history buffers of each kind, so the charts always have arrays to show even
	 * before data arrives.
	 */
	public PositionGraph(Main main) {
		this.main = main;
		anPacket20 = new ANPacket20();
		positionHistory = new LinkedList[3];
		positionErrorHistory = new LinkedList[3];
		position = new double[2];
		position[0] = 0.0;
		position[1] = 0.0;
		for(int i=0; i<3; i++) {
			positionHistory[i] = new LinkedList(historySamples);
			positionErrorHistory[i] = new LinkedList(historySamples);
		}
	}

	/**
	 * The first call builds the widgets and starts the request timer; later calls only reopen the
	 * existing shell.
	 */
	public void open() {
		if(shell == null) {
			createContents();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}
	
	/**
	 * Reads a float from the first four data bytes. The check uses the status of the most recently
	 * stored ANPacket20, so a geoid height that arrives before the filter reports initialised is
	 * dropped.
	 */
	public void updateGeoidHeight(ANPacket packet) {
		if(anPacket20.status.insFilterInitialised) {
			geoidHeight = TypeConversion.bytesToFloat(packet.data, 0);
			geoidHeightSet = true;
		}
	}

	/**
	 * Error and height samples are pushed on every packet, even before an anchor exists; north and
	 * east samples are pushed only once an anchor is set and the point lies within range.
	 */
	public void updatePosition(ANPacket20 anPacket20) {
		this.anPacket20 = anPacket20;
		for(int i=0; i<3; i++) {
			positionErrorHistory[i].pushPop(anPacket20.positionStandardDeviation[i]);
		}
		positionHistory[2].pushPop(anPacket20.position[2]);
		// The packet that sets the anchor pushes no north or east sample. Its offset is zero by
		// definition, and setStartPosition zeroes position.
		if(startPosition == null) {
			if(anPacket20.status.insFilterInitialised) {
				setStartPosition();
			}
		} else {
			// Offset from the start position in metres
			double north = (anPacket20.position[0] - startPosition[0]) * geodeticScaling[0];
			// Example at the equator: geodeticScaling is about 6335439 m/rad north and 6378137
			// m/rad east, so a difference of 1e-6 rad gives about 6.34 m north and 6.38 m east,
			// leaving out the height term.
			double east = (anPacket20.position[1] - startPosition[1]) * geodeticScaling[1];
			// Once more than 10km from the start position, reset the start position
			if(Math.sqrt((north*north)+(east*east)) > 10000.0){
				setStartPosition();
			} else {
				position[0] = north;
				position[1] = east;
				positionHistory[0].pushPop(north);
				positionHistory[1].pushPop(east);
			}
		}
		// Only posts work when a window exists. SWT widgets may only be touched on the display
		// thread, hence asyncExec.
		if(shell != null) {
			main.display.asyncExec(new Runnable(){
				public void run() {
					// Checked again because the window may be disposed between the post and the
					// run. The runnable reads the anPacket20 field when it runs, so it shows
					// whatever packet is newest at that moment.
					if(shell != null) {
						// Put data into the text boxes
						latitudeText.setText(String.format(Locale.ENGLISH, "%.6f", PositionGraph.this.anPacket20.position[0]*180.0/Math.PI));
						longitudeText.setText(String.format(Locale.ENGLISH, "%.6f", PositionGraph.this.anPacket20.position[1]*180.0/Math.PI));
						positionNorthText.setText(String.format(Locale.ENGLISH, "%.3f", position[0]));
						positionEastText.setText(String.format(Locale.ENGLISH, "%.3f", position[1]));
						heightText.setText(String.format(Locale.ENGLISH, "%.3f", PositionGraph.this.anPacket20.position[2]));
						if(geoidHeightSet) {
							// MSL height is the ellipsoidal height minus the stored geoid height.
							altitudeText.setText(String.format(Locale.ENGLISH, "%.3f", PositionGraph.this.anPacket20.position[2] - PositionGraph.this.geoidHeight));
						}
						positionErrorNorthText.setText(String.format(Locale.ENGLISH, "%.3f", PositionGraph.this.anPacket20.positionStandardDeviation[0]));
						positionErrorEastText.setText(String.format(Locale.ENGLISH, "%.3f", PositionGraph.this.anPacket20.positionStandardDeviation[1]));
						positionErrorDownText.setText(String.format(Locale.ENGLISH, "%.3f", PositionGraph.this.anPacket20.positionStandardDeviation[2]));
						// Update the graphs
						positionChart.getSeriesSet().getSeries("P").setXSeries(positionHistory[1].getArray());
						positionChart.getSeriesSet().getSeries("P").setYSeries(positionHistory[0].getArray());
						// Rescales the axes to the new data before redrawing, because the
						// histories change range as the vehicle moves.
						positionChart.getAxisSet().adjustRange();
						positionChart.redraw();
						heightChart.getSeriesSet().getSeries("H").setYSeries(positionHistory[2].getArray());
						heightChart.getAxisSet().adjustRange();
						heightChart.redraw();
						positionErrorChart.getSeriesSet().getSeries("N").setYSeries(positionErrorHistory[0].getArray());
						positionErrorChart.getSeriesSet().getSeries("E").setYSeries(positionErrorHistory[1].getArray());
						positionErrorChart.getSeriesSet().getSeries("D").setYSeries(positionErrorHistory[2].getArray());
						positionErrorChart.getAxisSet().adjustRange();
						positionErrorChart.redraw();
					}
				}
			});
		}
	}
	
	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// Opened as a child of the main shell and given its icon.
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(800, 800);
		shell.setText(main.messages.getString("position"));
		shell.setImage(main.shell.getImage());
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// A negative delay cancels the pending timerExec for this Runnable, which stops
				// the periodic transmissions while the window is closed.
				main.display.timerExec(-1, PositionGraph.this.timer);
				shell.dispose();
				shell = null;
			}
		});
		shell.setLayout(new GridLayout(1, false));
		
		Group grpPosition = new Group(shell, SWT.NONE);
		grpPosition.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Three columns: the chart takes the first column across several rows, and each later row
		// fills the other two columns with a caption and a value. The empty labels and spacers
		// fill cells so these pairs stay aligned.
		grpPosition.setLayout(new GridLayout(3, false));
		grpPosition.setText(main.messages.getString("position"));
		
		positionChart = new Chart(grpPosition, SWT.NONE);
		positionChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 7));
		positionChart.getTitle().setVisible(false);
		positionChart.getLegend().setVisible(false);
		positionChart.getAxisSet().getXAxis(0).getTitle().setText(main.messages.getString("metres") + " " + main.messages.getString("east"));
		positionChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres") + " " + main.messages.getString("north"));
		Label spacer = new Label(grpPosition, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		
		new Label(grpPosition, SWT.NONE);
		
		lblLatitude = new Label(grpPosition, SWT.NONE);
		lblLatitude.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLatitude.setText(main.messages.getString("latitude") + ":");
		
		latitudeText = new Label(grpPosition, SWT.NONE);
		// Before the first packet this shows the values of the default ANPacket20.
		latitudeText.setText(String.format(Locale.ENGLISH, "%.6f", anPacket20.position[0]*180.0/Math.PI));
		GridData gd_latitudeText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_latitudeText.widthHint = 100;
		latitudeText.setLayoutData(gd_latitudeText);
		
		Label lblLongitude = new Label(grpPosition, SWT.NONE);
		lblLongitude.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLongitude.setText(main.messages.getString("longitude") + ":");
		
		longitudeText = new Label(grpPosition, SWT.NONE);
		longitudeText.setText(String.format(Locale.ENGLISH, "%.6f", anPacket20.position[1]*180.0/Math.PI));
		GridData gd_longitudeText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_longitudeText.widthHint = 100;
		longitudeText.setLayoutData(gd_longitudeText);
		
		Label lblPN = new Label(grpPosition, SWT.NONE);
		lblPN.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPN.setText(main.messages.getString("north") + ":");
		
		positionNorthText = new Label(grpPosition, SWT.NONE);
		GridData gd_positionNorthText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_positionNorthText.widthHint = 100;
		positionNorthText.setLayoutData(gd_positionNorthText);
		positionNorthText.setText(String.format(Locale.ENGLISH, "%.3f", position[0]));
		
		Label lblPE = new Label(grpPosition, SWT.NONE);
		lblPE.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPE.setText(main.messages.getString("east") + ":");
		
		positionEastText = new Label(grpPosition, SWT.NONE);
		GridData gd_positionEastText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_positionEastText.widthHint = 100;
		positionEastText.setLayoutData(gd_positionEastText);
		positionEastText.setText(String.format(Locale.ENGLISH, "%.3f", position[1]));
		
		new Label(grpPosition, SWT.NONE);
		
		btnClear = new Button(grpPosition, SWT.NONE);
		// Clears the anchor, then pushes historySamples zeros to flush the whole north and east
		// trace. Height and error histories are left as they are.
		btnClear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Reset
				startPosition = null;
				for(int i=0; i<historySamples; i++) {
					positionHistory[0].pushPop(0.0);
					positionHistory[1].pushPop(0.0);
				}
			}
		});
		btnClear.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnClear.setText(main.messages.getString("reset"));

		spacer = new Label(grpPosition, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		
		new Label(grpPosition, SWT.NONE);
		
		// The series names "P", "H", "N", "E" and "D" are the keys updatePosition uses in
		// getSeries, so renaming one here breaks the refresh.
		ILineSeries lineSeries = (ILineSeries)positionChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "P");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setXSeries(positionHistory[1].getArray());
		lineSeries.setYSeries(positionHistory[0].getArray());
		positionChart.getAxisSet().adjustRange();

		Group grpHeight = new Group(shell, SWT.NONE);
		grpHeight.setLayout(new GridLayout(3, false));
		grpHeight.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpHeight.setText(main.messages.getString("height"));
		
		heightChart = new Chart(grpHeight, SWT.NONE);
		heightChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4));
		heightChart.getTitle().setVisible(false);
		heightChart.getLegend().setVisible(false);
		heightChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		heightChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres"));
		new Label(grpHeight, SWT.NONE);
		spacer = new Label(grpHeight, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		
		Label lblHeight = new Label(grpHeight, SWT.NONE);
		lblHeight.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeight.setText(main.messages.getString("height") + ":");
		
		heightText = new Label(grpHeight, SWT.NONE);
		GridData gd_heightText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_heightText.widthHint = 80;
		heightText.setLayoutData(gd_heightText);
		heightText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.position[2]));

		
		Label lblAltitude = new Label(grpHeight, SWT.NONE);
		lblAltitude.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAltitude.setText("MSL Height:");
		
		altitudeText = new Label(grpHeight, SWT.NONE);
		GridData gd_altitudeText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_altitudeText.widthHint = 80;
		altitudeText.setLayoutData(gd_altitudeText);
		// Left blank until a geoid height has been stored, so no misleading MSL value appears.
		if(geoidHeightSet) {
			altitudeText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.position[2] - geoidHeight));
		}

		
		new Label(grpHeight, SWT.NONE);
		spacer = new Label(grpHeight, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		
		// A single red series plots the height history against sample index.
		lineSeries = (ILineSeries)heightChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "H");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(positionHistory[2].getArray());
		heightChart.getAxisSet().adjustRange();
		
		Group grpPositionError = new Group(shell, SWT.NONE);
		grpPositionError.setLayout(new GridLayout(3, false));
		grpPositionError.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpPositionError.setText(main.messages.getString("position_error"));
		
		positionErrorChart = new Chart(grpPositionError, SWT.NONE);
		positionErrorChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		positionErrorChart.getTitle().setVisible(false);
		positionErrorChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		positionErrorChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres"));
		spacer = new Label(grpPositionError, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		
		new Label(grpPositionError, SWT.NONE);
		
		Label lblNPE = new Label(grpPositionError, SWT.NONE);
		lblNPE.setText(main.messages.getString("north") + ":");
		
		positionErrorNorthText = new Label(grpPositionError, SWT.NONE);
		GridData gd_positionErrorNorthText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_positionErrorNorthText.widthHint = 80;
		positionErrorNorthText.setLayoutData(gd_positionErrorNorthText);
		positionErrorNorthText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.positionStandardDeviation[0]));
		
		Label lblEPE = new Label(grpPositionError, SWT.NONE);
		lblEPE.setText(main.messages.getString("east") + ":");
		
		positionErrorEastText = new Label(grpPositionError, SWT.NONE);
		GridData gd_positionErrorEastText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_positionErrorEastText.widthHint = 80;
		positionErrorEastText.setLayoutData(gd_positionErrorEastText);
		positionErrorEastText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.positionStandardDeviation[1]));
		
		Label lblDPE = new Label(grpPositionError, SWT.NONE);
		lblDPE.setText(main.messages.getString("down") + ":");
		
		positionErrorDownText = new Label(grpPositionError, SWT.NONE);
		GridData gd_positionErrorDownText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_positionErrorDownText.widthHint = 80;
		positionErrorDownText.setLayoutData(gd_positionErrorDownText);
		positionErrorDownText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.positionStandardDeviation[2]));
		
		spacer = new Label(grpPositionError, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		
		new Label(grpPositionError, SWT.NONE);

		// The three error series are coloured red, green and blue for north, east and down; the
		// legend stays visible on this chart to tell them apart.
		lineSeries = (ILineSeries)positionErrorChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "N");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(positionErrorHistory[0].getArray());
		lineSeries = (ILineSeries)positionErrorChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "E");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(positionErrorHistory[1].getArray());
		lineSeries = (ILineSeries)positionErrorChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "D");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(positionErrorHistory[2].getArray());
		positionErrorChart.getAxisSet().adjustRange();
		
		// Each run encodes a packet with data byte 54, sends it through main.transmitData, and
		// then schedules itself again 2000 ms later.
		timer = new Runnable() {
			public void run() {
				ANPacket output = new ANPacket(1, 1);
				output.data[0] = 54;
				main.transmitData(ANPacketDecoder.packetEncode(output));
				main.display.timerExec(2000, this);
			}
		};
		// Running once right away sends the first packet as soon as the window opens instead of
		// after the first delay.
		timer.run();
	}
	/**
	 * Kept as a field so the dispose listener can cancel the same Runnable instance that timerExec
	 * scheduled.
	 */
	private Runnable timer;
	
	/**
	 * Anchors on the latest packet and computes the two scale factors from the anchor latitude and
	 * height, so later offsets are measured in metres relative to this point.
	 */
	private void setStartPosition() {
		startPosition = new double[2];
		geodeticScaling = new double[2];
		startPosition[0] = anPacket20.position[0];
		startPosition[1] = anPacket20.position[1];
		// Radii of curvature
		double sinLatitude = Math.sin(startPosition[0]);
		// Meridional radius M = a(1−e²)/(1−e²sin²φ)^1.5 plus height. At φ = 0 this is 6378137 ×
		// 0.9933056 ≈ 6335439 m per radian.
		geodeticScaling[0] = WGS84_SEMIMAJOR*(1.0-WGS84_ECCENTRICITY2)/Math.pow(1-WGS84_ECCENTRICITY2*sinLatitude*sinLatitude, 3.0/2.0)+anPacket20.position[2];
		// Prime-vertical radius N = a/√(1−e²sin²φ) plus height, times cos φ for the shorter
		// parallel circle. At 60° latitude this is about 6394209 × 0.5 ≈ 3197105 m per radian.
		geodeticScaling[1] = (WGS84_SEMIMAJOR/Math.sqrt(1-WGS84_ECCENTRICITY2*sinLatitude*sinLatitude)+anPacket20.position[2])*Math.cos(startPosition[0]);
		// The offset is cleared, as the new anchor is the current position.
		position[0] = 0.0;
		position[1] = 0.0;
	}
}
