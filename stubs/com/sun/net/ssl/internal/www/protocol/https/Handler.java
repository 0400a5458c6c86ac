/*
 * Stand-in for the pre-javax JSSE https URL handler, which JDK 17 no longer has.
 * IBMSOAPTransport names its package in java.protocol.handler.pkgs, so it extends
 * the JDK's own handler and https URLs keep working. Needs
 * --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED.
 */
package com.sun.net.ssl.internal.www.protocol.https;

public class Handler extends sun.net.www.protocol.https.Handler {
}
