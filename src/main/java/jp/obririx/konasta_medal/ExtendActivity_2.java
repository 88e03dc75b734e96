package jp.obririx.konasta_medal;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.google.firebase.messaging.MessageForwardingService;

import jp.obririx.android.common.iab.KonamiIabUnityPlayerActivity;

/**
 * Project-specific extension of the in-app billing UnityPlayerActivity
 */
public class ExtendActivity_2 extends KonamiIabUnityPlayerActivity {

    public static final String TAG = "ExtendActivity";

    static final String URL_SCHEME_ADJUST = BuildConfig.APPLICATION_ID + ".adjust";

    /**
     * While Adjust is not enabled, this retries every 3 seconds on a background thread, with no
     * retry limit. It is first called on a background thread too, so appWillOpenUrl runs off the
     * main thread.
     */
    private void trySendingTheDeeplink(final Uri deeplink) {
        Log.d(TAG,"DEBUG_PLUGIN:Adjust.isEnabled="+Adjust.isEnabled());

        if (Adjust.isEnabled()) {
            Log.d(TAG,"DEBUG_PLUGIN: trySendingTheDeeplink");
            Adjust.appWillOpenUrl(deeplink, getApplicationContext());
        } else {

            // ここで3秒待って、Adjust.isEnabled()を再チェック。
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                        Log.d(TAG,"DEBUG_PLUGIN: Wait Sleep 3 msecond...");
                        trySendingTheDeeplink(deeplink);
                        Log.d(TAG,"DEBUG_PLUGIN:ReCall trySendingTheDeeplink");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    private void reportReengagement(Uri deeplink)
    {
        if (null!=deeplink) {
            Log.d(TAG,"deep_link="+deeplink.toString());

            if(deeplink.toString().startsWith(URL_SCHEME_ADJUST))
            {
                Log.d(TAG,"THIS SCHEME is ADJUST");

                // The 3 second wait before the first attempt runs on a background thread, so
                // onCreate and onNewIntent return at once.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            trySendingTheDeeplink(deeplink);
                            Log.d(TAG,"Adjust.appWillOpenUrl CALLED");
                        } catch (Exception exp) {
                            Log.d(TAG, "Adjust.appWillOpenUrl ERROR:"+exp.toString());
                        }
                    }
                });

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Quit any existing Unity player before the activity creates a new one
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called!");

        // URI URL を取得
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // onCreate covers the launching intent. Links arriving while the activity exists come
        // through onNewIntent.
        reportReengagement(uri);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Forward the intent to Firebase messaging
        Intent gcmIntent = new Intent(this, MessageForwardingService.class);

        // The RECEIVE action, extras and data are copied so a message arriving in a new intent
        // reaches Firebase messaging as a message.
        gcmIntent.setAction("com.google.android.c2dm.intent.RECEIVE");

        gcmIntent.putExtras(intent);

        gcmIntent.setData(intent.getData());

        startService(gcmIntent);

        Log.d(TAG, "onNewIntent called!");

        // URI URL を取得
        Uri uri = intent.getData();
        reportReengagement(uri);
    }

}
