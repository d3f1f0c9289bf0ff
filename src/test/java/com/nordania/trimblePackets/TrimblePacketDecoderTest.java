/*
 * Checks that the Trimble decoder skips a stray start byte whose length field reaches past its
 * buffer, and still decodes the valid packet that follows it.
 */
package com.nordania.trimblePackets;

import static org.junit.Assert.*;

import org.junit.Test;

public class TrimblePacketDecoderTest {

    @Test
    public void aStrayStartWithALengthPastTheBufferIsSkipped() {
        TrimblePacketDecoder decoder = new TrimblePacketDecoder();
        byte[] stray = new byte[305];
        stray[0] = 0x02;
        stray[2] = 0x40;
        // Setting the length bytes to 0xff makes the stray start claim more data than the buffer
        // can hold.
        stray[3] = stray[4] = (byte) 0xff;
        decoder.stokeBuffer(stray, 0, stray.length);
        TrimblePacket packet = new TrimblePacket(2, 0x40);
        packet.data[1] = 7;
        byte[] bytes = TrimblePacketDecoder.packetEncode(packet);
        decoder.stokeBuffer(bytes, 0, bytes.length);

        TrimblePacket decoded = decoder.packetDecode();
        assertNotNull(decoded);
        assertEquals(0x40, decoded.id);
        assertArrayEquals(packet.data, decoded.data);
    }
}
