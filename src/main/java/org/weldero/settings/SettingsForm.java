/*
 * Builds the settings dialog shown by the activator. Its top panel pairs a date-format combo box
 * with an integer field for page records, and its bottom panel puts three flag images over a group
 * of language radio buttons, with OK and Close below. Initial values come from ResourcesImpl ini
 * parameters and the inherited locale, and captions come from the "properties/props" bundle for
 * that locale. The public selected field starts as that locale, and the radio listeners replace
 * it. The activator reads selected, ifRecords and getSelectedDateFormat, and attaches its own
 * listeners to the public buttons.
 */
package org.weldero.settings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.border.EtchedBorder;

import org.weldero.jdialog.JBDialog;
import org.weldero.resources.IResources;
import org.weldero.resources.ResourcesImpl;
import org.weldero.widgets.constants.IWidgetsConstants;
import org.weldero.widgets.numberfields.IntegerField;
import org.osgi.framework.BundleContext;

public class SettingsForm extends JBDialog implements IWidgetsConstants {
	
    private static final long serialVersionUID = 1L;

    /**
     * These are fallback sizes. The constructor overwrites them with a stored window size when one
     * exists, so that the centering step uses the real size.
     */
    private int DEFAULT_WIDTH = 550;
    private int DEFAULT_HEIGHT = 370;

    /**
     * These are public so the activator can attach the OK and Close behaviour.
     */
    public JButton btnOk = null;
    public JButton btnClose = null;

    private ResourceBundle resources = null;

    private JRadioButton radio_ru = null;
    private JRadioButton radio_en = null;
    private JRadioButton radio_de = null;

    private JPanel pnlLocale = null; // панель #2
    private JPanel pnlLocale_img = null;
    
    private JLabel lblDate = null;
    private JLabel lblPages = null;

    private JComboBox<String> cbDate = null;
    public IntegerField ifRecords = null;

    private final String RESOURCES_title = "title";
    private final String RESOURCES_ok = "btn.ok";
    private final String RESOURCES_close = "btn.close";
    private final String RESOURCES_date = "date.format";
    private final String RESOURCES_page = "page.records";
    private final String RESOURCES_loc = "localisation";
    /**
     * Each entry is both a resource key for a radio caption and the selection test: its suffix is
     * compared with the current language, so "lang_en" matches "en".
     */
    private final String[] CAPTIONS = new String[] {"lang_ru","lang_en","lang_de"};

    /**
     * Flags use the same index order as CAPTIONS and the radio buttons: index 0 is Russian, 1
     * English and 2 German.
     */
    private final String[] FLAGS = new String[] {"/images/flag_ru.png","/images/flag_uk.png","/images/flag_de.png"};
    /**
     * Wraps text in HTML so labels, combo items and buttons render in normal rather than bold
     * weight.
     */
    private final String TEMPLATE_label = "<html><span style=\"font-weight:normal\">%s";
    
    /**
     * Array order defines the combo indexes, and index 0 is the default when no stored pattern
     * matches.
     */
    private final String[] DATE_FORMATS = new String[] { "dd.MM.yyyy" ,"dd-MM-yyyy","yyyy.MM.dd","yyyy-MM-dd","dd MMM yyyy"};

    /**
     * Read by the activator on OK. It equals the dialog's locale until a radio button is clicked.
     */
    public Locale selected = null;


