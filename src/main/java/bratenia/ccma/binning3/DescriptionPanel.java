/*
 * Titled panel that shows a caller-supplied label at its top; both binning wizard steps use it to
 * show the description of the current choice.
 */
package bratenia.ccma.binning3;

import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.util.ImageUtils;

import com.google.common.base.Preconditions;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

class DescriptionPanel extends JPanel {
   public DescriptionPanel(JLabel label) {
      super(new BorderLayout());
      Preconditions.checkNotNull(label);

      setBorder(ImageUtils.createTitledBorder(ProfilerMessages.binningWizDescriptionLabelText$));
      // The padding keeps the text off the titled border; the panel prefers 350 by 80 pixels.
      label.setBorder(BorderFactory.createEmptyBorder(3, 10, 10, 10));
      add(label, BorderLayout.NORTH);
      setPreferredSize(new Dimension(350, 80));
   }
}
