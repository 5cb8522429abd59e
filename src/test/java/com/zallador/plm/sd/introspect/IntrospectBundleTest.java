/*
 * Runs the introspect Activator inside an embedded Felix framework, with Felix's EventAdmin
 * installed from the classpath as a bundle. java.io.tmpdir is pointed at the per-test temporary
 * folder for the length of each test. Most tests write a small installation (installed.properties
 * and catalog.properties under inst/install), start the Activator against the framework context,
 * and check the registered InstallerService and IInstallerAccess: their queries, inventory-change
 * events, script generation and cleanup. Each test must leave felix set, because the after-each
 * step restores tmpdir and then stops that framework.
 */
package com.zallador.plm.sd.introspect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.distman.install.IInstallerAccess;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/** The Activator started against a real Felix framework's context, with Felix's EventAdmin. */
class IntrospectBundleTest {

    @TempDir
    Path dir;
    private String tmpdir;
    private Felix felix;
    private BundleContext context;
    /**
     * JUnit creates a new test instance for each test method by default, so each test gets a fresh
     * Activator.
     */
    private final Activator activator = new Activator();

    @BeforeEach
    void useTempDir() {
        // The original value is saved so it can be restored later. Swapping the property makes the
        // Activator's temp files and its introspect-cleanup.txt list land in dir, where the tests
        // can see them.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", dir.toString());
    }

    @AfterEach
    void stopFelix() throws Exception {
        // The property is restored before Felix is stopped, so later tests see the original value.
        System.setProperty("java.io.tmpdir", tmpdir);
        felix.stop();
        felix.waitForStop(0);
    }

