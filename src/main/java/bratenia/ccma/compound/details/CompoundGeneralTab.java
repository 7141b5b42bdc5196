/*
 * A Swing tab of the compound details dialog that shows and edits a compound's name, description
 * and rate, plus its baseline expression for peak compounds only. buildUi creates the fields and
 * loadFromModel fills them. One shared edit listener then writes each changed field value straight
 * into the compound and asks the owner dialog to refresh its status on each text change.
 * applyChanges writes all fields at once, isModified compares them with a compound,
 * getValidationMessage supplies the status text, and detach unregisters the listener.
 */
package bratenia.ccma.compound.details;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundVariables;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.ExpressionField;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.customizer.CustomizerConstants;
import bratenia.ccma.customizer.Messages;
import bratenia.util.GuiUtils;
import bratenia.util.Strings;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class CompoundGeneralTab extends CompoundDetailsTab {

   private StringField nameField;
   private StringField authorField;
   private NumberField frequencyField;
   private ExpressionField concentrationField;
   private EditListener listener;

   /**
    * The fields must already exist once super returns, because the next two calls dereference
    * them; the listener is attached before the first load.
    */
   CompoundGeneralTab(final CompoundDetailsDialog owner) {
      super(owner);
      removeFocusListeners();
      loadFromModel();
   }

   @Override
   public void detach() {
      // The listener is removed first, so the fields stop writing into the compound before the
      // base class detaches.
      removeListener();
      super.detach();
   }

   @Override protected String tabTitle() { return Messages.compoundDetailsGeneralTabTitleText$; }

   @SuppressWarnings("unchecked")
   @Override protected void buildUi() {
      final AbstractCompound compound = getCompound();
      setOpaque(false);
      setLayout(new BorderLayout());
      // create components in top panel
      final JLabel nameLabel = new JLabel(Messages.compoundDetailsNameLabelText$);
      nameField = new StringField(); nameField.setNullAllowed(false);
      final JLabel authorLabel = new JLabel(Messages.compoundDetailsAuthorLabelText$);
      authorField = new StringField();
      // create components in bottom panel
      final JLabel typeLabel = new JLabel(Messages.compoundDetailsTypeLabelText$);
      // The type follows from the compound kind and is shown in a read-only field, so it never
      // takes part in validation, comparison or saving.
      final String typeText = compound.isPeak() ?
         CommonMessages.lrtablePeakTypeRenderString$ :
         CommonMessages.lrtableRegionTypeRenderString$;
      final StringField typeField = new StringField(typeText);
      typeField.setEditable(false);
      final JLabel frequencyLabel = new JLabel(Messages.compoundDetailsFrequencyLabelText$);
      // The rate field is bounded by the pH spinner range from ParameterRanges.
      frequencyField = new NumberField(ParameterRanges.phSpinnerRange); frequencyField.setColumns(10);
      final JLabel concentrationLabel = new JLabel(Messages.compoundDetailsConcentrationLabelText$);
      // Only peak compounds supply variables for the expression field. Other compounds pass null,
      // and their field is still created and listened to but never added to the panel.
      final CompoundVariables variables = compound.isPeak() ? ((PeakCompound) compound).getVariables() : null;
      concentrationField = new ExpressionField(CustomizerConstants.defaultScale, variables); concentrationField.setColumns(10);
      // layout bottom panel
      final JPanel propertiesPanel = new JPanel(new GridBagLayout());
      propertiesPanel.setOpaque(false);
      // In both panels c is used for labels and c2 for fields; the REMAINDER gridwidth of c2 ends
      // each row, so each label and field pair forms one row.
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.WEST;
      c.insets = new Insets(3, 0, 3, 12);
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      GridBagConstraints c2 = new GridBagConstraints();
      c2.insets = new Insets(3, 0, 3, 0);
      c2.fill = GridBagConstraints.HORIZONTAL;
      c2.gridwidth = GridBagConstraints.REMAINDER;
      propertiesPanel.add(typeLabel, c);
      propertiesPanel.add(typeField, c2);
      propertiesPanel.add(frequencyLabel, c);
      propertiesPanel.add(frequencyField, c2);
      if (compound.isPeak()) {
         propertiesPanel.add(concentrationLabel, c);
         propertiesPanel.add(concentrationField, c2);
      }
      // layout top panel
      final JPanel topPanel = new JPanel(new GridBagLayout());
      topPanel.setOpaque(false);
      c = new GridBagConstraints();
      c.insets = new Insets(20, 20, 3, 12);
      c.anchor = GridBagConstraints.WEST;
      c2 = new GridBagConstraints();
      // Only the name row gets the 20-pixel top inset; the insets are reduced before the author
      // row is added.
      c2.insets = new Insets(20, 0, 3, 20);
      c2.fill = GridBagConstraints.HORIZONTAL;
      c2.weightx = 1.0;
      c2.gridwidth = GridBagConstraints.REMAINDER;
      topPanel.add(nameLabel, c);
      topPanel.add(nameField, c2);
      c.insets = new Insets(3, 20, 3, 12);
      c2.insets = new Insets(3, 0, 3, 20);
      topPanel.add(authorLabel, c);
      topPanel.add(authorField, c2);
      c = new GridBagConstraints();
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;
      c.insets = new Insets(9, 20, 3, 20);
      topPanel.add(propertiesPanel, c);
      // Any extra vertical space in the top panel is split 0.2 to 1.0 between the two filler
      // panels, which keeps the description panel nearer the properties than the bottom.
      c.weighty = 0.2;
      c.fill = GridBagConstraints.BOTH;
      final JPanel dummyPanel = new JPanel();
      dummyPanel.setOpaque(false);
      topPanel.add(dummyPanel, c);
      c.weighty = 0.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(9, 20, 9, 20);
      topPanel.add(createDescriptionPanel(), c);
      c.fill = GridBagConstraints.BOTH;
      c.weighty = 1.0;
      final JPanel dummyPanel2 = new JPanel();
      dummyPanel2.setOpaque(false);
      topPanel.add(dummyPanel2, c);
      // put top panel into tab
      add(topPanel, BorderLayout.NORTH);
      // set description bindings
      bindDescription(nameField, Messages.compoundDetailsNameDescription$);
      bindDescription(authorField, Messages.compoundDetailsAuthorDescription$);
      bindDescription(typeField, Messages.compoundDetailsTypeDescription$);
      bindDescription(frequencyField, Messages.compoundDetailsFrequencyDescription$);
      // The concentration description is bound even for compounds whose concentration row is not
      // shown.
      bindDescription(concentrationField, Messages.compoundDetailsConcentrationDescription$);
   }

   @Override protected StatusMessage getValidationMessage() {
      // Checks stop at the first error, in the order name, rate, concentration (peaks only); the
      // default-name warning appears only when there is no error, and null means every check
      // passed.
      StatusMessage message = null;
      final AbstractCompound compound = getCompound();
      if (Strings.isBlank(nameField.getStringValue())) {
         message = new StatusMessage(Messages.compoundDetailsBadNameText$, Severity.ERR);
      }
      else if (!frequencyField.computeStatus().isValid()) {
         message = new StatusMessage(frequencyField.getStatusText(false), Severity.ERR);
      }
      else if (compound.isPeak() && (
         !concentrationField.getStatus().isValid()
         )) {
         message = new StatusMessage(concentrationField.getStatusText(false), Severity.ERR);
      }
      // For example, a compound still named Compound.defaultName with a valid rate gets a WARN
      // message rather than an ERR.
      if ((message == null) && Compound.defaultName.equals(nameField.getStringValue())) {
         message = new StatusMessage(Messages.compoundDetailsDefaultNameText$, Severity.WARN);
      }
      return message;
   }

   /**
    * Compares each field with the compound using null-tolerant equality. The baseline is only
    * compared for peak compounds, whose values come from the fields' getNumberValue().
    */
   @Override protected boolean isModified(final AbstractCompound compound) {
      boolean isModified =
         (!GuiUtils.safeEquals(nameField.getStringValue(), compound.getName())) ||
         (!GuiUtils.safeEquals(authorField.getStringValue(), compound.getDescription())) ||
         (!GuiUtils.safeEquals(frequencyField.getNumberValue(), compound.getRate()));
      if (compound.isPeak()) {
         // The |= can only turn the result true, so for a peak compound a changed baseline alone
         // is enough to report a modification.
         isModified |= !GuiUtils.safeEquals(concentrationField.getExpression(), ((PeakCompound) compound).getBaseline());
      }
      return isModified;
   }

   /**
    * Writes every field into the compound at once, using the same setters the edit listener calls
    * one field at a time.
    */
   @Override protected void applyChanges() {
      final AbstractCompound compound = getCompound();
      compound.setName(nameField.getStringValue());
      compound.setDescription(authorField.getStringValue());
      compound.setRate(frequencyField.getNumberValue().doubleValue());
      if (compound.isPeak()) {
         ((PeakCompound) compound).setBaseline(concentrationField.getExpression());
      }
   }

   @Override protected void loadFromModel() {
      final Compound compound = getCompound();
      nameField.setStringValue(compound.getName());
      authorField.setStringValue(compound.getDescription());
      frequencyField.setNumberValue(compound.getRate());
      if (compound.isPeak()) {
         concentrationField.setExpression(((PeakCompound) compound).getBaseline());
      }
      // The owner's status is refreshed after loading, so it reflects the values just put into the
      // fields.
      getOwner().updateStatus();
   }

   // Creates the edit listener that writes field changes straight into the compound and registers it with the editable fields.
   private final void removeFocusListeners() {
      listener = new EditListener() {

         // Text changes only refresh the owner's status; the compound itself changes in
         // onValueChanged.
         @Override
         public void onEdit(final TextChangeEvent event) { getOwner().updateStatus(); }

         // The source is matched by identity against the four fields, and the baseline is written
         // only for peak compounds, so changes to the hidden concentration field of other
         // compounds are dropped.
         @Override @SuppressWarnings("unchecked")
         public void onValueChanged(final Object source) {
            final AbstractCompound compound = getCompound();
            if (source == nameField) {
               compound.setName(nameField.getStringValue());
            }
            else if (source == authorField) {
               compound.setDescription(authorField.getStringValue());
            }
            else if (source == frequencyField) {
               compound.setRate(frequencyField.getNumberValue().doubleValue());
            }
            else if ((source == concentrationField) && compound.isPeak()) {
               ((PeakCompound) compound).setBaseline(concentrationField.getExpression());
            }
         }
      };
      // All four fields get this one listener instance, which removeListener relies on to
      // unregister it.
      nameField.addEditListener(listener);
      authorField.addEditListener(listener);
      frequencyField.addEditListener(listener);
      concentrationField.addEditListener(listener);
   }

   /**
    * Unregisters the shared listener from all four fields; detach calls this so that later field
    * changes no longer reach the compound.
    */
   private final void removeListener() {
      nameField.removeEditListener(listener);
      authorField.removeEditListener(listener);
      frequencyField.removeEditListener(listener);
      concentrationField.removeEditListener(listener);
   }
}
