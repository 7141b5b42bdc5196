package bratenia.ccma.effecthistory;

import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.processor.ProcessorMessages;

import javax.swing.Icon;

/**
 * An non data-bound entity describing the pre-processing effect which affects every document
 * imported in one of the phased formats. A description is provided indicating
 * the source from which the document was generated.
 * <br><br>
 * Referenced in the visual layer by {@link EffectCellRenderer}.
 */
final class PreProcessingItem
{
  // ---------- Private Constant Fields ------------------------------------------------------------------------- \\

  /** The description of this effect. */
  private final String description;


  // ---------- Public Constant Fields -------------------------------------------------------------------------- \\

  /** The graphic to represent this effect. */
  public static Icon icon = null;


  // ---------- Constructors ------------------------------------------------------------------------------------ \\

  /**
   * Create a new {@link PreProcessingItem} describing the effect of the specified
   * value in {@link FileType}.
   *
   * @param fileType
   *          the {@link FileType} supplying this effect; a phased format
   */
  public PreProcessingItem(FileType fileType)
  {
    // Only phased file types are accepted; null or any other type throws IllegalArgumentException.
    if (fileType != null && fileType.isPhased())
    {
      this.description = fileType.getDescription() + ProcessorMessages.preprocessedEffectSourceDescSuffix$;
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }


  // ---------- Public Methods ---------------------------------------------------------------------------------- \\

  /**
   * @return
   *        the icon representing this effect, loaded on first use
   */
  public Icon getIcon()
  {
    // The icon is shared by all items and loaded once, on first use.
    if (PreProcessingItem.icon == null)
    {
      PreProcessingItem.icon = IconLoader.loadIcon("/graphics/icons/processor/24x24/preprocessing.png");
    }
    return PreProcessingItem.icon;
  }
}
