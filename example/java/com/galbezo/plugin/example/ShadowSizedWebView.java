package com.galbezo.plugin.example;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's WebView draws nothing, keeps a size of 0 x 0 and leaves touches to others. This
 * one takes the size that its parent offers, draws the page's background colour and keeps the
 * touches that reach it, as the page's WebView does on a device, so that the page covers the map.
 */
@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {
    @RealObject
    private WebView sizedWebView;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        reflector(SizedView.class, sizedWebView).setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(SizedView.class, sizedWebView).setFrame(left, top, right, bottom);
    }

    @Override
    @Implementation
    protected void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        sizedWebView.setWillNotDraw(false);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(getBackgroundColor());
    }

    @Implementation(methodName = "onTouchEvent")
    public boolean keepTouchEvent(MotionEvent event) {
        return true;
    }

    @ForType(View.class)
    interface SizedView {
        @Direct
        void setMeasuredDimension(int measuredWidth, int measuredHeight);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
