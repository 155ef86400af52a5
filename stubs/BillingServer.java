/*
 * Stand-in for the operator's billing server that the game asks whether an upgrade by phone
 * number was paid (GameScreen.checkPurchase: HTTP GET, reply "0" = paid, "1" = not paid). The real
 * server cannot be had; this one runs on this machine and answers every request "1", not paid.
 * Not part of the MIDlet: start it with `java stubs/BillingServer.java [port]` (default 8181).
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class BillingServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("billing request: " + exchange.getRequestURI());
            byte[] reply = "1".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("billing stand-in on port " + port + ", answering 1 (not paid)");
    }
}
