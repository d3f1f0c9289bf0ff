/*
 * Shows and edits the baud rates of three ports in a small SWT window owned by main. When the
 * window is first built, its controls are disabled and a request packet is sent every second until
 * update receives a packet with id 182. That packet fills the check box and combos and re-enables
 * them. Save sends an id 182 packet built from the combos, switches main's serial port to the new
 * primary rate, then disables the controls so that polling starts again.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PortConfiguration {
	private Shell shell = null;
	private Main main;
	// Baud Rate
	private Combo comboPrimaryBaud;
	private Combo comboGpio12Baud;
	private Combo comboAuxiliaryBaud;
	private Button btnPermanent;
	private Button btnSave;
	/**
	 * Polls for the configuration while upToDate is false. It is created in createContents, so it
	 * is null until the window is first built.
	 */
	private Runnable timer;
	private Boolean upToDate;

	public PortConfiguration(Main main) {
		this.main = main;
	}

	/**
	 * The widgets are built only on the first call, and later calls reopen the existing shell. The
	 * dispose listener sets shell back to null, so the next open after the window closes builds it
	 * again.
	 */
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
	 * Update the port configuration
	 */
	public void update(final ANPacket anPacket) {
		// Packets that arrive before the window exists are dropped. The widget work runs through
		// asyncExec on the UI thread, so shell is checked again inside, since the window may close
		// before the runnable runs.
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					// Check the shell is not invalid
					if (shell == null || anPacket.id != 182)
						return;

					// Grab the new information
					if (anPacket.data[0] == 0)
						btnPermanent.setSelection(false);
					else
						btnPermanent.setSelection(true);

					
					// Byte 0 is the permanent flag, and three unsigned 32-bit rates follow at
					// offsets 1, 5 and 9.
					long primaryBaud = TypeConversion.bytesToUInt32(anPacket.data, 1);
					long gpio12Baud = TypeConversion.bytesToUInt32(anPacket.data, 5);
					long gpio34Baud = TypeConversion.bytesToUInt32(anPacket.data, 9);
				
					// The search starts at index 1 to skip the "unknown" entry. A rate with no
					// matching item, such as 300, leaves the selection at 0 and shows "unknown".
					int selection = 0;
					// Update the combos
					for (int i = 1; i < comboPrimaryBaud.getItemCount(); i++) {
						if (primaryBaud == Long.parseLong(comboPrimaryBaud.getItem(i))) {
							selection = i;
							break;
						}
					}
					comboPrimaryBaud.select(selection);
					
					// Update the combos
					selection = 0;
					for (int i = 1; i < comboGpio12Baud.getItemCount(); i++) {
						if (gpio12Baud == Long.parseLong(comboGpio12Baud.getItem(i))) {
							selection = i;
							break;
						}
					}
					comboGpio12Baud.select(selection);

					selection = 0;
					// Update the combos
					for (int i = 1; i < comboAuxiliaryBaud.getItemCount(); i++) {
						if (gpio34Baud == Long.parseLong(comboAuxiliaryBaud.getItem(i))) {
							selection = i;
							break;
						}
					}
					comboAuxiliaryBaud.select(selection);

					
					// The GUI is up to date again
					setUpToDate(true);
				}
			});
		}
	}

	/**
	 * False disables every control and calls timer directly, so the first request goes out at
	 * once. True cancels any pending timer run with timerExec(-1, timer).
	 */
	private void setUpToDate(Boolean upToDate) {
		this.upToDate = upToDate;
		comboPrimaryBaud.setEnabled(upToDate);
		comboGpio12Baud.setEnabled(upToDate);
		comboAuxiliaryBaud.setEnabled(upToDate);
		btnPermanent.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);

		if (!upToDate)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("baud_rates"));
		shell.setImage(main.shell.getImage());
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				// Stops the polling so timer does not fire again after the window has closed.
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.horizontalSpacing = 10;
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);

		Label lblPrimaryPort = new Label(shell, SWT.NONE);
		lblPrimaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPrimaryPort.setText(main.messages.getString("primary_port") + ":");

		comboPrimaryBaud = new Combo(shell, SWT.NONE);
		comboPrimaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Item 0 is the localized "unknown" entry. The save handler selects this index minus one
		// in main.comboBaudRate, so the later items must line up with that combo's list.
		comboPrimaryBaud.setItems(new String[] { main.messages.getString("unknown"), "1200", "2400", "4800", "9600",
				"19200", "38400", "57600", "115200", "230400", "250000", "460800", "500000", "800000", "921600",
				"1000000", "1250000", "2000000" });
		comboPrimaryBaud.select(0);
		
		Label lblGpio = new Label(shell, SWT.NONE);
		lblGpio.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGpio.setText(main.messages.getString("gpio_1_2") + ":");

		comboGpio12Baud = new Combo(shell, SWT.NONE);
		comboGpio12Baud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGpio12Baud.setItems(new String[] { main.messages.getString("unknown"), "1200", "2400", "4800", "9600",
				"19200", "38400", "57600", "115200", "230400", "250000"});
		comboGpio12Baud.select(0);

		Label lblAuxiliaryPort = new Label(shell, SWT.NONE);
		lblAuxiliaryPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAuxiliaryPort.setText(main.messages.getString("auxiliary_port") + ":");

		comboAuxiliaryBaud = new Combo(shell, SWT.NONE);
		comboAuxiliaryBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboAuxiliaryBaud.setItems(new String[] { main.messages.getString("unknown"), "1200", "2400", "4800", "9600",
				"19200", "38400", "57600", "115200", "230400", "250000", "460800", "500000", "800000", "921600",
				"1000000", "2000000" });
		comboAuxiliaryBaud.select(0);

		btnPermanent = new Button(shell, SWT.CHECK);
		btnPermanent.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnPermanent.setText(main.messages.getString("permanent"));

		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Nothing is sent unless all three combos hold a listed rate. Index 0 ("unknown")
				// or an index of -1 blocks the save.
				if (comboPrimaryBaud.getSelectionIndex() > 0 && 
					comboGpio12Baud.getSelectionIndex() > 0 && 
					comboAuxiliaryBaud.getSelectionIndex() > 0) {
					// new packet output
					try {
						ANPacket packet;
						// The data layout matches what update reads (flag, then three rates at 1,
						// 5 and 9), and bytes 13 to 16 are sent as zero.
						packet = new ANPacket(17, 182);

						if (btnPermanent.getSelection())
							packet.data[0] = 1;
						else
							packet.data[0] = 0;
						

						// The cast to int keeps the low 32 bits, and every listed rate, up to
						// 2000000, fits.
						TypeConversion.int32ToBytes(packet.data, 1, (int)Long.parseLong(comboPrimaryBaud.getText()));
						TypeConversion.int32ToBytes(packet.data, 5, (int)Long.parseLong(comboGpio12Baud.getText()));
						TypeConversion.int32ToBytes(packet.data, 9, (int)Long.parseLong(comboAuxiliaryBaud.getText()));
						
						packet.data[13] = 0;
						packet.data[14] = 0;
						packet.data[15] = 0;
						packet.data[16] = 0;

						main.transmitData(ANPacketDecoder.packetEncode(packet));

						// Pauses for 50 ms after sending before main's serial port is switched to
						// the new primary rate. Then setUpToDate(false) asks for the configuration
						// again at that rate.
						Thread.sleep(50);

						main.comboBaudRate.select(comboPrimaryBaud.getSelectionIndex() - 1);
						main.serialPort.setComPortParameters(Integer.parseInt(comboPrimaryBaud.getText()), 8, 1, 0);

						setUpToDate(false);
					} catch (Exception exception) {
						// Any failure is only printed, and the controls stay as they were.
						System.out.println(exception);
					}
				}
			}
		});

		btnSave.setText(main.messages.getString("save"));

		timer = new Runnable() {
			public void run() {
				if (!upToDate) {
					// new packet output
					ANPacket packet = new ANPacket(1, 1);
					// The single data byte 0xB6 equals 182, the packet id that update accepts.
					// timerExec(1000, this) then repeats the request every second until upToDate
					// becomes true.
					packet.data[0] = (byte) 0xB6;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};

		// The window opens with its controls disabled while the first request is sent.
		setUpToDate(false);
	}

}
