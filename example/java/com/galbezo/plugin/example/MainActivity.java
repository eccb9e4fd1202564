package com.galbezo.plugin.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The host activity that Cordova's CLI generates for an app: it loads the page named by
 * config.xml, and the page reaches NativeMap through Cordova's bridge.
 */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
