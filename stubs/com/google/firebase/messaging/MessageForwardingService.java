// Stand-in for Firebase messaging's game-SDK service (not served by the registry): it takes
// the forwarded RECEIVE intent, logs the message that it carries and stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service {

    public static final String TAG = "MessageForwardingService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Log.d(TAG, "message: action=" + intent.getAction() + " data=" + intent.getData()
                    + " extras=" + intent.getExtras());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
