/*
 * Runs a three-stage sign-in for subclass activities: a login request, then an addresses fetch,
 * then a services fetch. Each stage is run by a task whose listener calls back into this class.
 * The stored login response supplies the client id and addresses row version to the later stages.
 * When the server reports a newer version code, a mandatory or optional update prompt sits between
 * login and addresses. When every stage succeeds, the login request, login response and services
 * response are bundled into LoginData. Each failure stops progress and, except the bad-user case,
 * shows a non-cancelable dialog whose buttons retry that stage or hand off to onLoginFailed.
 */
package it.selbera.milanointaxi.client;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.selbera.milanointaxi.client.api.AddressesRequest;
import it.selbera.milanointaxi.client.api.AddressesResult;
import it.selbera.milanointaxi.client.api.LoginRequest;
import it.selbera.milanointaxi.client.api.LoginResponse;
import it.selbera.milanointaxi.client.api.LoginResult;
import it.selbera.milanointaxi.client.api.ServicesRequest;
import it.selbera.milanointaxi.client.api.ServicesResponse;
import it.selbera.milanointaxi.client.api.ServicesResult;

public abstract class ActivityMilanoInTaxiLogin extends ActivityMilanoInTaxi
{
	/**
	 * Kept so the parameterless onLoginAttempt, which the retry button calls, resends the same
	 * credentials; it is also passed into LoginData at the end.
	 */
	protected LoginRequest mLoginRequest;
	/**
	 * Set on login success and read by onUpdate, onAddressesAttempt and onServicesAttempt, so
	 * those stages need a prior successful login; cleared on login failure.
	 */
	protected LoginResponse mLoginResponse;
    /**
     * The login task most recently started; onLoginCancel cancels it before a new attempt and on
     * destroy.
     */
    protected TaskLogin mTaskLogin;
	/**
	 * The addresses task most recently started; onAddressesCancel cancels it before a new attempt
	 * and on destroy.
	 */
	protected TaskAddresses mTaskAddresses;
    /**
     * Set on services success, cleared on services failure.
     */
    protected ServicesResponse mServicesResponse;
    /**
     * The services task most recently started; onServicesCancel cancels it before a new attempt
     * and on destroy.
     */
    protected TaskServices mTaskServices;
                
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
    
    // Task
    protected TaskLogin.TaskLoginListener mTaskLoginListener = new TaskLogin.TaskLoginListener()
    {
        // Forwards the task's result to onLoginDone on this activity.
        @Override
        public void onDone(LoginResult loginResult) 
        {
            ActivityMilanoInTaxiLogin.this.onLoginDone(loginResult);
        }
    };
    
    /**
     * Stores the credentials first, so a later retry can reuse them without asking again.
     */
    protected void onLoginAttempt(String username, String password)
    {
        mLoginRequest = new LoginRequest(username, password);
        onLoginAttempt();
    }
    
    /**
     * Any earlier login task is cancelled first, so a retry does not leave two running side by
     * side. mLoginRequest must already be set, by the two-argument overload.
     */
    protected void onLoginAttempt() 
    {
        onLoginCancel();

        startProgress();
        
    	mTaskLogin = new TaskLogin(getActivity(), mTaskLoginListener);
    	mTaskLogin.run(mLoginRequest);
    }
    
    /**
     * On success, progress is left running because the chain goes on to the update check and
     * addresses. On failure, result codes -2, -3 or -4 go to the subclass's onLoginBadUser. Any
     * other failure, including one with no response, shows the failure dialog with the error text.
     */
    protected void onLoginDone(LoginResult loginResult) 
    {
        if (loginResult.success)
        {
            onLoginSuccess(loginResult);
        }
        else
        {
            stopProgress();
            // The response may be null on failure, so it is checked before its Result code is
            // read; a null response takes the generic failure path.
            if ((loginResult.response != null) && ((loginResult.response.Result.Code == -2) || (loginResult.response.Result.Code == -3) || (loginResult.response.Result.Code == -4)))
            {
                onLoginBadUser();
            }
            else
            {
                onLoginFailure(loginResult.error);
            }
        }
    }
    
