/*
 * Runs a window that lets the user pick a firmware file, shows the version and date from its
 * header, and streams the file to the connected device as numbered packets. The upload button
 * splits the file into packets. If the device is not yet in bootloader mode, the button asks for
 * bootloader mode and moves a serial link to 115200 baud; otherwise it sends the first packet.
 * After that, setBootloaderMode and the acknowledge handling in receivePacket decide which packet
 * goes next, and a one-second timer resends when a deadline passes. These paths share
 * bootloadingActive, firmwarePackets, firmwarePacketCount and firmwareTimeout, and widget changes
 * from the callbacks are posted through asyncExec.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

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
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FirmwareUpdate
{
	/**
	 * Written into byte 12 of the header packet.
	 */
	public static final int FILE_TRANSFER_ENCODING_AES256 = 1;
	/**
	 * Written into byte 13 of the header packet.
	 */
	public static final int FILE_TRANSFER_METADATA_AN_FIRMWARE = 3;
	/**
	 * The header packet puts its file bytes after this many bytes: ID, byte offset, total size,
	 * encoding, metadata type and a 16-bit metadata size. checkFirmwareFile reads the same number
	 * of bytes from the start of the file.
	 */
	public static final int FILE_TRANSFER_FIRST_HEADER_SIZE = 16;
	/**
	 * Ongoing packets carry only ID and byte offset before the data; this is added to the bytes
	 * read to give each ongoing packet's length.
	 */
	public static final int FILE_TRANSFER_ONGOING_HEADER_SIZE = 8;
	/**
	 * An acknowledge must be exactly this long: 4-byte transfer ID, 4-byte byte index and a 1-byte
	 * response code.
	 */
	public static final int FILE_TRANSFER_ACKNOWLEDGE_SIZE = 9;
	public static final int AN_FIRMWARE_METADATA_SIZE = 48;
	/**
	 * File bytes per packet; receivePacket also divides the device's acknowledged byte index by
	 * this to find the packet to send.
	 */
	public static final int AN_FIRMWARE_PAYLOAD_SIZE = 224;
	/**
	 * Milliseconds allowed between acknowledges before the timer resends.
	 */
	public static final int ONGOING_PACKETS_FIRMWARE_TIMEOUT = 1000;
	/**
	 * Longer deadline in milliseconds used whenever packet 0, the header packet, is sent.
	 */
	public static final int FIRST_PACKET_FIRMWARE_TIMEOUT = 10000;
	public static final String errorMessages[] =
	{	
		"Bad Metadata",
		"Timeout"
	};
	//Acknowledge Response Codes
	public static final int FILE_TRANSFER_COMPLETED_SUCCESSFULLY = 0;
	/**
	 * READY and INDEX_MISMATCH are handled alike: the sender jumps to whatever byte index the
	 * device reports.
	 */
	public static final int FILE_TRANSFER_READY = 1;
	public static final int FILE_TRANSFER_INDEX_MISMATCH = 2;
	public static final int FILE_TRANSFER_REFUSED = 64;
	public static final int FILE_TRANSFER_BAD_METADATA = 65;
	public static final int FILE_TRANSFER_TIMEOUT = 66;
	public static final int FILE_TRANSFER_RETRY_ERROR = 67;
	public static final int FILE_TRANSFER_STORAGE_ERROR = 68;
	public static final int FILE_TRANSFER_DATA_INVALID = 69;
	public static final int FILE_TRANSFER_PACKET_LENGTH_INVALID = 70;
	public static final int FILE_TRANSFER_TOTAL_SIZE_INVALID = 71;
	public static final int FILE_TRANSFER_OVERFLOW_ERROR = 72;
	public static final int FILE_TRANSFER_BUSY = 73;
	public static final int FILE_TRANSFER_CANCELLED = 74;
	/**
	 * Gets its own status text; any other code not handled explicitly is shown as a number.
	 */
	public static final int FILE_TRANSFER_INCORRECT_DEVICE = 75;
	public static final int FILE_TRANSFER_FILE_NOT_FOUND = 128;
	public static final int FILE_TRANSFER_ACCESS_DENIED = 129;
	
	/**
	 * Null whenever the window is not open; the dispose listener resets it, and open uses it to
	 * decide whether to build the window.
	 */
	private Shell shell = null;
	private Main main;
	
	private ProgressBar progressBar;
	private Button btnUpload;
	private Text textFilePath;
	private Label lblFirmwareStatus;
	private Label lblVersion;
	private Label lblDate;
	/**
	 * Held so the dispose listener can cancel the self-rescheduling timer with timerExec(-1,
	 * timer).
	 */
	private Runnable timer;
	
	/**
	 * Kept on this object, so a reopened window refills the path box and re-reads the header.
	 */
	private String firmwareFilename = "";
	
	public FirmwareUpdate(Main main)
	{
		this.main = main;
	}
	
	/**
	 * Opens the firmware update window
	 */
	public void open()
	{
		// Builds and packs the window on first use or after disposal; an existing window is just
		// opened again.
		if(shell == null)
		{
			//Window not yet open
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else
		{
			//Window already open
			shell.open();
		}
	}
	
	/**
	 * Drives the upload button's enabled state, both when the window is built and on later
	 * changes.
	 */
	private Boolean connected = false;
	
	/**
	 * Records the link state and posts the button update to the UI thread. If the link drops
	 * during an update, it abandons the transfer and shows it as cancelled.
	 */
	public void setConnected(Boolean connected)
	{
		this.connected = connected;
		
		//Update button
		if (shell != null)
		{
			main.display.asyncExec(new Runnable()
			{
			    public void run()
			    {
			   		// Checked again inside the runnable because the window may be disposed between
			   		// posting and running.
			   		if(shell != null)
			   		{
			   			btnUpload.setEnabled(FirmwareUpdate.this.connected);
			   		}
			   	}
			});
		}
		
		// Clearing bootloadingActive also stops the timer from resending, since the timer acts
		// only while it is true.
		if(!connected && bootloadingActive)
		{
			//Bootloader has been aborted as the device disconnected
			firmwarePackets = null;
			bootloadingActive = false;
			
			//Update
			if (shell != null)
			{
				main.display.asyncExec(new Runnable()
				{
				    public void run()
				    {
				   		if(shell != null)
				   		{
				   			btnUpload.setText(main.messages.getString("upload"));
				   			lblFirmwareStatus.setText(main.messages.getString("status")+ ": " + main.messages.getString("firmware_update_cancelled"));
				   		}
				   	}
				});
			}
		}
	}
	
	//Update status
	private ANPacket[] firmwarePackets = null;
	/**
	 * Random 32-bit ID stamped into every packet; acknowledges carrying any other ID are ignored.
	 */
	private int firmwareID;
	/**
	 * Index of the packet currently being sent, not a running total; acknowledges overwrite it
	 * from the device's byte index.
	 */
	private int firmwarePacketCount;
	/**
	 * Absolute deadline in milliseconds; the timer resends once the current time passes it.
	 */
	private long firmwareTimeout;
	/**
	 * True from a started upload until completion, error, cancel, disconnect or window disposal.
	 */
	private Boolean bootloadingActive = false;
	/**
	 * Last state reported to setBootloaderMode; the timer uses it to choose between asking for
	 * bootloader mode and resending data.
	 */
	private Boolean bootloaderMode = false;
	/**
	 * Combo index selected before an upload switches to index 7 and 115200 baud; it is selected
	 * again when the transfer ends.
	 */
	private int restoreBaudRate = 7;
	
	/**
	 * Only used to put elapsed milliseconds into debug output.
	 */
	private long firmwareUpdateStartTime;

	/**
	 * When the device reports bootloader mode during an update, it (re)sends the current packet
	 * and sets the next deadline. For packet 0 it uses the longer header deadline and moves main's
	 * deviceConnectionTimeout to the same time. The flag is stored on every call, so a false
	 * report makes the timer go back to requesting bootloader mode.
	 */
	public void setBootloaderMode(Boolean bootloaderMode)
	{
		if(bootloaderMode)
		{
			if(bootloadingActive)
			{
				//Send the current packet
				main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[firmwarePacketCount]));
				if(Main.debugging)
				{
					System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Entered Bootloader Mode, transmitting packet number " + firmwarePacketCount);
				}
				
				if(firmwarePacketCount == 0)
				{
					long currentTime = System.currentTimeMillis();
					firmwareTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
					main.deviceConnectionTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
				}
				else
				{
					firmwareTimeout = System.currentTimeMillis() + ONGOING_PACKETS_FIRMWARE_TIMEOUT;
				}
			}
			else
			{
				//In bootloader mode without an active update
				
				if(Main.debugging)
				{
					System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Sending bootloader mode packet");
				}
				// Outside an active update this packet carries 1; the upload path sends the same
				// packet type with 0 when it requests bootloader mode.
				ANPacket dataPacket = new ANPacket(1, 2);
				dataPacket.data[0] = 1;
				main.transmitData(ANPacketDecoder.packetEncode(dataPacket));
			}
		}

		this.bootloaderMode = bootloaderMode;
	}
	
	/**
	 * Acts only on 9-byte packets with ID 8 while an update is active; everything else is ignored.
	 */
	public void receivePacket(ANPacket packet)
	{
		//File Transfer Acknowledge Packet
		if(packet.id == 8 && packet.length == FILE_TRANSFER_ACKNOWLEDGE_SIZE && bootloadingActive)
		{
			// The response code is the last byte, masked to the range 0 to 255.
			int response = packet.data[8] & 0xFF;
			
			int packetFirmwareID = TypeConversion.bytesToInt32(packet.data, 0);
			long packetFirmwareDataIndex = TypeConversion.bytesToUInt32(packet.data, 4);
			
			// The deadline is refreshed before the ID check, so any acknowledge of the right size
			// holds off a resend, even one for another transfer.
			firmwareTimeout = System.currentTimeMillis() + ONGOING_PACKETS_FIRMWARE_TIMEOUT;
			if(Main.debugging)
			{
				System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Received acknowledge packet ID " + packetFirmwareID + " Index " + packetFirmwareDataIndex + " Response " + response);
			}
			if(packetFirmwareID == firmwareID)
			{
				if(response == FILE_TRANSFER_READY || response == FILE_TRANSFER_INDEX_MISMATCH)
				{
					// Example: an acknowledged index of 448 gives 448 / 224 = 2, so packet 2 is
					// sent next. On INDEX_MISMATCH the device's index replaces the local one, so
					// sending resumes where the device says.
					firmwarePacketCount = (int) (packetFirmwareDataIndex / AN_FIRMWARE_PAYLOAD_SIZE);
					// An index at or past the last packet ends the transfer and shows
					// FILE_TRANSFER_OVERFLOW_ERROR rather than indexing out of the array.
					if (firmwarePacketCount < firmwarePackets.length)
					{
						main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[firmwarePacketCount]));
						if(Main.debugging)
						{
							System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Transmitting packet " + firmwarePacketCount);
						}
						
						// The device asked for the header again, so the longer header deadline
						// applies.
						if(firmwarePacketCount == 0)
						{
							firmwareTimeout = System.currentTimeMillis() + FIRST_PACKET_FIRMWARE_TIMEOUT;
						}
						
						//Update the percentage bar
						final int completion = (int) (100.0 * firmwarePacketCount / firmwarePackets.length);
						main.display.asyncExec(new Runnable()
						{
						    public void run()
						    {
						   		if(shell != null)
						   		{
						   			progressBar.setSelection(completion);
						   		}
						   	}
						});
					}
					else
					{
						bootloadingActive = false;
						firmwarePackets = null;
						main.display.asyncExec(new Runnable()
						{
						    public void run()
						    {
						    	// The baud rate is restored only on a serial link (no network
						    	// connection). Any exception here is ignored so the labels below
						    	// still update.
						    	try
						    	{
						    		//Restore baud rate
									if(main.networkConnection == null)
									{
										main.comboBaudRate.select(restoreBaudRate);
										main.serialPort.setComPortParameters(Integer.parseInt(main.comboBaudRate.getText()), 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);		
									}
						    	}
						    	catch (Exception e)
								{
								}
						   		if(shell != null)
						   		{
						   			//Update status label on the upload window if it is open
						   			btnUpload.setText(main.messages.getString("upload"));
						   			lblFirmwareStatus.setText(main.messages.getString("status")+ ": " + main.messages.getString("firmware_update_error") + " " + FILE_TRANSFER_OVERFLOW_ERROR);
						   		}
						   	}
						});
					}
				}
				else if(response == FILE_TRANSFER_COMPLETED_SUCCESSFULLY)
				{
					bootloadingActive = false;
					firmwarePackets = null;
					main.display.asyncExec(new Runnable()
					{
					    public void run()
					    {
					    	try
					    	{
					    		//Restore baud rate
								if(main.networkConnection == null)
								{
									main.comboBaudRate.select(restoreBaudRate);
									main.serialPort.setComPortParameters(Integer.parseInt(main.comboBaudRate.getText()), 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);		
								}
					    	}
					    	catch (Exception e)
							{
							}
					   		if(shell != null)
					   		{
					   			//Update status label on the upload window if it is open
					   			progressBar.setSelection(100);
					   			btnUpload.setText(main.messages.getString("upload"));
					   			lblFirmwareStatus.setText(main.messages.getString("status")+ ": " + main.messages.getString("firmware_update_complete"));
					   		}
					   	}
					});
				}
				else
				{
					bootloadingActive = false;
					firmwarePackets = null;
					main.display.asyncExec(new Runnable()
					{
					    public void run()
					    {
					    	try
					    	{
					    		//Restore baud rate
								if(main.networkConnection == null)
								{
									main.comboBaudRate.select(restoreBaudRate);
									main.serialPort.setComPortParameters(Integer.parseInt(main.comboBaudRate.getText()), 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);		
								}
					    	}
					    	catch (Exception e)
							{
							}
					   		if(shell != null)
					   		{
					   			btnUpload.setText(main.messages.getString("upload"));
					   			if (response == FILE_TRANSFER_INCORRECT_DEVICE)
					   			{
					   				lblFirmwareStatus.setText(main.messages.getString("status")+ ": Error, incorrect firmware file for this device");
					   			}
					   			else
					   			{
					   				lblFirmwareStatus.setText(main.messages.getString("status")+ ": " + main.messages.getString("firmware_update_error") + " " + response);
					   			}
					   		}
					   	}
					});
				}
			}
		}
	}
	
	/**
	 * Reads the first 16 bytes of the chosen file. Bytes 0 to 3 must spell ANFW. Bytes 8 to 11 are
	 * an unsigned version divided by 1000 (1234 shows as 1.234), and bytes 12 to 15 are seconds
	 * since the epoch, multiplied by 1000 for Date. Only the labels change; the upload handler
	 * calls this but continues whatever it finds.
	 */
	protected void checkFirmwareFile()
	{
		try
		{
			FileInputStream firmwareFile = new FileInputStream(new File(textFilePath.getText()));
			byte metadata[] = new byte[FILE_TRANSFER_FIRST_HEADER_SIZE];
			
			// A file shorter than the header leaves the unread bytes at zero.
			firmwareFile.read(metadata);
			
			String magicString = new String(metadata, 0, 4, "US-ASCII");
			float majorVersion = TypeConversion.bytesToUInt32(metadata, 8);
			majorVersion = majorVersion / 1000;
			long compileTime = TypeConversion.bytesToUInt32(metadata, 12);
			
			Date compileDate = new Date(compileTime * 1000);
			
			if(!magicString.equals("ANFW"))
			{
				lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("invalid_firmware_file"));
				lblDate.setText(main.messages.getString("date") + ": " + main.messages.getString("invalid_firmware_file"));
			}
			else
			{
				lblVersion.setText(main.messages.getString("version") + ": " + Float.toString(majorVersion));
				lblDate.setText(main.messages.getString("date") + ": " + compileDate.toString());
			}
			
			firmwareFile.close();
		}
		catch (Exception e)
		{
			lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("invalid_firmware_file"));
			lblDate.setText(main.messages.getString("date") + ": " +  main.messages.getString("invalid_firmware_file"));
		}
	}

	/**
	 * Creates the firmware update window contents
	 */
	protected void createContents()
	{
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("firmware_update"));
		shell.setImage(main.shell.getImage());
		// Disposal ends any transfer, cancels the timer and nulls the shell, so open rebuilds the
		// window and posted runnables skip widget updates.
		shell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent arg0) 
			{
				bootloadingActive = false;
				
				//Remove timer
				main.display.timerExec(-1, timer);
				
				//Dispose
				shell.dispose();
				shell = null;
			}
		});
		// Two columns: the status and version rows span both, while path and browse, date and
		// spacer, and progress and upload share rows.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.horizontalSpacing = 10;
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);
		
		lblFirmwareStatus = new Label(shell, SWT.NONE);
		lblFirmwareStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblFirmwareStatus.setText(main.messages.getString("status")+ ": " + main.messages.getString("firmware_update_ready"));
		
		textFilePath = new Text(shell, SWT.BORDER);
		GridData gd_textFilePath = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textFilePath.widthHint = 300;
		textFilePath.setLayoutData(gd_textFilePath);
		textFilePath.setText(firmwareFilename);
		
		Button btnSelectFile = new Button(shell, SWT.NONE);
		btnSelectFile.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnSelectFile.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
				// Only .anfw files are offered. Cancelling the dialog resets the labels but keeps
				// the old path in the text box.
				fileDialog.setFilterExtensions(new String[] {"*.anfw"});
				fileDialog.setFileName(firmwareFilename);
				String selectedFile = fileDialog.open();
				if(selectedFile != null)
				{
					firmwareFilename = selectedFile;
					textFilePath.setText(selectedFile);
					checkFirmwareFile();
				}
				else
				{
					lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("no_file_selected"));
					lblDate.setText(main.messages.getString("date") + ": " +  main.messages.getString("no_file_selected"));
				}
			}
		});
		btnSelectFile.setText(main.messages.getString("select_file"));
		
		lblVersion = new Label(shell, SWT.NONE);
		lblVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblVersion.setText(main.messages.getString("version") + ": " + main.messages.getString("no_file_selected"));
		
		lblDate = new Label(shell, SWT.NONE);
		lblDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		lblDate.setText(main.messages.getString("date") + ": " +  main.messages.getString("no_file_selected"));
		
		//Spacer
		new Label(shell, SWT.NONE);
		
		progressBar = new ProgressBar(shell, SWT.NONE);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		btnUpload = new Button(shell, SWT.NONE);
		btnUpload.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnUpload.setEnabled(connected);
		btnUpload.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The same button starts an upload or cancels one, depending on bootloadingActive.
				if (!bootloadingActive)
				{
					//Check firmware file
					checkFirmwareFile();
					
					//Initialise update
					BufferedInputStream firmwareFile = null;
					try
					{
						File firmwareFileObject = new File(textFilePath.getText());
						long firmwareFileSize = firmwareFileObject.length();
						// Files over 2,000,000 bytes are rejected before anything is read or sent.
						if(firmwareFileSize > 2000000)
						{
							lblFirmwareStatus.setText("Error: Firmware File Too Large");
						}
						else
						{
							firmwareFile = new BufferedInputStream(new FileInputStream(firmwareFileObject));
							
							// Ceiling division: 500 bytes gives 2 full packets plus a remainder,
							// so 3 packets.
							int packetCount = (int) (firmwareFileSize / AN_FIRMWARE_PAYLOAD_SIZE);
							if (firmwareFileSize % AN_FIRMWARE_PAYLOAD_SIZE > 0)
								packetCount++;
							
							// Packet 0 is the header packet and carries the first chunk too. For
							// example, a 500 byte file needs 3 packets (224, 224, 52); an empty file
							// still has packet 0.
							firmwarePackets = new ANPacket[Math.max(packetCount, 1)];
							
							//Initialise firmware update
							Random rand = new Random();
							// A new random ID for each upload lets stale acknowledges from an
							// earlier transfer be told apart.
							firmwareID = rand.nextInt();
							// Header layout: ID at 0, byte offset 0 at 4, total file size at 8,
							// encoding at 12, metadata type at 13, metadata size at 14 to 15, then
							// the first file chunk from byte 16.
							firmwarePackets[0] = new ANPacket(240, 9);
							TypeConversion.int32ToBytes(firmwarePackets[0].data, 0 * 4, firmwareID);
							TypeConversion.int32ToBytes(firmwarePackets[0].data, 1 * 4, 0);
							TypeConversion.int32ToBytes(firmwarePackets[0].data, 2 * 4, (int) firmwareFileSize);
							firmwarePackets[0].data[12] = FILE_TRANSFER_ENCODING_AES256;
							firmwarePackets[0].data[13] = FILE_TRANSFER_METADATA_AN_FIRMWARE;
							TypeConversion.int16ToBytes(firmwarePackets[0].data, 14, AN_FIRMWARE_METADATA_SIZE);
							firmwareFile.read(firmwarePackets[0].data, 4 * 4, AN_FIRMWARE_PAYLOAD_SIZE);
							
							for(int i=1; i < firmwarePackets.length; i++)
							{
								// Each ongoing packet holds the ID, its byte offset i * 224, then
								// data from byte 8. The length is bytes read plus 8, so for a
								// 500-byte file packet 2 reads 52 bytes and has length 60.
								firmwarePackets[i] = new ANPacket(232, 9);
								TypeConversion.int32ToBytes(firmwarePackets[i].data, 0 * 4, firmwareID);
								TypeConversion.int32ToBytes(firmwarePackets[i].data, 1 * 4, i * AN_FIRMWARE_PAYLOAD_SIZE);
								firmwarePackets[i].length = firmwareFile.read(firmwarePackets[i].data, 2 * 4, AN_FIRMWARE_PAYLOAD_SIZE) + FILE_TRANSFER_ONGOING_HEADER_SIZE;
							}
							
							//Transmit first packet
							firmwarePacketCount = 0;
							firmwareUpdateStartTime = System.currentTimeMillis();
							firmwareTimeout = System.currentTimeMillis() + FIRST_PACKET_FIRMWARE_TIMEOUT;
							bootloadingActive = true;
							// Not yet in bootloader mode: the request is sent twice, and the first
							// data packet goes out later from setBootloaderMode or the timer.
							if(!bootloaderMode)
							{
								ANPacket dataPacket = new ANPacket(1, 2);
								dataPacket.data[0] = 0;
								main.transmitData(ANPacketDecoder.packetEncode(dataPacket));
								main.transmitData(ANPacketDecoder.packetEncode(dataPacket));
								if(Main.debugging)
								{
									System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Requesting bootloader mode");
								}
								
								//Change baud rate if using serial
								restoreBaudRate = main.comboBaudRate.getSelectionIndex();
								try
								{
									Thread.sleep(100);
									if(main.networkConnection == null)
									{
										main.comboBaudRate.select(7);
										main.serialPort.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);		
									}
								}
								catch (Exception exception)
								{
								}
							}
							else
							{
								// The device is already in bootloader mode, so the header goes out
								// at once and acknowledges drive the rest.
								main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[firmwarePacketCount]));
								if(Main.debugging)
								{
									System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Transmitting packet " + firmwarePacketCount);
								}
							}
							
							lblFirmwareStatus.setText(main.messages.getString("status")+ ": " + main.messages.getString("firmware_update_in_progress"));
							// While the text reads Cancel, the next press takes the cancel branch
							// below.
							btnUpload.setText("Cancel");
							progressBar.setSelection(0);
						}
					}
					catch (IOException e1)
					{
						lblFirmwareStatus.setText(main.messages.getString("status")+ ": " + main.messages.getString("cant_read_file"));
					}
					finally
					{
						if (firmwareFile != null)
						{
							try
							{
								firmwareFile.close();
							}
							catch (IOException e1)
							{
							}
						}
					}
				}
				else
				{
					//Cancel
					bootloadingActive = false;
					firmwarePackets = null;
					btnUpload.setText(main.messages.getString("upload"));
					lblFirmwareStatus.setText(main.messages.getString("status") + ": " + main.messages.getString("firmware_update_cancelled"));
				}
			}
		});
		btnUpload.setText(main.messages.getString("upload"));
		
		// Runs on the UI thread and reschedules itself every 1000 ms until the dispose listener
		// cancels it. When the deadline has passed, it first pushes the deadline 1 s ahead. It
		// then re-requests bootloader mode or resends the current packet; packet 0 gets the 10 s
		// deadline and also extends main's deviceConnectionTimeout.
		timer = new Runnable()
		{
		    synchronized public void run()
		    {
		    	//Bootloader timeout
		    	if(bootloadingActive)
		    	{
		    		if(firmwareTimeout < System.currentTimeMillis())
		    		{
		    			firmwareTimeout = System.currentTimeMillis() + ONGOING_PACKETS_FIRMWARE_TIMEOUT;
		    			if(bootloadingActive)
		    			{
		    				if(!bootloaderMode)
			    			{
			    				if(Main.debugging)
								{
									System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Sending bootloader mode packet");
								}
			    				ANPacket dataPacket = new ANPacket(1, 2);
								dataPacket.data[0] = 0;
								main.transmitData(ANPacketDecoder.packetEncode(dataPacket));
			    			}
			    			else
			    			{
			    				main.transmitData(ANPacketDecoder.packetEncode(firmwarePackets[firmwarePacketCount]));
			    				if(Main.debugging)
								{
									System.out.println((System.currentTimeMillis() - firmwareUpdateStartTime) + " ms: Timeout, transmitting packet " + firmwarePacketCount);
								}
			    				
			    				if(firmwarePacketCount == 0)
								{
									long currentTime = System.currentTimeMillis();
									firmwareTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
									main.deviceConnectionTimeout = currentTime + FIRST_PACKET_FIRMWARE_TIMEOUT;
								}
			    			}
		    			}
		    		}
		    	}
		    	
		        //Reschedule this timer task
		        main.display.timerExec(1000, this);
		    }
		};

		// Running it once directly starts the cycle, because each run schedules the next.
		timer.run();
		
		//Check the initial firmware file if it is set
		if(this.firmwareFilename.compareTo("") != 0)
		{
			checkFirmwareFile();
		}
	}
}
