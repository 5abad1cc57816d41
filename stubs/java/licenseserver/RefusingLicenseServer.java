/*
 * The constructor starts a JDK HttpServer that sends every path to handle, which always replies
 * with one SOAP 1.1 envelope; port 0 takes a free port, which getURL then reports.
 */
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the face licence server that LicenseWebService calls (SOAP 1.1, operation
 * GetLicense with activationKey and hostid). It listens on 127.0.0.1 only and issues no licence:
 * a missing key or host id is answered with its format error (-1, -2), any other key with
 * InvalidActivationkey (-3); anything that is no GetLicense request gets a SOAP Fault.
 */
public class RefusingLicenseServer {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String NS = "http://tempuri.org/";

    private final HttpServer server;

    public RefusingLicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to hand to LicenseActivator.setURL. */
    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/LicenseMobileService.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            NodeList operations = request.getElementsByTagNameNS(NS, "GetLicense");
            if (!"POST".equals(exchange.getRequestMethod()) || operations.getLength() != 1)
                throw new IllegalArgumentException();
            Element operation = (Element) operations.item(0);
            String key = text(operation, "activationKey");
            String hostId = text(operation, "hostid");
            // The key is checked first: an empty key with an empty host id gives -1, and a key
            // with no host id gives -2.
            int code = key.isEmpty() ? -1 : hostId.isEmpty() ? -2 : -3;
            reply = "<GetLicenseResponse xmlns=\"" + NS + "\"><GetLicenseResult><ResultCode>" + code
                    + "</ResultCode><ResultData /></GetLicenseResult></GetLicenseResponse>";
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Not a GetLicense request</faultstring></soap:Fault>";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(NS, name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
