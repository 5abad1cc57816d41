/*
 * call writes bodyOut as XML by hand, posts it and parses the reply, read from the error stream on
 * an error status, into a SoapFault, a SoapPrimitive or nested SoapObjects kept in bodyIn.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for ksoap2's HttpTransportSE: a SOAP 1.1 call over HTTP(S). It writes the envelope's
 * request object as a SOAP 1.1 envelope, POSTs it with the SOAPAction header and reads the
 * response body (or Fault) back into envelope.bodyIn.
 */
public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = serialize(envelope).getBytes(StandardCharsets.UTF_8);
        // No connect or read timeout is set, so a server that never answers blocks the call;
        // ksoap2 applies a default timeout.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // The action is wrapped in quotes here; ksoap2 sends the given string as it is.
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        connection.setFixedLengthStreamingMode(request.length);
        try {
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null)
                throw new IOException("HTTP " + status);
            envelope.bodyIn = parse(readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String serialize(SoapEnvelope envelope) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(SoapEnvelope.ENV).append("\"><soap:Body>");
        if (envelope.bodyOut instanceof SoapObject) {
            SoapObject request = (SoapObject) envelope.bodyOut;
            boolean dotNet = envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet;
            xml.append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
            for (int i = 0; i < request.getPropertyCount(); i++) {
                org.ksoap2.serialization.PropertyInfo info = new org.ksoap2.serialization.PropertyInfo();
                request.getPropertyInfo(i, info);
                xml.append('<').append(info.name);
                if (!dotNet)
                    xml.append(" xmlns=\"\"");
                if (info.value == null) {
                    xml.append("/>");
                } else {
                    xml.append('>').append(escape(info.value.toString())).append("</").append(info.name).append('>');
                }
            }
            xml.append("</").append(request.getName()).append('>');
        }
        return xml.append("</soap:Body></soap:Envelope>").toString();
    }

    private static Object parse(byte[] body) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new IOException("Invalid SOAP response", e);
        }
        Element bodyElement = firstChild(document.getDocumentElement(), "Body");
        if (bodyElement == null)
            throw new IOException("SOAP response without Body");
        Element content = firstChild(bodyElement, null);
        if (content == null)
            return null;
        if ("Fault".equals(content.getLocalName()) && SoapEnvelope.ENV.equals(content.getNamespaceURI())) {
            Element code = firstChild(content, "faultcode");
            Element text = firstChild(content, "faultstring");
            return new SoapFault(code == null ? null : code.getTextContent(), text == null ? null : text.getTextContent());
        }
        return toSoap(content);
    }

    private static Object toSoap(Element element) {
        if (firstChild(element, null) == null)
            return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), element.getTextContent());
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                object.addProperty(n.getLocalName(), toSoap((Element) n));
        }
        return object;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
