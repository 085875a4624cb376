package io.github.eldedex.callvibrator;

import android.os.Handler;
import android.os.Looper;

/**
 * 线程工具.
 */
public class ThreadUtils {
	/**
	 * Bound to the main looper, so posted tasks run on the UI thread whatever thread posts them.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * 在主线程上延迟运行任务
	 *
	 * @param r           the task to run
	 * @param delayMillis the delay in milliseconds
	 */
	public static void runDelayed(Runnable r, long delayMillis) {
		mainHandler.postDelayed(r, delayMillis);
	}
}
