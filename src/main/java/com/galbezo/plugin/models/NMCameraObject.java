/*
 * Holds a camera state: target position, zoom, bearing and tilt. It converts that state from a
 * Maps CameraPosition and into a JSONObject. DetailViewManager uses the CameraPosition conversion
 * to save a view and later restore it, and the JSON form nests the position through JSONUtil.
 */
package com.galbezo.plugin.models;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.galbezo.plugin.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NMCameraObject {
    /**
     * The position is private and reached through getPos and setPos. Zoom, bearing and tilt are
     * public fields, and the static helpers read them directly.
     */
    private LatLng pos;
    public float zoom;
    public double bearing;
    public double tilt;

    /**
     * Leaves pos null and all numbers at zero until they are set.
     */
    public NMCameraObject() {
    }

    /**
     * Bearing and tilt stay 0 with this constructor.
     */
    public NMCameraObject(LatLng pos, float zoom) {
        this.pos = pos;
        this.zoom = zoom;
    }


    public LatLng getPos() {
        return pos;
    }

    public void setPos(LatLng pos) {
        this.pos = pos;
    }

    public float getZoom() {
        return zoom;
    }

    public double getBearing() {
        return bearing;
    }

    public double getTilt() {
        return tilt;
    }



    /**
     * A NaN or infinite zoom, bearing or tilt makes put throw, and the method then returns null.
     */
    public static JSONObject getJSONObjectFromNMCameraObject(NMCameraObject cameraObject) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("zoom", cameraObject.zoom);
            jsonObject.put("bearing", cameraObject.bearing);
            jsonObject.put("tilt", cameraObject.tilt);
            jsonObject.put("pos", JSONUtil.getJsonForLatLng(cameraObject.pos));

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static NMCameraObject getNMCameraObjectFromCameraPosition(CameraPosition cameraPosition) {
        NMCameraObject nmCameraObject = new NMCameraObject();
        // The target LatLng reference is shared with the CameraPosition, not copied.
        nmCameraObject.pos = cameraPosition.target;
        nmCameraObject.zoom = cameraPosition.zoom;
        // CameraPosition holds bearing and tilt as floats, and they widen to double here.
        nmCameraObject.bearing = cameraPosition.bearing;
        nmCameraObject.tilt = cameraPosition.tilt;
        return nmCameraObject;
    }

}
