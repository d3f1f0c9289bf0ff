package com.nordania.logConversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;
import com.nordania.anPackets.TypeConversion;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogConversionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The conversion runs on its own thread, so the lists are Vectors and the test waits on the
     * latch, which opens only on a successful completion.
     */
    static class Recorder implements LogConversionEvents {
        List<Integer> percentages = new Vector<Integer>();
        List<String> messages = new Vector<String>();
        CountDownLatch done = new CountDownLatch(1);

        public void updatePercentageCompletion(int percentage) {
            percentages.add(percentage);
        }

        public void updateStatusMessage(String message) {
            messages.add(message);
        }

        public void updateCompletion(boolean complete) {
            if (complete) done.countDown();
        }
    }

    /**
     * Swaps the argument order so ids come first in this file.
     */
    private static ANPacket packet(int id, int length) {
        return new ANPacket(length, id);
    }

    @Test
    public void convertsStateRawSensorsAndPacket82WithOffset() throws Exception {
        File log = folder.newFile("test.anpp");
        // The raw sensors row takes its time from this packet, with zero microseconds, not the .25
        // s of the state packet.
        ANPacket time = packet(21, 8);
        TypeConversion.int32ToBytes(time.data, 0, 1600000000);
        ANPacket state = packet(20, 100);
        // The status words are written as decimal: 0x0041 is 65, and 0x0237 = 512 + 48 + 7 = 567.
        TypeConversion.int16ToBytes(state.data, 0, 0x0041);
        TypeConversion.int16ToBytes(state.data, 2, 0x0237);
        TypeConversion.int32ToBytes(state.data, 4, 1600000000);
        TypeConversion.int32ToBytes(state.data, 8, 250000);
        TypeConversion.doubleToBytes(state.data, 12, 0.5);
        TypeConversion.doubleToBytes(state.data, 20, 0.1);
        TypeConversion.doubleToBytes(state.data, 28, 100.0);
        TypeConversion.floatToBytes(state.data, 72, (float) (Math.PI / 2));
        // Offset 84 is angularVelocity[2]; 1 rad/s is written as about 57.2958 degrees.
        TypeConversion.floatToBytes(state.data, 84, 1.0f);
        ANPacket raw = packet(28, 48);
        TypeConversion.floatToBytes(raw.data, 12, 1.0f);
        TypeConversion.floatToBytes(raw.data, 40, 101325.0f);
        ANPacket p82 = packet(82, 4);
        // The cast wraps to 3000000000 - 2^32 = -1294967296, so the CSV must read the field
        // unsigned to print 3000000000.
        TypeConversion.int32ToBytes(p82.data, 0, (int) 3000000000L);
        // This state differs from the first only in roll and pitch, so its row shows the effect of
        // the tilt.
        ANPacket tilted = packet(20, 100);
        System.arraycopy(state.data, 0, tilted.data, 0, 100);
        TypeConversion.floatToBytes(tilted.data, 64, 0.3f);
        TypeConversion.floatToBytes(tilted.data, 68, -0.2f);
        // Main does not take a raw sensors packet of another length: it is skipped.
        ANPacket shortRaw = packet(28, 10);
        try (FileOutputStream out = new FileOutputStream(log)) {
            for (ANPacket p : new ANPacket[] {time, state, raw, shortRaw, p82, tilted})
                out.write(ANPacketDecoder.packetEncode(p));
        }

        Recorder recorder = new Recorder();
        // 10 m forward and 2 m down in the body frame, heading east
        new LogConversion(log.getPath(), recorder, 4, new float[] {10.0f, 0.0f, 2.0f}, false);
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        assertEquals(0, (int) recorder.percentages.get(0));
        assertEquals(100, (int) recorder.percentages.get(recorder.percentages.size() - 1));

        List<String> rows = Files.readAllLines(new File(folder.getRoot(), "test_SystemState.csv").toPath());
        // A header and one row per state packet.
        assertEquals(3, rows.size());
        String[] row = rows.get(1).split(",");
        assertEquals("2020-09-13 12:26:40.250000", row[0]);
        assertEquals("65", row[1]);
        assertEquals("567", row[2]);
        // WGS84: w = 1 - e² sin²(lat). The longitude step uses the prime vertical radius a / √w
        // plus the height.
        double w = 1 - 0.006694380004260835 * Math.sin(0.5) * Math.sin(0.5);
        double primeVertical = 6378137.0 / Math.sqrt(w) + 100.0;
        assertEquals(Math.toDegrees(0.5), Double.parseDouble(row[3]), 1e-9);
        assertEquals(Math.toDegrees(0.1 + 10.0 / (primeVertical * Math.cos(0.5))), Double.parseDouble(row[4]), 1e-9);
        // Body z points down, so 2 m down leaves a height of 100 - 2 = 98.
        assertEquals(98.0, Double.parseDouble(row[5]), 1e-6);
        assertEquals(90.0, Double.parseDouble(row[15]), 1e-4);
        assertEquals(Math.toDegrees(1.0), Double.parseDouble(row[18]), 1e-4);

        // Rolled, then pitched, then turned to the heading, the offset moves north, east and down.
        double roll = 0.3f, pitch = -0.2f;
        // Roll and pitch are taken as float-rounded values to match what the packet carries. The
        // roll turns (10, 0, 2) about the x axis first.
        double y = -2 * Math.sin(roll), z = 2 * Math.cos(roll);
        double x = 10 * Math.cos(pitch) + z * Math.sin(pitch);
        z = -10 * Math.sin(pitch) + z * Math.cos(pitch);
        // At heading π/2 body x points east and body y points south.
        double north = -y, east = x;
        // The north step uses the meridian radius a(1 - e²) / w^1.5 plus the height.
        double meridian = 6378137.0 * (1 - 0.006694380004260835) / Math.pow(w, 1.5) + 100.0;
        row = rows.get(2).split(",");
        assertEquals(Math.toDegrees(0.5 + north / meridian), Double.parseDouble(row[3]), 1e-9);
        assertEquals(Math.toDegrees(0.1 + east / (primeVertical * Math.cos(0.5))), Double.parseDouble(row[4]), 1e-9);
        assertEquals(100.0 - z, Double.parseDouble(row[5]), 1e-6);

        rows = Files.readAllLines(new File(folder.getRoot(), "test_RawSensors.csv").toPath());
        // The 10-byte raw packet is skipped, leaving the header and one row.
        assertEquals(2, rows.size());
        row = rows.get(1).split(",");
        assertEquals("2020-09-13 12:26:40.000000", row[0]);
        assertEquals(Math.toDegrees(1.0), Double.parseDouble(row[4]), 1e-4);
        assertEquals(101325.0, Double.parseDouble(row[11]), 1e-3);

        rows = Files.readAllLines(new File(folder.getRoot(), "test_Packet82.csv").toPath());
        assertEquals("Unsigned Value", rows.get(0));
        assertEquals("3000000000", rows.get(1));
    }

    @Test
    public void missingFileEndsWithErrorAndCompletion() throws Exception {
        Recorder recorder = new Recorder();
        // A file that cannot be opened still ends with a completed callback, after an error
        // message.
        new LogConversion(new File(folder.getRoot(), "missing.anpp").getPath(), recorder, 4, new float[3], false);
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        assertTrue(recorder.messages.get(recorder.messages.size() - 1).startsWith("Error"));
    }
}
