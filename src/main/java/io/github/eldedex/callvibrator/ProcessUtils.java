/*
 * Runs an external command and returns its merged standard output and error as text, one
 * '\n'-terminated line per output line. The reader is closed through IoUtils, and the process is
 * destroyed when done.
 */
package io.github.eldedex.callvibrator;

import io.github.eldedex.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * 进程相关的工具
 */
public class ProcessUtils {

	/**
	 * 读取一个进程的输出.
	 *
	 * @param cmds the cmds
	 * @return 文本内容 text
	 */
	public static String readProcessOutput(String... cmds) {
		final StringBuilder outputBuilder = new StringBuilder();

		Process process = null;
		BufferedReader bufferedReader = null;
		try {
			// Merging stderr into stdout lets one reader drain both, reading until the process
			// closes its output.
			process = new ProcessBuilder(cmds).redirectErrorStream(true).start();
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				outputBuilder.append(line).append('\n');
			}
		} catch (IOException e) {
			// If starting or reading fails, the output read so far is returned, or an empty string
			// when the command never started.
			Logger.debug("error readProcessOutput: " + Arrays.toString(cmds));
		} finally {
			// 关闭流
			IoUtils.closeQuietly(bufferedReader);
			// 中断进程
			if (process != null) {
				process.destroy();
			}
		}
		return outputBuilder.toString();
	}
}
