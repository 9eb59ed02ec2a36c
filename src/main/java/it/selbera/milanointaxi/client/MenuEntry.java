/*
 * Serializable menu label whose toString returns the text passed to its constructor.
 */
package it.selbera.milanointaxi.client;

import java.io.Serializable;

public abstract class MenuEntry implements Serializable
{
	
	////// VARIABILI STATICHE //////
	
	private static final long serialVersionUID = 6992095565037734313L;
	
	
	
	////// VARIABILI DI ISTANZA //////
	
	protected final String Text;
	
	
	
	public MenuEntry(String text)
	{
		Text = text;
	}
	
	@Override
	public String toString()
	{
		// Adapters and lists display this text as the entry's label.
		return Text;
	}
}
