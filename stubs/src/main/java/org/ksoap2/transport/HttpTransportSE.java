/*
 * Stand-in for the ksoap2 library (see org.ksoap2.SoapEnvelope): posts the envelope over HTTP and
 * parses the answer into nested SoapObjects.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Posts the envelope's XML over HTTP and fills bodyIn from the answer; unlike ksoap2, the call
 * that takes headers returns nothing, not the response headers.
 */
public class HttpTransportSE {
    protected final String url;
    protected final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        call(soapAction, envelope, null);
    }

    /** Sends the request; the answer lands in envelope.bodyIn, a SOAP fault or HTTP error throws. */
    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws Exception {
        // The cast means only a SoapSerializationEnvelope works here, whereas ksoap2 writes any
        // SoapEnvelope itself.
        byte[] request = ((SoapSerializationEnvelope) envelope).toXml().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        if (headers != null) {
            for (HeaderProperty header : headers) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] answer = in == null ? new byte[0] : readAll(in);
        connection.disconnect();

        Element body = status == 200 || status == 500 ? parseBody(answer) : null;
        if (body == null) throw new IOException("HTTP request failed, HTTP status: " + status);
        Element first = firstChild(body);
        if (first != null && "Fault".equals(first.getLocalName())) {
            Element text = null;
            for (Node n = first.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "faultstring".equals(n.getLocalName())) text = (Element) n;
            }
            // ksoap2 throws a SoapFault that also carries faultcode and detail; here it is a plain
            // IOException with only the faultstring.
            throw new IOException(text != null ? text.getTextContent() : "SOAP fault");
        }
        if (first == null) throw new IOException("empty SOAP body");
        // Text elements come back as plain Strings, where ksoap2 gives SoapPrimitive objects, so
        // instanceof checks on results behave differently.
        envelope.bodyIn = toSoapObject(first);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        in.close();
        return buffer.toByteArray();
    }

    private static Element parseBody(byte[] answer) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
            for (Node n = document.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "Body".equals(n.getLocalName())) return (Element) n;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    /** Elements with children become SoapObjects, text elements their text, empty ones anyType. */
    private static Object toSoapObject(Element element) {
        if (firstChild(element) == null) {
            String text = element.getTextContent();
            return text.isEmpty() ? new SoapObject(element.getNamespaceURI(), "anyType") : text;
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) object.addProperty(n.getLocalName(), toSoapObject((Element) n));
        }
        return object;
    }
}
