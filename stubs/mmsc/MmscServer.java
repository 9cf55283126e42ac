package mmsc;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the operator's MMSC (MMS relay/server), on 127.0.0.1 only; the app reaches it
 * through its MMSC_URL setting (url()). A POST of an m-send-req is kept and answered with an
 * m-send-conf; each kept message is served, as an m-retrieve-conf, at its content location
 * (url()/<index>), which the m-notification-ind that notification(index) builds names, as the
 * WAP push to a recipient carries it.
 */
public class MmscServer {
    private final HttpServer server;
    private final List<byte[]> messages = new ArrayList<byte[]>();

    /** Starts the server on 127.0.0.1 at the given port (0 picks a free one). */
    public MmscServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mms", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mms";
    }

    public void stop() {
        server.stop(0);
    }

    /** The m-send-req PDUs posted so far, oldest first. */
    public synchronized List<byte[]> posted() {
        return new ArrayList<byte[]>(messages);
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] answer = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] pdu = exchange.getRequestBody().readAllBytes();
            GenericPdu request = new PduParser(pdu, false).parse();
            if (request instanceof SendReq) {
                int index;
                synchronized (this) {
                    messages.add(pdu);
                    index = messages.size() - 1;
                }
                answer = sendConf(((SendReq) request).getTransactionId(), "msg-" + index);
            }
        } else {
            String[] path = exchange.getRequestURI().getPath().split("/");
            synchronized (this) {
                int index = path[path.length - 1].matches("\\d+") ? Integer.parseInt(path[path.length - 1]) : -1;
                if (index >= 0 && index < messages.size()) {
                    // the kept m-send-req as the m-retrieve-conf: the same headers and body
                    answer = messages.get(index).clone();
                    answer[1] = (byte) PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF;
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
        exchange.sendResponseHeaders(answer != null ? 200 : 404, answer != null ? answer.length : -1);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    private static byte[] sendConf(byte[] transactionId, String messageId) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        header(pdu, PduHeaders.MESSAGE_TYPE, PduHeaders.MESSAGE_TYPE_SEND_CONF);
        text(pdu, PduHeaders.TRANSACTION_ID, transactionId);
        header(pdu, PduHeaders.MMS_VERSION, PduHeaders.CURRENT_MMS_VERSION | 0x80);
        // Every parsed m-send-req is accepted with status OK here, where an operator's MMSC can
        // answer an error status.
        header(pdu, PduHeaders.RESPONSE_STATUS, PduHeaders.RESPONSE_STATUS_OK);
        text(pdu, PduHeaders.MESSAGE_ID, messageId.getBytes(StandardCharsets.US_ASCII));
        return pdu.toByteArray();
    }

    /**
     * The m-notification-ind of a kept message, as the WAP push to a recipient carries it: its
     * sender, size, class, expiry and content location.
     */
    public synchronized byte[] notification(int index) {
        byte[] message = messages.get(index);
        SendReq request = (SendReq) new PduParser(message, false).parse();
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        header(pdu, PduHeaders.MESSAGE_TYPE, PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
        text(pdu, PduHeaders.TRANSACTION_ID, ("notify-" + index).getBytes(StandardCharsets.US_ASCII));
        header(pdu, PduHeaders.MMS_VERSION, PduHeaders.CURRENT_MMS_VERSION | 0x80);
        // The From of the m-send-req is passed on as it came, where an operator's MMSC puts the
        // sender's own number in place of an insert-address token.
        byte[] from = request.getFrom().getTextString();
        pdu.write(PduHeaders.FROM | 0x80);
        pdu.write(from.length + 2);                 // value length
        pdu.write(0x80);                            // address-present-token
        pdu.write(from, 0, from.length);
        pdu.write(0);
        header(pdu, PduHeaders.MESSAGE_CLASS, PduHeaders.MESSAGE_CLASS_PERSONAL);
        pdu.write(PduHeaders.MESSAGE_SIZE | 0x80);
        longInteger(pdu, message.length);
        pdu.write(PduHeaders.EXPIRY | 0x80);
        pdu.write(6);                               // value length
        pdu.write(0x81);                            // relative-token
        longInteger(pdu, 7 * 24 * 3600);
        text(pdu, PduHeaders.CONTENT_LOCATION, (url() + "/" + index).getBytes(StandardCharsets.US_ASCII));
        return pdu.toByteArray();
    }

    private static void header(ByteArrayOutputStream pdu, int field, int value) {
        pdu.write(field | 0x80);
        pdu.write(value);
    }

    private static void text(ByteArrayOutputStream pdu, int field, byte[] value) {
        pdu.write(field | 0x80);
        pdu.write(value, 0, value.length);
        pdu.write(0);
    }

    /** A Long-integer: its length (4) and the value in four octets, most significant first. */
    private static void longInteger(ByteArrayOutputStream pdu, long value) {
        pdu.write(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            pdu.write((int) (value >> shift) & 0xff);
        }
    }
}
