/*
 * A MapView that builds its Google map asynchronously and then wires together a cluster manager, a
 * custom distance-based clustering algorithm, camera and location services, and marker managers
 * for search, user position and charge points. The constructor starts the view's lifecycle and
 * requests the map on the UI thread. onMapReady then initializes everything in a fixed order,
 * because later steps use objects built by earlier ones. Each camera-idle event runs a background
 * refresh of the charge-point markers and re-arms reporting. The clustering listener then reports
 * newly visible single markers through a callback, and most public methods either delegate to a
 * manager or switch to the UI thread to use the GoogleMap.
 */
package com.galbezo.plugin;

import android.util.DisplayMetrics;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.galbezo.plugin.algorithm.CustomNonHierarchicalDistanceBasedAlgorithm;
import com.galbezo.plugin.icons.cluster.NMCustomClusterRenderer;
import com.galbezo.plugin.listeners.ClusterClickListener;
import com.galbezo.plugin.managers.markers.ChargePointMarkerManager;
import com.galbezo.plugin.managers.markers.PositionMarkerManager;
import com.galbezo.plugin.managers.markers.SearchMarkerManager;
import com.galbezo.plugin.managers.views.DetailViewManager;
import com.galbezo.plugin.models.NMAsyncCallback;
import com.galbezo.plugin.models.NMAsyncCallbackInterface;
import com.galbezo.plugin.models.NMCameraObject;
import com.galbezo.plugin.models.NMMarker;
import com.galbezo.plugin.models.NMModels;
import com.galbezo.plugin.models.NMRect;
import com.galbezo.plugin.services.CameraService;
import com.galbezo.plugin.services.LocationService;
import com.galbezo.plugin.util.ClusterViewportBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @class   MapLayout
 * @brief   Custom implementation of a MapView from the google maps api.
 */
public class MapLayout extends MapView implements OnMapReadyCallback, CustomNonHierarchicalDistanceBasedAlgorithm.ClusteringResultListener<NMMarker>{

    /**
     * Shared with every service and manager; it holds the GoogleMap once onMapReady stores it, and
     * the config read by the constructor.
     */
    private NMContext mNMContextObject;
    private ClusterManager<NMMarker> mClusterManager;
    private DetailViewManager detailViewManager;
    private SearchMarkerManager searchMarkerManager;
    private PositionMarkerManager positionMarkerManager;
    private ChargePointMarkerManager chargePointMarkerManager;
    /**
     * Set true only as the last step of onMapReady, after every manager exists.
     */
    private boolean mapReady;
    /**
     * Held only until onMapReady hands it to the context, then dropped.
     */
    private NMAsyncCallbackInterface mMapInitCallback;
    /**
     * Read once by initServices to place the camera, then cleared in onMapReady.
     */
    private NMCameraObject initialCameraObject;
    /**
     * A pending centring request, completed with success when a user gesture moves the camera, or
     * failed at once if no location is available.
     */
    private NMAsyncCallback centerMapOnUserLocationCallback;

    /**
     * Holds the negation of the last nonzero horizontal pan, so that a later call without insets
     * can reverse it.
     */
    private float mCurrentXOffset;
    private CameraService cameraService;
    private LocationService locationService;

    /**
     * The most recent idle refresh; it is cancelled if still running when a newer idle event
     * arrives.
     */
    private Future<Void> cameraIdleFuture = null;
    /**
     * A single thread, so idle refreshes run one at a time in submission order.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Ids of single-item clusters that were inside the viewport at the last armed clustering
     * result; it is compared against each new result.
     */
    private List<String> idsOfVisibleMarkers;
    /**
     * Gates onClusteringResult: it starts true, is cleared after a report is sent, and is set
     * again after each idle refresh.
     */
    private boolean triggerClusteringAfterUpdate;

    private NMOnMarkerItemClickCallback mOnMarkerItemClickCallback;
    private NMOnClusterClickCallback mOnClusterClickCallback;
    private NMOnLocationUpdateCallback onLocationUpdateCallback;
    private NMOnUnclusteredMarkersCallback onUnclusteredMarkersCallback;

