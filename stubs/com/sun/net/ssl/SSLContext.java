/*
 * Stand-in for the pre-javax JSSE class com.sun.net.ssl.SSLContext, which JDK 17
 * no longer has. Only the members that IBMSOAPTransport calls; init and
 * getSocketFactory come from the com.ibm.net.ssl stand-in, which hands the work
 * on to javax.net.ssl.SSLContext.
 */
package com.sun.net.ssl;

import java.security.NoSuchAlgorithmException;

public class SSLContext extends com.ibm.net.ssl.SSLContext {

    private SSLContext(javax.net.ssl.SSLContext context) {
        super(context);
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }
}
