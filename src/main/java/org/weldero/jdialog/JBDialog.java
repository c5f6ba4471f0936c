package org.weldero.jdialog;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.osgi.framework.BundleContext;

/**
 * Dialog of a weldero bundle: the stored language and size, the desk panel
 * and the bundle's images.
 */
public class JBDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final BundleContext context;

    protected Locale locale = null;
    protected Dimension form_dim = null;
    protected JPanel pnlDesk = null;

    public JBDialog(BundleContext context) {
        this.context = context;
        // The language is read once here, so a later setLocale does not reach a dialog that
        // already exists.
        locale = new ResourcesImpl().getLocale();
    }

    /**
     * Creates the desk panel
     */
    protected void createDesk() {
        pnlDesk = new JPanel();
    }

    /**
     * Reads the stored dialog size into form_dim
     */
    public void readComponentParams() {
        IResources resources = new ResourcesImpl();
        // Keys use the runtime class name, so each subclass keeps its own size, e.g. "Foo.width"
        // and "Foo.height" for a class Foo.
        String width = resources.getIniParam(getClass().getName() + ".width");
        String height = resources.getIniParam(getClass().getName() + ".height");
        // form_dim stays null unless both keys exist; parseInt throws NumberFormatException on a
        // stored value that is not a whole number.
        if (width != null && height != null) {
            form_dim = new Dimension(Integer.parseInt(width), Integer.parseInt(height));
        }
    }

    /**
     * Stores the dialog size
     */
    public void saveComponentParams() {
        IResources resources = new ResourcesImpl();
        // Each setIniParam rewrites the whole file, so saving writes it twice.
        resources.setIniParam(getClass().getName() + ".width", String.valueOf(getWidth()));
        resources.setIniParam(getClass().getName() + ".height", String.valueOf(getHeight()));
    }

    /**
     * Centres the dialog on the screen
     * @param width dialog width
     * @param height dialog height
     */
    protected void formCentering(int width, int height) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Integer division: a 1920x1080 screen and a 640x420 dialog give (640, 330). A dialog
        // larger than the screen gets a negative position.
        setLocation((screen.width - width) / 2, (screen.height - height) / 2);
    }

    /**
     * @param path image path in the bundle
     * @return the image
     */
    protected ImageIcon getImage(String path) {
        return new ImageIcon(context.getBundle().getResource(path));
    }
}
