package com.telnevan;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shows one page of the app: React Native's JS runtime cannot run on the JVM, so this plays its
 * JS bridge, which prints each event that reaches JS, and the WebView engine.
 * mvn -B test -Dtest=Example -Durl=https://example.org/
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void showPage() {
        String url = System.getProperty("url", "https://example.org/");
        ReactApplicationContext reactContext = reactContext((eventName, data) -> System.out.println("JS got " + eventName + ": " + data));
        ReactWebViewManager manager = (ReactWebViewManager) new OAPackage().createViewManagers(reactContext).get(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = manager.createView(1, new ThemedReactContext(reactContext, activity), null, null, null);
        manager.setUrl(webView, url);
        ShadowWebView page = shadowOf(webView);
        System.out.println("loaded " + page.getLastLoadedUrl() + " with headers " + page.getLastAdditionalHttpHeaders());

        page.getWebChromeClient().onProgressChanged(webView, 100);
        page.getWebViewClient().onPageFinished(webView, url);
        backKey(webView);
    }

    /** React Native's context, with a JS bridge that hands each event to js. */
    static ReactApplicationContext reactContext(RCTDeviceEventEmitter js) {
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        CatalystInstance bridge = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        doReturn(js).when(bridge).getJSModule(RCTDeviceEventEmitter.class);
        reactContext.initializeWithInstance(bridge);
        return reactContext;
    }

    /** Presses back as View.dispatchKeyEvent would, which Robolectric's WebView doesn't pass on. */
    static boolean backKey(WebView webView) {
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        return listener.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
