package io.github.eldedex.callvibrator;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * 移除广告项
 */
public class RemoveAdPreference extends Preference {
    public RemoveAdPreference(Context context) {
        super(context);
    }

    public RemoveAdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoveAdPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onClick() {
    	// If no app can handle the link, StoreUtils shows a short toast instead of letting the
    	// exception escape.
    	StoreUtils.openStoreLink(getContext(), "io.github.eldedex.callvibrator.noroot.donate", false);
    }
}
