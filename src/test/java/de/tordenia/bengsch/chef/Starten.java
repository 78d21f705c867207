/*
 * Runs the app once through the JUnit runner only to print the loaded address; it asserts nothing,
 * so it passes unless startup throws.
 */
package de.tordenia.bengsch.chef;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Kein Test: startet die App unter Robolectric, wie Android sie startet, mit dem Link aus
 * -Dlink als ACTION_VIEW-Intent oder ohne ihn vom Startbildschirm, und gibt nach der
 * Wartezeit für Links aus, welche Adresse die WebView geladen hat. Aufruf: siehe README.
 */
@RunWith(RobolectricTestRunner.class)
public class Starten {

    @Test
    public void starten() {
        // Defaults to empty, so a missing property behaves like a launch from the home screen.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity app = Geraet.starten(intent).get();
        // 400 ms matches the delay before a link is loaded, so the printed URL shows the link
        // whenever it was accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        System.out.println("Geladen: " + shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
    }
}
