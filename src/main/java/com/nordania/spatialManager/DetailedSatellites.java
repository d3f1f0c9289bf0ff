/*
 * Shows details of received satellite data in a resizable child window with three tabs: a polar
 * sky plot, a table and an SNR bar graph. The window is built on the first open() and reused until
 * it is closed. While it is open, a repeating timer sends a packet whose first data byte is 31
 * once per second. Each packet passed to update() is decoded as an ANPacket31 on the UI thread and
 * sorted into the shared satellites list. The table is then refilled and both canvases are
 * repainted from that list. Closing the window cancels the timer and disposes the colours and
 * fonts created here.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket31;
import com.nordania.anPackets.ANPacketDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class DetailedSatellites {
	/**
	 * Colours are shared by both paint listeners so each navigation system looks the same in the
	 * sky plot and the graph. GPS, GLONASS, SBAS and OMNISTAR are display system colours; the
	 * others are created in createContents and freed on dispose.
	 */
	private Color COLOUR_GPS;
	private Color COLOUR_GLONASS;
	private Color COLOUR_BEIDOU;
	private Color COLOUR_GALILEO;
	private Color COLOUR_SBAS;
	private Color COLOUR_OMNISTAR;
	private Color COLOUR_OUTLINE;
	
	/**
	 * Null means no window exists, either because it was never opened or because it was closed.
	 * The dispose listener sets it back to null, so open() rebuilds the whole window next time.
	 */
	private Shell shell = null;
	private Main main;
	
	/**
	 * Holds the repeating runnable so the dispose listener can cancel the same instance with
	 * timerExec(-1, timer).
	 */
	private Runnable timer;
	
	private Table table;
	private TabFolder tabFolder;
	
	/**
	 * Stays null until the first update, so both paint listeners must check it before drawing
	 * satellites. Each update replaces the whole list.
	 */
	private ArrayList<ANPacket31.Satellite>	satellites;
	
	private Canvas canvasSkyPlot;
	private Canvas canvasGraph;
	private Font tahoma16;
	private Font tahoma12;

	public DetailedSatellites(Main main) {
		this.main = main;
	}

	/**
	 * After a close, shell is null again, so this path rebuilds every widget, colour, font and the
	 * timer.
	 */
	public void open() {
		if (shell == null) {
			createContents();
			shell.open();
			shell.layout();
		}
		else {
			shell.open();
		}
	}

	/**
	 * Can be called from any thread: the work is queued with asyncExec so all widget access runs
	 * on the display thread. Packets that arrive while no window exists are dropped.
	 */
	public void update(ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {				
					// Checked again because the window may close between queuing this runnable and
					// its run.
					if (shell != null) {
						ANPacket31 anPacket31 = new ANPacket31(packet);	
						// Copied into an ArrayList so it can be sorted without touching the
						// decoded array's order.
						satellites = new ArrayList<ANPacket31.Satellite>(Arrays.asList(anPacket31.satellites));
						//sort by navigation system (GPS, GLONASS, etc), and if equal sort by PRN	
						Collections.sort(satellites, new Comparator<ANPacket31.Satellite>() {
							@Override
							public int compare(ANPacket31.Satellite s1, ANPacket31.Satellite s2) {
								// Example: GPS (1) PRN 12 sorts before GPS PRN 30, and both sort
								// before any GLONASS (2) entry. This order decides which
								// satellites fit in the 32 table rows and the 19 graph bars.
								Integer s1System = s1.navigationSystem;
								Integer s2System = s2.navigationSystem;	
								int compare = s1System.compareTo(s2System); 
								if(compare != 0) {
									return compare;
								}
								Integer s1PRN = s1.prn;
								Integer s2PRN = s2.prn;
								return s1PRN.compareTo(s2PRN);
							}
						});
						// All three views read the same sorted list, so they show the same order.
						updateTable();
						canvasSkyPlot.redraw();
						canvasGraph.redraw();
					}
				}
			});	
		}
	}
	
	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {		
		// The window is a child of the main shell. It uses the main window's icon and a localised
		// title.
		shell = new Shell(main.shell, SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.MAX | SWT.MIN);
		shell.setMinimumSize(new Point(720, 600));
		shell.setSize(720, 600);
		shell.setText(main.messages.getString("satellites"));
		shell.setImage(main.shell.getImage());
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// A negative delay cancels the pending timer so no packets are sent after the
				// window closes. Only the colours and fonts made with new are disposed here;
				// system colours belong to the display.
				main.display.timerExec(-1, timer); //Clear the timer
				COLOUR_BEIDOU.dispose();
				COLOUR_GALILEO.dispose();
				COLOUR_OUTLINE.dispose();
				tahoma16.dispose();
				tahoma12.dispose();
				shell.dispose();
				shell = null;
			}
		});
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));
		
		COLOUR_GPS = main.display.getSystemColor(SWT.COLOR_DARK_BLUE);
		COLOUR_GLONASS = main.display.getSystemColor(SWT.COLOR_DARK_RED);
		// These three colours are allocated here and must be disposed, unlike the system colours
		// around them.
		COLOUR_BEIDOU = new Color(main.display, 118, 33, 204);
		COLOUR_GALILEO = new Color(main.display, 204, 164, 33);
		COLOUR_SBAS = main.display.getSystemColor(SWT.COLOR_DARK_GREEN);
		COLOUR_OMNISTAR = main.display.getSystemColor(SWT.COLOR_BLUE);
		COLOUR_OUTLINE = new Color(main.display, 245, 135, 243);
		
		tabFolder = new TabFolder(shell, SWT.NONE);
		
		tahoma16 = new Font(main.display, "Tahoma", 16, SWT.BOLD);
		tahoma12 = new Font(main.display, "Tahoma", 12, SWT.BOLD);
		
		TabItem tabItemSkyPlot = new TabItem(tabFolder, SWT.NONE);
		tabItemSkyPlot.setText("Sky Plot");
		
		// Double buffering avoids flicker, because the canvas is repainted once per update.
		canvasSkyPlot = new Canvas(tabFolder, SWT.DOUBLE_BUFFERED);
		tabItemSkyPlot.setControl(canvasSkyPlot);
				
		canvasSkyPlot.setLayout(new FillLayout(SWT.HORIZONTAL));
		canvasSkyPlot.addPaintListener(new SkyPlotPaintListener());

		TabItem tabItemTable = new TabItem(tabFolder, SWT.NONE);
		tabItemTable.setText("Table");
		
		table = new Table(tabFolder, SWT.BORDER);
		tabItemTable.setControl(table);
		
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				int tableWidth = table.getClientArea().width;
				// Below 660 pixels the columns keep their widths and the table scrolls
				// horizontally instead of shrinking. Column 0 takes the remainder after five
				// integer sixths, so rounding loss goes to the first column. With a width of 700,
				// each sixth is 116, five of them are 580, and column 0 gets 120.
				int tableMinWidth = 660;

				if (tableWidth < tableMinWidth) {
					tableWidth = tableMinWidth;
				}
				
				table.getColumn(0).setWidth(tableWidth - 5 * (tableWidth / 6));
				table.getColumn(1).setWidth(tableWidth / 6);
				table.getColumn(2).setWidth(tableWidth / 6);
				table.getColumn(3).setWidth(tableWidth / 6);
				table.getColumn(4).setWidth(tableWidth / 6);
				table.getColumn(5).setWidth(tableWidth / 6);
			}
		});
	
		TableColumn tblclmnSystem = new TableColumn(table, SWT.LEFT);
		tblclmnSystem.setText(main.messages.getString("satellite_system"));
		TableColumn tblclmnNumber = new TableColumn(table, SWT.NONE);
		tblclmnNumber.setText(main.messages.getString("satellite_prn"));
		TableColumn tblclmnFrequency = new TableColumn(table, SWT.NONE);
		tblclmnFrequency.setText(main.messages.getString("satellite_frequency"));
		TableColumn tblclmnElevation = new TableColumn(table, SWT.NONE);
		tblclmnElevation.setText(main.messages.getString("satellite_elevation"));
		TableColumn tblclmnAzimuth = new TableColumn(table, SWT.NONE);
		tblclmnAzimuth.setText(main.messages.getString("satellite_azimuth"));
		TableColumn tblclmnSnrL1 = new TableColumn(table, SWT.NONE);
		tblclmnSnrL1.setText(main.messages.getString("satellite_snr"));
		
		TabItem tabItemGraph = new TabItem(tabFolder, SWT.NONE);
		tabItemGraph.setText("Graph");
		
		canvasGraph = new Canvas(tabFolder, SWT.DOUBLE_BUFFERED);
		tabItemGraph.setControl(canvasGraph);
		canvasGraph.setLayout(new FillLayout(SWT.HORIZONTAL));
		canvasGraph.addPaintListener(new GraphPaintListener());
	
		// The table has a fixed 32 rows, created once. updateTable overwrites their text and never
		// adds or removes rows.
		for (int i = 0; i < 32; i++) {
			new TableItem(table, SWT.NONE);
		}
		
		// Each run sends one packet and reschedules itself 1000 ms later, so packets keep going
		// out once per second until the dispose listener cancels it.
		timer = new Runnable() {
			public void run() {		
				ANPacket packet = new ANPacket(1, 1);
				packet.data[0] = 31;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
								
				main.display.timerExec(1000, this);
			}
		};
		// Runs once at once, so the first packet goes out when the window opens, without waiting a
		// second.
		timer.run();
	}
	
	/**
	 * All 32 rows are blanked first, so rows left over from a longer earlier list do not keep
	 * stale values.
	 */
	private void updateTable() {
		for (int i = 0; i < 32; i++) {
			for (int j = 0; j < 6; j++) {
				table.getItem(i).setText(j, "");
			}
		}
			
		// Lists longer than 32 are cut off after the 32nd sorted entry.
		for (int i = 0; i < satellites.size() && i < 32; i++) {
			//Display it in the following order: system, PRN, frequencies, elevation, azimuth, SNR
			table.getItem(i).setText(0, satellites.get(i).navigationSystemString());
			table.getItem(i).setText(1, Integer.toString(satellites.get(i).prn));
			table.getItem(i).setText(2, satellites.get(i).frequenciesString());
			table.getItem(i).setText(3, Integer.toString(satellites.get(i).elevation));
			table.getItem(i).setText(4, Integer.toString(satellites.get(i).azimuth));
			table.getItem(i).setText(5, Integer.toString(satellites.get(i).snr));					
		}
	}
	
	/**
	 * Draws a polar plot with azimuth as the angle from the top and elevation as the distance from
	 * the centre. The zenith (90) is at the centre and the outer ring is 0. Every element is drawn
	 * by moving the GC transform, then putting the saved matrix back.
	 */
	private class SkyPlotPaintListener implements PaintListener {
		@Override
		public void paintControl(PaintEvent e) {
			e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));
			e.gc.setAntialias(SWT.ON);
			e.gc.setTextAntialias(SWT.ON);
			e.gc.setLineWidth(3);
			e.gc.setFont(tahoma16);
			
			// Sizes come from the tab folder's client area, not the canvas itself.
			Rectangle r = tabFolder.getClientArea();
			
			//find smallest dimension and use that for drawing
			int length = (int) (0.75 * r.width < r.height ? 0.75 * r.width : r.height);
			
			//Base width and height of drawing on the width and height of the circles used for the plot
			double circleRadius = length / 8;
			double circleRadiusDifference = length / 8; //difference of the radii of different elevation circles
		
			//place origin of drawing shapes in the centre of drawing space
			Transform tr = new Transform(main.display);
			// The origin moves to the centre of a square of side length; the plot spans three
			// rings of circleRadius. Example: a 700x560 area gives 0.75*700 = 525 < 560, so length
			// is 525. Integer division gives circleRadius 65, so the rings have radii 65, 130 and
			// 195.
			tr.translate(length / 2, length / 2);
			e.gc.setTransform(tr);
			
			//draw big circle
			e.gc.drawOval((int)(-3.0 * circleRadius), (int)(-3.0 * circleRadius), (int)(6.0 * circleRadius), (int)(6.0 * circleRadius));
			
			//draw other circles
			e.gc.drawOval((int)(-2.0 * circleRadius), (int)(-2.0 * circleRadius), (int)(4.0 * circleRadius), (int)(4.0 * circleRadius));
			e.gc.drawOval((int)(-1.0 * circleRadius), (int)(-1.0 * circleRadius), (int)(2.0 * circleRadius), (int)(2.0 * circleRadius));
			
			//draw axes through the origin every 30 degrees
			float[] savedTransform = new float[6];
			// Six full-diameter lines at 0, 30 to 150 degrees give twelve spokes. The matrix is
			// saved before each rotation and restored after, so rotations do not add up.
			for(int i = 0; i < 6; i++) {
				tr.getElements(savedTransform);
				tr.rotate(30*i);
				e.gc.setTransform(tr);
				e.gc.drawLine((int)(-1.0 * circleRadius * 3.0), 0, (int)(1.0 * circleRadius * 3.0), 0);
				tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
				e.gc.setTransform(tr);
			}
			
			//write elevation labels
			drawCentredString(e,"30", 0.0, -2.0 *circleRadius);
			drawCentredString(e,"60", 0.0, -1.0 *circleRadius);
			
			//write azimuth labels
			double offset = 30.0;
			// Each label is rotated out to the azimuth, moved 30 pixels past the outer ring, then
			// rotated back, so the text is placed around the circle but stays upright.
			for(int i = 0; i < 12; i++) {
				tr.getElements(savedTransform);
				tr.rotate(i*30);
				tr.translate(0, (float)(-3.0 * circleRadius - offset));
				tr.rotate(-i*30);
				e.gc.setTransform(tr);
				
				drawCentredText(e, Integer.toString(i * 30), 0.0, 0.0);
				
				tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
				e.gc.setTransform(tr);
			}
			
			//Draw colour guide
			tr.getElements(savedTransform);
			// The legend sits to the right of the plot, from the top of the outer ring, and spans
			// the ring's diameter (6 * circleRadius).
			tr.translate((float)(5 * circleRadius), (float)(-3 * circleRadius));
			e.gc.setTransform(tr);
			
			double colourGuidetotalHeight = 6 * circleRadius; 
			int numSatellitesSystems = 6; //GPS, GLONASS, BEIDOU, GALILEO, SBAS, OMNISTAR
			// Six boxes of 3 units each plus five 1-unit gaps make 23 units. With circleRadius 65
			// one unit is 390/23, about 17 pixels, so boxes are about 51 high and 136 wide.
			double colourGuideSpacingHeight = colourGuidetotalHeight / ((3 * numSatellitesSystems + (numSatellitesSystems - 1)));
			double colourGuideBoxHeight = 3 * colourGuideSpacingHeight;
			double colourGuideBoxLength = 8.0 * colourGuideSpacingHeight;

			Color[] legendColours = new Color[] {COLOUR_GPS, COLOUR_GLONASS, COLOUR_BEIDOU, COLOUR_GALILEO, COLOUR_SBAS, COLOUR_OMNISTAR};
			String[] legendLabels = new String[] {"GPS", "GLONASS", "BEIDOU", "GALILEO", "SBAS", "OMNISTAR"};
			
			for (int i = 0; i < numSatellitesSystems; i++) {
				Rectangle rectangle = new Rectangle((int)(-colourGuideBoxLength / 2), (int)(i * (colourGuideBoxHeight + colourGuideSpacingHeight)), (int)(colourGuideBoxLength), (int)(colourGuideBoxHeight));
				e.gc.setBackground(legendColours[i]);
				e.gc.fillRectangle(rectangle);
				
				e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
				drawCentredText(e, legendLabels[i], 0, i * (colourGuideBoxHeight + colourGuideSpacingHeight) + colourGuideBoxHeight / 2);
			}
			
			tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
			e.gc.setTransform(tr);
			
			// Before the first update only the grid and legend are drawn. The transform is still
			// disposed on this path.
			if (satellites == null) {
				tr.dispose();
				return;
			}
			
			double satelliteRadius = (0.025 * length);
			// Drawn from the end of the sorted list back to the start, so earlier entries are
			// painted last and end up on top where markers overlap.
			for(int i = satellites.size()-1; i >= 0; i--) {
				Color colour = getSatelliteSystemColour(satellites.get(i).navigationSystem);
				// Unknown system codes, elevation 0 and elevations above 90 are skipped, so
				// nothing lands on or outside the outer ring.
				if ((colour == null) || (satellites.get(i).elevation == 0) || (satellites.get(i).elevation > 90)) {
					continue;
				}

				// Distance from the centre grows as elevation falls. Example: with
				// circleRadiusDifference 65, elevation 30 gives 60/90 * 195 = 130, exactly on the
				// 30 ring.
				int magnitude = (int)((90 - satellites.get(i).elevation) / 90.0 * (3 * circleRadiusDifference));
				tr.getElements(savedTransform);
				// Rotating by azimuth, moving up, then rotating back places the marker at that
				// bearing, with 0 at the top, and keeps the PRN text upright.
				tr.rotate(satellites.get(i).azimuth);
				tr.translate(0, -magnitude);
				
				tr.rotate(-satellites.get(i).azimuth);
				e.gc.setTransform(tr);
				
				e.gc.setBackground(COLOUR_OUTLINE);
				e.gc.fillOval((int)(-1.2 * satelliteRadius), (int)(-1.2 * satelliteRadius), (int)(2.4 * satelliteRadius), (int)(2.4 * satelliteRadius));
				
				e.gc.setBackground(colour);
				e.gc.fillOval((int)(-1.0 * satelliteRadius), (int)(-1.0 * satelliteRadius), (int)(2.0 * satelliteRadius), (int)(2.0 * satelliteRadius));
				
				e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
				drawCentredText(e, String.valueOf(satellites.get(i).prn), 0.0, 0.0);
				
				tr.setElements(savedTransform[0], savedTransform[1], savedTransform[2], savedTransform[3], savedTransform[4], savedTransform[5]);
				e.gc.setTransform(tr);
			}
			
			tr.dispose();
		}
		
		//Draw text centered at the given coordinates
		void drawCentredText(PaintEvent e, String text, double x, double y) {
			// DRAW_TRANSPARENT leaves the area behind the text unfilled, so labels sit on the
			// coloured legend boxes and markers. Integer division of the text size may shift it by
			// half a pixel.
			Point textSize = e.gc.textExtent(text);
			e.gc.drawText(text, (int)(x - textSize.x / 2), (int)(y - textSize.y / 2), SWT.DRAW_TRANSPARENT);
		}
		
		//Draw string centered at the given coordinates
		void drawCentredString(PaintEvent e, String text, double x, double y) {
			// Unlike drawCentredText, this fills the text box with the GC background colour.
			Point textSize = e.gc.textExtent(text);
			e.gc.drawString(text, (int)(x - textSize.x / 2), (int)(y - textSize.y / 2));
		}
		
		/**
		 * Maps system codes 1 to 5 and 8 to legend colours. Any other code returns null, which the
		 * caller uses to skip the satellite.
		 */
		Color getSatelliteSystemColour(int satelliteSystem) {
			switch(satelliteSystem) {
			case 1:
				return COLOUR_GPS;
			case 2: 
				return COLOUR_GLONASS;
			case 3:
				return COLOUR_BEIDOU;
			case 4:
				return COLOUR_GALILEO;
			case 5:
				return COLOUR_SBAS;
			case 8: 
				return COLOUR_OMNISTAR;
			default: 
				return null; 
			} 
		}
	}
		
	/**
	 * Draws up to 19 sorted satellites as vertical bars on a 0 to 60 SNR grid. A six-box colour
	 * legend and a title sit above the grid. All spacing comes from margin, which is 5% of the
	 * client area height.
	 */
	private class GraphPaintListener implements PaintListener {
		@Override
		public void paintControl(PaintEvent e) {
			e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));
			e.gc.setAntialias(SWT.ON);
			e.gc.setTextAntialias(SWT.ON);
			e.gc.setLineWidth(3);
			e.gc.setFont(tahoma16);
			
			Rectangle r = tabFolder.getClientArea();
			
			// Bars go in grid columns 1 to 19, and the grid has 20 columns, so the last bar leaves
			// a spare column on the right.
			int maxSatellitesDrawn = 19;
			
			double xGridMultiplier = 2.0/3.0;
		
			//Draw grid
			double margin = 0.05 * r.height;
			double titleHeight = 2.0 * margin;
			double yAxisLabelWidth = 2.0 * margin;
			double xAxisLabelHeight = 2.0 * margin;
			
			double maxSnr = 60;
			double numGridsVertical = maxSnr / 5;
			double numGridsHorizontal = maxSatellitesDrawn + 1; //+1 to have extra space in grid
			
			// Example with a 700x560 area: margin is 28, the three label bands are 56 each, and
			// gridWidth is (700 - 56 - 56) / 20 = 29.4.
			double gridWidth = (r.width - 2.0 * margin - yAxisLabelWidth) / numGridsHorizontal;
			//0-maxSNr (60) is split into 12 subsections to ensure the grid is properly drawn with 13 horizontal lines
			double gridHeight = (r.height - 2.0 * margin - titleHeight - xAxisLabelHeight) / numGridsVertical; //-titleHeight-xAxisLabelHeight to get space for title and x axis labels
			
			//find colourGuideSpacingWidth
			int numSatelliteSystems = 6; 
			// Six legend boxes 7 units wide plus five 1-unit gaps make 47 units across the grid
			// width. With 588 pixels available one unit is about 12.5, so each box is about 87.6
			// wide.
			double colourGuideSpacing = (r.width - 2.0 * margin - yAxisLabelWidth) / ((7 * numSatelliteSystems + (numSatelliteSystems - 1)));
			double colourGuideHeight = 1.5 * margin;
			double colourGuideWidth = colourGuideSpacing * 7;
			
			// Thirteen horizontal lines, one per 5 SNR, start below the legend and title. With the
			// example sizes the top line is at 28 + 56 + 42 = 126 and the bottom at 126 + 12 *
			// 32.67 = 518, which is r.height - colourGuideHeight.
			for(int i = 0; i <= numGridsVertical; i++) {
				e.gc.drawLine((int)(margin + yAxisLabelWidth), (int)(margin + titleHeight + colourGuideHeight + i * gridHeight), (int)(r.width - margin), (int)(margin + titleHeight + colourGuideHeight + i * gridHeight));
			}
		
			// The vertical lines run down to r.height - colourGuideHeight, the same baseline the
			// bars stand on.
			for(int i = 0; i <= numGridsHorizontal; i++) {
				e.gc.drawLine((int)(margin + yAxisLabelWidth + i * gridWidth), (int)(margin + colourGuideHeight + titleHeight), (int)(margin + yAxisLabelWidth + i * gridWidth), (int)(r.height - colourGuideHeight));
			}
			
			//write title
			String text = "SNR vs PRN";
			Point textSize = e.gc.textExtent(text);
			// The x expression reduces to (r.width + yAxisLabelWidth) / 2, the midpoint between
			// the grid's left edge and right edge.
			e.gc.drawString(text, (int)((margin + yAxisLabelWidth + margin + yAxisLabelWidth + r.width - 2 * margin - yAxisLabelWidth) / 2 - textSize.x / 2), (int)(margin + colourGuideHeight + titleHeight / 2 - textSize.y / 2));
			
			//Draw colour guide
			e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_WHITE));
			e.gc.setFont(tahoma12);
			// The legend row starts at the grid's left edge, one margin from the top. Each box is
			// drawn and labelled in turn, then moved right by one box width plus one gap.
			Rectangle rectangle = new Rectangle((int)(margin + yAxisLabelWidth), (int)(margin), (int)(colourGuideWidth), (int)(colourGuideHeight));
			e.gc.setBackground(COLOUR_GPS);
			e.gc.fillRectangle(rectangle);
			
			text = "GPS";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width / 2 - textSize.x / 2, rectangle.y + rectangle.height / 2 - textSize.y / 2, SWT.DRAW_TRANSPARENT); 
			
			rectangle.x += colourGuideWidth + colourGuideSpacing;
			e.gc.setBackground(COLOUR_GLONASS);
			e.gc.fillRectangle(rectangle);
			
			text = "GLONASS";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width / 2 - textSize.x / 2, rectangle.y + rectangle.height / 2 - textSize.y / 2, SWT.DRAW_TRANSPARENT); 
			
			rectangle.x += colourGuideWidth + colourGuideSpacing;
			e.gc.setBackground(COLOUR_BEIDOU);
			e.gc.fillRectangle(rectangle);
			
			text = "BEIDOU";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width / 2 - textSize.x / 2, rectangle.y + rectangle.height / 2 - textSize.y / 2, SWT.DRAW_TRANSPARENT); 
			
			rectangle.x += colourGuideWidth + colourGuideSpacing;
			e.gc.setBackground(COLOUR_GALILEO);
			e.gc.fillRectangle(rectangle);
			
			text = "GALILEO";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width / 2 - textSize.x / 2, rectangle.y + rectangle.height / 2 - textSize.y / 2, SWT.DRAW_TRANSPARENT); 
			
			rectangle.x += colourGuideWidth + colourGuideSpacing;
			e.gc.setBackground(COLOUR_SBAS);
			e.gc.fillRectangle(rectangle);
			
			text = "SBAS";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width / 2 - textSize.x / 2, rectangle.y + rectangle.height / 2 - textSize.y / 2, SWT.DRAW_TRANSPARENT); 
			
			rectangle.x += colourGuideWidth + colourGuideSpacing;
			e.gc.setBackground(COLOUR_OMNISTAR);
			e.gc.fillRectangle(rectangle);
			
			text = "OMNISTAR";
			textSize = e.gc.textExtent(text);
			e.gc.drawText(text, rectangle.x + rectangle.width / 2 - textSize.x / 2, rectangle.y + rectangle.height / 2 - textSize.y / 2, SWT.DRAW_TRANSPARENT); 
			
			//Write Y axis labels
			e.gc.setFont(tahoma16);
			e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));
			e.gc.setForeground(main.display.getSystemColor(SWT.COLOR_BLACK));
			// Runs from 12 down to 0, and Math.abs(i - 12) puts the label for i at row 12 - i, so
			// 60 is on the top line and 0 on the bottom.
			for(int i = (int)(numGridsVertical); i >= 0; i--) {
				// Only even steps get a number (0, 10 up to 60); odd steps draw an empty string.
				text = (i % 2 == 0) ? String.valueOf(i * 5) : "";
				textSize = e.gc.textExtent(text);
				e.gc.drawString(text, (int)(margin + yAxisLabelWidth / 2 - textSize.x / 2), (int)(margin + titleHeight + colourGuideHeight + Math.abs(i - 12) * gridHeight - textSize.y / 2));
			}
			
			//Draw bars
			if (satellites == null) {
				return;
			}
			
			double barWidth = gridWidth * xGridMultiplier;
			// The PRN label goes under the bar, in the bottom band, and uses the white background
			// set just before it.
			for(int i = 0; i < satellites.size() && i < maxSatellitesDrawn; i++) {
				text = String.valueOf(satellites.get(i).prn);
				textSize = e.gc.textExtent(text);
				e.gc.setBackground(main.display.getSystemColor(SWT.COLOR_WHITE));
				e.gc.drawText(text, (int)(margin + yAxisLabelWidth + (i + 1) * gridWidth - textSize.x / 2), (int)(r.height - xAxisLabelHeight / 2 - textSize.y / 2), SWT.DRAW_TRANSPARENT);
				 
				// Codes outside this switch keep the white background set for the label above.
				switch(satellites.get(i).navigationSystem) {
				case 1:
					e.gc.setBackground(COLOUR_GPS);
					break;
				case 2: 
					e.gc.setBackground(COLOUR_GLONASS);
					break;
				case 3:
					e.gc.setBackground(COLOUR_BEIDOU);
					break;
				case 4:
					e.gc.setBackground(COLOUR_GALILEO);
					break;
				case 5:
					e.gc.setBackground(COLOUR_SBAS);
					break;
				case 8: 
					e.gc.setBackground(COLOUR_OMNISTAR);
					break;
				}
				// Height is snr / 60 of the full grid height and the bar grows up from the
				// baseline. Example: SNR 45 with a 392-pixel grid gives a bar 294 high.
				e.gc.fillRectangle((int)(margin + yAxisLabelWidth + (i + 1) * gridWidth - barWidth / 2), (int)(r.height - colourGuideHeight - satellites.get(i).snr / maxSnr * (numGridsVertical * gridHeight)), (int)(barWidth), (int)(satellites.get(i).snr / maxSnr * (numGridsVertical * gridHeight)));
			}
		}
	}
}
