package org.weldero.jdialog;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Bundle activator of a weldero dialog bundle: the dialog's parameters are
 * saved when the bundle stops.
 */
public abstract class JBDialogActivator implements BundleActivator {

    protected BundleContext context = null;
    protected LogService logService = null;

    @Override
    public void start(BundleContext context) throws Exception {
        this.context = context;
        // The LogService is optional: with none registered, logService stays null, so users must
        // check it.
        ServiceReference<LogService> ref = context.getServiceReference(LogService.class);
        if (ref != null) {
            logService = context.getService(ref);
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Runs on every bundle stop, including framework shutdown, so the size is stored however
        // the bundle ends.
        saveComponentParams();
    }

    /**
     * Save the dialog parameters
     */
    public abstract void saveComponentParams();
}
