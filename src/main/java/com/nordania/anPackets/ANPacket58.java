package com.nordania.anPackets;

// Heave of the four heave points
public class ANPacket58 {

    public float[] heave = new float[4];

    /**
     * Four floats, one per heave point, so data needs 16 bytes.
     */
    public ANPacket58(ANPacket packet) {
        for (int i = 0; i < 4; i++)
            heave[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
    }
}
