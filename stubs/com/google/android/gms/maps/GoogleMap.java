// Stand-in for Play services' GoogleMap. It draws nothing: it keeps the camera, map type, markers,
// listeners and UI settings, answers from them, and logs each visible change with
// Log.i("GoogleMap", ...). Camera updates apply at once; their listener calls are posted to the
// main looper. MapView hands it touches, which become drags and taps.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final String TAG = "GoogleMap";

    private final View view;
    private final float minZoom;
    private final float maxZoom;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final int touchSlop;
    private volatile CameraPosition camera;
    private int mapType;
    private int markerCount;
    private String padding = "0,0,0,0";

    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    private float downX, downY, lastX, lastY;
    private boolean dragging;

    GoogleMap(View view, GoogleMapOptions options) {
        this.view = view;
        minZoom = options.minZoom != null ? options.minZoom : 2f;
        maxZoom = options.maxZoom != null ? options.maxZoom : 21f;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        mapType = options.mapType;
        Log.i(TAG, "map type " + mapType);
        setCamera(new CameraPosition(new LatLng(0, 0), minZoom, 0, 0));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getPaddingLeft(),
                view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        if (type != mapType) {
            mapType = type;
            Log.i(TAG, "map type " + type);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker("m" + markerCount++, options, markers);
    }

    /**
     * Only the marker list is emptied, as the stub keeps nothing else on the map; a cleared marker
     * logs nothing more, not even from remove().
     */
    public void clear() {
        markers.clear();
        Log.i(TAG, "map cleared");
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** Applies the update at once (nothing is animated), then posts the camera listener calls. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // durationMs is ignored and onCancel is never called, since the update lands before any
        // later call could interrupt it. In Play services, a newer camera update cancels a running
        // animation and calls onCancel.
        setCamera(update.move.apply(getProjection()));
        post(() -> {
            moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            moved();
            idle();
            if (callback != null) {
                callback.onFinish();
            }
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** The stand-in has nothing to load, so the callback is just posted. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            post(callback::onMapLoaded);
        }
    }

    /** Holds the zoom within the preferences; logs when the target or zoom changes. */
    private void setCamera(CameraPosition next) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        CameraPosition previous = camera;
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (previous == null || !camera.target.equals(previous.target) || camera.zoom != previous.zoom) {
            Log.i(TAG, String.format(Locale.US, "camera %.6f,%.6f zoom ", camera.target.latitude,
                    camera.target.longitude) + zoom);
        }
    }

    /** Called by MapView when its padding, and so the map area, changes. */
    void paddingChanged() {
        String now = view.getPaddingLeft() + "," + view.getPaddingTop() + "," + view.getPaddingRight()
                + "," + view.getPaddingBottom();
        if (!now.equals(padding)) {
            padding = now;
            Log.i(TAG, "padding " + now);
        }
    }

    /**
     * A drag past the touch slop moves the camera with the finger; lifting it ends the move. A
     * tap goes to the topmost marker under it, else (or when that listener declines) to the map.
     */
    boolean onTouch(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // Only one pointer is followed here: pinch, double-tap and two-finger gestures do nothing.
        // In Play services they zoom, tilt or rotate the camera.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                    moveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (dragging) {
                    setCamera(CameraUpdateFactory.scrollBy(lastX - x, lastY - y).move.apply(getProjection()));
                    lastX = x;
                    lastY = y;
                    moved();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    idle();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(x, y);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void tap(float x, float y) {
        Projection projection = getProjection();
        Marker marker = Marker.topmostAt(markers, projection, x, y);
        if (marker != null && markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        // In this stub, a marker tap that has no listener, or whose listener returns false, falls
        // through to the map click listener. In Play services a marker tap runs the default marker
        // action instead and reports no map click.
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.latLngAt(x, y));
        }
    }

    private void moveStarted(int reason) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void moved() {
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    private void idle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
}
