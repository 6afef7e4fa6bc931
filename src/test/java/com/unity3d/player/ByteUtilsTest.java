/*
 * Checks ByteUtils hex conversion: a round trip between hex text and bytes, a leading zero for odd
 * lengths, two-digit output for negative bytes, an empty result for null in both directions, and
 * NumberFormatException for a non-hex character.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void HexStringAndBytesRoundTrip() {
        // Each pair of digits becomes one byte, so eight digits give four bytes.
        byte[] bytes = ByteUtils.hexStr2Byte("A55A01FF");
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x5A, 0x01, (byte) 0xFF}, bytes);
        assertEquals("A55A01FF", ByteUtils.byteArrayToHexString(bytes));
    }

    @Test
    public void ConversionRules() {
        // An odd length gets a leading zero.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, ByteUtils.hexStr2Byte("ABC"));
        // A negative byte keeps two digits.
        assertEquals("FF", ByteUtils.byteToHex((byte) -1));
        assertEquals("", ByteUtils.byteArrayToHexString(null));
        assertArrayEquals(new byte[0], ByteUtils.hexStr2Byte(null));
    }

    @Test(expected = NumberFormatException.class)
    public void NonHexCharacterThrows() {
        // G is not a hex digit, so the conversion throws.
        ByteUtils.hexStr2Byte("0G");
    }
}
