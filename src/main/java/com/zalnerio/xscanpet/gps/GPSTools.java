/*
 * Keeps the latest GPS latitude and longitude in static fields, which one shared LocationListener
 * updates. gpsInit and gpsEnd work as a reference count. Each gpsInit adds one user and registers
 * the listener only if none exists. Each gpsEnd removes one user, and once the count reaches zero
 * it unregisters the listener and zeroes the coordinates. gpsForceEnd drops every user at once,
 * and gpsNeeded tells callers whether the configured columns use location at all.
 */
package com.zalnerio.xscanpet.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;


public class GPSTools {
	
	/**
	 * Callers read these directly; 0 means there is no fix yet or tracking has stopped.
	 */
	public static double longitude;
	public static double latitude;
	private static LocationManager 	locationManager	= null;
    private static LocationListener gpsListener = null;
    private static int              registeredListeners = 0;

	/**
	 * Every call resets both coordinates to 0 until the next fix arrives, even when a listener is
	 * already registered and only the count goes up.
	 */
	public static void gpsInit(Context context){

		longitude = 0;
		latitude = 0;
        registeredListeners++;

        if (gpsListener == null){
            gpsListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    if (location == null) return;
                    latitude 	= location.getLatitude();
                    longitude 	= location.getLongitude();
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                public void onProviderEnabled(String provider) {

                }

                public void onProviderDisabled(String provider) {
                }
            };

            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Requests GPS fixes with a 150 ms minimum interval and no minimum distance; a
                // failure, such as a missing location permission, is printed and the coordinates
                // stay at 0.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 150, 0, gpsListener);
            } catch (Exception e){
                System.out.println("*************** Error registrando GPS=> puede que sin permisos");
                e.printStackTrace();
                longitude 	= 0;
                latitude 	= 0;
            }

        }
	}

    /**
     * Setting the count to 0 makes gpsEnd's decrement land on -1, which the <= 0 test treats as
     * the last user, so the listener is removed whatever number of gpsInit calls came before.
     */
    public static void gpsForceEnd(){
        registeredListeners = 0;
        gpsEnd();
    }

    public static void gpsEnd(){
        registeredListeners--;
        if (registeredListeners <= 0) try{
            registeredListeners = 0;
            if (locationManager != null){
                if (gpsListener != null){
                    locationManager.removeUpdates(gpsListener);
                    longitude 	= 0;
                    latitude 	= 0;
                    locationManager = null;
                    gpsListener     = null;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            longitude 	= 0;
            latitude 	= 0;
            locationManager = null;
            gpsListener     = null;
        }
    }

    /**
     * Returns true as soon as any AppConfig column's data type equals the longitude or latitude
     * type string; an exception during the scan yields false.
     */
    public static boolean gpsNeeded(Context context){
        try{
            for (int i=0;i<AppConfig.excelCols.size();i++){
                if ( AppConfig.excelCols.get(i).getData_type().equals(context.getResources().getString(R.string.db_type_longitude))   ||
                     AppConfig.excelCols.get(i).getData_type().equals(context.getResources().getString(R.string.db_type_latitude))      )
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

}
