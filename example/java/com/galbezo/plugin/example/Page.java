/*
 * Drives MainActivity under Robolectric from the page's side. Each public step acts on the
 * activity (a bridge exec, a permission answer, a simulated GPS fix, touch events, pause or
 * resume) and then returns what the page received. The constructor reaches Cordova's private
 * appView, bridge and thread pool by reflection and performs the gap_init handshake; the number it
 * returns is passed to every later bridge call. Each step ends in messages(), which runs settle()
 * so that work on other threads can finish, drains the bridge's queue through receive() and
 * decode() into the shared received list, then hands out a copy and clears the list.
 */
package com.galbezo.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the page inside MainActivity: its side of Cordova's bridge, as cordova.js does, and the
 * user and the device (permission answers, GPS fixes, touches, pause and resume).
 */
public class Page {
    /**
     * Fine location is the only permission that grant and deny set or answer.
     */
    private static final String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    private final ActivityController<MainActivity> controller;
    private final MainActivity activity;
    private final CordovaBridge bridge;
    private final ThreadPoolExecutor cordovaThreadPool;
    /**
     * The number that the bridge answered to gap_init; jsExec and jsRetrieveJsMessages are both
     * called with it.
     */
    private final int secret;
    /**
     * Filled by exec so that decode can name the action behind each callback id. Ids are never
     * removed, so a callback that is kept open still finds its action on later messages.
     */
    private final Map<String, String> actionsByCallbackId = new HashMap<>();
    /**
     * Decoded messages gathered by receive, both from jsExec's direct answer and from later
     * retrievals, until messages() hands them out.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * The last request already answered, so a second grant or deny after the same request only
     * changes the application's permission and does not deliver a result again.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;
    private int nextCallbackId = 1;
    /**
     * How many GoogleMap log items mapLog has already returned; it only grows, so each logged line
     * is returned once.
     */
    private int mapLogLinesRead = 0;

    public Page() {
        // setup() takes the activity through create, start and resume, so the page is loaded and
        // the web view's engine and bridge exist before they are read below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        CordovaWebView appView = (CordovaWebView) field(CordovaActivity.class, activity, "appView");
        bridge = (CordovaBridge) field(appView.getEngine().getClass(), appView.getEngine(), "bridge");
        cordovaThreadPool = (ThreadPoolExecutor) ((CordovaInterface) field(CordovaActivity.class, activity, "cordovaInterface")).getThreadPool();
        // gap_init is the first prompt that cordova.js sends; the bridge answers with a number as
        // text, and parseInt throws NumberFormatException if the answer is not numeric.
        secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
        // Lets start-up work on the main looper and on other threads finish before the first step
        // runs.
        settle();
    }

    public MainActivity activity() {
        return activity;
    }

