/*
 * Decodes the 100 byte system-state payload into status flags, a timestamp and three-axis
 * navigation values, building its status through ANPacket23.
 */
package com.nordania.anPackets;

import java.util.Date;

// System State
public class ANPacket20 {

    public ANPacket23 status;
    public long unixTimeStamp;
    public long microseconds;
    public Date time;
    public double[] position = new double[3];
    public float[] velocity = new float[3];
    public float[] acceleration = new float[3];
    public float gForce;
    public float[] orientation = new float[3];
    public float[] angularVelocity = new float[3];
    public float[] positionStandardDeviation = new float[3];

    /**
     * Gives a zero state whose time is the epoch.
     */
    public ANPacket20() {
        status = new ANPacket23();
        time = new Date(0);
    }

    /**
     * Latitude and longitude are in radians, height in metres; the angles are in radians.
     */
    public ANPacket20(ANPacket packet) {
        status = new ANPacket23(packet);
        unixTimeStamp = TypeConversion.bytesToUInt32(packet.data, 4);
        microseconds = TypeConversion.bytesToUInt32(packet.data, 8);
        // Builds a millisecond Date from whole seconds plus microseconds/1000, so the
        // sub-millisecond part is dropped: 123456 µs adds 123 ms.
        time = new Date(unixTimeStamp * 1000L + microseconds / 1000L);

        // Position doubles occupy bytes 12 to 35 and float triples start at 36, 48, 64, 76 and 88,
        // with g force alone at 60, so 100 bytes are read.
        for (int i = 0; i < 3; i++) {
            position[i] = TypeConversion.bytesToDouble(packet.data, 12 + 8 * i);
            velocity[i] = TypeConversion.bytesToFloat(packet.data, 36 + 4 * i);
            acceleration[i] = TypeConversion.bytesToFloat(packet.data, 48 + 4 * i);
            orientation[i] = TypeConversion.bytesToFloat(packet.data, 64 + 4 * i);
            angularVelocity[i] = TypeConversion.bytesToFloat(packet.data, 76 + 4 * i);
            positionStandardDeviation[i] = TypeConversion.bytesToFloat(packet.data, 88 + 4 * i);
        }
        gForce = TypeConversion.bytesToFloat(packet.data, 60);
    }
}
