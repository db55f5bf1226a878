/*
 * Stand-in for the ksoap2 library, which no registry reachable here serves: a small working
 * replacement with only the members this app calls (see README).
 */
package org.ksoap2;

/** SOAP envelope holding the outgoing request body and the parsed response body. */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The request body element. */
    public Object bodyOut;
    /** The response body element, as parsed by the transport. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
