/*
 * Base fragment that logs its concrete class on creation and prepares an AlertDialog builder. Its
 * helpers reach the host activity's view, fragment manager and dialog methods.
 */
package it.selbera.milanointaxi.client;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class FragmentMilanoInTaxi extends Fragment
{
	
	////// VARIABILI DI ISTANZA //////
	
	protected AlertDialog.Builder alertDialogBuilder;
	
	
	
	public FragmentMilanoInTaxi()
	{
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("FragmentMilanoInTaxi.onCreate", String.format("Starting activity: %1$s", getClass().getName()));
		// The builder is tied to the host activity and exists only after onCreate, so subclasses
		// must not use it earlier.
		alertDialogBuilder = new AlertDialog.Builder(getActivity());
	}
	
	public View findViewById(int id)
	{
		// Searches only within this fragment's view, so it works only once that view has been
		// created.
		return getView().findViewById(id);
	}
	
	public FragmentManager getSupportFragmentManager()
	{
		return getActivity().getSupportFragmentManager();
	}
	
	/**
	 * The host activity must be an ActivityMilanoInTaxi, or the cast throws ClassCastException.
	 */
	protected void showDialogFragmentSafe(DialogFragment dialogFragment, String tag)
	{
		((ActivityMilanoInTaxi)getActivity()).showDialogFragmentSafe(dialogFragment, tag);
	}
	
	protected void dismissDialogFragmentSafe(DialogFragment dialogFragment)
	{
		((ActivityMilanoInTaxi)getActivity()).dismissDialogFragmentSafe(dialogFragment);
	}
}
