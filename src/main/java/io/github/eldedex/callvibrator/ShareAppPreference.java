/*
 * Settings entry for sharing the app. Every constructor sets fixed title and summary resources,
 * and a tap sends a plain-text share intent through a chooser. The text holds the app name and the
 * web store URL, and it is built once and cached in shareText.
 */
package io.github.eldedex.callvibrator;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import io.github.eldedex.callvibrator.noroot.ad.R;

/**
 * 分享应用项
 */
public class ShareAppPreference extends Preference {

	public ShareAppPreference(Context context) {
		super(context);
		initTitleAndSummary();
	}

	public ShareAppPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTitleAndSummary();
	}

	public ShareAppPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTitleAndSummary();
	}

	private void initTitleAndSummary() {
		// This runs after the superclass constructor, so these texts replace any title or summary
		// given in XML attributes.
		setTitle(R.string.pref_share_app_title);
		setSummary(R.string.pref_share_app_description);
	}

	private String buildShareText() {
		// The first call composes the app name, a space, then the web store URL for this package.
		// Later calls reuse the cached string.
		if (shareText == null) {
			shareText = new StringBuilder(getContext().getString(R.string.app_name))
					.append(' ').append(StoreUtils.buildStoreUrl(getContext().getPackageName(), true)).toString();
		}
		return shareText;
	}

	private String shareText;

	@Override
	protected void onClick() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, buildShareText());
		sendIntent.setType("text/plain");
		// createChooser makes the user pick a target app each time, with the send_to text as the
		// chooser title.
		getContext().startActivity(Intent.createChooser(sendIntent, getContext().getText(R.string.send_to)));
	}
}