    public MapLayout(NMContext nmContextObject,
                     NMCameraObject cameraObject,
                     NMAsyncCallbackInterface callback,
                     NMOnMarkerItemClickCallback markerItemClickCallback,
                     NMOnClusterClickCallback clusterClickCallback,
                     NMOnLocationUpdateCallback locationUpdateCallback,
                     NMOnUnclusteredMarkersCallback onUnclusteredMarkersCallback
                     ){
        // The config object must already be set on the context, because the map options come from
        // it.
        super(nmContextObject.getContext(), nmContextObject.getConfigObject().getGoogleMapsOptions());

        mapReady = false;
        mCurrentXOffset = 0;
        idsOfVisibleMarkers = new ArrayList<>();
        triggerClusteringAfterUpdate = true;

        mNMContextObject = nmContextObject;

        onLocationUpdateCallback = locationUpdateCallback;
        // Built before the map exists; it gets its camera service and update callback later, in
        // initServices.
        locationService = new LocationService(nmContextObject, this);

        mMapInitCallback = callback;
        initialCameraObject = cameraObject;

        mOnMarkerItemClickCallback = markerItemClickCallback;
        mOnClusterClickCallback = clusterClickCallback;

        this.onUnclusteredMarkersCallback = onUnclusteredMarkersCallback;


        // A MapView needs its lifecycle calls forwarded; calling them here starts the view without
        // saved state.
        onCreate(null);
        onResume();

        mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The map arrives later through onMapReady.
                getMapAsync(MapLayout.this);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first, because updateClusterViewBounds and the services read the map from the
        // context.
        mNMContextObject.setGoogleMap(googleMap);
        initGoogleMap(googleMap);
        initServices();
        initClusterManager();
        initManagers(mNMContextObject,locationService, mClusterManager);
        updateClusterViewBounds();


        // The callback fires only if the context was already marked initialized; otherwise the
        // call just sets that mark.
        mNMContextObject.sendCallbackIfMapInitialized(mMapInitCallback);
        mMapInitCallback = null;
        initialCameraObject = null;

        // Created last because it needs the charge-point manager and the camera service.
        detailViewManager = new DetailViewManager(mNMContextObject,this, chargePointMarkerManager, cameraService);
        mapReady = true;
    }

