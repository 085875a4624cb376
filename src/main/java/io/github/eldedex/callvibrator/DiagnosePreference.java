/*
 * Shows a settings entry with a fixed title and summary and the badge_new widget, and opens
 * DiagnoseActivity when it is tapped.
 */
package io.github.eldedex.callvibrator;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import io.github.eldedex.callvibrator.noroot.ad.R;

public class DiagnosePreference extends BasePreference {

    public DiagnosePreference(Context context) {
        super(context);
        initTitleAndSummary();
    }

    public DiagnosePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTitleAndSummary();
    }

    public DiagnosePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTitleAndSummary();
    }

    /**
     * Every constructor calls this, so any title or summary given in XML attributes is overwritten
     * by these strings.
     */
    private void initTitleAndSummary() {
        setTitle(R.string.pref_diagnose_title);
        setSummary(R.string.pref_diagnose_description);
    }

    @Override
    protected int getBadgeId() {
        return 20150308;
    }

    @Override
    protected int getWidgetLayout() {
        return R.layout.badge_new;
    }

    @Override
    protected void onClick() {
        // The base click handling runs first; the activity is then started through
        // StoreUtils.startActivitySafely.
        super.onClick();
        Context context = getContext();
        Intent intent = new Intent(context, DiagnoseActivity.class);
        StoreUtils.startActivitySafely(context, intent);
    }
}
