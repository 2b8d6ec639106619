// Stand-in for the remote-desk server that the app reaches over HTTPS (MainActivity.BASE_URL and the URLs
// that the page passes): a small HTTPS server on 127.0.0.1, with the self-signed certificate for 127.0.0.1
// and localhost in server.p12 beside this file. It serves the files it holds by GET (404 for others) and
// keeps each upload, a multipart/form-data POST to /upload with a part "file", under its file name.
// notification.dw: type=message&id=ID answers the message JSON stored for ID; type=action&id=ID&key=K
// keeps the call's parameters (id, key, sign) and answers 200.
package remotedesk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class RemoteDeskServer implements AutoCloseable {
    private static final char[] PASSWORD = "meltavio".toCharArray();

    private final KeyStore keyStore;
    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> messages = new ConcurrentHashMap<>();
    private final List<Map<String, String>> actionCalls = new CopyOnWriteArrayList<>();

    /** Starts on a free port of 127.0.0.1; run from the project's root. */
    public RemoteDeskServer() throws Exception {
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/remotedesk/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's base URL, ending in '/'. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A socket factory that trusts this server's certificate, for HttpsURLConnection. */
    public SSLSocketFactory trustingSocketFactory() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** Serves data by GET at url() + path. */
    public void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    /** The bytes uploaded under this file name, or null. */
    public byte[] uploaded(String fileName) {
        return uploads.get(fileName);
    }

    /** Answers notification.dw?type=message&id=id with this message JSON. */
    public void putMessage(String id, String json) {
        messages.put(id, json);
    }

    /** The parameters of each notification.dw?type=action call, in order. */
    public List<Map<String, String>> actionCalls() {
        return actionCalls;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 404;
        byte[] answer = new byte[0];
        if (exchange.getRequestMethod().equals("GET") && files.containsKey(path)) {
            status = 200;
            answer = files.get(path);
        } else if (path.equals("notification.dw")) {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            if ("message".equals(query.get("type")) && messages.containsKey(query.get("id"))) {
                status = 200;
                answer = messages.get(query.get("id")).getBytes(StandardCharsets.UTF_8);
            } else if ("action".equals(query.get("type"))) {
                actionCalls.add(query);
                status = 200;
            }
        } else if (exchange.getRequestMethod().equals("POST") && path.equals("upload")) {
            status = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body) ? 200 : 400;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** Keeps the part "file" of a multipart/form-data body; false when there is none. */
    private boolean upload(String contentType, byte[] body) {
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !contentType.contains("boundary=")) {
            return false;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int part = text.indexOf(boundary); part >= 0; part = text.indexOf(boundary, part + 1)) {
            int headersEnd = text.indexOf("\r\n\r\n", part);
            int nameAt = text.indexOf("name=\"file\"; filename=\"", part);
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
                continue;
            }
            int nameStart = nameAt + "name=\"file\"; filename=\"".length();
            String fileName = text.substring(nameStart, text.indexOf('"', nameStart));
            int end = text.indexOf("\r\n" + boundary, headersEnd);
            if (end < 0) {
                return false;
            }
            uploads.put(fileName, text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
