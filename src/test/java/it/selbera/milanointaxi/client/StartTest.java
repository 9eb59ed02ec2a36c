package it.selbera.milanointaxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    private ActivityMain startThroughWelcome() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationMilanoInTaxi);
        ActivityWelcome welcome = Ui.next(main, ActivityWelcome.class);
        Ui.click(welcome, R.id.activity_welcome_continue);
        Ui.back(welcome, main);
        return main;
    }

    @Test
    public void welcomeThenPermissionsThenLogin() {
        grantPermissions();
        ActivityMain main = startThroughWelcome();
        ActivityLogin login = Ui.next(main, ActivityLogin.class);
        assertTrue(login.getIntent().getBooleanExtra("main", false));
        assertTrue(login.findViewById(R.id.activity_login_email).isShown());
    }

    @Test
    public void deniedPermissionShowsDialogThatAsksAgainOrLeaves() {
        ActivityMain main = startThroughWelcome();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        main.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        AlertDialog dialog = Ui.dialog(main, "permissiondenied_confirm");
        assertNotNull(dialog);
        Ui.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        Ui.press(Ui.dialog(main, "permissiondenied_confirm"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }
}
