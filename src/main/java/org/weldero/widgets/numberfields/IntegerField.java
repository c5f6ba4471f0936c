package org.weldero.widgets.numberfields;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Text field for whole numbers: other text is not kept.
 */
public class IntegerField extends JTextField {

    private static final long serialVersionUID = 1L;

    public IntegerField() {
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException {
                // The whole insertion is dropped if any character is not a digit: pasting "4a"
                // adds nothing. No minus sign gets through, and "" passes, so the field can be
                // emptied.
                if (text == null || text.matches("\\d*")) {
                    super.replace(fb, offset, length, text, attrs);
                }
            }
        });
    }

    /**
     * Shows the value
     * @param value whole number, null for none
     */
    public void setValue(Integer value) {
        // A negative value carries a minus sign, which the filter does not let through.
        setText(value == null ? "" : value.toString());
    }
}
