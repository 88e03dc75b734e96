/*
 * Parses HTTP response bodies as JSON and passes them through this handler's own messages to the
 * subclass callbacks. sendSuccessMessage posts what 0 with the parsed object, or falls back to
 * sendFailureMessage if parsing fails. sendFailureMessage posts what 1 with the throwable and the
 * parsed body, or null when the body isn't JSON. handleMessage unpacks both cases into the
 * JSONObject overloads of onSuccess and onFailure; the String overloads are left empty.
 */
package jp.valdelix.sdk.common.network;

import android.os.Message;

import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ValdelixHttpJsonResponseHandler extends ValdelixHttpResponseHandler {

	protected abstract void onSuccess(JSONObject response);

	@Override
	protected void onSuccess(String response) {
	}

	protected abstract void onFailure(Throwable error, JSONObject errorResponse);

	@Override
	protected void onFailure(Throwable error, String errorResponse) {
	}

	/**
	 * Logs and then rethrows, so each caller picks its own fallback: sendSuccessMessage turns the
	 * error into a failure, and sendFailureMessage sends a null body.
	 */
	private JSONObject getJsonObject(String responseString) throws JSONException {
		try {
			return new JSONObject(responseString);
		} catch (JSONException e) {
			LogUtils.printStackTrace(e);
			LogUtils.debug("### json parse error. response=" + responseString + "###");
			throw e;
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			try {
				// An exception thrown inside the subclass callback is also caught here and
				// reported as a failure with a null body.
				onSuccess((JSONObject) msg.obj);
			} catch (Exception ex) {
				onFailure(new ValdelixException("unknown message code (SUCCESS Exception)"), (JSONObject) null);
			}
			break;

		case 1:
			try {
				// Expects the two-slot array built by sendFailureMessage, with the throwable first
				// and the parsed body, possibly null, second.
				Object[] response = (Object[]) msg.obj;
				onFailure((Throwable) response[0], (JSONObject) response[1]);
			} catch (Exception ex) {
				onFailure(new ValdelixException("unknown message code (FAILURE Exception)"), (JSONObject) null);
			}
			break;

		default:
			onFailure(new ValdelixException("unknown message code (Other Reason)"), (JSONObject) null);
		}
	}

	@Override
	protected void sendSuccessMessage(String responseString) {
		try {
			sendMessage(obtainMessage(0, getJsonObject(responseString)));
		} catch (Exception e) {
			sendFailureMessage(e, responseString);
		}
	}

	protected void sendFailureMessage(Throwable e, String responseString) {

		try {
			sendMessage(obtainMessage(1, new Object[] { e, getJsonObject(responseString) }));
		} catch (Exception ex) {
			// When the error body is not JSON, the original throwable is kept and the body slot is
			// null.
			sendMessage(obtainMessage(1, new Object[] { e, null }));
		}
	}
}
