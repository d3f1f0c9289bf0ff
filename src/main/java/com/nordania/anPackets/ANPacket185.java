/*
 * Decodes and encodes the 73 byte alignment payload: byte 0 is the permanent flag, bytes 1 to 36
 * hold the nine DCM floats row by row, and three float triples follow at 37, 49 and 61. dcmToEuler
 * and eulerToDCM convert between that matrix and roll, pitch and heading. A caller can therefore
 * edit the angles, then call toANPacket to send the result.
 */
package com.nordania.anPackets;

// Installation Alignment: the alignment DCM (row-major) and the sensor offsets
public class ANPacket185 {

    public boolean permanent;
    /**
     * Starts as the identity, so a newly built object gives zero roll, pitch and heading.
     */
    public float[][] alignmentDCM = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    public float[] gnssAntennaOffset = new float[3];
    public float[] odometerOffset = new float[3];
    public float[] externalDataOffset = new float[3];

    public ANPacket185() {
    }

    public ANPacket185(ANPacket packet) {
        permanent = packet.data[0] != 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++)
                alignmentDCM[i][j] = TypeConversion.bytesToFloat(packet.data, 1 + 12 * i + 4 * j);
            gnssAntennaOffset[i] = TypeConversion.bytesToFloat(packet.data, 37 + 4 * i);
            odometerOffset[i] = TypeConversion.bytesToFloat(packet.data, 49 + 4 * i);
            externalDataOffset[i] = TypeConversion.bytesToFloat(packet.data, 61 + 4 * i);
        }
    }

    /**
     * Roll, pitch and heading in radians from the DCM.
     */
    public double[] dcmToEuler() {
        double[] euler = new double[3];
        euler[0] = Math.atan2(alignmentDCM[1][2], alignmentDCM[2][2]);
        // The clamp is needed because float rounding can push the entry just past ±1, where asin
        // would return NaN.
        euler[1] = -Math.asin(Math.max(-1, Math.min(1, alignmentDCM[0][2])));
        euler[2] = Math.atan2(alignmentDCM[0][1], alignmentDCM[0][0]);
        return euler;
    }

    /**
     * Sets the DCM from roll, pitch and heading in radians.
     */
    public void eulerToDCM(double[] euler) {
        double sr = Math.sin(euler[0]), cr = Math.cos(euler[0]);
        double sp = Math.sin(euler[1]), cp = Math.cos(euler[1]);
        double sy = Math.sin(euler[2]), cy = Math.cos(euler[2]);

        // This is the inverse of dcmToEuler for pitch strictly between -π/2 and π/2, and each
        // entry is rounded to float.
        alignmentDCM[0][0] = (float) (cp * cy);
        alignmentDCM[0][1] = (float) (cp * sy);
        alignmentDCM[0][2] = (float) -sp;
        alignmentDCM[1][0] = (float) (sr * sp * cy - cr * sy);
        alignmentDCM[1][1] = (float) (sr * sp * sy + cr * cy);
        alignmentDCM[1][2] = (float) (sr * cp);
        alignmentDCM[2][0] = (float) (cr * sp * cy + sr * sy);
        alignmentDCM[2][1] = (float) (cr * sp * sy - sr * cy);
        alignmentDCM[2][2] = (float) (cr * cp);
    }

    public ANPacket toANPacket() {
        ANPacket packet = new ANPacket(73, 185);
        packet.data[0] = (byte) (permanent ? 1 : 0);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++)
                TypeConversion.floatToBytes(packet.data, 1 + 12 * i + 4 * j, alignmentDCM[i][j]);
            TypeConversion.floatToBytes(packet.data, 37 + 4 * i, gnssAntennaOffset[i]);
            TypeConversion.floatToBytes(packet.data, 49 + 4 * i, odometerOffset[i]);
            TypeConversion.floatToBytes(packet.data, 61 + 4 * i, externalDataOffset[i]);
        }
        return packet;
    }
}
