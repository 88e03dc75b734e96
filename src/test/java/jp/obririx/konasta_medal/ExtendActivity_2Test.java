/*
 * Robolectric tests of how ExtendActivity_2 handles launch and new intents. A link with the app's
 * Adjust scheme must reach Adjust only after a delay and without holding the main thread; this
 * shows up as the deeplink_url entry in Adjust's preferences. An https link carrying the same text
 * is not reported. With Adjust disabled the link is not stored, but a retry stores it once Adjust
 * is enabled again. A new intent is also forwarded to Firebase's MessageForwardingService with its
 * extras and data.
 */
package jp.obririx.konasta_medal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.google.firebase.messaging.MessageForwardingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: ExtendActivity_2 launched as the system launches it.
 * Running this class is also how the app is started in its host (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExtendActivity_2Test {

    /**
     * Uses the app's Adjust scheme with a campaign query; the tests expect exactly this string to
     * be stored.
     */
    private static final String ADJUST_LINK = "jp.obririx.konasta_medal.adjust://open?campaign=1";

    private static String reportedLink() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE)
                .getString("deeplink_url", null);
    }

    /**
     * A null link gives a VIEW intent with no data; setup runs the activity through create, start
     * and resume.
     */
    private static ActivityController<ExtendActivity_2> launch(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        return Robolectric.buildActivity(ExtendActivity_2.class, intent).setup();
    }

    /** The link is reported 3 s after the launch, off the main thread. */
    private static String awaitReportedLink() throws InterruptedException {
        // Polls at most 100 times, 100 ms apart, about 10 s in all, and stops once a link is
        // stored; the result can still be null.
        for (int i = 0; i < 100 && reportedLink() == null; i++) {
            Thread.sleep(100);
        }
        return reportedLink();
    }

    /**
     * Re-enables Adjust after each test, because one test disables it.
     */
    @After
    public void enableAdjust() {
        Adjust.setEnabled(true);
    }

    @Test
    public void adjustDeepLinkIsReportedOnLaunch() throws Exception {
        launch(ADJUST_LINK);
        // The launch returned before the 3 s wait was over: the main thread is not held for it.
        assertNull(reportedLink());
        assertEquals(ADJUST_LINK, awaitReportedLink());
    }

    @Test
    public void otherLinkIsNotReported() {
        launch("https://example.com/jp.obririx.konasta_medal.adjust");
        assertNull(reportedLink());
    }

    @Test
    public void disabledAdjustGetsTheLinkFromTheRetryOnceEnabled() throws Exception {
        Adjust.setEnabled(false);
        launch(ADJUST_LINK);
        // Sleeps 4 s, past the 3 s delay, so the first report has been tried while Adjust was
        // disabled.
        Thread.sleep(4000);
        assertNull(reportedLink());
        Adjust.setEnabled(true);
        assertEquals(ADJUST_LINK, awaitReportedLink());
    }

    @Test
    public void newIntentIsForwardedToMessagingAndItsDeepLinkReported() throws Exception {
        ActivityController<ExtendActivity_2> controller = launch(null);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ADJUST_LINK)).putExtra("message", "hello");
        controller.newIntent(intent);

        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("hello", forwarded.getStringExtra("message"));
        assertEquals(Uri.parse(ADJUST_LINK), forwarded.getData());
        assertNull(reportedLink());
        assertEquals(ADJUST_LINK, awaitReportedLink());
    }
}
