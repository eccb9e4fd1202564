package com.galbezo.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.galbezo.plugin.models.NMAsyncCallback;
import com.galbezo.plugin.models.NMCameraObject;
import com.galbezo.plugin.models.NMClusterIconStrategyConfig;
import com.galbezo.plugin.models.NMConfigObject;
import com.galbezo.plugin.models.NMModels;
import com.galbezo.plugin.models.NMRect;
import com.galbezo.plugin.util.JSONUtil;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This plugin is used to display Maps and is specialized for our application.
 */
public class NativeMap extends CordovaPlugin {

    private static final String TAG = "NativeMap";

    private static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";

    private static final int LOCATION_REQ_CODE = 0;

    private MapLayout mMapLayout;

    private NMContext mNMContextObject;

    private WebViewFrameLayout mWebViewFrameLayout;

    private CordovaWebView mCordovaWebView;

    private ViewGroup mCordovaWebViewParentViewGroup;

    private CallbackContext mOnMarkerClickCallbackContext;

    private CallbackContext onLocationUpdateCallbackContext;

    private CallbackContext mOnClusterClickCallbackContext;

    private CallbackContext onUnclusteredMarkersCallbackContext;

    private NMRect lastMapViewPaddings = new NMRect();

    private NMAsyncCallback initCallback;

    /**
     * This function is called by cordova to initialize the map plugin
     *
     * @param cordova The context of the main Activity
     * @param webView The associated CordovaWebView
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // method is generic purpose, can changed for every view of this app
        final Activity activity = cordova.getActivity();

        // sets app background to white by default
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The window background is changed on the UI thread because views may only be
                // touched there.
                setAppBackgroundTo(Color.WHITE);
            }

            private void setAppBackgroundTo(int color) {
                activity.getWindow().getDecorView().setBackgroundColor(color);
            }
        });

        this.mNMContextObject = new NMContext(activity, activity.getApplicationContext());

        this.mCordovaWebView = webView;
        View cordovaView = this.mCordovaWebView.getView();
        // The parent is captured here because initMap later removes the web view from it and adds
        // the map and the web view wrapper back into it.
        this.mCordovaWebViewParentViewGroup = (ViewGroup) cordovaView.getParent();
    }

    /**
     * This method executes a java method of this class.
     * For this the name of the function is searched.
     *
     * @param functionCallName    The name of the function wich should be executed.
     * @param data                The parameter data of the function
     * @param functionCallContext The context on wich the result has to be send
     */
    @Override
    public boolean execute(String functionCallName, JSONArray data, CallbackContext functionCallContext) throws JSONException {

        try {
            // Any public method of this class taking (JSONArray, CallbackContext) can be called
            // from JavaScript by its exact name. Renaming such a method, or changing its
            // parameters, breaks the JavaScript caller.
            Method exePlugin = getClass().getMethod(functionCallName, JSONArray.class, CallbackContext.class);
            exePlugin.invoke(this, data, functionCallContext);
            return true;

        } catch (NoSuchMethodException nsme) {
            nsme.printStackTrace();
            //callbackBack to print exception
            functionCallContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Could not find '" + functionCallName + "' function in '" + getClass().getName() + "'"));
            return false;
        } catch (InvocationTargetException ite) {
            // Exceptions thrown inside the invoked method before it returns arrive here wrapped.
            // These include JSONException and cast errors from malformed arguments, and they are
            // reported only as "Could not invoke". Exceptions thrown later inside posted runnables
            // never reach this catch.
            ite.printStackTrace();
            //callbackBack to print exception
            functionCallContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Could not invoke '" + functionCallName + "' function in '" + getClass().getName() + "'"));
            return false;
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
            //callbackBack to print exception
            functionCallContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Could not access '" + functionCallName + "' function in '" + getClass().getName() + "'"));
            return false;
        }
    }

    /**
     * This is called when the plugin loses focus.
     *
     * @param multitasking Flag indicating if multitasking is turned on for this app
     */
    @Override
    public void onPause(boolean multitasking) {
        if (this.mMapLayout != null) {
            this.mMapLayout.pauseActivity();
        }
    }

    /**
     * This is called when the plugin gets focus.
     *
     * @param multitasking Flag indicating if multitasking is turned on for this app
     */
    @Override
    public void onResume(boolean multitasking) {
        if (this.mMapLayout != null) {
            this.mMapLayout.resumeActivity();
        }
    }

