/*
 * Reads an asset file into a string line by line, and closes streams while swallowing close
 * errors. readAssetText relies on closeQuietly in its finally block.
 */
package io.github.eldedex.callvibrator;

import android.content.Context;

import io.github.eldedex.log.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * IO 操作工具
 */
public class IoUtils {
	public static String readAssetText(Context context, String fileName) {
		BufferedReader bufferedReader = null;

		StringBuilder lines = new StringBuilder();
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Every line gets a trailing '\n', so the result always ends with a newline unless
				// it is empty.
				lines.append(line).append('\n');
			}
		} catch (IOException e) {
			// On a read error the text gathered so far is returned, which is empty if opening
			// failed, never null.
			Logger.debug("Error loadAssetsText read: " + fileName);
		} finally {
			IoUtils.closeQuietly(bufferedReader);
		}
		return lines.toString();
	}

	/**
	 * 关闭流, 忽略关闭时的异常
	 *
	 * @param closeable the closeable
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (IOException ignored) {
			// ignore
		}
	}
}
