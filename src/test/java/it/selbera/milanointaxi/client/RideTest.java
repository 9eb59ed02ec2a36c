/*
 * Drives a requested ride through its life on the ride screen, using the server's scripted
 * timings: acceptance, map and route, confirmation or cancellation, timeouts, unknown rides and
 * progress failures. Runs end at the vote screen, the radio-taxi list or a finished activity.
 * Tests first shorten the server's delays through fast or by setting values directly, then request
 * a ride from the main screen and poll with Ui.waitFor. Map state is read through reflection on
 * private fields of the map and ride fragments.
 */
package it.selbera.milanointaxi.client;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.selbera.milanointaxi.client.api.Ride;

public class RideTest extends AppTest {

    /**
     * String.valueOf turns a null subtitle into "null" instead of throwing, so comparisons simply
     * fail to match.
     */
    private static String subtitle(ActivityRide ride) {
        return String.valueOf(ride.getSupportActionBar().getSubtitle());
    }

    /**
     * isShown also requires every ancestor to be visible, so a visible view inside a hidden
     * container counts as not shown.
     */
    private static boolean shown(ActivityRide ride, int id) {
        return ride.findViewById(id).isShown();
    }

    /**
     * Looks only at fields declared on the runtime class itself, not inherited ones. A missing
     * field becomes an AssertionError, and a wrong type only fails where the caller uses the
     * value.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Short server timings shared by several tests; callers may override single values afterwards,
     * as the first test does with AcceptDelay.
     */
    private static void fast(stubserver.TaxiServer.Settings settings) {
        settings.AcceptDelay = 1500;
        settings.DriveStep = 400;
        settings.RideDuration = 400;
    }

