/*
 * Exercises the update-manager side of the installer: the inventory JSON built from an
 * installation and a product catalog, UpdateManagerExecutor runs of a copied UpdateManagerCMD.sh
 * for the install and create-image operations, the launcher command line and JAVA_OPTIONS the
 * builder produces for each descriptor and operation, and how the launcher's exit status and
 * exitCode.txt resolve to UpdateManagerExitCodes. PROGRESS and REMOTE are shared, unchanged
 * inputs, and each test works in its own temp dir.
 */
package com.zallador.installer.updatemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.distman.install.CommandLineArgs;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.InstallerAccess;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FixInstallationTest {

    /**
     * Settings passed to execute together with the progress callback; the install test only checks
     * that the callback total grows past 1 during a run.
     */
    private static final Map<String, Long> PROGRESS = Map.of("timeToSleep", 20L, "valueToAdd", 1L);
    /**
     * A remote descriptor; constructParams turns it into -server srv:repo and -serverUrl followed
     * by the URL.
     */
    private static final FixRepoDesc REMOTE = new FixRepoDescRemote("srv", "repo", "https://fixes.example");

    @TempDir
    Path dir;

    @Test
    void inventoryFile() throws Exception {
        Path inst = dir.resolve("inst");
        Files.createDirectories(inst.resolve("SAGUpdateManager"));
        // The inventory reports this file's content as UpdateManagerVersion, without the trailing
        // newline.
        Files.writeString(inst.resolve("SAGUpdateManager/version.txt"), "11.0.0.0005\n");
        Files.writeString(dir.resolve("script"), "InstallDir=" + inst + "\nInstallProducts=s/CORE\n");
        // Catalog lines read id=version|name|parent. CORELP is included because its parent s/CORE
        // is selected, and GWLP is left out because s/GW is not. Ids lose their prefix and
        // versions are cut to three parts, for example 10.15.0.0001 becomes 10.15.0.
        Files.writeString(dir.resolve("catalog"), "product.s/CORE=10.15.0.0001|Core|\n"
                + "product.s/CORELP=10.15.0.0002|Core LP|s/CORE\nproduct.s/GWLP=10.15.0.3|Gateway LP|s/GW\n");
        InstallerAccess access = new InstallerAccess(new CommandLineArgs("-readScript", dir.resolve("script").toString(),
                "-catalog", dir.resolve("catalog").toString()));

        // build returns an Optional, so orElseThrow fails the test when no file was produced.
        File file = InventoryFileBuilder.newBuilder(access).create("inventory-test.json").noMoreParameters().build()
                .orElseThrow().getFile();
        JSONObject json = new JSONObject(Files.readString(file.toPath()));
        file.delete();
        JSONObject env = json.getJSONObject("envVariables");
        assertEquals(DistManUtils.pkgString(), env.get("platform"));
        // The expected groups assume the test runs on a Linux host.
        assertTrue(env.getJSONArray("platformGroup").toList().containsAll(List.of("UNX-ANY", "LNX-ANY")));
        assertEquals("11.0.0.0005", env.get("UpdateManagerVersion"));
        assertEquals(InetAddress.getLocalHost().getHostName(), env.get("Hostname"));
        assertTrue(json.getJSONArray("installedFixes").isEmpty() && json.getJSONArray("installedSupportPatches").isEmpty());
        assertEquals(Set.of("CORE 10.15.0 Core", "CORELP 10.15.0 Core LP"), json.getJSONArray("installedProducts").toList()
                .stream().map(p -> (Map<?, ?>) p).map(p -> p.get("productId") + " " + p.get("version") + " " + p.get("displayName"))
                .collect(Collectors.toSet()));
    }

    @Test
    void installFromRemoteRepoAndCreateImage() throws Exception {
        // The launcher is copied into um/bin with its attributes so it stays executable; the
        // update manager home passed to the builder is um, the parent of bin.
        Path bin = Files.createDirectories(dir.resolve("um/bin"));
        Files.copy(Path.of("stubs/updatemanager/bin/UpdateManagerCMD.sh"), bin.resolve("UpdateManagerCMD.sh"),
                StandardCopyOption.COPY_ATTRIBUTES);
        Properties script = new Properties();
        script.setProperty("selectedFixes", "fixA,fixB");
        // Synchronized because the updater receives lines from another thread while the test reads
        // the list.
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        AtomicLong progress = new AtomicLong();
        UpdateManagerExecutor.Builder builder = new UpdateManagerExecutor.Builder().setPropertyFile(script)
                .setUpdateManagerHome(bin.getParent().toFile()).setInstallDirectory(dir.toFile())
                .setRemoteDescriptor(REMOTE).setProgressUpdater(lines::add);

        assertEquals(UpdateManagerExitCodes.SUCCESS,
                builder.setFixOperation(FixOperation.INSTALL).build().execute(progress::addAndGet, PROGRESS));
        assertTrue(progress.get() > 1);
        // Waits at most 100 × 50 ms = 5 s for the final launcher line, because output can still be
        // arriving after execute returns.
        for (int i = 0; i < 100 && !lines.contains("exit code 0"); i++) {
            Thread.sleep(50);
        }
        // The launcher echoes its arguments first: -readScript with a temporary script, the remote
        // server and URL, the platform, and -disableProductsStartup true.
        assertTrue(lines.get(0).matches("options: -readScript \\S+ -server srv:repo -serverUrl https://fixes.example "
                + "-platform \\S+ -disableProductsStartup true"), lines.get(0));
        // The environment the executor sets for the launcher: spmMode and the install root, which
        // is the install directory.
        assertEquals("environment: spmMode=true COM_ZALLADOR_INSTALL_ROOT=" + dir, lines.get(1));
        // Each fix from selectedFixes is handled in list order.
        assertEquals(List.of("installing fix fixA into " + dir, "installing fix fixB into " + dir), lines.subList(2, 4));

        File image = dir.resolve("fixes.img").toFile();
        // The builder is reused with only the operation, image path and platform changed; the
        // image content shows that platform W64 reached the launcher together with the
        // selectedFixes property.
        assertEquals(UpdateManagerExitCodes.SUCCESS, builder.setFixOperation(FixOperation.CREATE_IMAGE)
                .setFixImagePath(image).setPlatform("W64").build().execute(v -> { }, PROGRESS));
        assertEquals("platform=W64\nselectedFixes=fixA,fixB\n", Files.readString(image.toPath()));
    }

    @Test
    void launcherParametersPerDescriptorAndOperation() {
        File exec = new File("UpdateManagerCMD.sh");
        File script = new File("script.txt");
        File image = new File("image.zip");
        String pkg = DistManUtils.pkgString();
        // With no descriptor and no operation, only -readScript and -disableProductsStartup are
        // added; all paths are made absolute.
        assertEquals(List.of(exec.getAbsolutePath(), "-readScript", script.getAbsolutePath(), "-disableProductsStartup", "true"),
                new UpdateManagerExecutor.Builder().build().constructParams(exec, script));
        // A local image descriptor adds -image and a -platform that defaults to
        // DistManUtils.pkgString().
        assertEquals(List.of(exec.getAbsolutePath(), "-readScript", script.getAbsolutePath(), "-image",
                image.getAbsolutePath(), "-platform", pkg, "-disableProductsStartup", "true"),
                new UpdateManagerExecutor.Builder().setRemoteDescriptor(new FixRepoDesc(image))
                        .setFixOperation(FixOperation.INSTALL).build().constructParams(exec, script));
        // CREATE_IMAGE adds -showAll, -createImage and -imagePlatform and leaves out
        // -disableProductsStartup.
        assertEquals(List.of(exec.getAbsolutePath(), "-readScript", script.getAbsolutePath(), "-server", "srv:repo",
                "-serverUrl", "https://fixes.example", "-platform", pkg, "-showAll", "true",
                "-createImage", image.getAbsolutePath(), "-imagePlatform", "W64"),
                new UpdateManagerExecutor.Builder().setRemoteDescriptor(REMOTE).setShowAll(true)
                        .setFixOperation(FixOperation.CREATE_IMAGE).setFixImagePath(image).setPlatform("W64")
                        .build().constructParams(exec, script));
        // Proxy data becomes four -D options, for http and https, in the JAVA_OPTIONS variable of
        // the process builder; the process is built but never started.
        assertEquals("-Dhttp.proxyHost=proxy.example -Dhttp.proxyPort=3128 -Dhttps.proxyHost=proxy.example "
                + "-Dhttps.proxyPort=3128", new UpdateManagerExecutor.Builder().setUpdateManagerHome(dir.toFile())
                .setFixProxyData(new FixProxyData("proxy.example", 3128)).setInstallDirectory(dir.toFile()).build()
                .constructProcessBuilder(List.of("x"), null).environment().get("JAVA_OPTIONS"));
    }

    @Test
    void exitCodeResolutionAndMissingHome() throws Exception {
        // A 0 in exitCode.txt does not hide a non-zero process exit, a 3 in the file with exit 1
        // is also a failure, and with no file, exit 2 resolves to INVALID_ARGUMENTS.
        assertEquals(UpdateManagerExitCodes.FIX_INSTALLATION_FAILED, runLauncher("echo 0 > exitCode.txt; exit 3"));
        assertEquals(UpdateManagerExitCodes.FIX_INSTALLATION_FAILED, runLauncher("echo 3 > exitCode.txt; exit 1"));
        assertEquals(UpdateManagerExitCodes.INVALID_ARGUMENTS, runLauncher("rm -f exitCode.txt; exit 2"));
        // A home directory with no launcher in it fails with IllegalStateException instead of
        // starting a process.
        assertThrows(IllegalStateException.class, () -> new UpdateManagerExecutor.Builder()
                .setUpdateManagerHome(dir.resolve("none").toFile()).build().execute(v -> { }, PROGRESS));
    }

    /** Runs a launcher of the given shell lines, in its bin directory, and gives the resolved code. */
    private UpdateManagerExitCodes runLauncher(String lines) throws Exception {
        // The launcher lives in own/bin, so the home passed below is own; exitCode.txt is written
        // relative to the working directory.
        Path launcher = Files.createDirectories(dir.resolve("own/bin")).resolve("UpdateManagerCMD.sh");
        Files.writeString(launcher, "#!/bin/sh\n" + lines + "\n");
        // Needed because writeString creates the file without execute permission.
        launcher.toFile().setExecutable(true);
        return new UpdateManagerExecutor.Builder().setPropertyFile(new Properties())
                .setUpdateManagerHome(launcher.getParent().getParent().toFile()).setInstallDirectory(dir.toFile())
                .build().execute(v -> { }, PROGRESS);
    }
}
