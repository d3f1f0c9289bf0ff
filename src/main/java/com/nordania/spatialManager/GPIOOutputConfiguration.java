/*
 * Builds an SWT child window that shows and edits output rates for a set of sentence types on two
 * outputs, labelled GPIO1 and Auxiliary Tx, using ANPacket195 as both the source and the saved
 * form. createContents builds the widgets and a timer, then calls setUpToDate(false), which
 * disables every field and starts a loop that sends a request packet once a second. When a caller
 * passes a reply to update(), its values are copied into the combos on the UI thread, and
 * setUpToDate(true) enables editing and cancels the loop. Save writes the combo indexes into a new
 * permanent ANPacket195, transmits it, and returns to the not-up-to-date state so the window
 * reloads from the next reply.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket195;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * One instance owns at most one live window at a time; the shell field tracks it, and open()
 * builds the widgets only when no window exists.
 */
public class GPIOOutputConfiguration {

	/**
	 * Null before the first open() and again after the window is disposed; update() and the queued
	 * UI task test it so that they do nothing while no widgets exist.
	 */
	private Shell shell = null;
	private Main main = null;
	private Combo comboFixMode;
	private Button btnSave;
	
	/**
	 * Created in createContents before setUpToDate(false) is first called; it re-arms itself
	 * through timerExec while upToDate is false.
	 */
	private Runnable timer;
	/**
	 * Stays null until createContents ends with setUpToDate(false); the timer unboxes it, so the
	 * timer must not run before that first assignment.
	 */
	private Boolean upToDate;
	/**
	 * Each sentence type has a pair of combos: the Gpio1 combo maps to the packet's ...Gpio1Rate
	 * field and the AuxTx combo maps to its ...Gpio3Rate field, in update() and in Save alike.
	 */
	private Combo comboGpzdaGpio1;
	private Combo comboGpggaGpio1;
	private Combo comboGpvtgGpio1;
	private Combo comboGprmcGpio1;
	private Combo comboGpzdaAuxTx;
	private Combo comboGpggaAuxTx;
	private Combo comboGpvtgAuxTx;
	private Combo comboGprmcAuxTx;
	private Combo comboGphdtGpio1;
	private Combo comboGphdtAuxTx;
	private Combo comboGpgllGpio1;
	private Combo comboGpgllAuxTx;
	private Combo comboPashrGpio1;
	private Combo comboPashrAuxTx;
	private Group grpNmea;
	private Label lblGprotRate;
	private Combo comboGprotGpio1;
	private Combo comboGprotAuxTx;
	private Label lblGphevRate;
	private Combo comboGphevGpio1;
	private Combo comboGphevAuxTx;
	private Label lblGpgsvRate;
	private Combo comboGpgsvGpio1;
	private Combo comboGpgsvAuxTx;
	private Label lblPfecattRate;
	private Combo comboPfecattGpio1;
	private Combo comboPfecattAuxTx;
	private Label lblPfechveRate;
	private Combo comboPfechveGpio1;
	private Combo comboPfechveAuxTx;
	private Label lblGpgstRate;
	private Combo comboGpgstGpio1;
	private Combo comboGpgstAuxTx;
	private Group grpTss;
	private Combo comboTssGpio1;
	private Combo comboTssAuxTx;
	private Combo comboSimradGpio1;
	private Combo comboSimradAuxTx;
	
	public GPIOOutputConfiguration(Main main) {
		this.main = main;
	}
	
