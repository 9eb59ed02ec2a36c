/*
 * Provides a dialog with a translucent style that the user cannot dismiss, and whose content is
 * the dialog_task_progress layout.
 */
package it.selbera.milanointaxi.client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

public class TaskDialogFragment extends DialogFragment {

    public static TaskDialogFragment newInstance() {
        TaskDialogFragment f = new TaskDialogFragment();

        Bundle args = new Bundle();

        f.setArguments(args);
        // Not cancelable, so the back key and touches outside do not close it; the code that shows
        // it has to dismiss it.
        f.setCancelable(false);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style is set in onCreate, before the dialog is built, so it takes effect.
        setStyle(STYLE_NORMAL, R.style.App_Dialog_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_task_progress, container, false);
    }


}
