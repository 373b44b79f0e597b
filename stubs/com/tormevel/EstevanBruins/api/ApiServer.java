/*
 * Stand-in for the app's API server, which cannot be had here, with only the call that the app
 * makes: POST /games/{GameId}/played, or /games/{GameId}/played/{stream}, with the query PRODUCT_ID,
 * API_KEY, APP_ID and APP_KEY. It listens on loopback on a free port, records and prints each watch
 * and answers 200; any other request answers 404.
 */
package com.tormevel.EstevanBruins.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer implements AutoCloseable {
    private static final Pattern PLAYED = Pattern.compile("/games/([^/]+)/played(?:/([^/]+))?");

    /** One watch: the game, the stream (null for home) and the query as sent. */
    public record Watch(String game, String stream, String query) {
    }

    private final HttpServer server;
    private final List<Watch> watches = new CopyOnWriteArrayList<>();

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The ApiUrl that reaches this server. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public List<Watch> watches() {
        return watches;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher played = PLAYED.matcher(exchange.getRequestURI().getPath());
        int status = 404;
        if (exchange.getRequestMethod().equals("POST") && played.matches()) {
            Watch watch = new Watch(played.group(1), played.group(2), exchange.getRequestURI().getRawQuery());
            watches.add(watch);
            System.out.println("API received " + watch);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
