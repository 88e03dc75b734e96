/*
 * Shows a web page full screen inside an activity and reports its lifecycle to a caller identified
 * by the integer request code in the launching intent. onCreate builds the view through
 * createWebView, which copies the SDK's cookies for the configured host into the platform cookie
 * store. It then attaches a web client and a listener whose callbacks look up the caller's
 * listeners by request code and forward close, error, open, load and sound events. A
 * shared-preference flag, keyed by a hash of the request code, keeps the opened event from being
 * forwarded twice; it is cleared on each fresh open, close, close with error and failed open. Back
 * presses walk the page history first, then ask the page, and close the view when the page gives
 * no answer.
 */
package jp.valdelix.sdk.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.window.OnBackInvokedDispatcher;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * Webビュー画面を表示するアクティビティ
 */
public class ValdelixWebViewActivity extends Activity {
    /**
     * WebView
     */
    private ValdelixAdViewCore webView;

    /**
     * Saves the page history so a recreated activity can show the same pages; the null check
     * covers a save before onCreate has built the view.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (null != webView) {
            webView.saveState(savedInstanceState);
        }
    }

    /**
     * Android calls this after onStart, and only when a saved bundle exists, so the history is
     * applied to the view built in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != webView) {
            webView.restoreState(savedInstanceState);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing below sets another result, so the caller receives RESULT_OK with an empty intent
        // however this activity finishes.
        setResult(RESULT_OK, new Intent());

        final Intent calledIntent = getIntent();

        // 引数の取得
        final int requestCode = calledIntent.getIntExtra("requestCode", 0);
        // The request code defaults to 0 when the intent lacks it, and it keys every listener
        // lookup and the opened flag; url is used only on a fresh start, not on recreation.
        final String url = calledIntent.getStringExtra("url");
        final SdkType sdktype = Utils.getSdkType(calledIntent.getStringExtra("sdktype"));
        // Translates events from the view and the web client into calls on whichever listener the
        // caller registered under this request code, and finishes the activity on each ending
        // event.
        ValdelixWebViewListener3 webViewListener = new ValdelixWebViewListener3() {
            @Override
            public void onClosed(ValdelixListenerContainer container) {
                LogUtils.debug("### webview activity: closed");

                LogUtils.debug("### webview activity: call handleActivityResult (by finish())");
                // リスナー取得
                ValdelixWebViewListener webViewListener = ValdelixCore.getWebViewListener(requestCode);
                ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);
                // When both listener kinds are registered, only the newer one is called; in either
                // case the registration is deleted after the callback, so a later event for this
                // code finds no listener.
                if (webViewListener2 != null) {
                    LogUtils.debug("### webview activity: call OnClosed()");
                    webViewListener2.onClosed(container);
                    ValdelixCore.deleteWebViewListener(requestCode);
                } else if (null != webViewListener) {
                    LogUtils.debug("### webview activity: call OnClosed()");
                    webViewListener.OnClosed();
                    ValdelixCore.deleteWebViewListener(requestCode);
                }

                // The opened flag is removed before finishing, so a later screen opened with the
                // same request code can report onOpened again.
                String key = EncryptionUtils.sha256("opened0519" + "opened" + requestCode);
                Utils.removeSharedPreferenceData(key);

                finish();
            }

            @Override
            public void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description) {
                // リスナー取得
                ValdelixWebViewListener webViewListener = ValdelixCore.getWebViewListener(requestCode);
                ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);

                LogUtils.debug("### webview activity: closed by error");

                if (webViewListener2 != null) {
                    LogUtils.debug("### webview activity: call OnClosedWithError()");
                    webViewListener2.onClosedWithError(container, errorCode, description);
                    // Newer listeners receive onFailed right after the specific callback, with an
                    // exception built by mapping the integer error code to a ValdelixErrors code.
                    ValdelixException exception = new ValdelixException(ValdelixErrors.ErrorCode.getErrorCode(errorCode));
                    webViewListener2.onFailed(container, errorCode, description, exception);
                    ValdelixCore.deleteWebViewListener(requestCode);
                } else if (null != webViewListener) {
                    LogUtils.debug("### webview activity: call OnClosedWithError()");
                    webViewListener.OnClosedWithError(errorCode, description);
                    ValdelixCore.deleteWebViewListener(requestCode);
                }

                String key = EncryptionUtils.sha256("opened0519" + "opened" + requestCode);
                Utils.removeSharedPreferenceData(key);

                finish();
            }

            @Override
            public void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable throwable) {
                // リスナー取得
                ValdelixWebViewListener webViewListener = ValdelixCore.getWebViewListener(requestCode);
                ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);

                LogUtils.debug("### webview activity: open failed");

                if (webViewListener2 != null) {
                    LogUtils.debug("### webview activity: call OnFailedOpen()");
                    webViewListener2.onFailedOpen(container, errorCode, description, throwable);
                    // Same pairing as the error close: the specific failure callback first, then
                    // onFailed with an exception mapped from the error code.
                    ValdelixException exception = new ValdelixException(ValdelixErrors.ErrorCode.getErrorCode(errorCode));
                    webViewListener2.onFailed(container, errorCode, description, exception);
                    ValdelixCore.deleteWebViewListener(requestCode);
                } else if (null != webViewListener) {
                    LogUtils.debug("### webview activity: call OnFailedOpen()");
                    webViewListener.OnFailedOpen(throwable);
                    ValdelixCore.deleteWebViewListener(requestCode);
                }

                String key = EncryptionUtils.sha256("opened0519" + "opened" + requestCode);
                Utils.removeSharedPreferenceData(key);

                finish();
            }

            @Override
            public void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable throwable) {
            }

            @Override
            public void onOpened(ValdelixListenerContainer container) {
                // リスナー取得
                ValdelixWebViewListener webViewListener = ValdelixCore.getWebViewListener(requestCode);
                ValdelixWebViewListener2 webViewListener2 = ValdelixCore.getWebViewListener2(requestCode);

                LogUtils.debug("### webview activity: opened");

                // The flag makes onOpened reach the caller at most once per request code, even if
                // the page signals opened several times. It stays set until a close, error, failed
                // open or a new open removes it.
                String key = EncryptionUtils.sha256("opened0519" + "opened" + requestCode);
                boolean opened = Utils.getSharedPreferenceDataBool(key);

                // When the flag is already true, neither branch runs and the event is dropped; the
                // flag is set only after a listener has been called, so an open with no registered
                // listener leaves it unset.
                if (webViewListener2 != null && !opened) {
                    LogUtils.debug("### webview activity: call OnOpened()");
                    webViewListener2.onOpened(container);
                    Utils.setSharedPreferenceDataBool(key, true);
                } else if (null != webViewListener && !opened) {
                    LogUtils.debug("### webview activity: call OnOpened()");
                    webViewListener.OnOpened();
                    Utils.setSharedPreferenceDataBool(key, true);
                }
            }

            @Override
            public void onLoaded(ValdelixListenerContainer valdelixListenerContainer) {
                // Only the newer listener kind has a load event, so callers registered through the
                // older interface are not notified.
                ValdelixWebViewListener2 webViewListener = ValdelixCore.getWebViewListener2(requestCode);
                if (null != webViewListener) {
                    LogUtils.debug("### webview activity: onLoaded");
                    webViewListener.onLoaded(valdelixListenerContainer);
                }
            }

            @Override
            public void onSoundUseStarted(ValdelixListenerContainer valdelixListenerContainer) {
                ValdelixWebViewListener2 webViewListener = ValdelixCore.getWebViewListener2(requestCode);
                // Sound events reach the caller only when the registered listener also implements
                // the third interface; otherwise they are dropped.
                if (webViewListener instanceof ValdelixWebViewListener3) {
                    ((ValdelixWebViewListener3) webViewListener).onSoundUseStarted(valdelixListenerContainer);
                }
            }

            @Override
            public void onSoundUseFinished(ValdelixListenerContainer valdelixListenerContainer) {
                ValdelixWebViewListener2 webViewListener = ValdelixCore.getWebViewListener2(requestCode);
                if (webViewListener instanceof ValdelixWebViewListener3) {
                    ((ValdelixWebViewListener3) webViewListener).onSoundUseFinished(valdelixListenerContainer);
                }
            }

        };
        // The request code, as a string, identifies this container, and the same container is
        // handed to the view and the web client so both report through the listener above.
        final ValdelixListenerContainer container = new ValdelixListenerContainer(String.valueOf(requestCode), null,null, webViewListener);

        webView = createWebView(this, sdktype, container);

        /* WebView 設定 */
        ValdelixWebViewClient webViewClient = new ValdelixWebViewClient(this, container);
        webViewClient.setIsActivityView();
        webView.setWebViewClient(webViewClient);