    /**
     * Initializes the map view with the given configuration.
     * (In the javascript code this one should be called when the maps sdk is ready.)
     *
     * @param data                Json Array with a single entry type Json Object holding the map configuration and camera
     * @param functionCallContext The call back context on which to send the result
     */
    public void initMap(JSONArray data, CallbackContext functionCallContext) throws JSONException {

        // Configuration and camera are both read from this one object, the first entry of data.
        JSONObject jsonParameters = (JSONObject) data.get(0);
        NMConfigObject configObject = JSONUtil.convertFromJson(jsonParameters, NMConfigObject.class);

        // its important to call this function because some configuration element are initializing after this line
        configObject.applyOptionalValuesAfterCreation();

        this.mNMContextObject.setConfigObject(configObject);
        NMCameraObject cameraObject = JSONUtil.convertFromJson(jsonParameters, NMCameraObject.class);

        this.initCallback = new NMAsyncCallback(functionCallContext);

        MapLayout.NMOnMarkerItemClickCallback onClusterItemClickCallback = new MapLayout.NMOnMarkerItemClickCallback() {
            @Override
            public void onClusterItemClickCallback(String clusterItemId) {
                // The field is read when the event fires, so a context registered after initMap
                // still receives events. Until a context is registered, events are dropped.
                // Keeping the callback lets one JavaScript context receive every later event; the
                // other three event callbacks follow the same pattern.
                if (mOnMarkerClickCallbackContext != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, clusterItemId);
                    result.setKeepCallback(true);
                    mOnMarkerClickCallbackContext.sendPluginResult(result);
                }
            }
        };

        MapLayout.NMOnLocationUpdateCallback onLocationUpdateCallback = new MapLayout.NMOnLocationUpdateCallback() {
            @Override
            public void onLocationUpdateCallback(LatLng newLocation) {
                if (onLocationUpdateCallbackContext != null) {
                    JSONObject json = JSONUtil.getJsonForLatLng(newLocation);
                    PluginResult result = new PluginResult(PluginResult.Status.OK, json);
                    result.setKeepCallback(true);
                    onLocationUpdateCallbackContext.sendPluginResult(result);
                }
            }
        };

