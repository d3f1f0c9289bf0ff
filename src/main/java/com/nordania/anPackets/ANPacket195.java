/*
 * Decodes and encodes the 33 byte NMEA output-rate payload: byte 0 is the permanent flag, byte 1
 * the fix behaviour, then fifteen little-endian 16-bit words, one per sentence in the order the
 * fields are declared. Each word packs two 4-bit rate codes, which index outputRateStrings for
 * display. The constructor and toANPacket walk the same order, so a new sentence must go at the
 * same position in both.
 */
package com.nordania.anPackets;

// GPIO Output Configuration: one rate code per NMEA sentence, GPIO 1 in bits 0-3 and the
// auxiliary port (GPIO 3) in bits 4-7
public class ANPacket195 {

    /**
     * Indexed by rate code; codes 10 to 15 fit in four bits but have no entry here.
     */
    public static final String[] outputRateStrings = {"Off", "0.1 Hz", "0.2 Hz", "0.5 Hz", "1 Hz",
            "2 Hz", "5 Hz", "10 Hz", "25 Hz", "50 Hz"};

    public boolean permanent;
    public int nmeaFixBehaviour;
    public int gpzdaGpio1Rate, gpzdaGpio3Rate;
    public int gpggaGpio1Rate, gpggaGpio3Rate;
    public int gpvtgGpio1Rate, gpvtgGpio3Rate;
    public int gprmcGpio1Rate, gprmcGpio3Rate;
    public int gphdtGpio1Rate, gphdtGpio3Rate;
    public int gpgllGpio1Rate, gpgllGpio3Rate;
    public int pashrGpio1Rate, pashrGpio3Rate;
    public int tss1Gpio1Rate, tss1Gpio3Rate;
    public int simradGpio1Rate, simradGpio3Rate;
    public int gprotGpio1Rate, gprotGpio3Rate;
    public int gphevGpio1Rate, gphevGpio3Rate;
    public int gpgsvGpio1Rate, gpgsvGpio3Rate;
    public int pfecattGpio1Rate, pfecattGpio3Rate;
    public int pfechveGpio1Rate, pfechveGpio3Rate;
    public int gpgstGpio1Rate, gpgstGpio3Rate;

    public ANPacket195() {
    }

    public ANPacket195(ANPacket packet) {
        int[] rates = new int[15];
        permanent = packet.data[0] != 0;
        nmeaFixBehaviour = packet.data[1] & 0xff;
        for (int i = 0; i < rates.length; i++)
            rates[i] = TypeConversion.bytesToUInt16(packet.data, 2 + 2 * i);

        // Bits 8 to 15 of each word are dropped. For example, a word of 0x0074 gives a GPIO 1 rate
        // of 4 ("1 Hz") and a GPIO 3 rate of 7 ("10 Hz").
        gpzdaGpio1Rate = rates[0] & 0x0f; gpzdaGpio3Rate = (rates[0] >> 4) & 0x0f;
        gpggaGpio1Rate = rates[1] & 0x0f; gpggaGpio3Rate = (rates[1] >> 4) & 0x0f;
        gpvtgGpio1Rate = rates[2] & 0x0f; gpvtgGpio3Rate = (rates[2] >> 4) & 0x0f;
        gprmcGpio1Rate = rates[3] & 0x0f; gprmcGpio3Rate = (rates[3] >> 4) & 0x0f;
        gphdtGpio1Rate = rates[4] & 0x0f; gphdtGpio3Rate = (rates[4] >> 4) & 0x0f;
        gpgllGpio1Rate = rates[5] & 0x0f; gpgllGpio3Rate = (rates[5] >> 4) & 0x0f;
        pashrGpio1Rate = rates[6] & 0x0f; pashrGpio3Rate = (rates[6] >> 4) & 0x0f;
        tss1Gpio1Rate = rates[7] & 0x0f; tss1Gpio3Rate = (rates[7] >> 4) & 0x0f;
        simradGpio1Rate = rates[8] & 0x0f; simradGpio3Rate = (rates[8] >> 4) & 0x0f;
        gprotGpio1Rate = rates[9] & 0x0f; gprotGpio3Rate = (rates[9] >> 4) & 0x0f;
        gphevGpio1Rate = rates[10] & 0x0f; gphevGpio3Rate = (rates[10] >> 4) & 0x0f;
        gpgsvGpio1Rate = rates[11] & 0x0f; gpgsvGpio3Rate = (rates[11] >> 4) & 0x0f;
        pfecattGpio1Rate = rates[12] & 0x0f; pfecattGpio3Rate = (rates[12] >> 4) & 0x0f;
        pfechveGpio1Rate = rates[13] & 0x0f; pfechveGpio3Rate = (rates[13] >> 4) & 0x0f;
        gpgstGpio1Rate = rates[14] & 0x0f; gpgstGpio3Rate = (rates[14] >> 4) & 0x0f;
    }

    public ANPacket toANPacket() {
        ANPacket packet = new ANPacket(33, 195);
        int[][] rates = {{gpzdaGpio1Rate, gpzdaGpio3Rate}, {gpggaGpio1Rate, gpggaGpio3Rate},
                {gpvtgGpio1Rate, gpvtgGpio3Rate}, {gprmcGpio1Rate, gprmcGpio3Rate},
                {gphdtGpio1Rate, gphdtGpio3Rate}, {gpgllGpio1Rate, gpgllGpio3Rate},
                {pashrGpio1Rate, pashrGpio3Rate}, {tss1Gpio1Rate, tss1Gpio3Rate},
                {simradGpio1Rate, simradGpio3Rate}, {gprotGpio1Rate, gprotGpio3Rate},
                {gphevGpio1Rate, gphevGpio3Rate}, {gpgsvGpio1Rate, gpgsvGpio3Rate},
                {pfecattGpio1Rate, pfecattGpio3Rate}, {pfechveGpio1Rate, pfechveGpio3Rate},
                {gpgstGpio1Rate, gpgstGpio3Rate}};
        packet.data[0] = (byte) (permanent ? 1 : 0);
        packet.data[1] = (byte) nmeaFixBehaviour;
        // Each rate is masked to four bits before packing, so a field holding 17 is sent as 1, and
        // the high byte of every word is written as zero; the pair (4, 7) becomes 0x0074.
        for (int i = 0; i < rates.length; i++)
            TypeConversion.int16ToBytes(packet.data, 2 + 2 * i, (rates[i][0] & 0x0f) | ((rates[i][1] & 0x0f) << 4));
        return packet;
    }
}
