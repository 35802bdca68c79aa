/*
 * Checks varint decoding on short byte sequences, ZigZag round trips and the console output of
 * ZigZagUtil.main.
 */
package com.gartalix.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DecodingVarintTest {

    @Test
    public void decodesMultiByteAndNegativeCodes() {
        // 0x50 gives 80 and 0x8F gives 15<<7 = 1920, so the raw value is 2000, which
        // ZigZag-decodes to 1000.
        assertEquals(1000, DecodingVarint.varintToInt(new byte[]{0x50, (byte) 0x8F}));
        // 0x31 is 49, which is odd, so it decodes to -(49>>>1)-1 = -25.
        assertEquals(-25, DecodingVarint.varintToInt(new byte[]{0x31}));
        // 0x31 and 0x00 have the top bit clear, so each one starts a new code, giving three
        // values.
        assertArrayEquals(new int[]{1000, -25, 0}, DecodingVarint.Varint2IntArray(new byte[]{0x50, (byte) 0x8F, 0x31, 0x00}));
        // Empty input yields no values rather than a single zero.
        assertArrayEquals(new int[0], DecodingVarint.Varint2IntArray(new byte[0]));
    }

    @Test
    public void zigZagRoundTripsLargeValues() {
        assertEquals(5, ZigZagUtil.encoding(-3));
        // Both int extremes must survive encode then decode.
        for (int value : new int[]{-3, 1 << 30, Integer.MAX_VALUE, Integer.MIN_VALUE})
            assertEquals(value, ZigZagUtil.decoding(ZigZagUtil.encoding(value)));
    }

    @Test
    public void zigZagMainPrintsCodeAndValue() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ZigZagUtil.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        // Carriage returns are stripped so the check holds where println writes \r\n.
        assertEquals("16\n8\n", out.toString().replace("\r", ""));
    }
}
