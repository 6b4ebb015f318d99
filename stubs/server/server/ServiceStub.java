/*
 * Stand-in for the two servers that the app talks to and that can't be had, on this machine:
 * - the login web service: SOAP 1.2 over HTTP POST, methods PaiLogin and PaiRenameDevice in the
 *   namespace http://ws.example/service;
 * - the update service: HTTP GET with ctype, os, version and hash, answering the latest release
 *   as XML (a release without notes has no ReleaseNotes).
 * Accounts, devices and the release come from a properties file (stubs/server/services.properties).
 * Renames are kept in memory while the server runs.
 *
 * Run: java stubs/server/server/ServiceStub.java stubs/server/services.properties 18080
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ServiceStub implements Runnable {

    static final String NAMESPACE = "http://ws.example/service";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    private final ServerSocket socket;
    private final Properties data;
    /** session cookie value -> account name */
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    private ServiceStub(int port, Properties data) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.data = data;
    }

    public static ServiceStub start(int port, Properties data) throws IOException {
        ServiceStub server = new ServiceStub(port, data);
        Thread thread = new Thread(server, "ServiceStub");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static Properties load(String path) throws IOException {
        Properties data = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        return data;
    }

    public static void main(String[] args) throws Exception {
        ServiceStub server = new ServiceStub(Integer.parseInt(args[1]), load(args[0]));
        System.out.println("services on port " + args[1] + ", data from " + args[0]);
        server.run();
    }

    public void stop() throws IOException {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String path = requestLine[1];
            if (requestLine[0].equals("GET") && path.contains("?") && path.startsWith("/update")) {
                update(c.getOutputStream(), query(path.substring(path.indexOf('?') + 1)));
            } else if (requestLine[0].equals("POST")) {
                soap(c.getOutputStream(), body, headers.get("cookie"));
            } else {
                respond(c.getOutputStream(), "404 Not Found", "text/plain", "not found", null);
            }
        } catch (Exception e) {
            // the client went away or sent no HTTP
        }
    }

    private void update(OutputStream out, Map<String, String> query) throws IOException {
        String version = query.get("version");
        String expected = md5(query.get("ctype") + "-" + version + "-HASH_SALT_PLACEHOLDER");
        if (version == null || !expected.equals(query.get("hash"))) {
            respond(out, "403 Forbidden", "text/plain", "bad hash", null);
            return;
        }
        String notes = data.getProperty("release.notes", "");
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Update>"
                + element("Name", data.getProperty("release.name", ""))
                + element("Version", data.getProperty("release.version", ""))
                + element("ReleaseDate", data.getProperty("release.date", ""))
                + (notes.isEmpty() ? "" : element("ReleaseNotes", notes))
                + element("File", data.getProperty("release.file", ""))
                + "</Update>";
        respond(out, "200 OK", "text/xml; charset=utf-8", xml, null);
    }

    private void soap(OutputStream out, byte[] body, String cookie) throws IOException {
        Element method;
        Map<String, String> params = new HashMap<String, String>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            method = firstChild(firstChild(envelope));
            for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            fault(out, "soap:Sender", "bad SOAP request");
            return;
        }
        if (!NAMESPACE.equals(method.getNamespaceURI())) {
            fault(out, "soap:Sender", "unknown namespace " + method.getNamespaceURI());
            return;
        }
        String name = method.getLocalName();
        if (name.equals("PaiLogin")) {
            String account = params.get("name");
            String pass = data.getProperty("account." + account + ".pass");
            if (pass == null) {
                result(out, name, 2, "用户不存在", null);
            } else if (!pass.equals(params.get("pass"))) {
                result(out, name, 3, "密码错误", null);
            } else {
                String sn = data.getProperty("account." + account + ".sn");
                String session = UUID.randomUUID().toString();
                sessions.put(session, account);
                result(out, name, 1, sn + "," + data.getProperty("device." + sn + ".name", ""),
                        "session=" + session + "; Path=/");
            }
        } else if (name.equals("PaiRenameDevice")) {
            String sn = params.get("sn");
            if (session(cookie) == null) {
                result(out, name, 4, "未登录", null);
            } else if (data.getProperty("device." + sn + ".name") == null) {
                result(out, name, 5, "设备不存在", null);
            } else {
                data.setProperty("device." + sn + ".name", params.get("name"));
                result(out, name, 1, "OK", null);
            }
        } else {
            fault(out, "soap:Sender", "unknown method " + name);
        }
    }

    private String session(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                part = part.trim();
                if (part.startsWith("session=") && sessions.containsKey(part.substring(8))) {
                    return sessions.get(part.substring(8));
                }
            }
        }
        return null;
    }

    private static void result(OutputStream out, String method, int code, String description, String cookie)
            throws IOException {
        String xml = "<soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body><" + method + "Response xmlns=\""
                + NAMESPACE + "\"><" + method + "Result>" + element("Code", String.valueOf(code))
                + element("Description", description) + "</" + method + "Result></" + method
                + "Response></soap:Body></soap:Envelope>";
        respond(out, "200 OK", "application/soap+xml; charset=utf-8", xml, cookie);
    }

    private static void fault(OutputStream out, String code, String reason) throws IOException {
        String xml = "<soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body><soap:Fault><soap:Code><soap:Value>"
                + code + "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">" + escape(reason)
                + "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>";
        respond(out, "500 Internal Server Error", "application/soap+xml; charset=utf-8", xml, null);
    }

    private static void respond(OutputStream out, String status, String type, String body, String cookie)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Content-Type: ").append(type).append("\r\n")
                .append("Content-Length: ").append(bytes.length).append("\r\n")
                .append("Connection: close\r\n");
        if (cookie != null) {
            head.append("Set-Cookie: ").append(cookie).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Upper-case MD5 hex of the text's bytes, one byte per (Latin-1) character. */
    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02X", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Element firstChild(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no element in " + element.getLocalName());
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
