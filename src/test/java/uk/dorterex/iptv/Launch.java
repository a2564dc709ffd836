package uk.dorterex.iptv;

import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start here: Robolectric stands in for the device, this class for the page (it calls the
 * AndroidNative bridge and prints what the activity evaluates on the page) and for the download
 * service. Its command and commands are in the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.Page.class)
public class Launch {
    /** The page: keeps every script the activity evaluates (ShadowWebView keeps the last only). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public final List<String> scripts = new CopyOnWriteArrayList<>();
        static boolean print;
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script); if (print) System.out.println("page: " + script);
        }
    }

    /** Starts MainActivity as the system would, on a TV device when tv is set. */
    static ActivityController<MainActivity> start(boolean tv) {
        if (tv) Shadows.shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
    static Page page(MainActivity a) { return Shadow.extract(ReflectionHelpers.getField(a, "web")); }
    static ExoPlayer player(MainActivity a) { return ReflectionHelpers.getField(a, "player"); }
    static MainActivity.Bridge bridge(MainActivity a) { return (MainActivity.Bridge) page(a).getJavascriptInterface("AndroidNative"); }

    /** Lets ms pass on the main looper in small steps, so the player's threads keep up. */
    static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(20); }
    }
    /** Steps the looper until a script containing s reaches the page, for at most 10 s of real time. */
    static boolean await(Page p, String s) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; pass(50)) for (String x : p.scripts) if (x.contains(s)) return true;
        return false;
    }

    /** Serves one file as /NAME on 127.0.0.1; any other path gives 404. */
    static HttpServer serve(final File f) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", new HttpHandler() { public void handle(HttpExchange x) throws IOException {
            byte[] d = x.getRequestURI().getPath().equals("/" + f.getName()) ? Files.readAllBytes(f.toPath()) : null;
            x.sendResponseHeaders(d == null ? 404 : 200, d == null ? -1 : d.length);
            if (d != null) x.getResponseBody().write(d);
            x.close();
        }});
        s.start(); return s;
    }

    /** Presses BACK and gives the page's answer (JSON, as the WebView hands it on); true when the activity finishes. */
    static boolean back(MainActivity a, String answer) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        return a.isFinishing();
    }

    static ShadowDownloadManager downloads(MainActivity a) { return Shadows.shadowOf((DownloadManager) a.getSystemService(DownloadManager.class)); }
    /** The download service's part: fetches the newest request to its destination and broadcasts its completion. */
    static void download(MainActivity a) throws Exception {
        ShadowDownloadManager dm = downloads(a);
        long id = dm.getRequestCount() - 1; // ids count from 0
        ShadowDownloadManager.ShadowRequest rq = Shadow.extract(dm.getRequest(id));
        try (InputStream in = new URL(rq.getUri().toString()).openStream()) { Files.copy(in, Paths.get(rq.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING); }
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    @Test public void run() throws Exception {
        ActivityController<MainActivity> c = start(Boolean.getBoolean("tv"));
        MainActivity a = c.get(); MainActivity.Bridge b = bridge(a);
        Page.print = true;
        for (String cmd : System.getProperty("cmds", "").split(";")) {
            String[] w = cmd.trim().split("\\s+", 2); String name = w[0];
            System.out.println("> " + cmd.trim());
            if (name.isEmpty()) continue;
            else if (name.equals("wait")) pass((long) (Double.parseDouble(w[1]) * 1000));
            else if (name.equals("pause")) c.pause();
            else if (name.equals("resume")) c.resume();
            else if (name.equals("destroy")) c.pause().stop().destroy();
            else if (name.equals("back")) System.out.println("finishing: " + back(a, "\"" + w[1] + "\""));
            else {
                Method m = null;
                for (Method x : MainActivity.Bridge.class.getDeclaredMethods()) if (x.getName().equals(name)) m = x;
                if (m == null) { System.out.println("no such command"); continue; }
                Class<?>[] ps = m.getParameterTypes(); Object[] args = new Object[ps.length];
                String[] v = ps.length == 0 ? new String[0] : w[1].split("\\s+", ps.length);
                for (int i = 0; i < ps.length; i++) args[i] = ps[i] == int.class ? (Object) Integer.valueOf(v[i]) : ps[i] == float.class ? (Object) Float.valueOf(v[i]) : v[i];
                int n = downloads(a).getRequestCount();
                Object r = m.invoke(b, args);
                if (m.getReturnType() != void.class) System.out.println("= " + r);
                if (downloads(a).getRequestCount() > n) { // a download was enqueued
                    download(a);
                    Intent i = Shadows.shadowOf(a).getNextStartedActivity();
                    if (i != null) System.out.println("installer: " + i + " flags=0x" + Integer.toHexString(i.getFlags()));
                }
            }
        }
    }
}
