/*
 * Keeps one web view listener per request code in a single static map, of either the older or the
 * second interface. Both register overloads write the same map, so registering under a code
 * replaces whatever was there, of either kind. Each getter returns the stored listener only when
 * it has that getter's type, and otherwise returns null. All methods synchronize on the class.
 */
package jp.valdelix.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * リクエストコードごとのWebビューリスナーの登録先
 */
public class ValdelixCore {
    private static final Map<Integer, Object> webViewListeners = new HashMap<>();

    public static synchronized void registerWebViewListener(int requestCode, ValdelixWebViewListener listener) {
        webViewListeners.put(requestCode, listener);
    }

    public static synchronized void registerWebViewListener(int requestCode, ValdelixWebViewListener2 listener) {
        webViewListeners.put(requestCode, listener);
    }

    public static synchronized ValdelixWebViewListener getWebViewListener(int requestCode) {
        Object listener = webViewListeners.get(requestCode);
        return listener instanceof ValdelixWebViewListener ? (ValdelixWebViewListener) listener : null;
    }

    public static synchronized ValdelixWebViewListener2 getWebViewListener2(int requestCode) {
        Object listener = webViewListeners.get(requestCode);
        return listener instanceof ValdelixWebViewListener2 ? (ValdelixWebViewListener2) listener : null;
    }

    public static synchronized void deleteWebViewListener(int requestCode) {
        webViewListeners.remove(requestCode);
    }
}
