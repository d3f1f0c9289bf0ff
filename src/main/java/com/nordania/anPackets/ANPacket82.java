/*
 * Reads one unsigned 32-bit value from the start of a packet's data and formats it as a one-column
 * CSV header and row.
 */
package com.nordania.anPackets;

public class ANPacket82 {
    long value;

    public ANPacket82(ANPacket packet) {
        // A long holds values above 2147483647 without turning them negative.
        value = TypeConversion.bytesToUInt32(packet.data, 0);
    }

    public static String getCSVHeader() {
        String result = "";

        result += "Unsigned Value" + "\n";

        return result;
    }

    public String getCSVLine() {
        String result = "";

        result += value + "\n";

        return result;
    }
}
