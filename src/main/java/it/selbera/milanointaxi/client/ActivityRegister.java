/*
 * Runs the sign-up screen, which collects a first name, last name and email and registers them
 * through TaskRegister. A tap on Register runs onRegisterValidate first, then a confirm dialog,
 * then onRegisterAttempt, which starts the task; mTaskRegisterListener feeds its result into
 * onRegisterDone. Success shows a dialog, and dismissing it returns the email through onDone. A
 * failure shows a retry dialog, and a duplicate account is marked on the email field. The three
 * nested dialog fragments call back into the hosting activity, so they only work when shown by
 * ActivityRegister.
 */
package it.selbera.milanointaxi.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.client.api.RegisterRequest;
import it.selbera.milanointaxi.client.api.RegisterResponse;
import it.selbera.milanointaxi.client.api.RegisterResult;

import java.util.regex.Pattern;

public class ActivityRegister extends ActivityMilanoInTaxi
{
	private EditText             mFirstName;
	private EditText             mLastName;
	private EditText             mEmail;
	private Button               mRegister;
	private Button               mLogin;
	private Button               mRecoverPassword;
	private TaskRegister         mTaskRegister;
	
	private static final Pattern mEmailPattern = Pattern.compile("^[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9]{2,}$");
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		setTitle(R.string.activity_title);
		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		
		mFirstName=(EditText)findViewById(R.id.activity_register_firstname);
		mLastName=(EditText)findViewById(R.id.activity_register_lastname);
		mEmail=(EditText)findViewById(R.id.activity_register_email);
		mRegister=(Button)findViewById(R.id.activity_register_register);
		mRegister.setOnClickListener(mRegisterOnClickListener);
		mLogin=(Button)findViewById(R.id.activity_register_login);
		mLogin.setOnClickListener(mLoginOnClickListener);
		mRecoverPassword=(Button)findViewById(R.id.activity_register_recoverpassword);
		mRecoverPassword.setOnClickListener(mRecoverPasswordOnClickListener);

		// Pre-fills the email handed in by the caller and puts the cursor after it, so the user
		// can keep typing.
		mEmail.setText(getIntent().getStringExtra("email"));
		mEmail.setSelection(mEmail.getText().length());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_register,menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		int id=item.getItemId();
		
