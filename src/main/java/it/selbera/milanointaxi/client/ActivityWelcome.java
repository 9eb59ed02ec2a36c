/*
 * Shows the welcome layout under its toolbar and hands the only decision, pressing continue, to
 * the inherited onDone; the screen keeps no state.
 */
package it.selbera.milanointaxi.client;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

/**
 * First screen at launch. ActivityMain goes on with the permissions whatever this returns.
 */
public class ActivityWelcome extends ActivityMilanoInTaxi
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		setTitle(R.string.activity_title);
		// The toolbar is looked up only after setContentView, because before that the layout holds
		// no such view and the action bar would get null.
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

		Button next=(Button)findViewById(R.id.activity_welcome_continue);
		next.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onDone();
			}
		});
	}
}