    protected abstract void onLoginBadUser();
    
    protected void onLoginFailure(String error)
    {
        mLoginResponse = null;
        // The task's error text is formatted into the localized message. In the dialog, retry
        // reruns onLoginAttempt with the stored request, and cancel calls onLoginFailed.
        showDialogFragmentSafe(LoginFailureDialogFragment.newInstance(String.format(getString(R.string.task_login_failure_message), error)), "login_failure");
    }
    
    /**
     * Any exception from cancel is swallowed, so this can be called as cleanup, as onLoginAttempt
     * and onDestroy do, without failing.
     */
    protected void onLoginCancel()
    {
        if (mTaskLogin != null) 
        {
            try { mTaskLogin.cancel(true); } catch (Exception exception) { }
        }
    }
    
    protected void onLoginSuccess(LoginResult loginResult)
    {
        mLoginResponse = loginResult.response;
    	// LocationRemapping is a nullable Boolean; null counts as false, and the null check avoids
    	// an unboxing NullPointerException.
    	ApplicationMilanoInTaxi.setAdjustingLocationEnabled((mLoginResponse.LocationRemapping != null) && (mLoginResponse.LocationRemapping));
        onUpdate();
    }
    
    /**
     * Compares LatestVersionCode with the installed version code. For example, latest 12 against
     * installed 10 stops progress and shows the mandatory prompt if LatestVersionMandatory is
     * true, otherwise the optional one. Latest 10, lower, or null goes straight to addresses with
     * progress still running.
     */
    protected void onUpdate()
    {
    	if ((mLoginResponse.LatestVersionCode != null) && (mLoginResponse.LatestVersionCode > ApplicationMilanoInTaxi.getVersionCode()))
		{
    		stopProgress();

    		if ((mLoginResponse.LatestVersionMandatory != null) && (mLoginResponse.LatestVersionMandatory))
			{
    			onMandatoryUpdate();
			}
			else
			{
				onOptionalUpdate();
			}
		}
		else
		{
    		onAddresses();
		}
    }
    
    protected abstract void onLoginSucceeded(LoginData loginData);
    
    protected abstract void onLoginFailed();

