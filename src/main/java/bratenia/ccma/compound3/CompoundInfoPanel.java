/*
 * Builds the Swing form for one compound in the reference editor and keeps it in step with the
 * host's MetaCompoundModel. It covers the required values (CCID, name, formula, weight) and the
 * optional identifiers (IUPAC, CAS, InChI, SMILES and a structure image file). User edits leave as
 * PropertyEdit commands submitted to the host, after which the panel re-reads the model; model
 * changes come back through FieldChangeListener, which calls refreshFromModel. updateStatus turns
 * field validity, built-in registry lookups, the compound index and the override-location
 * preference into one status message, and sets the model's save-prohibited flag, which also
 * enables or disables the optional inputs. Listeners are attached only when the host runs the
 * shown callback and are detached by dispose, and updatingFromModel keeps programmatic field
 * updates from counting as user edits.
 */
package bratenia.ccma.compound3;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.PrefListener;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.metacompound.Messages;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.compoundset.store.IndexListener;
import bratenia.ccma.compoundset.store.NoOpIndexListener;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.field.range.EditListener;
import bratenia.ccma.field.range.NoOpEditListener;
import bratenia.ccma.field.range.NumberField;
import bratenia.ccma.field.range.StringField;
import bratenia.ccma.field.range.TextChangeEvent;
import bratenia.ccma.metacompound.model.MetaCompoundModel;
import bratenia.ccma.metacompound.model.MetaCompoundModel.IdentifierKind;
import bratenia.ccma.refeditor.state.edit.PropertyEdit;
import bratenia.util.ImageUtils;
import bratenia.util.Strings;
import bratenia.util.command.Command;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import static bratenia.ccma.ui.swing.StatusLabel.Severity.ERR;
import static bratenia.ccma.ui.swing.StatusLabel.Severity.INFO;
import static bratenia.ccma.ui.swing.StatusLabel.Severity.OK;
import static bratenia.ccma.ui.swing.StatusLabel.Severity.WARN;
import static bratenia.ccma.metacompound.model.MetaCompoundModel.IdentifierKind.CAS;
import static bratenia.ccma.metacompound.model.MetaCompoundModel.IdentifierKind.INCHI;
import static bratenia.ccma.metacompound.model.MetaCompoundModel.IdentifierKind.IUPAC;
import static bratenia.ccma.metacompound.model.MetaCompoundModel.IdentifierKind.SMILES;
import static bratenia.ccma.metacompound.model.MetaCompoundModel.IdentifierKind.STRUCTURE;

/**
 * Panel for editing the required and optional information of a compound in the reference editor.
 */
@SuppressWarnings("WeakerAccess")
final class CompoundInfoPanel extends JPanel {

    /** Key strokes remapped in the text areas. */
    private static final KeyStroke ENTER_KEY = KeyStroke.getKeyStroke("ENTER");
    /**
     * Tab and Shift+Tab are bound in addListeners to focus-moving actions in both text areas, so
     * they never insert a tab character there.
     */
    private static final KeyStroke TAB_KEY = KeyStroke.getKeyStroke("TAB");
    private static final KeyStroke SHIFT_TAB_KEY = KeyStroke.getKeyStroke("shift TAB");

    /** Editor that displays this panel. */
    final RefEditor host;

    /** Message area. */
    private StatusLabel statusBar = new StatusLabel();

    /** Input fields. */
    private final NumberField ccidField = new NumberField(ParameterRanges.countSpinner);
    private final StringField nameField = new StringField();
    private final StringField formulaField = new StringField();
    /**
     * Weight accepts an empty value, which the edit listener turns into MolecularWeight.UNKNOWN
     * rather than storing null.
     */
    private final NumberField weightField = new NumberField(ParameterRanges.ppmReferenceSpinner, true);
    private final StringField iupacField = new StringField();
    private final StringField casField = new StringField();
    /**
     * Package-visible because FieldChangeListener compares the current focus owner against both
     * text areas.
     */
    final JTextArea inchiArea = new JTextArea();
    final JTextArea smilesArea = new JTextArea();
    /**
     * Assigned in the constructor rather than inline because its anonymous subclass reads host,
     * which is set only there.
     */
    private final FileChooser structureChooser;

