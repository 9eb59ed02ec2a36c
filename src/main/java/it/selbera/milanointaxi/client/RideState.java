/*
 * Ride lifecycle states, each with a numeric id: negative ids for rides that ended without
 * completing, 0 for a new ride, and 1 to 6 for progress up to arrival.
 */
package it.selbera.milanointaxi.client;

public enum RideState
{
	
	////// VARIABILI STATICHE //////
	
	ClienteNonTrovato(-7),
	
	CancellataDalTassista(-6),
	
	TimeoutConfermaCliente(-5),
	
	AnnullataDalCliente(-4),
	
	TimeoutAccettazioneTassista(-3),
	
	RifiutataDalTassista(-2),
	
	TaxiNonTrovato(-1),
	
	Nuova(0),
	
	AttesaAccettazioneTassista(1),
	
	AccettataDalTassista(2),
	
	ConfermataDalCliente(3),
	
	InRaccolta(4),
	
	ClienteABordo(5),
	
	ArrivataADestinazione(6);
	
	
	
	////// VARIABILI DI ISTANZA //////
	
	public final int Id;
	
	
	
	private RideState(int id)
	{
		Id = id;
	}
	
	/**
	 * Only ids strictly between 0 and 6 count as active, so 1 to 5 are active, while 6 (arrived)
	 * and every negative id are not.
	 */
	public static boolean isActive(int id)
	{
		return id > RideState.Nuova.Id && id < RideState.ArrivataADestinazione.Id;
	}
}
