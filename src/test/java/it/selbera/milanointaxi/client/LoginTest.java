/*
 * Starts the app, logs in through the shared helper, and checks four results: the main container
 * is visible, the address autocomplete holds one entry per address in the server data, one service
 * view exists per service, and settings now report a stored login.
 */
package it.selbera.milanointaxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void loginFromStartLoadsAddressesAndServices() {
        ActivityMain main = startAndLogin();
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_container).getVisibility());
        AutoCompleteTextView address = main.findViewById(R.id.activity_main_autocompleteaddress);
        assertEquals(server.data.Address.length, address.getAdapter().getCount());
        LinearLayout services = main.findViewById(R.id.activity_main_services_container);
        assertEquals(server.data.Service.length, services.getChildCount());
        assertTrue(ApplicationMilanoInTaxi.getSettings().hasLogin());
    }
}