    /** Is true while the fields are being updated from the model. */
    private boolean updatingFromModel = false;

    /** Is set when the referenced structure image is reported missing. */
    boolean structureMissing = false;

    /** Listens for model changes. */
    private StateListener modelListener;

    /** Listens for field focus changes. */
    private FocusListener focusListener;

    /** Listens to input fields for changes. */
    private EditListener fieldListener;

    /** Listens to text areas for changes. */
    private DocumentListener documentListener;

    /** Listens to the structure chooser. */
    private ActionListener actionListener;

    /** Listens for changes to the compound index. */
    private IndexListener structureListener;

    /** Listens for when the override location preference changes. */
    private PrefListener locationListener;

    /**
     * Requires a non-null owner; the layout and a first fill from the model happen at once, but
     * listeners are attached only once the host runs the shown callback.
     */
    public CompoundInfoPanel(RefEditor owner) {
        // A null owner fails here with NullPointerException before any component is built.
        Preconditions.checkNotNull(owner);
        host = owner;

        // Create some of the components that need custom initialization.
        structureChooser = new FileChooser(Messages.mCompPanelStructureChooserTitle$, host.getStructureDirectory(),
                FileChooser.Mode.OPEN, true) {
            @Override
            protected void configureChooser(ConfirmingFileChooser chooser, Path[] selected) {
                // Restricts the chooser to SVG, PNG, GIF and JPG files.
                PatternFileFilter filter = new PatternFileFilter(Messages.mCompPanelStructureChooserFilterDesc$,
                        FileType.SVG.getExtension(), FileType.PNG.getExtension(), FileType.GIF.getExtension(),
                        FileType.JPG.getExtension());
                chooser.setDialogTitle(Messages.mCompPanelStructureChooserTitle$);
                // The filter is both offered in the list and made active on the next line; that
                // cast assumes the chooser handed in is a PathFileChooser, otherwise a
                // ClassCastException is thrown.
                chooser.addChoosableFilter(filter);
                ((PathFileChooser)chooser).setFilter(filter);
                super.configureChooser(chooser, selected);
            }
        };

        // layoutComponents ends with refreshFromModel, so the fields already hold model values
        // before any listener exists and nothing is marked modified.
        layoutComponents();

        // addListeners runs before refreshFromModel so that the refresh's updateStatus sees a
        // fully wired panel; the edit and document events that the refresh fires do not mark the
        // model modified, because updatingFromModel is set during it.
        host.runWhenShown(new Runnable() {
            @Override
            public void run() {
                addListeners();
                refreshFromModel();
            }
        });
    }

    /**
     * Pairs with the deferred addListeners; until the shown callback has run, every listener field
     * is still null.
     */
    public void dispose() {
        removeListeners();
    }

    private void layoutComponents() {
        setLayout(new GridBagLayout());
        // A one-pixel rule along the top edge only, in the look-and-feel separator colour.
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")));
        JPanel content = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 20, 5, 20);
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        // REMAINDER ends the row at every add, so the required panel sits above the optional panel
        // in one column.
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        Component required = buildRequiredPanel();
        content.add(required, gbc);

        gbc.insets = new Insets(5, 20, 5, 20);
        content.add(buildOptionalPanel(), gbc);

        // weighty 1 with a NORTH anchor gives all spare height to the content row and pins the
        // form to the top instead of centring it.
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.weighty = 1;
        gbc2.anchor = GridBagConstraints.NORTH;
        gbc2.gridwidth = GridBagConstraints.REMAINDER;
        gbc2.insets = new Insets(10, 0, 0, 0);
        add(content, gbc2);