    /**
     * Конструктор
     */
    public SettingsForm(BundleContext context) {
        super(context);
        String title = "";
        getRootPane().setWindowDecorationStyle(JRootPane.INFORMATION_DIALOG);
        // Captions follow the inherited locale field, which is the language the dialog opens in.
        resources = ResourceBundle.getBundle("properties/props", locale);
        if (resources != null) {
        	title = resources.getString(RESOURCES_title);
        }
        setTitle(title);
        // читаем настройки формы
        readComponentParams();

        // Размеры окна и раположение по центру
        if (form_dim != null) {
            // A stored size from readComponentParams wins over the defaults. The defaults are
            // overwritten too, so formCentering below centres using the stored size.
            setSize(form_dim);
            DEFAULT_WIDTH = form_dim.width;
            DEFAULT_HEIGHT = form_dim.height;
        } else {
            setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
        IResources rsc = new ResourcesImpl();
        if (rsc != null) {
        	setIconImage(rsc.getAppIcon());
        }
        formCentering(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        setAlwaysOnTop(true);

        // The GUI must be built before the container is filled, because createGUI populates
        // pnlDesk and sets selected.
        createGUI();
        Container container = getContentPane();
        container.add(pnlDesk, BorderLayout.CENTER);
        container.add(createButtons(), BorderLayout.SOUTH);
    }

    /**
     * Создание основной формы 
     */
    private void createGUI() {
		// панель #1
    	super.createDesk();

        // This wrapper keeps the common panel at its preferred height at the top of the desk.
        JPanel pnlNorth = new JPanel(new BorderLayout()); // дополнительная
        
        JPanel pnlCommon = new JPanel(new BorderLayout());
        pnlCommon.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        createPanelPageCommon(pnlCommon);
        pnlNorth.add(pnlCommon, BorderLayout.NORTH);

        // панель #2
        pnlLocale = new JPanel(new BorderLayout());
        pnlLocale_img = new JPanel(new GridBagLayout());
        pnlLocale.add(pnlLocale_img, BorderLayout.SOUTH);
        pnlLocale.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(8,0,5,0),
                BorderFactory.createEtchedBorder(EtchedBorder.RAISED)));
        // Runs after pnlLocale and pnlLocale_img exist, because it adds the label, flags and
        // radios into them.
        createPanelLocale();

        JPanel pnlSouth = new JPanel(new BorderLayout()); // дополнительная
        pnlSouth.add(pnlLocale, BorderLayout.SOUTH);
        
        // Replaces the desk's layout with BorderLayout so the two wrapper panels sit at NORTH and
        // SOUTH.
        pnlDesk.setLayout(new BorderLayout());
        pnlDesk.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 10));
        pnlDesk.add(pnlNorth, BorderLayout.NORTH);
		pnlDesk.add(pnlSouth, BorderLayout.SOUTH);
	}

    /**
     * Обшие
     * @param pnlCommon
     */
    private void createPanelPageCommon(JPanel pnlCommon) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        lblDate = new JLabel(String.format(TEMPLATE_label, resources.getString(RESOURCES_date)));
        lblPages = new JLabel(String.format(TEMPLATE_label, resources.getString(RESOURCES_page)));

        IResources rsc = new ResourcesImpl();

        String date_format = null;
        if (rsc != null) {
        	date_format = rsc.getIniParam("date.format");
        }
        // The loop keeps the index of the last case-insensitive match. For example, a stored
        // "yyyy-mm-dd" selects index 3. A null or unknown pattern never matches and leaves index
        // 0.
        int selected_idx = 0; // default dd.MM.yyyy
        DefaultComboBoxModel<String> modDate = new DefaultComboBoxModel<String>();
        for (int i = 0; i < DATE_FORMATS.length; i++) {
            // Combo items hold the HTML-wrapped text, not the raw pattern. That is why
            // getSelectedDateFormat maps back by index.
            modDate.addElement(String.format(TEMPLATE_label, DATE_FORMATS[i]));
            if (DATE_FORMATS[i].equalsIgnoreCase(date_format))
                selected_idx = i;
        }
        cbDate = new JComboBox<String>(modDate);
        cbDate.setSelectedIndex(selected_idx);

        String page_records = null;
        if (rsc != null) {
        	page_records = rsc.getIniParam("page.records");
        }
        
        /* PageRecords Panel */
        ifRecords = new IntegerField();
        // Integer.valueOf needs the stored value to be a decimal integer string; a null or
        // non-numeric value makes it throw NumberFormatException.
        ifRecords.setValue(Integer.valueOf(page_records));

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // weightx is shared by both columns, so extra width is split between label and control.
        constraints.weightx = 0.8; // чтобы сильно не раздувалось
        constraints.insets = new Insets(3, 8, 3, 8);

        // Grid of two rows by two columns: labels in column 0 and controls in column 1.
        constraints.gridy = 0;
        
        constraints.gridx = 0;
        panel.add(lblDate, constraints);
        constraints.gridx = 1;
        panel.add(cbDate, constraints);
        
        constraints.gridy = 1;
        
        constraints.gridx = 0;
        panel.add(lblPages, constraints);
        constraints.gridx = 1;
        panel.add(ifRecords, constraints);

        pnlCommon.add(panel, BorderLayout.NORTH);
    }

    /**
     * Return selected dateformat name
     * @return selected date format pattern
     */
    public String getSelectedDateFormat() {
    	// Returns the raw pattern for the selected combo index, without the HTML wrapper the item
    	// shows.
    	return DATE_FORMATS[cbDate.getSelectedIndex()];
    }
    
    /**
     * Creates locale panel
     */
    private void createPanelLocale() {
        // default radio button size
        int rb_width = BUTTON_width;
        int rb_height = BUTTON_height;
        float flt_width = 1.0f;
        float flt_height = 1.0f;
        IResources rsc = new ResourcesImpl();
        if (rsc != null) {
        	flt_width = rsc.getFont_ratio_width();
        	flt_height = rsc.getFont_ratio_height();
        	// Sizes scale with the font ratios and are rounded, e.g. a base width of 100 with
        	// ratio 1.25 gives 125.
        	rb_width = Math.round(BUTTON_width * flt_width);
        	rb_height = Math.round(BUTTON_height * flt_height);
        }
        JLabel lblLocale = new JLabel(resources.getString(RESOURCES_loc));
        lblLocale.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 0));
        pnlLocale.add(lblLocale, BorderLayout.NORTH);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;

        // ru flag
        ImageIcon iru = getImage(FLAGS[0]);
        JLabel lbl_ru = new JLabel(iru);
        constraints.gridx = 0;
        // Set once, these insets apply to all three flags in row 0.
        constraints.insets = new Insets(5,5,0,10);
        pnlLocale_img.add(lbl_ru,constraints);
        // en flag
        ImageIcon ien = getImage(FLAGS[1]);
        JLabel lbl_en = new JLabel(ien);
        constraints.gridx = 1;
        pnlLocale_img.add(lbl_en,constraints);
        // de flag
        ImageIcon ide = getImage(FLAGS[2]);
        JLabel lbl_de = new JLabel(ide);
        constraints.gridx = 2;
        pnlLocale_img.add(lbl_de,constraints);

        // Row 1 holds the radio buttons, each under the flag in the same column.
        constraints.gridy = 1;

        ButtonGroup buttonGroups = new ButtonGroup();
        Dimension prefSize = new Dimension(rb_width, rb_height);
        constraints.insets = new Insets(4, 4, 10, 4);
        // When the dialog is in German, the button height stays at the unscaled base value while
        // the width remains scaled.
        if (locale.getLanguage().equalsIgnoreCase("de")) {
        	prefSize = new Dimension(rb_width, BUTTON_height);
        }
        // language ru
        String caption = "";
        // Without a resource bundle the raw key is used as the caption.
        if (resources != null) {
        	caption = String.format(TEMPLATE_label, resources.getString(CAPTIONS[0]));
        } else {
        	caption = CAPTIONS[0];
        }
        radio_ru = new JRadioButton(caption);
        // Preselects the button whose key ends with the current language code. For example, locale
        // "de" selects only radio_de.
        radio_ru.setSelected(CAPTIONS[0].toLowerCase().endsWith(locale.getLanguage()));
        radio_ru.addActionListener(ruListener);
        radio_ru.setPreferredSize(prefSize);
        constraints.gridx = 0;
        pnlLocale_img.add(radio_ru, constraints);
        // The ButtonGroup keeps at most one language selected at a time.
        buttonGroups.add(radio_ru);

        // language en
        if (resources != null) {
        	caption = String.format(TEMPLATE_label, resources.getString(CAPTIONS[1]));
        } else {
        	caption = CAPTIONS[1];
        }
        radio_en = new JRadioButton(caption);
        radio_en.setSelected(CAPTIONS[1].toLowerCase().endsWith(locale.getLanguage()));
        radio_en.addActionListener(enListener);
        radio_en.setPreferredSize(prefSize);
        constraints.gridx = 1;
        pnlLocale_img.add(radio_en, constraints);
        buttonGroups.add(radio_en);

        // language de
        if (resources != null) {
        	caption = String.format(TEMPLATE_label, resources.getString(CAPTIONS[2]));
        } else {
        	caption = CAPTIONS[2];
        }
        radio_de = new JRadioButton(caption);
        radio_de.setSelected(CAPTIONS[2].toLowerCase().endsWith(locale.getLanguage()));
        radio_de.addActionListener(deListener);
        radio_de.setPreferredSize(prefSize);
        constraints.gridx = 2;
        pnlLocale_img.add(radio_de, constraints);
        buttonGroups.add(radio_de);
        
        // default resouce value
        selected = locale;
    }

    /**
     * Create Ok-Close panel
     * @return panel with the buttons
     */
    private JPanel createButtons() {
        String caption = "";
        int btn_width = BUTTON_width;
        int btn_height = BUTTON_height;
        float flt_width = 1.0f;
        float flt_height = 1.0f;
        IResources rsc = new ResourcesImpl();
        if (rsc != null) {
        	flt_width = rsc.getFont_ratio_width();
        	flt_height = rsc.getFont_ratio_height();
        	btn_width = Math.round(BUTTON_width * flt_width);
        	btn_height = Math.round(BUTTON_height * flt_height);
        }

        // One row of two equal cells with a 5-pixel gap, so OK and Close get the same width.
        JPanel panel = new JPanel(new GridLayout(1, 2, 5, 0));
        if (resources != null) {
        	caption = resources.getString(RESOURCES_ok);
        }
        // The caption stays empty when no bundle is loaded.
        btnOk = new JButton(String.format(TEMPLATE_label, caption));
        btnOk.setPreferredSize(new Dimension(btn_width, btn_height));

        caption = "";
        if (resources != null) {
        	caption = resources.getString(RESOURCES_close);
        }
        btnClose = new JButton(String.format(TEMPLATE_label, caption));
        btnClose.setPreferredSize(new Dimension(btn_width, btn_height));

        panel.add(btnOk);
        panel.add(btnClose);

        // FlowLayout.RIGHT pins the button pair to the right edge at its preferred size.
        JPanel flow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        flow.setBorder(BorderFactory.createEmptyBorder(5, 2, 5, 5));
        flow.add(panel);
        return flow;
    }

    /**
     * Each listener stores a fixed language and country. The activator compares only the language
     * part against the saved locale.
     */
    ActionListener ruListener = new ActionListener(){
        public void actionPerformed(ActionEvent event) {
            selected = new Locale("ru","RU");
        }
    };
    
    ActionListener enListener = new ActionListener(){
        public void actionPerformed(ActionEvent event) {
            selected = new Locale("en","US");
        }
    };
    
    ActionListener deListener = new ActionListener(){
        public void actionPerformed(ActionEvent event) {
            selected = new Locale("de","DE");
        }
    };

}
