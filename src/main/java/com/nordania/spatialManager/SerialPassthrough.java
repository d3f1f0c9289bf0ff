package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

/**
 * The SerialPassthrough class provides an interface for configuring serial data
 * passthrough.
 */
public class SerialPassthrough {

	/**
	 * The shell.
	 */
	private Shell shell = null;

	/**
	 * The main.
	 */
	private Main main;

	/**
	 * The button for connecting to a serial port in order to send the serial
	 * data received to the desired external device.
	 */
	private Button btnConnect;

	/**
	 * Timer for checking again for available serial ports.
	 */
	private Runnable timer;

	/**
	 * Combo for selecting serial port.
	 */
	private Combo comboPort;

	/**
	 * Combo for selecting the baud rate.
	 */
	private Combo comboBaudRate;

	/**
	 * Combo for selecting the passthrough port.
	 */
	private Combo comboPassthroughPort;

	/**
	 * Name of the serial port selected.
	 */
	private String portName = null;

	/**
	 * Baud rate selected.
	 */
	private String baudRate = null;

	/**
	 * Passthrough port selected.
	 */
	private int passthroughPort = 0;

	/**
	 * The serial port initialized.
	 */
	private SerialPort serialPort;

	/**
	 * Boolean indicating whether serial port is connected.
	 */
	private Boolean serialConnected = false;

	/**
	 * Whether the serial devices were available previously.
	 */
	private Boolean serialPortsAvailable;

	/**
	 * Constructs an SerialPassthrough.
	 */
	public SerialPassthrough(Main main) {
		this.main = main;
	}

	/**
	 * Open the serial port passthrough window.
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
	 * Update the interface according to the received packet.
	 *
	 * @param packet
	 *            the packet
	 */
	public void update(ANPacket packet) {
		// The first data byte holds the port number plus one, matching the combo index offset used
		// when sending; other packets or other ports are ignored.
		if (packet.id == 0x0A && serialConnected && packet.data[0] == passthroughPort + 1) { // serial
																								// passthrough
																								// packets
																								// have
																								// an
																								// ID
																								// equal
																								// to
																								// 10
																								// (0x0A)
			// Redirect the packet to the serial port
			try {
				// Write bytes to the serial port
				serialPort.writeBytes(packet.data, packet.data.length - 1, 1);
			} catch (final Exception e) {
				// Port disconnected
				serialConnected = false;
				// A write failure is treated as the port having gone away; the close may fail as
				// well, and that error is ignored.
				try {
					serialPort.closePort();
				} catch (Exception e1) {

				}
				// These widgets are touched from the caller's thread, so this path assumes update
				// runs where SWT access is allowed.
				btnConnect.setText(main.messages.getString("connect"));
				comboPort.setEnabled(true);
				comboBaudRate.setEnabled(true);
				comboPassthroughPort.setEnabled(true);
			}
		}
	}

