package org.ksoap2;

/**
 * Stand-in for ksoap2's SoapEnvelope (ksoap2-android is not served by Maven Central): the SOAP
 * version and the body read back from the server.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    /** The parsed response body: a SoapObject, or a SoapFault. */
    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
