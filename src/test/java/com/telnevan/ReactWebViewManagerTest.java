/*
 * Tests the web view that OAPackage hands React Native by driving its clients the way the WebView
 * engine would, and reading what reaches JS. Each test gets a fresh set of fields, because JUnit
 * makes a new instance per test. The JS emitter is a mock and the context comes from
 * Example.reactContext. The view is built through the manager, just as React Native builds it, and
 * then inspected through Robolectric's shadow. Events reach JS as JSON text under one name, with a
 * numeric code. In these tests, 1 is a link loaded in place, 2 a finished page, 3 a load error, 4
 * progress, 5 back with no history left, and -1 a scheme no app handles.
 */
package com.telnevan;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReactWebViewManagerTest {

    /**
     * Header map compared by equality against the shadow's last extra headers after each page
     * load.
     */
    private static final Map<String, String> REFERER = Map.of("Referer", "https://www.owner-portal.example");

    private final RCTDeviceEventEmitter js = mock(RCTDeviceEventEmitter.class);
    private final ReactApplicationContext reactContext = Example.reactContext(js);
    private final List<ViewManager> managers = new OAPackage().createViewManagers(reactContext);
    private final ReactWebViewManager manager = (ReactWebViewManager) managers.get(0);
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The themed context wraps the activity, so intents the client starts can be read from that
     * activity's shadow.
     */
    private final WebView webView = manager.createView(1, new ThemedReactContext(reactContext, activity), null, null, null);
    private final ShadowWebView page = shadowOf(webView);
    /**
     * Read once, after createView has installed the manager's client on the view.
     */
    private final WebViewClient client = page.getWebViewClient();

    /**
     * Captures every payload sent under AndroidWebPayResult and keeps the latest one. The verify
     * fails the test if nothing was sent. The payload is JSON text, so it is cast to String before
     * parsing.
     */
    private JSONObject lastEvent() throws Exception {
        ArgumentCaptor<Object> data = ArgumentCaptor.forClass(Object.class);
        verify(js, atLeastOnce()).emit(eq("AndroidWebPayResult"), data.capture());
        return new JSONObject((String) data.getValue());
    }

    /**
     * The data field is compared as text, so progress 60 is checked as "60".
     */
    private void assertLastEvent(int code, String data) throws Exception {
        assertEquals(code, lastEvent().getInt("code"));
        assertEquals(data, lastEvent().getString("data"));
    }

    @Test
    public void appHandsReactNativeOAPackage() {
        ReactNativeHost host = new MainApplication().getReactNativeHost();
        // getPackages is protected and is reached by reflection; index 0 holds MainReactPackage.
        List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(host, "getPackages");
        assertTrue(packages.get(1) instanceof OAPackage);
        assertFalse(host.getUseDeveloperSupport());
    }

    @Test
    public void packageHandsReactNativeTheWebViewManagerOnly() {
        assertEquals(1, managers.size());
        assertEquals("ReactWebViewManager", manager.getName());
        assertTrue(new OAPackage().createNativeModules(reactContext).isEmpty());
    }

    @Test
    public void createdWebViewIsSetUp() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getUseWideViewPort());
        assertFalse(settings.supportZoom());
        assertEquals(100, settings.getTextZoom());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(page.getJavascriptInterface("android") instanceof ReactWebViewManager.JSHook);
        assertNotNull(page.getWebChromeClient());
    }

    @Test
    public void urlPropLoadsWithRefererUnlessEmpty() {
        manager.setUrl(webView, "");
        // An empty URL only shows a toast, so nothing is loaded and the last loaded URL stays
        // null.
        assertEquals("链接为空!", ShadowToast.getTextOfLatestToast());
        assertNull(page.getLastLoadedUrl());
        manager.setUrl(webView, "https://example.org/a");
        assertEquals("https://example.org/a", page.getLastLoadedUrl());
        assertEquals(REFERER, page.getLastAdditionalHttpHeaders());
    }

    @Test
    public void httpLinkIsReportedAndLoadedInPlace() throws Exception {
        // Returning true stops the WebView from loading the link itself. The manager reloads it
        // with the Referer header and reports code 1.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/b"));
        assertLastEvent(1, "https://example.org/b");
        assertEquals("https://example.org/b", page.getLastLoadedUrl());
        assertEquals(REFERER, page.getLastAdditionalHttpHeaders());
    }

    @Test
    public void otherLinksGoToTheSystem() throws Exception {
        // A tel: link is handed to the system as a plain ACTION_VIEW on the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:10086", view.getDataString());

        // An .apk link is wrapped in a chooser flagged NEW_TASK, with the link carried in its
        // inner intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/app.apk"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("https://example.org/app.apk", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(webView, "weixin://pay"));
        assertEquals(-1, lastEvent().getInt("code"));
        assertEquals("未安装应用", lastEvent().getString("result"));
    }

    @Test
    public void pageLoadIsReported() throws Exception {
        // Progress is reported as code 4, a finished page as 2, and a load error as 3 carrying the
        // WebView error code. An SSL error must cancel the request rather than proceed.
        page.getWebChromeClient().onProgressChanged(webView, 60);
        assertLastEvent(4, "60");
        client.onPageFinished(webView, "https://example.org/c");
        assertLastEvent(2, "https://example.org/c");
        WebResourceError error = mock(WebResourceError.class);
        doReturn(WebViewClient.ERROR_HOST_LOOKUP).when(error).getErrorCode();
        client.onReceivedError(webView, mock(WebResourceRequest.class), error);
        assertLastEvent(3, String.valueOf(WebViewClient.ERROR_HOST_LOOKUP));
        SslErrorHandler handler = mock(SslErrorHandler.class);
        client.onReceivedSslError(webView, handler, mock(SslError.class));
        verify(handler).cancel();
    }

    @Test
    public void backKeyGoesBackThenLetsJsQuit() throws Exception {
        // Two entries let the first back press go back within the page. That leaves one entry, so
        // the second press has no history to go back to.
        page.pushEntryToHistory("https://example.org/1");
        page.pushEntryToHistory("https://example.org/2");
        assertTrue(Example.backKey(webView));
        assertEquals(1, page.getGoBackInvocations());
        // A back press handled in the page must send nothing to JS.
        verifyNoInteractions(js);

        // Both presses return true, so the key is consumed either way. The second hands back to JS
        // as code 5 without calling goBack again.
        assertTrue(Example.backKey(webView));
        assertEquals(1, page.getGoBackInvocations());
        assertLastEvent(5, "goBack");
    }

    @Test
    public void pageJsCallsTheHook() {
        ReactWebViewManager.JSHook hook = (ReactWebViewManager.JSHook) page.getJavascriptInterface("android");
        hook.goBack();
        // goBack only logs, under this exact tag.
        assertEquals(1, ShadowLog.getLogsForTag("------goBack").size());
        hook.callPhone("10086");
        // The callPhone toast does not appear at 99 ms and does appear at 100 ms, so it is posted
        // with a 100 ms delay on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("callPhone = 10086", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventsReachJs() {
        // The payload goes to the emitter unchanged. EVENT_NAME must be the same name that
        // lastEvent listens for.
        NotificationRNReceiver.sendEventToRn(reactContext, NotificationRNReceiver.EVENT_NAME, "{\"code\":7}");
        verify(js).emit("AndroidWebPayResult", "{\"code\":7}");
    }
}
