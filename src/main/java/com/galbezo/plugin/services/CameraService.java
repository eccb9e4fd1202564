/*
 * Moves or animates the map camera, posting every map call onto the activity's UI thread. The
 * convenience overloads turn a position and zoom into a CameraUpdate and pass it to one of the two
 * callback-taking methods. A separate flag, read by LocationService before it follows a new fix,
 * says whether automatic camera moves are wanted.
 */
package com.galbezo.plugin.services;

import android.app.Activity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.galbezo.plugin.NMContext;
import com.galbezo.plugin.models.NMAsyncCallbackInterface;
import com.galbezo.plugin.models.NMCameraObject;

public class CameraService {
  public static final int DURATION = 500; // 500 ms

  /**
   * Starts true; it is only read and written through the two accessors below.
   */
  private boolean shouldUpdateCameraPosition = true;

  private final Activity activity;
  private final GoogleMap googleMap;

  public CameraService(NMContext context) {
    activity = context.getActivity();
    googleMap = context.getGoogleMap();
  }

  public void animateCamera(CameraUpdate update, int duration) {
    animateCamera(update, duration, null);
  }

  public void animateCamera(LatLng latLng, float zoom, int duration) {
    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
    animateCamera(update, duration, null);
  }

  public void animateCamera(NMCameraObject cameraObject, int duration, final NMAsyncCallbackInterface callback) {
    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(cameraObject.getPos(), cameraObject.getZoom());
    animateCamera(update, duration, callback);
  }

  public void animateCamera(final CameraUpdate cameraUpdate, final int duration, final NMAsyncCallbackInterface callback) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Passing null as the map's own animation callback means the end of the animation is not
        // observed here.
        googleMap.animateCamera(cameraUpdate, duration, null);
        // The callback fires on the UI thread right after the animation is started, not when it
        // finishes.
        if (callback != null) {
          callback.onOperationSuccess();
        }
      }
    });
  }

  public void moveCamera(LatLng latLng, float zoom) {
    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
    moveCamera(update, null);
  }

  public void moveCamera(final CameraUpdate cameraUpdate, final NMAsyncCallbackInterface callback) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // moveCamera jumps without animation, so by the time the callback runs the camera is
        // already at its target.
        googleMap.moveCamera(cameraUpdate);
        if (callback != null) {
          callback.onOperationSuccess();
        }
      }
    });
  }

  public boolean shouldUpdateCameraPosition() {
    return shouldUpdateCameraPosition;
  }

  public void setShouldUpdateCameraPosition(boolean shouldUpdateCameraPosition) {
    this.shouldUpdateCameraPosition = shouldUpdateCameraPosition;
  }

}
