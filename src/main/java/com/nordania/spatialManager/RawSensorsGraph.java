/*
 * Shows a window of raw sensor readings taken from ANPacket28 packets: three-axis accelerometer,
 * gyroscope and magnetometer values, plus pressure and two temperatures, each as text labels and
 * as rolling line charts. update stores the latest packet and pushes every axis value into its own
 * LinkedList history, replacing non-finite values with zero and converting gyroscope rates to
 * degrees per second. While the window exists, update also queues a widget refresh on the SWT
 * display thread. open builds the widgets through createContents on the first call and reopens the
 * same shell after that; a dispose listener clears the shell reference so the next open rebuilds
 * everything. The histories are never reset, so a rebuilt window starts from the samples already
 * collected.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket28;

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

/**
 * update keeps filling the histories whether or not the window is open; only the widget refresh
 * depends on shell being non-null.
 */
public class RawSensorsGraph {

	/**
	 * Capacity handed to every history buffer, so each chart series is built from a buffer
	 * constructed with 50 slots.
	 */
	private static final int historySamples = 50;

	/* Main objects */
	private Shell shell = null;
	/**
	 * Supplies the parent shell, the display used for colours and asyncExec, and the messages
	 * bundle for all translated titles.
	 */
	private Main main;

	/**
	 * Value labels beside each chart; they exist only while the shell exists and are rewritten on
	 * every refresh.
	 */
	private Label gyroscopeXText;
	private Label gyroscopeYText;
	private Label gyroscopeZText;
	private Label accelerometerXText;
	private Label accelerometerYText;
	private Label accelerometerZText;
	private Label magnetometerXText;
	private Label magnetometerYText;
	private Label magnetometerZText;
	private Label pressureText;
	private Label pressureTemperatureText;
	private Label imuTemperatureText;

	/**
	 * One chart per sensor group; the accelerometer, gyroscope and magnetometer charts each hold
	 * series named "X", "Y" and "Z", which update looks up by name.
	 */
	private Chart accelerometersChart;
	private Chart gyroscopesChart;
	private Chart magnetometersChart;
	private Chart pressureChart;

	/**
	 * Index 0, 1 and 2 hold the X, Y and Z axis, matching the series names and the red, green and
	 * blue line colours.
	 */
	private LinkedList accelerometersHistory[];
	private LinkedList gyroscopesHistory[];
	private LinkedList magnetometersHistory[];
	private LinkedList pressureHistory;

	/**
	 * Most recent packet; the queued refresh reads this field when it runs, not the argument given
	 * to the update call that queued it.
	 */
	private ANPacket28 anPacket28;

	/**
	 * Set up the sensor history buffers.
	 */
	public RawSensorsGraph(Main main) {
		this.main = main;
		// A default packet gives createContents values to format into the labels if the window is
		// opened before any update.
		this.anPacket28 = new ANPacket28();
		accelerometersHistory = new LinkedList[3];
		gyroscopesHistory = new LinkedList[3];
		magnetometersHistory = new LinkedList[3];
		// Pressure is a single value, so it gets one buffer instead of a three-element array.
		pressureHistory = new LinkedList(historySamples);
		for (int i = 0; i < 3; i++) {
			accelerometersHistory[i] = new LinkedList(historySamples);
			gyroscopesHistory[i] = new LinkedList(historySamples);
			magnetometersHistory[i] = new LinkedList(historySamples);
		}
	}

	/* Open the Raw sensors window */
	public void open() {
		// First call builds the widgets and lays them out once; later calls only reopen the
		// existing shell.
		if (shell == null) {
			createContents();
			shell.open();
			shell.layout();
		} else {
			// Also reached after the window was closed, because the dispose listener sets shell
			// back to null, which sends the next open through createContents again.
			shell.open();
		}
	}

