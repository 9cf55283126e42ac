package provisioningserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the operator's provisioning (auto-configuration) server that activation and the
 * configuration pull call (com.selnevan.ello.activation.HttpUtil). It listens on 127.0.0.1 only;
 * the app is pointed at it through its STAGE1_COMPLETE_URL setting (url()). It speaks plain
 * HTTP/1.1 itself, one request per connection, because the app looks for the header name
 * "Set-Cookie" spelled exactly so (com.sun.net.httpserver would send it as "Set-cookie").
 *
 * Requests, all GET on one path:
 * - number request (vers=0, no OTP, no cookie): opens a session for the number and answers 200
 *   with a session cookie. The one time code that a real server sends by SMS is kept for the
 *   number and read with sentCode(number).
 * - configuration request (OTP and the session cookie): 200 and the configuration document when
 *   the code matches, 403 otherwise.
 * - cellular stage 1 (no query, X-MSISDN header or none) and stage 2 (session cookie, no OTP):
 *   200 with a cookie, then the configuration document.
 * - version request (vers above 0, or any vers with a token): the configuration document with the
 *   current version when the token is the one issued for the IMSI; otherwise refused with 403.
 * An operator id (kw_operator_id, or otc in the URL) that the server does not serve is refused
 * with 403.
 */
public class ProvisioningServer {

    private final ServerSocket server;
    private final String path;
    private final Set<String> operators = new HashSet<String>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> codesByNumber = new HashMap<String, String>();
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private int version = 1;
    private int requestCount = 0;

    private static class Session {
        String number;
        String imsi;
        String code;
    }

