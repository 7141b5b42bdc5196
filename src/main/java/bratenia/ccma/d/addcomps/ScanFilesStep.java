/*
 * Background scan that sorts each matched path into a pack, a legacy library, a legacy compound
 * file or an XCPD file. While scanning it counts each kind, collects the accepted paths and the
 * pack names, records fingerprints of the pack mappings, and notes whether any sealed pack has an
 * unknown revision. onScanned builds up these fields. onComplete then pushes them into the
 * CompoundSetModel, or, if the scan was cancelled, clears the model including the chosen files.
 */
package bratenia.ccma.d.addcomps;

import bratenia.ccma.compoundset.store.PackImporter;
import bratenia.ccma.compoundset.store.ReferenceUuids;
import bratenia.ccma.compoundset.store.Revision;
import bratenia.ccma.core.data.legacy.LegacyFiles;
import bratenia.ccma.pack.PackDetails;
import bratenia.ccma.pack.PackFiles;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.wizard.PathScanTask;
import bratenia.ccma.wizard.WizardPage;
import bratenia.ccma.libman.Messages;
import bratenia.util.log.Log;
import bratenia.util.ratio.Latch;

import com.google.common.collect.BiMap;
import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

class ScanFilesStep extends PathScanTask {

  /**
   * These totals build up across onScanned calls, and nothing resets them.
   */
  private final Set acceptedFiles = Sets.newHashSet();
  private final Set packNames = new HashSet();
  private final Set refPackPrints = new HashSet();
  private int packCount = 0;
  private int legacyCount = 0;
  private int xcpdCount = 0;
  private boolean hasUnknownPack = false;

  ScanFilesStep(final ChooseFilesStep page, final Path[] paths) {
    super(page, paths, new ChooseFilesStep.PackFileMatcher());
  }

  @Override
  protected void onScanned(final Set set) {

    // The latch is checked before each path. Once it trips, the task goes silent, so onComplete
    // clears the model instead of publishing partial counts.
    final Latch cancelled = getDialog().getMonitor();
    for (Path path : (Set<Path>) set) {
      if (cancelled.isTripped()) {
        setSilent(true);
        break;
      }

      final PackImporter.ImportType type = PackImporter.ImportType.classify(path);
      assert type != null;
      try {
        switch (type) {
          case PACKFILE: {
            final PackDetails details = PackFiles.readPack(path);
            // A pack that cannot be read returns null and is neither counted nor accepted.
            if (details != null) {
              final String packName = details.getName();

              final UUID packSeal = details.getSeal();
              if (packSeal != null) {
                // Any sealed pack with an unknown revision sets this value, and later known packs
                // leave it set.
                if (Revision.forId(packSeal) == null) {
                  hasUnknownPack = true;
                }
              }

              // The fingerprint is a digest of the mapping keys, so packs with the same key set
              // collapse to one print. A pack with no mappings adds no print, which leaves fewer
              // prints than source files and makes hasNewRefPacks false.
              final BiMap packMappings = details.getMappings();
              if (!packMappings.isEmpty()) {
                refPackPrints.add(ReferenceUuids.digestUuid(packMappings.keySet()));
              }

              this.packCount++;
              acceptedFiles.add(path);
              packNames.add(packName);
            }
            break;
          }
          case CNXLIB: {
              this.legacyCount++;
              acceptedFiles.add(path);
            break;
          }
          case CNXFILE: {
              // Legacy single files count only when they hold compounds, while legacy libraries
              // are accepted unconditionally.
              if (LegacyFiles.isCompoundFile(path)) {
                this.legacyCount++;
                acceptedFiles.add(path);
              }
            break;
          }
          case XCPDFILE: {
              this.xcpdCount++;
              acceptedFiles.add(path);
            break;
          }
          default: {
            break;
          }
        }
      } catch (Exception e) {
        // A path that throws is logged and skipped, and the scan goes on with the next path.
        // Counters are only incremented after the read succeeds, so a failed path adds nothing.
        Log.log("WARNING: error encountered while scanning: " + path.toAbsolutePath());
      }
    }
  }

  @Override
  protected void onComplete() {
    final CompoundSetModel model
                         = (CompoundSetModel) getScanWizard().getWizard().getResult();
    if (!this.isSilent()) {
      model.setSourceFiles(acceptedFiles);
      model.setPackNames(packNames);
      model.setNumPacks(packCount);
      model.setNumLegacy(legacyCount);
      model.setNumXcpd(xcpdCount);
      model.setRefPackPrints(refPackPrints);
      // The setter only fires on change, so setting false first forces an "ac.unknownsealedpack"
      // event whenever hasUnknownPack is true, even if the model already held true.
      model.setUnknownSealedPack(false);
      model.setUnknownSealedPack(hasUnknownPack);
    } else {
      // The cast picks the Path[] overload for null, and setChosenFiles stores an empty array.
      model.setChosenFiles((Path[]) null);
      model.setSourceFiles(new HashSet());
      model.setPackNames(new HashSet());
      model.setNumPacks(0);
      model.setNumLegacy(0);
      model.setRefPackPrints(new HashSet());
      model.setNumXcpd(0);
      model.setUnknownSealedPack(false);
    }
  }

  @Override
  protected String getDialogTitle() {
    return Messages.addCompsWiz1DelayTxt$;
  }

  protected ChooseFilesStep getScanWizard() {
    return (ChooseFilesStep) super.getPage();
  }

  /**
   * The progress dialog may only be skipped when all the paths are XCPD files.
   */
  @Override
  protected boolean shouldSkipDialog() {
    // For example, one XCPD path plus any other path makes xcpdsOnly false, so the dialog is shown
    // whatever the base class decides.
    boolean xcpdsOnly = true;
    Path[] paths = this.getPaths();
    for (Path path : paths) {
      if (!FileType.XCPD.matches(path)) {
        xcpdsOnly = false;
        break;
      }
    }
    return super.shouldSkipDialog() && xcpdsOnly;
  }

  @Override
  protected WizardPage getPage() {
    return getScanWizard();
  }
}
