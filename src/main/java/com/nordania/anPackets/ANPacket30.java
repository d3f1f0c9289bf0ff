/*
 * Reads five unsigned satellite counts, one byte each, from bytes 8 to 12 of the payload; bytes 0
 * to 7 are not read.
 */
package com.nordania.anPackets;

// Satellites
public class ANPacket30 {

    public int gpsSatellites;
    public int glonassSatellites;
    public int beidouSatellites;
    public int galileoSatellites;
    public int sbasSatellites;

    public ANPacket30() {
    }

    public ANPacket30(ANPacket packet) {
        gpsSatellites = packet.data[8] & 0xff;
        glonassSatellites = packet.data[9] & 0xff;
        beidouSatellites = packet.data[10] & 0xff;
        galileoSatellites = packet.data[11] & 0xff;
        sbasSatellites = packet.data[12] & 0xff;
    }
}