		switch(id)
		{
		case R.id.menu_login:
			onLogin();
			return true;

		case R.id.menu_recoverpassword:
			onRecoverPassword();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	private View.OnClickListener mRegisterOnClickListener=new View.OnClickListener()
	{
		public void onClick(View view)
		{
			onRegister();
		}
	};

	/**
	 * Bridges the task's completion callback to onRegisterDone on this activity.
	 */
	protected TaskRegister.TaskRegisterListener mTaskRegisterListener=new TaskRegister.TaskRegisterListener()
	{
		public void onDone(RegisterResult result)
		{
			onRegisterDone(result);
		}
	};
	
	/**
	 * Returns true only when every field passes. On failure, only the first failing field is
	 * flagged, checked in the order first name, last name, empty email, then email format.
	 */
	private boolean onRegisterValidate()
	{
		EditText control=null;
		String error=null;
		
		// Runs once: each break leaves at the first failed check, so later checks never overwrite
		// the first error.
		for(;;)
		{
			if(mFirstName.getText().length()==0)
			{
				error=getString(R.string.activity_register_firstname_empty);
				control=mFirstName;
				break;
			}

			if(error==null && mLastName.getText().length()==0)
			{
				error=getString(R.string.activity_register_lastname_empty);
				control=mLastName;
				break;
			}
			
			if(error==null && mEmail.getText().length()==0)
			{
				error=getString(R.string.activity_register_email_empty);
				control=mEmail;
				break;
			}

			if(error==null && mEmail.getText().length()>0 && !mEmailPattern.matcher(mEmail.getText()).matches())
			{
				error=getString(R.string.activity_register_email_bad);
				control=mEmail;
				break;
			}

			break;
		}
		
		// Either points the user at the failing field, or clears any error left over from an
		// earlier attempt.
		if(error!=null)
		{
			ApplicationMilanoInTaxi.showFormFieldError(control,null,getString(R.string.alert),error);
		}
		else
		{
			onResetError();
		}
		
		return(error==null);
	}
	
	private void onRegister()
	{
		if(onRegisterValidate())
		{
			onRegisterConfirm();
		}
	}
	
	private void onRegisterConfirm()
	{
		String message=getString(R.string.activity_register_confirm_message);
		showDialogFragmentSafe(RegisterConfirmDialogFragment.newInstance(message),"register_confirm");
	}
	
	private void onRegisterConfirmed()
	{
		onRegisterAttempt();
	}
	
	/**
	 * Snapshots the three fields into the request before anything else runs, so the request
	 * carries the text as typed at this moment.
	 */
	private void onRegisterAttempt()
	{
		RegisterRequest request=new RegisterRequest(mFirstName.getText().toString(),mLastName.getText().toString(),mEmail.getText().toString());
		
		// Cancels a still-running earlier task so only one registration is in flight and only one
		// result reaches onRegisterDone.
		onRegisterCancel();
		
		startProgress();
		mTaskRegister=new TaskRegister(getActivity(),mTaskRegisterListener);
		mTaskRegister.run(request);
	}

	/**
	 * Stops the progress indicator on every path before showing any outcome.
	 */
	public void onRegisterDone(RegisterResult result)
	{
		stopProgress();
		
		if(result.success)
		{
			onRegisterSuccess(result.response);
		}
		else
		{
			// The null check guards responses that never arrived. A server result code of -2 is
			// reported as an already-registered email on the email field, instead of the generic
			// retry dialog.
			if(result.response!=null && result.response.Result.Code==-2)
			{
				ApplicationMilanoInTaxi.showFormFieldError(mEmail,null,getString(R.string.alert),getString(R.string.activity_register_duplicate_user));
			}
			else
			{
				onRegisterFailure(result.error);
			}
		}
	}
	
	private void onRegisterFailure(String error)
	{
		String message=String.format(getString(R.string.task_register_failure_message),error);
		showDialogFragmentSafe(RegisterFailureDialogFragment.newInstance(message),"register_failure");
	}

	/**
	 * Exceptions from cancelling are swallowed, since the goal is only to stop any pending result.
	 */
	private void onRegisterCancel()
	{
		if(mTaskRegister!=null)
		{
			try {mTaskRegister.cancel(true);} catch (Exception e) {}
		}
	}
	
	private void onRegisterSuccess(RegisterResponse response)
	{
		String message=getString(R.string.task_register_success_message);
		showDialogFragmentSafe(RegisterSuccessDialogFragment.newInstance(message),"register_success");
	}
	
	/**
	 * Hands the registered email back to the caller so the next screen can use it.
	 */
	private void onRegisterSuccessDone()
	{
		Intent intent=new Intent();
		intent.putExtra("email",mEmail.getText().toString());
		onDone(intent);
	}
	
    private View.OnClickListener mLoginOnClickListener = new View.OnClickListener()
    {
        public void onClick(View view) 
        {
        	onLogin();
        }
    };

    private void onLogin()
    {
		onBack();
    }
	
    private View.OnClickListener mRecoverPasswordOnClickListener = new View.OnClickListener()
    {
        public void onClick(View view) 
        {
        	onRecoverPassword();
        }
    };

    /**
     * Passes the current email text along, so the recovery screen starts with what the user
     * already typed.
     */
    private void onRecoverPassword()
    {
    	Intent intent=new Intent(this,ActivityRecoverPassword.class);
		intent.putExtra("email",mEmail.getText().toString());
    	startActivityForResult(intent,ACTIVITY_RECOVERPASSWORD_CODE);
    }

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// When recovery succeeds, the returned email replaces the field and this screen finishes
		// at once, passing that email on through onDone. Other results go to the base class.
		if(requestCode==ACTIVITY_RECOVERPASSWORD_CODE && resultCode==RESULT_OK)
		{
			mEmail.setText(data.getStringExtra("email"));
			mEmail.setSelection(mEmail.getText().length());
			Intent intent=new Intent();
			intent.putExtra("email",mEmail.getText().toString());
			onDone(intent);
		}
		else
		{
			super.onActivityResult(requestCode,resultCode,data);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels before teardown so a late task result does not reach a destroyed activity.
		onRegisterCancel();
		super.onDestroy();
	}
	
	/**
	 * Asks the user to confirm before registering. Only the positive button continues, to
	 * onRegisterConfirmed, and the negative button just closes the dialog.
	 */
	public static class RegisterConfirmDialogFragment extends DialogFragment
	{
		public static RegisterConfirmDialogFragment newInstance(String message)
		{
			RegisterConfirmDialogFragment dialogFragment=new RegisterConfirmDialogFragment();
	        Bundle args=new Bundle();
	        args.putString("message",message);
	        dialogFragment.setArguments(args);
			// Not cancelable, so the user must choose one of the two buttons.
			dialogFragment.setCancelable(false);
			return dialogFragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final ActivityRegister activity=(ActivityRegister)getActivity();
			final String message=getArguments().getString("message");
			
			return new AlertDialog.Builder(getActivity()).setMessage(message)
					.setPositiveButton(R.string.activity_register_confirm_confirm,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which)
						{
							activity.onRegisterConfirmed();
						}
					})
					.setNegativeButton(R.string.activity_register_confirm_cancel,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which)
						{
						}
					})
					.create();
		}
	}

	/**
	 * Offers a retry after a failed registration, showing a message built from the task's error
	 * text.
	 */
	public static class RegisterFailureDialogFragment extends DialogFragment
	{
		public static RegisterFailureDialogFragment newInstance(String message)
		{
			RegisterFailureDialogFragment dialogFragment=new RegisterFailureDialogFragment();
	        Bundle args=new Bundle();
	        args.putString("message",message);
	        dialogFragment.setArguments(args);
			dialogFragment.setCancelable(false);
			return dialogFragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final ActivityRegister activity=(ActivityRegister)getActivity();
			final String message=getArguments().getString("message");
			
			return new AlertDialog.Builder(getActivity()).setMessage(message)
					.setPositiveButton(R.string.task_register_failure_retry,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which)
						{
							// A retry goes straight to onRegisterAttempt, skipping validation and
							// confirmation, and reads whatever the fields hold now.
							activity.onRegisterAttempt();
						}
					})
					.setNegativeButton(R.string.task_register_failure_cancel,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which)
						{
						}
					})
					.create();
		}
	}

	/**
	 * This dialog stays cancelable; any dismissal, by button or back, reaches onDismiss and
	 * finishes the flow.
	 */
	public static class RegisterSuccessDialogFragment extends DialogFragment
	{
		public static RegisterSuccessDialogFragment newInstance(String message)
		{
			RegisterSuccessDialogFragment dialogFragment=new RegisterSuccessDialogFragment();
	        Bundle args=new Bundle();
	        args.putString("message",message);
	        dialogFragment.setArguments(args);
			return dialogFragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			String message=getArguments().getString("message");
			return new AlertDialog.Builder(getActivity()).setMessage(message)
					.setNeutralButton(R.string.task_register_success_dismiss,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,int which)
						{
							dismiss();
						}
					})
					.create();
		}
		
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			super.onDismiss(dialog);
			// A teardown for a configuration change passes here too; the dialog comes back then.
			if(!getActivity().isChangingConfigurations())
				((ActivityRegister)getActivity()).onRegisterSuccessDone();
		}
	}
}
