/*
 * Checks MapLayout's cluster-click and touch rules and NMCustomClusterRenderer's colours through
 * Page, using the marker JSON, config and started page helpers from NativeMapJobsTest. Each test
 * shows the two-marker PAIR, then taps, changes the cluster strategy or calls the cluster click
 * listener itself, and checks either the messages that the page received or the lines in the
 * GoogleMap log.
 */
package com.galbezo.plugin;

import static com.galbezo.plugin.NativeMapJobsTest.CONFIG;
import static com.galbezo.plugin.NativeMapJobsTest.marker;
import static com.galbezo.plugin.NativeMapJobsTest.started;
import static com.galbezo.plugin.NativeMapJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.galbezo.plugin.example.Page;
import com.galbezo.plugin.models.NMMarker;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules under the map's jobs: what a tap on a cluster does, how a cluster's colour is chosen,
 * and which touches the page passes to the map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    /** Two markers 0.02° apart, clustered at zoom 10, with one free connector of four. */
    private static final String PAIR = "[" + marker("cpA", 53.14, 8.3, 0, 0, "{\"label\":\"links\",\"status\":0},{\"label\":\"rechts\",\"status\":2}")
            + "," + marker("cpB", 53.16, 8.32, 2, 0, "{\"label\":\"links\",\"status\":2},{\"label\":\"rechts\",\"status\":2}") + "]";

    /**
     * The cluster-click callback is registered before the markers exist. The final mapLog() drops
     * the lines logged while setting up, so later checks see only new ones.
     */
    private static Page showingPair(Page page) {
        page.exec("setCallbackForClusterClick", "[]");
        page.exec("updateMarker", PAIR);
        page.exec("showMarker", "[\"cpA\",\"cpB\"]");
        page.mapLog();
        return page;
    }

    /**
     * Depth-first search in child order; the first view of the type wins, and null comes back when
     * none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void clusterBelowMaxZoomIsZoomedInto() {
        Page page = showingPair(started());
        // Zooming in sends nothing to the page, so the tap's answer is empty. The camera moves to
        // the midpoint of the two markers, 53.15,8.31.
        assertEquals("[]", page.tap(226, 230).toString());
        assertTrue(page.mapLog().contains("camera 53.150001,8.310000 zoom 13.917069"));
    }

    @Test
    public void clusterAtMaxZoomReportsItsMarkers() {
        Page page = new Page();
        // With maxZoom 10, the zoom that the pair is clustered at, the cluster cannot be zoomed
        // into.
        page.exec("initMap", CONFIG.replace("\"maxZoom\":-1", "\"maxZoom\":10"));
        page.grant();
        // initMap took cb1, so the click callback is cb2. It is kept open and receives the ids of
        // both markers.
        assertEquals("[cb2 setCallbackForClusterClick OK keep [\"cpA\",\"cpB\"]]", showingPair(page).tap(226, 230).toString());
    }

    @Test
    public void clusterOnAMapWithoutSizeIsZoomedTwoLevelsAroundTheCentre() {
        Page page = showingPair(started());
        // The cluster manager and its click listener are private, so they are read by reflection
        // to call the listener with a cluster built here.
        MapLayout mapLayout = find(page.activity().getWindow().getDecorView(), MapLayout.class);
        ClusterManager<NMMarker> clusterManager = ReflectionHelpers.getField(mapLayout, "mClusterManager");
        ClusterManager.OnClusterClickListener<NMMarker> listener = ReflectionHelpers.getField(clusterManager, "mOnClusterClickListener");
        // The hand-built cluster is centred on cpA's position and holds every marker the algorithm
        // has.
        StaticCluster<NMMarker> cluster = new StaticCluster<>(new LatLng(53.14, 8.3));
        for (NMMarker marker : clusterManager.getAlgorithm().getItems()) {
            cluster.add(marker);
        }
        // Laying the map out at 0 x 0 gives it no size, the case that this test covers.
        mapLayout.layout(0, 0, 0, 0);
        listener.onClusterClick(cluster);
        // Settling lets any camera work posted by the listener run before the log is read.
        page.settle();
        assertTrue(page.mapLog().contains("camera 53.140000,8.210000 zoom 12.0"));
    }

    @Test
    public void clusterColourFollowsTheLevelOfTheStrategyVariant() {
        Page page = showingPair(started());
        String items = "\"items\":[{\"minLevel\":0,\"maxLevel\":30,\"color\":\"#C0CA33\"},{\"minLevel\":31,\"maxLevel\":100,\"color\":\"#00897B\"}]";
        page.exec("setClusterIconStrategy", "[{\"countOnlyFreeConnectorsInCluster\":true,\"variant\":\"RELATIVE\"," + items + "}]");
        page.exec("updateMarker", PAIR);
        // Free connectors only, RELATIVE: one free of four is level 25, inside the first range, so
        // the first colour is drawn.
        assertTrue(text(page.mapLog()).contains("z 0.0 visible 29x32 #FFC0CA33"));
        page.exec("setClusterIconStrategy", "[{\"countOnlyFreeConnectorsInCluster\":false,\"variant\":\"RELATIVE\"," + items + "}]");
        page.exec("updateMarker", PAIR);
        // Counting markers, RELATIVE: two of two is level 100, inside the second range.
        assertTrue(text(page.mapLog()).contains("z 0.0 visible 29x32 #FF00897B"));
        page.exec("setClusterIconStrategy", "[{\"countOnlyFreeConnectorsInCluster\":false,\"variant\":\"ABSOLUTE\",\"items\":[{\"minLevel\":2,\"maxLevel\":2,\"color\":\"#C0CA33\"}]}]");
        page.exec("updateMarker", PAIR);
        // ABSOLUTE with markers counted: the level is the count 2, matched by the item from 2 to
        // 2.
        assertTrue(text(page.mapLog()).contains("z 0.0 visible 29x32 #FFC0CA33"));
        page.exec("setClusterIconStrategy", "[{\"countOnlyFreeConnectorsInCluster\":false,\"variant\":\"ABSOLUTE\",\"items\":[]}]");
        page.exec("updateMarker", PAIR);
        String drawn = text(page.mapLog());
        // With no items nothing matches, so the default icon is drawn, and its size differs from
        // the strategy icon's 29x32.
        assertTrue(drawn, drawn.matches("(?s).*added 53.140000,8.300000 z 0.0 visible \\d+x\\d+ #FF.*") && !drawn.contains("29x32"));
    }

    @Test
    public void touchesOnOpaquePagePixelsStayWithThePage() {
        Page page = showingPair(started());
        page.exec("setCallbackForMapClick", "[]");
        SystemWebView webView = find(page.activity().getWindow().getDecorView(), SystemWebView.class);
        // With an opaque background the page keeps the tap, so the map-click callback gets
        // nothing.
        webView.setBackgroundColor(Color.WHITE);
        assertEquals("[]", page.tap(160, 420).toString());
        webView.setBackgroundColor(Color.TRANSPARENT);
        // With a transparent background the same tap reaches the map, and the map-click callback
        // answers OK.
        assertEquals("[cb5 setCallbackForMapClick OK \"OK\"]", page.tap(160, 420).toString());
    }
}
