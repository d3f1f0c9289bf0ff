/*
 * Writes integers into packet bytes most significant byte first, so int32ToBytes of 0x01020304
 * gives 01 02 03 04.
 */
package com.nordania.trimblePackets;

/**
 * Big-endian (Trimble order) writers of the packet fields.
 */
public class TypeConversion {

    public static void int16ToBytes(byte[] data, int offset, int value) {
        // Bits above the low 16 are dropped by the casts.
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static void int32ToBytes(byte[] data, int offset, int value) {
        int16ToBytes(data, offset, value >> 16);
        int16ToBytes(data, offset + 2, value);
    }
}
