/*
 * Reads one float, currentAngle, from the first four payload bytes.
 */
package com.nordania.anPackets;

public class ANPacket72 {

    public float currentAngle;

    public ANPacket72(ANPacket packet) {
        currentAngle = TypeConversion.bytesToFloat(packet.data, 0);
    }
}
