package bratenia.ccma.effecthistory;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.spectrum.AcquisitionSettings;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.BaselineCorrection;
import bratenia.ccma.effects.Effect;
import bratenia.ccma.effects.LineBroadening;
import bratenia.ccma.effects.Phasing;
import bratenia.ccma.effects.RegionDeletion;
import bratenia.ccma.effects.ReverseSpectrum;
import bratenia.ccma.effects.SatelliteCorrectionTerm;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.a.b.format.UnitDecimalFormat;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorDefaults;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.processor.VisibleEffect;
import bratenia.ccma.effect.EffectTab;
import bratenia.util.ImageUtils;
import bratenia.util.OperatingSystem;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.Format;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Docked at the bottom of the {@link HistoryPanel}. Gives details on the currently selected {@code PreProcessingItem}
 * or {@link Effect}. Updates automatically as {@link HistoryPanel} circumstances change.
 */
final class EffectDetailsPanel extends JPanel
{
  // ---------- Private Constant Fields ------------------------------------------------------------------------- \\

  /** The {@link Processor} controlling this panel. */
  private final Processor document;

  /** The display for this panel. */
  private final JLabel label = new JLabel();

  /** The {@link EffectList} being observed. */
  private final EffectList effectList;


  // ---------- Private Fields ---------------------------------------------------------------------------------- \\

  /** The read format for angle values displayed in the label. */
  private Format angleFormat = ProcessorDefaults.zeroLimits.createFormat();

  /** The read format for ppm values displayed in the label. */
  private UnitDecimalFormat ppmFormat = new UnitDecimalFormat(FrequencyUnit.PPM);

  /** The read format for general displayed values in the label. */
  private Format valueFormat = ParameterRanges.pHSpinner.createFormat();

  /** The read format for percentage values displayed in the label. */
  private Format percentFormat = ParameterRanges.ppmReferenceSpinnerLow.createFormat();

  /** The listener observing the {@link EffectList} selection changes. */
  private ListSelectionListener selectionListener = null;

  /** The listener observing changes to the {@link EffectTab}. */
  private StateListener sessionListener = null;

  /** The listener observing changes to the {@link AcquisitionSettings}. */
  private AcquisitionSettings.Listener peakListener = null;


  // ---------- Constructors ------------------------------------------------------------------------------------ \\

  /**
   * Create a new {@link EffectDetailsPanel} observing the specified {@link Processor} and
   * {@link EffectList}.
   *
   * @param document
   *          the document being observed; must not be null
   * @param effectList
   *          the list being observed; must not be null
   */
  public EffectDetailsPanel(Processor document, EffectList effectList)
  {
    // Both arguments are checked before any field is set, so a null fails here and not later
    // inside a listener or layout call.
    Preconditions.checkNotNull(effectList);
    Preconditions.checkNotNull(document);

    this.effectList = effectList;
    this.document = document;

    // Compose the layout components and make a state update.
    this.buildLayout();
    // The first update runs before the listeners exist, so the label already shows the current
    // selection or acquisition details when the panel is shown.
    this.updateDetails();

    // Register to listen for Document or selection changes.
    this.registerListeners();
  }


  // ---------- Public Methods ---------------------------------------------------------------------------------- \\

  /**
   * Unregisters the listeners of this panel.
   */
  public void release()
  {
    // Only the listeners are removed here; the label keeps whatever text it last showed.
    this.unregisterListeners();
  }

  /**
   * Register the listeners for effect selection and session change.
   */
  private void registerListeners()
  {
    EffectTab effectTab = this.document.getProcessorState();

    this.selectionListener = new ListSelectionListener()
    {
      @Override
      public void valueChanged(ListSelectionEvent event)
      {
        // Updates are skipped while the selection is still adjusting, so a drag across the list
        // refreshes the details once instead of once per row.
        if (!event.getValueIsAdjusting())
        {
          EffectDetailsPanel.this.updateDetails();
        }
      }
    };
    this.effectList.addListSelectionListener(this.selectionListener);

    this.sessionListener = new StateListener()
    {
      @Override
      public void onStateChanged(ObservableState source, String property)
      {
        EffectDetailsPanel.this.updateDetails();
      }
    };
    // The details depend on the spectrum, the file version and whether a mod is installed, so a
    // change to any of these properties rebuilds the label.
    effectTab.addPropertyListener(this.sessionListener, "spctrum");
    effectTab.addPropertyListener(this.sessionListener, "cnx_ver");
    effectTab.addPropertyListener(this.sessionListener, "mod_inst");

    this.peakListener = new AcquisitionSettings.Listener()
    {
      @Override
      public void onSettingChanged(AcquisitionSettings source, String propertyName)
      {
        EffectDetailsPanel.this.updateDetails();
      }
    };
    // The default details show calibration and pH related values, so changes to these acquisition
    // settings must also refresh the label.
    effectTab.getAcquisitionSettings().addListener(this.peakListener, "calibpeak");
    effectTab.getAcquisitionSettings().addListener(this.peakListener, "ph");
    effectTab.getAcquisitionSettings().addListener(this.peakListener, "ph_uncertain");
  }

