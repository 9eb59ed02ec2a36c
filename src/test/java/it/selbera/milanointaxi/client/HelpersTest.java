/*
 * Calls public helpers directly: WebApiClient's JSON get and post against TaxiServer,
 * percent-encoding of route values by WebApiClient and OkHttpWebApiClient, response decoding for
 * gzip and deflate, SearchListArrayAdapter filtering, and the extended date and time pickers. Two
 * tests start their own com.sun HttpServer on a free local port, to see exactly which path the
 * client sends or to reply with a chosen Content-Encoding, and stop it in finally. The picker test
 * records what each listener reports in one list and compares the whole sequence at the end.
 */
package it.selbera.milanointaxi.client;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import it.selbera.milanointaxi.client.api.HttpContentEncodingException;
import it.selbera.milanointaxi.client.api.HttpStatusException;
import it.selbera.milanointaxi.client.api.LoginRequest;
import it.selbera.milanointaxi.client.api.LoginResponse;
import it.selbera.milanointaxi.client.api.OkHttpWebApiClient;
import it.selbera.milanointaxi.client.api.ServicesResponse;
import it.selbera.milanointaxi.client.api.WebApiClient;
import it.selbera.milanointaxi.client.api.WebApiParameter;

/** Public helpers that nothing in the app calls yet, each from one short caller. */
public class HelpersTest extends AppTest {

    /**
     * The app's own Gson, so requests and responses are (de)serialized exactly as the app does it.
     */
    private static final Gson GSON = ApplicationMilanoInTaxi.getGson();

    @Test
    public void webApiClientGetsAndPostsJsonAgainstTheServer() throws Exception {
        List<WebApiParameter> route = Arrays.asList(new WebApiParameter("ChannelType", "App"),
                new WebApiParameter("LanguageId", "it"), new WebApiParameter("ClientId", "1"));
        // The route values go into the URL path, as the echo test below shows; the reply must list
        // as many services as the server holds.
        ServicesResponse services = WebApiClient.get(server.apiUrl() + "Services", null, null, 5000, 5000, route, GSON, ServicesResponse.class, false);
        assertEquals(server.data.Service.length, services.Service.length);
        assertEquals("Monovolume", services.Service[2].Name);
        LoginResponse login = WebApiClient.post(server.apiUrl() + "Login", null, null, 5000, 5000, new LoginRequest(SEED_EMAIL, SEED_PASSWORD), GSON, LoginResponse.class, false);
        assertEquals(Integer.valueOf(1), login.ClientId);
        try {
            // An endpoint the server does not serve answers 404, which the client raises as
            // HttpStatusException carrying that status.
            WebApiClient.get(server.apiUrl() + "Taxi", null, null, 5000, 5000, route, GSON, String.class, false);
            fail();
        } catch (HttpStatusException e) {
            assertEquals(404, e.Status);
        }
    }

