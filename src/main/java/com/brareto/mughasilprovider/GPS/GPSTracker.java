/*
 * Gets a position for its listener. getLocation asks the network provider first and asks GPS only
 * while location is still null. If a cached last-known fix exists, it is reported at once. A fix
 * that arrives later through onLocationChanged is stored, ends all updates for this listener and
 * is reported again. latitude and longitude keep the last non-null fix and read 0.0 until one
 * exists.
 */
package com.brareto.mughasilprovider.GPS;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Reads the device position through LocationManager, from the network and GPS providers, and
 * reports it to its listener: onStartTracker() once a provider is on, then onTrackerSuccess with
 * each fix.
 */
public class GPSTracker implements LocationListener {

    /**
     * Updates are requested at most every 60,000 ms (1000 * 60, one minute) or every 10 metres of
     * movement, whichever limit the provider applies.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private final Context mContext;
    private final GpsTrakerListener gpsTrakerListener;
    private LocationManager locationManager;
    /**
     * False before the first getLocation call, and also when that call found both providers off.
     */
    private boolean canGetLocation = false;
    private Location location;
    private double latitude;
    private double longitude;

    public GPSTracker(Context context, GpsTrakerListener gpsTrakerListener) {
        this.mContext = context;
        this.gpsTrakerListener = gpsTrakerListener;
    }

    public Location getLocation() {
        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With both providers off, nothing is requested and the listener hears nothing. The
            // returned value is whatever an earlier call left in location, which is null on first
            // use.
            if (!isGPSEnabled && !isNetworkEnabled) {
                canGetLocation = false;
            } else {
                canGetLocation = true;
                gpsTrakerListener.onStartTracker();
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    setLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                }
                // When the network's cached fix is present, GPS is skipped entirely. With the
                // network provider off, the test is against the field alone, which an earlier call
                // may already have set.
                if (isGPSEnabled && location == null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    setLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                }
                // Only a cached fix is reported here. Without one, the listener waits for
                // onLocationChanged.
                if (location != null) {
                    gpsTrakerListener.onTrackerSuccess(latitude, longitude);
                }
            }
        } catch (SecurityException e) {
            // The SecurityException comes from requesting updates without location permission. By
            // then onStartTracker may already have run, and the method still returns the current
            // field, which may be null.
            e.printStackTrace();
        }
        return location;
    }

    private void setLocation(Location location) {
        this.location = location;
        // A null fix clears location but leaves latitude and longitude at their old values. So
        // getLatitude can report an older fix while getLocation returns null.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * locationManager is set here, because updates only reach this listener after getLocation
     * registered it.
     */
    @Override
    public void onLocationChanged(Location location) {
        setLocation(location);
        // One fix is what each tracker is for: stop listening once it has been reported.
        locationManager.removeUpdates(this);
        gpsTrakerListener.onTrackerSuccess(latitude, longitude);
    }

    /**
     * These callbacks are empty. A provider switched on after getLocation does not trigger a new
     * request.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
