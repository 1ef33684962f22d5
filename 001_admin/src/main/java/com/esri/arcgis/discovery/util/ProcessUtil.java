package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs the scripts that start and stop the platform services, finds their processes and has
 * the server's kill tool end them.
 */
public class ProcessUtil {
	/**
	 * @return a builder that runs the script with the arguments in the working folder
	 */
	public static ProcessBuilder generateShellProcessBuilder(String workingDir, String script, String[] args) {
		List<String> command = new ArrayList<String>();
		command.add(script);
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(new File(workingDir));
		// Errors are merged into standard output so one pipe drains both. An undrained stream
		// could fill and stall the process.
		builder.redirectErrorStream(true);
		return builder;
	}

	/**
	 * @return as {@link #generateShellProcessBuilder(String, String, String[])}, with the
	 *         variables added to the process's environment
	 */
	public static ProcessBuilder generateShellProcessBuilder(String workingDir, String script, String[] args,
			Map<String, String> environment) {
		ProcessBuilder builder = generateShellProcessBuilder(workingDir, script, args);
		// These are added over the inherited environment; a key already set is replaced.
		builder.environment().putAll(environment);
		return builder;
	}

	/**
	 * Runs the process to its end.
	 *
	 * @return its exit code
	 */
	public static int waitForProcessExec(ProcessBuilder builder) throws IOException, InterruptedException {
		return waitForProcessExec(builder, OutputStream.nullOutputStream());
	}

	/**
	 * Runs the process to its end, its output copied to the stream.
	 *
	 * @return its exit code
	 */
	public static int waitForProcessExec(ProcessBuilder builder, OutputStream out)
			throws IOException, InterruptedException {
		Process process = builder.start();
		// Output is drained on its own thread while this one waits, so a process that fills its
		// pipe does not block forever.
		Pipe pipe = new Pipe(process.getInputStream(), out);
		pipe.start();
		int code = process.waitFor();
		// Joined after the exit so every byte is copied before the code is returned.
		pipe.join();
		return code;
	}

	/**
	 * @return the ids of the Java processes whose command line holds the text
	 */
	public static List<Integer> getJAVAProcessPIDUsingCommandLine(String text) {
		List<Integer> pids = new ArrayList<Integer>();
		ProcessHandle.allProcesses().forEach(process -> {
			String command = process.info().command().orElse("");
			String commandLine = process.info().commandLine().orElse("");
			// Only the executable's file name is checked, so a full path to java or javaw matches.
			// A process whose command cannot be read never matches.
			if (new File(command).getName().startsWith("java") && commandLine.contains(text)) {
				pids.add((int) process.pid());
			}
		});
		return pids;
	}

	public static boolean isProcessAlive(int pid) {
		// A pid with no process gives false.
		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	/**
	 * Has the server's kill tool end the processes of the name.
	 *
	 * @param options not used
	 * @return the tool's exit code
	 */
	public static int kill(String processName, Object options, String killTool) throws IOException, InterruptedException {
		return waitForProcessExec(new ProcessBuilder(killTool, "-f", processName));
	}

	/**
	 * Has the server's kill tool end the process.
	 *
	 * @param options not used
	 * @return the tool's exit code
	 */
	public static int kill(int pid, Object options, String killTool) throws IOException, InterruptedException {
		return waitForProcessExec(new ProcessBuilder(killTool, String.valueOf(pid)));
	}
}
