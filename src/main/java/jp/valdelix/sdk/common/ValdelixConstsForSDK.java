/*
 * Lists the four SDK types, which key the SDK's separate preference files and its kept cookies.
 */
package jp.valdelix.sdk.common;

/**
 * SDK共通の定数
 */
public class ValdelixConstsForSDK {

    /**
     * SDKの種類。種類ごとにCookieとプリファレンスを持つ
     */
    public enum SdkType {
        SDK_VALDELIX,
        SDK_ANALYSIS,
        SDK_REWARD,
        SDK_RECOMMEND
    }
}
