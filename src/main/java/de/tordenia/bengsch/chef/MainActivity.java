/*
 * Hosts the web app in a full-screen Capacitor activity and hands kiosk duties to Kioskleiste:
 * system bars are hidden on create, resume and regained focus, the bottom bar is attached or
 * removed on resume and focus, cookies are flushed on pause, and view links from the launch intent
 * and from later intents are passed on to the WebView.
 */
package de.tordenia.bengsch.chef;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import de.tordenia.bengsch.kiosk.Kioskleiste;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle bundle) {
        // super.onCreate has to run first because it sets up the bridge and its WebView, which
        // linkOeffnen needs.
        super.onCreate(bundle);
        wendeVollbildAn();
        linkOeffnen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent keeps getIntent current; Kioskleiste.linkOeffnen then swaps it
        // for a plain main intent once it accepts the link.
        setIntent(intent);
        linkOeffnen(intent);
    }

    /**
     * Reicht einen Link, mit dem die App geöffnet wurde, an die WebView weiter,
     * sofern er auf die eingerichtete Serveradresse zeigt.
     */
    private void linkOeffnen(Intent intent) {
        try {
            // Until the bridge has a WebView there is nothing to load into, so the link is
            // dropped.
            if (getBridge() == null || getBridge().getWebView() == null)
                return;
            Kioskleiste.linkOeffnen(
                this,
                intent,
                getBridge().getWebView(),
                getBridge().getConfig().getServerUrl()
            );
        } catch (RuntimeException ignoriert) {
            // Ohne gültige Konfiguration bleibt die App auf ihrer Startseite.
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        wendeVollbildAn();
        Kioskleiste.anbringen(this);
    }

    @Override
    public void onPause() {
        Kioskleiste.beimPausieren();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hatFokus) {
        super.onWindowFocusChanged(hatFokus);
        // Bars hidden earlier can come back while focus is elsewhere, so full screen and the bar
        // are reapplied each time focus returns.
        if (hatFokus) {
            wendeVollbildAn();
            Kioskleiste.anbringen(this);
        }
    }

    private void wendeVollbildAn() {
        View decorView = getWindow().getDecorView();

        WindowInsetsControllerCompat insetsController =
            WindowCompat.getInsetsController(
                getWindow(),
                decorView
            );

        if (insetsController == null) return;

        // A swipe from an edge shows the bars only briefly before they hide again.
        insetsController.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );

        insetsController.hide(
            WindowInsetsCompat.Type.systemBars()
        );
    }
}
