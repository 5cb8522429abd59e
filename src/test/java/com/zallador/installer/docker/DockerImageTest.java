/*
 * Drives the installer end to end through InstallerMain.run with a generated script and Docker
 * options, then inspects the results: the images reported by docker image ls, the files under
 * INSTALLER_SCRIPT_HOME, the debug log and the directory named by DOCKER_STUB_STATE. setUp empties
 * that state directory and recopies installer.sh before each test, so markers such as down, or the
 * logins record written in one test, never reach the next. install returns only error messages, so
 * an empty list means the run succeeded, and imageIds gives an empty string when no image matches.
 */
package com.zallador.installer.docker;

import com.wm.distman.install.InstallerError;
import com.wm.distman.install.InstallerMain;
import com.zallador.installer.updatemanager.FileUtil;
import com.zallador.installer.utils.CommandExecutor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Docker checks and image panel run from the installer's start, with the Docker stand-in first
 * on PATH and the installer stand-in in INSTALLER_SCRIPT_HOME (both set in the surefire settings).
 */
class DockerImageTest {

    /**
     * Both variables are read once, when the class loads; if either is unset, Path.of(null) throws
     * and no test in the class can start.
     */
    private static final Path HOME = Path.of(System.getenv("INSTALLER_SCRIPT_HOME"));
    private static final Path STATE = Path.of(System.getenv("DOCKER_STUB_STATE"));
    /**
     * Product ids placed in InstallProducts; the tests depend on how each one behaves, for example
     * APP alone makes the base build fail, and YAI adds a demo-is image.
     */
    private static final String PIE = "demo/PIECore";
    private static final String APP = "demo/APP";
    private static final String YAI = "demo/YAI";

    @TempDir
    Path tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Removes the state the previous test left behind (the down marker, the logins record) and
        // recreates the directory empty.
        FileUtil.delete(STATE.toFile());
        Files.createDirectories(STATE);
        Files.createDirectories(HOME);
        // REPLACE_EXISTING is needed because HOME is not a temp dir and keeps installer.sh between
        // tests and runs.
        Files.copy(Path.of("stubs/installer/installer.sh"), HOME.resolve("installer.sh"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Runs the installer's start on a script of InstallDir and these lines; gives the error messages. */
    private List<String> install(String scriptLines, String... options) throws Exception {
        // InstallDir always comes first and points into this test's temp dir; scriptLines follow
        // the newline and may add further keys separated by their own newlines.
        Path script = Files.writeString(tmp.resolve("test.script"), "InstallDir=" + tmp.resolve("sag") + "\n" + scriptLines);
        // Debug level 15 and a log file in tmp let tests search the log for the login and build
        // messages.
        List<String> args = new ArrayList<>(List.of("-readScript", script.toString(),
                "-debugLvl", "15", "-debugFile", tmp.resolve("debug.log").toString()));
        args.addAll(List.of(options));
        return InstallerMain.run(args.toArray(new String[0])).getErrors().stream()
                            .map(InstallerError::getMessage).toList();
    }

    /**
     * The varargs act as an optional argument: none lists every image, one filters by that
     * reference, and any extra values are ignored.
     */
    private String imageIds(String... tag) throws Exception {
        CommandExecutor executor = new CommandExecutor();
        executor.command(tag.length == 0 ? new String[] {"docker", "image", "ls", "-q"}
                : new String[] {"docker", "image", "ls", "-q", tag[0]});
        // Trimming makes "no image" compare equal to ""; one matching image gives its short id,
        // which the tests expect to be 12 characters long, so a second match would make the length
        // 25.
        return executor.execute(tmp.toFile(), null).getCommandOutput().trim();
    }

    @Test
    void buildsImageOfTheInstallation() throws Exception {
        // One run must leave exactly the demo image, remove the intermediate demo-base image and
        // the installation copy under HOME, and keep the update log inside InstallDir.
        assertEquals(List.of(), install("InstallProducts=" + PIE + "," + APP, "-dockerImageName", "demo"));
        assertEquals(12, imageIds("demo").length());
        assertEquals("", imageIds("demo-base"));
        assertFalse(Files.exists(HOME.resolve("installation")));
        assertTrue(Files.isRegularFile(tmp.resolve("sag/install/logs/updatesLog.txt")));
    }

    @Test
    void failedChecksStopBeforeAnyBuild() throws Exception {
        // An invalid image name is reported as the only error, before Docker is contacted.
        List<String> errors = install("InstallProducts=" + PIE, "-dockerImageName", "My/Image:1");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("My/Image:1 doesn't match Docker convention"), errors.get(0));

        // The down marker makes the docker command report that the daemon cannot be reached;
        // because the checks run before installing, InstallDir (tmp/sag) is never created.
        Files.createFile(STATE.resolve("down"));
        errors = install("InstallProducts=" + PIE, "-dockerImageName", "demo");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("Unable to determine if Docker Client and Server are up and running!"));
        assertTrue(errors.get(0).contains("Cannot connect to the Docker daemon"), errors.get(0));
        assertFalse(Files.exists(tmp.resolve("sag")));
        // The marker is removed first so docker image ls works again; the empty result proves
        // neither failed run built an image.
        Files.delete(STATE.resolve("down"));
        assertEquals("", imageIds());
    }