    /** Felix with EventAdmin; the install root property is set unless root is null. */
    private BundleContext felix(Path root) throws Exception {
        // The map is copied into a HashMap because Map.of is immutable and the root may still be
        // added. Storage is wiped on the first init. The event package is exported by the system
        // bundle, so EventAdmin and the test's EventHandler share the same classes.
        Map<String, Object> config = new HashMap<>(Map.of(
                Constants.FRAMEWORK_STORAGE, dir.resolve("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
                Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.1"));
        if (root != null) {
            config.put("com.zallador.install.root", root.toString());
        }
        felix = new Felix(config);
        felix.start();
        // The EventAdmin class is loaded without initializing it, only to find the jar it came
        // from. That jar location is then installed and started as a bundle.
        Class<?> eventAdmin = Class.forName("org.apache.felix.eventadmin.impl.Activator", false, getClass().getClassLoader());
        felix.getBundleContext().installBundle(
                eventAdmin.getProtectionDomain().getCodeSource().getLocation().toString()).start();
        return felix.getBundleContext();
    }

    private Path writeInstallation(String products) throws IOException {
        // The installation root is inst (the parent of install, returned below).
        // installed.properties holds the product list and one setting. The catalog maps suite
        // versions to servers and servers to releases.
        Path install = Files.createDirectories(dir.resolve("inst/install"));
        Files.writeString(install.resolve("installed.properties"), "InstallProducts=" + products + "\nCORE.port=5555\n");
        Files.writeString(install.resolve("catalog.properties"),
                "suite.10.15=core,broker\nsuite.10.11=core\nserver.core=10.15,10.11\nserver.broker=10.15\n");
        return install.getParent();
    }

    private InstallerService start() throws Exception {
        context = felix(writeInstallation("p/CORE,p/BROKER"));
        activator.start(context);
        return context.getService(context.getServiceReference(InstallerService.class));
    }

    @Test
    void startRegistersAndCleansStopUnregisters() throws Exception {
        // The cleanup list names a leftover file. Starting the Activator should delete both the
        // listed file and the list itself.
        Path leftover = Files.writeString(dir.resolve("leftover.tmp"), "x");
        Files.writeString(dir.resolve("introspect-cleanup.txt"), leftover.toString());
        start();
        assertNotNull(context.getServiceReference(IInstallerAccess.class));
        assertTrue(Files.isRegularFile(dir.resolve("inst/install/logs/introspectLog.txt")));
        assertFalse(Files.exists(leftover));
        assertFalse(Files.exists(dir.resolve("introspect-cleanup.txt")));

        // A temp file created through the installer access must be gone once the Activator stops.
        File temp = activator.getInstallerAccess().getTempFilesUtils().createFile("work.tmp");
        activator.stop(context);
        assertFalse(temp.exists());
        assertNull(context.getServiceReference(InstallerService.class));
        assertNull(context.getServiceReference(IInstallerAccess.class));
    }

    @Test
    void queriesAnswerFromTheInstallation() throws Exception {
        InstallerService service = start();
        // The catalog lists 10.15 before 10.11, but the expected result is ascending. Properties
        // keep no order, so the service must order the versions itself.
        assertArrayEquals(new String[] {"10.11", "10.15"}, service.getServerSuiteVersions());
        // Servers and releases are expected in the order the catalog's comma lists give:
        // "core,broker" and "10.15,10.11".
        assertArrayEquals(new String[] {"core", "broker"}, service.getServers("10.15"));
        assertArrayEquals(new String[] {"10.15", "10.11"}, service.getReleasesFromServer("core"));
        assertArrayEquals(new String[] {"10.15"}, service.getReleasesFromServer("broker"));
        assertEquals("5555", service.getInstallVar("CORE.port"));
        // The install directory is the configured root inst, not its install subfolder.
        assertEquals(dir.resolve("inst").toString(), service.getInstallerAccess().getInstallDir());
        assertNotNull(service.getOSPlatformDescription(service.getKnownOSPlatformStrings()[0]));

        File abc = Files.writeString(dir.resolve("abc.txt"), "abc").toFile();
        // This is the standard MD5 of "abc". The boolean chooses uppercase or lowercase hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", service.calcMd5(abc, true));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", service.calcMd5(abc, false));

        Path work = Files.createDirectories(dir.resolve("work"));
        // The generated script is written as installer.script in the work folder. createInstaller
        // then reads the products and the image file back from it.
        Files.writeString(work.resolve("installer.script"), service.generateInstallScript(List.of("p/A", "p/B"), "img.zip"));
        IInstallerAccess installer = service.createInstaller(abc.toURI(), work.toFile());
        assertEquals(Set.of("p/A", "p/B"), installer.getInstallerProductProps().getRemoteEnabledProductsSet());
        assertEquals(new File("img.zip"), installer.getInstallImageReader().getImageFile());
        activator.stop(context);
    }

    @Test
    void inventoryChangeEventsReachTheSubscriber() throws Exception {
        InstallerService service = start();
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        // A lambda handler subscribed to the inventory topic collects delivered events in a queue,
        // so the test can wait for them with a timeout.
        context.registerService(EventHandler.class, events::add,
                new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, Updater.INVENTORY_CHANGE_TOPIC)));
        service.sendInventoryChangeEvent();
        // poll waits up to five seconds for EventAdmin to deliver the event. The event carries the
        // install root in its installDir property.
        assertEquals(dir.resolve("inst").toString(), events.poll(5, TimeUnit.SECONDS).getProperty("installDir"));

        // The first run sees an unchanged installation and sends nothing. Adding PORTAL to the
        // products makes the next run send one event. A further run without changes sends none.
        Updater updater = new Updater(context, activator.getInstallerAccess());
        updater.run();
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        writeInstallation("p/CORE,p/BROKER,p/PORTAL");
        updater.run();
        assertNotNull(events.poll(5, TimeUnit.SECONDS));
        updater.run();
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        activator.stop(context);
    }

    @Test
    void startNeedsAnExistingFolder() throws Exception {
        BundleContext noRoot = felix(null);
        assertEquals("Missing configuration property com.zallador.install.root.",
                assertThrows(IllegalArgumentException.class, () -> activator.start(noRoot)).getMessage());
        // The first framework is stopped here because the next felix call replaces the field. The
        // after-each step only stops the latest framework.
        felix.stop();
        felix.waitForStop(0);
        Path missing = dir.resolve("missing");
        BundleContext missingRoot = felix(missing);
        // A root that is set but does not exist gives an IllegalStateException, not the
        // IllegalArgumentException used for a missing property.
        assertEquals("Install directory " + missing + " does not exist.",
                assertThrows(IllegalStateException.class, () -> activator.start(missingRoot)).getMessage());
    }

    @Test
    void closeRefusesAccess() throws Exception {
        start();
        // After close, getInstallerAccess refuses access even though stop has not run. stop is
        // still called afterwards to unregister the services.
        activator.close();
        assertEquals("Service is unregistered!",
                assertThrows(IllegalStateException.class, activator::getInstallerAccess).getMessage());
        activator.stop(context);
    }

    @Test
    void scriptHoldsFixesOnlyWhenGiven() throws Exception {
        InstallerService service = start();
        // The two-argument generator writes no selectedFixes key. The three-argument one joins the
        // fixes with commas and keeps the product list, install root and image file.
        Properties plain = properties(service.generateInstallScript(List.of("p/A"), "img.zip"));
        Properties fixed = properties(service.generateInstallScript(List.of("p/A", "p/B"), List.of("f1", "f2"), "img.zip"));
        assertNull(plain.getProperty("selectedFixes"));
        assertEquals("f1,f2", fixed.getProperty("selectedFixes"));
        assertEquals("p/A,p/B", fixed.getProperty("InstallProducts"));
        assertEquals(dir.resolve("inst").toString(), fixed.getProperty("InstallDir"));
        assertEquals("img.zip", fixed.getProperty("imageFile"));
        activator.stop(context);
    }

    /**
     * The generated script is parsed as properties text, so the tests check its keys rather than
     * its exact layout.
     */
    private static Properties properties(String text) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        return properties;
    }
}
