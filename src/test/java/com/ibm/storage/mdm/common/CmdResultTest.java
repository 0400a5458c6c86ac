/*
 * Checks that CmdResult reads its result type from the message key's last letter and appends
 * inserts in order. It also checks its plain key-and-inserts text, its rendering through a
 * resource bundle with the base date, and its fallback when the bundle or key is missing. Last, it
 * checks that MSGUtil's date text parses back.
 */
package com.ibm.storage.mdm.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class CmdResultTest {

    @Test
    public void resultTypeFollowsKeySuffixAndInsertsAppend() {
        // The final letter I, W or E picks the type; any other letter, here X, gives
        // UNKNOWN_RESULT.
        assertEquals(CmdResult.INFO_RESULT, new CmdResult("DONEI", null).getResultType());
        assertEquals(CmdResult.WARNING_RESULT, new CmdResult("DONEW", null).getResultType());
        assertEquals(CmdResult.ERROR_RESULT, new CmdResult("DONEE", null).getResultType());
        assertEquals(CmdResult.UNKNOWN_RESULT, new CmdResult("DONEX", null).getResultType());

        CmdResult result = new CmdResult();
        result.setMsgKey("K");
        result.appendInsert("a");
        result.appendInsert("b");
        assertArrayEquals(new String[] { "a", "b" }, result.getInserts());
        assertEquals("MsgKey = K Inserts = [a,b]", result.toString());
    }

    @Test
    public void bundleRendersBaseDateThenInserts() {
        Date date = new Date(1700000000000L);
        CmdResult result = new CmdResult("DONEI", new String[] { "copy", "3" });
        result.setBaseDate(date);
        // Expects the formatted base date as an "At ...:" prefix, ahead of the message text with
        // both inserts filled in.
        assertEquals("At " + MSGUtil.getFormattedDate(date) + ": copy done, 3 left", result.toString("TestMessages"));
    }

    @Test
    public void missingBundleOrKeyFallsBackToKeyAndInserts() {
        CmdResult result = new CmdResult("MISSINGE", new String[] { "x" });
        // With no such bundle, the error text and the plain toString form are joined with nothing
        // between them.
        assertEquals("Error accessing resource bundle: Message text cannot be printed"
                + "MsgKey = MISSINGE Inserts = [x]", result.toString("NoSuchBundle"));
        // The bundle exists but lacks the key, so only the plain form comes back, without the
        // error text.
        assertEquals("MsgKey = MISSINGE Inserts = [x]", result.toString("TestMessages"));
    }

    @Test
    public void formattedDateParsesBackToTheSecond() {
        Date date = new Date(1700000000123L);
        // 1700000000123 ms comes back as 1700000000000: the formatted text keeps whole seconds and
        // drops the 123 ms.
        assertEquals(1700000000000L, MSGUtil.parseFormattedDate(MSGUtil.getFormattedDate(date)).getTime());
    }
}