    /**
     * Calls cordova.exec(ok, fail, "NativeMap", action, args) and gives every message that the
     * page received until the work has settled, as "cbN ACTION OK|ERROR [keep] payload".
     */
    public List<String> exec(String action, String jsonArgs) {
        // Ids count up from cb1 for each Page, so the expected ids in the tests, such as cb2 after
        // one earlier exec, follow from the order of exec calls.
        String callbackId = "cb" + nextCallbackId++;
        actionsByCallbackId.put(callbackId, action);
        try {
            // jsExec may answer with messages at once; they are added to received here, and
            // messages() then pulls whatever background work queues afterwards. Checked exceptions
            // from the bridge are rethrown unchecked.
            receive(bridge.jsExec(secret, "NativeMap", action, callbackId, jsonArgs));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return messages();
    }

    /**
     * Answers a pending permission request as granted, or grants the permission before it is asked.
     */
    public List<String> grant() {
        // The permission is set on the application first, so a later permission check sees it even
        // when nothing has been asked yet, in which case only messages are collected.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        return answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
    }

    public List<String> deny() {
        shadowOf(activity.getApplication()).denyPermissions(PERMISSION);
        return answerPermissionRequest(PackageManager.PERMISSION_DENIED);
    }

    /**
     * Only the activity's last request is answered, with a single result for it. If there is no
     * request, or it was answered before, no result is delivered, but pending messages are still
     * collected.
     */
    private List<String> answerPermissionRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        }
        return messages();
    }

    /**
     * A GPS fix, reported through Android's LocationManager at the current time, 4 s after the
     * last step: fixes come no faster than the interval that the plug-in asks for.
     */
    public List<String> fix(double latitude, double longitude) {
        // The looper's clock moves on before the location's times are read, so each fix is stamped
        // with the later time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy is in metres.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to whatever listeners are registered with the shadowed LocationManager,
        // which is how the plug-in receives it.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        return messages();
    }

    /**
     * A tap is a down and an up at the same point, each followed by 10 ms of looper time.
     */
    public List<String> tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        return messages();
    }

    public List<String> drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            // Ten moves in equal steps, the last on the end point; from 0,0 to 100,50 the moves go
            // 10,5 then 20,10 up to 100,50. The arithmetic is in float, so no step is rounded.
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        return messages();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both taken from the current uptime; meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // The event goes back to Android's pool once dispatch has returned, so it is not used
        // afterwards.
        event.recycle();
        // Advancing 10 ms between events lets the map's gesture handling see time pass and run any
        // work it posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    public List<String> pause() {
        // Drives the activity's onPause; messages() then collects whatever was sent in reply.
        controller.pause();
        return messages();
    }

    public List<String> resume() {
        controller.resume();
        return messages();
    }

    /**
     * The lines that the map stand-in logged since the last call.
     */
    public List<String> mapLog() {
        List<String> lines = new ArrayList<>();
        // The shadow log holds every item logged under this tag so far, so the counter, not the
        // list, marks what is new.
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("GoogleMap");
        for (; mapLogLinesRead < items.size(); mapLogLinesRead++) {
            lines.add(items.get(mapLogLinesRead).msg);
        }
        return lines;
    }

    private List<String> messages() {
        // Settling first lets replies from background work reach the bridge's queue before it is
        // drained.
        settle();
        try {
            receive(bridge.jsRetrieveJsMessages(secret, false));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // Copied before clearing, so the returned list is not changed by later steps.
        List<String> messages = new ArrayList<>(received);
        received.clear();
        return messages;
    }

    /**
     * Splits Cordova's encoded messages: "LENGTH MESSAGE" after each other, and a trailing "*"
     * while more are queued.
     */
    private void receive(String encoded) throws IllegalAccessException {
        // Example: the body "3 abc4 defg" gives "abc" (space at 1, end 1 + 1 + 3 = 5), then "defg"
        // (space at 6, end 6 + 1 + 4 = 11). A null or empty answer ends the loop.
        while (encoded != null && !encoded.isEmpty()) {
            // A trailing "*" means the bridge still holds messages, so after this batch it is
            // asked again.
            boolean more = encoded.endsWith("*");
            String body = more ? encoded.substring(0, encoded.length() - 1) : encoded;
            int start = 0;
            while (start < body.length()) {
                int space = body.indexOf(' ', start);
                // The length counts only the characters after the space.
                int end = space + 1 + Integer.parseInt(body.substring(start, space));
                received.add(decode(body.substring(space + 1, end)));
                start = end;
            }
            encoded = more ? bridge.jsRetrieveJsMessages(secret, false) : null;
        }
    }

    /**
     * A result is "S|F", the keep flag, the status, the callback id and the payload; anything else
     * is JavaScript for the page to run.
     */
    private String decode(String message) {
        // The first character is the kind; for JavaScript messages it is dropped and the rest is
        // shown after "js".
        char kind = message.charAt(0);
        if (kind != 'S' && kind != 'F') {
            return "js " + message.substring(1);
        }
        // The first space follows the keep flag and status, so the id runs from there to the next
        // space. Example: "S01 cb1 sOK" gives id "cb1" and payload "sOK", printed as cb1 ACTION OK
        // "OK".
        int idStart = message.indexOf(' ') + 1;
        int payloadStart = message.indexOf(' ', idStart) + 1;
        String callbackId = message.substring(idStart, payloadStart - 1);
        String payload = message.substring(payloadStart);
        // The payload's first character gives its type: a string is quoted as JSON, a number loses
        // its marker, and t, f and N become true, false and null. Any other first character leaves
        // the payload as sent, as for the JSON array in the cluster-click test.
        switch (payload.charAt(0)) {
            case 's':
                payload = JSONObject.quote(payload.substring(1));
                break;
            case 'n':
                payload = payload.substring(1);
                break;
            case 't':
                payload = "true";
                break;
            case 'f':
                payload = "false";
                break;
            case 'N':
                payload = "null";
                break;
            default:
                break;
        }
        // The status word comes from the kind, and "keep" is added when the second character, the
        // keep flag, is 1.
        return callbackId + " " + actionsByCallbackId.get(callbackId) + (kind == 'S' ? " OK " : " ERROR ")
                + (message.charAt(1) == '1' ? "keep " : "") + payload;
    }

    /**
     * Runs the main looper, advancing its clock for animations, until no other thread runs the
     * plug-in's or maps-utils' code (Cordova's thread pool, MapLayout's executor, clustering and
     * rendering threads) for a few rounds, or 20 s have passed.
     */
    public void settle() {
        // The wall-clock deadline bounds the loop when some thread never goes quiet.
        long deadline = System.currentTimeMillis() + 20000;
        int quietRounds = 0;
        // Three quiet rounds in a row are needed; one busy round resets the count.
        while (quietRounds < 3 && System.currentTimeMillis() < deadline) {
            // Each round moves the looper's clock 50 ms, so delayed posts and animations progress
            // even though little real time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep gives the other threads time to run.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            quietRounds = busy() ? 0 : quietRounds + 1;
        }
    }

    private boolean busy() {
        // Busy while the main looper has pending work or either pool has an active or queued task.
        if (!shadowOf(Looper.getMainLooper()).isIdle() || busy(cordovaThreadPool)
                || busy((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR)) {
            return true;
        }
        // Any other thread with a frame from the plug-in or maps-utils packages anywhere in its
        // stack counts as busy.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The current thread is skipped because its own stack holds this class, which is under
            // com.galbezo.plugin and would always count as busy.
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.google.maps.android") || frame.getClassName().startsWith("com.galbezo.plugin")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean busy(ThreadPoolExecutor executor) {
        // A task counts while it runs and while it waits in the queue.
        return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
    }

    /**
     * getDeclaredField searches only the given class, so type must be the class that declares the
     * field, not a subclass. Reflection failures are rethrown unchecked.
     */
    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
