/*
 * Decodes a Doppler velocity log sample: a seconds-plus-microseconds timestamp, a byte of six
 * validity flags, and twelve 4-byte floats. Bottom and water velocity are each read as three
 * consecutive floats into an array. The flags do not gate any parsing; every field is read
 * whatever its validity bit says, so callers must check the flags before using the values.
 */
package com.nordania.anPackets;

// Raw Doppler Velocity Log Outputs
public class ANPacket70 {

    public long unixTimeStamp;
    public long microseconds;

    public Boolean bottomVelocityValid;
    public Boolean waterVelocityValid;
    public Boolean temperatureValid;
    public Boolean depthValid;
    public Boolean altitudeValid;
    public Boolean bottomVelocityStandardDeviationValid;

    public float[] bottomVelocity;
    public float bottomVelocityStandardDeviation;

    public float[] waterVelocity;
    public float waterVelocityStandardDeviation;
    public float waterVelocityLayerDepth;

    public float depth;
    public float altitude;
    public float temperature;

    public ANPacket70(ANPacket packet) {

        unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 0);
        // Kept as a separate count alongside the whole-second unixTimeStamp.
        microseconds = TypeConversion.bytesToUInt32(packet.data, 4);

        // Bits 0–5 of byte 8 each map to one flag. Bytes 9–11 are not read, which is why the
        // floats start at offset 12.
        bottomVelocityValid = (packet.data[8] & 0x01) != 0;
        waterVelocityValid = (packet.data[8] & 0x02) != 0;
        temperatureValid = (packet.data[8] & 0x04) != 0;
        depthValid = (packet.data[8] & 0x08) != 0;
        altitudeValid = (packet.data[8] & 0x10) != 0;
        bottomVelocityStandardDeviationValid = (packet.data[8] & 0x20) != 0;

        // Three floats at offsets 12, 16 and 20, stored in that order as elements 0, 1 and 2.
        bottomVelocity = new float[]{TypeConversion.bytesToFloat(packet.data, 12),
                TypeConversion.bytesToFloat(packet.data, 16),
                TypeConversion.bytesToFloat(packet.data, 20)};
        bottomVelocityStandardDeviation = TypeConversion.bytesToFloat(packet.data, 24);
        waterVelocity = new float[]{TypeConversion.bytesToFloat(packet.data, 28),
                TypeConversion.bytesToFloat(packet.data, 32),
                TypeConversion.bytesToFloat(packet.data, 36)};
        waterVelocityStandardDeviation = TypeConversion.bytesToFloat(packet.data, 40);
        waterVelocityLayerDepth = TypeConversion.bytesToFloat(packet.data, 44);

        depth = TypeConversion.bytesToFloat(packet.data, 48);
        altitude = TypeConversion.bytesToFloat(packet.data, 52);
        temperature = TypeConversion.bytesToFloat(packet.data, 56);

    }

}
