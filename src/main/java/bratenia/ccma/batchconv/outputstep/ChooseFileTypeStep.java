/*
 * Lets the user pick one file type when the scan found several. Radio buttons exist for every
 * FileType, but only those whose type is a key of the model's spectra map are shown, sorted by
 * label text and laid out in a grid sized to the widest button. Picking a button writes the type
 * into the model. Model events for "bc.sourcespectramap" rebuild the visible buttons, and events
 * for either property refresh the selection and the status line. Buttons are mapped back to types
 * by comparing their text with each type's description.
 */
package bratenia.ccma.batchconv.outputstep;

import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.swing.ExclusiveButtonGroup;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.wizard.WizardPage;

import com.google.common.collect.Sets;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * If there are multiple filetypes selected, this step lets the user choose one.
 */
final class ChooseFileTypeStep extends WizardPage
{
    /**
     * Holds one radio button per FileType value, including UNKNOWN; which of them are visible is
     * decided in fireFirstPageChanged.
     */
    private final ExclusiveButtonGroup typeGroup = new ExclusiveButtonGroup();
    /**
     * The layout set here is replaced in fireFirstPageChanged whenever the spectra map has at
     * least one type.
     */
    private final JPanel typeButtonPanel = new JPanel(new GridLayout());
    private ActionListener typeListener;
    private StateListener spectraListener;
    
    ChooseFileTypeStep(final BatchConversionWizard wizard)
    {
        super("ChooseFileTypeStep", wizard, ProcessorMessages.batchConvWiz2Title$, ProcessorMessages.batchConvWiz2Summary$);
        for (final FileType ft : FileType.values()) {
            final JRadioButton button = new JRadioButton(ft.getDescription());
            typeGroup.add(button);
        }
        fireCompleteChanged();
        // Listeners are registered after the first button layout, so that layout does not trigger
        // them; release removes them again.
        registerListeners();
    }
    
    @Override
	protected void release()
    {
        // release here only removes the listeners added in the constructor.
        unregisterListeners();
    }
    
    /**
     * Builds the page once: an HTML description pane stretched across the top, then the centred
     * button panel below it. The constraints object is reused, so each later field change affects
     * only the components added after it.
     */
    private void fireCompleteChanged()
    {
        setLayout(new GridBagLayout());
        
        final GridBagConstraints cons = new GridBagConstraints();
        
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.weightx = 1.0;
        cons.weighty = 0.8;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.insets = new Insets(0, 50, 0, 50);
        final JEditorPane desc = new JEditorPane();
        desc.setContentType("text/html");
        desc.setFocusable(false);
        desc.setOpaque(false);
        desc.setText(ProcessorMessages.batchConvWiz2Description$);
        add(desc, cons);
        
        // Fills typeButtonPanel before it is added, using the spectra map as it stands at
        // construction.
        fireFirstPageChanged();
        cons.weightx = 0.0;
        cons.weighty = 1.0;
        cons.anchor = GridBagConstraints.NORTH;
        cons.fill = GridBagConstraints.NONE;
        add(typeButtonPanel, cons);
        
    }
    
    /**
     * Entering the page with no type chosen selects the first visible button, which is the
     * alphabetically first type present in the spectra. The page therefore opens with a valid
     * choice already made.
     */
    @Override
	public void onShown()
    {
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        if (model.getFileType() == FileType.UNKNOWN) {
            AbstractButton ab = null;
            for (final Component comp : typeButtonPanel.getComponents()) {
                if (comp instanceof AbstractButton) {
                    ab = (AbstractButton) comp;
                    break;
                }
            }
            // Relies on at least one button being visible, meaning the spectra map has at least
            // one type whose description matches a button.
            assert ab != null;
            model.setFileType(fileTypeOf(ab));
        }
        super.onShown();
    }
    
