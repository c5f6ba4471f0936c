/*
 * Runs the settings bundle inside an embedded Felix framework, next to the Felix EventAdmin and
 * Log bundles, and drives its Swing dialog on the event dispatch thread. startFelix gives each
 * test a fresh temporary ini file and bundle cache. Weldero events reach the events queue through
 * a handler on the system context, and INFO log messages are read back through LogReaderService.
 * Tests find the dialog among the visible windows and its widgets by type and form order, so
 * stopFelix disposes every window to keep one test's dialog out of the next.
 */
package org.weldero.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;

/**
 * The bundle's jobs, run in an embedded Felix with its EventAdmin and Log.
 */
public class SettingsBundleIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the handler registered in startFelix, in the order events arrive. Tests take them
     * with timed polls, so a missing event fails the test instead of blocking it.
     */
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
    private Felix felix;
    private BundleContext system;
    private Bundle settings;
    private File ini;

    @Before
    public void startFelix() throws Exception {
        ini = new File(tmp.getRoot(), "weldero.ini");
        // Set before any bundle starts, so a ResourcesImpl built inside the settings bundle reads
        // and writes this temporary file instead of the one in the user's home.
        System.setProperty("weldero.ini", ini.getPath());
        Map<String, Object> config = new HashMap<String, Object>();
        // A fresh bundle cache per test, so no installed bundle or its state survives from an
        // earlier run.
        config.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder("cache").getPath());
        // The system bundle exports the event and log packages, so the installed bundles wire to
        // the same Event, EventAdmin and LogService classes this test loads from its classpath.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.1,"
                + "org.osgi.service.log;version=1.5.0,org.osgi.service.log.admin;version=1.0.0");
        config.put("org.osgi.service.log.admin.loglevel", "INFO");
        felix = new Felix(config);
        felix.start();
        system = felix.getBundleContext();
        system.installBundle(jar("org.apache.felix.eventadmin")).start();
        system.installBundle(jar("org.apache.felix.log")).start();
        // Installed but not started. Each test starts it when it needs the dialog, and may start
        // it again once the dialog has left it RESOLVED.
        settings = system.installBundle(jar("org.weldero.settings"));
        EventHandler handler = new EventHandler() {
            public void handleEvent(Event event) {
                events.add(event);
            }
        };
        // The wildcard topic delivers every event under weldero/ to the queue.
        system.registerService(EventHandler.class, handler,
                new Hashtable<String, Object>(Collections.singletonMap(EventConstants.EVENT_TOPIC, "weldero/*")));
    }

    @After
    public void stopFelix() throws Exception {
        felix.stop();
        felix.waitForStop(10000);
        // Disposing every window keeps dialog() from finding a visible dialog left over from this
        // test.
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
    }

    @Test
    public void startOpensTheDialogWithTheStoredSettings() throws Exception {
        settings.start();
        JDialog dialog = dialog();
        assertEquals("Settings", dialog.getTitle());
        // With no ini file yet, the form shows the defaults: the first date format, 20 records and
        // the second radio button.
        assertEquals(0, find(dialog, JComboBox.class).get(0).getSelectedIndex());
        assertEquals("20", records(dialog).getText());
        assertTrue(find(dialog, JRadioButton.class).get(1).isSelected());
        // Close leaves the bundle RESOLVED, so the start below runs the activator again and
        // rereads the file.
        click(dialog, "btnClose");

        Properties stored = stored();
        // de-DE is what the third radio button stores, as okStoresTheChangesAndPostsTheirEvents
        // shows; yyyy-MM-dd is expected at combo index 3.
        stored.setProperty("locale", "de-DE");
        stored.setProperty("date.format", "yyyy-MM-dd");
        stored.setProperty("page.records", "33");
        try (OutputStream out = new FileOutputStream(ini)) {
            stored.store(out, null);
        }
        settings.start();
        dialog = dialog();
        assertEquals("Einstellungen", dialog.getTitle());
        assertEquals(3, find(dialog, JComboBox.class).get(0).getSelectedIndex());
        assertEquals("33", records(dialog).getText());
        assertTrue(find(dialog, JRadioButton.class).get(2).isSelected());
    }

    @Test
    public void okStoresTheChangesAndPostsTheirEvents() throws Exception {
        settings.start();
        JDialog dialog = dialog();
        // Widgets are changed on the event dispatch thread, and invokeAndWait returns only once
        // the changes are made, so the click below sees them.
        onEdt(() -> {
            find(dialog, JRadioButton.class).get(2).doClick();
            find(dialog, JComboBox.class).get(0).setSelectedIndex(4);
            records(dialog).setText("42");
        });
        click(dialog, "btnOk");

        Properties stored = stored();
        // The file holds what the form showed on OK: the third radio button's de-DE, combo index
        // 4's format and the typed count.
        assertEquals("de-DE", stored.getProperty("locale"));
        assertEquals("dd MMM yyyy", stored.getProperty("date.format"));
        assertEquals("42", stored.getProperty("page.records"));
        // The locale event is expected before the date format event. Each poll waits up to five
        // seconds, since EventAdmin may deliver on another thread.
        Event event = events.poll(5, TimeUnit.SECONDS);
        assertEquals("weldero/LocaleEvent", event.getTopic());
        assertEquals(Locale.GERMANY, event.getProperty("locale"));
        event = events.poll(5, TimeUnit.SECONDS);
        assertEquals("weldero/DateFormatEvent", event.getTopic());
        assertEquals("dd MMM yyyy", event.getProperty("date.format"));
        String logged = infoLog();
        // The publisher logs each send at INFO, with the date format's value after ' : '.
        assertTrue(logged.contains("send 'weldero/LocaleEvent'"));
        assertTrue(logged.contains("send 'weldero/DateFormatEvent' : dd MMM yyyy"));
        assertFalse(dialog.isVisible());
        // OK hides the dialog and leaves the bundle RESOLVED, which lets the next start run the
        // activator again.
        assertEquals(Bundle.RESOLVED, settings.getState());

        // nothing changed: no event
        settings.start();
        click(dialog(), "btnOk");
        assertNull(events.poll(1, TimeUnit.SECONDS));
        assertEquals(Bundle.RESOLVED, settings.getState());

        // an emptied records field keeps the stored count
        settings.start();
        onEdt(() -> records(dialog()).setText(""));
        click(dialog(), "btnOk");
        // A fresh start rereads the file, so the field shows what OK stored.
        settings.start();
        assertEquals("42", records(dialog()).getText());
    }

    @Test
    public void closeAndClosingTheWindowStoreAndPostNothing() throws Exception {
        settings.start();
        JDialog dialog = dialog();
        onEdt(() -> {
            find(dialog, JRadioButton.class).get(0).doClick();
            records(dialog).setText("7");
        });
        click(dialog, "btnClose");
        assertFalse(dialog.isVisible());
        assertEquals(Bundle.RESOLVED, settings.getState());

        settings.start();
        JDialog again = dialog();
        onEdt(() -> {
            find(again, JRadioButton.class).get(0).doClick();
            // Dispatching WINDOW_CLOSING acts like the window's close box, and the test expects it
            // to end the same way as Close.
            again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING));
        });
        assertFalse(again.isVisible());
        assertEquals(Bundle.RESOLVED, settings.getState());

        Properties stored = stored();
        // Neither path wrote these keys. stored() gives an empty table when no file exists, so
        // these checks also pass if nothing was written at all.
        assertNull(stored.getProperty("locale"));
        assertNull(stored.getProperty("page.records"));
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void stopStoresTheSizeTheNextStartOpensAt() throws Exception {
        settings.start();
        JDialog dialog = dialog();
        new Robot().waitForIdle(); // the window is shown and sized before it is resized
        onEdt(() -> dialog.setSize(640, 420));
        // Stopping the bundle runs the activator's stop, and its saveComponentParams writes the
        // size keys.
        settings.stop();
        // The old dialog is disposed after stop, so dialog() below finds only the new one.
        onEdt(() -> dialog.dispose());

        settings.start();
        JDialog again = dialog();
        assertEquals(new Dimension(640, 420), again.getSize());
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The new dialog is centred: on a 1920 by 1080 screen that is ((1920 - 640) / 2, (1080 -
        // 420) / 2) = (640, 330).
        assertEquals(new Point((screen.width - 640) / 2, (screen.height - 420) / 2), again.getLocation());
    }

    @Test
    public void publisherPostsAndLogsTheSettingsEvents() throws Exception {
        // Loaded through the bundle, so the class comes from the bundle's own class loader and is
        // used through reflection.
        Class<?> type = settings.loadClass("org.weldero.settings.SettingsEventPublisher");
        Constructor<?> constructor = type.getConstructor(EventAdmin.class, LogService.class);
        EventAdmin admin = system.getService(system.getServiceReference(EventAdmin.class));
        LogService log = system.getService(system.getServiceReference(LogService.class));
        Object publisher = constructor.newInstance(admin, log);
        type.getMethod("sendLocaleEvent", Locale.class).invoke(publisher, Locale.GERMANY);
        type.getMethod("sendDateFormatEvent", String.class).invoke(publisher, "yyyy-MM-dd");
        type.getMethod("sendPageRecordsEvent", int.class).invoke(publisher, 50);
        // a null LogService is allowed
        type.getMethod("sendPageRecordsEvent", int.class).invoke(constructor.newInstance(admin, null), 60);

        assertEquals(Locale.GERMANY, events.poll(5, TimeUnit.SECONDS).getProperty("locale"));
        assertEquals("yyyy-MM-dd", events.poll(5, TimeUnit.SECONDS).getProperty("date.format"));
        Event event = events.poll(5, TimeUnit.SECONDS);
        assertEquals("weldero/PageRecordsEvent", event.getTopic());
        // The count travels as an Integer property; assertEquals boxes 50 to compare it.
        assertEquals(50, event.getProperty("page.records"));
        // The publisher built with a null LogService still posts its event.
        assertEquals(60, events.poll(5, TimeUnit.SECONDS).getProperty("page.records"));
        String logged = infoLog();
        assertTrue(logged.contains("send 'weldero/LocaleEvent'"));
        assertTrue(logged.contains("send 'weldero/DateFormatEvent' : yyyy-MM-dd"));
        assertTrue(logged.contains("send 'weldero/PageRecordsEvent' : 50"));
    }

    @Test
    public void recordsFieldKeepsWholeNumbersOnly() throws Exception {
        settings.start();
        JTextField records = records(dialog());
        onEdt(() -> {
            // selectAll makes the first replacement overwrite the shown count, giving 45. The
            // later 'x' is refused as not a whole number, so the text stays 45.
            records.selectAll();
            records.replaceSelection("45");
            records.replaceSelection("x");
        });
        assertEquals("45", records.getText());
    }

    private static String jar(String name) {
        return new File("target/felix/bundle/" + name + ".jar").toURI().toString();
    }

    /** the settings dialog on the screen */
    private static JDialog dialog() {
        // Returns the first visible JDialog in the order Window.getWindows gives, which is why
        // stopFelix disposes all windows.
        for (Window window : Window.getWindows()) {
            if (window.isVisible() && window instanceof JDialog) {
                return (JDialog) window;
            }
        }
        throw new AssertionError("no dialog");
    }

    private static JTextField records(JDialog dialog) {
        return find(dialog, JTextField.class).get(0);
    }

    /** the components of a type, in the order of the form */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            // A match is added and not searched further. Any other container is searched
            // depth-first, so the list keeps the order of the component tree.
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            } else if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    private static void click(JDialog dialog, String button) throws Exception {
        // getField reads a public field of the dialog's class by name, such as btnOk or btnClose;
        // a missing name throws NoSuchFieldException.
        JButton field = (JButton) dialog.getClass().getField(button).get(dialog);
        onEdt(() -> field.doClick());
    }

    private static void onEdt(Runnable action) throws Exception {
        // invokeAndWait blocks until the action has run on the event dispatch thread and rethrows
        // its failure wrapped in InvocationTargetException. It must not be called from that
        // thread.
        SwingUtilities.invokeAndWait(action);
    }

    private Properties stored() throws Exception {
        Properties stored = new Properties();
        // Reads the file as written, without the bundle's defaults, and returns an empty table
        // when there is no file yet.
        if (ini.isFile()) {
            try (InputStream in = new FileInputStream(ini)) {
                stored.load(in);
            }
        }
        return stored;
    }

    /** the messages logged at INFO */
    private String infoLog() {
        LogReaderService reader = system.getService(system.getServiceReference(LogReaderService.class));
        StringBuilder messages = new StringBuilder();
        // getLog enumerates the entries the log service has kept; only the INFO messages are
        // joined, one per line.
        for (LogEntry entry : Collections.list(reader.getLog())) {
            if (entry.getLogLevel() == LogLevel.INFO) {
                messages.append(entry.getMessage()).append('\n');
            }
        }
        return messages.toString();
    }
}
