/*
 * Maps web view load error codes to named errors, each with a description. getErrorCode scans the
 * constants in order and returns the first whose code matches. The tests show ERROR_HOST_LOOKUP
 * arriving as -2, which gives HOST_LOOKUP. A code that matches none, or 0, gives UNKNOWN.
 */
package jp.valdelix.sdk.common;

import android.webkit.WebViewClient;

public class ValdelixErrors {

    /**
     * The web view's load errors that the SDK tells apart; any other code is UNKNOWN.
     */
    public enum ErrorCode {
        HOST_LOOKUP(WebViewClient.ERROR_HOST_LOOKUP, "server host lookup failed"),
        CONNECT(WebViewClient.ERROR_CONNECT, "failed to connect to the server"),
        TIMEOUT(WebViewClient.ERROR_TIMEOUT, "connection timed out"),
        UNKNOWN(0, "unknown error");

        private final int code;
        private final String description;

        ErrorCode(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        public static ErrorCode getErrorCode(int code) {
            for (ErrorCode errorCode : values()) {
                if (errorCode.code == code) {
                    return errorCode;
                }
            }
            return UNKNOWN;
        }
    }
}
