/*
 * Replaces ServiceWorkerController.getInstance under Robolectric, so the bridge's startup can
 * register its client without failing.
 */
package de.tordenia.bengsch.chef;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Steht für den ServiceWorkerController des WebView-Anbieters, den ein Gerät hat und
 * Robolectric nicht: Capacitors Bridge meldet dort ihren Client an, der hier nichts tut.
 */
@Implements(ServiceWorkerController.class)
public class KeinServiceWorker {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A fresh anonymous controller is returned on every call and nothing is kept, so any
        // registered client is dropped.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Code that reads service worker settings here always gets null.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
