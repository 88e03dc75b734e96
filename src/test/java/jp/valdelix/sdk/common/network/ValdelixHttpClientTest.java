/*
 * Tests ValdelixHttpClient.get end to end against a real HTTP server on the loopback address,
 * using a JSON result handler. Each of four paths answers with a fixed status and body and sets a
 * session cookie named after the path. The tests check that a JSON body reaches onSuccess, and
 * that a non-JSON body or an HTTP error reaches onFailure, with the parsed error body when there
 * is one. They also check that each result arrives on the main thread, and that kept cookies reach
 * the web view screen.
 */
package jp.valdelix.sdk.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValdelixHttpClientTest {

    private HttpServer server;

    /** Keeps what reaches the JSON handler, and whether it arrived on the main thread. */
    static class Result extends ValdelixHttpJsonResponseHandler {
        JSONObject json;
        Throwable error;
        boolean done;
        boolean onMainThread;

        protected void onSuccess(JSONObject response) {
            json = response;
            finish();
        }

        protected void onFailure(Throwable e, JSONObject errorResponse) {
            error = e;
            json = errorResponse;
            finish();
        }

        private void finish() {
            // Records whether the callback ran on the main looper's thread; get asserts this.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }

    @Before
    public void startServer() throws Exception {
        Utils.setContext(RuntimeEnvironment.getApplication());
        // LOCAL makes get build URLs with the host localhost, where the loopback server listens.
        ValdelixSettings.setEnvironment(ValdelixSettings.Environment.LOCAL);
        // Port 0 lets the system pick a free port, which get reads back; backlog 0 asks for the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        respond("/json", 200, "{\"point\":10}");
        respond("/text", 200, "not json");
        respond("/error", 500, "{\"error\":\"busy\"}");
        respond("/page", 503, "<html>busy</html>");
        server.start();
    }

    private void respond(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The cookie value is the path without its slash, e.g. session=json for /json.
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + path.substring(1) + "; Path=/");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Result get(String path) throws InterruptedException {
        Result result = new Result();
        String url = "http://" + ValdelixSettings.getEnvironment().getHost() + ":" + server.getAddress().getPort() + path;
        ValdelixHttpClient.get(url, SdkType.SDK_VALDELIX, result);
        // Polls up to 500 times, 10 ms apart, about 5 s in all; each round runs the main looper's
        // pending messages, where the handler's result message waits.
        for (int i = 0; i < 500 && !result.done; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(result.onMainThread);
        return result;
    }

    @Test
    public void jsonBodyReachesOnSuccess() throws Exception {
        Result result = get("/json");
        assertNull(result.error);
        assertEquals(10, result.json.getInt("point"));
    }

    @Test
    public void nonJsonBodyAndHttpErrorReachOnFailure() throws Exception {
        Result text = get("/text");
        // A 200 body that is not JSON fails parsing, and no JSON object is passed.
        assertTrue(text.error instanceof JSONException);
        assertNull(text.json);

        Result error = get("/error");
        assertTrue(error.error instanceof ValdelixException);
        assertTrue(error.error.getMessage().contains("500"));
        // The 500's body is JSON, so onFailure also receives it parsed.
        assertEquals("busy", error.json.getString("error"));

        // An error body that is not JSON leaves the HTTP error itself to the caller.
        Result page = get("/page");
        assertTrue(page.error instanceof ValdelixException);
        assertTrue(page.error.getMessage().contains("503"));
        assertNull(page.json);
    }

    @Test
    public void responseCookiesReachTheWebViewScreen() throws Exception {
        get("/json");
        // No request code is given; the screen gets a localhost URL and SDK_VALDELIX, the type and
        // host the /json cookie was kept under.
        Intent intent = new Intent().putExtra("url", "http://localhost/").putExtra("sdktype", "SDK_VALDELIX");
        Robolectric.buildActivity(ValdelixWebViewActivity.class, intent).setup();
        String cookie = CookieManager.getInstance().getCookie(ValdelixSettings.getEnvironment().getHost());
        // The cookie string is the failure message, so a failed run shows what was set.
        assertTrue(cookie, cookie.contains("session=json"));
    }
}
