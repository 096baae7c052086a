/*
 * Turns bytes into standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding) split into
 * lines. encodeLines cuts the input into 57-byte blocks and encodeBlock turns each block into at
 * most 76 characters. Every line, the last one included, ends with the platform line separator.
 * The static block fills the shared alphabet and its reverse table when the class loads.
 */
package com.garrovo.utils;

/**
 * Base64 encoding support class
 */
public final class Base64Utils {
    private static final String lineSeparator = System.getProperty("line.separator");
    private static final char[] alphabet = new char[64];
    private static final byte[] reverseTable;
    
    static {
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            alphabet[i++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            alphabet[i++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            alphabet[i++] = c;
        }
        alphabet[i++] = '+';
        alphabet[i] = '/';
        reverseTable = new byte[128];
        for (int j = 0; j < 128; j++) {
            reverseTable[j] = -1;
        }
        for (int j = 0; j < 64; j++)
        {
            reverseTable[alphabet[j]] = (byte)j;
        }
    }
    
    // Encoding Utility
    /** Convert binary data into a multiple-line Base64 string representation */
    public static String encodeLines(byte[] binaryData)
    {
        int lineLength = 76;
        // Three bytes give four characters, so a 76-character line holds 57 bytes, which encode to
        // exactly 76 characters with no padding.
        int blockLength = (lineLength * 3) / 4;
        // Rounds up, so 58 bytes give two lines of 57 and 1 bytes; empty input gives zero lines
        // and an empty string.
        int lines = (binaryData.length + blockLength - 1) / blockLength;
        int encodedLength = ((binaryData.length + 2) / 3) << 2;
        StringBuilder buf = new StringBuilder(
            lines * lineSeparator.length() + encodedLength);
        for (int line = 0, curPos = 0; line < lines; line++)
        {
            int length = Math.min(binaryData.length - curPos, blockLength);
            buf.append(encodeBlock(binaryData, curPos, length));
            buf.append(lineSeparator);
            curPos += length;
        }
        return buf.toString();
    }

    private static char[] encodeBlock(byte[] input,
        int inputOffset, int inputLength)
    {
        // Characters the data really needs, rounded up: 1 byte needs 2, 2 bytes need 3, 3 bytes
        // need 4; output slots at or past this count become '='.
        int blockLength = ((inputLength << 2) + 2) / 3;
        char[] buf = new char[((inputLength + 2) / 3) << 2];
        int inPos = inputOffset;
        int inLimit = inputOffset + inputLength;
        int outPos = 0;
        while (inPos < inLimit)
        {
            int c1 = input[inPos++] & 0xff;
            int c2 = inPos < inLimit ? input[inPos++] & 0xff : 0;
            int c3 = inPos < inLimit ? input[inPos++] & 0xff : 0;

            int seq1 = c1 >>> 2;
            int seq2 = ((c1 & 0x3) << 4) | (c2 >>> 4);
            int seq3 = ((c2 & 0xf) << 2) | (c3 >>> 6);
            int seq4 = c3 & 0x3f;

            buf[outPos++] = alphabet[seq1];
            buf[outPos++] = alphabet[seq2];
            // A 1-byte tail (blockLength 2) ends in "==", and a 2-byte tail (blockLength 3) ends
            // in a single '='.
            buf[outPos] = outPos < blockLength ? alphabet[seq3] : '=';
            outPos++;
            buf[outPos] = outPos < blockLength ? alphabet[seq4] : '=';
            outPos++;
        }
        return buf;
    }
    
}
