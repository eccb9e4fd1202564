/*
 * Puts the Cordova web view in a frame and decides, touch by touch, whether the frame takes the
 * touch away from the web view. While events are enabled, each touch builds a picture of the web
 * view, checks the pixel under the touch, then drops the picture; disableEvents and enableEvents
 * switch this check off and on.
 */
package com.galbezo.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.galbezo.plugin.models.ui.PixelCoordinate;

import org.apache.cordova.CordovaWebView;

public class WebViewFrameLayout extends FrameLayout {

    private static final String TAG = "WebViewFrameLayout";
    View mWebView;
    int viewWidth;
    int viewHeight;
    private boolean eventsEnabled = true;

    public WebViewFrameLayout(Context context, CordovaWebView cordovaWebView) {
        super(context);
        mWebView = cordovaWebView.getView();
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        this.addView(mWebView);
        viewHeight = mWebView.getHeight();
        viewWidth = mWebView.getWidth();
    }

    public void disableEvents() {
        this.eventsEnabled = false;
    }

    public void enableEvents() {
        this.eventsEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!this.eventsEnabled) {
            // Returning false leaves every touch with the web view while events are disabled.
            return false;
        }
        return isResponsibleForEvent(event);
    }

    private boolean isResponsibleForEvent(MotionEvent event) {
        // The cache has to be built before getDrawingCache is read, and turning it off afterwards
        // means the next touch sees a new picture.
        enableViewCacheAndPreparePicture();
        boolean result = isEventInAppPictureAndTransparent(event);
        disableWebViewCache();
        return result;
    }

    private void enableViewCacheAndPreparePicture() {
        mWebView.setDrawingCacheEnabled(true);
        mWebView.buildDrawingCache();
    }

    private boolean isEventInAppPictureAndTransparent(MotionEvent event) {
        PixelCoordinate pixelCoordinate = new PixelCoordinate((int) event.getX(), (int) event.getY());
        Bitmap appPicture = mWebView.getDrawingCache();
        // The bounds check runs first, so the transparency check only sees points inside the
        // bitmap.
        return pixelCoordinate.isInView(appPicture) && pixelCoordinate.isTransparentInView(appPicture);
    }

    private void disableWebViewCache() {
        mWebView.setDrawingCacheEnabled(false);
    }
}
