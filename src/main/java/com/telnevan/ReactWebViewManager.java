/*
 * Supplies a React Native view wrapping an Android WebView set up for JavaScript, DOM storage and
 * cache-first loading, and reports page activity back to JavaScript. The url prop drives loading
 * through setUrl, while the client callbacks intercept navigation, progress, errors and the back
 * key. Every report is built by toJSon as a {code, result, data} string and sent through
 * NotificationRNReceiver under one event name, so JavaScript tells them apart by code: 1
 * navigation, 2 finished, 3 error, 4 progress, 5 back with no history, -1 failed external launch.
 */
package com.telnevan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactWebViewManager extends SimpleViewManager<WebView> {

    private Context mContext;
    /**
     * Sent as the Referer header on every load this class starts, from the url prop and from
     * intercepted http(s) navigation.
     */
    private String baseUrl = "https://www.owner-portal.example";

    /**
     * Kept for toasts; events and activity launches use the per-view themed context passed to
     * createViewInstance instead.
     */
    public ReactWebViewManager(ReactApplicationContext reactContext) {
        this.mContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the component up by this string, so it must match the name used on the
        // JS side.
        return "ReactWebViewManager";
    }

    @Override
    protected WebView createViewInstance(final ThemedReactContext reactContext) {
        final WebView webView = new WebView(reactContext);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false); //支持缩放，默认为true。是下面那个的前提。
        settings.setBuiltInZoomControls(false); //设置内置的缩放控件。若为false，则该WebView不可缩放

        settings.setAllowFileAccess(true); //允许访问文件
        settings.setJavaScriptEnabled(true);//启用 js
        settings.setDomStorageEnabled(true); //开启 DOM storage API 功能

        settings.setUseWideViewPort(true);//缩放至屏幕的大小
        settings.setLoadWithOverviewMode(true);//缩放至屏幕的大小

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);//设置布局
        settings.setTextZoom(100);//設置字體大小 默认100

        //缓存
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //优先使用缓存，没有缓存时才请求网络
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        //给js设置调用的类.
        webView.addJavascriptInterface(new JSHook(), "android");

        /*不允许 https 页面加载 http 资源*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        //页面加载回调，结果通过事件通知 js
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.e("------shouldOverrideUrlLoading", "url = " + url);
                // Reported before any decision, so JavaScript sees code 1 for every intercepted
                // URL, including the .apk and non-web cases below.
                NotificationRNReceiver.sendEventToRn(reactContext, NotificationRNReceiver.EVENT_NAME, toJSon(1, "重定向", url));
                // Download links go to a chooser instead of the page; true is returned even when
                // openSystemBrowser ignores the URL, so the WebView never loads an .apk itself.
                if (!TextUtils.isEmpty(url) && url.endsWith(".apk")) {
                    openSystemBrowser(reactContext, url);
                    return true;
                }

                try {
                    // A null url passes the isEmpty check above but throws here, ending in the
                    // catch block as a code -1 event.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        Log.e("------ACTION_VIEW", "url = " + url);
                        //非 http 链接交给系统打开
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }
                            reactContext.startActivity(intent);
                            return true;
                    } else {
                        Log.e("------http", "url = " + url);
                        HashMap<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("Referer", baseUrl);
                        // Reloading the URL manually and returning true is what attaches the
                        // Referer header; returning false would let the WebView load it without
                        // that header.
                        view.loadUrl(url, extraHeaders);
                        return true;
                    }
                } catch (Exception e) {
                    Log.e("-----Exception", "err = " + e.getMessage());
                    // startActivity throws when no activity handles the intent; the message
                    // reaches JavaScript as code -1 and false lets the WebView attempt the URL
                    // itself.
                    NotificationRNReceiver.sendEventToRn(reactContext, NotificationRNReceiver.EVENT_NAME, toJSon(-1, "未安装应用", e.getMessage()));
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                NotificationRNReceiver.sendEventToRn(reactContext, NotificationRNReceiver.EVENT_NAME, toJSon(2, "加载完成", url));
                super.onPageFinished(view, url);
            }

            /**
             * 在webview加载过程中遇到加载资源错误的时候会被调用
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the numeric error code is forwarded, as a string; this overload is called
                // on API 23 and later.
                NotificationRNReceiver.sendEventToRn(reactContext, NotificationRNReceiver.EVENT_NAME, toJSon(3, "加载遇到错误", error.getErrorCode() + ""));
                super.onReceivedError(view, request, error);
            }

            /** 
             * 证书校验失败时取消加载
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            /** 
             * 告知宿主app 进度条当前的 进度
             *  
             * @param view 
             *            the WebView that initiated the callback. 
             * @param newProgress 
             *            the current progress in the range 0 to 100. 
             */
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress arrives as an int from 0 to 100 and is sent as text, e.g. 45 becomes
                // data "45" under code 4.
                NotificationRNReceiver.sendEventToRn(reactContext, NotificationRNReceiver.EVENT_NAME, toJSon(4, "加载进度", newProgress + ""));
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    // WebView history is consumed first; code 5 is sent only once the first page
                    // is reached, leaving exit or navigation to JavaScript, and returning true
                    // keeps the back press from reaching the activity.
                    if (webView.canGoBack()) {
                        //webView 执行 goBack()
                        webView.goBack();
                    } else {
                        //let js submit quit
                        NotificationRNReceiver.sendEventToRn(reactContext, NotificationRNReceiver.EVENT_NAME, toJSon(5, "返回上一级", "goBack"));
                    }
                    return true;
                }
                return false;
            }
        });
        return webView;
    }

    @ReactProp(name = "url")
    public void setUrl(WebView webView, String url) {
        // TextUtils.isEmpty covers both null and empty, so clearing the prop shows a toast and
        // leaves the current page loaded.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(mContext, "链接为空!", Toast.LENGTH_LONG).show();
            return;
        }
        Log.e("------setUrl", "url = " + url);
        if (webView != null) {
            HashMap<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("Referer", baseUrl);
            webView.loadUrl(url, extraHeaders);
        }
    }

    /**
     * 打开默认浏览器
     */
    private void openSystemBrowser(Context context, String url) {
        // Only URLs starting with http are opened, so an .apk link with any other scheme is
        // dropped without notice.
        if (context == null || TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return;
        }
        //使用隐式意图，开启系统浏览器
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // NEW_TASK is needed because the context may not be an activity; the chooser asks the user
        // to pick a browser.
        context.startActivity(Intent.createChooser(intent,"请选择浏览器").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Builds the event payload, e.g. toJSon(4, label, "45") returns
     * {"code":4,"result":label,"data":"45"}; if a put fails the stack trace is printed and the
     * keys set so far are still returned.
     */
    private String toJSon(int code, String result, String  data) {
        JSONObject map = new JSONObject();
        try {
            map.put("code", code);
            map.put("result", result);
            map.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("toJSon", "" + map.toString());
        return map.toString();
    }


    /**
     * 由js调用的功能
     */
    public class JSHook {

        /**
         * Page JavaScript calls this as android.goBack(); it only logs and changes no navigation
         * state.
         */
        @JavascriptInterface
        public void goBack() {
            Log.e("------goBack", "goBack");
        }

        @JavascriptInterface
        public void callPhone(final String phoneNum) {
            // JavascriptInterface methods run off the UI thread, so the toast is posted 100 ms
            // later through a Handler on the calling thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //execute the task
                    Toast.makeText(mContext.getApplicationContext(), "callPhone = " + phoneNum, Toast.LENGTH_LONG).show();
                }
            }, 100);


            Log.e("------callPhone", "phoneNum = " + phoneNum);
        }

    }
}
