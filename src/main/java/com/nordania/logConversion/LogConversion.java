/*
 * Reads an encoded log file in chunks through ANPacketDecoder and writes CSV rows for packets 20,
 * 28 and 82, one file per packet kind, named after the log. The constructor starts run on a new
 * thread. run drives the read and decode loop and reports status and progress through the events
 * callbacks; convertPacket dispatches on the packet id, and writer opens each output file the
 * first time its id appears. Packet 21 only updates lastTime, which later raw-sensor rows carry,
 * so row times depend on the order of packets in the file.
 */
package com.nordania.logConversion;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket20;
import com.nordania.anPackets.ANPacket28;
import com.nordania.anPackets.ANPacket82;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Converts an .anpp log (encoded packets as Main writes them) into CSV files beside it, on a
 * thread of its own: system state (20), raw sensors (28) and packet 82.
 */
public class LogConversion implements Runnable {
    /**
     * These are the WGS84 semi-major axis in metres and the first eccentricity squared, used for
     * the radii of curvature in stateLine; DEGREES converts radians to degrees as a float.
     */
    private final static double WGS84_SEMIMAJOR = 6378137.0;
    private final static double WGS84_ECCENTRICITY2 = 0.006694380004260835;
    private final static float DEGREES = (float) (180 / Math.PI);

    private String filename;
    private LogConversionEvents events;
    private int deviceId;
    private float[] positionOffset;
    private boolean debugging;

    private Map<Integer, Writer> writers = new TreeMap<Integer, Writer>();
    private Map<Integer, Integer> packetCounts = new TreeMap<Integer, Integer>();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** Time of the latest packet 21, given to the raw sensor rows */
    private String lastTime = "";

    public LogConversion(String filename, LogConversionEvents events, int deviceId, float[] positionOffset, boolean debugging) {
        this.filename = filename;
        this.events = events;
        this.deviceId = deviceId;
        this.positionOffset = positionOffset;
        this.debugging = debugging;
        // Timestamps are formatted in UTC whatever the default zone. The thread is started last,
        // so run sees this setting and every assigned field.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        new Thread(this).start();
    }

