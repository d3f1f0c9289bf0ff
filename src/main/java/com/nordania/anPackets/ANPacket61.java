/*
 * Decodes one satellite-data payload into one of three nested records, picking the record from the
 * satellite-system byte and the total packet length. The outer constructor reads a six-byte
 * header: a 32-bit time, the system code and the satellite number. It then builds at most one
 * nested object, and that object reads its own fields from offset 6 onward in the same packet.data
 * array. The other two nested fields stay null, and all three stay null when no system/length pair
 * matches. Callers must therefore null-check gpsEphemeris, gpsIonosphericUTC and glonassEphemeris
 * to learn which kind of payload arrived.
 */
package com.nordania.anPackets;

public class ANPacket61 {

    /**
     * GPS orbit and clock parameters, laid out at fixed offsets 6 through 131. 4-byte floats and
     * 8-byte doubles are both stored as double, so the offset step between fields is 4 or 8
     * depending on the wire type.
     */
    public class GPSEphemeris {
        public long toe;
        public int iodc;
        public int iode;
        public double af0;
        public double af1;
        public double af2;
        public double crs;
        public double deltaN;
        public double m0;
        public double cuc;
        public double e;
        public double cus;
        public double sqrtA;
        public double cic;
        public double omega0;
        public double cis;
        public double i0;
        public double crc;
        public double omega;
        public double omegaDot;
        public double idot;
        public double tgd;
        public int gpsWeek;
        public long tow;
        public int ura;
        public Boolean l2PData;
        public Boolean l2Codes;
        public Boolean antiSpoofing;
        public int satelliteHealth;
        public Boolean fitInterval;
        public Boolean uraBad;
        public int satelliteType;

        public GPSEphemeris() {
        }

        /**
         * Expects a packet of at least 132 bytes; the outer constructor only calls this when
         * packet.length is exactly 132. Offsets 0–5 hold the outer header, so reading starts at 6.
         */
        public GPSEphemeris(ANPacket packet) {

            toe = TypeConversion.bytesToUInt32(packet.data, 6);
            iodc = TypeConversion.bytesToUInt16(packet.data, 10);
            iode = TypeConversion.bytesToUInt16(packet.data, 12);
            af0 = TypeConversion.bytesToFloat(packet.data, 14);
            af1 = TypeConversion.bytesToFloat(packet.data, 18);
            af2 = TypeConversion.bytesToFloat(packet.data, 22);

            crs = TypeConversion.bytesToFloat(packet.data, 26);
            deltaN = TypeConversion.bytesToFloat(packet.data, 30);
            m0 = TypeConversion.bytesToDouble(packet.data, 34);

            cuc = TypeConversion.bytesToFloat(packet.data, 42);
            e = TypeConversion.bytesToDouble(packet.data, 46);
            cus = TypeConversion.bytesToFloat(packet.data, 54);
            sqrtA = TypeConversion.bytesToDouble(packet.data, 58);

            cic = TypeConversion.bytesToFloat(packet.data, 66);
            omega0 = TypeConversion.bytesToDouble(packet.data, 70);
            cis = TypeConversion.bytesToFloat(packet.data, 78);
            i0 = TypeConversion.bytesToDouble(packet.data, 82);

            crc = TypeConversion.bytesToFloat(packet.data, 90);
            omega = TypeConversion.bytesToDouble(packet.data, 94);
            omegaDot = TypeConversion.bytesToDouble(packet.data, 102);
            idot = TypeConversion.bytesToDouble(packet.data, 110);

            tgd = TypeConversion.bytesToFloat(packet.data, 118);
            gpsWeek = TypeConversion.bytesToUInt16(packet.data, 122);
            tow = TypeConversion.bytesToUInt32(packet.data, 124);
            ura = TypeConversion.bytesToUInt16(packet.data, 128);
            // Byte 130 packs three single-bit flags in bits 0–2 and the low four bits of the
            // health value in bits 4–7.
            l2PData = (packet.data[130] & 1) > 0;
            l2Codes = (packet.data[130] & 2) > 0;
            antiSpoofing = (packet.data[130] & 4) > 0;
            // The 6-bit health value is built from bits 0–1 of byte 131 (the high part) and bits
            // 4–7 of byte 130 (the low part). For example, 130=0x50 and 131=0x02 give (2<<4)|5 =
            // 37. The & 0xf removes the sign bits that a negative byte carries after promotion to
            // int.
            satelliteHealth = (((packet.data[131] & 0x3) << 4) | ((packet.data[130] >>> 4) & 0xf));
            fitInterval = (packet.data[131] & 0x4) > 0;
            uraBad = (packet.data[131] & 0x8) > 0;
            // Bits 4–6 of byte 131 give a type in the range 0–7; bit 7 is masked off.
            satelliteType = (packet.data[131] >> 4) & 0x7;

        }
    }

    /**
     * GLONASS clock terms plus position, velocity and acceleration, each stored as a three-element
     * array. These are read from offsets 6 through 92 of a 94-byte packet.
     */
    public class GlonassEphemeris {
        public double clockBias;
        public double frequencyBias;
        public double[] position;
        public double[] velocity;
        public double[] acceleration;
        public long frameStartTime;
        public int age;
        public int frequencySlot;
        public int satelliteHealth;

