/*
 * Runs the Update Manager command-line launcher as a child process for one fix operation and maps
 * its outcome to an UpdateManagerExitCodes value. The nested Builder gathers the settings; its
 * build passes them to the private constructor, which also derives the repository server argument.
 * execute checks the Update Manager home, writes the properties to a temporary script file and
 * builds the argument list and environment. It then starts the process and keeps feeding progress
 * increments to the caller until the process ends, while a separate thread reads its output. The
 * temporary files are deleted in all cases once execute leaves its try block.
 */
package com.zallador.installer.updatemanager;

import com.zallador.installer.utils.StreamGobbler;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.ProgressUpdater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * This class handles the execution process of a task through Update Manager.
 */
public class UpdateManagerExecutor {
	private File installDir;
	private File fixImagePath;
	/**
	 * CREATE_IMAGE switches the launcher to image creation; any other value, null included,
	 * disables product startup instead.
	 */
	private FixOperation fixOperation;
	private String platform;
	private File sumHome;
	private Properties propFile;
	/**
	 * Holds "serverName:repoName" for a non-local remote descriptor and an empty string otherwise.
	 */
	private String server;
	private boolean isShowAll;
	private FixRepoDesc remoteDesc;
	private boolean useSSL;
	private FixProxyData proxyData;
	private ProgressUpdater progressUpdater;

	private UpdateManagerExecutor(Properties propFile, File sumHome, File installDir, FixRepoDesc remoteDesc,
			FixProxyData proxyData, FixOperation fixOperation, File fixImagePath, String platform, boolean isShowAll,
			ProgressUpdater progressUpdater) {
		this.propFile = propFile;
		this.sumHome = sumHome;
		this.installDir = installDir;
		this.remoteDesc = remoteDesc;
		this.fixOperation = fixOperation;
		this.fixImagePath = fixImagePath;
		this.platform = platform;
		this.proxyData = proxyData;
		this.isShowAll = isShowAll;
		this.progressUpdater = progressUpdater;
		// Must come after remoteDesc is assigned, since the server string is derived from it.
		initSourceServer();
	}

	/**
	 * Runs Update Manager with the specified properties.
	 *
	 * @param consumer       accepts the valueToAdd while the process runs and
	 *                       increases the progress bar value
	 * @param progressValues contains the timeToSleep and valueToAdd values
	 * @return result code from the Update Manager
	 */
	public UpdateManagerExitCodes execute(final Consumer<Long> consumer, Map<String, Long> progressValues)
			throws UpdateManagerExecutionException {
		// Fails before any temporary file is written.
		if (sumHome == null || !sumHome.exists()) {
			throw new IllegalStateException("Unable to install selected fixes: Cannot locate Update Manager! " + sumHome);
		}

		// The script is written before the launcher is checked, which is why the failure branch
		// below deletes it.
		File scriptFile = createScriptFile();
		// Gives, for example, sumHome/bin/UpdateManagerCMD.bat on any Windows and
		// sumHome/bin/UpdateManagerCMD.sh elsewhere.
		String sumScriptExt = DistManUtils.isAnyWindows() ? ".bat" : ".sh";
		final File sumExec = new File(sumHome, "bin/UpdateManagerCMD" + sumScriptExt);
		if (!sumExec.exists()) {
			FileUtil.delete(scriptFile);
			throw new IllegalStateException("Unable to execute Update Manager: executeable ["
					+ sumExec.getAbsolutePath() + "] does not exist!");
		}
		dumpProxyData();

		List<String> params = constructParams(sumExec, scriptFile);
		File outputFile = constructTempOutFile();
		ProcessBuilder pb = constructProcessBuilder(params, outputFile);

		try {
			// Registers JVM-exit deletion as a backstop in case the finally block does not get to
			// run.
			outputFile.deleteOnExit();
			scriptFile.deleteOnExit();
			final Process p = pb.start();

			// Reading the merged output on its own thread keeps the child from blocking on a full
			// pipe while this thread runs the progress loop.
			new Thread(new StreamGobbler(p.getInputStream(), "UME>> Start fix installation", "UME>> End fix installation",
					DebugLog::debug, progressUpdater)).start();

			// Both keys must be present; a missing key unboxes null and throws
			// NullPointerException.
			long timeToSleep = progressValues.get("timeToSleep");
			long valueToAdd = progressValues.get("valueToAdd");

			// The consumer gets valueToAdd once per timeToSleep milliseconds; with 500 and 1, a
			// 10-second run adds about 20.
			while (p.isAlive()) {
				consumer.accept(valueToAdd);
				Thread.sleep(timeToSleep);
			}

			// The process has already ended, so this only collects its exit value.
			int exitVal = p.waitFor();
			DebugLog.debug(15, "Exit code after fix installation: " + exitVal);

			// The launcher's own result is looked up in the bin directory that holds the script.
			Optional<UpdateManagerExitCodes> exitCodeLauncher = UpdateManagerExitCodes.getExitCode(sumExec.getParentFile());
			// A launcher result of 0 loses to a nonzero process exit; for example, recorded 0 with
			// exit 3 returns getByErrorCode(3). In all other cases the recorded result wins, and
			// the exit value is used only when none was found.
			if (exitCodeLauncher.isPresent() && (exitCodeLauncher.get().getErrorCode() == 0 && exitVal != 0)) {
				return UpdateManagerExitCodes.getByErrorCode(exitVal);
			}

			return exitCodeLauncher.isPresent() ? exitCodeLauncher.get() : UpdateManagerExitCodes.getByErrorCode(exitVal);
		} catch (IOException iox) {
			throw new UpdateManagerExecutionException("Unexpected error while starting Update Manager!", iox);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			throw new UpdateManagerExecutionException("Unexpected error while starting Update Manager!", e);
		} finally {
			FileUtil.delete(outputFile);
			FileUtil.delete(scriptFile);
		}
	}

