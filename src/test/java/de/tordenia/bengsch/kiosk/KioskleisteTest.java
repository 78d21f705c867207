/*
 * Checks the kiosk bar that MainActivity adds to the bottom of its content view. The tests cover
 * when the bar appears or goes away with lock task mode or device ownership, its clock and battery
 * display, and the start button's launcher fallback. They also cover the page's print interface,
 * the user agent suffix and cookie flushing on pause. Before each test a fresh, focused activity
 * is started. The helpers change the lock task state through the ActivityManager shadow and then
 * pause and resume the activity so it reads the state again. Battery broadcasts take effect only
 * once the main looper is idled.
 */
package de.tordenia.bengsch.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.tordenia.bengsch.chef.Geraet;
import de.tordenia.bengsch.chef.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Druckdienst.class, CookieSpeicher.class})
public class KioskleisteTest {

    // One package name serves the launcher activities and the device owner's component.
    private static final String LAUNCHER = "de.tordenia.bengsch.start";

    // Expected pixel colours as ARGB ints; they are compared exactly, so any change to the icon's
    // paint colours must be mirrored here.
    private static final int GRUEN = 0xFF58A36B;

    private static final int ORANGE = 0xFFD79A2B;

    private static final int BLITZ = 0xFFECEEF1;

    private ActivityController<MainActivity> lauf;

    private MainActivity app;

    @Before
    public void starten() {
        lauf = Geraet.starten(new Intent(Intent.ACTION_MAIN));
        app = lauf.get();
    }

    private ViewGroup inhalt() {
        return app.findViewById(android.R.id.content);
    }

    private ViewGroup leiste() {
        // Finds the bar by its tag; this returns null while no bar is attached.
        return inhalt().findViewWithTag("kioskleiste");
    }

    // Counts only direct children, so a bar added twice is caught.
    private int leisten() {
        int zahl = 0;
        for (int i = 0; i < inhalt().getChildCount(); i++) {
            if ("kioskleiste".equals(inhalt().getChildAt(i).getTag())) zahl++;
        }
        return zahl;
    }

    // While a bar is shown, the first content child's bottom margin must equal the bar height, and
    // it must be 0 otherwise.
    private int randUnten() {
        return ((ViewGroup.MarginLayoutParams) inhalt().getChildAt(0).getLayoutParams()).bottomMargin;
    }

    // Setting the shadow state alone changes nothing visible; the pause/resume cycle makes the
    // activity check the state again.
    private void sperren(int zustand) {
        shadowOf(app.getSystemService(ActivityManager.class)).setLockTaskModeState(zustand);
        lauf.pause().resume();
    }

