/*
 * Emits a string payload to JavaScript through React Native's device event emitter; EVENT_NAME is
 * the single event name the web view manager sends all its messages under.
 */
package com.telnevan;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class NotificationRNReceiver {
    public static  String EVENT_NAME = "AndroidWebPayResult";

    public static void sendEventToRn(ReactContext reactContext,
                                     String eventName,
                                     String params) {

        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
