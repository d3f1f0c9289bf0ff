/*
 * Checks that the packet classes read each field from its byte offset, and that writable
 * configuration packets lay out their fields and read them back unchanged. Most tests write raw
 * values into an ANPacket's data with TypeConversion, build the parser from it and compare fields.
 * The alignment and output-rate tests go the other way, from fields through toANPacket and back
 * into a new parser.
 */
package com.nordania.anPackets;

import static org.junit.Assert.*;

import org.junit.Test;

public class ANPacketParsersTest {

    @Test
    public void systemStateReadsEachFieldAtItsOffset() {
        ANPacket packet = new ANPacket(100, 20);
        // Sets bits 0 and 14 only; with these the parser reports a system failure, a GNSS antenna
        // alarm and a status alert, but no GNSS failure.
        TypeConversion.int16ToBytes(packet.data, 0, 0x0001 | 0x4000);
        // The low four flags, fix type 7 shifted into bits 4 to 6, and bit 10 give 0x000F | 0x0070
        // | 0x0400 = 0x047F.
        TypeConversion.int16ToBytes(packet.data, 2, 0x0001 | 0x0002 | 0x0004 | 0x0008 | (7 << 4) | 0x0400);
        // Whole Unix seconds go at offset 4 and microseconds at 8, so 1600000000 s plus 250000 µs
        // gives 1600000000250 ms in time.
        TypeConversion.int32ToBytes(packet.data, 4, 1600000000);
        TypeConversion.int32ToBytes(packet.data, 8, 250000);
        // Three doubles at 12, 20 and 28 make up position, so velocity starts at 36 and its second
        // float sits at 40.
        TypeConversion.doubleToBytes(packet.data, 12, -0.5);
        TypeConversion.doubleToBytes(packet.data, 20, 2.5);
        TypeConversion.doubleToBytes(packet.data, 28, 120.25);
        TypeConversion.floatToBytes(packet.data, 40, 3.5f);
        // The asserted indices fix the other float offsets: acceleration at 48, g force at 60,
        // orientation at 64, angular velocity at 76 and position deviation at 88, which puts its
        // index 2 at 96.
        TypeConversion.floatToBytes(packet.data, 56, -9.75f);
        TypeConversion.floatToBytes(packet.data, 60, 1.25f);
        TypeConversion.floatToBytes(packet.data, 72, 1.5f);
        TypeConversion.floatToBytes(packet.data, 76, 0.125f);
        TypeConversion.floatToBytes(packet.data, 96, 0.75f);

        ANPacket20 state = new ANPacket20(packet);

        assertTrue(state.status.systemFailure);
        assertTrue(state.status.gnssAntennaAlarm);
        assertFalse(state.status.gnssFailure);
        assertTrue(state.status.statusAlert);
        assertTrue(state.status.insFilterInitialised && state.status.headingInitialised && state.status.utcTimeValid);
        assertEquals(7, state.status.gnssFixType);
        assertTrue(state.status.gnssFix);
        assertTrue(state.status.magnetometersActive);
        assertFalse(state.status.event1Flag);
        assertEquals(1600000000L, state.unixTimeStamp);
        assertEquals(1600000000250L, state.time.getTime());
        assertArrayEquals(new double[] {-0.5, 2.5, 120.25}, state.position, 0);
        assertEquals(3.5f, state.velocity[1], 0);
        assertEquals(-9.75f, state.acceleration[2], 0);
        assertEquals(1.25f, state.gForce, 0);
        assertEquals(1.5f, state.orientation[2], 0);
        assertEquals(0.125f, state.angularVelocity[0], 0);
        assertEquals(0.75f, state.positionStandardDeviation[2], 0);
    }

    @Test
    public void statusWithoutFixOrAlert() {
        // Only the top bit of byte 3 is set, so there is no fix and no alert, just the external
        // heading flag.
        ANPacket packet = new ANPacket(4, 23);
        packet.data[3] = (byte) 0x80;
        ANPacket23 status = new ANPacket23(packet);
        assertFalse(status.gnssFix);
        assertFalse(status.statusAlert);
        assertTrue(status.externalHeadingActive);
    }