    @Test
    public void rideFollowsTheStatesWithMapAndRouteUntilTheVote() {
        fast(server.data.Settings);
        // A longer acceptance delay than the one fast sets gives the polling time to catch the
        // waiting state and its progress bar.
        server.data.Settings.AcceptDelay = 3000;
        ActivityMain main = startAndLogin();
        ActivityRide ride = requestRide(main, "Corso di Porta Romana", "2");
        // Records each distinct title / subtitle pair in order, adding one only on a change, so
        // the second-last entry is the state just before acceptance.
        List<String> seen = new ArrayList<>();
        Ui.waitFor("acceptance", () -> {
            String now = ride.getTitle() + " / " + subtitle(ride);
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now))
                seen.add(now);
            // While the title is the waiting state's, every poll requires the progress bar to be
            // visible.
            if (now.startsWith(ride.getString(R.string.fragment_ride_state_1_title)))
                assertTrue("bar while waiting", shown(ride, R.id.fragment_ride_progressbar));
            return shown(ride, R.id.fragment_ride_dialog_confirm);
        });
        // After acceptance, the title names a Taxi Milano car and the subtitle gives the arrival
        // time in minutes, singular or plural. The bar is gone and the cancel button is shown.
        assertEquals(ride.getString(R.string.fragment_ride_state_1_title) + " / " + ride.getString(R.string.fragment_ride_state_1_subtitle), seen.get(seen.size() - 2));
        assertTrue(ride.getTitle().toString().startsWith("Taxi Milano "));
        assertTrue(subtitle(ride), subtitle(ride).matches("Arrivo in (\\d+ minuti|1 minuto)"));
        assertFalse(shown(ride, R.id.fragment_ride_progressbar));
        assertTrue(shown(ride, R.id.fragment_ride_dialog_cancel));

        // Waits for the route, then checks four things: the gathering marker sits on the pickup,
        // the route starts at the taxi's latitude and ends at the pickup's longitude within 1e-5,
        // and the camera centre lies halfway between the two latitudes.
        FragmentRideMap map = (FragmentRideMap) ride.getSupportFragmentManager().findFragmentById(R.id.fragment_ride_map);
        Ui.waitFor("route", () -> field(map, "mPolyline") != null);
        LatLng pickup = new LatLng(45.4620, 9.1935);
        Marker gathering = field(map, "mGatheringMarker"), taxi = field(map, "mTaxiMarker");
        assertEquals(pickup, gathering.getPosition());
        List<LatLng> route = ((Polyline) field(map, "mPolyline")).getPoints();
        assertEquals(taxi.getPosition().latitude, route.get(0).latitude, 1e-5);
        assertEquals(pickup.longitude, route.get(route.size() - 1).longitude, 1e-5);
        LatLng center = ((GoogleMap) field(map, "mMap")).getCameraPosition().target;
        assertEquals((pickup.latitude + taxi.getPosition().latitude) / 2, center.latitude, 1e-9);

        // Moving the taxi on the server, addressed by the ride fragment's mDriverId, must redraw
        // the route from the new point, within 1e-5 on both coordinates.
        LatLng moved = new LatLng(45.4650, 9.1900);
        server.moveTaxi(field(ride.getSupportFragmentManager().findFragmentById(R.id.activity_ride_fragment), "mDriverId"), moved.latitude, moved.longitude);
        Ui.waitFor("route from the moved taxi", () -> {
            LatLng start = ((Polyline) field(map, "mPolyline")).getPoints().get(0);
            return Math.abs(start.latitude - moved.latitude) < 1e-5 && Math.abs(start.longitude - moved.longitude) < 1e-5;
        });

        // Confirming disables the button at once. The list is then reused for subtitles alone:
        // states 3, 4 and 5 must appear in that order before the activity finishes and the vote
        // screen shows the server's prompt.
        ride.findViewById(R.id.fragment_ride_dialog_confirm).performClick();
        assertFalse("disabled until the next progress", ride.findViewById(R.id.fragment_ride_dialog_confirm).isEnabled());
        seen.clear();
        Ui.waitFor("end of the ride", () -> {
            String now = subtitle(ride);
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now))
                seen.add(now);
            return ride.isFinishing();
        });
        assertTrue(seen.toString(), seen.indexOf(ride.getString(R.string.fragment_ride_state_3_subtitle)) >= 0);
        assertTrue(seen.toString(), seen.indexOf(ride.getString(R.string.fragment_ride_state_4_subtitle)) > seen.indexOf(ride.getString(R.string.fragment_ride_state_3_subtitle)));
        assertTrue(seen.toString(), seen.indexOf(ride.getString(R.string.fragment_ride_state_5_subtitle)) > seen.indexOf(ride.getString(R.string.fragment_ride_state_4_subtitle)));
        ActivityVote vote = Ui.next(ride, ActivityVote.class);
        assertEquals(server.data.VotePrompt, ((android.widget.TextView) vote.findViewById(R.id.activity_vote_description)).getText().toString());
    }

    /**
     * Polls until the confirm button is shown, which these tests take as the sign that the taxi
     * has accepted.
     */
    private static void waitForAcceptance(ActivityRide ride) {
        Ui.waitFor("acceptance", () -> shown(ride, R.id.fragment_ride_dialog_confirm));
    }

    @Test
    public void cancelOnAcceptanceEndsTheRideAndOffersTheVote() {
        fast(server.data.Settings);
        ActivityMain main = startAndLogin();
        ActivityRide ride = requestRide(main, "Via Montenapoleone", "8");
        waitForAcceptance(ride);
        // Cancelling after acceptance disables the cancel button immediately; the screen then
        // finishes, and the vote screen is expected next.
        ride.findViewById(R.id.fragment_ride_dialog_cancel).performClick();
        assertFalse("disabled until the next progress", ride.findViewById(R.id.fragment_ride_dialog_cancel).isEnabled());
        Ui.waitFor("end", ride::isFinishing);
        Ui.next(ride, ActivityVote.class);
    }

    @Test
    public void unansweredAcceptanceSendsTheTimeoutThenRadioTaxisToDial() throws InterruptedException {
        // No taxi accepts within the delay. Idling the main looper 1100 ms after the waiting state
        // appears lets the TaxiAcceptanceTimeout of 1 fire, which brings up notaxi_fallback.
        server.data.Settings.AcceptDelay = 60000;
        server.data.Settings.TaxiAcceptanceTimeout = 1;
        ActivityMain main = startAndLogin();
        ActivityRide ride = requestRide(main, "Piazza Duca d'Aosta", "9");
        Ui.waitFor("waiting", () -> ride.getString(R.string.fragment_ride_state_1_subtitle).equals(subtitle(ride)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Ui.waitForDialog(ride, "notaxi_fallback");
        // Accepting the fallback finishes the ride and starts the radio-taxi list and then the
        // vote screen, in that order.
        Ui.press(Ui.dialog(ride, "notaxi_fallback"), BUTTON_POSITIVE);
        assertTrue(ride.isFinishing());
        ActivityRadioTaxi radioTaxi = Ui.next(ride, ActivityRadioTaxi.class);
        Ui.next(ride, ActivityVote.class);

        // The list holds three radio taxis. Searching "BLU" narrows it to one, and tapping that
        // entry starts a dial intent with its number.
        android.widget.ListView list = radioTaxi.findViewById(R.id.activity_search_list_listview);
        assertEquals(3, list.getAdapter().getCount());
        androidx.appcompat.widget.Toolbar toolbar = radioTaxi.findViewById(R.id.toolbar);
        androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("BLU", false);
        Ui.waitFor("filter", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Intent dial = shadowOf(radioTaxi).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:024000", dial.getDataString());

        // A second ride is finished and destroyed while still waiting, before the looper passes
        // the timeout. The rides list must still show it awaiting the driver's acceptance, so no
        // countdown outlives the screen.
        ActivityRide left = requestRide(main, "Via Torino", "40");
        Ui.waitFor("waiting again", () -> ride.getString(R.string.fragment_ride_state_1_subtitle).equals(subtitle(left)));
        left.finish();
        Ui.destroy(left);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Thread.sleep(500); // room for a timeout request to reach the server
        Ui.click(main, R.id.activity_main_rides);
        Ui.waitFor("rides", () -> shadowOf(main).peekNextStartedActivity() != null);
        android.widget.ListView rides = Ui.next(main, ActivityRides.class).findViewById(R.id.activity_search_list_listview);
        assertEquals("no countdown after the screen is gone", RideState.AttesaAccettazioneTassista.Id, ((Ride) rides.getAdapter().getItem(0)).State);
    }

    @Test
    public void noTaxiForTheServicesWithoutRadioTaxisShowsThePlainDialog() {
        // Empties the server's radio taxis for this test and puts the original list back in
        // finally, even when an assertion fails.
        List<stubserver.TaxiServer.RadioTaxi> radioTaxi = server.data.RadioTaxi;
        server.data.RadioTaxi = new ArrayList<>();
        try {
            ActivityMain main = startAndLogin();
            // With the fourth service switched on and no radio taxis, the request ends in the
            // plain notaxi dialog rather than notaxi_fallback. Its neutral button finishes the
            // screen, and the vote screen follows.
            android.widget.LinearLayout services = main.findViewById(R.id.activity_main_services_container);
            ((androidx.appcompat.widget.SwitchCompat) services.getChildAt(3)).setChecked(true);
            ActivityRide ride = requestRide(main, "Corso Como", "1");
            Ui.waitForDialog(ride, "notaxi");
            assertEquals(ride.getString(R.string.request_notaxi_message), Ui.message(Ui.dialog(ride, "notaxi")));
            Ui.press(Ui.dialog(ride, "notaxi"), BUTTON_NEUTRAL);
            assertTrue(ride.isFinishing());
            Ui.next(ride, ActivityVote.class);
        } finally {
            server.data.RadioTaxi = radioTaxi;
        }
    }

    @Test
    public void confirmationTimeoutShowsItsFinishMessage() {
        fast(server.data.Settings);
        // A ClientConfirmationTimeout of 1 lets the accepted ride go unconfirmed until the finish
        // dialog shows the client-confirmation timeout message. Its neutral button then closes the
        // screen.
        server.data.Settings.ClientConfirmationTimeout = 1;
        ActivityRide ride = requestRide(startAndLogin(), "Largo Cairoli", "1");
        waitForAcceptance(ride);
        Ui.waitForDialog(ride, "finish");
        assertEquals(ride.getString(R.string.fragment_ride_finish_timeout_conferma_cliente), Ui.message(Ui.dialog(ride, "finish")));
        Ui.press(Ui.dialog(ride, "finish"), BUTTON_NEUTRAL);
        assertTrue(ride.isFinishing());
        Ui.next(ride, ActivityVote.class);
    }

    @Test
    public void unknownRideShowsTheCancelledDialogAndFinishes() {
        // Builds the ride screen directly from a hand-made extra instead of through a request, so
        // no request exists for it on the server and the requestprogress_canceled dialog appears.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityRide.class)
                .putExtra("extra", new ExtraActivityRide(1, 99999, 45.46, 9.19, 60, 5, 30, null, null));
        ActivityRide ride = Ui.build(ActivityRide.class, intent);
        Ui.waitForDialog(ride, "requestprogress_canceled");
        Ui.press(Ui.dialog(ride, "requestprogress_canceled"), BUTTON_NEUTRAL);
        assertTrue(ride.isFinishing());
    }

    @Test
    public void progressFailureRetriesOrCloses() {
        server.data.Settings.AcceptDelay = 3000;
        server.data.Settings.ClientConfirmationTimeout = 1;
        server.data.Settings.RequestProgressTimeout = 1;
        // Marking RequestProgress as failing produces requestprogress_failure. Clearing the mark
        // and pressing positive resumes polling back to the waiting state. Failing again and
        // pressing negative closes the screen.
        server.failing.add("RequestProgress");
        ActivityRide ride = requestRide(startAndLogin(), "Corso Buenos Aires", "75");
        Ui.waitForDialog(ride, "requestprogress_failure");
        server.failing.clear();
        Ui.press(Ui.dialog(ride, "requestprogress_failure"), BUTTON_POSITIVE);
        Ui.waitFor("waiting", () -> ride.getString(R.string.fragment_ride_state_1_subtitle).equals(subtitle(ride)));
        server.failing.add("RequestProgress");
        Ui.waitForDialog(ride, "requestprogress_failure");
        Ui.press(Ui.dialog(ride, "requestprogress_failure"), BUTTON_NEGATIVE);
        assertTrue(ride.isFinishing());
    }
}
