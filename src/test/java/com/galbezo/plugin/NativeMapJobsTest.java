/*
 * Drives NativeMap end to end through Page: exec sends an action name with JSON arguments and
 * returns the answers that came back, each written as callback number, action, status and payload,
 * while mapLog returns what the map drew since it was last read. grant and deny answer the
 * location permission prompt, fix feeds a GPS position, tap and drag touch the screen, and pause
 * and resume run the lifecycle. Callback numbers count up with each exec on a page, so the helpers
 * started and withMarkers make a fixed order of calls that later tests rely on when they expect
 * cb8 or cb9. An answer marked keep leaves its callback open, so a later event can answer again
 * under the same number.
 */
package com.galbezo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbezo.plugin.example.Page;

import android.util.Log;

import org.apache.cordova.LOG;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * One test a job: each goes from the example page through Cordova's bridge into NativeMap, and
 * checks the page's answer and what the map stand-in drew. The screen is 320 x 470 px at density
 * 1; at zoom 10 around 53.14, 8.21 the marker cp1 stands at about (80, 162) and the spot of cp3
 * and cp4 at about (226, 235).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeMapJobsTest {

    /**
     * One map config in a JSON array: zoom 10 centred on 53.14, 8.21 with the SVG position icon;
     * pngPositionIconKeepsItsSizeAtDensityOne swaps the icon file name in this text.
     */
    static final String CONFIG = "[{\"mapType\":1,\"minZoom\":-1,\"maxZoom\":-1,\"allowTilt\":false,"
            + "\"iconUrl\":\"www/assets/images/pins/position.svg\",\"initiallyCenterUserLocation\":true,"
            + "\"drawSingleClusters\":false,\"pos\":{\"latitude\":53.14,\"longitude\":8.21},\"zoom\":10}]";

    /**
     * cp1 and cp2 stand alone at zoom 10, while cp3 and cp4 lie 0.00001° apart and so fall on one
     * spot and form a cluster; cp1 carries two connectors, the others one each.
     */
    static final String MARKERS = "[" + marker("cp1", 53.2, 8.1, 0, 0, "{\"label\":\"rechts\",\"status\":2},{\"label\":\"links\",\"status\":0}")
            + "," + marker("cp2", 53.05, 8.35, 0, 1, "{\"label\":\"1\",\"status\":0}")
            + "," + marker("cp3", 53.14, 8.3, 0, 1, "{\"label\":\"1\",\"status\":0}")
            + "," + marker("cp4", 53.14001, 8.30001, 2, 1, "{\"label\":\"1\",\"status\":2}") + "]";

    static final String ALL_IDS = "[\"cp1\",\"cp2\",\"cp3\",\"cp4\"]";

    /**
     * Builds one marker's JSON by concatenation, so doubles come out as Double.toString writes
     * them (53.14001 stays 53.14001); connectors is pasted inside the brackets as it is, so
     * several connector objects are passed comma-separated.
     */
    static String marker(String id, double latitude, double longitude, int status, int category, String connectors) {
        return "{\"id\":\"" + id + "\",\"pos\":{\"latitude\":" + latitude + ",\"longitude\":" + longitude
                + "},\"aggregatedStatus\":" + status + ",\"category\":" + category + ",\"connectors\":[" + connectors + "]}";
    }

    /** A page whose map is initialized with the permission granted. */
    static Page started() {
        Page page = new Page();
        page.exec("initMap", CONFIG);
        // initMap answers nothing on its own; its cb1 answer arrives only once the permission
        // prompt is granted.
        assertEquals("[cb1 initMap OK \"OK\"]", page.grant().toString());
        // Reads the log here so that a test's first mapLog holds only its own drawing.
        page.mapLog();
        return page;
    }

    /** A started page that shows MARKERS, with the four event callbacks registered. */
    static Page withMarkers() {
        Page page = started();
        // This order gives MarkerClick cb2, ClusterClick cb3, UnclusteredMarkers cb4 and
        // LocationUpdate cb5; updateMarker and showMarker then take cb6 and cb7, so a test's first
        // exec on this page is cb8.
        for (String callback : new String[]{"MarkerClick", "ClusterClick", "UnclusteredMarkers", "LocationUpdate"}) {
            page.exec("setCallbackFor" + callback, "[]");
        }
        page.exec("updateMarker", MARKERS);
        page.exec("showMarker", ALL_IDS);
        page.mapLog();
        return page;
    }

    static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    @Test
    public void initMapPutsTheMapUnderThePageOnceAndAsksForPermission() {
        Page page = new Page();
        page.mapLog();
        // The empty list shows that initMap has not answered yet; its answer waits for the
        // permission prompt.
        assertEquals("[]", page.exec("initMap", CONFIG).toString());
        String drawn = text(page.mapLog());
        // The camera line must come last: the map type is set before the camera moves to the
        // configured spot.
        assertTrue(drawn, drawn.contains("map type 1") && drawn.endsWith("camera 53.140000,8.210000 zoom 10.0"));
        assertEquals("[cb1 initMap OK \"OK\"]", page.grant().toString());
        assertEquals("[cb2 initMap ERROR \"Map is already initialized.\"]", page.exec("initMap", CONFIG).toString());
    }

    @Test
    public void deniedPermissionStillReadiesTheMapWithoutLocation() {
        Page page = new Page();
        page.exec("initMap", CONFIG);
        // A denied permission still lets initMap answer OK, and the page then reports no GPS and
        // sends nothing on a fix.
        assertEquals("[cb1 initMap OK \"OK\"]", page.deny().toString());
        assertEquals("[cb2 isGpsAvailable OK false]", page.exec("isGpsAvailable", "[]").toString());
        assertEquals("[]", page.fix(53.1, 8.2).toString());
    }

    @Test
    public void unknownActionFails() {
        assertEquals("[cb1 flyAway ERROR \"Could not find 'flyAway' function in 'com.galbezo.plugin.NativeMap'\"]",
                new Page().exec("flyAway", "[]").toString());
    }

    @Test
    public void searchMarkerReplacesTheLastAndCentresAtZoom12() {
        Page page = started();
        page.exec("setAndCenterOnSearchMarker", "[{\"latitude\":53.3,\"longitude\":8.4}]");
        page.mapLog();
        assertEquals("[cb3 setAndCenterOnSearchMarker OK \"OK\"]",
                page.exec("setAndCenterOnSearchMarker", "[{\"latitude\":53.2,\"longitude\":8.3}]").toString());
        String drawn = text(page.mapLog());
        // (?s) lets the pattern run across lines: the earlier search marker is removed before the
        // new one is added, and only then does the camera move to it at zoom 12, not the
        // configured 10.
        assertTrue(drawn, drawn.matches("(?s)marker (m\\d+) removed\nmarker m\\d+ added 53.200000,8.300000 z 2.0 visible 24x32 #FF1565C0\n"
                + "camera 53.200000,8.300000 zoom 12.0"));
    }

    @Test
    public void clearSearchMarkerRemovesIt() {
        Page page = started();
        page.exec("setAndCenterOnSearchMarker", "[{\"latitude\":53.3,\"longitude\":8.4}]");
        page.mapLog();
        assertEquals("[cb3 clearSearchMarker OK \"OK\"]", page.exec("clearSearchMarker", "[]").toString());
        assertTrue(text(page.mapLog()).matches("marker m\\d+ removed"));
    }

    @Test
    public void mapTypeIsSetAndRead() {
        Page page = started();
        assertEquals("[cb2 setMapType OK \"OK\"]", page.exec("setMapType", "[{\"mapType\":3}]").toString());
        assertEquals("[map type 3]", page.mapLog().toString());
        assertEquals("[cb3 getMapType OK {\"mapType\":3}]", page.exec("getMapType", "[]").toString());
    }

    @Test
    public void getCameraAnswersTheCameraThatInitMapSet() {
        assertEquals("[cb2 getCamera OK {\"zoom\":10,\"bearing\":0,\"tilt\":0,\"pos\":{\"latitude\":53.14,\"longitude\":8.21}}]",
                started().exec("getCamera", "[]").toString());
    }

    @Test
    public void updateMarkerDrawsPinsAndRedrawsReplacedMarkers() {
        Page page = withMarkers();
        assertEquals("[cb8 updateMarker OK \"OK\"]",
                page.exec("updateMarker", "[" + marker("cp2", 53.05, 8.35, 2, 1, "{\"label\":\"1\",\"status\":2}") + "]").toString());
        // For a replaced marker the new pin is added before the old one is removed; its status 2
        // gives #FFC62828, where the status 0 of MARKERS gave #FF2E7D32 (see
        // showMarkerDrawsOnlyTheFilteredMarkers).
        assertTrue(text(page.mapLog()).matches("marker m\\d+ added 53.050000,8.350000 z 0.0 visible 24x32 #FFC62828\nmarker m\\d+ removed"));
    }

    @Test
    public void initMarkerReadsAFileAndFailsOnAMissingOne() {
        Page page = started();
        assertEquals("[cb2 initMarker OK \"OK\"]", page.exec("initMarker", "[{\"absolutePath\":\"file:///example/markers.json\"}]").toString());
        page.exec("showMarker", "[\"cp6\",\"cp7\"]");
        String drawn = text(page.mapLog());
        assertTrue(drawn, drawn.contains("added 53.020000,8.050000 z 0.0 visible 24x32 #FFC62828")
                && drawn.contains("added 53.270000,8.050000 z 0.0 visible 24x32 #FF880E4F"));
        // cb4 because showMarker took cb3; a path to no file answers a plain "Error".
        assertEquals("[cb4 initMarker ERROR \"Error\"]", page.exec("initMarker", "[{\"absolutePath\":\"file:///example/none.json\"}]").toString());
    }

    @Test
    public void showMarkerDrawsOnlyTheFilteredMarkers() {
        Page page = started();
        page.exec("updateMarker", MARKERS);
        assertEquals("[cb3 showMarker OK \"OK\"]", page.exec("showMarker", "[\"cp2\",\"unknown\"]").toString());
        // The unknown id is passed over without an error, and cp2 is drawn as m0.
        assertEquals("[marker m0 added 53.050000,8.350000 z 0.0 visible 24x32 #FF2E7D32]", page.mapLog().toString());
    }

    @Test
    public void removeMarkerTakesMarkersOffTheMap() {
        Page page = withMarkers();
        // removeMarker sends no answer, unlike clearMap and showMarker.
        assertEquals("[]", page.exec("removeMarker", "[\"cp2\"]").toString());
        assertTrue(text(page.mapLog()).matches("marker m\\d+ removed"));
    }

    @Test
    public void clearMapRemovesEveryMarker() {
        Page page = withMarkers();
        assertEquals("[cb8 clearMap OK \"OK\"]", page.exec("clearMap", "[]").toString());
        assertEquals("[map cleared]", page.mapLog().toString());
        // The same tap that reports cp1 in tapOnASingleMarkerReportsItsId gets no answer once the
        // map has been cleared.
        assertEquals("[]", page.tap(80, 150).toString());
    }

    @Test
    public void tapOnASingleMarkerReportsItsId() {
        Page page = withMarkers();
        assertEquals("[cb2 setCallbackForMarkerClick OK keep \"cp1\"]", page.tap(80, 150).toString());
        // Tapping again answers again under cb2, because the marker click callback is kept open.
        assertEquals("[cb2 setCallbackForMarkerClick OK keep \"cp1\"]", page.tap(80, 150).toString());
    }

    @Test
    public void tapOnAClusterAtOneSpotReportsItsMarkers() {
        // Tapping 10 px above the shared spot of cp3 and cp4 answers the cluster callback cb3 with
        // both ids.
        assertEquals("[cb3 setCallbackForClusterClick OK keep [\"cp3\",\"cp4\"]]", withMarkers().tap(226, 225).toString());
    }

    @Test
    public void unclusteredMarkersInViewAreReported() {
        Page page = started();
        page.exec("setCallbackForUnclusteredMarkers", "[]");
        page.exec("updateMarker", MARKERS);
        // Only the unclustered callback is registered here, as cb2, so showMarker (cb3) brings two
        // answers: its own OK first, then the ids of cp1 and cp2; cp3 and cp4 are left out since
        // they form a cluster.
        List<String> answers = page.exec("showMarker", ALL_IDS);
        assertEquals(2, answers.size());
        // The pair's order is not fixed, so the pattern accepts any two ids and the next line
        // checks which they are.
        assertTrue(answers.get(1), answers.get(1).matches("cb2 setCallbackForUnclusteredMarkers OK keep \\[\"cp.\",\"cp.\"\\]"));
        assertTrue(answers.get(1).contains("cp1") && answers.get(1).contains("cp2"));
    }

    @Test
    public void locationUpdatesMoveThePositionMarker() {
        Page page = withMarkers();
        assertEquals("[cb5 setCallbackForLocationUpdate OK keep {\"latitude\":53.1,\"longitude\":8.2}]", page.fix(53.1, 8.2).toString());
        String first = text(page.mapLog());
        // The position marker lies at z -1.0, below the markers at 0.0, and the SVG icon is drawn
        // 20x20.
        assertTrue(first, first.matches("marker (m\\d+) added 53.100000,8.200000 z -1.0 visible 20x20 #FF00ACC1"));
        page.fix(53.11, 8.21);
        String second = text(page.mapLog());
        // Each new fix removes the position marker and adds it again at the new spot.
        assertTrue(second, second.matches("(?s)marker m\\d+ removed\nmarker m\\d+ added 53.110000,8.210000 .*"));
    }

    @Test
    public void pngPositionIconKeepsItsSizeAtDensityOne() {
        Page page = new Page();
        page.exec("initMap", CONFIG.replace("position.svg", "position.png"));
        page.grant();
        page.mapLog();
        page.fix(53.1, 8.2);
        assertTrue(text(page.mapLog()).matches("marker m\\d+ added 53.100000,8.200000 z -1.0 visible 16x16 #FF00ACC1"));
    }

    @Test
    public void mapClickIsAnsweredOnceForATapBesideTheMarkers() {
        Page page = withMarkers();
        page.exec("setCallbackForMapClick", "[]");
        // A tap near the bottom of the 470 px screen hits no marker; the map click callback (cb8)
        // is answered once and not kept, so the second tap gets nothing.
        assertEquals("[cb8 setCallbackForMapClick OK \"OK\"]", page.tap(160, 420).toString());
        assertEquals("[]", page.tap(160, 420).toString());
    }

    @Test
    public void clusterIconTakesTheStrategyColourOfItsLevel() {
        Page page = started();
        page.exec("setClusterIconStrategy", "[{\"countOnlyFreeConnectorsInCluster\":true,\"variant\":\"ABSOLUTE\",\"items\":"
                + "[{\"minLevel\":0,\"maxLevel\":0,\"color\":\"#9E9E9E\"},{\"minLevel\":1,\"maxLevel\":999,\"color\":\"#2E7D32\"}]}]");
        page.exec("updateMarker", MARKERS);
        page.exec("showMarker", "[\"cp3\",\"cp4\"]");
        // Whatever count the cluster of cp3 and cp4 reaches falls in level 1 to 999, so its icon
        // takes #FF2E7D32 rather than the grey of level 0.
        assertTrue(text(page.mapLog()).matches("(?s).*marker m0 added 53.14\\d+,8.30\\d+ z 0.0 visible \\d+x\\d+ #FF2E7D32"));
    }

    @Test
    public void mapViewPaddingsPadOrPanSidewaysAndBack() {
        Page page = started();
        // With duration 0 the paddings are applied to the map as they are.
        assertEquals("[cb2 setMapViewPaddings OK \"OK\"]", page.exec("setMapViewPaddings", "[{\"left\":0,\"top\":50,\"right\":0,\"bottom\":70,\"duration\":0}]").toString());
        assertEquals("[padding 0,50,0,70]", page.mapLog().toString());
        page.exec("setMapViewPaddings", "[{\"left\":100,\"top\":0,\"right\":0,\"bottom\":0,\"duration\":300}]");
        // A nonzero duration pans the camera instead, here by the full 100 px: at zoom 10 a pixel
        // is 360 / (256 × 2^10) ≈ 0.001373°, and 8.21 − 0.137329 = 8.072671.
        assertEquals("[camera 53.140000,8.072671 zoom 10.0]", page.mapLog().toString());
        page.exec("setMapViewPaddings", "[{\"left\":0,\"top\":0,\"right\":0,\"bottom\":0,\"duration\":300}]");
        assertEquals("[camera 53.140000,8.210000 zoom 10.0]", page.mapLog().toString());
        page.exec("setMapViewPaddings", "[{\"left\":0,\"top\":0,\"right\":0,\"bottom\":0,\"duration\":300}]");
        // Zero paddings pan back once; sending them again must not pan a further 100 px east,
        // which would reach 8.347.
        assertFalse(text(page.mapLog()).contains("8.347"));
    }

    @Test
    public void detailsViewShowsOnlyItsMarkersAndHidingRestoresTheMap() {
        Page page = withMarkers();
        page.exec("setMapViewPaddings", "[{\"left\":0,\"top\":10,\"right\":0,\"bottom\":30,\"duration\":0}]");
        page.exec("setAndCenterOnSearchMarker", "[{\"latitude\":53.14,\"longitude\":8.21}]");
        page.mapLog();
        page.exec("showDetailsView", "[{\"rect\":{\"left\":0,\"top\":20,\"right\":0,\"bottom\":200},\"ids\":[\"cp1\"],\"animate\":\"true\"}]");
        String shown = text(page.mapLog());
        // The details view hides one marker, centres on cp1 at zoom 15, takes the rect as padding
        // and removes two markers.
        assertTrue(shown, shown.matches("(?s)marker m\\d+ hidden\ncamera 53.200000,8.100000 zoom 15.0\npadding 0,20,0,200\n(marker m\\d+ removed\n?){2}"));
        page.exec("hideDetailsView", "[]");
        String hidden = text(page.mapLog());
        // Hiding shows that marker again, goes back to the search marker at zoom 12, restores the
        // earlier paddings and draws markers anew.
        assertTrue(hidden, hidden.matches("(?s)marker m\\d+ shown\ncamera 53.140000,8.210000 zoom 12.0\npadding 0,10,0,30\n.*added.*"));
    }

    @Test
    public void detailsViewHidesWithoutPaddingsSetBefore() {
        Page page = withMarkers();
        page.exec("showDetailsView", "[{\"rect\":{\"left\":0,\"top\":20,\"right\":0,\"bottom\":200},\"ids\":[\"cp1\"],\"animate\":\"true\"}]");
        page.mapLog();
        assertEquals("[]", page.exec("hideDetailsView", "[]").toString());
        // With no paddings set before, hiding goes back to the camera of initMap and to zero
        // padding; hideDetailsView itself sends no answer.
        assertTrue(text(page.mapLog()).startsWith("camera 53.140000,8.210000 zoom 10.0\npadding 0,0,0,0"));
    }

    @Test
    public void mapEventsCanBeDisabledAndEnabled() {
        Page page = withMarkers();
        page.exec("setCallbackForMapClick", "[]");
        assertEquals("[cb9 disableMapEvents OK \"OK\"]", page.exec("disableMapEvents", "[]").toString());
        assertEquals("[]", page.tap(160, 420).toString());
        assertEquals("[cb10 enableMapEvents OK \"OK\"]", page.exec("enableMapEvents", "[]").toString());
        // After enabling, the map click answers again under the open cb8.
        assertEquals("[cb8 setCallbackForMapClick OK \"OK\"]", page.tap(160, 420).toString());
    }

    @Test
    public void centerOnUserLocationFailsWithoutAFixThenFollowsUntilADrag() {
        Page page = withMarkers();
        // With no fix yet the camera can't be centred, so cb8 fails at once.
        assertEquals("[cb8 centerMapOnUserLocation ERROR \"Error\"]", page.exec("centerMapOnUserLocation", "[]").toString());
        // Cordova's warnings are logged from here on, so ShadowLog would show a second result sent
        // on the already answered cb8.
        LOG.setLogLevel(Log.WARN);
        page.drag(160, 235, 200, 235);
        assertFalse(ShadowLog.getLogsForTag("CordovaPlugin").stream().anyMatch(item -> item.msg.contains("second callback")));
        page.fix(53.1, 8.2);
        page.mapLog();
        // With a fix, cb9 stays open instead of answering, and the camera follows each fix at the
        // current zoom 10.
        assertFalse(text(page.exec("centerMapOnUserLocation", "[]")).contains("cb9"));
        assertTrue(page.mapLog().contains("camera 53.100000,8.200000 zoom 10.0"));
        page.fix(53.11, 8.21);
        assertTrue(page.mapLog().contains("camera 53.110000,8.210000 zoom 10.0"));
        // A drag ends the following and answers cb9 OK, so the next fix moves no camera.
        assertTrue(page.drag(160, 235, 200, 235).contains("cb9 centerMapOnUserLocation OK \"OK\""));
        page.mapLog();
        page.fix(53.12, 8.22);
        assertFalse(text(page.mapLog()).contains("camera"));
    }

    @Test
    public void removeLocationMarkerHidesIt() {
        Page page = started();
        page.fix(53.1, 8.2);
        page.mapLog();
        assertEquals("[]", page.exec("removeLocationMarker", "[]").toString());
        // The position marker is hidden, not removed.
        assertTrue(text(page.mapLog()).matches("marker m\\d+ hidden"));
    }

    @Test
    public void gpsIsAvailableOnceThereIsAFix() {
        Page page = started();
        assertEquals("[cb2 isGpsAvailable OK false]", page.exec("isGpsAvailable", "[]").toString());
        page.fix(53.1, 8.2);
        assertEquals("[cb3 isGpsAvailable OK true]", page.exec("isGpsAvailable", "[]").toString());
    }

    @Test
    public void boundingBoxIsFittedOnceTheMapHasLoaded() {
        Page page = started();
        assertEquals("[cb2 centerMapOnBoundingBox OK \"OK\"]", page.exec("centerMapOnBoundingBox",
                "[{\"coordinates\":[{\"latitude\":53.0,\"longitude\":8.0},{\"latitude\":53.3,\"longitude\":8.4}]}]").toString());
        // The latitude is the Mercator midpoint, a little north of 53.15; the width limits the
        // fit: 0.4° is 0.4 × 256 / 360 ≈ 0.2844 px at zoom 0, and 2^9.836149 × 0.2844 ≈ 260 px of
        // the 320 px width.
        assertEquals("[camera 53.150262,8.200000 zoom 9.836149]", page.mapLog().toString());
    }

    @Test
    public void locationUpdatesStopWhilePaused() {
        Page page = withMarkers();
        page.pause();
        // While paused a fix brings no answer; after resume the next one answers once.
        assertEquals("[]", page.fix(53.1, 8.2).toString());
        page.resume();
        assertEquals(1, page.fix(53.11, 8.21).size());
    }
}
