/*
 * Stand-in for the ksoap2 library (see org.ksoap2.SoapEnvelope): writes the request envelope from
 * a SoapObject and hands back the response.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: parameters are written in the method element's namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The method response's first child, the result element. */
    public Object getResponse() throws IOException {
        if (!(bodyIn instanceof SoapObject)) throw new IOException("no response");
        SoapObject body = (SoapObject) bodyIn;
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    /** The SOAP 1.1 request document. */
    public String toXml() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
        String ns = escape(request.getNamespace() == null ? "" : request.getNamespace());
        sb.append('<').append(request.getName()).append(" xmlns=\"").append(ns).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            PropertyInfo info = request.getPropertyInfo(i);
            // Without .NET style the parameters are unqualified.
            sb.append('<').append(info.name).append(dotNet ? "" : " xmlns=\"\"").append('>')
                    .append(escape(info.value == null ? "" : String.valueOf(info.value)))
                    .append("</").append(info.name).append('>');
        }
        sb.append("</").append(request.getName()).append("></v:Body></v:Envelope>");
        return sb.toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
