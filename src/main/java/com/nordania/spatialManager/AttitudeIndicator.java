/*
 * Draws a cockpit-style attitude display on an SWT canvas: a horizon that rolls and shifts with
 * pitch, a pitch ladder, a heading tape along the top, and speed and height tapes down the left
 * and right edges. setState stores the five values and forces an immediate repaint. paintControl
 * draws the moving horizon under a rotating Transform, then resets to the identity to draw the
 * fixed aircraft symbol, tapes and readout boxes. Colours, fonts and images are created once in
 * the constructor and released in the dispose listener.
 */
package com.nordania.spatialManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.LineAttributes;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Attitude indicator that show roll, pitch, yaw, speed and height in a typical cockpit display style.
 */
public class AttitudeIndicator extends Canvas {

	private Display display;

	/**
	 * Roll, pitch and yaw are in radians, since paintControl converts them with 180/π; all five
	 * values stay at zero until setState is called.
	 */
	private float roll = 0.0f;

	private float pitch = 0.0f;

	private float yaw = 0.0f;

	private float speed = 0.0f;

	private float height = 0.0f;

	/**
	 * The colours, fonts and images below are native SWT resources owned by this widget and
	 * released in widgetDisposed.
	 */
	private Color skyTopColor;

	private Color skyBottomColor;

	private Color groundTopColor;

	private Color groundBottomColor;

	private Font smallFont;

	private Font largeFont;

	/**
	 * Label images drawn beside the long pitch-ladder rungs, image10 at four spacings from the
	 * horizon and image20 at eight.
	 */
	private Image image10;

	private Image image20;

