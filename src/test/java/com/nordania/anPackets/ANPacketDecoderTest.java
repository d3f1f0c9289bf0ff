/*
 * Tests the packet encoder, the decoder and the byte conversions. packet builds an ANPacket from
 * int values and feed copies bytes into the decoder buffer as a read would, so each test stages
 * exactly what packetDecode sees. The cases cover the header layout, a shortened length, a split
 * packet, recovery from garbage and a bad CRC, and byte order.
 */
package com.nordania.anPackets;

import static org.junit.Assert.*;

import org.junit.Test;

public class ANPacketDecoderTest {

    /**
     * Each int is cast to a byte, so values above 127 keep their low eight bits.
     */
    private static ANPacket packet(int id, int... bytes) {
        ANPacket packet = new ANPacket(bytes.length, id);
        for (int i = 0; i < bytes.length; i++)
            packet.data[i] = (byte) bytes[i];
        return packet;
    }

    /**
     * Appends after the bytes already buffered and advances bufferLength without checking free
     * space.
     */
    private static void feed(ANPacketDecoder decoder, byte[] bytes, int offset, int length) {
        System.arraycopy(bytes, offset, decoder.buffer, decoder.bufferLength, length);
        decoder.bufferLength += length;
    }

    @Test
    public void encodesHeaderAndCrcAsTheProtocolSays() {
        ANPacket packet = new ANPacket(9, 23);
        packet.data = "123456789".getBytes();
        byte[] bytes = ANPacketDecoder.packetEncode(packet);

        // Five header bytes plus nine data bytes make 14.
        assertEquals(14, bytes.length);
        assertEquals(23, bytes[1]);
        assertEquals(9, bytes[2]);
        // The data CRC, 0x29B1, is stored low byte first.
        assertEquals(0xB1, bytes[3] & 0xff);
        assertEquals(0x29, bytes[4] & 0xff);
        // The LRC in byte 0 makes the five header bytes sum to zero modulo 256.
        assertEquals(0, (bytes[0] + bytes[1] + bytes[2] + bytes[3] + bytes[4]) & 0xff);
    }

    @Test
    public void encodesOnlyTheLoweredLength() {
        ANPacket packet = packet(1, 20, 28, 30);
        packet.length = 1;
        // Only one data byte is encoded, 5 + 1 = 6, although the array holds three.
        assertEquals(6, ANPacketDecoder.packetEncode(packet).length);
    }

    @Test
    public void decodesAPacketSplitAcrossTwoReads() {
        byte[] bytes = ANPacketDecoder.packetEncode(packet(58, 1, 2, 3, 4, 5, 6, 7, 8));
        ANPacketDecoder decoder = new ANPacketDecoder();

        // Seven bytes hold the whole 5-byte header but only 2 of the 8 data bytes, so decoding
        // must wait and keep them buffered.
        feed(decoder, bytes, 0, 7);
        assertNull(decoder.packetDecode());
        assertEquals(7, decoder.bufferLength);

        feed(decoder, bytes, 7, bytes.length - 7);
        ANPacket decoded = decoder.packetDecode();
        assertEquals(58, decoded.id);
        assertEquals(8, decoded.length);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, decoded.data);
        assertEquals(0, decoder.bufferLength);
        assertEquals(1, decoder.packetsDecoded);
        assertEquals(bytes.length, decoder.bytesDecoded);
        assertNull(decoder.packetDecode());
    }

    @Test
    public void skipsAndCountsGarbageAndBadLrcOrCrc() {
        byte[] good = ANPacketDecoder.packetEncode(packet(23, 0, 0, 0x7b, 0));
        byte[] badCrc = good.clone();
        // Byte 6 is the second data byte, so the header still passes its LRC but the CRC fails.
        badCrc[6] ^= 0x10;
        byte[] stream = new byte[3 + badCrc.length + good.length];
        stream[0] = 0x55;
        stream[1] = 0x01;
        stream[2] = (byte) 0xaa;
        System.arraycopy(badCrc, 0, stream, 3, badCrc.length);
        System.arraycopy(good, 0, stream, 3 + badCrc.length, good.length);

        ANPacketDecoder decoder = new ANPacketDecoder();
        feed(decoder, stream, 0, stream.length);
        ANPacket decoded = decoder.packetDecode();

        assertEquals(23, decoded.id);
        assertEquals(0x7b, decoded.data[2]);
        assertEquals(1, decoder.crcErrors);
        // Only a lower bound of three, one per leading byte, is asserted.
        assertTrue(decoder.lrcErrors >= 3);
        // The three leading bytes and the whole 9-byte bad packet, 12 in all, are discarded before
        // the good packet decodes.
        assertEquals(3 + badCrc.length, decoder.bytesDiscarded);
        assertEquals(1, decoder.packetsDecoded);
        assertEquals(0, decoder.bufferLength);
    }

    @Test
    public void readsAndWritesLittleEndian() {
        byte[] data = new byte[8];
        TypeConversion.int32ToBytes(data, 0, 0xFEDCBA98);
        // Least significant byte first, so 0x98 lands at index 0.
        assertEquals(0x98, data[0] & 0xff);
        assertEquals(0xFEDCBA98L, TypeConversion.bytesToUInt32(data, 0));
        assertEquals(0xFEDCBA98, TypeConversion.bytesToInt32(data, 0));
        assertEquals(0xBA98, TypeConversion.bytesToUInt16(data, 0));
        assertEquals((short) 0xBA98, TypeConversion.bytesToInt16(data, 0));

        TypeConversion.doubleToBytes(data, 0, -33.8688);
        assertEquals(-33.8688, TypeConversion.bytesToDouble(data, 0), 0);
        TypeConversion.floatToBytes(data, 4, 1.5f);
        // 1.5f has the bit pattern 0x3FC00000, whose top byte is written last, at offset 4 + 3.
        assertEquals(0x3f, data[7]);

        com.nordania.trimblePackets.TypeConversion.int32ToBytes(data, 0, 0x01020304);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, java.util.Arrays.copyOf(data, 4));
    }
}
