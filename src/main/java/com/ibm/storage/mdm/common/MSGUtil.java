/*
 * Formats and parses dates with one shared pattern, and builds message insert arrays with a date
 * added at the front. Each call creates its own SimpleDateFormat, so no formatter is shared
 * between calls.
 */
package com.ibm.storage.mdm.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 *  MSGUtil misc message utility methods
 */
public class MSGUtil {
    static String rmDateFormat = "yyyy/MM/dd HH:mm:ss z";
    static String rmLogManagerName = "rmLogManager";
    public static boolean debugFlag = true;

    public static String getFormattedDate(){
        return (new SimpleDateFormat(rmDateFormat)).format(new Date());
    }

    public static String getFormattedDate(Date date){
        return (new SimpleDateFormat(rmDateFormat)).format(date);
    }

    public static Date parseFormattedDate(String date){
        // Parsing starts at position 0. This form of parse returns null instead of throwing when
        // the text does not match the pattern.
        return (new SimpleDateFormat(rmDateFormat)).parse(date, new ParsePosition(0));
    }

    public static String[] insertDate(String[] inserts, Date msgKeyDate){
        //  if date is null, then just goes with current date and time
        if (msgKeyDate == null)
            msgKeyDate = new Date();

        String[] newInserts;
        if (inserts !=null){
            // The date always goes into slot 0, so {"x"} becomes {date, "x"}.
            newInserts = new String[inserts.length+1];
            newInserts[0] = getFormattedDate(msgKeyDate);
            System.arraycopy(inserts, 0, newInserts, 1, inserts.length);
        }
        else{
            newInserts = new String[1];
            newInserts[0] = getFormattedDate(msgKeyDate);
        }
        return newInserts;
    }

}
