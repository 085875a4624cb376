/*
 * Base activity that adds a native express ad to a container chosen by the subclass. Subclasses
 * return that container from getAdContainer and call loadAd themselves once their views exist. A
 * null container skips the ad. The lifecycle overrides only pass through to the superclass.
 */
package io.github.eldedex.callvibrator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import io.github.eldedex.callvibrator.noroot.ad.R;

/**
 * 有广告处理的 Activity 基类
 * 规划需要广告的 Activity 继承这个
 */
public abstract class AdBaseActivity extends AppCompatActivity {
    /**
     * 获取含广告的容器. 如果返回 {@code null}, 就不显示广告
     *
     * @return the ad container
     */
    protected abstract ViewGroup getAdContainer();


    /**
     * 把 Toolbar 设为 ActionBar
     *
     * @param toolbar the toolbar
     */
    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 如果在这里调用。 就会自动有广告
     */
    protected void loadAd() {
        // getAdContainer is asked again on every call, so loadAd must run after the layout holding
        // the container is set. Each call adds another ad view.
        ViewGroup adContainer = getAdContainer();
        if (adContainer == null) return;
        NativeExpressAdView adView = new NativeExpressAdView(this);
        adView.setAdUnitId(getString(R.string.admob_unit_id));
        // The ad spans the full width and is 80 density-independent pixels high.
        adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 80));
        adContainer.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The request registers one device as a test device, so that device is served test ads.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("21B942BEBEEE29FF043ABAE78CF9BCB4").build();

        adView.loadAd(adRequest);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
