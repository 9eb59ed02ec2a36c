/*
 * Checks two app-wide paths. The help screen opens from the main menu and closes through the
 * toolbar's home item with no result set. The uncaught-exception handler installed by the
 * application's onCreate must save the stack trace to a file under the files directory, post a
 * JSON report to the server, and then pass the exception on to the handler that was installed
 * before it.
 */
package it.selbera.milanointaxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class HelpAndCrashTest extends AppTest {

    @Test
    public void helpOpensFromTheMenuAndGoesBack() {
        ActivityMain main = startAndLogin();
        Ui.menu(main, R.id.menu_help);
        ActivityHelp help = Ui.next(main, ActivityHelp.class);
        assertTrue(help.findViewById(R.id.activity_help_message).isShown());
        // android.R.id.home is the toolbar's navigation arrow; pressing it must finish the screen
        // with RESULT_CANCELED.
        Ui.menu(help, android.R.id.home);
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(help).getResultCode());
        Ui.back(help, main);
        assertTrue(main.findViewById(R.id.activity_main_container).isShown());
    }

    @Test
    public void uncaughtExceptionIsSavedAndReportedThenThePreviousHandlerRuns() throws Exception {
        // The process-wide handler is saved and put back in finally, so later tests do not inherit
        // the recording handler.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> previous = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> previous.set(ex));
        try {
            RuntimeEnvironment.getApplication().onCreate(); // the app's handler wraps the one above
            // The report count is taken first, so the new report's index in server.crashes is
            // known.
            int reports = server.crashes.size();
            IllegalStateException crash = new IllegalStateException("guasto al tassametro");
            Thread thread = new Thread(() -> { throw crash; });
            thread.start();
            // The default handler runs on the failing thread before it ends, so once join returns
            // the file, the report and the recorded exception are all in place.
            thread.join();

            assertSame(crash, previous.get());
            File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Logs/MilanoInTaxi.StackTrace.txt");
            assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("guasto al tassametro"));
            assertEquals(reports + 1, server.crashes.size());
            JsonObject report = JsonParser.parseString(server.crashes.get(reports)).getAsJsonObject();
            // The report's StackTrace starts with the exception's class and message, and its Info
            // block names the app's package.
            assertTrue(report.get("StackTrace").getAsString().startsWith("java.lang.IllegalStateException: guasto al tassametro"));
            assertEquals("it.selbera.milanointaxi.client", report.getAsJsonObject("Info").get("PackageIdentifier").getAsString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