    /**
     * Rebuilds the visible buttons from the current spectra map.
     */
    private void fireFirstPageChanged()
    {
        // Orders buttons by label text. A TreeSet drops elements that compare as equal, so two
        // buttons with identical text count as one.
        final SortedSet sortedButtons = Sets.newTreeSet(new Comparator() {
            public int compareButtons(final AbstractButton b1, final AbstractButton b2) {
                return b1.getText().compareTo(b2.getText());
            }
            @Override
			public int compare(final Object o1, final Object o2) {
                return compareButtons((AbstractButton) o1, (AbstractButton) o2);
            }});
        sortedButtons.addAll(typeGroup.getButtons());
        
        final Set ftypes = ((BatchConversionModel) getWizard().getResult()).getSourceSpectra().keySet();
        int bestWidth = 0;
        for (final Iterator it = sortedButtons.iterator(); it.hasNext();) {
            final AbstractButton ab = (AbstractButton) it.next();
            final int bw = ab.getPreferredSize().width;
            bestWidth = bw > bestWidth ? bw : bestWidth;
        }
        
        typeButtonPanel.removeAll();
        
        // Fits as many columns as the page width allows, less one, but no more than there are
        // types. For example, a 600-pixel page with a widest button of 120 pixels gives 600/120-1
        // = 4, and two types then give 2 columns.
        final int minCols = getPreferredSize().width / bestWidth - 1;
        final int cols = minCols > ftypes.size() ? ftypes.size() : minCols;
        
        // With no types, cols would be 0, and GridLayout rejects zero rows together with zero
        // columns, so the old layout is kept instead.
        if (!ftypes.isEmpty()) {
            typeButtonPanel.setLayout(new GridLayout(0, cols, 10, 0));
        }
        
        for (final Iterator it = sortedButtons.iterator(); it.hasNext();) {
            final AbstractButton button = (AbstractButton) it.next();
            if (ftypes.contains(fileTypeOf(button))) {
                typeButtonPanel.add(button);
            }
        }
    }
    
    /**
     * Reverse lookup by description text. It returns the first enum constant whose description
     * equals the button label, or UNKNOWN if none does.
     */
    private FileType fileTypeOf(final AbstractButton b)
    {
        for (final Iterator it = EnumSet.allOf(FileType.class).iterator(); it.hasNext();) {
            final FileType ft = (FileType) it.next();
            if (ft.getDescription().equals(b.getText())) {
                return ft;
            }
        }
        return FileType.UNKNOWN;
    }
    
    /**
     * Syncs the selected button with the model's type, then sets the status and readiness. A known
     * type makes the page ready; UNKNOWN shows an info prompt and makes it not ready.
     */
    private void fireTitleChanged()
    {
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        
        final FileType type = model.getFileType();
        
        for (final Iterator it = typeGroup.getButtons().iterator(); it.hasNext();) {
            final AbstractButton ab = (AbstractButton) it.next();
            if (fileTypeOf(ab) == type) {
                typeGroup.select(ab);
                break;
            }
        }
        
        final Map sourceSpectra = model.getSourceSpectra();
        
        // A known type with an empty spectra map leaves the text null, so only the OK severity is
        // set.
        if (type != FileType.UNKNOWN) {
            String text = null;
            
            if (!sourceSpectra.isEmpty()) {
                // Report how many current spectra match the filetype
                final int size = ((List) sourceSpectra.get(type)).size();
                // Exactly one matching spectrum uses the singular message without a count. Any
                // other size uses the plural message with the count, for example "3" for three
                // paths.
                if (size == 1) {
                    text = ProcessorMessages.printf(ProcessorMessages.singular(ProcessorMessages.batchConvWiz2NumSpectraText$),
                            type.getDescription());
                }
                else {
                    text = ProcessorMessages.printf(ProcessorMessages.plural(ProcessorMessages.batchConvWiz2NumSpectraText$), size,
                            type.getDescription());
                }
            }
            setStatusText(text, StatusLabel.Severity.OK);
            setFirstPage(true);
        }
        else {
            setStatusText(ProcessorMessages.batchConvWiz2NoFileTypeText$, StatusLabel.Severity.INFO);
            setFirstPage(false);
        }
    }
    
    private void registerListeners()
    {
        final BatchConversionModel model = (BatchConversionModel) getWizard().getResult();
        
        typeListener = new ActionListener() {
            @Override
			public void actionPerformed(final ActionEvent event) {
                // Only events from the button group change the model. Every action still refreshes
                // the page.
                if (event.getSource() == typeGroup) {
                    final AbstractButton ab = typeGroup.getSelectedButton();
                    final FileType ft = fileTypeOf(ab);
                    // Setting the type fires "bc.filetype", which both this page's spectraListener
                    // and ChooseCalibSettingsStep react to.
                    model.setFileType(ft);
                }
                fireTitleChanged();
            }};
            typeGroup.addActionListener(typeListener);
            
            spectraListener = new StateListener() {
                @Override
				public void onStateChanged(final ObservableState state, final String prop) {
                    // Only a new spectra map changes which buttons are visible; file-type changes
                    // just need the refresh.
                    if (prop.equals("bc.sourcespectramap")) {
                        fireFirstPageChanged();
                    }
                    fireTitleChanged();
                }};
                
                model.addPropertyListener(spectraListener, "bc.sourcespectramap");
                model.addPropertyListener(spectraListener, "bc.filetype");
    }
    
    private void unregisterListeners()
    {
        typeGroup.removeActionListener(typeListener);
        ((BatchConversionModel) getWizard().getResult()).removeListener(spectraListener);
    }
}
