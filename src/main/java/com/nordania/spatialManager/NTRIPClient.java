/*
 * Provides an SWT window that loads an NTRIP caster's sourcetable and then streams correction data
 * from a chosen mountpoint into the receiver through main.transmitData. The Get mountpoints button
 * runs a MountpointsRequester on a worker thread. It parses STR lines into DataStreamRecord
 * objects and puts them in the datastreams map and the combo. Connect then runs a GNSSRequester
 * for the selected record, which sends the stream request with optional Basic credentials and a
 * GGA position, checks the reply headers and forwards bytes, reconnecting when the stream drops.
 * Both workers share the clientSocket, inputStream and outputStream fields and the stayConnected
 * flag with the UI thread, and change widgets through main.display.syncExec; settings come from
 * main.preferences when the window is built and are saved after a successful connection.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.ChunkedInputStream;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NTRIPClient {

	/**
	 * Created by createContents on the first open() and set back to null when disposed, so the
	 * next open() builds a new one.
	 */
	private Shell shlNtripClient;
	
	/**
	 * Supplies the parent shell, display, preferences, the position packet anPacket20 and
	 * transmitData.
	 */
	private Main main;
	private Text textFieldHost = null;
	private Text textFieldPort;
	private Text textFieldUsername;
	private Text textFieldPassword;
	private Label lblHost;
	private Label lblPort;
	private Label lblUsername;
	private Label lblPassword;
	private Label lblMountpoint;
	private Label lblStatus;

	/**
	 * Read-only list of mountpoint names kept in step with datastreams; disabled until a
	 * sourcetable has been loaded.
	 */
	private Combo comboBoxMountpoint;
	
	private Button btnGetMountpoints;
	private Button btnConnect;
	private Label lblStatusField;

	/**
	 * Shared by both requester kinds and reconnect: each new connection closes whatever socket is
	 * held here first, and the Disconnect button closes it to break a blocked read.
	 */
	private Socket clientSocket;
	/**
	 * Streams of the current clientSocket, replaced on every connection; forwardGNSS may wrap
	 * inputStream for chunked decoding.
	 */
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Maps mountpoint name to its parsed record; filled by MountpointsRequester, emptied when host
	 * or port is edited, and looked up by Connect.
	 */
	private HashMap<String, DataStreamRecord> datastreams;
	/**
	 * True while a correction stream is wanted: set by Connect and updateStateConnected, cleared
	 * by Disconnect and updateStateDisconnected; forwardGNSS and reconnect loop only while it
	 * holds, and it is written from both UI and worker threads.
	 */
	private boolean stayConnected;
	
	/**
	 * One thread of each kind is tracked; starting a new one interrupts the previous one if it is
	 * still alive.
	 */
	private Thread MountpointsRequesterThread = null;
	private Thread GNSSRequesterThread = null;
	
	/* Preferences to be stored and recalled every NTRIP Client session */
	private static final String PREFERENCE_HOST = "HOST";
	private static final String PREFERENCE_PORT = "PORT";
	private static final String PREFERENCE_USERNAME = "USERNAME";
	private static final String PREFERENCE_PASSWORD = "PASSWORD";
	private static final String PREFERENCE_MOUNTPOINT = "MOUNTPOINT";
	private Composite composite;

	
	/**
	 * NTRIP Client Constructor
	 */
	public NTRIPClient(Main main) {
		this.main = main;
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// The first call builds, packs and shows the shell; later calls reopen the same shell,
		// which keeps field contents and any running thread because Close only hides it.
		if(shlNtripClient == null) {
			createContents();
			shlNtripClient.pack();
			shlNtripClient.open();
			shlNtripClient.layout();
		} else {
			shlNtripClient.open();
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// The window is a child of the main shell and reuses its icon; four grid columns give each
		// row two label and field pairs.
		shlNtripClient = new Shell(main.shell);
		shlNtripClient.setMinimumSize(new Point(700, 175));
		shlNtripClient.setSize(700, 243);
		shlNtripClient.setText("NTRIP Client");
		shlNtripClient.setImage(main.shell.getImage());
		shlNtripClient.setLayout(new GridLayout(4, false));
		
		shlNtripClient.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				// Vetoing Close and hiding instead keeps the widgets and the connection state
				// alive, so a stream keeps running while the window is hidden.
				event.doit = false;
				shlNtripClient.setVisible(false);
			}
		});
		shlNtripClient.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shlNtripClient.dispose();
				// Clearing the field makes the next open() rebuild the window.
				shlNtripClient = null;
			}
		});
		
		lblMountpoint = new Label(shlNtripClient, SWT.NONE);
		lblMountpoint.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblMountpoint.setText("Mountpoint:");
		
		// The map must exist before the host and port modify listeners can fire, which happens
		// when saved values are filled in at the end of this method.
		datastreams = new HashMap<String, DataStreamRecord>();
		comboBoxMountpoint = new Combo(shlNtripClient, SWT.READ_ONLY);
		// Enabled by MountpointsRequester.updateState once a table has been received.
		comboBoxMountpoint.setEnabled(false);
		comboBoxMountpoint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblStatus = new Label(shlNtripClient, SWT.NONE);
		lblStatus.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblStatus.setText("Status:");
		
		lblStatusField = new Label(shlNtripClient, SWT.NONE);
		lblStatusField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblStatusField.setText(" ");

		lblHost = new Label(shlNtripClient, SWT.NONE);
		lblHost.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblHost.setText("NTRIP Caster Host:");

		textFieldHost = new Text(shlNtripClient, SWT.BORDER);
		textFieldHost.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				// A changed host invalidates the loaded sourcetable, so the map and the list are
				// emptied and the combo disabled.
				comboBoxMountpoint.setEnabled(false);
				datastreams.clear();
				comboBoxMountpoint.removeAll();
			}
		});
		
		textFieldHost.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblPort = new Label(shlNtripClient, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblPort.setText("Port:");

		textFieldPort = new Text(shlNtripClient, SWT.BORDER);
		textFieldPort.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				// Same reset as for the host: mountpoints belong to one host and port pair.
				comboBoxMountpoint.setEnabled(false);
				datastreams.clear();
				comboBoxMountpoint.removeAll();
			}
		});
		
		textFieldPort.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblUsername = new Label(shlNtripClient, SWT.NONE);
		lblUsername.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblUsername.setText("Username:");

		textFieldUsername = new Text(shlNtripClient, SWT.BORDER);
		textFieldUsername.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		lblPassword = new Label(shlNtripClient, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password:");
		
		textFieldPassword = new Text(shlNtripClient, SWT.BORDER | SWT.PASSWORD);
		textFieldPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		composite = new Composite(shlNtripClient, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 4, 1));
		composite.setLayout(new GridLayout(2, false));
		
		btnGetMountpoints = new Button(composite, SWT.NONE);
		btnGetMountpoints.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnGetMountpoints.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only emptiness is checked here; an unresolvable host or a non-numeric port makes
				// the MountpointsRequester constructor throw, and the catch below reports it.
				if (textFieldHost.getText().equals("") || textFieldPort.getText().equals("")) {
					lblStatusField.setText("<host>:<port> Required");
					return;
				}
				
				try {
					// The constructor resolves the host name on the UI thread, so name lookup
					// blocks the window until it finishes.
					MountpointsRequester r = new MountpointsRequester();

					// End other threads
					if (MountpointsRequesterThread != null && MountpointsRequesterThread.isAlive()) {
						// Interrupt only sets a flag; the new requester also closes the shared
						// clientSocket in its run(), which ends a read the older one may be
						// blocked in.
						MountpointsRequesterThread.interrupt();
					}

					MountpointsRequesterThread = new Thread(r);
					MountpointsRequesterThread.start();

				} catch (Exception ex) {
					lblStatusField.setText("Invalid <host>:<port>");
				}
			}
		});
		btnGetMountpoints.setText("Get mountpoints");

		btnConnect = new Button(composite, SWT.NONE);
		GridData gd_btnConnect = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_btnConnect.widthHint = 120;
		btnConnect.setLayoutData(gd_btnConnect);
		btnConnect.setText("Connect");
		btnConnect.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// Toggle Connection
				if (!stayConnected) {

					// Ensure all preconditions are met
					if (textFieldHost.getText().equals("") || textFieldPort.getText().equals("")) {
						// Preconditions are checked in order: host and port, a loaded mountpoint
						// list, then a position; a latitude of exactly 0 in
						// main.anPacket20.position[0] counts as no position yet.
						lblStatusField.setText("<host>:<port> Required");

						return;
					} else if (comboBoxMountpoint.getItems().length == 0) {
						lblStatusField.setText("Mountpoint Required");

						return;
					} else if (main.anPacket20.position[0] == 0) {
						lblStatusField.setText("Position Required");

						return;
					}

					// Set before the thread starts because forwardGNSS only loops while it is
					// true; updateStateConnected sets it again from the worker after the
					// handshake.
					stayConnected = true;
					
					// Update UI elements to reflect new state
					btnConnect.setText("Disconnect");
					comboBoxMountpoint.setEnabled(false);
					textFieldHost.setEnabled(false);
					textFieldPort.setEnabled(false);
					textFieldUsername.setEnabled(false);
					textFieldPassword.setEnabled(false);
					btnGetMountpoints.setEnabled(false);
					
					// Start requester thread
					DataStreamRecord record = datastreams.get(comboBoxMountpoint.getText());
					// The combo is read-only, so its text is one of the items that
					// MountpointsRequester also put into the map under the same name.
					if(record == null) {
						lblStatusField.setText("Invalid Mountpoint");
						return;
					}

					try {
						// Construction reads host, port and credentials from the fields on this
						// thread; a resolution or port parse failure throws and is shown below.
						GNSSRequester r = new GNSSRequester(record);

						// End other threads
						if (GNSSRequesterThread != null && GNSSRequesterThread.isAlive()) {
							GNSSRequesterThread.interrupt();
						}

						GNSSRequesterThread = new Thread(r);
						GNSSRequesterThread.start();

					} catch (Exception ex) {
						lblStatusField.setText("Invalid <host>:<port>");
					}
					
				} else if (stayConnected) {
					try {

						// Signal thread to stop reconnection attempts and wrap up thread
						stayConnected = false;
						
						// Force connection to close (so any attempt to read or write is instantly interrupted)
						GNSSRequesterThread.interrupt();
						// Closing the socket makes a read blocked in forwardGNSS throw; its catch
						// then finds stayConnected false, shows Disconnected, resets the UI and
						// the loop ends.
						clientSocket.close();
						
						// Update UI elements to reflect the new state
						btnConnect.setText("Connect");
						comboBoxMountpoint.setEnabled(true);
						textFieldHost.setEnabled(true);
						textFieldPort.setEnabled(true);
						textFieldUsername.setEnabled(true);
						textFieldPassword.setEnabled(true);
						btnGetMountpoints.setEnabled(true);
						
						lblStatusField.setText("Disconnected");

					} catch (IOException e1) {
					}
				}
			}
		});
		
		// Fields are filled last, after every listener exists; setting host and port fires their
		// modify listeners, which clear the still-empty list.
		stayConnected = false;
		textFieldHost.setText(main.preferences.get(PREFERENCE_HOST, ""));
		String port = main.preferences.get(PREFERENCE_PORT, "");
		// When no port was stored, 2101 is filled in.
		if(port.equals("")) {
			textFieldPort.setText("2101");
		} else {
			textFieldPort.setText(port);
		}		
		// Username and password come back exactly as setPreferences stored them after the last
		// successful connection.
		textFieldUsername.setText(main.preferences.get(PREFERENCE_USERNAME, ""));
		textFieldPassword.setText(main.preferences.get(PREFERENCE_PASSWORD, ""));
	}

	/**
	 * NTRIP Sourcetable Requester
	 *
	 */
	public class MountpointsRequester implements Runnable {
		/**
		 * Host and port are taken from the fields at construction on the UI thread, so later edits
		 * do not affect a running request.
		 */
		final String host;
		final InetAddress ip;
		final int port;
		
		/**
		 * Throws when the host cannot be resolved or the port is not an integer; the Get
		 * mountpoints handler turns either into an Invalid message.
		 */
		public MountpointsRequester() throws UnknownHostException, Exception {
			host = textFieldHost.getText();
			ip = InetAddress.getByName(host);
			port = Integer.parseInt(textFieldPort.getText());
		}

		@Override
		public void run() {
			// reply stays the initial empty literal only when no bytes arrived, which is what the
			// catch blocks test to decide whether to give up.
			String reply = "";
			try {

				/** Establish connection **/
				// Close previous stream if available
				if (clientSocket != null) {
					// This can close an active correction stream, since both requester kinds share
					// the field.
					clientSocket.close();
				}

				clientSocket = new Socket();
				// Connecting and each read wait at most 3000 ms before a SocketTimeoutException.
				clientSocket.setSoTimeout(3000);
				clientSocket.connect(new InetSocketAddress(ip, port), 3000);
				inputStream = clientSocket.getInputStream();
				outputStream = new BufferedOutputStream(clientSocket.getOutputStream());

				/** Send request for sourcetable **/
				byte[] request = ("GET / HTTP/1.1\r\n" + 
						"Host: " + host + ":" + port + "\r\n" + 
						"Ntrip-Version: Ntrip/2.0\r\n" + 
						"User-Agent: NTRIP SpatialManager/2.0\r\n" + 
						"Accept: */* \r\n" + 
						"Connection: close\r\n\r\n").getBytes();
				// The root path asks the caster for its sourcetable; Connection: close makes the
				// caster end the stream after the table, so the read loop below finishes on -1.
				outputStream.write(request, 0, request.length);
				outputStream.flush();

				/** Receive sourcetable from caster **/
				int bytesReceived;
				int buffersize = 4096;
				byte[] buffer = new byte[buffersize];
				// Chunks of up to 4096 bytes are appended until end of stream, each decoded with
				// the platform charset.
				while ((bytesReceived = inputStream.read(buffer, 0, buffersize)) >= 0) {
					reply += new String(buffer, 0, bytesReceived);
				}
				
				clientSocket.close();

			} catch (SocketTimeoutException ex) {
				// A timeout or I/O error after some data has arrived is not fatal: control falls
				// through and the partial reply is parsed.
				if(reply == "") {
					setStatus("Server timeout");
					return;
				}
			} catch (IOException e) {
				if(reply == "") {
					setStatus("Connection Failed");
					return;
				}
			}
			
			String line = "";
			String version = "";
			String status = "";
			String contentType = "";
			
			ArrayList<DataStreamRecord> records = new ArrayList<DataStreamRecord>();
			Scanner scanner = new Scanner(reply);
			scanner.useLocale(Locale.ENGLISH);
			if (scanner.hasNextLine()) {
				// The first line is the status line, for example SOURCETABLE 200 OK from a version
				// 1 caster or HTTP/1.1 200 OK from a version 2 caster.
				status = scanner.nextLine();
			} else {
				setStatus("Connection Failed");
				scanner.close();
				return;
			}
			
			// Headers are read only when the status line mentions HTTP; appending a newline turns
			// an empty line into one that matches the whitespace-only pattern, so the loop stops
			// at the blank line ending the headers.
			while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line)) {
				line = scanner.nextLine() + "\n";
				
				if (line.contains("Ntrip-Version:")) {
					version = line;
				} else if (line.contains("Content-Type:")) {
					contentType = line;
				}
			}
			
			// A missing Ntrip-Version header is treated like version 1, where success is the
			// SOURCETABLE status; version 2 needs an HTTP 200 status and a gnss/sourcetable
			// content type.
			if(version == "" || version.contains("Ntrip/1.0")) {
				if (status.contains("SOURCETABLE 200 OK")) {
					setStatus("Retrieving sourcetable");
				}else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized")) {
					setStatus("Unauthorized");
					scanner.close();
					return;
				} else {
					setStatus("NTRIP Caster not found");
					scanner.close();
					return;
				}
			} 
			else if(version.contains("Ntrip/2.0")) {
				if (status.contains("HTTP/1.0 200 OK") || status.contains("HTTP/1.1 200 OK")) {
					if (contentType.contains("gnss/sourcetable")) {
						setStatus("Retrieving sourcetable");
					}else {
						setStatus("Unknown content");
						scanner.close();
						return;
					}
				} else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized")) {
					setStatus("Unauthorized");
					scanner.close();
					return;
				} else {
					setStatus("NTRIP Caster not found");
					scanner.close();
					return;
				}
			} 
			else {
				setStatus("Unsupported NTRIP version");
				scanner.close();
				return;
			}
			
			// The old list is cleared only after the reply is accepted, so a rejected request
			// leaves the previous mountpoints in place.
			clearCombobox();
			while (scanner.hasNextLine()) {
				line = scanner.nextLine();
				// Only STR; lines describe streams; a line that fails to parse is skipped without
				// affecting the others.
				if (line.startsWith("STR;")) {
					try {
						DataStreamRecord record = new DataStreamRecord(line);
						records.add(record);
					} catch (Exception e) {
					}
				}
			}
			scanner.close();
			
			// Sorting uses String.compareTo, which is case-sensitive, so "ZZ" comes before "aa".
			Collections.sort(records, new Comparator<DataStreamRecord>() {
			    public int compare(DataStreamRecord r1, DataStreamRecord r2) {
			        return r1.mountpoint.compareTo(r2.mountpoint);
			    }
			});
			
			for (DataStreamRecord r : records) {
				// Add mountpoint as key to datastreams
				datastreams.put(r.mountpoint, r);
				addComboboxItem(r.mountpoint);
			}
			// The default is chosen only after all items exist; updateState then enables the
			// combo.
			comboboxDefault();
			updateState();
			setStatus("Mountpoints Received");
		}
		
		/**
		 * Shows a status message from a worker thread safely on the GUI.
		 */
		private void setStatus(String status) {
			// syncExec runs the change on the SWT UI thread and blocks this worker until it is
			// done, since widgets may only be touched from that thread.
			main.display.syncExec(new Runnable() {
				@Override
				public void run() {
					lblStatusField.setText(status);
				}
			});
		}

		/**
		 * Enables the mountpoint selection from a worker thread safely on the GUI.
		 */
		private void updateState() {
			main.display.syncExec(new Runnable() {
				@Override
				public void run() {
					comboBoxMountpoint.setEnabled(true);
				}
			});
		}

		/**
		 * Clears the known mountpoints from a worker thread safely on the GUI.
		 */
		private void clearCombobox() {
			main.display.syncExec(new Runnable() {
				@Override
				public void run() {
					// Map and combo are emptied together so a combo entry never refers to a record
					// from an older table.
					datastreams.clear();
					comboBoxMountpoint.removeAll();
				}
			});
		}

		/**
		 * Adds a mountpoint to the selection from a worker thread safely on the GUI.
		 */
		private void addComboboxItem(final String s) {
			main.display.syncExec(new Runnable() {
				@Override
				public void run() {
					comboBoxMountpoint.add(s);
				}
			});
		}

		/**
		 * Selects the stored mountpoint, or the first one, from a worker thread
		 * safely on the GUI.
		 */
		private void comboboxDefault() {
			main.display.syncExec(new Runnable() {
				@Override
				public void run() {
					// Prefers the mountpoint saved after the last successful connection if the new
					// table has it, else the first item; an empty table leaves nothing selected.
					String s = main.preferences.get(PREFERENCE_MOUNTPOINT, "");
					if(!s.equals("") && datastreams.containsKey(s)) {
						comboBoxMountpoint.select(comboBoxMountpoint.indexOf(s));
					} else if(comboBoxMountpoint.getItemCount() > 0){
						comboBoxMountpoint.select(0);
					}
				}
			});
		}
	}

	/**
	 * NTRIP Correction Stream Requester and Forwarding thread
	 *
	 */
	public class GNSSRequester implements Runnable {
		/**
		 * Host, port, credentials and the record are taken when the requester is built on the UI
		 * thread and stay fixed for all reconnects.
		 */
		final String host;
		final InetAddress ip;
		final int port;
		final String username;
		final String password;
		final DataStreamRecord record;
		/**
		 * Earliest time in milliseconds at which run() passes sendNMEA as true; starting at 0
		 * means the first run qualifies.
		 */
		private long nmeaTimeout = 0;

		/**
		 * Throws when the host cannot be resolved or the port is not an integer; the Connect
		 * handler reports it.
		 */
		public GNSSRequester(DataStreamRecord record) throws UnknownHostException, Exception  {
			host = textFieldHost.getText();
			ip = InetAddress.getByName(host);
			port = Integer.parseInt(textFieldPort.getText());
			username = textFieldUsername.getText();
			password = textFieldPassword.getText();
			this.record = record;
		}

		@Override
		public void run() {
			try {

				/** Open connection to caster **/
				// Close previous stream if available
				if (clientSocket != null) {
					// Ends any earlier connection held in the shared field, including a
					// sourcetable request still running.
					clientSocket.close();
				}

				clientSocket = new Socket();
				// Connecting and each read wait at most 5000 ms.
				clientSocket.setSoTimeout(5000);
				clientSocket.connect(new InetSocketAddress(ip, port), 5000);
				outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
				inputStream = clientSocket.getInputStream();

				/** Authentication header **/
				String authorisationHeader = "";
				
				// No Authentication
				if (record.authentication == 'N') {
					authorisationHeader = "";
				} else
					// Basic Authentication
					if (record.authentication == 'B' || record.authentication == 0) {
					// Basic credentials are username:password in Base64, so "a" and "b" give "a:b"
					// and the header Authorization: Basic YTpi.
					String encoding = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
					authorisationHeader = "Authorization: Basic " + encoding;
				} else
					// Digest Authentication
					if (record.authentication == 'D') {
					
					// A Digest-protected mountpoint stops the attempt here and returns the UI to
					// the disconnected state.
					setStatus("Unsupported authentication");
					clientSocket.close();
					updateStateDisconnected();
					return;
				} else {
					// Unknown authentication
					setStatus("Unsupported authentication. Attempting connection anyway");
					clientSocket.close();
					return;
				}
				
				/** Position string for Nmea GGA messages **/
				String NMEAGGAString = "";
				// A record whose nmea field is 1 wants the client position, so a GGA sentence is
				// built from the current UTC time and main.anPacket20.position; any other value
				// sends none.
				if (record.nmea == 1) {
					// The time field is hhmmss.sss, so 09:05:07.042 UTC becomes "090507.042".
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

					// Time
					String time = String.format(Locale.ENGLISH, "%02d%02d%02d.%03d", 
							calendar.get(Calendar.HOUR_OF_DAY), 
							calendar.get(Calendar.MINUTE), 
							calendar.get(Calendar.SECOND), 
							calendar.get(Calendar.MILLISECOND));

					// Latitude
					double latitudeDecimalDegrees = main.anPacket20.position[0] * 180.0 / Math.PI;
					// position[0] is latitude in radians; after conversion to degrees the sign
					// picks N or S and the digits use the absolute value.
					char latitudeCharacter = (latitudeDecimalDegrees < 0) ? 'S' : 'N';
					
					// Two-digit degrees followed by minutes padded to ten characters, so -33.5
					// degrees gives S and "33" plus "30.0000000", that is "3330.0000000".
					String latitude = String.format(Locale.ENGLISH, "%02d%010.7f", 
							(int) Math.abs(latitudeDecimalDegrees), 
							Math.abs(latitudeDecimalDegrees - (int) latitudeDecimalDegrees) * 60.0);
					
					// Longitude
					double longitudeDecimalDegrees = main.anPacket20.position[1] * 180.0 / Math.PI;
					char longitudeCharacter = (longitudeDecimalDegrees < 0) ? 'W' : 'E';

					// Longitude uses three degree digits, so 151.25 degrees gives E and "151" plus
					// "15.0000000".
					String longitude = String.format(Locale.ENGLISH, "%03d%010.7f", 
							(int) Math.abs(longitudeDecimalDegrees), 
							Math.abs(longitudeDecimalDegrees - (int) longitudeDecimalDegrees) * 60.0);

					// Fix quality, satellite count and dilution are constant values, not read from
					// the receiver.
					int quality = 1;
					int numberSatellites = 10;
					double horizontalDilution = 2.0;

					// Altitude above ellipsoid
					double altitude = main.anPacket20.position[2];

					// Height of geoid above the WGS84 ellipsoid
					double height = main.anPacket20.position[2];

					DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
					// Both height fields print position[2] with at most two decimals and a dot
					// separator, so 12.0 prints as "12" and 12.3 as "12.3".
					DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);
					// The sentence body without the leading $ and the *checksum; the last two
					// fields are left empty.
					String checkSumData = "GPGGA," + time + "," + latitude + "," + latitudeCharacter + "," + longitude
							+ "," + longitudeCharacter + "," + quality + "," + numberSatellites + "," + horizontalDilution + ","
							+ df.format(altitude) + "," + "M" + "," + df.format(height) + "," + "M" + "," + ",";

					// Calculate checksum
					int checksum = 0;
					// The NMEA checksum is the XOR of every character between $ and *, appended
					// after * in lowercase hex from Integer.toHexString.
					for (char c : checkSumData.toCharArray()) {
						checksum ^= c;
					}
					NMEAGGAString = "$" + checkSumData + "*" + Integer.toHexString(checksum);
				}

				/** Send request for correction Stream **/
				byte[] request = ("GET /" + record.mountpoint + " HTTP/1.1\r\n" + 
						"Host: " + host + ":" + port + "\r\n" + 
						"Ntrip-Version: Ntrip/2.0\r\n" + 
						"User-Agent: NTRIP SpatialManager/2.0\r\n" + 
						"Accept: */*\r\n" + 
						(authorisationHeader.equals("") ? "" : authorisationHeader + "\r\n") + 
						(NMEAGGAString.equals("") ? "" : "Ntrip-GGA: " + NMEAGGAString + "\r\n") + 
						"Connection: close\r\n\r\n" + 
						NMEAGGAString + "\r\n").getBytes();
				// When a GGA was built it goes out twice: as the Ntrip-GGA header and again after
				// the blank line that ends the headers; otherwise a bare CRLF follows. These exact
				// bytes are kept and resent by reconnect.
				outputStream.write(request, 0, request.length);
				outputStream.flush();

				/** Receive reply from caster **/
				String line = "";
				String version = "";
				String status = "";
				String contentType = "";
				String transferEncoding = "";

				// Read response character by character as BufferedReader and Scanner objects can read ahead and consume data from the stream
				int tmp;
				// Each line ends at LF and keeps its trailing CR; every byte becomes one char.
				while ((tmp = inputStream.read()) != -1 && tmp != '\n'){
					line += (char) tmp;
				}
				status = line;
				// The loop stops at the header terminator, which arrives as a lone CR and matches
				// the whitespace pattern, or at end of stream, which yields an empty line; a
				// version 1 status such as ICY 200 OK skips it entirely.
				while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line) && !line.equals("")) {
					// Read response character by character as BufferedReader and Scanner objects can read ahead and consume data from the stream
					line = "";
					while ((tmp = inputStream.read()) != -1 && tmp != '\n'){
						line += (char) tmp;
					}

					if (line.contains("Ntrip-Version:")) {
						version = line;
					} else if (line.contains("Content-Type:")) {
						contentType = line;
					} else if (line.contains("Transfer-Encoding:")) {
						// Recorded so forwardGNSS knows whether to decode chunked transfer
						// encoding.
						transferEncoding = line;
					}
				}
				
				// On refusal checkStatus has already shown the reason and closed the socket.
				if(!checkStatus(status, version, contentType)) {
					updateStateDisconnected();
					return;
				}

				// The UI switches to connected and the settings are saved only after the caster
				// accepted the request.
				updateStateConnected();
				setPreferences();
				
				// Because nmeaTimeout starts at 0, any record with nmea equal to 1 passes true
				// here; the 30 second timeout is set only after forwardGNSS returns.
				if(record.nmea == 1 && nmeaTimeout < System.currentTimeMillis()) {
					forwardGNSS(request, transferEncoding.contains("chunked"), true);
					nmeaTimeout = System.currentTimeMillis() + 30 * 1000;
				} else {
					forwardGNSS(request, transferEncoding.contains("chunked"), false);
				}
			} catch (SocketTimeoutException ex) {
				setStatus("Server timeout");
				updateStateDisconnected();
			} catch (IOException e) {
				setStatus("Connection error");
				updateStateDisconnected();
			}
		}

		/**
		 * The outer loop lasts while stayConnected holds; each pass reads the stream and forwards
		 * it, and on end of stream or an I/O error calls reconnect, which installs new streams
		 * before the next pass.
		 */
		private void forwardGNSS(byte[] request, boolean usesChunkedEncoding, boolean sendNMEA) {
			// Forward any incoming GNSS data until connection is lost
			while (stayConnected == true) {
				try {
					
					// Loop until thread is interrupted
					int bytesReceived;
					// One packet object is reused for every read: its data array takes up to 0xFF
					// bytes and its length is set to the count actually read before encoding.
					ANPacket anPacket = new ANPacket(0xFF, 0x37);

					// Initialise chunked input stream if necessary
					if (usesChunkedEncoding) {
						// Wrapping happens at the start of each pass, so it also applies to the
						// stream that reconnect installed.
						inputStream = new ChunkedInputStream(inputStream);
					}
					// Stops on interrupt, end of stream (-1) or a zero-byte read; a read timeout
					// throws instead and reaches the catch below.
					while (!Thread.currentThread().isInterrupted() && (bytesReceived = inputStream.read(anPacket.data, 0, 0xFF)) > 0) {
						// Pass received data to the internal receiver
						anPacket.length = bytesReceived;
						// The correction bytes are encoded as a packet and handed to
						// main.transmitData for the receiver.
						main.transmitData(ANPacketDecoder.packetEncode(anPacket));
						
						if(Main.debugging) { System.out.println("RTCM data received and passed to internal receiver"); }
					}

					// If thread was not interrupted but connection was closed, data ended so attempt reconnection
					if (!Thread.currentThread().isInterrupted() && stayConnected) {
						setStatus("Server connection lost");
						reconnect(request);
					}
					
					// With sendNMEA, a fresh Ntrip-GGA line is written each time the read loop
					// ends, usually right after reconnect has opened a new connection.
					if(sendNMEA) {
						/** Position string for Nmea GGA messages **/
						String NMEAGGAString = "";
						// Built the same way as in run(), but from the time and position at this
						// moment.
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

						// Time
						String time = String.format(Locale.ENGLISH, "%02d%02d%02d.%03d", 
								calendar.get(Calendar.HOUR_OF_DAY), 
								calendar.get(Calendar.MINUTE), 
								calendar.get(Calendar.SECOND), 
								calendar.get(Calendar.MILLISECOND));

						// Latitude
						double latitudeDecimalDegrees = main.anPacket20.position[0] * 180.0 / Math.PI;
						char latitudeCharacter = (latitudeDecimalDegrees < 0) ? 'S' : 'N';

						String latitude = String.format(Locale.ENGLISH, "%02d%010.7f", 
								(int) Math.abs(latitudeDecimalDegrees), 
								Math.abs(latitudeDecimalDegrees - (int) latitudeDecimalDegrees) * 60.0);

						// Longitude
						double longitudeDecimalDegrees = main.anPacket20.position[1] * 180.0 / Math.PI;
						char longitudeCharacter = (longitudeDecimalDegrees < 0) ? 'W' : 'E';

						String longitude = String.format(Locale.ENGLISH, "%03d%010.7f", 
								(int) Math.abs(longitudeDecimalDegrees), 
								Math.abs(longitudeDecimalDegrees - (int) longitudeDecimalDegrees) * 60.0);

						int quality = 1;
						int numberSatellites = 10;
						double horizontalDilution = 2.0;

						// Altitude above ellipsoid
						double altitude = main.anPacket20.position[2];

						// Height of geoid above the WGS84 ellipsoid
						double height = main.anPacket20.position[2];

						DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
						DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);
						String checkSumData = "GPGGA," + time + "," + latitude + "," + latitudeCharacter + ","
								+ longitude + "," + longitudeCharacter + "," + quality + "," + numberSatellites + ","
								+ horizontalDilution + "," + df.format(altitude) + "," + "M" + "," + df.format(height)
								+ "," + "M" + "," + ",";

						// Calculate checksum
						int checksum = 0;
						for (char c : checkSumData.toCharArray()) {
							checksum ^= c;
						}

						NMEAGGAString = "$" + checkSumData + "*" + Integer.toHexString(checksum);
						// Sent as a bare header line on the open connection, after the request's
						// headers have already ended.
						byte[] ggaHeader = ("Ntrip-GGA: " + NMEAGGAString + "\r\n").getBytes();
						outputStream.write(ggaHeader, 0, ggaHeader.length);
						outputStream.flush();
					}

				} catch (IOException e) {
					// Could not read from socket for whatever reason
					// Reconnect if not stopped and necessary
					if (stayConnected) {
						setStatus("Server connection lost");
						reconnect(request);
						
					} else {
						// After Disconnect the closed socket lands here; stayConnected is false,
						// so the UI is reset and the outer loop ends.
						setStatus("Disconnected");
						updateStateDisconnected();
					}
				}
			}
		}

		/**
		 * Retries every 3000 ms, numbering attempts in the status label, until checkStatus accepts
		 * a reply or stayConnected is cleared; an interrupt during the pause ends it.
		 */
		private void reconnect(byte[] request){
			int reconnectTimer = 3000; // milliseconds

			// Start attempting reconnection using given timer
			boolean reconnected = false;
			int attempt = 1;
			while (!reconnected && stayConnected) {
				try {
					
					// Update user
					setStatus("Reconnecting.. #" + attempt);

					// Closes the dropped connection before opening its replacement in the shared
					// field.
					if (clientSocket != null) {
						clientSocket.close();
					}

					// Establish connection
					clientSocket = new Socket();
					clientSocket.setSoTimeout(3000);
					clientSocket.connect(new InetSocketAddress(ip, port), 3000);
					// New streams replace the shared fields, so forwardGNSS reads from this
					// connection once reconnect returns.
					outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
					inputStream = clientSocket.getInputStream();

					// Send request
					outputStream.write(request, 0, request.length);
					// The request sent here is the stored one, unchanged since the first
					// connection, including its GGA sentence.
					outputStream.flush();

					// Get response
					String line = "";
					String version = "";
					String status = "";
					String contentType = "";

					int tmp;
					while ((tmp = inputStream.read()) != -1 && tmp != '\n'){
						line += (char) tmp;
					}
					status = line;
					// Same header scan as in run(), but Transfer-Encoding is not recorded here.
					while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line) && !line.equals("")) {
						// Read response character by character as BufferedReader and Scanner objects can read ahead and consume data from the stream
						line = "";
						while ((tmp = inputStream.read()) != -1 && tmp != '\n'){
							line += (char) tmp;
						}

						if (line.contains("Ntrip-Version:")) {
							version = line;
						} else if (line.contains("Content-Type:")) {
							contentType = line;
						}
					}
					
					// A refused reply leaves reconnected false, so the loop pauses and tries
					// again; checkStatus has already closed the socket.
					if(checkStatus(status, version, contentType)) {
						reconnected = true;
						setStatus("Connected");
					} 

				} catch (IOException e) {
				}

				// Prepare for next cycle
				if (!reconnected) {
					attempt++;
					try {
						Thread.sleep(reconnectTimer);
					} catch (InterruptedException e1) {
						// Closing thread
						return;
					}
				}
			}
		}

		/**
		 * Decides from the status line, Ntrip-Version and Content-Type whether the caster is
		 * streaming: success is ICY 200 OK with version 1 or no version, or HTTP 200 with
		 * gnss/data for version 2. A sourcetable reply means the mountpoint was not found, and
		 * each refusal shows a message and closes clientSocket.
		 */
		private boolean checkStatus(String status, String version, String contentType) {
			try {
				if(version == "" || version.contains("Ntrip/1.0")) {
					if (status.contains("ICY 200 OK")) {
						setStatus("Connected");
						return true;
					}
					else if (status.contains("SOURCETABLE 200 OK")) {
						setStatus("Invalid Mountpoint");
						clientSocket.close();
						return false;
					}
					else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized")) {
						setStatus("Unauthorized");
						clientSocket.close();
						return false;
					} else {
						setStatus("Unknown Error");
						clientSocket.close();
						return false;
					}
				} 
				else if(version.contains("Ntrip/2.0")) {
					if (status.contains("HTTP/1.0 200 OK") || status.contains("HTTP/1.1 200 OK")) {
						if (contentType.contains("gnss/data")) {
							setStatus("Connected");
							return true;
						}
						else if (contentType.contains("gnss/sourcetable")) {
							setStatus("Invalid Mountpoint");
							clientSocket.close();
							return false;
						} 
						else {
							setStatus("Unknown Error");
							clientSocket.close();
							return false;
						}
					}
					else if (status.contains("HTTP/1.0 401 Unauthorized") || status.contains("HTTP/1.1 401 Unauthorized")) {
						setStatus("Unauthorized");
						clientSocket.close();
						return false;
					} else {
						setStatus("Unknown Error");
						clientSocket.close();
						return false;
					}
				} 
				else {
					setStatus("Unsupported NTRIP version");
					clientSocket.close();
					return false;
				} 
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}

		/**
		 * Sends a separate request without credentials on its own local socket to collect the
		 * Digest challenge, then builds a header from it; returns an empty string if connecting or
		 * reading fails.
		 */
		public String getDigestAccessAuthorisation() {
			String authorisationHeader = "";
			try {

				/** Open connection to caster **/
				Socket clientSocket = new Socket();
				clientSocket.setSoTimeout(5000);
				clientSocket.connect(new InetSocketAddress(ip, port), 5000);
				BufferedOutputStream outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
				BufferedInputStream inputStream = new BufferedInputStream(clientSocket.getInputStream());

				/** Send request for correction Stream **/
				byte[] request = ("GET /" + record.mountpoint + " HTTP/1.1\r\n"
						+ "Host: " + host + ":" + port + "\r\n" 
						+ "Ntrip-Version: Ntrip/2.0\r\n" 
						+ "User-Agent: NTRIP SpatialManager/2.0\r\n" 
						+ "Accept: */*\r\n" 
						+ "Connection: close\r\n\r\n")
						.getBytes();
				outputStream.write(request, 0, request.length);
				outputStream.flush();

				/** Receive reply from caster **/
				String status = "";
				String realm = "";
				String qop = "";
				String nonce = "";
				String opaque = "";

				String line = "";
				// Read response character by character as BufferedReader and Scanner objects can read ahead and consume data from the stream
				int tmp;
				while ((tmp = inputStream.read()) != -1 && tmp != '\n'){
					line += (char) tmp;
				}
				status = line;
				// Reads header lines until the blank line, one byte at a time as in run().
				while (status.contains("HTTP") && !Pattern.matches("^\\s+$", line)) {

					// Read response character by character as BufferedReader and Scanner objects can read ahead and consume data from the stream
					line = "";
					while ((tmp = inputStream.read()) != -1 && tmp != '\n'){
						line += (char) tmp;
					}

					// Each line is tested for one parameter only, in this order; the greedy (.*)
					// captures everything up to the last quote on the line.
					if (line.contains("Digest realm=")) {
						Pattern pattern = Pattern.compile("realm=\"(.*)\"");
						Matcher m = pattern.matcher(line);
						if (m.find()) {
							realm = m.group(1);
						}
					} else if (line.contains("qop=")) {
						Pattern pattern = Pattern.compile("qop=\"(.*)\"");
						Matcher m = pattern.matcher(line);
						if (m.find()) {
							qop = m.group(1);
						}
					} else if (line.contains("nonce=")) {
						Pattern pattern = Pattern.compile("nonce=\"(.*)\"");
						Matcher m = pattern.matcher(line);
						if (m.find()) {
							nonce = m.group(1);
						}
					} else if (line.contains("opaque=")) {
						Pattern pattern = Pattern.compile("opaque=\"(.*)\"");
						Matcher m = pattern.matcher(line);
						if (m.find()) {
							opaque = m.group(1);
						}
					}
				}

				// Create password digest
				String ha1 = MD5.getMD5(username + ":" + realm + ":" + password);
				String ha2 = MD5.getMD5("GET:/" + record.mountpoint);
				String response = MD5.getMD5(ha1 + ":" + nonce + ":" + ha2);

				// The header parts are separated by a comma and newline, with nc, cnonce and qop
				// written as fixed values.
				authorisationHeader = "Digest username=" + username + ",\n" + 
						"realm=\"" + realm + "\",\n" + 
						"nonce=\"" + nonce + "\",\n" + 
						"uri=\"/" + record.mountpoint + "\",\n" + 
						"qop=auth,\n" + 
						"nc=00000001,\n" + 
						"cnonce=\"0a4f113b\",\n" + 
						"response=\"" + response + "\",\n" + 
						"opaque=\"" + opaque + "\"\n";

				clientSocket.close();

			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return authorisationHeader;
		}

		/**
		 * Shows a status message from a worker thread safely on the GUI.
		 */
		private void setStatus(final String status) {
			// syncExec runs the label update on the UI thread and waits for it to finish.
			main.display.syncExec(new Runnable() {
				@Override
				public void run() {
					lblStatusField.setText(status);
				}
			});
		}

		/**
		 * Repeats the Connect button's UI changes from the worker and sets stayConnected on the UI
		 * thread.
		 */
		private void updateStateConnected() {
			main.display.syncExec(new Runnable() {
				@Override
				public void run() {
					stayConnected = true;
					btnConnect.setText("Disconnect");
					comboBoxMountpoint.setEnabled(false);
					textFieldHost.setEnabled(false);
					textFieldPort.setEnabled(false);
					textFieldUsername.setEnabled(false);
					textFieldPassword.setEnabled(false);
					btnGetMountpoints.setEnabled(false);
				}
			});
		}

		/**
		 * Restores the editable UI and clears stayConnected, which also stops the forwardGNSS and
		 * reconnect loops.
		 */
		private void updateStateDisconnected() {
			main.display.syncExec(new Runnable() {
				@Override
				public void run() {
					stayConnected = false;
					btnConnect.setText("Connect");
					comboBoxMountpoint.setEnabled(true);
					textFieldHost.setEnabled(true);
					textFieldPort.setEnabled(true);
					textFieldUsername.setEnabled(true);
					textFieldPassword.setEnabled(true);
					btnGetMountpoints.setEnabled(true);
				}
			});
		}

		/**
		 * Stores the current field values, password included, and flushes the preference store; it
		 * runs on the UI thread because it reads widgets.
		 */
		private void setPreferences() {
			main.display.syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						main.preferences.put(PREFERENCE_MOUNTPOINT, comboBoxMountpoint.getText());
						main.preferences.put(PREFERENCE_HOST, textFieldHost.getText());
						main.preferences.put(PREFERENCE_PORT, textFieldPort.getText());
						main.preferences.put(PREFERENCE_USERNAME, textFieldUsername.getText());
						main.preferences.put(PREFERENCE_PASSWORD, textFieldPassword.getText());
						main.preferences.put(PREFERENCE_MOUNTPOINT, comboBoxMountpoint.getText());
						main.preferences.flush();
					} catch (BackingStoreException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Returned structure after a sourcetable mountpoint record has been processed.
	 */
	public class DataStreamRecord {
		/**
		 * Fields follow the order of an STR line in the sourcetable.
		 */
		public String type;
		public String mountpoint;
		public String identifier;
		public String format;
		public String formatDetails;
		public int carrier;
		public String navSystem;
		public String network;
		public String country;
		public double latitude;
		public double longitude;
		public int nmea;
		public int solution;
		public String generator;
		public String compression;
		public char authentication;
		public char fee;
		public int bitrate;
		public String misc;

		/**
		 * Builds a DataStreamRecord structure from a sourcetable mountpoint record string.
		 * 
		 * @param recordString
		 *            String to process
		 * @throws Exception
		 */
		public DataStreamRecord(String recordString) throws Exception {
			// Build scanner from recordString with ; as the delimiter
			Scanner scanner = new Scanner(recordString);
			// Fields are read strictly in STR order; nextInt or nextDouble throw on a non-numeric
			// field and next throws when fields run out, and the caller then drops the line.
			scanner.useDelimiter(";");
			// An English locale makes coordinates such as 55.68 parse with a dot whatever the
			// system locale.
			scanner.useLocale(Locale.ENGLISH);

			type = scanner.next();
			mountpoint = scanner.next();
			identifier = scanner.next();
			format = scanner.next();
			formatDetails = scanner.next();
			carrier = scanner.nextInt();
			navSystem = scanner.next();
			network = scanner.next();
			country = scanner.next();
			latitude = scanner.nextDouble();
			longitude = scanner.nextDouble();
			nmea = scanner.nextInt();
			solution = scanner.nextInt();
			generator = scanner.next();
			compression = scanner.next();
			// Only the first character is kept, so "B" becomes 'B', which GNSSRequester treats as
			// Basic authentication.
			authentication = scanner.next().charAt(0);
			fee = scanner.next().charAt(0);
			// A bitrate that is not an integer is consumed and bitrate stays 0.
			if (scanner.hasNextInt()) {
				bitrate = scanner.nextInt();
			} else {
				scanner.next(); // Skip a bitrate that is not an integer
			}

			// Add misc data if available
			if (scanner.hasNext()) {
				// misc takes only the next semicolon-separated token; anything after it is
				// ignored.
				misc = scanner.next();
			}
			
			scanner.close();
		}

		/**
		 * Prints every field on its own line to standard output.
		 */
		public void consoleOutput() {
			System.out.println("type = " + type + "\nmountpoint = " + mountpoint + "\nidentifier = " + identifier + "\nformat = "
					+ format + "\nformatDetails = " + formatDetails + "\ncarrier = " + carrier + "\nnavSystem = " + navSystem
					+ "\nnetwork = " + network + "\ncountry = " + country + "\nlatitude = " + latitude + "\nlongitude = "
					+ longitude + "\nnmea = " + nmea + "\nsolution = " + solution + "\ngenerator = " + generator
					+ "\ncompression = " + compression + "\nauthentication = " + authentication + "\nfee = " + fee
					+ "\nbitrate = " + bitrate + "\nmisc = " + misc + "\n");
		}

		@Override
		public String toString() {
			// The mountpoint name is what the record shows as text.
			return mountpoint;
		}
	}

	/**
	 * Hex MD5 helper used to build the Digest response.
	 */
	public static class MD5 {
		public static String getMD5(String input) {
			String hash = "";
			try {
				// Create MessageDigest instance for MD5
				MessageDigest md = MessageDigest.getInstance("MD5");

				// Add input bytes to digest
				byte[] messageDigest = md.digest(input.getBytes());

				// Convert the digest to a hex string
				BigInteger number = new BigInteger(1, messageDigest);

				// A signum of 1 makes the digest unsigned; its hex form drops leading zero digits,
				// so a digest starting with byte 0x0f gives 31 digits and the loop pads it back to
				// 32.
				hash = number.toString(16);

				// Pad with leading zeros to 32 hex digits
				while (hash.length() < 32) {
					hash = "0" + hash;
				}
			} catch (NoSuchAlgorithmException e) {
				// If MD5 is not available the method returns an empty string.
				e.printStackTrace();
			}
			return hash;
		}
	}
}
