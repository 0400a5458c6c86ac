/*
 * Holds a message key and its insert strings, and renders them as text for a command's outcome.
 * Setting the key also sets the result type from the key's last letter. Rendering looks the key up
 * in a named resource bundle and fills the pattern through MessageFormat, with a formatted date
 * placed ahead of the caller's inserts. When no bundle is given, or the bundle or key cannot be
 * found, it falls back to the raw key and inserts.
 */
package com.ibm.storage.mdm.common;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CmdResult implements Serializable {

	/** Creates a new instance of CmdResult */
    public CmdResult(){
    }

	/**
	 * Going through setMsgKey means the result type follows the key's suffix from the start.
	 */
	public CmdResult(String newMsgKey, String[] newInserts) {
		setMsgKey(newMsgKey);
		setInserts(newInserts);
	}

	private String msgKey = null;
    private String[] inserts = null;
    /**
     * Stays INFO when the key is null, because setResultType() leaves the type alone for a null
     * key.
     */
    private int resultType = INFO_RESULT;
    private Date baseDate = null;
    private boolean suppressMe = false;
        
    public static final int UNKNOWN_RESULT = -1;
    public static final int INFO_RESULT = 0;
    public static final int WARNING_RESULT = 1;
    public static final int ERROR_RESULT = 2;
    public static final String INFO_SUFFIX = "I";
    public static final String WARNING_SUFFIX = "W";
    public static final String ERROR_SUFFIX = "E";
    
    /**
	 * Automagically calculate type if messages key ends appropriately.
	 */
    public final void setMsgKey(String messageKey){
        msgKey = messageKey;
        setResultType();
    }
    
    /**
	 * Return messages key associated with result.
	 */
    public final String getMsgKey(){
        return msgKey;
    }
    
    /**
	 * Set inserts of command result.
	 */
    public final void setInserts(String[] insertValues){
        inserts = insertValues;
    }
    
    /**
	 * Return inserts of command result.
	 */
    public final String[] getInserts(){
        return inserts;
    }

    /**
	 * Compute result based on msgKey value.
	 */
    public final void setResultType(){
    	// A null key keeps whatever type was there before. The checks run in order I, W, E, so
    	// "XYZ001E" becomes ERROR_RESULT and "XYZ001" becomes UNKNOWN_RESULT.
    	if ( msgKey != null){
        	if( msgKey.endsWith(INFO_SUFFIX) ) {
            	resultType = INFO_RESULT;
        	}
        	else if( msgKey.endsWith(WARNING_SUFFIX)) {
            	resultType = WARNING_RESULT;
        	}
        	else if( msgKey.endsWith(ERROR_SUFFIX)) {
            	resultType = ERROR_RESULT;
        	}
        	else {
            	resultType = UNKNOWN_RESULT;
       		}
		}
    }

    /**
	 * Set message category explicity
	 */
    public final void setResultType(int resultType){
    	this.resultType = resultType;
    }

    /**
	 * Obtain message category.
	 */
    public final int getResultType(){
        return resultType;
    }

    /**
	 * Append a insert to inserts attribute.
	 */
    public void appendInsert(String insert){
        // Each append allocates an array one element longer and copies the old inserts into it, so
        // the stored array is replaced, not grown in place.
        if (inserts == null){
            String[] newInserts = new String[1];
            newInserts[0] = insert;
            inserts = newInserts;
        }
        else {
            String[] newInserts = new String[inserts.length + 1];
            System.arraycopy(inserts, 0, newInserts, 0, inserts.length);
            newInserts[newInserts.length - 1] = insert;
            inserts = newInserts;
        }
    }

    /**
	 * Process string representation of instance using specified date.
	 */
    public String toString(java.util.Date date){
    	// The date is kept as the base date, so later toString calls on this instance also use it.
    	setBaseDate(date);
    	return toString();
    }

    public String toString(String strBundle){
		int flag = 0;
		ResourceBundle rb = null;
		StringBuffer msg = new StringBuffer("");
		// An empty name skips the bundle lookup, leaving flag at 0 so the raw form is used.
		if ( !strBundle.equals("")) {
			try {
				rb = ResourceBundle.getBundle(strBundle);
				flag = 1;
			}
			catch (MissingResourceException e) {
				// flag stays 0 here, so the raw key text is appended straight after this error
				// text with no separator.
				msg.append("Error accessing resource bundle: Message text cannot be printed" );
			}
		}        
		// With a null key the result is empty, or only the bundle error text.
		if (getMsgKey() != null) {
			if ( flag != 0) {
				try {
					// The date becomes argument {0}, so the caller's inserts are numbered from {1}
					// in the bundle pattern.
					msg.append(MessageFormat.format(rb.getString(getMsgKey()), MSGUtil.insertDate(getInserts(), getBaseDate())));
				}
				catch (MissingResourceException e) {
					msg.append("MsgKey = " + getMsgKey() + " Inserts = " + getInsertString());
				}
			}
			else {
				msg.append("MsgKey = " + getMsgKey() + " Inserts = " + getInsertString());
			}
		}
		return msg.toString();
    }

	/**
	 * Return comma-delimited string repesenting inserts.
	 * @return  String  with all inserts delimited by commas.  
	 */
    private String getInsertString(){
    	// For inserts {"a","b"} this builds "[a,b]"; null or empty inserts give "[]".
    	String s = "[";
    	boolean first=true;
    	String[] insls = getInserts();
    	if ( insls != null) {
	    	for ( int i = 0; i< insls.length; i++){
	    		if ( !first) {
	    			s = s + ",";
	    		}
	    		s = s + insls[i];
	    		first=false;
	    	}
    	}
    	s = s + "]";
    	return s;
    }

    /**
      Process string representation of instance
    */
   public String toString(){
	   // An empty bundle name means this form always prints the raw key and inserts.
	   return toString("");
   }

	public final Date getBaseDate() {
		return baseDate;
	}
	public final void setBaseDate(Date baseDate) {
		this.baseDate = baseDate;
	}

	/**
	 *  Should this result be suppressed (set by commands as necessary)
	 */
	public final boolean isSuppressMe() {
		return suppressMe;
	}

	public final void setSuppressMe(boolean suppressMe) {
		this.suppressMe = suppressMe;
	}

    private static final long serialVersionUID = 17168131981100451L;

}
