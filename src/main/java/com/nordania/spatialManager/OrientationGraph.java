/*
 * Shows a window of live orientation data: roll, pitch, a derived slip angle, heading, a derived
 * course, angular velocity and orientation standard deviation, each as a numeric label plus a
 * rolling chart. updatePacket20 and updatePacket26 convert incoming values from radians to degrees
 * and push them into fixed-size history buffers. While the window exists, they also queue a
 * display-thread task that refreshes labels and charts from those buffers. The histories live as
 * long as the object, so samples keep accumulating while the window is closed, and a reopened
 * window starts with that history. createContents builds the widgets and starts a 500 ms timer
 * that transmits a packet whenever updatePacket26 has not run within the last 250 ms; disposing
 * the window cancels the timer and clears shell, so the next open() rebuilds everything.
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
 * Owns both the sample histories and, while open, the window; both update methods may be called
 * whether or not the window exists.
 */
public class OrientationGraph {
	/**
	 * Capacity given to every history buffer; each chart plots the contents of one buffer.
	 */
	private static final int historySamples = 50;
	/**
	 * Null until createContents runs and null again after the window is disposed; open() and both
	 * update methods test it to decide whether the widgets exist.
	 */
	private Shell shell = null;
	private Main main;
	private Label textRoll, textPitch, textSlip, textHeading, textCourse, textX, textY, textZ, textRollStandardDeviation, textPitchStandardDeviation, textHeadingStandardDeviation;
	/**
	 * Each chart's line series are created under short ids, and the update tasks fetch series by
	 * those same ids.
	 */
	private Chart attitudeChart, headingChart, angularVelocityChart, orientationStandardDeviationChart;
	/**
	 * Rolling per-channel buffers holding degrees: attitude holds roll, pitch and slip;
	 * headingCourse holds heading then course; the other two hold three axes in index order.
	 */
	private LinkedList attitudeHistory[], headingCourseHistory[], angularVelocityHistory[], orientationStandardDeviationHistory[];
	private ANPacket20 anPacket20;
	/**
	 * Latest decoded values in radians; they are converted to degrees only when pushed or
	 * displayed.
	 */
	private float[] orientationStandardDeviation;
	/**
	 * Derived angles in radians, kept between packets: slip is reused as a fixed offset from
	 * heading whenever the speed is too low to compute course from velocity.
	 */
	private double course = 0, slip = 0;
	/**
	 * Self-rescheduling display task created in createContents; the same instance must be passed
	 * to timerExec(-1, ...) to cancel it.
	 */
	private Runnable timer;
	/**
	 * Wall-clock deadline in milliseconds, moved 250 ms ahead by each updatePacket26 call; its
	 * start value of zero means the first timer tick always finds it expired.
	 */
	private long orientationStandardDeviationTimeout = 0;

	/**
	 * Allocates every history buffer up front so samples can be recorded before any window is
	 * opened; headingCourseHistory has only two channels, hence the i < 2 guard.
	 */
	public OrientationGraph(Main main) {
		this.main = main;
		anPacket20 = new ANPacket20();
		orientationStandardDeviation = new float[3];
		attitudeHistory = new LinkedList[3];
		headingCourseHistory = new LinkedList[2];
		angularVelocityHistory = new LinkedList[3];
		orientationStandardDeviationHistory = new LinkedList[3];
		for (int i = 0; i < 3; i++) {
			orientationStandardDeviation[i] = 0;
			attitudeHistory[i] = new LinkedList(historySamples);
			if (i < 2) {
				headingCourseHistory[i] = new LinkedList(historySamples);
			}
			angularVelocityHistory[i] = new LinkedList(historySamples);

			orientationStandardDeviationHistory[i] = new LinkedList(historySamples);
		}
	}

