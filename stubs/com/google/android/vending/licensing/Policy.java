// Stand-in for the Play licensing library (com.google.android.vending.licensing), which no
// registry here serves. Only the reason codes that reach a LicenseCheckerCallback.
package com.google.android.vending.licensing;

public interface Policy {

    int NOT_LICENSED = 0x0231;

    int RETRY = 0x0123;
}
