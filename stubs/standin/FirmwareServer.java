package standin;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the firmware server, which can't be reached from here. The app reaches it over
 * HTTPS through Java's proxy setting (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT): it
 * answers the proxy's CONNECT and then speaks TLS as HOST, with a certificate for HOST that it
 * makes on its first start in KEY_STORE, which the app is to trust
 * (-Djavax.net.ssl.trustStore=target/firmware-server.p12 -Djavax.net.ssl.trustStorePassword=standin).
 * In that session it serves GET /container-hex/renren-fast/api/query/NAME with the .hex file of a
 * folder under its root whose name starts with NAME, the file's name in Content-Disposition, and
 * 404 when there is none.
 * Start: java stubs/standin/FirmwareServer.java PORT ROOT
 */
public class FirmwareServer implements Closeable {
    public static final String HOST = "api.firmware.example";
    public static final File KEY_STORE = new File("target/firmware-server.p12");
    public static final String PASSWORD = "standin";
    private static final String PATH = "/container-hex/renren-fast/api/query/";

    private final ServerSocket mServer;
    private final File mRoot;
    private final SSLSocketFactory mTls;

    private FirmwareServer(ServerSocket server, File root, SSLSocketFactory tls) {
        mServer = server;
        mRoot = root;
        mTls = tls;
    }

    public static FirmwareServer start(int port, File root) throws IOException, GeneralSecurityException, InterruptedException {
        if (!KEY_STORE.exists()) {
            KEY_STORE.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + HOST,
                    "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", KEY_STORE.getPath(),
                    "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + KEY_STORE);
            }
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(loadKeyStore(), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        FirmwareServer server = new FirmwareServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), root, tls.getSocketFactory());
        new Thread(server::acceptAll, "firmware-server").start();
        return server;
    }

    /** The key and certificate made on the first start, which a client trusts to reach this server. */
    public static KeyStore loadKeyStore() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        return keys;
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }

    private void acceptAll() {
        try {
            while (true) {
                Socket socket = mServer.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException closed) {
            // close() ends the server.
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            if (!readHead(plain.getInputStream()).startsWith("CONNECT " + HOST + ":")) {
                plain.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket tls = (SSLSocket) mTls.createSocket(plain, HOST, plain.getPort(), false)) {
                tls.setUseClientMode(false);
                String get = readHead(tls.getInputStream());
                File hex = get.startsWith("GET " + PATH) ? find(mRoot, get.substring(("GET " + PATH).length()).split(" ")[0]) : null;
                OutputStream out = tls.getOutputStream();
                if (hex == null) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    byte[] body = Files.readAllBytes(hex.toPath());
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nContent-Disposition: attachment; filename=\""
                            + hex.getName() + "\"\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                }
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("firmware server: " + e);
        }
    }

    /** Reads a request's head up to its blank line and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c == -1) {
                throw new EOFException("request ended early");
            }
            head.append((char) c);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }

    private static File find(File root, String name) {
        File[] folders = root.listFiles(f -> f.isDirectory() && f.getName().startsWith(name));
        if (name.isEmpty() || folders == null) {
            return null;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            File[] hex = folder.listFiles(f -> f.isFile() && f.getName().endsWith(".hex"));
            if (hex != null && hex.length > 0) {
                return hex[0];
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Firmware server on 127.0.0.1:" + args[0] + " for https://" + HOST + ", serving " + args[1]);
    }
}
