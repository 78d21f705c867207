/*
 * Launches MainActivity for tests through its full setup and window focus, after registering a
 * WebView package whose version the bridge reads while the activity is created.
 */
package de.tordenia.bengsch.chef;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Startet MainActivity unter Robolectric, wie Android sie startet (angelegt, gestartet,
 * fortgesetzt, im Fokus). Steht dabei für das installierte WebView-Paket des Geräts, dessen
 * Fassung Capacitors Bridge prüft.
 */
public final class Geraet {

    private Geraet() {}

    public static ActivityController<MainActivity> starten(Intent intent) {
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.58";
        // This must come before buildActivity; callers use the returned controller to pause,
        // resume or send new intents later.
        ShadowWebView.setCurrentWebViewPackage(webview);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
    }
}
