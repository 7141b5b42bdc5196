/*
 * Wizard page where the user picks whether imported reference packs replace the existing ones or
 * merge with them. The constructor only lays out the label and the two mutually exclusive radio
 * buttons. Once the wizard is shown, listeners are installed and the page syncs with the model. A
 * click then writes the choice to the model. Changes to usingRefComps, refPackPrints or
 * replaceRefComps redraw the selection and the Next state. release removes both listeners.
 */
package bratenia.ccma.d.addcomps;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.libman.Messages;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class MergeReplaceStep extends WizardPage {

  private final JRadioButton replaceButton = new JRadioButton(Messages.addCompsWiz1bReplaceChoice$);
  private final JRadioButton mergeButton = new JRadioButton(Messages.addCompsWiz1bMergeChoice$);
  private final ExclusiveButtonGroup choiceGroup = new ExclusiveButtonGroup(replaceButton, mergeButton);

  private StateListener refreshListener;
  private ActionListener choiceListener;

  public MergeReplaceStep(final AddCompsWizard wizard) {
    super("mergeReplaceRefCompsStep",
          wizard,
          Messages.addCompsWiz1bTitle$,
          Messages.addCompsWiz1bSummary$);

    layoutComponents();
    // Listener setup and the first sync wait until the wizard is shown, so the model is read at
    // that point rather than during construction.
    getWizard().runWhenShown(new Runnable() {

      @Override
      public void run() {
        installListeners();
        updateSelection();
      }
    });
  }

  private void layoutComponents() {
    setLayout(new GridBagLayout());

    final GridBagConstraints constraints = new GridBagConstraints();
    // The bottom inset of 25 separates the label from the buttons. REMAINDER puts each added
    // component on its own row.
    constraints.insets = new Insets(0, 0, 25, 0);
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    add(new JLabel(Messages.printf(Messages.addCompsWiz1bMergeReplaceLabelTxt$, BuildInfo.getCompanyName())), constraints);

    final JPanel buttonPanel = new JPanel(new GridBagLayout());

    constraints.insets = new Insets(0, 0, 5, 0);
    // weightx 1 with a WEST anchor left-aligns both buttons inside their panel. The constraints
    // are reset before the panel itself is added centred.
    constraints.weightx = 1;
    constraints.anchor = GridBagConstraints.WEST;
    buttonPanel.add(replaceButton, constraints);
    buttonPanel.add(mergeButton, constraints);

    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.weightx = 0;
    constraints.anchor = GridBagConstraints.CENTER;
    add(buttonPanel, constraints);
  }

  @Override
  protected void release() {
    removeListeners();
  }

  private void installListeners() {
    CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
    choiceListener = new ActionListener() {

      @Override
      public void actionPerformed(final ActionEvent theEvent) {
        // A selected replace button stores true, and any other selection stores false, which means
        // merge.
        model.setReplaceRefComps(choiceGroup.isSelected(replaceButton));
      }
    };
    choiceGroup.addActionListener(choiceListener);

    refreshListener = new StateListener() {

      @Override
      public void onStateChanged(final ObservableState state, final String property) {
        updateSelection();
      }
    };
    // One listener serves all three properties, and each one can change the Next state or the
    // selected button.
    model.addPropertyListener(refreshListener, "ac.refcomps");
    model.addPropertyListener(refreshListener, "ac.refpackprints");
    model.addPropertyListener(refreshListener, "ac.replacerefcomps");
  }

  private void removeListeners() {
    choiceGroup.removeActionListener(choiceListener);
    final CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
    model.removeListener(refreshListener);
  }

  private void updateSelection() {
    final CompoundSetModel model = (CompoundSetModel) getWizard().getResult();
    // Next is enabled only in file mode when new reference packs exist. In reference-compound mode
    // it stays disabled whatever the fingerprints are.
    setNextEnabled(!model.isUsingRefComps() && model.hasNewRefPacks());
    // The radio selection always mirrors the model, so a model change made elsewhere also updates
    // the buttons.
    final JRadioButton curButton = model.isReplaceRefComps() ? replaceButton : mergeButton;

    choiceGroup.select(curButton);
    setFirstPage(true);
  }
}
