/*
 * Builds a dialog that reads and writes the dual antenna settings of packet 196. createContents
 * builds the widgets and ends with setUpToDate(false), which disables the controls and starts a
 * timer that requests packet 196 once a second. update takes a received packet, fills the widgets
 * on the UI thread and calls setUpToDate(true), which enables them and cancels the timer. Save
 * encodes the widgets into a packet 196, sends it and returns to the locked, polling state until
 * the device answers. Closing the window cancels the timer and clears shell, so later packets are
 * ignored and open builds a new window.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.util.Locale;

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
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for the dual antenna configuration (packet 196): automatic offset, its orientation and
 * the manual X/Y/Z offset.
 */
public class DualAntennaConfiguration {

	/**
	 * Null whenever no window exists; open and update test it, and the dispose listener sets it
	 * back to null.
	 */
	private Shell shell = null;
	private Main main;

	private Button btnAutomaticOffset;
	private Combo comboOrientation;
	/**
	 * One field per axis, X, Y and Z in that order, matching the float offsets 5, 9 and 13 of the
	 * packet.
	 */
	private Text[] textOffsets = new Text[3];
	private Button btnSave;

	private Runnable timer;
	/**
	 * Null until the end of createContents sets it to false, before the timer first reads it; true
	 * means the widgets hold the device's values.
	 */
	private Boolean upToDate;

	public DualAntennaConfiguration(Main main) {
		this.main = main;
	}

	public void open() {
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
	 * The widget changes run on the UI thread through asyncExec, so this may be called from
	 * another thread; shell is tested again inside because the window can close before the queued
	 * runnable runs.
	 */
	public void update(final ANPacket packet) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						// Only bit 0 of the 16-bit options word at bytes 1 and 2 is read, so
						// options 0x0003 gives a ticked box.
						btnAutomaticOffset.setSelection((TypeConversion.bytesToUInt16(packet.data, 1) & 1) != 0);
						// The mask reads the byte as 0 to 255; codes beyond the four list entries
						// leave the current selection unchanged.
						if ((packet.data[3] & 0xFF) < comboOrientation.getItemCount()) {
							comboOrientation.select(packet.data[3] & 0xFF);
						}
						// The X, Y and Z offsets are the floats at bytes 5, 9 and 13.
						for (int i = 0; i < 3; i++) {
							textOffsets[i].setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 5 + 4 * i)));
						}
						// Receiving the settings unlocks the form and stops the polling.
						setUpToDate(true);
					}
				}
			});
		}
	}

	/**
	 * Enables or disables every input and the save button together; false also runs the timer at
	 * once, sending a request now and scheduling the next, while true cancels any pending run.
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;

		btnAutomaticOffset.setEnabled(upToDate);
		comboOrientation.setEnabled(upToDate);
		for (int i = 0; i < 3; i++) {
			textOffsets[i].setEnabled(upToDate);
		}
		btnSave.setEnabled(upToDate);

		if (!upToDate) {
			// Needs timer to exist, which is why createContents assigns it before its own call to
			// this method.
			timer.run();
		} else {
			main.display.timerExec(-1, timer);
		}
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("dual_antenna"));
		shell.setImage(main.shell.getImage());
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		btnAutomaticOffset = new Button(shell, SWT.CHECK);
		btnAutomaticOffset.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnAutomaticOffset.setText(main.messages.getString("automatic_offset_enabled"));

		Label lblOrientation = new Label(shell, SWT.NONE);
		lblOrientation.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOrientation.setText(main.messages.getString("orientation") + ":");

		// The list position is the orientation code sent to and read from the device.
		comboOrientation = new Combo(shell, SWT.READ_ONLY);
		comboOrientation.setItems(new String[] { main.messages.getString("primary_front"), main.messages.getString("primary_rear"), main.messages.getString("primary_right"), main.messages.getString("primary_left") });
		comboOrientation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboOrientation.select(0);

		Group grpManualOffset = new Group(shell, SWT.NONE);
		grpManualOffset.setLayout(new GridLayout(3, false));
		grpManualOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		grpManualOffset.setText(main.messages.getString("manual_offset"));

		String[] axes = { "X", "Y", "Z" };
		for (int i = 0; i < 3; i++) {
			Label lblOffset = new Label(grpManualOffset, SWT.NONE);
			lblOffset.setText(axes[i] + " " + main.messages.getString("offset") + ":");

			textOffsets[i] = new Text(grpManualOffset, SWT.BORDER);
			GridData gd_textOffset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
			gd_textOffset.widthHint = 80;
			textOffsets[i].setLayoutData(gd_textOffset);
			textOffsets[i].setText("0");

			Label lblMetres = new Label(grpManualOffset, SWT.NONE);
			lblMetres.setText(main.messages.getString("metres"));
		}

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Byte 0 makes the setting permanent, bit 0 of the options word enables the
					// automatic offset and byte 4 is reserved.
					ANPacket packet = new ANPacket(17, 196);
					// The 17 bytes are 1 permanent byte, 2 option bytes, 1 orientation byte, 1
					// reserved byte and three 4-byte floats.
					packet.data[0] = 1;
					TypeConversion.int16ToBytes(packet.data, 1, btnAutomaticOffset.getSelection() ? 1 : 0);
					// The list index is written as the orientation code, 0 to 3.
					packet.data[3] = (byte) comboOrientation.getSelectionIndex();
					for (int i = 0; i < 3; i++) {
						// A field that cannot be parsed throws here, before transmitData, so
						// nothing is sent and the form stays unlocked.
						TypeConversion.floatToBytes(packet.data, 5 + 4 * i, Float.parseFloat(textOffsets[i].getText()));
					}

					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// Locks the form and polls until the device sends packet 196 back.
					setUpToDate(false);
				} catch (Exception e) {
				}
			}
		});

		// Requests packet 196 once a second while not up to date.
		timer = new Runnable() {
			public void run() {
				// A run that was not cancelled sends nothing once upToDate is true and does not
				// reschedule itself.
				if (!upToDate) {
					ANPacket packet = new ANPacket(1, 1);
					// The cast keeps the low eight bits, so the request byte is 0xC4 although 196
					// is above the signed byte range.
					packet.data[0] = (byte) 196;
					main.transmitData(ANPacketDecoder.packetEncode(packet));

					main.display.timerExec(1000, this);
				}
			}
		};

		// Enters the locked state, which also sends the first request right away.
		setUpToDate(false);
	}
}
