/*
 * Collects the inputs for switching compound versions: one or more CNX files or folders, plus a
 * source and a target compound pack, each picked through its own FileChooser. The two pack
 * choosers filter for compound packs, while the CNX chooser filters for CNX files and also allows
 * directories and multiple selections. An accept listener shared by all three choosers re-checks
 * whether OK can be enabled. On OK the dialog's value becomes a three-element array holding the
 * CNX paths, the source pack and the target pack, and describeValue summarises the same inputs as
 * text.
 */
package bratenia.ccma.h.profiler;

import bratenia.ccma.buttondialog.ButtonDialog;
import bratenia.ccma.ui.swing.FileChooser;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;

import com.google.common.base.Preconditions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * A dialog box to specify the necessary parameters on the "Switch Compound Versions..." action.
 *
 */
public final class SwitchCompoundVersionsDialog extends ButtonDialog
{
    private final FileChooser sourceChooser;
    private final FileChooser targetChooser;
    private final FileChooser cmxFileChooser;
    private ActionListener chooserListener;

    /**
     * Create the dialog.
     *
     * @param parent The profiler window under which the dialog is created.
     */
    public SwitchCompoundVersionsDialog(ProfilerWindow parent)
    {
        Preconditions.checkNotNull(parent);

        // Each anonymous subclass keeps the base configuration and then narrows the file filter;
        // the pack filter applies to both pack choosers.
        sourceChooser = new FileChooser(ProfilerMessages.switchCompoundVersionsDialogSourceFieldLabel$, parent.getSavePersister(), FileChooser.Mode.OPEN)
        {
            protected void configureChooser(ConfirmingFileChooser chooser, Path[] location)
            {
                super.configureChooser(chooser, location);
                PathFileChooser fileChooser = (PathFileChooser)chooser;
                fileChooser.setFilter(bratenia.ccma.ui.FileChooser.packFilter);
            }
        };

        targetChooser = new FileChooser(ProfilerMessages.switchCompoundVersionsDialogTargetFieldLabel$, parent.getSavePersister(), FileChooser.Mode.OPEN)
        {
            protected void configureChooser(ConfirmingFileChooser chooser, Path[] location)
            {
                super.configureChooser(chooser, location);
                PathFileChooser fileChooser = (PathFileChooser)chooser;
                fileChooser.setFilter(bratenia.ccma.ui.FileChooser.packFilter);
            }
        };

        cmxFileChooser = new FileChooser(ProfilerMessages.switchCompoundVersionsDialogCMXFileFieldLabel$, parent.getSavePersister(), FileChooser.Mode.OPEN)
        {
            protected void configureChooser(ConfirmingFileChooser chooser, Path[] location)
            {
                super.configureChooser(chooser, location);
                PathFileChooser fileChooser = (PathFileChooser)chooser;
                fileChooser.setFilter(bratenia.ccma.ui.FileChooser.cnxFilter);
                // Unlike the pack choosers, this one accepts folders and several selections, which
                // is why its result is read with getPaths.
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                chooser.setMultiSelectionEnabled(true);
            }
        };

        initializeDialog2(parent.getMainFrame(), true);
        getDialog().setTitle(ProfilerMessages.switchCompoundVersionsDialogTitle$);

        installListeners();

        // Evaluated once at construction, so OK reflects whatever the choosers hold before any
        // accept event.
        updateOkButton();
    }

    /**
     * Do any cleanup before the window is closed.
     */
    @Override
    protected void cleanup()
    {
        removeListeners();
        super.cleanup();
    }

    @Override
    protected JComponent createContent()
    {
        JPanel panel1 = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(10, 20, 0, 20);

        // The CNX chooser is placed first, above the source and target pack choosers, each on its
        // own row with 20-pixel side insets.
        panel1.add(cmxFileChooser, gbc);
        panel1.add(sourceChooser, gbc);
        panel1.add(targetChooser, gbc);

        return panel1;
    }

    /**
     * @see bratenia.ccma.buttondialog.ButtonDialog#handleButton(javax.swing.AbstractButton)
     */
    @Override
    protected void handleButton(AbstractButton button)
    {
        super.handleButton(button);

        if (button == getOkButton())
        {
            // Callers read this array by position: index 0 is a Path array, and indices 1 and 2
            // are single Paths.
            setValue(new Object[]{cmxFileChooser.getPaths(), sourceChooser.getPath(), targetChooser.getPath()});
        }
    }

    @Override
    protected String describeValue()
    {
        StringBuilder builder = new StringBuilder("  CNX files and folders:    ");
        Path[] paths = cmxFileChooser.getPaths();
        // Only the number of CNX paths is listed, not the paths themselves; a null pack path
        // prints as "null".
        builder.append(paths.length);
        builder.append("\n  Source compound pack :    ");
        builder.append(sourceChooser.getPath());
        builder.append("\n  Target compound pack :    ");
        builder.append(targetChooser.getPath());
        return builder.toString();
    }

    /**
     * Listen to button actions.
     */
    private void installListeners()
    {
        chooserListener = new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                updateOkButton();
            }
        };
        // Only accept events trigger the check, so OK follows a chooser's value once a selection
        // is accepted.
        cmxFileChooser.addAcceptListener(chooserListener);
        sourceChooser.addAcceptListener(chooserListener);
        targetChooser.addAcceptListener(chooserListener);
    }

    /**
     * Remove listeners on the dialog.
     */
    private void removeListeners()
    {
        cmxFileChooser.removeAcceptListener(chooserListener);
        sourceChooser.removeAcceptListener(chooserListener);
        targetChooser.removeAcceptListener(chooserListener);
    }

    /**
     * Enables the OK button once files and both compound packs are chosen.
     */
    private void updateOkButton()
    {
        Path[] paths = cmxFileChooser.getPaths();
        // Needs at least one CNX path and both pack paths; for example, two CNX files with no
        // target pack leave OK disabled.
        boolean ok = paths.length > 0 && sourceChooser.getPath() != null && targetChooser.getPath() != null;
        getOkButton().setEnabled(ok);
    }

}