        WebSettings settings = webView.getSettings();
        // The page is given storage, JavaScript, script-opened windows and file access.
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setAllowFileAccess(true);

        // The view fills the whole activity, since createWebView gives it MATCH_PARENT in both
        // directions.
        setContentView(webView);

        // When the activity is recreated, the saved history is restored instead of loading the URL
        // again. The system UI flags and the back callback below are set either way.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // A new open starts unopened, even where a process killed while a screen was open left
            // the flag set.
            Utils.removeSharedPreferenceData(EncryptionUtils.sha256("opened0519" + "opened" + requestCode));
            webView.loadUrl(url);
        }
        // Android 10 (API 29) 対策
        if (Build.VERSION.SDK_INT == 29) {
            // On API 29 only, the navigation bar is hidden and comes back only temporarily after a
            // swipe.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the back gesture is delivered through this dispatcher callback, which
            // repeats the onKeyUp logic below for devices that no longer route back through key
            // events.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                LogUtils.debug("### ValdelixWebViewActivity: backkey up");
                // 戻るのWebViewで戻る処理を行う
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // ページ側の戻るキー処理を呼び出し、処理されなければ閉じる
                    webView.evaluateJavascript("$('#androidBackKey').click().data('disp');", s -> {
                        // evaluateJavascript hands back the script's value as JSON, so the string
                        // "null" means the page stored no 'disp' value on the element, for
                        // instance when the element is absent, and the view is closed.
                        if (s.equals("null")) {
                            webView.close();
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the shared view type and loads the SDK session cookies into the platform cookie store
     * before any page is loaded, so requests from the page to the configured host carry them.
     */
    public static ValdelixAdViewCore createWebView(Activity activity, SdkType sdktype, ValdelixListenerContainer container) {
        ValdelixAdViewCore webView = new ValdelixAdViewCore(activity, sdktype, container);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        /* WebView 設定 */
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        CookieManager cookieManager = CookieManager.getInstance();
        String host = ValdelixSettings.getEnvironment().getHost();

        // SDKのCookieをWebViewのCookieManagerに設定する
        String cookieString = ValdelixHttpClient.getCookieString(sdktype, host);
        // The cookie string is split on semicolons; for "sid=abc; lang=ja" this sets "sid=abc" and
        // " lang=ja", each followed by "; domain=" and the host, while pieces of two characters or
        // fewer are skipped.
        for (String cookieStr : cookieString.split(";")) {
            if (cookieStr.length() > 2) {//最後の空行を無視する
                cookieManager.setCookie(host, cookieStr + "; domain=" + host);
            }
        }
        // Flushing writes the cookies set above to persistent storage in one step after the loop.
        cookieManager.flush();

        return webView;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Below API 33 the back key arrives here; history is walked first, and only on the first
        // page is the page's own back handler asked whether to close.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            LogUtils.debug("### ValdelixWebViewActivity: backkey up");
            // 戻るのWebViewで戻る処理を行う
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // ページ側の戻るキー処理を呼び出し、処理されなければ閉じる
                webView.evaluateJavascript("$('#androidBackKey').click().data('disp');", s -> {
                    if (s.equals("null")) {
                        webView.close();
                    }
                });
                return false;
            }
        }
        return false;
    }
}
