/*
 * Holds one snapshot of a ride's progress as the server reports it: numeric state, taxi, driver,
 * optional distance and duration, and the taxi's coordinates. Equality compares every field except
 * StateDescription, so two snapshots that differ only in that text count as equal. TaxiNotFound
 * groups three RideState ids into one check.
 */
package it.selbera.milanointaxi.client.api;

import com.google.android.gms.maps.model.LatLng;

import it.selbera.milanointaxi.client.RideState;

public class Progress {
    public int State;
    public String StateDescription;
    public boolean Active;
    public String Taxi;
    public Integer Duration;
    public Integer Distance;
    public double Latitude;
    public double Longitude;
    public Integer DriverId;

    public Progress() {

    }

    /**
     * Nullable Integer and String fields match when both are null or when equals() agrees.
     * Latitude and Longitude are compared with ==.
     */
    @Override
    public boolean equals(Object obj) {
        Progress progress = (Progress) obj;

        if (progress == null) {
            return false;
        }

        return this.State == progress.State
                && this.Active == progress.Active
                && (this.DriverId == null && progress.DriverId == null || this.DriverId != null && this.DriverId.equals(progress.DriverId))
                && (this.Taxi == null && progress.Taxi == null || this.Taxi != null && this.Taxi.equals(progress.Taxi))
                && this.Latitude == progress.Latitude
                && this.Longitude == progress.Longitude
                && (this.Distance == null && progress.Distance == null || this.Distance != null && this.Distance.equals(progress.Distance))
                && (this.Duration == null && progress.Duration == null || this.Duration != null && this.Duration.equals(progress.Duration));
    }

    /**
     * Builds a new LatLng on each call from Latitude and Longitude.
     */
    public LatLng getTaxiLocation() {
        return new LatLng(this.Latitude, this.Longitude);
    }

    /**
     * True when State equals the Id of RideState.TaxiNonTrovato, RifiutataDalTassista or
     * TimeoutAccettazioneTassista.
     */
    public boolean TaxiNotFound() {
        return this.State == RideState.TaxiNonTrovato.Id ||
                this.State == RideState.RifiutataDalTassista.Id ||
                this.State == RideState.TimeoutAccettazioneTassista.Id;
    }
}
