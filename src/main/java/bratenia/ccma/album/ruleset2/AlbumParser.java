/*
 * Reads one album from an AlbumSource into a flat list, block by block, in a fixed order: version,
 * profile, template, then each pH data block. For each block, the source fills a StringBuffer, and
 * BlockParsers parses it with the rule set 2 rule set for that block type. A shared failure flag
 * gates every later stage, so the first read or parse failure skips the remaining blocks and makes
 * the whole result null. pH blocks get an extra pass, which accepts a block only if each
 * recognized element reports itself valid.
 */
package bratenia.ccma.album.ruleset2;

import bratenia.ccma.album.model.AlbumPeak;
import bratenia.ccma.album.model.BlockParsers;
import bratenia.ccma.album.model.ClusterData;
import bratenia.ccma.album.model.ClusterLink;
import bratenia.ccma.album.model.JCouplingData;
import bratenia.ccma.album.model.PhSnapshotData;
import bratenia.ccma.profile.model.AlbumSource;
import bratenia.ccma.profile.model.data.AlbumVersion;
import bratenia.ccma.profile.model.data.ProfileInfo;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Parser for Album set 2 data. An album can contain pH data blocks along with its template.
 *
 */
public class AlbumParser
{

    /**
     * Returns an AlbumVersion, then a ProfileInfo and the template list if those blocks exist,
     * then one list per pH data block, or null on any failure. Example: a source with a version
     * block, no profile, a template and pH ids {3, 5} gives [version, template list, pH list 3, pH
     * list 5], with the pH lists in the set's iteration order.
     */
    public static List readAlbum(AlbumSource source)
    {
        if (source == null)
        {
            throw new IllegalArgumentException();
        }

        // Shared by every stage: once it is set, each later stage is skipped and the list built so
        // far is discarded at the end.
        boolean failure = false;
        List objects = Lists.newArrayList();
        if (source != null)
        {
            if (source.hasVersionBlock()) // album version
            {
                StringBuffer data = new StringBuffer();
                failure = !source.readVersionBlock(data);
                if (failure)
                {
                    Log.log("Problem getting album version block");
                }
                else
                {
                    AlbumVersion version = parseVersion(data);
                    if (version != null)
                    {
                        objects.add(version);
                    }
                    else
                    {
                        // A null from the version parser means the block did not match this rule
                        // set, and it counts as a failure just like a failed read.
                        failure = true;
                        Log.log("Version is not rule set 2");
                    }
                }
            }
            else
            {
                // Without a version block the album is still accepted, with both version fields
                // marked unknown, so a non-null result starts with an AlbumVersion either way.
                Log.log("No version information... using default");
                // Fake it...
                AlbumVersion version = new AlbumVersion();
                version.setAlbumFormatVersion(AlbumVersion.UNKNOWN_ALBUM_FORMAT_VERSION);
                version.setSoftwareBuild(AlbumVersion.UNKNOWN_SOFTWARE_BUILD);
                objects.add(version);
            }

            if (!failure)
            {
                // A missing profile block is not a failure; the profile is simply absent from the
                // result.
                if (source.hasProfileBlock()) // profile
                {
                    StringBuffer data = new StringBuffer();
                    failure = !source.readProfileBlock(data);
                    if (failure)
                    {
                        Log.log("Problem getting profile block");
                    }
                    else
                    {
                        ProfileInfo profile = parseProfile(data);
                        if (profile != null)
                        {
                            objects.add(profile);
                        }
                        else
                        {
                            failure = true;
                            Log.log("Profile is not rule set 2");
                        }
                    }
                }
            }

            if (!failure)
            {
                // Like the profile, the template is optional; only a failed read or a null parse
                // stops the album.
                if (source.hasTemplateBlock()) // template
                {
                    StringBuffer data = new StringBuffer();
                    failure = !source.readTemplateBlock(data);
                    if (failure)
                    {
                        Log.log("Problem getting template block");
                    }
                    else
                    {
                        List template = parseTemplate(data);
                        if (template != null)
                        {
                            objects.add(template);
                        }
                        else
                        {
                            Log.log("Template is not rule set 2");
                            failure = true;
                        }
                    }
                }
            }

            if (!failure)
            {
                Set phIds = source.getPHDataIds();
                if (phIds.size() > 0)
                {
                    Iterator it2 = phIds.iterator();
                    // Testing failure in the loop condition stops at the first bad pH block, so
                    // later ids are never read.
                    while (it2.hasNext() && !failure)
                    {
                        Integer phId = (Integer)it2.next();
                        StringBuffer data = new StringBuffer();
                        failure = !source.readPHDataBlock(phId.intValue(), data);
                        if (failure)
                        {
                            Log.log("Problem getting pH data block");
                        }
                        else
                        {
                            List phSnapShotData = parsePHSnapShot(data); // get the next chunk
                            // An empty list is rejected as well as the null that parsePHSnapShot
                            // returns when an element is invalid.
                            if (phSnapShotData != null && !phSnapShotData.isEmpty())
                            {
                                objects.add(phSnapShotData);
                            }
                            else
                            {
                                Log.log("PHSnapShot is not rule set 2");
                                failure = true;
                            }
                        }
                    }
                }
            }
        }
        // Partial results are never returned: the list is emptied and the caller gets null.
        if (failure)
        {
            objects.clear();
            objects = null;
        }
        return objects;
    }

    public static final AlbumVersion parseVersion(Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException();
        }

        return BlockParsers.parseVersion(object, new VersionRuleSet());
    }

    protected static final ProfileInfo parseProfile(Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException();
        }

        return BlockParsers.parseProfile(object, new ProfileRuleSet());
    }

    protected static final List parsePHSnapShot(Object object)
    {
        if (object == null)
        {
            throw new IllegalArgumentException();
        }

        List data = BlockParsers.parsePHData(object, new AlbumRuleSet());
        // A single invalid element rejects the whole block, so callers get either a list that
        // passed every check or null.
        if (!allValid(data))
        {
            data.clear();
            data = null;
        }
        return data;
    }

    /**
     * Stops at the first element whose isValid() is false. Elements of other types are only logged
     * and never count as invalid, so an empty list or a list of only such elements passes.
     */
    private static boolean allValid(List data)
    {
        boolean allValid = true;
        Iterator it = data.iterator();
        while (it.hasNext() && allValid)
        {
            Object object = it.next();
            if (object instanceof PhSnapshotData)
            {
                if (!((PhSnapshotData)object).isValid())
                {
                    Log.log("invalid pH");
                    allValid = false;
                }
            }
            else if (object instanceof JCouplingData)
            {
                if (!((JCouplingData)object).isValid())
                {
                    Log.log("invalid jlevel");
                    allValid = false;
                }
            }
            else if (object instanceof AlbumPeak)
            {
                if (!((AlbumPeak)object).isValid())
                {
                    Log.log("invalid peak");
                    allValid = false;
                }
            }
            else if (object instanceof ClusterData)
            {
                if (!((ClusterData)object).isValid())
                {
                    Log.log("invalid cluster");
                    allValid = false;
                }
            }
            else if (object instanceof ClusterLink)
            {
                if (!((ClusterLink)object).isValid())
                {
                    Log.log("invalid link");
                    allValid = false;
                }
            }
            else
            {
                Log.log("Unrecognized list type");
            }
        }
        return allValid;
    }

    protected static final List parseTemplate(Object template)
    {
        if (template == null)
        {
            throw new IllegalArgumentException();
        }

        // Unlike pH blocks, the template result gets no validity pass and is returned as the
        // parser produced it.
        return BlockParsers.parseTemplate(template, new TemplateRuleSet());
    }

}
