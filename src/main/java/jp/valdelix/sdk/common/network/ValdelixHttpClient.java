package jp.valdelix.sdk.common.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.util.LogUtils;

/**
 * The SDK's HTTP client. It keeps the cookies that responses set, per SDK type and host, so that
 * the web view screen can hand them on to its page.
 */
public class ValdelixHttpClient {

	private static final Map<SdkType, Map<String, Map<String, String>>> cookies = new EnumMap<>(SdkType.class);

	/**
	 * GETs the url off the main thread. A 2xx body goes to sendSuccessMessage; an HTTP error, or
	 * a failure to connect, to sendFailureMessage.
	 */
	public static void get(final String url, final SdkType sdkType, final ValdelixHttpResponseHandler handler) {
		new Thread(() -> {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				int status = connection.getResponseCode();
				keepCookies(sdkType, connection);
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				LogUtils.debug("### http: " + status + " " + url);
				if (status >= 200 && status < 300) {
					handler.sendSuccessMessage(body);
				} else {
					handler.sendFailureMessage(new ValdelixException("HTTP " + status + ": " + body), body);
				}
			} catch (IOException e) {
				LogUtils.printStackTrace(e);
				handler.sendFailureMessage(e, null);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}).start();
	}

	private static synchronized void keepCookies(SdkType sdkType, HttpURLConnection connection) {
		Map<String, String> kept = cookies.computeIfAbsent(sdkType, t -> new HashMap<>())
				.computeIfAbsent(connection.getURL().getHost(), h -> new LinkedHashMap<>());
		String key;
		for (int i = 1; (key = connection.getHeaderFieldKey(i)) != null; i++) {
			if ("Set-Cookie".equalsIgnoreCase(key)) {
				for (HttpCookie cookie : HttpCookie.parse(connection.getHeaderField(i))) {
					kept.put(cookie.getName(), cookie.getValue());
				}
			}
		}
	}

	/**
	 * "name=value;" for each cookie kept for this SDK type and host; "" when there are none.
	 */
	public static synchronized String getCookieString(SdkType sdkType, String host) {
		StringBuilder sb = new StringBuilder();
		Map<String, Map<String, String>> hosts = cookies.get(sdkType);
		if (hosts != null && hosts.containsKey(host)) {
			for (Map.Entry<String, String> cookie : hosts.get(host).entrySet()) {
				sb.append(cookie.getKey()).append('=').append(cookie.getValue()).append(';');
			}
		}
		return sb.toString();
	}
}
