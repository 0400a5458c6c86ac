/*
 * Stand-in for the pre-javax JSSE provider class, which JDK 17 no longer has.
 * It carries the name SunJSSE only: the JDK's own SunJSSE is installed already,
 * so IBMSOAPTransport keeps that one.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        super("SunJSSE", "1.0", "Stand-in name for the JDK's SunJSSE provider");
    }
}
