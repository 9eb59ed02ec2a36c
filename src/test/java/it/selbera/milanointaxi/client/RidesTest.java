/*
 * Tests the rides list end to end. Two rides are requested for a new client: one with the switch
 * at index 3 turned on, which ends on the "notaxi_fallback" dialog, and one with it off. The list
 * is then opened from the menu and must hold both rides, the active one first. A search query
 * narrows it to one row, and clicking that row returns a result that fills the main screen's
 * address fields. Opened again from the button, a click on the first row instead starts the ride
 * screen with the ride and client ids.
 */
package it.selbera.milanointaxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import it.selbera.milanointaxi.client.api.Ride;

public class RidesTest extends AppTest {

    @Test
    public void ridesListFiltersOpensAnActiveRideAndFillsTheFormFromAnother() {
        server.data.Settings.AcceptDelay = 5000;
        server.data.Settings.ClientConfirmationTimeout = 1;
        stubserver.TaxiServer.Client client = newClient("fra.cristoforo@example.com", "pescarenico");
        ActivityMain main = login(start(), client.Email, client.Password);
        LinearLayout services = main.findViewById(R.id.activity_main_services_container);
        ((SwitchCompat) services.getChildAt(3)).setChecked(true);
        ActivityRide none = requestRide(main, "Corso Como", "15");
        // waitForDialog polls the main looper for up to 15 seconds before failing, so the first
        // request has that long to reach the fallback dialog.
        Ui.waitForDialog(none, "notaxi_fallback");
        ((SwitchCompat) services.getChildAt(3)).setChecked(false);
        requestRide(main, "Via Torino", "40");

        Ui.menu(main, R.id.menu_rides);
        // Ui.next asserts that a started intent exists, so the start caused by the menu click is
        // awaited here rather than read at once.
        Ui.waitFor("rides", () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityRides rides = Ui.next(main, ActivityRides.class);
        ListView list = rides.findViewById(R.id.activity_search_list_listview);
        // The active Via Torino request sits at position 0, ahead of the Corso Como one, and its
        // full address joins street and number with one space.
        assertEquals(2, list.getAdapter().getCount());
        Ride active = (Ride) list.getAdapter().getItem(0);
        assertEquals("Via Torino 40", active.getFullAddress());
        assertTrue(active.isActive());

        SearchView search = (SearchView) ((Toolbar) rides.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The query is upper case but the address reads "Corso Como", so the expected count of 1
        // relies on the filter ignoring case; submit is false, so filtering happens as typed.
        search.setQuery("COMO", false);
        Ui.waitFor("filter", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        // Ui.back fails unless the list activity is finishing, then delivers its result intent to
        // main; that result is what fills the two fields checked next.
        Ui.back(rides, main);
        assertEquals("Corso Como", ((TextView) main.findViewById(R.id.activity_main_autocompleteaddress)).getText().toString());
        assertEquals("15", ((TextView) main.findViewById(R.id.activity_main_autocompletestreetnumber)).getText().toString());

        Ui.click(main, R.id.activity_main_rides);
        Ui.waitFor("rides", () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityRides again = Ui.next(main, ActivityRides.class);
        // This click finishes the list and starts ActivityRide from it, so Ui.next is called on
        // the list activity, not on main.
        shadowOf((ListView) again.findViewById(R.id.activity_search_list_listview)).performItemClick(0);
        assertTrue(again.isFinishing());
        ActivityRide ride = Ui.next(again, ActivityRide.class);
        // The extra must carry the id of the active ride read earlier and the logged-in client's
        // id.
        ExtraActivityRide extra = ride.getIntent().getParcelableExtra("extra");
        assertEquals(active.Id, extra.RideId);
        assertEquals(client.Id, extra.ClientId);
    }
}
