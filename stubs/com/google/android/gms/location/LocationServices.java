// Stand-in for Play services' LocationServices. FusedLocationApi hands everything on to Android's
// LocationManager and its GPS provider (which Robolectric simulates): the last fix is the GPS
// last known location, and updates come from a GPS listener on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new Fused();

    private LocationServices() {
    }

    private static final class Fused implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        /** Null while the client isn't connected, as no answer can be had then. */
        @Override
        public LocationAvailability getLocationAvailability(GoogleApiClient client) {
            if (!client.isConnected()) {
                return null;
            }
            LocationManager manager = manager(client);
            return new LocationAvailability(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null);
        }

        /** A listener asked for again replaces its earlier request. */
        @Override
        public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                                         LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forwarder = listener::onLocationChanged;
            forwarders.put(listener, forwarder);
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, forwarder,
                    Looper.getMainLooper());
            return done();
        }

        @Override
        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = forwarders.remove(listener);
            if (forwarder != null) {
                manager(client).removeUpdates(forwarder);
            }
            return done();
        }

        private static PendingResult<Status> done() {
            return new PendingResult<Status>() {
            };
        }
    }
}
