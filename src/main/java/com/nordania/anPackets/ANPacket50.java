/*
 * Reads the local magnetic field as three little-endian floats at bytes 0, 4 and 8.
 */
package com.nordania.anPackets;

// Local Magnetic Field
public class ANPacket50 {

    public float[] localMagneticField = new float[3];

    public ANPacket50(ANPacket packet) {
        for (int i = 0; i < 3; i++)
            localMagneticField[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
    }
}
