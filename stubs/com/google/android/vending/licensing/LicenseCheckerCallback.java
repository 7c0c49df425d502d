// Stand-in for the Play licensing library (com.google.android.vending.licensing), which no
// registry here serves. The callback a LicenseChecker answers through.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
