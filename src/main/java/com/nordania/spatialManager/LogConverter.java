/*
 * Provides a dialog for converting a log file, where the user picks an .anpp file, enters an X, Y
 * and Z position offset in metres and starts a conversion with LogConversion. It opens from any
 * widget it is added to as a selection listener, and rebuilds its contents only if the previous
 * window was closed. The chosen file name is kept in a field so it survives closing the dialog and
 * can be set from outside through setLogFilename(). Progress, status text and completion come back
 * through the LogConversionEvents callbacks, each of which posts its widget change to the display
 * thread and skips it if the window has been closed.
 */
package com.nordania.spatialManager;

import com.nordania.logConversion.LogConversion;
import com.nordania.logConversion.LogConversionEvents;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LogConverter extends SelectionAdapter implements LogConversionEvents {
	/**
	 * Selecting the widget this adapter is attached to opens or raises the dialog.
	 */
	public void widgetSelected(final SelectionEvent e) {
		open();
	}
	
	private Shell shell = null;
	Main main;
	
	Text textInputFile;
	private Button btnConvert;
	private Label lblStatus;
	private ProgressBar progressBar;
		
	/**
	 * Log file name to be displayed
	 */
	private String stringInputFile = "";
	private Group grpPositionOffset;
	Text textXOffset;
	Text textYOffset;
	Text textZOffset;
	private Label lblMetres;
	private Label lblMetres_1;
	private Label lblMetres_2;
		
	LogConversion logConversion;
	
	public LogConverter(Main main) {
		this.main = main;
	}
	
	public void open() {
		if (shell == null) {
			createContents();
			// Unlike a fixed size, pack() sizes the window to its contents, so the 300-pixel width
			// hint on the file field sets its width.
			shell.pack();
			shell.open();
			shell.layout();
		} else shell.open();
	}
		
	/**
	 * Called to change the filename shown in the dialog
	 * @param filename	Log filename
	 */
	public void setLogFilename(String filename) {
		// The name is stored even with the dialog closed so a later open shows it in the file
		// field.
		stringInputFile = filename;
		// Update dialog if open
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
			    @Override
			    public void run() {
			    	// Checked again because the window may close before the posted update runs.
			    	if (shell != null)
			    		textInputFile.setText(stringInputFile);
			    }
			});
		}
	}
	
	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("log_converter"));
		shell.setImage(main.shell.getImage());
		// Two columns pair each field or status with its button; the position offset group spans
		// both.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent arg0) {
				shell.dispose();
				shell = null;
			}
		});
		
		Label lblSelectSpatialState = new Label(shell, SWT.NONE);
		lblSelectSpatialState.setText(main.messages.getString("select_log_file"));
		new Label(shell, SWT.NONE);
		
		textInputFile = new Text(shell, SWT.BORDER);
		GridData gd_textInputFile = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textInputFile.widthHint = 300;
		textInputFile.setLayoutData(gd_textInputFile);
		textInputFile.setText(stringInputFile);
		
		Button btnInputBrowse = new Button(shell, SWT.NONE);
		btnInputBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Open dialog to choose a log file to open
			    FileDialog dialog = new FileDialog(shell, SWT.OPEN);
			    dialog.setFilterExtensions(new String[] {"*.anpp"});
			    // The current file name is preselected; cancelling returns null and leaves the
			    // existing name unchanged.
			    dialog.setFileName(stringInputFile);
			    String filename = dialog.open();
			    if(filename != null) {
			    	stringInputFile = filename;
			    	textInputFile.setText(stringInputFile);
			    }
			}
		});
		btnInputBrowse.setText(main.messages.getString("browse"));
		
		lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblStatus.setText(main.messages.getString("ready"));
		new Label(shell, SWT.NONE);
		
		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		btnConvert = new Button(shell, SWT.NONE);
		btnConvert.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The path is read from the text field, so a path typed by hand is used even
				// though stringInputFile is not updated from typing.
				String inputFile = textInputFile.getText();
				float [] positionOffset = new float[3];
				// A field that is not a valid float makes parseFloat throw NumberFormatException,
				// and no LogConversion is created.
				positionOffset[0] = Float.parseFloat(textXOffset.getText());
				positionOffset[1] = Float.parseFloat(textYOffset.getText());
				positionOffset[2] = Float.parseFloat(textZOffset.getText());
				// This dialog is passed as the event listener, so the conversion reports back
				// through the three update methods below.
				logConversion = new LogConversion(inputFile, LogConverter.this, Main.TARGET_DEVICE, positionOffset, Main.debugging);
			}
		});
		btnConvert.setText(main.messages.getString("convert"));
		
		grpPositionOffset = new Group(shell, SWT.NONE);
		grpPositionOffset.setLayout(new GridLayout(3, false));
		grpPositionOffset.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpPositionOffset.setText(main.messages.getString("position_offset"));
		
		Label lblX = new Label(grpPositionOffset, SWT.NONE);
		lblX.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblX.setText("X:");
		
		textXOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
		// The offsets default to 0 so a conversion can start without editing them.
		textXOffset.setText("0");
		textXOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblMetres = new Label(grpPositionOffset, SWT.NONE);
		lblMetres.setText(main.messages.getString("metres"));
		
		Label lblY = new Label(grpPositionOffset, SWT.NONE);
		lblY.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblY.setText("Y:");
		
		textYOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
		textYOffset.setText("0");
		textYOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblMetres_1 = new Label(grpPositionOffset, SWT.NONE);
		lblMetres_1.setText(main.messages.getString("metres"));
		
		Label lblZ = new Label(grpPositionOffset, SWT.NONE);
		lblZ.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblZ.setText("Z:");
		
		textZOffset = new Text(grpPositionOffset, SWT.BORDER | SWT.RIGHT);
		textZOffset.setText("0");
		textZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblMetres_2 = new Label(grpPositionOffset, SWT.NONE);
		lblMetres_2.setText(main.messages.getString("metres"));
	}
	
	@Override
	public void updatePercentageCompletion(final int percentage) {
		// Callbacks may come from outside the display thread, so each widget change is posted with
		// asyncExec.
		main.display.asyncExec(new Runnable() {
		    @Override
		    public void run() {
		    	if (shell != null)
		    		progressBar.setSelection(percentage);
		    }
		});
	}
	
	@Override
	public void updateStatusMessage(final String message) {
		main.display.asyncExec(new Runnable() {
		    @Override
		    public void run() {
		    	if (shell != null)
		    		lblStatus.setText(message);
		    }
		});
	}
	
	@Override
	public void updateCompletion(final boolean complete) {
		main.display.asyncExec(new Runnable() {
		    @Override
		    public void run() {
		    	// The Convert button is enabled when complete is true and disabled when it is
		    	// false.
		    	if (shell != null)
		    		btnConvert.setEnabled(complete);
		    }
		});
	}
}
