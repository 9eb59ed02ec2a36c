/*
 * Runs the main screen: the user picks an address and a street number from autocomplete lists,
 * switches on optional services, and sends a new ride request to the server, or lists past rides,
 * fills the fields from the device position, changes password or logs out. Startup chains the
 * welcome screen, the permission check and login, which uses stored credentials or the login
 * screen, and only then shows the form. Each server action first passes canPerformAction: without
 * a session it parks the action in mAction, logs in again, and onLoginSucceeded replays it through
 * performAction. Each background task follows one pattern: cancel the previous task, show
 * progress, run, then a listener reaches the matching done method, which stops progress and opens
 * a success screen or a failure dialog whose retry calls back into this activity.
 */
package it.selbera.milanointaxi.client;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import it.selbera.milanointaxi.client.api.Address;
import it.selbera.milanointaxi.client.api.LocationRequest;
import it.selbera.milanointaxi.client.api.LocationResponse;
import it.selbera.milanointaxi.client.api.LocationResult;
import it.selbera.milanointaxi.client.api.RequestNewRequest;
import it.selbera.milanointaxi.client.api.RequestNewResponse;
import it.selbera.milanointaxi.client.api.RequestNewResult;
import it.selbera.milanointaxi.client.api.Ride;
import it.selbera.milanointaxi.client.api.RidesRequest;
import it.selbera.milanointaxi.client.api.RidesResponse;
import it.selbera.milanointaxi.client.api.RidesResult;
import it.selbera.milanointaxi.client.api.Service;
import it.selbera.milanointaxi.client.api.StreetNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class ActivityMain extends ActivityMilanoInTaxiLogin {

    /**
     * Session data from the last login; null means no session. It is cleared when a login starts
     * and when the expiry runnable fires, and isLogged and the id and timeout getters read it.
     */
    private LoginData                   mLoginData;
    /**
     * Holds the whole form; it stays hidden while a login is in progress so nothing can be sent
     * without a session.
     */
    private LinearLayout                mContainer;
    private AutoCompleteTextView        mAutoCompleteAddress;
    private AutoCompleteTextView        mAutoCompleteStreetNumber;
    /**
     * Wrapper for the service switches, shown only when the login data lists at least one service.
     */
    private LinearLayout                mServices;
    /**
     * Holds one SwitchCompat per service, each tagged with its Service object; getServices and
     * onServicesReset walk these children and cast them.
     */
    private LinearLayout                mServicesContainer;
    private Button                      mRequestNew;
    private Button                      mRides;
    private Button                      mCurrentPosition;
    /**
     * Timer for the client session: after ClientSessionTimeout seconds the runnable clears
     * mLoginData, so the next action triggers a fresh login.
     */
    private final Handler               mLoginExpirationHandler = new Handler();
    private final Runnable              mLoginExpirationRunnable = new Runnable() {
        @Override
        public void run() {
            onLoginExpiration();
        }
    };
    /**
     * Action parked by canPerformAction while logging in; performAction runs it once and clears
     * it, and a later parked action replaces an earlier one.
     */
    private View.OnClickListener        mAction;
    /**
     * Last request task started, kept so a new attempt or onDestroy can cancel it.
     */
    private TaskRequestNew              mTaskRequestNew;
    /**
     * Results of the last validation or location lookup; these are what the request is built from,
     * not the text fields at send time.
     */
    private Address                     mSelectedAddress;
    private StreetNumber                mSelectedStreetNumber;
    /**
     * Alternate pickup, set when the chosen address is a point of interest or its street number is
     * not reachable, and cleared for an ordinary address; getStreetNumberId prefers it when
     * present.
     */
    private Address                     mSelectedAlternateAddress;
    private StreetNumber                mSelectedAlternateStreetNumber;
    /**
     * Also serves as the parked action after a login, so the replay starts again from validation
     * and the confirm dialog.
     */
    private View.OnClickListener        mRequestNewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onRequestNew();
        }
    };
    protected TaskRequestNew.TaskRequestNewListener mTaskRequestNewListener = new TaskRequestNew.TaskRequestNewListener() {
        @Override
        public void onDone(RequestNewResult result) {
            onRequestNewDone(result);
        }
    };
    private TaskRides                   mTaskRides;
    private View.OnClickListener        mRidesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onRides();
        }
    };
    protected TaskRides.TaskRidesListener mTaskRidesListener = new TaskRides.TaskRidesListener() {
        @Override
        public void onDone(RidesResult result) {
            onRidesDone(result);
        }
    };
    /**
     * Attached to no view here; it is passed to canPerformAction so a password change resumes
     * after a new login.
     */
    private View.OnClickListener        mModifyPasswordOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onModifyPassword();
        }
    };
    private TaskCurrentPosition mTaskCurrentPosition;
    /**
     * Obtained in onCreate and used to ask whether the GPS and network providers are enabled.
     */
    private LocationManager             mLocationManager = null;
    private View.OnClickListener        mCurrentPositionOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onCurrentPosition();
        }
    };
    protected TaskCurrentPosition.TaskCurrentPositionListener mTaskCurrentPositionListener = new TaskCurrentPosition.TaskCurrentPositionListener() {
        @Override
        public void onDone(Location location, boolean timedOut) {
            onCurrentPositionDone(location, timedOut);
        }
    };
    private TaskLocation                mTaskLocation;
    protected TaskLocation.TaskLocationListener mTaskLocationListener = new TaskLocation.TaskLocationListener() {
        @Override
        public void onDone(LocationResult result) {
            onLocationDone(result);
        }
    };
    /**
     * Non-null while the position progress dialog is shown, which keeps
     * startCurrentPositionProgress from opening a second one.
     */
    CurrentPositionDialogFragment       mCurrentPositionDialogFragment = null;
    /**
     * Last acquired coordinates; the location failure retry sends them again without a new
     * position fix.
     */
    LatLng mLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.activity_title);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mContainer = (LinearLayout) findViewById(R.id.activity_main_container);

        mAutoCompleteAddress = (AutoCompleteTextView) findViewById(R.id.activity_main_autocompleteaddress);
        // Any edit to the address clears the street number, because the number list belongs to the
        // previous address.
        mAutoCompleteAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                mAutoCompleteStreetNumber.setText(null);
            }
        });
        mAutoCompleteStreetNumber = (AutoCompleteTextView) findViewById(R.id.activity_main_autocompletestreetnumber);
        // The street number list is built when the field gains focus, from whatever address text
        // is current at that moment.
        mAutoCompleteStreetNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == mAutoCompleteStreetNumber && hasFocus)
                    onStreetNumberInit();
            }
        });
        // Suggestions start after one typed character.
        mAutoCompleteStreetNumber.setThreshold(1);

        mServices = (LinearLayout) findViewById(R.id.activity_main_services);
        mServicesContainer = (LinearLayout) findViewById(R.id.activity_main_services_container);
        mRequestNew = (Button) findViewById(R.id.activity_main_requestnew);
        mRequestNew.setOnClickListener(mRequestNewOnClickListener);
        mRides = (Button) findViewById(R.id.activity_main_rides);
        mRides.setOnClickListener(mRidesOnClickListener);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mCurrentPosition = (Button) findViewById(R.id.activity_main_location);
        mCurrentPosition.setOnClickListener(mCurrentPositionOnClickListener);

        // No saved state is read, so a recreated activity runs the welcome, permission and login
        // chain again from the start.
        onWelcome();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Location, rides and password change go through canPerformAction in their handlers; help
        // and logout run with or without a session.
        switch (item.getItemId()) {
            case R.id.menu_location:
                onCurrentPosition();
                return true;
            case R.id.menu_rides:
                onRides();
                return true;
            case R.id.menu_help:
                onHelp();
                return true;
            case R.id.menu_logout:
                onLogout();
                return true;
            case R.id.menu_modifypassword:
                onModifyPassword();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * These read mLoginData, so they need a live session; with it cleared they throw
     * NullPointerException. The three timeouts are forwarded unchanged to the ride screens.
     */
    private int getClientId() { return mLoginData.ClientId; }
    private int getClientConfirmationTimeout() { return mLoginData.ClientConfirmationTimeout; }
    private int getRequestProgressTimeout() { return mLoginData.RequestProgressTimeout; }
    private int getTaxiAcceptanceTimeout() { return mLoginData.TaxiAcceptanceTimeout; }

    /**
     * The welcome screen's result code is ignored in onActivityResult, so closing it in any way
     * moves on to the permission check.
     */
    private void onWelcome() {
        startActivityForResult(new Intent(this, ActivityWelcome.class), ACTIVITY_WELCOME_CODE);
    }

    private void onWelcomeDone() {
        onRequestPermissions();
    }

    /**
     * Collects the needed permissions and asks only for those not yet granted. Example: on API 30
     * with location granted but phone state not, the list holds two entries and the request
     * carries just READ_PHONE_STATE; on API 28 external storage is a third candidate. With nothing
     * missing, login starts at once without a system prompt.
     */
    private void onRequestPermissions() {
        List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT <= 28)
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ArrayList<String> requests = new ArrayList<String>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                requests.add(permission);
        if (requests.size() == 0)
            onRequestPermissionsDone(true);
        else
            ActivityCompat.requestPermissions(this, requests.toArray(new String[requests.size()]), REQUEST_PERMISSIONS_CODE);
    }

    /**
     * Granted leads to login; denied opens a dialog whose OK asks again and whose cancel leaves
     * the app.
     */
    private void onRequestPermissionsDone(boolean success) {
        if (success)
            onLogin();
        else
            onPermissionDenied();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denial fails the whole set. An empty result array leaves success true.
        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            boolean success = true;
            for (int result : grantResults)
                if (result == PackageManager.PERMISSION_DENIED)
                    success = false;
            onRequestPermissionsDone(success);
        }
    }

    private void onPermissionDenied() {
        showDialogFragmentSafe(PermissionDeniedConfirmDialogFragment.newInstance(), "permissiondenied_confirm");
    }

    private void onPermissionDeniedOk() {
        onRequestPermissions();
    }

    private void onPermissionDeniedCancel() {
        onExit();
    }

    protected void onExit() {
        super.onBack(); /* operazioni di base */
    }

    private boolean isLogged() { return mLoginData != null; }

    /**
     * Clears the session before trying, so isLogged is false for the whole login. Stored
     * credentials are tried silently through onLoginAttempt; without them the login screen opens.
     */
    private void onLogin() {
        mContainer.setVisibility(View.GONE);
        mLoginData = null;
        SettingsMilanoInTaxi settings = getSettings();
        if (settings.hasLogin())
            onLoginAttempt(settings.getEmail(), settings.getPassword());
        else
            onExplicitLogin();
    }

    /**
     * A login completed on the login screen takes the same path as a silent one.
     */
    private void onLoginDone(LoginData loginData) {
        onLoginSucceeded(loginData);

    }

    private void onExplicitLogin() {
        Intent intent = new Intent(this, ActivityLogin.class);
        // The "main" flag is read by the login screen, which then returns its LoginData here under
        // "extra".
        intent.putExtra("main", true);
        startActivityForResult(intent, ACTIVITY_LOGIN_CODE);
    }

    /**
     * Stored credentials were rejected, so the user is asked to log in by hand.
     */
    @Override
    protected void onLoginBadUser() {
        onExplicitLogin();
    }

    /**
     * Saves the credentials for the next silent login and arms the expiry timer, converting
     * seconds to milliseconds: a ClientSessionTimeout of 1800 gives a delay of 1,800,000 ms. The
     * address list and service switches are rebuilt before the form is shown, and the parked
     * action, if any, runs last so it sees a live session.
     */
    @Override
    protected void onLoginSucceeded(LoginData loginData) {
        getSettings().setLoginData(loginData.Email, loginData.Password);
        mLoginData = loginData;
        onScheduleRegisterExpiration(loginData.ClientSessionTimeout * 1000L);
        onAddressInit();
        onServicesInit(loginData.Service);
        mContainer.setVisibility(View.VISIBLE);
        mAutoCompleteAddress.requestFocus();
        performAction();
    }

    /**
     * A failed login leaves the screen through onBack.
     */
    @Override
    protected void onLoginFailed() {
        onBack();
    }

    /**
     * Removing before posting keeps at most one expiry pending and restarts the countdown at each
     * login.
     */
    private void onScheduleRegisterExpiration(long delay) {
        mLoginExpirationHandler.removeCallbacks(mLoginExpirationRunnable);
        mLoginExpirationHandler.postDelayed(mLoginExpirationRunnable, delay);
    }

    /**
     * Only the session is dropped; the form stays visible and the next guarded action logs in
     * again.
     */
    private void onLoginExpiration () {
        mLoginData = null;
    }

    /**
     * Suggestions cover every address the address manager returns; the adapter is rebuilt at each
     * login.
     */
    private void onAddressInit() {
        Address[] addresses = ApplicationMilanoInTaxi.getAddressManager().getAddresses();
        ContainsFilterArrayAdapter adapter = new ContainsFilterArrayAdapter(this, R.layout.activity_search_list_item, R.id.activity_search_list_item_name, addresses);
        mAutoCompleteAddress.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Looks up the address from the current text. The adapter stays null, which clears the
     * suggestions, when the text matches no address, when the address has no street numbers, or
     * when it is a point of interest.
     */
    private void onStreetNumberInit() {
        Address address = ApplicationMilanoInTaxi.getAddressManager().getAddress(mAutoCompleteAddress.getText().toString());
        ArrayAdapter adapter = null;
        if (address != null && address.StreetNumber != null && !address.isPOI())
            adapter = new ContainsFilterArrayAdapter(this, R.layout.activity_search_list_item, R.id.activity_search_list_item_name, address.StreetNumber);
        mAutoCompleteStreetNumber.setAdapter(adapter);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the switches from the login's service list while keeping the user's choices by id.
     * Example: with ids 3 and 7 switched on and a new list of 3 and 5, only the switch for 3 comes
     * back on.
     */
    private void onServicesInit(Service[] services) {
        // Must be read before removeAllViews, since getServices reads the old switches.
        int[] checkedServices = getServices();
        mServicesContainer.removeAllViews();
        if (services != null && services.length > 0) {
            mServices.setVisibility(View.VISIBLE);
            LayoutInflater inflater = getLayoutInflater();
            for (Service service : services) {
                SwitchCompat serviceSwitch = (SwitchCompat) inflater.inflate(R.layout.activity_main_service_item, mServicesContainer, false);
                serviceSwitch.setTag(service);
                serviceSwitch.setText(service.Name);
                if (checkedServices != null) {
                    for (int i=0; i<checkedServices.length; ++i) {
                        if (service.Id == checkedServices[i]) {
                            serviceSwitch.setChecked(true);
                            break;
                        }
                    }
                }
                mServicesContainer.addView(serviceSwitch);
            }
        }
        else
            mServices.setVisibility(View.GONE);
    }

    /**
     * Returns the ids of the switched-on services in view order, or null rather than an empty
     * array when none is on. Example: switches on for 2, off for 4, on for 9 give {2, 9}.
     */
    private int[] getServices() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i=0; i<mServicesContainer.getChildCount(); ++i) {
            SwitchCompat serviceSwitch = (SwitchCompat) mServicesContainer.getChildAt(i);
            if (!serviceSwitch.isChecked())
                continue;
            Service service = (Service) serviceSwitch.getTag();
            list.add(service.Id);
        }
        if (list.size() == 0)
            return null;
        int[] services = new int[list.size()];
        for (int i=0; i<services.length; ++i)
            services[i] = list.get(i);
        return services;
    }

    private void onServicesReset() {
        for (int i=0; i<mServicesContainer.getChildCount(); ++i) {
            SwitchCompat serviceSwitch = (SwitchCompat) mServicesContainer.getChildAt(i);
            serviceSwitch.setChecked(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The welcome screen always continues, whatever its result. At login, cancelling leaves
        // and OK carries LoginData under "extra". The rides list returns the chosen Ride. Other
        // codes, including modify password, ride and help started here, go to the superclass.
        if (requestCode == ACTIVITY_WELCOME_CODE)
            onWelcomeDone();
        else
        if (requestCode == ACTIVITY_LOGIN_CODE && resultCode == Activity.RESULT_CANCELED)
            onBack();
        else
        if (requestCode == ACTIVITY_LOGIN_CODE && resultCode == Activity.RESULT_OK)
            onLoginDone((LoginData) intent.getParcelableExtra("extra"));
        else
        if (requestCode == ACTIVITY_RIDES_CODE && resultCode == Activity.RESULT_OK)
            onRidesDone((Ride) intent.getParcelableExtra("ride"));
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Without a session it parks the action, starts login and returns false so the caller stops;
     * the action then runs from performAction after a successful login. With a session it returns
     * true and the caller proceeds.
     */
    private boolean canPerformAction(View.OnClickListener action) {
        if (!isLogged()) {
            mAction = action;
            onLogin();
            return false;
        }
        return true;
    }

    /**
     * The replayed listener gets a null view, which the listeners here do not use.
     */
    private void performAction() {
        if (mAction != null)
            mAction.onClick(null);
        mAction = null;
    }

    /**
     * Checks run in order and each only while no earlier one has failed, so the first error wins
     * and its field gets the focus. Besides validating, it sets mSelectedAddress and
     * mSelectedStreetNumber. Example: a known non-POI address with number text that matches none
     * of its numbers fails at the last check and focuses the number field.
     */
    private boolean onRequestNewValidate() {
        String error = null;
        AutoCompleteTextView focus = null;
        if (error == null && mAutoCompleteAddress.getText().length() == 0) {
            error = getString(R.string.activity_main_address_empty);
            focus = mAutoCompleteAddress;
        }
        if (error == null) {
            mSelectedAddress = ApplicationMilanoInTaxi.getAddressManager().getAddress(mAutoCompleteAddress.getText().toString());
            if (mSelectedAddress == null) {
                error = getString(R.string.activity_main_address_bad);
                focus = mAutoCompleteAddress;
            }
        }
        // Points of interest need no street number.
        if (error == null && !mSelectedAddress.isPOI() && mAutoCompleteStreetNumber.getText().length() == 0) {
            error = getString(R.string.activity_main_streetnumber_empty);
            focus = mAutoCompleteStreetNumber;
        }
        if (error == null) {
            // For a point of interest the street number is left null; onRequestNewValidated takes
            // the pickup from the POI's own street number id instead.
            if (mSelectedAddress.isPOI())
                mSelectedStreetNumber = null;
            else {
                mSelectedStreetNumber = ApplicationMilanoInTaxi.getAddressManager().getStreetNumber(mSelectedAddress, mAutoCompleteStreetNumber.getText().toString());
                if (mSelectedStreetNumber == null) {
                    error = getString(R.string.activity_main_streetnumber_bad);
                    focus = mAutoCompleteStreetNumber;
                }
            }
        }
        // Clears any earlier field error once the form is valid.
        if (error != null)
            ApplicationMilanoInTaxi.showFormFieldError(focus, null, getString(R.string.alert), error);
        else
            onResetError();
        return error == null;
    }

    /**
     * Validation and the confirm dialog need no session; the session is checked only once the user
     * confirms.
     */
    private void onRequestNew() {
        if (onRequestNewValidate())
            onRequestNewValidated();
    }

    /**
     * Picks the pickup and the wording of the confirm dialog. A point of interest uses the street
     * number linked to it and names the POI; an unreachable street number uses its alternate
     * street number; otherwise the alternates are cleared so the selected street number is sent.
     */
    private void onRequestNewValidated() {
        if (mSelectedAddress.isPOI()) {
            AddressManager.AddressStreetNumberPair pair = ApplicationMilanoInTaxi.getAddressManager().getAddressStreetNumberPair(mSelectedAddress.getPOIStreetNumberId());
            mSelectedAlternateStreetNumber = pair.StreetNumber;
            mSelectedAlternateAddress = pair.Address;
            mSelectedAlternateAddress = ApplicationMilanoInTaxi.getAddressManager().getAddress(mSelectedAlternateStreetNumber);
            showDialogFragmentSafe(RequestNewConfirmDialogFragment.newInstance(String.format(getString(R.string.activity_main_requestnew_confirm_poi_message), mSelectedAlternateAddress.Name, mSelectedAlternateStreetNumber.Name, getString(R.string.city), mSelectedAddress.Name), R.string.activity_main_requestnew_confirm_poi_confirm, R.string.activity_main_requestnew_confirm_poi_cancel), "requestnew_confirm");
        }
        else
        if (!mSelectedStreetNumber.isReachable()) {
            AddressManager.AddressStreetNumberPair pair = ApplicationMilanoInTaxi.getAddressManager().getAddressStreetNumberPair(mSelectedStreetNumber.Alt.AltStreetNumberId);
            mSelectedAlternateStreetNumber = pair.StreetNumber;
            mSelectedAlternateAddress = pair.Address;
            showDialogFragmentSafe(RequestNewConfirmDialogFragment.newInstance(String.format(getString(R.string.activity_main_requestnew_confirm_notreachable_message), mSelectedAlternateAddress.Name, mSelectedAlternateStreetNumber.Name, getString(R.string.city)), R.string.activity_main_requestnew_confirm_notreachable_confirm, R.string.activity_main_requestnew_confirm_notreachable_cancel), "requestnew_confirm");
        }
        else {
            mSelectedAlternateAddress = null;
            mSelectedAlternateStreetNumber = null;
            showDialogFragmentSafe(RequestNewConfirmDialogFragment.newInstance(String.format(getString(R.string.activity_main_requestnew_confirm_message), mSelectedAddress.Name, mSelectedStreetNumber.Name, getString(R.string.city)), R.string.activity_main_requestnew_confirm_confirm, R.string.activity_main_requestnew_confirm_cancel), "requestnew_confirm");
        }
    }

    /**
     * Reached from the confirm dialog and from the failure retry. Without a session the parked
     * action is the request button listener, so after login the user validates and confirms again.
     */
    private void onRequestNewConfirmed() {
        if (canPerformAction(mRequestNewOnClickListener))
            onRequestNewAttempt();
    }

    /**
     * Example: an unreachable number with an alternate sends the alternate's id; an ordinary
     * address sends the selected number's id.
     */
    private int getStreetNumberId() {
        StreetNumber streetNumber = mSelectedAlternateStreetNumber == null ? mSelectedStreetNumber : mSelectedAlternateStreetNumber;
        return streetNumber.Id;
    }

    private void onRequestNewAttempt() {
        // The request is built before the old task is cancelled; building it reads the session,
        // the selected ids and the switched-on services.
        RequestNewRequest request = new RequestNewRequest(getClientId(), getStreetNumberId(), getServices());
        onRequestNewCancel();
        startProgress();
        mTaskRequestNew = new TaskRequestNew(getActivity(), mTaskRequestNewListener);
        mTaskRequestNew.run(request);
    }

    /**
     * Progress is stopped before branching, so both outcomes leave the screen free.
     */
    private void onRequestNewDone(RequestNewResult result) {
        stopProgress();
        if (result.success)
            onRequestNewSuccess(result.response);
        else
            onRequestNewFailure(result.error);
    }

    /**
     * Cancellation errors are swallowed; the field keeps the old task until the next attempt
     * replaces it.
     */
    private void onRequestNewCancel() {
        if (mTaskRequestNew != null) {
            try {
                mTaskRequestNew.cancel(true);
            }
            catch (Exception ignored)
            {

            }
        }
    }

    private void onRequestNewFailure(String error) {
        showDialogFragmentSafe(RequestNewFailureDialogFragment.newInstance(String.format(getString(R.string.task_requestnew_failure_message), error)), "requestnew_failure");
    }

    /**
     * Opens the ride screen with the new ride id, its coordinates, the three session timeouts and
     * the vote fields from the response.
     */
    private void onRequestNewSuccess(RequestNewResponse response) {
        Intent intent = new Intent(this, ActivityRide.class);
        intent.putExtra("extra", new ExtraActivityRide(
                getClientId(),
                response.RideId,
                response.Latitude,
                response.Longitude,
                getClientConfirmationTimeout(),
                getRequestProgressTimeout(),
                getTaxiAcceptanceTimeout(),
                response.VotePrompt,
                response.VoteReason));
        // The ride's result is not handled in onActivityResult here and goes to the superclass.
        startActivityForResult(intent, ACTIVITY_RIDE_CODE);
    }

    /**
     * Runs from the button, the menu and the rides failure retry; a missing session triggers login
     * first.
     */
    private void onRides() {
        if (canPerformAction(mRidesOnClickListener))
            onRidesAttempt();
    }

    /**
     * Same shape as the request flow: build, cancel the previous task, show progress, run.
     */
    private void onRidesAttempt() {
        RidesRequest request = new RidesRequest(getClientId());
        onRidesCancel();
        startProgress();
        mTaskRides = new TaskRides(this, mTaskRidesListener);
        mTaskRides.run(request);
    }

    private void onRidesDone(RidesResult result) {
        stopProgress();
        if (result.success)
            onRidesSuccess(result.response);
        else
            onRidesFailure(result.error);
    }

    private void onRidesCancel() {
        if (mTaskRides != null) {
            try {
                mTaskRides.cancel(true);
            }
            catch (Exception ignored)
            {

            }
        }
    }

    private void onRidesFailure(String error) {
        showDialogFragmentSafe(RidesFailureDialogFragment.newInstance(String.format(getString(R.string.task_rides_failure_message), error)), "rides_failure");
    }

    /**
     * The server's ride list goes to the rides screen with the session timeouts; a ride picked
     * there comes back through onActivityResult.
     */
    private void onRidesSuccess(RidesResponse response) {
        Intent intent = new Intent(getActivity(), ActivityRides.class);
        intent.putExtra("extra", new ExtraActivityRides(
                response.Ride,
                getClientId(),
                getClientConfirmationTimeout(),
                getRequestProgressTimeout(),
                getTaxiAcceptanceTimeout(),
                response.VotePrompt,
                response.VoteReason));
        startActivityForResult(intent, ACTIVITY_RIDES_CODE);
    }

    /**
     * Fills the form from a ride chosen in the list. The address is set first because its text
     * watcher clears the street number; setting the number afterwards keeps it. Focusing the
     * number field then builds its suggestions for the new address.
     */
    private void onRidesDone(Ride ride) {
        mAutoCompleteAddress.setText(ride.Address);
        mAutoCompleteAddress.setSelection(mAutoCompleteAddress.getText().length());
        mAutoCompleteStreetNumber.setText(ride.StreetNumber);
        mAutoCompleteStreetNumber.setSelection(mAutoCompleteStreetNumber.getText().length());
        mAutoCompleteStreetNumber.requestFocus();
    }

    private boolean isGpsProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean isNetworkProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void onCurrentPositionGpsDisabledNetworkEnabled() {
        showDialogFragmentSafe(CurrentPositionGpsDisabledNetworkEnabledDialogFragment.newInstance(), "gps_disabled_network_enabled");
    }

    private void onCurrentPositionGpsDisabledNetworkDisabled() {
        showDialogFragmentSafe(CurrentPositionGpsDisabledNetworkDisabledDialogFragment.newInstance(), "gps_disabled_network_disabled");
    }

    /**
     * Opens the system location settings; on return onActivityGpsRequestResult is called.
     */
    private void onGpsSettings() {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ACTIVITY_GPS_REQUEST_CODE);
    }

    /**
     * The result code is ignored: a fix is attempted only if GPS is now enabled, and otherwise
     * nothing follows.
     */
    @Override
    protected void onActivityGpsRequestResult(int resultCode, Intent data) {
        if (isGpsProviderEnabled())
            onCurrentPositionAttempt();
    }

    /**
     * The choice is saved, so later requests with GPS off and the network provider on skip the
     * dialog.
     */
    private void onUseNetworkProviderCurrentPosition() {
        getSettings().setUseNetworkProviderLocation(true);
        onCurrentPositionAttempt();
    }

    /**
     * Chooses how to get a position. GPS on: attempt at once. GPS off and network on: attempt if
     * the network preference is saved, otherwise ask. Both off: offer only the settings.
     */
    private void onCurrentPosition() {
        if (canPerformAction(mCurrentPositionOnClickListener)) {
            if (!isGpsProviderEnabled()) {
                if (isNetworkProviderEnabled()) {
                    if (getSettings().getUseNetworkProviderLocation())
                        onCurrentPositionAttempt();
                    else
                        onCurrentPositionGpsDisabledNetworkEnabled();
                }
                else
                    onCurrentPositionGpsDisabledNetworkDisabled();
            }
            else
                onCurrentPositionAttempt();
        }
    }

    /**
     * Progress dialog for the position fix, with a box to switch the network provider on while the
     * task runs. Like every dialog here it cannot be dismissed by back or outside touch, and it
     * casts getActivity() to this class.
     */
    @SuppressWarnings("serial")
    public static class CurrentPositionDialogFragment extends androidx.fragment.app.DialogFragment {

        public static CurrentPositionDialogFragment newInstance() {
            CurrentPositionDialogFragment dialog = new CurrentPositionDialogFragment();
            dialog.setArguments(new Bundle());
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMain activity = (ActivityMain) getActivity();
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.App_Dialog);
            View view = View.inflate(contextThemeWrapper, R.layout.dialog_task_location, null);
            CheckBox useNetworkProvider = (CheckBox) view.findViewById(R.id.dialog_task_location_use_network_provider);
            // Clearing the box before the listener is attached keeps this reset from writing false
            // into the settings.
            useNetworkProvider.setChecked(false);
            // The box updates both the setting and the running task. It then takes the stored
            // network-provider preference, which reaches the task through the same listener.
            useNetworkProvider.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.onUseNetworkProviderCheckedChanged(isChecked);
                }
            });
            useNetworkProvider.setChecked(activity.getSettings().getUseNetworkProviderLocation());
            return new AlertDialog.Builder(contextThemeWrapper)
                    .setView(view)
                    .setNegativeButton(R.string.dialog_task_location_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel routes through onCurrentPositionDone with no location and no
                            // timeout, which dismisses the dialog and stops the task with no
                            // further message.
                            activity.onCurrentPositionProgressCancel();
                        }
                    }).
                            create();
        }
    }

    /**
     * Shows the dialog only if none is already on screen.
     */
    protected void startCurrentPositionProgress() {
        if (mCurrentPositionDialogFragment == null) {
            mCurrentPositionDialogFragment = CurrentPositionDialogFragment.newInstance();
            showDialogFragmentSafe(mCurrentPositionDialogFragment, "location");
        }
    }

    protected void onStopCurrentPositionProgress() {
        if (mCurrentPositionDialogFragment != null) {
            dismissDialogFragmentSafe(mCurrentPositionDialogFragment);
            mCurrentPositionDialogFragment = null;
        }
    }

    /**
     * Cancels any running position task before starting a new one; retry from the timeout dialog
     * comes here directly, without checking the providers again.
     */
    private void onCurrentPositionAttempt() {
        onCurrentPositionCancel();
        startCurrentPositionProgress();
        mTaskCurrentPosition = new TaskCurrentPosition(this, mTaskCurrentPositionListener);
        mTaskCurrentPosition.run();
    }

    /**
     * Updates both the stored preference and the running task, so the change takes effect without
     * restarting the fix.
     */
    private void onUseNetworkProviderCheckedChanged(boolean checked) {
        getSettings().setUseNetworkProviderLocation(checked);
        if (mTaskCurrentPosition != null)
            mTaskCurrentPosition.setUseNetworkProvider(checked);
    }

    private void onCurrentPositionProgressCancel() {
        onCurrentPositionDone(null, false);
    }

    /**
     * Dismisses the progress dialog and cancels the task first in every case. A timeout offers a
     * retry; a location leads to the server lookup; a null location without a timeout, which is
     * how a user cancel arrives, ends here silently.
     */
    private void onCurrentPositionDone(Location location, boolean timedOut) {
        onStopCurrentPositionProgress();
        onCurrentPositionCancel();
        if (timedOut)
            onCurrentPositionTimeout();
        else if (location != null)
            onCurrentPositionAcquired(location);
    }

    private void onCurrentPositionCancel() {
        if (mTaskCurrentPosition != null) {
            try {
                mTaskCurrentPosition.cancel(true);
            }
            catch (Exception ignored)
            {

            }
        }
    }

    /**
     * Timeout dialog: retry starts a new position fix, cancel does nothing.
     */
    @SuppressWarnings("serial")
    public static class CurrentPositionTimeoutDialogFragment extends DialogFragment {

        public static CurrentPositionTimeoutDialogFragment newInstance(String message) {
            CurrentPositionTimeoutDialogFragment dialog = new CurrentPositionTimeoutDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("message", message);
            dialog.setArguments(arguments);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMain activity = (ActivityMain) getActivity();
            String message = getArguments().getString("message");
            return 		new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_location_timeout_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onCurrentPositionAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_location_timeout_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .create();
        }
    }

    private void onCurrentPositionTimeout() {
        showDialogFragmentSafe(CurrentPositionTimeoutDialogFragment.newInstance(getString(R.string.task_location_timeout_message)), "location_timeout");
    }

    /**
     * The coordinates are kept in mLocation before the lookup so the failure retry can resend
     * them.
     */
    private void onCurrentPositionAcquired(Location location) {
        mLocation = new LatLng(location.getLatitude(), location.getLongitude());
        onLocationAttempt();
    }

    /**
     * Sends the coordinates to the server to find the nearest known street number. The previous
     * lookup is cancelled and progress shown before running.
     */
    private void onLocationAttempt() {
        LocationRequest request = new LocationRequest(getClientId(), mLocation.latitude, mLocation.longitude);
        onLocationCancel();
        startProgress();
        mTaskLocation = new TaskLocation(this, mTaskLocationListener);
        // Only RejectedExecutionException from run is caught here.
        try {
            mTaskLocation.run(request);
        }
        catch (RejectedExecutionException e) {
            // impossibile accettare
        }
    }

    private void onLocationDone(LocationResult result) {
        stopProgress();
        if (result.success)
            onLocationSuccess(result.response);
        else
            onLocationFailure(result.error);
    }

    private void onLocationCancel() {
        if (mTaskLocation != null) {
            try {
                mTaskLocation.cancel(true);
            }
            catch (Exception ignored)
            {

            }
        }
    }

    private void onLocationFailure(String error) {
        showDialogFragmentSafe(LocationFailureDialogFragment.newInstance(String.format(getString(R.string.task_location_failure_message), error)), "location_failure");
    }

    private void onLocationNotFound() {
        showDialogFragmentSafe(LocationNotFoundDialogFragment.newInstance(getString(R.string.task_location_notfound_message)), "location_notfound");
    }

    /**
     * Two cases end in "not found": the server returned no street number id, or the id is unknown
     * to the local address manager. Otherwise both fields are filled, address first because its
     * watcher clears the street number.
     */
    private void onLocationSuccess(LocationResponse response) {
        if (response.StreetNumberId == null)
            onLocationNotFound();
        else {
            AddressManager.AddressStreetNumberPair pair = ApplicationMilanoInTaxi.getAddressManager().getAddressStreetNumberPair(response.StreetNumberId);
            if (pair == null)
                onLocationNotFound();
            else {
                // These selections are overwritten by the next validation, which reads the text
                // fields again.
                mSelectedAddress = pair.Address;
                mAutoCompleteAddress.setText(mSelectedAddress.Name);
                mAutoCompleteAddress.setSelection(mAutoCompleteAddress.getText().length());
                mSelectedStreetNumber = pair.StreetNumber;
                mAutoCompleteStreetNumber.setText(mSelectedStreetNumber.Name);
                mAutoCompleteStreetNumber.setSelection(mAutoCompleteStreetNumber.getText().length());
            }
        }
    }

    /**
     * The password screen receives the client id under "clientid"; its result goes to the
     * superclass.
     */
    private void onModifyPassword() {
        if (canPerformAction(mModifyPasswordOnClickListener)) {
            Intent intent = new Intent(this, ActivityModifyPassword.class);
            intent.putExtra("clientid", getClientId());
            startActivityForResult(intent, ACTIVITY_MODIFYPASSWORD_CODE);
        }
    }

    /**
     * Help needs no session.
     */
    private void onHelp() {
        startActivityForResult(new Intent(this, ActivityHelp.class), ACTIVITY_HELP_CODE);
    }

    /**
     * Clears both fields and switches every service off; the session is left as it is.
     */
    private void onReset() {
        mAutoCompleteAddress.setText(null);
        mAutoCompleteStreetNumber.setText(null);
        onServicesReset();
    }

    /**
     * Stored credentials are cleared before onLogin, so it opens the login screen instead of
     * logging in silently.
     */
    private void onLogout() {
        getSettings().setLoginData(null, null);
        onReset();
        onLogin();
    }

    @Override
    protected void onDestroy() {
        // All four background tasks and the session expiry are cancelled before the activity goes,
        // so none calls back into it afterwards.
        mLoginExpirationHandler.removeCallbacks(mLoginExpirationRunnable);
        onRequestNewCancel();
        onRidesCancel();
        onCurrentPositionCancel();
        onLocationCancel();
        super.onDestroy();
    }

    /**
     * Confirm dialog for a new request; the message and both button label resource ids travel in
     * the arguments so a recreated dialog keeps them. Confirm calls onRequestNewConfirmed; cancel
     * does nothing.
     */
    @SuppressWarnings("serial")
    public static class RequestNewConfirmDialogFragment extends DialogFragment {

        public static RequestNewConfirmDialogFragment newInstance(String message, int confirm, int cancel) {
            RequestNewConfirmDialogFragment dialog = new RequestNewConfirmDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("message", message);
            arguments.putInt("confirm", confirm);
            arguments.putInt("cancel", cancel);
            dialog.setArguments(arguments);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMain activity = (ActivityMain) getActivity();
            String message = getArguments().getString("message");
            int confirm = getArguments().getInt("confirm");
            int cancel = getArguments().getInt("cancel");
            return 		new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onRequestNewConfirmed();
                        }
                    })
                    .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .create();
        }
    }

    /**
     * Shows the server's error for a failed request and offers a retry through
     * onRequestNewConfirmed.
     */
    @SuppressWarnings("serial")
    public static class RequestNewFailureDialogFragment extends DialogFragment {

        public static RequestNewFailureDialogFragment newInstance(String message) {
            RequestNewFailureDialogFragment dialog = new RequestNewFailureDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("message", message);
            dialog.setArguments(arguments);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMain activity = (ActivityMain) getActivity();
            String message = getArguments().getString("message");
            return 		new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_requestnew_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry resends with the selection and alternates from the last
                            // validation, without showing the confirm dialog again, unless the
                            // session has expired: then the flow repeats after a new login.
                            activity.onRequestNewConfirmed();
                        }
                    })
                    .setNegativeButton(R.string.task_requestnew_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .create();
        }
    }

    /**
     * Shows the server's error for a failed rides list; retry calls onRides, which checks the
     * session again.
     */
    @SuppressWarnings("serial")
    public static class RidesFailureDialogFragment extends DialogFragment {

        public static RidesFailureDialogFragment newInstance(String message) {
            RidesFailureDialogFragment dialog = new RidesFailureDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("message", message);
            dialog.setArguments(arguments);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMain activity = (ActivityMain) getActivity();
            String message = getArguments().getString("message");
            return 		new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_rides_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onRides();
                        }
                    })
                    .setNegativeButton(R.string.task_rides_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .create();
        }
    }

    /**
     * Shown after a permission was denied: OK requests the missing permissions again, cancel
     * leaves the app through onExit. It carries no arguments.
     */
    @SuppressWarnings("serial")
    public static class PermissionDeniedConfirmDialogFragment extends DialogFragment {

        public static PermissionDeniedConfirmDialogFragment newInstance() {
            PermissionDeniedConfirmDialogFragment dialog = new PermissionDeniedConfirmDialogFragment();
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMain activity = (ActivityMain) getActivity();
            return(new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.activity_main_permissiondenied_message)
                    .setPositiveButton(R.string.activity_main_permissiondenied_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onPermissionDeniedOk();
                        }
                    })
                    .setNegativeButton(R.string.activity_main_permissiondenied_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onPermissionDeniedCancel();
                        }
                    })
                    .create());
        }
    }

    /**
     * GPS off but network on: open settings, continue with the network provider (which also saves
     * that preference), or cancel.
     */
    @SuppressWarnings("serial")
    public static class CurrentPositionGpsDisabledNetworkEnabledDialogFragment extends DialogFragment {

        public static CurrentPositionGpsDisabledNetworkEnabledDialogFragment newInstance() {
            CurrentPositionGpsDisabledNetworkEnabledDialogFragment dialog = new CurrentPositionGpsDisabledNetworkEnabledDialogFragment();
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMain activity = (ActivityMain) getActivity();
            String message = getString(R.string.gps_disabled_network_enabled_message);
            return 		new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.gps_disabled_network_enabled_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onGpsSettings();
                        }
                    })
                    .setNeutralButton(R.string.gps_disabled_network_enabled_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onUseNetworkProviderCurrentPosition();
                        }
                    })
                    .setNegativeButton(R.string.gps_disabled_network_enabled_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .create();
        }
    }

    /**
     * GPS and network both off: the only way forward is the system settings.
     */
    @SuppressWarnings("serial")
    public static class CurrentPositionGpsDisabledNetworkDisabledDialogFragment extends DialogFragment {

        public static CurrentPositionGpsDisabledNetworkDisabledDialogFragment newInstance() {
            CurrentPositionGpsDisabledNetworkDisabledDialogFragment dialog = new CurrentPositionGpsDisabledNetworkDisabledDialogFragment();
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMain activity = (ActivityMain) getActivity();
            String message = getString(R.string.gps_disabled_network_disabled_message);
            return 		new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.gps_disabled_network_disabled_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.onGpsSettings();
                        }
                    })
                    .setNegativeButton(R.string.gps_disabled_network_disabled_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .create();
        }
    }

    /**
     * Shows the server's error for a failed position lookup.
     */
    @SuppressWarnings("serial")
    public static class LocationFailureDialogFragment extends DialogFragment {

        public static LocationFailureDialogFragment newInstance(String message) {
            LocationFailureDialogFragment dialog = new LocationFailureDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("message", message);
            dialog.setArguments(arguments);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ActivityMain activity = (ActivityMain) getActivity();
            String message = getArguments().getString("message");
            // Retry resends the last coordinates kept in mLocation. After the session has expired
            // it logs in again and then acquires the position anew.
            return 		new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_location_failure_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a session the parked action is the position button listener,
                            // which runs the provider checks and a new fix.
                            if (activity.canPerformAction(activity.mCurrentPositionOnClickListener))
                                activity.onLocationAttempt();
                        }
                    })
                    .setNegativeButton(R.string.task_location_failure_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .create();
        }
    }

    /**
     * Told that the position matched no known street number; its single button only closes it.
     */
    @SuppressWarnings("serial")
    public static class LocationNotFoundDialogFragment extends DialogFragment {

        public static LocationNotFoundDialogFragment newInstance(String message) {
            LocationNotFoundDialogFragment dialog = new LocationNotFoundDialogFragment();
            Bundle arguments = new Bundle();
            arguments.putString("message", message);
            dialog.setArguments(arguments);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("message");
            return 		new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.task_location_notfound_dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
        }
    }
}
