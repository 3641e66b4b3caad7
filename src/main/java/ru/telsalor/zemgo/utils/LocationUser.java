/*
 * Asks the platform location service for coarse fixes and reverse-geocodes the first fix that
 * yields an address into a city and a country. The results go into static fields that are shared
 * by the whole process and, when they are empty, into the city and country of the object returned
 * by Utils.getUser(). Updates stop once an address is found, once the user's city is already set,
 * or when destroy is called.
 */
package ru.telsalor.zemgo.utils;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUser {
	
	/**
	 * Static, so the first successful geocode stays for the life of the process; onLocationChanged
	 * writes these only while geoCity is still null.
	 */
	public static String geoCity = null;
	public static String geoCountry = null;

	Context context;
	LocationManager lm;
	LocationListener ll;
	
	public LocationUser(Context context){
		this.context = context;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criterio = new Criteria();
        criterio.setAccuracy(Criteria.ACCURACY_COARSE);
        // Passing true restricts the choice to enabled providers, so the result can be null when
        // none is enabled.
        String bestProvider = lm.getBestProvider(criterio, true);
        
        ll = new mylocationlistener();
		try {
			// Zero minimum time and distance request every update the provider offers. An
			// exception here, such as from a null provider or a missing permission, is printed,
			// and the listener then receives no updates.
			lm.requestLocationUpdates(bestProvider, 0, 0, ll);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
        
	}
	
	private class mylocationlistener implements LocationListener {
		
		
		@Override
        public void onLocationChanged(Location location) {
            if (location != null) {
            	// A city already set on the user stops further updates, but this fix is still
            	// geocoded and can still fill the static fields.
            	if(Utils.getUser().city != null && !Utils.getUser().city.equals("")){
            		lm.removeUpdates(ll);
            	}
            	
				Log.d("LOCATION CHANGED", location.getLatitude() + "");

				Log.d("LOCATION CHANGED", location.getLongitude() + "");
				
				List<Address> addresses = null;
				Geocoder gcd = new Geocoder(context, Locale.getDefault());
				try {
					// Asks for at most one address. An IOException leaves addresses null, so the
					// block below is skipped and updates continue, waiting for a later fix.
					addresses = gcd.getFromLocation(location.getLatitude(),
					        location.getLongitude(), 1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
	            if (geoCity == null && addresses != null && addresses.size() > 0) {
	                if (addresses.get(0) != null) {
	                	geoCity = addresses.get(0).getLocality();
	                	geoCountry = addresses.get(0).getCountryName();
	                	
	                	if(Utils.getUser().country == null || Utils.getUser().country.equals("")){
	                		// Устанавливаяется только если не выбрано в настройках
	                		Utils.getUser().country = addresses.get(0).getCountryName();
	                	}
	                	if(Utils.getUser().city == null || Utils.getUser().city.equals("")){
	                		// Устанавливаяется только если не выбрано в настройках
	                		Utils.getUser().city = addresses.get(0).getLocality();
	                	}
	                	// Stops updates only after an address has been taken. A fix with no
	                	// address keeps the listener registered.
	                	lm.removeUpdates(ll);
	                }
	            }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

	public void destroy() {
		if (lm != null) {
	         lm.removeUpdates(ll);
		}
	}
}
