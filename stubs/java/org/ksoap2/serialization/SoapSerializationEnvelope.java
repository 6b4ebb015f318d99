/*
 * Stand-in for the ksoap2 client library, which no registry here serves: writes the request
 * envelope (SOAP 1.1 for version 110, SOAP 1.2 for 120) and reads the response body.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope {

    public static final int VER12 = 120;

    public final int version;
    public Object bodyOut;
    public Object bodyIn;
    /** Children of the method element are written in its namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public String envelopeNamespace() {
        return version == VER12 ? "http://www.w3.org/2003/05/soap-envelope"
                : "http://schemas.xmlsoap.org/soap/envelope/";
    }

    /**
     * The method's result: the first child of the response element.
     */
    public Object getResponse() throws IOException {
        SoapObject response = (SoapObject) bodyIn;
        if (response == null || response.properties.isEmpty()) {
            throw new IOException("empty SOAP response");
        }
        // Only the first child is returned, and an empty body throws; ksoap2 returns null when
        // there is no child and a Vector when there are several.
        return response.properties.values().iterator().next();
    }

    public String write() {
        SoapObject method = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:v=\"").append(envelopeNamespace()).append("\"><v:Body>");
        String prefix = dotNet ? "" : "n0:";
        xml.append('<').append(prefix).append(method.name)
                .append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(method.namespace)).append("\">");
        // A SoapObject child is written as its escaped toString text, not as nested elements as in
        // ksoap2.
        for (java.util.Map.Entry<String, Object> property : method.properties.entrySet()) {
            xml.append('<').append(property.getKey()).append('>')
                    .append(escape(String.valueOf(property.getValue())))
                    .append("</").append(property.getKey()).append('>');
        }
        xml.append("</").append(prefix).append(method.name).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    /**
     * Reads the Body's element into bodyIn; a Fault, or an answer that is no envelope, throws.
     */
    public void parse(InputStream in) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("bad SOAP answer", e);
        }
        Element body = firstChild(root);
        if (!"Envelope".equals(root.getLocalName()) || body == null || !"Body".equals(body.getLocalName())) {
            throw new IOException("no SOAP envelope in the answer");
        }
        Element content = firstChild(body);
        if (content == null) {
            throw new IOException("empty SOAP body");
        }
        // A Fault throws here; ksoap2 instead keeps it in bodyIn as a SoapFault, which getResponse
        // then throws.
        if ("Fault".equals(content.getLocalName())) {
            throw new IOException("SOAP fault: " + content.getTextContent().trim());
        }
        bodyIn = read(content);
    }

    private static Object read(Element element) {
        if (firstChild(element) == null) {
            // Leaf values come back as plain Strings, where ksoap2 gives SoapPrimitive objects.
            return element.getTextContent();
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                object.addProperty(n.getLocalName(), read((Element) n));
            }
        }
        return object;
    }

    private static Element firstChild(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
