/*
 * Keeps rolling histories of velocity, acceleration and g-force from ANPacket20 updates and shows
 * them as line charts with current numeric readouts in a child window. update pushes every packet
 * into the histories whether or not the window is open, then queues widget changes onto the
 * display thread. createContents builds the charts from those same histories and from the last
 * stored packet. The dispose listener clears the shell field so open can rebuild everything.
 * update finds chart series by the names given in createContents.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket20;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.swtchart.Chart;
import org.swtchart.ILineSeries;
import org.swtchart.ILineSeries.PlotSymbolType;
import org.swtchart.ISeries.SeriesType;

public class VelocityAccelerationGraph {
	/**
	 * Size given to every history list; the charts plot whatever those lists return from getArray.
	 */
	private static final int historySamples = 50;

	/**
	 * Null until open builds the window and again after it is disposed; open and update branch on
	 * it to decide whether widgets exist.
	 */
	private Shell shell = null;

	private Main main;
	private Label accelerationXText;
	private Label accelerationYText;
	private Label accelerationZText;
	private Label velocityNorthText;
	private Label velocityEastText;
	private Label velocityDownText;
	private Label gForceText;
	private Chart velocityChart;
	private Chart accelerationChart;
	private Chart gForceChart;

	/**
	 * Indexes 0, 1 and 2 hold north, east and down, matching anPacket20.velocity and the N, E and
	 * D series.
	 */
	private LinkedList[] velocityHistory;		// In m/s
	/**
	 * Indexes 0, 1 and 2 hold X, Y and Z, matching anPacket20.acceleration and the series of the
	 * same names.
	 */
	private LinkedList[] accelerationHistory;	// In m/s/s
	private LinkedList gForceHistory;

	/**
	 * Latest packet; read by createContents for the first readouts and by queued update tasks,
	 * which show whatever packet is stored when they run.
	 */
	private ANPacket20 anPacket20;

	public VelocityAccelerationGraph(Main main) {
		this.main = main;
		// Gives createContents values to format even if the window is opened before any update
		// arrives.
		anPacket20 = new ANPacket20();		// Set up the locally held packet
		velocityHistory = new LinkedList[3];
		accelerationHistory = new LinkedList[3];
		gForceHistory = new LinkedList(historySamples);
		// All lists exist from construction, so update can push samples before the window is ever
		// opened.
		for (int i = 0; i < 3; i++) {
			velocityHistory[i] = new LinkedList(historySamples);
			accelerationHistory[i] = new LinkedList(historySamples);
		}
	}

	public void open() {
		if (shell == null) {
			createContents();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}

	// Update the velocity, acceleration and g-force charts based on an ANPacket20
	public void update(ANPacket20 anPacket20) {
		// Stored in the field rather than captured, so if several updates arrive before a queued
		// task runs, that task shows the newest values.
		this.anPacket20 = anPacket20;

		// Push everything to the histories
		for (int i = 0; i < 3; i++) {
			// Histories advance even with no window, so a window opened later already shows recent
			// samples.
			velocityHistory[i].pushPop(anPacket20.velocity[i]);
			accelerationHistory[i].pushPop(anPacket20.acceleration[i]);
		}
		gForceHistory.pushPop(anPacket20.gForce);

		// SWT widgets may only be touched on the display thread, hence asyncExec; skipping when
		// closed avoids queueing work for widgets that do not exist.
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					// The window may be disposed between queueing this task and running it, which
					// would leave the widget fields pointing at disposed controls.
					if (shell != null) {		// Check the shell isn't null again
						// Update the numbers
						velocityNorthText.setText(String.format(Locale.ENGLISH, "%.3f", VelocityAccelerationGraph.this.anPacket20.velocity[0]));
						// Locale.ENGLISH keeps a dot as decimal separator whatever the default
						// locale, and %.3f rounds to three places, so 1.23456 shows as 1.235.
						velocityEastText.setText(String.format(Locale.ENGLISH, "%.3f", VelocityAccelerationGraph.this.anPacket20.velocity[1]));
						velocityDownText.setText(String.format(Locale.ENGLISH, "%.3f", VelocityAccelerationGraph.this.anPacket20.velocity[2]));
						accelerationXText.setText(String.format(Locale.ENGLISH, "%.3f", VelocityAccelerationGraph.this.anPacket20.acceleration[0]));
						accelerationYText.setText(String.format(Locale.ENGLISH, "%.3f", VelocityAccelerationGraph.this.anPacket20.acceleration[1]));
						accelerationZText.setText(String.format(Locale.ENGLISH, "%.3f", VelocityAccelerationGraph.this.anPacket20.acceleration[2]));
						gForceText.setText(String.format(Locale.ENGLISH, "%.3f", VelocityAccelerationGraph.this.anPacket20.gForce));

						// Update the velocity chart
						velocityChart.getSeriesSet().getSeries("N").setYSeries(velocityHistory[0].getArray());
						// Names must match those passed to createSeries in createContents, or the
						// lookup finds no series.
						velocityChart.getSeriesSet().getSeries("E").setYSeries(velocityHistory[1].getArray());
						velocityChart.getSeriesSet().getSeries("D").setYSeries(velocityHistory[2].getArray());
						// Rescales the axes to the new data so changing values stay in view;
						// redraw then repaints with the replaced series.
						velocityChart.getAxisSet().adjustRange();
						velocityChart.redraw();

						// Update the acceleration chart
						accelerationChart.getSeriesSet().getSeries("X").setYSeries(accelerationHistory[0].getArray());
						accelerationChart.getSeriesSet().getSeries("Y").setYSeries(accelerationHistory[1].getArray());
						accelerationChart.getSeriesSet().getSeries("Z").setYSeries(accelerationHistory[2].getArray());
						accelerationChart.getAxisSet().adjustRange();
						accelerationChart.redraw();

						// Update the g-force chart
						gForceChart.getSeriesSet().getSeries("G").setYSeries(gForceHistory.getArray());
						// Only one series here, so its legend was hidden in createContents.
						gForceChart.getAxisSet().adjustRange();
						gForceChart.redraw();
					}
				}
			});
		}
	}

	/**
	 * Builds the window as a child of the main shell with three groups stacked in a one-column
	 * grid, each putting its chart in the first column and readouts beside it. Called from open
	 * only when shell is null, on the display thread.
	 */
	protected void createContents() {
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setSize(800, 800);
		shell.setText(main.messages.getString("velocity_and_acceleration"));
		shell.setImage(main.shell.getImage());
       	// Clearing shell lets open rebuild all widgets and makes update stop queueing work for
       	// this window.
       	shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
			}
		});
		shell.setLayout(new GridLayout(1, false));

		Group grpVelocity = new Group(shell, SWT.NONE);
		grpVelocity.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Three columns: the chart, then label and value pairs beside it.
		grpVelocity.setLayout(new GridLayout(3, false));
		grpVelocity.setText(main.messages.getString("velocity"));

		// **********************************************************VELOCITY CHART
		velocityChart = new Chart(grpVelocity, SWT.NONE);
		// Vertical span of five matches the right-hand rows built below: top spacer, north, east,
		// down, bottom spacer; changing those rows needs this span changed too.
		velocityChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		velocityChart.getTitle().setVisible(false);
		velocityChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);		// Hide the X axis title
		velocityChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres_per_second"));

		// Padding
		Label spacer = new Label(grpVelocity, SWT.NONE);
		// This spacer grabs extra vertical space, as does its twin after the down row, so the
		// three readouts sit vertically centred beside the chart.
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		// Empty cell filling the third column so the next label starts a new row.
		new Label(grpVelocity, SWT.NONE);

		// North value and label
		Label lblVelocityNorth = new Label(grpVelocity, SWT.NONE);
		lblVelocityNorth.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblVelocityNorth.setText(main.messages.getString("north") + ":");
		velocityNorthText = new Label(grpVelocity, SWT.NONE);
		GridData gd_velocityNorthText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		// Fixed width reserves room for the value, so later setText calls with longer numbers are
		// not clipped, as update never relays out the window.
		gd_velocityNorthText.widthHint = 80;
		velocityNorthText.setLayoutData(gd_velocityNorthText);
		// Shows the stored packet: the default one if no update has arrived yet, otherwise the
		// latest.
		velocityNorthText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.velocity[0]));

		// East value and label
		Label lblVelocityEast = new Label(grpVelocity, SWT.NONE);
		lblVelocityEast.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblVelocityEast.setText(main.messages.getString("east") + ":");
		velocityEastText = new Label(grpVelocity, SWT.NONE);
		GridData gd_velocityEastText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);		// Preserve the width
		gd_velocityEastText.widthHint = 80;
		velocityEastText.setLayoutData(gd_velocityEastText);
		velocityEastText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.velocity[1]));

		// Down label and value
		Label lblVelocityDown = new Label(grpVelocity, SWT.NONE);
		lblVelocityDown.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblVelocityDown.setText(main.messages.getString("down") + ":");
		velocityDownText = new Label(grpVelocity, SWT.NONE);
		GridData gd_velocityDownText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);		// Preserve the width
		gd_velocityDownText.widthHint = 80;
		velocityDownText.setLayoutData(gd_velocityDownText);
		velocityDownText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.velocity[2]));

		// Padding
		spacer = new Label(grpVelocity, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		new Label(grpVelocity, SWT.NONE);		// An empty label in the last grid position
		
		// Red, green and blue follow axis order here and in the acceleration chart.
		ILineSeries lineSeries = (ILineSeries) velocityChart.getSeriesSet().createSeries(SeriesType.LINE, "N");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		// Seeded with the current history so a window opened after updates shows them at once.
		lineSeries.setYSeries(velocityHistory[0].getArray());
		lineSeries = (ILineSeries) velocityChart.getSeriesSet().createSeries(SeriesType.LINE, "E");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(velocityHistory[1].getArray());
		lineSeries = (ILineSeries) velocityChart.getSeriesSet().createSeries(SeriesType.LINE, "D");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(velocityHistory[2].getArray());

		// Fits the axes to the initial data before the window is first shown.
		velocityChart.getAxisSet().adjustRange();

		// **********************************************************ACCELERATION CHART
		Group grpAcceleration = new Group(shell, SWT.NONE);
		// Same three-column arrangement as the velocity group: the chart spans five rows beside
		// spacer, X, Y, Z and spacer rows.
		grpAcceleration.setLayout(new GridLayout(3, false));
		grpAcceleration.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpAcceleration.setText(main.messages.getString("acceleration"));

		accelerationChart = new Chart(grpAcceleration, SWT.NONE);
		accelerationChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		accelerationChart.getTitle().setVisible(false);
		accelerationChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);		// Hide the X axis title
		accelerationChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres_per_second_per_second"));

		// Padding
		spacer = new Label(grpAcceleration, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		new Label(grpAcceleration, SWT.NONE);		// An empty label in the last grid position

		Label lblAX = new Label(grpAcceleration, SWT.NONE);
		lblAX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAX.setText("X:");
		accelerationXText = new Label(grpAcceleration, SWT.NONE);
		GridData gd_accelerationXText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);		// Preserve the width
		gd_accelerationXText.widthHint = 80;
		accelerationXText.setLayoutData(gd_accelerationXText);
		accelerationXText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.acceleration[0]));

		Label lblAY = new Label(grpAcceleration, SWT.NONE);
		lblAY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAY.setText("Y:");
		accelerationYText = new Label(grpAcceleration, SWT.NONE);
		GridData gd_accelerationYText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);		// Preserve the width
		gd_accelerationYText.widthHint = 80;
		accelerationYText.setLayoutData(gd_accelerationYText);
		accelerationYText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.acceleration[1]));

		Label lblAZ = new Label(grpAcceleration, SWT.NONE);
		lblAZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAZ.setText("Z:");
		accelerationZText = new Label(grpAcceleration, SWT.NONE);
		GridData gd_accelerationZText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);		// Preserve the width
		gd_accelerationZText.widthHint = 80;
		accelerationZText.setLayoutData(gd_accelerationZText);
		accelerationZText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.acceleration[2]));

		// Padding
		spacer = new Label(grpAcceleration, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		new Label(grpAcceleration, SWT.NONE);		// An empty label in the last grid position

		// Named X, Y and Z to match the lookups in update.
		lineSeries = (ILineSeries) accelerationChart.getSeriesSet().createSeries(SeriesType.LINE, "X");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(accelerationHistory[0].getArray());
		lineSeries = (ILineSeries) accelerationChart.getSeriesSet().createSeries(SeriesType.LINE, "Y");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(accelerationHistory[1].getArray());
		lineSeries = (ILineSeries) accelerationChart.getSeriesSet().createSeries(SeriesType.LINE, "Z");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(accelerationHistory[2].getArray());

		accelerationChart.getAxisSet().adjustRange();

		// **********************************************************G-FORCE CHART
		Group grpGForce = new Group(shell, SWT.NONE);
		// Two columns only, since the g-force value has no caption label; the chart spans three
		// rows of spacer, value and spacer.
		grpGForce.setLayout(new GridLayout(2, false));
		grpGForce.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpGForce.setText(main.messages.getString("g_force"));

		gForceChart = new Chart(grpGForce, SWT.NONE);
		gForceChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3));
		gForceChart.getTitle().setVisible(false);
		// Legend hidden because the single G series needs no key.
		gForceChart.getLegend().setVisible(false);
		gForceChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);		// Hide the X axis title
		gForceChart.getAxisSet().getYAxis(0).getTitle().setText("g");

		// Padding
		spacer = new Label(grpGForce, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		gForceText = new Label(grpGForce, SWT.NONE);
		GridData gd_gForceText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_gForceText.widthHint = 80;
		gForceText.setLayoutData(gd_gForceText);
		gForceText.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.gForce));

		// Padding
		spacer = new Label(grpGForce, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));

		// Named G to match the lookup in update.
		lineSeries = (ILineSeries) gForceChart.getSeriesSet().createSeries(SeriesType.LINE, "G");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(gForceHistory.getArray());

		// Fits the axes to the initial g-force history before the window is first shown.
		gForceChart.getAxisSet().adjustRange();
	}
}
