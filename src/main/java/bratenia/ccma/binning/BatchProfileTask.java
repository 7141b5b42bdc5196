/*
 * Applies one chosen edit to every profile in a set of connection files. run checks the license
 * and shows the wizard on the graphics thread to get a BatchProfileModel. processBatch then loads
 * each file, dispatches to an apply method by the model's operation, stores the file back and ends
 * with a summary dialog. The apply methods all edit the file's MetaProfile in place, and most pick
 * their compounds through selectedComponents. beginOperation and endOperation on the window's
 * profile settings bracket the whole run, and a DelayDialog shows progress and carries the cancel
 * monitor that is read between files.
 */
package bratenia.ccma.binning;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.dialogs.UnlicensedFeatureDialog;
import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.actions.adjust.AdjustColorsCommand;
import bratenia.ccma.h.actions.adjust.ConcentrationAdjust;
import bratenia.ccma.h.actions.adjust.PinAdjust;
import bratenia.ccma.h.actions.adjust.StarAdjust;
import bratenia.ccma.profiler.gui.actions.fit.AutofitAction;
import bratenia.ccma.profiler.gui.actions.fit.ClearFitAction;
import bratenia.ccma.batchprofile.wizard.BatchProfileModel;
import bratenia.ccma.batchprofile.wizard.BatchProfileWizard;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.ratio.BoundedCounter;

import com.google.common.base.Preconditions;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Command that runs the batch profile operation for the window passed in; the nested
 * BatchProfileAction is the menu and toolbar entry that triggers it.
 */
public class BatchProfileTask extends SimpleCommand
{
    /**
     * Window whose frame parents every dialog and whose profile settings bracket the run; the
     * edits themselves go to the files on disk, not to this window's document.
     */
    private final ProfilerWindow project;


    public BatchProfileTask(ProfilerWindow project)
    {
        super(false, false);
        // Fails fast with NullPointerException, so a null window is caught at construction instead
        // of inside run.
        Preconditions.checkNotNull(project);

        this.project = project;
    }


    @Override
    public void run()
    {
        super.run();

        // Starts as the no-op dialog so the finally block can close it even when no dialog was
        // shown, as after a license refusal or a cancelled wizard.
        DelayDialog dialog = DelayDialog.NULL_DIALOG;

        try
        {
            // Paired with endOperation in the finally block under the same class-name key, so the
            // operation is ended even when processing throws.
            project.getProfileSettings().beginOperation(getClass().getName());
            BatchProfileModel model = null;
            // Without batch permission the unlicensed-feature notice is shown and the command
            // turns silent, which skips the wizard below and leaves model null, so no file is
            // touched.
            if(!Activation.getInstance().isBatchImportPermitted())
            {
                UnlicensedFeatureDialog.showUnlicensedFeature(project.getMainFrame(), LicenseFeature.PROFILER_BATCH_PROFILE);
                setSilent(true);
            }

            if (!isSilent())
            {
                // The wizard is Swing UI, so it is built and shown on the graphics thread and its
                // result is handed back here; a null result means no batch runs.
                model = (BatchProfileModel)new GraphicsResultTask()
                {
                    public BatchProfileModel createModel()
                    {
                        BatchProfileWizard wizard = new BatchProfileWizard(project);
                        return (BatchProfileModel)wizard.show();
                    }

                    @Override
                    public Object compute()
                    {
                        return createModel();
                    }
                }.computeOnGraphicsThread();
            }

            if (model != null)
            {
                // Progress dialog with a stop option; processBatch polls its monitor between files
                // and drives its progress bar.
                dialog = DelayDialog.show(ProfilerMessages.singular(ProfilerMessages.batchProfileDelayDialogText$),
                        project.getMainFrame(),
                        DelayDialog.CancelOption.STOP, true);

                processBatch(model, dialog);
                dialog.close();
            }
        }
        finally
        {
            // Closing here covers the exception path; on the normal path the dialog has already
            // been closed before the completion message appeared.
            dialog.close();
            project.getProfileSettings().endOperation(getClass().getName());
        }
    }


