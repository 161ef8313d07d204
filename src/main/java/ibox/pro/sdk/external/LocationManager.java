/*
 * A single shared instance that subscribes to every location provider and keeps one stored fix,
 * which it exposes through getCurrentLocation and an optional listener. start must be called
 * before any fixes arrive, and stop unregisters the same listener object. A stored fix counts as
 * current for five minutes; within that time only a more accurate fix replaces it, and after it
 * any new fix does.
 */
package ibox.pro.sdk.external;

import android.content.Context;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Date;
import java.util.Iterator;

class LocationManager implements LocationListener {

	/**
	 * Five minutes in milliseconds. A stored fix older than this can be replaced by any fix and is
	 * hidden from getCurrentLocation.
	 */
	private static final int EXPIRATION_TIME = 5 * 60 * 1000;
	
	private static volatile LocationManager instance;
	private Location mLocation;
	private LocationChangedListener mLocationChangedListener;
	/**
	 * Starts at the epoch, so the stored location reads as expired before the first fix arrives.
	 */
	private Date mLocationUpdated = new Date(0);
	
	static class Location {

        private double Latitude;

        public void setLatitude(double latitude) {
            this.Latitude = latitude;
        }

        public double getLatitude() {
            return Latitude;
        }

        private double Longitude;

        public void setLongitude(double longitude) {
            this.Longitude = longitude;
        }

        public double getLongitude() {
            return Longitude;
        }

        private double Accuracy;

        public void setAccuracy(double accuracy){
            this.Accuracy = accuracy;
        }

        public double getAccuracy(){
            return Accuracy;
        }

        public Location(double latitude, double longitude, double accuracy){
            this.Latitude = latitude;
            this.Longitude = longitude;
            this.Accuracy = accuracy;
        }
    }
	
	private LocationManager(){
	}
	
	/**
	 * Double-checked locking on a volatile field, so the instance is safely published.
	 */
	static LocationManager getInstance(){
		if(instance == null){
			synchronized (LocationManager.class) {
				if(instance == null){
					instance = new LocationManager();
				}
			}
		}
		return instance;
	}
	
	@Override
	public void onLocationChanged(android.location.Location location) {
		if(location != null){
			if(mLocation != null){
				// A new fix is taken when it is strictly more accurate (smaller radius), or when
				// the stored one has expired.
				if(location.getAccuracy() < mLocation.getAccuracy()
						|| mLocationUpdated.getTime() + EXPIRATION_TIME < new Date().getTime()){
					mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
					mLocationUpdated = new Date();
					if(mLocationChangedListener != null){
						mLocationChangedListener.onLocationChanged(mLocation);
					}					
				}
			} else {
				// The first fix is always taken, whatever its accuracy.
				mLocation = new Location(location.getLatitude(), location.getLongitude(), location.getAccuracy());
				mLocationUpdated = new Date();
				if(mLocationChangedListener != null){
					mLocationChangedListener.onLocationChanged(mLocation);
				}
			}			
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	
	/**
	 * Only one listener is kept; setting another replaces it, and null stops notifications.
	 */
	public void setLocationDelegate(LocationChangedListener locationdelegate){
		this.mLocationChangedListener = locationdelegate;
	}	
	
	private android.location.LocationManager manager;
	public void start(Context context){		
		manager = (android.location.LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Iterator<String> providers = manager.getAllProviders().iterator();
		while(providers.hasNext()){
			String provider = providers.next();
			// A zero minimum time and distance ask each provider for every update it produces;
			// filtering happens in onLocationChanged.
			manager.requestLocationUpdates(provider, 0, 0, this);
		}
	}
	
	public void stop(){
		if(manager != null){
			manager.removeUpdates(this);
		}		
	}

	public Location getCurrentLocation(){
		// Returns null once the stored fix is more than 300000 ms old, so a fix stored at time t
		// is returned until t plus 300000 ms. Before any fix, the epoch timestamp also makes this
		// null.
		return  (mLocationUpdated.getTime() + EXPIRATION_TIME < new Date().getTime() ? null : mLocation);
	}

    interface LocationChangedListener {
		void onLocationChanged(Location location);
	}
}
