// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdListener): hears what happens to
// the stand-in banner.
package com.google.android.gms.ads;

public abstract class AdListener {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClicked() {
    }
}
