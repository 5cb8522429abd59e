/*
 * OSGi bundle activator for the introspection installer. start reads the install root from a
 * framework property and builds one shared InstallerAccessIntrospection through
 * getInstallerAccess. It registers that object and an InstallerServiceImpl as services, then runs
 * an Updater every 20 seconds. stop cancels the timer, cleans temporary files and unregisters both
 * services; it reads the installerAccess field, which start fills, so it relies on start having
 * run that far.
 */
package com.zallador.plm.sd.introspect;

import com.zallador.plm.sd.introspect.internal.FilesHelper;
import com.zallador.plm.sd.introspect.internal.InstallerServiceImpl;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.InstallerAccessIntrospection;

import java.io.File;
import java.util.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	/**
	 * Framework property naming the install root; start fails when it is unset or names a folder
	 * that does not exist.
	 */
	private static final String CONFIG_PROP = "com.zallador.install.root";

	/**
	 * Cleared by close; after that, getInstallerAccess throws IllegalStateException.
	 */
	private boolean open = true;
	private InstallerAccessIntrospection installerAccess;

	private File installDir;

	private ServiceRegistration<?> installerAccessRegistration;

	private ServiceRegistration<?> installerServiceRegistration;

	private Timer timer;

	private synchronized void assertOpen() {
		if (!open) {
			throw new IllegalStateException("Service is unregistered!");
		}
	}

	public void start(BundleContext context) {
		String installDirName = context.getProperty(CONFIG_PROP);
		if (installDirName == null) {
			throw new IllegalArgumentException("Missing configuration property " + CONFIG_PROP + ".");
		}
		installDir = new File(installDirName);
		if (!installDir.exists()) {
			throw new IllegalStateException("Install directory " + installDirName + " does not exist.");
		}
		
		// This local shadows the field, but getInstallerAccess also stores the instance in the
		// field that stop uses.
		InstallerAccessIntrospection installerAccess = getInstallerAccess();

		final Updater updateTask = new Updater(context, installerAccess);

		final InstallerServiceImpl installerService = new InstallerServiceImpl(installerAccess);
		// The same Updater instance both runs on the timer and is handed to the service.
		installerService.setInventoryChangeUpdater(updateTask);
		installerServiceRegistration = context.registerService(InstallerService.class.getName(), installerService, null);
		installerAccessRegistration = context.registerService(IInstallerAccess.class.getName(), installerAccess, null);

		FilesHelper.cleanupTempFiles();

		timer = new Timer(true);
		// A daemon timer does not keep the JVM alive; the first run is immediate, then one run
		// every 20 * 1000 ms = 20 s at a fixed rate.
		timer.scheduleAtFixedRate(updateTask, 0, 20 * 1000);
	}

	public void stop(BundleContext context) {
		if (timer != null) {
			timer.cancel();
		}
		// Active temp files are deleted through installerAccess before FilesHelper stores its
		// cleanup info and cleans up.
		installerAccess.getTempFilesUtils().deleteActiveFiles();
		FilesHelper.storeCleanupInfo(installerAccess);
		FilesHelper.cleanupTempFiles();
		if (installerAccessRegistration != null) {
			installerAccessRegistration.unregister();
		}
		if (installerServiceRegistration != null) {
			installerServiceRegistration.unregister();
		}
		if (DistManUtils.isAnyWindows()) {
			FilesHelper.runCleanupBatch();
		}
		
	}

	
	/**
	 * 
	 * @return and if necessary, create instance of {@link InstallerAccessIntrospection}
	 */
	public InstallerAccessIntrospection getInstallerAccess() {
		assertOpen();

		if (installerAccess == null) {
			// Logging is pointed at install/logs under the install root before the access object
			// is created.
			DebugLog.setDebugLogFile(new File(installDir, "install/logs/introspectLog.txt"));
			
			// The level stays 20 unless the system property parses as an int, so a value like
			// "abc" keeps 20.
			int defaultLogLevel = 20;
			try {
				defaultLogLevel = Integer.parseInt(System.getProperty("com.zallador.plm.sd.introspect.log.level",
						String.valueOf(defaultLogLevel)));
			} catch (NumberFormatException e) {
				// use default level
			}
			DebugLog.setDebugLevel(defaultLogLevel);

			DebugLog.setInHeader(false);

			installerAccess = new InstallerAccessIntrospection(installDir);
		}

		return installerAccess;
	}

	
	public synchronized void close() {
		open = false;
	}



}
