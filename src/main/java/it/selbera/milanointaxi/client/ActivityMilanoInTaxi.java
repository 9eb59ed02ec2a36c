/*
 * Base activity that gives the screens extending it the same result, back-navigation and dialog
 * handling. The back key and the toolbar home item both end in onBack, which finishes with
 * RESULT_CANCELED, while onDone finishes with RESULT_OK. A single progress dialog is tracked in
 * mTaskDialog. Dialog shows or dismisses that throw IllegalStateException are queued in two lists
 * that onPostResume drains, dismissals first. Errors set on any TextView of the content layout are
 * cleared on every pause and whenever a subclass calls onResetError, and results for
 * ACTIVITY_GPS_REQUEST_CODE go to the onActivityGpsRequestResult hook.
 */
package it.selbera.milanointaxi.client;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.LinkedList;

public abstract class ActivityMilanoInTaxi extends AppCompatActivity
{

    /**
     * Request codes for startActivityForResult. Subclasses tell replies apart only by this number,
     * so each activity code must stay distinct from the others here.
     */
    public static final int ACTIVITY_REGISTER_CODE = 1;
    public static final int ACTIVITY_LOGIN_CODE = 2;
    public static final int ACTIVITY_MODIFYPASSWORD_CODE = 3;
    public static final int ACTIVITY_RECOVERPASSWORD_CODE = 4;
    public static final int ACTIVITY_ADDRESS_CODE = 5;
    public static final int ACTIVITY_STREETNUMBER_CODE = 6;
    public static final int ACTIVITY_RIDE_CODE = 7;
    public static final int ACTIVITY_RADIOTAXI_CODE = 8;
    public static final int ACTIVITY_RIDES_CODE = 9;
    public static final int ACTIVITY_VOTE_CODE = 10;
    public static final int ACTIVITY_WELCOME_CODE = 11;
    public static final int ACTIVITY_HELP_CODE = 12;
    public static final int ACTIVITY_GPS_REQUEST_CODE = 100;

    /**
     * Shares the value 1 with ACTIVITY_REGISTER_CODE, so the two cannot be told apart by value
     * alone.
     */
    public static final int REQUEST_PERMISSIONS_CODE = 1;

    /**
     * Pairs a dialog with its tag, so a deferred show in onPostResume uses the same tag as the
     * call that failed.
     */
    private static class DialogFragmentToShowOnPostResume
    {
        public final DialogFragment Fragment;
        public final String Tag;

        public DialogFragmentToShowOnPostResume(DialogFragment f, String t)
        {
            Fragment = f;
            Tag = t;
        }
    }

