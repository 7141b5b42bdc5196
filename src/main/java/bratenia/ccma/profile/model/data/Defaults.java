package bratenia.ccma.profile.model.data;

/**
 * Default values of a compound profile.
 */
public final class Defaults
{
	/** The pH assumed for a snapshot that names none; the album template is the snapshot nearest to it. */
	public static final double DEFAULT_PH = 7.0;
}