    @Test
    public void routeAndQueryValuesAreEncodedOnce() throws Exception {
        // Port 0 lets the system pick a free port; the handler sends back the raw path so the test
        // sees the encoding as it went over the wire.
        HttpServer echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        echo.createContext("/", exchange -> {
            byte[] path = exchange.getRequestURI().getRawPath().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, path.length);
            exchange.getResponseBody().write(path);
            exchange.close();
        });
        echo.start();
        String base = "http://localhost:" + echo.getAddress().getPort() + "/route";
        List<WebApiParameter> values = Arrays.asList(new WebApiParameter("Address", "Via Nirone/7 è@"));
        try {
            // Each value is encoded exactly once: space as %20, the slash as %2F so it stays
            // inside one path segment, the accented letter as its UTF-8 bytes and @ as %40;
            // encoding twice would show up as %25.
            assertEquals("/route/Via%20Nirone%2F7%20%C3%A8%40", OkHttpWebApiClient.get(base, null, null, 5000, 5000, values, GSON, String.class, false));
            assertEquals("/route/Via%20Nirone%2F7%20%C3%A8%40", WebApiClient.get(base, null, null, 5000, 5000, values, GSON, String.class, false));
        } finally {
            echo.stop(0);
        }
        // In the query string the same value uses + for spaces instead of %20.
        assertEquals(base + "?Address=Via+Nirone%2F7+%C3%A8%40", WebApiClient.buildQueryStringUrl(base, values).toString());
    }

    @Test
    public void webApiClientDecodesGzipAndDeflateAndRefusesOtherEncodings() throws Exception {
        HttpServer encodings = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        encodings.createContext("/", exchange -> {
            // The path after the leading slash names the encoding that the reply claims and, for
            // gzip and deflate, actually uses.
            String encoding = exchange.getRequestURI().getPath().substring(1);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // try-with-resources closes the compressor, which writes its trailer, before
            // body.size() is read for the content length.
            try (OutputStream out = encoding.equals("gzip") ? new GZIPOutputStream(body) : encoding.equals("deflate") ? new DeflaterOutputStream(body) : body) {
                out.write(("{\"Result\":{\"Code\":0,\"Description\":\"" + encoding + "\"}}").getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Encoding", encoding);
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        encodings.start();
        String base = "http://localhost:" + encodings.getAddress().getPort() + "/";
        try {
            assertEquals("gzip", WebApiClient.get(base + "gzip", null, null, 5000, 5000, null, GSON, ServicesResponse.class, false).Result.Description);
            assertEquals("deflate", WebApiClient.post(base + "deflate", null, null, 5000, 5000, "{}", GSON, ServicesResponse.class, false).Result.Description);
            try {
                // The br reply is labelled but left uncompressed; the client must refuse it with
                // HttpContentEncodingException naming the encoding.
                WebApiClient.get(base + "br", null, null, 5000, 5000, null, GSON, String.class, false);
                fail();
            } catch (HttpContentEncodingException e) {
                assertEquals("br", e.Encoding);
            }
        } finally {
            encodings.stop(0);
        }
    }

    @Test
    public void searchListFilterKeepsTheNullEntryFirstAndIgnoresCase() {
        // The last argument is an extra entry placed at position zero that the filter keeps.
        SearchListArrayAdapter<String> adapter = new SearchListArrayAdapter<>(RuntimeEnvironment.getApplication(),
                R.layout.activity_search_list_item, new String[] { "Milano", "Roma", "Monza" }, "Nessuna");
        // Filtering runs asynchronously, so the count is awaited; only Milano contains "mi"
        // ignoring case, which with the first entry gives two.
        adapter.getFilter().filter("mI");
        Ui.waitFor("filter", () -> adapter.getCount() == 2);
        assertEquals("Nessuna", adapter.getItem(0));
        assertEquals("Milano", adapter.getItem(1));
        // An empty filter brings back all three names plus the first entry, four in all.
        adapter.getFilter().filter("");
        Ui.waitFor("filter", () -> adapter.getCount() == 4);
        assertEquals(0, adapter.getPosition("Nessuna"));
    }

    @Test
    public void pickersReportSetAndClearThroughTheirListenersAndDismissNothing() {
        // ActivityHelp only serves as the host activity the dialogs need.
        ActivityHelp host = Ui.build(ActivityHelp.class, null);
        List<String> reported = new ArrayList<>();
        DatePickerDialogExtended date = new DatePickerDialogExtended(host, new DatePickerDialogExtended.OnDateSetListener() {
            public void onDateSet(int year, int month, int day) { reported.add(year + "-" + month + "-" + day); }
            public void onDateClear() { reported.add("date cleared"); }
        }, 2026, 11, 17);
        date.show();
        date.getDatePicker().updateDate(2027, 0, 5);
        // Positive reports the picked date, neutral reports a clear, and negative reports nothing,
        // so the expected list holds only four entries.
        date.getButton(BUTTON_POSITIVE).performClick();
        // Each click's handling is posted to the main looper, so it is run before the next show.
        Ui.idle();
        date.show();
        date.getButton(BUTTON_NEUTRAL).performClick();
        Ui.idle();
        date.show();
        date.getButton(BUTTON_NEGATIVE).performClick();
        Ui.idle();

        TimePickerDialogExtended time = new TimePickerDialogExtended(host, new TimePickerDialogExtended.OnTimeSetListener() {
            public void onTimeSet(int hour, int minute) { reported.add(hour + ":" + minute); }
            public void onTimeClear() { reported.add("time cleared"); }
        }, 8, 45);
        time.show();
        time.updateTime(21, 30);
        time.getButton(BUTTON_POSITIVE).performClick();
        Ui.idle();
        time.show();
        time.getButton(BUTTON_NEUTRAL).performClick();
        Ui.idle();
        time.show();
        time.getButton(BUTTON_NEGATIVE).performClick();
        Ui.idle();
        Ui.idle();
        assertEquals(Arrays.asList("2027-0-5", "date cleared", "21:30", "time cleared"), reported);
        // The last button press leaves both dialogs closed.
        assertTrue(!time.isShowing() && !date.isShowing());
    }
}
