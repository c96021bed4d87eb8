/*
 * Replacement for the web servers the app calls (Eskom's load-shedding site, the tweets relay and the
 * outlook feed), which can't be reached from this machine. It listens on 127.0.0.1 and points this JVM's
 * http and https proxy settings at itself, so the URLs written in the app reach it unchanged; https
 * requests are tunnelled (CONNECT) and answered over TLS with a certificate made at start for the
 * code's hosts, which this JVM is set to trust. Endpoints answer from data files in dataDir.
 */
package replacement;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Acts as one local proxy and server for every host at once: a request is routed by its path
 * alone, so the same path on two of the HOSTS reaches the same handler, and each connection
 * answers a single request before it closes.
 */
public class ReplacementServer {

    /** The hosts named in the app's URLs. */
    static final String[] HOSTS = {"loadshedding.eskom.co.za", "status-relay.example", "tweets.example", "outlook-feed.example"};

    public interface Handler {
        Response answer(Map<String, String> query, File dataDir) throws IOException;
    }

    public static class Response {
        final int status;
        final String type;
        final byte[] body;

        public Response(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        public static Response ok(String type, String body) {
            return new Response(200, type, body);
        }
    }

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final File dataDir;
    private ServerSocket socket;
    private SSLContext tls;

    private ReplacementServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts the server on a free port of 127.0.0.1 and leads this JVM's http and https traffic to it. */
    public static ReplacementServer start(File dataDir) throws Exception {
        ReplacementServer server = new ReplacementServer(dataDir);
        SuburbEndpoints.register(server);
        StatusEndpoints.register(server);
        OutlookEndpoints.register(server);
        server.listen();
        return server;
    }

    public void handle(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void listen() throws Exception {
        File keys = File.createTempFile("replacement", ".p12");
        keys.delete();
        StringBuilder names = new StringBuilder("SAN=dns:localhost");
        for (String host : HOSTS) names.append(",dns:").append(host);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "replacement", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=replacement",
                "-ext", names.toString(), "-validity", "30", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "replacement")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys.toPath())) {
            store.load(in, "replacement".toCharArray());
        }
        keys.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "replacement".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        Certificate certificate = store.getCertificate("replacement");
        trusted.setCertificateEntry("replacement", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String port = String.valueOf(port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    if (socket.isClosed()) { connection.close(); return; } // stopped while accept() still listened
                    Thread worker = new Thread(() -> serve(connection));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "replacement-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket connection) {
        try (Socket plain = connection) {
            InputStream in = new BufferedInputStream(plain.getInputStream());
            // Only the request line and headers are read; a request body is never read, so
            // handlers see only query-string parameters.
            String request = readHead(in);
            if (request.startsWith("CONNECT ")) {
                String[] target = request.split(" ")[1].split(":");
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                plain.getOutputStream().flush();
                // Inside a CONNECT tunnel one request is answered over TLS, and then both the
                // secure socket and the plain socket close.
                try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, target[0], Integer.parseInt(target[1]), true)) {
                    secure.setUseClientMode(false);
                    InputStream secureIn = new BufferedInputStream(secure.getInputStream());
                    answer(readHead(secureIn), secure.getOutputStream());
                }
            } else {
                answer(request, plain.getOutputStream());
            }
        } catch (IOException e) {
            System.err.println("replacement server: " + e);
        }
    }

    /** Reads the request line and headers; returns the request line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            byte[] bytes = head.toByteArray();
            int n = bytes.length;
            if (n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r' && bytes[n - 1] == '\n') break;
        }
        String text = head.toString("ISO-8859-1");
        return text.contains("\r\n") ? text.substring(0, text.indexOf("\r\n")) : text;
    }

    private void answer(String requestLine, OutputStream out) throws IOException {
        // "GET <target> HTTP/1.1"; the target may hold unencoded spaces, so cut at the last " HTTP/"
        int end = requestLine.lastIndexOf(" HTTP/");
        String target = requestLine.substring(requestLine.indexOf(' ') + 1, end < 0 ? requestLine.length() : end);
        if (target.contains("://")) target = target.substring(target.indexOf('/', target.indexOf("://") + 3));
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> query = new HashMap<>();
        if (target.contains("?")) {
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        Handler handler = handlers.get(path);
        // A trailing slash falls back to the path registered without it, so
        // "/LoadShedding/GetMunicipalities/" reaches the same handler as
        // "/LoadShedding/GetMunicipalities".
        if (handler == null && path.endsWith("/")) handler = handlers.get(path.substring(0, path.length() - 1));
        Response response = handler == null ? new Response(404, "text/plain", "Not found: " + path) : handler.answer(query, dataDir);
        // Every status other than 200 gets the reason phrase "Error", and every Content-Type
        // carries charset=utf-8, whatever the handler's type.
        String head = "HTTP/1.1 " + response.status + (response.status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + response.type + "; charset=utf-8\r\n"
                + "Content-Length: " + response.body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(response.body);
        out.flush();
    }
}
