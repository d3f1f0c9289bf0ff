/*
 * Dialog for viewing and editing the X, Y and Z offsets, in metres, of four reference points held
 * by a connected device. The window is built on first open, then it sends a request packet once a
 * second until update receives a settings packet, fills the twelve fields and enables them. Save
 * packs the twelve fields as floats into an outgoing packet, sends it and returns to the disabled,
 * polling state. The fields re-enable only when update runs again. The shared upToDate flag
 * controls both the enabled state and whether the timer reschedules itself.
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ReferencePositionOffset {
	
	/**
	 * Null until the first open and again after disposal; open and update both test for null to
	 * tell whether the window exists.
	 */
	private Shell shell = null;
	private Main main = null;
	
	/**
	 * The twelve fields hold the offsets as text; update writes them with three decimals and the
	 * save handler parses them back with Float.parseFloat.
	 */
	private Text textPoint1XOffset;
	private Text textPoint1ZOffset;
	private Text textPoint1YOffset;
	private Text textPoint3XOffset;
	private Text textPoint3YOffset;
	private Text textPoint3ZOffset;
	private Text textPoint2XOffset;
	private Text textPoint2YOffset;
	private Text textPoint2ZOffset;
	private Text textPoint4XOffset;
	private Text textPoint4YOffset;
	private Text textPoint4ZOffset;
	
	private Button btnSave;

	/**
	 * Request poller built in createContents; it re-posts itself every 1000 ms only while upToDate
	 * is false.
	 */
	private Runnable timer;
	
	/**
	 * False while waiting for the device's settings, true once update has filled the fields. It is
	 * boxed, so it stays null until the final setUpToDate call in createContents, and the timer
	 * must not run before then.
	 */
	private Boolean upToDate;
	
	/**
	 * Only stores main; no widgets are built until open is first called.
	 */
	public ReferencePositionOffset(Main main) {
		this.main = main;
	}
	
	public void open(){
		if(shell == null){
			createContents();
			// pack resizes the shell to its computed preferred size, replacing the fixed size set
			// in createContents.
			shell.pack();
			shell.open();
			shell.layout();
		}
		else{
			// The shell already exists, so it is reopened as is, keeping its field values and
			// polling state.
			shell.open();
		}
	}
	
	/**
	 * Takes a received settings packet whose data holds one leading byte and then twelve 4-byte
	 * floats, from point 1 X at offset 1 to point 4 Z at offset 45.
	 */
	public void update(ANPacket packet){
		// Update box with current settings
		if(shell != null){
			// asyncExec moves the widget updates onto the display thread, as SWT requires. The
			// packet is read when the runnable runs, not when update is called.
			main.display.asyncExec(new Runnable() {
				public void run() {
					// Checked again because the window can be disposed between posting this
					// runnable and its running.
					if(shell != null){
						// Locale.ENGLISH forces a dot as decimal separator, so Float.parseFloat in
						// the save handler can read the text back; for example 1.5f is shown as
						// 1.500.
						textPoint1XOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 1)));
						textPoint1YOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 5)));
						textPoint1ZOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 9)));
						textPoint2XOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 13)));
						textPoint2YOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 17)));
						textPoint2ZOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 21)));
						textPoint3XOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 25)));
						textPoint3YOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 29)));
						textPoint3ZOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 33)));
						textPoint4XOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 37)));
						textPoint4YOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 41)));
						textPoint4ZOffset.setText(String.format(Locale.ENGLISH, "%.3f", TypeConversion.bytesToFloat(packet.data, 45)));
						// Marks the fields current, which enables them and cancels the pending
						// request timer.
						setUpToDate(true);
					}
				}				
			});
		}
	}
	
	/**
	 * Sets the shared flag first, because the timer reads it, then enables or disables every input
	 * and the save button to match.
	 */
	private void setUpToDate(Boolean upToDate){
		this.upToDate = upToDate;
		
		textPoint1XOffset.setEnabled(upToDate);
		textPoint1ZOffset.setEnabled(upToDate);
		textPoint1YOffset.setEnabled(upToDate);
		textPoint3XOffset.setEnabled(upToDate);
		textPoint3YOffset.setEnabled(upToDate);
		textPoint3ZOffset.setEnabled(upToDate);
		textPoint2XOffset.setEnabled(upToDate);
		textPoint2YOffset.setEnabled(upToDate);
		textPoint2ZOffset.setEnabled(upToDate);
		textPoint4XOffset.setEnabled(upToDate);
		textPoint4YOffset.setEnabled(upToDate);
		textPoint4ZOffset.setEnabled(upToDate);

		// After the widgets, polling is started or stopped. False runs the timer at once, which
		// sends a request and schedules the next one; true cancels any pending run with
		// timerExec(-1, timer).
		btnSave.setEnabled(upToDate);
		
		// Regularly ask for updated settings until we have the new ones from the device
		if(!upToDate)
			timer.run();
		else
			main.display.timerExec(-1, timer);
	}
	
	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		// Child of the main shell; this 499 x 508 size is replaced when open calls pack.
		shell = new Shell(main.shell);
		shell.setSize(499, 508);
		shell.setText("Reference Position Offset");
		shell.setImage(main.shell.getImage());

		// Two columns, so the four groups fill two rows of two, and the save button below spans
		// both.
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		
		// On close the pending timer is cancelled, so no requests go out for a window that is
		// gone. Shell is reset to null so that open builds a fresh dialog and update stops
		// touching widgets.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent disposeEvent) {
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});		
		
		Group grpPoint1Offset = new Group(shell, SWT.NONE);
		// Each group has three columns: label, text field and units label, repeated for X, Y and
		// Z.
		grpPoint1Offset.setLayout(new GridLayout(3, false));
		grpPoint1Offset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpPoint1Offset.setText("Primary Reference Point Offset");
		
		Label lblPoint1XOffset = new Label(grpPoint1Offset, SWT.NONE);
		lblPoint1XOffset.setText("X " + main.messages.getString("offset") + ":");
		
		textPoint1XOffset = new Text(grpPoint1Offset, SWT.BORDER);
		// Fields start at 0 and stay disabled until the device's values arrive through update.
		textPoint1XOffset.setText("0");
		GridData gd_textPoint1XOffset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textPoint1XOffset.widthHint = 80;
		textPoint1XOffset.setLayoutData(gd_textPoint1XOffset);
		
		Label lblMetres1 = new Label(grpPoint1Offset, SWT.NONE);
		lblMetres1.setText(main.messages.getString("metres"));
		
		Label lblPoint1YOffset = new Label(grpPoint1Offset, SWT.NONE);
		lblPoint1YOffset.setText("Y " + main.messages.getString("offset") + ":");
		
		textPoint1YOffset = new Text(grpPoint1Offset, SWT.BORDER);
		textPoint1YOffset.setText("0");
		textPoint1YOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblMetres2 = new Label(grpPoint1Offset, SWT.NONE);
		lblMetres2.setText(main.messages.getString("metres"));
		
		Label lblPoint1ZOffset = new Label(grpPoint1Offset, SWT.NONE);
		lblPoint1ZOffset.setText("Z " + main.messages.getString("offset") + ":");
		
		textPoint1ZOffset = new Text(grpPoint1Offset, SWT.BORDER);
		textPoint1ZOffset.setText("0");
		textPoint1ZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label lblMetres3 = new Label(grpPoint1Offset, SWT.NONE);
		lblMetres3.setText(main.messages.getString("metres"));
		
		Group grpPoint2Offset = new Group(shell, SWT.NONE);
		// Titles for points 2 to 4 are built from message strings, while point 1 uses a fixed
		// title.
		grpPoint2Offset.setText(main.messages.getString("heave") + " " + main.messages.getString("point") + " 2 " + main.messages.getString("offset"));
		grpPoint2Offset.setLayout(new GridLayout(3, false));
		grpPoint2Offset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPoint2XOffset = new Label(grpPoint2Offset, SWT.NONE);
		lblPoint2XOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint2XOffset.setText("X " + main.messages.getString("offset") + ":");
		
		textPoint2XOffset = new Text(grpPoint2Offset, SWT.BORDER);
		textPoint2XOffset.setText("0");
		GridData gd_textPoint2XOffset = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_textPoint2XOffset.widthHint = 80;
		textPoint2XOffset.setLayoutData(gd_textPoint2XOffset);
		
		Label lblMetres4 = new Label(grpPoint2Offset, SWT.NONE);
		lblMetres4.setText(main.messages.getString("metres"));
		
		Label lblPoint2YOffset = new Label(grpPoint2Offset, SWT.NONE);
		lblPoint2YOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint2YOffset.setText("Y " + main.messages.getString("offset") + ":");
		
		textPoint2YOffset = new Text(grpPoint2Offset, SWT.BORDER);
		textPoint2YOffset.setText("0");
		textPoint2YOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres5 = new Label(grpPoint2Offset, SWT.NONE);
		lblMetres5.setText(main.messages.getString("metres"));
		
		Label lblPoint2ZOffset = new Label(grpPoint2Offset, SWT.NONE);
		lblPoint2ZOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint2ZOffset.setText("Z " + main.messages.getString("offset") + ":");
		
		textPoint2ZOffset = new Text(grpPoint2Offset, SWT.BORDER);
		textPoint2ZOffset.setText("0");
		textPoint2ZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres6 = new Label(grpPoint2Offset, SWT.NONE);
		lblMetres6.setText(main.messages.getString("metres"));
		
		Group grpPoint3Offset = new Group(shell, SWT.NONE);
		grpPoint3Offset.setLayout(new GridLayout(3, false));
		grpPoint3Offset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpPoint3Offset.setText(main.messages.getString("heave") + " " + main.messages.getString("point") + " 3 " + main.messages.getString("offset"));
		
		Label lblPoint3XOffset = new Label(grpPoint3Offset, SWT.NONE);
		lblPoint3XOffset.setText("X " + main.messages.getString("offset") + ":");
		
		textPoint3XOffset = new Text(grpPoint3Offset, SWT.BORDER);
		textPoint3XOffset.setText("0");
		textPoint3XOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres7 = new Label(grpPoint3Offset, SWT.NONE);
		lblMetres7.setText(main.messages.getString("metres"));
		
		Label lblPoint3YOffset = new Label(grpPoint3Offset, SWT.NONE);
		lblPoint3YOffset.setText("Y " + main.messages.getString("offset") + ":");
		
		textPoint3YOffset = new Text(grpPoint3Offset, SWT.BORDER);
		textPoint3YOffset.setText("0");
		textPoint3YOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres8 = new Label(grpPoint3Offset, SWT.NONE);
		lblMetres8.setText(main.messages.getString("metres"));
		
		Label lblPoint3ZOffset = new Label(grpPoint3Offset, SWT.NONE);
		lblPoint3ZOffset.setText("Z " + main.messages.getString("offset") + ":");
		
		textPoint3ZOffset = new Text(grpPoint3Offset, SWT.BORDER);
		textPoint3ZOffset.setText("0");
		textPoint3ZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres9 = new Label(grpPoint3Offset, SWT.NONE);
		lblMetres9.setText(main.messages.getString("metres"));
		
		Group grpPoint4Offset = new Group(shell, SWT.NONE);
		grpPoint4Offset.setLayout(new GridLayout(3, false));
		grpPoint4Offset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		grpPoint4Offset.setText(main.messages.getString("heave") + " " + main.messages.getString("point") + " 4 " + main.messages.getString("offset"));
		
		Label lblPoint4XOffset = new Label(grpPoint4Offset, SWT.NONE);
		lblPoint4XOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint4XOffset.setText("X " + main.messages.getString("offset") + ":");
		
		textPoint4XOffset = new Text(grpPoint4Offset, SWT.BORDER);
		textPoint4XOffset.setText("0");
		textPoint4XOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres10 = new Label(grpPoint4Offset, SWT.NONE);
		lblMetres10.setText(main.messages.getString("metres"));
		
		Label lblPoint4YOffset = new Label(grpPoint4Offset, SWT.NONE);
		lblPoint4YOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint4YOffset.setText("Y " + main.messages.getString("offset") + ":");
		
		textPoint4YOffset = new Text(grpPoint4Offset, SWT.BORDER);
		textPoint4YOffset.setText("0");
		textPoint4YOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres11 = new Label(grpPoint4Offset, SWT.NONE);
		lblMetres11.setText(main.messages.getString("metres"));
		
		Label lblPoint4ZOffset = new Label(grpPoint4Offset, SWT.NONE);
		lblPoint4ZOffset.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPoint4ZOffset.setText("Z " + main.messages.getString("offset") + ":");
		
		textPoint4ZOffset = new Text(grpPoint4Offset, SWT.BORDER);
		textPoint4ZOffset.setText("0");
		textPoint4ZOffset.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblMetres12 = new Label(grpPoint4Offset, SWT.NONE);
		lblMetres12.setText(main.messages.getString("metres"));
		
		btnSave = new Button(shell, SWT.NONE);
		// Spans both shell columns, centred under the groups.
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try{
					// The first argument, 49, equals one leading byte plus twelve 4-byte floats (1
					// + 12 x 4). The second, 194, is the same value as the 0xC2 byte the timer
					// sends.
					ANPacket packet = new ANPacket(49, 194);
					// Byte 0 is set to 0x01 here; update ignores byte 0 when reading.
					packet.data[0] = 0x01;
					// If any field fails to parse, the exception stops the packet before
					// transmitData. Nothing is sent, the fields stay enabled and the user is told.
					TypeConversion.floatToBytes(packet.data, 1, Float.parseFloat(textPoint1XOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 5, Float.parseFloat(textPoint1YOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 9, Float.parseFloat(textPoint1ZOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 13, Float.parseFloat(textPoint2XOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 17, Float.parseFloat(textPoint2YOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 21, Float.parseFloat(textPoint2ZOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 25, Float.parseFloat(textPoint3XOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 29, Float.parseFloat(textPoint3YOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 33, Float.parseFloat(textPoint3ZOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 37, Float.parseFloat(textPoint4XOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 41, Float.parseFloat(textPoint4YOffset.getText()));
					TypeConversion.floatToBytes(packet.data, 45, Float.parseFloat(textPoint4ZOffset.getText()));
					// After sending, setUpToDate(false) disables the inputs and polls until the
					// device's settings come back through update.
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					setUpToDate(false);
				}
				catch(Exception exception) {
					// Shows the invalid number message over this dialog; the partly filled packet
					// is dropped.
					main.showInvalidNumber(shell);
				}
			}
		});
		btnSave.setText(main.messages.getString("save"));
		
		// While still waiting, each run sends a one-byte request carrying 0xC2 and schedules
		// itself again 1000 ms later. Once upToDate is true the run does nothing, and the chain
		// ends.
		timer = new Runnable() {
			public void run() {
				if(!upToDate){
					ANPacket packet = new ANPacket(0x01, 0x01);
					packet.data[0] = (byte) 0xC2;
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					main.display.timerExec(1000, this);
				}
			}
		};
		
		// Must come after timer and btnSave are assigned, since setUpToDate uses both. It disables
		// the fields and sends the first request right away.
		setUpToDate(false);
	}
}
