package com.zalnovo.romania.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.zalnovo.romania.feedservice.FeedService;
import com.zalnovo.romania.requests.JsonSpiceService;
import com.zalnovo.romania.utils.StorageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android would play, under Robolectric: the feed service stand-in behind the
 * JVM's HTTP proxy, a Wi-Fi connection, the bound JsonSpiceService, and media info for every
 * stream.
 */
public final class AppHost {

    private static FeedService feedService;

    private static final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

    private AppHost() {
    }

    /** Each call is a fresh start of the app's process: its shared state begins anew. */
    public static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // before the main looper first runs: an unbind that a stopped activity's SpiceManager posted
        // must not reach onServiceDisconnected, which Android does not call on unbind
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ReflectionHelpers.setStaticField(StorageManager.class, "current", null);
        if (feedService == null) {
            feedService = new FeedService();
        }
        if (System.getProperty("http.proxyHost") == null) {
            sendUrlsAsAndroid();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(feedService.getPort()));

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

        JsonSpiceService service = Robolectric.buildService(JsonSpiceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JsonSpiceService.class),
                service.onBind(new Intent(app, JsonSpiceService.class)));

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 100));
    }

    /** Opens the activity, created to resumed, as its user does; leave() closes it. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        launched.add(controller);
        return controller;
    }

    /**
     * The user leaves the app: the activities opened since the last leave() are paused, stopped
     * (so that their SpiceManagers stop) and destroyed, and the AsyncTasks that they set off
     * finish before the next start().
     */
    public static void leave() throws InterruptedException {
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        launched.clear();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
    }

    /**
     * Once per JVM: http URLs go out with their non-ASCII characters percent-encoded as UTF-8, as
     * Android's client sends them, through the JVM's own handler (and so its proxy setting).
     */
    private static void sendUrlsAsAndroid() throws IOException {
        URL jvmHttp = new URL("http://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                try {
                    return new URL(jvmHttp, new URI(url.toString()).toASCIIString()).openConnection();
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
            }
        });
    }

    /** Runs the main looper, clock included, until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
