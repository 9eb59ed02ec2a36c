/*
 * Follows one taxi ride on screen. The ride id and gathering location come from the arguments, and
 * a child map fragment shows the route. While the ride is active, the fragment polls for progress
 * again and again. Each progress reply updates the title, the confirm/cancel dialog, the sounds,
 * the driver-acceptance countdown and the route directions. The confirm and cancel buttons and the
 * countdown each send their own request. A failed request opens a non-cancelable retry-or-give-up
 * dialog, and an ended ride leads to the vote screen and then to the host's finish callback. The
 * views must exist before onInit runs, because onRefresh and onStartTransition touch them
 * directly.
 */
package it.selbera.milanointaxi.client;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import it.selbera.milanointaxi.client.api.DirectionsData;
import it.selbera.milanointaxi.client.api.DirectionsRequest;
import it.selbera.milanointaxi.client.api.DirectionsResult;
import it.selbera.milanointaxi.client.api.Progress;
import it.selbera.milanointaxi.client.api.RadioTaxi;
import it.selbera.milanointaxi.client.api.RequestCancelRequest;
import it.selbera.milanointaxi.client.api.RequestCancelResponse;
import it.selbera.milanointaxi.client.api.RequestCancelResult;
import it.selbera.milanointaxi.client.api.RequestConfirmRequest;
import it.selbera.milanointaxi.client.api.RequestConfirmResponse;
import it.selbera.milanointaxi.client.api.RequestConfirmResult;
import it.selbera.milanointaxi.client.api.RequestProgressRequest;
import it.selbera.milanointaxi.client.api.RequestProgressResponse;
import it.selbera.milanointaxi.client.api.RequestProgressResult;
import it.selbera.milanointaxi.client.api.RequestTimeoutRequest;
import it.selbera.milanointaxi.client.api.RequestTimeoutResponse;
import it.selbera.milanointaxi.client.api.RequestTimeoutResult;

public class FragmentRide extends FragmentMilanoInTaxi {
	
	/**
	 * Stores the extra under the key "extra", which onCreate reads back, so the fragment must be
	 * built through this factory. The bundle is sized for its single entry.
	 */
	public static final FragmentRide newInstance(ExtraActivityRide extra)
    {
        FragmentRide fragment = new FragmentRide();
        Bundle arguments = new Bundle(1);
        arguments.putParcelable("extra", extra);
        fragment.setArguments(arguments);
        return fragment;
    }
	
    /**
     * Driver seen in the previous progress, or null after onInit. isNewDriver compares against it
     * to decide whether to restart the acceptance countdown, and the timeout, confirm and cancel
     * requests all send it.
     */
    private Integer mDriverId;
    /**
     * Countdown started in onRefreshTimeout; when it elapses it calls onTimeout through
     * mTimeoutTimerListener.
     */
    private Timer mTimeoutTimer;
    /**
     * Last route fetched between the taxi and the gathering location. It is null when no route is
     * shown or the last fetch failed, which makes getUpdateDirectionsData ask again.
     */
    private DirectionsData mDirectionsData;
    private int mRideId;
    private LatLng mGatheringLocation;
    private ExtraActivityRide mExtra;
    /**
     * Latest progress: a fresh Progress after onInit, then replaced by each successful poll in
     * onProgress. The title, subtitle, timer, map and finish logic all read it.
     */
    private Progress mProgress;
    /**
     * Poll in flight; onRequestProgressAttempt cancels it before starting a new one, so only one
     * poll feeds onProgress at a time.
     */
    private TaskRequestProgress mTaskRequestProgress;
    private ProgressBar mProgressBar;
    private Button mConfirm;
    private Button mCancel;
    private View mDialog;
    private TextView mDialogMessage;
    private View mDialogMessageContainer;
    /**
     * Set by onRefresh when the dialog area shows, hides or drops its message. onRefreshMap reads
     * it once, clears it, and re-sends the current directions to the map.
     */
    private boolean mDialogLayoutChanged;
    private Ringtone mRingtone;
    /**
     * Non-null while a directions request is pending. getUpdateDirectionsData refuses to start
     * another until onDirectionsDone clears it.
     */
    private TaskDirections mTaskDirections;
    private TaskRequestCancel mTaskRequestCancel;
    private TaskRequestConfirm mTaskRequestConfirm;
    private TaskRequestTimeout mTaskRequestTimeout;
    private FragmentRideMap mFragmentRideMap;

