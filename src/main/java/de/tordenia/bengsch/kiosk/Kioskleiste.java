/*
 * Builds and keeps up a bottom bar for lock-task use, with a Start button, a 24-hour clock and a
 * battery gauge, and gives the page's WebView a print bridge and a version suffix in its user
 * agent. The activity calls anbringen on resume and focus gain: it finds the first WebView,
 * installs the print interface and suffix once per WebView using view tags, then either adds the
 * bar and lifts the content above it or removes both. Clock and battery refresh through a receiver
 * that is registered only while the bar is attached to a window. Link loading and cookie flushing
 * are separate static entry points.
 */
package de.tordenia.bengsch.kiosk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Leiste am unteren Fensterrand für den Sperrmodus: Start-Knopf, Uhr und
 * Akkustand. Bietet der WebView außerdem das Drucken an.
 */
public final class Kioskleiste {

    /** Wert der Kennzeichen, die an der WebView hängen. */
    private static final String MARKENWERT = "kiosk_druck";

    /**
     * Package of the separate launcher app; the device-owner check and the Start button both
     * target it.
     */
    private static final String LAUNCHER = "de.tordenia.bengsch.start";

    /**
     * View tag of the bar, used to find an existing bar and to skip it when margins are set.
     */
    private static final String MARKE = "kioskleiste";

    /**
     * Bar height in dp; at density 2.0 this becomes 80 px, which is also the bottom margin given
     * to the content.
     */
    private static final int HOEHE_DP = 40;

    /**
     * ARGB colour shared by the clock, the percentage, the button label and the charging bolt.
     */
    private static final int SCHRIFT = 0xFFECEEF1;

    private Kioskleiste() {}

