/*
 * Runs the settings bundle. On start it builds the settings dialog and wires its OK and Close
 * buttons and its window-closing event, and every one of these paths hides the dialog and stops
 * this bundle. OK compares the form's values with the values stored through ResourcesImpl and
 * writes only the ones that changed. It then posts EventAdmin events for a changed locale or date
 * format before closing. The inherited context and logService fields are what the later steps use
 * to reach the framework.
 */
package org.weldero.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import org.weldero.jdialog.JBDialogActivator;
import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventAdmin;

/**
 * The Bundle activator for the weldero setting bundle.
 */
public class SettingsActivator extends JBDialogActivator {

	private SettingsForm form = null;

	@Override
	public void start(BundleContext context) throws Exception {
		// The superclass start runs first, so inherited state is in place before the form uses it.
		super.start(context);
		// This only affects dialogs created after the call, so it must come before the
		// SettingsForm constructor.
		JDialog.setDefaultLookAndFeelDecorated(true);
        form = new SettingsForm(context);
        // The window close button hides the form and stops the bundle. Unlike closeForm it does
        // not dispose the dialog, and a failed stop is only printed.
        form.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent we) {
                form.setVisible(false);
                try {
                    context.getBundle().stop();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        });
        // okListener and closeListener are instance fields initialised when the activator is
        // constructed, so both are already set when start attaches them here.
        form.btnOk.addActionListener(okListener);
        form.btnClose.addActionListener(closeListener);
        form.repaint();
        form.setVisible(true);
	}

	
    private void closeForm() {
        form.setVisible(false);
        // dispose runs after hiding to free the dialog's native resources. Any exception from
        // stopping the bundle is swallowed, so a closing path always ends quietly.
        form.dispose();
        try {
            context.getBundle().stop();
        } catch (Exception e) {
        	// nothing to process
        }
    }

    /**
     * Close the dialog without saving
     */
    ActionListener closeListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            closeForm();
        }
    };

    /**
     * Save custom settings and close the dialog
     */
    ActionListener okListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            IResources resources = new ResourcesImpl();
            // page records
            if (!form.ifRecords.getText().isEmpty() && !resources.getIniParam("page.records").equalsIgnoreCase(form.ifRecords.getText())) {
                resources.setIniParam("page.records", form.ifRecords.getText());
            }
            // locale
            boolean event_locale = false;
            boolean event_dt_fmt = false;
            // Locales are compared by language only. For example, a stored en_GB and a selected
            // en_US count as unchanged, and nothing is saved.
            if (!resources.getLocale().getLanguage().equalsIgnoreCase(form.selected.getLanguage())) {
                resources.setLocale(form.selected);
                event_locale = true;
            }
            // date format
            String dateformat = resources.getIniParam("date.format");
            // A missing stored pattern counts as a change, so the selected pattern is saved and
            // its event flagged.
            if (dateformat == null || !dateformat.equalsIgnoreCase(form.getSelectedDateFormat())) {
                resources.setIniParam("date.format", form.getSelectedDateFormat());
                event_dt_fmt = true;
            }
            // send event
            sendEventAdmin(event_locale, event_dt_fmt);
            // Events go out before the form is closed and the bundle stopped.
            closeForm();
        }
    };

    /**
     * send EventAdmin message
     * @param event_locale send locale event
     * @param event_dt_fmt send date format event
     */
    private void sendEventAdmin(boolean event_locale, boolean event_dt_fmt) {
        ServiceReference<?> ref = context.getServiceReference(EventAdmin.class.getName());
        // The publisher is null when EventAdmin is unavailable; then no events are sent and no
        // service is released.
        SettingsEventPublisher publisher = getPublisher(ref);
        if (publisher != null) {
            if (event_locale) {
                publisher.sendLocaleEvent(form.selected);
            }
            if (event_dt_fmt) {
                publisher.sendDateFormatEvent(form.getSelectedDateFormat());
            }
            // This release pairs with the getService call in getPublisher, which succeeded
            // whenever the publisher is non-null.
            context.ungetService(ref);
        }
    }

    /**
     * return SettingsEventPublisher object
     * @param ref ServiceReference to EventAdmin
     * @return SettingsEventPublisher for EventAdmin
     */
    private SettingsEventPublisher getPublisher(ServiceReference<?> ref) {
        SettingsEventPublisher publisher = null;
        if (ref != null) {
            // The service can be gone even when its reference exists, so the result is checked
            // before the publisher is built.
            EventAdmin eventAdmin = (EventAdmin) context.getService(ref);
            if (eventAdmin != null) {
                publisher = new SettingsEventPublisher(eventAdmin, logService);
            }
        }
        return publisher;
    }

    /**
     * Save settings dialog parameters
     */
    public void saveComponentParams() {
        // Does nothing before start has created the form.
        if (form != null) {
            form.saveComponentParams();
        }
    }

	
}
