/*
 * Builds AudioCacheService under Robolectric, binds to it through ServiceBinder and records every
 * local broadcast it sends. The shadow application only records the services the code under test
 * starts. runNext takes the next one, runs it as an IntentService and idles the main looper so
 * that results posted back arrive, and runAll repeats this until none is left. start sends an
 * action to the service and also idles. Create the host before registering any other receiver,
 * because its constructor replaces the LocalBroadcastManager instance. Call stop afterwards to
 * close the server.
 */
package com.garnetro.doctorandroid89;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the Android host for AudioCacheService: starts and binds it, hands every service it starts
 * its intent, idles the main looper, and records the service's local broadcasts. A local HTTP
 * server on 127.0.0.1 serves /audio/*.mp3 (audio/mpeg), /page.html (text/html) and 404 for the rest.
 */
final class AudioCacheHost {
    /**
     * These prefixes go before action, broadcast and extra names, and they must match what
     * AudioCacheService reads and sends.
     */
    static final String ACTION = "com.example.doctorandroid89.AudioCache.action.";
    static final String BROADCAST = "com.example.doctorandroid89.AudioCache.broadcast.";
    static final String EXTRA = "com.example.doctorandroid89.extra.";
    /**
     * The body served for every non-html path, which tests compare byte for byte with the
     * downloaded file.
     */
    static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Every recorded local broadcast, in order of arrival; tests clear it to look at a single
     * step.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counts every request the server answers, whatever the path; it is atomic because the server
     * handles requests on its own thread.
     */
    final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    /**
     * Incremented on each start, so each startCommand gets a new start id.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    AudioCacheHost() {
        // The instance is reset before the service is created and the receiver below is
        // registered, so both get the same new manager.
        freshBroadcastManager();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns the ServiceBinder, and the cast to its generic type is unchecked, which
        // is why the warning is suppressed.
        service = ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
        final IntentFilter filter = filter();
        // These are the actions the tests check; the downloader's PROGRESS broadcast is not among
        // them, so it never appears in actions().
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
            filter.addAction(BROADCAST + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // FileDeleter's background work runs at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Statics outlive a test: each test gets a LocalBroadcastManager with no receivers of earlier tests. */
    static void freshBroadcastManager() {
        // Setting the private singleton field to null makes the next getInstance build a new
        // manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** A filter for the app's local broadcasts, which all have category DEFAULT. */
    static IntentFilter filter(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent only matches a filter that holds all of the intent's categories, so without
        // DEFAULT none of the app's broadcasts would match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    String serve() throws IOException {
        // Port 0 lets the system pick a free port, and the returned base holds the chosen port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            // Any path not ending in .html gets the audio body, even one answered 404, so a failed
            // request still carries bytes.
            final byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Status is 200 only for /audio/ paths and .html pages, so /missing.mp3, for example,
            // gets 404.
            exchange.sendResponseHeaders(path.startsWith("/audio/") || path.endsWith(".html") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Works for a host that never served, and stop(0) closes the server without waiting for open
     * exchanges.
     */
    void stop() {
        if (server != null)
            server.stop(0);
    }

    /** Starts AudioCacheService with ACTION + action and the extras, given as name, value pairs. */
    void start(String action, Object... extras) {
        final Intent intent = new Intent(ACTION + action);
        // Extras come in name, value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException. Values may be Boolean, Parcelable (such as a
        // PendingIntent) or String, and any other type fails the String cast.
        for (int i = 0; i < extras.length; i += 2) {
            final String name = EXTRA + extras[i];
            if (extras[i + 1] instanceof Boolean)
                intent.putExtra(name, (Boolean)extras[i + 1]);
            else if (extras[i + 1] instanceof android.os.Parcelable)
                intent.putExtra(name, (android.os.Parcelable)extras[i + 1]);
            else
                intent.putExtra(name, (String)extras[i + 1]);
        }
        // Idling afterwards runs whatever the service posted to the main looper before the test
        // checks anything.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    /** Hands the next started service its intent and returns that intent, or null when none. */
    @SuppressWarnings("unchecked")
    Intent runNext() throws ClassNotFoundException {
        final Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            // Loads the class named in the intent's component, so any IntentService the code
            // starts can be run here.
            final Class<? extends IntentService> type = (Class<? extends IntentService>)Class.forName(intent.getComponent().getClassName());
            // create, handleIntent and destroy run the service's whole life for one intent on the
            // test thread, and idle then delivers what it posted back.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            idle();
        }
        return intent;
    }

    void runAll() throws ClassNotFoundException {
        // Stops at the first null, and a service started by a service that ran is picked up on a
        // later turn.
        while (runNext() != null) {
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Strips the broadcast prefix, so BROADCAST + "SAVED" is listed as SAVED.
     */
    List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }
}
