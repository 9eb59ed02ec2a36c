/*
 * Password-recovery screen: it checks the typed email, sends a recovery request through
 * TaskRecoverPassword and reports the outcome in dialogs. A button click passes through validation
 * to onRecoverPasswordAttempt. That method cancels any earlier task, shows progress and runs a new
 * task. The task's listener returns the result to onRecoverPasswordDone. Success shows a dialog
 * whose dismissal hands the email back through onDone. Failure either flags the email field or
 * offers a retry dialog. The menu and buttons also go back for login or move on to registration.
 */
package it.selbera.milanointaxi.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.client.api.RecoverPasswordRequest;
import it.selbera.milanointaxi.client.api.RecoverPasswordResponse;
import it.selbera.milanointaxi.client.api.RecoverPasswordResult;

import java.util.regex.Pattern;

public class ActivityRecoverPassword extends ActivityMilanoInTaxi {
	private static final Pattern mEmailPattern = Pattern.compile("^[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9]{2,}$");
	private EditText mEmail;
	private Button mRecoverPassword;
	private Button mLogin;
	private Button mRegister;
	private View.OnClickListener mRecoverPasswordOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onRecoverPassword();
		}
	};
	/**
	 * Holds the running task so a new attempt or onDestroy can cancel it.
	 */
	private TaskRecoverPassword mTaskRecoverPassword;
	protected TaskRecoverPassword.TaskRecoverPasswordListener mTaskRecoverPasswordListener = new TaskRecoverPassword.TaskRecoverPasswordListener() {
		@Override
		public void onDone(RecoverPasswordResult result) {
			onRecoverPasswordDone(result);
		}
	};
	private View.OnClickListener mLoginOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onLogin();
		}
	};
	private View.OnClickListener mRegisterOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onRegister();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recoverpassword);
		setTitle(R.string.activity_title);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

		mEmail = findViewById(R.id.activity_recoverpassword_email);

		mRecoverPassword = findViewById(
                R.id.activity_recoverpassword_recoverpassword);
		mRecoverPassword.setOnClickListener(mRecoverPasswordOnClickListener);

		mLogin = findViewById(R.id.activity_recoverpassword_login);
		mLogin.setOnClickListener(mLoginOnClickListener);
		
		mRegister = findViewById(R.id.activity_recoverpassword_register);
		mRegister.setOnClickListener(mRegisterOnClickListener);

		// Prefills the email the caller passed and puts the cursor at its end.
		mEmail.setText(getIntent().getStringExtra("email"));
		mEmail.setSelection(mEmail.getText().length());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_recoverpassword, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_login:
			onLogin();
			return true;
		case R.id.menu_register:
			onRegister();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The checks run in order and the first failure sets the message, so an empty field reports
	 * "empty" rather than "bad format". The method returns true only when no check failed.
	 */
	private boolean onRecoverPasswordValidate() {
		String message = null;
		EditText field = null;

		if (message == null && mEmail.getText().length() == 0) {
			message = getString(R.string.activity_recoverpassword_email_empty);
			field = mEmail;
		}
		if (message == null && mEmail.getText().length() > 0
				&& !mEmailPattern.matcher(mEmail.getText()).matches()) {
			message = getString(R.string.activity_recoverpassword_email_bad);
			field = mEmail;
		}

		if (message != null)
			ApplicationMilanoInTaxi.showFormFieldError(
					field,
					null,
					getString(R.string.alert),
					message);

		return message == null;
	}

	private void onRecoverPassword() {
		if (onRecoverPasswordValidate()) {
			onRecoverPasswordAttempt();
		}
	}

	private void onRecoverPasswordAttempt() {
		// The request uses the field text at the moment of the attempt, which is also what a retry
		// from the failure dialog sends.
		RecoverPasswordRequest request = new RecoverPasswordRequest(mEmail.getText().toString());
		// Any earlier task is cancelled before its reference is replaced by the new one.
		onRecoverPasswordCancel();
		startProgress();
		mTaskRecoverPassword = new TaskRecoverPassword(
				getActivity(),
				mTaskRecoverPasswordListener);
		mTaskRecoverPassword.run(request);
	}

	/**
	 * Progress is stopped whatever the outcome. A failure whose response carries code -2 is shown
	 * on the email field itself; any other failure, including one without a response, gets the
	 * retry dialog with result.error in its message.
	 */
	public void onRecoverPasswordDone(RecoverPasswordResult result) {
		stopProgress();
		if (result.success) {
			onRecoverPasswordSuccess(result.response);
		} else {
			if (result.response != null && result.response.Result.Code == -2) {
				ApplicationMilanoInTaxi.showFormFieldError(mEmail,
						null,
						getString(R.string.alert),
						getString(R.string.activity_recoverpassword_bad_user));
			} else {
				onRecoverPasswordFailure(result.error);
			}
		}
	}

	private void onRecoverPasswordFailure(
			String error) {
		showDialogFragmentSafe(
				RecoverPasswordFailureDialogFragment.newInstance(
						String.format(
								getString(R.string.task_recoverpassword_failure_message),
								error)),
				"recoverpassword_failure");
	}

	private void onRecoverPasswordCancel() {
		if (mTaskRecoverPassword != null) {
			try {
				// Errors from cancelling are ignored so a new attempt or the activity's teardown
				// still goes on.
				mTaskRecoverPassword.cancel(true);
			} catch (Exception e) {
			}
		}
	}

	private void onRecoverPasswordSuccess(
			RecoverPasswordResponse response) {
		showDialogFragmentSafe(
				RecoverPasswordSuccessDialogFragment.newInstance(getString(R.string.task_recoverpassword_success_message)),
				"recoverpassword_success");
	}
	
	/**
	 * Hands onDone an intent carrying the email that was recovered.
	 */
	private void onRecoverPasswordSuccessDone() {
		Intent intent = new Intent();
		intent.putExtra("email", mEmail.getText().toString());
		onDone(intent);
	}

	private void onLogin() {
		// Going back to login is just leaving this screen.
		onBack();
	}
	
	private void onRegister() {
		Intent intent = new Intent(ActivityRecoverPassword.this, ActivityRegister.class);
		// The typed email is passed on so the registration screen can prefill it. This screen
		// closes, so the registration's result, with its email, goes on to this screen's caller.
		intent.putExtra("email", mEmail.getText().toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		onBack();
	}

	@Override
	protected void onDestroy() {
		onRecoverPasswordCancel();
		super.onDestroy();
	}

	public static class RecoverPasswordFailureDialogFragment extends DialogFragment {
		public static RecoverPasswordFailureDialogFragment newInstance(
				String message) {
			RecoverPasswordFailureDialogFragment frag = new RecoverPasswordFailureDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			frag.setArguments(args);
			// The dialog cannot be dismissed by tapping outside it or pressing back, so the user
			// must choose Retry or Cancel.
			frag.setCancelable(false);
			return frag;
		}

		public RecoverPasswordFailureDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ActivityRecoverPassword activity = ((ActivityRecoverPassword) getActivity());
			String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(R.string.task_recoverpassword_failure_retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Retry skips validation and sends a new request with whatever
									// the email field holds now.
									activity.onRecoverPasswordAttempt();
								}
							})
					.setNegativeButton(R.string.task_recoverpassword_failure_cancel,
							new DialogInterface.OnClickListener() {
								// Cancel only closes the dialog and leaves the user on the form.
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		}
	}

	public static class RecoverPasswordSuccessDialogFragment extends DialogFragment {
		public static RecoverPasswordSuccessDialogFragment newInstance(
				String message) {
			RecoverPasswordSuccessDialogFragment frag = new RecoverPasswordSuccessDialogFragment();
			Bundle args = new Bundle();
			args.putString("message", message);
			frag.setArguments(args);
			return frag;
		}

		public RecoverPasswordSuccessDialogFragment() {
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setNeutralButton(R.string.task_recoverpassword_success_dismiss,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Dismissing leads to onDismiss below, which completes the
									// flow by handing the email back.
									dismiss();
								}
							}).create();
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// A teardown for a configuration change passes here too; the dialog comes back then.
			if (!getActivity().isChangingConfigurations())
				((ActivityRecoverPassword) getActivity()).onRecoverPasswordSuccessDone();
		}
	}
}
