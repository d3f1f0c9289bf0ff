package com.nordania.anPackets;

// Gimbal Configuration
public class ANPacket199 {

    public boolean permanent;
    public float encoderResolution;

    public ANPacket199(ANPacket packet) {
        permanent = packet.data[0] != 0;
        encoderResolution = TypeConversion.bytesToFloat(packet.data, 1);
    }
}