	/**
	 * Open the window.
	 */
	public void open() {
		// First open, or first open after a dispose: build the widgets, then pack, which resizes
		// the shell to its preferred size and overrides the setSize in createContents.
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		} else {
			// The window still exists, so it is shown again with whatever values and enabled state
			// it already has.
			shell.open();
		}
	}
	
	/**
	 * Update the window with a new NMEA Setup packet
	 */
	public void update(ANPacket packet) {
		
		// Packets that arrive while no window exists are dropped; a window opened later fetches
		// its own values through the request timer.
		if (shell != null) {
		
			// Widgets may only be touched on the display thread, so the copy into the combos is
			// queued there rather than run on the caller's thread.
			main.display.asyncExec(new Runnable() {

				@Override
				public void run() {
					
					// Checked again because the window can be disposed after the task is queued
					// and before it runs.
					if (shell != null) {
						
						// Decode packet
						ANPacket195 anPacket195 = new ANPacket195(packet);
										
						// Update window fields
						switch (anPacket195.nmeaFixBehaviour) {
							// Only the value 1 selects the second fix-mode item; 0 and every other
							// value, including unknown ones, fall back to the first item.
							case 1:
								comboFixMode.select(1);
								break;
							default:
								comboFixMode.select(0);							
						}
						// Each rate is used directly as a combo index, since every combo holds
						// ANPacket195.outputRateStrings in order; a value at or past the end of
						// that list selects index 0 instead. For example, with 5 strings a rate of
						// 3 selects the fourth item and a rate of 7 selects the first.
						if (anPacket195.gpzdaGpio1Rate < ANPacket195.outputRateStrings.length) comboGpzdaGpio1.select(anPacket195.gpzdaGpio1Rate); else comboGpzdaGpio1.select(0);
						if (anPacket195.gpzdaGpio3Rate < ANPacket195.outputRateStrings.length) comboGpzdaAuxTx.select(anPacket195.gpzdaGpio3Rate); else comboGpzdaAuxTx.select(0);
						if (anPacket195.gpggaGpio1Rate < ANPacket195.outputRateStrings.length) comboGpggaGpio1.select(anPacket195.gpggaGpio1Rate); else comboGpggaGpio1.select(0);
						if (anPacket195.gpggaGpio3Rate < ANPacket195.outputRateStrings.length) comboGpggaAuxTx.select(anPacket195.gpggaGpio3Rate); else comboGpggaAuxTx.select(0);
						if (anPacket195.gpvtgGpio1Rate < ANPacket195.outputRateStrings.length) comboGpvtgGpio1.select(anPacket195.gpvtgGpio1Rate); else comboGpvtgGpio1.select(0);
						if (anPacket195.gpvtgGpio3Rate < ANPacket195.outputRateStrings.length) comboGpvtgAuxTx.select(anPacket195.gpvtgGpio3Rate); else comboGpvtgAuxTx.select(0);
						if (anPacket195.gprmcGpio1Rate < ANPacket195.outputRateStrings.length) comboGprmcGpio1.select(anPacket195.gprmcGpio1Rate); else comboGprmcGpio1.select(0);
						if (anPacket195.gprmcGpio3Rate < ANPacket195.outputRateStrings.length) comboGprmcAuxTx.select(anPacket195.gprmcGpio3Rate); else comboGprmcAuxTx.select(0);
						if (anPacket195.gphdtGpio1Rate < ANPacket195.outputRateStrings.length) comboGphdtGpio1.select(anPacket195.gphdtGpio1Rate); else comboGphdtGpio1.select(0);
						if (anPacket195.gphdtGpio3Rate < ANPacket195.outputRateStrings.length) comboGphdtAuxTx.select(anPacket195.gphdtGpio3Rate); else comboGphdtAuxTx.select(0);
						if (anPacket195.gpgllGpio1Rate < ANPacket195.outputRateStrings.length) comboGpgllGpio1.select(anPacket195.gpgllGpio1Rate); else comboGpgllGpio1.select(0);
						if (anPacket195.gpgllGpio3Rate < ANPacket195.outputRateStrings.length) comboGpgllAuxTx.select(anPacket195.gpgllGpio3Rate); else comboGpgllAuxTx.select(0);
						if (anPacket195.pashrGpio1Rate < ANPacket195.outputRateStrings.length) comboPashrGpio1.select(anPacket195.pashrGpio1Rate); else comboPashrGpio1.select(0);
						if (anPacket195.pashrGpio3Rate < ANPacket195.outputRateStrings.length) comboPashrAuxTx.select(anPacket195.pashrGpio3Rate); else comboPashrAuxTx.select(0);
						if (anPacket195.gprotGpio1Rate < ANPacket195.outputRateStrings.length) comboGprotGpio1.select(anPacket195.gprotGpio1Rate); else comboGprotGpio1.select(0);
						if (anPacket195.gprotGpio3Rate < ANPacket195.outputRateStrings.length) comboGprotAuxTx.select(anPacket195.gprotGpio3Rate); else comboGprotAuxTx.select(0);
						if (anPacket195.gphevGpio1Rate < ANPacket195.outputRateStrings.length) comboGphevGpio1.select(anPacket195.gphevGpio1Rate); else comboGphevGpio1.select(0);
						if (anPacket195.gphevGpio3Rate < ANPacket195.outputRateStrings.length) comboGphevAuxTx.select(anPacket195.gphevGpio3Rate); else comboGphevAuxTx.select(0);
						if (anPacket195.gpgsvGpio1Rate < ANPacket195.outputRateStrings.length) comboGpgsvGpio1.select(anPacket195.gpgsvGpio1Rate); else comboGpgsvGpio1.select(0);
						if (anPacket195.gpgsvGpio3Rate < ANPacket195.outputRateStrings.length) comboGpgsvAuxTx.select(anPacket195.gpgsvGpio3Rate); else comboGpgsvAuxTx.select(0);
						if (anPacket195.pfecattGpio1Rate < ANPacket195.outputRateStrings.length) comboPfecattGpio1.select(anPacket195.pfecattGpio1Rate); else comboPfecattGpio1.select(0);
						if (anPacket195.pfecattGpio3Rate < ANPacket195.outputRateStrings.length) comboPfecattAuxTx.select(anPacket195.pfecattGpio3Rate); else comboPfecattAuxTx.select(0);
						if (anPacket195.pfechveGpio1Rate < ANPacket195.outputRateStrings.length) comboPfechveGpio1.select(anPacket195.pfechveGpio1Rate); else comboPfechveGpio1.select(0);
						if (anPacket195.pfechveGpio3Rate < ANPacket195.outputRateStrings.length) comboPfechveAuxTx.select(anPacket195.pfechveGpio3Rate); else comboPfechveAuxTx.select(0);
						if (anPacket195.gpgstGpio1Rate < ANPacket195.outputRateStrings.length) comboGpgstGpio1.select(anPacket195.gpgstGpio1Rate); else comboGpgstGpio1.select(0);
						if (anPacket195.gpgstGpio3Rate < ANPacket195.outputRateStrings.length) comboGpgstAuxTx.select(anPacket195.gpgstGpio3Rate); else comboGpgstAuxTx.select(0);
						if (anPacket195.tss1Gpio1Rate < ANPacket195.outputRateStrings.length) comboTssGpio1.select(anPacket195.tss1Gpio1Rate); else comboTssGpio1.select(0);
						if (anPacket195.tss1Gpio3Rate < ANPacket195.outputRateStrings.length) comboTssAuxTx.select(anPacket195.tss1Gpio3Rate); else comboTssAuxTx.select(0);
						if (anPacket195.simradGpio1Rate < ANPacket195.outputRateStrings.length) comboSimradGpio1.select(anPacket195.simradGpio1Rate); else comboSimradGpio1.select(0);
						// After the last field is set, setUpToDate(true) enables editing and stops
						// the request loop, so one reply is enough to end the polling.
						if (anPacket195.simradGpio3Rate < ANPacket195.outputRateStrings.length) comboSimradAuxTx.select(anPacket195.simradGpio3Rate); else comboSimradAuxTx.select(0);

						// Mark the window as up to date
						setUpToDate(true);
						
					}
				}
			});				
		}
	}
	
	/**
	 * Set window status to UpToDate (no more updates will be requested)
	 * @param upToDate
	 */
	private void setUpToDate(Boolean upToDate) {
		// The field is assigned before the timer runs below, so the timer's check sees the new
		// value and sends its request right away.
		this.upToDate = upToDate;
		
		// Fields and Save button are only enabled while up to date
		comboFixMode.setEnabled(upToDate);
		// Every rate combo and the Save button follow the same flag, so the user cannot edit or
		// save while the window still shows stale or default values.
		comboGpzdaGpio1.setEnabled(upToDate);
		comboGpggaGpio1.setEnabled(upToDate);
		comboGpvtgGpio1.setEnabled(upToDate);
		comboGprmcGpio1.setEnabled(upToDate);
		comboGpzdaAuxTx.setEnabled(upToDate);
		comboGpggaAuxTx.setEnabled(upToDate);
		comboGpvtgAuxTx.setEnabled(upToDate);
		comboGprmcAuxTx.setEnabled(upToDate);
		comboGphdtGpio1.setEnabled(upToDate);
		comboGphdtAuxTx.setEnabled(upToDate);
		comboGpgllGpio1.setEnabled(upToDate);
		comboGpgllAuxTx.setEnabled(upToDate);
		comboPashrGpio1.setEnabled(upToDate);
		comboPashrAuxTx.setEnabled(upToDate);
		comboGprotGpio1.setEnabled(upToDate);
		comboGprotAuxTx.setEnabled(upToDate);
		comboGphevGpio1.setEnabled(upToDate);
		comboGphevAuxTx.setEnabled(upToDate);
		comboGpgsvGpio1.setEnabled(upToDate);
		comboGpgsvAuxTx.setEnabled(upToDate);
		comboPfecattGpio1.setEnabled(upToDate);
		comboPfecattAuxTx.setEnabled(upToDate);
		comboPfechveGpio1.setEnabled(upToDate);
		comboPfechveAuxTx.setEnabled(upToDate);
		comboGpgstGpio1.setEnabled(upToDate);
		comboGpgstAuxTx.setEnabled(upToDate);	
		comboTssGpio1.setEnabled(upToDate);
		comboTssAuxTx.setEnabled(upToDate);
		comboSimradGpio1.setEnabled(upToDate);
		comboSimradAuxTx.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		
		// Calling run() directly sends the first request at once instead of one second later; each
		// run after that schedules itself.
		if (!upToDate) {
			// Start timer that requests update
			timer.run();
		} else {
			// Stop timer for update
			main.display.timerExec(-1, timer);
		}
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		// A child shell of the main window; its icon is copied from that window.
		shell = new Shell(main.shell);
		shell.setSize(356, 548);
		shell.setText("GPIO Output");
		shell.setImage(main.shell.getImage());
		// One column, so the NMEA group, the TSS group, the Simrad group and the Save button stack
		// vertically.
		GridLayout gl_shlSpatialManagerNmea = new GridLayout(1, false);
		gl_shlSpatialManagerNmea.verticalSpacing = 10;
		gl_shlSpatialManagerNmea.marginTop = 10;
		gl_shlSpatialManagerNmea.marginRight = 10;
		gl_shlSpatialManagerNmea.marginLeft = 10;
		gl_shlSpatialManagerNmea.marginBottom = 10;
		gl_shlSpatialManagerNmea.horizontalSpacing = 10;
		shell.setLayout(gl_shlSpatialManagerNmea);

		// Stop the timer on close
		shell.addDisposeListener(new DisposeListener() {

			// Cancels any pending request run so the timer does not keep sending after the window
			// is gone, then clears shell so open() rebuilds and update() ignores packets.
			public void widgetDisposed(DisposeEvent e) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		
		// Three columns: a right-aligned row label, then the GPIO1 combo, then the Auxiliary Tx
		// combo. Widgets are added row by row, so the order of creation sets the grid position.
		grpNmea = new Group(shell, SWT.NONE);
		grpNmea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpNmea.setText("NMEA");
		grpNmea.setLayout(new GridLayout(3, false));
		Label lblFixMode = new Label(grpNmea, SWT.NONE);
		lblFixMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFixMode.setText(main.messages.getString("fix_mode") + ":");
		
		// The two items line up with the index mapping in update() and with the value Save writes
		// for the fix mode.
		comboFixMode = new Combo(grpNmea, SWT.READ_ONLY);
		// Spans both combo columns so the fix-mode row fills the full width of the group.
		comboFixMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		comboFixMode.setItems(new String[] {main.messages.getString("normal"), main.messages.getString("always_3d_fix")});
		comboFixMode.select(0);
		// Empty filler in the first column, so the two column headers that follow sit above the
		// GPIO1 and Auxiliary Tx combo columns.
		new Label(grpNmea, SWT.NONE);
		
		Label lblGpio1Rate = new Label(grpNmea, SWT.NONE);
		lblGpio1Rate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblGpio1Rate.setText("GPIO1 Rate");
		
		Label lblAuxiliaryTxRates = new Label(grpNmea, SWT.NONE);
		lblAuxiliaryTxRates.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblAuxiliaryTxRates.setText("Auxiliary Tx Rate");
		
		Label lblGpzdaRate = new Label(grpNmea, SWT.NONE);
		lblGpzdaRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpzdaRate.setText("GPZDA Rate:");
		
		// Every rate combo gets the same list, so a selection index equals the raw rate value
		// stored in the packet.
		comboGpzdaGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpzdaGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGpzdaGpio1.setItems(ANPacket195.outputRateStrings);
		comboGpzdaGpio1.select(0);
		
		comboGpzdaAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpzdaAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGpzdaAuxTx.setItems(ANPacket195.outputRateStrings);
		comboGpzdaAuxTx.select(0);
		
		Label lblGpggaRate = new Label(grpNmea, SWT.NONE);
		lblGpggaRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpggaRate.setText("GPGGA Rate:");
		
		comboGpggaGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpggaGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGpggaGpio1.setItems(ANPacket195.outputRateStrings);
		comboGpggaGpio1.select(0);
		
		comboGpggaAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpggaAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGpggaAuxTx.setItems(ANPacket195.outputRateStrings);
		comboGpggaAuxTx.select(0);
		
		Label lblGpvtgRate = new Label(grpNmea, SWT.NONE);
		lblGpvtgRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpvtgRate.setText("GPVTG Rate:");
		
		comboGpvtgGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpvtgGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGpvtgGpio1.setItems(ANPacket195.outputRateStrings);
		comboGpvtgGpio1.select(0);
		
		comboGpvtgAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpvtgAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGpvtgAuxTx.setItems(ANPacket195.outputRateStrings);
		comboGpvtgAuxTx.select(0);
		
		Label lblGprmcRate = new Label(grpNmea, SWT.NONE);
		lblGprmcRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGprmcRate.setText("GPRMC Rate:");
		
		comboGprmcGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGprmcGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGprmcGpio1.setItems(ANPacket195.outputRateStrings);
		comboGprmcGpio1.select(0);
		
		comboGprmcAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGprmcAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGprmcAuxTx.setItems(ANPacket195.outputRateStrings);
		comboGprmcAuxTx.select(0);
		
		Label lblGphdtRate = new Label(grpNmea, SWT.NONE);
		lblGphdtRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGphdtRate.setText("GPHDT Rate:");
		
		comboGphdtGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGphdtGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGphdtGpio1.setItems(ANPacket195.outputRateStrings);
		comboGphdtGpio1.select(0);
		
		comboGphdtAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGphdtAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGphdtAuxTx.setItems(ANPacket195.outputRateStrings);
		comboGphdtAuxTx.select(0);
		
		Label lblGpgllRate = new Label(grpNmea, SWT.NONE);
		lblGpgllRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpgllRate.setText("GPGLL Rate:");
		
		comboGpgllGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgllGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGpgllGpio1.setItems(ANPacket195.outputRateStrings);
		comboGpgllGpio1.select(0);
		
		comboGpgllAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgllAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboGpgllAuxTx.setItems(ANPacket195.outputRateStrings);
		comboGpgllAuxTx.select(0);
		
		Label lblPashrRate = new Label(grpNmea, SWT.NONE);
		lblPashrRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPashrRate.setText("PASHR Rate:");
		
		comboPashrGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboPashrGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboPashrGpio1.setItems(ANPacket195.outputRateStrings);
		comboPashrGpio1.select(0);
		
		comboPashrAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboPashrAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		comboPashrAuxTx.setItems(ANPacket195.outputRateStrings);
		comboPashrAuxTx.select(0);
		
		lblGprotRate = new Label(grpNmea, SWT.NONE);
		lblGprotRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGprotRate.setText("GPROT Rate:");
		
		comboGprotGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		// From this row on the combos request extra horizontal space; SWT's GridLayout lets a
		// column grow when any cell in it asks to, so both combo columns widen with the window.
		comboGprotGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGprotGpio1.setItems(ANPacket195.outputRateStrings);
		comboGprotGpio1.select(0);
		
		comboGprotAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGprotAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGprotAuxTx.setItems(ANPacket195.outputRateStrings);
		comboGprotAuxTx.select(0);
		
		lblGphevRate = new Label(grpNmea, SWT.NONE);
		lblGphevRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGphevRate.setText("GPHEV Rate:");
		
		comboGphevGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGphevGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGphevGpio1.setItems(ANPacket195.outputRateStrings);
		comboGphevGpio1.select(0);
		
		comboGphevAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGphevAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGphevAuxTx.setItems(ANPacket195.outputRateStrings);
		comboGphevAuxTx.select(0);
		
		lblGpgsvRate = new Label(grpNmea, SWT.NONE);
		lblGpgsvRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpgsvRate.setText("GPGSV Rate:");
		
		comboGpgsvGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgsvGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpgsvGpio1.setItems(ANPacket195.outputRateStrings);
		comboGpgsvGpio1.select(0);
		
		comboGpgsvAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgsvAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpgsvAuxTx.setItems(ANPacket195.outputRateStrings);
		comboGpgsvAuxTx.select(0);
		
		lblPfecattRate = new Label(grpNmea, SWT.NONE);
		lblPfecattRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPfecattRate.setText("PFECAtt Rate:");
		
		comboPfecattGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboPfecattGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPfecattGpio1.setItems(ANPacket195.outputRateStrings);
		comboPfecattGpio1.select(0);
		
		comboPfecattAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboPfecattAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPfecattAuxTx.setItems(ANPacket195.outputRateStrings);
		comboPfecattAuxTx.select(0);
		
		lblPfechveRate = new Label(grpNmea, SWT.NONE);
		lblPfechveRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPfechveRate.setText("PFECHve Rate:");
		
		comboPfechveGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboPfechveGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPfechveGpio1.setItems(ANPacket195.outputRateStrings);
		comboPfechveGpio1.select(0);
		
		comboPfechveAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboPfechveAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPfechveAuxTx.setItems(ANPacket195.outputRateStrings);
		comboPfechveAuxTx.select(0);
		
		lblGpgstRate = new Label(grpNmea, SWT.NONE);
		lblGpgstRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpgstRate.setText("GPGST Rate:");
		
		comboGpgstGpio1 = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgstGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpgstGpio1.setItems(ANPacket195.outputRateStrings);
		comboGpgstGpio1.select(0);
		
		comboGpgstAuxTx = new Combo(grpNmea, SWT.READ_ONLY);
		comboGpgstAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpgstAuxTx.setItems(ANPacket195.outputRateStrings);
		comboGpgstAuxTx.select(0);
		
		// Two columns and no row label: a header row, then the GPIO1 and Auxiliary Tx combos for
		// the TSS rates.
		grpTss = new Group(shell, SWT.NONE);
		grpTss.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpTss.setText("TSS");
		grpTss.setLayout(new GridLayout(2, false));
		
		Label lblGpioRate = new Label(grpTss, SWT.NONE);
		lblGpioRate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblGpioRate.setText("GPIO1 Rate");
		
		Label lblAuxiliaryTxRate = new Label(grpTss, SWT.NONE);
		lblAuxiliaryTxRate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblAuxiliaryTxRate.setText("Auxiliary Tx Rate");
		
		comboTssGpio1 = new Combo(grpTss, SWT.READ_ONLY);
		comboTssGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboTssGpio1.setItems(ANPacket195.outputRateStrings);
		comboTssGpio1.select(0);
		
		comboTssAuxTx = new Combo(grpTss, SWT.READ_ONLY);
		comboTssAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboTssAuxTx.setItems(ANPacket195.outputRateStrings);
		comboTssAuxTx.select(0);
		
		// Same two-column shape as the TSS group, holding the Simrad rate pair.
		Group grpSimrad = new Group(shell, SWT.NONE);
		grpSimrad.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		grpSimrad.setText("Simrad");
		grpSimrad.setLayout(new GridLayout(2, false));
		
		Label lblGpioRate_1 = new Label(grpSimrad, SWT.NONE);
		lblGpioRate_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblGpioRate_1.setText("GPIO1 Rate");
		
		Label lblAuxiliaryTxRate_1 = new Label(grpSimrad, SWT.NONE);
		lblAuxiliaryTxRate_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblAuxiliaryTxRate_1.setText("Auxiliary Tx Rate");
		
		comboSimradGpio1 = new Combo(grpSimrad, SWT.READ_ONLY);
		comboSimradGpio1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboSimradGpio1.setItems(ANPacket195.outputRateStrings);
		comboSimradGpio1.select(0);
		
		comboSimradAuxTx = new Combo(grpSimrad, SWT.READ_ONLY);
		comboSimradAuxTx.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboSimradAuxTx.setItems(ANPacket195.outputRateStrings);
		comboSimradAuxTx.select(0);
		
		// Disabled while the window is not up to date, so Save can only send values that were
		// loaded from a reply and then edited.
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Built from scratch, so every field the packet holds that is not set here
					// keeps the value its no-argument constructor gives it.
					ANPacket195 anPacket195 = new ANPacket195();
					// Marks the settings to be kept rather than applied only for the moment.
					anPacket195.permanent = true;
					// The selection index is stored as the raw value, the reverse of the mapping
					// in update(); a value that update() reset to 0 because it was out of range is
					// sent back as 0.
					anPacket195.nmeaFixBehaviour = comboFixMode.getSelectionIndex();
					anPacket195.gpzdaGpio1Rate = comboGpzdaGpio1.getSelectionIndex();
					// Auxiliary Tx selections go into the Gpio3 fields, matching the pairing that
					// update() reads from.
					anPacket195.gpzdaGpio3Rate = comboGpzdaAuxTx.getSelectionIndex();
					anPacket195.gpggaGpio1Rate = comboGpggaGpio1.getSelectionIndex();
					anPacket195.gpggaGpio3Rate = comboGpggaAuxTx.getSelectionIndex();
					anPacket195.gpvtgGpio1Rate = comboGpvtgGpio1.getSelectionIndex();
					anPacket195.gpvtgGpio3Rate = comboGpvtgAuxTx.getSelectionIndex();
					anPacket195.gprmcGpio1Rate = comboGprmcGpio1.getSelectionIndex();
					anPacket195.gprmcGpio3Rate = comboGprmcAuxTx.getSelectionIndex();
					anPacket195.gphdtGpio1Rate = comboGphdtGpio1.getSelectionIndex();
					anPacket195.gphdtGpio3Rate = comboGphdtAuxTx.getSelectionIndex();
					anPacket195.gpgllGpio1Rate = comboGpgllGpio1.getSelectionIndex();
					anPacket195.gpgllGpio3Rate = comboGpgllAuxTx.getSelectionIndex();
					anPacket195.pashrGpio1Rate = comboPashrGpio1.getSelectionIndex();
					anPacket195.pashrGpio3Rate = comboPashrAuxTx.getSelectionIndex();
					anPacket195.gprotGpio1Rate = comboGprotGpio1.getSelectionIndex();
					anPacket195.gprotGpio3Rate = comboGprotAuxTx.getSelectionIndex();
					anPacket195.gphevGpio1Rate = comboGphevGpio1.getSelectionIndex();
					anPacket195.gphevGpio3Rate = comboGphevAuxTx.getSelectionIndex();
					anPacket195.gpgsvGpio1Rate = comboGpgsvGpio1.getSelectionIndex();
					anPacket195.gpgsvGpio3Rate = comboGpgsvAuxTx.getSelectionIndex();
					anPacket195.pfecattGpio1Rate = comboPfecattGpio1.getSelectionIndex();
					anPacket195.pfecattGpio3Rate = comboPfecattAuxTx.getSelectionIndex();
					anPacket195.pfechveGpio1Rate = comboPfechveGpio1.getSelectionIndex();
					anPacket195.pfechveGpio3Rate = comboPfechveAuxTx.getSelectionIndex();
					anPacket195.gpgstGpio1Rate = comboGpgstGpio1.getSelectionIndex();
					anPacket195.gpgstGpio3Rate = comboGpgstAuxTx.getSelectionIndex();
					anPacket195.tss1Gpio1Rate = comboTssGpio1.getSelectionIndex();
					anPacket195.tss1Gpio3Rate = comboTssAuxTx.getSelectionIndex();
					anPacket195.simradGpio1Rate = comboSimradGpio1.getSelectionIndex();
					anPacket195.simradGpio3Rate = comboSimradAuxTx.getSelectionIndex();
					
					// The packet is turned into an ANPacket, encoded, and handed to the main
					// window's transmit method.
					main.transmitData(
						ANPacketDecoder.packetEncode(anPacket195.toANPacket())
					);
					
					// Set current page as 'needs update'
					setUpToDate(false);
				} catch (Exception e2) {}
			}
		});
		btnSave.setText(main.messages.getString("save"));
		
		/****** Periodic Update State *******/
		
		// Set the timer to be run every second
		timer = new Runnable() {
			
			@Override
			public void run() {
				
				// Once a reply has set upToDate to true the timer neither sends nor reschedules,
				// and any run already pending was cancelled by setUpToDate(true).
				if (!upToDate) {
					// Request packet 195 if the window isn't up to date
					ANPacket packet = new ANPacket(1, 1);
					// The single data byte selects which packet is being requested.
					packet.data[0] = (byte)0xc3;
					// Sent again on every tick until a reply arrives, so one lost request or reply
					// only costs a one-second delay.
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					
					// Run timer for the next update
					main.display.timerExec(1000, this);
				}
			}
		};
		// Must stay last: it needs the timer and every combo plus the Save button to exist, and it
		// starts the first request.
		setUpToDate(false);
	}
}
