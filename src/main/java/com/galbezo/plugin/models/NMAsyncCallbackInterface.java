/*
 * Declares the result channel for async operations: success and failure each come in five forms,
 * one with no payload and one each for String, boolean, JSONObject and JSONArray.
 */
package com.galbezo.plugin.models;

import org.json.JSONArray;
import org.json.JSONObject;

public interface NMAsyncCallbackInterface {
    void onOperationSuccess();
    void onOperationSuccess(String response);
    void onOperationSuccess(boolean response);
    void onOperationSuccess(JSONObject response);
    void onOperationSuccess(JSONArray response);

    void onOperationFailed();
    void onOperationFailed(String message);
    void onOperationFailed(boolean response);
    void onOperationFailed(JSONObject response);
    void onOperationFailed(JSONArray response);
}
