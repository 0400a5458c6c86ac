/*
 * Sends a SOAP envelope as an HTTP or HTTPS POST over a raw socket, reads the whole reply into
 * memory, and exposes the parsed envelope, headers and SOAP context to the caller. send marshals
 * the envelope and adds SOAPAction, Basic authorization and any stored cookies. postMsg then opens
 * the socket through buildSocket, writes the header from getHeaderBuffer and the body, parses the
 * status and header lines, and passes the body to createResponse. Cookies from each reply are kept
 * per instance and sent with the next send, which holds a session. SSL setup is static and shared:
 * constructors run initializeSslEnvironment until it succeeds, and the SSL socket factory is built
 * on the first HTTPS request.
 */
package com.ibm.storage.mdm.dm.soap;

import com.ibm.net.ssl.SSLContext;
import com.ibm.net.ssl.TrustManagerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.Base64;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.transport.SOAPTransport;
import org.apache.soap.transport.TransportMessage;
import org.apache.soap.util.mime.ByteArrayDataSource;

import sun.net.www.protocol.http.HttpURLConnection;

/**
 * receive, getHeaders and getResponseSOAPContext return state left by the most recent send, and
 * each send overwrites it, so an instance carries one request's result at a time.
 */
public class IBMSOAPTransport implements SOAPTransport {
	//
	// Tunnel proxy used for the last SSL connection
	//
	static private String tunnelHost;
	/**
	 * Both tunnel fields are static and rewritten by every buildSSLSocket call; doTunnelHandshake
	 * reads them only to build its error message.
	 */
	static private int tunnelPort;
	
	/**
	 * Zero makes postMsg skip setSoTimeout, so reads block until the platform gives up.
	 */
	private static final int TIMEOUT = 0;
	
	//
	// Default any new instance to maintain the HTTP session
	//
	private static final boolean MAINTAIN_SESSION = true;

	/**
	 * Size of the BufferedOutputStream that wraps the socket output; the header and body are
	 * flushed together after both are written.
	 */
	private static final int DEFAULT_OUTPUT_BUFFER_SIZE = 512;

	/**
	 * Used only in the POST request line; the CONNECT request to a tunnel proxy writes its own
	 * version text.
	 */
	private static final String HTTP_VERSION = "1.0";

	/**
	 * Also passed to postMsg as the unused proxy port and used as the default for the
	 * https.proxyPort system property.
	 */
	private static final int HTTP_DEFAULT_PORT = 80;
	
	private static final int HTTPS_DEFAULT_PORT = 443;

	private static final String PROT_HANDLER_PROP_KEY = "java.protocol.handler.pkgs";
	private static final String PROT_HANDLER_PROP_IBM = "com.ibm.net.ssl.internal.www.protocol";
	private static final String PROT_HANDLER_PROP_SUN = "com.sun.net.ssl.internal.www.protocol";
	private static final String HTTPS_CLS_EXTENSION = ".https.Handler";
	/**
	 * Provider class names loaded by reflection in initializeSslEnvironment, the IBM one first and
	 * the Sun one as fallback.
	 */
	public static final String JSSE_PROV_IBM = "com.ibm.jsse.IBMJSSEProvider";
	public static final String JSSE_PROV_SUN = "com.sun.net.ssl.internal.ssl.Provider";
	public static final String NULL_PROV_IBM = "com.ibm.cimom.security.IBMNullTrustProvider";
	public static final String NULL_PROV_SUN = "com.ibm.cimom.security.SunNullTrustProvider";
	/**
	 * Provider names compared with Provider.getName() by checkProvider, both to avoid adding a
	 * provider twice and to accept one already registered.
	 */
	public static final String JSSE_NAME_IBM = "IBMJSSE";
	public static final String JSSE_NAME_SUN = "SunJSSE";
	public static final String NULL_NAME_IBM = "IBMNullTrustProvider";
	public static final String NULL_NAME_SUN = "SunNullTrustProvider";
	
	/**
	 * Shared by all instances; set by initIBM or initSun on the first HTTPS socket, after which
	 * neither runs again.
	 */
	private static SSLSocketFactory factory = null;
	/**
	 * Becomes true only when initializeSslEnvironment succeeds, so after a failed run every new
	 * instance tries the setup again.
	 */
	private static boolean bSslEnvInit = false;

