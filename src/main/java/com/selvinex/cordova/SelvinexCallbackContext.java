/*
 * A Cordova callback context that sends results through AndroidCordovaBridge rather than the web
 * view, and accepts no further results after one that does not keep the callback.
 */
package com.selvinex.cordova;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class SelvinexCallbackContext extends CallbackContext{

    private boolean finished = false;
    AndroidCordovaBridge bridge;

    public SelvinexCallbackContext(String callbackId, AndroidCordovaBridge bridge) {
        super(callbackId, bridge.getCordovaWebView());
        this.bridge = bridge;
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        // Only the flag check is locked: the first result without keepCallback sets finished, and
        // any later result is logged and dropped.
        synchronized (this) {
            if (finished) {
                Log.e("Cordova", "Attempted to send a second callback for ID: " + getCallbackId() + "\nResult was: " + pluginResult.getMessage());
                return;
            } else {
                finished = !pluginResult.getKeepCallback();
            }
        }
        bridge.sendPluginResult(pluginResult, getCallbackId());
    }


    @Override
    public boolean isFinished() {
        return finished;
    }
}