    @Test
    public void detailedSatellitesReadSevenBytesEach() {
        // Fourteen bytes are read as two 7-byte records; the second record is copied to offset 7
        // and the first stays all zero.
        ANPacket packet = new ANPacket(14, 31);
        // The bytes are system, PRN, frequency flags, signed elevation, azimuth in two bytes low
        // first (0x2c + 0x01 × 256 = 300), then SNR.
        byte[] second = {3, 21, (byte) 0x81, -5, 0x2c, 0x01, 42};
        System.arraycopy(second, 0, packet.data, 7, 7);
        ANPacket31 satellites = new ANPacket31(packet);

        assertEquals(2, satellites.satellites.length);
        ANPacket31.Satellite satellite = satellites.satellites[1];
        assertEquals("BeiDou", satellite.navigationSystemString());
        assertEquals(21, satellite.prn);
        assertEquals("L1 C/A, L5", satellite.frequenciesString());
        assertEquals(-5, satellite.elevation);
        assertEquals(300, satellite.azimuth);
        assertEquals(42, satellite.snr);
    }

    @Test
    public void gpsIonosphericUtcWeekAndDayAreOneByteEach() {
        ANPacket packet = new ANPacket(92, 61);
        // System 1 at offset 4 with length 92 selects the ionospheric/UTC reading; bytes 90 and 91
        // are the last two.
        packet.data[4] = 1;
        packet.data[90] = (byte) 200;
        packet.data[91] = 5;
        ANPacket61.GPSIonosphericUTC utc = new ANPacket61(packet).gpsIonosphericUTC;
        // (byte) 200 is −56 when read signed, so getting 200 here shows the byte is read unsigned.
        assertEquals(200, utc.wnsublsf);
        assertEquals(5, utc.dn);
    }

    @Test
    public void alignmentEulerAnglesSurviveTheDcmAndTheLayout() {
        ANPacket185 alignment = new ANPacket185();
        double[] euler = {0.1, -0.2, 2.5};
        alignment.permanent = true;
        alignment.eulerToDCM(euler);
        alignment.gnssAntennaOffset[1] = 1.5f;
        alignment.odometerOffset[0] = -2f;
        alignment.externalDataOffset[2] = 0.25f;

        ANPacket packet = alignment.toANPacket();
        assertEquals(185, packet.id);
        // One permanent-flag byte, nine DCM floats and three offset vectors of three floats: 1 +
        // 36 + 36 = 73.
        assertEquals(73, packet.length);
        assertEquals(1, packet.data[0]);
        // Offset 9 is the third DCM float, −sin(pitch).
        assertEquals(-Math.sin(-0.2), TypeConversion.bytesToFloat(packet.data, 9), 1e-6);
        // The offsets follow the DCM as GNSS antenna at 37, odometer at 49 and external data at
        // 61, so offsets 41, 49 and 69 are elements 1, 0 and 2.
        assertEquals(1.5f, TypeConversion.bytesToFloat(packet.data, 41), 0);
        assertEquals(-2f, TypeConversion.bytesToFloat(packet.data, 49), 0);
        assertEquals(0.25f, TypeConversion.bytesToFloat(packet.data, 69), 0);

        ANPacket185 read = new ANPacket185(packet);
        // Roll, pitch and heading come back through the stored float DCM to within 1e-6 rad.
        assertArrayEquals(euler, read.dcmToEuler(), 1e-6);
        assertEquals(1.5f, read.gnssAntennaOffset[1], 0);
    }

    @Test
    public void outputRatesPackGpio1AndAuxiliaryNibbles() {
        ANPacket195 rates = new ANPacket195();
        rates.nmeaFixBehaviour = 1;
        rates.gpzdaGpio1Rate = 4;
        rates.gpzdaGpio3Rate = 9;
        rates.gpgstGpio3Rate = 2;
        ANPacket packet = rates.toANPacket();

        assertEquals(33, packet.length);
        // GPZDA's GPIO1 rate 4 takes the low nibble and its GPIO3 rate 9 the high nibble, giving
        // 0x94.
        assertEquals(0x94, TypeConversion.bytesToUInt16(packet.data, 2));
        // GPGST has only its GPIO3 rate 2 set, giving 0x20 at offset 30.
        assertEquals(0x20, TypeConversion.bytesToUInt16(packet.data, 30));
        ANPacket195 read = new ANPacket195(packet);
        assertEquals(1, read.nmeaFixBehaviour);
        assertEquals(4, read.gpzdaGpio1Rate);
        assertEquals(9, read.gpzdaGpio3Rate);
        assertEquals(2, read.gpgstGpio3Rate);
        assertEquals("Function 36", ANPacket188.gpioFunctions[36]);
        assertEquals("Odometer Direction Forward High", ANPacket188.gpioFunctions[46]);
    }
}
