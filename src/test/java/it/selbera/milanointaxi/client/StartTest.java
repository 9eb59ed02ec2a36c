/*
 * Checks app start-up. The first test expects main to open the login screen flagged with a "main"
 * extra, with the email field visible and white text readable on the toolbar. The second feeds
 * permission results into main by hand. A partial denial shows the "permissiondenied_confirm"
 * dialog, whose positive button requests the permissions again. After a full denial, its negative
 * button finishes main with RESULT_CANCELED.
 */
package it.selbera.milanointaxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void welcomeThenPermissionsThenLogin() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationMilanoInTaxi);
        ActivityMain main = start();
        ActivityLogin login = Ui.next(main, ActivityLogin.class);
        assertTrue(login.getIntent().getBooleanExtra("main", false));
        assertTrue(login.findViewById(R.id.activity_login_email).isShown());
        // The cast holds only while the toolbar background is a plain ColorDrawable; any other
        // drawable fails here with ClassCastException.
        int bar = ((android.graphics.drawable.ColorDrawable) login.findViewById(R.id.toolbar).getBackground()).getColor();
        // calculateContrast returns a ratio from 1 to 21 and throws IllegalArgumentException if
        // the background color is translucent.
        assertTrue("white title readable on the toolbar", androidx.core.graphics.ColorUtils.calculateContrast(android.graphics.Color.WHITE, bar) >= 4.5);
    }

    @Test
    public void deniedPermissionShowsDialogThatAsksAgainOrLeaves() {
        ActivityMain main = launch();
        // The request object is kept so it can be compared by reference once the dialog's positive
        // button is pressed.
        Object request = shadowOf(main).getLastRequestedPermission();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // One grant and one denial are passed; a single denial is enough to bring up the dialog.
        main.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        AlertDialog dialog = Ui.dialog(main, "permissiondenied_confirm");
        assertNotNull(dialog);
        Ui.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // assertNotSame compares references, so this passes only if a new permission request was
        // recorded after the positive button.
        assertNotSame("asked again", request, shadowOf(main).getLastRequestedPermission());
        main.onRequestPermissionsResult(1, asked, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        // With both permissions denied, the same dialog appears again; its negative button ends
        // main rather than asking once more.
        Ui.press(Ui.dialog(main, "permissiondenied_confirm"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }
}
