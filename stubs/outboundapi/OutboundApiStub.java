package outboundapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the Outbound API, which can't be had here: a small HTTP server on this machine that
 * accepts the SDK's POSTs, prints each one's path, key header and body, and answers 200.
 * Start it with: java stubs/outboundapi/OutboundApiStub.java [port]  (8081 by default, the port
 * of the app's outbound_api_url setting).
 */
public class OutboundApiStub {
    /** Every request received, as it was printed. */
    public static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                        + " key=" + exchange.getRequestHeaders().getFirst("X-Outbound-Key")
                        + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(line);
                received.add(line);
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    }
}
