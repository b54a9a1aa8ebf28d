// Stand-in for TGGPunish's Discord bot: takes POST /broadcast-punishment and prints each JSON body it gets,
// where the real bot would post it to a Discord channel.
package standin.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class DiscordBotStandIn {
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private DiscordBotStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DiscordBotStandIn start(int port) throws IOException {
        return new DiscordBotStandIn(port);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: DiscordBotStandIn <port>");
            System.exit(2);
        }
        System.out.println("[discord-bot] listening on http://127.0.0.1:" + start(Integer.parseInt(args[0])).port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies received so far, oldest first. */
    public List<JsonObject> received() {
        return List.copyOf(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        int status = 404;
        if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/broadcast-punishment")) {
            try {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                received.add(json);
                System.out.println("[discord-bot] broadcast-punishment: " + json);
                status = 200;
            } catch (RuntimeException e) {
                status = 400;
            }
        }
        if (status != 200) {
            System.out.println("[discord-bot] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