    @Test
    void failingRunInTheBaseBuildIsReportedAndCleanedUp() throws Exception {
        // A leftover installation directory is seeded so the test can show that the failure path
        // removes it as well.
        Files.createDirectories(HOME.resolve("installation/left-over"));
        List<String> errors = install("InstallProducts=" + APP, "-dockerImageName", "demo");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("Preparation of the Docker image demo failed: "), errors.get(0));
        // The error message carries Docker's own text, including the RUN command that ended with
        // -Dimage.name=centos:7.
        assertTrue(errors.get(0).contains("-Dimage.name=centos:7' returned a non-zero code"), errors.get(0));
        assertFalse(Files.exists(HOME.resolve("installation")));
        assertEquals("", imageIds());
    }

    @Test
    void gatewayImageIsBuiltOnTheIntegrationServerImage() throws Exception {
        // The instance name gw decides which packages directory supplies Dockerfile_IS_APIGW, as
        // the debug-log check below shows; both demo-is and demo must remain afterwards.
        assertEquals(List.of(), install("InstallProducts=" + PIE + "," + YAI + "\nPIECore.instance.name=gw",
                "-dockerImageName", "demo"));
        assertEquals(12, imageIds("demo-is").length());
        assertEquals(12, imageIds("demo").length());
        assertTrue(Files.readString(tmp.resolve("debug.log")).contains("Building demo image using "
                + HOME.resolve("installation/IntegrationServer/instances/gw/packages/Dockerfile_IS_APIGW")));
    }

    @Test
    void logsInFirstAndCopiesLicenseFiles() throws Exception {
        Path license = Files.writeString(tmp.resolve("is-license.xml"), "licensed");
        assertEquals(List.of(), install("InstallProducts=" + PIE + "\nPIECore.license.file=" + license,
                "-dockerImageName", "demo", "-dockerBaseImage", "host:5000/team/app",
                "-dockerRegistryUser", "alice", "-dockerRegistryPwd", "S3cretPw"));
        // The logins record gets one line per login, registry then user; host:5000 is taken from
        // the registry part of -dockerBaseImage.
        assertEquals("host:5000 alice\n", Files.readString(STATE.resolve("logins")));
        String log = Files.readString(tmp.resolve("debug.log"));
        // Neither the password nor Docker's warning about passing --password on the command line
        // may reach the debug log.
        assertFalse(log.contains("S3cretPw"));
        assertFalse(log.contains("Using --password via the CLI is insecure"));
        int login = log.indexOf("Login to host:5000 was successful");
        // The login has to be logged before the base build starts.
        assertTrue(login >= 0 && login < log.indexOf("Building demo-base image"));
        // The license file gets a COPY line in Dockerfile-base and is copied next to it in HOME
        // under the same file name.
        assertTrue(Files.readAllLines(HOME.resolve("Dockerfile-base")).contains("COPY is-license.xml " + license));
        assertEquals("licensed", Files.readString(HOME.resolve("is-license.xml")));

        // "team" is an organisation on the default hub, not a registry host.
        assertEquals(List.of(), install("InstallProducts=" + PIE, "-dockerImageName", "demo",
                "-dockerBaseImage", "team/app", "-dockerRegistryUser", "bob", "-dockerRegistryPwd", "S3cretPw"));
        // The second run appends to the record instead of replacing it.
        assertEquals("host:5000 alice\ndocker.io bob\n", Files.readString(STATE.resolve("logins")));
    }
}
