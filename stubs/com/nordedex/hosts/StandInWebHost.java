// Stand-in for the vendor's web hosts (download site with the version lists and release dates, plugin list,
// usage log receiver, screenshot host), which are outside this project. Run on this machine and set as the
// program's HTTP proxy (Preferences > General > connection: HTTP proxy, host localhost, this port); every request
// the program sends through the proxy is answered here:
//  - GET  http://HOST/PATH   -> the file FOLDER/HOST/PATH (query string ignored), 404 if it is not there
//  - POST http://HOST/PATH   -> the body is stored as FOLDER/received/HOST/<n>.bin; the answer is the
//    file FOLDER/HOST/PATH.response if it exists, else the web address of the stored file.
// A host listed in FOLDER/unreachable.txt (one a line) gets "502 Bad Gateway", like a proxy that can't reach it.
// Usage: java com.nordedex.hosts.StandInWebHost PORT FOLDER
package com.nordedex.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInWebHost {

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger received = new AtomicInteger();

    /** @param port 0 for any free port */
    public StandInWebHost(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return the files stored from POST requests to this host, oldest first */
    public File getReceivedFolder(String host) {
        return new File(new File(folder, "received"), host);
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            String header = exchange.getRequestHeaders().getFirst("Host");
            host = header == null ? "localhost" : header.replaceAll(":\\d+$", "");
        }
        String path = uri.getPath() == null ? "/" : uri.getPath();
        if (path.contains("..")) {
            send(exchange, 400, "Bad path");
            return;
        }
        File unreachable = new File(folder, "unreachable.txt");
        if (unreachable.exists()) {
            List<String> hosts = Files.readAllLines(unreachable.toPath(), StandardCharsets.UTF_8);
            if (hosts.contains(host)) {
                send(exchange, 502, "Can't reach " + host);
                return;
            }
        }
        File file = new File(new File(folder, host), path);
        if ("POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
            File dir = getReceivedFolder(host);
            dir.mkdirs();
            File stored = new File(dir, received.incrementAndGet() + ".bin");
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, stored.toPath());
            }
            File response = new File(file.getPath() + ".response");
            if (response.isFile()) {
                sendFile(exchange, response);
            } else {
                send(exchange, 200, "http://" + host + "/received/" + stored.getName());
            }
            return;
        }
        if (!file.isFile()) {
            send(exchange, 404, "Not found: " + host + path);
            return;
        }
        sendFile(exchange, file);
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        byte[] body = Files.readAllBytes(file.toPath());
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") || name.endsWith(".response") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java " + StandInWebHost.class.getName() + " PORT FOLDER");
            System.exit(2);
        }
        StandInWebHost host = new StandInWebHost(Integer.parseInt(args[0]), new File(args[1]));
        host.start();
        System.out.println("Serving " + new File(args[1]).getAbsolutePath() + " as a proxy on localhost:" + host.getPort());
    }
}
