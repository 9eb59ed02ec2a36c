/*
 * Builds result objects directly from Gson-parsed responses or from exceptions, with no screen
 * involved, and checks their success flag and error text. Code -4 counts as success for a cancel
 * result but not for a new-request result. A refused code exposes its description and a directions
 * response exposes its status string. A ConnectException maps to the no-connection resource
 * string, while a SocketTimeoutException keeps its own message.
 */
package it.selbera.milanointaxi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.net.ConnectException;

import it.selbera.milanointaxi.client.api.DirectionsRequest;
import it.selbera.milanointaxi.client.api.DirectionsResponse;
import it.selbera.milanointaxi.client.api.DirectionsResult;
import it.selbera.milanointaxi.client.api.RequestCancelResponse;
import it.selbera.milanointaxi.client.api.RequestCancelResult;
import it.selbera.milanointaxi.client.api.RequestNewResponse;
import it.selbera.milanointaxi.client.api.RequestNewResult;

/** The rules every task's outcome goes through. */
public class ResultTest extends AppTest {

    /**
     * Gson's fromJson reads strings leniently, which is why the unquoted keys and single-quoted
     * values in these literals parse.
     */
    private static <T> T parse(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    @Test
    public void codeMinusFourCountsAsDoneOnlyForRideTransactions() {
        RequestCancelResult late = new RequestCancelResult(null, parse("{Result:{Code:-4,Description:'tardi'}}", RequestCancelResponse.class));
        assertTrue(late.success);
        RequestCancelResult refused = new RequestCancelResult(null, parse("{Result:{Code:-2,Description:'no'}}", RequestCancelResponse.class));
        assertFalse(refused.success);
        assertEquals("no", refused.error);
        assertFalse(new RequestNewResult(null, parse("{Result:{Code:-4,Description:'tardi'}}", RequestNewResponse.class)).success);
    }

    @Test
    public void errorsReadTheDescriptionTheStatusOrTheConnection() {
        DirectionsResult denied = new DirectionsResult(null, parse("{status:'REQUEST_DENIED'}", DirectionsResponse.class));
        assertFalse(denied.success);
        assertEquals("REQUEST_DENIED", denied.error);
        RequestNewResult offline = new RequestNewResult(null, new ConnectException("refused"));
        assertEquals(ApplicationMilanoInTaxi.getContext().getString(R.string.exception_NoConnection), offline.error);
        assertEquals("timeout", new DirectionsResult((DirectionsRequest) null, new java.net.SocketTimeoutException("timeout")).error);
    }
}