    /**
     * Gilt als gesperrt, wenn die App im Lock-Task-Modus läuft oder der
     * Launcher Geräteinhaber ist.
     */
    public static boolean imSperrmodus(Context c) {
        try {
            ActivityManager am =
                (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the fully locked state counts; screen pinning reports a different state and
            // falls through to the device-owner check.
            if (am != null
                && am.getLockTaskModeState()
                    == ActivityManager.LOCK_TASK_MODE_LOCKED) {
                return true;
            }
        } catch (Throwable fehler) {
            // Weiter mit der Prüfung des Geräteinhabers.
        }
        try {
            DevicePolicyManager dpm =
                (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The device-owner check asks about the launcher's package, not about this app.
            return dpm != null && dpm.isDeviceOwnerApp(LAUNCHER);
        } catch (Throwable fehler) {
            return false;
        }
    }

    /** Schreibt die Cookies der WebView sofort fest. */
    public static void beimPausieren() {
        try {
            CookieManager.getInstance().flush();
        } catch (Throwable fehler) {
            // Dann bleibt es beim Standardverhalten.
        }
    }

    /**
     * Lädt einen https-Link, mit dem die App geöffnet wurde, in der WebView,
     * wenn er auf denselben Host wie die Serveradresse zeigt.
     */
    public static void linkOeffnen(Activity app, Intent intent, WebView web, String heim) {
        try {
            if (app == null || intent == null || web == null) return;
            if (!Intent.ACTION_VIEW.equals(intent.getAction())) return;
            Uri link = intent.getData();
            // A missing server URL leaves rechner null, which rejects every link below.
            String rechner = (heim == null)
                ? null
                : Uri.parse(heim).getHost();
            // A link on the server's host but with http fails the scheme test, and a subdomain of
            // the server host fails the exact host comparison.
            if (link == null || !"https".equals(link.getScheme())) return;
            if (rechner == null || !rechner.equals(link.getHost())) return;
            String adresse = link.toString();
            // Den Intent ersetzen, damit der Link nicht erneut geöffnet wird.
            app.setIntent(new Intent(Intent.ACTION_MAIN));
            // Kurz warten, bis die WebView ihre Startseite angefangen hat.
            web.postDelayed(() -> {
                try {
                    // The activity may have finished during the 400 ms delay; the load is then
                    // skipped.
                    if (!app.isFinishing() && !app.isDestroyed()) {
                        web.loadUrl(adresse);
                    }
                } catch (RuntimeException ignoriert) {
                    // Die WebView ist inzwischen nicht mehr nutzbar.
                }
            }, 400);
        } catch (RuntimeException ignoriert) {
            // Ein unerwarteter Link wird einfach nicht geöffnet.
        }
    }

    /** Hängt die Druckschnittstelle einmal je WebView an. */
    private static void druckAnbieten(Activity app, ViewGroup inhalt) {
        // kennungErgaenzen runs before the null check because it handles a null WebView itself.
        WebView web = webAnsichtSuchen(inhalt);
        kennungErgaenzen(app, web);
        // The tag set on success makes later calls from every resume or focus change return here,
        // so the interface is added once per WebView instance; a new WebView carries no tag and is
        // set up again.
        if (web == null || MARKENWERT.equals(web.getTag(R.id.kiosk_druck_marke)))
            return;
        try {
            // The page reaches Druck under the name LUBengschDruck; the tag is set only after this
            // succeeds, so a failure is retried on the next anbringen.
            web.addJavascriptInterface(new Druck(app, web), "LUBengschDruck");
            web.setTag(R.id.kiosk_druck_marke, MARKENWERT);
        } catch (Throwable fehler) {
            // Dann bleibt die WebView ohne Druckschnittstelle.
        }
    }

    /**
     * Ergänzt den User-Agent der WebView einmal um " Fassung/" und die
     * Versionsbezeichnung der App, sofern diese dort noch nicht steht.
     */
    private static void kennungErgaenzen(Activity app, WebView web) {
        // This uses its own tag id but the same MARKENWERT as the print tag.
        if (web == null
            || MARKENWERT.equals(web.getTag(R.id.kiosk_kennung_marke)))
            return;
        // The tag is set even when the version is empty or already present, so the check runs once
        // per WebView; only a thrown exception leaves it untagged for a retry.
        try {
            String fassung = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), 0).versionName;
            WebSettings einstellungen = web.getSettings();
            String bisher = einstellungen.getUserAgentString();
            // Example: version "1.2" turns agent "X" into "X Fassung/1.2"; an agent already
            // containing "/1.2" is left as it is.
            if (fassung != null
                && !fassung.isEmpty()
                && bisher != null
                && !bisher.contains("/" + fassung)
            ) {
                einstellungen.setUserAgentString(bisher + " Fassung/" + fassung);
            }
            web.setTag(R.id.kiosk_kennung_marke, MARKENWERT);
        } catch (Throwable fehler) {
            // Ohne Kennung bleibt der bisherige User-Agent.
        }
    }

    /** Sucht rekursiv die erste WebView unter der gegebenen Ansicht. */
    private static WebView webAnsichtSuchen(View stelle) {
        // Depth-first with children in index order, so the first WebView in that order is
        // returned; null if there is none.
        if (stelle instanceof WebView) return (WebView) stelle;
        if (!(stelle instanceof ViewGroup)) return null;
        ViewGroup rahmen = (ViewGroup) stelle;
        for (int i = 0; i < rahmen.getChildCount(); i++) {
            WebView gefunden = webAnsichtSuchen(rahmen.getChildAt(i));
            if (gefunden != null) return gefunden;
        }
        return null;
    }

    /**
     * Bringt im Sperrmodus die Leiste am Fuß des Fensters an und hält den
     * Inhalt darüber frei; außerhalb des Sperrmodus wird sie entfernt.
     */
    public static void anbringen(Activity app) {
        // Called on every resume and focus gain, so each step below must tolerate repeats.
        ViewGroup inhalt = app.findViewById(android.R.id.content);
        if (inhalt == null) return;
        druckAnbieten(app, inhalt);

        // Looking the bar up by tag keeps repeated calls from adding a second bar.
        View leiste = inhalt.findViewWithTag(MARKE);
        int hoehe = dp(app, HOEHE_DP);

        if (imSperrmodus(app)) {
            statusleisteVerbergen(app);

            if (leiste == null) {
                leiste = bauen(app);
                leiste.setTag(MARKE);
                FrameLayout.LayoutParams lage = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    hoehe,
                    Gravity.BOTTOM
                );
                // MATCH_PARENT width with BOTTOM gravity lays the bar along the lower edge of the
                // content frame, above children added earlier.
                inhalt.addView(leiste, lage);
            }

            // Runs even when the bar already existed, so children added since then also get the
            // margin.
            randSetzen(inhalt, hoehe);
            return;
        }

