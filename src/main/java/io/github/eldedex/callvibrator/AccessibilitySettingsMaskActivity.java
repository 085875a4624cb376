/*
 * Shows a dark, mostly opaque full-screen text panel for use over the accessibility settings
 * screen, and closes itself on the first touch that reaches the activity.
 */
package io.github.eldedex.callvibrator;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import io.github.eldedex.callvibrator.noroot.ad.R;

/**
 * 盖在无障碍设置上的半透明引导, 触摸即关闭
 */
public class AccessibilitySettingsMaskActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textView = new TextView(this);
		textView.setText(R.string.accessibility_mask_text);
		// ARGB black at alpha 0xCC, which is 204 of 255 or about 80% opacity.
		textView.setBackgroundColor(0xCC000000);
		textView.setTextColor(0xFFFFFFFF);
		textView.setPadding(48, 48, 48, 48);
		setContentView(textView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch event, not just a completed tap, finishes the activity, and returning true
		// marks the event consumed.
		finish();
		return true;
	}
}
