package com.nordania.anPackets;

/**
 * Frames and unframes packets: a 5 byte header (LRC, id, length, CRC16 low, CRC16 high) followed
 * by the data. Bytes are appended at bufferLength; packetDecode returns one packet per call, or
 * null, and keeps the undecoded rest at the start of the buffer.
 */
public class ANPacketDecoder {

    private static final int HEADER_SIZE = 5;
    private static final int MAXIMUM_PACKET_SIZE = 255;
    /**
     * Room for 16 maximum-size frames of 260 bytes, which is 4160 bytes.
     */
    private static final int BUFFER_SIZE = 2 * (MAXIMUM_PACKET_SIZE + HEADER_SIZE) * 8;

    public byte[] buffer = new byte[BUFFER_SIZE];
    public int bufferLength = 0;

    public int packetsDecoded = 0;
    public int bytesDecoded = 0;
    public int bytesDiscarded = 0;
    public int lrcErrors = 0;
    public int crcErrors = 0;

    public int bufferSpace() {
        return buffer.length - bufferLength;
    }

    public ANPacket packetDecode() {
        ANPacket packet = null;
        int base = 0;

        // Slides one byte at a time until a header checks out, so lost sync recovers at the next
        // valid frame.
        while (base + HEADER_SIZE <= bufferLength) {
            int lrc = buffer[base] & 0xff;
            int id = buffer[base + 1] & 0xff;
            int length = buffer[base + 2] & 0xff;
            int crcLow = buffer[base + 3] & 0xff;
            int crcHigh = buffer[base + 4] & 0xff;

            // The five header bytes must sum to zero mod 256. packetEncode picks byte 0 to make
            // that true.
            if (((lrc + id + length + crcLow + crcHigh) & 0xff) != 0) {
                lrcErrors++;
                bytesDiscarded++;
                base++;
                continue;
            }

            // The header holds but the data has not all arrived yet: wait for more
            if (base + HEADER_SIZE + length > bufferLength)
                break;

            // A CRC mismatch skips only one byte, since a false header may sit inside real data.
            if (calculateCRC(buffer, base + HEADER_SIZE, length) != ((crcHigh << 8) | crcLow)) {
                crcErrors++;
                bytesDiscarded++;
                base++;
                continue;
            }

            packet = new ANPacket(length, id);
            System.arraycopy(buffer, base + HEADER_SIZE, packet.data, 0, length);
            base += HEADER_SIZE + length;
            packetsDecoded++;
            bytesDecoded += HEADER_SIZE + length;
            // Stops after one packet, so each call returns the next packet in order.
            break;
        }

        // Moves the rest to the front so new bytes append at bufferLength. Both discarded bytes
        // and the returned frame are removed here.
        if (base > 0) {
            System.arraycopy(buffer, base, buffer, 0, bufferLength - base);
            bufferLength -= base;
        }

        return packet;
    }

    public static byte[] packetEncode(ANPacket packet) {
        // Only the low byte of id and of length fits in the header.
        byte[] bytes = new byte[packet.length + HEADER_SIZE];
        int crc = calculateCRC(packet.data, 0, packet.length);

        bytes[1] = (byte) packet.id;
        bytes[2] = (byte) packet.length;
        bytes[3] = (byte) crc;
        bytes[4] = (byte) (crc >> 8);
        // This is the two's complement of the other four bytes' sum; for example, a sum of 0x10
        // gives 0xF0.
        bytes[0] = (byte) (((packet.id + packet.length + (crc & 0xff) + ((crc >> 8) & 0xff)) ^ 0xff) + 1);
        System.arraycopy(packet.data, 0, bytes, HEADER_SIZE, packet.length);

        return bytes;
    }

    /**
     * CRC16-CCITT: initial value 0xFFFF, polynomial 0x1021, no reflection and no final XOR.
     */
    public static int calculateCRC(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
            // Keeps 16 bits after each byte, since the shifts above carry into bit 16.
            crc &= 0xffff;
        }
        return crc;
    }
}
