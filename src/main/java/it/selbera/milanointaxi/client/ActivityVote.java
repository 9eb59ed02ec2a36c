/*
 * Collects a rating for a ride and submits it through TaskVote. For ratings of two or less it also
 * requires a reason picked from a list. The ride data comes from the "extra" parcelable. The Vote
 * button runs validation, then builds a VoteRequest, cancels any earlier task, shows progress and
 * starts a new TaskVote. That task's listener routes the result to a success or a failure dialog.
 * Retry in the failure dialog repeats the attempt, and dismissing the success dialog hands control
 * to onDone. Only the selected reason is saved explicitly across recreation.
 */
package it.selbera.milanointaxi.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.client.api.VoteReason;
import it.selbera.milanointaxi.client.api.VoteRequest;
import it.selbera.milanointaxi.client.api.VoteResponse;
import it.selbera.milanointaxi.client.api.VoteResult;

public class ActivityVote extends ActivityMilanoInTaxi {
	private ExtraActivityVote mExtra;
	private RatingBar mValue;
	private View mReasonContainer;
	private EditText mReason;
	private Button mVote;
	private Button mDoNotVote;
	private TaskVote mTaskVote;
	private VoteReason mSelectedReason;
	private TextView mDescription;

	/**
	 * Supplies the list that ReasonPickerFragment shows; the fragment reaches it through its host
	 * activity.
	 */
	public VoteReason[] getVoteReasons() {
		return mExtra.VoteReason;
	}

