package com.nordania.trimblePackets;

public class TrimblePacketDecoder
{

    // Header, trailer and overheads
    private static final int HEADER_SIZE = 4;
    private static final int TRAILER_SIZE = 2;
    private static final int PACKET_OVERHEAD = HEADER_SIZE + TRAILER_SIZE;

    // Start and End Bytes
    private static final byte TRIMBLE_PACKET_START = 0x02;
    private static final byte TRIMBLE_PACKET_END = 0x03;

    // Maximum data size in a trimble packet
    private static final int MAXIMUM_SIZE = 255;

    // Size of the local buffer for de-encapsulation
    private static final int BUFFER_SIZE = 2072;

    public byte[] buffer = new byte[BUFFER_SIZE];
    public int bufferLength = 0;

    public void stokeBuffer(byte[] data, int offset, int length)
    {
        // Input beyond BUFFER_SIZE is dropped silently, so callers should decode packets before
        // the buffer fills.
        if (bufferLength + length > BUFFER_SIZE)
            length = BUFFER_SIZE - bufferLength;

        for (int i = 0; i < length; i++)
            buffer[bufferLength++] = data[offset + i];
    }

    /**
     * Returns at most one packet per call, or null, and compacts the buffer so unread bytes start
     * at index 0.
     */
    public TrimblePacket packetDecode()
    {
        TrimblePacket p = null;
        int base = 0;
        int length;
        int id;
        int checksum;

        // A packet needs at least 6 bytes, four of header and two of trailer, so shorter
        // remainders wait for more input.
        while (base + PACKET_OVERHEAD <= bufferLength)
        {
            // Looking for start byte
            if (buffer[base++] != TRIMBLE_PACKET_START)
                continue;

            // Receive rest of header
            base++;
            id = buffer[base++] & 0xff;
            length = buffer[base++] & 0xff;

            // Rewinds to the start byte so the partial packet is kept at the front of the buffer
            // for the next call.
            if (base + length + TRAILER_SIZE > bufferLength)
            {
                // Packet is not fully received (break and receive more)
                base -= HEADER_SIZE;
                break;
            }

            // calculate checksum assuming single byte length
            checksum = 0;
            // Sum covers the address, id and length bytes plus the data, excluding the start byte;
            // e.g. bytes 00 4A 01 05 give 0x50.
            for (int i = base - 3; i < base + length; i++)
                checksum = (checksum + buffer[i]) & 0xff;

            // Checksum byte follows the data
            if (checksum == (buffer[base + length] & 0xff))
            {
                p = new TrimblePacket(length, id);

                // Copy the data portion of the packet
                for (int i = 0; i < length; i++)
                    p.data[i] = buffer[base + i];

                // Skips the checksum and end bytes; the end byte is never checked.
                base += length + TRAILER_SIZE;
                break;
            }

            // Packet still failing the checksum? Lets try two byte length
            length = ((buffer[base - 1] & 0xff) << 8) | (buffer[base] & 0xff);

            // A length that cannot fit the buffer is no packet either: resume at the next byte
            if (length + PACKET_OVERHEAD > BUFFER_SIZE)
            {
                base -= HEADER_SIZE - 1;
                continue;
            }

            if (base + length + TRAILER_SIZE > bufferLength)
            {
                // Packet is not fully received (break and receive more)
                base -= HEADER_SIZE;
                break;
            }

            // Calculate the checksum
            checksum = 0;
            // The loop stops one byte later than the one-byte case, because the data is shifted by
            // the extra length byte.
            for (int i = base - 3; i < base + length + 1; i++)
                checksum = (checksum + buffer[i]) & 0xff;

            if (checksum != (buffer[base + length + 1] & 0xff))
            {
                // Rewinds to one past the start byte found, so the scan resumes at the following
                // byte and can find a later packet.
                base -= HEADER_SIZE - 1;
                System.out.println("Checksum error");
                continue;
            }

            base++;
            p = new TrimblePacket(length, id);

            // Copy the data portion of the packet
            for (int i = 0; i < length; i++)
                p.data[i] = buffer[base + i];

            base += length + TRAILER_SIZE;
            break;
        }

        // Maybe we have received some leading data that was not processed?
        // if so, remove it from the buffer
        if (base < bufferLength)
        {
            if (base > 0)
            {
                for (int i = 0; i < bufferLength - base; i++)
                    buffer[i] = buffer[base + i];

                bufferLength -= base;
            }
        }
        else
            bufferLength = 0;

        return p;
    }

    public static byte[] packetEncode(TrimblePacket p)
    {
        byte[] b = new byte[p.length + PACKET_OVERHEAD];
        int sum;

        // Packet header
        b[0] = TRIMBLE_PACKET_START; // Start flag
        b[1] = 0x00; // Address lsb
        b[2] = (byte) p.id; // Packet type
        // Only the low 8 bits are sent, so data longer than 255 bytes does not fit this one-byte
        // format.
        b[3] = (byte) p.length;  // Length LSB
        
        // Copy the data to the buffer
        for (int i = 0; i < p.length; i++)
            b[4 + i] = p.data[i];

        // Calculate the checksum
        sum = 0;
        for (int i = 1; i < p.length + 4; i++)
            sum = (sum + b[i]) & 0xff;

        b[4+p.length] = (byte) sum;
        b[5+p.length] = TRIMBLE_PACKET_END; // end flag

        return b;
    }

    public static byte[] commPacketEncode(TrimblePacket p)
    {
        // One extra byte for the two-byte length field.
        byte[] b = new byte[p.length + PACKET_OVERHEAD + 1];

        // Packet header
        b[0] = TRIMBLE_PACKET_START; // Start flag
        b[1] = 0x00; // Address lsb
        b[2] = (byte) p.id; // Packet type
        b[3] = (byte) ((p.length >> 8) & 0xff);  // Length MSB
        b[4] = (byte) (p.length & 0xff);  // Length LSB
        
        // Copy the data to the buffer
        for (int i = 0; i < p.length; i++)
            b[5 + i] = p.data[i];

        // Calculate the checksum
        int sum = 0;
        for (int i = 1; i < p.length + 5; i++)
            sum = (sum + b[i]) & 0xff;

        b[5+p.length] = (byte)sum;
        b[6+p.length] = TRIMBLE_PACKET_END; // end flag

        return b;
    }    
}
