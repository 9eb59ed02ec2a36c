/*
 * Tests the request form on the main screen: the address autocomplete's word filter, street-number
 * suggestions taken from the chosen address, the order of field checks, the three wordings of the
 * confirmation dialog, and a request that fails once before opening the ride screen. The tests
 * that go on to contact the server for a ride shorten its AcceptDelay and
 * ClientConfirmationTimeout before logging in.
 */
package it.selbera.milanointaxi.client;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.junit.Test;

public class RequestTest extends AppTest {

    /**
     * Copies the string form of each adapter entry in order, so the suggestions can be compared as
     * one array string.
     */
    private static String[] items(ListAdapter adapter) {
        String[] items = new String[adapter.getCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = adapter.getItem(i).toString();
        return items;
    }

    @Test
    public void addressFieldMatchesEveryWordInAnyOrderAndNumberFieldTheAddressNumbers() {
        ActivityMain main = startAndLogin();
        AutoCompleteTextView address = main.findViewById(R.id.activity_main_autocompleteaddress);
        ContainsFilterArrayAdapter<?> adapter = (ContainsFilterArrayAdapter<?>) address.getAdapter();
        // The filter needs every word, in any order, and ignores case. "aires CORSO" leaves only
        // Corso Buenos Aires, "corso" leaves three entries, and an empty query restores the full
        // list. Filtering runs asynchronously, hence the polling on the count.
        adapter.getFilter().filter("aires CORSO");
        Ui.waitFor("filter", () -> adapter.getCount() == 1);
        assertEquals("Corso Buenos Aires", adapter.getItem(0).toString());
        adapter.getFilter().filter("corso");
        Ui.waitFor("filter", () -> adapter.getCount() == 3);
        adapter.getFilter().filter("");
        Ui.waitFor("filter", () -> adapter.getCount() == server.data.Address.length);

        // Typing a known street and focusing the number field offers that street's numbers as
        // suggestions, here 2, 40 and 61 for Via Torino.
        Ui.type(main, R.id.activity_main_autocompleteaddress, "Via Torino");
        AutoCompleteTextView number = main.findViewById(R.id.activity_main_autocompletestreetnumber);
        number.requestFocus();
        assertEquals("[2, 40, 61]", java.util.Arrays.toString(items(number.getAdapter())));
        // For a point of interest such as Stazione Centrale, the number field gets no adapter at
        // all.
        address.requestFocus();
        Ui.type(main, R.id.activity_main_autocompleteaddress, "Stazione Centrale");
        number.requestFocus();
        assertNull("a POI has no numbers to suggest", number.getAdapter());
    }

    @Test
    public void requestChecksInOrderWithTheErrorOnItsField() {
        ActivityMain main = startAndLogin();
        // Each tap of the request button reports only the first failing check, in this order:
        // empty address, unknown address (Via Roma), empty number, and a number not among the
        // street's numbers (3 for Via Torino). None of these opens the confirm dialog.
        int address = R.id.activity_main_autocompleteaddress, number = R.id.activity_main_autocompletestreetnumber;
        Ui.click(main, R.id.activity_main_requestnew);
        Ui.waitForError(main, address, R.string.activity_main_address_empty);
        Ui.type(main, address, "Via Roma");
        Ui.click(main, R.id.activity_main_requestnew);
        Ui.waitForError(main, address, R.string.activity_main_address_bad);
        Ui.type(main, address, "Via Torino");
        Ui.click(main, R.id.activity_main_requestnew);
        Ui.waitForError(main, number, R.string.activity_main_streetnumber_empty);
        Ui.type(main, number, "3");
        Ui.click(main, R.id.activity_main_requestnew);
        Ui.waitForError(main, number, R.string.activity_main_streetnumber_bad);
        assertNull(Ui.dialog(main, "requestnew_confirm"));
        // A point of interest skips the number checks even with 3 still typed, so the confirm
        // dialog opens.
        Ui.type(main, address, "Stazione Centrale");
        Ui.click(main, R.id.activity_main_requestnew);
        assertTrue("a POI needs no number", Ui.dialog(main, "requestnew_confirm") != null);
    }

    @Test
    public void confirmDialogInItsThreeFormsAndTheStreetNumberSent() {
        // Short server timings keep the flow quick, and the next test sets the same two values.
        server.data.Settings.AcceptDelay = 100;
        server.data.Settings.ClientConfirmationTimeout = 1;
        ActivityMain main = startAndLogin();
        String city = main.getString(R.string.city);
        Ui.type(main, R.id.activity_main_autocompleteaddress, "Via Torino");
        Ui.type(main, R.id.activity_main_autocompletestreetnumber, "40");
        // A street address is confirmed with the street, the number and the city string.
        Ui.click(main, R.id.activity_main_requestnew);
        assertEquals(main.getString(R.string.activity_main_requestnew_confirm_message, "Via Torino", "40", city),
                Ui.message(Ui.dialog(main, "requestnew_confirm")));
        Ui.press(Ui.dialog(main, "requestnew_confirm"), android.content.DialogInterface.BUTTON_NEGATIVE);

        // A point of interest is confirmed with its own street and number, Piazza Duca d'Aosta 1,
        // and its name as the last argument.
        Ui.type(main, R.id.activity_main_autocompleteaddress, "Stazione Centrale");
        Ui.click(main, R.id.activity_main_requestnew);
        assertEquals(main.getString(R.string.activity_main_requestnew_confirm_poi_message, "Piazza Duca d'Aosta", "1", city, "Stazione Centrale"),
                Ui.message(Ui.dialog(main, "requestnew_confirm")));
        Ui.press(Ui.dialog(main, "requestnew_confirm"), android.content.DialogInterface.BUTTON_NEGATIVE);

        // Via Dante 2 gets the not-reachable wording, which names Largo Cairoli 1 instead. The
        // ride screen's extra carries coordinates 45.4680, 9.1820, compared to within 1e-9.
        ActivityRide ride = requestRide(main, "Via Dante", "2",
                main.getString(R.string.activity_main_requestnew_confirm_notreachable_message, "Largo Cairoli", "1", city));
        ExtraActivityRide extra = ride.getIntent().getParcelableExtra("extra");
        assertEquals(45.4680, extra.Latitude, 1e-9);
        assertEquals(9.1820, extra.Longitude, 1e-9);
    }

    @Test
    public void requestFailureRetriesAndSuccessOpensTheRideScreen() {
        server.data.Settings.AcceptDelay = 100;
        server.data.Settings.ClientConfirmationTimeout = 1;
        ActivityMain main = startAndLogin();
        Ui.type(main, R.id.activity_main_autocompleteaddress, "Corso Como");
        Ui.type(main, R.id.activity_main_autocompletestreetnumber, "15");
        // Wraps a tap and a confirmation in failOnceThenRetry, keyed by the "RequestNew" operation
        // and the requestnew_failure dialog. After the retry, the ride screen starts with Corso
        // Como's latitude and the server's vote prompt.
        failOnceThenRetry(main, "RequestNew", "requestnew_failure", () -> {
            Ui.click(main, R.id.activity_main_requestnew);
            Ui.press(Ui.dialog(main, "requestnew_confirm"), BUTTON_POSITIVE);
        });
        Ui.waitFor("ride screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityRide ride = Ui.next(main, ActivityRide.class);
        ExtraActivityRide extra = ride.getIntent().getParcelableExtra("extra");
        assertEquals(45.4830, extra.Latitude, 1e-9);
        assertEquals(server.data.VotePrompt, extra.VotePrompt);
    }
}
