/*
 * Runs the desktop front end for an inertial and GNSS device. It builds an SWT main window with
 * connection controls, status indicators, a satellite count table and an embedded WorldWind globe,
 * then connects over a serial port or a network link. Serial bytes arrive on a listener thread,
 * ANPacketDecoder frames them, and processPacket logs each packet, caches the latest state in
 * anPacket20 and anPacket30, and routes each packet id to the dialog that shows it. Screen updates
 * are throttled by per-view deadline fields and handed to the SWT display thread through
 * asyncExec, or to the AWT thread through SwingUtilities.invokeLater. A one-second SWT timer marks
 * the device lost when packets stop, trims the map track and polls for status packets, while a
 * PortScanner thread refreshes the serial port list whenever nothing is connected.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket23;
import com.nordania.anPackets.ANPacket28;
import com.nordania.anPackets.ANPacket30;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import gov.nasa.worldwind.BasicModel;
import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.awt.WorldWindowGLCanvas;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.layers.Layer;
import gov.nasa.worldwind.layers.LayerList;
import gov.nasa.worldwind.layers.MarkerLayer;
import gov.nasa.worldwind.layers.RenderableLayer;
import gov.nasa.worldwind.layers.placename.PlaceNameLayer;
import gov.nasa.worldwind.render.BasicShapeAttributes;
import gov.nasa.worldwind.render.Material;
import gov.nasa.worldwind.render.Path;
import gov.nasa.worldwind.render.PointPlacemark;
import gov.nasa.worldwind.render.ShapeAttributes;
import gov.nasa.worldwind.render.markers.BasicMarker;
import gov.nasa.worldwind.render.markers.BasicMarkerAttributes;
import gov.nasa.worldwind.render.markers.BasicMarkerShape;
import gov.nasa.worldwind.render.markers.Marker;
import gov.nasa.worldwind.view.orbit.BasicOrbitView;

import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * One instance owns every widget, dialog, connection and cached packet. The nested PortScanner and
 * SerialReader reach these fields through the enclosing instance, and each dialog receives this
 * instance in its constructor.
 */
public class Main {
	
	/**
	 * Used for two things: the period of the repeating SWT timer, and how long after the last
	 * packet (other than id 1) the device still counts as connected. Both are milliseconds
	 * compared against System.currentTimeMillis.
	 */
	protected static final int DEVICE_TIMEOUT = 1000;
	/**
	 * Each redraw period is the minimum gap in milliseconds between updates of one view.
	 * processPacket stores currentTime plus the period in the matching timeout field and skips
	 * updates until the clock passes it. For example, state packets every 20 ms refresh the globe
	 * about every 260 ms, so roughly four times a second.
	 */
	protected static final int WORLDWIND_REDRAW_PERIOD = 250;
	protected static final int AHRS_REDRAW_PERIOD = 40;
	protected static final int STATE_GRAPHS_REDRAW_PERIOD = 100;
	protected static final int POSITION_GRAPH_REDRAW_PERIOD = 200;
	protected static final int SATELLITES_REDRAW_PERIOD = 500;
	protected static final int RAW_SENSORS_REDRAW_PERIOD = 100;
	protected static final int STATUS_REDRAW_PERIOD = 100;
	/**
	 * Spacing for map placemarks of one event flag. A flag that stays set across consecutive state
	 * packets adds at most one placemark per 100 ms.
	 */
	protected static final int EVENT_MINIMUM_PERIOD = 100;
	protected static final int COMMUNICATIONS_REDRAW_PERIOD = 250;
	
	//position history minimum resolution 0.5 meter, as a squared angle in radians
	protected static final double historyResolution = 
	  Math.pow(Math.atan(7.83927971443699e-08),2);
	
	/**
	 * Keys under the Preferences node for this class. Port numbers and network type are stored as
	 * decimal strings and parsed back in createContents.
	 */
	protected static final String PREFERENCE_BAUD_RATE = "BAUD_RATE";
	protected static final String PREFERENCE_SERIAL_PORT = "COM_PORT";
	protected static final String PREFERENCE_NETWORK_ADDRESS = "NETWORK_ADDRESS";
	protected static final String PREFERENCE_NETWORK_PORT = "NETWORK_PORT";
	protected static final String PREFERENCE_NETWORK_TYPE = "NETWORK_TYPE";

	//selected entry of the connection type combo, "Serial" or "Network"
	protected static final String PREFERENCE_CONNECTION_TYPE = "CONNECTION_TYPE";

	//System information
	protected static final int TARGET_DEVICE = 4;
	/**
	 * Both version strings appear only in the About dialog text.
	 */
	protected static final String BUILD_DATE = "7th May 2019";
	protected static final String SOFTWARE_VERSION = "5.0";
	
	/**
	 * The thread that calls open owns display and shell. Other threads must reach widgets through
	 * display.asyncExec or syncExec.
	 */
	protected Display display;
	protected Shell shell;
	protected Combo comboConnectionType, comboPort, comboBaudRate;
	protected Button btnConnect;
	protected Terminal terminal;
	protected RawSensorsGraph rawSensorsGraph;
	protected DeviceInformation deviceInformation;
	protected FirmwareUpdate firmwareUpdate;
	protected MagneticCalibration magneticCalibration;
	protected AttitudeIndicator attitudeIndicatorCanvas;
	protected Model3DView model3dView;
	protected SensorConfiguration sensorConfiguration;
	protected PacketRates packetRates;
	protected PortConfiguration portConfiguration;
	protected FilterOptions filterOptions;
	protected AlignmentConfiguration alignmentConfiguration;
	protected GPIOConfiguration gpioConfiguration;
	protected OdometerConfiguration odometerConfiguration;
	protected Status status;
	protected DetailedSatellites detailedSatellites;
	protected OrientationGraph orientationGraph;	
	protected VelocityAccelerationGraph velocityAccelerationGraph;
	protected PositionGraph positionGraph;	
	protected StatusIndicator connectionIndicator, 
		gnssStatusIndicator, systemHealthIndicator,	headingHealthIndicator;
	protected WorldWindowGLCanvas worldWindCanvas;
	protected LogConverter logConverter;
	protected ResourceBundle messages;
	protected ReferencePositionOffset referencePointOffsets;
	protected GPIOOutputConfiguration gpioOutput;
	protected Table table;
	/**
	 * Null while the dialog does not exist. The menu handlers build it on first use, and its
	 * dispose listener sets the field back to null, so the next click after closing builds a fresh
	 * dialog.
	 */
	protected Shell resetDialog = null;
	protected Shell aboutDialog = null;
	protected ManualInitialisation manualInitialisation;
	protected ConfigurationExport configurationExport;
	protected DualAntennaConfiguration dualAntennaConfiguration;
	protected CommunicationsStatistics communicationsStatistics;
	protected GNSSReceiverInformation gnssReceiverInformation;
	protected HeaveGraph heaveGraph;
	protected NorthSeekingStatus northSeekingStatus;
	protected NTRIPClient ntripclient;
	protected NetworkConnect networkConnect;
	protected GimbalConfiguration gimbalConfiguration;
	protected SerialPassthrough serialPassthrough;
	protected GNSSFirmwareUpdate gnssFirmwareUpdate;
	
	protected Marker vehicleMarker;
	protected MarkerLayer markerLayer;
	protected RenderableLayer positionHistoryLayer;
	/**
	 * The track list is added to, trimmed and cleared only inside SwingUtilities.invokeLater
	 * runnables. All list access therefore happens on the AWT event thread.
	 */
	protected ArrayList<Position> positionHistory;
	protected Path positionHistoryPath;
	/**
	 * True once the globe has panned to the first initialised position. The globe runnable clears
	 * it while the filter reports uninitialised, so the next initialised fix pans again.
	 */
	protected Boolean zoomSet = false;
	/**
	 * Counts timer ticks while a link is open. Reaching 29 triggers a track trim and resets to 0,
	 * so one trim happens every 30 ticks.
	 */
	protected int truncateHistoryCounter = 0;
	
	/**
	 * Valid only while serialConnected is true. A fresh SerialPort object is taken from
	 * getCommPort on each serial connect.
	 */
	protected SerialPort serialPort;
	/**
	 * Non-null exactly while a network link is open. Throughout the class, "a link is open" is
	 * tested as serialConnected or networkConnection being non-null.
	 */
	protected NetworkConnection networkConnection = null;
	
	protected Boolean serialConnected = false;
	protected Boolean serialPortsAvailable;
	
	protected String networkAddress = null;
	/**
	 * Default used when the stored port preference is missing or not a number.
	 */
	protected int networkPort = 16718;
	protected int networkConnectionType = 0; //0 - TCP Client, 1 - TCP Server, 2 - UDP Client, 3 - UDP Server
	
	/**
	 * Set by processPacket on any packet other than id 1. It is cleared by the timer once the
	 * deadline passes, by setConnected(false) and by shell disposal. bootloaderMode follows the
	 * last boot mode packet.
	 */
	protected Boolean deviceConnection = false; //true if data packets are being received
	protected Boolean bootloaderMode = false;

	/**
	 * Id of the last logged packet in the range 20 to 179 (excluding 60 and 61). Starting at 179
	 * makes the first such packet with an id above 21 begin a cycle and get a time packet before
	 * it.
	 */
	int lastPacketId = 179;
	/**
	 * Local clock minus device UTC in milliseconds, taken from state packets. Log time stamps
	 * subtract it so that they follow device time.
	 */
	long timeOffset = 0;
	
	/**
	 * Absolute millisecond deadlines. They start at zero, so the first packet of each kind always
	 * updates its view.
	 */
	protected long deviceConnectionTimeout = 0;
	protected long worldWindRedrawTimeout = 0;
	protected long ahrsRedrawTimeout = 0;
	protected long satellitesRedrawTimeout = 0;
	protected long rawSensorsRedrawTimeout = 0;
	protected long stateGraphsRedrawTimeout = 0;
	protected long positionGraphRedrawTimeout = 0;
	protected long statusRedrawTimeout = 0;
	protected long orientationStandardDeviationTimeout = 0;
	protected long event1Timeout = 0;
	protected long event2Timeout = 0;
	protected long communicationsRedrawTimeout = 0;
	
	/**
	 * Time of the last heading lock seen by updateHeadingIndicator. Zero means no lock since start
	 * or since the timer last found the device gone, and it suppresses the elapsed-time label.
	 */
	protected long lastHeadingLockTime = 0;
	
	//latest packet data
	protected ANPacket20 anPacket20 = new ANPacket20();
	/**
	 * Replaced from the packet thread while queued GUI runnables read it later. Each runnable
	 * therefore shows the counts current when it runs.
	 */
	protected ANPacket30 anPacket30 = new ANPacket30();

	protected Preferences preferences;
    /**
     * Cached copies of the stored serial preferences. The connect handler compares against them
     * and refreshes them whenever it writes new values.
     */
    private String preferenceBaudRate, preferenceSerialPort;
    
    /**
     * Non-null only between a successful log open in setConnected(true) and the close in
     * setConnected(false). processPacket writes every packet while it is set. logFilename keeps
     * the path after closing so that the log converter can use it.
     */
    protected BufferedOutputStream logFileStream = null;
    protected String logFilename = null;
	/**
	 * Set only by the command-line argument. It adds the terminal menu and the title suffix,
	 * writes logs to the working directory and prints time jumps.
	 */
	protected static Boolean debugging = false;
    protected static Boolean development = false;

    //Init settings
    protected Boolean requestGNSSHotStart = true;
    
