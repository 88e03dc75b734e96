package jp.valdelix.sdk.common;

/**
 * Webビューとそのクライアントに渡すリスナーの入れ物
 */
public class ValdelixListenerContainer {
    private final ValdelixWebViewListener3 webViewListener;

    /**
     * The id is the caller's request code; the web view screen passes null for the two middle
     * arguments, and nothing here reads them.
     */
    public ValdelixListenerContainer(String id, Object unused1, Object unused2, ValdelixWebViewListener3 webViewListener) {
        this.webViewListener = webViewListener;
    }

    public ValdelixWebViewListener3 getWebViewListener() {
        return webViewListener;
    }
}
