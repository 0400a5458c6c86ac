package example;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.apache.soap.Constants;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

import com.ibm.schryption.Schryption;
import com.ibm.storage.mdm.common.CmdResult;
import com.ibm.storage.mdm.dm.soap.IBMSOAPTransport;

import standin.SoapService;

/**
 * Sends its argument to the stand-in SOAP service through IBMSOAPTransport, with a
 * password that it holds schrypted, and prints the outcome as a CmdResult.
 */
public final class SoapExample {

    /**
     * Fixed key of 8 rows of 16 values; the same array must both schrypt the password and recover
     * it.
     */
    private static final byte[][] KEY = {
        { 17, 92, 3, 120, 45, 66, 8, 101, 33, 77, 59, 14, 126, 40, 85, 2 },
        { 64, 11, 98, 27, 113, 50, 6, 81, 39, 122, 19, 70, 95, 4, 57, 108 },
        { 29, 116, 43, 88, 1, 74, 61, 100, 15, 52, 127, 36, 90, 23, 68, 9 },
        { 105, 48, 21, 79, 12, 118, 35, 56, 93, 7, 84, 31, 110, 62, 16, 97 },
        { 42, 3, 87, 54, 125, 20, 71, 38, 109, 26, 63, 99, 5, 80, 47, 114 },
        { 73, 124, 10, 65, 32, 91, 18, 103, 49, 0, 117, 58, 24, 86, 121, 37 },
        { 96, 25, 112, 44, 83, 13, 107, 67, 22, 89, 41, 119, 53, 30, 76, 60 },
        { 34, 69, 51, 102, 28, 123, 46, 94, 72, 111, 18, 82, 115, 55, 104, 78 },
    };

    public static void main(String[] args) throws Exception {
        String value = args.length > 0 ? args[0] : "hello";
        // Port 0 takes a free port; the service answers 401 unless the transport sends exactly
        // these credentials.
        SoapService service = new SoapService(0, "admin", "s3cret", null);
        try {
            byte[] storedPassword = Schryption.schrypt("s3cret", KEY).getBytes(StandardCharsets.US_ASCII);
            System.out.println("Schrypted password: " + Arrays.toString(storedPassword));

            IBMSOAPTransport transport = new IBMSOAPTransport();
            transport.setUserName("admin");
            // Schrypting the stored bytes again with KEY gives the plain password back, as schrypt
            // is its own inverse for one key.
            transport.setPassword(Schryption.schrypt(new String(storedPassword, StandardCharsets.US_ASCII), KEY));

            Call call = new Call();
            call.setSOAPTransport(transport);
            call.setTargetObjectURI("urn:example");
            call.setMethodName("echo");
            call.setEncodingStyleURI(Constants.NS_URI_SOAP_ENC);
            Vector<Parameter> params = new Vector<>();
            params.add(new Parameter("value", String.class, value, null));
            call.setParams(params);

            CmdResult result;
            try {
                Response response = call.invoke(new URL("http://127.0.0.1:" + service.getPort() + "/soap"), "urn:example#echo");
                // A fault carries its fault string into an ECHOE result; otherwise the echoed
                // value goes into an ECHOI result, and the key's last letter sets the CmdResult
                // type.
                result = response.generatedFault()
                        ? new CmdResult("ECHOE", new String[] { response.getFault().getFaultString() })
                        : new CmdResult("ECHOI", new String[] { String.valueOf(response.getReturnValue().getValue()) });
            } catch (SOAPException e) {
                // Failures below the SOAP layer, such as a 401 or a refused connection, arrive as
                // a SOAPException rather than a fault, so they are also reported as ECHOE.
                result = new CmdResult("ECHOE", new String[] { e.getMessage() });
            }
            // If the bundle or the key is missing, CmdResult's text falls back to the message key
            // and inserts.
            System.out.println(result.toString("example.ExampleMessages"));
        } finally {
            // Stops the service even when the call or the rendering throws.
            service.stop();
        }
    }
}