    /**
     * Starts the server on 127.0.0.1 at the given port (0 picks a free one), serving the given
     * operator ids.
     */
    public ProvisioningServer(int port, String... operatorIds) throws IOException {
        this.path = "/acs";
        operators.addAll(Arrays.asList(operatorIds));
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        serve(socket);
                    } catch (IOException e) {
                        // closed, or the client went away
                    }
                }
            }
        }, "ProvisioningServer");
        accept.setDaemon(true);
        accept.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The code sent to a number (compared by its digits) by the last number request for it, or null. */
    public synchronized String sentCode(String number) {
        return codesByNumber.get(digits(number));
    }

    /** Publishes changed settings (parm name to value): the next document has a new version. */
    public synchronized void updateConfiguration(Map<String, String> changed) {
        settings.putAll(changed);
        version++;
    }

    public synchronized int getRequestCount() {
        return requestCount;
    }

    /** Reads one request (request line and headers; GET has no body) and answers it. */
    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        OutputStream out = socket.getOutputStream();
        if (!URI.create(target).getRawPath().equals(path)) {
            reply(out, 404, "text/plain", "Not found", null);
        } else {
            handle(URI.create(target).getRawQuery(), headers, out);
        }
    }

    private synchronized void handle(String rawQuery, Map<String, String> headers, OutputStream out) throws IOException {
        requestCount++;
        Map<String, String> query = parseQuery(rawQuery);
        String cookie = headers.get("cookie");
        Session session = cookie == null ? null : sessions.get(cookie.replaceAll(".*ACS_SESSION=([0-9a-f]+).*", "$1"));

        String operator = query.containsKey("otc") ? query.get("otc") : query.get("kw_operator_id");
        if (operator != null && !operators.contains(operator)) {
            reply(out, 403, "application/json", "{\"errorCode\":\"403\",\"message\":\"Unknown operator\"}", null);
            return;
        }

        if (query.containsKey("OTP")) {
            if (session == null || !query.get("OTP").equals(session.code)) {
                reply(out, 403, "text/plain", "Invalid code", null);
            } else {
                reply(out, 200, "text/xml", document(session.number, session.imsi), null);
            }
        } else if (query.containsKey("vers") && (!"0".equals(query.get("vers")) || emptyToNull(query.get("token")) != null)) {
            String imsi = emptyToNull(query.get("IMSI"));
            String token = query.get("token");
            if (token == null || !token.equals(tokens.get(imsi))) {
                reply(out, 403, "text/plain", "Invalid token", null);
            } else {
                reply(out, 200, "text/xml", document(query.get("msisdn"), imsi), null);
            }
        } else if (session != null) {
            // Cellular stage 2: the IMSI comes with this request when stage 1 carried none.
            reply(out, 200, "text/xml", document(session.number,
                    session.imsi != null ? session.imsi : emptyToNull(query.get("IMSI"))), null);
        } else {
            Session opened = new Session();
            String alt = query.get("alt_msisdn");
            opened.number = alt != null && !alt.isEmpty() ? alt
                    : query.containsKey("msisdn") ? query.get("msisdn")
                    : headers.get("x-msisdn");
            opened.imsi = emptyToNull(query.get("IMSI"));
            opened.code = String.format("%04d", random.nextInt(10000));
            String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            sessions.put(id, opened);
            if (opened.number != null) {
                codesByNumber.put(digits(opened.number), opened.code);
            }
            reply(out, 200, "text/plain", "OK", "ACS_SESSION=" + id);
        }
    }

    /** The configuration document for a subscriber, built from the number and the IMSI. */
    private String document(String number, String imsi) {
        String realm = realmOf(imsi);
        String user = (imsi != null ? imsi : digits(number)) + "@" + realm;
        String token = tokens.get(imsi);
        if (token == null) {
            token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            tokens.put(imsi, token);
        }
        Map<String, String> app = new LinkedHashMap<String, String>();
        app.put("Private_User_Identity", user);
        app.put("Public_User_Identity", (number != null ? "sip:+" + digits(number) : "sip:" + imsi) + "@" + realm);
        app.put("Home_network_domain_name", realm);
        app.put("Address", "127.0.0.1");
        app.put("AddressType", "IPv4");
        app.put("AuthType", "Digest");
        app.put("Realm", realm);
        app.put("UserName", user);
        app.put("UserPwd", Integer.toHexString(user.hashCode()));
        app.put("PCSCFPort", "5060");
        app.put("wifiSignalling", "SIP_UDP");
        app.put("wifiRTMedia", "RTP");
        app.put("SMS_Over_IP_Networks_Indication", "1");
        app.put("SM-SC_Uri", "sip:smsc@" + realm);
        app.put("NetworkName", networkNameOf(imsi));
        app.putAll(settings);

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<wap-provisioningdoc version=\"1.1\">\n");
        xml.append(" <characteristic type=\"VERS\">").append(parm("version", String.valueOf(version)))
                .append(parm("validity", "86400")).append("</characteristic>\n");
        xml.append(" <characteristic type=\"TOKEN\">").append(parm("token", token))
                .append(parm("validity", "86400")).append("</characteristic>\n");
        xml.append(" <characteristic type=\"APPLICATION\">\n");
        for (Map.Entry<String, String> entry : app.entrySet()) {
            xml.append("  ").append(parm(entry.getKey(), entry.getValue())).append('\n');
        }
        return xml.append(" </characteristic>\n</wap-provisioningdoc>\n").toString();
    }

    /** The 3GPP home network domain of an IMSI: MCC from its first three digits, MNC from the next three. */
    private static String realmOf(String imsi) {
        if (imsi == null || imsi.length() < 6) {
            return "ims.localdomain";
        }
        return "ims.mnc" + imsi.substring(3, 6) + ".mcc" + imsi.substring(0, 3) + ".3gppnetwork.org";
    }

    /** A short network name from the IMSI's MCC and MNC (the document allows 32 characters). */
    private static String networkNameOf(String imsi) {
        return imsi == null || imsi.length() < 6 ? "IMS" : "IMS " + imsi.substring(0, 3) + "-" + imsi.substring(3, 6);
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    private static String parm(String name, String value) {
        return "<parm name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"/>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) {
            return query;
        }
        // A URL that already carried a query (the otc a trial code adds) gets a second "?" appended.
        for (String pair : raw.split("[&?]")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void reply(OutputStream out, int status, String type, String body, String cookie)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status)
                .append(status == 200 ? " OK" : status == 403 ? " Forbidden" : " Not Found").append("\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        if (cookie != null) {
            head.append("Set-Cookie: ").append(cookie).append("\r\n");
        }
        head.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