        /**
         * Allocates the three vectors so that a record built without a packet can be filled in
         * without null checks.
         */
        public GlonassEphemeris() {
            position = new double[3];
            velocity = new double[3];
            acceleration = new double[3];
        }

        public GlonassEphemeris(ANPacket packet) {

            clockBias = TypeConversion.bytesToFloat(packet.data, 6);
            frequencyBias = TypeConversion.bytesToFloat(packet.data, 10);
            position = new double[3];
            position[0] = TypeConversion.bytesToDouble(packet.data, 14);
            position[1] = TypeConversion.bytesToDouble(packet.data, 22);
            position[2] = TypeConversion.bytesToDouble(packet.data, 30);

            velocity = new double[3];
            velocity[0] = TypeConversion.bytesToDouble(packet.data, 38);
            velocity[1] = TypeConversion.bytesToDouble(packet.data, 46);
            velocity[2] = TypeConversion.bytesToDouble(packet.data, 54);

            acceleration = new double[3];
            acceleration[0] = TypeConversion.bytesToDouble(packet.data, 62);
            acceleration[1] = TypeConversion.bytesToDouble(packet.data, 70);
            acceleration[2] = TypeConversion.bytesToDouble(packet.data, 78);

            frameStartTime = TypeConversion.bytesToUInt32(packet.data, 86);
            // age and satelliteHealth are masked to unsigned 0–255. frequencySlot is not masked,
            // so it keeps the byte's sign, in the range -128 to 127.
            age = packet.data[90] & 0xff;
            frequencySlot = packet.data[91];
            satelliteHealth = packet.data[92] & 0xff;

        }
    }

    /**
     * GPS ionospheric and UTC correction terms from a 92-byte packet: four alpha doubles, four
     * beta doubles, two asub doubles, then leap-second fields.
     */
    public class GPSIonosphericUTC {
        public double[] alpha;
        public double[] beta;
        public double[] asub;
        public int deltatls;
        public int deltatlsf;
        public int wnsublsf;
        public int dn;

        public GPSIonosphericUTC() {
            alpha = new double[4];
            beta = new double[4];
            asub = new double[2];
        }

        public GPSIonosphericUTC(ANPacket packet) {

            alpha = new double[4];
            alpha[0] = TypeConversion.bytesToDouble(packet.data, 6);
            alpha[1] = TypeConversion.bytesToDouble(packet.data, 14);
            alpha[2] = TypeConversion.bytesToDouble(packet.data, 22);
            alpha[3] = TypeConversion.bytesToDouble(packet.data, 30);

            beta = new double[4];
            beta[0] = TypeConversion.bytesToDouble(packet.data, 38);
            beta[1] = TypeConversion.bytesToDouble(packet.data, 46);
            beta[2] = TypeConversion.bytesToDouble(packet.data, 54);
            beta[3] = TypeConversion.bytesToDouble(packet.data, 62);

            asub = new double[2];
            asub[0] = TypeConversion.bytesToDouble(packet.data, 70);
            asub[1] = TypeConversion.bytesToDouble(packet.data, 78);

            // These two values are read as signed 16-bit numbers, unlike the unsigned reads used
            // elsewhere in this class.
            deltatls = TypeConversion.bytesToInt16(packet.data, 86);
            deltatlsf = TypeConversion.bytesToInt16(packet.data, 88);
            // wnsublsf is masked to 0–255, while dn keeps the sign of its byte.
            wnsublsf = packet.data[90] & 0xff;
            dn = packet.data[91];

        }
    }

    public long unixTime;
    /**
     * Only one of these three fields is ever set, and then only by the packet constructor. Each is
     * null when it does not match the packet.
     */
    public GPSEphemeris gpsEphemeris = null;
    public GlonassEphemeris glonassEphemeris = null;
    public GPSIonosphericUTC gpsIonosphericUTC = null;

    public int satelliteSystem;
    public int satelliteNumber;

    public ANPacket61() {

    }

    /**
     * Reads the header unconditionally, then uses system and length together to choose the record.
     * System 1 with length 132 gives an ephemeris, system 1 with length 92 gives iono/UTC, and
     * system 2 with length 94 gives GLONASS. For instance, system 1 with length 94 leaves all
     * three null.
     */
    public ANPacket61(ANPacket packet) {
        unixTime = TypeConversion.bytesToUInt32(packet.data, 0);
        satelliteSystem = packet.data[4] & 0xff;
        satelliteNumber = packet.data[5] & 0xff;
        if (satelliteSystem == 1) {
            if (packet.length == 132)
                gpsEphemeris = new GPSEphemeris(packet);
            else if (packet.length == 92) {
                gpsIonosphericUTC = new GPSIonosphericUTC(packet);
            }
        } else if (satelliteSystem == 2) {
            if (packet.length == 94) {
                glonassEphemeris = new GlonassEphemeris(packet);
            }
        }
    }
}
