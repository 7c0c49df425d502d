// Stand-in for the Play licensing library (com.google.android.vending.licensing), which no
// registry here serves. The policy a LicenseChecker is built with; the stand-in checker refuses
// whatever the policy, so it holds no state.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
