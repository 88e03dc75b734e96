/*
 * Each callback gets the screen's container. The web view client calls onLoaded at each page
 * finish, onOpened as well in full screen, and onFailedOpen on a load error.
 */
package jp.valdelix.sdk.common;

/**
 * Webビュー画面のリスナー
 */
public interface ValdelixWebViewListener2 {
    void onClosed(ValdelixListenerContainer container);

    void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description);

    void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable throwable);

    void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable throwable);

    void onOpened(ValdelixListenerContainer container);

    void onLoaded(ValdelixListenerContainer container);
}
