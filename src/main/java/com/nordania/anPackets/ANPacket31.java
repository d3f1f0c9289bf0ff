/*
 * Splits the payload into 7-byte satellite records and gives readable names for each record's
 * system code and frequency bits.
 */
package com.nordania.anPackets;

// Detailed Satellites, 7 bytes per satellite
public class ANPacket31 {

    public Satellite[] satellites;

    public ANPacket31(ANPacket packet) {
        // Integer division drops a partial trailing record: a 23 byte payload yields 3 satellites
        // and ignores 2 bytes.
        satellites = new Satellite[packet.length / 7];
        for (int i = 0; i < satellites.length; i++)
            satellites[i] = new Satellite(packet.data, 7 * i);
    }

    public static class Satellite {
        private static final String[] NAVIGATION_SYSTEMS = {"Unknown", "GPS", "GLONASS", "BeiDou",
                "Galileo", "SBAS", "QZSS", "Starfire", "Omnistar"};
        private static final String[] FREQUENCIES = {"L1 C/A", "L1C", "L1P", "L1M", "L2C", "L2P",
                "L2M", "L5"};

        public int navigationSystem;
        public int prn;
        public int frequencies;
        public int elevation;
        public int azimuth;
        public int snr;

        public Satellite(byte[] data, int offset) {
            navigationSystem = data[offset] & 0xff;
            prn = data[offset + 1] & 0xff;
            frequencies = data[offset + 2] & 0xff;
            // Elevation is left signed, unlike the other fields, so it ranges from -128 to 127.
            elevation = data[offset + 3];
            azimuth = TypeConversion.bytesToUInt16(data, offset + 4);
            snr = data[offset + 6] & 0xff;
        }

        public String navigationSystemString() {
            // Codes 9 and above fall back to "Unknown".
            if (navigationSystem < NAVIGATION_SYSTEMS.length)
                return NAVIGATION_SYSTEMS[navigationSystem];
            return NAVIGATION_SYSTEMS[0];
        }

        public String frequenciesString() {
            String result = "";
            // Bit i adds FREQUENCIES[i] for bits 0 to 7, joined by ", ", so 0x11 gives "L1 C/A,
            // L2C" and 0 gives an empty string.
            for (int i = 0; i < FREQUENCIES.length; i++) {
                if ((frequencies & (1 << i)) != 0)
                    result += (result.isEmpty() ? "" : ", ") + FREQUENCIES[i];
            }
            return result;
        }
    }
}
