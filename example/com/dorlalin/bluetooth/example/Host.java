/*
 * Runs CoachCareBluetooth inside a real Cordova web view under Robolectric and drives it the way a
 * page would. The constructor prepares the shadowed phone, builds the web view from plugin.xml and
 * fetches the bridge secret. After that, exec sends a call through prompt, and idle and await keep
 * advancing the main looper and polling the bridge. Every answer goes through read into replies,
 * the list that callers search, whether it comes back at once from exec's prompt or from a later
 * poll.
 */
package com.dorlalin.bluetooth.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Xml;
import android.webkit.JsPromptResult;
import androidx.appcompat.app.AppCompatActivity;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's part, on Robolectric: the phone switches Bluetooth on and grants what plugin.xml
 * asks for; the app builds Cordova's web view and PluginManager with the plugin entry read from
 * plugin.xml, and calls the plugin the way cordova.js does, through the bridge's prompt.
 */
public class Host {
    static final String ORIGIN = "https://localhost/index.html";
    /**
     * Sent as the service name in every exec call, and also the prefix of each callback id.
     */
    static final String SERVICE = "CoachCareBluetooth";

    /** One reply that the bridge handed back. */
    public static class Reply {
        public String id;
        public boolean ok;
        public boolean keep;
        /** The payload: a string's text, a number, null, or JSON as written. */
        public String payload;

        @Override
        public String toString() {
            return id + " " + (ok ? "ok" : "error") + " keep=" + keep + " " + payload;
        }
    }

    public final AppCompatActivity activity;
    public final CordovaWebViewImpl webView;
    final SystemWebView view;
    final String secret;
    /**
     * Counts exec calls and is incremented before use, so the first id ends in 1, as in
     * CoachCareBluetooth1.
     */
    int callbackId;
    /**
     * Only read adds to it; copy-on-write iteration works on a snapshot, so an append never
     * disturbs a loop already in progress.
     */
    public final List<Reply> replies = new CopyOnWriteArrayList<>();
    /** Where each reply is printed as it comes, if anywhere. */
    public PrintStream out;

    public Host() throws Exception {
        // plugin.xml is read from the working directory and serves twice: as the permission list
        // and as the Cordova configuration.
        String pluginXml = new String(Files.readAllBytes(Paths.get("plugin.xml")));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<String> permissions = new ArrayList<>();
        // Only permissions written exactly as <uses-permission android:name="..."> are picked up;
        // any other attribute order or spacing does not match.
        Matcher m = Pattern.compile("<uses-permission android:name=\"([^\"]+)\"").matcher(pluginXml);
        while (m.find()) {
            permissions.add(m.group(1));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions.toArray(new String[0]));

        // attached and never created, so appcompat needs none of its resources
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new StringReader(pluginXml));
        // ConfigXmlParser reads plugin.xml as it would config.xml, which yields both the
        // preferences and the plugin entries passed to init below.
        parser.parse(xml);
        CordovaPreferences prefs = parser.getPreferences();
        // else the web view client asks for a ServiceWorkerController, which Robolectric lacks
        prefs.set("ResolveServiceWorkerRequests", false);
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs));
        // init must come before onCordovaInit and getView, because the plugin manager and the
        // engine's view only exist after it.
        webView.init(cordova, parser.getPluginEntries(), prefs);
        cordova.onCordovaInit(webView.getPluginManager());
        view = (SystemWebView) webView.getView();
        // Runs last, once the web view exists; every later exec and gap_poll sends this secret
        // back inside its default value.
        secret = prompt("", "gap_init:0");
    }

    /** What the web view does when cordova.js calls prompt(message, defaultValue). */
    String prompt(String message, String defaultValue) {
        // The receiver does nothing, since only the string that the chrome client confirms into
        // the result is wanted.
        JsPromptResult result = new JsPromptResult(r -> { });
        view.getWebChromeClient().onJsPrompt(view, ORIGIN, message, defaultValue, result);
        return result.getStringResult();
    }

    /** cordova.exec(ok, fail, "CoachCareBluetooth", action, args); returns the callback id. */
    public String exec(String action, String argsJson) {
        // For example, the third exec builds CoachCareBluetooth3; the args JSON travels as the
        // prompt message and the call description as the default value.
        String id = SERVICE + (++callbackId);
        // Replies that the plugin sends during the call come back in this prompt's answer, so they
        // are read here rather than waiting for a poll.
        read(prompt(argsJson, "gap:[" + secret + ",\"" + SERVICE + "\",\"" + action + "\",\"" + id + "\"]"));
        return id;
    }

    /**
     * Reads the bridge's messages: each is "length message", a message being
     * "S|F keep status id payload" (S or F, keep and status run together).
     */
    void read(String encoded) {
        // Trace: in "27 S11 CoachCareBluetooth1 sok" the first space is at 2, so end is 3 + 27 =
        // 30. The message splits into S11, the id and sok, giving ok and keep true and the payload
        // ok, and i moves to 30.
        int i = 0;
        // A null answer means nothing is pending; a '*' ends the loop and leaves the rest of the
        // string unread.
        while (encoded != null && i < encoded.length() && encoded.charAt(i) != '*') {
            int space = encoded.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(encoded.substring(i, space));
            // The split stops after two cuts, so spaces inside the payload stay part of it.
            String[] message = encoded.substring(space + 1, end).split(" ", 3);
            i = end;
            Reply reply = new Reply();
            reply.ok = message[0].charAt(0) == 'S';
            reply.keep = message[0].charAt(1) == '1';
            reply.id = message[1];
            String payload = message[2];
            // Strings and numbers lose their leading type letter, N becomes the text null, and
            // anything else is kept as written.
            reply.payload = payload.startsWith("s") || payload.startsWith("n") ? payload.substring(1)
                    : payload.equals("N") ? "null" : payload;
            replies.add(reply);
            if (out != null) {
                out.println(reply);
            }
        }
    }

    /** Lets time pass: the main looper runs the code's own delays in step with the real clock. */
    public void idle(long millis) {
        // Each round moves the looper's clock 10 ms, drains queued bridge messages with gap_poll,
        // then sleeps 10 ms, so looper time and real time advance together.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            read(prompt("0", "gap_poll:" + secret));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Idles until a reply matches, for at most ten seconds; returns it, or null. */
    public Reply await(Predicate<Reply> wanted) {
        // Counts 500 rounds of idle(20); each round takes at least its 20 ms of real time, so the
        // whole wait can run past ten seconds.
        for (int waited = 0; waited < 10_000; waited += 20) {
            // The search starts from the first reply, so a reply that arrived before this call
            // matches too.
            for (Reply r : replies) {
                if (wanted.test(r)) {
                    return r;
                }
            }
            idle(20);
        }
        return null;
    }

    /** The first reply to the given callback id. */
    public Reply await(String id) {
        // Matches on the id alone, so for a kept callback this returns the earliest of its
        // replies; later ones need the predicate form.
        return await(r -> r.id.equals(id));
    }
}
