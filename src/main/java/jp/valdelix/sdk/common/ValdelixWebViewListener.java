/*
 * Older web view listener: four callbacks without the container argument that the later versions
 * pass.
 */
package jp.valdelix.sdk.common;

/**
 * Webビュー画面のリスナー（旧版）
 */
public interface ValdelixWebViewListener {
    void OnClosed();

    void OnClosedWithError(int errorCode, String description);

    void OnFailedOpen(Throwable throwable);

    void OnOpened();
}