    @Override
    public void run() {
        events.updateCompletion(false);
        events.updateStatusMessage("Converting " + new File(filename).getName());
        events.updatePercentageCompletion(0);
        ANPacketDecoder decoder = new ANPacketDecoder();
        try (FileInputStream input = new FileInputStream(filename)) {
            long fileLength = new File(filename).length();
            long bytesRead = 0;
            int percentage = 0;
            int count;
            // Each read fills the space after the bytes packetDecode left undecoded. read returns
            // -1 at end of file, which ends the loop, so an empty file never reaches the division
            // below.
            while ((count = input.read(decoder.buffer, decoder.bufferLength, decoder.bufferSpace())) > 0) {
                decoder.bufferLength += count;
                bytesRead += count;
                ANPacket packet;
                // packetDecode returns one packet per call, so it is called until null to drain
                // every complete packet before the next read.
                while ((packet = decoder.packetDecode()) != null)
                    convertPacket(packet);
                // Progress is reported only when the whole percentage grows: with a 2,000,000 byte
                // file, the first report is 1 after 20,000 bytes.
                if (bytesRead * 100 / fileLength > percentage) {
                    percentage = (int) (bytesRead * 100 / fileLength);
                    events.updatePercentageCompletion(percentage);
                }
            }
            if (percentage < 100) events.updatePercentageCompletion(100);
            events.updateStatusMessage("Conversion complete");
        } catch (IOException e) {
            // IOExceptions thrown by convertPacket also land here and end the conversion; the
            // writers are still closed and completion is still signalled below.
            events.updateStatusMessage("Error reading log file: " + e.getMessage());
        }
        for (Writer writer : writers.values()) {
            try {writer.close();}
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (debugging) {
            for (Map.Entry<Integer, Integer> entry : packetCounts.entrySet())
                System.out.println("Packet " + entry.getKey() + ": " + entry.getValue() + " converted");
            System.out.println("Packets decoded: " + decoder.packetsDecoded + ", bytes decoded: " + decoder.bytesDecoded
                    + ", bytes discarded: " + decoder.bytesDiscarded + ", LRC errors: " + decoder.lrcErrors
                    + ", CRC errors: " + decoder.crcErrors);
        }
        events.updateCompletion(true);
    }

    /**
     * Packets with other ids, or with a length that fails the check for their id, return before
     * the count. packetCounts therefore counts only rows written plus accepted packet 21s.
     */
    private void convertPacket(ANPacket packet) throws IOException {
        switch (packet.id) {
        case 20:
            // Lengths that Main's processPacket does not accept are skipped as it skips them.
            if (packet.length < 100) return;
            writer(20, "_SystemState.csv", "Time (UTC),System Status,Filter Status,Latitude (deg),Longitude (deg),Height (m),"
                    + "Velocity North (m/s),Velocity East (m/s),Velocity Down (m/s),Acceleration X (m/s/s),Acceleration Y (m/s/s),"
                    + "Acceleration Z (m/s/s),G Force (g),Roll (deg),Pitch (deg),Heading (deg),Angular Velocity X (deg/s),"
                    + "Angular Velocity Y (deg/s),Angular Velocity Z (deg/s),Latitude SD (m),Longitude SD (m),Height SD (m)\n")
                    .write(stateLine(new ANPacket20(packet), packet));
            break;
        case 21:
            // Exactly 8 bytes are accepted: seconds, then microseconds. Packet 28 rows written
            // before the first packet 21 get an empty time column.
            if (packet.length != 8) return;
            lastTime = time(TypeConversion.bytesToUInt32(packet.data, 0), TypeConversion.bytesToUInt32(packet.data, 4));
            break;
        case 28:
            if (packet.length != 48) return;
            ANPacket28 rawSensors = new ANPacket28(packet);
            // Gyroscope rates are scaled from radians to degrees per second; the other readings
            // are written as decoded.
            writer(28, "_RawSensors.csv", "Log Time (UTC),Accelerometer X (m/s/s),Accelerometer Y (m/s/s),Accelerometer Z (m/s/s),"
                    + "Gyroscope X (deg/s),Gyroscope Y (deg/s),Gyroscope Z (deg/s),Magnetometer X (mG),Magnetometer Y (mG),"
                    + "Magnetometer Z (mG),IMU Temperature (deg C),Pressure (Pa),Pressure Temperature (deg C)\n")
                    .write(lastTime + "," + join(rawSensors.accelerometers, 1f) + "," + join(rawSensors.gyroscopes, DEGREES) + ","
                            + join(rawSensors.magnetometers, 1f) + "," + rawSensors.imuTemperature + "," + rawSensors.pressure + ","
                            + rawSensors.pressureTemperature + "\n");
            break;
        case 82:
            writer(82, "_Packet82.csv", ANPacket82.getCSVHeader()).write(new ANPacket82(packet).getCSVLine());
            break;
        default:
            return;
        }
        packetCounts.merge(packet.id, 1, Integer::sum);
    }

    /**
     * A state row, its position moved to the offset point: the body frame offset is turned by
     * roll, pitch and heading into north/east/down and scaled by the WGS84 radii of curvature.
     */
    private String stateLine(ANPacket20 state, ANPacket packet) {
        // The north, east and down rows are the transpose of the matrix that
        // ANPacket185.eulerToDCM builds, turning the body offset into the local level frame.
        double sr = Math.sin(state.orientation[0]), cr = Math.cos(state.orientation[0]);
        double sp = Math.sin(state.orientation[1]), cp = Math.cos(state.orientation[1]);
        double sh = Math.sin(state.orientation[2]), ch = Math.cos(state.orientation[2]);
        double x = positionOffset[0], y = positionOffset[1], z = positionOffset[2];
        double north = cp * ch * x + (sr * sp * ch - cr * sh) * y + (cr * sp * ch + sr * sh) * z;
        double east = cp * sh * x + (sr * sp * sh + cr * ch) * y + (cr * sp * sh - sr * ch) * z;
        double down = -sp * x + sr * cp * y + cr * cp * z;
        double sinLatitude = Math.sin(state.position[0]);
        double w = 1 - WGS84_ECCENTRICITY2 * sinLatitude * sinLatitude;
        // Latitude changes by north over the meridian radius a(1-e²)/w^1.5 plus height; longitude
        // changes by east over the prime-vertical radius a/√w plus height, times cos latitude. For
        // example, at the equator w is 1 and the meridian radius is about 6,335,439 m, so 1 m
        // north at zero height adds about 1.58e-7 rad, or 9.04e-6 degrees.
        double latitude = state.position[0] + north / (WGS84_SEMIMAJOR * (1.0 - WGS84_ECCENTRICITY2) / Math.pow(w, 3.0 / 2.0) + state.position[2]);
        double longitude = state.position[1] + east / ((WGS84_SEMIMAJOR / Math.sqrt(w) + state.position[2]) * Math.cos(state.position[0]));
        // Down is positive downwards, so with a level attitude an offset 2 m below the sensor
        // lowers the height by 2 m.
        double height = state.position[2] - down;

        // The two status words are written as raw unsigned numbers, not as ANPacket23 flags. The
        // shifted position is converted with Math.toDegrees, while the angles use the float
        // DEGREES.
        return time(state.unixTimeStamp, state.microseconds) + "," + TypeConversion.bytesToUInt16(packet.data, 0) + ","
                + TypeConversion.bytesToUInt16(packet.data, 2) + "," + Math.toDegrees(latitude) + "," + Math.toDegrees(longitude) + ","
                + height + "," + join(state.velocity, 1f) + "," + join(state.acceleration, 1f) + "," + state.gForce + ","
                + join(state.orientation, DEGREES) + "," + join(state.angularVelocity, DEGREES) + ","
                + join(state.positionStandardDeviation, 1f) + "\n";
    }

    /**
     * Creates the file on the first packet of an id, so only kinds present in the log get a CSV,
     * and writes the header once. A final ".anpp" is stripped, so "run1.anpp" becomes
     * "run1_SystemState.csv", and FileWriter replaces any existing file of that name.
     */
    private Writer writer(int id, String suffix, String header) throws IOException {
        Writer writer = writers.get(id);
        if (writer == null) {
            writer = new FileWriter(filename.replaceFirst("\\.anpp$", "") + suffix);
            writer.write(header);
            writers.put(id, writer);
        }
        return writer;
    }

    private String time(long seconds, long microseconds) {
        // The seconds give the UTC date and time, and the microseconds follow as six zero-padded
        // digits, so 4500 becomes ".004500".
        return dateFormat.format(new Date(seconds * 1000L)) + String.format(".%06d", microseconds);
    }

    private static String join(float[] values, float scale) {
        // Uses only the first three values, each multiplied by scale; a scale of 1f leaves them
        // unchanged.
        return values[0] * scale + "," + values[1] * scale + "," + values[2] * scale;
    }
}
