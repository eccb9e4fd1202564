/*
 * Groups the enums shared by the map plugin: map types tied to GoogleMap constants, charge-point
 * statuses with numeric codes and icon fallbacks, and the two cluster icon strategy variants.
 */
package com.galbezo.plugin.models;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NMModels {

    public enum MapType {
        NONE(GoogleMap.MAP_TYPE_NONE),
        NORMAL(GoogleMap.MAP_TYPE_NORMAL),
        SATELLITE(GoogleMap.MAP_TYPE_SATELLITE),
        TERRAIN(GoogleMap.MAP_TYPE_TERRAIN),
        HYBRID(GoogleMap.MAP_TYPE_HYBRID);

        private final int type;

        MapType(int type) {
            this.type = type;
        }

        public int getGoogleMapsType(){
            return type;
        }

        /**
         * Stores the Google Maps constant, not the ordinal, under "mapType". It returns null only
         * if put throws.
         */
        public JSONObject getJSONFromMapTypeNumber() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("mapType", type);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }


    public enum Status {
        AVAILABLE (0),
        UNAVAILABLE (1),
        OCCUPIED (2),
        FAULTED (3, OCCUPIED),
        OUT_OF_SERVICE (4, OCCUPIED),
        UNKNOWN (5, UNAVAILABLE);

        private int numericValue;

        /**
         * Null for statuses that have an icon of their own.
         */
        private Status mappedIconStatus;

        public int getNumericValue() {
            return this.numericValue;
        }

        // statuses without an own icon fall back to the icon of the mapped status
        public Status getMappedIconStatus() {
            // For example, FAULTED and OUT_OF_SERVICE map to OCCUPIED and UNKNOWN maps to
            // UNAVAILABLE. All other statuses return themselves.
            if (mappedIconStatus != null) {
                return mappedIconStatus;
            }
            return this;
        }


        Status(int value) {
            this.numericValue = value;
        }

        /**
         * Only a constant declared earlier can be passed here, because enum constants are created
         * in order.
         */
        Status(int value, Status mappedIconStatus) {
            this(value);
            this.mappedIconStatus = mappedIconStatus;
        }
    }

    public enum ClusterIconStrategyVariant {
        ABSOLUTE,
        RELATIVE
    }

}
