/*
 * Keeps one shared listener that takes location updates from every enabled provider, chooses the
 * best fix and hands it to registered monitors. register adds a monitor, calls its
 * resumeMyLocation, feeds each enabled provider's last known location through updateLocation and
 * requests updates; unregister stops all updates once no monitor is left. pause records a
 * listening monitor and unregisters it, so resume re-registers only monitors that were paused.
 * updateLocation weighs a fix against mLastLocation by age and accuracy, and onBestLocationChanged
 * stores and broadcasts the chosen one.
 */
package com.jalvedex.game.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PPYGameLocationListener implements LocationListener {
    public static final long SLOW_LOCATION_UPDATE_MIN_TIME = 300000;
    public static final long SLOW_LOCATION_UPDATE_MIN_DISTANCE = 50;
    /**
     * Zero time and distance request updates as often as each provider delivers them.
     */
    public static final long LOCATION_UPDATE_MIN_TIME = 0;
    public static final long LOCATION_UPDATE_MIN_DISTANCE = 0;
    /**
     * Age limit in ms, 300000 being 5 minutes, for a fix to count as recent; applied to both the
     * new and the last fix.
     */
    public static final long LOCATION_UPDATE_MAX_DELTA_THRESHOLD = 300000;

    /**
     * onBestLocation receives each chosen fix; resumeMyLocation is called on every register before
     * any fix is delivered.
     */
    public interface LocationMonitor {
        void onBestLocation(Location location);

        void resumeMyLocation();
    }

    private static PPYGameLocationListener instance = new PPYGameLocationListener();

    /**
     * Monitors receiving fixes; pause holds those paused while listening, so resume can find them.
     */
    private ArrayList<LocationMonitor> listening = new ArrayList<LocationMonitor>(4);
    private ArrayList<LocationMonitor> pause = new ArrayList<LocationMonitor>(4);
    /**
     * Last chosen fix, null until the first one; getPosition and getCurrentAddress read it.
     */
    private Location mLastLocation;

    public static PPYGameLocationListener getInstance() {
        return instance;
    }

    private void updateLocation(Location location) {
            /*
            Ok so we have a new location. How good is it?

            Check the last location and see.
            */
        if (location != null && mLastLocation == null) {
            // The first non-null fix is accepted without comparison.
            onBestLocationChanged(location);
            return;
        }

        if (location == null) return;

        final boolean isSignificantlyNewer;
        final boolean isMoreAccurate;

        // Ages are measured against the device clock, e.g. a fix stamped 6 minutes ago gives
        // deltaLoc 360000, past the threshold.
        final long now = new Date().getTime();
        final long deltaLoc = now - location.getTime();
        final long deltaLastLoc = now - mLastLocation.getTime();
        isSignificantlyNewer = deltaLoc <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;
        final boolean isLastLocationRecent = deltaLastLoc <= LOCATION_UPDATE_MAX_DELTA_THRESHOLD;
        final boolean useNewLocation;

        final boolean hasEstAccuracy = location.hasAccuracy() || mLastLocation.hasAccuracy();
        if (!hasEstAccuracy) {
            isMoreAccurate = false;
        } else {
            // && binds tighter than ||: true when only the new fix has accuracy, or when both have
            // it and the new radius is no larger, e.g. 20 m against 30 m.
            isMoreAccurate = location.hasAccuracy() && !mLastLocation.hasAccuracy()
                    || !(!location.hasAccuracy() && mLastLocation.hasAccuracy())
                    && location.getAccuracy() <= mLastLocation.getAccuracy();
        }

        // A recent fix also wins when the last one is stale, e.g. last 10 minutes old, new 1
        // minute old but less accurate.
        if (hasEstAccuracy && isMoreAccurate && isSignificantlyNewer) {
            useNewLocation = true;
        } else if (isSignificantlyNewer && !isLastLocationRecent) {
            useNewLocation = true;
        } else {
            useNewLocation = false;
        }
        if (useNewLocation) {
            onBestLocationChanged(location);
        }
    }

    public synchronized void register(LocationMonitor monitor) {
        // A monitor already listening is ignored, so it never gets duplicate fixes.
        if (listening.indexOf(monitor) != -1)
            return;

        if (pause.indexOf(monitor) != -1)
            pause.remove(monitor);

        listening.add(monitor);

        LocationManager lmgr = (LocationManager) EngineManager.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        monitor.resumeMyLocation();

        // getProviders(true) lists enabled providers, and updates are requested from each on every
        // register.
        List<String> providers = lmgr.getProviders(true);
        for (int i = 0; i < providers.size(); ++i) {
            String provider = providers.get(i);
            if (lmgr.isProviderEnabled(provider)) {
                updateLocation(lmgr.getLastKnownLocation(provider));
            }
            lmgr.requestLocationUpdates(provider, LOCATION_UPDATE_MIN_TIME,
                    LOCATION_UPDATE_MIN_DISTANCE, this);
        }
    }

    public void resume(LocationMonitor monitor) {
        // Only monitors recorded by pause are re-registered.
        if (pause.indexOf(monitor) == -1)
            return;
        register(monitor);
    }

    public void pause(LocationMonitor monitor) {
        // The pause is recorded only for a listening monitor not already paused; unregister runs
        // either way.
        if (listening.indexOf(monitor) != -1 && pause.indexOf(monitor) == -1) {
            pause.add(monitor);
        }
        unregister(monitor);
    }

    public synchronized void unregister(LocationMonitor monitor) {
        listening.remove(monitor);
        try {
            // Updates stop only when no monitor is left; errors from the system service are
            // ignored.
            if (listening.isEmpty()) {
                LocationManager lmgr = (LocationManager) EngineManager.getApplicationContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                lmgr.removeUpdates(this);
            }
        } catch (Exception e) {
            // ignore it
        }
    }

    public Location getPosition() {
        return mLastLocation;
    }

    public String getCurrentAddress() {
        return getAddress(mLastLocation);
    }

    public String getAddress(Location location) {
        String result = "";
        if (location != null) {
            Geocoder gCoder = new Geocoder(EngineManager.getApplicationContext(), Locale.getDefault());
            try {
                List<Address> list = gCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // At most one result is asked for; with none, the result stays "".
                if (list.size() > 0) {
                    // getMaxAddressLineIndex() is the last index, so the line count is one more
                    int i, count = list.get(0).getMaxAddressLineIndex() + 1;
                    for (i = 0; i < count; ++i) {
                        result += list.get(0).getAddressLine(i);
                        if (i != count - 1) {
                            // Lines are joined with ", ", e.g. "1 Main St" and "Town" give "1 Main
                            // St, Town".
                            result += ", ";
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e, "Failed in getAddress");
            }
        }
        LogUtils.i("Map view get addess:%s", result);
        return result;
    }

    private void onBestLocationChanged(Location location) {
        if (location != null) {
            mLastLocation = location;
            // Monitors receive the fix in the order they were registered.
            for (int i = 0; i < listening.size(); ++i) {
                LocationMonitor monitor = listening.get(i);
                monitor.onBestLocation(location);
            }
        }
    }

    public void onLocationChanged(Location location) {
        // Every provider callback goes through the same comparison as the last known locations.
        updateLocation(location);
    }

    public void onProviderDisabled(String provider) {
        LogUtils.w("location provider disabled %s", provider);
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