	/**
	 * Create contents of the serial port passthrough window.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("Serial Port Passthrough");
		shell.setImage(main.shell.getImage());
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		// Add a disposer listener to the shell
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});

		// Serial port selection
		comboPort = new Combo(shell, SWT.READ_ONLY);
		comboPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// When reopened while still connected, only the connected port is shown, because polling
		// does not run while connected.
		if (portName != null && serialConnected) {
			comboPort.add(portName);
		} else {
			comboPort.add(main.messages.getString("no_serial_ports"));
		}
		comboPort.select(0);
		comboPort.setEnabled(false);
		// The flag marks that the combo holds the placeholder item, which the timer subtracts from
		// the item count when comparing.
		serialPortsAvailable = false;

		// Baud rate selection
		comboBaudRate = new Combo(shell, SWT.READ_ONLY);
		comboBaudRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboBaudRate.setItems(new String[] { "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400",
				"250000", "460800", "500000", "800000", "921600", "1000000", });
		if (baudRate != null) {
			// The previous baud rate is restored by text; index 7 is 115200 when none was chosen.
			comboBaudRate.select(comboBaudRate.indexOf(baudRate));
		} else {
			comboBaudRate.select(7);
		}

		// Disable combo if connected
		if (serialConnected) {
			comboBaudRate.setEnabled(false);
		}

		// Passthrough port selection
		comboPassthroughPort = new Combo(shell, SWT.READ_ONLY);
		comboPassthroughPort.setItems(new String[] { "GPIO Port Passthrough", "Auxiliary Port Passthrough",
				"GPIO Port Emulation", "Auxiliary Port Emulation" });
		comboPassthroughPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboPassthroughPort.select(passthroughPort);

		// Disable combo if connected
		if (serialConnected) {
			comboPassthroughPort.setEnabled(false);
		}

		btnConnect = new Button(shell, SWT.NONE);
		GridData gd_btnConnect = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_btnConnect.widthHint = 120;
		btnConnect.setLayoutData(gd_btnConnect);
		btnConnect.setText(main.messages.getString(serialConnected ? "disconnect" : "connect"));
		btnConnect.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selectionEvent) {
				if (!serialConnected) { // The connect button was pressed
					try {
						baudRate = comboBaudRate.getText();
						portName = comboPort.getText();
						passthroughPort = comboPassthroughPort.getSelectionIndex();

						// Open the port and initialize listener
						serialPort = SerialPort.getCommPort(portName);
						// Frames use 8 data bits, one stop bit and no parity; a non-numeric baud
						// text throws and lands in the catch below.
						serialPort.setComPortParameters(Integer.parseInt(baudRate), 8, SerialPort.ONE_STOP_BIT,
								SerialPort.NO_PARITY);
						// A port that is busy or missing does not open, and the window stays
						// unconnected.
						if (!serialPort.openPort(0)) {
							return;
						}
						serialPort.addDataListener(new SerialReader());

						// Set button text
						serialConnected = true;
						btnConnect.setEnabled(true);
						btnConnect.setText(main.messages.getString("disconnect"));

						// Disable combos
						comboPort.setEnabled(false);
						comboBaudRate.setEnabled(false);
						comboPassthroughPort.setEnabled(false);
					} catch (final Exception e) {
						// Close the port if the port is already open
						if (serialConnected) {
							try {
								serialConnected = false;
								serialPort.removeDataListener();
								serialPort.closePort();
								btnConnect.setText(main.messages.getString("connect"));
								comboPort.setEnabled(true);
								comboBaudRate.setEnabled(true);
								comboPassthroughPort.setEnabled(true);
							} catch (Exception e1) {

							}
						}
					}
				} else { // The disconnect button was pressed
					try {
						serialConnected = false;
						serialPort.removeDataListener();
						serialPort.closePort();
						btnConnect.setText(main.messages.getString("connect"));
						comboPort.setEnabled(true);
						comboBaudRate.setEnabled(true);
						comboPassthroughPort.setEnabled(true);
					} catch (Exception e) {

					}
				}
			}
		});
		// Connect stays disabled until the timer finds at least one port; Disconnect is enabled
		// at once, as the timer does not poll while connected.
		btnConnect.setEnabled(serialConnected);

		// Create timer that checks for serial port changes every second
		timer = new Runnable() {
			public void run() {
				// Poll for the serial ports available if the port is not
				// connected and the shell is not disposed
				if (shell != null && !serialConnected) {
					SerialPort[] serialPorts = SerialPort.getCommPorts(); // Request
																			// the
																			// serial
																			// ports
																			// available

					int portNamesLength = serialPorts.length;
					int comboLength = comboPort.getItemCount();
					if (!serialPortsAvailable) {
						// Without real ports the combo's only item is the placeholder, so the
						// count drops by one; with 0 ports and 1 placeholder both counts are 0 and
						// nothing changes.
						comboLength--;
					}

					// If the lengths are different, the serial ports available
					// have been updated
					Boolean portsChanged = portNamesLength != comboLength;
					// Check if the names are different as well (if the lengths
					// are the same)
					if (!portsChanged) {
						for (int i = 0; i < serialPorts.length; i++) {
							// Names are compared in order, so the same ports in a different order
							// also count as a change.
							if (serialPorts[i].getSystemPortName().compareTo(comboPort.getItem(i)) != 0) {
								portsChanged = true;
								break;
							}
						}
					}
					if (portsChanged) { // Changes detected
						comboPort.removeAll(); // Remove all previous ports
						for (int i = 0; i < serialPorts.length; i++) { // Add
																		// all
																		// the
																		// new
																		// ports
							comboPort.add(serialPorts[i].getSystemPortName());
						}
						if (serialPorts.length == 0) { // No ports available
							comboPort.add(main.messages.getString("no_serial_ports"));
							comboPort.select(0);
							comboPort.setEnabled(false);
							btnConnect.setEnabled(false);
							serialPortsAvailable = false;
						} else {
							// After a rescan the previously used port is selected again if it
							// still exists, otherwise the first port.
							if (portName != null) {
								int portIndex = comboPort.indexOf(portName);
								if (portIndex >= 0) {
									comboPort.select(portIndex);
								} else {
									comboPort.select(0);
								}
							} else {
								comboPort.select(0);
							}
							comboPort.setEnabled(true);
							btnConnect.setEnabled(true);
							serialPortsAvailable = true;
						}
					}
				}
				// Rerun this runnable every second
				main.display.timerExec(1000, this);
			}
		};

		// Run the timer
		timer.run();
	}

	// Class used as listener to serial port events
	public class SerialReader implements SerialPortDataListener {

		/**
		 * One read takes at most 1024 bytes; larger bursts are picked up by later data events.
		 */
		private byte[] buffer = new byte[1024];

		public int getListeningEvents() {
			return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
		}

		public void serialEvent(SerialPortEvent event) {
			if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) // Only
																					// handle
																					// data
																					// available
																					// events
				return;

			try {
				// Read reply packet into the byte array
				int availableBytes = serialPort.readBytes(buffer, buffer.length); // readBytes
																					// returns
																					// the
																					// amount
																					// of
																					// bytes
																					// read
				int bufferIndex = 0;

				// Transmit the data available a maximum of 254 bytes per packet
				while (availableBytes > 0) {

					// Payloads are split at 254 bytes because one data byte is taken by the port
					// number; for example 600 bytes go out as 254, 254 and 92.
					int packetSize = 0xFE; // Maximum serial port passthrough
											// data size is 254 bytes
					if (availableBytes < 0xFE) { // If the available bytes is
													// less than 254...
						packetSize = availableBytes;
					}

					// Create packet
					ANPacket newPacket = new ANPacket(packetSize + 1, 0x0A); // The
																				// plus
																				// 1
																				// represents
																				// the
																				// passthrough
																				// port

					// Set passthrough port
					newPacket.data[0] = (byte) (passthroughPort + 1);

					// Copy the data to the packet buffer
					for (int i = 0; i < packetSize; i++) {
						newPacket.data[i + 1] = buffer[bufferIndex++];
					}

					// Transmit packet
					main.transmitData(ANPacketDecoder.packetEncode(newPacket));

					// Update available bytes
					availableBytes -= packetSize;
				}
			} catch (Exception e) { // Ignore errors while reading or
									// transmitting

			}
		}
	}

}