	public AttitudeIndicator(Composite parent, int style) {
		// Double buffering avoids flicker on the frequent repaints, and NO_REDRAW_RESIZE skips the
		// automatic full repaint on resize.
		super(parent, style | SWT.NO_REDRAW_RESIZE | SWT.DOUBLE_BUFFERED);
		display = getDisplay();
		skyTopColor = new Color(display, 0, 191, 255);
		skyBottomColor = new Color(display, 0, 0, 255);
		groundTopColor = new Color(display, 110, 60, 20);
		groundBottomColor = new Color(display, 220, 100, 10);
		// Mac gets fonts two points larger than other platforms.
		if (System.getProperty("os.name").startsWith("Mac")) {
			smallFont = new Font(display, "Sans Serif", 10, SWT.BOLD);
			largeFont = new Font(display, "Sans Serif", 14, SWT.BOLD);
		}
		else {
			smallFont = new Font(display, "Sans Serif", 8, SWT.BOLD);
			largeFont = new Font(display, "Sans Serif", 12, SWT.BOLD);
		}
		// Loaded from the classpath root through Main's class loader.
		image10 = new Image(display, Main.class.getResourceAsStream("/images/10.png"));
		image20 = new Image(display, Main.class.getResourceAsStream("/images/20.png"));
		// Both listeners forward to private methods so the SWT interfaces are not exposed on this
		// class.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				AttitudeIndicator.this.widgetDisposed(e);
			}
		});
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				AttitudeIndicator.this.paintControl(e);
			}
		});

	}

	public void setState(float roll, float pitch, float yaw, float speed, float height) {
		this.roll = roll;
		this.pitch = pitch;
		this.yaw = yaw;
		this.speed = speed;
		this.height = height;
		// redraw only queues a paint; update then processes it at once, so the new state shows
		// before setState returns.
		redraw();
		update();
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Always reports 300 by 200, ignoring the size hints.
		return new Point(300, 200);
	}

	/**
	 * Disposes each resource the constructor allocated; the system colours used in painting are
	 * not owned here and are left alone.
	 */
	private void widgetDisposed(DisposeEvent e) {
		skyTopColor.dispose();
		skyBottomColor.dispose();
		groundTopColor.dispose();
		groundBottomColor.dispose();
		smallFont.dispose();
		largeFont.dispose();
		image10.dispose();
		image20.dispose();
	}

	/**
	 * Converts a pitch angle in radians to a pixel offset on the canvas, clamped to +/-45 degrees
	 */
	private double scalePitch(double pitch) {
		// Example: a pitch of 1 radian is clamped to π/4 and gives 183 × 0.785 ≈ 144 pixels.
		if (pitch > Math.PI/4.0) { pitch = Math.PI/4.0; }
		else if (pitch < -Math.PI/4.0) { pitch = -Math.PI/4.0; }
		return 183.0 * pitch;
	}

	private void paintControl(PaintEvent e) {
		GC gc = e.gc;
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);

		int cWidth = getClientArea().width;
		int cHeight = getClientArea().height;
		int cx = cWidth / 2;
		int cy = cHeight / 2;

		// Calculate the transform. It translates to the centre and rotates
		Transform t = new Transform(display);
		// The transform rotates about the canvas centre by the roll and then offsets by the pitch,
		// so everything up to the identity reset below moves as the horizon.
		t.translate(cx, cy); // Set the origin of the transform to the centre
		t.rotate((float) (-roll*180.0f/Math.PI)); // Set the rotation. Minuses have been added to allow the correct SWT rotation
		// At zero roll this shifts the drawing straight down by the pitch offset, so a positive
		// pitch lowers the horizon; with roll the same offset is applied along the rotated
		// vertical.
		t.translate((float) (scalePitch(pitch)*Math.sin(-roll) - cx), (float) (scalePitch(pitch)*Math.cos(-roll) - cy)); // This translation stops the pitch affecting the yaw
		gc.setTransform(t); // Apply the transform to the graphics context

		// Draw the sky
		gc.setBackground(skyTopColor);
		// Fills span three widths and extend past the top and bottom so rotated or shifted
		// horizons never expose bare canvas; the two-pixel overlaps hide seams.
		gc.fillRectangle(-cWidth, -cHeight, 3 * cWidth, cHeight + 2);
		// Draw the sky gradient
		gc.setBackground(skyBottomColor);
		gc.setForeground(skyTopColor);
		// Vertical gradient from the top colour at y=0 to the darker blue at the horizon, cy.
		gc.fillGradientRectangle(-cWidth, 0, 3 * cWidth, cHeight / 2, true);
		// Draw the ground
		gc.setBackground(groundBottomColor);
		gc.setForeground(groundTopColor);
		// Same layout as the sky, but the gradient runs from dark brown at the horizon to orange
		// at the bottom.
		gc.fillRectangle(-cWidth, cHeight - 2, 3 * cWidth, cHeight + 2);
		// Draw the ground gradient
		gc.fillGradientRectangle(-cWidth, cHeight / 2, 3 * cWidth, cHeight / 2, true);
		// Set up the lines and text colours
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setLineAttributes(new LineAttributes(1.5f, SWT.CAP_ROUND, SWT.JOIN_ROUND, SWT.LINE_SOLID, null, 0.0f, 10.0f));

		// At a 200-pixel client height spacingV is 8, so the rung labelled 10 sits 32 pixels from
		// the horizon, and 10 degrees of pitch gives 183 × 0.1745 ≈ 32 pixels in scalePitch.
		int spacingH = cWidth / 3;
		int spacingV = cHeight / 25;
		// Draw the many lines
		gc.drawLine(cx - spacingH/2, cy - 8*spacingV, cx + spacingH/2, cy - 8*spacingV);
		gc.drawLine(cx - spacingH/6, cy - 7*spacingV, cx + spacingH/6, cy - 7*spacingV);
		gc.drawLine(cx - spacingH/3, cy - 6*spacingV, cx + spacingH/3, cy - 6*spacingV);
		gc.drawLine(cx - spacingH/6, cy - 5*spacingV, cx + spacingH/6, cy - 5*spacingV);
		gc.drawLine(cx - spacingH/2, cy - 4*spacingV, cx + spacingH/2, cy - 4*spacingV);
		gc.drawLine(cx - spacingH/6, cy - 3*spacingV, cx + spacingH/6, cy - 3*spacingV);
		gc.drawLine(cx - spacingH/3, cy - 2*spacingV, cx + spacingH/3, cy - 2*spacingV);
		gc.drawLine(cx - spacingH/6, cy - 1*spacingV, cx + spacingH/6, cy - 1*spacingV);
		// The horizon line itself is drawn much wider than the canvas so it still reaches both
		// edges when rolled.
		gc.drawLine(-cWidth, cy, 2*cWidth, cy);
		gc.drawLine(cx - spacingH/6, cy + 1*spacingV, cx + spacingH/6, cy + 1*spacingV);
		gc.drawLine(cx - spacingH/3, cy + 2*spacingV, cx + spacingH/3, cy + 2*spacingV);
		gc.drawLine(cx - spacingH/6, cy + 3*spacingV, cx + spacingH/6, cy + 3*spacingV);
		gc.drawLine(cx - spacingH/2, cy + 4*spacingV, cx + spacingH/2, cy + 4*spacingV);
		gc.drawLine(cx - spacingH/6, cy + 5*spacingV, cx + spacingH/6, cy + 5*spacingV);
		gc.drawLine(cx - spacingH/3, cy + 6*spacingV, cx + spacingH/3, cy + 6*spacingV);
		gc.drawLine(cx - spacingH/6, cy + 7*spacingV, cx + spacingH/6, cy + 7*spacingV);
		gc.drawLine(cx - spacingH/2, cy + 8*spacingV, cx + spacingH/2, cy + 8*spacingV);
		// Draw the numbers on some of the lines
		gc.drawImage(image20, cx - spacingH/2 - 17, cy - 8*spacingV - 4);
		gc.drawImage(image20, cx + spacingH/2 + 5, cy - 8*spacingV - 4);
		gc.drawImage(image10, cx - spacingH/2 - 17, cy - 4*spacingV - 4);
		gc.drawImage(image10, cx + spacingH/2 + 5, cy - 4*spacingV - 4);
		gc.drawImage(image10, cx - spacingH/2 - 17, cy + 4*spacingV - 4);
		gc.drawImage(image10, cx + spacingH/2 + 5, cy + 4*spacingV - 4);
		gc.drawImage(image20, cx - spacingH/2 - 17, cy + 8*spacingV - 4);
		gc.drawImage(image20, cx + spacingH/2 + 5, cy + 8*spacingV - 4);

		// Set the transform to the identity so the computed ball doesn't rotates
		t.setElements(1, 0, 0, 1, 0, 0);
		gc.setTransform(t);

		// Draw the ball
		gc.setForeground(display.getSystemColor(SWT.COLOR_YELLOW));
		gc.setLineWidth(2);
		// Fixed aircraft symbol: wings out to half a rung width with a W-shaped dip of one spacing
		// below the centre.
		gc.drawPolyline(new int[] { cx - spacingH/2, cy, cx - spacingH/6, cy, cx - spacingH/6/2, cy + spacingV,
										cx, cy, cx + spacingH/6/2, cy + spacingV, cx + spacingH/6, cy, cx + spacingH/2, cy });

		// Draw the yaw text
		gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
		gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		gc.setFont(smallFont);
		// Heading in degrees, brought into [0, 360) by adding 360 once when negative.
		double offs = yaw*180.0f/Math.PI;
		if(offs < 0) offs += 360;
		int iOffs = (int) Math.round(offs);
		// A heading such as 359.6 rounds to 360, so it is shifted to -0.4 and shown as 000.
		if (iOffs == 360) { offs -= 360; iOffs = 0; }
		int firstHdg = iOffs - (iOffs % 10);
		// The tape scale is 30 pixels per 10 degrees: for a heading of 47, firstHdg is 40 and hdgX
		// is cx - 21, so 47 falls at the centre.
		int hdgX = (int) (cx - (30.0 * (offs - firstHdg) / 10.0));
		for (int i = -5; i < 6; i++) {
			int label = firstHdg + i*10;
			// Labels wrap around north, so for a heading of 47 the leftmost label, -10, becomes
			// 350.
			if (label >= 360) { label -= 360; }
			else if (label < 0) { label += 360; }
			String text;
			if (label < 10) {
				text = new String("00" + label);
			} else if (label < 100) {
				text = new String("0" + label);
			} else {
				text = Integer.toString(label);
			}
			// Set the transparency of the compass readings, which fades them out away from the centre
			int centreOffset = cx - (hdgX + i * 30);
			// Opacity falls with the square of the distance from centre: 237 at 30 pixels, and
			// zero beyond about 113 pixels.
			gc.setAlpha(Math.max(255 - centreOffset * centreOffset / 50, 0));
			gc.drawText(text, hdgX + i * 30 - gc.stringExtent(text).x / 2, 4, true);
		}

		// Draw the speed text
		int speedRounded = Math.round(speed);
		firstHdg = speedRounded - (speedRounded % 10);
		// Speed labels rise up the tape, 30 pixels per 10 units: for 23.4, label 20 sits at cy +
		// 10 and label 30 at cy - 20.
		hdgX = (int) (cy + (30.0 * (speed - firstHdg) / 10.0));
		for (int i = -5; i < 6; i++) {
			int label = firstHdg + i*10;
			// Negative speed labels are skipped; the height tape below has no such check.
			if (label < 0) continue;
			// Set the transparency of the speed readings, which fades them out away from the centre
			int centreOffset = cy - (hdgX - i * 30);
			gc.setAlpha(Math.max(255 - centreOffset * centreOffset / 50, 0));
			String string = Integer.toString(label);
			Point ext = gc.stringExtent(string);
			gc.drawText(string, 15 - ext.x / 2, hdgX - i * 30 - ext.y / 2, true);
		}
		
		// Draw the height text
		int heightRounded = Math.round(height);
		firstHdg = heightRounded - (heightRounded % 10);
		// Same tape layout as speed, drawn near the right edge.
		hdgX = (int) (cy + (30.0 * (height - firstHdg) / 10.0));
		for (int i = -5; i < 6; i++) {
			int label = firstHdg + i*10;
			// Set the transparency of the height readings, which fades them out away from the centre
			int centreOffset = cy - (hdgX - i * 30);
			gc.setAlpha(Math.max(255 - centreOffset * centreOffset / 50, 0));
			String string = Integer.toString(label);
			Point ext = gc.stringExtent(string);
			gc.drawText(string, cWidth - 20 - ext.x / 2, hdgX - i * 30 - ext.y / 2, true);
		}

		// Draw the central background
		gc.setAlpha(255);
		// Opacity is set back to full first so the readout boxes do not inherit the last tape
		// label's fade.
		gc.setFont(largeFont);
		String text;
		if (iOffs < 10) {
			text = new String("00" + (int) Math.round(offs));
		} else if (iOffs < 100) {
			text = new String("0" + (int) Math.round(offs));
		} else {
			text = Integer.toString((int) Math.round(offs));
		}
		// The heading box starts above the canvas so only its lower corners appear rounded;
		// drawText without the transparency flag paints the text over the black background.
		gc.fillRoundRectangle(cx-23, -5, 46, 30, 10, 10);
		gc.drawText(text, cx - gc.stringExtent(text).x / 2, 2);
		
		String string = Integer.toString(Math.round(speed));
		Point ext = gc.stringExtent(string);
		// Speed box starts left of the canvas edge, showing rounded corners only on the right.
		gc.fillRoundRectangle(-5, cy-13, ext.x/2+30, 26, 10, 10);
		gc.drawText(string, 15 - ext.x / 2, cy - ext.y / 2, true);
		
		string = Integer.toString(Math.round(height));
		ext = gc.stringExtent(string);
		// Height box likewise runs past the right edge of the canvas.
		gc.fillRoundRectangle(cWidth - (ext.x/2+30), cy-13, ext.y+40, 26, 10, 10);
		gc.drawText(Integer.toString(Math.round(height)), cWidth - 20 - ext.x / 2, cy - ext.y / 2, true);

		// The Transform is native and created on every paint, so it must be disposed here.
		t.dispose();
	}

}
