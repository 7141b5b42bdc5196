/*
 * Supplies a compound table whose rows are the compounds in the settings' AC sets, adding LR
 * columns after the columns the superclass already provides. Cell reads draw on the window's
 * settings, profile, compound library, selection model, track model and result cache. Edits are
 * not stored here; each one becomes an adjust command submitted to the window. Listeners are
 * registered only once the window is shown, and dispose removes them. They turn changes in those
 * sources into row or table events, and cellsForRow builds the warning icons for each row.
 */
package bratenia.ccma.lrtable;

import bratenia.ccma.application.prefs.Prefs;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcentrationUnit;
import bratenia.ccma.chemistry.MolarityValue;
import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.compound.Compound;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.cluster.PeakCompound;
import bratenia.ccma.compoundset.store.CompoundIndex;
import bratenia.ccma.compoundset.store.CompoundLibrary;
import bratenia.ccma.compoundset.store.Compoundlet;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.ccma.metacompound.MetaCompoundRegistry;
import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.annotation.NoOpListener;
import bratenia.ccma.annotation.ProfileListener;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.b.columns.ColumnHeaderIcon;
import bratenia.ccma.a.b.columns.ColumnSpec;
import bratenia.ccma.a.b.columns.CompoundTableModel;
import bratenia.ccma.ui.swing.StatusLabel.Severity;
import bratenia.ccma.ui.swing.StatusLabel.StatusMessage;
import bratenia.ccma.desktop.IconLoader;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.profiler.ProfilerMessages;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.h.cache.CacheEntryListener;
import bratenia.ccma.h.cache.CacheListener;
import bratenia.ccma.h.cache.NoOpCacheListener;
import bratenia.ccma.h.cache.ResultCache;
import bratenia.ccma.h.actions.adjust.AdjustColorsCommand;
import bratenia.ccma.h.actions.adjust.AnnotationEditCommand;
import bratenia.ccma.h.actions.adjust.ConcentrationAdjust;
import bratenia.ccma.h.actions.adjust.PinAdjust;
import bratenia.ccma.h.actions.adjust.StarAdjust;
import bratenia.ccma.h.legend.CompoundColorMenu;
import bratenia.ccma.profiler.settings.ProfileSettings;
import bratenia.util.GuiUtils;
import bratenia.util.log.Log;

import com.google.common.collect.Sets;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Implements the LR-specific columns.
 */
public final class LrTableModel extends CompoundTableModel
{
  /**
   * The loading icon has an image and no status message, while each of the three warnings below
   * has a WARN status message and no image; all are shared by every row's icon set.
   */
  private static final ColumnHeaderIcon loadingWarning = new ColumnHeaderIcon(
      null, 90, IconLoader.load("/graphics/icons/common/lrtable/14x14/loading.png"));
  private static final ColumnHeaderIcon molWeightWarning = new ColumnHeaderIcon(
      new StatusMessage(ProfilerMessages.lrtableNoMolWeightWarningText$, Severity.WARN),
      50, null);
  private static final ColumnHeaderIcon magnetFreqWarning = new ColumnHeaderIcon(
      new StatusMessage(ProfilerMessages.lrtableBadMagnetFreqWarningText$, Severity.WARN),
      60, null);
  private static final ColumnHeaderIcon compoundPhWarning = new ColumnHeaderIcon(
      new StatusMessage(ProfilerMessages.lrtableBadCompoundPhWarningText$, Severity.WARN),
      55, null);


  private final ProfilerWindow window;
  /**
   * An LR column's index is its ordinal plus fixedColumnCount, so the enum's order is the order of
   * the extra columns.
   */
  private final LrColumn[] lrColumns = LrColumn.values();
  /**
   * Calls super explicitly because this class overrides getColumnCount to add the LR columns; this
   * initializer runs after super(window) has returned.
   */
  private final int fixedColumnCount = super.getColumnCount();

  /**
   * These stay null until addListeners runs, and are kept so that removeListeners unregisters
   * exactly the instances that were added.
   */
  private StateListener settingsListener = null;
  private ProfileListener dataListener = null;
  private CacheListener compoundListener = null;
  private CacheEntryListener sampleListener = null;
  private ResultCache.MetaCompoundListener spectrumListener = null;


