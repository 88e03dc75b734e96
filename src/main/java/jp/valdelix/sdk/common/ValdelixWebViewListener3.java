/*
 * Adds the page's sound start and finish signals, which the ad view's JavaScript interface calls.
 */
package jp.valdelix.sdk.common;

/**
 * Webビュー画面のリスナー（サウンドの使用開始・終了つき）
 */
public interface ValdelixWebViewListener3 extends ValdelixWebViewListener2 {
    void onSoundUseStarted(ValdelixListenerContainer container);

    void onSoundUseFinished(ValdelixListenerContainer container);
}
