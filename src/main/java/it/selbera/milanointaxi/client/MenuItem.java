/*
 * Serializable menu row that wraps an entry with an enabled flag and shows the entry's text.
 */
package it.selbera.milanointaxi.client;

import java.io.Serializable;

public abstract class MenuItem<T extends MenuEntry> implements Serializable
{
	
	////// VARIABILI STATICHE //////
	
	private static final long serialVersionUID = -5969634147179519104L;
	
	
	
	////// VARIABILI DI ISTANZA //////
	
	protected final T Entry;
	protected final boolean Enabled;
	
	
	
	public MenuItem(T entry, boolean enabled)
	{
		Entry = entry;
		Enabled = enabled;
	}
	
	@Override
	public String toString()
	{
		// Delegates to the entry, so the entry must be non-null.
		return Entry.toString();
	}
	
	public boolean getEnabled()
	{
		return Enabled;
	}
}
