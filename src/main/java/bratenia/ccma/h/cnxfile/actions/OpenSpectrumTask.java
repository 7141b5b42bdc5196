/*
 * Opens a spectrum or connection file into a profiler window, building on the inherited loader.
 * validatePath stores the current selection and compound set UUIDs in fields. acceptsCnx adds
 * missing reference compounds and installs the loaded state, spectrum and profile into the
 * window's settings. validateOpened uses the stored fields to pick the active compound sets and to
 * restore the selection. checkDetails turns conversion errors into warning dialogs, and several
 * overridden getters all return the same launch parameters and window.
 */
package bratenia.ccma.h.cnxfile.actions;

import bratenia.ccma.application.launcher.params.LaunchParams;
import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.conversion.ConversionError;
import bratenia.ccma.conversion.ConversionOutcome;
import bratenia.ccma.document.command.AutosaveController;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.metaprofile.CnxFileLoader;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.compoundset2.CompoundSet;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.CompoundSetLibrary;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.library.task.LibraryDbErrorTask;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.a.b.columns.CompoundTableModel;
import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.swing.chooser.PatternFileFilter;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.ccma.h.selection.SelectionTable;
import bratenia.util.GuiUtils;
import bratenia.util.command.Command;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public final class OpenSpectrumTask extends CnxFileLoader
{
    /**
     * Logged after the run and turned into a dirty flag when it is above zero.
     */
    private int updatedCount = 0;
    /**
     * Selection captured in validatePath when the options keep the selection; validateOpened
     * filters it against the new table.
     */
    private Set<CompoundKey> savedSelection2 =  null;
    /**
     * UUIDs of the compound sets that were active, gathered in validatePath when the options reuse
     * them.
     */
    private final Set compoundKeys = Sets.newHashSet();


    public OpenSpectrumTask(ProfilerWindow window, LaunchParams options)
    {
        super(window, options);
    }


    @Override
    public void run()
    {
        super.run();

        if (updatedCount > 0)
        {
            Log.log("-- Updated " + updatedCount + " metaprofile compoundkeys while opening profile...");
            // A nonzero count means profile keys changed during loading, so the document is marked
            // dirty.
            getProject().getProfileSettings().setDirty(true);
        }
    }


    protected LaunchParams getOpenOptions()
    {
        // Calls super.getSettings, not this class's override, because that override delegates back
        // here and would recurse; a settings object of another type fails with ClassCastException.
        return (LaunchParams)super.getSettings();
    }


    @Override
    protected Command createSaveCommand()
    {
        return new SaveCnxFileTask(getProject(), false);
    }


    @Override
    protected ConfirmingFileChooser createFileChooser()
    {
        PatternFileFilter fileFilter;
        FileChooser chooser;

        // Create dialog
        chooser = FileChooser.openFileChooser(getProject().getSavePersister());
        chooser.setDialogTitle(ProfilerMessages.openSpectrumFileChooserTitle$);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // The spectrum data filter is added and also set as the active filter, so it is
        // preselected, while the connection-file filter is offered beside it.
        fileFilter = chooser.spectrumDataFilter();
        chooser.addChoosableFilter(fileFilter);
        chooser.addChoosableFilter(FileChooser.cnxFilter);

        PathFileChooser.class.cast(chooser).setFilter(fileFilter);

        return chooser;
    }


    @Override
    protected Command createCloseCommand()
    {
        return new CloseSpectrumTask(getProject(), false);
    }


    @Override
    protected String getFileName()
    {
        // Returns the delay dialog text only when the options ask for a loading delay; otherwise
        // null.
        return (getOpenOptions().isShowLoadingDelay() ? ProfilerMessages.openSpectrumLoadingDelayDialogText$ : null);
    }


    @Override
    protected void validatePath(Path path)
    {
        super.validatePath(path);

        ProfileSettings settings = getProject().getProfileSettings();
        LaunchParams options = getOpenOptions();

        if (options.isKeepSelection())
        {
            // Captured here so validateOpened can later restore it against the newly loaded table.
            savedSelection2 = settings.getSelectedCompounds();
        }

        if (options.isUseAcSets())
        {
            compoundKeys.addAll(settings.getAcSetUuids());
        }
    }


    @Override
    protected boolean acceptsCnx(ConnectionModel connection)
    {
        Preconditions.checkNotNull(connection);

        boolean good = true;
        PersistentState state = connection.getPersistentState();
        // The spectrum is rebuilt from the connection's acquisition settings.
        FourierSpectrum spectrum = new FourierSpectrum(connection.getAcquisitionSettings());
        MetaProfile meta = connection.getMetaProfile();

        // Reference compounds for the spectrum's frequency are added first so the profile refresh
        // can see them.
        addReferenceComps(spectrum);
        meta.refresh();
        spectrum.recalculate(true, true);

        if (good)
        {
            // The loaded persistent state, spectrum and profile replace those held in the window's
            // settings.
            ProfileSettings settings = getProject().getProfileSettings();
            settings.setPersistentState(state);
            settings.setSpectrum(spectrum);
            settings.setProfile(meta);
        }

        return good;
    }


    @Override
    protected void updateDocumentState(Path path)
    {
        super.updateDocumentState(path);

        ProfileSettings settings = getProject().getProfileSettings();
        MetaProfile meta = settings.getMetaProfile();

        // A profile that carries UUIDs leaves the document dirty right after opening; a null
        // profile or a count of zero leaves the flag as the superclass set it.
        if (meta != null && meta.getUuidCount() > 0)
        {
            settings.setDirty(true);
        }
    }


    @Override
    protected void validateOpened(Path path)
    {
        super.validateOpened(path);
        final ProfileSettings settings = getProject().getProfileSettings();

        // The compound set choice runs on the graphics thread because it reads the library and the
        // window's selection table.
        GraphicsThreads.runOnGraphicsThread(new Runnable()
        {
            @Override
            public void run()
            {
                CompoundSetLibrary lib = CompoundLibrary.getCompoundSets();
                Set uuids = Sets.newHashSet();

                if (getOpenOptions().isUseAcSets())
                {
                    // When sets are reused, exactly the UUIDs captured in validatePath are
                    // restored and no automatic choice is made.
                    uuids.addAll(compoundKeys);
                }
                else
                {
                    FourierSpectrum spectrum = settings.getSpectrum();

                    if (spectrum != null && Prefs.getBoolean("profiler.cspanel.autoselect.reference"))
                    {
                        double sf = spectrum.getSpecFreq();
                        // The frequency is rounded to the nearest multiple of ten to form a set
                        // id: 600.13 becomes round(60.013) = 60, times 10 gives 600, and the set
                        // with id 600 is looked up; if no such set exists, nothing is added.
                        sf = Math.round(sf / 10) * 10;
                        CompoundSet set = lib.getSetById((int)sf);

                        if (set != null)
                        {
                            uuids.add(set.getUuid());
                        }
                    }

                    if (settings.getMetaProfile() != null)
                    {
                        // The all-compounds group is added whenever a profile is loaded.
                        uuids.add(SelectionTable.ALL_GROUP_ID);
                    }

                    CompoundSet user = lib.getUserSet();

                    // The user's own set is added only with a spectrum present, an existing user
                    // set and the matching preference enabled.
                    if (spectrum != null && user != null && Prefs.getBoolean("profiler.cspanel.autoselect.custom"))
                    {
                        uuids.add(user.getUuid());
                    }
                }

                // The collected UUIDs are converted into selection-table items before being stored
                // as the active sets.
                Set acSets = getProject().getSelectionTable().toItems(uuids);
                settings.setAcSets(acSets);
            }
        });

        if (getOpenOptions().isKeepSelection())
        {
            // The kept selection comes from validatePath; the assertion is checked only when
            // assertions are enabled.
            assert savedSelection2 != null;
            final CompoundTableModel model = (CompoundTableModel)getProject().getTableView().getModel();
            // Sets.filter yields a view over the saved selection that keeps only compounds whose
            // row index in the table model is greater than -1.
            settings.setSelectedCompounds(Sets.filter(savedSelection2,
                new Predicate<CompoundKey>()
                {
                    public boolean isInTable(CompoundKey compound)
                    {
                        return model.rowOf(compound) > -1;
                    }


                    @Override
                    public boolean apply(CompoundKey compound)
                    {
                        return isInTable(compound);
                    }
                }));
        }
    }

    @Override
    protected boolean checkDetails(ConversionOutcome results)
    {
        Set<ConversionError> errors = results.getErrors();

        // A CSI failure together with a pH failure gives one combined warning, and either failure
        // alone gives its own warning; a shim failure is warned about separately and can follow
        // either one.
        if (errors.contains(ConversionError.AUTO_CSI_FAILED))
        {
            if (errors.contains(ConversionError.AUTO_PH_FAILED))
            {
                LoggedOptionPane.message(getProject().getMainFrame(),
                        ProfilerMessages.openSpectrumNoCsiOrPhDialogText$,
                        ProfilerMessages.openSpectrumWarningDialogTitle$,
                        JOptionPane.WARNING_MESSAGE);
            }
            else
            {
                LoggedOptionPane.message(getProject().getMainFrame(),
                        ProfilerMessages.openSpectrumNoCsiDialogText$,
                        ProfilerMessages.openSpectrumWarningDialogTitle$,
                        JOptionPane.WARNING_MESSAGE);
            }
        }
        else if (errors.contains(ConversionError.AUTO_PH_FAILED))
        {
            LoggedOptionPane.message(getProject().getMainFrame(),
                    ProfilerMessages.openSpectrumNoPhDialogText$,
                    ProfilerMessages.openSpectrumWarningDialogTitle$,
                    JOptionPane.WARNING_MESSAGE);
        }

        if (errors.contains(ConversionError.AUTO_SHIM_FAILED))
        {
            LoggedOptionPane.message(getProject().getMainFrame(),
                ProfilerMessages.openSpectrumCantShimCorrectDialogText$,
                ProfilerMessages.openSpectrumWarningDialogTitle$,
                JOptionPane.WARNING_MESSAGE);
        }

        // The warnings do not decide the outcome; the result comes from the superclass check.
        return super.checkDetails(results);
    }


    protected ProfilerWindow getProject()
    {
        return (ProfilerWindow)super.getController();
    }

    private void addReferenceComps(FourierSpectrum spectrum)
    {
        // Adds the reference compounds for the spectrum's frequency to the
        // library when that version is missing.
    	double freq = spectrum.getSpecFreq();

        if (!ReferenceUuids.hasVersion(freq))
        {
            // openFile shows a delay dialog whose progress bar follows the addition.
            final DelayDialog open = openFile(ProfilerMessages.openSpectrumAddRefCompsDelayDialogText$);

            // and check to see if it has actually been added
            boolean yes = ReferenceUuids.addVersion(freq, null, open.getProgress());

            // Report the library error when the version could not be added
            if(!yes)
            {
                // The failure is reported by submitting a LibraryDbErrorTask to the window; this
                // method then returns without adding the compounds.
                getProject().submit(new LibraryDbErrorTask(getProject()), false);
            }
        }

    }


    @Override
    protected LaunchParams getSettings()
    {
        // getSettings, getOpenParams and getFileSource all return the same launch parameters, so
        // every caller sees one object.
        return getOpenOptions();
    }


    @Override
    protected LaunchParams getOpenParams()
    {
        return getOpenOptions();
    }


    @Override
    protected AutosaveController getController()
    {
        // The controller is the profiler window the task was created for.
        return getProject();
    }


    @Override
    protected LaunchParams getFileSource()
    {
        return getOpenOptions();
    }


    public static class OpenSpectrumAction extends DelegatingAction
    {
        /**
         * Open action with a hot key from the messages; applyPending runs after all fields are
         * set.
         */
        public OpenSpectrumAction(ActionListener listener)
        {
            super(listener);
            name = ProfilerMessages.openSpectrumOpenActionName$;
            actionCommandKey = "open-cnxfile-command";
            iconName = "/graphics/icons/common/24x24/open.png";
            acceleratorKey = GuiUtils.getKeyStroke(ProfilerMessages.openSpectrumOpenActionHotKey$);

            applyPending();
        }
    }


    public static class OpenRecentAction extends DelegatingAction
    {
        /**
         * Open-recent action sharing the open icon but with its own command key and no hot key.
         */
        public OpenRecentAction(ActionListener listener)
        {
            super(listener);
            name = ProfilerMessages.openSpectrumRecentActionName$;
            actionCommandKey = "open-recent-command";
            iconName = "/graphics/icons/common/24x24/open.png";

            applyPending();
        }
    }
}