	/**
	 * Open the window
	 */
	public void open() {
		// The first call builds the window and later calls reuse the live shell; after disposal
		// shell is null again, so widgets and chart series are recreated and bound to the retained
		// histories.
		if (shell == null) {
			createContents();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}

	/**
	 * Records one orientation packet: it derives course and slip, pushes eight samples into the
	 * histories, then queues a UI refresh if the window exists. The packet reference is stored in
	 * the field, and the queued task reads the field, so it shows whichever packet is stored when
	 * the task actually runs.
	 */
	public void updatePacket20(ANPacket20 anPacket20) {
		this.anPacket20 = anPacket20;
		// Course comes from the horizontal velocity vector only when its magnitude exceeds 1.15;
		// at or below that, velocity direction is ignored and the last slip is held instead.
		if (Math.sqrt(anPacket20.velocity[0] * anPacket20.velocity[0] + anPacket20.velocity[1] * anPacket20.velocity[1]) > 1.15) {
			// atan2 returns values in (-π, π], and adding 2π moves negatives into [0, 2π).
			// Example: velocity (0, -2) has magnitude 2, atan2 gives -π/2, which is stored as 3π/2
			// and shown as 270 degrees.
			course = Math.atan2(anPacket20.velocity[1], anPacket20.velocity[0]);
			if (course < 0) {
				course += 2 * Math.PI;
			}
			// Slip is course minus heading (orientation[2]), corrected once by 2π into [-π, π].
			// Example: course 350°, heading 10° gives 340°, which becomes -20°.
			slip = course - anPacket20.orientation[2];

			if (slip > Math.PI) {
				slip -= 2 * Math.PI;
			} else if (slip < -Math.PI) {
				slip += 2 * Math.PI;
			}
		} else {
			// Slow case: course follows heading, offset by the slip held from the last fast
			// packet; if no fast packet has arrived yet, slip is 0 and course equals heading. Only
			// one 2π correction is applied.
			course = slip + anPacket20.orientation[2];
			if (course > 2 * Math.PI) {
				course -= 2 * Math.PI;
			} else if (course < 0) {
				course += 2 * Math.PI;
			}
		}

		// Update plots
		attitudeHistory[2].pushPop(slip * 180.0 / Math.PI);
		// Slip was just pushed into attitude channel 2, next to roll and pitch, while heading and
		// course share the heading chart.
		headingCourseHistory[0].pushPop(anPacket20.orientation[2] * 180 / Math.PI);
		headingCourseHistory[1].pushPop(course * 180 / Math.PI);
		// One loop fills all three angular-velocity axes but only attitude channels 0 and 1,
		// because channel 2 already received slip.
		for (int i = 0; i < 3; i++) {
			if (i < 2) {
				attitudeHistory[i].pushPop(anPacket20.orientation[i] * 180 / Math.PI);
			}
			angularVelocityHistory[i].pushPop(anPacket20.angularVelocity[i] * 180 / Math.PI);
		}

		// SWT widgets may only be touched on the display thread, so label and chart work is queued
		// with asyncExec; the history pushes above happen whether or not a window is open.
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					// Rechecked because the window may be closed after the task was queued; the
					// dispose listener nulls shell on the display thread, so this check keeps the
					// task off disposed labels.
					if (shell != null) {
						// Update labels
						textRoll.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.orientation[0] * 180 / Math.PI));
						// Labels use four decimals here but three in createContents; all values
						// are converted from radians with 180 / π.
						textPitch.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.orientation[1] * 180 / Math.PI));
						textSlip.setText(String.format(Locale.ENGLISH, "%.4f", slip * 180 / Math.PI));
						textHeading.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.orientation[2] * 180 / Math.PI));
						textCourse.setText(String.format(Locale.ENGLISH, "%.4f", course * 180 / Math.PI));
						textX.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.angularVelocity[0] * 180 / Math.PI));
						textY.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.angularVelocity[1] * 180 / Math.PI));
						textZ.setText(String.format(Locale.ENGLISH, "%.4f", OrientationGraph.this.anPacket20.angularVelocity[2] * 180 / Math.PI));

						// Update plots
						attitudeChart.getSeriesSet().getSeries("R").setYSeries(attitudeHistory[0].getArray());
						// Series are looked up by the ids given in createContents, so renaming one
						// there breaks this lookup.
						attitudeChart.getSeriesSet().getSeries("P").setYSeries(attitudeHistory[1].getArray());
						attitudeChart.getSeriesSet().getSeries("S").setYSeries(attitudeHistory[2].getArray());
						// adjustRange rescales the axes to fit the new data before the redraw.
						attitudeChart.getAxisSet().adjustRange();
						attitudeChart.redraw();

						headingChart.getSeriesSet().getSeries("H").setYSeries(headingCourseHistory[0].getArray());
						headingChart.getSeriesSet().getSeries("C").setYSeries(headingCourseHistory[1].getArray());
						headingChart.getAxisSet().adjustRange();
						headingChart.redraw();

						angularVelocityChart.getSeriesSet().getSeries("X").setYSeries(angularVelocityHistory[0].getArray());
						angularVelocityChart.getSeriesSet().getSeries("Y").setYSeries(angularVelocityHistory[1].getArray());
						angularVelocityChart.getSeriesSet().getSeries("Z").setYSeries(angularVelocityHistory[2].getArray());
						angularVelocityChart.getAxisSet().adjustRange();
						angularVelocityChart.redraw();
					}
				}
			});
		}
	}

	/**
	 * Records an orientation standard deviation packet: it reads three floats at byte offsets 0, 4
	 * and 8 of data, so at least 12 bytes are read. The values are stored in radians, pushed into
	 * the histories as degrees, then shown through a queued UI task in the same way as
	 * updatePacket20.
	 */
	public void updatePacket26(ANPacket anPacket) {
		// Arms a 250 ms deadline; until it passes, the timer built in createContents sends
		// nothing.
		orientationStandardDeviationTimeout = System.currentTimeMillis() + 250;
		orientationStandardDeviation[0] = TypeConversion.bytesToFloat(anPacket.data, 0);
		orientationStandardDeviation[1] = TypeConversion.bytesToFloat(anPacket.data, 4);
		orientationStandardDeviation[2] = TypeConversion.bytesToFloat(anPacket.data, 8);
		// Update plots
		for (int i = 0; i < 3; i++) {
			// Each channel gets one new sample per packet, converted from radians to degrees.
			orientationStandardDeviationHistory[i].pushPop(orientationStandardDeviation[i] * 180 / Math.PI);
		}

		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					// Same recheck as in updatePacket20, guarding against a window closed after
					// queuing.
					if (shell != null) {
						// Update labels
						textRollStandardDeviation.setText(String.format(Locale.ENGLISH, "%.4f", orientationStandardDeviation[0] * 180 / (float) Math.PI));
						// Labels read the shared array when the task runs, so a later packet may
						// already have overwritten it.
						textPitchStandardDeviation.setText(String.format(Locale.ENGLISH, "%.4f", orientationStandardDeviation[1] * 180 / (float) Math.PI));
						textHeadingStandardDeviation.setText(String.format(Locale.ENGLISH, "%.4f", orientationStandardDeviation[2] * 180 / (float) Math.PI));

						// Update plots
						orientationStandardDeviationChart.getSeriesSet().getSeries("R").setYSeries(orientationStandardDeviationHistory[0].getArray());
						orientationStandardDeviationChart.getSeriesSet().getSeries("P").setYSeries(orientationStandardDeviationHistory[1].getArray());
						orientationStandardDeviationChart.getSeriesSet().getSeries("H").setYSeries(orientationStandardDeviationHistory[2].getArray());
						orientationStandardDeviationChart.getAxisSet().adjustRange();
						orientationStandardDeviationChart.redraw();
					}
				}
			});
		}
	}

	/**
	 * Builds the window as a child of the main shell: four groups stacked in one column, each with
	 * a chart spanning five grid rows on the left and captions with value labels on the right. It
	 * then creates chart series bound to the current histories and starts the timer. It must run
	 * on the display thread and only while shell is null, since it overwrites every widget field.
	 */
	protected void createContents() {
		shell = new Shell(main.shell, SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.MAX | SWT.MIN);
		shell.setSize(800, 800);
		shell.setText(main.messages.getString("orientation"));
		shell.setImage(main.shell.getImage());
		shell.setLayout(new GridLayout(1, false));
		// On disposal the timer is cancelled, since a negative delay removes it, before shell is
		// nulled; no tick then runs against a closed window, and open() knows to rebuild.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		Group grpAttitude = new Group(shell, SWT.NONE);
		// Three columns: the chart, the captions and the value labels.
		grpAttitude.setLayout(new GridLayout(3, false));
		grpAttitude.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpAttitude.setText(main.messages.getString("orientation"));

		attitudeChart = new Chart(grpAttitude, SWT.NONE);
		attitudeChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 5));
		attitudeChart.getTitle().setVisible(false);
		attitudeChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		attitudeChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("degrees"));

		// Two empty labels fill columns two and three of the top row; the second grabs vertical
		// space, and together with the matching pair after the value rows this keeps the captions
		// vertically centred beside the chart.
		Label spacer = new Label(grpAttitude, SWT.NONE);
		spacer = new Label(grpAttitude, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));

		Label lblRoll = new Label(grpAttitude, SWT.NONE);
		lblRoll.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRoll.setText(main.messages.getString("roll") + ":");

		textRoll = new Label(grpAttitude, SWT.NONE);
		GridData gd_textRoll = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textRoll.widthHint = 80;
		textRoll.setLayoutData(gd_textRoll);
		// Initial text comes from the last stored packet, which is a default ANPacket20 until
		// updatePacket20 first runs.
		textRoll.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.orientation[0] * 180 / (float) Math.PI));

		Label lblPitch = new Label(grpAttitude, SWT.NONE);
		lblPitch.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPitch.setText(main.messages.getString("pitch") + ":");

		textPitch = new Label(grpAttitude, SWT.NONE);
		GridData gd_textPitch = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textPitch.widthHint = 80;
		textPitch.setLayoutData(gd_textPitch);
		textPitch.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.orientation[1] * 180 / (float) Math.PI));

		Label lblSlip = new Label(grpAttitude, SWT.NONE);
		lblSlip.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSlip.setText("Slip:");

		textSlip = new Label(grpAttitude, SWT.NONE);
		GridData gd_textSlip = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textSlip.widthHint = 80;
		textSlip.setLayoutData(gd_textSlip);
		textSlip.setText(String.format(Locale.ENGLISH, "%.3f", slip * 180.0 / (float) Math.PI));

		spacer = new Label(grpAttitude, SWT.NONE);
		spacer = new Label(grpAttitude, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));

		ILineSeries lineSeries;

		// Ids R, P and S are fetched by name in updatePacket20's task and must match there; red,
		// green and blue follow channel indices 0, 1 and 2.
		lineSeries = (ILineSeries) attitudeChart.getSeriesSet().createSeries(SeriesType.LINE, "R");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(attitudeHistory[0].getArray());

		lineSeries = (ILineSeries) attitudeChart.getSeriesSet().createSeries(SeriesType.LINE, "P");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(attitudeHistory[1].getArray());

		lineSeries = (ILineSeries) attitudeChart.getSeriesSet().createSeries(SeriesType.LINE, "S");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(attitudeHistory[2].getArray());

		// Fits the axes to the history already collected before the window opened.
		attitudeChart.getAxisSet().adjustRange();

		// Same layout as the attitude group, with only heading and course as values.
		Group grpHeadingCourse = new Group(shell, SWT.NONE);
		grpHeadingCourse.setLayout(new GridLayout(3, false));
		grpHeadingCourse.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpHeadingCourse.setText("Heading and Course");

		headingChart = new Chart(grpHeadingCourse, SWT.NONE);
		headingChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 5));
		headingChart.getTitle().setVisible(false);
		headingChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		headingChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("degrees"));

		spacer = new Label(grpHeadingCourse, SWT.NONE);
		spacer = new Label(grpHeadingCourse, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));

		Label lblHeading = new Label(grpHeadingCourse, SWT.NONE);
		lblHeading.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeading.setText(main.messages.getString("heading") + ":");

		textHeading = new Label(grpHeadingCourse, SWT.NONE);
		GridData gd_textHeading = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textHeading.widthHint = 80;
		textHeading.setLayoutData(gd_textHeading);
		textHeading.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.orientation[2] * 180 / (float) Math.PI));

		Label lblCourse = new Label(grpHeadingCourse, SWT.NONE);
		lblCourse.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCourse.setText("Course:");

		textCourse = new Label(grpHeadingCourse, SWT.NONE);
		GridData gd_textCourse = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textCourse.widthHint = 80;
		textCourse.setLayoutData(gd_textCourse);
		textCourse.setText(String.format(Locale.ENGLISH, "%.3f", course * 180.0 / (float) Math.PI));

		spacer = new Label(grpHeadingCourse, SWT.NONE);
		spacer = new Label(grpHeadingCourse, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));

		// Ids H and C must match the names fetched in updatePacket20's task.
		lineSeries = (ILineSeries) headingChart.getSeriesSet().createSeries(SeriesType.LINE, "H");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(headingCourseHistory[0].getArray());

		lineSeries = (ILineSeries) headingChart.getSeriesSet().createSeries(SeriesType.LINE, "C");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(headingCourseHistory[1].getArray());

		headingChart.getAxisSet().adjustRange();

		Group grpAngularVelocity = new Group(shell, SWT.NONE);
		grpAngularVelocity.setLayout(new GridLayout(3, false));
		grpAngularVelocity.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpAngularVelocity.setText(main.messages.getString("angular_velocity"));

		angularVelocityChart = new Chart(grpAngularVelocity, SWT.NONE);
		// Unlike the other three charts, this one also grabs vertical space.
		angularVelocityChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5));
		angularVelocityChart.getTitle().setVisible(false);
		angularVelocityChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		angularVelocityChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("degrees_per_second"));

		spacer = new Label(grpAngularVelocity, SWT.NONE);
		spacer = new Label(grpAngularVelocity, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));

		Label lblX = new Label(grpAngularVelocity, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("X:");

		textX = new Label(grpAngularVelocity, SWT.NONE);
		GridData gd_textX = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textX.widthHint = 80;
		textX.setLayoutData(gd_textX);
		textX.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.angularVelocity[0] * 180 / (float) Math.PI));

		Label lblY = new Label(grpAngularVelocity, SWT.NONE);
		lblY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblY.setText("Y:");

		textY = new Label(grpAngularVelocity, SWT.NONE);
		GridData gd_textY = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textY.widthHint = 80;
		textY.setLayoutData(gd_textY);
		textY.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.angularVelocity[1] * 180 / (float) Math.PI));

		Label lblZ = new Label(grpAngularVelocity, SWT.NONE);
		lblZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZ.setText("Z:");

		textZ = new Label(grpAngularVelocity, SWT.NONE);
		GridData gd_textZ = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textZ.widthHint = 80;
		textZ.setLayoutData(gd_textZ);
		textZ.setText(String.format(Locale.ENGLISH, "%.3f", anPacket20.angularVelocity[2] * 180 / (float) Math.PI));

		spacer = new Label(grpAngularVelocity, SWT.NONE);
		spacer = new Label(grpAngularVelocity, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));

		// Ids X, Y and Z must match the names fetched in updatePacket20's task.
		lineSeries = (ILineSeries) angularVelocityChart.getSeriesSet().createSeries(SeriesType.LINE, "X");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(angularVelocityHistory[0].getArray());

		lineSeries = (ILineSeries) angularVelocityChart.getSeriesSet().createSeries(SeriesType.LINE, "Y");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(angularVelocityHistory[1].getArray());

		lineSeries = (ILineSeries) angularVelocityChart.getSeriesSet().createSeries(SeriesType.LINE, "Z");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(angularVelocityHistory[2].getArray());

		angularVelocityChart.getAxisSet().adjustRange();

		Group grpOrientationStandardDeviation = new Group(shell, SWT.NONE);
		grpOrientationStandardDeviation.setLayout(new GridLayout(3, false));
		// Unlike the three groups above, this one does not grab horizontal space.
		grpOrientationStandardDeviation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
		grpOrientationStandardDeviation.setText("Orientation Standard Deviation");

		orientationStandardDeviationChart = new Chart(grpOrientationStandardDeviation, SWT.NONE);
		orientationStandardDeviationChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 5));
		orientationStandardDeviationChart.getTitle().setVisible(false);
		orientationStandardDeviationChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		orientationStandardDeviationChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("degrees"));

		spacer = new Label(grpOrientationStandardDeviation, SWT.NONE);
		spacer = new Label(grpOrientationStandardDeviation, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));

		// The roll, pitch and heading caption locals from earlier groups are reused for this
		// group's captions.
		lblRoll = new Label(grpOrientationStandardDeviation, SWT.NONE);
		lblRoll.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRoll.setText(main.messages.getString("roll") + ":");

		textRollStandardDeviation = new Label(grpOrientationStandardDeviation, SWT.NONE);
		GridData gd_textRollStandardDeviation = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textRollStandardDeviation.widthHint = 80;
		textRollStandardDeviation.setLayoutData(gd_textRollStandardDeviation);
		// The stored values are radians, converted here to degrees like every other label.
		textRollStandardDeviation.setText(String.format(Locale.ENGLISH, "%.3f", orientationStandardDeviation[0] * 180 / (float) Math.PI));

		lblPitch = new Label(grpOrientationStandardDeviation, SWT.NONE);
		lblPitch.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPitch.setText(main.messages.getString("pitch") + ":");

		textPitchStandardDeviation = new Label(grpOrientationStandardDeviation, SWT.NONE);
		GridData gd_textPitchStandardDeviation = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textPitchStandardDeviation.widthHint = 80;
		textPitchStandardDeviation.setLayoutData(gd_textPitchStandardDeviation);
		textPitchStandardDeviation.setText(String.format(Locale.ENGLISH, "%.3f", orientationStandardDeviation[1] * 180 / (float) Math.PI));

		lblHeading = new Label(grpOrientationStandardDeviation, SWT.NONE);
		lblHeading.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeading.setText(main.messages.getString("heading") + ":");

		textHeadingStandardDeviation = new Label(grpOrientationStandardDeviation, SWT.NONE);
		GridData gd_textHeadingStandardDeviation = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_textHeadingStandardDeviation.widthHint = 80;
		textHeadingStandardDeviation.setLayoutData(gd_textHeadingStandardDeviation);
		textHeadingStandardDeviation.setText(String.format(Locale.ENGLISH, "%.3f", orientationStandardDeviation[2] * 180 / (float) Math.PI));

		spacer = new Label(grpOrientationStandardDeviation, SWT.NONE);
		spacer = new Label(grpOrientationStandardDeviation, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));

		// Ids R, P and H must match the names fetched in updatePacket26's task.
		lineSeries = (ILineSeries) orientationStandardDeviationChart.getSeriesSet().createSeries(SeriesType.LINE, "R");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(orientationStandardDeviationHistory[0].getArray());

		lineSeries = (ILineSeries) orientationStandardDeviationChart.getSeriesSet().createSeries(SeriesType.LINE, "P");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(orientationStandardDeviationHistory[1].getArray());

		lineSeries = (ILineSeries) orientationStandardDeviationChart.getSeriesSet().createSeries(SeriesType.LINE, "H");
		lineSeries.setSymbolType(PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(orientationStandardDeviationHistory[2].getArray());

		orientationStandardDeviationChart.getAxisSet().adjustRange();

		// Runs on the display thread every 500 ms. When the deadline set by updatePacket26 has
		// passed or was never set, it encodes and transmits a packet whose first data byte is 26.
		timer = new Runnable() {
			public void run() {
				ANPacket anPacket;

				if (orientationStandardDeviationTimeout < System.currentTimeMillis()) {
					anPacket = new ANPacket(1, 1);
					anPacket.data[0] = 26;
					main.transmitData(ANPacketDecoder.packetEncode(anPacket));
				}
				// Rescheduling is unconditional, so only the timerExec(-1, timer) call in the
				// dispose listener stops the loop.
				main.display.timerExec(500, this);
			}
		};
		// The first tick runs at once, so a packet is sent as soon as the window opens if no
		// standard deviation data arrived in the last 250 ms.
		timer.run();
	}
}
