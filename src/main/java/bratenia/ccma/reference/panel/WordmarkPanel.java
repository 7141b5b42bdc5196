/*
 * Builds a header strip in the panel background colour that shows the wordmark image on a white
 * band.
 */
package bratenia.ccma.reference.panel;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.app.ui.refpanel.ReferencePanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The header image section of the Reference Panel.
 * 
 */
public final class WordmarkPanel extends JPanel
{

    public WordmarkPanel()
    {
        super();

        setOpaque(true);
        setBackground(ReferencePanel.BACKGROUND_COLOR);

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // Anchored north with full weights, the label stays at the top with 30 pixels above it,
        // extra height collects below it, and it stretches across the full width.
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.weightx = 1.0d;
        gbc.weighty = 1.0d;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(30, 0, 0, 0);

        JLabel image = new JLabel(IconLoader.loadIcon("/graphics/refpanel/wordmark.png"));

        // Black one-pixel lines above and below frame the band, with 20 pixels of padding inside
        // at the top and 30 at the bottom.
        image.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.BLACK),
                                                           BorderFactory.createEmptyBorder(20, 0, 30, 0)));

        image.setBackground(Color.WHITE);
        image.setOpaque(true);
        this.add(image, gbc);
    }

}
