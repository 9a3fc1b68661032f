/*
 * Two independent shells, each starting a new "sh -c" process per command with stderr merged into
 * stdout. run waits and returns the exit code plus the output, while exec starts the command and
 * returns at once.
 */
package com.velrolor.ntls;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 运行 proxy.sh 和 redirect.sh 的 shell
 */
public class ShellCommand {

	public Shell proxyShell = new Shell("sh");
	public Shell redirectShell = new Shell("sh");

	public static class CommandResult {
		public final int exitCode;
		public final String output;

		CommandResult(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output;
		}

		public boolean isSuccess() {
			return exitCode == 0;
		}
	}

	public static class Shell {
		private final String shell;

		Shell(String shell) {
			this.shell = shell;
		}

		/** 运行命令并等待结束 */
		public CommandResult run(String cmd) {
			try {
				Process process = start(cmd);
				InputStream in = process.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				// Output is read to the end of the stream before waitFor, so a command that fills
				// the pipe cannot block while waiting for a reader.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				return new CommandResult(process.waitFor(), out.toString().trim());
			} catch (Exception e) {
				// Any failure is reported as exit code -1, which isSuccess treats as failure.
				return new CommandResult(-1, String.valueOf(e.getMessage()));
			}
		}

		/** 运行命令，不等待 */
		public void exec(String cmd) {
			try {
				start(cmd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private Process start(String cmd) throws Exception {
			return new ProcessBuilder(shell, "-c", cmd).redirectErrorStream(true).start();
		}
	}
}