        MapLayout.NMOnClusterClickCallback onClusterClickCallback = new MapLayout.NMOnClusterClickCallback() {
            @Override
            public void onClusterClickCallback(JSONArray clusterItems) {
                if (mOnClusterClickCallbackContext != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, clusterItems);
                    result.setKeepCallback(true);
                    mOnClusterClickCallbackContext.sendPluginResult(result);
                }
            }
        };

        MapLayout.NMOnUnclusteredMarkersCallback onUnclusteredMarkersCallback = new MapLayout.NMOnUnclusteredMarkersCallback() {
            @Override
            public void onUnclusteredMarkersCallback(JSONArray clusterItems) {
                if (onUnclusteredMarkersCallbackContext != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, clusterItems);
                    result.setKeepCallback(true);
                    onUnclusteredMarkersCallbackContext.sendPluginResult(result);
                }
            }
        };

        if (this.mMapLayout == null) {
            this.mNMContextObject.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The web view must leave its old parent first, because addView on a view that
                    // already has a parent throws an IllegalStateException.
                    mCordovaWebViewParentViewGroup.removeView(mCordovaWebView.getView());
                    mMapLayout = new MapLayout(mNMContextObject, cameraObject, initCallback, onClusterItemClickCallback, onClusterClickCallback, onLocationUpdateCallback, onUnclusteredMarkersCallback);
                    mWebViewFrameLayout = new WebViewFrameLayout(mNMContextObject.getContext(), mCordovaWebView);
                    // Insertion order sets the stacking. The map goes in first so that the web
                    // view wrapper is drawn above it and sees touches first.
                    mCordovaWebViewParentViewGroup.addView(mMapLayout);
                    mCordovaWebViewParentViewGroup.addView(mWebViewFrameLayout);
                    // Runs on the UI thread after mMapLayout is assigned, because both permission
                    // paths call into it.
                    getDevicePermissions();
                }
            });
        } else {
            // initCallback was already replaced above, so this failure goes to the context of this
            // repeated call.
            this.initCallback.onOperationFailed("Map is already initialized.");
        }
    }

    private void getDevicePermissions() {

        // When the permission is already granted, init completes at once and location updates
        // start. Otherwise the outcome arrives in onRequestPermissionResult.
        if (cordova.hasPermission(ACCESS_FINE_LOCATION)) {
            this.mNMContextObject.setLocationPermission(true);
            this.mNMContextObject.sendCallbackIfMapInitialized(this.initCallback);
            this.mMapLayout.initializeLocationService();
        } else {
            this.tryGetLocationPermission(LOCATION_REQ_CODE);
        }
    }

    private void tryGetLocationPermission(int reqCode) {
        cordova.requestPermission(this, reqCode, ACCESS_FINE_LOCATION);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        // Any denied entry, or no entry at all when the request was cancelled, ends the handling
        // here. Init still completes, but the location service is not started.
        for (int i : grantResults.length > 0 ? grantResults : new int[]{PackageManager.PERMISSION_DENIED}) {
            if (i == PackageManager.PERMISSION_DENIED) {
                this.mNMContextObject.sendCallbackIfMapInitialized(this.initCallback);
                this.mNMContextObject.setLocationPermission(false);
                return;
            }
        }

        // Only the location request code starts the location service. The init callback is sent
        // for every request code.
        if (requestCode == LOCATION_REQ_CODE) {
            this.mNMContextObject.setLocationPermission(true);
            this.mMapLayout.initializeLocationService();
        }

        this.mNMContextObject.sendCallbackIfMapInitialized(this.initCallback);
    }

    /**
     * Sets a search marker which is visually different from the normal marker but have the same place on the map;
     * In addition is centers the camera to the new search marker position
     *
     * @param data                Json Array with a single entry type Json Object which contain the latitude and longitude of the position where to set the marker
     * @param functionCallContext The context on wich the result has to be send
     */
    public void setAndCenterOnSearchMarker(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        JSONObject json = (JSONObject) data.get(0);
        LatLng coordinate = JSONUtil.convertFromJson(json, LatLng.class);
        NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
        this.mMapLayout.updateSearchMarkerPosition(coordinate, callback);
    }

    /**
     * Removes all search markers from the map.
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void clearSearchMarker(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
        mMapLayout.removeSearchMarker(callback);
    }

    /**
     * Sets the map type of the map.
     * Difference in the default "Normal", "Hybrid", "Satellite" and "Terrain"
     *
     * @param data                Json Array with a single entry type Json Object with the map type {@link com.galbezo.plugin.models.NMModels.MapType}
     * @param functionCallContext The context on wich the result has to be send
     */
    public void setMapType(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        JSONObject jsonParameters = (JSONObject) data.get(0);
        // The cast unboxes through Integer, so mapType must arrive as an Integer. It is used as an
        // index into MapType.values(), so JavaScript values must follow the enum's declaration
        // order. An index outside that range throws.
        int mapTypeValue = (int) JSONUtil.getValueFromJSON(jsonParameters, "mapType");
        NMModels.MapType mapType = NMModels.MapType.values()[mapTypeValue];
        NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
        this.mMapLayout.setMapType(mapType, callback);
    }


    /**
     * Answers the map's type as {"mapType": n}.
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void getMapType(JSONArray data, CallbackContext functionCallContext) {
        NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
        this.mMapLayout.getMapType(callback);
    }

    /**
     * Answers the camera as {"zoom", "bearing", "tilt", "pos": {"latitude", "longitude"}}.
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void getCamera(JSONArray data, CallbackContext functionCallContext) {
        NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
        this.mMapLayout.getCamera(callback);
    }

    /**
     * Updates all marker for the given datanapshot.
     * It is possible to send only one change, new marker or all changes of the concate class.
     *
     * @param data                A list of Json Objects with every change of the database
     * @param functionCallContext The context on wich the result has to be send
     */
    public void updateMarker(JSONArray data, final CallbackContext functionCallContext) throws JSONException, IOException {
        // The whole array is serialized and parsed here on the calling thread, so a parse error is
        // reported through execute. Only the marker update itself runs on the thread pool.
        StringReader stringReader = new StringReader(data.toString());
        final Map newMarkerList = JSONUtil.readMarkerArrayFromStream(stringReader);
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
                mMapLayout.updateMarkers(newMarkerList, callback);
            }
        });
    }

    /**
     * Removes every marker which the ids are in the list.
     *
     * @param data                List with keys
     * @param functionCallContext The context on wich the result has to be send
     */
    public void removeMarker(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        // data itself is the list of marker ids, not an object wrapping it.
        final List markersToRemove = JSONUtil.convertFromJson(data, List.class);
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                mMapLayout.removeMarkers(markersToRemove);
            }
        });
    }

    /**
     * Removes all markers from the map.
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void clearMap(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
        mMapLayout.clearMap(callback);
    }

    /**
     * This sets the callback which is called every time the user presses/clicks on a cluster item.
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void setCallbackForMarkerClick(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        //TODO find a good solution and don't forget the map
        this.mOnMarkerClickCallbackContext = functionCallContext;
    }

    /**
     * This sets the callback which is called every time the user location is updated.
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void setCallbackForLocationUpdate(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        //TODO find a good solution and don't forget the map
        this.onLocationUpdateCallbackContext = functionCallContext;
    }

    /**
     * This sets the callback which is called every time the user presses/clicks on a cluster.
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void setCallbackForClusterClick(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        //TODO find a good solution and don't forget the map
        this.mOnClusterClickCallbackContext = functionCallContext;
    }

    /**
     * This sets the callback which receives the markers that are currently not clustered.
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void setCallbackForUnclusteredMarkers(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        //TODO find a good solution and don't forget the map
        this.onUnclusteredMarkersCallbackContext = functionCallContext;
    }

    public void setClusterIconStrategy(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        JSONObject json = (JSONObject) data.get(0);
        NMClusterIconStrategyConfig iconConfig = JSONUtil.convertFromJson(json, NMClusterIconStrategyConfig.class);

        this.mNMContextObject.setClusterIconStrategyConfig(iconConfig);
    }

    /**
     * Sets paddings for the map.
     * E.g. needed your app as a header of 50px top and 70px on the bottom, where the map should not set any marker.
     *
     * @param data                Json Array with a single entry type Json Object holding the padding rect and an optional animation duration
     * @param functionCallContext The context on wich the result has to be send
     */
    public void setMapViewPaddings(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        JSONObject json = (JSONObject) data.get(0);
        // Kept so that hideDetailsView can restore these paddings after a details view has
        // replaced them.
        this.lastMapViewPaddings = JSONUtil.convertFromJson(json, NMRect.class);
        // duration is optional and a missing value gives 0. When present, it must be an Integer,
        // since the cast unboxes through Integer.
        Object value = JSONUtil.getValueFromJSON(json, "duration");
        int animationDuration = 0;
        if (value != null) {
            animationDuration = (int) value;
        }
        this.mMapLayout.setMapViewPaddings(this.lastMapViewPaddings, animationDuration);

        // OK is sent as soon as the paddings are handed to the map layout.
        functionCallContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    /**
     * Shows the details view for the given markers.
     * The parameters hold the rect used as map padding, the ids of the markers to show and whether to animate the camera.
     *
     * @param data                Json Array with a single entry type Json Object with "rect", "ids" and "animate"
     * @param functionCallContext The context on wich the result has to be send
     */
    public void showDetailsView(JSONArray data, CallbackContext functionCallContext) throws JSONException {

        float density = this.mNMContextObject.getContext().getResources().getDisplayMetrics().density;

        JSONObject wrappedParameters = (JSONObject) data.get(0);

        JSONObject jsonRect = (JSONObject) JSONUtil.getValueFromJSON(wrappedParameters, "rect");
        NMRect rect = JSONUtil.convertFromJson(jsonRect, NMRect.class);

        final List idsOfMarkerToShow = JSONUtil.convertFromJson((JSONArray) JSONUtil.getValueFromJSON(wrappedParameters, "ids"), List.class);
        // animate is read as a string. Boolean.parseBoolean gives true only for "true" in any
        // letter case; null or any other text gives false.
        final boolean animateCamera = Boolean.parseBoolean((String) JSONUtil.getValueFromJSON(wrappedParameters, "animate"));

        // Scaled by the display density and truncated to ints before posting, so the runnable
        // captures only final values. Only top and bottom padding are applied; left and right are
        // set to 0.
        final int top = (int) rect.getTop(density);
        final int bottom = (int) rect.getBottom(density);

        this.mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapLayout.showDetailsView(idsOfMarkerToShow, animateCamera);
                mMapLayout.setPadding(0, top, 0, bottom);
            }
        });
    }

    /**
     * Hide the DetailViewItems of the map and restores the last map view paddings.
     *
     * @param data                Unused
     * @param functionCallContext The context on wich the result has to be send
     */
    public void hideDetailsView(JSONArray data, CallbackContext functionCallContext) throws JSONException {

        float density = this.mNMContextObject.getContext().getResources().getDisplayMetrics().density;

        // lastMapViewPaddings is assigned in setMapViewPaddings; before that it holds no padding.
        final int top = (int) lastMapViewPaddings.getTop(density);
        final int bottom = (int) lastMapViewPaddings.getBottom(density);

        this.mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapLayout.hideDetailsView();
                mMapLayout.setPadding(0, top, 0, bottom);
            }
        });
    }

    /**
     * Enables map events
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void enableMapEvents(JSONArray data, CallbackContext functionCallContext) {
        // Turns interception back on, so touches on transparent parts of the page reach the map
        // again.
        this.mWebViewFrameLayout.enableEvents();
        functionCallContext.success();
    }

    /**
     * Disables map events
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void disableMapEvents(JSONArray data, CallbackContext functionCallContext) {
        // From now on every touch goes to the web view, including touches on transparent areas.
        this.mWebViewFrameLayout.disableEvents();
        functionCallContext.success();
    }

    /**
     * Centers the map camera on the users last location using the current camera zoom
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void centerMapOnUserLocation(JSONArray data, CallbackContext functionCallContext) throws JSONException {
        final NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
        this.mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The zoom is read when the runnable runs on the UI thread, not when the call
                // arrives.
                mMapLayout.centerMapOnUserLocation(mNMContextObject.getCurrentCameraZoom(), callback);
            }
        });
    }

    /**
     * Registers a callback on a map click.
     *
     * @param data                Json Array with no entry
     * @param functionCallContext The context on wich the result has to be send
     */
    public void setCallbackForMapClick(JSONArray data, CallbackContext functionCallContext) {
        final NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
        this.mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapLayout.registerMapClickCallback(callback);
            }
        });
    }

    public void removeLocationMarker(JSONArray data, CallbackContext functionCallContext) {
        this.mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapLayout.hideLocationMarker();
            }
        });
    }

    public void isGpsAvailable(JSONArray data, CallbackContext functionCallContext) {
        NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
        this.mMapLayout.isGpsAvailable(callback);
    }

    public void centerMapOnBoundingBox(JSONArray data, CallbackContext functionCallContext) throws JSONException {

        final NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
        JSONObject json = (JSONObject) data.get(0);
        JSONArray wrappedCoordinates = (JSONArray) JSONUtil.getValueFromJSON(json, "coordinates");
        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        for (int i = 0; i < wrappedCoordinates.length(); i++) {
            JSONObject coordinate = wrappedCoordinates.getJSONObject(i);
            // Both values are cast to Double, so getValueFromJSON must return each of them as a
            // Double.
            double latitude = ((Double) JSONUtil.getValueFromJSON(coordinate, "latitude")).doubleValue();
            double longitude = ((Double) JSONUtil.getValueFromJSON(coordinate, "longitude")).doubleValue();

            boundsBuilder.include(new LatLng(latitude, longitude));
        }

        // LatLngBounds.Builder.build() throws IllegalStateException when no point was included, so
        // an empty coordinates array fails here on the calling thread. A single coordinate gives
        // bounds of zero size.
        final LatLngBounds bounds = boundsBuilder.build();

        this.mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapLayout.centerMapOnBoundingBox(bounds, callback);
            }
        });
    }

    public void initMarker(JSONArray data, final CallbackContext functionCallContext) throws JSONException {
        JSONObject json = (JSONObject) data.get(0);
        final String path = ((String) JSONUtil.getValueFromJSON(json, "absolutePath")).replaceAll("file\\:\\/\\/\\/", "");

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
                mMapLayout.initMarker(path, callback);
            }
        });
    }

    public void showMarker(JSONArray data, final CallbackContext functionCallContext) throws JSONException {
        // data itself is the array of marker ids to show.
        final List idsOfMarkerToShow = JSONUtil.convertFromJson(data, List.class);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                NMAsyncCallback callback = new NMAsyncCallback(functionCallContext);
                mMapLayout.showFilteredMarkers(idsOfMarkerToShow, callback);
            }
        });
    }
}