    // sendBroadcast queues delivery on the main looper; idling runs the receiver before the caller
    // asserts.
    private void akku(Intent stand) {
        app.sendBroadcast(stand);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The shown percentage is level over scale, e.g. 37 of 50 gives 74 %.
    private static Intent akkustand(int stand, int mass, int netz) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, stand)
            .putExtra(BatteryManager.EXTRA_SCALE, mass)
            .putExtra(BatteryManager.EXTRA_PLUGGED, netz);
    }

    /** Zeichnet das Symbol in seiner Größe in der Leiste und gibt die Farbe eines Bildpunkts. */
    private static int punkt(View symbol, int x, int y) {
        // Real pixels are drawn only when the test sets GraphicsMode NATIVE, and x and y must lie
        // within the view's laid-out size.
        Bitmap bild = Bitmap.createBitmap(symbol.getWidth(), symbol.getHeight(), Bitmap.Config.ARGB_8888);
        symbol.draw(new Canvas(bild));
        return bild.getPixel(x, y);
    }

    // The start button is expected to be the bar's first child.
    private View startKnopf() {
        return leiste().getChildAt(0);
    }

    private Kioskleiste.Druck druck() {
        WebView web = app.getBridge().getWebView();
        // Reads the object that the activity registered for page JavaScript under the name
        // LUBengschDruck.
        return (Kioskleiste.Druck) shadowOf(web).getJavascriptInterface("LUBengschDruck");
    }

    @Test
    public void imSperrmodusStehtDieLeisteAmFussDesInhalts() {
        assertNull(leiste());
        // The expected height is 40 times the display density, rounded, e.g. 40 px at density 1.0
        // and 80 px at 2.0.
        int hoehe = Math.round(40 * app.getResources().getDisplayMetrics().density);

        sperren(ActivityManager.LOCK_TASK_MODE_LOCKED);

        FrameLayout.LayoutParams lage = (FrameLayout.LayoutParams) leiste().getLayoutParams();
        assertEquals(hoehe, lage.height);
        assertEquals(Gravity.BOTTOM, lage.gravity);
        assertEquals(hoehe, randUnten());

        shadowOf(app.getSystemService(ActivityManager.class))
            .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        // A focus change is used here instead of pause/resume, so regaining focus also makes the
        // activity check the state again.
        lauf.windowFocusChanged(false).windowFocusChanged(true);

        assertNull(leiste());
        assertEquals(0, randUnten());
    }

    @Test
    public void nurSperreOderGeraeteinhaberBringenEineLeiste() {
        // Screen pinning alone brings no bar.
        sperren(ActivityManager.LOCK_TASK_MODE_PINNED);
        assertEquals(0, leisten());

        shadowOf(app.getSystemService(DevicePolicyManager.class))
            .setDeviceOwner(new ComponentName(LAUNCHER, LAUNCHER + ".Verwalter"));
        // Both the resume and the focus change run after the owner is set; exactly one bar
        // afterwards shows that neither adds a second.
        lauf.pause().resume();
        lauf.windowFocusChanged(false).windowFocusChanged(true);

        assertEquals(1, leisten());
    }

    @Test
    public void leisteZeigtUhrUndAkkustandBisSieAbgenommenIst() {
        sperren(ActivityManager.LOCK_TASK_MODE_LOCKED);
        // Children by position: index 2 is the clock, 3 the battery icon, 4 the percentage.
        TextView uhr = (TextView) leiste().getChildAt(2);
        TextView prozent = (TextView) leiste().getChildAt(4);

        // The clock shows 24-hour hours and minutes and is compared with the current time.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date()), uhr.getText());
        akku(akkustand(37, 50, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals("74 %", prozent.getText().toString());

        sperren(ActivityManager.LOCK_TASK_MODE_NONE);
        akku(akkustand(10, 50, 0));
        // After the bar is removed, a new level of 10 of 50 leaves the text at 74 %, so the bar no
        // longer follows the battery.
        assertEquals("74 %", prozent.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void akkuSymbolFaerbtNachStandUndZeigtBeimLadenEinenBlitz() {
        sperren(ActivityManager.LOCK_TASK_MODE_LOCKED);
        View symbol = leiste().getChildAt(3);

        akku(akkustand(37, 50, BatteryManager.BATTERY_PLUGGED_AC));
        // 74 % fills in GRUEN, and while charging the pixel at (11, 6) shows BLITZ.
        assertEquals(GRUEN, punkt(symbol, 5, 5));
        assertEquals(BLITZ, punkt(symbol, 11, 6));

        akku(akkustand(37, 50, 0));
        // Unplugged, that same pixel takes the fill colour, so the flash is drawn only while
        // charging.
        assertEquals(GRUEN, punkt(symbol, 11, 6));

        akku(akkustand(19, 100, 0));
        // 19 of 100 switches the fill to ORANGE.
        assertEquals(ORANGE, punkt(symbol, 4, 5));
    }

    @Test
    public void akkuOhneStandZeigtStrich() {
        sperren(ActivityManager.LOCK_TASK_MODE_LOCKED);

        // Without level or scale extras, a dash is shown instead of a percentage.
        akku(new Intent(Intent.ACTION_BATTERY_CHANGED));

        assertEquals("–", ((TextView) leiste().getChildAt(4)).getText().toString());
    }

    @Test
    public void startKnopfOeffnetLauncher() {
        // An activity in the LAUNCHER package with the LAUNCHER category is what the start button
        // opens directly.
        ComponentName haupt = new ComponentName(LAUNCHER, LAUNCHER + ".Haupt");
        ShadowPackageManager pakete = shadowOf(app.getPackageManager());
        pakete.addActivityIfNotPresent(haupt);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pakete.addIntentFilterForActivity(haupt, filter);
        sperren(ActivityManager.LOCK_TASK_MODE_LOCKED);

        startKnopf().performClick();

        assertEquals(haupt, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void startKnopfFaelltAufStartActivityUndStartbildschirmZurueck() {
        // With activity checks on, starting an intent that resolves to nothing throws as on a
        // device, which is needed to reach the toast.
        shadowOf(app.getApplication()).checkActivities(true);
        ShadowPackageManager pakete = shadowOf(app.getPackageManager());
        sperren(ActivityManager.LOCK_TASK_MODE_LOCKED);

        startKnopf().performClick();
        // Step one: nothing is installed, so no activity starts and a toast is shown instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Startbildschirm lässt sich nicht öffnen", ShadowToast.getTextOfLatestToast());

        // Step two: an activity with the home category exists, so the button falls back to the
        // home screen intent.
        ComponentName heim = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        pakete.addActivityIfNotPresent(heim);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pakete.addIntentFilterForActivity(heim, filter);
        startKnopf().performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Step three: an activity in the LAUNCHER package that answers plain MAIN is preferred
        // over the home screen.
        ComponentName start = new ComponentName(LAUNCHER, LAUNCHER + ".Start");
        pakete.addActivityIfNotPresent(start);
        pakete.addIntentFilterForActivity(start, new IntentFilter(Intent.ACTION_MAIN));
        startKnopf().performClick();
        assertEquals(start, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void seiteDrucktMitDemNamenDerApp() {
        Kioskleiste.Druck druck = druck();
        lauf.pause().resume();
        // The same object is found after pause/resume, so resuming does not register a new one.
        assertSame(druck, druck());

        druck.drucken();

        Druckdienst dienst = Shadow.extract(app.getSystemService(Context.PRINT_SERVICE));
        // The job is named after the app, "Chef".
        assertEquals(List.of("Chef"), dienst.auftraege);
    }

    @Test
    public void versagtDerDruckdienstKommtEinHinweis() {
        Druckdienst dienst = Shadow.extract(app.getSystemService(Context.PRINT_SERVICE));
        dienst.versagt = true;

        // The exception from Druckdienst does not escape drucken; the activity shows a toast
        // instead.
        druck().drucken();

        assertEquals("Drucken ist auf diesem Gerät nicht möglich", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userAgentTraegtDieFassungEinmal() {
        // An extra resume, so a suffix appended on every resume would show up twice.
        lauf.pause().resume();

        String kennung = app.getBridge().getWebView().getSettings().getUserAgentString();

        assertTrue(kennung, kennung.endsWith(" Fassung/1.0"));
        // Equal first and last index means the marker occurs exactly once.
        assertEquals(kennung.indexOf(" Fassung/"), kennung.lastIndexOf(" Fassung/"));
    }

    @Test
    public void pauseSchreibtCookiesFest() {
        int vorher = CookieSpeicher.festgeschrieben;

        lauf.pause();

        // Exactly one flush per pause.
        assertEquals(vorher + 1, CookieSpeicher.festgeschrieben);
    }
}
