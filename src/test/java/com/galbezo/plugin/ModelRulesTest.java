/*
 * Checks, without a running activity, the rules behind IconFactory's pin file names,
 * ClusterViewportBounds' padding, NMConfigObject's zoom defaults and JSONUtil's reading of page
 * JSON. pin() builds an NMMarker from a category, an aggregated status, a favourite flag and
 * connector statuses, and strips the pin folder from the icon path, so the tests compare bare file
 * names. ClusterViewportBounds is updated and read through static calls, so each viewport test
 * sets it fully before reading it.
 */
package com.galbezo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.galbezo.plugin.models.ChargePointCategory;
import com.galbezo.plugin.models.NMClusterIconStrategyConfig;
import com.galbezo.plugin.models.NMConfigObject;
import com.galbezo.plugin.models.NMConnector;
import com.galbezo.plugin.models.NMMarker;
import com.galbezo.plugin.models.NMModels;
import com.galbezo.plugin.util.ClusterViewportBounds;
import com.galbezo.plugin.util.IconFactory;
import com.galbezo.plugin.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The rules under the jobs that need no map: pin names, the viewport padding, the config's
 * defaults and the JSON that pages send.
 */
public class ModelRulesTest {

    /**
     * The first connector is labelled "rechts" and every later one "links". The factory is built
     * with null, which is enough for naming pins.
     */
    private static String pin(ChargePointCategory category, NMModels.Status status, boolean favorite, NMModels.Status... connectors) {
        NMMarker marker = new NMMarker();
        marker.category = category;
        marker.aggregatedStatus = status;
        marker.isFavorite = favorite;
        marker.connectors = new NMConnector[connectors.length];
        for (int i = 0; i < connectors.length; i++) {
            marker.connectors[i] = new NMConnector();
            marker.connectors[i].label = i == 0 ? "rechts" : "links";
            marker.connectors[i].status = connectors[i];
        }
        return new IconFactory(null).determineChargePointIcon(marker).replace("www/assets/images/pins/", "");
    }

    @Test
    public void ewePairIsNamedLinksFirstWithMappedStatuses() {
        // The first connector is rechts and OCCUPIED, the second links and AVAILABLE, yet the name
        // starts with the links status. The second case expects FAULTED and UNKNOWN to give
        // occupied and unavailable, and the favourite flag adds its suffix.
        assertEquals("available-occupied.svg", pin(ChargePointCategory.EWE, null, false, NMModels.Status.OCCUPIED, NMModels.Status.AVAILABLE));
        assertEquals("unavailable-occupied-favorite.svg", pin(ChargePointCategory.EWE, null, true, NMModels.Status.FAULTED, NMModels.Status.UNKNOWN));
    }

    @Test
    public void threeOrMoreEweConnectorsAreCounted() {
        NMModels.Status a = NMModels.Status.AVAILABLE;
        NMModels.Status o = NMModels.Status.OCCUPIED;
        // With three connectors the expected names are still pairs: all available gives
        // available-available, a mix gives available-occupied, and occupied, available, FAULTED
        // gives occupied-occupied.
        assertEquals("available-available.svg", pin(ChargePointCategory.EWE, null, false, a, a, a));
        assertEquals("available-occupied.svg", pin(ChargePointCategory.EWE, null, false, a, o, a));
        assertEquals("occupied-occupied.svg", pin(ChargePointCategory.EWE, null, false, o, a, NMModels.Status.FAULTED));
    }

    @Test
    public void otherMarkersUseTheirMappedAggregatedStatus() {
        // OUT_OF_SERVICE is expected to map to occupied and a null status to unavailable. An EWE
        // marker with one connector is named from its aggregated status, not from the connector.
        assertEquals("occupied.svg", pin(ChargePointCategory.EXT_W_CHARGE, NMModels.Status.OUT_OF_SERVICE, false));
        assertEquals("unavailable.svg", pin(ChargePointCategory.EXT_WO_CHARGE, null, false));
        assertEquals("available.svg", pin(ChargePointCategory.EWE, NMModels.Status.AVAILABLE, false, NMModels.Status.OCCUPIED));
    }

    @Test
    public void favouriteWinsOverWallbox() {
        // The wallbox suffix is dropped when the marker is a favourite.
        assertEquals("available-wallbox.svg", pin(ChargePointCategory.WALLBOX, NMModels.Status.AVAILABLE, false));
        assertEquals("available-favorite.svg", pin(ChargePointCategory.WALLBOX, NMModels.Status.AVAILABLE, true));
    }

    @Test
    public void everyPinThatIsNamedIsInTheExample() {
        // Every pair of statuses, each favourite flag and each category are named. The set drops
        // duplicates, leaving exactly 27 names, and each must exist as a file. The path is
        // relative, so the test must run from the project root.
        Set<String> pins = new HashSet<>();
        for (NMModels.Status first : NMModels.Status.values()) {
            for (NMModels.Status second : NMModels.Status.values()) {
                for (boolean favorite : new boolean[] {false, true}) {
                    pins.add(pin(ChargePointCategory.EWE, first, favorite, first, second));
                    for (ChargePointCategory category : ChargePointCategory.values()) {
                        pins.add(pin(category, first, favorite));
                    }
                }
            }
        }
        assertEquals(27, pins.size());
        for (String pin : pins) {
            assertTrue(pin, new File("example/assets/www/assets/images/pins/" + pin).isFile());
        }
    }

