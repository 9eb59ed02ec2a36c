package it.selbera.milanointaxi.client;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

/**
 * Help text; the back arrow and the back key leave through onBack.
 */
public class ActivityHelp extends ActivityMilanoInTaxi
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setTitle(R.string.activity_title);
		Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
	}
}
