/*
 * Stand-in for the SOAP service that IBMSOAPTransport talks to, which can't be had here.
 * It answers each POST by sending the request's SOAP envelope back, so Apache SOAP's
 * Call reads the first parameter as the return value. Given a user and password, it
 * answers 401 to a request whose Basic Authorization does not match them.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class SoapService {

    private final HttpServer server;
    private final String expectedAuthorization;
    private final String sessionId = UUID.randomUUID().toString();
    private volatile Headers lastRequestHeaders;

    /**
     * Starts the service on 127.0.0.1.
     * @param port the port, 0 for a free one
     * @param user the user to require, or null for none
     * @param ssl the context to serve HTTPS with, or null for plain HTTP
     */
    public SoapService(int port, String user, String password, SSLContext ssl) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (ssl == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        expectedAuthorization = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the headers of the last request, or null before the first */
    public Headers getLastRequestHeaders() {
        return lastRequestHeaders;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] envelope = exchange.getRequestBody().readAllBytes();
        lastRequestHeaders = exchange.getRequestHeaders();
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
        if (expectedAuthorization != null
                && !expectedAuthorization.equals(lastRequestHeaders.getFirst("Authorization"))) {
            reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.US_ASCII));
        } else {
            reply(exchange, 200, "text/xml; charset=utf-8", envelope);
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
