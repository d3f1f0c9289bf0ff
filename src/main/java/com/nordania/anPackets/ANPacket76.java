/*
 * Decodes a packet's data bytes into delay, three-axis position and velocity, their standard
 * deviations, heading and six validity flags. The constructor reads each value from a fixed
 * offset, so the data must hold at least 73 bytes.
 */
package com.nordania.anPackets;

public class ANPacket76 {
    public float delay;
    public double[] position;
    public float[] velocity;
    public float[] positionStandardDeviation;
    public float[] velocityStandardDeviation;
    public float heading;
    public float headingStandardDeviation;

    public boolean horizontalPositionValid;
    public boolean verticalPositionValid;
    public boolean horizontalVelocityValid;
    public boolean verticalVelocityValid;
    public boolean headingValid;
    public boolean headingReset;

    public ANPacket76(ANPacket packet){
        delay = TypeConversion.bytesToFloat(packet.data, 0);

        position = new double[3];
        velocity = new float[3];
        positionStandardDeviation = new float[3];
        velocityStandardDeviation = new float[3];

        // Each pass reads one axis. The doubles are 8 bytes wide from offset 4, so axis 2 sits at
        // 20 and the floats start right after at 28. Each float block then takes 12 bytes: 28, 40
        // and 52.
        for (int i = 0; i < 3; ++i){
            position[i] = TypeConversion.bytesToDouble(packet.data, 4 + 8 * i);
            velocity[i] = TypeConversion.bytesToFloat(packet.data, 28 + 4 * i);
            positionStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 40 + 4 * i);
            velocityStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 52 + 4 * i);
        }

        heading = TypeConversion.bytesToFloat(packet.data, 64);
        headingStandardDeviation = TypeConversion.bytesToFloat(packet.data, 68);

        // Byte 72 packs the six flags into its lowest bits, bit 0 first. Masking promotes the byte
        // to int, so each test sees only 0 or the bit's own value, even when the byte's high bit
        // is set.
        horizontalPositionValid = (packet.data[72] & 0x01) > 0;
        verticalPositionValid = (packet.data[72] & 0x02) > 0;
        horizontalVelocityValid = (packet.data[72] & 0x04) > 0;
        verticalVelocityValid = (packet.data[72] & 0x08) > 0;
        headingValid = (packet.data[72] & 0x10) > 0;
        headingReset = (packet.data[72] & 0x20) > 0;
    }
}
