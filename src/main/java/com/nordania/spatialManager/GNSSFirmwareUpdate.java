/*
 * A window that lets the user pick a firmware image and streams it to the GNSS receiver, wrapping
 * every outgoing message in an AN packet with id 55 sent through main.transmitData. A display
 * timer requests packet 69 each second, and update() enables the button once that packet reports a
 * receiver model. The model then picks one of two worker threads: the Ashtech path waits for each
 * chunk to be acknowledged, using the volatile packetAcknowledged flag that update() sets, while
 * the Trimble path sends at a fixed pace. Workers change widgets only through display.asyncExec,
 * and closing the window stops the timer and interrupts both workers.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.trimblePackets.TrimblePacket;
import com.nordania.trimblePackets.TrimblePacketDecoder;
import com.nordania.trimblePackets.TypeConversion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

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

public class GNSSFirmwareUpdate {
	private Label textStatus;
	private ProgressBar progressBar;
	private Button btnUpdate;
	/**
	 * Sends the packet 69 request and reschedules itself; the dispose listener cancels it with
	 * timerExec(-1, timer).
	 */
	private Runnable timer;
	private String firmwarePath;	// Filepath of firmware to update to
		
	// Thread to control Ashtech firmware updates
	public class AshtechUpdateThread extends java.lang.Thread {
		public AshtechUpdateThread() {
			super();
		}
		
		/**
		 * Clears old .tar files, silences output and opens the target file, then sends the image
		 * in chunks, each resent until acknowledged, and finally issues the install command.
		 */
		@Override
		public void run() {
			// firmwarePath is set on the UI thread before start(), so the value the dialog
			// returned is visible here.
			File fw = new File(firmwarePath);
			String filename = fw.getName();
						
			try {
				byte[] cmdBytes;
				
				// Delete all .tar files from the receiver
				cmdBytes = "$PASHS,FIL,DEL,0,,\"*.tar\"".getBytes("US-ASCII");
				// No reply is awaited for these setup commands; the fixed sleeps are their only
				// spacing. If encoding fails, the remaining setup commands are skipped and the
				// upload below still runs.
				ANPacket nmeaPacket = generateNMEAANPacket(cmdBytes);
				main.transmitData(ANPacketDecoder.packetEncode(nmeaPacket));
				
				Thread.sleep(2000);
				
				// Quieting receiver
				cmdBytes = "$PASHS,OUT,ALL,A,OFF".getBytes("US-ASCII");
				nmeaPacket = generateNMEAANPacket(cmdBytes); 
				main.transmitData(ANPacketDecoder.packetEncode(nmeaPacket));
				
				Thread.sleep(2000);
				
				// Create file on receiver
				cmdBytes = ("$PASHS,FIL,WRT,OPN,0," + filename + ",0").getBytes("US-ASCII");
				nmeaPacket = generateNMEAANPacket(cmdBytes);
				main.transmitData(ANPacketDecoder.packetEncode(nmeaPacket));
			} catch (InterruptedException ex) {
				// An interrupt during setup ends the thread without touching the window; whoever
				// interrupted has already set the status text.
				return;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			BufferedInputStream fwFile = null;
			
			try {
				sleep(1000);
				
				long fileSize = fw.length();
				fwFile = new BufferedInputStream(new FileInputStream(fw));
				
				// Rounds up to whole chunks, e.g. a 1000-byte file gives 1000/224 = 4 remainder
				// 104, so 5 packets at offsets 0, 224, 448, 672 and 896, the last carrying 104
				// bytes.
				int numPackets = (int)(fileSize / GNSSFirmwareUpdate.ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE);
				if (fileSize % GNSSFirmwareUpdate.ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE > 0) {
					numPackets++;
				}
				
				byte[] payload = new byte[GNSSFirmwareUpdate.ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE];
				ANPacket packet;
				
				for (int i = 0; i < numPackets; i++) {
					int dataRead = fwFile.read(payload, 0, GNSSFirmwareUpdate.ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE);
					// The offset is i times the full payload size, so it is correct only while
					// every earlier read filled the buffer.
					packet = generateAshtechFilePacket(payload, dataRead, i*GNSSFirmwareUpdate.ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE, i == numPackets-1);
					
					if (dataRead != GNSSFirmwareUpdate.ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE) {
						System.out.println("Final packet size " + dataRead);
					}
					
					// Repeat packet until GNSS receiver responds with positive acknowledge or a timeout occurs
					packetAcknowledged = false;
					// The flag is cleared before each chunk so that an acknowledgement for the
					// previous chunk cannot release this one.
					int timeoutCount = 0;
					
					// Wait up to 500 x 10 ms = 5 s per chunk, resending every 25 ticks (250 ms).
					// After a timeout the upload ends with an error.
					while (!packetAcknowledged && timeoutCount < 500) {
						// Transmits on ticks 0, 25, 50 … 475, so a chunk is sent at most 20 times
						// before the 5 s limit.
						if (timeoutCount++ % 25 == 0) {
							main.transmitData(ANPacketDecoder.packetEncode(packet));
						}
						
						sleep(10);
					}
					
					// The file is still closed by the finally block after this return.
					if (!packetAcknowledged) {
						main.display.asyncExec(new Runnable() {
							@Override
							public void run() {
								if (shell != null) {
									textStatus.setText("Firmware Update Failed, No Acknowledgement");
									btnUpdate.setText("Update");
								}
							}
						});
						return;
					}
					
					// Progress is refreshed every 20 chunks, e.g. i = 40 of 200 shows 20.00%; the
					// bar reaches 100 only in the completion message.
					if (i % 20 == 0) {
						final double percentage = 100.0 * i / numPackets;
						
						main.display.asyncExec(new Runnable() {
							@Override
							public void run() {
								textStatus.setText(String.format("Firmware Update in Progress %.2f%%", percentage));										
								progressBar.setSelection((int)percentage);
							}
						});
					}					
				}
				
				// Install file on receiver, the command is sent twice
				byte[] cmdBytes = ("$PASHS,UPL,UPG," + filename).getBytes("US-ASCII");
				// The one-second sleep separates the two identical install commands.
				ANPacket nmeaPacket = generateNMEAANPacket(cmdBytes);
				main.transmitData(ANPacketDecoder.packetEncode(nmeaPacket));
				
				sleep(1000);
				
				main.transmitData(ANPacketDecoder.packetEncode(nmeaPacket));
				
				main.display.asyncExec(new Runnable() {
					@Override
					public void run() {
						textStatus.setText("Firmware Uploaded, Wait 2 Minutes Then Power Cycle");										
						progressBar.setSelection(100);
						btnUpdate.setText("Update");
					}
				});
				
			} catch (IOException e) {
				main.display.asyncExec(new Runnable() {
					@Override
					public void run() {
						textStatus.setText("Error Reading Firmware File");
						btnUpdate.setText("Update");
					}
				});
			} catch (InterruptedException e) {
			} finally {
				try {
					if (fwFile != null) {
						fwFile.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Thread to control Trimble firmware updates
	public class TrimbleUpdateThread extends java.lang.Thread {
		public TrimbleUpdateThread() {
			super();
		}
		
		/**
		 * Sends a start request, waits 5 s, then writes the image as 240-byte chunks in 246-byte
		 * packets spaced 25 ms apart, with no acknowledgement expected.
		 */
		@Override
		public void run() {
			TrimblePacket packet;
			
			// Start firmware update request
			packet = new TrimblePacket(6, TrimblePacket.PACKET_ID_EFILE_WRITE);
			
			// Start request body: bytes 0x06 0x02 followed by four zero bytes, six data bytes in
			// all.
			packet.data[0] = 0x06;
			packet.data[1] = 0x02;
			
			for (int i = 2; i < 6; i++) {
				packet.data[i] = 0x00;
			}

			// Sent before the file is opened, so the receiver gets the start request even if the
			// file later cannot be read.
			sendTrimblePacket(packet);
			
			BufferedInputStream fwFile = null;
			
			try {
				sleep(5000);	// Wait for GNSS receiver
				
				File fw = new File(firmwarePath);
				long fileSize = fw.length();
				fwFile = new BufferedInputStream(new FileInputStream(fw));
				
				// E.g. 1000 bytes gives 1000/240 = 4 remainder 40, so 5 packets.
				int numPackets = (int)(fileSize / GNSSFirmwareUpdate.TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE);
				if (fileSize % GNSSFirmwareUpdate.TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE > 0) {
					numPackets++;
				}

				for (int i = 0; i < numPackets; i++) {	
					// Each data packet starts with 0x06 0x00 and a 32-bit file offset in bytes
					// 2–5, and the chunk follows from byte 6.
					packet = new TrimblePacket(246, TrimblePacket.PACKET_ID_EFILE_WRITE);
					
					packet.data[0] = 0x06;
					packet.data[1] = 0x00;
					
					TypeConversion.int32ToBytes(packet.data, 2, i * GNSSFirmwareUpdate.TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE);					
					
					// The declared length shrinks to the bytes actually read plus the 6-byte
					// header, e.g. a final 40-byte chunk gives length 46.
					packet.length = fwFile.read(packet.data, GNSSFirmwareUpdate.TRIMBLE_FIRMWARE_PACKET_OVERHEAD,
							GNSSFirmwareUpdate.TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE) 
							+ GNSSFirmwareUpdate.TRIMBLE_FIRMWARE_PACKET_OVERHEAD;
					
					// Send update packet to receiver
					sendTrimblePacket(packet);
					
					sleep(25);
					
					if (i % 20 == 0) {
						// Integer division, e.g. i = 20 of 150 gives 2000/150 = 13.
						final int percentage = 100 * i / numPackets;
						
						main.display.asyncExec(new Runnable() {
							@Override
							public void run() {
								textStatus.setText(String.format("Firmware Update in Progress %.2f%%", (double)percentage));										
								progressBar.setSelection(percentage);
							}
						});
					}
				}
								
				main.display.asyncExec(new Runnable() {
					@Override
					public void run() {     						
						textStatus.setText("Firmware Update Complete");										
						progressBar.setSelection(100);
						btnUpdate.setText("Update");
					}
				});
			} catch (IOException e) {
				main.display.asyncExec(new Runnable() {
					@Override
					public void run() {
						if (shell != null) {
							textStatus.setText("Error Reading Firmware File");
							btnUpdate.setText("Update");
						}
					}
				});
			} catch (InterruptedException e) {
				// Cancellation ends here with only a stack trace; the window was updated by
				// whoever interrupted.
				e.printStackTrace();
			} finally {
				try {
					if (fwFile != null) {
						fwFile.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Supplies the display, the parent shell and transmitData used throughout.
	 */
	private Main main;	// Reference to main class
	
	public GNSSFirmwareUpdate(Main main_) {
		main = main_;
	}
	
	/**
	 * Null before the first open and again after disposal; several asyncExec runnables check it
	 * before touching widgets.
	 */
	private Shell shell = null;	// Home window
	
	// Open window
	public void open() {
		// Because disposal resets shell to null, opening after the window was closed rebuilds
		// every widget and restarts the timer.
		if (shell == null) {
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else {
			shell.open();
		}
	}
	
	private AshtechUpdateThread ashtechUpdateThread = null;
	private TrimbleUpdateThread trimbleUpdateThread = null;
	
	/**
	 * Null until the first packet 69 arrives; the button stays disabled until then, so the click
	 * handler can read the model.
	 */
	private ANPacket69 anPacket69;	// Stored packet 69, contains GNSS receiver model
	
	/**
	 * Written by update() and polled by the Ashtech thread's wait loop, hence volatile.
	 */
	private volatile Boolean packetAcknowledged = false;	// True when the last packet sent by the firmware update thread has been acknowledged
	
	// Update window information from new packets
	protected void update(ANPacket packet) {
		// Handles id 55 replies only while an Ashtech thread has been created, even if it has
		// already finished, and only if the reply holds at least 16 bytes.
		if (packet.id == 55 && packet.length >= 16 && ashtechUpdateThread != null) {
			try {
				// Check for and read NMEA message
				String nmeaSentence = new String(packet.data, "US-ASCII");
         		
         		// Check message has correct type
         		if (nmeaSentence.startsWith("PASHR,FIL,WRT,")) {
         			// Index 14 is the first character after "PASHR,FIL,WRT,". '0' acknowledges the
         			// chunk, '8' neither acknowledges nor aborts, so the chunk is resent on its
         			// next tick, and any other code stops the upload.
         			if (packet.data[14] != (byte)'0' && packet.data[14] != (byte)'8') {
         				ashtechUpdateThread.interrupt();
         				
         				main.display.asyncExec(new Runnable() {
        					@Override
        					public void run() {
        						if (shell != null) {
        							textStatus.setText("Firmware Update Failed, Code " + (char)packet.data[14]);
        	        				btnUpdate.setText("Update");
        						}
        					}
        				});
         			}
         			
         			if (packet.data[14] == (byte)'0') {
	         			// Releases the Ashtech thread's wait loop for the current chunk.
	         			packetAcknowledged = true;
         			} else {
         				System.out.println(new String(packet.data));
         			}
         		} else {
         			System.out.println(new String(packet.data));
         		}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (packet.id == 69) {
			anPacket69 = new ANPacket69(packet);
			
			// Enables the button only while the status still reads "Checking Receiver Type", so
			// later packet 69 replies do not reset an upload in progress or a result message.
			if (anPacket69.gnssReceiverModel > 0) {
				main.display.asyncExec(new Runnable() {
        			@Override
        			public void run() {
        				if (shell != null && textStatus.getText().equals("Checking Receiver Type")) {
        					textStatus.setText("Ready");
        					btnUpdate.setEnabled(true);
        				}
        			}
        		});
			}
		}
	}
	
	// Initialise window content
	protected void createContents() {
		// The window is a child of the main shell and reuses its icon.
		shell = new Shell(main.shell);
		shell.setSize(499, 300);
		shell.setText("GNSS Firmware Update");
		shell.setImage(main.shell.getImage());
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				// Stops the packet 69 polling and interrupts any running upload so that no worker
				// keeps sending after the window is gone.
				main.display.timerExec(-1, timer);
				
				if (ashtechUpdateThread != null) {
					ashtechUpdateThread.interrupt();
				}
				
				if (trimbleUpdateThread != null) {
					trimbleUpdateThread.interrupt();
				}
				
				shell.dispose();
				shell = null;
			}
		});
		
		Group grpGnssFirmwareUpdate = new Group(shell, SWT.NONE);
		grpGnssFirmwareUpdate.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		grpGnssFirmwareUpdate.setText("GNSS Firmware Update");
		grpGnssFirmwareUpdate.setLayout(new GridLayout(2, false));
		
		textStatus = new Label(grpGnssFirmwareUpdate, SWT.NONE);
		textStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		textStatus.setText("Checking Receiver Type");
		// An empty filler in the second column so that the progress bar and button share the next
		// row of the two-column grid.
		new Label(grpGnssFirmwareUpdate, SWT.NONE);
		
		progressBar = new ProgressBar(grpGnssFirmwareUpdate, SWT.NONE);
		GridData gd_progressBar = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_progressBar.minimumHeight = 20;
		gd_progressBar.widthHint = 350;
		progressBar.setLayoutData(gd_progressBar);
		
		btnUpdate = new Button(grpGnssFirmwareUpdate, SWT.NONE);
		btnUpdate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The button text doubles as the mode: "Update" starts a transfer, "Cancel" stops
				// one.
				if (btnUpdate.getText().compareTo("Update") == 0) {
					// Receiver models 4 and 5 are updated with Ashtech firmware, all others with Trimble firmware
					if (anPacket69.gnssReceiverModel == ANPacket69.GNSS_RECEIVER_MODEL_TRIMBLE_MBONE || anPacket69.gnssReceiverModel == ANPacket69.GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO) {
						// The Ashtech path takes .tar images.
						FileDialog dialog = new FileDialog(shell, SWT.OPEN);
						dialog.setFilterExtensions(new String[] { "*.tar" });
						
						// Load update file
						firmwarePath = dialog.open();
						
						if (firmwarePath != null) {
							textStatus.setText("Firmware Update in Progress 0.00%");
							
							ashtechUpdateThread = new AshtechUpdateThread();
							ashtechUpdateThread.start();
							
							btnUpdate.setText("Cancel");
						}
					} else {
						// The Trimble path takes .timg images.
						FileDialog dialog = new FileDialog(shell, SWT.OPEN);
						dialog.setFilterExtensions(new String[] { "*.timg" });
						
						// Load update file
						firmwarePath = dialog.open();
						
						if (firmwarePath != null) {
							textStatus.setText("Firmware Update in Progress 0.00%");
							trimbleUpdateThread = new TrimbleUpdateThread();
							trimbleUpdateThread.start();
							
							btnUpdate.setText("Cancel");
						}
					}
				} else {
					// Both threads end at their next sleep, because interrupt() makes it throw
					// InterruptedException.
					if (ashtechUpdateThread != null) {
						ashtechUpdateThread.interrupt();
					}
					
					if (trimbleUpdateThread != null) {
						trimbleUpdateThread.interrupt();
					}
					
					textStatus.setText("Cancelled By User");
					btnUpdate.setText("Update");
				}
			}
		});	
		btnUpdate.setText("Update");		
		// Stays disabled until update() sees a receiver model greater than zero.
		btnUpdate.setEnabled(false);
		
		// Keeps requesting packet 69 every second until the window is disposed
		timer = new Runnable() {
			@Override
			public void run() {
				// Send request for packet 69
				ANPacket packet = new ANPacket(1, 1);
				
				// An id 1 packet with one data byte naming packet 69 as the one requested.
				packet.data[0] = 69;
				
				main.transmitData(ANPacketDecoder.packetEncode(packet));
				
				// If timer is not stopped keep running
				main.display.timerExec(1000, this);
			}		        
		};
		// Sends the first request at once; later requests follow every 1000 ms.
		timer.run();
	}
	
	// Generates packet to encode the NMEA sentence data
	private ANPacket generateNMEAANPacket(byte[] nmeaData) throws UnsupportedEncodingException {
		// Copies the sentence, XORs every byte after the leading '$', and appends "*HH\r\n" (5
		// bytes), e.g. "$AB" gives 0x41 ^ 0x42 = 0x03, so "*03\r\n".
		ANPacket packet = new ANPacket(nmeaData.length + 5, 55);
		
		int checksum = 0;
		
		for (int i = 0; i < nmeaData.length; i++) {
			packet.data[i] = nmeaData[i];
			
			if (i != 0) {
				checksum = (checksum ^ nmeaData[i]) & 0xFF;
			}
		}
		
		byte[] checksumBytes = String.format("*%02X\r\n", checksum).getBytes("US-ASCII");
		
		for (int i = 0; i < 5; i++) {
			packet.data[i + nmeaData.length] = checksumBytes[i];
		}
		
		return packet;
	}
	
	private ANPacket generateAshtechFilePacket(byte[] fileData, int fileLength, int filePosition, Boolean lastPacket) {
		// Layout: 19 header bytes, a 16-bit length at 19–20, a more-data flag at 21, a 32-bit
		// offset at 22–25, data from 26, then a checksum, CR and LF; a 104-byte chunk therefore
		// makes a 133-byte packet.
		ANPacket packet = new ANPacket(29+fileLength, 55);
		
		byte[] headerBytes = "$PASHS,FIL,WRT,DAT,".getBytes();
		
		for (int i = 0; i < headerBytes.length; i++) {
			packet.data[i] = headerBytes[i];
		}
		
		TypeConversion.int16ToBytes(packet.data, 19, fileLength);
		
		// Last packet is signalled by setting this byte to 0
		packet.data[21] = (byte)(lastPacket ? 0 : 1);
		
		if (packet.data[21] == 0) {
			System.out.println("Sent final packet");
		}
		
		TypeConversion.int32ToBytes(packet.data, 22, filePosition);
		
		// Copy data bytes into final sentence and calculate checksum
		int checksum = 0;
		
		for (int i = 19; i < 26+fileLength; i++) {
			if (i >= 26) {
				packet.data[i] = fileData[i-26];
			}
			
			// The checksum is the 8-bit sum of bytes 19 through the end of the data, so the text
			// header is not included.
			checksum = (checksum + packet.data[i]) & 0xFF;
		}
		
		packet.data[26+fileLength] = (byte)checksum;
		packet.data[27+fileLength] = 13;
		packet.data[28+fileLength] = 10;
		
		return packet;
	}
	
	// Max number of bytes in Ashtech payload
	public static final int ASHTECH_FIRMWARE_UPDATE_PAYLOAD_SIZE = 224;
	
	// Max number of bytes in Trimble payload
	public static final int TRIMBLE_FIRMWARE_UPDATE_PAYLOAD_SIZE = 240;
	
	// Number of bytes in Trimble packet before firmware data in payload
	private static final int TRIMBLE_FIRMWARE_PACKET_OVERHEAD = 6;
	
	// Sends Trimble packet after converting to AN packet and encoding
	private void sendTrimblePacket(TrimblePacket packet) {
		// Encodes the Trimble packet to bytes and carries them as the data of an id 55 AN packet,
		// the same id used for the NMEA commands.
		byte[] tpData = TrimblePacketDecoder.commPacketEncode(packet);
		ANPacket anPacket = new ANPacket(tpData.length, 55);
		
		for (int i = 0; i < tpData.length; i++) {
			anPacket.data[i] = tpData[i];
		}
		
		main.transmitData(ANPacketDecoder.packetEncode(anPacket));
	}
}
