/*
 * Tests the current-location button and menu item against Robolectric's shadow location manager.
 * Each test picks which providers are on, starts and logs in, triggers acquisition, feeds
 * hand-built fixes, and then checks the address fields and dialogs that follow. The acquiring
 * dialog is found through the fragment tagged "location", and other dialogs are found by tag
 * through Ui. One test swaps the AsyncTask executor for real threads so it can end the acquisition
 * wait early. The @After method clears that override after every test.
 */
package it.selbera.milanointaxi.client;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PositionTest extends AppTest {

    /**
     * Collects each thread the overriding executor starts, so the timeout test can count
     * acquisitions and interrupt their waits; a copy-on-write list can be read while tasks are
     * still being added to it.
     */
    private final List<Thread> taskThreads = new CopyOnWriteArrayList<>();

    /**
     * Turns GPS and the network provider on or off on the application's shadow location manager
     * and returns that shadow, which later feeds fixes through simulateLocation. The tests call it
     * before startAndLogin, and the last test calls it again partway through to switch both
     * providers off.
     */
    private static ShadowLocationManager providers(boolean gps, boolean network) {
        ShadowLocationManager shadow = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        return shadow;
    }

    /**
     * Stamps the fix with the current wall-clock and elapsed-realtime values, so it reads as just
     * taken rather than carrying zero timestamps.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns the dialog only while it is showing. It returns null when the "location" fragment is
     * absent, has no dialog yet, or its dialog has been dismissed. It idles first so that the
     * lookup reflects pending UI work.
     */
    private static Dialog acquiring(ActivityMain main) {
        Ui.idle();
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("location");
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
    }

    /**
     * Undoes the executor override set by the timeout test, so later tests run AsyncTasks the
     * default way.
     */
    @After
    public void realExecutor() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void gpsFixFillsAddressAndNumber() {
        ShadowLocationManager shadow = providers(true, false);
        ActivityMain main = startAndLogin();
        // With only GPS enabled, a tap opens the acquiring dialog at once, without asking about
        // providers.
        Ui.click(main, R.id.activity_main_location);
        assertNotNull(acquiring(main));
        // A GPS fix closes the dialog and fills both the street and the number. The test polls on
        // the address text because the lookup finishes asynchronously.
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.46301, 9.18702));
        Ui.waitFor("address", () -> text(main, R.id.activity_main_autocompleteaddress).length() > 0);
        assertNull(acquiring(main));
        assertEquals("Via Torino", text(main, R.id.activity_main_autocompleteaddress));
        assertEquals("2", text(main, R.id.activity_main_autocompletestreetnumber));

        // Repeats a tap and a GPS fix through failExpireThenRetry, keyed by the "Location"
        // operation and the location_failure dialog. The wait after it expects the acquiring
        // dialog to show again once the retry has logged in.
        failExpireThenRetry(main, "Location", "location_failure", () -> {
            Ui.click(main, R.id.activity_main_location);
            shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.46301, 9.18702));
        });
        Ui.waitFor("acquiring after the retry's login", () -> acquiring(main) != null);
    }

    @Test
    public void aFixFarFromMilanIsNotFoundUnlessTheLoginRemapsIt() {
        ShadowLocationManager shadow = providers(true, false);
        ActivityMain main = startAndLogin();
        // This time acquisition starts from the options menu instead of the button.
        Ui.menu(main, R.id.menu_location);
        // With remapping off, this fix produces the location_notfound dialog and leaves the
        // address field empty.
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.8220, 12.4534));
        Ui.waitForDialog(main, "location_notfound");
        Ui.press(Ui.dialog(main, "location_notfound"), BUTTON_POSITIVE);
        assertEquals("", text(main, R.id.activity_main_autocompleteaddress));

        // The test logs out and back in after setting the server's LocationRemapping flag, so the
        // new login picks it up. The same coordinates then resolve to Piazza del Duomo.
        server.data.Settings.LocationRemapping = true;
        Ui.menu(main, R.id.menu_logout);
        login(main, SEED_EMAIL, SEED_PASSWORD);
        Ui.menu(main, R.id.menu_location);
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.8220, 12.4534));
        Ui.waitFor("address", () -> text(main, R.id.activity_main_autocompleteaddress).length() > 0);
        assertEquals("Piazza del Duomo", text(main, R.id.activity_main_autocompleteaddress));
    }

    @Test
    public void noFixWithinTheMinuteShowsTheTimeoutWhoseRetryAcquiresAgain() {
        // Runs each AsyncTask on a new thread of its own and records that thread, so the test can
        // count acquisitions and interrupt the one that is waiting.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            taskThreads.add(thread);
            thread.start();
        });
        providers(true, false);
        ActivityMain main = startAndLogin();
        // Drops any threads recorded during start-up and login, so index 0 is the first
        // acquisition.
        taskThreads.clear();
        Ui.click(main, R.id.activity_main_location);
        assertEquals(1, taskThreads.size());
        taskThreads.get(0).interrupt(); // the 60 s wait ends as if the minute had passed
        Ui.waitForDialog(main, "location_timeout");
        // The timeout dialog has replaced the acquiring one. Its positive button starts a second
        // acquisition, which means a second thread.
        assertNull(acquiring(main));
        Ui.press(Ui.dialog(main, "location_timeout"), BUTTON_POSITIVE);
        assertNotNull(acquiring(main));
        assertEquals(2, taskThreads.size());
        // Ends the second wait as well, so no acquisition thread is left blocked when the test
        // finishes.
        taskThreads.get(1).interrupt();
    }

    @Test
    public void networkCheckboxTakesTheNetworkFixAndStoresTheChoiceWhileCancelEndsQuietly() {
        ShadowLocationManager shadow = providers(true, true);
        ActivityMain main = startAndLogin();
        Ui.click(main, R.id.activity_main_location);
        // Both providers are on, yet a network fix alone leaves the dialog up. The checkbox ticked
        // next makes the app take that same fix without a new one, fill Corso Como, and store the
        // choice in settings.
        shadow.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 45.48121, 9.18821));
        Ui.idle();
        Dialog dialog = acquiring(main);
        assertNotNull("a network fix alone is not taken", dialog);
        ((CheckBox) dialog.findViewById(R.id.dialog_task_location_use_network_provider)).setChecked(true);
        Ui.waitFor("address", () -> text(main, R.id.activity_main_autocompleteaddress).length() > 0);
        assertEquals("Corso Como", text(main, R.id.activity_main_autocompleteaddress));
        assertTrue(ApplicationMilanoInTaxi.getSettings().getUseNetworkProviderLocation());

        // A second acquisition cancelled with the negative button must remove every location
        // update listener. A GPS fix after that changes nothing, and no timeout dialog appears.
        Ui.click(main, R.id.activity_main_location);
        ((androidx.appcompat.app.AlertDialog) acquiring(main)).getButton(BUTTON_NEGATIVE).performClick();
        Ui.waitFor("no more listening", () -> shadow.getLocationUpdateListeners().isEmpty());
        assertNull(acquiring(main));
        shadow.simulateLocation(fix(LocationManager.GPS_PROVIDER, 45.46301, 9.18702));
        Ui.idle();
        assertEquals("Corso Como", text(main, R.id.activity_main_autocompleteaddress));
        assertNull(Ui.dialog(main, "location_timeout"));
    }

    @Test
    public void providersOffAskForTheNetworkOrTheSettings() {
        ShadowLocationManager shadow = providers(false, true);
        ActivityMain main = startAndLogin();
        // With GPS off and network on, the app first asks what to do. The neutral answer goes on
        // to the acquiring dialog, where the test ticks the network checkbox itself.
        Ui.click(main, R.id.activity_main_location);
        Ui.press(Ui.dialog(main, "gps_disabled_network_enabled"), BUTTON_NEUTRAL);
        assertNotNull(acquiring(main));
        ((CheckBox) acquiring(main).findViewById(R.id.dialog_task_location_use_network_provider)).setChecked(true);
        shadow.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 45.46801, 9.19601));
        Ui.waitFor("address", () -> text(main, R.id.activity_main_autocompleteaddress).length() > 0);
        assertEquals("Via Montenapoleone", text(main, R.id.activity_main_autocompleteaddress));

        // The stored network choice means the next tap skips the question and goes straight to
        // acquiring, which the test cancels.
        Ui.click(main, R.id.activity_main_location);
        assertNull("stored choice: no question", Ui.dialog(main, "gps_disabled_network_enabled"));
        assertNotNull(acquiring(main));
        ((androidx.appcompat.app.AlertDialog) acquiring(main)).getButton(BUTTON_NEGATIVE).performClick();

        // With both providers off, the positive button starts the system location-source settings
        // while the main activity stays open.
        providers(false, false);
        Ui.click(main, R.id.activity_main_location);
        Ui.press(Ui.dialog(main, "gps_disabled_network_disabled"), BUTTON_POSITIVE);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertFalse(main.isFinishing());
    }
}
