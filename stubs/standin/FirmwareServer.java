package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the firmware server, which can't be reached from here. It serves
 * GET /container-hex/renren-fast/api/query/NAME with the .hex file of a folder under its root
 * whose name starts with NAME, the file's name in Content-Disposition, and 404 when there is none.
 * The app reaches it through Java's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * Start: java stubs/standin/FirmwareServer.java PORT ROOT
 */
public class FirmwareServer {
    private static final String PATH = "/container-hex/renren-fast/api/query/";

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, exchange -> {
            File hex = find(root, exchange.getRequestURI().getPath().substring(PATH.length()));
            if (hex == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(hex.toPath());
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + hex.getName() + "\"");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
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

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Firmware server on 127.0.0.1:" + args[0] + ", serving " + args[1]);
    }
}
