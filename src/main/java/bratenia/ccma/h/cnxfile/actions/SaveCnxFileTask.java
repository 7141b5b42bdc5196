/*
 * Saves the profiler window's profile to a connection file through the inherited save flow.
 * prepare commits any cell being edited, createDataSource builds the save chooser, validatePath
 * sets the connection-file extension, and writeFile stores the profile through ProfileFileFilter
 * and then clears the profile's pending metadata changes on success. canSave gates saving on
 * activation.
 */
package bratenia.ccma.h.cnxfile.actions;

import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.document.command.SaveTask;
import bratenia.ccma.a.c.prefman.PrefManContext;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.PathFileChooser;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.profiler.settings.ProfileFileFilter;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.file.PathUtil;

import java.awt.event.ActionListener;
import java.nio.file.Path;

import javax.swing.event.ChangeEvent;

public final class SaveCnxFileTask extends SaveTask
{
   public SaveCnxFileTask(ProfilerWindow project, boolean silent)
   {
      super(project, silent);
   }


   @Override
   protected void prepare()
   {
      // editingStopped on the table ends an active cell edit and keeps its value, so an edit still
      // in progress becomes part of the saved profile.
      getProject().getTableView().editingStopped(new ChangeEvent(this));

      super.prepare();
   }


   @Override
   protected String getWriterName()
   {
      return ProfilerMessages.saveCNXFileDelayDialogText$;
   }


   @Override
   protected ConfirmingFileChooser createDataSource(Path path)
   {
      // The chooser opens at the given path with the connection-file filter offered and
      // preselected.
      ConfirmingFileChooser chooser = FileChooser.saveFileChooser(getProject().getSavePersister());
      chooser.setSelectedPath(path);
      chooser.setDialogTitle(ProfilerMessages.saveCNXFileFileChooserTitle$);
      chooser.addChoosableFilter(FileChooser.cnxFilter);
      PathFileChooser.class.cast(chooser).setFilter(FileChooser.cnxFilter);

      return chooser;
   }


   @Override
   protected Path validatePath(Path path)
   {
      // Ensure the filename is properly terminated
      return PathUtil.changeExtension(path,
            FileType.CNX.getExtension(), (String[])null);
   }


   @Override
   protected boolean writeFile(Path path)
   {
      ProfileSettings settings = getProject().getProfileSettings();

      // ProfileFileFilter writes the window's profile to the path and reports whether the write
      // succeeded.
      boolean saved = new ProfileFileFilter(getProject()).store(path);

      if (saved)
      {
         // we saved the profile, the metaprofile must not be dirty
         settings.getMetaProfile().clearMetas();
      }

      // On failure the profile's metadata is left as it was.
      return saved;
   }


   protected ProfilerWindow getProject()
   {
      // Calls super.getContext because getContext is overridden below to return this method's
      // result and would otherwise recurse; a non-window context fails with ClassCastException.
      return ProfilerWindow.class.cast(super.getContext());
   }


   @Override
   protected boolean canSave()
   {
      // Saving is permitted only when activation allows profiler saves.
      return Activation.getInstance().isProfilerSaveAllowed();
   }


   @Override
   protected PrefManContext getContext()
   {
      return getProject();
   }


   public static class SaveCnxFileAction extends DelegatingAction
   {
      /**
       * Save action with a hot key from the messages; applyPending runs after all fields are set.
       */
      public SaveCnxFileAction(ActionListener listener)
      {
         super(listener);
         name = ProfilerMessages.saveCNXFileSaveActionName$;
         acceleratorKey = GuiUtils.getKeyStroke(ProfilerMessages.saveCNXFileSaveActionHotKey$);
         actionCommandKey = "save-cnxfile-command";
         iconName = "/graphics/icons/common/24x24/save.png";

         applyPending();
      }
   }


   public static class SaveAsCnxFileAction extends DelegatingAction
   {
      /**
       * Save-as action under its own command key and icon, with no hot key.
       */
      public SaveAsCnxFileAction(ActionListener listener)
      {
         super(listener);
         name = ProfilerMessages.saveCNXFileSaveAsActionName$;
         actionCommandKey = "save-as-cnxfile-command";
         iconName = "/graphics/icons/common/24x24/save.as.png";

         applyPending();
      }
   }
}
