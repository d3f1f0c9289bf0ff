package com.nordania.anPackets;

// Device Information: software version, device id, hardware revision and the three serial number parts
public class ANPacket3 {

    public long softwareVersion;
    public long deviceID;
    public long hardwareRevision;
    public long[] serialNumber = new long[3];

    /**
     * Six unsigned 32-bit words at bytes 0 to 23, held in longs so values above 2^31 stay
     * positive. Data needs 24 bytes.
     */
    public ANPacket3(ANPacket packet) {
        softwareVersion = TypeConversion.bytesToUInt32(packet.data, 0);
        deviceID = TypeConversion.bytesToUInt32(packet.data, 4);
        hardwareRevision = TypeConversion.bytesToUInt32(packet.data, 8);
        for (int i = 0; i < 3; i++)
            serialNumber[i] = TypeConversion.bytesToUInt32(packet.data, 12 + 4 * i);
    }
}
