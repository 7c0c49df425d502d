/*
 * Base IntentService that holds one shared partial wake lock from the moment work is requested
 * until doWork finishes. startWakefulService acquires the lock before starting the service,
 * onStartCommand acquires it again only when needed, and onHandleIntent releases it after doWork,
 * even if doWork throws. Subclasses supply doWork, which runs on the IntentService worker thread.
 */
package by.jalteren.communal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    public WakefulIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    /**
     * Created lazily and shared by every subclass and instance; it is reference counted, so each
     * acquire needs its own release.
     */
    private static volatile android.os.PowerManager.WakeLock wakeLock = null;

    synchronized private static android.os.PowerManager.WakeLock getWakeLock(
            Context context) {

        if (wakeLock == null) {
            android.os.PowerManager manager = (android.os.PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            wakeLock = manager.newWakeLock(
                    android.os.PowerManager.PARTIAL_WAKE_LOCK,
                    WakefulIntentService.class.getName());
            wakeLock.setReferenceCounted(true);
        }

        return (wakeLock);
    }

    public static void startWakefulService(Context context, Class clazz) {
        Intent intent = new Intent(context, clazz);

        getWakeLock(context.getApplicationContext()).acquire();
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        android.os.PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());

        // A lock already held from startWakefulService is not taken twice; an unheld lock or a
        // redelivered intent gets a fresh acquire, matching the single release in onHandleIntent.
        if (!wakeLock.isHeld() || ((flags & START_FLAG_REDELIVERY) != 0)) {
            wakeLock.acquire();
        }

        super.onStartCommand(intent, flags, startId);

        return (START_REDELIVER_INTENT);
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            doWork();
        } finally {
            android.os.PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    protected abstract void doWork();
}
