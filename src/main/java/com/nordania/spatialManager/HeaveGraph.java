/*
 * Shows a resizable window that plots the recent history of four heave values from ANPacket58
 * packets, next to text readouts of the latest value of each. update() decodes every incoming
 * packet and pushes its four values into four fixed-length histories whether or not the window
 * exists, so opening the window later still shows up to 50 past samples. When the window is open,
 * update() posts a refresh to the display thread, which rewrites the labels and replaces each
 * chart series with a fresh copy of its history. Closing the window nulls the shell, which open()
 * uses to decide whether to rebuild the contents.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket58;

import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.swtchart.Chart;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;

/*
 * Shell window for heave graph
 * Displays a window containing a graph of all 4 heave points taken from ANPacket58
 */
public class HeaveGraph {
	/**
	 * Number of previous samples to display in graph
	 */
    private static final int historySamples = 50;
    
	private Shell shell = null;
	private Main main;
	
	private Chart heaveChart;
	
	/**
	 * One history per heave point, index 0 to 3; each holds exactly historySamples values, oldest
	 * first when read back with getArray().
	 */
	private LinkedList[] heaveHistory;
	private Label textHeavePoint1;
	private Label textHeavePoint2;
	private Label textHeavePoint3;
	private Label textHeavePoint4;
		
	public HeaveGraph(Main main) {
		this.main = main;
		heaveHistory = new LinkedList[4];
		for (int i = 0; i < 4; i++) {
			// Every node starts at 0, so a new chart shows a flat line of 50 zeros that scrolls
			// off as packets arrive.
			heaveHistory[i] = new LinkedList(historySamples);
		}
	}
	
	public void open() {
		if (shell == null) {
			createContents();
			shell.open();
			// A second open() on an existing window only brings it forward instead of creating a
			// duplicate shell.
			shell.layout();
		} else shell.open();
	}
		
	/*************************************************************************************************
	 * Called when a new ANPacket58 is received
	 * @param anPacket	An ANPacket58
	 *************************************************************************************************/
	public void update(ANPacket anPacket) {
		// The four heave values are taken from the decoded packet, and the histories are updated
		// before the UI check so no samples are lost while the window is closed.
		final ANPacket58 anPacket58 = new ANPacket58(anPacket);
		for (int i = 0; i < 4; i++)
			heaveHistory[i].pushPop(anPacket58.heave[i]);
		
		// Update dialog if open
		if (shell != null) {
			// The refresh runs later on the display thread, and shell is checked again inside it
			// because the window may be closed between posting and running.
			main.display.asyncExec(new Runnable() {
			    @Override
			    public void run() {
			    	if (shell != null) {
			    		// Labels show the values captured from this packet, while the series below
			    		// read the histories at run time and so may already include later packets.
			    		textHeavePoint1.setText(String.format(Locale.ENGLISH, "%.3f", anPacket58.heave[0]));
			    		textHeavePoint2.setText(String.format(Locale.ENGLISH, "%.3f", anPacket58.heave[1]));
			    		textHeavePoint3.setText(String.format(Locale.ENGLISH, "%.3f", anPacket58.heave[2]));
			    		textHeavePoint4.setText(String.format(Locale.ENGLISH, "%.3f", anPacket58.heave[3]));
			    		
						// The names "1" to "4" must match the series created in createContents().
						heaveChart.getSeriesSet().getSeries("1").setYSeries(heaveHistory[0].getArray());
						heaveChart.getSeriesSet().getSeries("2").setYSeries(heaveHistory[1].getArray());
						heaveChart.getSeriesSet().getSeries("3").setYSeries(heaveHistory[2].getArray());
						heaveChart.getSeriesSet().getSeries("4").setYSeries(heaveHistory[3].getArray());
						// Recomputing the axis ranges keeps the vertical scale fitted to the
						// current 50 samples as heave values grow or shrink.
						heaveChart.getAxisSet().adjustRange();
						heaveChart.redraw();
			    	}
			    }
			});
		}
	}
	
	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shell = new Shell(main.shell, SWT.MODELESS | SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
		shell.setSize(800, 400);
		shell.setText("Heave");
		shell.setImage(main.shell.getImage());
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				shell.dispose();
				shell = null;
			}
		});
		// Three columns: the chart, the point names, and the value readouts.
		shell.setLayout(new GridLayout(3, false));
		
		heaveChart = new Chart(shell, SWT.NONE);
		// The chart spans six rows of the first column so it sits beside the spacer row, the four
		// readout rows and the closing spacer row.
		heaveChart.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 6));
		
		// set titles
		heaveChart.getTitle().setVisible(false);
		heaveChart.getAxisSet().getXAxis(0).getTitle().setVisible(false);
		heaveChart.getAxisSet().getYAxis(0).getTitle().setText(main.messages.getString("metres"));
		
		Label spacer;
		spacer = new Label(shell, SWT.NONE);
		// This spacer and the one at the bottom grab the spare vertical space, keeping the four
		// readouts centred beside the chart.
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		
		new Label(shell, SWT.NONE);
		
		Label lblHeavePoint1 = new Label(shell, SWT.NONE);
		lblHeavePoint1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeavePoint1.setText("Heave Point 1:");
		
		textHeavePoint1 = new Label(shell, SWT.NONE);
		GridData gd_textHeavePoint1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		// The width hint sets the whole value column, so the other three readouts share this
		// 80-pixel width.
		gd_textHeavePoint1.widthHint = 80;
		textHeavePoint1.setLayoutData(gd_textHeavePoint1);
		// Readouts start from the newest stored value, which is 0 if no packet has arrived yet.
		textHeavePoint1.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[0].peek()));
		
		Label lblHeavePoint2 = new Label(shell, SWT.NONE);
		lblHeavePoint2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeavePoint2.setText("Heave Point 2:");
		
		textHeavePoint2 = new Label(shell, SWT.NONE);
		textHeavePoint2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textHeavePoint2.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[1].peek()));
		
		Label lblHeavePoint3 = new Label(shell, SWT.NONE);
		lblHeavePoint3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeavePoint3.setText("Heave Point 3:");
		
		textHeavePoint3 = new Label(shell, SWT.NONE);
		textHeavePoint3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textHeavePoint3.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[2].peek()));
		
		Label lblHeavePoint4 = new Label(shell, SWT.NONE);
		lblHeavePoint4.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeavePoint4.setText("Heave Point 4:");
		
		textHeavePoint4 = new Label(shell, SWT.NONE);
		textHeavePoint4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textHeavePoint4.setText(String.format(Locale.ENGLISH, "%.3f", heaveHistory[3].peek()));
		
		spacer = new Label(shell, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.NONE, SWT.NONE, false, true, 1, 1));
		
		new Label(shell, SWT.NONE);
		
		ILineSeries lineSeries = (ILineSeries) heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "1");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_RED));
		lineSeries.setYSeries(heaveHistory[0].getArray());
		
		lineSeries = (ILineSeries) heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "2");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_GREEN));
		lineSeries.setYSeries(heaveHistory[1].getArray());
		
		lineSeries = (ILineSeries) heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "3");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_BLUE));
		lineSeries.setYSeries(heaveHistory[2].getArray());
		
		lineSeries = (ILineSeries) heaveChart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, "4");
		lineSeries.setSymbolType(ILineSeries.PlotSymbolType.NONE);
		lineSeries.setAntialias(SWT.ON);
		lineSeries.setLineColor(main.display.getSystemColor(SWT.COLOR_YELLOW));
		lineSeries.setYSeries(heaveHistory[3].getArray());
		
		heaveChart.getAxisSet().adjustRange();
	}
}