    /**
     * The message travels in the arguments Bundle, so it survives the fragment being recreated.
     * The dialog is non-cancelable, so the user must choose retry or cancel.
     */
    public static class LoginFailureDialogFragment extends DialogFragment
    {
        public static LoginFailureDialogFragment newInstance(String message)
        {
            LoginFailureDialogFragment dialogFragment = new LoginFailureDialogFragment();

            Bundle args = new Bundle();
            args.putString("message", message);
            dialogFragment.setArguments(args);

            dialogFragment.setCancelable(false);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The cast requires the host activity to be an ActivityMilanoInTaxiLogin subclass.
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin)getActivity();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.task_login_failure_retry, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.onLoginAttempt();
                    }
                })
                .setNegativeButton(R.string.task_login_failure_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.onLoginFailed();
                    }
                })
                .create();
        }
    }
    
    protected void onMandatoryUpdate()
    {
		showDialogFragmentSafe(MandatoryUpdateDialogFragment.newInstance(getString(R.string.task_login_mandatory_update_message)), "login_mandatory_update");
    }
    
    protected void onOptionalUpdate()
    {
		showDialogFragmentSafe(OptionalUpdateDialogFragment.newInstance(getString(R.string.task_login_optional_update_message)), "login_optional_update");
    }
    
    /**
     * Tries the market: URI first. If no activity can handle it, the ActivityNotFoundException
     * falls back to the web store page. The sign-in chain does not resume from here.
     */
    protected void onApplicationUpdate()
    {
        final String appPackageName = getPackageName();
        try 
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } 
        catch (ActivityNotFoundException anfe) 
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
    
    /**
     * Reached when the optional update is declined. onUpdate stopped progress before prompting, so
     * it is restarted here before continuing to addresses.
     */
    protected void onApplicationUpdateDone()        
    {
        startProgress();
        onAddresses();
    }
    
    /**
     * Offers no way forward without updating: declining calls onLoginFailed instead of continuing
     * the chain.
     */
    public static class MandatoryUpdateDialogFragment extends DialogFragment
    {
        public static MandatoryUpdateDialogFragment newInstance(String message)
        {
        	MandatoryUpdateDialogFragment dialogFragment = new MandatoryUpdateDialogFragment();

            Bundle args = new Bundle();
            args.putString("message", message);
            dialogFragment.setArguments(args);

            dialogFragment.setCancelable(false);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin)getActivity();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.task_login_mandatory_update_update, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.onApplicationUpdate();
                    }
                })
                .setNegativeButton(R.string.task_login_mandatory_update_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.onLoginFailed();
                    }
                })
                .create();
        }
    }
    
    /**
     * Unlike the mandatory prompt, declining continues sign-in through onApplicationUpdateDone.
     */
    public static class OptionalUpdateDialogFragment extends DialogFragment
    {
        public static OptionalUpdateDialogFragment newInstance(String message)
        {
        	OptionalUpdateDialogFragment dialogFragment = new OptionalUpdateDialogFragment();

            Bundle args = new Bundle();
            args.putString("message", message);
            dialogFragment.setArguments(args);

            dialogFragment.setCancelable(false);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin)getActivity();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.task_login_optional_update_update, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.onApplicationUpdate();
                    }
                })
                .setNegativeButton(R.string.task_login_optional_update_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.onApplicationUpdateDone();
                    }
                })
                .create();
        }
    }

    /**
     * Overridable entry to the addresses stage; by default it only starts the attempt.
     */
    protected void onAddresses()
    {
    	onAddressesAttempt();
    }
    
    // Task
    protected TaskAddresses.TaskAddressesListener mTaskAddressesListener = new TaskAddresses.TaskAddressesListener()
    {
        @Override
        public void onDone(AddressesResult addressesResult) 
        {
            ActivityMilanoInTaxiLogin.this.onAddressesDone(addressesResult);
        }
    };
    
    /**
     * The request is built from mLoginResponse before any earlier task is cancelled, so a
     * successful login must have happened; the retry button calls this method directly.
     */
    protected void onAddressesAttempt() 
    {
    	AddressesRequest addressesRequest = new AddressesRequest(mLoginResponse.ClientId, mLoginResponse.AddressesRowVersion);
        onAddressesCancel();

        startProgress();
        
    	mTaskAddresses = new TaskAddresses(this, mTaskAddressesListener);
    	mTaskAddresses.run(addressesRequest);
    }
    
    /**
     * On success, progress keeps running because the services stage follows; only failure stops it
     * here.
     */
    protected void onAddressesDone(AddressesResult addressResults) 
    {
        if (addressResults.success)
        {
            onAddressesSuccess();
        }
        else
        {
            stopProgress();
            onAddressesFailure(addressResults.error);
        }
    }
    
    /**
     * Same swallow-on-cancel pattern as onLoginCancel.
     */
    protected void onAddressesCancel()
    {
        if (mTaskAddresses != null) 
        {
            try { mTaskAddresses.cancel(true); } catch (Exception exception) { }
        }
    }
    
    protected void onAddressesFailure(String error)
    {
        showDialogFragmentSafe(AddressesFailureDialogFragment.newInstance(String.format(getString(R.string.task_addresses_failure_message), error)), "addresses_failure");
    }
    
    /**
     * Hook between a successful result and moving on; the default passes straight to
     * onAddressesDone().
     */
    protected void onAddressesSuccess()
    {
    	onAddressesDone();
    }

    /**
     * The no-argument overload, separate from onAddressesDone(AddressesResult); it only advances
     * to the services stage.
     */
    protected void onAddressesDone()
    {
    	onServices();
    }
        
    /**
     * Retry reruns onAddressesAttempt with the login response still stored; cancel abandons
     * sign-in through onLoginFailed.
     */
    public static class AddressesFailureDialogFragment extends DialogFragment
    {
        public static AddressesFailureDialogFragment newInstance(String message)
        {
            AddressesFailureDialogFragment dialogFragment = new AddressesFailureDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            dialogFragment.setArguments(args);
            dialogFragment.setCancelable(false);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin)getActivity();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.task_addresses_failure_retry, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.onAddressesAttempt();
                    }
                })
                .setNegativeButton(R.string.task_addresses_failure_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.onLoginFailed();
                    }
                })
                .create();
        }
    }

    /**
     * Overridable entry to the services stage; by default it only starts the attempt.
     */
    protected void onServices()
    {
    	onServicesAttempt();
    }
    
    // Task
    protected TaskServices.TaskServicesListener mTaskServicesListener = new TaskServices.TaskServicesListener()
    {
        // The unqualified call resolves to the enclosing activity's onServicesDone.
        @Override
        public void onDone(ServicesResult servicesResult) 
        {
            onServicesDone(servicesResult);
        }
    };
    
    /**
     * Like onAddressesAttempt, this reads ClientId from mLoginResponse, so it needs a prior
     * successful login.
     */
    protected void onServicesAttempt() 
    {
        ServicesRequest servicesRequest = new ServicesRequest(mLoginResponse.ClientId);
        onServicesCancel();

        startProgress();
        
        mTaskServices = new TaskServices(this, mTaskServicesListener);
        mTaskServices.run(servicesRequest);
    }
    
    /**
     * On failure, progress is stopped before the dialog; on success, onServicesSuccess stops it.
     */
    protected void onServicesDone(ServicesResult serviceResults) 
    {
        if (serviceResults.success)
        {
            onServicesSuccess(serviceResults.response);
        }
        else
        {
            stopProgress();
            onServicesFailure(serviceResults.error);
        }
    }
    
    protected void onServicesCancel()
    {
        if (mTaskServices != null) 
        {
            try { mTaskServices.cancel(true); } catch (Exception exception) { }
        }
    }
    
    protected void onServicesFailure(String error)
    {
        mServicesResponse = null;
        showDialogFragmentSafe(ServicesFailureDialogFragment.newInstance(String.format(getString(R.string.task_services_failure_message), error)), "services_failure");
    }
    
    /**
     * The final step. It stops progress once for the whole chain and hands all three stored pieces
     * to the subclass as LoginData.
     */
    protected void onServicesSuccess(ServicesResponse serviceResponse)
    {
        mServicesResponse = serviceResponse;
        stopProgress();
        onLoginSucceeded(new LoginData(mLoginRequest, mLoginResponse, mServicesResponse));
    }
    
    /**
     * Retry reruns only the services stage; cancel abandons sign-in through onLoginFailed.
     */
    public static class ServicesFailureDialogFragment extends DialogFragment
    {
        public static ServicesFailureDialogFragment newInstance(String message)
        {
            ServicesFailureDialogFragment dialogFragment = new ServicesFailureDialogFragment();

            Bundle args = new Bundle();
            args.putString("message", message);
            dialogFragment.setArguments(args);

            dialogFragment.setCancelable(false);

            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final ActivityMilanoInTaxiLogin activity = (ActivityMilanoInTaxiLogin)getActivity();
            String message = getArguments().getString("message");
            return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.task_services_failure_retry, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.onServicesAttempt();
                    }
                })
                .setNegativeButton(R.string.task_services_failure_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        activity.onLoginFailed();
                    }
                })
                .create();
        }
    }

    // OnDestroy
    
    @Override
    protected void onDestroy() 
    {
        // Cancels whichever of the three stage tasks exist. Each cancel is null-checked and
        // swallows exceptions, so calling all three is fine even when some stages never ran.
        onLoginCancel();
        onAddressesCancel();
        onServicesCancel();
        
        super.onDestroy();
    }
}
