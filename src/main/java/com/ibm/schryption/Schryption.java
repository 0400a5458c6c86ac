package com.ibm.schryption;

import java.nio.charset.StandardCharsets;

/**
 * Schryption Services: scrambles short ASCII texts with a key of 8 x 16 bytes,
 * each 0..127. Schrypting the result again with the same key gives the text back.
 */
public final class Schryption {

    /** Switches the Schryptor's trace on standard output on. */
    public static boolean DEBUG = false;

    private static final int KEY_ROWS = 16;

    /**
     * Schrypts each character of the text with a copy of the key; the caller's
     * key stays as it was.
     * @throws MalformedByteException if the text is not ASCII, or a key byte that sets
     * the Schryptor's start is outside 0..127
     */
    public static String schrypt(String text, byte[][] key) throws SchryptionException {
        Schryptor schryptor = new Schryptor(copyKey(key));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = schryptor.schrypt(bytes[i]);
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * @return the byte's place in the key as {col, row}
     */
    static int[] getBytePosition(byte value) throws MalformedByteException {
        if (value < 0) {
            throw new MalformedByteException("Invalid key byte: " + value);
        }
        return new int[] { value / KEY_ROWS, value % KEY_ROWS };
    }

    /**
     * @return the starting {col, row}: the place of key[0][0] moved by the
     * increments, wrapped to the key's 8 columns and 16 rows
     */
    static int[] getSchInitialColRow(byte[][] key, int colInc, int rowInc) throws MalformedByteException {
        int[] start = getBytePosition(key[0][0]);
        return new int[] { Math.floorMod(start[0] + colInc, key.length),
                Math.floorMod(start[1] + rowInc, KEY_ROWS) };
    }

    static void print(String line) {
        System.out.println(line);
    }

    private static byte[][] copyKey(byte[][] key) {
        if (key == null) {
            return null;  // refused by the Schryptor
        }
        byte[][] copy = new byte[key.length][];
        for (int i = 0; i < key.length; i++) {
            copy[i] = key[i].clone();
        }
        return copy;
    }
}