	/**
	 * The three response fields are null until the first send and are replaced on each send.
	 */
	private BufferedReader responseReader;
	private Hashtable responseHeaders;
	private SOAPContext responseSOAPContext;

	/**
	 * When userName is non-null, send adds a Basic Authorization header built from it and
	 * password.
	 */
	private String userName;
	private String password;
	
    //
    // For maintaining the session
    //
	private String cookieHeader;
	/**
	 * Each cookie field holds only the name=value part before the first ';' of the last matching
	 * Set-Cookie header; a reply without that header leaves the stored value unchanged.
	 */
	private String cookieHeader2;
    
    //
    // TcpNoDelay: null leaves the vendor specific default
    //
    private Boolean tcpNoDelay = null;
    
    /**
     * The flag check skips the setup cheaply; initializeSslEnvironment repeats the same check
     * itself.
     */
    public IBMSOAPTransport() {
        //
        // ensure the correct protocol is loaded
        //
        if( !bSslEnvInit )
        	initializeSslEnvironment();
    }
    
	/**
	Sets user name for authencation.
        */
    public void setUserName(String name)
    {
        userName = name;
    }
    
	/**
	Sets password for authencation.
        */
    public void setPassword(String pw)
    {
        password = pw;
    }

    /**
     * Null means buildSocket leaves the socket's TCP_NODELAY setting untouched.
     */
    public Boolean getTcpNoDelay()
    {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(Boolean value)
    {
        tcpNoDelay = value;
    }
    

	/**
	 * Marshals the envelope to a string, builds the request headers, posts through postMsg, then
	 * stores the reply's envelope reader, context and headers and captures cookies; every failure
	 * reaches the caller as a SOAPException with the client fault code.
	 */
	public void send(URL url, String action, Hashtable headers, Envelope env, SOAPMappingRegistry smr, SOAPContext ctx) throws SOAPException {
		try {
			TransportMessage request;
			TransportMessage response;
			String envStr = null;
			
			// With a null envelope the message body is built from a null string.
			if (env != null) {
				StringWriter sw = new StringWriter();

				env.marshall(sw, smr, ctx);

				envStr = sw.toString();
			}

			// A non-null headers table passed in is modified in place: Cookie, SOAPAction and
			// Authorization entries are added to it.
			if (headers == null) {
				headers = new Hashtable();
			}
			
            //
            // put the cookie into the request if we have one
            //
            if ( cookieHeader2 != null )
            	headers.put(  "Cookie2", cookieHeader2 );
            if ( cookieHeader != null )
            	headers.put(  "Cookie", cookieHeader );
            
			// The action is wrapped in double quotes, e.g. urn:Get becomes "urn:Get"; a null
			// action gives an empty value.
			headers.put("SOAPAction",
					(action == null ? "" : '"' + action + '"'));

			// The value is Base64 of user:password, e.g. user a and password b give "Basic YTpi".
			if (userName != null) {
				headers.put("Authorization",
						"Basic " + encodeBase64(userName, password));
			}

			try {
				request = new TransportMessage(envStr, ctx, headers);
				// save serializes the message before postMsg, so the content type and length that
				// getHeaderBuffer reads describe the encoded body.
				request.save();
				// No HTTP proxy is passed; an HTTPS request can still be tunnelled through the
				// https.proxyHost system property in buildSSLSocket.
				response = postMsg(url, request, TIMEOUT, null, HTTP_DEFAULT_PORT,
						DEFAULT_OUTPUT_BUFFER_SIZE, tcpNoDelay);
			} catch (MessagingException ex) {
				// MIME errors become IOExceptions here and the outer catch turns them into
				// SOAPExceptions.
				throw new IOException("Failed to encode mime multipart: " + ex);
			} catch (UnsupportedEncodingException ex) {
				throw new IOException("Failed to encode mime multipart: " + ex);
			}
			{
				// The reply may carry no envelope, in which case receive returns null.
				Reader stream = response.getEnvelopeReader();

				if (stream != null) {
					responseReader = new BufferedReader(stream);
				} else {
					responseReader = null;
				}
			}
			responseSOAPContext = response.getSOAPContext();
			responseHeaders = response.getHeaders();
            //
            // pull the cookie and save it for the next request
            //
            String tempCookie2 = getHeaderValue( responseHeaders, "Set-Cookie2" );
            // getHeaderValue matches the header name regardless of case.
            if ( tempCookie2 != null )
            {
            	cookieHeader2 = tempCookie2;
            	// e.g. "SID=abc; Path=/" is stored as "SID=abc".
            	int smIdx = cookieHeader2.indexOf( ';' );
            	if ( smIdx != -1 )
            	{  
            		// chop off the first semicolon and the rest of the stuff
            		cookieHeader2 = cookieHeader2.substring( 0, smIdx );
            	}
            }

			// postMsg stores headers in a Hashtable keyed by exact name, so if a reply repeats
			// Set-Cookie with the same spelling only the last line survives to be read here.
			String tempCookie = getHeaderValue( responseHeaders, "Set-Cookie" );
            if ( tempCookie != null )
            {
            	cookieHeader = tempCookie;
            	int smIdx = cookieHeader.indexOf( ';' );
            	if ( smIdx != -1 )
            	{  
            		// chop off the first semicolon and the rest of the stuff
            		cookieHeader = cookieHeader.substring( 0, smIdx );
            	}
            }
		} catch (IllegalArgumentException ex) {
			// IllegalArgumentException covers socket failures, bad status lines and, as its
			// subclass, a non-numeric Content-Length from postMsg.
			throw new SOAPException(Constants.FAULT_CODE_CLIENT, ex
					.getMessage(), ex);
		} catch (MessagingException ex) {
			throw new SOAPException(Constants.FAULT_CODE_CLIENT, ex
					.getMessage(), ex);
		} catch (IOException ex) {
			throw new SOAPException(Constants.FAULT_CODE_CLIENT, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Null before the first send or when the last reply had no envelope.
	 */
	public BufferedReader receive() {
		return responseReader;
	}

	public Hashtable getHeaders() {
		return responseHeaders;
	}

	public SOAPContext getResponseSOAPContext() {
		// Retrieve the SOAPContext recieved from SOAP sever.
		return responseSOAPContext;
	}

	/**
	 * Encodes the ISO-8859-1 bytes of "user:password"; an unknown charset surfaces as a
	 * client-fault SOAPException.
	 */
	private static String encodeBase64(String userName, String pw)
			throws SOAPException {
		try {
			return Base64.encode((userName + ":" + pw)
					.getBytes("8859_1"));
		} catch (UnsupportedEncodingException exception) {
			throw new SOAPException(Constants.FAULT_CODE_CLIENT, exception
					.getMessage(), exception);
		}
	}

	/**
	 * Linear case-insensitive scan that returns the first matching key's value in enumeration
	 * order, or null when none matches; keys must be Strings or the cast fails.
	 */
	private static String getHeaderValue(Hashtable headers, String keyStr) {
		Enumeration hdrKeyEnum = headers.keys();

		while (hdrKeyEnum.hasMoreElements()) {
			String curHttpKey = (String) hdrKeyEnum.nextElement();

			if (curHttpKey.equalsIgnoreCase(keyStr)) {
				return (String) headers.get(curHttpKey);
			}
		}

		return null;
	}

	/**
     Post a message and parse the HTTP response.
     @param url The URL to post to.
     @param request The message to post.
     @param timeout The timeout to use. A value of zero specifies that connection attempts will block indefinitely or wait for system timeout.
     @param proxyHost The proxy host to use.
     @param proxyPort The proxy port to use.
     @param bufferSize The size of the output buffer.
     @param tcpNoDelay The tcpNoDelay flag to set on the socket. If null - not set, the setting is vendor specific
     @return The response from the server.
     @throws IllegalArgumentException - if the socket cannot be opened or the response cannot be parsed.
     @throws IOException - when there are network problems
     @throws SOAPException - on mime formatting errors
     */
	private TransportMessage postMsg(URL url,
									 TransportMessage request,
									 int timeout,
									 String proxyHost,
            						 int proxyPort,
            						 int bufferSize,
            						 Boolean tcpNoDelay)
			throws IllegalArgumentException, IOException, SOAPException {
		// -1 stands for no Content-Length header; createResponse then takes all bytes after the
		// header.
		int contentLen = -1;
		String contentType = null;
		Socket socket = null;
		OutputStream tmpOutputStream = null;
		OutputStream output = null;
		InputStream tmpInputStream = null;
		BufferedInputStream input = null;
		int port;

		try {
			// The port goes both to the socket and to the Host header.
			port = getPortFromURL(url);
			socket = buildSocket(url, port, proxyHost, proxyPort, tcpNoDelay );
			// Don't set HTTP proxy if ssl is used.
			if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
				// Clearing proxyHost makes getHeaderBuffer write only the path, not the absolute
				// URL, for HTTPS.
				proxyHost = null;
			}

			if (timeout > 0) {
				socket.setSoTimeout(timeout);
			}
			tmpOutputStream = socket.getOutputStream();
			tmpInputStream = socket.getInputStream();
		} catch (Exception exception) {
			// Reflection wraps failures in InvocationTargetException, so the target is unwrapped
			// to show the real cause. When no SSL factory can be made, buildSocket returns null
			// and the stream calls fail, so that case also ends here.
			Throwable cause = exception;
			if (cause instanceof InvocationTargetException) {
				cause = ((InvocationTargetException) cause).getTargetException();
			}
			throw new IllegalArgumentException("Error opening socket: " + cause);
		}

		StringBuffer headerBuffer = getHeaderBuffer(proxyHost, url, request, port);
		output = new BufferedOutputStream(tmpOutputStream, bufferSize);
		// ISO-8859-1 maps each header character to one byte.
		byte[] headerAsciiBytes = headerBuffer.toString().getBytes( "iso-8859-1" );
		output.write(headerAsciiBytes);
		request.writeTo(output);
		// The buffered stream is flushed first so all bytes reach the raw socket stream before it
		// is flushed.
		output.flush();
		tmpOutputStream.flush();

		// Open an input stream on the socket
		input = new BufferedInputStream( tmpInputStream );
		// ch starts at 0 so the loop reads at least one byte.
		int ch = 0;
		
		StringBuffer statusBuffer = new StringBuffer();
		
		// Bytes are read one at a time up to the first '\n' so the rest of the reply stays in
		// input for ByteArrayDataSource; '\r' is dropped and end of stream stops the loop.
		while ( ch != '\n' && ch != -1 ) {
			ch = input.read();
			if ( !(ch == '\n' || ch == '\r' || ch == -1 ))
				statusBuffer.append( (char) ch );

		}
		
		/**
			parse the contents of this line
				protocol 
				status code
				description
		 */
		
		String statusLineStr = statusBuffer.toString();
		int httpStatusCode = 0;
		String httpStatusDesc;

		try {
			StringTokenizer statusTok = new StringTokenizer(
					statusLineStr);
			// The first token is the protocol, e.g. "HTTP/1.1 500 Internal Server Error" gives
			// code 500 and description "Internal Server Error"; a missing or non-numeric code
			// throws and is reported with the raw line.
			statusTok.nextToken();
			httpStatusCode = Integer.parseInt(statusTok.nextToken());
			StringBuffer descBuffer = new StringBuffer();
			while (statusTok.hasMoreTokens()) {
				descBuffer.append(statusTok.nextToken());
				if (statusTok.hasMoreTokens()) {
					descBuffer.append(" ");
				}
			}
			httpStatusDesc = descBuffer.toString();
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Error parsing HTTP status line \"" + statusLineStr
							+ "\": " + e);
		}

		//
		// The entire rest of the response is read into memory
		//
		ByteArrayDataSource response = new ByteArrayDataSource(input, "iso-8859-1");
		// Header lines and body now sit in one array, which is scanned below and reread by
		// createResponse.
		byte[] responseBytes = response.toByteArray();
		
		/**
		 * parse the http header for headers n values, ending at an empty line
		 * or the end of the input.
		 * Headers are name value pairs using : separator
		 */

		Hashtable headers = new Hashtable();
		StringBuffer key = new StringBuffer();
		StringBuffer val = new StringBuffer();
		// 1 while collecting a header name, 0 after its first ':'; later colons are kept as part
		// of the value.
		int readingKey = 1;
		
		// Defaults to the array length, so a reply with no blank line is treated as all header.
		int endOfHeaderIndex = responseBytes.length;
		for( int i = 0; i < responseBytes.length; i++ )
		{
			if ( responseBytes[i] == '\n' )
			{
				// an empty line is the end of the header
				if ( key.length() == 0 )
				{
					// With '\r' skipped, a line with no name bytes is the blank separator; its
					// '\n' index is kept and createResponse skips one byte past it to reach the
					// body.
					endOfHeaderIndex = i;
					break;
				}
				
				// must be either a header or a content end...
				String name = key.toString();
				int valLength = val.length();
				// One trailing ';' is removed, e.g. "text/xml;" becomes "text/xml".
				if ( valLength > 0 && (   val.charAt( valLength - 1 ) == ';' ))
					val.deleteCharAt( valLength - 1 );
				String valCur = val.toString();
				// Content-Length and Content-Type go to their own variables instead of the table;
				// a non-numeric length throws NumberFormatException, which send reports as a
				// client fault.
				if ( name.equalsIgnoreCase("Content-Length") )
					contentLen = Integer.parseInt( valCur );
				else if ( name.equalsIgnoreCase("Content-Type") )
					contentType = valCur;
				else
					headers.put( name, valCur );

				key = new StringBuffer();
				val = new StringBuffer();
				readingKey = 1;
			}
			else if (responseBytes[i] == '\r' ) { 
				// carriage returns are ignored
				continue;
			}
			else if (readingKey != 0 ) { 
				if ( responseBytes[i] == ':' ) {
					readingKey = 0;
					// One space after the colon is skipped, e.g. "Host: h" gives value "h";
					// further spaces stay in the value. A line without a colon becomes a name with
					// an empty value.
					if ( !(i == responseBytes.length - 1 || responseBytes[i+1] != ' ') )
						i++;  // jump past the space
				} else {
					key.append((char)responseBytes[i]);
				}
			}
			else {
				val.append((char)responseBytes[i]);  // value characters follow the ':'
			}
		}
		
		
		//
		// save it in a transport message, so we get all the parsing support
		//
		TransportMessage thisResponse = createResponse( response, endOfHeaderIndex, contentLen, contentType, headers );

		// Streams and socket are closed only after the response has been parsed into a
		// TransportMessage.
		output.close();
		tmpOutputStream.close();

		input.close();
		tmpInputStream.close();
		
		socket.close();

		return thisResponse;
	}

	/**
	 * Reads the buffered bytes from the start, skips the already parsed header and lets
	 * TransportMessage parse the body with a fresh SOAPContext.
	 */
	private TransportMessage createResponse(ByteArrayDataSource response, int endOfHeaderIndex, int contentLen, String contentType, Hashtable headers) throws IOException, SOAPException {
		// the header has already been parsed,
		// skip to just getting the content at this point...
		InputStream input = response.getInputStream();
		// Skips the header and the '\n' that ended the blank line.
		input.skip( endOfHeaderIndex + 1);
		
		if (contentLen < 0) {
			// e.g. 1000 bytes with the blank line's '\n' at index 150 gives a body length of 849.
			contentLen = response.getSize() - endOfHeaderIndex - 1;
		}
		try {
			SOAPContext context = new SOAPContext();
			TransportMessage result = new TransportMessage(input, contentLen,
						contentType, context, headers);
			result.read();
			return result;
		} catch (MessagingException exception) {
			// MIME parse errors become IllegalArgumentException, which send converts to a
			// client-fault SOAPException.
			throw new IllegalArgumentException(
					"Error parsing response: " + exception);
		}
	}

	private StringBuffer getHeaderBuffer( String proxyHost, URL url, TransportMessage request, int port )
	{
		String filePath = ( proxyHost == null ) ? url.getFile()
													: url.toString();
    	// A URL without a path still needs a target in the request line.
    	if ( filePath.length() == 0 )
    		filePath = "/";

    	StringBuffer headerBuffer = new StringBuffer();
    	
    	// <method> <SP> <url> <SP> http<HTTP version><CR><LF>
    	headerBuffer.append( "POST" ).append( ' ' )
    				.append( filePath ).append( ' ' )
    				.append( "HTTP" ).append( '/' )
    				.append( HTTP_VERSION )
    				.append( "\r\n" );
    	
    	// Host: <host> <CR><LF>
    	headerBuffer.append( "Host" ).append( ": " )
    				.append( url.getHost() ).append( ':' ).append( port )
        			.append( "\r\n" );
    	

    	//Content-Type: <type> <CR><LF>
    	headerBuffer.append( "Content-Type" ).append( ": " )
    				.append( request.getContentType() )
        			.append( "\r\n" );
    	
    	// Content-Length: <length> <CR><LF>
    	headerBuffer.append( "Content-Length" ).append( ": " )
    				.append( request.getContentLength() )
       				.append( "\r\n" );
    	

    	// Copy user-specified headers..
		Enumeration hdrKeyEnum = request.getHeaderNames();
		// Headers set by send, such as SOAPAction, Cookie and Authorization, are written after the
		// fixed ones; values are read back by name from the request.
		while (hdrKeyEnum.hasMoreElements()) {
			Object curHttpKey = hdrKeyEnum.nextElement();
			headerBuffer
					.append( curHttpKey )
					.append( ": " )
					.append(
							request.getHeader( (String) curHttpKey ) )
					.append( "\r\n" );
		}
		
		
    	// The extra CRLF forms the blank line that ends the header before the body bytes.
    	headerBuffer.append( "\r\n" );  // indicate end of header
    	
		return headerBuffer;
		
	}
	
	private static final int getPortFromURL( URL url ) throws IOException
	{
    	// URL.getPort returns -1 when no port is given, which selects 443 for HTTPS and 80
    	// otherwise.
    	int port = url.getPort();
    	
    	if ( port < 0 ) {
    		if (url.getProtocol().equalsIgnoreCase("HTTPS"))
    			port = HTTPS_DEFAULT_PORT;
    		else
    			port = HTTP_DEFAULT_PORT;
    	}
    	return port;
	}
	
    /*
     * Now that we may or may not have a proxy, we need to
     * build the socket to the server (proxy or real server)
     * that we're really connected to.
     */

    private Socket buildSocket(URL url, int port, String proxyHost, int proxyPort, Boolean tcpNoDelay ) throws Exception {
    	// Returns null only when buildSSLSocket cannot create an SSL factory.
    	Socket sock = null;
    	int portToUse = port;
    	
        // HTTPS always connects to the URL's host, possibly through a tunnel; plain HTTP connects
        // to the proxy when one is given.
        String sockHost = url.getHost();
        
        //
        // now get the appropriate socket type to the sock host
        //
        
        if (url.getProtocol().equalsIgnoreCase("HTTPS")) {
            sock = buildSSLSocket(sockHost, portToUse, proxyHost, proxyPort);
        } else {
        	if (proxyHost != null) {
	            sockHost = proxyHost;
            	portToUse = proxyPort;
	        }
	        sock = new Socket(sockHost, portToUse);
		}
        // The null checks leave the vendor default in place and skip a missing SSL socket.
        if (tcpNoDelay != null ) {
        	if ( sock != null )
        		sock.setTcpNoDelay( tcpNoDelay.booleanValue() );
        }
        return sock;
    }
    
    /**
     * Returns a connected SSL socket whose handshake has completed, directly or through an HTTP
     * CONNECT tunnel.
     */
    private Socket buildSSLSocket(String host, int port, String proxyHost, int proxyPort)
            throws IOException, UnknownHostException {
        SSLSocket sslSock = null;
        
        // Short-circuit order: initIBM runs only when factory is null, and initSun only when
        // initIBM fails.
        if (factory == null && initIBM() == false && initSun() == false) {
            System.err.println("SSL socket factory could not be created. " 
                        + "SSL not available");
            return null;
        }

        // The https.proxyHost system property wins over the proxyHost argument; its port defaults
        // to 80 when https.proxyPort is absent.
        tunnelHost = System.getProperty("https.proxyHost");
        tunnelPort = Integer.getInteger("https.proxyPort", HTTP_DEFAULT_PORT).intValue();

        if (tunnelHost == null) {
            tunnelHost = proxyHost;
            tunnelPort = proxyPort;
        }
        
        // If no tunnel host, connect directly, otherwise
        //  tunnel traffic through the proxy.
        if (tunnelHost == null) {
            sslSock = (SSLSocket) factory.createSocket(host, port);
        } else {
            // A plain socket reaches the proxy, CONNECT opens the tunnel, and the SSL socket is
            // layered on it with autoClose true so closing it also closes the tunnel socket.
            Socket clientSocket = new Socket(tunnelHost, tunnelPort);
            try {
                doTunnelHandshake(clientSocket, host, port);
            } catch (IOException e) {
                // The tunnel socket is closed before rethrowing so a refused tunnel leaves no open
                // connection.
                clientSocket.close();
                throw e;
            }
         
            sslSock = (SSLSocket) factory.createSocket(clientSocket, host,
                            port, true);
        }
        
        // Force handshake
        try {
            // Starting the handshake here makes SSL failures surface now, and the socket is closed
            // on failure.
            sslSock.startHandshake();
        } catch (IOException e) {
            sslSock.close();
            throw e;
        }

        return sslSock;
    }
    
    /**
     * Sends CONNECT host:port to the proxy and requires a reply status starting with 200, e.g.
     * "HTTP/1.1 407 Proxy Authentication Required" throws IOException.
     */
    private void doTunnelHandshake(Socket tunnel, String host, int port) 
                throws IOException {
        OutputStream out = tunnel.getOutputStream();
        byte[] tmp;
        String reqStr;
        
        reqStr = new StringBuffer()
                .append("CONNECT ")
                .append(host)
                .append(":")
                .append(port)
                .append(" HTTP/1.0\n")
                .append("User-Agent: ")
                .append(HttpURLConnection.userAgent)
                .append("\r\n\r\n")
                .toString();

        try {
            // Falls back to the platform default charset if the ASCII7 name is not supported.
            tmp = reqStr.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ex) {
            tmp = reqStr.getBytes();
        }
        out.write(tmp);
        out.flush();

        // Only the first 200 bytes of the proxy's status line are kept.
        byte[] reply = new byte[200];
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false;   /* Done on first newline */

        InputStream in = tunnel.getInputStream();

        // Ends after two '\n' with only '\r' between, the blank line closing the proxy header; any
        // other byte resets the count, and headerDone stops storing after the first line.
        while (newlinesSeen < 2) {
            int i = in.read();
            if (i < 0) {
                throw new IOException("Unexpected EOF from proxy");
            }
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }

	/*
	 * We asked for either "HTTP/1.0 200 Connection established"
	 * from a 1.0 proxy or "HTTP/1.1 200 Connection established"
	 * from a 1.1 proxy. So we should *always* see a line in
	 * response. Assure we're seeing *some* reply.
	 */

        String replyStr;
	
        try {
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (UnsupportedEncodingException ex) {
            replyStr = new String(reply, 0, replyLen);
        }

        /* we expect the HTTP/1.? 200 portion */
        StringTokenizer st = new StringTokenizer(replyStr);
        // The first token is the protocol version; the second must be the status code.
        st.nextToken();
        if (!st.nextToken().startsWith("200")){
            throw new IOException("Unable to tunnel through " + tunnelHost
                            + ":" + tunnelPort
                            + ".  Proxy returns \"" + replyStr + "\"");
        }
    }
    
    /**
     * Returns true once an HTTPS protocol handler package is registered and a JSSE provider is
     * installed or already present; IBM classes are tried before Sun ones at each step.
     */
    public static boolean initializeSslEnvironment() {
    	Class cls = null; 
    	boolean bSucceed = true;
    	Exception excProvider1 = null;
    	Exception excProvider2 = null;
		
        if (bSslEnvInit == true)
            return true;
            
        // -------------- Set up protocol handler. --------------
        try {
            // Class.forName checks that the handler class exists before its package is added to
            // the property.
            cls = Class.forName( PROT_HANDLER_PROP_IBM + HTTPS_CLS_EXTENSION );
            installProtocolHandler(PROT_HANDLER_PROP_IBM);
        }catch (ClassNotFoundException e1) {
            try {
                cls = Class.forName( PROT_HANDLER_PROP_SUN + HTTPS_CLS_EXTENSION );
                installProtocolHandler(PROT_HANDLER_PROP_SUN);
            }catch (ClassNotFoundException e2) {
				bSucceed = false;
				e1.printStackTrace();
				e2.printStackTrace();
            }catch (Exception e2) {
				bSucceed = false;
				e1.printStackTrace();
				e2.printStackTrace();
            }
        }catch (Exception e2) {
			bSucceed = false;
			e2.printStackTrace();
        }
        // --------------- Set up JSSE provider ----------------
        try {
            Provider provider;
            
            // Add JSSE provider(IBM preferred)
            cls = Class.forName(JSSE_PROV_IBM);
            provider = (Provider) cls.newInstance();
            installSecurityProvider(provider);

        } catch (ClassNotFoundException e1) {
            try {
                Provider provider;
            
                // Add JSSE provider(Sun fallback)
                cls = Class.forName(JSSE_PROV_SUN);
                provider = (Provider) cls.newInstance();
                installSecurityProvider(provider);
                
            } catch (ClassNotFoundException e2) {
				// Neither provider class is on the classpath.
				bSucceed = false;
				e1.printStackTrace();
				e2.printStackTrace();
            } catch (Exception e2) {
				excProvider1 = e1;
				excProvider2 = e2;
            }
        } catch (Exception e1) {
			excProvider1 = e1;
        }
        
        if (excProvider1 != null || excProvider2 != null){
            if (checkProvider(JSSE_NAME_IBM) == false
                && checkProvider(JSSE_NAME_SUN) == false) {
	            if (excProvider1 != null) {
					excProvider1.printStackTrace();
	            }
	            if (excProvider2 != null) {
					excProvider2.printStackTrace();
				}
				bSucceed = false;
			}
		}
		
        // A failed run leaves the flag false so a later call retries.
        bSslEnvInit = bSucceed;
        
        return bSucceed;
    }

    /**
     * The property holds '|'-separated packages; index counts tokens before a match, so reaching
     * handlerCount means the handler is absent and it is prepended, e.g. "a|b" plus c becomes
     * "c|a|b".
     */
    private static void installProtocolHandler(String handler) throws Exception {
        String protocolHandlers = System.getProperty(PROT_HANDLER_PROP_KEY);
        
        StringTokenizer tokenizer = null;
        int handlerCount = 0;
        int index = 0;
        
        if ( protocolHandlers != null ){
            tokenizer = new StringTokenizer(protocolHandlers, "|");
            handlerCount = tokenizer.countTokens();
        }
        
        while( ( tokenizer != null ) && tokenizer.hasMoreTokens() ){
            // If it has been installed,
            if ( tokenizer.nextToken().equals(handler) ) {
				break;
            }
            
            index++;
        }
        
        // Install the protocol handler into the system.
        if ( index >= handlerCount ){
            // With the property unset the handler becomes its only entry.
            if (handlerCount == 0)
                System.setProperty(PROT_HANDLER_PROP_KEY, handler);
            else
                System.setProperty(PROT_HANDLER_PROP_KEY,
                    handler + "|" + protocolHandlers);
        }
    }
    
    /**
     * Returns 0 when a provider of that name is already present, otherwise the result of
     * Security.addProvider, which is the 1-based position or -1 if it was already installed.
     */
    private static int installSecurityProvider(Provider provider) throws Exception{
        int index = 0;
        
        if ( checkProvider( provider.getName() ) == false )
            index = Security.addProvider(provider);
            
        return index;
    }
    
    /**
     * Exact, case-sensitive name match over the registered providers.
     */
    private static boolean checkProvider(String targetName) {
        Provider[] providers = Security.getProviders();
        
        int index = 0;
        
        for (; index < providers.length; index++) {
            if (targetName.equals(providers[index].getName()) )
                break;
        }
        
        return index < providers.length ;
    }
    
    /**
     * Builds the shared factory from an IBM SSLContext for "SSL", passing null key managers, trust
     * managers and random source; Error is caught too so missing IBM classes only lead to the Sun
     * fallback.
     */
    private boolean initIBM()
    {
        try
        {
            SSLContext ctx = SSLContext.getInstance( "SSL" );
            ctx.init( null, null, null );
            factory = ctx.getSocketFactory();
            return( true );
        }
        catch( Exception exc )
        {
            System.out.println( "IBMJSSE could not be loaded. " +
                                 exc.getMessage() + ". Trying Sun's." );
            return( false );
        }
        catch( Error errExc )
        {
            System.out.println( "IBMJSSE could not be loaded. " +
                                 errExc.getMessage() + ". Trying Sun's." );
            return( false );
        }
    }


    /**
     * Same as initIBM using com.sun.net.ssl.SSLContext; returning false makes buildSSLSocket give
     * up and return null.
     */
    private boolean initSun()
    {
        try
        {
            com.sun.net.ssl.SSLContext ctx =
                com.sun.net.ssl.SSLContext.getInstance( "SSL" );
            ctx.init( null, null, null );
            factory = ctx.getSocketFactory();
            return( true );
        }
        catch( Exception exc )
        {
            System.out.println( "Sun'sJSSE could not be loaded. " +
                                 exc.getMessage() );
            return( false );
        }
        catch( Error errExc )
        {
            System.out.println( "Sun'sJSSE could not be loaded. " +
                                 errExc.getMessage() );
            return( false );
        }
    }
    
}
