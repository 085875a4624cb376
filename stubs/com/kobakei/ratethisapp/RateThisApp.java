/* Stand-in for the RateThisApp library, which no registry serves: counts launches, keeps the first launch
   time, and asks for a rating after 10 launches or 7 days until the user rates or declines. */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
    private static final String KEY_LAUNCHES = "launch_times";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_OPT_OUT = "opt_out";
    /**
     * The thresholds are fixed in this stub, while the library lets an app set them through a
     * config passed to its init call.
     */
    private static final int LAUNCHES = 10;
    private static final long DAYS_MS = 7L * 24 * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE);
    }

    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1);
        if (!prefs.contains(KEY_FIRST_LAUNCH)) editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        editor.apply();
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        if (prefs.getBoolean(KEY_OPT_OUT, false)
                || prefs.getInt(KEY_LAUNCHES, 0) < LAUNCHES && now - prefs.getLong(KEY_FIRST_LAUNCH, now) < DAYS_MS) {
            return false;
        }
        // This dialog has no title and fixed English text, while the library takes its dialog text
        // from its own string resources.
        new AlertDialog.Builder(context)
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNeutralButton("Later", (dialog, which) -> prefs.edit().remove(KEY_LAUNCHES).remove(KEY_FIRST_LAUNCH).apply())
                .setNegativeButton("No, thanks", (dialog, which) -> prefs.edit().putBoolean(KEY_OPT_OUT, true).apply())
                .show();
        return true;
    }
}
