/*
 * Replaces CookieManager.getInstance under Robolectric with one shared manager whose flush only
 * increments a public static counter, so tests can see how often cookies are written.
 */
package de.tordenia.bengsch.kiosk;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Steht für den Cookie-Speicher des WebView-Anbieters: Robolectrics Cookie-Verwalter schreibt
 * nichts fest; dieser zählt, wie oft die Cookies festgeschrieben wurden.
 */
@Implements(CookieManager.class)
public class CookieSpeicher {

    /**
     * This is never reset, so it carries over between tests; readers compare against a value taken
     * beforehand.
     */
    public static int festgeschrieben;

    private static final CookieManager VERWALTER = new RoboCookieManager() {
        @Override
        public void flush() {
            festgeschrieben++;
        }
    };

    @Implementation
    protected static CookieManager getInstance() {
        return VERWALTER;
    }
}
