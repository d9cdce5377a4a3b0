/*
 * Stand-in for the HTTP DNS server, which can't be had here. It answers GET /resolve?host= from a
 * hosts-format table ("ip name ...", # comments) and GET /config with the config file, read anew
 * on each request. Run: java stubs/server/dnsstub/DnsStubServer.java <port> <hosts file> <config file>
 */
package dnsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DnsStubServer {

    /** Answers' time to live, in seconds. */
    static final int TTL = 60;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("stub HTTP DNS server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, Path hosts, Path config) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/resolve", exchange -> {
            String host = param(exchange.getRequestURI().getRawQuery(), "host");
            List<String> ips = lookup(hosts, host);
            String quoted = ips.isEmpty() ? "" : "\"" + String.join("\",\"", ips) + "\"";
            reply(exchange, ips.isEmpty()
                    ? "{\"code\":2,\"msg\":\"no record for " + host + "\",\"ips\":[],\"ttl\":0}"
                    : "{\"code\":0,\"msg\":\"ok\",\"ips\":[" + quoted + "],\"ttl\":" + TTL + "}");
        });
        server.createContext("/config", exchange -> reply(exchange,
                new String(Files.readAllBytes(config), StandardCharsets.UTF_8)));
        server.start();
        return server;
    }

    static List<String> lookup(Path hosts, String host) throws IOException {
        List<String> ips = new ArrayList<>();
        for (String line : Files.readAllLines(hosts, StandardCharsets.UTF_8)) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) {
                if (fields[i].equalsIgnoreCase(host)) {
                    ips.add(fields[0]);
                }
            }
        }
        return ips;
    }

    static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