    /**
     * Visits the files in the iteration order of the model's set; each file is loaded, edited by
     * the selected operation and stored, and ends up counted either as finished or as failed. A
     * cancel stops before the next file, so files never reached are reported as skipped, not
     * failed.
     */
    private void processBatch(BatchProfileModel model, DelayDialog dialog)
    {
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(dialog);

        Set<Path> files = model.getCnxFiles();
        // Scales the dialog's progress to the file count so each increment advances it by one
        // file.
        BoundedCounter progress = new BoundedCounter(dialog.getProgress(), files.size());

        int finished = 0;
        int index = 0;
        Set<Path> failed = new HashSet<>();

        for (Path file : files)
        {
            // One-based position of the current file, used in the "n of m" dialog text.
            ++index;

            // is cancel requested?
            if (dialog.getMonitor().isTripped())
            {
                // Cancel is honoured only between files; a file already being edited is completed
                // and stored first.
                setSilent(true);
                break;
            }

            // update the delay dialog text if there are many files
            if (files.size() > 1)
            {
                // With a single file, the singular text set when the dialog opened stays;
                // otherwise the plural pattern is filled, e.g. with 3 and 5 for the third of five
                // files.
                String text = ProfilerMessages.plural(ProfilerMessages.batchProfileDelayDialogText$);
                text = ProfilerMessages.printf(text, index, files.size());

                dialog.setMessage(text);
            }

            // A null model means the file could not be loaded; it then skips editing and saving
            // and is recorded as failed.
            ConnectionModel cnx = CnxFiles.load(file);
            boolean good = cnx != null;

            if (good)
            {
                // The operation is the same for every file; an operation without a case here
                // leaves the profile unchanged, but the file is still stored back.
                switch (model.getOperation())
                {
                case AUTO_FIT:
                    {
                        // Auto-fit needs the acquisition settings to rebuild the spectrum the fit
                        // runs against; the other operations only touch the MetaProfile.
                        AcquisitionSettings settings = cnx.getAcquisitionSettings();
                        applyAutoFit(cnx.getMetaProfile(), settings, model, dialog);
                    }
                    break;
                case STAR:
                    // false means set rather than clear; applyClear is the only caller that passes
                    // true.
                    applyStar(cnx.getMetaProfile(), model, false);
                    break;
                case PIN:
                    applyPin(cnx.getMetaProfile(), model, false);
                    break;
                case COLOR:
                    applyColor(cnx.getMetaProfile(), model, false);
                    break;
                case SCALE_CONC:
                    applyScaleConcentration(cnx.getMetaProfile(), model);
                    break;
                case CLEAR:
                    applyClear(cnx.getMetaProfile(), model);
                    break;
                }
            }

            // save it back
            if (good)
            {
                // A failed store turns the file into a failure even though its edit succeeded.
                good = CnxFiles.store(file, cnx);
            }

            // advance the progress
            progress.increment();

            // Each visited file is counted exactly once, so finished plus failed equals the number
            // of files visited.
            if (!good)
            {
                failed.add(file);
            }
            else
            {
                ++finished;
            }
        }

        // create the completion message
        int all = model.getCnxFiles().size();
        // Starts empty; when no file finished, the completed line is left out and the message may
        // begin with the skipped or failed part.
        String message = "";

        // report number of processed files
        if (finished == 1)
        {
            // For exactly one finished file the singular text is used as is, with no count
            // arguments.
            message = ProfilerMessages.singular(ProfilerMessages.batchProfileFinishedDialogCompletedText$);
        }
        else if (finished > 1)
        {
            message = ProfilerMessages.plural(ProfilerMessages.batchProfileFinishedDialogCompletedText$);

            // Fills the plural pattern with the finished count and the total, e.g. 4 and 6 when
            // four of six files were processed.
            message = ProfilerMessages.printf(message, finished, all);
        }

        // report number of skipped files
        int skipped = all - finished - failed.size();

        // Skipped files are those a cancel left unvisited: with six files, four finished and one
        // failed before the cancel, skipped is 6 - 4 - 1 = 1 and the singular pattern is chosen.
        if (skipped > 0)
        {
            String pattern = ProfilerMessages.pluralize(ProfilerMessages.batchProfileFinishedDialogSkippedText$, skipped > 1);
            String supMessage = ProfilerMessages.printf(pattern, skipped);

            // The newline is added only when there is a completed line to separate from.
            message += (finished > 0 ? "\n" : "") + supMessage;
        }

        // display a list of failed files
        if (!failed.isEmpty())
        {
            // A blank line separates the failure list from any text already in the message.
            message += (!message.isEmpty() ? "\n\n" : "");
            message += ProfilerMessages.batchProfileFinishedDialogFailedText$;

            // font metrics used to abbreviate long paths
            JLabel dummy = new JLabel();
            // A throwaway label supplies the default label font, so the abbreviated paths are
            // measured with the font the dialog will use.
            FontMetrics metrics = dummy.getFontMetrics(dummy.getFont());
            int count = 0;

            for (Path path : failed)
            {
                count++;

                message += "\n   " + PathUtil.abbreviatePath(path.toString(), 350, metrics) + "   ";

                // display the file list if there are three or fewer entries
                if (count >= 2 && failed.size() != 3) break;
            }

            // The loop lists two paths, except when exactly three failed, where all three are
            // listed; five failures show two paths plus a "more" line filled with 3, while three
            // failures show all three and no "more" line.
            if (failed.size() > count)
            {
                int more = failed.size() - count;

                message += "\n   " + ProfilerMessages.printf(ProfilerMessages.batchProfileFinishedDialogFailedMoreText$,
                            more);
            }
        }

        // hide the delay dialog before showing the completion dialog
        dialog.close();
        // Information icon when every visited file succeeded, warning icon when any failed;
        // skipped files alone do not raise a warning.
        LoggedOptionPane.message(project.getMainFrame(),
                message,
                ProfilerMessages.batchProfileFinishedDialogTitle$,
                failed.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
    }


    /**
     * Adds the reference compounds for the file's spectrometer frequency, maps the requested
     * compounds onto current library keys, rebuilds the spectrum from the file's settings and fits
     * every gathered compound into the profile.
     */
    private void applyAutoFit(MetaProfile meta, AcquisitionSettings settings,
                                BatchProfileModel model, DelayDialog dialog)
    {
        Preconditions.checkNotNull(meta);
        Preconditions.checkNotNull(model);
        Preconditions.checkNotNull(settings);

        // add reference compounds
        ReferenceUuids.addVersion(settings.getSpecFreq(), dialog.getMonitor(), null);
        // Refreshed after the reference version is added so the profile picks up the newly added
        // compounds.
        meta.refresh();

        // gather compounds
        final Set<CompoundKey> compounds = new HashSet<>();

        // The library index is read inside a runnable on the graphics thread; compounds is final
        // so the runnable can fill the set that applyAll later reads.
        GraphicsThreads.runOnGraphicsThread(new Runnable()
        {
            @Override
            public void run()
            {
                CompoundIndex index = CompoundLibrary.getIndex();

                for (CompoundKey compound : (Iterable<CompoundKey>) model.getCompounds())
                {
                    // Looks each compound up by id so the fit uses the library's current key; when
                    // the library has no entry, the model's own key is kept, and duplicate keys
                    // collapse in the set.
                    CompoundKey key = index.getKeyForUuid(compound.getId());

                    if (key == null)
                    {
                        key = compound;
                    }

                    compounds.add(key);
                }
            }
        });

        // apply auto-fit
        FourierSpectrum spectrum = new FourierSpectrum(settings);
        spectrum.recalculate(false, true);

        AutofitAction.applyAll(compounds, spectrum, meta);
    }


    /**
     * Writes each annotation in the map onto the profile under its key; the adjust helpers only
     * compute these maps, and this call commits them. An empty map changes nothing.
     */
    private void applyMap(MetaProfile meta, Map<CompoundKey, Annotations> map)
    {
        Preconditions.checkNotNull(meta);
        Preconditions.checkNotNull(map);

        for (CompoundKey key : map.keySet())
        {
            meta.setAnnotation(key, map.get(key));
        }
    }


    /**
     * Scales the selected compounds' concentrations by the wizard's amount; scaleMap computes the
     * new values, and only peak keys are written back, so any other keys in the map leave the
     * profile untouched.
     */
    private void applyScaleConcentration(MetaProfile meta, BatchProfileModel model)
    {
        Set<CompoundKey> compounds = selectedComponents(meta, model);

        Preconditions.checkNotNull(meta);
        Preconditions.checkNotNull(model);

        Map<CompoundKey, Concentration> map = ConcentrationAdjust.scaleMap(meta, compounds, model.getScaleAmount());

        for (CompoundKey key : map.keySet())
        {
            if (key.isPeak()) meta.setConcentration(key, map.get(key));
        }
    }


    /**
     * Stars the selected compounds, or unstars them when clear is true; starMap receives the
     * inverted flag, so true there means set.
     */
    private void applyStar(MetaProfile meta, BatchProfileModel model, boolean clear)
    {
        Preconditions.checkNotNull(meta);
        Preconditions.checkNotNull(model);

        Set<CompoundKey> compounds = selectedComponents(meta, model);

        applyMap(meta, StarAdjust.starMap(meta, compounds, !clear));
    }


    /**
     * Pins the selected compounds, or unpins them when clear is true, using the same inverted flag
     * as applyStar.
     */
    private void applyPin(MetaProfile meta, BatchProfileModel model, boolean clear)
    {
        Preconditions.checkNotNull(meta);
        Preconditions.checkNotNull(model);

        Set<CompoundKey> compounds = selectedComponents(meta, model);

        applyMap(meta, PinAdjust.pinMap(meta, compounds, !clear));
    }


    /**
     * In clear mode a null colour goes to buildColorMap for every selected compound; otherwise the
     * wizard's custom colour is required, and a missing one fails with IllegalStateException.
     */
    private void applyColor(MetaProfile meta, BatchProfileModel model, boolean clear)
    {
        Preconditions.checkNotNull(meta);
        Preconditions.checkNotNull(model);

        Set<CompoundKey> compounds = selectedComponents(meta, model);
        Color color = clear ? null : model.getCustomColor();

        Preconditions.checkState(clear || color != null);
        applyMap(meta, AdjustColorsCommand.buildColorMap(meta, compounds, color));
    }


    /**
     * Removes the annotations chosen in the wizard from the selected compounds; only the CLEAR
     * operation may reach it, which the argument check enforces with IllegalArgumentException.
     */
    private void applyClear(MetaProfile meta, BatchProfileModel model)
    {
        EnumSet<BatchProfileModel.ClearOperation> operations = model.getClearOps();
        Set<CompoundKey> compounds = selectedComponents(meta, model);

        Preconditions.checkArgument(model.getOperation() == BatchProfileModel.ProfileOperation.CLEAR);
        Preconditions.checkNotNull(meta);
        Preconditions.checkNotNull(model);

        // when every clear operation is selected, snapshot each compound instead
        if (EnumSet.allOf(BatchProfileModel.ClearOperation.class).equals(operations))
        {
            for (CompoundKey key : compounds)
            {
                meta.snapshot(key);
            }
        }
        else
        {
            // apply each requested operation
            if (operations.contains(BatchProfileModel.ClearOperation.STAR))
            {
                // Each helper recomputes the same compound selection from the model, so star, pin,
                // colour and fit clearing all act on one set of compounds, in that order.
                applyStar(meta, model, true);
            }

            if (operations.contains(BatchProfileModel.ClearOperation.PIN))
            {
                applyPin(meta, model, true);
            }

            if (operations.contains(BatchProfileModel.ClearOperation.COLOR))
            {
                applyColor(meta, model, true);
            }

            if (operations.contains(BatchProfileModel.ClearOperation.FIT))
            {
                ClearFitAction.clearFit(meta, compounds);
            }
        }
    }


    /**
     * With "all profiled" set, the compounds are the file's own active set and differ from file to
     * file; otherwise the wizard's fixed list is used for every file.
     */
    private Set<CompoundKey> selectedComponents(MetaProfile meta, BatchProfileModel model)
    {
        Set<CompoundKey> compounds;

        if (model.isAllProfiled())
        {
            compounds = meta.getActiveSet();
        }
        else
        {
            compounds = model.getCompounds();
        }

        return compounds;
    }


    /**
     * Action that forwards to the given listener under the batch-profile command key; applyPending
     * is called last so the name, key and icon assigned before it take effect.
     */
    public static final class BatchProfileAction extends DelegatingAction
    {
        public BatchProfileAction(ActionListener listener)
        {
            super(listener);
            name = ProfilerMessages.batchProfileActionName$;
            actionCommandKey = "batch-profile-command";
            iconName = "/graphics/icons/profiler/24x24/batch.profile.png";

            applyPending();
        }
    }
}
