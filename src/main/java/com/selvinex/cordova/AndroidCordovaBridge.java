/*
 * Routes Cordova plugin calls from native code to the plugins held by the current CordovaActivity,
 * and sends their results back to native code. Native code calls init first to store its handle;
 * servicePtr is read when each queued result callback runs. exec, prompt and retrieveJsMessages
 * look up the web view and the Cordova bridge by reflection on the activity's and engine's fields.
 * Plugins reply through SelvinexCallbackContext, which calls sendPluginResult here; that method
 * flattens the result and queues nativePluginResult on NativeApplication's event queue.
 */
package com.selvinex.cordova;

import android.util.Log;

import com.ideateca.core.framework.NativeApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class AndroidCordovaBridge {

    /**
     * Native handle passed back with every result; it stays 0 until init is called.
     */
    private long servicePtr = 0;
    private CordovaWebView cordovaWebView;
    private CordovaBridge cordovaBridge;

    public void init(long nativePtr ) {
        servicePtr = nativePtr;
    }


    public CordovaWebView getCordovaWebView() {
        return cordovaWebView;
    }

    /**
     * Searches clazz and then each superclass in turn, so an inherited private field such as
     * appView is found; the first match is made accessible and returned, and a RuntimeException is
     * thrown if no class in the chain declares the name.
     */
    private static Field getField(Class clazz, String field)
    {
        Class tmpClass = clazz;

        do
        {
            for ( Field f : tmpClass.getDeclaredFields() )
            {
                String name = f.getName();

                if ( name.equals(field) )
                {
                    f.setAccessible(true);
                    return f;
                }
            }

            tmpClass = tmpClass.getSuperclass();
        } while ( tmpClass != null );

        throw new RuntimeException("Field '" + field +"' not found on class " + clazz);

    }

    /**
     * Re-reads appView on every call and overwrites cordovaWebView, so a replaced web view is
     * picked up; a wrong activity type, a missing field or a null value all surface as one
     * RuntimeException.
     */
    private void checkValidCordovaWebView() {
        try {
            CordovaActivity cordovaActivity = (CordovaActivity) NativeApplication.getInstance().getActivity();
            Field webviewField = getField(cordovaActivity.getClass(), "appView");
            webviewField.setAccessible(true);
            Object webview = webviewField.get(cordovaActivity);
            if (webview == null || !(webview instanceof CordovaWebView)) {
                throw new Exception("appView field is not instance of CordovawebView");
            }
            cordovaWebView = (CordovaWebView) webview;
        } catch (Exception ex) {
            throw new RuntimeException("Cannot find CordovaWebView via reflection. The field 'appView' does not exist or is invalid. Error: " + ex.toString());
        }
    }

    /**
     * Returns false only when the plugin is unknown or the arguments cause a JSONException; an
     * action the plugin rejects still returns true after INVALID_ACTION is sent.
     */
    public boolean exec(long callbackID, String pluginName, String methodName, String methodArgs) {

        boolean handled = false;
        checkValidCordovaWebView();

        // The numeric id travels as a string through Cordova's callback context; sendPluginResult
        // parses it back with Long.parseLong.
        String strCallbackID = Long.toString(callbackID);
        CordovaPlugin plugin = cordovaWebView.getPluginManager().getPlugin(pluginName);
        if (plugin == null) {
            Log.e("Cordova", "exec() call to unknown plugin: " + pluginName);
            PluginResult cr = new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
            sendPluginResult(cr, strCallbackID);
        } else {
            try {
                SelvinexCallbackContext callbackContext = new SelvinexCallbackContext(strCallbackID, this);
                boolean wasValidAction = plugin.execute(methodName, methodArgs, callbackContext);
                if (!wasValidAction) {
                    PluginResult cr = new PluginResult(PluginResult.Status.INVALID_ACTION);
                    sendPluginResult(cr,strCallbackID);
                }
                handled = true;
            } catch (JSONException e) {
                PluginResult cr = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
                sendPluginResult(cr, strCallbackID);
            }
        }
        return handled;
    }


    /**
     * Unlike the web view, the bridge is looked up only the first time and then kept in
     * cordovaBridge.
     */
    private void checkValidCordovaBridge() {
        checkValidCordovaWebView();
        if (cordovaBridge == null) {
            try {
                CordovaWebViewEngine engine = cordovaWebView.getEngine();
                Field bridgeField = getField(engine.getClass(), "bridge");
                bridgeField.setAccessible(true);
                Object bridge = bridgeField.get(engine);
                if (bridge == null || !(bridge instanceof CordovaBridge)) {
                    throw new Exception("bridge field is not instance of CordovaBridge");
                }
                cordovaBridge = (CordovaBridge) bridge;
            } catch (Exception ex) {
                throw new RuntimeException("Cannot find CordovaBridge via reflection. The field 'bridge' does not exist or is invalid. Error: " + ex.toString());
            }
        }
    }

    public String prompt(String text, String defaultText) {
        checkValidCordovaBridge();
        CordovaWebViewEngine engine = cordovaWebView.getEngine();
        // The engine's current page URL is passed as the origin of the prompt.
        return cordovaBridge.promptOnJsPrompt(engine.getUrl(), text, defaultText);
    }


    @SuppressWarnings("unused")
    public String retrieveJsMessages(int bridgeSecret, boolean opt_fromOnlineEvent) throws IllegalAccessException {
        checkValidCordovaBridge();
        return cordovaBridge.jsRetrieveJsMessages(bridgeSecret, opt_fromOnlineEvent);
    }


    /**
     * Builds the argument array from every part of a multipart result, or from the single message
     * otherwise.
     */
    public void sendPluginResult(PluginResult pluginResult, String callbackID) {

        ArrayList<String> argsList = new ArrayList<String>();

        if (pluginResult.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART) {
            for (int i=0; i < pluginResult.getMultipartMessagesSize(); i++) {
                argsList.add(pluginResult.getMultipartMessage(i).getMessage());
            }
        }
        else {
            argsList.add(pluginResult.getMessage());
        }

        final String[] args = argsList.toArray(new String[argsList.size()]);
        final boolean keep = pluginResult.getKeepCallback();
        final long callbackIdentifier = Long.parseLong(callbackID);


        // Maps Cordova's status to the native code: OK gives 0 and NO_RESULT gives 2; every other
        // status, such as INVALID_ACTION or JSON_EXCEPTION, gives 1.
        final int finalStatus;
        if (pluginResult.getStatus() == PluginResult.Status.OK.ordinal()) {
            finalStatus = 0;
        }
        else if (pluginResult.getStatus() == PluginResult.Status.NO_RESULT.ordinal())
            finalStatus = 2;
        else finalStatus = 1;

        // The values are copied into final locals so the runnable can use them when
        // NativeApplication processes the event.
        NativeApplication.getInstance().processEvent(new Runnable() {
            @Override
            public void run() {
                nativePluginResult(servicePtr, callbackIdentifier, finalStatus, args, keep);
            }
        });
    }

    private static native void nativePluginResult(long nativePtr, long callbackIdentifier, int status, String[] args, boolean keepCallback);
}