  /**
   * Unregister the listeners for effect selection and session change.
   */
  private void unregisterListeners()
  {
    this.effectList.removeListSelectionListener(this.selectionListener);
    // Removal by listener alone drops every property this listener was registered for in one call.
    this.document.getProcessorState().removeListener(this.sessionListener);
    this.document.getProcessorState().getAcquisitionSettings().removeListener(this.peakListener, null);
  }

  /**
   * Creates the details layout.
   */
  private void buildLayout()
  {
    this.setLayout(new GridBagLayout());

    // Mac gets a 5 pixel top inset and other systems none; the sides are always 10 and the bottom
    // 5.
    this.label.setBorder(BorderFactory.createEmptyBorder(OperatingSystem.isMac() ? 5 : 0, 10, 5, 10));
    // Six line breaks reserve the height of a full details block, so the measured preferred size
    // holds enough room before any real text is set.
    this.label.setText("<html><br><br><br><br><br><br></html>");
    this.label.setHorizontalAlignment(SwingConstants.CENTER);
    this.setBorder(ImageUtils.createTitledBorder((String) null));

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    this.add(this.label, constraints);

    // Dock with a certain minimum size.
    this.setPreferredSize(this.getPreferredSize());
    // The preferred and minimum sizes are fixed from the placeholder text, so later shorter or
    // empty text does not shrink the docked panel.
    this.setMinimumSize(this.getMinimumSize());
  }

  /**
   * Updates the details to display whatever effect detail is chosen in the list.
   */
  private void updateDetails()
  {
    // The label and title are cleared first, so any path below that returns early leaves an empty
    // panel instead of stale details.
    this.label.setText("");
    this.setBorder(ImageUtils.createTitledBorder((String) null));

    Object selectedValue = null;
    // The list uses single selection, so the lowest selected index is the only one; -1 means
    // nothing is selected.
    int selectedIndex = this.effectList.getSelectionModel().getMinSelectionIndex();
    if (selectedIndex >= 0)
    {
      selectedValue = this.effectList.getModel().getElementAt(selectedIndex);
    }

    // instanceof is false for null, so with no selection both branches are skipped and control
    // falls to the default details check.
    if (selectedValue instanceof Effect)
    {
      Effect effect = (Effect) selectedValue;
      VisibleEffect key = VisibleEffect.fromEffect(effect);

      switch (key)
      {
      case PHASING:
        // Each cast relies on VisibleEffect.fromEffect mapping the effect to the key of its own
        // class.
        this.showPhasing((Phasing) effect);
        break;

      case SHIM_CORRECTION:
        this.showShimCorrection((SatelliteCorrectionTerm) effect);
        break;

      case BASELINE_CORRECTION:
        this.showBaselineCorrection((BaselineCorrection) effect);
        break;

      case LINE_BROADENING:
        this.showLineBroadening((LineBroadening) effect);
        break;

      case REGION_DELETION:
        this.showRegionDeletion((RegionDeletion) effect);
        break;

      case REVERSE:
        this.showReverse((ReverseSpectrum) effect);
        break;

      default:
        // Other effects show no details.
        break;
      }

      // The title is set even for effects that show no details, so the panel always names the
      // selected effect.
      this.setBorder(ImageUtils.createTitledBorder(key.getKey()));
    }

    else if (selectedValue instanceof PreProcessingItem)
    {
      this.showPreProcessing((PreProcessingItem) selectedValue);
    }

    // If we're in a mod, we don't show anything.
    else if (!this.document.getProcessorState().isModInstalled())
    {
      this.showDefaultDetails();
    }
  }

  /**
   * @param effect
   *          the effect being displayed, must not be null
   */
  private void showPhasing(Phasing effect)
  {
    double phase0 = effect.getZeroOrderPhase();
    double phase1 = effect.getFirstOrderPhase();

    // The phases are stored in radians and shown in degrees; for example pi/2 shows as 90.
    this.label.setText(ProcessorMessages.printf(
        ProcessorMessages.effectDetailsPhasingLabelText$,
        this.angleFormat.format(phase0 * 180.0 / Math.PI),
        this.angleFormat.format(phase1 * 180.0 / Math.PI)));
  }

  /**
   * @param effect
   *          the effect being displayed, must not be null
   */
  private void showBaselineCorrection(BaselineCorrection effect)
  {
    int points = effect.pointCount();
    // The plural form is used whenever the correction does not have exactly two points.
    String type = ProcessorMessages.pluralize(
        ProcessorMessages.effectDetailsBCTypeLabelText$,
        !effect.hasTwoPoints());

    this.label.setText(ProcessorMessages.printf(
        ProcessorMessages.effectDetailsBCLabelText$,
        type,
        points));
  }

