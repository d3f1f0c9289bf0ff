/*
 * Lets the user export a device's configuration to a file and import it back, talking to the
 * device by packets sent through main.transmitData and answered through update. Export sends one
 * request listing every configuration ID. It then gathers each ID's reply once and writes them all
 * to a timestamped file when the set is complete. Import decodes a chosen file and sends its
 * packets one at a time, moving on only after a zero-result acknowledgement. A java.util.Timer
 * guards each wait, and its task hops back onto the UI thread to resend once before reporting a
 * timeout. The exportingActive flag picks which of the two flows update and the timeout follow.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ConfigurationExport {
	/**
	 * Each imported packet gets this long to be acknowledged; the whole export request gets the
	 * longer timeout below.
	 */
	protected static final long CONFIGURATION_IMPORT_TIMEOUT_MS = 1000;
	protected static final long CONFIGURATION_EXPORT_TIMEOUT_MS = 10000;
	/**
	 * With one retry, a silent device sees the request or packet twice, then the status shows a
	 * timeout.
	 */
	protected static final int CONFIGURATION_RETRIES = 1;
	private Shell shell = null;
	private Main main;
	private String configurationFilename = "";
	private Label lblImportStatus;
	private Timer configTimer;
	/**
	 * Set by the export button and cleared by the import button, so update and the timeout task
	 * know which flow is active.
	 */
	private boolean exportingActive;
	/**
	 * Index into configurationPackets of the packet now awaiting acknowledgement during import.
	 */
	private int packetIndex;
	private int retries = 0;
	/**
	 * Holds received replies during export and decoded file packets during import; each flow
	 * clears it before starting.
	 */
	private ArrayList<ANPacket> configurationPackets = new ArrayList<ANPacket>();
	private int[] configurationPacketIDs = { 0xB6,0xB4,0xB5,0xB8,
		0xB9, 0xBA, 0xBC, 0xBD, 0xC0, 0xC2,
		0xC3, 0xC4, 0x03, 0xC6, 0xC7 };
	private int[] spatialDualConfigurationPacketIDs = { 0xB6,0xB4,0xB5,0xB8,
		0xB9, 0xBA, 0xBC, 0xBD, 0xC0, 0xC2,
		0xC3, 0xC4, 0x03, 0xC6, 0x45, 0xC7 };
	
	private int[] spatialFOGConfigurationPacketIDs = { 0xB6,0xB4,0xB5,
			0xB9, 0xBA, 0xBC, 0xBD, 0xC0, 0xC2,
			0xC3, 0xC4, 0x03, 0xC6, 0x45, 0xC7 };
		
	/**
	 * One flag per entry of configurationPacketIDs, sized once in the constructor, marking which
	 * IDs have already been captured in the current export.
	 */
	private boolean [] packetCompleted;

	/**
	 * Create the dialog.
	 * @param main 
	 */
	public ConfigurationExport(Main main) {
		this.main = main;
		// The ID list chosen here fixes the request contents, the completion count and the size of
		// packetCompleted.
		configurationPacketIDs = spatialFOGConfigurationPacketIDs;
		packetCompleted = new boolean[configurationPacketIDs.length];
	}

	/**
	 * Open the dialog.
	 */
	public void open() {
		// A shell is built only once; the dispose listener nulls it so the next open rebuilds the
		// window.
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
	 * 
	 * @brief Process received packet and update GUI
	 * @param[in] packet: Packet containing configuration information
	 */
	public void update(ANPacket packet){
		// Packets are handed over outside the UI thread, so widget work is posted with asyncExec,
		// and shell is checked again inside because the window may close before the runnable runs.
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (shell != null) {
						if(exportingActive) {
							// Add packet to configuration array
							for(int i = 0; i < configurationPacketIDs.length; i++) {
								if(packet.id == configurationPacketIDs[i]) {
									// Only the first reply for each ID is kept, so repeated
									// replies cannot fill the list and finish the export early.
									if(!packetCompleted[i]){
										configurationPackets.add(packet);
										packetCompleted[i] = true;
									}
								}
							}
							// Because duplicates are skipped, the list size equals the ID count
							// only once every ID has answered; packets are then written in arrival
							// order, not ID order.
							if(configurationPackets.size() == configurationPacketIDs.length) {
								// All packets received
								FileOutputStream fileOutStream = null;
								try {
									fileOutStream = new FileOutputStream(configurationFilename);		
									
									for(int i = 0; i < configurationPackets.size(); i++) {
										byte[] data = ANPacketDecoder.packetEncode(configurationPackets.get(i));
										fileOutStream.write(data);
									}
									//Export successful
									cancelTimer();
									lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("export_successful"));
								} catch(IOException exception) {
									cancelTimer();
									lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("unable_to_export_file"));
								} finally {
									configurationPackets.clear(); 
									if(fileOutStream != null) {
										try { fileOutStream.close(); } catch(IOException e) { }
									}
								}
								
								

							}
							
						} else {
							// Importing
							if(packet.id == 0x00 && packet.length == 4) {
								// An acknowledgement of length 4 whose byte 3 is zero counts as
								// success; any other byte 3 stops the import, and the debug output
								// labels byte 0 as the ID.
								if(packet.data[3] == 0) {
									// Configuration packet received successfully
									if(packetIndex < (configurationPackets.size()-1)) {
										// The pending timeout is cancelled before the next send so
										// it cannot resend a packet that was just acknowledged.
										cancelTimer();
										// Send next packet
										packetIndex++;
										main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)) );
										// The retry count resets per packet, so every packet gets
										// its own single retry.
										retries = 0;
										startTimer(CONFIGURATION_IMPORT_TIMEOUT_MS);
									} else {
										// With three packets, acknowledgements move packetIndex to
										// 1 and then 2; the third finds 2 not below 2 and reports
										// success.
										cancelTimer();
										//Upload successful
										lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("import_successful"));
										
									}
								} else {
									// Configuration failed
									cancelTimer();
									lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("configuration_failed"));
									if(main.debugging) System.out.println("Acknowledge Failure ID:"+((int)packet.data[0] & 0xff)+ " Result:"+((int)packet.data[3] & 0xff));
								}
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * 
	 * @brief Request configuration from host device
	 */
	public void requestConfiguration() {
		// Request configuration
		ANPacket packet = new ANPacket(configurationPacketIDs.length, 0x01);
		// The request carries one byte per configuration ID, each cast from its int value.
		for(int i = 0; i < configurationPacketIDs.length; i++) {
			packet.data[i] = (byte) configurationPacketIDs[i];
		}
		main.transmitData(ANPacketDecoder.packetEncode(packet));
	}
	

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("configuration_export"));
		shell.setImage(main.shell.getImage());
		
		shell.setMinimumSize(250, 100);
		
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		lblImportStatus = new Label(shell, SWT.NONE);
		
		GridData gd_lblImportStatus = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_lblImportStatus.widthHint = 300;
		lblImportStatus.setLayoutData(gd_lblImportStatus);
		lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));
		
		Button btnExport = new Button(shell, SWT.NONE);
		btnExport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnExport.setText(main.messages.getString("export"));
		
		btnExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event){	
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));
				if(main.deviceConnection) {
					// The timestamp makes each export name unique to the second.
					DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
					configurationFilename = "SpatialFOGConfiguration_" + df.format(new Date()) + ".anpp";
					try {
						// The file goes in the folder holding the running code's location; if this
						// throws, the bare name is kept and resolves against the working
						// directory.
						String jarPath = URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(),"UTF-8");
						// Cutting at the last slash drops the file part of the decoded path and
						// keeps its folder.
						jarPath = jarPath.substring(0, jarPath.lastIndexOf("/"));
						configurationFilename = jarPath + "/" + configurationFilename;
					} catch (Exception exception){
											
					}
					lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("exporting_file"));
					// Flags and list are reset before the timer and request so replies from an
					// earlier attempt are not counted.
					Arrays.fill(packetCompleted, false);
					exportingActive = true;
					configurationPackets.clear();
					retries = 0;
					startTimer(CONFIGURATION_EXPORT_TIMEOUT_MS);
					// Get configuration packets
					ANPacket packet = new ANPacket(configurationPacketIDs.length, 0x01);
					for(int i = 0; i < configurationPacketIDs.length; i++) {
						packet.data[i] = (byte) configurationPacketIDs[i];
					}
					main.transmitData(ANPacketDecoder.packetEncode(packet));
				} else {
					lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_device_connected"));
				}
			}
		});
		
		Button btnImport = new Button(shell, SWT.NONE);
		btnImport.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnImport.setText(main.messages.getString("import"));
		
		btnImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event){
				lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("ready"));
				if(main.deviceConnection){
					//Prompt for file
	
					FileDialog openDlg = new FileDialog (shell, SWT.OPEN);
					openDlg.setText(main.messages.getString("select_configuration_file"));
					openDlg.setFilterExtensions(new String[]{"*.anpp"});
					// The last export or import name is offered as the default choice.
					openDlg.setFileName(configurationFilename);
		
					// A cancelled dialog gives null, which the check below reports as no file
					// selected.
					configurationFilename =  openDlg.open();
		
					if(configurationFilename != null)
					{
						lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("importing_file"));
						exportingActive = false;
						
						configurationPackets.clear();
						// Open file
						FileInputStream fileInStream = null;
						BufferedInputStream bufferInStream = null;
						
						// Import always starts at the first decoded packet with a fresh retry
						// count.
						packetIndex = 0;
						retries = 0;
						
						try{
							fileInStream = new FileInputStream(configurationFilename);
							bufferInStream = new BufferedInputStream(fileInStream);
							
							// Read configuration packets from file
							ANPacketDecoder anPacketDecoder = new ANPacketDecoder();
							int bytesRead = 0;
							// Bytes are read into the decoder's free space after what it already
							// holds; the loop ends when read returns -1 or no space is left.
							while((bytesRead = bufferInStream.read(anPacketDecoder.buffer, anPacketDecoder.bufferLength, anPacketDecoder.bufferSpace())) > 0) {
								ANPacket baudPacket = null;
								// Add packet to buffer
								anPacketDecoder.bufferLength += bytesRead;
								// Decode packets
								ANPacket packet = null;
								while ((packet = anPacketDecoder.packetDecode()) != null) {
									// Within each read chunk the 0xB6 packet is held back and
									// appended after that chunk's other packets, while 0x03 and
									// 0x45 packets are never added.
									if (packet.id == 0xB6) {
										baudPacket = packet;
									} else if(packet.id != 0x03 && packet.id != 0x45) {
										// Add packet to configuration array
										configurationPackets.add(packet);
									}
								}
								if (baudPacket != null) {
									configurationPackets.add(baudPacket);
								}
							}
							// A file that ends partway through a packet was cut short.
							if (anPacketDecoder.bufferLength > 0) throw new IOException();
						
						} catch(IOException exception) {
							lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("cant_read_file"));
							// Nothing of a file that could not be read whole is sent.
							configurationPackets.clear();
							return;
						} finally {
							if(fileInStream != null) {
								try { fileInStream.close(); } catch(IOException e) { }
							}
						}
						
						//Send first packet
						if(configurationPackets.size() > 0) {
							// Only the first packet is sent here; the rest follow from
							// acknowledgements in update.
							main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
							startTimer(CONFIGURATION_IMPORT_TIMEOUT_MS);
						} else lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("unable_to_import_file"));
					} else {
						lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_file_selected"));
					}
		
				}
				else
				{
					lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("no_device_connected"));
				}
			}
		});
		
		// Cancelling the timer and nulling the shell keeps later timeouts and updates from
		// touching disposed widgets.
		shell.addDisposeListener (new DisposeListener () {
			@Override
			public void widgetDisposed (DisposeEvent disposeEvent) {
				cancelTimer();
				configurationPackets.clear();
				shell.dispose();
				shell = null;
			}
		});
	}

	
