/*
 * Robolectric tests of ValdelixWebViewActivity as the SDK's caller sees it. The screen is launched
 * with a request code, a URL and an SDK type name, loads the URL into a ValdelixAdViewCore, and
 * reports to the listener registered in ValdelixCore under that code. The tests play the page's
 * side by calling the ad view's JavaScript interface object and the web view client directly. They
 * then check the recorded listener calls, the listener's removal and whether the activity is
 * finishing, across open and close, errors, sound signals, the back key and recreation.
 */
package jp.valdelix.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ValdelixWebViewActivityTest {

    private static final String URL = "https://localhost/ad";

    /** Records the calls that reach a ValdelixWebViewListener2, in order. */
    static class Listener2 implements ValdelixWebViewListener2 {
        final List<String> calls = new ArrayList<>();
        /**
         * Holds the throwable from the last onFailed call.
         */
        Throwable failed;

        public void onClosed(ValdelixListenerContainer c) { calls.add("onClosed"); }
        public void onClosedWithError(ValdelixListenerContainer c, int code, String d) { calls.add("onClosedWithError"); }
        public void onFailedOpen(ValdelixListenerContainer c, int code, String d, Throwable t) { calls.add("onFailedOpen " + code + " " + d); }
        public void onFailed(ValdelixListenerContainer c, int code, String d, Throwable t) { calls.add("onFailed"); failed = t; }
        public void onOpened(ValdelixListenerContainer c) { calls.add("onOpened"); }
        public void onLoaded(ValdelixListenerContainer c) { calls.add("onLoaded"); }
    }

    static class Listener3 extends Listener2 implements ValdelixWebViewListener3 {
        public void onSoundUseStarted(ValdelixListenerContainer c) { calls.add("onSoundUseStarted"); }
        public void onSoundUseFinished(ValdelixListenerContainer c) { calls.add("onSoundUseFinished"); }
    }

    @Before
    public void setUp() {
        // Gives Utils its Context; until then getSDKSharedPreferences returns null, and a test
        // here stores a flag in the preferences.
        Utils.setContext(RuntimeEnvironment.getApplication());
    }

    private static ActivityController<ValdelixWebViewActivity> launch(int requestCode) {
        // SDK_REWARD is a name Utils.getSdkType maps to that type; an unknown name would give
        // SDK_VALDELIX.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValdelixWebViewActivity.class)
                .putExtra("requestCode", requestCode).putExtra("url", URL).putExtra("sdktype", "SDK_REWARD");
        return Robolectric.buildActivity(ValdelixWebViewActivity.class, intent).setup();
    }

    private static ValdelixAdViewCore webView(Activity activity) {
        // Takes the screen's ad view as the first child of the content view.
        return (ValdelixAdViewCore) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ValdelixAdViewCore.JsInterface page(Activity activity) {
        // Returns the object the ad view registered for the page, so a test can call it as the
        // page would. Called on the main thread, runOnUiThread runs the listener call at once.
        return (ValdelixAdViewCore.JsInterface) shadowOf(webView(activity)).getJavascriptInterface(ValdelixAdViewCore.JS_INTERFACE_NAME);
    }

    private static void finishPage(Activity activity) {
        // Calls the screen's client directly, as a finished load would.
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        client.onPageFinished(webView(activity), URL);
    }

    @Test
    public void loadsTheUrlInTheAdViewWithResultOk() {
        Activity activity = launch(1).get();
        assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
        // The screen has set RESULT_OK right after launch, with no page signal yet.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void opensOnceUntilClosedThenCloseFinishes() {
        // A flag left set by a process killed while a screen was open does not hold back a new open.
        Utils.setSharedPreferenceDataBool(EncryptionUtils.sha256("opened0519" + "opened" + 2), true);
        Listener2 listener = new Listener2();
        ValdelixCore.registerWebViewListener(2, listener);
        Activity activity = launch(2).get();
        finishPage(activity);
        // The second finish reports onLoaded again but not onOpened: the open is reported once per
        // screen, as the expected calls show.
        finishPage(activity);
        // The page's close reports onClosed, removes the listener from ValdelixCore and finishes
        // the activity.
        page(activity).close();
        assertEquals(List.of("onLoaded", "onOpened", "onLoaded", "onClosed"), listener.calls);
        assertNull(ValdelixCore.getWebViewListener2(2));
        assertTrue(activity.isFinishing());

        // The close cleared the opened flag: the next screen under this code is reported open.
        Listener2 next = new Listener2();
        ValdelixCore.registerWebViewListener(2, next);
        finishPage(launch(2).get());
        assertEquals(List.of("onLoaded", "onOpened"), next.calls);
    }

    @Test
    public void errorsReachTheListenerAndFinish() {
        final List<String> legacy = new ArrayList<>();
        // Uses the older listener interface, whose error callback gets only the code and
        // description.
        ValdelixCore.registerWebViewListener(3, new ValdelixWebViewListener() {
            public void OnClosed() { legacy.add("OnClosed"); }
            public void OnClosedWithError(int code, String d) { legacy.add("OnClosedWithError " + code + " " + d); }
            public void OnFailedOpen(Throwable t) { legacy.add("OnFailedOpen"); }
            public void OnOpened() { legacy.add("OnOpened"); }
        });
        Activity activity = launch(3).get();
        page(activity).closeWithError(500, "server error");
        assertEquals(List.of("OnClosedWithError 500 server error"), legacy);
        assertTrue(activity.isFinishing());

        Listener2 listener = new Listener2();
        ValdelixCore.registerWebViewListener(4, listener);
        activity = launch(4).get();
        // A main-frame load error with HOST_LOOKUP, which is -2, gives onFailedOpen from the
        // client and then onFailed carrying a ValdelixException; the screen finishes.
        shadowOf(webView(activity)).getWebViewClient()
                .onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
        assertEquals(List.of("onFailedOpen -2 no host", "onFailed"), listener.calls);
        assertTrue(listener.failed instanceof ValdelixException);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void soundSignalsReachOnlyAThirdVersionListener() {
        Listener3 listener3 = new Listener3();
        ValdelixCore.registerWebViewListener(5, listener3);
        Activity activity = launch(5).get();
        page(activity).soundUseStarted();
        page(activity).soundUseFinished();
        assertEquals(List.of("onSoundUseStarted", "onSoundUseFinished"), listener3.calls);

        Listener2 listener2 = new Listener2();
        ValdelixCore.registerWebViewListener(6, listener2);
        activity = launch(6).get();
        page(activity).soundUseStarted();
        page(activity).soundUseFinished();
        // A second-version listener under its own code records nothing for the same signals.
        assertTrue(listener2.calls.isEmpty());
    }

    @Test
    public void backGoesBackThenAsksThePageAndClosesOnNull() {
        Listener2 listener = new Listener2();
        ValdelixCore.registerWebViewListener(7, listener);
        Activity activity = launch(7).get();
        ShadowWebView shadow = shadowOf(webView(activity));
        // Two history entries give the web view one step back.
        shadow.pushEntryToHistory("https://localhost/1");
        shadow.pushEntryToHistory("https://localhost/2");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        // With history to go back to, back moves the web view back and asks the page nothing.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadow.getGoBackInvocations());
        assertNull(shadow.getLastEvaluatedJavascript());

        // After that one step there is no earlier entry, so back runs the page script that clicks
        // its back-key element and returns that element's data under 'disp'.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals("$('#androidBackKey').click().data('disp');", shadow.getLastEvaluatedJavascript());
        // The result arrives JSON-encoded; a non-null value such as a quoted string keeps the
        // screen open.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertFalse(activity.isFinishing());
        // The string null, which a null or missing value yields, closes the screen with onClosed.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(List.of("onClosed"), listener.calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedScreenRestoresHistoryWithoutLoadingAgain() {
        // Lets back reach the screen through OnBackInvokedDispatcher, which the last step of this
        // test calls.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        ActivityController<ValdelixWebViewActivity> controller = launch(8);
        shadowOf(webView(controller.get())).pushEntryToHistory("https://localhost/page");
        // Destroys the activity and creates it again from its saved state, as on a configuration
        // change.
        controller.recreate();
        ValdelixAdViewCore restored = webView(controller.get());
        // Loading the url again would have made it the last loaded one.
        assertEquals("https://localhost/page", shadowOf(restored).getLastLoadedUrl());
        assertEquals("https://localhost/page", restored.copyBackForwardList().getCurrentItem().getUrl());

        // Back on the recreated screen still asks the page.
        controller.get().getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        assertEquals("$('#androidBackKey').click().data('disp');", shadowOf(restored).getLastEvaluatedJavascript());
    }
}
