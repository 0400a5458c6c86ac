/*
 * Drives IBMSOAPTransport end to end against a local SoapService that echoes each envelope back.
 * Class setup makes an RSA key pair with the JDK's keytool, serves it over HTTPS, and names the
 * same PKCS12 file as the JVM trust store so the client accepts the service. Setup then runs the
 * transport's SSL initialisation once while capturing standard error. The tests cover credentials,
 * SOAPAction and session cookie over HTTP, HTTPS both direct and through an external proxy, and
 * socket and status-line failures. Trust store and proxy settings are JVM-wide system properties,
 * so each is cleared afterwards.
 */
package com.ibm.storage.mdm.dm.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.soap.Constants;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SoapService;

public class IBMSOAPTransportTest {

    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * Built once in setUpSsl and shared by both HTTPS tests; passing null instead makes
     * SoapService serve plain HTTP.
     */
    private static SSLContext serverSsl;

    /** A key store made with keytool; the client trusts it, the HTTPS service serves it. */
    @BeforeClass
    public static void setUpSsl() throws Exception {
        File keyStore = new File(TMP.getRoot(), "service.p12");
        // Runs the keytool beside the running JVM, so no PATH lookup is needed; inheritIO shows
        // its output in the build log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "service", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "changeit").inheritIO().start();
        // A nonzero exit means no key store was written, so setup stops here rather than later on
        // a missing file.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance(keyStore, "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        serverSsl = SSLContext.getInstance("TLS");
        // Only key managers are given; the null arguments take the JDK defaults for trust and
        // randomness.
        serverSsl.init(kmf.getKeyManagers(), null, null);
        // The certificate is self-signed, so the client accepts it only because this store is the
        // JVM trust store. These properties are set before initializeSslEnvironment runs below.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // before any transport is made: the Sun fallback path sets up with no trace
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Standard error goes to a buffer and is restored in finally, so a failed assertion can't
        // leave it redirected; the empty-string check shows that setup printed nothing.
        System.setErr(new PrintStream(trace, true));
        try {
            assertTrue(IBMSOAPTransport.initializeSslEnvironment());
        } finally {
            System.setErr(err);
        }
        assertEquals("", trace.toString());
    }

