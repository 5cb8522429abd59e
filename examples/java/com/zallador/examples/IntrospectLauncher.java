/*
 * Embeds a Felix framework and installs EventAdmin, a JSON library and the add-on jar. It then
 * calls each query of the add-on's InstallerService by reflection and prints each result. main
 * builds the framework configuration and stops the framework in finally; run does the work inside
 * it. A handler this class registers on the inventory change topic prints the events. Stopping the
 * add-on bundle at the end lets the second registration check show its services going away.
 */
package com.zallador.examples;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Starts Felix with the introspection bundle; the first argument names the installation folder
 * (framework property com.zallador.install.root, unset without it). Queries the bundle's
 * InstallerService as a consumer would, prints the inventory change events received while it
 * waits (the seconds of the second argument, 1 by default), then stops the bundle.
 * Run from the project folder after mvn package.
 */
public class IntrospectLauncher {

    private static final String SERVICE = "com.zallador.plm.sd.introspect.InstallerService";
    private static final String ACCESS = "com.wm.distman.install.IInstallerAccess";
    private static final String TOPIC = "com/zallador/plm/sd/introspect/INVENTORY_CHANGED";

    /**
     * Set once in run from the first InstallerService reference; query needs it set before any
     * call.
     */
    private static Object service;

    public static void main(String[] args) throws Exception {
        Path temp = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), "introspect-felix"));
        // Copied into a HashMap because Map.of is immutable and the install root may still be
        // added. Storage is cleared on the framework's first initialization, so each run starts
        // with no bundles left from the last.
        Map<String, String> config = new HashMap<>(Map.of(
                "org.osgi.framework.storage", temp.resolve("cache").toString(),
                "org.osgi.framework.storage.clean", "onFirstInit",
                // The system bundle exports the event API, so this class and EventAdmin share its classes.
                "org.osgi.framework.system.packages.extra", "org.osgi.service.event;version=1.4.1"));
        if (args.length > 0) {
            config.put("com.zallador.install.root", new File(args[0]).getAbsolutePath());
        }
        Framework felix = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        felix.start();
        try {
            run(felix.getBundleContext(), temp, args.length > 1 ? Long.parseLong(args[1]) : 1);
        } catch (BundleException e) {
            System.out.println(e.getMessage() + " " + e.getCause());
        } finally {
            felix.stop();
            // waitForStop(0) waits with no time limit, so main returns only after the framework
            // has fully stopped.
            felix.waitForStop(0);
        }
    }

    private static void run(BundleContext context, Path temp, long waitSeconds) throws Exception {
        // Registered before the bundles are installed, so the handler is in place when EventAdmin
        // starts delivering the topic.
        context.registerService(EventHandler.class, event -> System.out.println("event received: "
                + event.getTopic() + " installDir=" + event.getProperty("installDir")),
                new Hashtable<>(Map.of(EventConstants.EVENT_TOPIC, TOPIC)));
        File jar = new File("target/installer-addon-1.0.0-SNAPSHOT.jar");
        Bundle bundle = null;
        // Installed and started in list order, so EventAdmin and the JSON bundle are active before
        // the add-on; after the loop, bundle holds the add-on's bundle.
        for (File file : List.of(new File("target/lib/org.apache.felix.eventadmin-1.6.4.jar"),
                new File("target/lib/json-20250517.jar"), jar)) {
            bundle = context.installBundle(file.toURI().toString());
            bundle.start();
        }
        File root = new File(context.getProperty("com.zallador.install.root"));

        // The bundle's own class loader defines the service type, so its methods are called by name.
        service = context.getService(context.getAllServiceReferences(SERVICE, null)[0]);
        registered(context);
        // Walks suites, then the servers of each suite, then the releases of each server; String[]
        // results are cast to Object[] to iterate them.
        for (Object suite : (Object[]) query("getServerSuiteVersions")) {
            for (Object server : (Object[]) query("getServers", suite)) {
                query("getReleasesFromServer", server);
            }
        }
        query("getCurrentOSPlatformString");
        for (Object platform : (Object[]) query("getKnownOSPlatformStrings")) {
            query("getOSPlatformDescription", platform);
        }
        File installed = new File(root, "install/installed.properties");
        call(query("getImageReader", installed), "getImageFile");
        call(query("getInstallerAccess"), "getInstallDir");
        query("getInstallVar", "InstallProducts");
        query("calcMd5", installed, true);
        query("calcMd5", installed, false);
        // call matches on name and argument count, so two arguments select the overload without
        // fixes and three select the one with fix names.
        query("generateInstallScript", List.of("demo/P1"), "image.zip");
        String script = (String) query("generateInstallScript", List.of("demo/P1", "demo/P2"), List.of("fix1"), "image.zip");
        // Written to installer.script in the temp folder, which createInstaller then names as the
        // -readScript file of the new access object.
        Files.writeString(temp.resolve("installer.script"), script);
        Object installer = query("createInstaller", jar.toURI(), temp.toFile());
        call(call(installer, "getInstallerProductProps"), "getRemoteEnabledProductsSet");
        call(query("getMagicNumbersHelper"), "isExecutable", installed);
        query("sendInventoryChangeEvent");

        // Gives EventAdmin time to deliver the event posted just before, since postEvent is
        // asynchronous; an argument of 3 waits 3000 ms.
        Thread.sleep(1000 * waitSeconds);
        bundle.stop();
        System.out.println("bundle stopped");
        // Stopping a bundle unregisters its services, so this second check shows which names went
        // away.
        registered(context);
    }

    private static void registered(BundleContext context) throws Exception {
        for (String name : List.of(SERVICE, ACCESS)) {
            System.out.println(name + " registered: " + (context.getAllServiceReferences(name, null) != null));
        }
    }

    private static Object query(String name, Object... args) throws Exception {
        return call(service, name, args);
    }

    /** Calls the public method of that name and argument count, and prints the result. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object result = method.invoke(target, args);
                // Arrays print their elements; anything else, null included, goes through
                // String.valueOf.
                String text = result instanceof Object[] ? Arrays.toString((Object[]) result) : String.valueOf(result);
                System.out.println(name + Arrays.toString(args) + " = " + text);
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