    /**
     * Progress dialog currently shown or queued. It is null when there is none, which is the guard
     * startProgress and stopProgress test.
     */
    protected TaskDialogFragment mTaskDialog;
    /**
     * Show and dismiss requests deferred after an IllegalStateException. Both lists are emptied in
     * onPostResume.
     */
    private LinkedList<DialogFragmentToShowOnPostResume> mDialogFragmentToShowOnPostResumeList = new LinkedList<DialogFragmentToShowOnPostResume>();
    private LinkedList<DialogFragment> mDialogFragmentToDismissOnPostResumeList = new LinkedList<DialogFragment>();

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        Log.i("ActivityMilanoInTaxi.onCreate", String.format("Starting activity: %1$s", this.getClass().getName()));
        mTaskDialog = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The back key is consumed here and routed to onBack, so it cancels the activity the same way
     * as the toolbar home arrow.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBack();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the GPS request is handled here. Subclasses test their own codes first and pass the
        // rest to super, as ActivityLogin does.
        switch (requestCode) {
            case ACTIVITY_GPS_REQUEST_CODE:
                onActivityGpsRequestResult(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    protected SettingsMilanoInTaxi getSettings()
    {
        return ApplicationMilanoInTaxi.getSettings();
    }

    protected void onBack()
    {
        // The caller ignores this screen's output on RESULT_CANCELED. For example, ActivityLogin
        // reads a returned email only on RESULT_OK.
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void onDone()
    {
        setResult(RESULT_OK);
        finish();
    }

    protected void onDone(Intent data)
    {
        setResult(RESULT_OK, data);
        finish();
    }

    protected void onCancel(int resultCode, Intent data) {};

    protected void onActivityGpsRequestResult(int resultCode, Intent data) {};


    protected void startProgress()
    {
        // A second call while a dialog exists does nothing, so overlapping operations share one
        // dialog, and the first stopProgress closes it.
        if (mTaskDialog == null)
        {
            mTaskDialog = TaskDialogFragment.newInstance();
            showDialogFragmentSafe(mTaskDialog, "operation");
        }
    }

    protected void stopProgress()
    {
        if (mTaskDialog != null)
        {
            dismissDialogFragmentSafe(mTaskDialog);
            // Cleared even when the dismiss was only queued, so a later startProgress creates a
            // fresh dialog.
            mTaskDialog = null;
        }
    }

    /**
     * Walks the view tree depth first. ViewGroups are tested first and recursed into, and every
     * other TextView, which includes EditText, has its error marker removed.
     */
    private void onResetError(ViewGroup childList)
    {
        for(int i = 0;i < childList.getChildCount();i++)
        {
            View v = childList.getChildAt(i);
            if (v instanceof ViewGroup)
            {
                onResetError((ViewGroup)v);
            } else
            if (v instanceof TextView)
            {
                ((TextView)v).setError(null);
            }
        }

    }

    protected void onResetError()
    {
        // Assumes setContentView has run with a ViewGroup layout as its root. That layout is the
        // content frame's first child, and a missing or non-ViewGroup child would throw here.
        ViewGroup p = (ViewGroup)findViewById(android.R.id.content);
        ViewGroup childList = (ViewGroup)p.getChildAt(0);
        onResetError(childList);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clearing on every pause means a returning user sees no stale field markers.
        onResetError();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    protected FragmentActivity getActivity()
    {
        return this;
    }

    // If the state is already saved, the dialog is queued and shown in onPostResume
    protected void showDialogFragmentSafe(DialogFragment f, String tag)
    {
        try
        {
            f.show(getSupportFragmentManager(), tag);
        } catch (IllegalStateException e)
        {
            mDialogFragmentToShowOnPostResumeList.add(new DialogFragmentToShowOnPostResume(f, tag));
        }
    }

    // A dialog still queued for showing is just dropped; otherwise a failed dismiss is retried in onPostResume
    protected void dismissDialogFragmentSafe(DialogFragment f)
    {
        boolean unregister = false;
        for(int i = 0;i < mDialogFragmentToShowOnPostResumeList.size() && !unregister;i++)
        {
            if (mDialogFragmentToShowOnPostResumeList.get(i).Fragment == f)
            {
                mDialogFragmentToShowOnPostResumeList.remove(i);
                unregister = true;
            }
        }
        if (!unregister)
        {
            try
            {
                f.dismiss();
            } catch (IllegalStateException e)
            {
                mDialogFragmentToDismissOnPostResumeList.add(f);
            }
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Dismissals run before shows, so a dialog that was dismissed and then queued for showing
        // again ends up visible.
        for (DialogFragment f : mDialogFragmentToDismissOnPostResumeList)
        {
            f.dismiss();
        }
        mDialogFragmentToDismissOnPostResumeList.clear();
        for (DialogFragmentToShowOnPostResume e : mDialogFragmentToShowOnPostResumeList)
        {
            e.Fragment.show(getSupportFragmentManager(), e.Tag);
        }
        mDialogFragmentToShowOnPostResumeList.clear();
    }

    @Override
    protected void onDestroy()
    {
        // Any progress dialog is dismissed, or dropped from the pending queue, before the activity
        // is torn down.
        stopProgress();
        super.onDestroy();
    }

    private void setHomeButtonEnabled(boolean v) {
        // getActionBar returns null when the activity has no framework action bar, which the check
        // guards against.
        ActionBar a = getActionBar();
        if (a != null) {
            a.setHomeButtonEnabled(true);
        }
    }

}