  protected LrTableModel(ProfilerWindow window)
  {
    super(window);
    if (window == null)
      throw new IllegalArgumentException();

    this.window = window;
    // Deferred until the window is shown; listeners are registered before the first row load, so
    // later row changes are already observed.
    this.window.runWhenShown(new Runnable()
    {
      @Override
      public void run()
      {
        addListeners();
        refreshRows();
      }
    });
  }

  @Override
  protected void dispose()
  {
    super.dispose();
    removeListeners();
  }

  /**
   * Per-compound callbacks map the key to a row with rowOf and update only that row; whole-table
   * callbacks update every row.
   */
  private void addListeners()
  {
    final ProfileSettings settings = window.getSettings();

    settingsListener = new SettingsListener();
    // SettingsListener branches on these same property names, so a rename has to be made in both
    // places.
    settings.addPropertyListener(settingsListener, "metaprofile");
    settings.addPropertyListener(settingsListener, "conc_unit");
    settings.addPropertyListener(settingsListener, "acset_contents");

    dataListener = new DataListener();
    settings.getFilterAdapter().putProfile(dataListener, false);

    compoundListener = new NoOpCacheListener()
    {
      @Override
      public void onCompoundToggled(CompoundKey uuid, boolean included)
      {
        // rowOf gives -1 for a compound not shown in the table, and that event is then ignored.
        int row = rowOf(uuid);
        if (row != -1)
          fireTableRowsUpdated(row, row);
      }

      @Override
      public void onLoadFinished()
      {
        // The guard matters on an empty table, where the range would be 0 to -1.
        int rowCount = getRowCount();
        if (rowCount > 0)
          fireTableRowsUpdated(0, rowCount - 1);
      }
    };
    settings.getSelectionModel().addListener(compoundListener);

    sampleListener = new CacheEntryListener()
    {
      @Override
      public void onEntryInvalidated(CompoundKey uuid)
      {
        int row = rowOf(uuid);
        if (row != -1)
          fireTableRowsUpdated(row, row);
      }

      @Override
      public void onCleared()
      {
        // A cleared cache can change every cell, so the whole data set is marked changed rather
        // than just the current rows.
        fireTableDataChanged();
      }
    };
    settings.getTrackModel().addListener(sampleListener);

    spectrumListener = new ResultCache.MetaCompoundListener()
    {
      @Override
      public void onInvalidated(CompoundKey uuid)
      {
        int row = rowOf(uuid);
        if (row != -1)
          fireTableRowsUpdated(row, row);
      }

      @Override
      public void onReset()
      {
        int rowCount = getRowCount();
        if (rowCount > 0)
          fireTableRowsUpdated(0, rowCount - 1);
      }
    };
    window.getResultCache().addListener(spectrumListener);
  }

  private void removeListeners()
  {
    // Removes each stored listener from the same source it was added to in addListeners.
    final ProfileSettings settings = window.getSettings();

    settings.removeListener(settingsListener);
    settings.getFilterAdapter().removeProfile(dataListener);
    settings.getSelectionModel().removeListener(compoundListener);
    settings.getTrackModel().removeListener(sampleListener);
    window.getResultCache().removeListener(spectrumListener);
  }


  // TABLE CUSTOMIZATION

  @Override
  public int columnIndex(ColumnSpec key)
  {
    // The inverse of columnKeyAt: with 5 fixed columns, the LR column with ordinal 2 has index 7.
    if (key instanceof LrColumn)
      return ((LrColumn)key).ordinal() + fixedColumnCount;
    else
      return super.columnIndex(key);
  }

  @Override
  public ColumnSpec columnKeyAt(int columnIndex)
  {
    // With 5 fixed columns, index 7 gives lrColumns[2]; an index at or beyond getColumnCount falls
    // outside the array.
    if (columnIndex < fixedColumnCount)
      return super.columnKeyAt(columnIndex);
    else
      return lrColumns[columnIndex - fixedColumnCount];
  }


  /**
   * The table's rows are the AC sets from the settings; this runs when the window is shown and
   * again whenever acset_contents changes.
   */
  private void refreshRows()
  {
    final ProfileSettings settings = window.getSettings();
    final Set acTargets = settings.getAcSets();
    setSelectedCompounds(acTargets);
  }


  // TABLE PROPERTIES

