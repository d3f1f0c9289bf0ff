/*
 * Holds one packet as a numeric type code and a payload sized by the given length, plus named
 * constants for packet type codes.
 */
package com.nordania.trimblePackets;

public class TrimblePacket
{
    public int length;
    public int id;
    public byte[] data;

    
    // Packet IDs
    final public static int PACKET_ID_GETSERIAL = 6;
    final public static int PACKET_ID_RETSERIAL = 7;
    final public static int PACKET_ID_GETOPT = 74;
    final public static int PACKET_ID_RETOPT = 75;
    final public static int PACKET_ID_RESETRCVR = 88;
    final public static int PACKET_ID_OMNISTAR = 173;
    final public static int PACKET_ID_EFILE_WRITE = 155;
    final public static int PACKET_ID_EFILE_RESULT = 159;

    public TrimblePacket(int length, int id)
    {
        this.length = length;
        this.id = id;
        // The payload starts zero-filled and sized exactly to length; a negative length throws
        // NegativeArraySizeException.
        this.data = new byte[length];
    }
}
