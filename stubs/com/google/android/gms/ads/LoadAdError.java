// A stand-in for Google Mobile Ads' LoadAdError: the reason a load failed (here always: no ad to
// serve).
package com.google.android.gms.ads;

public class LoadAdError {
}
