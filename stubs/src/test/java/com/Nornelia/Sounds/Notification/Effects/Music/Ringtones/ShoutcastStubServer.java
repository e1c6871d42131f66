// A small stand-in for a Shoutcast-style stream server, for the tests and the README's example.
// It listens on loopback only: /stream plays the given audio bytes and /7.html reports the
// server's live state (listeners counted from the requests it really serves).
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShoutcastStubServer {
    private final byte[] audio;
    private final String contentType;
    private final String songTitle;
    private final int maxListeners;
    private final int bitrate;
    private final HttpServer server;
    // One thread per request, so listeners can overlap as they do on a real server.
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean started;

    public ShoutcastStubServer(byte[] audio, String songTitle, int maxListeners, int bitrate) throws IOException {
        this(audio, "audio/mpeg", songTitle, maxListeners, bitrate);
    }

    public ShoutcastStubServer(byte[] audio, String contentType, String songTitle, int maxListeners, int bitrate) throws IOException {
        this.audio = audio;
        this.contentType = contentType;
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.setExecutor(this.executor);
        this.server.createContext("/", this::handle);
    }

    public void start() {
        this.server.start();
        this.started = true;
    }

    public void stop() {
        this.started = false;
        this.server.stop(0);
        this.executor.shutdownNow();
    }

    public String getStreamUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/stream";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if("/stream".equals(path)) {
                this.stream(exchange);
            } else if("/7.html".equals(path)) {
                String line;
                synchronized(this) {
                    line = this.currentListeners + "," + (this.started ? 1 : 0) + "," + this.peakListeners + "," + this.maxListeners
                            + "," + this.listenerAddresses.size() + "," + this.bitrate + "," + this.songTitle;
                }
                this.send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
            } else {
                this.send(exchange, 404, "text/html", "<html><body><h1>404 Not Found</h1></body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        boolean full;
        synchronized(this) {
            full = this.currentListeners >= this.maxListeners;
            if(!full) {
                this.currentListeners++;
                this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
                this.listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            }
        }
        if(full) {
            this.send(exchange, 503, "text/html", "<html><body><h1>503 Server Full</h1></body></html>");
            return;
        }
        try {
            // Only Content-Type is set here, whereas a Shoutcast server also sends icy- headers,
            // such as the station name and bitrate, with the stream.
            exchange.getResponseHeaders().set("Content-Type", this.contentType);
            // The whole clip goes out with a fixed Content-Length and the response then ends,
            // unlike a live Shoutcast stream, which has no set length and runs until the listener
            // disconnects; so a listener counts only while its copy of the clip is being written.
            exchange.sendResponseHeaders(200, this.audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(this.audio);
            }
        } finally {
            synchronized(this) {
                this.currentListeners--;
            }
        }
    }

    private void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