	private void writeOutputFromProcess(InputStream is, File outputFile) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(is));
				BufferedWriter writer = Files.newBufferedWriter(outputFile.toPath())) {
			String line;
			while ((line = in.readLine()) != null) {
				writer.write(line + System.lineSeparator());
				writer.flush();
			}
		}
	}

	/**
	 * Yields a path such as <tmpdir>/<installDirName>_stdout_<millis>.txt; the file itself is not
	 * created here.
	 */
	File constructTempOutFile() {
		return new File(new File(System.getProperty("java.io.tmpdir")),
				installDir.getName() + "_stdout_" + System.currentTimeMillis() + ".txt");
	}

	ProcessBuilder constructProcessBuilder(List<String> params, File outputFile) {
		ProcessBuilder pb = new ProcessBuilder(params);
		// These variables are added to the inherited environment; JAVA_OPTIONS is replaced only
		// when proxy data is present.
		pb.environment().put("spmMode", "true");
		pb.environment().put("COM_ZALLADOR_INSTALL_ROOT", installDir.getAbsolutePath());
		if (proxyData != null) {
			pb.environment().put("JAVA_OPTIONS", LauncherParameterConstruct.getProxyParameters(proxyData));
		}
		pb.directory(new File(sumHome, "bin"));
		// Merges stderr into stdout so the single gobbler thread drains both.
		pb.redirectErrorStream(true);
		DebugLog.debug(15, "Starting process builder with the following parameters: " + pb.command());
		return pb;
	}

	List<String> constructParams(File sumExec, File scriptFile) {
		List<String> params = new ArrayList<>();
		params.add(sumExec.getAbsolutePath());
		params.add("-readScript");
		// the script file holds the stored properties passed to the launcher
		params.add(scriptFile.getAbsolutePath());
		// Skipped for a null or local descriptor, whose server string is empty.
		if (server != null && !server.isEmpty()) {
			params.add("-server");
			params.add(server);
		}

		if (remoteDesc != null) {
			// Uses the current host's package string, not the platform field.
			params.addAll(LauncherParameterConstruct.getInstance(remoteDesc, DistManUtils.pkgString()).getParameters());
		}

		if (isShowAll) {
			params.add("-showAll");
			// Always appends "true", since this branch runs only when the flag is set.
			params.add(String.valueOf(isShowAll));
		}

		if (useSSL) {
			params.add("-useSSL");
			params.add("true");
		}

		// Requires fixImagePath, or getAbsolutePath throws NullPointerException; the platform
		// field becomes the image platform.
		if (fixOperation == FixOperation.CREATE_IMAGE) {
			params.add("-createImage");
			params.add(fixImagePath.getAbsolutePath());

			params.add("-imagePlatform");
			params.add(platform);
		} else {
			params.add("-disableProductsStartup");
			params.add("true");
		}
		return params;
	}

	void dumpProxyData() {
		if (proxyData != null) {
			DebugLog.debug(15, proxyData.toString());
		}
	}

	File createScriptFile() {
		File scriptFile;
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		scriptFile = new File(tmpDir, sumHome.getName() + "_script_" + System.currentTimeMillis() + ".txt");
		try (FileOutputStream fos = new FileOutputStream(scriptFile)) {
			// With a null comment, store writes a date comment line and then one escaped key=value
			// line per property in ISO 8859-1; a null propFile throws NullPointerException, which
			// is not caught here.
			propFile.store(fos, null);
		} catch (IOException iox) {
			// Turned into an unchecked exception so execute stops before launching anything.
			throw new IllegalStateException("Unable to generate install-script!", iox);
		}
		return scriptFile;
	}

	private void initSourceServer() {
		StringBuilder sourceServer = new StringBuilder();
		if (remoteDesc != null && !remoteDesc.isLocal()) {
			// Assumes every non-local descriptor is a FixRepoDescRemote; any other subtype throws
			// ClassCastException.
			FixRepoDescRemote srcRemoteRepo = (FixRepoDescRemote) remoteDesc;
			sourceServer.append(srcRemoteRepo.getServerName()).append(':').append(srcRemoteRepo.getRepoName());
		}

		server = sourceServer.toString();
	}

	/**
	 * Builder class for UpdateManagerExecutor
	 */
	public static class Builder {
		/**
		 * Unset fields stay null or false, and build does no validation; missing values surface
		 * only when execute runs.
		 */
		private Properties propFile;
		private File sumHome;
		private File installDir;
		private File fixImagePath;
		private FixRepoDesc remoteDesc;
		private FixOperation fixOperation;
		private String platform;
		private FixProxyData fixProxyData;
		private boolean isShowAll;
        private ProgressUpdater progressUpdater;

		public Builder setPropertyFile(Properties propFile) {
			this.propFile = propFile;
			return this;
		}

		public Builder setUpdateManagerHome(File sumHomeDir) {
			this.sumHome = sumHomeDir;
			return this;
		}

		public Builder setInstallDirectory(File installDir) {
			this.installDir = installDir;
			return this;
		}

		public Builder setRemoteDescriptor(FixRepoDesc remoteDesc) {
			this.remoteDesc = remoteDesc;
			return this;
		}

		public Builder setFixOperation(FixOperation fixOperation) {
			this.fixOperation = fixOperation;
			return this;
		}

		public Builder setFixImagePath(File fixImagePath) {
			this.fixImagePath = fixImagePath;
			return this;
		}

		public Builder setPlatform(String platform) {
			this.platform = platform;
			return this;
		}

		public Builder setFixProxyData(FixProxyData fixProxyData) {
			this.fixProxyData = fixProxyData;
			return this;
		}

		public Builder setShowAll(boolean isShowAll) {
			this.isShowAll = isShowAll;
			return this;
		}

		public UpdateManagerExecutor build() {
			// Each call creates a new executor from the current values; the Properties object is
			// passed on, not copied.
			return new UpdateManagerExecutor(propFile, sumHome, installDir, remoteDesc, fixProxyData, fixOperation,
					fixImagePath, platform, isShowAll, progressUpdater);
		}

		public Builder setProgressUpdater(ProgressUpdater progressUpdater) {
			this.progressUpdater = progressUpdater;
			return this;
		}
	}
}
