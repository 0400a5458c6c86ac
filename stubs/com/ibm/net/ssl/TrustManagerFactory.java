/*
 * Stand-in for IBM's JSSE class com.ibm.net.ssl.TrustManagerFactory, which is
 * neither in the JDK nor on Maven Central. IBMSOAPTransport only imports it,
 * so it has no members.
 */
package com.ibm.net.ssl;

public class TrustManagerFactory {
}
