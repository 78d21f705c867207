/*
 * Checks which address the bridge WebView loads for a plain launch, a link given at launch, a link
 * arriving while running, and links that are refused. Each test starts through Geraet and reads
 * the last loaded URL from the WebView's shadow. The main looper is advanced by at least 400 ms
 * before a link is expected to have been loaded.
 */
package de.tordenia.bengsch.chef;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SERVER = "https://localhost:8443";

    /**
     * The shadow records loadUrl calls rather than fetching anything, so this reads back the last
     * address requested.
     */
    private static String geladen(MainActivity app) {
        return shadowOf(app.getBridge().getWebView()).getLastLoadedUrl();
    }

    /**
     * A null address gives an intent without data, which covers a VIEW intent that carries no URI.
     */
    private static Intent link(String action, String adresse) {
        return new Intent(action, adresse == null ? null : Uri.parse(adresse));
    }

    @Test
    public void startVerbirgtSystemleistenUndLaedtServeradresse() {
        MainActivity app = Geraet.starten(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals(SERVER, geladen(app));
        WindowInsetsController steuer = app.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, steuer.getSystemBarsBehavior());
        // Masks the requested visible types with the status and navigation bars; zero means both
        // were asked to hide.
        assertEquals(0, steuer.getRequestedVisibleTypes()
            & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
    }

    @Test
    public void linkBeimStartWirdNach400msGeladen() {
        MainActivity app = Geraet.starten(link(Intent.ACTION_VIEW, "https://localhost/rezept/7")).get();

        // The activity's intent already reads MAIN although a VIEW intent was passed, and the
        // server address is shown first.
        assertEquals(Intent.ACTION_MAIN, app.getIntent().getAction());
        assertEquals(SERVER, geladen(app));
        // Exactly 400 ms is enough for the delayed link load; the earlier assertion shows that it
        // has not happened before then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("https://localhost/rezept/7", geladen(app));
    }

    @Test
    public void linkImLaufWirdGeladen() {
        ActivityController<MainActivity> lauf = Geraet.starten(new Intent(Intent.ACTION_MAIN));

        lauf.newIntent(link(Intent.ACTION_VIEW, "https://localhost/bestellung?nr=3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertEquals("https://localhost/bestellung?nr=3", geladen(lauf.get()));
        // After an accepted link, the current intent is set back to MAIN.
        assertEquals(Intent.ACTION_MAIN, lauf.get().getIntent().getAction());
    }

    @Test
    public void fremdeLinksWerdenNichtGeladen() {
        ActivityController<MainActivity> lauf = Geraet.starten(new Intent(Intent.ACTION_MAIN));

        // Four refused cases in turn: another host, plain http on the right host, an action other
        // than VIEW, and VIEW without data.
        lauf.newIntent(link(Intent.ACTION_VIEW, "https://example.org/rezept/7"));
        lauf.newIntent(link(Intent.ACTION_VIEW, "http://localhost/rezept/7"));
        lauf.newIntent(link(Intent.ACTION_SEND, "https://localhost/rezept/7"));
        lauf.newIntent(link(Intent.ACTION_VIEW, null));
        // One second covers the 400 ms delay after each of the four intents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(SERVER, geladen(lauf.get()));
        // Unlike an accepted link, a refused intent stays as the activity's current intent.
        assertEquals(Intent.ACTION_VIEW, lauf.get().getIntent().getAction());
    }
}
