/*
 * Stand-in for a sumv2 server (a server we cannot have): on the loopback address, it answers the
 * bootstrapper query with the path and the SHA-256 of bootstrapper.zip from the folder it is given
 * (the checksum taken at start) and serves that file at that path. It prints each query's body.
 */
package sumv2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;

public final class Sumv2Server {

    private Sumv2Server() {
    }

    /** Arguments: port (0 for a free one) and the folder holding bootstrapper.zip. */
    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(baseUrl(server));
    }

    public static String baseUrl(HttpServer server) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public static HttpServer start(int port, File folder) throws IOException, GeneralSecurityException {
        File file = new File(folder, "bootstrapper.zip");
        String checksum = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
        String path = "/files/" + file.getName();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sumv2/api/core/bootstrapper/suite/latest", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("sumv2: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, new byte[0]);
                return;
            }
            JSONObject vanilla = new JSONObject().put("url", path).put("checksum", checksum);
            reply(exchange, 200, new JSONObject().put("Vanilla", vanilla).toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(path, exchange -> reply(exchange, 200, Files.readAllBytes(file.toPath())));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
