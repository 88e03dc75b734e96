/*
 * Shows a page in a WebView and turns signals the page sends through a JavaScript interface into
 * calls on the container's listener. The page calls the interface's methods by name under
 * ValdelixSDK, and each method posts its listener call to the activity's UI thread. close, whether
 * called by the page or by code, only reports onClosed; this class does not finish the activity.
 */
package jp.valdelix.sdk.common.adview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixListenerContainer;

/**
 * 広告ページを表示するWebビュー。ページからの通知をリスナーに伝える
 */
public class ValdelixAdViewCore extends WebView {
    /**
     * The name under which the page calls the SDK's JavaScript interface.
     */
    public static final String JS_INTERFACE_NAME = "ValdelixSDK";

    private final Activity activity;
    private final ValdelixListenerContainer container;

    @SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
    public ValdelixAdViewCore(Activity activity, SdkType sdkType, ValdelixListenerContainer container) {
        super(activity);
        this.activity = activity;
        this.container = container;
        // Added in the constructor, before anything is loaded, because a WebView only exposes an
        // added object to pages loaded after the call.
        addJavascriptInterface(new JsInterface(), JS_INTERFACE_NAME);
    }

    /**
     * 画面を閉じる
     */
    public void close() {
        container.getWebViewListener().onClosed(container);
    }

    /**
     * The page's signals arrive on a background thread; the listener is called on the UI thread.
     */
    public class JsInterface {
        @JavascriptInterface
        public void close() {
            activity.runOnUiThread(ValdelixAdViewCore.this::close);
        }

        @JavascriptInterface
        public void closeWithError(final int errorCode, final String description) {
            // The page's code and description pass through unchanged, e.g. 500 and "server error".
            activity.runOnUiThread(() -> container.getWebViewListener().onClosedWithError(container, errorCode, description));
        }

        @JavascriptInterface
        public void soundUseStarted() {
            activity.runOnUiThread(() -> container.getWebViewListener().onSoundUseStarted(container));
        }

        @JavascriptInterface
        public void soundUseFinished() {
            activity.runOnUiThread(() -> container.getWebViewListener().onSoundUseFinished(container));
        }
    }
}
