package it.selbera.milanointaxi.client;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import stubserver.TaxiServer;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests that run the app against the stand-in server. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    protected static final String SEED_EMAIL = "mario.rossi@example.com";
    protected static final String SEED_PASSWORD = "taxi2024";

    protected TaxiServer server;
    private static TaxiServer.Settings defaults;

    /** A process holds one settings instance; each test is a new process for the app. */
    @Before
    public void newProcess() throws Exception {
        Field instance = SettingsMilanoInTaxi.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = TaxiServer.shared();
        server.failing.clear();
        if (defaults == null)
            defaults = copy(server.data.Settings, new TaxiServer.Settings());
        else
            copy(defaults, server.data.Settings);
    }

    @After
    public void endProcess() {
        Ui.finishAll();
    }

    private static TaxiServer.Settings copy(TaxiServer.Settings from, TaxiServer.Settings to) throws IllegalAccessException {
        for (Field field : TaxiServer.Settings.class.getFields())
            field.set(to, field.get(from));
        return to;
    }

    /** A client of the server's own, so that a test may change it. */
    protected TaxiServer.Client newClient(String email, String password) {
        TaxiServer.Client client = new TaxiServer.Client();
        client.Email = email;
        client.Password = password;
        synchronized (server) {
            client.Id = server.data.Client.size() + 1000;
            server.data.Client.add(client);
        }
        return client;
    }

    protected static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    /** Launches the app and goes past the welcome screen, with the permissions granted. */
    protected static ActivityMain start() {
        grantPermissions();
        return launch();
    }

    /** Launches the app and goes past the welcome screen. */
    protected static ActivityMain launch() {
        ActivityMain main = Ui.build(ActivityMain.class, null);
        ActivityWelcome welcome = Ui.next(main, ActivityWelcome.class);
        Ui.click(welcome, R.id.activity_welcome_continue);
        Ui.back(welcome, main);
        return main;
    }

    /** Logs in on the login screen the app opened and returns to the main screen. */
    protected static ActivityMain login(ActivityMain main, String email, String password) {
        ActivityLogin login = Ui.next(main, ActivityLogin.class);
        Ui.type(login, R.id.activity_login_email, email);
        Ui.type(login, R.id.activity_login_password, password);
        Ui.click(login, R.id.activity_login_login);
        Ui.waitFor("login chain", login::isFinishing);
        Ui.back(login, main);
        return main;
    }

    protected static ActivityMain startAndLogin() {
        return login(start(), SEED_EMAIL, SEED_PASSWORD);
    }

    /** The server method fails once: the action ends in its failure dialog, whose retry is pressed. */
    protected void failOnceThenRetry(androidx.fragment.app.FragmentActivity activity, String method, String failure, Runnable action) {
        server.failing.add(method);
        action.run();
        Ui.waitForDialog(activity, failure);
        server.failing.clear();
        Ui.press(Ui.dialog(activity, failure), android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** The same, with the session of the last login running out while the failure dialog is open. */
    protected void failExpireThenRetry(androidx.fragment.app.FragmentActivity activity, String method, String failure, Runnable action) {
        failOnceThenRetry(activity, method, failure, () -> {
            action.run();
            Ui.waitForDialog(activity, failure);
            expireSession();
        });
    }

    /** Lets the session of the last login run out. */
    protected void expireSession() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(server.data.Settings.ClientSessionTimeout + 1));
    }

    /** Types the pickup, asks for a taxi and confirms; returns the ride screen the app opens. */
    protected static ActivityRide requestRide(ActivityMain main, String address, String number) {
        return requestRide(main, address, number, null);
    }

    /** The same, checking the confirm dialog's text when one is given. */
    protected static ActivityRide requestRide(ActivityMain main, String address, String number, String confirm) {
        Ui.type(main, R.id.activity_main_autocompleteaddress, address);
        Ui.type(main, R.id.activity_main_autocompletestreetnumber, number);
        Ui.click(main, R.id.activity_main_requestnew);
        if (confirm != null)
            org.junit.Assert.assertEquals(confirm, Ui.message(Ui.dialog(main, "requestnew_confirm")));
        Ui.press(Ui.dialog(main, "requestnew_confirm"), android.content.DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor("ride screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return Ui.next(main, ActivityRide.class);
    }
}
