package com.galbezo.plugin.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;
import com.galbezo.plugin.models.NMMarker;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the JSON that the page sends into the plugin's models. Unknown keys are ignored, enums
 * are read from their number (their position) or their name.
 */
public final class JSONUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .addMixIn(LatLng.class, LatLngMixIn.class);

    /**
     * Lets Jackson build a LatLng from "latitude" and "longitude".
     */
    abstract static class LatLngMixIn {
        @JsonCreator
        LatLngMixIn(@JsonProperty("latitude") double latitude, @JsonProperty("longitude") double longitude) {
        }
    }

    /**
     * @param json A JSONObject or JSONArray.
     */
    public static <T> T convertFromJson(Object json, Class<T> type) throws JSONException {
        try {
            return MAPPER.readValue(json.toString(), type);
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * Returns the value as org.json holds it (Integer, Double, String, JSONObject or JSONArray),
     * or null when the key is missing.
     */
    public static Object getValueFromJSON(JSONObject json, String key) {
        return json.opt(key);
    }

    public static JSONObject getJsonForLatLng(LatLng latLng) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("latitude", latLng.latitude);
            jsonObject.put("longitude", latLng.longitude);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a JSON array of markers, keyed by id in the order read.
     */
    public static Map<String, NMMarker> readMarkerArrayFromStream(Reader reader) throws IOException {
        Map<String, NMMarker> markers = new LinkedHashMap<>();
        for (NMMarker marker : MAPPER.readValue(reader, NMMarker[].class)) {
            markers.put(marker.id, marker);
        }
        return markers;
    }
}
