/*
 * Runs a fix installation from command-line options. It picks a local or remote repository
 * descriptor from -fixSource, downloads the bootstrapper into a directory and lists it, then
 * builds and prints an inventory file. Last, it configures an UpdateManagerExecutor and runs it.
 * The same descriptor feeds both the bootstrapper download and the executor, so both read from one
 * source. Each stage prints what it produced, ending with the launcher's exit code and its number.
 */
package com.zallador.examples;

import com.zallador.installer.updatemanager.FixOperation;
import com.zallador.installer.updatemanager.FixRepoDesc;
import com.zallador.installer.updatemanager.FixRepoDescRemote;
import com.zallador.installer.updatemanager.InventoryFileBuilder;
import com.zallador.installer.updatemanager.InventoryGenerator;
import com.zallador.installer.updatemanager.UpdateManagerExecutor;
import com.zallador.installer.updatemanager.UpdateManagerExitCodes;
import com.zallador.installer.updatemanager.helper.DownloadBootstrapper;
import com.wm.distman.install.CommandLineArgs;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerAccess;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The fix installation step: gets the bootstrapper, writes the inventory file and runs Update
 * Manager for the given fixes. Options, besides the installer's -readScript and -catalog:
 * -fixSource (an image zip, or a server URL with -serverName and -repoName), -bootstrapperDir,
 * -updateManagerHome, -fixes a,b, and -createImage PATH (with -imagePlatform P) for a fix image.
 */
public final class FixesExample {

    private FixesExample() {
    }

    public static void main(String[] args) throws Exception {
        CommandLineArgs cla = new CommandLineArgs(args);
        InstallerAccess access = new InstallerAccess(cla);
        String source = cla.getOption("fixSource");
        FixRepoDesc repo = source.matches("https?://.*")
                ? new FixRepoDescRemote(cla.getOption("serverName"), cla.getOption("repoName"), source)
                : new FixRepoDesc(new File(source));

        File bootstrapperDir = new File(cla.getOption("bootstrapperDir"));
        bootstrapperDir.mkdirs();
        // Adds up the byte counts that the download reports through the callback, printed as the
        // total bytes downloaded.
        AtomicLong downloaded = new AtomicLong();
        new DownloadBootstrapper(repo, bootstrapperDir, access).retrieveBootstrapper(downloaded::addAndGet);
        System.out.println("Bootstrapper from " + repo + " (" + downloaded + " bytes downloaded), in " + bootstrapperDir + ":");
        File[] files = bootstrapperDir.listFiles();
        // Sorting by path gives a stable listing order, whatever order the file system returns
        // entries in.
        Arrays.sort(files);
        for (File file : files) {
            System.out.println("  " + file.getName() + (file.canExecute() ? " (executable)" : ""));
        }

        InventoryGenerator inventory = InventoryFileBuilder.newBuilder(access).create("fixes-inventory.json")
                .noMoreParameters().build().orElseThrow();
        System.out.println("Inventory file " + inventory.getFile() + ":");
        System.out.println("  " + Files.readString(inventory.getFile().toPath()));

        Properties script = new Properties();
        // The selectedFixes key with a comma-separated list, such as a,b, matches the script form
        // that InstallerServiceImpl.generateInstallScript writes.
        script.setProperty("selectedFixes", cla.getOption("fixes"));
        String image = cla.getOption("createImage");
        String platform = cla.getOption("imagePlatform");
        // A null createImage option installs the fixes and sets no image path; otherwise an image
        // is created at that path. A null imagePlatform falls back to DistManUtils.pkgString(),
        // the current platform string.
        UpdateManagerExecutor executor = new UpdateManagerExecutor.Builder()
                .setPropertyFile(script)
                .setUpdateManagerHome(new File(cla.getOption("updateManagerHome")))
                .setInstallDirectory(new File(access.getInstallDir()))
                .setRemoteDescriptor(repo)
                .setFixOperation(image == null ? FixOperation.INSTALL : FixOperation.CREATE_IMAGE)
                .setFixImagePath(image == null ? null : new File(image))
                .setPlatform(platform == null ? DistManUtils.pkgString() : platform)
                .setProgressUpdater(line -> System.out.println("  launcher: " + line))
                .build();
        AtomicLong progress = new AtomicLong();
        UpdateManagerExitCodes code = executor.execute(progress::addAndGet, Map.of("timeToSleep", 50L, "valueToAdd", 1L));
        System.out.println("Update Manager: " + code + " (" + code.getErrorCode() + "), progress added " + progress);
    }
}
