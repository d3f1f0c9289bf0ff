/*
 * Provides a child window for reading and editing a device's packet timer period, its UTC
 * synchronisation flag and a table of per-packet periods, showing each resulting output rate in
 * Hz. Edits go out as packets with ID 180 (timer) and 181 (periods). Incoming packets reach
 * update(), which moves onto the UI thread and fills the controls. Two up-to-date flags track
 * whether each section matches the device. While either flag is false, the matching controls are
 * disabled and a timer runnable re-sends request packets every second, until update() sets both
 * flags true and the timer is cancelled.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class PacketRates {
	/**
	 * Timer period limits in microseconds; the upper bound is the largest value the two-byte field
	 * of packet 180 can carry.
	 */
	private static final int MINIMUM_PACKET_TIMER_PERIOD = 1000;
	private static final int MAXIMUM_PACKET_TIMER_PERIOD = 65535;
	/**
	 * Per-packet period limits; the upper bound is the largest unsigned 32-bit value, since each
	 * period travels as four bytes.
	 */
	private static final long MINIMUM_PACKET_PERIOD = 0;
	private static final long MAXIMUM_PACKET_PERIOD = 4294967295L;
	/**
	 * Inclusive range of packet IDs accepted in the period table and in the save command.
	 */
	private static final int MINIMUM_PERIOD_PACKET_ID = 20;
	private static final int MAXIMUM_PERIOD_PACKET_ID = 179;
	private Shell shell = null;
	private Main main;
	private Text textPacketTimerPeriod;
	private Text textPacketTimerRate;
	private Button btnUtcSynchronisation;
	private Table table;
	private Button btnSavePacketTimerPeriod;
	private Button btnSavePacketPeriods;
	/**
	 * Request-and-reschedule runnable built in createContents; it must exist before either
	 * up-to-date setter is called.
	 */
	private Runnable timer;
	/**
	 * False while the device's timer settings are unknown or a save is awaiting confirmation;
	 * these flags are boxed, so they must be assigned before being read.
	 */
	private Boolean packetTimerUpToDate;
	private Boolean packetPeriodsUpToDate;
	
	public PacketRates(Main main) {
		this.main = main;
	}
	
	/**
	 * The first call builds the window; later calls reopen the same shell until its dispose
	 * listener resets shell to null.
	 */
	public void open() {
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
	
	/**
	 * May be called off the UI thread, so widget work is queued with asyncExec; shell is checked
	 * again inside because the window may be closed before the runnable executes.
	 */
	public void update(final ANPacket anPacket) {
		if (shell != null) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					if (shell != null) {
						if (anPacket.id == 180) {
							// data[1] holds the UTC synchronisation flag and data[2..3] hold the
							// unsigned 16-bit timer period.
							if (anPacket.data[1] == 0) {
								btnUtcSynchronisation.setSelection(false);
							}
							else {
								btnUtcSynchronisation.setSelection(true);
							}
							
							int period = TypeConversion.bytesToUInt16(anPacket.data, 2);
							textPacketTimerPeriod.setText(Integer.toString(period));
							// Setting the period text fires the modify listener, which disables
							// the periods save button, so it is re-enabled here.
							btnSavePacketPeriods.setEnabled(true);
							setPacketTimerUpToDate(true);
						}
						else if (anPacket.id == 181) {
							/* Clear all of the table rows before they are updated. */
							for (int i = 0; i < table.getItemCount(); i++) {
								TableItem row = table.getItem(i);
								row.setText(0, "");
								row.setText(1, "");
								row.setText(2, "");
								// Column 2's background serves as the default colour, removing any
								// red left by earlier validation.
								row.setBackground(0, row.getBackground(2));
								row.setBackground(1, row.getBackground(2));
							}
							
							/* Get the current packet timer period. */
							int packetTimerPeriod;
							try {
								packetTimerPeriod = Integer.parseInt(textPacketTimerPeriod.getText());
								if (packetTimerPeriod < MINIMUM_PACKET_TIMER_PERIOD || packetTimerPeriod > MAXIMUM_PACKET_TIMER_PERIOD) {
									// Zero marks an unusable timer period, so the rates below show
									// "? Hz" instead of a computed value.
									packetTimerPeriod = 0;
								}
							}
							catch (Exception exception) {
								/* Indicate that the packet timer period is not valid. */
								packetTimerPeriod = 0;
							}
							
							/* Update the packet periods and rates. */
							int i = 2;
							int j = 0;
							// Entries start at data index 2 and take five bytes each: one unsigned
							// ID byte followed by a 32-bit period, and j is the matching table
							// row. For a length of 12, entries at indexes 2 and 7 fill rows 0 and
							// 1.
							while (i < anPacket.length) {
								TableItem row = table.getItem(j);
								
								/* Update the packet ID. */
								row.setText(0, Integer.toString(anPacket.data[i] & 0xFF));
								
								/* Update the packet period. */
								long packetPeriod = TypeConversion.bytesToUInt32(anPacket.data, i + 1);
								row.setText(1, Long.toString(packetPeriod));
								
								/* Update the packet rate. */
								if (packetTimerPeriod == 0) {
									row.setText(2, "? Hz");
								}
								else {
									// Rate in Hz is 1,000,000 divided by the timer period times
									// the packet period; a 1000 µs timer and a period of 10 give
									// 100 Hz.
									row.setText(2, Float.toString(1000000.0f / (float)(packetTimerPeriod * packetPeriod)) + " Hz");
								}
								
								i += 5;
								j++;
							}
							
							setPacketPeriodsUpToDate(true);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Enables the timer controls only when up to date. Once both flags are true the pending timer
	 * is cancelled; otherwise the timer runs at once, sending requests and rescheduling itself.
	 */
	private void setPacketTimerUpToDate(Boolean upToDate) {
		packetTimerUpToDate = upToDate;
    	textPacketTimerPeriod.setEnabled(upToDate);
    	textPacketTimerRate.setEnabled(upToDate);
    	btnUtcSynchronisation.setEnabled(upToDate);
		btnSavePacketTimerPeriod.setEnabled(upToDate);
    	if (packetTimerUpToDate && packetPeriodsUpToDate) {
    		main.display.timerExec(-1, timer);
    	}
    	else {
    		/* Call the timer function to get the packet timer period and packet periods. */
    		timer.run();
    	}
	}
	
	/**
	 * Follows the same pattern as setPacketTimerUpToDate, applied to the table and its save
	 * button.
	 */
	private void setPacketPeriodsUpToDate(Boolean upToDate) {
		packetPeriodsUpToDate = upToDate;
		table.setEnabled(upToDate);
		btnSavePacketPeriods.setEnabled(upToDate);
    	if (packetTimerUpToDate && packetPeriodsUpToDate) {
    		main.display.timerExec(-1, timer);
    	}
    	else {
    		/* Call the timer function to get the packet timer period and packet periods. */
    		timer.run();
    	}
	}
	
	protected void createContents() {
		// Builds all widgets, then marks both sections stale at the end, which triggers the first
		// requests.
		shell = new Shell(main.shell, SWT.SHELL_TRIM);
		shell.setText(main.messages.getString("packet_rates"));
		shell.setImage(main.shell.getImage());
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		shell.setLayout(gl_shell);
		
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
	    		// Cancels polling and clears shell, so update() ignores later packets and open()
	    		// rebuilds the window.
	    		main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		
		Group grpPacketTimerPeriod = new Group(shell, SWT.NONE);
		grpPacketTimerPeriod.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpPacketTimerPeriod.setText(main.messages.getString("packet_timer_period"));
		grpPacketTimerPeriod.setLayout(new GridLayout(4, false));
		
		Label lblPeriod = new Label(grpPacketTimerPeriod, SWT.NONE);
		lblPeriod.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPeriod.setText(main.messages.getString("period") + ":");
		
		textPacketTimerPeriod = new Text(grpPacketTimerPeriod, SWT.BORDER);
		textPacketTimerPeriod.setText("1000");
		// Recomputes the timer rate and every row's output rate whenever the period text changes,
		// including when update() sets it.
		textPacketTimerPeriod.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent modifyEvent) {
				try {
					int timerPeriod = Integer.parseInt(textPacketTimerPeriod.getText());
					if (timerPeriod < MINIMUM_PACKET_TIMER_PERIOD || timerPeriod > MAXIMUM_PACKET_TIMER_PERIOD) {
						throw new NumberFormatException();
					}
	
					// The timer rate is 1,000,000 divided by the period in microseconds; 1000
					// gives 1000 Hz.
					float packetTimerRate = 1000000.0f / (float)timerPeriod;
					textPacketTimerRate.setText(Float.toString(packetTimerRate));
					textPacketTimerPeriod.setBackground(textPacketTimerRate.getBackground());
					btnSavePacketTimerPeriod.setEnabled(true);
					// Any edit disables the periods save until a packet 180 or 181 reply
					// re-enables it.
					btnSavePacketPeriods.setEnabled(false);
					
					/* Update the packet rates. */
					for (int i = 0; i < table.getItemCount(); i++) {
						// Empty period cells are unused rows and are skipped.
						if(!table.getItem(i).getText(1).equals("")) {
							try {
								long packetPeriod = Long.parseLong(table.getItem(i).getText(1));
								// A zero period is shown as 0 Hz rather than being used as a
								// divisor.
								if (packetPeriod == 0) {
									table.getItem(i).setText(2, "0 Hz");
								}
								else if (packetPeriod < MINIMUM_PACKET_PERIOD || packetPeriod > MAXIMUM_PACKET_PERIOD) {
									throw new NumberFormatException();
								}
								else {
									table.getItem(i).setText(2, Float.toString(1000000.0f / (float)(timerPeriod * packetPeriod)) + " Hz");
								}
							}
							catch (Exception exception) {
								table.getItem(i).setText(2, main.messages.getString("invalid_period"));
							}
						}
					}
				}
				catch (Exception exception) {
					textPacketTimerRate.setText(main.messages.getString("invalid_period"));
					textPacketTimerPeriod.setBackground(main.display.getSystemColor(SWT.COLOR_RED));
					btnSavePacketTimerPeriod.setEnabled(false);
					btnSavePacketPeriods.setEnabled(false);
					
					/* Update the packet rates. */
					for (int i = 0; i < table.getItemCount(); i++) {
						if(!table.getItem(i).getText(1).equals("")) {
							/* Don't update the packet rate if the period is invalid. */
							if (!table.getItem(i).getText(2).equals(main.messages.getString("invalid_period"))) {
								table.getItem(i).setText(2, "? Hz");
							}
						}
					}
				}
			}
		});
		textPacketTimerPeriod.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Label lblMicroseconds = new Label(grpPacketTimerPeriod, SWT.NONE);
		lblMicroseconds.setText(main.messages.getString("microseconds"));
		
		btnSavePacketTimerPeriod = new Button(grpPacketTimerPeriod, SWT.NONE);
		btnSavePacketTimerPeriod.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 3));
		btnSavePacketTimerPeriod.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// Out-of-range or unparsable values are ignored without feedback, and nothing
					// is sent.
					int packetTimerPeriod = Integer.parseInt(textPacketTimerPeriod.getText());
					if (packetTimerPeriod >= MINIMUM_PACKET_TIMER_PERIOD && packetTimerPeriod <= MAXIMUM_PACKET_TIMER_PERIOD) {
						// Four data bytes: data[0] is set to 1, data[1] carries the UTC flag and
						// data[2..3] carry the period.
						ANPacket anPacket = new ANPacket(4, 180);
						anPacket.data[0] = 1;
						if (btnUtcSynchronisation.getSelection()) {
							anPacket.data[1] = 1;
						}
						else {
							anPacket.data[1] = 0;
						}
						TypeConversion.int16ToBytes(anPacket.data, 2, packetTimerPeriod);
						main.transmitData(ANPacketDecoder.packetEncode(anPacket));
						btnSavePacketPeriods.setEnabled(false);
						// Marks the timer section stale, disabling its controls and polling until
						// the device reports its settings back.
						setPacketTimerUpToDate(false);
					}
				}
				catch (Exception exception) {
				}
			}
		});
		btnSavePacketTimerPeriod.setText(main.messages.getString("save"));
		
		Label lblRate = new Label(grpPacketTimerPeriod, SWT.NONE);
		lblRate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRate.setText(main.messages.getString("rate") + ":");
		
		textPacketTimerRate = new Text(grpPacketTimerPeriod, SWT.BORDER);
		textPacketTimerRate.setText("1000");
		textPacketTimerRate.setEditable(false);
		textPacketTimerRate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Label lblHz = new Label(grpPacketTimerPeriod, SWT.NONE);
		lblHz.setText("Hz");
		
		btnUtcSynchronisation = new Button(grpPacketTimerPeriod, SWT.CHECK);
		btnUtcSynchronisation.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnUtcSynchronisation.setText(main.messages.getString("utc_synchronisation"));
		
		Group grpPacketPeriods = new Group(shell, SWT.NONE);
		grpPacketPeriods.setLayout(new GridLayout(2, false));
		grpPacketPeriods.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpPacketPeriods.setText(main.messages.getString("packet_periods"));
		
		/* Create the table containing the packet rates. */
		table = new Table(grpPacketPeriods, SWT.BORDER|SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_table.heightHint = 200;
		table.setLayoutData(gd_table);
		table.setHeaderVisible(true);
		table.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent event) {
				int tableWidth = table.getClientArea().width;
				// Splits the client width into thirds and gives the rounding remainder to the rate
				// column: 301 pixels gives 100, 100 and 101.
				int columnWidth = tableWidth / 3;
				table.getColumn(0).setWidth(columnWidth);
				table.getColumn(1).setWidth(columnWidth);
				table.getColumn(2).setWidth(tableWidth - 2 * columnWidth);
			}
		});
		
		TableColumn tblclmnPacketId = new TableColumn(table, SWT.NONE);
		tblclmnPacketId.setWidth(100);
		tblclmnPacketId.setText(main.messages.getString("packet_id"));
		
		TableColumn tblclmnPeriod = new TableColumn(table, SWT.NONE);
		tblclmnPeriod.setWidth(100);
		tblclmnPeriod.setText(main.messages.getString("period"));
		
		TableColumn tblclmnRate = new TableColumn(table, SWT.NONE);
		tblclmnRate.setWidth(100);
		tblclmnRate.setText(main.messages.getString("output_rate"));

		// Fifty fixed rows, matching the most entries the save command packs into one packet.
		for (int i = 0; i < 50; i++) {
			new TableItem(table, SWT.NONE);
		}
		
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		editor.minimumWidth = 100;
		// Opens an inline text editor over the clicked ID or period cell.
		table.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Rectangle clientArea = table.getClientArea();
				Point pt = new Point(event.x, event.y);
				// Scans from the first visible row; a row with no cell intersecting the client
				// area lies below the visible part, so the scan stops there.
				int index = table.getTopIndex();
				while (index < table.getItemCount()) {
					boolean visible = false;
					final TableItem item = table.getItem(index);
					/* The output rate column is not editable. */
					for (int i = 0; i < table.getColumnCount() - 1; i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							final int column = i;
							final Text text = new Text(table, SWT.NONE);
							Listener textListener = new Listener() {
								public void handleEvent(final Event event) {
									boolean updateTable = false;
									switch (event.type) {
										/* Save the text when the editor loses focus. */
										case SWT.FocusOut:
											item.setText(column, text.getText());
											updateTable = true;
											text.dispose();
											break;
										case SWT.Traverse:
											switch (event.detail) {
												/* Save the text if the 'Return' key is pressed. */
												case SWT.TRAVERSE_RETURN:
													item.setText(column, text.getText());
													updateTable = true;
													// FALL THROUGH
												/* Discard the text if the 'Escape' key is pressed. */
												case SWT.TRAVERSE_ESCAPE:
													text.dispose();
													event.doit = false;
											}
											break;
									}
									if (updateTable) {
										if (column == 0) {
											/* Check if the saved text is a valid packet ID. */
		        							try {
		        								// An empty ID or one within 20..179 restores the
		        								// default background; anything else is marked red.
		        								if(!item.getText(0).equals("")) {
		        									int packetID = Integer.parseInt(item.getText(0));
		        									if (packetID < MINIMUM_PERIOD_PACKET_ID || packetID > MAXIMUM_PERIOD_PACKET_ID) {
		        										throw new NumberFormatException();
		        									}
													item.setBackground(0, item.getBackground(2));
		        								}
		        								else {
		        									item.setBackground(0, item.getBackground(2));
												}
	        								}
	        								catch (Exception exception) {
												item.setBackground(0, main.display.getSystemColor(SWT.COLOR_RED));
	        								}
										}
										else if (column == 1) {
											/* Check if the saved text is a valid packet period. */
		        							try {
		        								if(!item.getText(1).equals("")) {
		        									long packetPeriod = Long.parseLong(item.getText(1));
		        									// A zero period displays as 0 Hz. Values out of
		        									// range or unparsable mark the cell red and the rate
		        									// invalid. Otherwise the rate uses the current timer
		        									// period text, or shows "? Hz" if that text is
		        									// invalid.
		        									if (packetPeriod == 0) {
		        										item.setText(2, "0 Hz");
		        									}
		        									else if (packetPeriod < MINIMUM_PACKET_PERIOD || packetPeriod > MAXIMUM_PACKET_PERIOD) {
		        										throw new NumberFormatException();
		        									}
		        									else {
		            									/* Update the packet rate. */
		            									try {
		            										int packetTimerPeriod = Integer.parseInt(textPacketTimerPeriod.getText());
		            										if (packetTimerPeriod < MINIMUM_PACKET_TIMER_PERIOD || packetTimerPeriod > MAXIMUM_PACKET_TIMER_PERIOD) {
		            											throw new NumberFormatException();
		            										}
			            	    							item.setText(2, Float.toString(1000000.0f / (float)(packetTimerPeriod * packetPeriod)) + " Hz");
		            									}
		            									catch (Exception exception) {
		                	    							item.setText(2, "? Hz");
		            	    							}
		        									}
		        									item.setBackground(1, item.getBackground(2));
		        								}
	        								}
	        								catch (Exception exception) {
	        									item.setText(2, main.messages.getString("invalid_period"));
	        									item.setBackground(1, main.display.getSystemColor(SWT.COLOR_RED));
	        								}
										}
									}
								}
							};
							text.addListener(SWT.FocusOut, textListener);
							text.addListener(SWT.Traverse, textListener);
							editor.setEditor(text, item, i);
							text.setText(item.getText(i));
							text.selectAll();
							text.setFocus();
							return;
						}
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					if (!visible) return;
					index++;
				}
			}
		});
		
		btnSavePacketPeriods = new Button(grpPacketPeriods, SWT.NONE);
		btnSavePacketPeriods.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
        	    try {
        	    	// Builds one packet 181 from every row that has an ID. An unparsable ID or
        	    	// period, or an out-of-range entry, aborts the whole save and nothing is sent.
        	    	ANPacket anPacket = new ANPacket(255, 181);
        	    	anPacket.data[0] = 1;
        	    	anPacket.data[1] = 1;
    	    		
        	    	int dataCount = 2;
					for(int i = 0; i < table.getItemCount(); i++ ) {
						TableItem row = table.getItem(i);

						/* Check if the packet is being used. */
						if (!row.getText(0).equals("")) {
							/* Check if the packet ID is valid. */
	    	    			int packetID = Integer.parseInt(row.getText(0));
							
	    	    			/* Check if the packet period is valid. */
	    	    			long packetPeriod = Long.parseLong(row.getText(1));
							
	    	    			// Rows with a zero period are left out of the command.
	    	    			if (packetPeriod != 0) {
								if (packetID < MINIMUM_PERIOD_PACKET_ID || packetID > MAXIMUM_PERIOD_PACKET_ID || packetPeriod < MINIMUM_PACKET_PERIOD || packetPeriod > MAXIMUM_PACKET_PERIOD) {
									throw new NumberFormatException();
								}

								anPacket.data[dataCount++] = (byte)packetID;
								TypeConversion.int32ToBytes(anPacket.data, dataCount, (int)packetPeriod);
				    	    	dataCount += 4;
		
								// Stops at 252 bytes: two header bytes plus fifty five-byte
								// entries.
								if (dataCount == 252) {
									break;
								}
							}
						}
					}
					
					// The packet length is trimmed to the bytes actually filled.
					anPacket.length = dataCount;

					/* Transmit the save packet periods command. */
				    main.transmitData(ANPacketDecoder.packetEncode(anPacket));
					
					// Marks the table stale, so it stays disabled and polled until the device
					// replies with packet 181.
					setPacketPeriodsUpToDate(false);
        	    }
        	    catch (Exception exception) {
        	    }
			}
		});
		btnSavePacketPeriods.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		btnSavePacketPeriods.setText(main.messages.getString("save"));
		
		/* Create the timer function. */
		timer = new Runnable() {
    		// Each run sends a request (ID 1, with data[0] naming 180 or 181) for every stale
    		// section, and reschedules itself one second later while anything is still stale.
    		public void run() {
    			if (!packetTimerUpToDate) {
    				/* Transmit the packet timer period request packet. */
        		    ANPacket anPacket = new ANPacket(1, 1);
        		    anPacket.data[0] = (byte)180;
        		    main.transmitData(ANPacketDecoder.packetEncode(anPacket));
    			}
    			if (!packetPeriodsUpToDate) {
    				/* Transmit the packet periods request packet. */
        		    ANPacket anPacket = new ANPacket(1, 1);
        		    anPacket.data[0] = (byte)181;
        		    main.transmitData(ANPacketDecoder.packetEncode(anPacket));
    			}
    			if (!packetTimerUpToDate || !packetPeriodsUpToDate) {
    	    		main.display.timerExec(1000, this);
    			}
    		}
    	};
    	
    	// Set before the setters because timer.run, called from setPacketTimerUpToDate, unboxes
    	// this flag and would fail on null.
    	packetPeriodsUpToDate = false;
    	setPacketTimerUpToDate(false);
    	setPacketPeriodsUpToDate(false);
	}
}
