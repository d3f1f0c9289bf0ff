package com.nordania.anPackets;

/**
 * Plain holder of a packet id and its payload; data is sized to length when the packet is built.
 * Callers may lower length to send only the start of data.
 */
public class ANPacket {
    public int id;
    public int length;
    public byte[] data;

    /**
     * A negative length throws NegativeArraySizeException. A new packet's data starts all zero.
     */
    public ANPacket(int length, int id) {
        this.length = length;
        this.id = id;
        this.data = new byte[length];
    }
}
