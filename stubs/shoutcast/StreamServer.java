/*
 * Stand-in for the radio stations' SHOUTcast v1 servers, which this machine cannot reach: a small
 * HTTP server on 127.0.0.1 that the station arrays point at. It serves the v1 status page /7.html
 * (CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE) from the listeners it counts and the song title
 * it is given, and a short generated audio body (a tone, WAV) for the stream and file URLs.
 * Start: java stubs/shoutcast/StreamServer.java [port, default 8765] [song title]
 */
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreamServer
{
    public static final int DEFAULT_PORT = 8765;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 64;

    private final HttpServer server;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private volatile String songTitle;
    private int currentListeners, peakListeners;

    public StreamServer(final int port, final String songTitle) throws IOException
    {
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/7.html", this::status);
        server.createContext("/stream/", this::stream);
        server.createContext("/files/", exchange -> send(exchange, "audio/x-wav", tone()));
    }

    public StreamServer start()
    {
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void setSongTitle(final String songTitle)
    {
        this.songTitle = songTitle;
    }

    private void status(final HttpExchange exchange) throws IOException
    {
        final String values;
        synchronized (this)
        {
            // STATUS is always 1 here, whereas a SHOUTcast server reports 0 while no source is
            // connected.
            values = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + "," + songTitle;
        }
        send(exchange, "text/html", ("<html><body>" + values + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** A listener counts while its stream is being sent. */
    private void stream(final HttpExchange exchange) throws IOException
    {
        synchronized (this)
        {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, ++currentListeners);
        }
        try
        {
            exchange.getResponseHeaders().set("icy-name", "Stand-in stream");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // This stream ends after two seconds of WAV tone, unlike a SHOUTcast stream, which
            // runs until the listener disconnects.
            send(exchange, "audio/x-wav", tone());
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
        }
    }

    private static void send(final HttpExchange exchange, final String type, final byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Two seconds of a 440 Hz tone, 8 kHz mono 8-bit PCM in a WAV file. */
    public static byte[] tone()
    {
        final int samples = 16000;
        final ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++)
        {
            wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        }
        return wav.array();
    }

    public static void main(final String[] args) throws IOException
    {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final StreamServer server = new StreamServer(port, args.length > 1 ? args[1] : "Stand-in show, live").start();
        System.out.println("Stand-in stream server on http://127.0.0.1:" + server.port() + "/");
    }
}