    @AfterClass
    public static void clearTrustStore() {
        // System properties outlive this class in the same JVM, so they are removed to keep later
        // tests from inheriting this trust store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * Makes one SOAP-encoded RPC with a single string parameter; since the service returns the
     * envelope, the value that comes back is the one sent.
     */
    private static Object echo(IBMSOAPTransport transport, String url, String value) throws Exception {
        Call call = new Call();
        call.setSOAPTransport(transport);
        call.setTargetObjectURI("urn:echo");
        call.setMethodName("echo");
        call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
        Vector<Parameter> params = new Vector<>();
        params.add(new Parameter("value", String.class, value, null));
        call.setParams(params);
        return call.invoke(new URL(url), "urn:echo#echo").getReturnValue().getValue();
    }

    private static IBMSOAPTransport transport(String user, String password) {
        IBMSOAPTransport transport = new IBMSOAPTransport();
        transport.setUserName(user);
        transport.setPassword(password);
        return transport;
    }

    @Test
    public void httpCallSendsCredentialsActionAndSessionCookie() throws Exception {
        // Port 0 takes a free port; the user and password make the service answer 401 to any other
        // credentials.
        SoapService service = new SoapService(0, "admin", "s3cret", null);
        try {
            String url = "http://127.0.0.1:" + service.getPort() + "/soap";
            IBMSOAPTransport transport = transport("admin", "s3cret");
            assertEquals("first", echo(transport, url, "first"));
            // The header is the Base64 of user:password in ISO-8859-1, the same encoding the
            // service uses for its expected value.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("admin:s3cret".getBytes(StandardCharsets.ISO_8859_1)),
                    service.getLastRequestHeaders().getFirst("Authorization"));
            assertEquals("\"urn:echo#echo\"", service.getLastRequestHeaders().getFirst("SOAPAction"));
            // No cookie on the first call: the service's Set-Cookie only arrives with its reply.
            assertEquals(null, service.getLastRequestHeaders().getFirst("Cookie"));

            assertEquals("second", echo(transport, url, "second"));
            String cookie = service.getLastRequestHeaders().getFirst("Cookie");
            // On its second call the same transport must send back the JSESSIONID it was given, as
            // one name=value pair without attributes such as Path.
            assertTrue(cookie, cookie.matches("JSESSIONID=[^;]+"));

            // A fresh transport with a wrong password gets a 401 whose body, Unauthorized, must
            // appear in the SOAPException message.
            SOAPException refused = assertThrows(SOAPException.class, () -> echo(transport("admin", "wrong"), url, "x"));
            assertTrue(refused.getMessage(), refused.getMessage().contains("Unauthorized"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void httpsCallThroughJdkTrustStore() throws Exception {
        SoapService service = new SoapService(0, null, null, serverSsl);
        try {
            // A transport with no user; the call succeeds only if the trust store set in setUpSsl
            // lets the handshake pass.
            assertEquals("secure", echo(new IBMSOAPTransport(), "https://127.0.0.1:" + service.getPort() + "/", "secure"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void httpsCallTunnelsThroughHttpsProxy() throws Exception {
        SoapService service = new SoapService(0, null, null, serverSsl);
        int proxyPort = freePort();
        File log = new File(TMP.getRoot(), "tinyproxy.log");
        File config = new File(TMP.getRoot(), "tinyproxy.conf");
        // The config admits only loopback clients, allows CONNECT only to the service's port, and
        // logs at Info so the CONNECT line reaches the file read below.
        Files.writeString(config.toPath(), "Port " + proxyPort + "\nListen 127.0.0.1\nTimeout 30\n"
                + "LogFile \"" + log + "\"\nLogLevel Info\nAllow 127.0.0.1\nConnectPort " + service.getPort() + "\n");
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", config.getPath())
                .redirectErrorStream(true).redirectOutput(new File(TMP.getRoot(), "tinyproxy.out")).start();
        // These are the JDK's standard HTTPS proxy properties; the test expects the transport to
        // open a CONNECT tunnel through them.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort));
        try {
            // The proxy starts asynchronously, so the call waits until its port accepts
            // connections.
            awaitListening(proxyPort);
            assertEquals("tunnelled", echo(new IBMSOAPTransport(), "https://127.0.0.1:" + service.getPort() + "/", "tunnelled"));
            String proxyLog = Files.readString(log.toPath());
            // The CONNECT line in the proxy log shows that the request went through the tunnel,
            // not straight to the service.
            assertTrue(proxyLog, proxyLog.contains("CONNECT 127.0.0.1:" + service.getPort()));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            proxy.destroy();
            service.stop();
        }
    }

    @Test
    public void socketAndStatusLineErrorsFailTheCall() throws Exception {
        // freePort returns a port whose socket is already closed, so nothing listens there and the
        // connect fails.
        SOAPException noPeer = assertThrows(SOAPException.class,
                () -> echo(new IBMSOAPTransport(), "http://127.0.0.1:" + freePort() + "/", "x"));
        assertTrue(noPeer.getMessage(), noPeer.getMessage().contains("Error opening socket"));

        try (ServerSocket peer = new ServerSocket(0)) {
            // The peer writes a line that is not an HTTP status line, then reads until the client
            // closes, keeping the socket open while the client parses.
            Thread answer = new Thread(() -> {
                try (Socket s = peer.accept()) {
                    // The read timeout ends the thread if the client never closes; any exception
                    // is swallowed because only the client's reaction is tested.
                    s.setSoTimeout(5000);
                    s.getOutputStream().write("not a status line\r\n".getBytes(StandardCharsets.US_ASCII));
                    s.getInputStream().readAllBytes();
                } catch (Exception ignored) {
                    // the client leaves with the request unanswered
                }
            });
            // Daemon, so a blocked reader can't keep the JVM alive after the tests.
            answer.setDaemon(true);
            answer.start();
            SOAPException badStatus = assertThrows(SOAPException.class,
                    () -> echo(new IBMSOAPTransport(), "http://127.0.0.1:" + peer.getLocalPort() + "/", "x"));
            assertTrue(badStatus.getMessage(), badStatus.getMessage().contains("Error parsing HTTP status line"));
        }
    }

    /**
     * Binds port 0 to learn a free port number, then closes the socket, so nothing is listening on
     * the port it returns.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Probes every 50 ms, and rethrows the ConnectException from the 101st attempt, about five
     * seconds in; any other exception passes straight out.
     */
    private static void awaitListening(int port) throws Exception {
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.net.ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