	/**
	 * The VoteReason.NULL sentinel clears both the stored selection and the field text. Any other
	 * reason is stored and shown through its toString. In both cases any error mark on the field
	 * is cleared.
	 */
	public void onVoteReasonSet(VoteReason reason) {
		boolean isNull = VoteReason.NULL.equals(reason);
		mSelectedReason = (isNull ? null : reason);
		mReason.setText(isNull ? null : reason.toString());
		ApplicationMilanoInTaxi.resetFormFieldError(mReason, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the extra there is no ride to vote on, so the activity finishes and returns
		// before any view is bound.
		mExtra = getIntent().getParcelableExtra("extra");
		if (mExtra == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_vote);
		setTitle(R.string.activity_title);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

		mDescription = (TextView) findViewById(R.id.activity_vote_description);
		mDescription.setText(mExtra.VotePrompt);

		mValue = (RatingBar) findViewById(R.id.activity_vote_value);
		mValue.setOnRatingBarChangeListener(mValueOnRatingBarChangeListener);

		mReasonContainer = findViewById(R.id.activity_vote_reason_container);
		mReason = (EditText) findViewById(R.id.activity_vote_reason);
		mReason.setOnTouchListener(mReasonOnTouchListener);

		mVote = (Button) findViewById(R.id.activity_vote_vote);
		mVote.setOnClickListener(mVoteOnClickListener);

		mDoNotVote = (Button) findViewById(R.id.activity_vote_donotvote);
		mDoNotVote.setOnClickListener(mDoNotVoteOnClickListener);

		// A fresh start resets the rating to zero and clears the reason. On recreation only
		// mSelectedReason is restored here; the reason field's text is not rewritten by this code.
		if (savedInstanceState == null) {
			mValue.setRating(0);
			onVoteReasonSet(VoteReason.NULL);
		}
		else {
			InstanceStateActivityVote state = savedInstanceState.getParcelable("state");
			// The bundle is expected to hold "state" because onSaveInstanceState always writes it.
			mSelectedReason = state.VoteReason;
		}

	}

	private InstanceStateActivityVote getCurrentInstanceState() {
		return new InstanceStateActivityVote(mSelectedReason);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("state", getCurrentInstanceState());
		super.onSaveInstanceState(outState);
	}

	private final RatingBar.OnRatingBarChangeListener mValueOnRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			// The reason field is shown only for ratings that need one. For example, 3 stars hides
			// it and 2 stars shows it.
			mReasonContainer.setVisibility(hasReason() ? View.VISIBLE : View.GONE);
		}
	};

	private final View.OnTouchListener mReasonOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The picker opens on ACTION_UP. Returning false lets the EditText still handle the
			// touch itself.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ReasonPickerFragment dialog = new ReasonPickerFragment();
				showDialogFragmentSafe(dialog, "reason");
			}
			return false;
		}
	};

	/**
	 * Reads its items from the host activity and reports the chosen one back through onSet to
	 * onVoteReasonSet. It is a public static class so the fragment manager can recreate it without
	 * an outer instance.
	 */
	public static class ReasonPickerFragment extends DialogFragment implements DialogList.OnDialogListSetListener<VoteReason> {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ActivityVote activity = (ActivityVote) getActivity();
			return new DialogList<VoteReason>(
					activity,
					activity.getString(R.string.activity_vote_reason_dialog_title),
					null,
					activity.getVoteReasons(),
					this,
					null
			);
		}

		@Override
		public void onSet(VoteReason item) {
			((ActivityVote) getActivity()).onVoteReasonSet(item);
		}
	}

	/**
	 * The rating is truncated to an int, so 2.5 becomes 2 and counts as needing a reason. Zero
	 * also counts, but onVoteValidate rejects zero before it checks for a reason.
	 */
	private boolean hasReason() {
		int value = (int) mValue.getRating();
		return (value <= 2);
	}

	/**
	 * Checks run in order and only the first failure is reported. A zero rating shows a dialog. A
	 * required reason that is missing marks the reason field instead. The method returns true only
	 * when neither applies.
	 */
	private boolean onVoteValidate() {
		String title = null;
		String message = null;
		EditText field = null;

		int value = (int) mValue.getRating();

		if (value == 0) {
			title = getString(R.string.alert);
			message = getString(R.string.activity_vote_value_empty);
		}

		if (title == null && hasReason()) {
			if (mSelectedReason == null) {
				title = getString(R.string.alert);
				message = getString(R.string.activity_vote_reason_empty);
				field = mReason;
			}
		}

		if (message != null) {
			if (field != null) {
				ApplicationMilanoInTaxi.showFormFieldError(field, null, title, message);
			}
			else {
				showDialogFragmentSafe(VoteEmptyDialogFragment.newInstance(message), "vote_empty");
			}
			return false;
		}

		return true;
	}

	/**
	 * A non-cancelable notice for a missing rating. The message travels in the arguments so a
	 * recreated fragment can show it again.
	 */
	public static class VoteEmptyDialogFragment extends DialogFragment {
		public static VoteEmptyDialogFragment newInstance(String message) {
			VoteEmptyDialogFragment f = new VoteEmptyDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			f.setArguments(args);
			f.setCancelable(false);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setNeutralButton(
							R.string.activity_vote_value_empty_dismiss,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dismiss();
								}
							}
					)
					.create();
		}
	}

	private View.OnClickListener mVoteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onVote();
		}
	};

	private View.OnClickListener mDoNotVoteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private void onVote() {
		if (!onVoteValidate()) {
			return;
		}
		onVoteAttempt();
	}

	private void onVoteAttempt() {
		// The reason id is sent only when the rating needs one. For a 4-star vote, any reason
		// picked earlier is sent as null.
		VoteRequest request = new VoteRequest(
				mExtra.ClientId, // ClientId
				mExtra.RideId, // RideId
				(int) mValue.getRating(),
				hasReason() ? mSelectedReason.Id : null
		);

		// Cancelling first means a retry from the failure dialog does not leave an earlier task
		// running alongside the new one.
		onVoteCancel();

		startProgress();

		mTaskVote = new TaskVote(getActivity(), mTaskVoteListener);
		mTaskVote.run(request);
	}

	protected TaskVote.TaskVoteListener mTaskVoteListener = new TaskVote.TaskVoteListener() {
		@Override
		public void onDone(VoteResult result) {
			onVoteDone(result);
		}
	};

	/**
	 * Progress stops before the outcome is shown, whichever branch is taken.
	 */
	public void onVoteDone(VoteResult result) {
		stopProgress();
		if (result.success) {
			onVoteSuccess(result.response);
		}
		else {
			onVoteFailure(result.error);
		}
	}

	/**
	 * The task's error text is inserted into the localized failure message through String.format.
	 */
	private void onVoteFailure(String error) {
		showDialogFragmentSafe(
				VoteFailureDialogFragment.newInstance(
						String.format(
								getString(R.string.task_vote_failure_message),
								error
						)
				),
				"vote_failure"
		);
	}

	/**
	 * Exceptions from cancel are ignored. The reference is kept, so later calls simply cancel the
	 * same task again.
	 */
	private void onVoteCancel() {
		if (mTaskVote != null) {
			try {
				mTaskVote.cancel(true);
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Retry calls onVoteAttempt directly and skips validation. The negative button does nothing
	 * beyond closing the dialog. The activity is captured when the dialog is created.
	 */
	public static class VoteFailureDialogFragment extends DialogFragment {
		public static VoteFailureDialogFragment newInstance(String message) {
			VoteFailureDialogFragment f = new VoteFailureDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			f.setArguments(args);
			f.setCancelable(false);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ActivityVote activity = (ActivityVote) getActivity();
			String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(
							R.string.task_vote_failure_retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									activity.onVoteAttempt();
								}
							}
					)
					.setNegativeButton(
							R.string.task_vote_failure_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}
					).create();
		}
	}

	private void onVoteSuccess(VoteResponse response) {
		showDialogFragmentSafe(
				VoteSuccessDialogFragment.newInstance(
						getString(R.string.task_vote_success_message)
				),
				"vote_success"
		);
	}

	/**
	 * Reached only from VoteSuccessDialogFragment.onDismiss.
	 */
	private void onVoteSuccessDone() {
		onDone();
	}

	/**
	 * Unlike the other dialogs this one stays cancelable. Both the button and a cancel end in
	 * onDismiss, so either leads on to onVoteSuccessDone.
	 */
	public static class VoteSuccessDialogFragment extends DialogFragment {
		public static VoteSuccessDialogFragment newInstance(String message) {
			VoteSuccessDialogFragment f = new VoteSuccessDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			f.setArguments(args);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setNeutralButton(
							R.string.task_vote_success_dismiss,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dismiss();
								}
							}
					)
					.create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// A teardown for a configuration change passes here too; the dialog comes back then.
			if (!getActivity().isChangingConfigurations())
				((ActivityVote) getActivity()).onVoteSuccessDone();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any vote task still running when the activity goes away.
		onVoteCancel();
		super.onDestroy();
	}
}