    @Test
    public void viewportIsPaddedByHalfItsSpanUpToZoom7AndAHalf() {
        // Span 1° by 2° at zoom 7.5 with reference 0: half of each span is added on every side,
        // giving 49.5..51.5 and 7..11. The unpadded bounds stay as given.
        ClusterViewportBounds.updateClusterViewportBounds(new LatLngBounds(new LatLng(50, 8), new LatLng(51, 10)), 7.5, 0);
        assertEquals(new LatLng(49.5, 7), ClusterViewportBounds.getBounds().southwest);
        assertEquals(new LatLng(51.5, 11), ClusterViewportBounds.getBounds().northeast);
        assertEquals(new LatLng(50, 8), ClusterViewportBounds.getBoundsWithoutPadding().southwest);
    }

    @Test
    public void viewportPaddingGrowsWithZoomAboveTheReference() {
        // At zoom 10 with reference 5 the padding is twice each span on every side: 2° of latitude
        // (50 to 48, 51 to 53) and 4° of longitude (8 to 4, 10 to 14).
        ClusterViewportBounds.updateClusterViewportBounds(new LatLngBounds(new LatLng(50, 8), new LatLng(51, 10)), 10, 5);
        assertEquals(new LatLng(48, 4), ClusterViewportBounds.getBounds().southwest);
        assertEquals(new LatLng(53, 14), ClusterViewportBounds.getBounds().northeast);
    }

    @Test
    public void unsetZoomLimitsBecome0And17() throws Exception {
        // Both limits at -1 become 0 and 17 only after applyOptionalValuesAfterCreation, so it
        // must be called once the JSON is read. Limits that are set stay as they are.
        NMConfigObject config = JSONUtil.convertFromJson(new JSONObject("{\"minZoom\":-1,\"maxZoom\":-1,\"mapType\":4}"), NMConfigObject.class);
        config.applyOptionalValuesAfterCreation();
        assertEquals(0, config.minZoom, 0);
        assertEquals(17, config.maxZoom, 0);
        config = JSONUtil.convertFromJson(new JSONObject("{\"minZoom\":3,\"maxZoom\":12}"), NMConfigObject.class);
        config.applyOptionalValuesAfterCreation();
        assertEquals(3, config.minZoom, 0);
        assertEquals(12, config.maxZoom, 0);
    }

    @Test
    public void jsonEnumsComeAsNumbersOrNamesAndUnknownKeysAreIgnored() throws Exception {
        // The unknown key "extra" is skipped, aggregatedStatus 4 is read by position, category by
        // name, and pos through the LatLng mix-in.
        Map<String, NMMarker> markers = JSONUtil.readMarkerArrayFromStream(new StringReader("[{\"id\":\"cp1\",\"extra\":1,"
                + "\"pos\":{\"latitude\":53.1,\"longitude\":8.2},\"aggregatedStatus\":4,\"category\":\"WALLBOX\",\"connectors\":[]}]"));
        NMMarker marker = markers.get("cp1");
        assertEquals(NMModels.Status.OUT_OF_SERVICE, marker.aggregatedStatus);
        assertEquals(ChargePointCategory.WALLBOX, marker.category);
        assertEquals(new LatLng(53.1, 8.2), marker.pos);
        // A variant of 1 is RELATIVE, read by position.
        NMClusterIconStrategyConfig strategy = JSONUtil.convertFromJson(new JSONObject("{\"variant\":1,\"items\":[]}"), NMClusterIconStrategyConfig.class);
        assertEquals(NMModels.ClusterIconStrategyVariant.RELATIVE, strategy.variant);
        // A JSONArray can be read into a plain List as well.
        assertEquals(Arrays.asList("a", "b"), JSONUtil.convertFromJson(new JSONArray("[\"a\",\"b\"]"), java.util.List.class));
    }

    @Test
    public void jsonValuesKeepTheirTypesAndMissingKeysGiveNull() throws Exception {
        JSONObject json = new JSONObject("{\"duration\":300,\"latitude\":53.5}");
        // The whole number stays an Integer 300, while 53.5 comes back as a Double.
        assertEquals(300, JSONUtil.getValueFromJSON(json, "duration"));
        assertEquals(53.5, JSONUtil.getValueFromJSON(json, "latitude"));
        assertNull(JSONUtil.getValueFromJSON(json, "left"));
        // The expected string shows the whole longitude written as 8, without a fraction.
        assertEquals("{\"latitude\":53.5,\"longitude\":8}", JSONUtil.getJsonForLatLng(new LatLng(53.5, 8)).toString());
    }

    @Test
    public void badMarkerJsonIsAnIOException() {
        // Truncated JSON, a status number with no matching enum, and an object where an array is
        // expected must each throw an IOException; Jackson's parse and mapping exceptions extend
        // it.
        for (String json : new String[]{"[{\"id\":\"cp1\",", "[{\"id\":\"cp1\",\"aggregatedStatus\":9}]", "{\"id\":\"cp1\"}"}) {
            try {
                JSONUtil.readMarkerArrayFromStream(new StringReader(json));
                fail(json);
            } catch (IOException expected) {
                // initMarker answers ERROR and updateMarker "Could not invoke"
            }
        }
    }
}
