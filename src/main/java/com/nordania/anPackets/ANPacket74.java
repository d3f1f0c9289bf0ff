/*
 * Decodes filter-state statistics: biases and their deviations for three axes, pressure terms, and
 * update and rejection counters. Fields up to offset 65 are always read. Two later groups are read
 * only when packet.length reaches their end, so shorter packets leave those fields at zero.
 * Callers therefore cannot tell a missing group from genuine zero values by looking at the fields
 * alone.
 */
package com.nordania.anPackets;

// Internal INS State and Processing Statistics
public class ANPacket74 {

    /**
     * Each per-axis array is allocated here with three elements, filled from consecutive 4-byte
     * floats.
     */
    public float[] accelerometerBias;
    public float[] accelerometerBiasStandardDeviation;
    public float[] gyroscopeBias;
    public float[] gyroscopeBiasStandardDeviation;
    public float qnh;
    public float qnhStandardDeviation;
    public float xAxisVelocityIntegration;
    public int motionAnalysisZeroAngularRateUpdateCount;
    public int motionAnalysisZeroVelocityUpdateCount;
    public int magnetometerZeroAngularRateUpdateCount;
    public float accelerometerRollUpdate;
    public float accelerometerPitchUpdate;
    public float accelerometerStandardDeviation;
    public int accelerometerRejectionCounter;
    public int headingRejectionCounter;
    public int rollPitchRejectionCounter;
    public int gyroscopeBiasRejectionCounter;
    public int positionRejectionCounter;
    public int velocityRejectionCounter;
    public int accelerometerBiasRejectionCounter;

    public ANPacket74(ANPacket packet) {
        accelerometerBias = new float[3];
        accelerometerBias[0] = TypeConversion.bytesToFloat(packet.data, 0);
        accelerometerBias[1] = TypeConversion.bytesToFloat(packet.data, 4);
        accelerometerBias[2] = TypeConversion.bytesToFloat(packet.data, 8);

        accelerometerBiasStandardDeviation = new float[3];
        accelerometerBiasStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 12);
        accelerometerBiasStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 16);
        accelerometerBiasStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 20);

        gyroscopeBias = new float[3];
        gyroscopeBias[0] = TypeConversion.bytesToFloat(packet.data, 24);
        gyroscopeBias[1] = TypeConversion.bytesToFloat(packet.data, 28);
        gyroscopeBias[2] = TypeConversion.bytesToFloat(packet.data, 32);

        gyroscopeBiasStandardDeviation = new float[3];
        gyroscopeBiasStandardDeviation[0] = TypeConversion.bytesToFloat(packet.data, 36);
        gyroscopeBiasStandardDeviation[1] = TypeConversion.bytesToFloat(packet.data, 40);
        gyroscopeBiasStandardDeviation[2] = TypeConversion.bytesToFloat(packet.data, 44);

        qnh = TypeConversion.bytesToFloat(packet.data, 48);
        qnhStandardDeviation = TypeConversion.bytesToFloat(packet.data, 52);
        xAxisVelocityIntegration = TypeConversion.bytesToFloat(packet.data, 56);

        // These three counts are unsigned 16-bit values in the range 0–65535, at offsets 60, 62
        // and 64.
        motionAnalysisZeroAngularRateUpdateCount = TypeConversion.bytesToUInt16(packet.data, 60);
        motionAnalysisZeroVelocityUpdateCount = TypeConversion.bytesToUInt16(packet.data, 62);
        magnetometerZeroAngularRateUpdateCount = TypeConversion.bytesToUInt16(packet.data, 64);

        // The three floats cover offsets 66–77, so a length of at least 78 is needed. For example,
        // a 78-byte packet fills these three but leaves every rejection counter at 0.
        if (packet.length >= 78) {
            accelerometerRollUpdate = TypeConversion.bytesToFloat(packet.data, 66);
            accelerometerPitchUpdate = TypeConversion.bytesToFloat(packet.data, 70);
            accelerometerStandardDeviation = TypeConversion.bytesToFloat(packet.data, 74);
        }


        // Seven one-byte counters at offsets 78–84 require a length of at least 85. They are not
        // masked, so each keeps its byte's sign and falls in the range -128 to 127.
        if (packet.length >= 85) {
            accelerometerRejectionCounter = packet.data[78];
            headingRejectionCounter = packet.data[79];
            rollPitchRejectionCounter = packet.data[80];
            gyroscopeBiasRejectionCounter = packet.data[81];
            positionRejectionCounter = packet.data[82];
            velocityRejectionCounter = packet.data[83];
            accelerometerBiasRejectionCounter = packet.data[84];

        }
    }
}
