/*
 * STAND-IN (stubs/): a small HTTP music server that replaces the remote music server the app's
 * remote tracks, live streams and remote playlists come from, which cannot be had here. It is not
 * part of the app: local runs and tests start it in-process, or from the command line:
 *
 *     java -cp target/classes com.belridor.kpoplengkap.MusicServer [folder] [port]
 *
 * (defaults: stubs/music and port 8089, the address the shipped track data points at). It serves
 *   /<file>        the files of its folder;
 *   /playlist.m3u  an M3U playlist of the folder's audio files, with their URLs on this server;
 *   /stream        a live stream: the folder's audio files one after another, paced at its
 *                  bitrate (a connection ends after 1 MiB);
 *   /7.html        a Shoutcast-style status line of the stream: current listeners, status,
 *                  peak listeners, max listeners, unique listeners, bitrate, song title.
 */
package com.belridor.kpoplengkap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MusicServer {

    public static final int DEFAULT_PORT = 8089;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;
    // a stream connection ends after this many bytes
    private static final int STREAM_LIMIT = 1 << 20;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File folder;
    private int listeners, peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();
    private String songTitle = "";

    private MusicServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // a stream holds its connection open, so each exchange gets a thread
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Serves the folder on the port; port 0 takes a free one.
     */
    public static MusicServer start(File folder, int port) throws IOException {
        return new MusicServer(folder, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + getPort() + "/" + path;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private List<File> audioFiles() {
        File[] files = folder.listFiles((dir, name) -> contentType(name).startsWith("audio/") && !name.endsWith(".m3u"));
        List<File> list = new ArrayList<>();
        if (files != null)
            list.addAll(Arrays.asList(files));
        list.sort(null);
        return list;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".m3u")) return "audio/x-mpegurl";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        return "application/octet-stream";
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/playlist.m3u")) {
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            for (File file : audioFiles()) {
                String name = file.getName();
                m3u.append("#EXTINF:-1,").append(name.substring(0, name.lastIndexOf('.'))).append('\n')
                        .append(url(name)).append('\n');
            }
            reply(exchange, 200, "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/7.html")) {
            String line;
            synchronized (this) {
                // The status field is always 1 here, even when no stream is running or the folder
                // has no audio files, and the bitrate is always 128. A Shoutcast server reports 0
                // in that field while no source is connected, and reports the source's own
                // bitrate.
                line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                        + "," + BITRATE + "," + songTitle;
            }
            reply(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else {
            File file = new File(folder, path.substring(1));
            if (path.contains("..") || !file.isFile()) {
                reply(exchange, 404, "text/plain", new byte[0]);
            } else {
                reply(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            }
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        List<File> files = audioFiles();
        synchronized (this) {
            peakListeners = Math.max(peakListeners, ++listeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                for (int i = 0; sent < STREAM_LIMIT && !files.isEmpty(); i = (i + 1) % files.size()) {
                    File file = files.get(i);
                    synchronized (this) {
                        songTitle = file.getName().substring(0, file.getName().lastIndexOf('.'));
                    }
                    byte[] data = Files.readAllBytes(file.toPath());
                    out.write(data);
                    out.flush();
                    sent += Math.max(data.length, 1);
                    try {
                        // paced like a live stream at its bitrate (kbit/s = 125 bytes/s)
                        Thread.sleep(data.length / (BITRATE * 125L / 1000));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/music");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        MusicServer server = start(folder, port);
        System.out.println("Serving " + folder + " on " + server.url(""));
    }
}