  /**
   * @param effect
   *          the effect being displayed, must not be null
   */
  private void showRegionDeletion(RegionDeletion effect)
  {
    FourierSpectrum spectrum = this.document.getProcessorState().getSpectrum();
    // Point to ppm conversion needs the spectrum, so without it, or for an empty region, the panel
    // stays blank.
    if (spectrum == null || effect.isIdentity())
    {
      return;
    }

    DoubleRange displayRegion = effect.getRegion();

    // The format is set back to ppm here because showShimCorrection leaves this shared format set
    // to Hz.
    this.ppmFormat.setValue(FrequencyUnit.PPM);
    double lowerPPM = spectrum.convertScale(
        FrequencyUnit.PTS, FrequencyUnit.PPM, displayRegion.getLower());
    double upperPPM = spectrum.convertScale(
        FrequencyUnit.PTS, FrequencyUnit.PPM, displayRegion.getUpper());

    this.label.setText(ProcessorMessages.printf(
        ProcessorMessages.effectDetailsRDLabelText$,
        this.ppmFormat.format(lowerPPM),
        this.ppmFormat.format(upperPPM)));
  }

  /**
   * @param effect
   *          the effect being displayed, must not be null
   */
  private void showLineBroadening(LineBroadening effect)
  {
    Format format = ParameterRanges.widthSpinner.createFormat();
    this.label.setText(ProcessorMessages.printf(
        ProcessorMessages.effectDetailsLBLabelText$,
        format.format(effect.getLineWidth())));
  }

  /**
   * @param effect
   *          the effect being displayed, must not be null
   */
  private void showShimCorrection(SatelliteCorrectionTerm effect)
  {
    FourierSpectrum spectrum = this.document.getProcessorState().getSpectrum();
    if (spectrum == null)
    {
      return;
    }

    // The centre is formatted in ppm before the format is switched to Hz for the two values
    // below.
    this.ppmFormat.setValue(FrequencyUnit.PPM);
    double ppmCenter = spectrum.convertScale(FrequencyUnit.PTS, FrequencyUnit.PPM, effect.getPosition());
    String ppmCenterText = this.ppmFormat.format(ppmCenter);

    this.ppmFormat.setValue(FrequencyUnit.HZ);

    // The stored half width is doubled to give the full width in Hz; the offset is the distance
    // from the main peak, also in Hz.
    double hzWidth = spectrum.convertScaleInverse(
        FrequencyUnit.PTS, FrequencyUnit.HZ, effect.getWidth() * 2.0);
    double hzCenterFromMaj = spectrum.convertScaleInverse(
        FrequencyUnit.PTS, FrequencyUnit.HZ, effect.getSidebandOffset());

    this.label.setText(ProcessorMessages.printf(
        ProcessorMessages.effectDetailsSCLabelText$,
        ppmCenterText,
        this.ppmFormat.format(hzWidth),
        this.ppmFormat.format(hzCenterFromMaj),
        effect.isSidebands() ?
            ProcessorMessages.effectDetailsSCUsingSatsLabelText$ :
            ProcessorMessages.effectDetailsSCNoSatsLabelText$));
  }

  /**
   * @param item
   *          the {@link PreProcessingItem} being displayed, must not be null
   */
  private void showPreProcessing(PreProcessingItem item)
  {
    Preconditions.checkNotNull(item);

    this.label.setText(ProcessorMessages.effectDetailsPreProcLabelText$);
  }

  /**
   * @param effect
   *          the effect being displayed, must not be null
   */
  private void showReverse(ReverseSpectrum effect)
  {
    Preconditions.checkNotNull(effect);

    this.label.setText(ProcessorMessages.effectDetailsReverseLabelText$);
  }

  /**
   * Shows the regular details, containing acquisition parameters and label.
   */
  private void showDefaultDetails()
  {
    EffectTab effectTab = this.document.getProcessorState();
    PersistentState profile = effectTab.getCnxDetails();
    FourierSpectrum spectrum = effectTab.getSpectrum();

    // Both the profile and the spectrum are needed to build the default text; without either the
    // label stays empty.
    if (profile == null || spectrum == null)
    {
      return;
    }

    // For an unknown file type the source part of the message is left empty.
    String sourceString = "";
    FileType fileType = profile.getFileType();
    if (fileType != FileType.UNKNOWN)
    {
      sourceString = ProcessorMessages.printf(
          ProcessorMessages.effectDetailsDefaultLabelSourceText$, fileType.getDescription());
    }

    String magnetString = this.valueFormat.format(
        spectrum.getSpecFreq());
    String tempString = this.valueFormat.format(
        spectrum.getTemperature());
    CsiExpression csi = spectrum.getCalibPeak().getNucleus();
    String idString = csi.getLabel();
    String qualString = this.percentFormat.format(
        spectrum.getCalibPeak().getConcentration().getValue());

    // The singular form leaves out the quality value, so the argument lists of the two message
    // forms differ by one leading value.
    if (csi.isEnabled())
    {
      this.label.setText(ProcessorMessages.printf(
          ProcessorMessages.singular(ProcessorMessages.effectDetailsDefaultLabelText$),
          idString, magnetString, tempString, sourceString));
    }
    else
    {
      this.label.setText(ProcessorMessages.printf(
          ProcessorMessages.plural(ProcessorMessages.effectDetailsDefaultLabelText$),
          qualString, idString, magnetString, tempString, sourceString));
    }
  }
}
