// Stand-in for the Play services ads PublisherInterstitialAd (DFP interstitial): it serves no ad.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

public class PublisherInterstitialAd {

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }
}
