/*
 * Shows the network connection window, where the user picks TCP or UDP, client or server, an
 * address and a port, then connects or disconnects. Pressing Connect with no open connection
 * parses the port and saves the settings to main and its preferences. It then creates a
 * NetworkConnection with this object as its event receiver and switches main's port list to
 * "Network". Pressing it while connected calls main.disconnect(). The connection reports back
 * through the ConnectionEvents methods: packets and statistics are forwarded to main, while status
 * text, closing and enable state are posted to the SWT display thread with asyncExec.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NetworkConnect implements ConnectionEvents {
	private Shell shell = null;
	private Main main;
	private Text textAddress;
	private Text textPort;
	private Button btnConnect;
	/**
	 * Last status text, kept even while no window is open and shown when the window is next built.
	 */
	private String statusMessage = "Ready";
	private Label lblStatusMessage;
	protected Combo comboConnectionType;
	/**
	 * Last value passed to disable(); createContents() applies it to each input it creates.
	 */
	private Boolean disabled = false;

	public NetworkConnect(Main main) {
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
	 * Stores the text first, then updates the label on the display thread only if a window exists.
	 * The inner check covers a window closed before the task runs.
	 */
	@Override
	public void updateStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;

		if (shell != null) {
			main.display.asyncExec(new Runnable () {
				public void run () {
					if (shell != null) {
						lblStatusMessage.setText(NetworkConnect.this.statusMessage);
					}
				}
			});
		}
	}

	@Override
	public void connectionClosed() {
		main.display.asyncExec(new Runnable () {
			public void run () {
				main.disconnect();
			}
		});
	}

	/**
	 * Resets the window to its unconnected state: the button reads Connect again and the type,
	 * address and port inputs are enabled. It does not touch main.networkConnection.
	 */
	public void disconnect() {
		main.display.asyncExec(new Runnable () {
			public void run () {
				if (shell != null) {
					btnConnect.setText("Connect");
					comboConnectionType.setEnabled(true);
					textAddress.setEnabled(true);
					textPort.setEnabled(true);
				}
			}
		});
	}

	/**
	 * The widgets read the field when the queued task runs, so if several calls are queued, each
	 * applies the latest value.
	 */
	public void disable(Boolean disabled) {
		this.disabled = disabled;

		main.display.asyncExec(new Runnable () {
			public void run () {
				if (shell != null) {
					btnConnect.setEnabled(!NetworkConnect.this.disabled);
					comboConnectionType.setEnabled(!NetworkConnect.this.disabled);
					textAddress.setEnabled(!NetworkConnect.this.disabled);
					textPort.setEnabled(!NetworkConnect.this.disabled);
				}
			}
		});
	}

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setSize(395, 240);
		shell.setText("Network Connect");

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
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
			}
		});

		comboConnectionType = new Combo(shell, SWT.READ_ONLY);
		comboConnectionType.setItems(new String[] {"TCP Client", "TCP Server", "UDP Client", "UDP Server"});
		comboConnectionType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The selection index matches main.networkConnectionType: 0 TCP client, 1 TCP server, 2
		// UDP client, 3 UDP server.
		comboConnectionType.select(main.networkConnectionType);

		if (disabled) {
			comboConnectionType.setEnabled(false);
		}

		Label lblAddress = new Label(shell, SWT.NONE);
		lblAddress.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblAddress.setText("Address:");

		textAddress = new Text(shell, SWT.BORDER);
		GridData gd_textAddress = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textAddress.minimumWidth = 150;
		textAddress.setLayoutData(gd_textAddress);

		// An empty saved address leaves the field blank.
		if (!main.networkAddress.equals("")) {
			textAddress.setText(main.networkAddress);
		}

		if (disabled) {
			textAddress.setEnabled(false);
		}

		// Only the client types (0 and 2) take an address; the server types disable the field.
		comboConnectionType.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent modifyEvent) {
				int selectedIndex = comboConnectionType.getSelectionIndex();

				if (selectedIndex == 0 || selectedIndex == 2) {
					textAddress.setEnabled(true);
				} else {
					textAddress.setEnabled(false);
				}
			}
		});

		Label lblPort = new Label(shell, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPort.setText("Port:");

		textPort = new Text(shell, SWT.BORDER);
		textPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textPort.setText(Integer.toString(main.networkPort));

		if (disabled) {
			textPort.setEnabled(false);
		}

		Label lblStatus = new Label(shell, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblStatus.setText("Status:");

		lblStatusMessage = new Label(shell, SWT.NONE);
		lblStatusMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblStatusMessage.setText(statusMessage);

		btnConnect = new Button(shell, SWT.NONE);
		btnConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// A null connection means this press connects; otherwise the button acts as
				// disconnect.
				if (main.networkConnection == null) {
					// A non-numeric port is reported, and nothing is saved or connected.
					try {
						main.networkPort = Integer.parseInt(textPort.getText());
					} catch (NumberFormatException e) {
						updateStatusMessage("Error, Invalid port");
						return;
					}
					// Address and type are taken as they stand; only the port is checked.
					main.networkAddress = textAddress.getText();
					main.networkConnectionType = comboConnectionType.getSelectionIndex();

					// Save the connection settings to the preferences
					main.preferences.put(Main.PREFERENCE_NETWORK_PORT, Integer.toString(main.networkPort));
					main.preferences.put(Main.PREFERENCE_NETWORK_ADDRESS, main.networkAddress);
					main.preferences.put(Main.PREFERENCE_NETWORK_TYPE, Integer.toString(main.networkConnectionType));

					try {
						InetAddress address = null;
						Boolean udpConnection = false;

						// 0: TCP client, 1: TCP server, 2: UDP client, 3: UDP server
						switch (main.networkConnectionType) {
						// Case 2 sets UDP and falls through to case 0 to resolve the address. Case
						// 3 sets UDP with no address, and case 1 keeps both defaults, so the
						// server types get a null address. Example: type 2 with "localhost" gives
						// a resolved address and udpConnection true.
						case 2:
							udpConnection = true;
						case 0:
							address = InetAddress.getByName(main.networkAddress);
							break;
						case 3:
							udpConnection = true;
						}

						// This window is passed as the ConnectionEvents receiver, so status,
						// packets and statistics come back to its methods.
						main.networkConnection = new NetworkConnection(address, main.networkPort, udpConnection, NetworkConnect.this);

						// Main's port list is replaced with one selected "Network" entry before
						// the connected state is set.
						main.comboPort.removeAll();
						main.comboPort.add("Network");
						main.comboPort.select(0);
						main.setConnected(true);
					} catch (UnknownHostException e) {
						updateStatusMessage("Error, Cannot resolve host");
					} catch (IOException | IllegalArgumentException e) {
						updateStatusMessage("Error, Cannot open port");
					}
				} else {
					main.disconnect();
				}
			}
		});
		btnConnect.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnConnect.setText("Connect");

		if (disabled) {
			btnConnect.setEnabled(false);
		}

	}

	// ----------------------------------------------------------------------------------------------------------------------
	// Methods implementing the ConnectionEvents interface
	// ----------------------------------------------------------------------------------------------------------------------

	@Override
	public void networkEventANPacketReceived(ANPacket packet) {
		try {
			// Packets go straight to main.processPacket(); an encoding error from it is only
			// printed.
			main.processPacket(packet);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void networkEventUpdateCommunicationsStatistics(int packetsDecoded, int bytesDecoded, int bytesDiscarded, int lrcErrors, int crcErrors) {
		// The counts are passed unchanged to main's statistics object.
		main.communicationsStatistics.update(packetsDecoded, bytesDecoded, bytesDiscarded, lrcErrors, crcErrors);
	}
}
