/*
 * Shows a small window where the user edits the device position and heading, prefilled from
 * main.anPacket20 with radians turned into degrees, and sends the values as encoded packets
 * through main.transmitData. The window is built on the first open() and reused while it exists.
 * The dispose listener clears the shell field, so the next open() builds the window again with
 * fresh values. Saving a position sends three packets in a fixed order: position, then time, then
 * a one-byte packet carrying 45. Saving a heading sends two: heading, then a one-byte packet
 * carrying 48. A bad number stops a save before anything is sent.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.util.Date;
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

public class ManualInitialisation {
	/**
	 * Null while no window exists; open() and the dispose listener use this to decide whether the
	 * contents must be built again.
	 */
	private Shell shell = null;
	private Main main;

	public ManualInitialisation(Main main) {
		this.main = main;
	}

	private Text textLatitude;
	private Text textLongitude;
	private Text textHeight;
	private Text textHeading;

	/**
	 * Builds, packs and opens the window on first use; later calls only reopen the existing shell,
	 * so the text fields keep whatever the user last typed.
	 */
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

	protected void createContents() {
		shell = new Shell(main.shell);
		shell.setText("Manual Initialisation");

		shell.setImage(main.shell.getImage());

		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);

		// Clearing the field here makes the next open() call createContents() again instead of
		// reusing a disposed shell.
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent disposeEvent) {
				shell.dispose();
				shell = null;
			}
		});

		// Three columns per row: a right-aligned label, a stretching text field and a unit label.
		Group grpPosition = new Group(shell, SWT.NONE);
		grpPosition.setLayout(new GridLayout(3, false));
		grpPosition.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		grpPosition.setText("Position");

		Label lblLatitude = new Label(grpPosition, SWT.NONE);
		lblLatitude.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLatitude.setText(main.messages.getString("latitude") + ":");

		textLatitude = new Text(grpPosition, SWT.BORDER);
		textLatitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The stored position is in radians and is shown in degrees. Locale.ENGLISH keeps a '.'
		// decimal separator, which Double.parseDouble needs when the value is read back. Example:
		// 0.5 rad shows as 28.647890.
		textLatitude.setText(String.format(Locale.ENGLISH, "%.6f", main.anPacket20.position[0] * 180.0 / Math.PI));

		Label lblDegrees = new Label(grpPosition, SWT.NONE);
		lblDegrees.setText(main.messages.getString("degrees"));
		
		Label lblLongitude = new Label(grpPosition, SWT.NONE);
		lblLongitude.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLongitude.setText(main.messages.getString("longitude") + ":");

		textLongitude = new Text(grpPosition, SWT.BORDER);
		textLongitude.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		textLongitude.setText(String.format(Locale.ENGLISH, "%.6f", main.anPacket20.position[1] * 180.0 / Math.PI));

		Label lblDegrees_1 = new Label(grpPosition, SWT.NONE);
		lblDegrees_1.setText(main.messages.getString("degrees"));

		Label lblHeight = new Label(grpPosition, SWT.NONE);
		lblHeight.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHeight.setText(main.messages.getString("height") + ":");

		textHeight = new Text(grpPosition, SWT.BORDER);
		textHeight.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Height is shown in metres as stored, with no conversion.
		textHeight.setText(String.format(Locale.ENGLISH, "%.3f", main.anPacket20.position[2]));

		Label lblMetres = new Label(grpPosition, SWT.NONE);
		lblMetres.setText(main.messages.getString("metres"));

		// Spans all three columns, so it sits centred on its own row.
		Button btnSavePosition = new Button(grpPosition, SWT.NONE);
		btnSavePosition.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		btnSavePosition.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The first argument, 0x24 (36), matches the bytes filled below: three 8-byte
				// doubles at offsets 0, 8 and 16 and three 4-byte floats at offsets 24, 28 and 32.
				ANPacket packet = new ANPacket(0x24, 45);

				double latitude, longitude, height;
				// A non-numeric or empty field is reported to the user here, and no packet is
				// sent.
				try {
					// Degrees typed by the user are converted back to radians, the inverse of the
					// prefill; height is used as typed.
					latitude = Double.parseDouble(textLatitude.getText()) * Math.PI / 180.0;
					longitude = Double.parseDouble(textLongitude.getText()) * Math.PI / 180.0;
					height = Double.parseDouble(textHeight.getText());
				} catch (NumberFormatException exception) {
					main.showInvalidNumber(shell);
					return;
				}
				// One fixed value, written for each of the three position components.
				float variance = 0.01f;

				TypeConversion.doubleToBytes(packet.data, 0, latitude);
				TypeConversion.doubleToBytes(packet.data, 8, longitude);
				TypeConversion.doubleToBytes(packet.data, 16, height);
				TypeConversion.floatToBytes(packet.data, 24, variance);
				TypeConversion.floatToBytes(packet.data, 28, variance);
				TypeConversion.floatToBytes(packet.data, 32, variance);

				main.transmitData(ANPacketDecoder.packetEncode(packet));


				// Eight data bytes: whole seconds at offset 0 and the sub-second part in
				// microseconds at offset 4.
				packet = new ANPacket(0x08, 52);

				// Current time in milliseconds since the epoch, plus 50 ms.
				long utc_milliseconds = new Date().getTime() + 50;					
				long utc_time = utc_milliseconds / 1000;
				// Example: if utc_milliseconds is 1234567, utc_time is 1234 and microseconds is
				// 567 * 1000 = 567000.
				int microseconds = (int)(utc_milliseconds % 1000) * 1000;

				// The cast narrows the seconds to a 32-bit int.
				TypeConversion.int32ToBytes(packet.data, 0, (int)utc_time);
				TypeConversion.int32ToBytes(packet.data, 4, microseconds);
				main.transmitData(ANPacketDecoder.packetEncode(packet));


				// A one-byte packet whose data byte, 45, equals the second argument of the
				// position packet sent first.
				packet = new ANPacket(1, 1);
				packet.data[0] = 45;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		btnSavePosition.setText(main.messages.getString("save"));

		Group grpHeading = new Group(shell, SWT.NONE);
		grpHeading.setLayout(new GridLayout(2, false));
		grpHeading.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpHeading.setText("Heading");

		textHeading = new Text(grpHeading, SWT.BORDER);
		// Prefilled from the third orientation element, converted from radians to degrees with
		// three decimals.
		textHeading.setText(String.format(Locale.ENGLISH, "%.3f", main.anPacket20.orientation[2] * 180 / Math.PI));
		textHeading.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblDegrees_2 = new Label(grpHeading, SWT.NONE);
		lblDegrees_2.setText("Degrees");

		Button btnSaveHeading = new Button(grpHeading, SWT.NONE);
		btnSaveHeading.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				ANPacket packet = new ANPacket(0x08, 48);

				float heading;
				try {
					// Parsed as a float and converted to radians; a non-numeric or empty field is
					// reported and nothing is sent.
					heading = (float)(Float.parseFloat(textHeading.getText()) * Math.PI / 180.0);
				} catch (NumberFormatException exception) {
					main.showInvalidNumber(shell);
					return;
				}
				// 0.1 degree expressed in radians, about 0.001745.
				float variance = (float)(0.1 * Math.PI / 180.0);

				TypeConversion.floatToBytes(packet.data, 0, heading);
				TypeConversion.floatToBytes(packet.data, 4, variance);

				main.transmitData(ANPacketDecoder.packetEncode(packet));


				// As with the position save, a final one-byte packet carries 48, the second
				// argument of the heading packet.
				packet = new ANPacket(1, 1);
				packet.data[0] = 48;
				main.transmitData(ANPacketDecoder.packetEncode(packet));
			}
		});
		btnSaveHeading.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSaveHeading.setText("Save");
	}
}