/**
 * @brief Creates a timer that will send a retry if it times out and canceling the timer will stop it from timing out
 * @param[in] timeoutInterval: the time in milliseconds before the timer will time out
 */
private void startTimer(long timeoutInterval) {
	// Cancelling first leaves at most one pending timeout at a time.
	cancelTimer();
	configTimer = new Timer();
	configTimer.schedule(new configTimeout(), timeoutInterval);
}

/**
 * @brief Cancels timer created to cause a ANPacket request retry
 */
private void cancelTimer() {
	// The catch also absorbs the NullPointerException raised before any timer has been created.
	try { configTimer.cancel(); } catch (Exception exception) {	}
}

/**
 * @brief Configuration Timeout tasks
 */
class configTimeout extends TimerTask {
	/**
	 * The timer runs on a background thread, so the retry is posted to the UI thread where widgets
	 * and shared fields are used.
	 */
	@Override
	public void run() {
		//Attempt retry Configuration Export or Import
		  main.display.asyncExec(new Runnable() {
				@Override
				public void run() {
			if(exportingActive) {
				// An export retry resends the full request and restarts the long timeout; after
				// the retry, only the status changes.
				if(retries < CONFIGURATION_RETRIES) {
					if(main.debugging) System.out.println("Configuration Export Retry");
					// Send another request
					ANPacket packet = new ANPacket(configurationPacketIDs.length, 0x01);
					for(int i = 0; i < configurationPacketIDs.length; i++) {
						packet.data[i] = (byte) configurationPacketIDs[i];
					}
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					startTimer(CONFIGURATION_EXPORT_TIMEOUT_MS);
					retries++;
				} else {
					// Export failed
					lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("request_timed_out"));
				}
			} else {
				// An import retry resends the packet at packetIndex unchanged, since no
				// acknowledgement moved it on.
				if(retries < CONFIGURATION_RETRIES) {
					if(main.debugging) System.out.println("Configuration Import Retry on Packet ID " + configurationPackets.get(packetIndex).id);
					// Resend the packet
					main.transmitData(ANPacketDecoder.packetEncode(configurationPackets.get(packetIndex)));
					startTimer(CONFIGURATION_IMPORT_TIMEOUT_MS);
					retries++;
				} else {
					// Import failed
					lblImportStatus.setText(main.messages.getString("status") + " : " + main.messages.getString("request_timed_out"));
					
				}
			}
		}
	});
	}
}

}