	public void update(ANPacket28 anPacket28) {
		// Stored before the histories change so a refresh queued by this call, or by an earlier
		// one, shows the latest packet.
		this.anPacket28 = anPacket28;
		for (int i = 0; i < 3; i++) {
			// Infinite or NaN readings go into the history as 0.0, which keeps the chart data
			// finite; the labels below still format the raw value, so they can show "NaN" or
			// "Infinity".
			if (!(Float.isInfinite(anPacket28.accelerometers[i]) || Float
					.isNaN(anPacket28.accelerometers[i]))) {
				accelerometersHistory[i].pushPop(anPacket28.accelerometers[i]);
			} else {
				accelerometersHistory[i].pushPop(0.0);
			}
			// The history keeps degrees per second: a reading of 1.0 rad/s becomes 1.0 * 180 / π ≈
			// 57.2958, the same figure the gyroscope label shows.
			if (!(Float.isInfinite(anPacket28.gyroscopes[i]) || Float
					.isNaN(anPacket28.gyroscopes[i]))) {
				/* Radians per second to degrees per second */
				gyroscopesHistory[i].pushPop(anPacket28.gyroscopes[i] * 180.0f
						/ Math.PI);
			} else {
				gyroscopesHistory[i].pushPop(0.0);
			}
			// Magnetometer values are stored unscaled, in the units named on the chart's axis
			// title.
			if (!(Float.isInfinite(anPacket28.magnetometers[i]) || Float
					.isNaN(anPacket28.magnetometers[i]))) {
				magnetometersHistory[i]
						.pushPop(anPacket28.magnetometers[i]);
			} else {
				magnetometersHistory[i].pushPop(0.0);
			}
		}
		// Same non-finite check as the per-axis readings, applied to the single pressure value.
		if (!(Float.isInfinite(anPacket28.pressure) || Float.isNaN(anPacket28.pressure))) {
			pressureHistory.pushPop(anPacket28.pressure);
		} else {
			pressureHistory.pushPop(0.0);
		}

		// Histories are updated even with no window, but widgets are touched only when a shell
		// exists.
		if (shell != null) {
			// asyncExec queues the refresh on the display's UI thread and returns at once, so
			// update may be called from a thread other than the UI thread.
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					// Checked again when the runnable runs because the window can be closed after
					// the refresh was queued; the dispose listener has then nulled shell and the
					// labels and charts are disposed.
					if (shell != null) {
						// Converted here with float arithmetic; 1.0 rad/s gives 180 / 3.1415927f ≈
						// 57.29578, printed as "57.2958" with four decimals and Locale.ENGLISH so
						// the decimal separator is always a point.
						gyroscopeXText
								.setText(String
										.format(Locale.ENGLISH, "%.4f", 
												RawSensorsGraph.this.anPacket28.gyroscopes[0]
														* 180
														/ (float) Math.PI));
						gyroscopeYText
								.setText(String
										.format(Locale.ENGLISH, "%.4f", 
												RawSensorsGraph.this.anPacket28.gyroscopes[1]
														* 180
														/ (float) Math.PI));
						gyroscopeZText
								.setText(String
										.format(Locale.ENGLISH, "%.4f", 
												RawSensorsGraph.this.anPacket28.gyroscopes[2]
														* 180
														/ (float) Math.PI));

						// Accelerometer values are printed unconverted with four decimals.
						accelerometerXText
								.setText(String
										.format(Locale.ENGLISH, "%.4f", 
												RawSensorsGraph.this.anPacket28.accelerometers[0]));
						accelerometerYText
								.setText(String
										.format(Locale.ENGLISH, "%.4f", 
												RawSensorsGraph.this.anPacket28.accelerometers[1]));
						accelerometerZText
								.setText(String
										.format(Locale.ENGLISH, "%.4f", 
												RawSensorsGraph.this.anPacket28.accelerometers[2]));

						// Magnetometer, pressure and temperature labels use two decimals.
						magnetometerXText
								.setText(String
										.format(Locale.ENGLISH, "%.2f", 
												RawSensorsGraph.this.anPacket28.magnetometers[0]));
						magnetometerYText
								.setText(String
										.format(Locale.ENGLISH, "%.2f", 
												RawSensorsGraph.this.anPacket28.magnetometers[1]));
						magnetometerZText
								.setText(String
										.format(Locale.ENGLISH, "%.2f", 
												RawSensorsGraph.this.anPacket28.magnetometers[2]));

						pressureText
								.setText(String.format(Locale.ENGLISH, "%.2f", 
										RawSensorsGraph.this.anPacket28.pressure));
						// The two temperatures are shown only as text; no history or chart exists
						// for them.
						pressureTemperatureText.setText(String
								.format(Locale.ENGLISH, "%.2f", 
										RawSensorsGraph.this.anPacket28.pressureTemperature));
						imuTemperatureText
								.setText(String.format(Locale.ENGLISH, "%.2f", 
										RawSensorsGraph.this.anPacket28.imuTemperature));

						// Each series is given the current contents of its history buffer; the
						// lookup names must match those passed to createSeries in createContents.
						accelerometersChart
							.getSeriesSet()
							.getSeries("X")
							.setYSeries(accelerometersHistory[0].getArray());
						accelerometersChart
							.getSeriesSet()
							.getSeries("Y")
							.setYSeries(accelerometersHistory[1].getArray());
						accelerometersChart
							.getSeriesSet()
							.getSeries("Z")
							.setYSeries(accelerometersHistory[2].getArray());
						// Refits the axes to the new data so the plot scales as values drift, then
						// redraws the chart.
						accelerometersChart.getAxisSet().adjustRange();
						accelerometersChart.redraw();

						// Gyroscope histories already hold degrees per second, matching the axis
						// title set in createContents.
						gyroscopesChart
							.getSeriesSet()
							.getSeries("X")
							.setYSeries(gyroscopesHistory[0].getArray());
						gyroscopesChart
							.getSeriesSet()
							.getSeries("Y")
							.setYSeries(gyroscopesHistory[1].getArray());
						gyroscopesChart
							.getSeriesSet()
							.getSeries("Z")
							.setYSeries(gyroscopesHistory[2].getArray());
						gyroscopesChart.getAxisSet().adjustRange();
						gyroscopesChart.redraw();

						// Magnetometer series follow the same X, Y, Z order and refresh steps as
						// the other two charts.
						magnetometersChart
								.getSeriesSet()
								.getSeries("X")
								.setYSeries(
										magnetometersHistory[0].getArray());
						magnetometersChart
							.getSeriesSet()
							.getSeries("Y")
							.setYSeries(magnetometersHistory[1].getArray());
						magnetometersChart
							.getSeriesSet()
							.getSeries("Z")
							.setYSeries(magnetometersHistory[2].getArray());
						magnetometersChart.getAxisSet().adjustRange();
						magnetometersChart.redraw();


						// Looks up the pressure series by the name "P".
						pressureChart
							.getSeriesSet()
							.getSeries("P")
							.setYSeries(pressureHistory.getArray());
						pressureChart.getAxisSet().adjustRange();
						pressureChart.redraw();
					}
				}
			});
		}
	}

	/**
	 * Must run on the UI thread before update refreshes widgets; update only touches the labels
	 * and charts while shell is non-null, which is true only after this method has run.
	 */
	protected void createContents() {
		// Child of the main shell, with close, title, minimise, maximise and resize controls.
		shell = new Shell(main.shell, SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX
				| SWT.RESIZE);
		shell.setSize(800, 800);
		shell.setText(main.messages.getString("raw_sensors"));
		shell.setImage(main.shell.getImage());
		// When the window closes the shell reference is cleared, which stops update from queuing
		// refreshes and makes open rebuild the window.
		shell.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
			}
		});
		// One column, so the four sensor groups stack vertically and each grabs an equal share of
		// extra space.
		shell.setLayout(new GridLayout(1, false));

		Group grpAccelerometers = new Group(shell, SWT.NONE);
		grpAccelerometers.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true, 1, 1));
		// Three columns: the chart in the first, a caption and a value label in the other two.
		grpAccelerometers.setLayout(new GridLayout(3, false));
		grpAccelerometers.setText(main.messages.getString("accelerometers"));

		accelerometersChart = new Chart(grpAccelerometers, SWT.NONE);
		// The chart spans 1 column and 5 rows; rows 0 and 4 of columns two and three hold spacers,
		// and rows 1 to 3 hold the X, Y and Z readouts.
		accelerometersChart.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true, 1, 5));
		accelerometersChart.getTitle().setVisible(false);
		accelerometersChart.getAxisSet().getXAxis(0).getTitle()
				.setVisible(false);
		accelerometersChart
				.getAxisSet()
				.getYAxis(0)
				.getTitle()
				.setText(
						main.messages
								.getString("metres_per_second_per_second"));
		// This spacer grabs extra vertical space, and so does the one after the Z row, so the
		// three readouts stay centred beside the chart.
		Label spacer = new Label(grpAccelerometers, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1,
				1));
		// Unnamed label filling the third column of the spacer row so the grid advances to the
		// next row.
		new Label(grpAccelerometers, SWT.NONE);
		Label lblAX = new Label(grpAccelerometers, SWT.NONE);
		lblAX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblAX.setText("X:");

		accelerometerXText = new Label(grpAccelerometers, SWT.NONE);
		GridData gd_accelerometerXText = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 1, 1);
		// A fixed width hint keeps the column wide enough for changing digit counts without
		// relaying the group on each refresh.
		gd_accelerometerXText.widthHint = 80;
		accelerometerXText.setLayoutData(gd_accelerometerXText);
		accelerometerXText.setText(String.format(Locale.ENGLISH, "%.4f",
				anPacket28.accelerometers[0]));

		Label lblAY = new Label(grpAccelerometers, SWT.NONE);
		lblAY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblAY.setText("Y:");

		accelerometerYText = new Label(grpAccelerometers, SWT.NONE);
		GridData gd_accelerometerYText = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 1, 1);
		gd_accelerometerYText.widthHint = 80;
		accelerometerYText.setLayoutData(gd_accelerometerYText);
		accelerometerYText.setText(String.format(Locale.ENGLISH, "%.4f",
				anPacket28.accelerometers[1]));

		Label lblAZ = new Label(grpAccelerometers, SWT.NONE);
		lblAZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblAZ.setText("Z:");

		accelerometerZText = new Label(grpAccelerometers, SWT.NONE);
		GridData gd_accelerometerZText = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 1, 1);
		gd_accelerometerZText.widthHint = 80;
		accelerometerZText.setLayoutData(gd_accelerometerZText);
		accelerometerZText.setText(String.format(Locale.ENGLISH, "%.4f",
				anPacket28.accelerometers[2]));

		// Bottom spacer row, balancing the top one.
		spacer = new Label(grpAccelerometers, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1,
				1));
		new Label(grpAccelerometers, SWT.NONE);

		// The series name "X" is the key update later uses to find this series.
		ILineSeries lineSeries = (ILineSeries) accelerometersChart
				.getSeriesSet().createSeries(SeriesType.LINE, "X");
		// Plain antialiased lines with no point markers; X, Y and Z use red, green and blue.
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		// The chart starts with whatever the history already holds, including samples gathered
		// while the window was closed.
		lineSeries.setYSeries(accelerometersHistory[0].getArray());

		lineSeries = (ILineSeries) accelerometersChart.getSeriesSet()
				.createSeries(SeriesType.LINE, "Y");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display
				.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(accelerometersHistory[1].getArray());

		lineSeries = (ILineSeries) accelerometersChart.getSeriesSet()
				.createSeries(SeriesType.LINE, "Z");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display
				.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(accelerometersHistory[2].getArray());

		// Fits the axes to the initial data so the first draw is scaled before any refresh.
		accelerometersChart.getAxisSet().adjustRange();

		// Gyroscope group, laid out the same way as the accelerometer group: chart spanning five
		// rows, spacers in the first and last rows.
		Group grpGyroscopes = new Group(shell, SWT.NONE);
		grpGyroscopes.setLayout(new GridLayout(3, false));
		grpGyroscopes.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		grpGyroscopes.setText(main.messages.getString("gyroscopes"));

		gyroscopesChart = new Chart(grpGyroscopes, SWT.NONE);
		gyroscopesChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true, 1, 5));
		gyroscopesChart.getTitle().setVisible(false);
		gyroscopesChart.getAxisSet().getXAxis(0).getTitle()
				.setVisible(false);
		// Axis title matches the degrees-per-second conversion applied in update.
		gyroscopesChart.getAxisSet().getYAxis(0).getTitle()
				.setText(main.messages.getString("degrees_per_second"));

		spacer = new Label(grpGyroscopes, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1,
				1));
		new Label(grpGyroscopes, SWT.NONE);

		Label lblGX = new Label(grpGyroscopes, SWT.NONE);
		lblGX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblGX.setText("X:");

		gyroscopeXText = new Label(grpGyroscopes, SWT.NONE);
		GridData gd_gyroscopeXText = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 1, 1);
		gd_gyroscopeXText.widthHint = 80;
		gyroscopeXText.setLayoutData(gd_gyroscopeXText);
		// Initial text uses the same float conversion as the refresh, so the value does not change
		// format on the first update.
		gyroscopeXText
				.setText(String.format(Locale.ENGLISH, "%.4f", 
						anPacket28.gyroscopes[0] * 180 / (float) Math.PI));

		Label lblGY = new Label(grpGyroscopes, SWT.NONE);
		lblGY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblGY.setText("Y:");

		gyroscopeYText = new Label(grpGyroscopes, SWT.NONE);
		GridData gd_gyroscopeYText = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 1, 1);
		gd_gyroscopeYText.widthHint = 80;
		gyroscopeYText.setLayoutData(gd_gyroscopeYText);
		gyroscopeYText
				.setText(String.format(Locale.ENGLISH, "%.4f", 
						anPacket28.gyroscopes[1] * 180 / (float) Math.PI));

		Label lblGZ = new Label(grpGyroscopes, SWT.NONE);
		lblGZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblGZ.setText("Z:");

		gyroscopeZText = new Label(grpGyroscopes, SWT.NONE);
		GridData gd_gyroscopeZText = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 1, 1);
		gd_gyroscopeZText.widthHint = 80;
		gyroscopeZText.setLayoutData(gd_gyroscopeZText);
		gyroscopeZText
				.setText(String.format(Locale.ENGLISH, "%.4f", 
						anPacket28.gyroscopes[2] * 180 / (float) Math.PI));

		spacer = new Label(grpGyroscopes, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1,
				1));
		new Label(grpGyroscopes, SWT.NONE);
		// Series named "X", "Y" and "Z", again the keys used by update.
		lineSeries = (ILineSeries) gyroscopesChart.getSeriesSet()
				.createSeries(SeriesType.LINE, "X");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(gyroscopesHistory[0].getArray());

		lineSeries = (ILineSeries) gyroscopesChart.getSeriesSet()
				.createSeries(SeriesType.LINE, "Y");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display
				.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(gyroscopesHistory[1].getArray());

		lineSeries = (ILineSeries) gyroscopesChart.getSeriesSet()
				.createSeries(SeriesType.LINE, "Z");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display
				.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(gyroscopesHistory[2].getArray());
		gyroscopesChart.getAxisSet().adjustRange();

		// Magnetometer group, following the same five-row grid.
		Group grpMagnetometers = new Group(shell, SWT.NONE);
		grpMagnetometers.setLayout(new GridLayout(3, false));
		grpMagnetometers.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true, 1, 1));
		grpMagnetometers.setText(main.messages.getString("magnetometers"));

		magnetometersChart = new Chart(grpMagnetometers, SWT.NONE);
		magnetometersChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true, 1, 5));
		magnetometersChart.getTitle().setVisible(false);
		magnetometersChart.getAxisSet().getXAxis(0).getTitle()
				.setVisible(false);
		// Y-axis title read from the "milligauss" message key.
		magnetometersChart.getAxisSet().getYAxis(0).getTitle()
				.setText(main.messages.getString("milligauss"));

		spacer = new Label(grpMagnetometers, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1,
				1));
		new Label(grpMagnetometers, SWT.NONE);

		// These caption labels get no layout data, so they take the GridLayout default alignment
		// instead of the right alignment used by the other groups.
		Label lblMX = new Label(grpMagnetometers, SWT.NONE);
		lblMX.setText("X:");

		magnetometerXText = new Label(grpMagnetometers, SWT.NONE);
		GridData gd_magnetometerXText = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 1, 1);
		gd_magnetometerXText.widthHint = 80;
		magnetometerXText.setLayoutData(gd_magnetometerXText);
		magnetometerXText.setText(String.format(Locale.ENGLISH, "%.2f", 
				anPacket28.magnetometers[0]));

		Label lblMY = new Label(grpMagnetometers, SWT.NONE);
		lblMY.setText("Y:");

		magnetometerYText = new Label(grpMagnetometers, SWT.NONE);
		GridData gd_magnetometerYText = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 1, 1);
		gd_magnetometerYText.widthHint = 80;
		magnetometerYText.setLayoutData(gd_magnetometerYText);
		magnetometerYText.setText(String.format(Locale.ENGLISH, "%.2f", 
				anPacket28.magnetometers[1]));

		Label lblMZ = new Label(grpMagnetometers, SWT.NONE);
		lblMZ.setText("Z:");

		magnetometerZText = new Label(grpMagnetometers, SWT.NONE);
		GridData gd_magnetometerZText = new GridData(SWT.LEFT, SWT.CENTER,
				false, false, 1, 1);
		gd_magnetometerZText.widthHint = 80;
		magnetometerZText.setLayoutData(gd_magnetometerZText);
		magnetometerZText.setText(String.format(Locale.ENGLISH, "%.2f", 
				anPacket28.magnetometers[2]));

		spacer = new Label(grpMagnetometers, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1,
				1));
		new Label(grpMagnetometers, SWT.NONE);
		// Same red, green and blue X, Y and Z series setup as the other charts.
		lineSeries = (ILineSeries) magnetometersChart.getSeriesSet()
				.createSeries(SeriesType.LINE, "X");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(magnetometersHistory[0].getArray());

		lineSeries = (ILineSeries) magnetometersChart.getSeriesSet()
				.createSeries(SeriesType.LINE, "Y");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display
				.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(magnetometersHistory[1].getArray());

		lineSeries = (ILineSeries) magnetometersChart.getSeriesSet()
				.createSeries(SeriesType.LINE, "Z");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display
				.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(magnetometersHistory[2].getArray());
		magnetometersChart.getAxisSet().adjustRange();

		// Pressure and temperature group, with one chart and three readouts in place of X, Y and
		// Z.
		Group grpPressureTemperatures = new Group(shell, SWT.NONE);
		grpPressureTemperatures.setLayout(new GridLayout(3, false));
		grpPressureTemperatures.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, true, 1, 1));
		grpPressureTemperatures.setText(main.messages
				.getString("pressure_and_temperatures"));

		pressureChart = new Chart(grpPressureTemperatures, SWT.NONE);
		pressureChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true, 1, 5));
		pressureChart.getTitle().setVisible(false);
		// The legend is hidden; this chart holds a single series.
		pressureChart.getLegend().setVisible(false);
		pressureChart.getAxisSet().getXAxis(0).getTitle()
				.setVisible(false);
		pressureChart.getAxisSet().getYAxis(0).getTitle()
				.setText(main.messages.getString("pascals"));

		// Rows 1 to 3 here hold pressure, IMU temperature and pressure-sensor temperature, centred
		// by the two spacer rows.
		spacer = new Label(grpPressureTemperatures, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1,
				1));
		new Label(grpPressureTemperatures, SWT.NONE);

		Label lblP = new Label(grpPressureTemperatures, SWT.NONE);
		lblP.setText("P:");

		pressureText = new Label(grpPressureTemperatures, SWT.NONE);
		GridData gd_pressureText = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_pressureText.widthHint = 80;
		pressureText.setLayoutData(gd_pressureText);
		pressureText.setText(String.format(Locale.ENGLISH, "%.2f", 
				anPacket28.pressure));

		// Temperature captions come from the messages bundle with a colon appended.
		Label lblTIMU = new Label(grpPressureTemperatures, SWT.NONE);
		lblTIMU.setText(main.messages.getString("t_imu") + ":");

		imuTemperatureText = new Label(grpPressureTemperatures, SWT.NONE);
		GridData gd_imuTemperatureText_1 = new GridData(SWT.LEFT,
				SWT.CENTER, false, false, 1, 1);
		gd_imuTemperatureText_1.widthHint = 80;
		imuTemperatureText.setLayoutData(gd_imuTemperatureText_1);
		imuTemperatureText.setText(String.format(Locale.ENGLISH, "%.2f", 
				anPacket28.imuTemperature));

		Label lblTP = new Label(grpPressureTemperatures, SWT.NONE);
		lblTP.setText(main.messages.getString("t_p") + ":");
		pressureTemperatureText = new Label(grpPressureTemperatures,
				SWT.NONE);
		GridData gd_pressureTemperatureText = new GridData(SWT.LEFT,
				SWT.CENTER, false, false, 1, 1);
		gd_pressureTemperatureText.widthHint = 80;
		pressureTemperatureText
				.setLayoutData(gd_pressureTemperatureText);
		pressureTemperatureText.setText(String.format(Locale.ENGLISH, "%.2f", 
				anPacket28.pressureTemperature));

		spacer = new Label(grpPressureTemperatures, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1,
				1));
		new Label(grpPressureTemperatures, SWT.NONE);
		// The series name comes from the "p" message key.
		lineSeries = (ILineSeries) pressureChart.getSeriesSet()
				.createSeries(SeriesType.LINE,
						main.messages.getString("p"));
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(pressureHistory.getArray());
		// Fits the pressure axes to the starting data, as done for the other three charts.
		pressureChart.getAxisSet().adjustRange();

	}
}
