/*
 * Reads a single little-endian float from byte 1 of the payload.
 */
package com.nordania.anPackets;

// Gimbal Configuration
public class ANPacket199 {

    public float encoderResolution;

    public ANPacket199(ANPacket packet) {
        encoderResolution = TypeConversion.bytesToFloat(packet.data, 1);
    }
}
