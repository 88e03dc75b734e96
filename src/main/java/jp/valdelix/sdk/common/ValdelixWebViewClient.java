package jp.valdelix.sdk.common;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Webビューの読み込み結果をリスナーに伝えるクライアント
 */
public class ValdelixWebViewClient extends WebViewClient {
    private final ValdelixListenerContainer container;
    private boolean isActivityView = false;

    public ValdelixWebViewClient(Activity activity, ValdelixListenerContainer container) {
        this.container = container;
    }

    /**
     * 全画面（アクティビティ）のWebビューとして使う
     */
    public void setIsActivityView() {
        isActivityView = true;
    }

    /**
     * A page may finish several times; each time reports onLoaded, and in the full screen
     * onOpened too.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        container.getWebViewListener().onLoaded(container);
        if (isActivityView) {
            container.getWebViewListener().onOpened(container);
        }
    }

    /**
     * Called for the main frame only, so a failed sub-resource does not fail the open.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        container.getWebViewListener().onFailedOpen(container, errorCode, description,
                new ValdelixException(errorCode + ": " + description + " (" + failingUrl + ")"));
    }
}
