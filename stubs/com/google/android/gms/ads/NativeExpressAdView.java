/* Stand-in for the ad service's NativeExpressAdView: an empty view that keeps its unit id, size and last
   request; it reaches no network and shows no ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class NativeExpressAdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdRequest request;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Only keeps the request, unlike the Google Mobile Ads SDK, whose loadAd fetches and shows an
     * ad.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
    }
}