    /**
     * Assigned by the background thread started in createContents. It stays null until that
     * constructor returns.
     */
    protected LeapSecondsUtil leapSecondsUtil;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String[] args) {
		//parse the run command arguments
		if (args.length == 1)
		{
			// Exact, case-sensitive match. Any other single argument, or any other number of
			// arguments, leaves debugging off.
			if(args[0].compareTo("debugging") == 0)
			{
				debugging = true;
				System.out.println("Debugging active");
			}
		}
		
		try {
			Main window = new Main();
			window.open();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Ends the JVM once the window loop returns or setup throws. This also stops the
		// PortScanner loop and any serial close or leap seconds thread still running.
		System.exit(0);
	}

	/**
	 * Open the window.
	 */
	public void open() {
		// createContents must run after the display exists, because images and widgets are created
		// on it. The loop then dispatches events, including every asyncExec runnable and timer
		// callback, until the shell is disposed.
		display = Display.getDefault();
		createContents();
		shell.pack();
		shell.open();
		shell.layout();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
	
	/**
	 * Three states: 0 red when no packets arrive, 1 orange in bootloader mode, 2 green otherwise.
	 * It touches widgets, so callers on the packet thread wrap it in asyncExec.
	 */
	protected void updateConnectionIndicator()
	{
		if(deviceConnection)
		{
			if(bootloaderMode)
				connectionIndicator.setState(1, StatusIndicator.ORANGE, messages.getString("bootloader"));
			else
				connectionIndicator.setState(2, StatusIndicator.GREEN, messages.getString("connected"));
		}
		else
		{
			connectionIndicator.setState(0, StatusIndicator.RED, messages.getString("no_connection"));
		}
	}

	/**
	 * Alerts are checked in a fixed priority order, and the first match wins. For example, with
	 * systemFailure and lowVoltageAlarm both set, only state 2 "system failure" shows. State 1
	 * covers no connection or bootloader mode.
	 */
	protected void updateSystemHealthIndicator()
	{
		if(deviceConnection && !bootloaderMode)
		{
			if(anPacket20.status.statusAlert)
			{
				if(anPacket20.status.systemFailure)
				{
					systemHealthIndicator.setState(2, StatusIndicator.RED, messages.getString("system_failure"));
				}
				else if(anPacket20.status.accelerometerSensorFailure || 
						anPacket20.status.gyroscopeSensorFailure ||
						anPacket20.status.magnetometerSensorFailure ||
						anPacket20.status.pressureSensorFailure)
				{		
					systemHealthIndicator.setState(3, StatusIndicator.RED, messages.getString("sensor_failure"));					
				}
				else if(anPacket20.status.gnssFailure)
				{
					systemHealthIndicator.setState(4, StatusIndicator.RED, messages.getString("gnss_failure"));
				}
				else if(anPacket20.status.lowVoltageAlarm || anPacket20.status.highVoltageAlarm)
				{
					systemHealthIndicator.setState(5, StatusIndicator.RED, messages.getString("voltage_alarm"));
				}
				else if(anPacket20.status.minimumTemperatureAlarm || anPacket20.status.maximumTemperatureAlarm)
				{
					systemHealthIndicator.setState(6, StatusIndicator.RED, messages.getString("temperature_alarm"));
				}
				else if(anPacket20.status.accelerometerOverRange || 
						anPacket20.status.gyroscopeOverRange ||
						anPacket20.status.magnetometerOverRange ||
						anPacket20.status.pressureOverRange)
				{
					systemHealthIndicator.setState(7, StatusIndicator.ORANGE, messages.getString("sensor_overrange"));
				}
				else if(anPacket20.status.dataOverflowAlarm)
				{
					systemHealthIndicator.setState(8, StatusIndicator.ORANGE, messages.getString("data_overrun"));
				}
				else if(anPacket20.status.gnssAntennaAlarm)
				{
					systemHealthIndicator.setState(9, StatusIndicator.ORANGE, messages.getString("antenna_connection"));
				}
				else
				{
					// Reached when statusAlert is set but none of the specific flags above are
					// set.
					systemHealthIndicator.setState(10, StatusIndicator.RED, messages.getString("failure"));
				}		
			}			
			else
			{
				// Without an alert, readiness decides the state. Filter readiness is checked
				// before heading, and only when both hold is the indicator green.
				if(!(anPacket20.status.insFilterInitialised &&
						anPacket20.status.orientationFilterInitialised))
				{
					systemHealthIndicator.setState(11, StatusIndicator.ORANGE, messages.getString("filter_not_ready"));
				}
				else if(!anPacket20.status.headingInitialised)
				{
					systemHealthIndicator.setState(12, StatusIndicator.ORANGE, messages.getString("heading_not_ready"));
				}
				else
				{
					systemHealthIndicator.setState(0, StatusIndicator.GREEN, messages.getString("healthy"));
				}
			}
		}
		else
		{
			systemHealthIndicator.setState(1, StatusIndicator.RED, messages.getString("unknown"));
		}
	}
	
	/**
	 * Fix types 1 to 7 map one-to-one onto states 1 to 7. Only the 2D fix is orange. With gnssFix
	 * set and any other type value, no branch runs and the indicator keeps its previous state.
	 */
	protected void updateGnssFixIndicator()
	{
		if(anPacket20.status.gnssFix)
		{
			if(anPacket20.status.gnssFixType == 1)
			{
				gnssStatusIndicator.setState(1, StatusIndicator.ORANGE, messages.getString("2d_fix"));				
			}
			else if(anPacket20.status.gnssFixType == 2)
			{
				gnssStatusIndicator.setState(2, StatusIndicator.GREEN, messages.getString("3d_fix"));				
			}
			else if(anPacket20.status.gnssFixType == 3)
			{
				gnssStatusIndicator.setState(3, StatusIndicator.GREEN, messages.getString("sbas_fix"));				
			}
			else if(anPacket20.status.gnssFixType == 4)
			{
				gnssStatusIndicator.setState(4, StatusIndicator.GREEN, messages.getString("differential_fix"));				
			}
			else if(anPacket20.status.gnssFixType == 5)
			{
				gnssStatusIndicator.setState(5, StatusIndicator.GREEN, messages.getString("omnistar_fix"));				
			}
			else if(anPacket20.status.gnssFixType == 6)
			{
				gnssStatusIndicator.setState(6, StatusIndicator.GREEN, messages.getString("rtk_float_fix"));				
			}
			else if(anPacket20.status.gnssFixType == 7)
			{
				gnssStatusIndicator.setState(7, StatusIndicator.GREEN, messages.getString("rtk_fixed_fix"));				
			}
		}
		else
		{
			gnssStatusIndicator.setState(0, StatusIndicator.RED, messages.getString("no_fix"));			
		}
	}	

	protected void updateHeadingIndicator()
	{
		// Magnitude of the three velocity components. It is used below so that velocity heading
		// only counts as locked while moving faster than 1.25.
		float speed = (float) Math.sqrt(
				anPacket20.velocity[0] * anPacket20.velocity[0] + 
				anPacket20.velocity[1] * anPacket20.velocity[1] +
				anPacket20.velocity[2] * anPacket20.velocity[2]);

		if(anPacket20.status.headingInitialised && deviceConnection && !bootloaderMode)
		{
			// Heading counts as locked if magnetometers or external heading are active, or if
			// velocity heading is active with a fix type above 1 (3D or better in the fix mapping)
			// and speed above 1.25.
			if(anPacket20.status.magnetometersActive ||
				(anPacket20.status.velocityHeadingActive && anPacket20.status.gnssFixType > 1 && speed > 1.25) ||
				anPacket20.status.externalHeadingActive)
			{
				headingHealthIndicator.setState(1, StatusIndicator.GREEN, "Heading\nLocked");
				lastHeadingLockTime = System.currentTimeMillis();
			}
			else
			{
				// Whole seconds since the last lock, by integer division. For example, 45 500 ms
				// gives 45.
				long lastLock = (System.currentTimeMillis() - lastHeadingLockTime)/1000;
				
				// Under a minute the state is 2 plus the seconds, e.g. 45 s gives state 47 and
				// label "45s". The lastHeadingLockTime check keeps a never-locked heading from
				// showing a huge elapsed time.
				if((lastLock < 60) && (lastHeadingLockTime > 0))
				{
					headingHealthIndicator.setState(2 + (int) lastLock, 
							StatusIndicator.ORANGE, "Heading\nUnlocked\n" + lastLock + "s");
				}
				else if((lastLock < 3600) && (lastHeadingLockTime > 0))
				{
					headingHealthIndicator.setState(2 + (int) (lastLock/60), 
							StatusIndicator.ORANGE, "Heading\nUnlocked\n" + lastLock/60 + "m");
				}
				else
				{
					// Used after an hour without lock, or when no lock time is recorded.
					headingHealthIndicator.setState(2, StatusIndicator.ORANGE, "Heading\nUnlocked");
				}
			}		
		}
		else
		{
			headingHealthIndicator.setState(0, StatusIndicator.RED, "Heading\nInvalid");
		}
	}	

	/**
	 * Tells the user, over the given window, that a value typed there is not a number.
	 */
	void showInvalidNumber(Shell parent)
	{
		// Parented to the calling dialog so the error appears over it. open blocks until the user
		// dismisses the box.
		MessageBox messageBox = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK);
		messageBox.setText(messages.getString("error"));
		messageBox.setMessage(messages.getString("invalid_number"));
		messageBox.open();
	}

	/**
	 * Write data to open serial port, disconnects if unsuccessful
	 * @param data The data to be transmitted.
	 */
	protected synchronized void transmitData(byte[] data)
	{
		if(serialConnected)
		{
			// writeBytes returns the number of bytes written, or -1 on error. Anything other than
			// the full length is treated as a lost port.
			if(serialPort.writeBytes(data, data.length) != data.length)
			{
				// The serial reader thread transmits too; disconnection runs on the SWT display thread.
				display.asyncExec(new Runnable() {
					public void run() {
						disconnect();
					}
				});
			}
		}

		// Checked independently of the serial branch, so data goes to whichever link is open.
		if(networkConnection != null)
		{
			networkConnection.transmitData(data);
		}
	}
	
	/**
	 * Closes whichever link is open and then resets the window through setConnected(false). That
	 * reset runs even when nothing was open, which is how failed connect attempts restore the
	 * controls.
	 */
	protected void disconnect()
	{
		//close serial port if previous connection with port
		if(serialConnected)
		{			
			// Cleared before the close thread starts, so transmitData and PortScanner treat the
			// port as gone immediately.
			serialConnected = false;
			
			try
			{
				//the serial port is closed in a separate thread
				Thread serialDisconnectThread = new Thread(new Runnable() { 
					public void run()  { 
						// Removing the listener first stops SerialReader callbacks before the port
						// closes. The close runs off the SWT thread so that a slow driver does not
						// freeze the window.
						serialPort.removeDataListener();
						serialPort.closePort();
					} });
				
				serialDisconnectThread.start();
				
			}
			catch(Exception e)
			{
			}
			
		}
		else if(networkConnection != null)
		{
			// stop is called before the field is cleared. The field going null is what re-enables
			// port scanning and lets the connect button start a new link.
			networkConnection.stop();
			networkConnection = null;
		}
		
		setConnected(false);	
	}	

	protected void setConnected(Boolean connected)
	{
		/* Enables all components when connected */
		if(connected)
		{
			// The connect button becomes a disconnect button, and the port and baud selectors are
			// locked while the link is open.
			btnConnect.setEnabled(true);
			btnConnect.setText(messages.getString("disconnect"));
			comboPort.setEnabled(false);
			comboBaudRate.setEnabled(false);
			
			firmwareUpdate.setConnected(true);
			
			//request boot mode packet
			ANPacket packet = new ANPacket(1,1);
			// Data byte 2 matches the id that processPacket handles as the boot mode packet, so
			// the reply sets bootloaderMode and the connection indicator.
			packet.data[0] = 2;
			transmitData(ANPacketDecoder.packetEncode(packet));
			
			// The log name carries the connect time, formatted by the pattern below, so each
			// connection writes its own .anpp file.
			DateFormat df = new SimpleDateFormat("yy-MM-dd_HH-mm-ss");
			logFilename = "SpatialLog_" + df.format(new Date()) + ".anpp";

			try
			{
				// The code source location is decoded from URL escapes. Then "file:" is removed
				// and the last two path segments are cut off. For example,
				// /opt/app/lib/manager.jar becomes /opt/app/, so the log sits one folder above the
				// jar's folder.
				String jarPath = URLDecoder.decode
						(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
				jarPath = jarPath.replace("file:", "");
				jarPath = jarPath.substring(0, jarPath.lastIndexOf("/"));
				jarPath = jarPath.substring(0, jarPath.lastIndexOf("/")) + "/";
				
				//write log to the working directory when debugging
				if(debugging)
				{
					// An empty prefix makes the log path relative to the working directory.
					jarPath = "";
				}
				
				logFilename = jarPath + logFilename;
				// FileOutputStream creates or truncates the file. If opening fails, the trace is
				// printed, logFileStream stays null and processPacket skips logging for this
				// connection.
				logFileStream = 
					new BufferedOutputStream(
							new FileOutputStream(logFilename));					
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Network connect controls are disabled while this connection is open, for both serial
			// and network links.
			networkConnect.disable(true);
		}
		
		/* Disables all components when disconnected */
		else
		{
			if(logFileStream != null)
			{
				try
				{
					// Closing the buffered stream flushes any packets still held in its buffer to
					// the file.
					logFileStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				logFileStream = null;
			}
			
			btnConnect.setText(messages.getString("connect"));
			comboPort.setEnabled(true);
			comboBaudRate.setEnabled(true);
			
			// Clearing deviceConnection first makes the three update methods below show their "no
			// connection" states. The satellite counts in rows 0 to 4 drop to 0.
			deviceConnection = false;
			updateConnectionIndicator();
			updateSystemHealthIndicator();
			anPacket20.status.gnssFix = false;
			updateGnssFixIndicator();
			table.getItem(0).setText(1, "0");
			table.getItem(1).setText(1, "0");
			table.getItem(2).setText(1, "0");
			table.getItem(3).setText(1, "0");
			table.getItem(4).setText(1, "0");
			updateHeadingIndicator();
			
			firmwareUpdate.setConnected(false);
			// Hands the log that was just closed to the log converter.
			logConverter.setLogFilename(logFilename);
			networkConnect.disconnect();
			networkConnect.disable(false);
		}
	}
	
	/**
	 * Create contents of the window.
	 */
	protected void createContents() {

		// Loads MessagesBundle from the classpath. If it is missing, getBundle throws and main
		// prints the trace and exits.
		messages = ResourceBundle.getBundle("MessagesBundle");

		//import user preferences
		preferences = Preferences.userNodeForPackage(this.getClass());
		preferenceBaudRate = preferences.get(PREFERENCE_BAUD_RATE, "");
		preferenceSerialPort = preferences.get(PREFERENCE_SERIAL_PORT, "");
        networkAddress = preferences.get(PREFERENCE_NETWORK_ADDRESS, "");
        String portString = preferences.get(PREFERENCE_NETWORK_PORT, "");
        String networkType = preferences.get(PREFERENCE_NETWORK_TYPE, "");
		try
		{
			// Both parses share one try. An empty or non-numeric port skips both assignments,
			// keeping the defaults 16718 and 0. A valid port with a bad type keeps the new port
			// and type 0.
			networkPort = Integer.parseInt(portString);
			networkConnectionType = Integer.parseInt(networkType);
		}
		catch (NumberFormatException e)
		{
		}

		shell = new Shell();
		shell.setImage(new Image(display, Main.class.getResourceAsStream("/images/an_icon.png")));
		shell.setSize(900, 900);
		String programTitle = "Spatial FOG Manager";
		if(debugging)
		{
			programTitle += " Debugging";
		}
		shell.setText(programTitle);
		// Three columns: communications group, attitude indicator and status group on the first
		// row; map buttons below the first column; the globe spanning all three columns at the
		// bottom.
		shell.setLayout(new GridLayout(3, false));
		
		shell.addDisposeListener(new DisposeListener() {
			// Runs when the window closes. It disconnects an open link so that the serial port is
			// released and the log file is closed.
			public void widgetDisposed(DisposeEvent disposeEvent) {
				deviceConnection = false;
				if(serialConnected || networkConnection != null)
				{
					disconnect();
				}
			}
		});
		
		Group grpSerialPort = new Group(shell, SWT.NONE);
		GridLayout gl_grpSerialPort = new GridLayout(2, false);
		gl_grpSerialPort.marginHeight = 10;
		gl_grpSerialPort.marginWidth = 10;
		gl_grpSerialPort.horizontalSpacing = 10;
		grpSerialPort.setLayout(gl_grpSerialPort);
		grpSerialPort.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		grpSerialPort.setText("Communications");
		
		connectionIndicator = new StatusIndicator(grpSerialPort, 0);
		// Spans four rows of the two-column group, so the type, port, baud and button controls
		// stack in the second column beside it.
		connectionIndicator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, 
				true, true, 1, 4));	

		comboConnectionType = new Combo(grpSerialPort, SWT.READ_ONLY);
		GridData gd_comboConnType = 
				new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_comboConnType.widthHint = 150;
		comboConnectionType.setLayoutData(gd_comboConnType);
		comboConnectionType.setItems(new String[] {"Serial", "Network"});

		comboPort = new Combo(grpSerialPort, SWT.NONE);
		GridData gd_combo = 
				new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_combo.widthHint = 150;
		comboPort.setLayoutData(gd_combo);
		serialPortsAvailable = false;
		
		comboBaudRate = new Combo(grpSerialPort, SWT.NONE);
		GridData gd_combo_1 = 
				new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_combo_1.widthHint = 150;
		comboBaudRate.setLayoutData(gd_combo_1);

		comboConnectionType.addModifyListener(new ModifyListener() {
			// Rebuilds the port and baud selectors for the chosen link type. In serial mode the
			// port list and connect button stay disabled until PortScanner finds ports. In network
			// mode the port combo holds a host and the baud combo holds the port number.
			public void modifyText(ModifyEvent arg0) {
				if(comboConnectionType.getSelectionIndex() == 0)
				{
					//set to serial port connection
					comboPort.removeAll();
					comboPort.add(messages.getString("no_serial_ports"));
					comboPort.select(0);
					comboPort.setEnabled(false);
					btnConnect.setEnabled(false);
					comboBaudRate.setItems(new String[]{"1200","2400","4800","9600",
							"19200","38400","57600","115200","230400","250000","460800","500000",
							"800000","921600","1000000","1250000","2000000"});
					int baudIndex = comboBaudRate.indexOf(preferenceBaudRate);
					if(baudIndex != -1)
					{
						comboBaudRate.select(baudIndex);
					}
					else
					{
						// Index 7 is "115200", used when the stored baud rate is not in the list.
						comboBaudRate.select(7);
					}
				}
				else if(comboConnectionType.getSelectionIndex() == 1)
				{
					//set to network connection
					comboPort.removeAll();
					// The stored address is prefilled unless it equals the text "Network".
					// Otherwise the editable combo starts empty for typing.
					if(networkAddress != null)
					{
						if(!networkAddress.equals("Network"))
						{
							comboPort.add(networkAddress);
							comboPort.select(0);
						}
					}
					comboPort.setEnabled(true);
					comboBaudRate.removeAll();
					comboBaudRate.add(Integer.toString(networkPort));
					comboBaudRate.select(0);
					btnConnect.setEnabled(true);
				}
			}
		});

		btnConnect = new Button(grpSerialPort, SWT.NONE);
		GridData gd_btnConnect = 
				new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_btnConnect.widthHint = 150;
		btnConnect.setLayoutData(gd_btnConnect);
		btnConnect.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With no link open the button connects; otherwise it disconnects.
				if (!serialConnected && networkConnection == null)
				{
					try {
						String baudRate = comboBaudRate.getText();
						String port = comboPort.getText();

						// Index 1 is "Network". In that case the baud combo text is the port
						// number and the port combo text is the host.
						if(comboConnectionType.getSelectionIndex() == 1)
						{
							//network connection
							try
							{
								// Preferences are written and flushed only when port, address or
								// connection type differ from what is stored, avoiding a write on
								// every connect.
								if(!String.valueOf(networkPort).equals(baudRate) ||
										!networkAddress.equals(port) || 
										!comboConnectionType.getText().equals(preferences.get(PREFERENCE_CONNECTION_TYPE, "")))
								{
									//store connection type and baud rate
									preferences.put(PREFERENCE_CONNECTION_TYPE, comboConnectionType.getText());
									preferences.put(PREFERENCE_NETWORK_ADDRESS, port);
									preferences.put(PREFERENCE_NETWORK_PORT, baudRate);
									preferences.flush();									
								}
								
								networkAddress = port;
								// A non-numeric port throws NumberFormatException. It is not
								// caught by the inner handlers, so the outer catch calls
								// disconnect.
								networkPort = Integer.parseInt(baudRate);

								InetAddress address = null;
								Boolean udpConnection = false;
								
								// Type 0 (TCP client) resolves the host and then reaches the
								// shared break by falling into case 1. TCP server (1) and UDP
								// server (3) keep a null address. UDP client (2) resolves the host
								// and sets the UDP flag.
								switch(networkConnectionType)
								{
								case 0:
									address = InetAddress.getByName(networkAddress);
								case 1:
								default:
									break;
								case 2:
									udpConnection = true;
									address = InetAddress.getByName(networkAddress);
									break;
								case 3:
									udpConnection = true;
									break;
								}
								
								// setConnected(true) runs only after the NetworkConnection
								// constructor returns. A host lookup or socket failure skips it
								// and leaves the window disconnected.
								networkConnection = new NetworkConnection(address, networkPort, udpConnection,
										networkConnect);								
								setConnected(true);
							} 
							catch (UnknownHostException e1) 
							{
							} 
							catch (IOException e1) 
							{
							}
						}
						else
						{
							//serial port connection	
							if(!preferenceBaudRate.equals(baudRate) || 
									!preferenceSerialPort.equals(port) ||  
										!comboConnectionType.getText().equals(preferences.get(PREFERENCE_CONNECTION_TYPE, "")))
							{
								//store connection type, comm port and baud rate
								preferences.put(PREFERENCE_CONNECTION_TYPE, comboConnectionType.getText());
								// The cached preference fields are updated with the stored values,
								// so the next connect compares against what was just saved.
								preferences.put(PREFERENCE_SERIAL_PORT, port);
								preferences.put(PREFERENCE_BAUD_RATE, baudRate);
								preferenceSerialPort = port;
								preferenceBaudRate = baudRate;
								preferences.flush();
							}
							
							serialPort = SerialPort.getCommPort(port);
							// 8 data bits, one stop bit and no parity, matching jSerialComm's
							// ONE_STOP_BIT and NO_PARITY constants. parseInt throws for a
							// non-numeric baud entry, which leads to disconnect below.
							serialPort.setComPortParameters(
									Integer.parseInt(baudRate), 8, 1, 0);
							if(!serialPort.openPort(0))
							{
								throw new IOException("Cannot open port " + port);
							}
							// jSerialComm calls the listener on its own thread, so everything
							// SerialReader triggers, including processPacket, runs off the SWT
							// thread.
							serialPort.addDataListener(new SerialReader());
							
							// The connected flag is set only after the port opened. Any exception
							// here, or a port that does not open, leads to disconnect below.
							serialConnected = true;
							setConnected(true);
							
							networkConnect.disable(true);
						}			
					} catch (Exception e3) 
					{
						// Any failure while connecting is printed and followed by disconnect,
						// which resets the controls.
						System.out.println(e3);
						disconnect();
					}
				} else {
					disconnect();
				}
			}
		});
		btnConnect.setText(messages.getString("connect"));
		
		// Starts with Network selected only if that was the last stored connection type; otherwise
		// Serial.
		if(preferences.get(PREFERENCE_CONNECTION_TYPE, "").compareTo("Network") == 0)
		{
			comboConnectionType.select(1);
		}
		else
		{
			comboConnectionType.select(0);
		}
		// Paints the red "no connection" state before the window opens.
		updateConnectionIndicator();
		
		//initialise dialog shells
		terminal = new Terminal(this);
		rawSensorsGraph  = new RawSensorsGraph(this);
		deviceInformation = new DeviceInformation(this);
		firmwareUpdate = new FirmwareUpdate(this);
		magneticCalibration = new MagneticCalibration(this);
		sensorConfiguration = new SensorConfiguration(this);
		packetRates = new PacketRates(this);
		portConfiguration = new PortConfiguration(this);
		filterOptions = new FilterOptions(this);
		alignmentConfiguration = new AlignmentConfiguration(this);
		gpioConfiguration = new GPIOConfiguration(this);
		odometerConfiguration = new OdometerConfiguration(this);
		status = new Status(this);
		orientationGraph = new OrientationGraph(this);
		velocityAccelerationGraph = new VelocityAccelerationGraph(this);
		positionGraph = new PositionGraph(this);
		detailedSatellites = new DetailedSatellites(this);
		logConverter = new LogConverter(this);
		referencePointOffsets = new ReferencePositionOffset(this);
		gpioOutput = new GPIOOutputConfiguration(this);
		manualInitialisation = new ManualInitialisation(this);
		configurationExport = new ConfigurationExport(this);
		model3dView = new Model3DView(this);
		dualAntennaConfiguration = new DualAntennaConfiguration(this);
		communicationsStatistics = new CommunicationsStatistics(this);
		gnssReceiverInformation = new GNSSReceiverInformation(this);
		heaveGraph = new HeaveGraph(this);
		northSeekingStatus = new NorthSeekingStatus(this);
		ntripclient = new NTRIPClient(this);
		networkConnect = new NetworkConnect(this);
		gimbalConfiguration = new GimbalConfiguration(this);
		serialPassthrough = new SerialPassthrough(this);
		gnssFirmwareUpdate = new GNSSFirmwareUpdate(this);

		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		
		MenuItem mntmFile = new MenuItem(menu, SWT.CASCADE);
		mntmFile.setText(messages.getString("file_menu"));
		
		Menu menuFile = new Menu(mntmFile);
		mntmFile.setMenu(menuFile);
		
		MenuItem mntmExit = new MenuItem(menuFile, SWT.NONE);
		mntmExit.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
		mntmExit.setText(messages.getString("exit"));
		
		MenuItem mntmViews = new MenuItem(menu, SWT.CASCADE);
		mntmViews.setText(messages.getString("view_menu"));
		
		Menu menuViews = new Menu(mntmViews);
		mntmViews.setMenu(menuViews);
		
		MenuItem mntmDeviceInformation = new MenuItem(menuViews, SWT.NONE);
		mntmDeviceInformation.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deviceInformation.open();
			}
		});
		mntmDeviceInformation.setText(messages.getString("device_information"));
		
		MenuItem mntmStatus = new MenuItem(menuViews, SWT.None);
		mntmStatus.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {			
				status.open();
			}
		});
		mntmStatus.setText(messages.getString("status"));		
		
		MenuItem mntmSatellites = new MenuItem(menuViews, SWT.None);
		mntmSatellites.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {			
				detailedSatellites.open();
			}
		});
		mntmSatellites.setText(messages.getString("satellites"));		
		
		MenuItem mntmRawSensors = new MenuItem(menuViews, SWT.NONE);
		mntmRawSensors.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				rawSensorsGraph.open();
			}
		});
		mntmRawSensors.setText(messages.getString("raw_sensors"));
		
		MenuItem mntmOrientation = new MenuItem(menuViews, SWT.None);
		mntmOrientation.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {			
				orientationGraph.open();
			}
		});
		mntmOrientation.setText(messages.getString("orientation"));		
		
		MenuItem mntmPosition = new MenuItem(menuViews, SWT.None);
		mntmPosition.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {			
				positionGraph.open();
			}
		});
		mntmPosition.setText(messages.getString("position"));
		
		MenuItem mntmVelocityAndAcceleration = new MenuItem(menuViews, SWT.None);
		mntmVelocityAndAcceleration.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				velocityAccelerationGraph.open();
			}
		});
		mntmVelocityAndAcceleration.setText(messages.getString("velocity_and_acceleration"));
		
		MenuItem mntm3dModel = new MenuItem(menuViews, SWT.None);
		mntm3dModel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				model3dView.open();
			}
		});
		mntm3dModel.setText(messages.getString("model_3d"));

		MenuItem mntmCommunications = new MenuItem(menuViews, SWT.None);
		mntmCommunications.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				communicationsStatistics.open();
			}
		});
		mntmCommunications.setText("Communications");
			
		MenuItem mntmGNSSReceiverInformation = new MenuItem(menuViews, SWT.None);
		mntmGNSSReceiverInformation.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {			
				gnssReceiverInformation.open();
			}
		});
		mntmGNSSReceiverInformation.setText("GNSS Receiver Information");
		
		MenuItem mntmHeave = new MenuItem(menuViews, SWT.None);
		mntmHeave.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {			
				heaveGraph.open();
			}
		});
		mntmHeave.setText("Heave");
		
		MenuItem mntmNorthSeekingStatus = new MenuItem(menuViews, SWT.None);
		mntmNorthSeekingStatus.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {			
				northSeekingStatus.open();
			}
		});
		mntmNorthSeekingStatus.setText("North Seeking Status");

		MenuItem mntmConfiguration = new MenuItem(menu, SWT.CASCADE);
		mntmConfiguration.setText(messages.getString("configuration"));
		
		Menu menuConfiguration = new Menu(mntmConfiguration);
		mntmConfiguration.setMenu(menuConfiguration);
		
		MenuItem mntmConfigurationExport = new MenuItem(menuConfiguration, SWT.None);
		mntmConfigurationExport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				configurationExport.open();
			}
		});
		mntmConfigurationExport.setText(messages.getString("configuration_export"));
		
		MenuItem mntmFilter = new MenuItem(menuConfiguration, SWT.NONE);
		mntmFilter.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				filterOptions.open();
			}
		});
		mntmFilter.setText(messages.getString("filter_options"));
		
		MenuItem mntmPackets = new MenuItem(menuConfiguration, SWT.None);
		mntmPackets.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {			
				packetRates.open();
			}
		});
		mntmPackets.setText(messages.getString("packet_rates"));
		
		MenuItem mntmAlignment = new MenuItem(menuConfiguration, SWT.None);
		mntmAlignment.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				alignmentConfiguration.open();
			}
		});
		mntmAlignment.setText(messages.getString("alignment"));
		
		MenuItem mntmSerialPort = new MenuItem(menuConfiguration, SWT.None);
		mntmSerialPort.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {			
				portConfiguration.open();
			}
		});
		mntmSerialPort.setText(messages.getString("baud_rates"));
		
		MenuItem mntmGpios = new MenuItem(menuConfiguration, SWT.None);
		mntmGpios.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				gpioConfiguration.open();
			}
		});
		mntmGpios.setText(messages.getString("gpios"));
		
		MenuItem mntmSensorRanges = new MenuItem(menuConfiguration, SWT.None);
		mntmSensorRanges.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				sensorConfiguration.open();
			}
		});
		mntmSensorRanges.setText(messages.getString("sensor_ranges"));
		
		MenuItem mntmOdometer = new MenuItem(menuConfiguration, SWT.None);
		mntmOdometer.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				odometerConfiguration.open();				
			}
		});
		mntmOdometer.setText(messages.getString("odometer"));
		
		MenuItem mntmReset = new MenuItem(menuConfiguration, SWT.None);
		mntmReset.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Built on first use with three buttons, then reused while open. Clicking the menu
				// again only reopens the existing shell.
				if(resetDialog == null)
				{
					resetDialog = new Shell(shell);
					resetDialog.setText(messages.getString("reset"));
					resetDialog.setImage(new Image(display, Main.class.getResourceAsStream("/images/an_icon.png")));
					GridLayout gl_dialog = new GridLayout(1, false);
					gl_dialog.marginTop = 20;
					gl_dialog.marginRight = 20;
					gl_dialog.marginLeft = 20;
					gl_dialog.marginBottom = 20;
					gl_dialog.verticalSpacing = 20;
					resetDialog.setLayout(gl_dialog);
					
					resetDialog.addDisposeListener(new DisposeListener() {
						// Clearing the field lets the next menu click rebuild the dialog.
						public void widgetDisposed(DisposeEvent disposeEvent) {
							resetDialog.dispose();
							resetDialog = null;
						}
					});
					
					Button btnReset = new Button(resetDialog, SWT.NONE);
					btnReset.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent arg0) {
	 	   					// Reset and cold start each send a packet with four fixed data bytes.
	 	   					// Neither asks for confirmation.
	 	   					ANPacket anPacket = new ANPacket(4, 5);
		   					anPacket.data[0] = (byte) 0x7E;
		   					anPacket.data[1] = 0x7A;
		   					anPacket.data[2] = 5;
		   					anPacket.data[3] = 0x21;
		   					transmitData(ANPacketDecoder.packetEncode(anPacket));							
						}
					});
					btnReset.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
					btnReset.setText(messages.getString("reset"));
					
					Button btnColdStart = new Button(resetDialog, SWT.NONE);
					btnColdStart.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent arg0) {
		 	   					ANPacket anPacket = new ANPacket(4, 5);
			   					anPacket.data[0] = (byte) 0xB7;
			   					anPacket.data[1] = 0x38;
			   					anPacket.data[2] = 0x5D;
			   					anPacket.data[3] = (byte) 0x9A;
			   					transmitData(ANPacketDecoder.packetEncode(anPacket));							
						}
					});
					btnColdStart.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
					btnColdStart.setText("Cold Start Reset");
					
					Button btnFactoryRestore = new Button(resetDialog, SWT.NONE);
					btnFactoryRestore.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent arg0) {
							MessageBox messageBox = new MessageBox(resetDialog, SWT.APPLICATION_MODAL | SWT.YES | SWT.NO);
							messageBox.setText(messages.getString("factory_restore_confirmation"));
							messageBox.setMessage(messages.getString("confirm_factory_restore"));
							int resultButton = messageBox.open();
								// The factory restore packet is sent only when the user answers
								// Yes. No and closing the box send nothing.
								if (resultButton == SWT.YES) 
								{			 	   					
									ANPacket anPacket = new ANPacket(4, 4);
				   					anPacket.data[0] = 0x1C;
				   					anPacket.data[1] = (byte) 0x9E;
				   					anPacket.data[2] = 0x42;
				   					anPacket.data[3] = (byte) 0x85;
				   					transmitData(ANPacketDecoder.packetEncode(anPacket));							
								}
						}
					});
					btnFactoryRestore.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
					btnFactoryRestore.setText(messages.getString("factory_restore"));
					
					resetDialog.pack();
					resetDialog.open();
				}
				else
				{
					resetDialog.open();
				}
			}
		});
		mntmReset.setText(messages.getString("reset"));
		
		MenuItem mntmHeaveOffset = new MenuItem(menuConfiguration, SWT.None);
		mntmHeaveOffset.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				referencePointOffsets.open();
			}
		});
		mntmHeaveOffset.setText("Reference Point Offsets");
		
		MenuItem mntmGpioOutput = new MenuItem(menuConfiguration, SWT.NONE);
		mntmGpioOutput.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				gpioOutput.open();
			}
		});
		mntmGpioOutput.setText(messages.getString("gpio_output"));
		
		MenuItem mntmPosition_1 = new MenuItem(menuConfiguration, SWT.None);
		mntmPosition_1.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				manualInitialisation.open();
			}
		});
		mntmPosition_1.setText("Manual Initialisation");
		
		MenuItem mntmDualAntenna = new MenuItem(menuConfiguration, SWT.None);
		mntmDualAntenna.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				dualAntennaConfiguration.open();
			}
		});
		mntmDualAntenna.setText("Dual Antenna");
		
		MenuItem mntmGimbal = new MenuItem(menuConfiguration, SWT.None);
		mntmGimbal.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				gimbalConfiguration.open();
			}
		});
		mntmGimbal.setText("Gimbal");
		
		MenuItem mntmTools = new MenuItem(menu, SWT.CASCADE);
		mntmTools.setText(messages.getString("tools_menu"));
		
		Menu menuTools = new Menu(mntmTools);
		mntmTools.setMenu(menuTools);
		
		// The terminal menu exists only in debugging mode. processPacket still sends acknowledge
		// and text packets to the terminal either way.
		if(debugging)
		{
			MenuItem mntmTerminal = new MenuItem(menuTools, SWT.NONE);
			mntmTerminal.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					terminal.open();
				}
			});	
			mntmTerminal.setText(messages.getString("terminal"));
		}
	
		MenuItem mntmFirmwareUpdate = new MenuItem(menuTools, SWT.NONE);
		mntmFirmwareUpdate.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				firmwareUpdate.open();
			}			
		});
		mntmFirmwareUpdate.setText(messages.getString("firmware_update"));
		
		MenuItem mntmGNSSFirmwareUpdate = new MenuItem(menuTools, SWT.NONE);
		mntmGNSSFirmwareUpdate.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				gnssFirmwareUpdate.open();
			}			
		});
		mntmGNSSFirmwareUpdate.setText("GNSS Firmware Update");
		
		MenuItem mntmMagneticCalibration = new MenuItem(menuTools, SWT.NONE);
		mntmMagneticCalibration.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				magneticCalibration.open();
			}
		});
		mntmMagneticCalibration.setText(messages.getString("magnetic_calibration"));
		
		MenuItem mntmLogConverter = new MenuItem(menuTools, SWT.NONE);
		mntmLogConverter.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				logConverter.open();
			}
		});
		mntmLogConverter.setText(messages.getString("log_converter"));
		
		MenuItem mntmNtripClient = new MenuItem(menuTools, SWT.None);
		mntmNtripClient.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ntripclient.open();
			}
		});
		mntmNtripClient.setText("NTRIP Client");

		MenuItem mntmNetworkConnect = new MenuItem(menuTools, SWT.NONE);
		mntmNetworkConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				networkConnect.open();
			}
		});
		mntmNetworkConnect.setText("Network Connect");

		MenuItem mntmSerialPassthrough = new MenuItem(menuTools, SWT.NONE);
		mntmSerialPassthrough.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				serialPassthrough.open();
			}
		});
		mntmSerialPassthrough.setText("Serial Passthrough");
		
		MenuItem mntmHelp = new MenuItem(menu, SWT.CASCADE);
		mntmHelp.setText(messages.getString("help_menu"));
		
		Menu menuHelp = new Menu(mntmHelp);
		mntmHelp.setMenu(menuHelp);
		
		MenuItem mntmAbout = new MenuItem(menuHelp, SWT.NONE);
		mntmAbout.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				// Built once and reused the same way as the reset dialog; closing it disposes the
				// shell and clears the field.
				if(aboutDialog == null)
				{
					aboutDialog = new Shell(shell);
					aboutDialog.setText(messages.getString("about"));
					aboutDialog.setImage(new Image(display, Main.class.getResourceAsStream("/images/an_icon.png")));
					GridLayout gl_dialog = new GridLayout(1, false);
					gl_dialog.marginTop = 10;
					gl_dialog.marginRight = 10;
					gl_dialog.marginLeft = 10;
					gl_dialog.marginBottom = 10;
					gl_dialog.verticalSpacing = 10;
					aboutDialog.setLayout(gl_dialog);
					
					aboutDialog.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent disposeEvent) {
							aboutDialog.dispose();
							aboutDialog = null;
						}
					});
					
					Canvas canvas = new Canvas(aboutDialog, SWT.NO_REDRAW_RESIZE);
					GridData gd_canvas = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
					gd_canvas.heightHint = 50;
					gd_canvas.widthHint = 227;
					canvas.setLayoutData(gd_canvas);
					canvas.addPaintListener(new PaintListener() {
						public void paintControl(PaintEvent e) {
							// The logo is loaded and disposed within each paint, so no image
							// handle is kept between paints.
							Image logo = new Image(display, Main.class.getResourceAsStream("/images/an_logo.png"));
							e.gc.drawImage(logo, 0, 0);
							logo.dispose();
						}
					});
					
					Label lblSpatialManagerVersion = new Label(aboutDialog, SWT.NONE);
					lblSpatialManagerVersion.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
					lblSpatialManagerVersion.setText("Spatial FOG Manager Version " + SOFTWARE_VERSION);
					
					Label lblBuildDate = new Label(aboutDialog, SWT.NONE);
					lblBuildDate.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
					lblBuildDate.setText("Build Date: " + BUILD_DATE);
					
					Label lblCopyright = new Label(aboutDialog, SWT.NONE);
					lblCopyright.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
					lblCopyright.setText("Copyright (c) 2019");
					
					Label lblAdvanced = new Label(aboutDialog, SWT.NONE);
					lblAdvanced.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
					lblAdvanced.setText("Example Instruments");
					
					Label lblHttpwwwadvancednavigationcomau = new Label(aboutDialog, SWT.NONE);
					lblHttpwwwadvancednavigationcomau.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
					lblHttpwwwadvancednavigationcomau.setText("www.vendor.example");
					
					Label lblSupportEmail = new Label(aboutDialog, SWT.NONE);
					lblSupportEmail.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
					lblSupportEmail.setText("support@vendor.example");
					
					aboutDialog.pack();
					aboutDialog.open();
				}
				else
				{
					aboutDialog.open();
				}
			}
		});
		mntmAbout.setText(messages.getString("about"));
		
		attitudeIndicatorCanvas = new AttitudeIndicator(shell, SWT.NONE);
		// Spans two rows next to the communications group, with a fixed 300 by 200 size hint.
		GridData gd_attitudeIndicatorCanvas = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2);
		gd_attitudeIndicatorCanvas.heightHint = 200;
		gd_attitudeIndicatorCanvas.minimumWidth = 300;
		gd_attitudeIndicatorCanvas.minimumHeight = 200;
		gd_attitudeIndicatorCanvas.widthHint = 300;
		attitudeIndicatorCanvas.setLayoutData(gd_attitudeIndicatorCanvas);
		attitudeIndicatorCanvas.setLayout(null);
		
		Group grpStatus = new Group(shell, SWT.NONE);
		GridLayout gl_grpStatus = new GridLayout(2, false);
		gl_grpStatus.marginHeight = 10;
		gl_grpStatus.marginWidth = 10;
		gl_grpStatus.horizontalSpacing = 10;
		grpStatus.setLayout(gl_grpStatus);
		grpStatus.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 2));
		grpStatus.setText(messages.getString("status"));

		systemHealthIndicator = new StatusIndicator(grpStatus, 0);
		GridData gd_systemHealthIndicator = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		gd_systemHealthIndicator.minimumWidth = 75;
		gd_systemHealthIndicator.minimumHeight = 75;
		systemHealthIndicator.setLayoutData(gd_systemHealthIndicator);
		// Clicking the health indicator opens the detailed Status dialog.
		systemHealthIndicator.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				status.open();
			}
		});
		// The first call shows state 1 "unknown", because deviceConnection starts false.
		updateSystemHealthIndicator();

		table = new Table(grpStatus, SWT.BORDER | SWT.HIDE_SELECTION);
		GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3);
		table.setLayoutData(gd_table);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		//set table column widths when table resizes
		table.addControlListener(new ControlAdapter() {
			// The first column gets the larger half so the columns fill odd widths exactly. A
			// width of 201 gives 101 and 100; anything below 160 is treated as 160, giving 80
			// each.
			public void controlResized(final ControlEvent e) {
				int tableWidth = table.getClientArea().width;
				if(tableWidth < 160)
				{
					tableWidth = 160;
				}
				table.getColumn(0).setWidth(tableWidth - tableWidth/2);
				table.getColumn(1).setWidth(tableWidth/2);
			}
		});
		
		TableColumn gnssColumn = new TableColumn(table, SWT.CENTER);
		gnssColumn.setResizable(false);
		gnssColumn.setText(messages.getString("satellite_system"));
		
		TableColumn satsColumn = new TableColumn(table, SWT.CENTER);
		satsColumn.setResizable(false);
		satsColumn.setText(messages.getString("number_satellites"));
		
		// Row order is fixed: GPS, GLONASS, BeiDou, Galileo, SBAS. Other code resets and fills
		// these rows by index 0 to 4.
		TableItem item = new TableItem(table, SWT.NONE);
		item.setText(0, messages.getString("gps"));
		item.setText(1, "0");
		
		item = new TableItem(table, SWT.NONE);
		item.setText(0, messages.getString("glonass"));
		item.setText(1, "0");		

		item = new TableItem(table, SWT.NONE);
		item.setText(0, messages.getString("beidou"));
		item.setText(1, "0");		
		
		item = new TableItem(table, SWT.NONE);
		item.setText(0, messages.getString("galileo"));
		item.setText(1, "0");		
		
		item = new TableItem(table, SWT.NONE);
		item.setText(0, messages.getString("sbas"));
		item.setText(1, "0");		

		gnssColumn.pack();
		satsColumn.pack();
		table.pack();		
		
		gnssStatusIndicator = new StatusIndicator(grpStatus, 0);
		GridData gd_gnssStatusIndicator = new GridData(SWT.CENTER, 
				SWT.CENTER, true, true, 1, 1);
		gd_gnssStatusIndicator.minimumWidth = 75;
		gd_gnssStatusIndicator.minimumHeight = 75;
		gnssStatusIndicator.setLayoutData(gd_gnssStatusIndicator);			
		updateGnssFixIndicator();

		headingHealthIndicator = new StatusIndicator(grpStatus, 0);
		GridData gd_headingIndicator = new GridData(SWT.CENTER, 
				SWT.CENTER, true, true, 1, 1);
		gd_headingIndicator.minimumWidth = 75;
		gd_headingIndicator.minimumHeight = 75;
		headingHealthIndicator.setLayoutData(gd_headingIndicator);			
		updateHeadingIndicator();		
		
		Group grpMap = new Group(shell, SWT.NONE);
		GridLayout gl_grpMap = new GridLayout(2, false);
		gl_grpMap.marginHeight = 10;
		gl_grpMap.marginWidth = 10;
		grpMap.setLayout(gl_grpMap);
		grpMap.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		grpMap.setText(messages.getString("map"));
		
		Button btnResetView = new Button(grpMap, SWT.NONE);
		btnResetView.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		btnResetView.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// WorldWind view calls run on the AWT thread through invokeLater, not on the SWT
				// thread that handles the click.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() 
					{ 
						BasicOrbitView view = (BasicOrbitView) worldWindCanvas.getView();
						// Zero latitude or zero longitude counts as "no position". The view then
						// pans to an altitude of 10e3 over the vehicle, or to 20e6 over latitude
						// and longitude zero to show the whole globe.
						if(anPacket20.position[0] != 0 && anPacket20.position[1] != 0)
						{
							//when position is available, update and zoom to position
							view.addPanToAnimator(new Position(
									LatLon.fromRadians(anPacket20.position[0], anPacket20.position[1]), 10e3), 
									Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
						}
						else
						{
							//if no current position, display entire Earth
							view.addPanToAnimator(new Position(
									LatLon.fromRadians(0, 0), 20e6), 
										Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
						}
					}
				});
			}
		});
		btnResetView.setText(messages.getString("reset_view"));
		
		Button btnClearHistory = new Button(grpMap, SWT.NONE);
		btnClearHistory.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		btnClearHistory.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() 
					{ 
						positionHistory.clear();
						positionHistoryPath.setPositions(positionHistory);
						// Removing all renderables also drops event placemarks. The track path is
						// re-added so that new points still draw.
						positionHistoryLayer.removeAllRenderables();
						positionHistoryLayer.addRenderable(positionHistoryPath);
						worldWindCanvas.redraw();
					}
				});
			}
		});
		btnClearHistory.setText(messages.getString("clear_history"));
		
		// Stops AWT from clearing the embedded canvas background, which reduces flicker when the
		// globe is hosted inside SWT.
		System.setProperty("sun.awt.noerasebackground", "true");
		
		// SWT.EMBEDDED is required for SWT_AWT.new_Frame below, which places the AWT WorldWind
		// canvas inside this composite.
		Composite composite = new Composite(shell, SWT.EMBEDDED|SWT.NO_BACKGROUND);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, false, true, 3, 1);
		gd_composite.heightHint = 600;
		composite.setLayoutData(gd_composite);

		worldWindCanvas = new WorldWindowGLCanvas();
		worldWindCanvas.setModel(new BasicModel());
		
		Frame frame = SWT_AWT.new_Frame(composite);
		frame.add(worldWindCanvas);
		
		positionHistoryPath = new Path();
		// The track is drawn on the ground, following terrain, whatever altitudes the stored
		// positions carry.
		positionHistoryPath.setFollowTerrain(true);
		positionHistoryPath.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
		ShapeAttributes pathAttrs = new BasicShapeAttributes();
		pathAttrs.setOutlineWidth(3);
		pathAttrs.setEnableAntialiasing(true);
		pathAttrs.setOutlineMaterial(Material.RED);
		positionHistoryPath.setAttributes(pathAttrs);
		positionHistoryLayer = new RenderableLayer();
		positionHistoryLayer.addRenderable(positionHistoryPath);
		positionHistory = new ArrayList<Position>();
		
		//set position and orientation to zeros (marker is not drawn yet)
		vehicleMarker = new BasicMarker(Position.fromDegrees(0.0, 0.0, 0.0),
				new BasicMarkerAttributes(Material.RED,
						BasicMarkerShape.ORIENTED_SPHERE, 1.0, 10, 0.1));
		ArrayList<Marker> markers = new ArrayList<Marker>();
		markers.add(vehicleMarker);
		markerLayer = new MarkerLayer(markers);
		// The marker is drawn at the layer's elevation of 20 instead of the altitude in its
		// position.
		markerLayer.setOverrideMarkerElevation(true);
		markerLayer.setElevation(20);
		
		//add marker layer position in front of place name layer in layer list
		int placeNamePosition = 0;
		LayerList layers = worldWindCanvas.getModel().getLayers();
		// If several place name layers exist, the last one found wins. With none, index 0 places
		// the marker layer first.
		for (Layer l : layers) {
			if (l instanceof PlaceNameLayer)
				placeNamePosition = layers.indexOf(l);
		}
		// The history layer is appended before the marker layer is inserted. Appending at the end
		// does not shift the place name index found above.
		layers.add(positionHistoryLayer);
		layers.add(placeNamePosition, markerLayer);

		//Start thread to update leap seconds
		Thread leapSecondsUpdateThread = new Thread(new Runnable() { 
			public void run()  { 
				// The constructor runs on a background thread, so startup does not wait for it.
				// leapSecondsUtil stays null until it returns.
				leapSecondsUtil = new LeapSecondsUtil();
			} });
			
		leapSecondsUpdateThread.start();
		
		//start repeating callback every 1000ms for device timeout
		Runnable timer = new Runnable() {
			// Runs on the SWT thread every DEVICE_TIMEOUT milliseconds and stops rescheduling once
			// the shell is disposed.
			public void run() {
				if(!shell.isDisposed())
				{
					// Once packets stop, this block runs on every tick until a packet moves the
					// deadline ahead. Each run repaints the indicators in their disconnected
					// states.
					if(deviceConnectionTimeout < System.currentTimeMillis())
					{
						deviceConnection = false;
						updateConnectionIndicator();
						anPacket20.status.gnssFix = false;
						updateGnssFixIndicator();
						table.getItem(0).setText(1, "0");
						table.getItem(1).setText(1, "0");
						table.getItem(2).setText(1, "0");
						table.getItem(3).setText(1, "0");
						table.getItem(4).setText(1, "0");
						updateSystemHealthIndicator();
						// Zeroing the lock time makes the heading indicator drop the elapsed-time
						// label after a lost connection.
						lastHeadingLockTime = 0;
						updateHeadingIndicator();
					}

					if(serialConnected || networkConnection != null)
					{
						// Trimming runs only while a link is open, once every 30 ticks.
						if(truncateHistoryCounter >= 29)
						{
							//truncate position history every 30 seconds
							SwingUtilities.invokeLater(new Runnable() {
								public void run() 
								{
									// Tracks of ten points or fewer are left untouched.
									if(positionHistory.size() > 10)
									{
										//truncate position history to remove any points less than 0.5 meters apart
										double[] lastPosition = positionHistory.get(0).asRadiansArray();

										// The first point is always kept. Each later point is
										// dropped if its squared latitude and longitude difference
										// from the last kept point, in radians, is below
										// historyResolution, which avoids a square root. Otherwise
										// it becomes the new reference.
										for(int i = 1; i < positionHistory.size(); i++)
										{
											double[] position = positionHistory.get(i).asRadiansArray();

											//calculate position difference squared
											double latitudeDifference = position[0] - lastPosition[0];
											double longitudeDifference = position[1] - lastPosition[1];
											
											if((latitudeDifference * latitudeDifference + 
													longitudeDifference * longitudeDifference) < historyResolution)
											{
												// Decrementing i after removal re-examines the
												// element that shifted into slot i.
												positionHistory.remove(i--);
											}
											else
											{
												lastPosition = position;
											}
										} 
									}

									positionHistoryPath.setPositions(positionHistory);
								}
							});
							
							truncateHistoryCounter = 0;
						}
						else
						{
							truncateHistoryCounter++;
						}
						
						//request boot mode, status and satellites packets
						ANPacket packet = new ANPacket(3, 1);
 	   					// These three bytes match the ids processPacket handles as boot mode (2),
 	   					// status (23) and satellites (30), so the device reports them once a
 	   					// second.
 	   					packet.data[0] = (byte) 0x02;
 	   					packet.data[1] = (byte) 0x17;
 	   					packet.data[2] = (byte) 0x1E;
 	   					transmitData(ANPacketDecoder.packetEncode(packet));
 	   					
 	   					if(debugging && deviceConnection)
 	   					{
 	   					}
					}	
					// Rescheduling at the end keeps one pending timer at a time. The first call
					// below starts the chain.
					display.timerExec(DEVICE_TIMEOUT, this);
				}
			}
		};
		// The first run happens immediately during createContents, so deviceConnectionTimeout of
		// zero makes the window start in its disconnected state.
		timer.run();

		// The scanner thread is not a daemon. It loops until the shell is disposed, and main's
		// System.exit ends it at shutdown.
		Thread portScannerThread = new Thread(new PortScanner());
		portScannerThread.start();
		
		try
		{
			// The same jar-relative folder as the log path in setConnected, given to the converter
			// as its starting location before any log exists.
			String jarPath = URLDecoder.decode
					(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
			jarPath = jarPath.replace("file:", "");
			jarPath = jarPath.substring(0, jarPath.lastIndexOf("/"));
			jarPath = jarPath.substring(0, jarPath.lastIndexOf("/")) + "/";
			logConverter.setLogFilename(jarPath);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Polls the serial ports once a second while no link is open. It keeps the port combo matching
	 * the system's port names.
	 */
	public class PortScanner implements Runnable
	{
	    public PortScanner ()
	    {
	    }

	    public void run()
	    {
			while(!shell.isDisposed())
			{
				if(!serialConnected && (networkConnection == null))
				{
					// syncExec runs the scan on the SWT thread and blocks this thread until it
					// finishes, because comboPort and the other widgets may only be touched there.
					display.syncExec(new Runnable() {
									
						public void run()
						{						
							// State is checked again inside the SWT call, because a link may have
							// opened, or the window may have closed, between the outer check and
							// this runnable running.
							if (!shell.isDisposed() && !serialConnected && (networkConnection == null))
							{
								if(comboConnectionType.getSelectionIndex() == 0)
								{																		
									SerialPort[] serialPorts = SerialPort.getCommPorts();
									
									Boolean portsChanged = false;
									
									// The list is rebuilt only if the count or any name in order
									// differs. An unchanged list keeps the user's current
									// selection instead of resetting it every second.
									if(serialPorts.length != comboPort.getItemCount())
									{
										portsChanged = true;					
									}
								
									if(portsChanged == false)
									{
										for(int i = 0; i < serialPorts.length; i++)
										{
											if(serialPorts[i].getSystemPortName().compareTo(comboPort.getItem(i)) != 0)
											{
												portsChanged = true;
												break;
											}
										}			
									}
									
									if(portsChanged)
									{
										comboPort.removeAll();
										
										for(int i = 0; i < serialPorts.length; i++)
										{
											comboPort.add(serialPorts[i].getSystemPortName());
										}
										
										// With no ports, a single placeholder entry is shown, and
										// the port combo and connect button are disabled.
										if(serialPorts.length == 0)
										{
											comboPort.add(messages.getString("no_serial_ports"));
											comboPort.select(0);
											comboPort.setEnabled(false);
											btnConnect.setEnabled(false);
											serialPortsAvailable = false;
										}
										else
										{
											// The stored port is chosen when present; otherwise
											// the first port found.
											int portIndex = comboPort.indexOf(preferenceSerialPort);
											if(portIndex != -1)
											{
												comboPort.select(portIndex);
											} 
											else
											{
												comboPort.select(0);
											}
											comboPort.setEnabled(true);
											btnConnect.setEnabled(true);
											serialPortsAvailable = true;
										}
									}
								}
							}							
						}
						});
					
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}
	    }	
	}
	
	public class SerialReader implements SerialPortDataListener 
	{        
		/**
		 * Each SerialReader is created on connect, so every serial connection starts with a fresh
		 * decoder buffer and zeroed counters.
		 */
		ANPacketDecoder packetDecoder = new ANPacketDecoder();
				
		@Override
		public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_AVAILABLE; }
		@Override
		public void serialEvent(SerialPortEvent event)
		{
			if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE)
				return;

			try 
			{
				// Reads into the free tail of the decoder buffer, starting at bufferLength, up to
				// the remaining space. The return value extends bufferLength so that partial
				// packets wait for more bytes.
				packetDecoder.bufferLength += serialPort.readBytes
						(packetDecoder.buffer, packetDecoder.buffer.length - 
						packetDecoder.bufferLength, packetDecoder.bufferLength);
				
				ANPacket packet = null;
				// Decodes every complete packet now in the buffer before returning, so one burst
				// of bytes can yield several processPacket calls.
				while((packet = packetDecoder.packetDecode()) != null)
				{
					processPacket(packet);
				}
				
				long currentTime = System.currentTimeMillis();
				
				// Communications counters are refreshed at most every 250 ms.
				if(communicationsRedrawTimeout < currentTime)
				{
					communicationsStatistics.update(
							packetDecoder.packetsDecoded,
							packetDecoder.bytesDecoded,
							packetDecoder.bytesDiscarded,
							packetDecoder.lrcErrors,
							packetDecoder.crcErrors);
					communicationsRedrawTimeout = currentTime + COMMUNICATIONS_REDRAW_PERIOD;
				}
			}
			catch (Exception exception)
			{
				// Exceptions from decoding or from any packet handler are printed and the callback
				// returns. Later data events are still processed.
				System.err.println(exception.toString());
			}		
		}
	}

	/**
	 * Handles one decoded packet on the thread that delivers it. It logs, tracks connection
	 * liveness, dispatches by id, and finally hands every packet to configurationExport. GUI work
	 * is queued with asyncExec or invokeLater, while several dialog update methods are called
	 * directly.
	 */
	public void processPacket(ANPacket packet) throws UnsupportedEncodingException
	{
		long currentTime = System.currentTimeMillis();
		
		// Logging happens before dispatch, so the log holds every packet received, including those
		// later rejected by a length check.
		if(logFileStream != null)
		{				
			//insert a unix time packet into the log at the start of each new packet cycle;
			//packets 60 and 61 are skipped
			if (packet.id >= 20 && packet.id < 180 && packet.id != 60 && packet.id != 61)
			{
				// A packet id not above the previous one marks a new cycle. For example, with ids
				// 23, 28, 23 arriving, the second 23 gets a time packet written before it. Ids 20
				// and 21 never trigger one but still update lastPacketId.
				if(packet.id <= lastPacketId && packet.id > 21)
				{
					Date date = new Date();
					
					// Subtracting timeOffset shifts the local clock to device time.
					long matchedTime = date.getTime() - timeOffset;
					long utc_time = matchedTime / 1000L; // Seconds since 00:00:00 January 1 1970 UTC
					// The millisecond remainder scaled to microseconds. For example, matchedTime
					// 1234567 gives 1234 seconds and 567000 microseconds.
					int microseconds = ((int) (matchedTime % 1000L)) * 1000;
					
					ANPacket unixTime = new ANPacket(8, 21);
					TypeConversion.int32ToBytes(unixTime.data, 0, (int) utc_time);
					TypeConversion.int32ToBytes(unixTime.data, 4, microseconds);
					
					try 
					{
						logFileStream.write(ANPacketDecoder.packetEncode(unixTime));
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				
				lastPacketId = packet.id;
			}
		
			try 
			{
				logFileStream.write(ANPacketDecoder.packetEncode(packet));
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		//check if packets are being received and initialise configuration
		if(packet.id != 1)
		{
			// The first packet after a loss restarts the connection. It requests device
			// information, re-arms the GNSS hot start request and asks the configuration export to
			// fetch settings.
			if(deviceConnection == false)
			{
				deviceConnection = true;
				
				//request device information packet
				ANPacket requestPacket = new ANPacket(1, 1);
				// Data byte 3 matches the id processPacket handles as device information, whose
				// reply drives the ephemeris download below.
				requestPacket.data[0] = 3;
				transmitData(ANPacketDecoder.packetEncode(requestPacket));
				
				requestGNSSHotStart = true;
				
				configurationExport.requestConfiguration();
				
				//send packets to update gui elements
				display.asyncExec(new Runnable() {
				public void run() {					
					updateConnectionIndicator();
				}});				
			}
			
			// Every packet other than id 1 pushes the deadline a full second ahead of its arrival.
			deviceConnectionTimeout = currentTime + DEVICE_TIMEOUT;
		}		
		
		switch(packet.id) {
		case 0: //acknowledge
			if(packet.length == 4)
			{
				if(packet.data[3] == 0)
				{
					// The byte is masked with 0xFF so that ids above 127 print as unsigned values.
					terminal.addText("Acknowledge Success on Packet ID:" + (packet.data[0] & 0xFF) + "\n");
				} 
				else 
				{
					terminal.addText("Acknowledge Failure on Packet ID:" + (packet.data[0] & 0xFF) + 
							" Result:" + (packet.data[3] & 0xFF) + "\n");
				}
			}
			break;
		case 2: //boot mode
			{
				// This local shadows the field. this.bootloaderMode is changed only when the
				// reported mode differs, so repeated boot mode packets do not repaint the
				// indicators.
				Boolean bootloaderMode = false;
		    	if((packet.data[0] & 0xFF) == 0)
		    		bootloaderMode = true;						    	
		    	
		    	if(bootloaderMode != this.bootloaderMode)
		    	{
		    		this.bootloaderMode = bootloaderMode;
		    		firmwareUpdate.setBootloaderMode(bootloaderMode);
		    		
					//send packets to update gui elements
					display.asyncExec(new Runnable() {
					public void run() {					
						updateConnectionIndicator();
						updateSystemHealthIndicator();
			    		updateHeadingIndicator();
			    		anPacket20.status.gnssFix = false;
			    		updateGnssFixIndicator();
					}});
		    	}
			}		
			break;
		case 3: //device information
			// Only 24-byte packets are accepted. The ephemeris download runs once per connection,
			// because each branch clears requestGNSSHotStart.
			if(packet.length == 24)
			{
				deviceInformation.update(packet);
				
	    		//request ephemeris download for a GNSS hot start
	    		if(deviceInformation.deviceInformation.deviceID == 1 && 
	    				deviceInformation.deviceInformation.hardwareRevision == 7100 && requestGNSSHotStart)
	    		{	
					EphemerisDownloader ephemerisDownloader = new EphemerisDownloader(this);
					ephemerisDownloader.downloadEphemerisSkytraq(anPacket20.status.insFilterInitialised, anPacket20.position);
					requestGNSSHotStart = false;
	    		}
	    		else if(deviceInformation.deviceInformation.deviceID == 1 && 
	    				deviceInformation.deviceInformation.hardwareRevision > 4000 && requestGNSSHotStart)
	    		{	
					EphemerisDownloader ephemerisDownloader = new EphemerisDownloader(this);
					ephemerisDownloader.downloadEphemeris(anPacket20.status.insFilterInitialised, anPacket20.position);
					requestGNSSHotStart = false;
	    		}
	    		else if(deviceInformation.deviceInformation.deviceID == 0x14 && requestGNSSHotStart)
	    		{	
					EphemerisDownloader ephemerisDownloader = new EphemerisDownloader(this);
					ephemerisDownloader.downloadEphemeris(anPacket20.status.insFilterInitialised, anPacket20.position);		
					requestGNSSHotStart = false;
	    		}				
			}
			break;
		case 6: //formatted text
			// The whole data array is decoded as US-ASCII and appended to the terminal as is.
			String packetPrint = new String(packet.data, "US-ASCII");
			terminal.addText(packetPrint);
			break;
		case 8: //firmware update
			firmwareUpdate.receivePacket(packet);
			break;
		case 10: //serial passthrough
			serialPassthrough.update(packet);
			break;
		case 20: //system state
			if(packet.length >= 100)
			{
				// This replaces the whole state object. Queued Runnables read anPacket20 when they
				// run, so they may see a newer packet.
				anPacket20 = new ANPacket20(packet);

				// Placemarks are added only while the INS filter is initialised. Each flag is
				// throttled separately, so both events can mark the same packet.
				if(anPacket20.status.insFilterInitialised && 
						(anPacket20.status.event1Flag || anPacket20.status.event2Flag))
    			{
    				if(anPacket20.status.event1Flag && event1Timeout < currentTime)
    				{
    					PointPlacemark pointPlacemark = new PointPlacemark(Position.fromRadians(
    						anPacket20.position[0], anPacket20.position[1], 0));
    					pointPlacemark.setLabelText("Event 1");
    					pointPlacemark.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
    			        positionHistoryLayer.addRenderable(pointPlacemark);
    			        
    			        // The layer holds at most 200 renderables. Going over clears every
    			        // placemark and re-adds the track path, which keeps drawing.
    			        if(positionHistoryLayer.getNumRenderables() > 200)
    			        {
    			        	positionHistoryLayer.removeAllRenderables();
    			        	positionHistoryLayer.addRenderable(positionHistoryPath);
    			        }
    			        
    			        event1Timeout = currentTime + EVENT_MINIMUM_PERIOD;
    				}
    				
    				if(anPacket20.status.event2Flag && event2Timeout < currentTime)
    				{
    					PointPlacemark pointPlacemark = new PointPlacemark(Position.fromRadians(
    						anPacket20.position[0], anPacket20.position[1], 0));
    					pointPlacemark.setLabelText("Event 2");
    					pointPlacemark.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
    			        positionHistoryLayer.addRenderable(pointPlacemark);
    			        if(positionHistoryLayer.getNumRenderables() > 200)
    			        {
    			        	positionHistoryLayer.removeAllRenderables();
    			        	positionHistoryLayer.addRenderable(positionHistoryPath);
    			        }
    			        
    			        event2Timeout = currentTime + EVENT_MINIMUM_PERIOD;
    				}
    			}
				
				//update WorldWind globe
				if(worldWindRedrawTimeout < currentTime)
	    		{
					// The offset is only re-measured inside the globe throttle, about four times a
					// second at most.
					if(anPacket20.status.utcTimeValid)
					{
				    	Date date = new Date();
		    			// Local time minus device time in milliseconds. For example, a device time
		    			// 30 ms behind the local clock gives an offset of 30.
		    			long newTimeOffset = date.getTime() - 
		    					(anPacket20.unixTimeStamp * 1000L + anPacket20.microseconds / 1000L);
		    			
		    			// Changes of 50 ms or less are ignored, so small jitter between packets
		    			// does not move the log time stamps.
		    			if(Math.abs(newTimeOffset - timeOffset) > 50)
		    			{
		    				if(debugging)
		    				{
		    					System.out.println("Time jump of " + (newTimeOffset - timeOffset) + 
		    							" Offset " + newTimeOffset + " milliseconds");
		    				}
		    				
		    				timeOffset = newTimeOffset;
		    			}
					}

	    			//update model position when first run
	    			if(!zoomSet && anPacket20.status.insFilterInitialised)
	    			{
						// Pans to the vehicle once when the filter first initialises; zoomSet
						// stops this from repeating on every refresh.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() 
							{ 
								BasicOrbitView view = (BasicOrbitView) worldWindCanvas.getView();
								view.addPanToAnimator(new Position(LatLon.fromRadians(anPacket20.position[0], 
										anPacket20.position[1]), 10e3), 
									Angle.fromRadians(0), Angle.fromRadians(0), 1, 2000, false);
							}
						});
						
	    				zoomSet = true;
	    			}
					
    	    		SwingUtilities.invokeLater(new Runnable() {
    	    			public void run()
    	    			{
    	    				// Track points are added only while the filter is initialised.
    	    				// Otherwise zoomSet is cleared so that the globe pans again once the
    	    				// filter recovers.
    	    				if(anPacket20.status.insFilterInitialised)
    	    				{							
    	    					positionHistory.add(Position.fromRadians(anPacket20.position[0], 
    	    						   				anPacket20.position[1], anPacket20.position[2]));
    	    					positionHistoryPath.setPositions(positionHistory);
    	    				}
    	    				else
    	    				{
    	    					zoomSet = false;
    	    				}
    	    				      
    	    				// Main.this.anPacket20 is the same field read elsewhere in this
    	    				// runnable. Heading comes from orientation index 2.
    	    				vehicleMarker.setHeading(Angle.fromRadians(Main.this.anPacket20.orientation[2]));
    	    				vehicleMarker.setPosition(Position.fromRadians(anPacket20.position[0], 
    	    						anPacket20.position[1], anPacket20.position[2]));
    	    				worldWindCanvas.redraw();   
    	    			}
    	    		});
    	    		
    	    		worldWindRedrawTimeout = currentTime + WORLDWIND_REDRAW_PERIOD;
	    		}

				//update attitude indicator and 3D model
				if(ahrsRedrawTimeout < currentTime)
				{
					// The attitude indicator is painted on the SWT thread, while
					// model3dView.update is called directly on the packet thread.
					display.asyncExec(new Runnable() {
					public void run() {
						float speed = (float) Math.sqrt(
						anPacket20.velocity[0] * anPacket20.velocity[0] + 
						anPacket20.velocity[1] * anPacket20.velocity[1] +
						anPacket20.velocity[2] * anPacket20.velocity[2]);
						attitudeIndicatorCanvas.setState(anPacket20.orientation[0], 
								anPacket20.orientation[1], anPacket20.orientation[2], speed, (float) anPacket20.position[2]);
					}});

					model3dView.update(anPacket20);
					
					ahrsRedrawTimeout = currentTime + AHRS_REDRAW_PERIOD;
				}

				//update status indicators
				if(statusRedrawTimeout < currentTime)
				{
					// The indicators and the Status dialog are refreshed together on the SWT
					// thread, at most every 100 ms.
					display.asyncExec(new Runnable() {
					public void run()
					{						
						updateGnssFixIndicator();		
						updateSystemHealthIndicator();
						updateHeadingIndicator();
						status.update(anPacket20.status);
					}});

					statusRedrawTimeout = currentTime + STATUS_REDRAW_PERIOD;
				}

				//update orientation, velocity and acceleration graphs
				if(stateGraphsRedrawTimeout < currentTime)
				{
					// Orientation and velocity graphs share one deadline; the position graph has
					// its own, slower period.
					orientationGraph.updatePacket20(anPacket20);
					velocityAccelerationGraph.update(anPacket20);

					stateGraphsRedrawTimeout = currentTime + STATE_GRAPHS_REDRAW_PERIOD;					
				}		
				
				//update position graphs
				if(positionGraphRedrawTimeout < currentTime)
				{
					positionGraph.updatePosition(anPacket20);

					positionGraphRedrawTimeout = currentTime + POSITION_GRAPH_REDRAW_PERIOD;					
				}
			}
			break;
		case 21: //unix time
			if(packet.length == 8)
			{
				// Time fields are updated in place on the current state object, so they last until
				// the next state packet replaces it.
				anPacket20.unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 0);
				anPacket20.microseconds = TypeConversion.bytesToUInt32(packet.data, 4);	
				anPacket20.time = new Date(anPacket20.unixTimeStamp * 1000L + anPacket20.microseconds/1000L);
			}
			break;
		case 23: //status
			if(packet.length == 4)
			{
				// Only the status member is replaced, leaving the rest of the state untouched. The
				// status refresh shares statusRedrawTimeout with state packets, so the two do not
				// double the repaint rate.
				anPacket20.status = new ANPacket23(packet);

				//update graphs and components
				if(statusRedrawTimeout < currentTime)
				{
					display.asyncExec(new Runnable() {
					public void run()
					{					
						updateGnssFixIndicator();		
						updateSystemHealthIndicator();		
						status.update(anPacket20.status);						
					}});

					statusRedrawTimeout = currentTime + STATUS_REDRAW_PERIOD;
				}
			}
			break;
		case 26: //orientation standard deviation
			if(packet.length == 12)
			{
				// Has its own deadline but reuses the state graph period of 100 ms.
				if(orientationStandardDeviationTimeout < currentTime)
				{
					orientationGraph.updatePacket26(packet);
					orientationStandardDeviationTimeout = currentTime + STATE_GRAPHS_REDRAW_PERIOD;
				}
			}
			break;
		case 28: //raw sensors
			if(packet.length == 48)
			{
				// Every raw sensor packet is parsed, but the graph receives one at most every 100
				// ms.
				ANPacket28 anPacket28 = new ANPacket28(packet);

				if(rawSensorsRedrawTimeout < currentTime)
				{
					rawSensorsGraph.update(anPacket28);
					rawSensorsRedrawTimeout = currentTime + RAW_SENSORS_REDRAW_PERIOD;					
				}
			}
			break;
		case 30: //satellites
			if(packet.length == 13)
			{
				// Only 13-byte packets are accepted. Table rows are filled by fixed index in the
				// order created in createContents.
				anPacket30 = new ANPacket30(packet);				

				//send packets to update gui elements
				display.asyncExec(new Runnable() {
				public void run() {					
					table.getItem(0).setText(1, Integer.toString(anPacket30.gpsSatellites));
					table.getItem(1).setText(1, Integer.toString(anPacket30.glonassSatellites));
					table.getItem(2).setText(1, Integer.toString(anPacket30.beidouSatellites));
					table.getItem(3).setText(1, Integer.toString(anPacket30.galileoSatellites));
					table.getItem(4).setText(1, Integer.toString(anPacket30.sbasSatellites));
				}});
			}			
			break;
		case 31: //detailed satellites, 7 bytes per satellite
			// Any multiple of seven is accepted, including an empty packet with no satellites.
			if(packet.length % 7 == 0)
			{
				detailedSatellites.update(packet);
			}
			break;
		case 39: //euler orientation
			if(packet.length == 12)
			{
				// Euler angles overwrite the orientation in place, so views get attitude updates
				// even without full state packets.
				anPacket20.orientation[0] = TypeConversion.bytesToFloat(packet.data, 0); //Roll
				anPacket20.orientation[1] = TypeConversion.bytesToFloat(packet.data, 4); //Pitch
				anPacket20.orientation[2] = TypeConversion.bytesToFloat(packet.data, 8);   //Yaw
				
				if(ahrsRedrawTimeout < currentTime)
				{
					display.asyncExec(new Runnable() {
					public void run() {
						float speed = (float) Math.sqrt(
						anPacket20.velocity[0] * anPacket20.velocity[0] + 
						anPacket20.velocity[1] * anPacket20.velocity[1] +
						anPacket20.velocity[2] * anPacket20.velocity[2]);
						attitudeIndicatorCanvas.setState(anPacket20.orientation[0], 
								anPacket20.orientation[1], anPacket20.orientation[2], speed, (float) anPacket20.position[2]);

						// Here the orientation graph is updated on the SWT thread inside the same
						// runnable, rather than directly as in the state packet handler.
						orientationGraph.updatePacket20(anPacket20);
					}});

					model3dView.update(anPacket20);
					
					ahrsRedrawTimeout = currentTime + AHRS_REDRAW_PERIOD;
				}
			}
			break;
		case 50:
			// Packets 50, 189 and 191 all go to the magnetic calibration dialog, each with its own
			// required length.
			if(packet.length == 12)
			{
				magneticCalibration.update(packet);
			}
			break;
		case 51:
			if(packet.length == 20)
			{
				odometerConfiguration.update(packet);
			}
			break;
		case 54: //geoid height
			if(packet.length == 4) //four bytes
			{
				positionGraph.updateGeoidHeight(packet);
			}
			break;
		case 55:
			// Passed on without a length check.
			gnssFirmwareUpdate.update(packet);
			break;
		case 58: //heave
			if(packet.length == 16)
			{
				heaveGraph.update(packet);
			}
			break;
		case 69: //GNSS receiver information
			if(packet.length == 48)
			{
				// A 48-byte packet goes to both the receiver information and GNSS firmware update
				// dialogs.
				gnssReceiverInformation.update(packet);
				gnssFirmwareUpdate.update(packet);
			}
		case 71: //north seeking status
			if(packet.length == 28)
			{
				northSeekingStatus.update(packet);	
			}
			break; 
		case 72:
		// Ids 72 and 199 share one handler with no length check.
		case 199:
			gimbalConfiguration.update(packet);
			break;
			
		//Configuration Packets - only load, packet updated when requested
		case 180:
			if(packet.length == 4)
			{
				// Ids 180 and 181 both go to the packet rates dialog.
				packetRates.update(packet);
			}
			break;
		case 181: //packet periods, 5 bytes per element
			// Lengths 2, 7, 12 and so on are accepted, that is 2 bytes plus five bytes per
			// element. For example, 12 holds two elements.
			if((packet.length - 2) % 5 == 0)
			{
				packetRates.update(packet);
			}
			break;
		case 182:
			if(packet.length == 17)
			{
				portConfiguration.update(packet);
			}
			break;
		case 184:
			if(packet.length == 4)
			{
				sensorConfiguration.update(packet);
			}
			break;
		case 185:
			if(packet.length == 73)
			{
				alignmentConfiguration.update(packet);
			}
			break;
		case 186:
			if(packet.length == 17)
			{
				filterOptions.update(packet);
			}
			break;
		case 188:
			if(packet.length == 13)
			{
				gpioConfiguration.update(packet);
			}
			break;
		case 189:
			if(packet.length == 49)
			{
				magneticCalibration.update(packet);
			}
			break;
		case 191:
			if(packet.length == 3)
			{
				magneticCalibration.update(packet);
			}
			break;
		case 192:
			if(packet.length == 8)
			{
				odometerConfiguration.update(packet);
			}
			break;
		case 194:
			if(packet.length == 49)
			{
				referencePointOffsets.update(packet);
			}
			break;
		case 195:
			if(packet.length == 33)
			{
				gpioOutput.update(packet);
			}
			break;
		case 196:
			if(packet.length == 17)
			{
				dualAntennaConfiguration.update(packet);
			}
			break;
			
		default:	
			break;
		}
		
		// Runs for every packet, including unknown ids and packets rejected by the length checks
		// above.
		configurationExport.update(packet);
	}
}
