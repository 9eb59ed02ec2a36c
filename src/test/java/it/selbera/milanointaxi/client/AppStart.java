/*
 * Runs the app's launch path once and prints to standard output each screen's title and the text
 * of every visible TextView, with the hint in brackets when a view is empty and the error after
 * "!". The welcome screen is passed and the login screen printed; a login is attempted only when
 * the login.email property is set. The method asserts nothing, so it reports what the screens show
 * instead of checking it.
 */
package it.selbera.milanointaxi.client;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the app in its host (README): the manifest's launcher activity under its Application,
 * then prints what each screen shows. With -Dlogin.email and -Dlogin.password it logs in.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("API: " + ApplicationMilanoInTaxi.API_URL);
        AppTest.grantPermissions();
        ActivityMain main = Ui.build(ActivityMain.class, null);
        ActivityWelcome welcome = Ui.next(main, ActivityWelcome.class);
        report(welcome);
        Ui.click(welcome, R.id.activity_welcome_continue);
        Ui.back(welcome, main);
        ActivityLogin login = Ui.next(main, ActivityLogin.class);
        report(login);
        // Without login.email the run stops at the printed login screen.
        String email = System.getProperty("login.email");
        if (email == null)
            return;
        Ui.type(login, R.id.activity_login_email, email);
        Ui.type(login, R.id.activity_login_password, System.getProperty("login.password"));
        Ui.click(login, R.id.activity_login_login);
        // Waits for any of the three ways a login attempt can end: the screen finishing, the
        // failure dialog, or an error on the email field.
        Ui.waitFor("login", () -> login.isFinishing() || Ui.dialog(login, "login_failure") != null || Ui.error(login, R.id.activity_login_email) != null);
        // A login that did not finish is printed again so its error or dialog shows up in the
        // output.
        if (!login.isFinishing()) {
            report(login);
            return;
        }
        Ui.back(login, main);
        report(main);
        // The number of addresses loaded after login shows whether the address download took
        // place.
        System.out.println("  addresses loaded: " + ApplicationMilanoInTaxi.getAddressManager().getAddresses().length);
    }

    private static void report(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        report(activity.getWindow().getDecorView());
    }

    private static void report(View view) {
        // isShown is false for every descendant of a hidden view, so a hidden subtree is skipped
        // as a whole.
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text is replaced by the hint in brackets, so empty fields still say what
            // they are.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown + (text.getError() == null ? "" : "  ! " + text.getError()));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                report(((ViewGroup) view).getChildAt(i));
    }
}
