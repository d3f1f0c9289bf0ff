/*
 * Decodes an air-data payload of altitude and airspeed. It reads six 4-byte floats from offsets
 * 0–23: two delays, two values and two standard deviations. Bits 0–5 of byte 24 become six Boolean
 * validity, over-range and sensor-failure flags.
 */
package com.nordania.anPackets;

// Air Data Information
public class ANPacket68 {

    public float altitudeDelay;
    public float airspeedDelay;
    public float altitude;
    public float airspeed;
    public float altitudeStandardDeviation;
    public float airspeedStandardDeviation;

    public Boolean altitudeValid;
    public Boolean airspeedValid;
    public Boolean altitudeOverRange;
    public Boolean airspeedOverRange;
    public Boolean altitudeSensorFailure;
    public Boolean airspeedSensorFailure;

    public ANPacket68(ANPacket packet) {
        altitudeDelay = TypeConversion.bytesToFloat(packet.data, 0);
        airspeedDelay = TypeConversion.bytesToFloat(packet.data, 4);
        altitude = TypeConversion.bytesToFloat(packet.data, 8);
        airspeed = TypeConversion.bytesToFloat(packet.data, 12);
        altitudeStandardDeviation = TypeConversion.bytesToFloat(packet.data, 16);
        airspeedStandardDeviation = TypeConversion.bytesToFloat(packet.data, 20);
        // Each flag tests one bit of byte 24. For example, a byte of 0x05 sets altitudeValid and
        // altitudeOverRange and clears the other four.
        altitudeValid = (packet.data[24] & 0x01) != 0;
        airspeedValid = (packet.data[24] & 0x02) != 0;
        altitudeOverRange = (packet.data[24] & 0x04) != 0;
        airspeedOverRange = (packet.data[24] & 0x08) != 0;
        altitudeSensorFailure = (packet.data[24] & 0x10) != 0;
        airspeedSensorFailure = (packet.data[24] & 0x20) != 0;
    }

}
