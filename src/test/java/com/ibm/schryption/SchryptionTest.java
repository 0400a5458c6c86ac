/*
 * Checks that schrypting with one key twice gives the text back, leaves the caller's key unchanged
 * and depends on both text and key. It also checks that non-ASCII text, a negative start byte and
 * a null key are each refused.
 */
package com.ibm.schryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.util.Random;

import org.junit.Test;

public class SchryptionTest {

    /**
     * Fills an 8 x 16 key with values 0..127 from a seeded Random, so the same seed always
     * rebuilds equal keys.
     */
    private static byte[][] key(long seed) {
        Random random = new Random(seed);
        byte[][] key = new byte[8][16];
        for (byte[] column : key) {
            for (int i = 0; i < column.length; i++) {
                column[i] = (byte) random.nextInt(128);
            }
        }
        return key;
    }

    @Test
    public void schryptingTwiceGivesTheTextBackAndLeavesTheKey() throws Exception {
        byte[][] key = key(1);
        String schrypted = Schryption.schrypt("passw0rd!", key);
        assertNotEquals("passw0rd!", schrypted);
        assertEquals("passw0rd!", Schryption.schrypt(schrypted, key));
        // key(1) rebuilds the original values, so equality shows that both schrypt calls left the
        // caller's array as it was.
        assertArrayEquals(key(1), key);

        assertNotEquals(schrypted, Schryption.schrypt("passw0rd?", key));
        assertNotEquals(schrypted, Schryption.schrypt("passw0rd!", key(2)));
    }

    @Test
    public void nonAsciiTextAndBadKeysAreRefused() {
        MalformedByteException text = assertThrows(MalformedByteException.class,
                () -> Schryption.schrypt("pässword", key(1)));
        assertEquals(true, text.getMessage().startsWith("Invalid byte value"));

        byte[][] negative = key(1);
        // key[0][0] is the byte that getSchInitialColRow places, and getBytePosition throws for
        // any negative value.
        negative[0][0] = -1;
        assertThrows(MalformedByteException.class, () -> Schryption.schrypt("password", negative));

        RuntimeException none = assertThrows(RuntimeException.class, () -> Schryption.schrypt("password", null));
        assertEquals("Null Schryptor key", none.getMessage());
    }
}
