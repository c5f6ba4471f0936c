package org.weldero.resources;

import java.awt.Image;
import java.util.Locale;

/**
 * The weldero settings and shared resources.
 */
public interface IResources {

    /**
     * Returns a setting
     * @param name setting key
     * @return stored value, else the default, null when there is none
     */
    String getIniParam(String name);

    /**
     * Stores a setting
     * @param name setting key
     * @param value new value
     */
    void setIniParam(String name, String value);

    /**
     * @return the stored language
     */
    Locale getLocale();

    /**
     * Stores the language
     * @param locale new language
     */
    void setLocale(Locale locale);

    /**
     * @return the application icon
     */
    Image getAppIcon();

    /**
     * @return current font width against the 12-point font of the default sizes
     */
    float getFont_ratio_width();

    /**
     * @return current font height against the 12-point font of the default sizes
     */
    float getFont_ratio_height();
}
