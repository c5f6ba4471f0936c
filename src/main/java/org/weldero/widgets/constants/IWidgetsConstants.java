package org.weldero.widgets.constants;

/**
 * Sizes shared by the weldero widgets.
 */
public interface IWidgetsConstants {

    /** default button width for a 12-point font */
    int BUTTON_width = 100;
    /** default button height for a 12-point font */
    int BUTTON_height = 24;
}
