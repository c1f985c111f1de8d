package com.mivorio.dev130378.app232694;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The host's part in the cache tests: a local HTTP server for the downloads, and the running of
 * the services that the code under test starts, as Android would run them.
 */
class CacheHost
{
    static final byte[] AUDIO = new byte[40000];
    final HttpServer server;
    final String base;

    CacheHost() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final boolean audio = exchange.getRequestURI().getPath().endsWith(".mp3");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            final byte[] body = audio ? AUDIO : "<html>not audio</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs every started cache helper service, and hands AudioService's intents to it. */
    static void runStartedServices(final Application app, final ServiceController<AudioService> audio)
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
        {
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
            {
                audio.withIntent(intent).startCommand(0, 1);
            }
            else if (!name.equals(AudioCacheService.class.getName()))
            {
                try
                {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(android.app.IntentService.class), intent).create().handleIntent();
                }
                catch (ClassNotFoundException ex)
                {
                    throw new AssertionError(ex);
                }
            }
        }
    }
}
