/*
 * Shows a window with a GNSS receiver's identity, license and Omnistar/RTX subscription details,
 * and sends license text and L-band settings back to the device. Opening the window builds the
 * widgets once and starts a one-second timer that asks the device for a status packet. Each reply
 * passed to update is decoded on the display thread and copied into the labels. The latest decoded
 * packet is kept so the license Send button can choose between wrapping the text in a Trimble
 * frame and sending it as plain CRLF text. Every outgoing message is wrapped in an AN packet and
 * handed to main.transmitData, and closing the window cancels the timer and clears the shell so
 * the next open rebuilds it.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket69;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.trimblePackets.TrimblePacket;
import com.nordania.trimblePackets.TrimblePacketDecoder;
import com.nordania.trimblePackets.TypeConversion;

import java.io.UnsupportedEncodingException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GNSSReceiverInformation extends SelectionAdapter
{
    /**
     * Because the class is itself a SelectionAdapter, it can be registered directly as a listener,
     * and any selection opens or re-shows the window.
     */
    public @Override void widgetSelected(SelectionEvent e)
    {
        open();
    }

    private Shell shell = null;
    /**
     * Supplies the parent shell, the display used for async and timer calls, and the transmitData
     * sink for every packet built here.
     */
    private Main main;
    /**
     * Re-arms itself each run, so it stays scheduled until the dispose listener cancels it.
     */
    private Runnable timer;
    private Group grpGnssReceiverInformation;
    private Label textModel;
    private Label textSerialNumber;
    private Label textFirmwareVersion;
    private Label textLicense;
    private Label textOmnistarSerialNumber;
    private Label textEngineMode;
    private Label textSubscriptionStart;
    private Label textSubscriptionExpiry;
    private Label lblRtkAccuracy;
    private Label textRTKAccuracy;
    private Group grpGnssReceiverLicense;
    private Text textLicenseUpdate;
    /**
     * Last decoded status packet, null until the first update arrives; the license button reads it
     * to pick the encoding path.
     */
    private ANPacket69 anPacket69 = null;
    private Label lblSatellite;
    private Combo combolbandSatellite;
    /**
     * Parallel to lbandSatelliteNames: combo index i sends lbandSatelliteNumbers[i], and both
     * arrays hold 20 entries so the indexes line up.
     */
    private int[] lbandSatelliteNumbers = new int[]{110, 20, 21, 22, 23, 27, 28, 30, 31, 3, 5, 8, 9, 10, 11, 12, 14, 24, 25, 26};
    private String[] lbandSatelliteNames = new String[]{"Auto", "RTXIO", "RTXAE", "RTXEN", "RTXNA", "RTXWN", "RTXAP", "RTXSA", "RTXCN", "IOR__", "POR__", "AORET", "ESAT_", "AORE", "AORW", "ASAT", "AUSAT", "MSVCN", "MSVEN", "MSVWN"};
    private Label lblFrequency;
    private Text textFrequency;
    private Label lblBaud;
    private Text textBaud;
    private Button btnSendLBand;

    public GNSSReceiverInformation(Main main)
    {
        this.main = main;
    }

    public void open()
    {
        // A null shell means the window was never built or has been disposed, so everything is
        // rebuilt; otherwise the existing window is just brought up again.
        if (shell == null)
        {
            createContents();
            shell.pack();
            shell.open();
            shell.layout();
        }
        else
        {
            shell.open();
        }
    }

    public void update(ANPacket packet)
    {
        // Packets can arrive before the window exists or after it closes, so they are dropped
        // unless a shell is present.
        if (shell != null)
            main.display.asyncExec(new Runnable()
            {
               public void run()
               {
                   // Checked again on the display thread because the window may be disposed
                   // between queuing this runnable and running it.
                   if (shell != null)
                   {
                       anPacket69 = new ANPacket69(packet);
                       // Only Trimble receivers update the labels; packets from other
                       // manufacturers leave the previous values shown, though anPacket69 is still
                       // replaced.
                       if (anPacket69.gnssManufacturerID == ANPacket69.GNSS_MANUFACTURER_TRIMBLE)
                       {
                           textModel.setText(anPacket69.receiverModelDescription());
                           textSerialNumber.setText(anPacket69.gnssSerialNumber);
                           textFirmwareVersion.setText(Float.toString(anPacket69.firmwareVersion));
                           textLicense.setText(anPacket69.getPartNumber());
                           textRTKAccuracy.setText(anPacket69.rtkDitheringDescription());
                           textOmnistarSerialNumber.setText(Long.toString(anPacket69.omnistarSerialNumber));
                           textEngineMode.setText(anPacket69.omnistarEngineModeDescription());
                           textSubscriptionStart.setText(anPacket69.omnistarSubscriptionStart.toString());
                           textSubscriptionExpiry.setText(anPacket69.omnistarSubscriptionExpiry.toString());
                       }
                   }
               }
            });
    }

    protected void createContents()
    {
        // The shell is a child of the main window and uses its icon; SHELL_TRIM gives it the usual
        // title bar, resize and close controls.
        shell = new Shell(main.shell, SWT.SHELL_TRIM);
        shell.setSize(425, 695);
        shell.setText("GNSS Receiver Information");
        shell.setImage(main.shell.getImage());
        // On close, the pending request timer is cancelled (a negative delay in timerExec cancels
        // it), and shell is nulled so update stops touching widgets and open rebuilds them.
        shell.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent disposeEvent) {
                main.display.timerExec(-1, timer);
                shell.dispose();
                shell = null;
            }
        });
        GridLayout gl_shell = new GridLayout(1, false);
        gl_shell.verticalSpacing = 10;
        gl_shell.marginTop = 10;
        gl_shell.marginRight = 10;
        gl_shell.marginLeft = 10;
        gl_shell.marginBottom = 10;
        gl_shell.horizontalSpacing = 10;
        shell.setLayout(gl_shell);

        // Two-column grid: each caption label is right-aligned in the first column and its value
        // label fills the second.
        grpGnssReceiverInformation = new Group(shell, SWT.NONE);
        grpGnssReceiverInformation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        grpGnssReceiverInformation.setText("GNSS Receiver Information");
        grpGnssReceiverInformation.setLayout(new GridLayout(2, false));

        Label lblModel = new Label(grpGnssReceiverInformation, SWT.NONE);
        lblModel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblModel.setText("Model:");

        textModel = new Label(grpGnssReceiverInformation, SWT.NONE);
        textModel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblSerialNumber = new Label(grpGnssReceiverInformation, SWT.NONE);
        lblSerialNumber.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblSerialNumber.setText("Serial Number:");

        textSerialNumber = new Label(grpGnssReceiverInformation, SWT.NONE);
        textSerialNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblFirmwareVersion = new Label(grpGnssReceiverInformation, SWT.NONE);
        lblFirmwareVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblFirmwareVersion.setText("Firmware Version:");

        textFirmwareVersion = new Label(grpGnssReceiverInformation, SWT.NONE);
        textFirmwareVersion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblLicense = new Label(grpGnssReceiverInformation, SWT.NONE);
        lblLicense.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblLicense.setText("License:");

        textLicense = new Label(grpGnssReceiverInformation, SWT.NONE);
        GridData gd_textLicense = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        // Gives the value column a minimum width so long part-number strings are not clipped when
        // the shell is packed.
        gd_textLicense.widthHint = 250;
        textLicense.setLayoutData(gd_textLicense);

        // The shell's single-column layout stacks the groups in creation order: information,
        // license update, then Omnistar/RTX.
        grpGnssReceiverLicense = new Group(shell, SWT.NONE);
        grpGnssReceiverLicense.setLayout(new GridLayout(1, false));
        grpGnssReceiverLicense.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        grpGnssReceiverLicense.setText("GNSS Receiver License Update");

        // Multi-line so a license pasted over several lines can be entered; line breaks are
        // handled when sending.
        textLicenseUpdate = new Text(grpGnssReceiverLicense, SWT.BORDER | SWT.MULTI);
        GridData gd_textLicenseUpdate = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_textLicenseUpdate.heightHint = 60;
        textLicenseUpdate.setLayoutData(gd_textLicenseUpdate);

        Button btnSendLicense = new Button(grpGnssReceiverLicense, SWT.NONE);
        btnSendLicense.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e) {

                try
                {
                    byte[] licenseData;
                    // The Trimble-frame path is taken only once a status packet has been seen with
                    // manufacturer ID 1 and a receiver model other than 4 or 5; otherwise,
                    // including before any packet arrives, the raw-text path is used.
                    if ((anPacket69 != null) && (anPacket69.gnssManufacturerID == 1) && (anPacket69.gnssReceiverModel != 4) && (anPacket69.gnssReceiverModel != 5))
                    {
                        // All newlines, spaces and carriage returns are stripped, so "AB CD\r\nEF"
                        // is sent as "ABCDEF".
                        byte[] licenseText = textLicenseUpdate.getText().replaceAll("[\n \r]", "").getBytes("US-ASCII");
                        // The payload is one leading zero byte followed by the license characters,
                        // so a 40-character license gives a 41-byte payload.
                        TrimblePacket trimblePacket = new TrimblePacket(1+licenseText.length, 0xC1);
                        trimblePacket.data[0] = 0x00;
                        for (int i = 0; i < licenseText.length; i++)
                            trimblePacket.data[i+1] = licenseText[i];
                        licenseData = TrimblePacketDecoder.commPacketEncode(trimblePacket);
                    }
                    else
                    {
                        // Existing CRs are removed first and every LF then becomes CRLF, so
                        // "A\r\nB\n" and "A\nB\n" both become "A\r\nB\r\n" without doubled CRs.
                        licenseData = textLicenseUpdate.getText().replaceAll("[\r]", "").replaceAll("[\n]", "\r\n").getBytes("US-ASCII");
                    }
                    // The whole encoded license (framed or plain) becomes the data of an AN packet
                    // of exactly that length.
                    ANPacket anPacket = new ANPacket(licenseData.length, 0x37);
                    for (int i = 0; i < licenseData.length; i++)
                        anPacket.data[i] = licenseData[i];
                    main.transmitData(ANPacketDecoder.packetEncode(anPacket));
                }
                catch (UnsupportedEncodingException e2)
                {
                    System.out.println(e2);
                }
            }
        });
        btnSendLicense.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        btnSendLicense.setText("Send");

        // Its parent is the information group rather than the shell, so this row appears after the
        // License row inside that group even though it is created later.
        lblRtkAccuracy = new Label(grpGnssReceiverInformation, SWT.NONE);
        lblRtkAccuracy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblRtkAccuracy.setText("RTK Accuracy:");

        textRTKAccuracy = new Label(grpGnssReceiverInformation, SWT.NONE);
        textRTKAccuracy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Group grpOmnistarActivation = new Group(shell, SWT.NONE);
        grpOmnistarActivation.setLayout(new GridLayout(2, false));
        grpOmnistarActivation.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        grpOmnistarActivation.setText("Omnistar/RTX");

        Label lblSerialNumber_1 = new Label(grpOmnistarActivation, SWT.NONE);
        lblSerialNumber_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblSerialNumber_1.setText("Serial Number:");

        textOmnistarSerialNumber = new Label(grpOmnistarActivation, SWT.NONE);
        textOmnistarSerialNumber.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblEngineMode = new Label(grpOmnistarActivation, SWT.NONE);
        lblEngineMode.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblEngineMode.setText("Engine Mode:");

        textEngineMode = new Label(grpOmnistarActivation, SWT.NONE);
        textEngineMode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblSubscriptionStart = new Label(grpOmnistarActivation, SWT.NONE);
        lblSubscriptionStart.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblSubscriptionStart.setText("Subscription Start:");

        textSubscriptionStart = new Label(grpOmnistarActivation, SWT.NONE);
        textSubscriptionStart.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblSubscriptionExpiry = new Label(grpOmnistarActivation, SWT.NONE);
        lblSubscriptionExpiry.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblSubscriptionExpiry.setText("Subscription Expiry:");

        textSubscriptionExpiry = new Label(grpOmnistarActivation, SWT.NONE);
        textSubscriptionExpiry.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        lblSatellite = new Label(grpOmnistarActivation, SWT.NONE);
        lblSatellite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblSatellite.setText("Satellite:");

        // Read-only, so only the listed names can be chosen; selecting index 0 makes Auto the
        // default.
        combolbandSatellite = new Combo(grpOmnistarActivation, SWT.READ_ONLY);
        combolbandSatellite.setItems(lbandSatelliteNames);
        combolbandSatellite.select(0);
        combolbandSatellite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        lblFrequency = new Label(grpOmnistarActivation, SWT.NONE);
        lblFrequency.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblFrequency.setText("Frequency:");

        textFrequency = new Text(grpOmnistarActivation, SWT.BORDER);
        // The value is multiplied by 1,000,000 when sent, so the default 1545.49 is sent as
        // 1545490000, which still fits in a signed 32-bit integer.
        textFrequency.setText("1545.49");
        textFrequency.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        lblBaud = new Label(grpOmnistarActivation, SWT.NONE);
        lblBaud.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblBaud.setText("Baud:");

        textBaud = new Text(grpOmnistarActivation, SWT.BORDER);
        textBaud.setText("2400");
        textBaud.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        btnSendLBand = new Button(grpOmnistarActivation, SWT.NONE);
        btnSendLBand.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e) {

                try
                {
                    // Builds an 11-byte payload: bytes 0–3 are fixed values and the satellite
                    // number, 4–7 the scaled frequency, 8–9 the baud and 10 a fixed trailer.
                    TrimblePacket trimblePacket = new TrimblePacket(11, 0xAD);
                    trimblePacket.data[0] = 1;
                    trimblePacket.data[1] = 11;
                    int index = combolbandSatellite.getSelectionIndex();
                    // Index 0 (Auto) and -1 (no selection) both fall through to 110, the same
                    // value as lbandSatelliteNumbers[0].
                    if (index > 0 && index < lbandSatelliteNumbers.length)
                        trimblePacket.data[2] = (byte)lbandSatelliteNumbers[index];
                    else
                        trimblePacket.data[2] = 110;
                    trimblePacket.data[3] = 64;
                    // A non-numeric frequency or baud throws NumberFormatException, which the
                    // catch below turns into an error dialog, and nothing is sent.
                    TypeConversion.int32ToBytes(trimblePacket.data, 4, (int)(1000000*Double.parseDouble(textFrequency.getText())));
                    TypeConversion.int16ToBytes(trimblePacket.data, 8, Integer.parseInt(textBaud.getText()));
                    trimblePacket.data[10] = 54;

                    // Encoded with packetEncode, whereas the license path uses commPacketEncode,
                    // before being carried as the data of an AN packet.
                    byte[] trimblePacketData = TrimblePacketDecoder.packetEncode(trimblePacket);
                    ANPacket anPacket = new ANPacket(trimblePacketData.length, 0x37);
                    for (int i = 0; i < trimblePacketData.length; i++)
                        anPacket.data[i] = trimblePacketData[i];
                    main.transmitData(ANPacketDecoder.packetEncode(anPacket));
                }
                catch (Exception e1)
                {
                    MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    messageBox.setMessage("The frequency and baud must be numbers.");
                    messageBox.open();
                }
            }
        });
        btnSendLBand.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
        btnSendLBand.setText("Send");

        // Request packet 69 from the device once per second while the window is open
        timer = new Runnable()
        {
            public void run()
            {
                // One-byte request payload, re-encoded on every tick rather than cached.
                ANPacket packet = new ANPacket(1, 1);
                packet.data[0] = 0x45;
                main.transmitData(ANPacketDecoder.packetEncode(packet));

                // Re-scheduling at the end of each run gives a one-second period measured from the
                // end of the previous send.
                main.display.timerExec(1000, this);
            }
        };
        // Runs once immediately so the first request goes out as soon as the window is built;
        // later runs come from timerExec.
        timer.run();
    }
}
