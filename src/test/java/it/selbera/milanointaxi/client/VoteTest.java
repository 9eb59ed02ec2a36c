/*
 * Reaches the vote screen by requesting a ride, cancelling it once the cancel control shows, and
 * following the finished ride screen to ActivityVote. It then drives the vote form. Sending with
 * no stars shows a "vote_empty" dialog. Two stars, unlike four, reveal a reason field that must be
 * filled from a picker listing the server's VoteReason entries before sending is accepted. The
 * send goes through failOnceThenRetry with the "vote_failure" tag. The "vote_success" dialog's
 * neutral button then finishes with RESULT_OK, and the server holds a vote of 2 for the ride.
 */
package it.selbera.milanointaxi.client;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

public class VoteTest extends AppTest {

    /** A ride cancelled on acceptance, which ends on the vote screen. */
    private ActivityVote voteScreen() {
        server.data.Settings.AcceptDelay = 1500;
        ActivityRide ride = requestRide(startAndLogin(), "Via Torino", "61");
        // The cancel control is polled until it shows, because the acceptance arrives while the
        // looper runs; clicking earlier would fail Ui.click's isShown check.
        Ui.waitFor("acceptance", () -> ride.findViewById(R.id.fragment_ride_dialog_cancel).isShown());
        Ui.click(ride, R.id.fragment_ride_dialog_cancel);
        // Ui.next needs the ride screen to have started ActivityVote, so its finish is awaited
        // first.
        Ui.waitFor("end", ride::isFinishing);
        return Ui.next(ride, ActivityVote.class);
    }

    @Test
    public void voteShowsThePromptAsksAReasonForTwoStarsAndIsSent() {
        ActivityVote vote = voteScreen();
        // The ride id is read from the vote screen's extra so the stored vote can be looked up on
        // the server at the end.
        int rideId = ((ExtraActivityVote) vote.getIntent().getParcelableExtra("extra")).RideId;
        assertEquals(server.data.VotePrompt, ((TextView) vote.findViewById(R.id.activity_vote_description)).getText().toString());

        Ui.click(vote, R.id.activity_vote_vote);
        assertEquals(vote.getString(R.string.activity_vote_value_empty), Ui.message(Ui.dialog(vote, "vote_empty")));
        Ui.press(Ui.dialog(vote, "vote_empty"), BUTTON_NEUTRAL);

        RatingBar stars = vote.findViewById(R.id.activity_vote_value);
        // Four stars keep the reason container hidden and two show it, so the point where a reason
        // is asked for lies between those ratings.
        stars.setRating(4);
        assertFalse(vote.findViewById(R.id.activity_vote_reason_container).isShown());
        stars.setRating(2);
        assertTrue(vote.findViewById(R.id.activity_vote_reason_container).isShown());
        // With two stars and an empty reason, sending sets an error on the reason field instead of
        // showing a dialog.
        Ui.click(vote, R.id.activity_vote_vote);
        assertEquals(vote.getString(R.string.activity_vote_reason_empty), String.valueOf(Ui.error(vote, R.id.activity_vote_reason)));

        View reason = vote.findViewById(R.id.activity_vote_reason);
        // The picker is opened by a raw ACTION_UP event at (0,0), as a finger lift reaches the
        // field; the idle that follows lets the "reason" dialog fragment be added before it is
        // looked up.
        reason.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Ui.idle();
        DialogFragment picker = (DialogFragment) vote.getSupportFragmentManager().findFragmentByTag("reason");
        ListView reasons = picker.getDialog().findViewById(R.id.dialog_list_listview);
        // The picker shows one row per server reason.
        assertEquals(server.data.VoteReason.length, reasons.getAdapter().getCount());
        // Picking position 2 must write "Auto sporca" into the field and clear the earlier error.
        shadowOf(reasons).performItemClick(2);
        Ui.idle();
        assertEquals("Auto sporca", ((TextView) reason).getText().toString());
        assertNull(Ui.error(vote, R.id.activity_vote_reason));

        failOnceThenRetry(vote, "Vote", "vote_failure", () -> Ui.click(vote, R.id.activity_vote_vote));
        Ui.waitForDialog(vote, "vote_success");
        Ui.press(Ui.dialog(vote, "vote_success"), BUTTON_NEUTRAL);
        assertTrue(vote.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(vote).getResultCode());
        // The server stores the star value 2, boxed as an Integer, under the ride id read at the
        // start.
        assertEquals(Integer.valueOf(2), server.voteOf(rideId));
    }
}
