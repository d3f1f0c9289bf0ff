/*
 * Reads one float duration from the first four bytes of packet data.
 */
package com.nordania.anPackets;

public class ANPacket83 {
    public float duration;

    public ANPacket83(ANPacket packet) {
        duration = TypeConversion.bytesToFloat(packet.data, 0);
    }
}
