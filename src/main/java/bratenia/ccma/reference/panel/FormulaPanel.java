/*
 * Shows a compound's formula and molecular weight as two rows, with the category captions in a
 * west column and the values in a centre column. updateFromCompound stores the formula, renders it
 * as HTML where each run of digits uses a smaller font, and formats the weight from the compound's
 * classification value; the UNKNOWN compound blanks both values. The formula field is shared with
 * formulaLabel, whose getPlainText override returns the raw text while setText receives the HTML.
 * An "enabled" listener passes the panel's enabled state on to the captions and values.
 */
package bratenia.ccma.reference.panel;

import bratenia.ccma.application.NumberFormats;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.metacompound.MetaCompound;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Format;

import javax.swing.JPanel;

/**
 * Display formula and molecular weight for a reference panel.
 */
public class FormulaPanel extends RefPanelSection {
    /**
     * Read by formulaLabel's getPlainText override; it starts empty, so that label's plain text is
     * empty until a known compound is shown.
     */
    private String formula = "";
    /**
     * Supplies the formula without markup as the label's plain text, while the displayed text is
     * the HTML from markupDigits.
     */
    private final WrappingLabel formulaLabel = new WrappingLabel() {
        @Override protected String getPlainText() {
            return formula;
        }
    };
    private final WrappingLabel weightLabel = new WrappingLabel();
    /**
     * Formats the weight number into its display string.
     */
    private final Format weightFormat = NumberFormats.getWeightFormat();

    public FormulaPanel() {
        setLayout(new BorderLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;
        constraints.insets = defaultInsets;
        // The captions and the values go in separate grid panels, placed west and centre in the
        // BorderLayout.
        JPanel categorySection = new JPanel(new GridBagLayout());
        JPanel descriptionSection = new JPanel(new GridBagLayout());
        categorySection.setOpaque(false);
        descriptionSection.setOpaque(false);

        // Labels occupy the left side.
        final JPanel formulaCategory = new ExpandablePanel(CommonMessages.refPanelForumlaCategoryText$);
        categorySection.add(formulaCategory, constraints);
        final JPanel weightCategory = new ExpandablePanel(CommonMessages.refPanelWeightCategoryText$);
        categorySection.add(weightCategory, constraints);

        // The spacer spans both value rows in column 0, fills vertically and takes weighty 1, so
        // it soaks up extra height; with weightx 0.5 it also takes half the extra width, pushing
        // the values toward the middle.
        JPanel spacerPanel = new JPanel();
        spacerPanel.setOpaque(false);
        // sectionInsets is cloned before left and right are zeroed, so the shared inherited Insets
        // object is not changed.
        constraints.insets = (Insets)sectionInsets.clone();
        constraints.insets.left = 0;
        constraints.insets.right = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 2;
        constraints.weightx = 0.5;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        descriptionSection.add(spacerPanel, constraints);

        // Values go in column 1, rows 0 and 1, filling horizontally and sharing the extra width
        // equally with the spacer.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.weightx = 0.5;
        constraints.gridx = 1;
        constraints.gridy = 0;
        descriptionSection.add(formulaLabel, constraints);
        constraints.gridx = 1;
        constraints.gridy = 1;
        descriptionSection.add(weightLabel, constraints);

        add(categorySection, BorderLayout.WEST);
        add(descriptionSection, BorderLayout.CENTER);

        addPropertyChangeListener("enabled", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                formulaCategory.setEnabled(isEnabled());
                weightCategory.setEnabled(isEnabled());
                formulaLabel.setEnabled(isEnabled());
                weightLabel.setEnabled(isEnabled());
            }
        });
    }

    @Override
    public void updateFromCompound(MetaCompound compound) {
        // MetaCompound.UNKNOWN is checked by reference; that sentinel clears both values instead
        // of reading its formula and weight.
        if (compound != MetaCompound.UNKNOWN) {
            formula = compound.getFormula();
            // The digit markup is sized from the label's current font.
            formulaLabel.setText(markupDigits(formula, formulaLabel.getFont()));
            weightLabel.setText(weightFormat.format(compound.getClassification().getValue()));
        } else {
            formulaLabel.setText("");
            weightLabel.setText("");
        }
    }

    /**
     * Wraps each run of digits in a smaller-font span so formula counts look like subscripts. For
     * example, C6H12O6 with a 12pt font gives C<span 9pt>6&nbsp;</span>H<span
     * 9pt>12&nbsp;</span>O<span 9pt>6, and the final span is left unclosed.
     */
    private static String markupDigits(String text, Font font) {
        Preconditions.checkNotNull(text);
        StringBuffer result = new StringBuffer();
        boolean needClosingTag = false;
        // Digit runs are drawn 3 points smaller than the label font, for example 9pt for a 12pt
        // font.
        final int size = font.getSize() - 3;

        for (Character c : text.toCharArray()) {
            // digitsStarted records whether the previous character was a digit, and needClosingTag
            // whether the current one is.
            boolean digitsStarted = needClosingTag;
            needClosingTag = Character.isDigit(c);

            // A change from non-digit to digit opens a smaller-font span.
            if (!digitsStarted && needClosingTag) {
                result.append("<span style=\"font-size:" + size + "pt;\">");
            }

            // A change from digit to non-digit closes the span and adds a non-breaking space after
            // the count.
            if (digitsStarted && !needClosingTag) {
                result.append("&nbsp;</span>");
            }

            result.append(c);
        }

        // The <html> wrapper makes Swing render the text as HTML instead of showing the tags.
        return "<html>" + result.toString() + "</html>";
    }
}
