/*
 * Packs and unpacks little-endian integers and IEEE floats at a given offset in a byte array; the
 * float and double forms reuse the integer ones on the raw bits.
 */
package com.nordania.anPackets;

/**
 * Little-endian readers and writers of the packet fields.
 */
public class TypeConversion {

    public static int bytesToUInt16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    public static short bytesToInt16(byte[] data, int offset) {
        // Reinterprets the 16 bits as signed: bytes FF FF give 65535 from bytesToUInt16 but -1
        // here.
        return (short) bytesToUInt16(data, offset);
    }

    public static int bytesToInt32(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    public static long bytesToUInt32(byte[] data, int offset) {
        // Masking in a long keeps values at or above 2^31 positive, so FF FF FF FF gives
        // 4294967295, not -1.
        return bytesToInt32(data, offset) & 0xffffffffL;
    }

    private static long bytesToInt64(byte[] data, int offset) {
        // The low word must come from the unsigned reader, because a signed int would sign-extend
        // and set all 32 upper bits.
        return bytesToUInt32(data, offset) | ((long) bytesToInt32(data, offset + 4) << 32);
    }

    public static float bytesToFloat(byte[] data, int offset) {
        return Float.intBitsToFloat(bytesToInt32(data, offset));
    }

    public static double bytesToDouble(byte[] data, int offset) {
        return Double.longBitsToDouble(bytesToInt64(data, offset));
    }

    public static void int16ToBytes(byte[] data, int offset, int value) {
        // Only the low 16 bits of value are written; higher bits are dropped.
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    public static void int32ToBytes(byte[] data, int offset, int value) {
        int16ToBytes(data, offset, value);
        int16ToBytes(data, offset + 2, value >> 16);
    }

    public static void floatToBytes(byte[] data, int offset, float value) {
        int32ToBytes(data, offset, Float.floatToIntBits(value));
    }

    public static void doubleToBytes(byte[] data, int offset, double value) {
        long bits = Double.doubleToLongBits(value);
        int32ToBytes(data, offset, (int) bits);
        int32ToBytes(data, offset + 4, (int) (bits >> 32));
    }
}
