/*
 * Keeps the weldero settings as key/value pairs in one ini file, layered over defaults read from
 * the classpath, and derives the language and a font scale from them. Each instance reads the file
 * once, in its constructor. Every setIniParam writes the instance's whole table back at once, so
 * instances built later see the change but one already built does not.
 */
package org.weldero.resources;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * The weldero settings, kept in one ini file: the one the system property
 * weldero.ini names, else .weldero/weldero.ini in the user's home.
 * Keys missing from the file come from the defaults of the bundle.
 */
public class ResourcesImpl implements IResources {

    /**
     * Classpath resources: the leading slash resolves them from the classpath root, not from this
     * class's package.
     */
    private final String DEFAULTS = "/properties/defaults.properties";
    private final String ICON = "/images/weldero.png";
    private final String KEY_locale = "locale";
    private final float FONT_size = 12f; // the font the default sizes were made for

    private final File file;
    /**
     * Holds the keys from the file and those set here. The defaults answer only for missing keys
     * and are never written back, because store writes this table alone.
     */
    private final Properties ini;

    public ResourcesImpl() {
        String path = System.getProperty("weldero.ini");
        file = path != null ? new File(path) : new File(System.getProperty("user.home"), ".weldero/weldero.ini");
        Properties defaults = new Properties();
        ini = new Properties(defaults);
        // The stored file is read only after the defaults load without an error. An IOException in
        // either is printed and leaves only the keys read so far.
        try (InputStream in = getClass().getResourceAsStream(DEFAULTS)) {
            defaults.load(in);
            if (file.isFile()) {
                try (InputStream stored = new FileInputStream(file)) {
                    ini.load(stored);
                }
            }
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    public String getIniParam(String name) {
        return ini.getProperty(name);
    }

    public void setIniParam(String name, String value) {
        ini.setProperty(name, value);
        // getAbsoluteFile gives a bare relative name such as weldero.ini a parent directory, where
        // getParentFile would otherwise return null.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            ini.store(out, "weldero");
        } catch (IOException e) {
            System.out.println(e.getMessage());
        }
    }

    public Locale getLocale() {
        // The tag is the stored text, for example "de-DE", which gives Locale.GERMANY.
        return Locale.forLanguageTag(getIniParam(KEY_locale));
    }

    public void setLocale(Locale locale) {
        setIniParam(KEY_locale, locale.toLanguageTag());
    }

    public Image getAppIcon() {
        return new ImageIcon(getClass().getResource(ICON)).getImage();
    }

    public float getFont_ratio_width() {
        // a font scales evenly
        return getFont_ratio_height();
    }

    public float getFont_ratio_height() {
        // Example: a 15-point button font gives 15 / 12 = 1.25.
        return UIManager.getFont("Button.font").getSize2D() / FONT_size;
    }
}
