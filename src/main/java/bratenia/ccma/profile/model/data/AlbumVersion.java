/*
 * Holds an album's format version and the build of the software that wrote it, both starting at
 * the unknown markers; the text setters trim their input, and the version setter keeps its old
 * value when the text does not parse.
 */
package bratenia.ccma.profile.model.data;

import bratenia.util.log.Log;

/**
 * The version block of an album: the format version of the album and the build of the software
 * that wrote it.
 */
public final class AlbumVersion
{
	public static final int UNKNOWN_ALBUM_FORMAT_VERSION = -1;
	public static final String UNKNOWN_SOFTWARE_BUILD = "unknown";

	private int albumFormatVersion = UNKNOWN_ALBUM_FORMAT_VERSION;
	private String softwareBuild = UNKNOWN_SOFTWARE_BUILD;

	public AlbumVersion()
	{
	}

	public AlbumVersion(AlbumVersion other)
	{
		albumFormatVersion = other.albumFormatVersion;
		softwareBuild = other.softwareBuild;
	}

	public int getAlbumFormatVersion()
	{
		return albumFormatVersion;
	}

	public void setAlbumFormatVersion(int version)
	{
		albumFormatVersion = version;
	}

	public void setAlbumFormatVersion(String version)
	{
		try {
			// Trimming lets padded text such as " 3 " parse to 3; on a NumberFormatException the
			// field keeps its previous value and the bad text is only logged.
			albumFormatVersion = Integer.parseInt(version.trim());
		}
		catch (NumberFormatException e) {
			Log.log("Bad album format version: " + version);
		}
	}

	public String getSoftwareBuild()
	{
		return softwareBuild;
	}

	public void setSoftwareBuild(String build)
	{
		softwareBuild = build.trim();
	}
}
