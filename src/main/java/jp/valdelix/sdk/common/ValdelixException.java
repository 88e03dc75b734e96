/*
 * Checked exception; the second constructor builds the message as code, colon, description, e.g.
 * "-2: server host lookup failed".
 */
package jp.valdelix.sdk.common;

public class ValdelixException extends Exception {

    public ValdelixException(String message) {
        super(message);
    }

    public ValdelixException(ValdelixErrors.ErrorCode errorCode) {
        super(errorCode.getCode() + ": " + errorCode.getDescription());
    }
}
