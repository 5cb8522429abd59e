package com.zallador.plm.sd.introspect;

import com.wm.distman.install.DebugLog;
import com.wm.distman.install.InstallerAccessIntrospection;

import java.util.Collections;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Posts an inventory change event through EventAdmin when asked to, and on each run when the
 * installation's products changed since the run before.
 */
public class Updater extends java.util.TimerTask {

    /** Topic of the inventory change event. */
    public static final String INVENTORY_CHANGE_TOPIC = "com/zallador/plm/sd/introspect/INVENTORY_CHANGED";

    private final BundleContext context;
    private final InstallerAccessIntrospection installerAccess;
    private Set<String> lastProducts;

    public Updater(BundleContext context, InstallerAccessIntrospection installerAccess) {
        this.context = context;
        this.installerAccess = installerAccess;
    }

    /** The first run only records the products. */
    @Override
    public synchronized void run() {
        Set<String> products = installerAccess.getInstallerProductProps().getRemoteEnabledProductsSet();
        if (lastProducts != null && !lastProducts.equals(products)) {
            sendInventoryChangeEvent();
        }
        lastProducts = products;
    }

    /** Does nothing but log when no EventAdmin is registered. */
    public void sendInventoryChangeEvent() {
        ServiceReference<EventAdmin> reference = context.getServiceReference(EventAdmin.class);
        EventAdmin eventAdmin = reference != null ? context.getService(reference) : null;
        if (eventAdmin == null) {
            DebugLog.debug(13, "No EventAdmin available, inventory change event not sent.");
            return;
        }
        try {
            eventAdmin.postEvent(new Event(INVENTORY_CHANGE_TOPIC,
                    Collections.singletonMap("installDir", installerAccess.getInstallDir())));
        } finally {
            context.ungetService(reference);
        }
    }
}
