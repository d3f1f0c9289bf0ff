/*
 * Opens a resizable window that embeds a ModelApplication 3D canvas through the SWT-AWT bridge,
 * and turns incoming ANPacket20 orientations into rotations of the model. createContents() builds
 * the window, configures the renderer and starts the canvas. update() queues each new orientation
 * on the AWT event thread. The dispose listener stops the renderer and clears both fields, so the
 * next open() builds a fresh one.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket20;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeCanvasContext;
import com.jme3.system.NativeLibraryLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class Model3DView {
	private Shell shell = null;
	private Main main;
	/**
	 * Exists only while the window does; it is null once the dispose listener has run.
	 */
	private ModelApplication modelApplication = null;

	public Model3DView(Main main) {
		this.main = main;
	}

	public void open()
	{
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			shell.open();
		}
	}

	/**
	 * Does nothing while no window is open; otherwise it hands roll, pitch and yaw (orientation
	 * elements 0, 1 and 2) to the renderer.
	 */
	public void update(final ANPacket20 anPacket20) {
		if (shell != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Rechecked inside the queued task because the window may have closed before
					// it runs on the AWT thread; the field is read once, as closing clears it.
					ModelApplication application = modelApplication;
					if (shell != null && application != null) {
						application.setState(anPacket20.orientation[0], anPacket20.orientation[1], anPacket20.orientation[2]);
					}
				}
			});
		}
	}

	protected void createContents() {
		shell = new Shell(main.shell, SWT.RESIZE | SWT.SHELL_TRIM);
		shell.setMinimumSize(new Point(600, 600));
		shell.setText(main.messages.getString("model_3d"));

		shell.setImage(main.shell.getImage());

		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// The renderer is stopped before the fields are cleared, because open() builds a
				// new one once shell is null.
				modelApplication.stop();
				shell.dispose();
				modelApplication = null;
				shell = null;
			}
		});
		shell.setLayout(new FillLayout(SWT.HORIZONTAL));

		// The embedded composite hosts the AWT frame and panel that receive the renderer's canvas.
		Composite composite = new Composite(shell, SWT.EMBEDDED);
		Frame frame = SWT_AWT.new_Frame(composite);
		final Panel panel = new Panel();
		frame.add(panel);
		panel.setLayout(new BorderLayout(0, 0));

		// Native libraries are unpacked into the system temp directory, and jME3 logging is
		// switched off.
		NativeLibraryLoader.setCustomExtractionFolder(System.getProperty("java.io.tmpdir"));
		Logger.getLogger("com.jme3").setLevel(Level.OFF);

		AppSettings settings = new AppSettings(true);

		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		DisplayMode[] modes = device.getDisplayModes();

		// Refresh rate and bit depth come from the first display mode reported, if there is one;
		// otherwise the settings' defaults remain.
		if (modes.length > 0) {
			settings.setFrequency(modes[0].getRefreshRate());
			settings.setBitsPerPixel(modes[0].getBitDepth());
		}

		// No audio renderer is used, and rendering is capped at 30 frames per second.
		settings.setAudioRenderer(null);
		settings.setFrameRate(30);

		modelApplication = new ModelApplication();

		modelApplication.setSettings(settings);
		modelApplication.createCanvas();

		// The canvas context reports to the application itself, and its canvas is added to the
		// panel before startCanvas() is called.
		JmeCanvasContext ctx = (JmeCanvasContext) modelApplication.getContext();
		ctx.setSystemListener(modelApplication);

		panel.add(ctx.getCanvas());
		panel.setBackground(Color.black);

		modelApplication.startCanvas();
	}
}
