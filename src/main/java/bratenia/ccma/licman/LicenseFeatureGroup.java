/*
 * Defines the preset feature bundles a license can be given. Each has a label, a description and a
 * non-empty set of LicenseFeature values. Several constants reuse the same standard, professional
 * and internal texts and differ by the key level they serve and the features they hold.
 * getGroupsForVersion returns the three constants offered for a given LicenseKeyLevel.
 */
package bratenia.ccma.licman;

import bratenia.ccma.license2.LicenseFeature;
import bratenia.ccma.license2.LicenseKeyLevel;
import bratenia.ccma.swing.LabelProvider;
import bratenia.util.Strings;

import java.util.EnumSet;

public enum LicenseFeatureGroup implements LabelProvider
{
	/**
	 * Groups one to three are offered for level ONE and use the plain feature values. Only the
	 * internal group adds debug, CMX authoring and beta.
	 */
	GROUP1(LicManMessages.featureGroupStandardName$, LicManMessages.featureGroupStandardEditionDescription$, EnumSet.of(LicenseFeature.PROFILER, LicenseFeature.LIBMAN, LicenseFeature.PROCESSOR)),
	GROUP2(LicManMessages.featureGroupProfessionalName$, LicManMessages.featureGroupProfessionalEditionDescription$, EnumSet.of(LicenseFeature.PROFILER, LicenseFeature.CUSTOMIZER, LicenseFeature.SIMULATOR, LicenseFeature.LIBMAN, LicenseFeature.PROCESSOR)),
	GROUP3(LicManMessages.featureGroupInternalName$, LicManMessages.featureGroupInternalEditionDescription$, EnumSet.of(LicenseFeature.DEBUG_ALLOWED, LicenseFeature.PROFILER, LicenseFeature.CUSTOMIZER, LicenseFeature.SIMULATOR, LicenseFeature.LIBMAN, LicenseFeature.PROCESSOR, LicenseFeature.CMX_AUTHORING, LicenseFeature.BETA)),
	
	/**
	 * Groups four to six use the save variants instead. Level FOUR replaces group six with group
	 * seven.
	 */
	GROUP4(LicManMessages.featureGroupStandardName$, LicManMessages.featureGroupStandardEditionDescription$, EnumSet.of(LicenseFeature.PROFILER_SAVE, LicenseFeature.PROCESSOR_SAVE, LicenseFeature.SIMULATOR_SAVE)),
	GROUP5(LicManMessages.featureGroupProfessionalName$, LicManMessages.featureGroupProfessionalEditionDescription$, EnumSet.of(LicenseFeature.PROFILER_SAVE, LicenseFeature.CUSTOMIZER_SAVE, LicenseFeature.PROCESSOR_SAVE, LicenseFeature.SIMULATOR_SAVE)),
	GROUP6(LicManMessages.featureGroupInternalName$, LicManMessages.featureGroupInternalEditionDescription$, EnumSet.of(LicenseFeature.DEBUG_ALLOWED, LicenseFeature.PROFILER_SAVE, LicenseFeature.CUSTOMIZER_SAVE, LicenseFeature.PROCESSOR_SAVE, LicenseFeature.SIMULATOR_SAVE, LicenseFeature.CMX_AUTHORING, LicenseFeature.BETA)),
	
	/**
	 * Group seven is group six plus INTERNAL_UPDATER.
	 */
	GROUP7(LicManMessages.featureGroupInternalName$, LicManMessages.featureGroupInternalEditionDescription$, EnumSet.of(LicenseFeature.DEBUG_ALLOWED, LicenseFeature.PROFILER_SAVE, LicenseFeature.CUSTOMIZER_SAVE, LicenseFeature.PROCESSOR_SAVE, LicenseFeature.SIMULATOR_SAVE, LicenseFeature.CMX_AUTHORING, LicenseFeature.BETA, LicenseFeature.INTERNAL_UPDATER)),
	
	/**
	 * Groups eight to ten serve levels FIVE and SIX. Eight has the same features as four, while
	 * nine and ten add batch import, spectral binning and batch profile to groups five and seven.
	 */
	GROUP8(LicManMessages.featureGroupStandardName$, LicManMessages.featureGroupStandardEditionDescription$, EnumSet.of(LicenseFeature.PROFILER_SAVE, LicenseFeature.PROCESSOR_SAVE, LicenseFeature.SIMULATOR_SAVE)),
	GROUP9(LicManMessages.featureGroupProfessionalName$, LicManMessages.featureGroupProfessionalEditionDescription$, EnumSet.of(LicenseFeature.PROFILER_SAVE, LicenseFeature.CUSTOMIZER_SAVE, LicenseFeature.PROCESSOR_SAVE, LicenseFeature.SIMULATOR_SAVE, LicenseFeature.PROCESSOR_BATCH_IMPORT, LicenseFeature.PROFILER_SPECTRAL_BINNING, LicenseFeature.PROFILER_BATCH_PROFILE)),
	GROUP10(LicManMessages.featureGroupInternalName$, LicManMessages.featureGroupInternalEditionDescription$, EnumSet.of(LicenseFeature.DEBUG_ALLOWED, LicenseFeature.PROFILER_SAVE, LicenseFeature.CUSTOMIZER_SAVE, LicenseFeature.PROCESSOR_SAVE, LicenseFeature.SIMULATOR_SAVE, LicenseFeature.CMX_AUTHORING, LicenseFeature.BETA, LicenseFeature.INTERNAL_UPDATER, LicenseFeature.PROCESSOR_BATCH_IMPORT, LicenseFeature.PROFILER_SPECTRAL_BINNING, LicenseFeature.PROFILER_BATCH_PROFILE));

	private final String displayName;
	private final String description;
	private final EnumSet features;

	/**
	 * Runs while the enum class initializes. A blank label or description from LicManMessages, or
	 * an empty set, makes the whole enum fail to load with ExceptionInInitializerError.
	 */
	private LicenseFeatureGroup(String displayName, String description, EnumSet features)
	{
		if (Strings.isBlank(displayName) || Strings.isBlank(description) || features == null || features.isEmpty())
			throw new IllegalArgumentException();
		this.displayName = displayName;
		this.description = description;
		this.features = features;
	}

	@Override
	public String getLabel()
	{
		return displayName;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Returns the constant's own set, which every caller shares, so callers must not modify it.
	 */
	public EnumSet getFeatures()
	{
		return features;
	}


	/* Static methods */
	
	public static EnumSet getGroupsForVersion(LicenseKeyLevel version)
	{
		// A level not named in the switch leaves this null, and the caller gets null; a null
		// version throws NullPointerException at the switch. Example: TWO and THREE both give
		// groups four, five and six.
		EnumSet groups = null;   

		switch (version)
		{
		case ONE:
			groups = EnumSet.of(GROUP1, GROUP2, GROUP3);
			break;
		case TWO:
		case THREE:
			groups = EnumSet.of(GROUP4, GROUP5, GROUP6);
			break;
		case FOUR:
			groups = EnumSet.of(GROUP4, GROUP5, GROUP7);
			break;
		case FIVE:
		case SIX:
			groups = EnumSet.of(GROUP8, GROUP9, GROUP10);
			break;
		}
		return groups;
	}
}
