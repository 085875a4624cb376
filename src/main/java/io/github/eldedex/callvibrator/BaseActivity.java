/*
 * Gives AdBaseActivity the layout's root_view as the ad container, so subclass layouts need that
 * id or findViewById returns null.
 */
package io.github.eldedex.callvibrator;

import android.view.ViewGroup;

import io.github.eldedex.callvibrator.noroot.ad.R;

/**
 * 广告显示在界面的 root_view 中的 Activity 基类
 */
public abstract class BaseActivity extends AdBaseActivity {
	@Override
	protected ViewGroup getAdContainer() {
		return findViewById(R.id.root_view);
	}
}
