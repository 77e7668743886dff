/*
 * Stand-in for the remote hosts the tracks name (file hosts, playlist hosts and an internet radio).
 * A small HTTP server on this machine:
 *   GET /media/NAME  a file of the media folder (audio files, m3u playlists)
 *   GET /live        a live stream that loops the folder's audio files until the listener leaves
 *   GET /7.html      SHOUTcast-style statistics of /live, computed from its real connections:
 *                    current,status,peak,max,unique,bitrate,title
 * Start: java stubs/MediaServer.java [port] [media folder]   (defaults 8765 and stubs/media)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer
{
    static final int MAX_LISTENERS = 32;
    static final int BITRATE_KBPS = 16;

    private final HttpServer server;
    private final File mediaFolder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile String nowStreaming = "";

    public MediaServer(int port, File mediaFolder) throws IOException
    {
        this.mediaFolder = mediaFolder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/media/", this::serveFile);
        server.createContext("/live", this::serveStream);
        server.createContext("/7.html", this::serveStatistics);
    }

    public MediaServer start()
    {
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        new MediaServer(port, folder).start();
        System.out.println("MediaServer on http://localhost:" + port + "/ serving " + folder);
    }

    static String contentType(String name)
    {
        String lower = name.toLowerCase();
        if (lower.endsWith(".ogg"))
            return "audio/ogg";
        if (lower.endsWith(".mp3"))
            return "audio/mpeg";
        if (lower.endsWith(".m3u"))
            return "audio/x-mpegurl";
        if (lower.endsWith(".html"))
            return "text/html";
        return "application/octet-stream";
    }

    private void serveFile(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(mediaFolder, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile())
        {
            send(exchange, 404, "text/plain", "Not found: " + name);
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private void serveStream(HttpExchange exchange) throws IOException
    {
        File[] tracks = mediaFolder.listFiles((dir, name) -> name.endsWith(".ogg"));
        if (tracks == null || tracks.length == 0)
        {
            send(exchange, 503, "text/plain", "No source");
            return;
        }
        Arrays.sort(tracks);
        synchronized (this)
        {
            if (currentListeners >= MAX_LISTENERS)
            {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // Ignores a request's Icy-MetaData header and never interleaves title metadata, unlike a
        // SHOUTcast server, which does so when the client asks; here the title shows only through
        // /7.html.
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-name", "Radio Sunda");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.sendResponseHeaders(200, 0);
        // Sends the tracks in turn at the stream's bitrate until writing fails, which is when the
        // listener has gone.
        try (OutputStream out = exchange.getResponseBody())
        {
            // Paces by a fixed byte count: 512 bytes every 250 ms, or 2048 bytes a second,
            // whatever each file's own bitrate, where a real source runs at the audio's rate.
            int chunk = BITRATE_KBPS * 1024 / 8 / 4;
            for (int track = 0; ; track = (track + 1) % tracks.length)
            {
                nowStreaming = tracks[track].getName().replaceFirst("\\.ogg$", "");
                byte[] data = Files.readAllBytes(tracks[track].toPath());
                for (int offset = 0; offset < data.length; offset += chunk)
                {
                    out.write(data, offset, Math.min(chunk, data.length - offset));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        }
        catch (IOException | InterruptedException gone)
        {
            // the listener closed the connection
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void serveStatistics(HttpExchange exchange) throws IOException
    {
        String body;
        synchronized (this)
        {
            // Status is always 1 here, even when no tracks exist and /live answers 503, whereas a
            // SHOUTcast server reports 0 while no source is connected.
            body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + "," + nowStreaming;
        }
        send(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException
    {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