    private void initGoogleMap(GoogleMap googleMap){
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // One cluster manager per map; it also serves as the marker click listener registered
        // below.
        mClusterManager = new ClusterManager<NMMarker>(mNMContextObject.getContext(), googleMap);
        CustomNonHierarchicalDistanceBasedAlgorithm algorithm = new CustomNonHierarchicalDistanceBasedAlgorithm<NMMarker>();
        algorithm.addClusteringResultListener(this);
        mClusterManager.setAlgorithm(algorithm);
        // This listener is replaced by the one set further down, since a GoogleMap keeps a single
        // idle listener.
        googleMap.setOnCameraIdleListener(mClusterManager);
        googleMap.setOnMarkerClickListener(mClusterManager);
        // Only a user gesture ends a pending centring: it unlocks location following and reports
        // success. Programmatic moves leave the request pending.
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                if (centerMapOnUserLocationCallback != null) {
                    if(reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        locationService.unlockLocation();
                        centerMapOnUserLocationCallback.onOperationSuccess();
                        centerMapOnUserLocationCallback = null;
                    }
                }
            }
        });
        // Runs on every camera frame, so the shared viewport bounds and the cached zoom stay
        // current during a move.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                updateClusterViewBounds();
                mNMContextObject.setCurrentCameraZoom(mNMContextObject.getGoogleMap().getCameraPosition().zoom);
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // cancel(true) interrupts an unfinished refresh, so only the latest viewport gets
                // processed.
                if (cameraIdleFuture != null && !cameraIdleFuture.isDone()){
                    cameraIdleFuture.cancel(true);
                }
                cameraIdleFuture = executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // The refresh is skipped while the detail view is open or before the
                        // managers exist; after a refresh, the next clustering result may report
                        // again.
                        if (chargePointMarkerManager != null && mClusterManager != null && !detailViewManager.isDetailViewOpen()){
                            chargePointMarkerManager.showMarkersInViewBounds();
                            triggerClusteringAfterUpdate = true;
                        }
                    }
                },null);
            }
        });
    }

    private void initServices () {
        cameraService = new CameraService(mNMContextObject);
        // initialCameraObject must be non-null here, which is why onMapReady clears it only
        // afterwards.
        cameraService.moveCamera(initialCameraObject.getPos(), initialCameraObject.getZoom());
        locationService.setCameraService(cameraService);
        locationService.setOnLocationUpdateCallback(onLocationUpdateCallback);
    }

    private void initClusterManager(){
        // A single listener handles both single-item clicks and cluster clicks, and forwards them
        // to the two caller callbacks.
        ClusterClickListener clusterClickListener = new ClusterClickListener(mNMContextObject,locationService,cameraService);
        clusterClickListener.setClusterClickCallback(mOnClusterClickCallback);
        clusterClickListener.setMarkerItemClickCallback(mOnMarkerItemClickCallback);
        mClusterManager.setOnClusterItemClickListener(clusterClickListener);
        mClusterManager.setOnClusterClickListener(clusterClickListener);

        mClusterManager.setRenderer(new NMCustomClusterRenderer(mNMContextObject ,mClusterManager));
    }

    private void initManagers (NMContext nmContextObject, LocationService locationService, ClusterManager<NMMarker> cm) {
        searchMarkerManager = new SearchMarkerManager(nmContextObject, locationService);
        positionMarkerManager = new PositionMarkerManager(nmContextObject, locationService);
        // Only the charge-point manager gets the cluster manager; the search and position managers
        // work through the location service.
        chargePointMarkerManager = new ChargePointMarkerManager(nmContextObject, cm );
    }

    public boolean isMapInitialized(){
        return mapReady;
    }

    public void registerMapClickCallback(final NMAsyncCallback callback){
        // Each call replaces the map's click listener, so only the latest callback is invoked.
        mNMContextObject.getGoogleMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                callback.onOperationSuccess();
            }
        });
    }

    public void updateSearchMarkerPosition(LatLng pos, NMAsyncCallback callback){
        // After moving the marker, the camera animates to it at the fixed location zoom level, and
        // the callback follows the animation.
        searchMarkerManager.updateSearchMarkerPosition(pos);
        NMCameraObject cameraObject = new NMCameraObject();
        cameraObject.setPos(pos);
        cameraObject.zoom = LocationService.LOCATION_ZOOM_LEVEL;
        cameraService.animateCamera(cameraObject, CameraService.DURATION,callback);
    }

    public void removeSearchMarker(NMAsyncCallback callback){
        searchMarkerManager.removeSearchMarker(callback);
    }

    public void updateCurrentUserPosition(LatLng pos) {
        positionMarkerManager.updateCurrentUserPosition(pos);
    }

    public void showFilteredMarkers(List<String> markerIds, NMAsyncCallbackInterface callback){
        chargePointMarkerManager.showFilteredMarkers(markerIds, callback);
    }

    /**
     * With a nonzero duration, the insets become an animated horizontal pan and no padding is
     * applied; with zero duration, the insets are set as view padding. The rectangle's getters
     * take the screen density.
     */
    public void setMapViewPaddings(final NMRect rect, final int duration){
        DisplayMetrics metrics = mNMContextObject.getContext().getResources().getDisplayMetrics();
        final float density = metrics.density;
        mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if (duration != 0){
                // shift the camera horizontally instead of applying padding
                float dx = 0;
                // A left inset takes precedence over a right one. While location is locked, camera
                // following is paused for a side inset and resumed once both insets are zero.
                if (rect.left > 0){
                    if (locationService.isLocationLocked()){
                        cameraService.setShouldUpdateCameraPosition(false);
                    }
                    dx = rect.getLeft(density);
                } else if (rect.right > 0) {
                    if (locationService.isLocationLocked()) {
                        cameraService.setShouldUpdateCameraPosition(false);
                    }
                    dx = - rect.getRight(density);
                } else {
                    if (locationService.isLocationLocked()) {
                        cameraService.setShouldUpdateCameraPosition(true);
                    }
                }
                // With no inset, the stored offset is used once, so the pan reverses the last
                // shift. Example: a left inset of 200 px scrolls by -200 and stores -200. A later
                // call without insets scrolls by +200, and the next one does not pan.
                if (dx ==0){
                    dx =  mCurrentXOffset;
                    mCurrentXOffset = 0;
                } else {
                    mCurrentXOffset = - dx;
                }
                CameraUpdate update = CameraUpdateFactory.scrollBy(-dx, 0);
                cameraService.animateCamera(update, duration);
            } else {
                // Casting to int truncates the scaled values.
                int left = (int) rect.getLeft(density);
                int top = (int) rect.getTop(density);
                int right = (int) rect.getRight(density);
                int bottom = (int) rect.getBottom(density);
                setPadding(left, top, right, bottom);
            }
            }
        });
    }

    public void getCamera(final NMAsyncCallbackInterface callback){
        mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The camera is read on the UI thread and answered as JSON through the callback.
                NMCameraObject camera = NMCameraObject.getNMCameraObjectFromCameraPosition(mNMContextObject.getGoogleMap().getCameraPosition());
                JSONObject jsonCamera = NMCameraObject.getJSONObjectFromNMCameraObject(camera);
                callback.onOperationSuccess(jsonCamera);
            }
        });
    }

    public void setMapType(final NMModels.MapType mapType, final NMAsyncCallbackInterface callback){
        mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNMContextObject.getGoogleMap().setMapType(mapType.getGoogleMapsType());
                callback.onOperationSuccess();
            }
        });
    }

    public void getMapType(final NMAsyncCallbackInterface callback){
        mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int mapTypeNumber = mNMContextObject.getGoogleMap().getMapType();
                // The map type number is used as an index into the enum, so the enum's declaration
                // order must match the map type numbers; an out-of-range type throws.
                NMModels.MapType type = NMModels.MapType.values()[mapTypeNumber];
                JSONObject response = type.getJSONFromMapTypeNumber();
                callback.onOperationSuccess(response);
            }
        });
    }

    public void initMarker(String path, NMAsyncCallbackInterface callback){
        chargePointMarkerManager.initMarker(path, callback);
    }

    public void updateMarkers (Map<String, NMMarker> markers, NMAsyncCallbackInterface callback){
        chargePointMarkerManager.updateMarkers(markers, callback);
    }

    public void removeMarkers (List<String> markerIds){
        chargePointMarkerManager.removeMarkers(markerIds);
    }

    public void clearMap(final NMAsyncCallbackInterface callback){
        mNMContextObject.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removes every overlay from the map, then resets the charge-point manager's own
                // state; the callback is optional.
                mNMContextObject.getGoogleMap().clear();
                chargePointMarkerManager.clearMap();
                if (callback != null){
                    callback.onOperationSuccess();
                }
            }
        });
    }

    public void showDetailsView(List<String> markerIds, boolean animate){
        // Location following is stopped before the detail view opens.
        locationService.unlockLocation();
        detailViewManager.showDetailsView(markerIds, animate);
    }

    public void hideDetailsView(){
        detailViewManager.hideDetailsView();
    }

    public void hideSearchAndLocationMarker(){
        searchMarkerManager.hideSearchMarker();
        hideLocationMarker();

    }

    public void showSearchAndLocationMarker(){
        searchMarkerManager.showSearchMarker();
        showLocationMarker();
    }

    public void hideLocationMarker(){
        if(positionMarkerManager != null) {
            positionMarkerManager.hideUserLocationIcon();
        }
    }

    public void showLocationMarker(){
        // The user location icon stays hidden while the detail view is open.
        if(positionMarkerManager != null && ! detailViewManager.isDetailViewOpen()) {
            positionMarkerManager.showUserLocationIcon();
        }
    }

    /**
     * The callback is kept until a user gesture interrupts the centring, which reports success. If
     * no location is available, it fails immediately and is not kept.
     */
    public void centerMapOnUserLocation(float zoom, NMAsyncCallback callback){
        // An earlier pending callback is overwritten here without being called.
        centerMapOnUserLocationCallback = callback;
        if (locationService.isLocationAvailable()){
            locationService.centerMapOnUserLocation(zoom);
        } else {
            if (centerMapOnUserLocationCallback != null){
                centerMapOnUserLocationCallback.onOperationFailed();
                centerMapOnUserLocationCallback = null;
            }
        }
    }

    public void isGpsAvailable(NMAsyncCallback callback){
        // Answers synchronously on the calling thread.
        boolean locationAvailable = locationService.isLocationAvailable();
        callback.onOperationSuccess(locationAvailable);
    }

    public void centerMapOnBoundingBox(final LatLngBounds bounds, final NMAsyncCallback callback){
        // The work waits for the map-loaded event, and each call replaces the map's loaded
        // callback.
        mNMContextObject.getGoogleMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                locationService.centerMapOnBoundingBox(bounds, callback);
            }
        });
    }


    @Override
    public void onClusteringResult(Set<Cluster<NMMarker>> clusters) {
        // Nothing is reported while disarmed or for an empty result.
        if (triggerClusteringAfterUpdate && ! clusters.isEmpty()){
            List<String> visibleMarkerInTheViewport = findMarkersInViewport(clusters);

            if (!detailViewManager.isDetailViewOpen()) {
                // A report is sent only when some visible marker is new. Example: a previous set
                // of {a,b} and a current set of {a,b,c} sends [a,b,c] and disarms; a later set of
                // {a} sends nothing but becomes the stored set.
                if (!idsOfVisibleMarkers.containsAll(visibleMarkerInTheViewport)) {
                    triggerClusteringAfterUpdate = false;
                    JSONArray markersJsonList = new JSONArray(visibleMarkerInTheViewport);
                    onUnclusteredMarkersCallback.onUnclusteredMarkersCallback(markersJsonList);
                }
            }
            // The stored set is updated even when the detail view is open or no report is sent.
            idsOfVisibleMarkers = visibleMarkerInTheViewport;
        }
    }

    /**
     * Returns the ids of clusters that hold exactly one item and lie inside the unpadded viewport
     * bounds, without duplicates. Until the bounds have been computed, the list is empty.
     */
    private List<String> findMarkersInViewport(Set<Cluster<NMMarker>> clusters) {
        List<String> visibleMarkerInTheViewport = new ArrayList<>();
        for(Cluster<NMMarker> cluster : clusters){
            if (ClusterViewportBounds.getBoundsWithoutPadding() != null) {
                if (ClusterViewportBounds.getBoundsWithoutPadding().contains(cluster.getPosition())) {
                    // Takes the id of the cluster's first item, so the cluster must not be empty.
                    String markerID = getClusterItemId(cluster);

                    if (cluster.getItems().size() == 1) {
                        if (!visibleMarkerInTheViewport.contains(markerID)) {
                            visibleMarkerInTheViewport.add(markerID);
                        }
                    }
                }
            }
        }
        return visibleMarkerInTheViewport;
    }

    private String getClusterItemId(Cluster<NMMarker> cluster) {
        return cluster.getItems().iterator().next().id;
    }


    // Platform Method Calls
    ///////////////////////////////////////

    public void initializeLocationService () {
        locationService.initialize();
    }

    public void pauseActivity(){
        // The null checks allow these calls before the location service exists.
        if (locationService != null)
            locationService.stopLocationUpdates();
    }

    public void resumeActivity() {
        if (locationService != null)
            locationService.startLocationUpdates();
    }

    private void updateClusterViewBounds(){
        // Publishes the visible bounds, the current zoom and the configured minimum zoom to the
        // shared static holder that findMarkersInViewport reads; it runs when the map is ready and
        // on every camera move.
        ClusterViewportBounds.updateClusterViewportBounds(mNMContextObject.getGoogleMap().getProjection().getVisibleRegion().latLngBounds, mNMContextObject.getGoogleMap().getCameraPosition().zoom, mNMContextObject.getConfigObject().minZoom);
    }

    /**
     * Handed to the cluster click listener for single-marker clicks.
     */
    public interface NMOnMarkerItemClickCallback{
        public void onClusterItemClickCallback(String markerID);
    }

    /**
     * Handed to the cluster click listener for cluster clicks.
     */
    public interface NMOnClusterClickCallback{
        public void onClusterClickCallback(JSONArray markers);
    }

    /**
     * Handed to the location service in initServices.
     */
    public interface NMOnLocationUpdateCallback{
        public void onLocationUpdateCallback(LatLng location);
    }

    /**
     * Invoked by onClusteringResult with the ids of single markers in the viewport.
     */
    public interface NMOnUnclusteredMarkersCallback{
        public void onUnclusteredMarkersCallback(JSONArray markers);
    }

}
