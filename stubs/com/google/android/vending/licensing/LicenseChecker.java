// Stand-in for the Play licensing library (com.google.android.vending.licensing), which no
// registry here serves. There is no licence server to ask and no key to check a signed answer
// with, so this checker always refuses: every check answers dontAllow(Policy.NOT_LICENSED) on the
// main thread, as the real library answers from its own thread. Nothing makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /**
     * Drops the answers not yet delivered, so no callback reaches a destroyed activity.
     */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
