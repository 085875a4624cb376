/*
 * Shows a support DialogFragment on the activity's support FragmentManager under the fixed tag
 * "dialog".
 */
package io.github.eldedex.callvibrator;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * 对话框工具
 */
public class DialogUtils {
	public static void showDialog(FragmentActivity activity, DialogFragment dialog) {
		dialog.show(activity.getSupportFragmentManager(), "dialog");
	}
}
