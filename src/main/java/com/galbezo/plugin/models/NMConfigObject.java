/*
 * Holds map configuration in public fields filled from outside, and turns it into GoogleMapOptions
 * or a JSONObject. applyOptionalValuesAfterCreation must run before getGoogleMapsOptions. It
 * derives the MapType enum from the mapType index and replaces -1 zoom limits with defaults.
 * Without that call, mapTypeValue stays null and building the options throws a
 * NullPointerException.
 */
package com.galbezo.plugin.models;

import com.google.android.gms.maps.GoogleMapOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class NMConfigObject {

    public float maxZoom;
    public float minZoom;
    public boolean allowTilt;
    public boolean allowRotation;
    public boolean enableCompass;
    public String iconUrl;
    public boolean initiallyCenterUserLocation;

    private boolean drawSingleClusters = false;

    public boolean getDrawSingleClusters() {
        return drawSingleClusters;
    }


    /**
     * This is an index into NMModels.MapType.values(), so 0 is NONE, 1 is NORMAL and so on up to
     * 4, HYBRID. mapTypeValue is derived from it.
     */
    public int mapType;
    private NMModels.MapType mapTypeValue;
    private NMModels.MapType getMapType() {return mapTypeValue;}


    //optional config values
    protected final static float MAX_ZOOM_LVL = 17;
    protected final static float MIN_ZOOM_LVL = 0;

    public GoogleMapOptions getGoogleMapsOptions() {
        GoogleMapOptions options = new GoogleMapOptions();
        options.maxZoomPreference(this.maxZoom);
        options.minZoomPreference(this.minZoom);
        options.tiltGesturesEnabled(this.allowTilt);
        options.rotateGesturesEnabled(this.allowRotation);
        options.compassEnabled(this.enableCompass);

        options.mapType(this.mapTypeValue.getGoogleMapsType());
        return options;
    }

    public void applyOptionalValuesAfterCreation() {
        // An index outside 0–4 throws ArrayIndexOutOfBoundsException here.
        this.mapTypeValue = NMModels.MapType.values()[this.mapType];
        // -1 means the value was not configured
        if (this.minZoom == -1) {
            // For example, a minZoom of -1 and a maxZoom of -1 become 0 and 17. Any other value is
            // kept as given.
            this.minZoom = MIN_ZOOM_LVL;
        }
        if (this.maxZoom == -1) {
            this.maxZoom = MAX_ZOOM_LVL;
        }
    }

    public static JSONObject getJSONObjectFromNMConfigObject(NMConfigObject config) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("maxZoom", config.maxZoom);
            jsonObject.put("minZoom", config.minZoom);
            jsonObject.put("allowTilt", config.allowTilt);
            jsonObject.put("allowRotation", config.allowRotation);
            jsonObject.put("enableCompass", config.enableCompass);
            jsonObject.put("iconUrl", config.iconUrl);
            // The JSON carries the raw mapType index, not the Google Maps constant.
            jsonObject.put("mapType", config.mapType);
            jsonObject.put("initiallyCenterUserLocation", config.initiallyCenterUserLocation);

            jsonObject.put("drawSingleClusters", config.drawSingleClusters);

            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when one of the puts throws.
        return null;
    }
}
