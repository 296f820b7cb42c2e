// A small stand-in for the radio stations' SHOUTcast v1 servers, for local runs and tests,
// not the real server. It serves endless fake MP3 streams, the v1 /7.html statistics page,
// PLS/M3U playlists and finite downloadable files, all on 127.0.0.1.
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShoutcastStub {
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 128;
    static final int FILE_SIZE = 64 * 1024;

    // One MPEG-1 Layer III frame, 128 kbps, 44.1 kHz, mono, no padding:
    // 144 * 128000 / 44100 = 417 bytes. Header FF FB 90 C4, the rest zero (silence).
    static final byte[] SILENT_FRAME = new byte[417];
    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC4;
    }
    // 4 frames (~1.6 KiB) every ~104 ms is roughly 128 kbps.
    static final int FRAMES_PER_CHUNK = 4;
    static final long CHUNK_MILLIS = 104;

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    // Listener bookkeeping, guarded by "this".
    private final List<String> openStreams = new ArrayList<>(); // names, in opening order
    private int peakListeners;
    private final Set<InetAddress> uniqueClients = new HashSet<>();

    /** @param port TCP port on 127.0.0.1; 0 picks any free port. */
    public ShoutcastStub(int port) {
        this.requestedPort = port;
    }

    public ShoutcastStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(); // each open stream holds a thread
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://localhost:" + port() + path;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow(); // wakes the stream loops so they end
        }
    }

    public synchronized int currentListeners() {
        return openStreams.size();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain; charset=utf-8", "not found\n");
            } else if (path.equals("/7.html")) {
                send(ex, 200, "text/html", statsPage());
            } else if (path.startsWith("/stream/") && isName(path.substring(8))) {
                stream(ex, path.substring(8));
            } else if (path.startsWith("/files/") && isName(path.substring(7))) {
                file(ex, path.substring(7));
            } else if (path.endsWith(".pls") && isName(path.substring(1, path.length() - 4))) {
                send(ex, 200, "audio/x-scpls", pls(path.substring(1, path.length() - 4)));
            } else if (path.endsWith(".m3u") && isName(path.substring(1, path.length() - 4))) {
                send(ex, 200, "audio/x-mpegurl", m3u(path.substring(1, path.length() - 4)));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found\n");
            }
        }
    }

    private static boolean isName(String s) {
        return !s.isEmpty() && !s.contains("/");
    }

    private synchronized String statsPage() {
        String song = openStreams.isEmpty()
                ? "Stub Song"
                : "Stub Song - " + openStreams.get(openStreams.size() - 1);
        return "<html><body>" + openStreams.size() + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueClients.size() + "," + BITRATE_KBPS + "," + song + "</body></html>";
    }

    private String pls(String name) {
        return "[playlist]\n"
                + "File1=" + url("/stream/" + name) + "\n"
                + "Title1=" + name + "\n"
                + "Length1=-1\n"
                + "File2=" + url("/stream/" + name + "-2") + "\n"
                + "Title2=" + name + " 2\n"
                + "Length2=-1\n"
                + "NumberOfEntries=2\n"
                + "Version=2\n";
    }

    private String m3u(String name) {
        return "#EXTM3U\n"
                + "#EXTINF:-1," + name + "\n"
                + url("/stream/" + name) + "\n"
                + "#EXTINF:-1," + name + " 2\n"
                + url("/stream/" + name + "-2") + "\n";
    }

    /** Endless silent MP3 until the client goes away (write fails) or the stub stops. */
    private void stream(HttpExchange ex, String name) throws IOException {
        var h = ex.getResponseHeaders();
        h.set("Content-Type", "audio/mpeg");
        h.set("Cache-Control", "no-cache");
        h.set("icy-name", "Stub Radio - " + name);
        h.set("icy-genre", "Stub");
        h.set("icy-br", String.valueOf(BITRATE_KBPS));
        h.set("icy-pub", "0");
        h.set("icy-notice1", "SHOUTcast stub, not the real server");
        ex.sendResponseHeaders(200, 0); // chunked, no length

        byte[] chunk = new byte[SILENT_FRAME.length * FRAMES_PER_CHUNK];
        for (int i = 0; i < FRAMES_PER_CHUNK; i++) {
            System.arraycopy(SILENT_FRAME, 0, chunk, i * SILENT_FRAME.length, SILENT_FRAME.length);
        }
        listenerOpened(name, ex.getRemoteAddress());
        try {
            OutputStream out = ex.getResponseBody();
            while (!Thread.currentThread().isInterrupted()) {
                out.write(chunk);
                out.flush();
                Thread.sleep(CHUNK_MILLIS);
            }
        } catch (IOException | InterruptedException disconnected) {
            // client closed the connection, or the stub is stopping
        } finally {
            listenerClosed(name);
        }
    }

    private synchronized void listenerOpened(String name, InetSocketAddress remote) {
        openStreams.add(name);
        peakListeners = Math.max(peakListeners, openStreams.size());
        uniqueClients.add(remote.getAddress()); // unique = distinct client IPs, as SHOUTcast does
    }

    private synchronized void listenerClosed(String name) {
        openStreams.remove(openStreams.lastIndexOf(name));
    }

    /** A finite file: FILE_SIZE bytes, deterministic for a given name. */
    private void file(HttpExchange ex, String name) throws IOException {
        byte[] data = new byte[FILE_SIZE];
        new Random(name.hashCode()).nextBytes(data);
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        ex.sendResponseHeaders(200, data.length); // sets Content-Length
        ex.getResponseBody().write(data);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        ShoutcastStub stub = new ShoutcastStub(port).start();
        System.out.println("SHOUTcast stub on http://localhost:" + stub.port() + "/");
        // The server's threads keep the JVM alive until the process is killed.
    }
}
