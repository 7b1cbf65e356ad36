package com.fenrevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the conferencing node's client REST API and event stream, over HTTPS on loopback with
 * the self-signed certificate in stubs/node.p12: registration tokens are issued against the
 * credentials its starter gives, refreshed and released; calls are placed on the aliases' open
 * event streams and their tokens released; each conference's avatar is stubs/avatar.jpg.
 */
public class ConferencingNode {
    private static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();

    private final SSLContext ssl;
    private HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> credentials = new ConcurrentHashMap<String, String>();
    private final Map<String, String> registrationTokens = new ConcurrentHashMap<String, String>();
    private final Set<String> callTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> released = ConcurrentHashMap.newKeySet();
    private final Map<String, List<OutputStream>> streams = new HashMap<String, List<OutputStream>>();

    public ConferencingNode() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/node.p12")) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = serve(0);
    }

    private HttpsServer serve(int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/client/", this::handle);
        server.setExecutor(executor);
        server.start();
        return server;
    }

    /** The node is down for the given time, its connections closed, then back on its port with its registrations. */
    public void outage(long millis) throws Exception {
        int port = server.getAddress().getPort();
        server.stop(0);
        Thread.sleep(millis);
        server = serve(port);
    }

    /** What the app registers with: localhost and the node's port. */
    public String hostname() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void addUser(String alias, String username, String password) {
        credentials.put(alias, username + ":" + password);
    }

    /** The alias's current registration token, or null. */
    public String token(String alias) {
        return registrationTokens.get(alias);
    }

    /** The registration and call tokens released so far. */
    public Set<String> released() {
        return released;
    }

    /** Sends an incoming call from the conference to the alias's open event streams; returns the call token. */
    public String placeCall(String alias, String conference) {
        String token = UUID.randomUUID().toString();
        callTokens.add(token);
        send(alias, "incoming", "{\"conference_alias\": \"" + conference + "\", \"token\": \"" + token + "\"}");
        return token;
    }

    public void cancelCall(String alias, String conference) {
        send(alias, "incoming_cancelled", "{\"conference_alias\": \"" + conference + "\"}");
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = exchange.getRequestURI().getQuery();
        String token = query != null && query.startsWith("token=") ? query.substring("token=".length()) : null;
        // path: "", "api", "client", version, "registrations" or "conferences", name, operation
        if (path.length != 7) {
            reply(exchange, 404, "{\"status\": \"failed\"}");
        } else if (path[4].equals("registrations")) {
            handleRegistration(exchange, path[5], path[6], token);
        } else if (path[6].equals("avatar.jpg")) {
            byte[] image = Files.readAllBytes(Paths.get("stubs/avatar.jpg"));
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        } else if (path[6].equals("release_token") && token != null && callTokens.remove(token)) {
            released.add(token);
            reply(exchange, 200, "{\"status\": \"success\", \"result\": true}");
        } else {
            reply(exchange, 403, "{\"status\": \"failed\"}");
        }
    }

    private void handleRegistration(HttpExchange exchange, String alias, String operation, String token) throws IOException {
        boolean current = token != null && token.equals(registrationTokens.get(alias));
        if (operation.equals("request_token") && credentialsMatch(exchange, alias)) {
            reply(exchange, 200, issue(alias));
        } else if (operation.equals("refresh_token") && current) {
            reply(exchange, 200, issue(alias));
        } else if (operation.equals("release_token") && current) {
            registrationTokens.remove(alias);
            released.add(token);
            closeStreams(alias);
            reply(exchange, 200, "{\"status\": \"success\", \"result\": true}");
        } else if (operation.equals("events") && current) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            synchronized (streams) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().flush();
                streams.computeIfAbsent(alias, a -> new ArrayList<OutputStream>()).add(exchange.getResponseBody());
            }
        } else {
            reply(exchange, 403, "{\"status\": \"failed\"}");
        }
    }

    private boolean credentialsMatch(HttpExchange exchange, String alias) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !credentials.containsKey(alias)) {
            return false;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(authorization.substring(authorization.lastIndexOf(' ') + 1));
            return credentials.get(alias).equals(new String(decoded, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String issue(String alias) {
        String token = UUID.randomUUID().toString();
        registrationTokens.put(alias, token);
        return "{\"status\": \"success\", \"result\": {\"token\": \"" + token + "\"}}";
    }

    private void send(String alias, String type, String data) {
        byte[] event = ("event: " + type + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8);
        synchronized (streams) {
            List<OutputStream> open = streams.getOrDefault(alias, new ArrayList<OutputStream>());
            open.removeIf(stream -> {
                try {
                    stream.write(event);
                    stream.flush();
                    return false;
                } catch (IOException closed) {
                    return true;
                }
            });
        }
    }

    /** A released registration gets no more events: its streams end. */
    private void closeStreams(String alias) {
        synchronized (streams) {
            for (OutputStream stream : streams.getOrDefault(alias, new ArrayList<OutputStream>())) {
                try {
                    stream.close();
                } catch (IOException alreadyClosed) {
                }
            }
            streams.remove(alias);
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