        // The status bar gets its own row with no vertical weight, right-aligned by the NORTHEAST
        // anchor.
        gbc2.weighty = 0;
        gbc2.weightx = 1;
        gbc2.anchor = GridBagConstraints.NORTHEAST;
        gbc2.insets = new Insets(5, 10, 10, 20);
        add(statusBar, gbc2);

        refreshFromModel();
    }

    /**
     * Returns an outer panel carrying the titled border around an inner grid; each row is a label
     * (gridwidth 1, weightx 0) followed by a value whose REMAINDER width closes the row.
     */
    private Component buildRequiredPanel() {
        JPanel borderContent = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel bordered = new JPanel(new GridBagLayout());
        gbc.insets = new Insets(10, 5, 10, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        bordered.add(borderContent, gbc);
        bordered.setBorder(ImageUtils.createTitledBorder(Messages.mCompPanelReqInfoBorderTitle$));

        Insets labelInsets = new Insets(5, 15, 5, 6);
        Insets valueInsets = new Insets(5, 6, 5, 15);

        // CCID
        JLabel ccidLabel = new JLabel(Messages.mCompPanelCcidLabelText$);
        // Labels take no extra width, so any surplus goes to the value column.
        gbc.weightx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = labelInsets;
        borderContent.add(ccidLabel, gbc);

        gbc.weightx = 1;
        gbc.insets = valueInsets;
        ccidField.setColumns(8);
        // An empty CCID is a legal field state; updateStatus then treats the null value as a
        // missing required entry and prohibits saving.
        ccidField.setNullAllowed(true);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // Pinning the minimum to the preferred size stops GridBagLayout from shrinking the field
        // to its much smaller minimum when space runs short.
        ccidField.setMinimumSize(ccidField.getPreferredSize());
        borderContent.add(ccidField, gbc);

        // Name
        JLabel nameLabel = new JLabel(Messages.mCompPanelNameLabelText$);
        gbc.insets = labelInsets;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        borderContent.add(nameLabel, gbc);

        gbc.weightx = 1;
        nameField.setColumns(25);
        gbc.insets = valueInsets;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        nameField.setMinimumSize(nameField.getPreferredSize());
        borderContent.add(nameField, gbc);

        // Formula
        JLabel formulaLabel = new JLabel(Messages.mCompPanelFormulaLabelText$);
        gbc.insets = labelInsets;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        borderContent.add(formulaLabel, gbc);

        gbc.weightx = 1;
        formulaField.setColumns(25);
        gbc.insets = valueInsets;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        formulaField.setMinimumSize(formulaField.getPreferredSize());
        borderContent.add(formulaField, gbc);

        // Weight
        JLabel weightLabel = new JLabel(Messages.mCompPanelWeightLabelText$);
        gbc.insets = labelInsets;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        borderContent.add(weightLabel, gbc);

        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = valueInsets;
        // No column count is set, so the weight field's width is whatever its own preferred size
        // gives.
        weightField.setMinimumSize(weightField.getPreferredSize());
        borderContent.add(weightField, gbc);

        return bordered;
    }

    /**
     * Same two-panel structure as the required panel, but the inner grid is added before any
     * anchor is set, so it sits centred inside the bordered panel.
     */
    private Component buildOptionalPanel() {
        JPanel borderContent = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel bordered = new JPanel(new GridBagLayout());
        gbc.insets = new Insets(10, 5, 10, 5);
        bordered.add(borderContent, gbc);
        bordered.setBorder(ImageUtils.createTitledBorder(Messages.mCompPanelOptInfoBorderTitle$));

        Insets labelInsets = new Insets(5, 15, 5, 6);
        Insets valueInsets = new Insets(5, 6, 5, 15);

        gbc.anchor = GridBagConstraints.WEST;
        JLabel iupacLabel = new JLabel(Messages.mCompPanelIupacLabelText$);
        gbc.insets = labelInsets;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        borderContent.add(iupacLabel,  gbc);

        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = valueInsets;
        iupacField.setColumns(25);
        // IUPAC may be left empty and still count as a valid field value.
        iupacField.setNullAllowed(true);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        iupacField.setMinimumSize(iupacField.getPreferredSize());
        borderContent.add(iupacField, gbc);

        JLabel casLabel = new JLabel(Messages.mCompPanelCasLabelText$);
        gbc.insets = labelInsets;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        borderContent.add(casLabel,  gbc);

        casField.setColumns(25);
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = valueInsets;
        casField.setMinimumSize(casField.getPreferredSize());
        borderContent.add(casField, gbc);

        // Filler
        borderContent.add(new JPanel(), gbc);

        // From here on labels anchor top-left so they line up with the first line of the three-row
        // text areas.
        gbc.anchor = GridBagConstraints.NORTHWEST;
        JLabel inchiLabel = new JLabel(Messages.mCompPanelInchiLabelText$);
        gbc.insets = labelInsets;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        borderContent.add(inchiLabel, gbc);

        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = valueInsets;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // The areas borrow the CAS field's font, and their scroll panes borrow its border, so they
        // match the single-line fields.
        inchiArea.setFont(casField.getFont());
        inchiArea.setLineWrap(true);
        inchiArea.setColumns(25);
        inchiArea.setRows(3);
        // Measured after the column and row counts are set, so the minimum is the 25-by-3 size.
        inchiArea.setMinimumSize(inchiArea.getPreferredSize());
        JScrollPane scrollPane = new JScrollPane(inchiArea);
        scrollPane.setBorder(casField.getBorder());
        scrollPane.setMinimumSize(scrollPane.getPreferredSize());
        borderContent.add(scrollPane, gbc);

        JLabel smilesLabel = new JLabel(Messages.mCompPanelSmilesLabelText$);
        gbc.insets = labelInsets;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        borderContent.add(smilesLabel, gbc);

        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = valueInsets;
        smilesArea.setFont(casField.getFont());
        smilesArea.setLineWrap(true);
        smilesArea.setColumns(25);
        smilesArea.setRows(3);
        JScrollPane smilesScrollPane = new JScrollPane(smilesArea);
        smilesScrollPane.setBorder(casField.getBorder());
        smilesScrollPane.setMinimumSize(scrollPane.getPreferredSize());
        borderContent.add(smilesScrollPane, gbc);

        gbc.weightx = 1;
        gbc.insets = new Insets(5, 15, 5, 15);
        // The chooser row inherits HORIZONTAL fill and REMAINDER width from the SMILES row, so it
        // spans the full row.
        borderContent.add(structureChooser, gbc);

        return bordered;
    }

    /**
     * Called once from the shown callback; every listener created here is kept in a field so
     * removeListeners can detach the same instance.
     */
    private void addListeners() {
        final MetaCompoundModel model = host.getModel();

        // One FieldChangeListener serves all seven properties, and removeListeners detaches it
        // with a single call.
        modelListener = new FieldChangeListener(CompoundInfoPanel.this, model);
        model.addPropertyListener(modelListener, "ccid");
        model.addPropertyListener(modelListener, "com_name");
        model.addPropertyListener(modelListener, "mol_formula");
        model.addPropertyListener(modelListener, "mol_weight");
        model.addPropertyListener(modelListener, "opt_fields");
        model.addPropertyListener(modelListener, "doc_real_file");
        model.addPropertyListener(modelListener, "user_input");

        // Update field whenever they change.
        fieldListener = new NoOpEditListener() {
            @Override
            public void onValueChanged(Object source) {
                Command edit = null;
                if (source == ccidField) {
                    edit = new PropertyEdit(host, "ccid", ccidField.getNumberValue());
                } else if (source == nameField) {
                    edit = new PropertyEdit(host, "com_name", nameField.getStringValue().trim());
                } else if (source == formulaField) {
                    edit = new PropertyEdit(host, "mol_formula", formulaField.getStringValue().trim());
                } else if (source == weightField) {
                    Number number = weightField.getNumberValue();
                    MolecularWeight weight = (number == null) ? MolecularWeight.UNKNOWN : new MolecularWeight(number);
                    edit = new PropertyEdit(host, "mol_weight", weight);
                } else if (source == casField || source == iupacField) {
                    edit = collectFields();
                }
                // Holds only because this listener is registered on exactly the six fields tested
                // above; with assertions disabled, a null edit would reach submit.
                assert edit != null;
                host.submit(edit, true);
                // Re-reads the model after the submit so each field shows the stored value, for
                // example the trimmed name.
                refreshFromModel();
            }

            @Override
            public void onEdit(TextChangeEvent event) {
                // onEdit fires on each text change, before any commit; only user typing marks the
                // model modified, while every change refreshes the status.
                if (!updatingFromModel) {
                    model.setModified(true);
                }
                updateStatus();
            }
        };
        ccidField.addEditListener(fieldListener);
        nameField.addEditListener(fieldListener);
        formulaField.addEditListener(fieldListener);
        weightField.addEditListener(fieldListener);
        iupacField.addEditListener(fieldListener);
        casField.addEditListener(fieldListener);

        // The text areas have no per-field commit, so typing only marks the model modified and
        // refreshes the status; their values are submitted when focus leaves them.
        documentListener = new DocumentListener() {
            @Override public void removeUpdate(DocumentEvent event) {
                if (!updatingFromModel) {
                    model.setModified(true);
                }
                updateStatus();
            }
            @Override public void insertUpdate(DocumentEvent event) {
                if (!updatingFromModel) {
                    model.setModified(true);
                }
                updateStatus();
            }
            @Override public void changedUpdate(DocumentEvent event) {
                if (!updatingFromModel) {
                    model.setModified(true);
                }
                updateStatus();
            }
        };
        inchiArea.getDocument().addDocumentListener(documentListener);
        smilesArea.getDocument().addDocumentListener(documentListener);

        // Picking a structure file resubmits every optional identifier, not just the path.
        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                host.submit(collectFields(), true);
            }
        };
        structureChooser.addSelectionListener(actionListener);

        // Leaving the InChI or SMILES area is what commits their text; the other fields commit
        // through onValueChanged, so losing focus on them only refreshes the status.
        focusListener = new FocusListener() {
            @Override
            public void focusLost(FocusEvent event) {
                if (event.getSource() == inchiArea || event.getSource() == smilesArea) {
                    host.submit(collectFields(), true);
                } else {
                    updateStatus();
                }
            }
            // Needed because updateStatus suppresses the missing-input notice while the CCID field
            // holds focus with a built-in or low CCID.
            @Override public void focusGained(FocusEvent e) {
                updateStatus();
            }
        };
        ccidField.addFocusListener(focusListener);
        nameField.addFocusListener(focusListener);
        formulaField.addFocusListener(focusListener);
        weightField.addFocusListener(focusListener);
        inchiArea.addFocusListener(focusListener);
        smilesArea.addFocusListener(focusListener);

        // Enter and Tab move the focus out of the text areas instead of inserting text.
        inchiArea.getInputMap(WHEN_FOCUSED).put(ENTER_KEY, "commit");
        // Enter and Tab map to the same action: transferFocus fires focusLost, and that submits
        // the area's contents through collectFields.
        inchiArea.getInputMap(WHEN_FOCUSED).put(TAB_KEY, "commit");
        inchiArea.getInputMap(WHEN_FOCUSED).put(SHIFT_TAB_KEY, "back-focus");
        smilesArea.getInputMap(WHEN_FOCUSED).put(ENTER_KEY, "commit");
        smilesArea.getInputMap(WHEN_FOCUSED).put(TAB_KEY, "commit");
        smilesArea.getInputMap(WHEN_FOCUSED).put(SHIFT_TAB_KEY, "back-focus");
        inchiArea.getActionMap().put("commit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                inchiArea.transferFocus();
            }
        });
        inchiArea.getActionMap().put("back-focus", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                inchiArea.transferFocusBackward();
            }
        });
        smilesArea.getActionMap().put("commit", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                smilesArea.transferFocus();
            }
        });
        smilesArea.getActionMap().put("back-focus", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                smilesArea.transferFocusBackward();
            }
        });

        // Refreshes status only for unvalidated additions or removals and when the index becomes
        // inactive; validated changes are ignored here.
        structureListener = new NoOpIndexListener() {
            @Override
            public void onCompoundAdded(Compoundlet compound, String locator, boolean validated) {
                if (!validated)
                    updateStatus();
            }
            @Override
            public void onActiveChanged(boolean active) {
                if (!active)
                    updateStatus();
            }
            @Override
            public void onCompoundRemoved(Compoundlet compound, String locator, boolean validated) {
                if (!validated)
                    updateStatus();
            }
        };
        CompoundLibrary.getIndex().addListener(structureListener);

        locationListener = new PrefListener() {
            @Override
            public void prefChanged(String key) {
                updateStatus();
            }
        };
        // updateStatus compares the structure and document paths against this preference, so a new
        // location can change the warning shown.
        Prefs.addListener(locationListener, "platform.refcards.override.location");
    }

    /**
     * @return a command that will change the <b>opt_fields</b> property to reflect the current field and area
     *      values, with the IUPAC, CAS, InChi and structure file among these.
     */
    final Command collectFields() {
        // Every call rebuilds all five entries from the current inputs, so one submit replaces all
        // optional identifiers at once.
        Map<IdentifierKind, String> opts = new HashMap<>();
        opts.put(IUPAC, iupacField.getStringValue());
        opts.put(CAS, casField.getStringValue());
        opts.put(INCHI, inchiArea.getText());
        opts.put(SMILES, smilesArea.getText());
        Path structureFile = structureChooser.getPath();
        // A missing file is stored as null, and refreshFromModel maps that back to an empty
        // chooser.
        opts.put(STRUCTURE, (structureFile == null) ? null : structureFile.toString());

        return new PropertyEdit(host, "opt_fields", opts);
    }

    /**
     * Undoes addListeners in the same groups: model, edit, document, selection, focus, key
     * bindings, index and preference listeners.
     */
    private void removeListeners() {
        host.getModel().removeListener(modelListener);
        ccidField.removeEditListener(fieldListener);
        nameField.removeEditListener(fieldListener);
        formulaField.removeEditListener(fieldListener);
        weightField.removeEditListener(fieldListener);

        inchiArea.getDocument().removeDocumentListener(documentListener);
        smilesArea.getDocument().removeDocumentListener(documentListener);
        structureChooser.removeSelectionListener(actionListener);

        ccidField.removeFocusListener(focusListener);
        nameField.removeFocusListener(focusListener);
        formulaField.removeFocusListener(focusListener);
        weightField.removeFocusListener(focusListener);
        inchiArea.removeFocusListener(focusListener);
        smilesArea.removeFocusListener(focusListener);

        inchiArea.getInputMap(WHEN_FOCUSED).remove(ENTER_KEY);
        smilesArea.getInputMap(WHEN_FOCUSED).remove(ENTER_KEY);
        inchiArea.getInputMap(WHEN_FOCUSED).remove(TAB_KEY);
        smilesArea.getInputMap(WHEN_FOCUSED).remove(TAB_KEY);
        inchiArea.getInputMap(WHEN_FOCUSED).remove(SHIFT_TAB_KEY);
        smilesArea.getInputMap(WHEN_FOCUSED).remove(SHIFT_TAB_KEY);
        inchiArea.getActionMap().remove("commit");
        smilesArea.getActionMap().remove("commit");
        inchiArea.getActionMap().remove("back-focus");
        smilesArea.getActionMap().remove("back-focus");

        CompoundLibrary.getIndex().removeListener(structureListener);
        Prefs.removeListener(locationListener);
    }

    /**
     * Works in three steps: it judges the four required fields, classifies the CCID against the
     * built-in registry, the 100000 threshold and the compound index, and checks the document and
     * structure paths against the override folder. It then picks a single message by priority, and
     * finally sets the save prohibition, which also drives the enabled state of the optional
     * inputs.
     */
    final void updateStatus() {
        MetaCompoundModel model = host.getModel();

        // Establish field contents status
        Number ccidValue = ccidField.getNumberValue();
        // A required value counts only when the field's own validation passes and the value is
        // non-null or non-blank.
        boolean requiredCcIdValid = ccidField.isStatusValid() && ccidValue != null;
        boolean requiredNameValid = nameField.isStatusValid() && !Strings.isBlank(nameField.getStringValue());
        boolean requiredFormulaValid = formulaField.isStatusValid() && ! Strings.isBlank(formulaField.getStringValue());
        boolean requiredWeightValid = weightField.isStatusValid() && weightField.getNumberValue() != null;

        boolean standardCcid = false;
        boolean customCcid = false;
        if (ccidValue != null) {
            long ccidLong = ccidValue.longValue();
            standardCcid = MetaCompoundRegistry.findBuiltIn(ccidLong) != MetaCompound.UNKNOWN;
            // Both flags can be true at once; for example CCID 4200 is custom, and is also
            // standard if the registry holds a built-in compound for it, while 250000 is standard
            // only through the registry.
            customCcid = ccidLong < 100000L;
        }

        // Collect the indexed compounds that share this CCID.
        Set<Compoundlet> cmpByCcid = new HashSet<>();
        CompoundIndex index = CompoundLibrary.getIndex();
        if (ccidValue != null) {
            for (Compoundlet cmp : index.getCompounds()) {
                // Matches each indexed compound's revision against the CCID, scanning the whole
                // index on every status update.
                if (cmp.getRevision() == ccidValue.longValue()) {
                    cmpByCcid.add(cmp);
                }
            }
        }
        // Tests only one member of the set, whichever the HashSet iterator returns first.
        boolean customPresent = !cmpByCcid.isEmpty() && !cmpByCcid.iterator().next().isValidLabel();

        Path customImageFolder = Paths.get(Prefs.getString("platform.refcards.override.location"));
        // Path.startsWith compares whole name elements, so a file under /a/bc does not count as
        // inside /a/b.
        boolean structureOutsideOverride = structureChooser.getPath() != null &&
                !structureChooser.getPath().startsWith(customImageFolder);
        boolean createdOutsideOverride = false;
        DocumentState.DocumentFile docFile = model.getFile();
        // Only absolute document paths are checked; an unsaved or relative document leaves
        // createdOutsideOverride false.
        if (docFile != null && docFile.getPath().isAbsolute()) {
            createdOutsideOverride = !docFile.getPath().startsWith(customImageFolder);
        }

        Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

        StatusMessage msg = null;
        // A bad CCID or weight gives an error; otherwise a missing value gives an info notice,
        // except while the CCID field has focus with a built-in or low CCID. For example, with
        // focus on the CCID field, CCID 4200 and a blank name, msg stays null and the next block
        // shows the low-ID warning.
        if (!requiredCcIdValid || !requiredNameValid || !requiredWeightValid || !requiredFormulaValid) {
            if (!ccidField.isStatusValid()) {
                msg = new StatusMessage(ccidField.getStatusText(false), ERR);
            } else if (!weightField.isStatusValid()) {
                msg = new StatusMessage(weightField.getStatusText(false), ERR);
            } else if (ccidField != focused || (  !standardCcid && !customCcid)) {
                msg = new StatusMessage(Messages.mCompPanelRequireMissingStatus$, INFO);
            }
        }

        // Falls through in priority order: missing structure, document outside the override
        // folder, image outside it, overrides a built-in compound, low ID, matches indexed
        // compounds, and otherwise matches none.
        if (msg == null) {
            if (structureMissing) {
                msg = new StatusMessage(Messages.mCompPanelStructureMissingStatus$, WARN);
            } else if (createdOutsideOverride) {
                msg = new StatusMessage(Messages.mCompPanelSavedOutsideStatus$, WARN);
            } else if (structureOutsideOverride) {
                msg = new StatusMessage(Messages.mCompPanelSavedImageOutsideStatus$, WARN);
            } else if (standardCcid) {
                MetaCompound system = MetaCompoundRegistry.findBuiltIn(ccidValue.longValue());
                msg = new StatusMessage(Messages.printf(Messages.mCompPanelOverridesSystemStatus$, system.getName()),
                        WARN);
            } else if (customCcid) {
                // Uses the same 100000 threshold that set customCcid.
                msg = new StatusMessage(Messages.printf(Messages.mCompPanelBrateniaIDStatus$, 100000L), WARN);
            } else if (customPresent) {
                Set<String> names = new HashSet<>();
                for (Compoundlet cmp : cmpByCcid) {
                    names.add(cmp.getName());
                }
                // Two distinct names such as A and B give the count 2 with WARN; a single name is
                // shown itself with OK.
                boolean multiple = names.size() > 1;
                String format = Messages.pluralize(Messages.mCompPanelMatchesCustomStatus$, multiple);
                msg = new StatusMessage(
                        Messages.printf(format, (multiple) ? names.size() : names.iterator().next()),
                        multiple ? WARN : OK);
            } else {
                msg = new StatusMessage(Messages.mCompPanelMatchesNoneStatus$, WARN);
            }
        }

        // Read-only models never show a message, even an error.
        if (msg != null && !model.isReadOnly()) {
            statusBar.setMessage(msg);
        } else {
            statusBar.clear();
        }

        // The same four conditions that route to the missing-input branch above.
        boolean saveProhibited = !requiredCcIdValid || !requiredNameValid || !requiredFormulaValid ||
                !requiredWeightValid;
        model.setSaveProhibited(saveProhibited, getClass().getSimpleName());

        // Optional fields are only enabled while saving is allowed.
        boolean optionalEnabled = !model.isSaveProhibited();
        // Reads the flag back from the model rather than using saveProhibited directly.
        iupacField.setEnabled(optionalEnabled);
        casField.setEnabled(optionalEnabled);
        inchiArea.setEnabled(optionalEnabled);
        // Copied after the enabled state changes, so the areas take the CAS field's background in
        // either state.
        inchiArea.setBackground(casField.getBackground());
        smilesArea.setEnabled(optionalEnabled);
        smilesArea.setBackground(casField.getBackground());
        structureChooser.setEnabled(optionalEnabled);
    }

    /**
     * Re-entrant calls are ignored: field setters fire edit and document events while
     * updatingFromModel is true, so they neither mark the model modified nor start a nested
     * refresh.
     */
    final void refreshFromModel() {
        MetaCompoundModel model = host.getModel();
        if (!updatingFromModel) {
            updatingFromModel = true;

            ccidField.setNumberValue(model.getCcid());
            nameField.setStringValue(model.getName());
            formulaField.setStringValue(model.getFormula());
            MolecularWeight weight = model.getWeightType();
            // An unknown weight is shown as an empty field.
            weightField.setNumberValue(weight.isUnknown() ? null : weight.getValue());

            Map<MetaCompoundModel.IdentifierKind, String> ids = model.getOptFields();
            iupacField.setStringValue(ids.get(IUPAC));
            casField.setStringValue(ids.get(CAS));
            inchiArea.setText(ids.get(INCHI));
            smilesArea.setText(ids.get(SMILES));
            String path = ids.get(STRUCTURE);
            // A null path clears the chooser; any other string is parsed back into a Path.
            structureChooser.setPath((path == null) ? null : Paths.get(path));

            // Runs while the flag is still set, so the status matches the values just loaded.
            updateStatus();

            updatingFromModel = false;
        }
    }

}
