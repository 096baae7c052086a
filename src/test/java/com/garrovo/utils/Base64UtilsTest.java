/*
 * Checks that Base64Utils.encodeLines gives standard Base64 cut into lines of at most 76
 * characters, each ending in the platform line separator. The last group is padded with equals
 * signs, and no bytes give empty text.
 */
package com.garrovo.utils;

import static org.junit.Assert.assertEquals;

import java.util.Base64;
import org.junit.Test;

public class Base64UtilsTest {

    private static final String SEPARATOR = System.getProperty("line.separator");

    @Test
    public void encodesInLinesOf76EachEndingInTheSeparator() {
        // 100 bytes encode to 136 characters: a full 76-character line and a 60-character
        // remainder, each followed by the separator.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String plain = Base64.getEncoder().encodeToString(data);

        assertEquals(plain.substring(0, 76) + SEPARATOR + plain.substring(76) + SEPARATOR,
                Base64Utils.encodeLines(data));
        assertEquals("", Base64Utils.encodeLines(new byte[0]));
    }

    @Test
    public void padsTheLastGroupWithEquals() {
        // One byte gives two characters and two pads, two bytes give three characters and one pad,
        // and three bytes need no padding.
        assertEquals("/w==" + SEPARATOR, Base64Utils.encodeLines(new byte[] {-1}));
        assertEquals("//8=" + SEPARATOR, Base64Utils.encodeLines(new byte[] {-1, -1}));
        assertEquals("////" + SEPARATOR, Base64Utils.encodeLines(new byte[] {-1, -1, -1}));
    }
}
