/*
 * Changes a client's password. The screen needs a client id extra and closes immediately without
 * one. It validates three fields locally, then sends the old and new password through a task whose
 * listener reports back here. Server codes -2, -3 or -4 flag the old-password field, -5 flags the
 * new one, and other failures show a retry dialog. A success dialog ends the screen through onDone
 * when it is dismissed. Any running task is cancelled before each new attempt and on destroy.
 */
package it.selbera.milanointaxi.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.client.api.ModifyPasswordRequest;
import it.selbera.milanointaxi.client.api.ModifyPasswordResponse;
import it.selbera.milanointaxi.client.api.ModifyPasswordResult;

public class ActivityModifyPassword extends ActivityMilanoInTaxi
{
    /**
     * The client the change applies to; -1 means the launching intent gave no id.
     */
    private int mClientId;
    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mConfirmPassword;
    private Button mModifyPassword;
    /**
     * Routes the button press to validation and, if the form passes, to the request.
     */
    private View.OnClickListener mModifyPasswordOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) 
        {
            onModifyPassword();
        }
    };
    /**
     * The task most recently started; cancelled before a new attempt and on destroy.
     */
    private TaskModifyPassword mTaskModifyPassword;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // -1 is the default returned when the "clientid" extra is absent. Returning right after
        // finish skips the layout setup, so the view fields are never assigned on that path.
        mClientId = intent.getIntExtra("clientid", -1);

        if (mClientId == -1)
        {
            finish();
            return;
        }
        
        setContentView(R.layout.activity_modifypassword);
        setTitle(R.string.activity_title);
        
        // Toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        
        mOldPassword = (EditText)findViewById(R.id.activity_modifypassword_oldpassword);
        mNewPassword = (EditText)findViewById(R.id.activity_modifypassword_newpassword);
        mConfirmPassword = (EditText)findViewById(R.id.activity_modifypassword_confirmpassword);
        mModifyPassword = (Button)findViewById(R.id.activity_modifypassword_modifypassword);
        mModifyPassword.setOnClickListener(mModifyPasswordOnClickListener);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Checks run in a fixed order, and each later check is skipped once errorMessage is set, so
     * only the first problem is shown. For example, an empty old password with mismatched new and
     * confirm fields reports only the empty old password. Returns true exactly when no error view
     * was chosen.
     */
    private boolean onModifyPasswordValidate() 
    {
            String errorMessage = null;
            EditText errorView = null;
            if (mOldPassword.getText().length() == 0)
            {
                errorMessage = getString(R.string.activity_modifypassword_oldpassword_empty);
                errorView = mOldPassword;
            }
            if ((errorMessage == null) && (mNewPassword.getText().length() == 0))
            {
                errorMessage = getString(R.string.activity_modifypassword_newpassword_empty);
                errorView = mNewPassword;
            }
            if ((errorMessage == null) && (mConfirmPassword.getText().length() == 0))
            {
                errorMessage = getString(R.string.activity_modifypassword_confirmpassword_empty);
                errorView = mConfirmPassword;
            }
            // getText returns an Editable, so both are converted with toString before comparing
            // contents.
            if ((errorMessage == null) && !mNewPassword.getText().toString().equals(mConfirmPassword.getText().toString()))
            {
                errorMessage = getString(R.string.activity_modifypassword_confirmpassword_bad);
                errorView = mConfirmPassword;}
            if (errorMessage != null)
            {
                ApplicationMilanoInTaxi.showFormFieldError(errorView, null, getString(R.string.alert), errorMessage);
            }

            return (errorView == null);
    }
    
    /**
     * The request is sent only when validation passes; otherwise the field error shown by
     * validation is all that happens.
     */
    private void onModifyPassword() 
    {
        boolean formOk = onModifyPasswordValidate();
        
        if (formOk)
        {
            onModifyPasswordAttempt();
        }
    }
    
    /**
     * Reads the fields' current text. The failure dialog's retry calls this directly, so a retry
     * sends whatever the fields hold then, without validating again.
     */
    private void onModifyPasswordAttempt() 
    {
        ModifyPasswordRequest modifyPasswordRequest = new ModifyPasswordRequest(mClientId, mOldPassword.getText().toString(), mNewPassword.getText().toString());
        onModifyPasswordCancel();

        startProgress();
        
        mTaskModifyPassword = new TaskModifyPassword(getActivity(), mTaskModifyPasswordListener);
        mTaskModifyPassword.run(modifyPasswordRequest);
    }
    
    // Task
    protected TaskModifyPassword.TaskModifyPasswordListener mTaskModifyPasswordListener = new TaskModifyPassword.TaskModifyPasswordListener()
    {
        @Override
        public void onDone(ModifyPasswordResult modifyPasswordResults) 
        {
            ActivityModifyPassword.this.onModifyPasswordDone(modifyPasswordResults);
        }
    };
    
    /**
     * Progress stops first for every outcome. A server rejection is mapped to an error on the
     * relevant field, and only unmapped failures open the retry dialog.
     */
    public void onModifyPasswordDone(ModifyPasswordResult modifyPasswordResults) 
    {
        stopProgress();

    	if (modifyPasswordResults.success)
        {
            onModifyPasswordSuccess(modifyPasswordResults.response);
        }
        else
        {
            // The response can be null on failure, so it is checked before Result.Code is read;
            // codes -2, -3 and -4 all point at the old-password field.
            if (modifyPasswordResults.response != null && ((modifyPasswordResults.response.Result.Code == -2) || (modifyPasswordResults.response.Result.Code == -3) || (modifyPasswordResults.response.Result.Code == -4)))
            {
                String errorMessage = getString(R.string.activity_modifypassword_bad_user);
                EditText errorView = mOldPassword;
                ApplicationMilanoInTaxi.showFormFieldError(errorView, null, getString(R.string.alert), errorMessage);
            }
            else
            {
            	// Code -5 points at the new-password field. Any other code, or a null response,
            	// goes to the generic failure dialog with the error text.
            	if (modifyPasswordResults.response != null && modifyPasswordResults.response.Result.Code == -5)
            	{
            		String errorMessage = getString(R.string.activity_modifypassword_bad_newpassword);
            		EditText errorView = mNewPassword;
            		ApplicationMilanoInTaxi.showFormFieldError(errorView, null, getString(R.string.alert), errorMessage);
            	}
            	else
            	{
            		onModifyPasswordFailure(modifyPasswordResults.error);
            	}
            }
        }
    }
    
    private void onModifyPasswordFailure(String error)
    {
        showDialogFragmentSafe(ModifyPasswordFailureDialogFragment.newInstance(String.format(getString(R.string.task_modifypassword_failure_message), error)), "modifypassword_failure");
    }
    
    /**
     * Exceptions from cancel are swallowed, so this works as cleanup from both
     * onModifyPasswordAttempt and onDestroy.
     */
    private void onModifyPasswordCancel()
    {
        if (mTaskModifyPassword != null) 
        {
            try { mTaskModifyPassword.cancel(true); } catch (Exception exception) { }
        }
    }
    
    /**
     * Non-cancelable. Retry resends from the current field values; the cancel button has an empty
     * handler, so it only closes the dialog and leaves the form for editing.
     */
    public static class ModifyPasswordFailureDialogFragment extends DialogFragment
    {
        public static ModifyPasswordFailureDialogFragment newInstance(String message)
        {
            ModifyPasswordFailureDialogFragment dialogFragment = new ModifyPasswordFailureDialogFragment();

            Bundle args = new Bundle();
            args.putString("message", message);
            dialogFragment.setArguments(args);

            dialogFragment.setCancelable(false);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The cast requires this dialog to be hosted by ActivityModifyPassword.
            final ActivityModifyPassword activity = (ActivityModifyPassword)getActivity();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.task_modifypassword_failure_retry, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.onModifyPasswordAttempt();
                    }
                })
                .setNegativeButton(R.string.task_modifypassword_failure_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                })
                .create();
        }
    }
    
    /**
     * Shows the success dialog; the screen closes only once that dialog is dismissed.
     */
    private void onModifyPasswordSuccess(ModifyPasswordResponse modifyPasswordResponse)
    {
        showDialogFragmentSafe(ModifyPasswordSuccessDialogFragment.newInstance(getString(R.string.task_modifypassword_success_message)), "modifypassword_success");
    }
    
    private void onModifyPasswordSuccessDone()
    {
        onDone();
    }
    
    /**
     * setCancelable is not called here, so a back press also dismisses the dialog and reaches
     * onDismiss, just like the button.
     */
    public static class ModifyPasswordSuccessDialogFragment extends DialogFragment
    {
        public static ModifyPasswordSuccessDialogFragment newInstance(String message)
        {
            ModifyPasswordSuccessDialogFragment dialogFragment = new ModifyPasswordSuccessDialogFragment();

            Bundle args = new Bundle();
            args.putString("message", message);
            dialogFragment.setArguments(args);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNeutralButton(R.string.task_modifypassword_success_dismiss, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The explicit dismiss leads to onDismiss below, which ends the screen.
                        ModifyPasswordSuccessDialogFragment.this.dismiss();
                    }
                })
                .create();
        }
        
        @Override
        public void onDismiss(DialogInterface dialog) 
        {
            // Any other dismissal, by the button or by back, finishes the screen through
            // onModifyPasswordSuccessDone.
            super.onDismiss(dialog);
            // A teardown for a configuration change passes here too; the dialog comes back then.
            if (!getActivity().isChangingConfigurations())
                ((ActivityModifyPassword)getActivity()).onModifyPasswordSuccessDone();
        }
    }

    @Override
    protected void onDestroy() 
    {
        // Cancels any running password task before the activity is torn down.
        onModifyPasswordCancel();
        super.onDestroy();
    }
}
