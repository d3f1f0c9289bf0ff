/*
 * Reads the 48 byte raw-sensor payload as twelve little-endian floats: three triples at 0, 12 and
 * 24, then temperature, pressure and pressure temperature at 36, 40 and 44. LogConversion skips
 * payloads of any other length before calling the constructor.
 */
package com.nordania.anPackets;

// Raw Sensors
public class ANPacket28 {

    public float[] accelerometers = new float[3];
    public float[] gyroscopes = new float[3];
    public float[] magnetometers = new float[3];
    public float imuTemperature;
    public float pressure;
    public float pressureTemperature;

    public ANPacket28() {
    }

    public ANPacket28(ANPacket packet) {
        for (int i = 0; i < 3; i++) {
            accelerometers[i] = TypeConversion.bytesToFloat(packet.data, 4 * i);
            gyroscopes[i] = TypeConversion.bytesToFloat(packet.data, 12 + 4 * i);
            magnetometers[i] = TypeConversion.bytesToFloat(packet.data, 24 + 4 * i);
        }
        imuTemperature = TypeConversion.bytesToFloat(packet.data, 36);
        pressure = TypeConversion.bytesToFloat(packet.data, 40);
        pressureTemperature = TypeConversion.bytesToFloat(packet.data, 44);
    }
}
