/*
 * Provides a preference that shows a badge widget until its first click. The click saves a flag in
 * the default SharedPreferences under a key built from the subclass's badge id. Every later
 * instance, on any screen or run, then skips the badge. Subclasses supply only the badge id and
 * the badge layout.
 */
package io.github.eldedex.callvibrator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

/**
 * 带 "新" 标记的设置项, 点击一次后标记不再显示
 */
public abstract class BasePreference extends Preference {
	public BasePreference(Context context) {
		super(context);
		initBadge();
	}

	public BasePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBadge();
	}

	public BasePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBadge();
	}

	protected abstract int getBadgeId();

	protected abstract int getWidgetLayout();

	private String getBadgeKey() {
		return "pref_key_badge_seen_" + getBadgeId();
	}

	private SharedPreferences getDefaultPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	/**
	 * Runs inside the superclass constructors, before subclass fields are set, so getBadgeId and
	 * getWidgetLayout must not read subclass instance fields.
	 */
	private void initBadge() {
		if (!getDefaultPrefs().getBoolean(getBadgeKey(), false)) {
			setWidgetLayoutResource(getWidgetLayout());
		}
	}

	@Override
	protected void onClick() {
		getDefaultPrefs().edit().putBoolean(getBadgeKey(), true).apply();
		// Zero removes the widget layout, and notifyChanged makes the list redraw the row without
		// the badge right away instead of on the next rebuild.
		setWidgetLayoutResource(0);
		notifyChanged();
	}
}
