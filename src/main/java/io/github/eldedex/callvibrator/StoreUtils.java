package io.github.eldedex.callvibrator;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import io.github.eldedex.callvibrator.noroot.ad.R;

/**
 * 商店操作工具
 */
public class StoreUtils {
	/**
	 * 构建了商店 URL.
	 *
	 * @param packageName the package name
	 * @param web         是否使用网页, 如果不是, 就使用 market
	 * @return the string
	 */
	public static String buildStoreUrl(String packageName, boolean web) {
		return new StringBuilder(web ? "https://play.google.com/store/apps/details?id=" : "market://details?id=").
				append(packageName).toString();
	}


	/**
	 * 打开发布者对应的商店页面.
	 *
	 * @param context the context
	 */
	public static void openPublisherStore(Context context) {
		startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SamplePublisher")));
	}

	/**
	 * 安全的启动 intent activity.
	 *
	 * @param context the context
	 * @param intent  the intent
	 */
	static void startActivitySafely(Context context, Intent intent) {
		// Only ActivityNotFoundException is caught, and it becomes a short toast. Callers need not
		// check whether a store app is installed.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.toast_play_store_unavailable, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 打开商店链接.
	 *
	 * @param context     the context
	 * @param packageName the package name
	 * @param web         true 将使用 https://play.google.com, false 使用 market://
	 */
	public static void openStoreLink(Context context, String packageName, boolean web) {
		// The same package opens either the store app or a browser page, depending on web.
		startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(buildStoreUrl(packageName, web))));
	}
}