  @Override
  public int getColumnCount()
  {
    return lrColumns.length + fixedColumnCount;
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex)
  {
    // Column indices below fixedColumnCount are not handled here and index lrColumns with a
    // negative offset, so only LR columns may be set through this model.
    final LrColumn column = lrColumns[columnIndex - fixedColumnCount];

    // Converts the number typed in the current display unit back into a Concentration. The
    // compound's classification is passed along because an mg/dL value needs a molecular weight,
    // and it stays UNKNOWN for a compound that is not in the library.
    if (column.equals(LrColumn.CONCENTRATION))
    {
      CompoundKey key = compoundAt(rowIndex);

      // Get classification for target compound
      CompoundIndex idx = CompoundLibrary.getIndex();
      Compoundlet cmpdlet = idx.getCompound(key);
      MolecularWeight classification = MolecularWeight.UNKNOWN;
      if(cmpdlet != null)
      {
        MetaCompound mc = MetaCompoundRegistry.get(cmpdlet.getRevision());
        classification = mc.getClassification();
      }

      // Convert from display unit to backing store representation
      final ConcentrationUnit concUnit = window.getSettings().getConcentrationUnit();
      // A null value maps to the same constant that getValueAt returns for an unknown
      // concentration, so clearing the cell and leaving an unknown value in place both give
      // Concentration.UNKNOWN.
      double value1 = (value == null) ? -1.213494232421553E07 : ((Number)value).doubleValue();
      Concentration concentration = (value1 == -1.213494232421553E07) ? Concentration.UNKNOWN :
          Concentration.ofUnit(value1, concUnit, classification, false);

      // Submit the adjust
      final ConcentrationAdjust adjust = ConcentrationAdjust.create(window, key, concentration, true);
      // The profile changes only through this submitted command; the model keeps no copy of the
      // edited value.
      window.submit(adjust, true);

    }
    else if (column.equals(LrColumn.STARRED))
    {
      CompoundKey key = compoundAt(rowIndex);
      final MetaProfile profile = window.getSettings().getProfile();
      // A null value counts as unstarred. A command is submitted only when the new value differs
      // from the stored annotation, so setting the same value again does nothing. The pinned and
      // color branches follow the same pattern.
      final boolean starred = (value == null) ? false : (Boolean)value;
      if (profile != null && starred != profile.getAnnotation(key).isStarred())
      {
        AnnotationEditCommand cmd = StarAdjust.createForCompound(window, key, starred);
        window.submit(cmd, true);
      }
    }
    else if (column.equals(LrColumn.PINNED))
    {
      CompoundKey key = compoundAt(rowIndex);
      final MetaProfile profile = window.getSettings().getProfile();
      final boolean pinned = (Boolean)value;
      if (profile != null && pinned != profile.getAnnotation(key).isPinned())
      {
        AnnotationEditCommand cmd = PinAdjust.createForCompound(window, key, pinned);
        window.submit(cmd, true);
      }
    }
    else if (column.equals(LrColumn.COLOR))
    {
      CompoundKey key = compoundAt(rowIndex);
      final MetaProfile profile = window.getSettings().getProfile();
      final Color color = (Color)value;
      // Compared against the profile's annotation color, although getValueAt reads the shown color
      // through CompoundColorMenu.findColor.
      if (profile != null && !GuiUtils.safeEquals(color, profile.getAnnotation(key).getColor()))
      {
        AnnotationEditCommand cmd = AdjustColorsCommand.createSingleColorCommand(window, key, color);
        window.submit(cmd, true);
      }
    }
    else
      throw new UnsupportedOperationException("can't set value for that column");
  }

  /** Returns the value for the cell at columnIndex and rowIndex. */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if (columnIndex < fixedColumnCount)
      return super.getValueAt(rowIndex, columnIndex);

