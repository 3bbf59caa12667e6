package com.velroria.lagucinta;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's audio server on this machine (127.0.0.1): a Shoutcast-style status page
 * /live/NAME/7.html with the values it is given, an endless live stream /live/NAME, and the files
 * of a folder (audio files, .m3u playlists) under /files/. The screens' track data points at
 * http://127.0.0.1:18080.
 */
public class StreamServer {
    public static final int PORT = 18080;

    private final HttpServer server;
    private final File folder;
    private volatile String statusPage;

    public StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        setStatus(3, 1, 9, 50, 7, 128, "Lagu Malam");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/live/", this::live);
        server.createContext("/files/", this::file);
        server.start();
    }

    /** The values of the Shoutcast 7.html list, in its order. */
    public void setStatus(int listeners, int online, int peak, int max, int unique, int bitrate, String song) {
        statusPage = "<html><body>" + listeners + "," + online + "," + peak + "," + max + "," + unique + ","
                + bitrate + "," + song + "</body></html>";
    }

    /** How many status pages were asked for. */
    public volatile int statusRequests;

    /** Any page in place of the status list, as a misconfigured server would send. */
    public void setStatusPage(String html) {
        statusPage = html;
    }

    private void live(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith("/7.html")) {
            statusRequests++;
            send(exchange, 200, "text/html", statusPage.getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] chunk = Files.readAllBytes(new File(folder, "dawn.wav").toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException listenerLeft) {
            exchange.close();
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File f = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!f.isFile()) {
            send(exchange, 404, "text/html", "<html><body>not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, f.getName().endsWith(".m3u") ? "audio/x-mpegurl" : "audio/wav", Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves src/main/assets/audio on port 18080 until stopped. */
    public static void main(String[] args) throws IOException {
        new StreamServer(PORT, new File("src/main/assets/audio"));
    }
}
