package com.nordania.spatialManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Fixed 75 by 75 indicator drawn as a coloured image with one or more centred lines of text.
 */
public class StatusIndicator extends Canvas {

	public static final int RED = 0;
	public static final int ORANGE = 1;
	public static final int GREEN = 2;
	private Display display;
	private Image indicatorGreen;
	private Image indicatorOrange;
	private Image indicatorRed;
	private Font font;
	/**
	 * Starting at -1 ensures the first setState call with any non-negative state always repaints.
	 */
	private int state = -1;
	private int colour = RED;
	private String[] text = null;
	
	public StatusIndicator(Composite parent, int style) {
		super(parent, style | SWT.NO_REDRAW_RESIZE | SWT.DOUBLE_BUFFERED);
		display = getDisplay();
		indicatorRed = new Image(display, Main.class.getResourceAsStream("/images/red_indicator.png"));
		indicatorOrange = new Image(display, Main.class.getResourceAsStream("/images/orange_indicator.png")); 
		indicatorGreen = new Image(display, Main.class.getResourceAsStream("/images/green_indicator.png"));
		
		// Set font and size for platform
		if (System.getProperty("os.name").startsWith("Mac")) {
			font = new Font (display, "Sans Serif", 10, SWT.BOLD);
		}
		else{
			font = new Font (display, "Sans Serif", 8, SWT.BOLD);		
		}
		
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				StatusIndicator.this.widgetDisposed(e);
			}
		});
		
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				StatusIndicator.this.paintControl(e);
			}
		});
	}
	
	/**
	 * Sets the state, the colour red(0), orange(1) or green(2) and the text to display
	 * @param stateInt - State number
	 * @param colorInt - Colour code
	 * @param textName - Text to display, lines separated by newlines
	 */
	public void setState(int stateInt, int colorInt, String textName) {
		// Colour and text are only applied when the state number changes. A call with the same
		// state but a different colour or text is ignored. textName must not be null.
		if(stateInt != state) {
			state = stateInt;
			colour = colorInt;
			text = textName.split("\n");
			redraw();
			update();
		}
	}
	
	/**
	 * Sets size of indicator
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return new Point(75,75);
	}
	
	/**
	 * Dispose of images and font
	 * @param e - DisposeEvent
	 */
	private void widgetDisposed(DisposeEvent e) {
		indicatorRed.dispose();
		indicatorOrange.dispose();
		indicatorGreen.dispose();
		font.dispose();
	}

	/**
	 * Draws the indicator
	 * @param e - PaintEvent
	 */
	private void paintControl(PaintEvent e){		
		GC gc = e.gc;
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setFont(font);
			
		if(colour == GREEN) {
			gc.drawImage(indicatorGreen, 0, 0);	
		}
		else if(colour == ORANGE) {
			gc.drawImage(indicatorOrange, 0, 0);	
		}
		else {
			// Any colour code other than GREEN or ORANGE falls back to red.
			gc.drawImage(indicatorRed, 0, 0);
		}
		
		// Centre the text lines around the middle of the indicator
		if(text != null){
			for (int i=0; i < text.length; i++){
				Point textSize = gc.stringExtent(text[i]);
				// 38 is about the centre of the 75-pixel square. Lines share the height of the
				// current line: for two 12-pixel lines, line 0 starts at y=26 and line 1 at y=38.
				// The true flag draws with a transparent background over the image.
				gc.drawText(text[i], 38 - textSize.x/2, 38 - (text.length*textSize.y)/2 + i*textSize.y, true);
			}
		}
	}
}
