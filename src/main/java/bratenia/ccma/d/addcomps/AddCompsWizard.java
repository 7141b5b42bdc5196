/*
 * Passes a new CompoundSetModel to the base wizard, and the steps cast the wizard's result back to
 * that model. The pages are added in order: choose files, choose reference compounds, merge or
 * replace, confirm.
 */
package bratenia.ccma.d.addcomps;

import bratenia.ccma.wizard.Wizard;
import bratenia.ccma.libman.LibmanModule;
import bratenia.ccma.libman.Messages;

import java.nio.file.Path;
import java.util.Set;

public final class AddCompsWizard extends Wizard {

  public AddCompsWizard(final LibmanModule module, final Set refComps, final Set baseRefPacks, final Path... files) {
    super( new CompoundSetModel(baseRefPacks, files)
         , Messages.addCompsWizardTitle$
         , false
         , module.getLibManWindow());

    addPage(new ChooseFilesStep(module, this));
    addPage(new ChooseRefCompsStep(refComps, this));
    addPage(new MergeReplaceStep(this));
    addPage(new ConfirmImportStep(this));
  }

}
