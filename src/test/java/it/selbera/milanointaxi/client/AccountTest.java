/*
 * Drives the account screens (login, registration, password recovery and change, logout) through
 * the Ui helpers against the TaxiServer that AppTest resets before each test. Each test types into
 * fields, clicks buttons and presses named dialogs, then waits on the main looper for the server
 * round trip to end in a field error, a dialog or the activity finishing. Server failures are
 * switched on by method name through server.failing, and session expiry comes from idling the main
 * looper past the server's timeout, so the retry and re-login paths run without a real network
 * fault.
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

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;

import stubserver.TaxiServer;

public class AccountTest extends AppTest {

    private static void assertError(Activity activity, int field, int message) {
        // String.valueOf turns a missing error into the text "null", so a field with no error
        // fails the comparison instead of throwing.
        assertEquals(activity.getString(message), String.valueOf(Ui.error(activity, field)));
    }

    /** Pressing the button stops at a check, whose message stands on its field. */
    private static void assertCheck(Activity activity, int button, int field, int message) {
        // No wait follows the click, so this only suits checks the screen makes before it calls
        // the server; server refusals are read with Ui.waitForError instead.
        Ui.click(activity, button);
        assertError(activity, field, message);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginChecksInOrderAndMarksABadUserOnTheEmail() {
        // The checks run one at a time: each step fixes the field that failed and expects the next
        // check down the list to fail.
        ActivityLogin login = Ui.next(start(), ActivityLogin.class);
        assertCheck(login, R.id.activity_login_login, R.id.activity_login_email, R.string.activity_login_email_empty);
        // Only the first failing check marks its field; the empty password gets no error while the
        // email is still wrong.
        assertNull(Ui.error(login, R.id.activity_login_password));
        Ui.type(login, R.id.activity_login_email, "mario.rossi@example");
        assertCheck(login, R.id.activity_login_login, R.id.activity_login_email, R.string.activity_login_email_bad);
        Ui.type(login, R.id.activity_login_email, SEED_EMAIL);
        assertCheck(login, R.id.activity_login_login, R.id.activity_login_password, R.string.activity_login_password_empty);
        Ui.type(login, R.id.activity_login_password, "wrong password");
        // Well-formed input with a wrong password reaches the server, whose refusal arrives
        // asynchronously and is shown on the email field, not on the password.
        Ui.click(login, R.id.activity_login_login);
        Ui.waitForError(login, R.id.activity_login_email, R.string.activity_login_bad_user);
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginFailureRetriesTheSameCredentials() {
        // Every Login call fails until the list is cleared, so the click ends in the failure
        // dialog rather than a field error.
        server.failing.add("Login");
        ActivityMain main = start();
        ActivityLogin login = Ui.next(main, ActivityLogin.class);
        Ui.type(login, R.id.activity_login_email, SEED_EMAIL);
        Ui.type(login, R.id.activity_login_password, SEED_PASSWORD);
        Ui.click(login, R.id.activity_login_login);
        Ui.waitForDialog(login, "login_failure");
        assertTrue(Ui.message(Ui.dialog(login, "login_failure")).startsWith("Accesso non riuscito: "));
        server.failing.clear();
        // The password field is emptied before the retry, and the stored password is checked
        // afterwards, so the retry has to resend the credentials read at the first click, not the
        // field's current content.
        Ui.type(login, R.id.activity_login_password, "");
        Ui.press(Ui.dialog(login, "login_failure"), BUTTON_POSITIVE);
        Ui.waitFor("login", login::isFinishing);
        Ui.back(login, main);
        assertEquals(SEED_PASSWORD, ApplicationMilanoInTaxi.getSettings().getPassword());
    }

    @Test
    public void updateCheckOptionalGoesOnOrOpensTheStoreAndMandatoryEndsTheLogin() {
        // A newer latest version on the server makes the login stop at the optional-update dialog
        // before finishing.
        server.data.Settings.LatestVersionCode = 131;
        ActivityMain main = start();
        ActivityLogin login = Ui.next(main, ActivityLogin.class);
        Ui.type(login, R.id.activity_login_email, SEED_EMAIL);
        Ui.type(login, R.id.activity_login_password, SEED_PASSWORD);
        Ui.click(login, R.id.activity_login_login);
        Ui.waitForDialog(login, "login_optional_update");
        Ui.press(Ui.dialog(login, "login_optional_update"), BUTTON_POSITIVE);
        // Its positive button starts the store page for this package and leaves the login screen
        // open, so login is clicked again and the negative button is used to go on.
        Intent store = shadowOf(login).getNextStartedActivity();
        assertEquals("market://details?id=it.selbera.milanointaxi.client", store.getDataString());
        Ui.click(login, R.id.activity_login_login);
        Ui.waitForDialog(login, "login_optional_update");
        Ui.press(Ui.dialog(login, "login_optional_update"), BUTTON_NEGATIVE);
        Ui.waitFor("login after the optional update", login::isFinishing);

        // With the update mandatory the login is built afresh; the negative button must leave it
        // open and start no activity, so the login cannot be completed.
        server.data.Settings.LatestVersionMandatory = true;
        ActivityLogin again = Ui.build(ActivityLogin.class, null);
        Ui.type(again, R.id.activity_login_email, SEED_EMAIL);
        Ui.type(again, R.id.activity_login_password, SEED_PASSWORD);
        Ui.click(again, R.id.activity_login_login);
        Ui.waitForDialog(again, "login_mandatory_update");
        Ui.press(Ui.dialog(again, "login_mandatory_update"), BUTTON_NEGATIVE);
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void addressesComeFromTheFileUntilTheServerHasANewerVersion() throws Exception {
        // The server data is shared by all tests, so the first address name is saved here and put
        // back in finally.
        String name = server.data.Address[0].Name;
        try {
            startAndLogin();
            AddressManager first = ApplicationMilanoInTaxi.getAddressManager();
            assertNotNull(first.getAddress(name));
            // The name changes while RowVersion stays the same, so a fresh address manager must
            // still find the old name.
            server.data.Address[0].Name = "Corso Venezia";
            restartAddressManager();
            ActivityMain main = startAndLogin();
            assertNotNull("cached version kept, no download", ApplicationMilanoInTaxi.getAddressManager().getAddress(name));
            assertNotNull(main);

            // Raising RowVersion makes the server copy newer, so the next login must download the
            // renamed address.
            server.data.RowVersion++;
            restartAddressManager();
            startAndLogin();
            assertNotNull(ApplicationMilanoInTaxi.getAddressManager().getAddress("Corso Venezia"));

            server.data.RowVersion++;
            restartAddressManager();
            ActivityLogin login = Ui.next(start(), ActivityLogin.class);
            Ui.type(login, R.id.activity_login_email, SEED_EMAIL);
            Ui.type(login, R.id.activity_login_password, SEED_PASSWORD);
            // A further version bump with NestedAddresses failing once shows that the address
            // download failure has its own dialog, and that its retry leaves the manager at the
            // server's row version.
            failOnceThenRetry(login, "NestedAddresses", "addresses_failure", () -> Ui.click(login, R.id.activity_login_login));
            Ui.waitFor("login", login::isFinishing);
            assertEquals(server.data.RowVersion, ApplicationMilanoInTaxi.getAddressManager().getDataRowVersion());
        } finally {
            server.data.Address[0].Name = name;
        }
    }

    /** A new process: the address manager starts empty and reads the private file. */
    private static void restartAddressManager() throws Exception {
        // Replaces the application's static address manager with a new one through reflection, so
        // the next login starts with nothing in memory.
        java.lang.reflect.Field field = ApplicationMilanoInTaxi.class.getDeclaredField("mAddressManager");
        field.setAccessible(true);
        field.set(null, new AddressManager());
        // Clearing the saved login makes the next start open the login screen instead of logging
        // in silently with the stored credentials.
        ApplicationMilanoInTaxi.getSettings().setLoginData(null, null);
    }

    @Test
    public void storedCredentialsLogInSilentlyAndRefusedOnesOpenTheLoginScreen() {
        // With good stored credentials the main container becomes visible and no login screen is
        // started.
        ApplicationMilanoInTaxi.getSettings().setLoginData(SEED_EMAIL, SEED_PASSWORD);
        ActivityMain main = start();
        Ui.waitFor("silent login", () -> main.findViewById(R.id.activity_main_container).isShown());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A stored password the server refuses must lead to the login screen; peek leaves the
        // intent queued for later checks.
        ApplicationMilanoInTaxi.getSettings().setLoginData(SEED_EMAIL, "old password");
        ActivityMain refused = start();
        Ui.waitFor("login screen", () -> shadowOf(refused).peekNextStartedActivity() != null);
        assertEquals(ActivityLogin.class.getName(), shadowOf(refused).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterSessionExpiryTheNextActionLogsInAgainThenRunsKeepingTheServices() {
        ActivityMain main = startAndLogin();
        LinearLayout services = main.findViewById(R.id.activity_main_services_container);
        ((SwitchCompat) services.getChildAt(1)).setChecked(true);
        expireSession();
        // Once the session has run out, the rides button first logs in again, hiding the main
        // container until that login ends, and only then opens the rides screen.
        main.findViewById(R.id.activity_main_rides).performClick();
        assertEquals("logging in again", View.GONE, main.findViewById(R.id.activity_main_container).getVisibility());
        Ui.waitFor("rides after the new login", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ActivityRides.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(main.findViewById(R.id.activity_main_container).isShown());
        // After the new login the service list holds one switch per server service, with the
        // second still on and the first still off.
        assertEquals(server.data.Service.length, services.getChildCount());
        assertTrue(((SwitchCompat) services.getChildAt(1)).isChecked());
        assertFalse(((SwitchCompat) services.getChildAt(0)).isChecked());

        // The rides intent is taken off the queue so the next peek sees only what the menu action
        // starts.
        shadowOf(main).getNextStartedActivity();
        expireSession();
        Ui.menu(main, R.id.menu_modifypassword);
        Ui.waitFor("modify password after the new login", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent modify = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityModifyPassword.class.getName(), modify.getComponent().getClassName());
        // The modify-password intent carries the logged-in client's Id, here the first client on
        // the server.
        assertEquals(server.data.Client.get(0).Id, modify.getIntExtra("clientid", -1));

        // Here the session runs out while the failure dialog is open, so the retry itself must log
        // in again before opening the rides screen.
        failExpireThenRetry(main, "Rides", "rides_failure", () -> Ui.click(main, R.id.activity_main_rides));
        Ui.waitFor("rides after the retry's login", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ActivityRides.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Ui.type(main, R.id.activity_main_autocompleteaddress, "Corso Como");
        Ui.type(main, R.id.activity_main_autocompletestreetnumber, "15");
        // The request retry repeats the whole action; after its new login the test waits for the
        // confirmation dialog to show once more.
        failExpireThenRetry(main, "RequestNew", "requestnew_failure", () -> {
            Ui.click(main, R.id.activity_main_requestnew);
            Ui.press(Ui.dialog(main, "requestnew_confirm"), BUTTON_POSITIVE);
        });
        Ui.waitForDialog(main, "requestnew_confirm");
    }

    @Test
    public void logoutClearsCredentialsAndFormThenOpensTheLoginScreen() {
        ActivityMain main = startAndLogin();
        Ui.type(main, R.id.activity_main_autocompleteaddress, "Via Torino");
        Ui.type(main, R.id.activity_main_autocompletestreetnumber, "2");
        LinearLayout services = main.findViewById(R.id.activity_main_services_container);
        ((SwitchCompat) services.getChildAt(0)).setChecked(true);
        // Logout must clear the stored credentials, empty the address and number fields, turn off
        // the chosen service, hide the main container and open the login screen.
        Ui.menu(main, R.id.menu_logout);
        assertFalse(ApplicationMilanoInTaxi.getSettings().hasLogin());
        assertEquals("", text(main, R.id.activity_main_autocompleteaddress));
        assertEquals("", text(main, R.id.activity_main_autocompletestreetnumber));
        assertFalse(((SwitchCompat) services.getChildAt(0)).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.activity_main_container).getVisibility());
        Ui.next(main, ActivityLogin.class);
    }

    @Test
    public void registerChecksConfirmsAndReturnsTheEmailToTheLoginScreen() {
        ActivityLogin login = Ui.next(start(), ActivityLogin.class);
        // The email typed on the login screen is carried over to the registration form.
        Ui.type(login, R.id.activity_login_email, SEED_EMAIL);
        Ui.click(login, R.id.activity_login_register);
        ActivityRegister register = Ui.next(login, ActivityRegister.class);
        assertEquals(SEED_EMAIL, text(register, R.id.activity_register_email));
        // The email is emptied so the name checks come first: first name, then last name, then the
        // empty email, then the malformed one.
        Ui.type(register, R.id.activity_register_email, "");
        assertCheck(register, R.id.activity_register_register, R.id.activity_register_firstname, R.string.activity_register_firstname_empty);
        Ui.type(register, R.id.activity_register_firstname, "Lucia");
        assertCheck(register, R.id.activity_register_register, R.id.activity_register_lastname, R.string.activity_register_lastname_empty);
        Ui.type(register, R.id.activity_register_lastname, "Mondella");
        assertCheck(register, R.id.activity_register_register, R.id.activity_register_email, R.string.activity_register_email_empty);
        Ui.type(register, R.id.activity_register_email, "lucia.mondella");
        assertCheck(register, R.id.activity_register_register, R.id.activity_register_email, R.string.activity_register_email_bad);

        // The seed email already belongs to a client, so after confirming, the server's refusal
        // appears on the email field.
        Ui.type(register, R.id.activity_register_email, SEED_EMAIL);
        Ui.click(register, R.id.activity_register_register);
        Ui.press(Ui.dialog(register, "register_confirm"), BUTTON_POSITIVE);
        Ui.waitForError(register, R.id.activity_register_email, R.string.activity_register_duplicate_user);

        String email = "lucia.mondella@example.com";
        Ui.type(register, R.id.activity_register_email, email);
        // A new email with Register failing once shows that the retry goes through the
        // confirmation dialog again before the success dialog.
        failOnceThenRetry(register, "Register", "register_failure", () -> {
            Ui.click(register, R.id.activity_register_register);
            Ui.press(Ui.dialog(register, "register_confirm"), BUTTON_POSITIVE);
        });
        Ui.waitForDialog(register, "register_success");
        Ui.press(Ui.dialog(register, "register_success"), BUTTON_NEUTRAL);
        Ui.back(register, login);
        // Closing the success dialog returns to the login screen with the registered email already
        // filled in.
        assertEquals(email, text(login, R.id.activity_login_email));
        // No password is typed on this form, yet the server must now hold one of at least six
        // characters for the new client.
        assertTrue(server.data.Client.stream().anyMatch(c -> c.Email.equals(email) && c.Password.length() >= 6));
    }

    @Test
    public void recoverPasswordChecksAndReturnsTheEmail() {
        // A client of the test's own, so its password can change without touching the seed client.
        TaxiServer.Client client = newClient("renzo.tramaglino@example.com", "filanda1");
        ActivityLogin login = Ui.next(start(), ActivityLogin.class);
        Ui.click(login, R.id.activity_login_recoverpassword);
        ActivityRecoverPassword recover = Ui.next(login, ActivityRecoverPassword.class);
        assertCheck(recover, R.id.activity_recoverpassword_recoverpassword, R.id.activity_recoverpassword_email, R.string.activity_recoverpassword_email_empty);
        Ui.type(recover, R.id.activity_recoverpassword_email, "renzo@");
        assertCheck(recover, R.id.activity_recoverpassword_recoverpassword, R.id.activity_recoverpassword_email, R.string.activity_recoverpassword_email_bad);
        // A well-formed email the server does not know yields the unknown-user error on the email
        // field.
        Ui.type(recover, R.id.activity_recoverpassword_email, "nobody@example.com");
        Ui.click(recover, R.id.activity_recoverpassword_recoverpassword);
        Ui.waitForError(recover, R.id.activity_recoverpassword_email, R.string.activity_recoverpassword_bad_user);

        Ui.type(recover, R.id.activity_recoverpassword_email, client.Email);
        failOnceThenRetry(recover, "RecoverPassword", "recoverpassword_failure", () -> Ui.click(recover, R.id.activity_recoverpassword_recoverpassword));
        Ui.waitForDialog(recover, "recoverpassword_success");
        // Success means the server replaced the client's password; the old one no longer matches.
        assertFalse("filanda1".equals(client.Password));
        Ui.press(Ui.dialog(recover, "recoverpassword_success"), BUTTON_NEUTRAL);
        Ui.back(recover, login);
        assertEquals(client.Email, text(login, R.id.activity_login_email));
    }

    @Test
    public void modifyPasswordChecksRefusalsAndThenTheNewPasswordLogsIn() {
        TaxiServer.Client client = newClient("agnese@example.com", "lecco123");
        ActivityMain main = login(start(), client.Email, client.Password);
        Ui.menu(main, R.id.menu_modifypassword);
        ActivityModifyPassword modify = Ui.next(main, ActivityModifyPassword.class);
        assertEquals(client.Id, modify.getIntent().getIntExtra("clientid", -1));
        // Local checks run in field order: old password empty, new password empty, confirmation
        // empty, then confirmation not equal to the new password.
        assertCheck(modify, R.id.activity_modifypassword_modifypassword, R.id.activity_modifypassword_oldpassword, R.string.activity_modifypassword_oldpassword_empty);
        Ui.type(modify, R.id.activity_modifypassword_oldpassword, "wrong1");
        assertCheck(modify, R.id.activity_modifypassword_modifypassword, R.id.activity_modifypassword_newpassword, R.string.activity_modifypassword_newpassword_empty);
        Ui.type(modify, R.id.activity_modifypassword_newpassword, "abc");
        assertCheck(modify, R.id.activity_modifypassword_modifypassword, R.id.activity_modifypassword_confirmpassword, R.string.activity_modifypassword_confirmpassword_empty);
        Ui.type(modify, R.id.activity_modifypassword_confirmpassword, "abd");
        assertCheck(modify, R.id.activity_modifypassword_modifypassword, R.id.activity_modifypassword_confirmpassword, R.string.activity_modifypassword_confirmpassword_bad);

        Ui.type(modify, R.id.activity_modifypassword_confirmpassword, "abc");
        // With all local checks passed, a wrong old password is refused by the server and marked
        // on the old-password field.
        Ui.click(modify, R.id.activity_modifypassword_modifypassword);
        Ui.waitForError(modify, R.id.activity_modifypassword_oldpassword, R.string.activity_modifypassword_bad_user);
        Ui.type(modify, R.id.activity_modifypassword_oldpassword, "lecco123");
        // With the right old password the server still refuses the new one, and that error lands
        // on the new-password field.
        Ui.click(modify, R.id.activity_modifypassword_modifypassword);
        Ui.waitForError(modify, R.id.activity_modifypassword_newpassword, R.string.activity_modifypassword_bad_newpassword);

        Ui.type(modify, R.id.activity_modifypassword_newpassword, "bergamo45");
        Ui.type(modify, R.id.activity_modifypassword_confirmpassword, "bergamo45");
        // A valid pair with ModifyPassword failing once shows that the retry reaches the success
        // dialog, whose button closes the screen with RESULT_OK.
        failOnceThenRetry(modify, "ModifyPassword", "modifypassword_failure", () -> Ui.click(modify, R.id.activity_modifypassword_modifypassword));
        Ui.waitForDialog(modify, "modifypassword_success");
        Ui.press(Ui.dialog(modify, "modifypassword_success"), BUTTON_NEUTRAL);
        assertTrue(modify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        Ui.back(modify, main);

        // Logging out and in again with the new password shows the server kept the change.
        Ui.menu(main, R.id.menu_logout);
        login(main, client.Email, "bergamo45");
        assertTrue(main.findViewById(R.id.activity_main_container).isShown());
    }
}