    final LrColumn column = lrColumns[columnIndex - fixedColumnCount];
    final CompoundKey key = compoundAt(rowIndex);
    // Concentration values come back as doubles in the current display unit, with a fixed constant
    // standing for unknown.
    switch (column)
    {
      case STARRED:          return isStarred(key);
      case PINNED:           return isPinned(key);
      case CONCENTRATION:    return toRecord(key);
      case AREA:             return getArea(key);
      case MAXIMUM_CONC:     return getMaximumConc(key);
      case COLOR:            return CompoundColorMenu.findColor(window, key);
      case TRANSFORMED:      return getTransformed(key);
      case MATCHED:          return getMatched(key);
      case AUTOFIT:          return getAutofit(key);
      default:
        throw new RuntimeException("table didn't recognize column: "+column);
    }
  }

  /** Warning icons for the given row */
  @Override
  public SortedSet cellsForRow(int rowIndex)
  {
    // Copying the superclass's icons into a new sorted set keeps the additions below out of that
    // set.
    final SortedSet bag = Sets.newTreeSet(super.cellsForRow(rowIndex));

    // Cache some variables for addressing current profile and display parameters
    final ProfileSettings settings = window.getSettings();
    final MetaProfile profile = settings.getProfile();
    final FourierSpectrum spectrum = (settings.getSpectrum());

    // Get classification for target compound
    final CompoundIndex idx = CompoundLibrary.getIndex();
    CompoundKey key = compoundAt(rowIndex);
    // cmpdlet is null for a compound that is not in the library, and mc then falls back to
    // MetaCompound.UNKNOWN, so every check below that needs cmpdlet is skipped.
    final boolean inLibrary = idx.containsKey(key);
    final Compoundlet cmpdlet = (inLibrary ? CompoundLibrary.getIndex().getCompound(key) : null);
    final MetaCompound mc = (cmpdlet != null) ? MetaCompoundRegistry.get(cmpdlet.getRevision()) :
      MetaCompound.UNKNOWN;

    // If the compound isn't loaded, show the loading spinner
    if (settings.getSelectionModel().getCompound(key) == null && inLibrary)
      bag.add(loadingWarning);

    // Check for null/unclassified compound and unknown molecular weight
    boolean missingWeight = cmpdlet != null && mc.getClassification().isUnknown() &&
        settings.getConcentrationUnit() == ConcentrationUnit.MG_PER_DLITRE;
    if (missingWeight)
      bag.add(molWeightWarning);

    // Check the compound against the spectrum's magnet frequency and pH
    if (spectrum != null && cmpdlet != null)
    {
      // Compound unsuited to the spectrum's magnet frequency?
      boolean tooHigh = !PeakUtils.isWithinRange(spectrum, cmpdlet.getRate());

      // Compound pH outside of spectrum range?
      boolean offsetInvalid = !cmpdlet.getBounds().contains(spectrum.getPhase().getValue());

      // Set warning
      if (tooHigh)
        bag.add(magnetFreqWarning);
      if (offsetInvalid)
        bag.add(compoundPhWarning);
    }

    // A new UpdatedWarning is built on every call whenever the profile maps this key's id to
    // another key; that key's time goes into the message.
    if (profile != null)
    {
      // Get the original key
      final CompoundKey originalKey = profile.getMeta(key.getId());
      if (originalKey != null)
        bag.add(new UpdatedWarning(originalKey));
    }

    return bag;
  }


  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex)
  {
    // Fixed columns give a negative index and are reported as not editable here, without asking
    // the superclass. For example, with 5 fixed columns, column 3 gives index -2.
    boolean editable = false;
    int index = columnIndex - fixedColumnCount;

    if (index >= 0)
    {
      final LrColumn column = lrColumns[index];
      switch (column)
      {
        case CONCENTRATION:
          final CompoundKey key = compoundAt(rowIndex);
          // Only peak keys accept a concentration edit.
          editable = key.isPeak();
          break;
        case COLOR:
        case PINNED:
        case STARRED:
          editable = true;
          break;
        case MAXIMUM_CONC:
        case AREA:
        case TRANSFORMED:
        case MATCHED:
        case AUTOFIT:
          break;
        default:
          // do-nothing
      }
    }

    return editable;
  }

  @Override
  public Class getColumnClass(int columnIndex)
  {
    // Each class matches what getValueAt returns: the double helpers are boxed, TRANSFORMED is an
    // int, and the two Set-valued columns are reported as Object.
    if (columnIndex < fixedColumnCount)
      return super.getColumnClass(columnIndex);

    final LrColumn column = lrColumns[columnIndex - fixedColumnCount];

    switch (column)
    {
      case CONCENTRATION:
      case MAXIMUM_CONC:
      case AREA:
        return Double.class;

      case COLOR:
        return Color.class;

      case PINNED:
      case STARRED:
        return Boolean.class;

      case TRANSFORMED:
        return Integer.class;

      case MATCHED:
      case AUTOFIT:
        return Object.class;

      default:
        throw new RuntimeException("table didn't recognize column: "+column);
    }
  }


  /**
   * Returns the profile's stored concentration in the display unit, or the unknown constant when
   * there is no key or no profile.
   */
  private double toRecord(CompoundKey key)
  {
    double result = -1.213494232421553E07;

    if (key != null)
    {
      MetaProfile prof = window.getSettings().getProfile();
      if (prof != null)
      {
        Concentration conc = prof.getConcentration(key);
        result = toDisplayValue(key, conc);
      }
    }

    return result;
  }

  /**
   * An unknown area uses its own constant, distinct from the one used for an unknown
   * concentration.
   */
  private double getArea(CompoundKey key)
  {
    MolarityValue area = MolarityValue.UNKNOWN;
    if (key != null)
      area = window.getResultCache().getResult(key);

    return area.isUnknown() ? -3.242155312134942E07 : area.getValue();
  }

  /**
   * Reads the concentration from the selection model rather than from the profile, then converts
   * it in the same way as toRecord.
   */
  private double getMaximumConc(CompoundKey key)
  {
    double result = -1.213494232421553E07;
    if (key != null)
    {
      Concentration concentration = window.getSettings().getSelectionModel().getConcentration(key);
      result = toDisplayValue(key, concentration);
    }

    return result;
  }

  /**
   * Unknown gives the unknown constant. Zero gives 0.0 before the unit is checked, so a zero never
   * needs a molecular weight, even in mg/dL. A unit not listed also yields 0.0.
   */
  private double toDisplayValue(CompoundKey key, Concentration concentration)
  {
    final ConcentrationUnit concUnit = window.getSettings().getConcentrationUnit();
    double result;

    if (concentration.isUnknown())
    {
      result = -1.213494232421553E07;
    }
    else if (concentration.isZero())
    {
      result = 0.0;
    }
    else
    {
      switch (concUnit)
      {
        case MMOL_PER_LITRE:
          result = concentration.getValue();
          break;

        case MICROMOL_PER_LITRE:
          result = concentration.getValueMicromolar();
          break;

        case MG_PER_DLITRE:
        {
          // Get classification for target compound
          final CompoundIndex idx = CompoundLibrary.getIndex();
          final Compoundlet cmpdlet = idx.getCompound(key);
          MolecularWeight classification = MolecularWeight.UNKNOWN;
          if(cmpdlet != null)
          {
            final MetaCompound mc = MetaCompoundRegistry.get(cmpdlet.getRevision());
            classification = mc.getClassification();
          }
          // An unknown classification gives the unknown constant; cellsForRow flags this same case
          // with molWeightWarning.
          result = (classification.isUnknown()) ? -1.213494232421553E07 : concentration.getValueMgPerDl(classification);
          break;
        }
        default:
          result = 0.0;
          break;
      }
    }

    return result;
  }

  /**
   * Returns false when there is no key or no profile; isPinned below works the same way.
   */
  private boolean isStarred(CompoundKey key)
  {
    boolean result = false;
    if (key != null)
    {
      MetaProfile profile = window.getSettings().getProfile();

      if (profile != null)
      {
        Annotations annot = profile.getAnnotation(key);
        result = annot.isStarred();
      }
    }

    return result;
  }

  private boolean isPinned(CompoundKey key)
  {
    boolean result = false;
    if (key != null)
    {
      MetaProfile profile = window.getSettings().getProfile();

      if (profile != null)
      {
        Annotations annot = profile.getAnnotation(key);
        result = annot.isPinned();
      }
    }

    return result;
  }

  /**
   * Gives the size of the PeakCompound for a loaded peak, and 0 when the compound is not loaded or
   * is not a peak.
   */
  private int getTransformed(CompoundKey key)
  {
    int transformed = 0;

    if (key != null)
    {
      Compound cmpd = window.getSettings().getSelectionModel().getCompound(key);
      if (cmpd != null && cmpd.isPeak())
        transformed = ((PeakCompound)cmpd).size();
    }

    return transformed;
  }

  /**
   * Passes the key straight to the track model; a null key is rejected first.
   */
  private Set getMatched(CompoundKey key)
  {
    if (key == null)
      throw new IllegalArgumentException();
    return window.getSettings().getTrackModel().getMatched(key);
  }

  /**
   * Collects the indices of the clusters in this compound's row whose value is automatic. The
   * TreeSet returns them in ascending order and merges duplicates, and the set is empty when there
   * is no profile.
   */
  private Set getAutofit(CompoundKey key)
  {
    if (key == null)
      throw new IllegalArgumentException();
    Set indices = Sets.newTreeSet();

    final MetaProfile profile = window.getSettings().getProfile();
    if (profile != null)
    {
      final Map row = profile.getValuesFor(key);
      // The map is raw, so its keys are cast to ClusterKey without a check.
      for (ClusterKey cluster : (Set<ClusterKey>) row.keySet())
      {
        ConcValue result = profile.getValue(cluster);
        if (result.isAutomatic())
          indices.add(cluster.getIndex());
      }
    }

    return indices;
  }


  // =====================================================================================================

  // These listeners affect the table's underlying data: row/column counts and values shown.
  private class SettingsListener implements StateListener
  {
    @Override
    public void onStateChanged(ObservableState state, String propName)
    {
      if (propName.equals("metaprofile"))
      {
        fireTableDataChanged();
      }
      else if ("conc_unit".equals(propName))
      {
        fireTableDataChanged();
      }
      else if ("acset_contents".equals(propName))
      {
        refreshRows();
      }
    }
  }


  /**
   * Events about one compound refresh its row, and events that span many compounds refresh every
   * row.
   */
  private class DataListener extends NoOpListener
  {
    @Override
    public void onValueChanged(ClusterKey cluster, ConcValue before, ConcValue after, boolean undo)
    {
      // The last flag is the profile's batch state, not undo: a change inside a batch is skipped
      // here and the batch's end refreshes the whole table; undo and redo refresh the row.
      if (!undo)
      {
        // A cluster value change refreshes the row of the compound that owns the cluster.
        CompoundKey compound = cluster.getCluster();
        updateRow(compound);
      }
    }

    @Override
    public void onFlagChanged(CompoundKey key, Concentration before, Concentration after, boolean undo)
    {
      if (!undo)
        updateRow(key);
    }

    @Override
    public void onAnnotationChanged(CompoundKey key, Annotations before, Annotations after, boolean undo)
    {
      if (!undo)
        updateRow(key);
    }

    @Override
    public void onXformChanged(CompoundKey key, boolean before, boolean after)
    {
      // The second flag is the set's batch state: outside a batch the row refreshes at once, and
      // a batch refreshes the whole table when it ends.
      if (!after)
        updateRow(key);
    }

    private void updateRow(CompoundKey key)
    {
      final int row = LrTableModel.this.rowOf(key);
      if (row != -1)
        LrTableModel.this.fireTableRowsUpdated(row, row);
    }

    @Override
    public void onUuidsChanged(Set uuids, boolean undo)
    {
      if (!undo && getRowCount() > 0)
        fireTableRowsUpdated(0, getRowCount() - 1);
    }

    @Override
    public void onBatchChanged(boolean after)
    {
      if (!after && getRowCount() > 0)
        fireTableRowsUpdated(0, getRowCount() - 1);
    }
  }


  /**
   * An INFO-level icon whose message gives the formatted time of the original key. A single static
   * format is shared by every instance.
   */
  private static final class UpdatedWarning extends ColumnHeaderIcon
  {
    private static final DateFormat dateFormat;
    static
    {
      // The preference is read once, when the class is initialized. The marker string selects the
      // default pattern, and any Throwable while building a custom pattern (a null or invalid
      // pattern, for example) is logged and replaced by the default.
      String dateFormatStr = Prefs.getString("platform.compoundtable.dateformat");
      SimpleDateFormat df;
      if (!"** use hardcoded default **".equals(dateFormatStr))
      {
        try
        {
          df = new SimpleDateFormat(dateFormatStr);
        }
        catch (Throwable t)
        {
          Log.log("Warning: bad date format: " + dateFormatStr);
          df = new SimpleDateFormat(CommonMessages.lrtableDateFormat$);
        }
      }
      else
      {
        df = new SimpleDateFormat(CommonMessages.lrtableDateFormat$);
      }
      dateFormat = df;
    }

    public UpdatedWarning(CompoundKey key)
    {
      super(new StatusMessage(buildUpdatedText(key), Severity.INFO), 70, null);
    }

    private static String buildUpdatedText(CompoundKey key)
    {
      // The key's time is passed to Date, which reads it as milliseconds since the epoch.
      String keyTimeStr = dateFormat.format(new Date(key.getTime()));
      return ProfilerMessages.printf(ProfilerMessages.lrtableUpdatedCompoundWarningText$, keyTimeStr);
    }
  }

}  /* End LrTableModel class */