    /**
     * The button listeners only forward to onConfirm and onCancel, so the request logic stays in
     * public methods.
     */
    private View.OnClickListener mConfirmOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onConfirm();
        }
    };

    private View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCancel();
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the bundle written by newInstance; without it getArguments returns null and
		// this line throws.
		mExtra = getArguments().getParcelable("extra");
        mRideId = mExtra.RideId;
        // The gathering location is fixed for the fragment's lifetime. Every directions request
        // and every check in getUpdateDirectionsData uses it as the destination.
        mGatheringLocation = new LatLng(mExtra.Latitude, mExtra.Longitude);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride, container, false);
    }

    private LatLng getGatheringLocation()
    {
        return mGatheringLocation;
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up first because onInit, called last, runs onRefresh, which sets their
        // visibility.
        mProgressBar = (ProgressBar) findViewById(R.id.fragment_ride_progressbar);        
    	mFragmentRideMap = FragmentRideMap.newInstance(getGatheringLocation());
        // replace leaves exactly one map fragment in the container even when the view is created
        // again.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_ride_map, mFragmentRideMap).commit();        
        mDialog = findViewById(R.id.fragment_ride_dialog);
        // The dialog and its message container start hidden; onRefresh shows the dialog only in
        // the RideState.AccettataDalTassista state.
        mDialog.setVisibility(View.GONE);
        mDialogMessageContainer = findViewById(R.id.fragment_ride_dialog_message_container);
        mDialogMessageContainer.setVisibility(View.GONE);
        mDialogMessage = (TextView) findViewById(R.id.fragment_ride_dialog_message);
        mConfirm = (Button) findViewById(R.id.fragment_ride_dialog_confirm);
        mConfirm.setOnClickListener(mConfirmOnClickListener);
        mCancel = (Button) findViewById(R.id.fragment_ride_dialog_cancel);
        mCancel.setOnClickListener(mCancelOnClickListener);

        mTimeoutTimer = new Timer(mTimeoutTimerListener);

        // May be null if the configured ringtone cannot be loaded; onPlayRingtone and
        // onStopRingtone check for that.
        mRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), ApplicationMilanoInTaxi.getSettings().getRingtone());

        onInit();
    }
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
	}
	
	private Ringtone mNotificationRingTone = null;
    /**
     * Loads the notification sound from settings. If it cannot be loaded the method returns early,
     * and onPlayNotification then stays silent. Below API 21 the sound is routed with a stream
     * type, and from 21 on with notification audio attributes.
     */
    private void onInitNotificationRingtone() {
        mNotificationRingTone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), ApplicationMilanoInTaxi.getSettings().getNotification());
        if (mNotificationRingTone == null)
            return;
        if (Build.VERSION.SDK_INT < 21) {
            mNotificationRingTone.setStreamType(AudioManager.STREAM_NOTIFICATION);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)      
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mNotificationRingTone.setAudioAttributes(audioAttributes);
        }
    }

	/**
	 * Clears the driver, directions and progress so the first refresh draws an empty ride. It then
	 * starts the polling chain that onProgress keeps alive.
	 */
	public void onInit() {
        mDriverId = null;

        mDirectionsData = null;
        mTaskDirections = null;

        mProgress = new Progress();
        mTaskRequestProgress = null;

        onInitNotificationRingtone();

        onRefresh();
		onRequestProgress();
	}
	
	private void onRequestProgress() {
		onRequestProgressAttempt();
	}
	
	/**
	 * Any earlier poll is cancelled first. The request carries the current mProgress together with
	 * the client and ride ids, and the task gets the timeout taken from the extra.
	 */
	private void onRequestProgressAttempt() {
		onRequestProgressCancel();
		RequestProgressRequest request = new RequestProgressRequest(mExtra.ClientId, mRideId, mProgress);
        mTaskRequestProgress = new TaskRequestProgress(getActivity(), mExtra.RequestProgressTimeout, mTaskRequestProgressListener);
		mTaskRequestProgress.run(request);
	}
	
	protected TaskRequestProgress.TaskRequestProgressListener mTaskRequestProgressListener = new TaskRequestProgress.TaskRequestProgressListener()
	{
        @Override
		public void onDone(RequestProgressResult result)
		{
			FragmentRide.this.onRequestProgressDone(result);
		}
	};
	
	/**
	 * Three outcomes are possible. Success moves on to onProgress. A failed response whose result
	 * code is -101 shows the canceled dialog, which ends the screen. Any other failure, including
	 * one with no response, shows the retry dialog. Polling only continues through onProgress or a
	 * retry.
	 */
	public void onRequestProgressDone(RequestProgressResult result) {
		if(result.success)
            onRequestProgressSuccess(result.response);
        else if(!result.success && result.response != null && result.response.Result.Code == -101)
            onRequestProgressCanceled();
        else
            onRequestProgressFailure(result.error);
	}
	
	private void onRequestProgressCanceled() {        
		showDialogFragmentSafe(RequestProgressCanceledDialogFragment.newInstance(this), "requestprogress_canceled");
	}
	
	/**
	 * Cancelable dialog: closing it with its button or with back both run onDismiss, so the ride
	 * screen finishes either way.
	 */
	public static class RequestProgressCanceledDialogFragment extends DialogFragment {
		public static RequestProgressCanceledDialogFragment newInstance(Fragment target) {
			RequestProgressCanceledDialogFragment fragment = new RequestProgressCanceledDialogFragment();
			fragment.setTargetFragment(target, 0);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.task_requestprogress_canceled_message)
                    .setNeutralButton(R.string.task_requestprogress_canceled_dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RequestProgressCanceledDialogFragment.this.dismiss();
                        }
                    })
                    .create();
		}

        /**
         * Relies on the target set in newInstance being a FragmentRide, because the cast would
         * fail for any other fragment.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((FragmentRide) getTargetFragment()).onFinish();
        }
	}
	
	private void onRequestProgressFailure(String error) {
		// The failure message is a format string from resources with the task's error text
		// inserted.
		showDialogFragmentSafe(RequestProgressFailureDialogFragment.newInstance(FragmentRide.this, String.format(getString(R.string.task_requestprogress_failure_message), error)), "requestprogress_failure");
	}

	/**
	 * Exceptions from cancel are swallowed, so a cancel can be called from teardown or before a
	 * new attempt without aborting that caller.
	 */
	private void onRequestProgressCancel() {
		if(mTaskRequestProgress != null) {
			try {
				mTaskRequestProgress.cancel(true);
			} catch(Exception e) {
			}
		}
	}

	public void onRequestProgressSuccess(RequestProgressResponse response) {
        onProgress(response.Progress, response.RadioTaxi);
	}
	
	/**
	 * Non-cancelable, so the user must choose. Retry starts a new poll with the current progress;
	 * give up goes through onFailure to onFinish.
	 */
	public static class RequestProgressFailureDialogFragment extends DialogFragment {
		public static RequestProgressFailureDialogFragment newInstance(Fragment target, String message) {
			RequestProgressFailureDialogFragment fragment = new RequestProgressFailureDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("message", message);
			fragment.setArguments(arguments);
			fragment.setTargetFragment(target, 0);
            fragment.setCancelable(false);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentRide fragment = (FragmentRide) getTargetFragment();
			String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(R.string.task_requestprogress_failure_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.onRequestProgressAttempt();
					}
				})
				.setNegativeButton(R.string.task_requestprogress_failure_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.onFailure();
					}
				})
				.create();
		}
	}
	
	/**
	 * True when no driver is stored yet or the progress names a different one. For example, stored
	 * 7 and progress 7 gives false, so repeated polls do not restart the countdown, while 7 then 9
	 * gives true. equals also returns false when the progress driver is null.
	 */
	private boolean isNewDriver() {
		return mDriverId == null || !(mDriverId.equals(mProgress.DriverId));
	}
	
	/**
	 * In the RideState.AttesaAccettazioneTassista state the countdown is scheduled only for a new
	 * driver; every other state cancels it. mDriverId is updated after the check, because
	 * isNewDriver must compare against the previous value.
	 */
	private void onRefreshTimeout() {
        if(mProgress.State == RideState.AttesaAccettazioneTassista.Id) {
			if(isNewDriver()) {
				// The acceptance timeout is in seconds and the timer takes milliseconds; the 1000L
				// literal keeps the product long. For example, 30 becomes 30000.
				mTimeoutTimer.Schedule(mExtra.TaxiAcceptanceTimeout * 1000L);
			}
		} else {
			mTimeoutTimer.Cancel();
		}
        mDriverId = mProgress.DriverId;
 	}
	
	private void onRequestTimeout() {
		onRequestTimeoutAttempt();
	}
	
	/**
	 * Sends the driver the countdown ran for, then replaces any timeout task still pending.
	 */
	private void onRequestTimeoutAttempt() {		
		RequestTimeoutRequest request = new RequestTimeoutRequest(mExtra.ClientId, mRideId, mDriverId);
		onRequestTimeoutCancel();
        mTaskRequestTimeout = new TaskRequestTimeout(getActivity(), mTaskRequestTimeoutListener);
		mTaskRequestTimeout.run(request);
	}
	
	protected TaskRequestTimeout.TaskRequestTimeoutListener mTaskRequestTimeoutListener = new TaskRequestTimeout.TaskRequestTimeoutListener()
	{
        @Override
		public void onDone(RequestTimeoutResult result)
		{
			FragmentRide.this.onRequestTimeoutDone(result);
		}
	};
	
	public void onRequestTimeoutDone(RequestTimeoutResult result) {
		// result code -4 from the server is treated as a success
		if(result.success || (result.response != null && result.response.Result.Code == -4))
            onRequestTimeoutSuccess(result.response);
		else
			onRequestTimeoutFailure(result.error);
	}
	
	private void onRequestTimeoutCancel() {
		if(mTaskRequestTimeout != null) {
			try {
				mTaskRequestTimeout.cancel(true);
			} catch(Exception e) {
			}
		}
	}
	
	private void onRequestTimeoutFailure(String error) {
		showDialogFragmentSafe(RequestTimeoutFailureDialogFragment.newInstance(FragmentRide.this, String.format(getString(R.string.task_requesttimeout_failure_message), error)), "requesttimeout_failure");
	}
	
	/**
	 * Same non-cancelable retry-or-give-up dialog as for polling. Retry resends the timeout with
	 * the current mDriverId.
	 */
	public static class RequestTimeoutFailureDialogFragment extends DialogFragment {
		public static RequestTimeoutFailureDialogFragment newInstance(Fragment target, String message) {
			RequestTimeoutFailureDialogFragment fragment = new RequestTimeoutFailureDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("message", message);
			fragment.setArguments(arguments);
			fragment.setTargetFragment(target, 0);
            fragment.setCancelable(false);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentRide fragment = (FragmentRide) getTargetFragment();
			String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(R.string.task_requesttimeout_failure_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.onRequestTimeoutAttempt();
					}
				})
				.setNegativeButton(R.string.task_requesttimeout_failure_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.onFailure();
					}
				})
				.create();
		}
	}
	
	/**
	 * A non-empty radio taxi list offers the fallback dialog; a null or empty list gives the plain
	 * no-taxi message.
	 */
	public void onTaxiNotFound(RadioTaxi[] radiotaxi) {		
		if(radiotaxi != null && radiotaxi.length > 0)
			showDialogFragmentSafe(NoTaxiFallbackDialogFragment.newInstance(this, getString(R.string.request_notaxi_fallback_message), radiotaxi), "notaxi_fallback");
		else
			showDialogFragmentSafe(NoTaxiDialogFragment.newInstance(this, getString(R.string.request_notaxi_message)), "notaxi");
	}
	
	/**
	 * The radio taxi array is passed through the arguments, so the dialog can rebuild its buttons
	 * when it is recreated. The positive button opens the list, and the negative one votes and
	 * finishes.
	 */
	public static class NoTaxiFallbackDialogFragment extends DialogFragment {
		public static NoTaxiFallbackDialogFragment newInstance(Fragment target, String message, RadioTaxi[] radiotaxi) {
			NoTaxiFallbackDialogFragment fragment = new NoTaxiFallbackDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("message", message);
			arguments.putParcelableArray("radiotaxi", radiotaxi);
			fragment.setArguments(arguments);
			fragment.setTargetFragment(target, 0);
            fragment.setCancelable(false);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentRide fragment = (FragmentRide) getTargetFragment();
			String message = getArguments().getString("message");
			final RadioTaxi[] radiotaxi = (RadioTaxi[]) getArguments().getParcelableArray("radiotaxi");
			return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(R.string.request_notaxi_fallback_fallback, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.onRadioTaxi(radiotaxi);
					}
				})
				.setNegativeButton(R.string.request_notaxi_fallback_dismiss, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        fragment.onVote();
						fragment.onFinish();
					}
				})
				.create();
		}
	}

	/**
	 * Cancelable, and both the button and back lead to onDismiss. The ride therefore always ends
	 * with the vote prompt and then the finish callback.
	 */
	public static class NoTaxiDialogFragment extends DialogFragment {
		public static NoTaxiDialogFragment newInstance(Fragment target, String message) {
			NoTaxiDialogFragment fragment = new NoTaxiDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("message", message);
			fragment.setArguments(arguments);
			fragment.setTargetFragment(target, 0);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String message = getArguments().getString("message");			
			return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setNeutralButton(R.string.request_notaxi_dismiss, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						NoTaxiDialogFragment.this.dismiss();						
					}
				})
				.create();
		}

        @Override
        public void onDismiss(DialogInterface dialog) {
            FragmentRide fragment = (FragmentRide) getTargetFragment();
            fragment.onVote();
            fragment.onFinish();
        }
	}
	
	private LatLng getTaxiLocation()
    {
    	return mProgress.getTaxiLocation();
    }
	
	/**
	 * Works only while the ride is active. In a state with directions, a pending layout change
	 * re-sends the current route (which may be null) once, and then a new route is requested if
	 * needed. In other states the route is dropped from both the field and the map.
	 */
	private void onRefreshMap() {
		if(mProgress.Active) {
			mFragmentRideMap.onRefreshMap(mProgress.State, getTaxiLocation());			
			if(getShowDirectionsData()) {
				if(mDialogLayoutChanged) {
					mDialogLayoutChanged = false;
					mFragmentRideMap.onDirectionsDataChange(mDirectionsData);
				}
				onDirections();
			} else {
                mDirectionsData = null;
				mFragmentRideMap.onDirectionsDataChange(null);
			}
		}
	}
	
	private void onDirections() {
		if(getUpdateDirectionsData())
			onDirectionsAttempt();
	}

	/**
	 * Directions are shown in four states: RideState.Nuova, AttesaAccettazioneTassista,
	 * AccettataDalTassista and ConfermataDalCliente.
	 */
	public boolean getShowDirectionsData()
	{
		return mProgress.State == RideState.Nuova.Id ||
			mProgress.State == RideState.AttesaAccettazioneTassista.Id ||
			mProgress.State == RideState.AccettataDalTassista.Id ||
			mProgress.State == RideState.ConfermataDalCliente.Id;
	}

	/**
	 * A new route is needed only when no request is pending and either no route exists or an
	 * endpoint has moved. For example, a route from A while the taxi is now at B gives true.
	 * LatLng equality compares the exact coordinates.
	 */
	public boolean getUpdateDirectionsData()
	{
		return mTaskDirections == null &&
			(mDirectionsData == null ||
				!mDirectionsData.Origin.equals(getTaxiLocation()) ||
				!mDirectionsData.Destination.equals(getGatheringLocation()));
	}
	
	private void onDirectionsAttempt() {
		// The request is built from the current taxi location, so the route's Origin later matches
		// getTaxiLocation until the taxi moves.
		DirectionsRequest request = new DirectionsRequest(getTaxiLocation(), getGatheringLocation());
		onDirectionsCancel();
        mTaskDirections = new TaskDirections(getActivity(), mTaskDirectionsListener);
		mTaskDirections.run(request);
	}
	
	protected TaskDirections.TaskDirectionsListener mTaskDirectionsListener = new TaskDirections.TaskDirectionsListener()
	{
        @Override
		public void onDone(DirectionsResult result)
		{
			FragmentRide.this.onDirectionsDone(result);
		}
	};
	
	public void onDirectionsDone(DirectionsResult result) {
		// Cleared before the result is handled, so the next refresh can start another request.
		mTaskDirections = null;
		if(result.success)
            onDirectionsSuccess(result.data);
        else
		    onDirectionsFailure(result.error);
	}
	
	private void onDirectionsCancel() {
		if(mTaskDirections != null) {
			try {
				mTaskDirections.cancel(true);
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Keeps the route so getUpdateDirectionsData can skip refetching while neither endpoint moves,
	 * then refreshes the title and pushes the route to the map.
	 */
	public void onDirectionsSuccess(DirectionsData data) {
		mDirectionsData = data;
        onSetTitle();
		mFragmentRideMap.onDirectionsDataChange(mDirectionsData);
	}
	
	private void onDirectionsFailure(String error) {        
        // Clearing the route makes getUpdateDirectionsData true again, so the next refresh
        // retries.
        mDirectionsData = null;
		mFragmentRideMap.onDirectionsDataChange(null);
	}
	
	private void onRequestConfirm() {
		onRequestConfirmAttempt();
	}
	
	private void onRequestConfirmAttempt() {		
		// Confirms for the driver seen in the latest progress.
		RequestConfirmRequest request = new RequestConfirmRequest(mExtra.ClientId, mRideId, mDriverId);
		onRequestConfirmCancel();
        mTaskRequestConfirm = new TaskRequestConfirm(getActivity(), mTaskRequestConfirmListener);
		mTaskRequestConfirm.run(request);
	}
	
	protected TaskRequestConfirm.TaskRequestConfirmListener mTaskRequestConfirmListener = new TaskRequestConfirm.TaskRequestConfirmListener()
	{
        @Override
		public void onDone(RequestConfirmResult result)
		{
			FragmentRide.this.onRequestConfirmDone(result);
		}
	};
	
	public void onRequestConfirmDone(RequestConfirmResult result) {
		if(result.success)
            onRequestConfirmSuccess(result.response);
        else
		    onRequestConfirmFailure(result.error);
	}
	
	private void onRequestConfirmFailure(String error) {		
		showDialogFragmentSafe(RequestConfirmFailureDialogFragment.newInstance(FragmentRide.this, String.format(getString(R.string.task_requestconfirm_failure_message), error)), "requestconfirm_failure");
	}
	
	/**
	 * Non-cancelable. Retry resends the confirmation, and give up finishes the screen through
	 * onFailure.
	 */
	public static class RequestConfirmFailureDialogFragment extends DialogFragment {
		public static RequestConfirmFailureDialogFragment newInstance(Fragment target, String message) {
			RequestConfirmFailureDialogFragment fragment = new RequestConfirmFailureDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("message", message);
			fragment.setArguments(arguments);
			fragment.setTargetFragment(target, 0);
            fragment.setCancelable(false);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentRide fragment = (FragmentRide) getTargetFragment();
			String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(R.string.task_requestconfirm_failure_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.onRequestConfirmAttempt();
					}
				})
				.setNegativeButton(R.string.task_requestconfirm_failure_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.onFailure();
					}
				})
				.create();
		}
	}
	
	private void onRequestConfirmCancel() {
		if(mTaskRequestConfirm != null) {
			try {
				mTaskRequestConfirm.cancel(true);
			} catch(Exception e) {
			}
		}
	}
	
	private void onRequestCancel() {
		onRequestCancelAttempt();
	}
	
	private void onRequestCancelAttempt() {		
		// Same shape as confirmation: the current driver goes into the request and any pending
		// cancel task is replaced first.
		RequestCancelRequest request = new RequestCancelRequest(mExtra.ClientId, mRideId, mDriverId);
		onRequestCancelCancel();
        mTaskRequestCancel = new TaskRequestCancel(getActivity(), mTaskRequestCancelListener);
		mTaskRequestCancel.run(request);
	}
	
	protected TaskRequestCancel.TaskRequestCancelListener mTaskRequestCancelListener = new TaskRequestCancel.TaskRequestCancelListener()
	{
        @Override
		public void onDone(RequestCancelResult result)
		{
			FragmentRide.this.onRequestCancelDone(result);
		}
	};
	
	public void onRequestCancelDone(RequestCancelResult result) {
		if(result.success)
            onRequestCancelSuccess(result.response);
        else
		    onRequestCancelFailure(result.error);
	}
	
	private void onRequestCancelFailure(String error) {		
		showDialogFragmentSafe(RequestCancelFailureDialogFragment.newInstance(FragmentRide.this, String.format(getString(R.string.task_requestcancel_failure_message), error)), "requestcancel_failure");
	}

	/**
	 * Non-cancelable. Retry resends the cancellation, and give up finishes through onFailure.
	 */
	public static class RequestCancelFailureDialogFragment extends DialogFragment {
		public static RequestCancelFailureDialogFragment newInstance(Fragment target, String message) {
			RequestCancelFailureDialogFragment fragment = new RequestCancelFailureDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("message", message);
			fragment.setArguments(arguments);
			fragment.setTargetFragment(target, 0);
            fragment.setCancelable(false);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentRide fragment = (FragmentRide) getTargetFragment();
			String message = getArguments().getString("message");
			return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(R.string.task_requestcancel_failure_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.onRequestCancelAttempt();
					}
				})
				.setNegativeButton(R.string.task_requestcancel_failure_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fragment.onFailure();
					}
				})
				.create();
		}
	}
	
	private void onRequestCancelCancel() {
		if(mTaskRequestCancel != null) {
			try {
				mTaskRequestCancel.cancel(true);
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Opens the vote screen if it has data, then the radio taxi list with the given array, and
	 * then ends this screen through the host. Both activities are started for a result with codes
	 * from ActivityMilanoInTaxi.
	 */
	public void onRadioTaxi(RadioTaxi[] radiotaxi)
	{
        onVote();

		Intent intent = new Intent(getActivity(), ActivityRadioTaxi.class);
		ActivityRadioTaxi.ExtraActivityRadioTaxi extraActivityRadioTaxi = new ActivityRadioTaxi.ExtraActivityRadioTaxi(radiotaxi);
		intent.putExtra("extra", extraActivityRadioTaxi);
		startActivityForResult(intent, ActivityMilanoInTaxi.ACTIVITY_RADIOTAXI_CODE);

		onFinish();
	}

    /**
     * The reply itself is not used. Buttons disabled by onStartTransition come back through
     * onEndTransition when the next progress arrives in onProgress.
     */
    public void onRequestConfirmSuccess(RequestConfirmResponse response) {
    }
    
    public void onRequestCancelSuccess(RequestCancelResponse response) {

    }
    
    public void onRequestTimeoutSuccess(RequestTimeoutResponse response) {

    }

	/**
	 * The vote screen opens only when both the prompt and the reasons are present. Otherwise
	 * nothing happens.
	 */
	public void onVote()
	{
		if(mExtra.VotePrompt != null && mExtra.VoteReason != null)
		{
			Intent intent = new Intent(getActivity(), ActivityVote.class);
			// The vote extra carries the client id, the ride id and the prompt and reasons taken
			// from the ride extra.
			ExtraActivityVote extraActivityVote = new ExtraActivityVote(mExtra.ClientId, mRideId, mExtra.VotePrompt, mExtra.VoteReason);
			intent.putExtra("extra", extraActivityVote);
			startActivityForResult(intent, ActivityMilanoInTaxi.ACTIVITY_VOTE_CODE);
		}
	}
    
    private String getTitle(){
        // Waiting for acceptance has its own title and subtitle, checked before the taxi and the
        // other states.
        if(mProgress.State == RideState.AttesaAccettazioneTassista.Id)
            return getString(R.string.fragment_ride_state_1_title);
        
        // The title shows the formatted taxi when the progress names one, and the search title
        // otherwise.
        if(mProgress.Taxi != null)
            return String.format(getString(R.string.fragment_ride_title_ride), mProgress.Taxi);
        else
            return getString(R.string.fragment_ride_title_search);
    }
    
    /**
     * Duration is divided by 60 with integer division, and null falls back to 5. For example, 150
     * gives 2, and 45 gives 0, which is raised to 1 so the subtitle never shows zero minutes.
     */
    private int getDurationMinutes(){
        int minutes;
        if(mProgress.Duration == null)
            minutes = 5;
        else
            minutes = mProgress.Duration / 60;
        if(minutes == 0)
            minutes = 1;
        return minutes;
    }
    
    /**
     * Fixed strings cover the listed states. Any other state falls back to the progress's own
     * StateDescription.
     */
    private String getSubTitle(){
        if(mProgress.State == RideState.AttesaAccettazioneTassista.Id)
            return getString(R.string.fragment_ride_state_1_subtitle);
        

        boolean accepted = mProgress.State == RideState.AccettataDalTassista.Id;
        if(accepted){
            int minutes = getDurationMinutes();
            // One minute uses its own string, and any other count goes through the format string;
            // for example 5 fills in "5".
            if(minutes == 1)
                return getString(R.string.fragment_ride_state_2_subtitle_minute);
            else
                return String.format(getString(R.string.fragment_ride_state_2_subtitle), minutes);
        }
        
        if(mProgress.State == RideState.ConfermataDalCliente.Id)
            return getString(R.string.fragment_ride_state_3_subtitle);
        
        if(mProgress.State == RideState.InRaccolta.Id)
            return getString(R.string.fragment_ride_state_4_subtitle);
        
        if (mProgress.State == RideState.ClienteABordo.Id) {
            return getString(R.string.fragment_ride_state_5_subtitle);
        }
        
        
        return mProgress.StateDescription;
    }
    
    private void onSetTitle(){
        // getActivity is null once the fragment is detached, and the null check then skips the
        // call. The cast requires the host to implement FragmentRideListener.
        FragmentRideListener listener = (FragmentRideListener) getActivity();
        if(listener != null) {
            listener.onFragmentRideSetTitle(getTitle(), getSubTitle());
        }
    }
    
    /**
     * Shows progress and disables both buttons, so a second tap cannot send another request while
     * one is pending. onProgress calls onEndTransition to undo this.
     */
    private void onStartTransition()
    {
        mProgressBar.setVisibility(View.VISIBLE);
        FragmentRideListener listener = (FragmentRideListener) getActivity();
        if(listener != null) {
            listener.onFragmentRideProgressBarIndeterminateVisibility(true);
        }

        mConfirm.setEnabled(false);
        mCancel.setEnabled(false);
    }
    
    private void onEndTransition()
    {
        mProgressBar.setVisibility(View.GONE);
        FragmentRideListener listener = (FragmentRideListener) getActivity();
        if(listener != null) {
            listener.onFragmentRideProgressBarIndeterminateVisibility(false);
        }

        mConfirm.setEnabled(true);
        mCancel.setEnabled(true);
    }
    
    /**
     * Set in onProgress against the previous state before onRefresh reads it. It stays false
     * through the initial refresh in onInit.
     */
    private boolean mStateChanged = false;
    
    private void onPlayNotification()
	{
		if(mNotificationRingTone != null && !mNotificationRingTone.isPlaying())
			mNotificationRingTone.play();
	}
    
    /**
     * The progress bar shows only in the RideState.AttesaAccettazioneTassista state. A state
     * change plays the notification, except when the new state is RideState.AccettataDalTassista;
     * that state plays the ringtone instead, and every other state stops it.
     */
    private void onRefresh() {
        onSetTitle();
		boolean waiting = mProgress.State == RideState.AttesaAccettazioneTassista.Id;
		mProgressBar.setVisibility(waiting ? View.VISIBLE : View.GONE);
		boolean accepted = mProgress.State == RideState.AccettataDalTassista.Id;		
		if(mStateChanged && !accepted)
			onPlayNotification();
		if(accepted)
			onPlayRingtone();
        else
            onStopRingtone();
		// the dialog area changes when its visibility differs from the new state or the message is shown
		mDialogLayoutChanged = (accepted != (mDialog.getVisibility() == View.VISIBLE)) || (mDialogMessageContainer.getVisibility() == View.VISIBLE);
		// Only in the accepted state are the dialog and both buttons visible, and the message
		// container is hidden on every refresh.
		mDialog.setVisibility(accepted ? View.VISIBLE : View.GONE);
		mDialogMessageContainer.setVisibility(View.GONE);
		mConfirm.setVisibility(accepted ? View.VISIBLE : View.GONE);
		mCancel.setVisibility(accepted ? View.VISIBLE : View.GONE);
	}
    
    /**
     * Returns a message only for the states RideState.CancellataDalTassista,
     * TimeoutConfermaCliente and ClienteNonTrovato. An active ride, a client cancellation or any
     * other state returns null, which makes onProgress finish without a dialog.
     */
    public String getFinishMessage()
	{
		if(mProgress.Active)
			return null;
        else if(mProgress.State == RideState.AnnullataDalCliente.Id)
            return null;
		else if(mProgress.State == RideState.CancellataDalTassista.Id)
			return getString(R.string.fragment_ride_finish_cancellata_dal_tassista);
		else if(mProgress.State == RideState.TimeoutConfermaCliente.Id)
			return getString(R.string.fragment_ride_finish_timeout_conferma_cliente);
        else if(mProgress.State == RideState.ClienteNonTrovato.Id)
            return getString(R.string.fragment_ride_finish_cliente_non_trovato);
		else
			return null;
	}
    
    /**
     * The order matters: the state change is measured against the old progress before it is
     * replaced. Then the buttons are re-enabled, and the view, countdown and map are refreshed
     * from the new progress.
     */
    private void onProgress(Progress progress, RadioTaxi[] radiotaxi) {
    	mStateChanged = mProgress.State != progress.State;
    	mProgress = progress;
        onEndTransition();
		onRefresh();
		onRefreshTimeout();
		onRefreshMap();
		// An active ride starts the next poll, so each poll is started from the previous one's
		// callback. An inactive ride either reports no taxi or ends, with or without a finish
		// dialog.
		if(mProgress.Active) {
			onRequestProgress();
		} else if(mProgress.TaxiNotFound()) {
			onTaxiNotFound(radiotaxi);
		} else {
            String message = getFinishMessage();
            if(message == null) {
				onVote();
                onFinish();
            } else {
				showDialogFragmentSafe(FinishDialogFragment.newInstance(FragmentRide.this, message), "finish");
        	}
        }
    }
    
    /**
     * Cancelable. Dismissing it by button or by back runs onDismiss, which opens the vote screen
     * and then finishes.
     */
    public static class FinishDialogFragment extends DialogFragment {
		public static FinishDialogFragment newInstance(Fragment target, String message) {
			FinishDialogFragment fragment = new FinishDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("message", message);
			fragment.setArguments(arguments);
			fragment.setTargetFragment(target, 0);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {			
			String message = getArguments().getString("message");			
			return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setNeutralButton(R.string.fragment_ride_finish_dismiss, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FinishDialogFragment.this.dismiss();
					}
				})
				.create();
		}
        
        @Override
        public void onDismiss(DialogInterface dialog) {
            FragmentRide fragment = (FragmentRide) getTargetFragment();
            fragment.onVote();
            fragment.onFinish();
        }
	}
	
    
    private void onTimeout() {
    	onRequestTimeout();
    }
    
    /**
     * Runs when the acceptance countdown elapses and sends the timeout request for the current
     * driver.
     */
    private Timer.TimerListener mTimeoutTimerListener = new Timer.TimerListener()
	{		
		@Override
		public void onElapsed()
		{
			FragmentRide.this.onTimeout();			
		}
	};
    
    /**
     * Disables the buttons before the confirmation request is sent.
     */
    public void onConfirm() {
    	onStartTransition();
		onRequestConfirm();
	}
	
	/**
	 * Same order as onConfirm, but sends the cancellation.
	 */
	public void onCancel() {
		onStartTransition();
		onRequestCancel();
	}
    
    /**
     * Giving up from any retry dialog only ends the screen; no vote is offered.
     */
    public void onFailure() {
    	onFinish();
    }
    
    /**
     * Ending the screen is left to the host; when detached nothing happens.
     */
    public void onFinish() {
    	FragmentRideListener listener = (FragmentRideListener) getActivity();
        if(listener != null) {
            listener.onFragmentRideFinish();
        }
    }
	
    /**
     * The isPlaying check stops repeated refreshes in the accepted state from restarting the
     * ringtone.
     */
    private void onPlayRingtone()
	{
		if(mRingtone != null && !mRingtone.isPlaying())
			mRingtone.play();
	}
	
	private void onStopRingtone()
	{
		if(mRingtone != null && mRingtone.isPlaying())
            mRingtone.stop();
	}   
	
	/**
	 * All pending tasks and the acceptance countdown are cancelled so none of their results reach
	 * this fragment after it is destroyed, and the ringtone stops with the screen.
	 */
	@Override
    public void onDestroy() {
		// mTimeoutTimer is created in onViewCreated, so it can still be null here.
		if(mTimeoutTimer != null)
			mTimeoutTimer.Cancel();
		onStopRingtone();
		onDirectionsCancel();
		onRequestProgressCancel();
    	onRequestTimeoutCancel();
    	onRequestConfirmCancel();
    	onRequestCancelCancel();
    	super.onDestroy();
    }
    
    /**
     * The host activity must implement this interface: title updates, the indeterminate progress
     * indicator and the finish all go through it.
     */
    public interface FragmentRideListener{
        public void onFragmentRideSetTitle(String title, String subTitle);
        public void onFragmentRideProgressBarIndeterminateVisibility(boolean visible);
        public void onFragmentRideFinish();
    }
}
