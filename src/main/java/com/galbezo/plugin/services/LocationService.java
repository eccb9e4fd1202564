/*
 * Tracks the device location through the fused location provider and keeps the map in step with
 * it. initialize builds the request and connects the client; onConnected then blocks until the map
 * is ready, reads the last known fix, optionally centres the camera, and starts periodic updates
 * that arrive in onLocationChanged. Each new position updates the user marker, may animate the
 * camera when the lock and the camera service allow it, is saved to shared preferences and is
 * passed to the registered callback. setCameraService and setOnLocationUpdateCallback must be
 * called before a connection or fix arrives, because both are used without null checks.
 */
package com.galbezo.plugin.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.galbezo.plugin.MapLayout;
import com.galbezo.plugin.NMContext;
import com.galbezo.plugin.models.NMAsyncCallback;
import com.galbezo.plugin.models.NMCameraObject;

public class LocationService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

  public static final int LOCATION_ZOOM_LEVEL = 12;
  /**
   * Requested update interval of 4000 ms; isLocationAvailable also treats a fix younger than twice
   * this, 8000 ms, as current.
   */
  private static final int INTERVAL = 1000 * 4;
  /**
   * Fixes are delivered no closer together than 2000 ms, even when they come faster than INTERVAL.
   */
  private static final int FASTEST_INTERVAL = 1000 * 2;

  private NMContext context;
  private MapLayout mapLayout;
  private GoogleApiClient googleApiClient;
  private LocationRequest locationRequest;
  private Location currentLocation = null;
  /**
   * Starts true so the camera follows fixes; unlockLocation clears it and centerMapOnUserLocation
   * flips it.
   */
  private boolean locationLocked = true;
  private CameraService cameraService;
  private MapLayout.NMOnLocationUpdateCallback onLocationUpdateCallback;
  /**
   * Time of the latest fix in ms since the epoch, taken from the system clock on connect or from
   * Location.getTime on updates; zero until then.
   */
  private long lastFixInMillis;

  public LocationService(NMContext context, MapLayout mapLayout) {
    this.context = context;
    this.mapLayout = mapLayout;
  }

  public void initialize() {
    createLocationRequest();

    final Activity activity = context.getActivity();
    // The client is built only once, so repeated initialize calls reuse it and only reconnect.
    if (googleApiClient == null) {
      googleApiClient = new GoogleApiClient.Builder(activity)
        .addOnConnectionFailedListener(this)
        .addConnectionCallbacks(this)
        .addApi(LocationServices.API)
        .build();
    }
    googleApiClient.connect();
  }

  @Override
  public void onConnected(Bundle bundle) {
    // Blocks the calling thread in 100 ms steps until the map is ready, because the steps below
    // touch the marker and the camera.
    waitForMapToInitialize();
    try {
      currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
      LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient);
      if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
        // Availability without a delivered fix still counts as a fresh fix now, so
        // isLocationAvailable reports true for the next 8000 ms.
        lastFixInMillis = System.currentTimeMillis();
      }

      // With initial centring, a known fix is shown and centred at zoom 12; otherwise the position
      // saved in an earlier run is animated to, if there is one.
      if (context.getConfigObject().initiallyCenterUserLocation) {
        if (currentLocation != null) {
          updateUserLocation();
          // centerMapOnUserLocation also toggles the lock, so starting from true it ends up false
          // here.
          centerMapOnUserLocation(LOCATION_ZOOM_LEVEL);
          onLocationUpdateCallback.onLocationUpdateCallback(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
        } else {
          LatLng latlng = readLastKnownUserLocation();
          if (latlng != null) {
            NMCameraObject cameraObject = new NMCameraObject(latlng, LOCATION_ZOOM_LEVEL);
            cameraService.animateCamera(cameraObject, CameraService.DURATION, null);
          }
        }
      } else {
        // Without initial centring the camera does not follow fixes until the lock is toggled back
        // on.
        unlockLocation();
      }
      startLocationUpdates();
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  private void waitForMapToInitialize() {
    // Interrupts are logged and swallowed, so the loop keeps waiting.
    while (!mapLayout.isMapInitialized()) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  @SuppressWarnings("MissingPermission")
  public void startLocationUpdates() throws SecurityException {
    // Updates are requested only with a connected client; otherwise the call does nothing and is
    // not retried here.
    if (googleApiClient != null && googleApiClient.isConnected()) {
      LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }
  }

  public void stopLocationUpdates() {
    if (googleApiClient != null && googleApiClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }
  }

  private void createLocationRequest() {
    locationRequest = new LocationRequest();
    locationRequest.setInterval(INTERVAL);
    locationRequest.setFastestInterval(FASTEST_INTERVAL);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }

  @Override
  public void onConnectionSuspended(int i) {
    System.err.println("Google Api Connection was suspended");
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    System.err.println("Google Api Connection could not be established");
  }

  @Override
  public void onLocationChanged(Location location) {
    if (currentLocation == null) {
      // When no fix was known yet, the lock is cleared, so the camera is not moved to this first
      // fix.
      unlockLocation();
    }

    // Recorded before the duplicate check, so a repeated position still counts as a fresh fix for
    // isLocationAvailable.
    lastFixInMillis = location.getTime();

    if (isNewLocationLastLocation(location)) {
      // A fix with the same latitude and longitude stops here; changes in accuracy or time alone
      // trigger nothing further.
      return;
    }

    currentLocation = location;
    LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
    updateUserLocation();

    if (locationLocked && cameraService.shouldUpdateCameraPosition()) {
      // Follows at the map's current zoom rather than LOCATION_ZOOM_LEVEL, so the user's zoom is
      // kept.
      NMCameraObject cameraObject = new NMCameraObject(latLng, context.getCurrentCameraZoom());
      cameraService.animateCamera(cameraObject, CameraService.DURATION, null);
    }

    saveUserLocation();
    mapLayout.showLocationMarker();
    onLocationUpdateCallback.onLocationUpdateCallback(latLng);
  }

  private boolean isNewLocationLastLocation(Location location) {
    // Exact double comparison, so any tiny coordinate change counts as a new location.
    return currentLocation != null && currentLocation.getLatitude() == location.getLatitude() &&
      currentLocation.getLongitude() == location.getLongitude();
  }

  public LatLng getUserLocation() {
    if (currentLocation == null) {
      return null;
    }
    return new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
  }

  private void saveUserLocation() {
    Activity activity = context.getActivity();
    SharedPreferences locationStoragePreference = activity.getSharedPreferences("LocationData", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = locationStoragePreference.edit();
    // Stored as floats, so the saved coordinates keep only about seven significant digits.
    editor.putFloat("Latitude", (float) currentLocation.getLatitude());
    editor.putFloat("Longitude", (float) currentLocation.getLongitude());
    editor.apply();
  }

  private LatLng readLastKnownUserLocation() {
    Activity activity = context.getActivity();
    SharedPreferences locationStoragePreference = activity.getSharedPreferences("LocationData", Context.MODE_PRIVATE);
    // Sentinel outside any valid latitude or longitude, used to tell that nothing has been saved
    // yet.
    final float NULL_DATA = -999f;
    final float latitude = locationStoragePreference.getFloat("Latitude", NULL_DATA);
    final float longitude = locationStoragePreference.getFloat("Longitude", NULL_DATA);

    // If either value is missing there is no usable position, so null is returned and the caller
    // skips the camera move.
    if (latitude == NULL_DATA || longitude == NULL_DATA) {
      return null;
    }

    return new LatLng(latitude, longitude);
  }

  private void updateUserLocation() {
    LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
    mapLayout.updateCurrentUserPosition(latLng);
  }

  public void unlockLocation() {
    locationLocked = false;
  }

  public boolean isLocationLocked() {
    return locationLocked;
  }

  public void setCameraService(CameraService cameraService) {
    this.cameraService = cameraService;
  }

  public void centerMapOnUserLocation(float zoom) {
    LatLng location = getUserLocation();
    if (location != null) {
      cameraService.animateCamera(location, zoom, CameraService.DURATION);
    }
    // Toggles even when there is no location to centre on, so each call flips between following
    // and not following.
    toggleLocationLock();
  }

  public void centerMapOnBoundingBox(LatLngBounds latLngBounds, final NMAsyncCallback callback) {
    float density = context.getContext().getResources().getDisplayMetrics().density;
    // 30 density-independent pixels converted to physical pixels, e.g. 90 at a density of 3.0.
    final int padding = (int) (30 * density); // padding is always 30

    cameraService.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding), CameraService.DURATION, callback);

    // Fitting a box ends camera following, so later fixes do not pull the view away from it.
    unlockLocation();
  }

  private void toggleLocationLock() {
    locationLocked = !locationLocked;
  }

  public boolean isLocationAvailable() {
    // Without permission it returns false before the fused API is queried.
    if (!context.hasLocationPermission()) {
      return false;
    }
    try {
      LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient);
      if (locationAvailability != null) {
        return isLocationAvailable(locationAvailability);
      }
    } catch (SecurityException e) {
      e.printStackTrace();
    }
    return false;
  }

  private boolean isLocationAvailable(LocationAvailability locationAvailability) {
    final long twoIntervalsInMillis = INTERVAL * 2;
    // True if the provider reports availability or the last fix is under 8000 ms old, e.g. a fix 5
    // s ago counts even when the provider reports none.
    return locationAvailability.isLocationAvailable() || lastFixInMillis > System.currentTimeMillis() - twoIntervalsInMillis;
  }

  public void setOnLocationUpdateCallback(MapLayout.NMOnLocationUpdateCallback onLocationUpdateCallback) {
    this.onLocationUpdateCallback = onLocationUpdateCallback;
  }
}
