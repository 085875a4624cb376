/*
 * Thin wrappers over android.util.Log that write every debug and error line under one fixed tag,
 * which the tests look for.
 */
package io.github.eldedex.log;

import android.util.Log;

/**
 * 日志工具, 输出到 logcat 的 CallVibratorApp 标签下 (诊断报告读取这个标签)
 */
public class Logger {
	private static final String TAG = "CallVibratorApp";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void error(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
	}
}
