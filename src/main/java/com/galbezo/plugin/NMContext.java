/*
 * A mutable holder shared by the map view, its services and its managers. It carries the activity
 * and context, the GoogleMap once it is ready, the config objects, an icon factory, the latest
 * camera zoom, the last clicked cluster and a location-permission flag. The class is almost
 * entirely plain accessors with no synchronization. The one exception is
 * sendCallbackIfMapInitialized, which coordinates two callers through the initialized flag.
 */
package com.galbezo.plugin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.Cluster;
import com.galbezo.plugin.models.NMAsyncCallbackInterface;
import com.galbezo.plugin.models.NMClusterIconStrategyConfig;
import com.galbezo.plugin.models.NMConfigObject;
import com.galbezo.plugin.models.NMMarker;
import com.galbezo.plugin.util.IconFactory;

/**
 * @class   NMContext
 * @brief   Wrapper class for passing needed objects around the different internal methods.
 */
public class NMContext {

    private Activity mActivity;
    private Context mContext;
    /**
     * Null until MapLayout.onMapReady sets it; readers before that point get null.
     */
    private GoogleMap googleMap;
    private IconFactory mIconFactory;
    private NMClusterIconStrategyConfig mClusterIconStrategyConfig;
    /**
     * Must be set before a MapLayout is constructed, because its constructor reads the map options
     * from it.
     */
    private NMConfigObject mConfig;
    /**
     * Refreshed by MapLayout on every camera move.
     */
    private float currentCameraZoom;
    /**
     * Set by the first sendCallbackIfMapInitialized call, which lets the second call fire its
     * callback.
     */
    private boolean mapInitialized;
    private Cluster<NMMarker> lastClickedCluster;
    private boolean locationPermission;

    public NMContext(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;
        mIconFactory = new IconFactory(context);
    }

    /**
     * Acts as a two-party meeting point: the first call only sets the flag, and the second call
     * invokes its own callback. The first caller's callback is never invoked, and the flag is
     * never reset here, so every later call also fires its callback.
     */
    public void sendCallbackIfMapInitialized (NMAsyncCallbackInterface callback) {
        if (isMapInitialized()){
            callback.onOperationSuccess();
        } else {
            setMapInitialized(true);
        }
    }

    // Getter and Setter
    /////////////////////////////

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    public void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mContext;
    }

    public void setConfigObject (NMConfigObject configObject) {
        mConfig = configObject;
    }

    public NMConfigObject getConfigObject() {
        return mConfig;
    }

    public IconFactory getIconFactory(){
        return mIconFactory;
    }

    public void setClusterIconStrategyConfig (NMClusterIconStrategyConfig config) {
        this.mClusterIconStrategyConfig = config;
    }

    public NMClusterIconStrategyConfig getClusterIconStrategyConfig() {
        return this.mClusterIconStrategyConfig;
    }

    public void setCurrentCameraZoom(float currentCameraZoom){
        this.currentCameraZoom = currentCameraZoom;
    }

    public float getCurrentCameraZoom(){
        return currentCameraZoom;
    }

    public void setLastClickedCluster(Cluster<NMMarker> lastClickedCluster){
        this.lastClickedCluster = lastClickedCluster;
    }

    public Cluster<NMMarker> getLastClickedCluster(){
        return lastClickedCluster;
    }

    public boolean isMapInitialized() {
        return mapInitialized;
    }

    public void setMapInitialized(boolean mapInitialized) {
        this.mapInitialized = mapInitialized;
    }

    public void setLocationPermission(boolean locationPermission){
        this.locationPermission = locationPermission;
    }

    public boolean hasLocationPermission(){
        return locationPermission;
    }
}
