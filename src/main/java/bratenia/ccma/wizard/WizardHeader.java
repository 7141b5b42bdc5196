/*
 * Draws the banner at the top of the wizard dialog, showing the current page's title and subtitle
 * as two-line HTML, its icon on the right, and a white-to-gray gradient behind them. A model
 * listener refreshes the banner on each page change and moves a title listener from the old page
 * to the new one, so title changes on the visible page also trigger a refresh. dispose must be
 * called to detach both listeners.
 */
package bratenia.ccma.wizard;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.Border;

/**
 * The banner at the top of the dialog that displays the title and subtitle, as well as the icon.
 */
class WizardHeader extends JPanel {

    // the colors for the background
    private static final Color GRADIENT_START = Color.WHITE;
    /**
     * A light gray end color keeps the gradient subtle against the white start.
     */
    private static final Color GRADIENT_END = new Color(230, 230, 230);
    private final JLabel titleLabel = new JLabel();
    private final JLabel iconLabel = new JLabel();
    private final Wizard wizard;
    private WizardModelListener modelListener;
    private PageListener pageListener;

    WizardHeader(Wizard wizard) {
        super(new BorderLayout());
        Preconditions.checkNotNull(wizard);
        this.wizard = wizard;
        buildLayout();
        bindListeners();
    }

    void dispose() {
        unbindListeners();
    }

    private void bindListeners() {
        pageListener = new NoOpPageListener() {
            @Override
            public void onTitleChanged() {
                WizardHeader.this.refresh();
            }
        };
        modelListener =
                new NoOpWizardModelListener() {
            @Override
            public void onPageChanged(String oldPageId, String newPageId) {
                // The model updates its current page before firing, so refresh already reads the
                // new page here.
                WizardHeader.this.refresh();
                if (oldPageId != null) {
                    // Detaching from the old page leaves the title listener registered only on the
                    // visible page.
                    WizardHeader.this.wizard.getModel().getPage(oldPageId).removeListener(pageListener);
                }
                WizardHeader.this.wizard.getModel().getPage(newPageId).addListener(pageListener);
            }
        };
        wizard.getModel().addListener(modelListener);
    }

    private void unbindListeners() {
        wizard.getModel().removeListener(modelListener);
        wizard.getCurrentPage().removeListener(pageListener);
    }

    private void buildLayout() {
        // The 18-pixel vertical padding around the title sets most of the banner's height.
        final Border labelBorder = BorderFactory.createEmptyBorder(18, 9, 18, 9);
        final Border iconBorder = BorderFactory.createEmptyBorder(9, 9, 9, 9);

        titleLabel.setOpaque(false);
        titleLabel.setBorder(labelBorder);
        add(titleLabel, BorderLayout.CENTER);

        iconLabel.setOpaque(false);
        iconLabel.setBorder(iconBorder);
        add(iconLabel, BorderLayout.EAST);

        JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        separator.setBorder(null);
        add(separator, BorderLayout.SOUTH);
    }

    private void refresh() {
        WizardPage page = wizard.getCurrentPage();
        // The title is bold and the subtitle normal weight on the next line, indented by four
        // non-breaking spaces because plain spaces would collapse in HTML.
        StringBuilder tb =
                new StringBuilder().append("<html><span style=\"font-weight: bold;\">").
                append(page.getTitle()).
                append("</span><br>").
                append("<span style=\"font-weight: normal;\">").
                append("&nbsp;&nbsp;&nbsp;&nbsp;").   // hack to indent from title
                append(page.getSubtitle()).
                append("</span>").
                append("</html>");
        String titleText = tb.toString();
        titleLabel.setText(titleText);
        iconLabel.setIcon(page.getIcon());
    }

    /**
     * Paint the background.
     */
    @Override
    protected void paintComponent(Graphics g) {
        // The gradient runs from the middle of the top edge to the bottom-right corner. For a
        // 400x80 header it goes from white at (200,0) to gray at (400,80), and because
        // GradientPaint is acyclic, the area left of the start stays white.
        GradientPaint gp
                = new GradientPaint(getWidth() / 2, 0, GRADIENT_START, getWidth(), getHeight(), GRADIENT_END);
        Graphics2D g2 = (Graphics2D) g;
        // The previous paint is restored afterwards so later painting on the same Graphics is not
        // tinted by the gradient.
        Paint p = g2.getPaint();
        g2.setPaint(gp);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setPaint(p);
    }
}
