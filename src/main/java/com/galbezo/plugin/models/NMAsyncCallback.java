/*
 * Adapts the plugin's success and failure callbacks to a Cordova CallbackContext. Each overload
 * wraps its argument, if it has one, in a PluginResult with status OK or ERROR and sends it. The
 * argument type picks the PluginResult constructor, so strings, booleans, JSON objects and arrays
 * reach the JavaScript side with their own types.
 */
package com.galbezo.plugin.models;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class NMAsyncCallback implements NMAsyncCallbackInterface {
    /**
     * Every result goes through this one context. No result here sets keepCallback, so under
     * Cordova's default the JavaScript callback is released after the first result is sent.
     */
    private CallbackContext mCallbackContext;

    public NMAsyncCallback(CallbackContext callbackContext) {
        this.mCallbackContext = callbackContext;
    }

    @Override
    public void onOperationSuccess() {
        // Sends an OK result with no message, for operations that return nothing.
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public void onOperationSuccess(String response) {
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, response));
    }

    @Override
    public void onOperationSuccess(boolean response) {
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, response));
    }

    @Override
    public void onOperationSuccess(JSONObject response) {
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, response));
    }

    @Override
    public void onOperationSuccess(JSONArray response) {
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, response));
    }

    @Override
    public void onOperationFailed() {
        // Sends ERROR without a payload, so the JavaScript error callback gets no message.
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
    }

    @Override
    public void onOperationFailed(String message) {
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    @Override
    public void onOperationFailed(boolean response) {
        // A boolean failure arrives as a plain true or false argument to the error callback.
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, response));
    }

    @Override
    public void onOperationFailed(JSONObject response) {
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, response));
    }

    @Override
    public void onOperationFailed(JSONArray response) {
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, response));
    }
}