        // Margins are reset only when a bar was actually removed; outside lock mode with no bar,
        // the children keep their margins.
        if (leiste != null) {
            inhalt.removeView(leiste);
            randSetzen(inhalt, 0);
        }
    }

    /**
     * Setzt bei allen übrigen Kindern den unteren Rand auf den gegebenen Wert
     * und den oberen auf 0.
     */
    private static void randSetzen(ViewGroup inhalt, int fuss) {
        for (int i = 0; i < inhalt.getChildCount(); i++) {
            View kind = inhalt.getChildAt(i);
            // The bar itself is skipped so its own layout parameters stay intact.
            if (MARKE.equals(kind.getTag())) continue;

            ViewGroup.LayoutParams lage = kind.getLayoutParams();
            if (!(lage instanceof ViewGroup.MarginLayoutParams)) continue;
            ViewGroup.MarginLayoutParams rand = (ViewGroup.MarginLayoutParams) lage;
            // Children already at the target are skipped, which avoids a setLayoutParams call and
            // the layout request it triggers on every resume.
            if (rand.bottomMargin == fuss && rand.topMargin == 0) continue;

            rand.topMargin = 0;
            rand.bottomMargin = fuss;
            // Reassigning the params is what makes the changed margins take effect.
            kind.setLayoutParams(rand);
        }
    }

    private static void statusleisteVerbergen(Activity app) {
        try {
            // API 30 and later use the window's insets controller; older versions OR the legacy
            // immersive flags into the existing visibility so flags set elsewhere are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController steuer = app.getWindow().getInsetsController();
                if (steuer == null) return;
                steuer.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
                steuer.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            } else {
                View schirm = app.getWindow().getDecorView();
                int alt = schirm.getSystemUiVisibility();
                schirm.setSystemUiVisibility(alt
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } catch (Exception ignoriert) {
            // Dann bleiben die Systemleisten sichtbar.
        }
    }

    /**
     * Children from left to right: Start button, a weight-1 spacer, clock, a 26 by 13 dp battery
     * icon and the percentage text.
     */
    private static View bauen(Activity app) {
        LinearLayout leiste = new LinearLayout(app);
        leiste.setOrientation(LinearLayout.HORIZONTAL);
        leiste.setGravity(Gravity.CENTER_VERTICAL);
        leiste.setBackgroundResource(R.drawable.kiosk_leiste_grund);
        leiste.setPadding(dp(app, 6), 0, dp(app, 12), 0);
        // Berührungen der Leiste sollen nicht an die Seite dahinter gehen.
        leiste.setClickable(true);

        leiste.addView(knopf(
            app,
            R.drawable.kiosk_ic_start,
            "Start",
            p -> zumLauncher(app)
        ));

        // Platzhalter, der Uhr und Akku an den rechten Rand schiebt.
        leiste.addView(
            new View(app),
            new LinearLayout.LayoutParams(0, 1, 1)
        );

        TextView uhr = text(app, 16, SCHRIFT, true);
        leiste.addView(uhr);

        Akku akku = new Akku(app);
        LinearLayout.LayoutParams akkuLage = new LinearLayout.LayoutParams(
            dp(app, 26),
            dp(app, 13)
        );
        akkuLage.leftMargin = dp(app, 14);
        leiste.addView(akku, akkuLage);

        TextView prozent = text(app, 14, SCHRIFT, true);
        LinearLayout.LayoutParams prozentLage = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        prozentLage.leftMargin = dp(app, 6);
        leiste.addView(prozent, prozentLage);

        // The updater's attach and detach callbacks start and stop its receiver, so removing the
        // bar in anbringen also stops the updates.
        leiste.addOnAttachStateChangeListener(
            new Aktualisierer(app, uhr, akku, prozent)
        );

        return leiste;
    }

    /**
     * Öffnet den Launcher; versucht nacheinander dessen Start-Intent, seine
     * Start-Activity und den Startbildschirm des Systems.
     */
    private static void zumLauncher(Activity app) {
        Intent ziel;
        try {
            // getLaunchIntentForPackage returns null when no launch intent exists for the package;
            // the explicit class below is tried next.
            ziel = app.getPackageManager().getLaunchIntentForPackage(LAUNCHER);
        } catch (Exception ignoriert) {
            ziel = null;
        }

        if (ziel != null) {
            ziel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (versuchen(app, ziel)) return;
        }

        // The fallback is the launcher's activity named "de.tordenia.bengsch.start.Start".
        ziel = new Intent(Intent.ACTION_MAIN)
            .setClassName(LAUNCHER, LAUNCHER + ".Start")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (versuchen(app, ziel)) return;

        // Last resort: whatever home activity the system resolves.
        ziel = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (versuchen(app, ziel)) return;

        // Reached only when all three starts failed.
        Toast.makeText(app, "Startbildschirm lässt sich nicht öffnen", Toast.LENGTH_SHORT)
            .show();
    }

    /** Startet die Activity und meldet, ob das gelungen ist. */
    private static boolean versuchen(Activity app, Intent ziel) {
        try {
            // startActivity throws, for example ActivityNotFoundException, when nothing handles
            // the intent; that becomes false here.
            app.startActivity(ziel);
            return true;
        } catch (Throwable fehler) {
            return false;
        }
    }

    /**
     * Builds a clickable, focusable button with a 20 dp icon and a label; the given listener
     * handles clicks, and a 6 dp right margin spaces it from the next child.
     */
    private static View knopf(
        Context c,
        int bild,
        String beschriftung,
        View.OnClickListener aktion
    ) {
        LinearLayout knopf = new LinearLayout(c);
        knopf.setOrientation(LinearLayout.HORIZONTAL);
        knopf.setGravity(Gravity.CENTER_VERTICAL);
        knopf.setBackgroundResource(R.drawable.kiosk_knopf);
        knopf.setPadding(
            dp(c, 10),
            dp(c, 5),
            dp(c, 12),
            dp(c, 5)
        );
        knopf.setClickable(true);
        knopf.setFocusable(true);
        knopf.setOnClickListener(aktion);

        ImageView symbol = new ImageView(c);
        symbol.setImageResource(bild);
        knopf.addView(symbol, new LinearLayout.LayoutParams(
            dp(c, 20),
            dp(c, 20)
        ));

        TextView aufschrift = text(c, 14, SCHRIFT, true);
        aufschrift.setText(beschriftung);
        LinearLayout.LayoutParams lage = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lage.leftMargin = dp(c, 6);
        knopf.addView(aufschrift, lage);

        LinearLayout.LayoutParams knopfLage = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        knopfLage.rightMargin = dp(c, 6);
        knopf.setLayoutParams(knopfLage);

        return knopf;
    }

    /**
     * Font padding is turned off so the text sits tightly centred in the 40 dp bar.
     */
    private static TextView text(
        Context c,
        int sp,
        int farbe,
        boolean fett
    ) {
        TextView text = new TextView(c);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setTextColor(farbe);
        text.setTypeface(Typeface.DEFAULT, fett ? Typeface.BOLD : Typeface.NORMAL);
        text.setIncludeFontPadding(false);
        return text;
    }

    /**
     * Converts dp to pixels with the display density and rounds; 6 dp at density 1.5 gives 9 px.
     */
    private static int dp(Context c, int wert) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            wert,
            c.getResources().getDisplayMetrics()
        ));
    }

    /** Schnittstelle, über die die Seite den Druck der WebView auslöst. */
    public static final class Druck {

        private final Activity activity;

        private final WebView web;

        Druck(Activity activity, WebView web) {
            this.activity = activity;
            this.web = web;
        }

        /** Druckt den Inhalt der WebView über den Druckdienst des Geräts. */
        @JavascriptInterface
        public void drucken() {
            // JavascriptInterface methods run on a WebView background thread, while WebView and
            // print calls belong on the main thread, hence the hop.
            activity.runOnUiThread(() -> {
                try {
                    PrintManager druck = (PrintManager)
                        activity.getSystemService(Context.PRINT_SERVICE);
                    if (druck == null) return;

                    // The app label serves as both print job name and document name.
                    String titel = activity.getString(
                        activity.getApplicationInfo().labelRes
                    );
                    druck.print(
                        titel,
                        web.createPrintDocumentAdapter(titel),
                        new PrintAttributes.Builder().build()
                    );
                } catch (Throwable fehler) {
                    // Any failure, including an unresolvable label or a print service error, ends
                    // in this message.
                    Toast.makeText(
                        activity,
                        "Drucken ist auf diesem Gerät nicht möglich",
                        Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }
    }

    /**
     * Hält Uhr und Akkustand aktuell, solange die Leiste am Fenster hängt.
     */
    private static final class Aktualisierer
        extends BroadcastReceiver
        implements View.OnAttachStateChangeListener {

        private final Context c;
        private final TextView uhr;
        private final Akku akku;
        private final TextView prozent;

        /**
         * True only between a successful registration and the next detach.
         */
        private boolean angemeldet;

        Aktualisierer(
            Context c,
            TextView uhr,
            Akku akku,
            TextView prozent
        ) {
            // Anwendungskontext, damit der Empfänger die Activity nicht festhält.
            this.c = c.getApplicationContext();
            this.uhr = uhr;
            this.akku = akku;
            this.prozent = prozent;
        }

        @Override
        public void onViewAttachedToWindow(View leiste) {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_TIME_TICK);
            f.addAction(Intent.ACTION_TIME_CHANGED);
            f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            f.addAction(Intent.ACTION_BATTERY_CHANGED);

            try {
                Intent erstmals;
                // From API 33 the three-argument form with an explicit export flag is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    erstmals = c.registerReceiver(this, f, Context.RECEIVER_EXPORTED);
                } else {
                    erstmals = c.registerReceiver(this, f);
                }
                angemeldet = true;

                // Der letzte Akkustand kommt beim Anmelden gleich mit.
                if (erstmals != null) akkuZeigen(erstmals);
            } catch (Exception ignoriert) {
                // Ohne Anmeldung bleibt die Anzeige unverändert.
            }

            // The clock is shown at once instead of waiting up to a minute for the next tick
            // broadcast.
            uhrZeigen();
        }

        @Override
        public void onViewDetachedFromWindow(View leiste) {
            // Prevents unregistering twice, or unregistering a receiver whose registration failed.
            if (!angemeldet) return;
            angemeldet = false;
            try {
                c.unregisterReceiver(this);
            } catch (Exception ignoriert) {
                // War bereits abgemeldet.
            }
        }

        @Override
        public void onReceive(Context c, Intent ankunft) {
            // Every other action in the filter, whether tick, time change or zone change, only
            // refreshes the clock.
            if (Intent.ACTION_BATTERY_CHANGED.equals(ankunft.getAction())) {
                akkuZeigen(ankunft);
            } else {
                uhrZeigen();
            }
        }

        private void uhrZeigen() {
            // 24-hour format, so a quarter past two in the afternoon shows as 14:15.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.GERMANY);
            uhr.setText(format.format(new Date()));
        }

        private void akkuZeigen(Intent ankunft) {
            // Level falls back to -1 when absent, which shows "–" and draws no fill.
            int stand = ankunft.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int mass = ankunft.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            // Example: level 37 on scale 50 gives round(3700 / 50) = 74, shown as "74 %"; a scale
            // of 0 is lifted to 1 so the division stays defined.
            int prozentstand = stand >= 0
                ? Math.round(100f * stand / Math.max(1, mass)) : -1;

            // Jede Stromquelle gilt als Laden.
            boolean laedt = ankunft.getIntExtra(
                BatteryManager.EXTRA_PLUGGED,
                0
            ) != 0;

            akku.setStand(prozentstand, laedt);
            prozent.setText(prozentstand < 0 ? "–" : prozentstand + " %");
        }
    }

    /**
     * Zeichnet ein Akkusymbol mit Füllstand und einem Blitz beim Laden.
     */
    static final class Akku extends View {

        /**
         * Paints, rectangle and path are fields so each onDraw reuses them instead of allocating
         * new ones.
         */
        private final Paint rahmen = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Paint fuellung = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final Paint blitz = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final RectF kasten = new RectF();

        private final Path pfad = new Path();

        /** -1: Stand unbekannt, keine Füllung. */
        private int prozent = -1;

        private boolean laedt;

        Akku(Context c) {
            super(c);

            rahmen.setStyle(Paint.Style.STROKE);
            rahmen.setColor(0xFFC8CDD3);

            fuellung.setStyle(Paint.Style.FILL);

            blitz.setStyle(Paint.Style.FILL);
            blitz.setColor(SCHRIFT);
        }

        /**
         * Called by the updater; invalidate schedules a redraw with the new values.
         */
        void setStand(int prozent, boolean laedt) {
            this.prozent = prozent;
            this.laedt = laedt;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float breite = getWidth();
            float hoehe = getHeight();

            // 92 % der Breite sind der Körper, die rechten 8 % der Pol.
            float strich = Math.max(1.5f, hoehe / 9f);
            // The stroke grows with height but never drops below 1.5 px; at 52 by 26 px it is
            // about 2.89.
            rahmen.setStrokeWidth(strich);

            // Insetting by half the stroke keeps the outline inside the view; in the example the
            // body runs from 1.44 to about 46.4 px and the pole starts at 47.84.
            float halb = strich / 2f;
            float pol = breite * 0.08f;
            float koerper = breite - pol;
            kasten.set(halb, halb, koerper - halb, hoehe - halb);
            canvas.drawRoundRect(kasten, hoehe * 0.22f, hoehe * 0.22f, rahmen);

            // The pole is filled in the outline colour and covers the middle 40 % of the height.
            fuellung.setColor(rahmen.getColor());
            canvas.drawRoundRect(
                koerper,
                hoehe * 0.30f,
                breite,
                hoehe * 0.70f,
                pol / 2f,
                pol / 2f,
                fuellung
            );

            // Rot unter 10 %, Orange unter 20 %, sonst Grün.
            if (prozent >= 0) {
                int farbe = prozent < 10
                    ? 0xFFC25B47
                    : (prozent < 20 ? 0xFFD79A2B : 0xFF58A36B);
                fuellung.setColor(farbe);

                // The fill sits 1.6 strokes inside the outline; in the example it is about 35.7 px
                // wide at 100 % and 17.9 px at 50 %, and values above 100 are capped.
                float inset = strich * 1.6f;
                float breiteBalken = (kasten.width() - 2f * inset)
                    * Math.min(100, prozent) / 100f;
                // At 0 % the width is zero and nothing is drawn; a body narrower than twice the
                // inset gives a negative width, which is skipped too.
                if (breiteBalken > 0f) {
                    canvas.drawRoundRect(
                        kasten.left + inset,
                        kasten.top + inset,
                        kasten.left + inset + breiteBalken,
                        kasten.bottom - inset,
                        hoehe * 0.22f / 2f,
                        hoehe * 0.22f / 2f,
                        fuellung
                    );
                }
            }

            if (laedt) {
                // Blitz in der Mitte des Körpers.
                float cx = kasten.centerX();
                float cy = kasten.centerY();
                // m is the bolt's half-height, 34 % of the view height; the six points form a
                // zigzag from upper right to lower left, centred on the body.
                float m = hoehe * 0.34f;

                pfad.reset();
                pfad.moveTo(cx + 0.15f * m, cy - m);
                pfad.lineTo(cx - 0.45f * m, cy + 0.15f * m);
                pfad.lineTo(cx - 0.02f * m, cy + 0.15f * m);
                pfad.lineTo(cx - 0.15f * m, cy + m);
                pfad.lineTo(cx + 0.45f * m, cy - 0.15f * m);
                pfad.lineTo(cx + 0.02f * m, cy - 0.15f * m);
                pfad.close();

                canvas.drawPath(pfad, blitz);
            }
        }
    }
}
