/*
 * Stand-in for the CIM object manager's null trust provider, which can't be had here.
 * It is a plain provider with the name only: it trusts nothing itself, and server
 * certificates stay checked by the JDK's default trust managers (javax.net.ssl.trustStore).
 */
package com.ibm.cimom.security;

import java.security.Provider;

public final class SunNullTrustProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public SunNullTrustProvider() {
        super("SunNullTrustProvider", "1.0", "Stand-in provider with no services");
    }
}
