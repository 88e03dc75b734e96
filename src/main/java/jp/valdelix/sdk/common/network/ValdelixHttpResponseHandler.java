package jp.valdelix.sdk.common.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives an HTTP result on any thread and hands it to onSuccess or onFailure on the main
 * thread. Message 0 carries the body; message 1 carries Object[]{Throwable, body or null}.
 */
public abstract class ValdelixHttpResponseHandler {

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			ValdelixHttpResponseHandler.this.handleMessage(msg);
		}
	};

	protected abstract void onSuccess(String response);

	protected abstract void onFailure(Throwable error, String errorResponse);

	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			onSuccess((String) msg.obj);
			break;
		case 1:
			Object[] response = (Object[]) msg.obj;
			onFailure((Throwable) response[0], (String) response[1]);
			break;
		}
	}

	protected void sendSuccessMessage(String responseString) {
		sendMessage(obtainMessage(0, responseString));
	}

	protected void sendFailureMessage(Throwable e, String responseString) {
		sendMessage(obtainMessage(1, new Object[] { e, responseString }));
	}

	protected void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

	protected Message obtainMessage(int what, Object obj) {
		return handler.obtainMessage(what, obj);
	}
}
