/*
 * Registers the Digester rules that turn a version block into one AlbumVersion, passing each child
 * element's text to its setter. BlockParsers.parseVersion pushes no root, so this object is what
 * the parse returns.
 */
package bratenia.ccma.album.ruleset2;

import bratenia.ccma.profile.model.data.AlbumVersion;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Album RuleSet Version 2 for the version block:
 * {@code <version><albumFormatVersion/><softwareBuild/></version>}.
 */
public class VersionRuleSet extends RuleSetBase
{
    public VersionRuleSet()
    {
        // Uses AlbumRuleSet's namespace URI, so these rules apply to elements in the album
        // namespace.
        super(new AlbumRuleSet().getNamespaceURI());
    }

    @Override
    public void addRuleInstances(Digester digester)
    {
        digester.addObjectCreate("*/version", AlbumVersion.class.getName());
        digester.addCallMethod("*/version/albumFormatVersion", "setAlbumFormatVersion", 0);
        digester.addCallMethod("*/version/softwareBuild", "setSoftwareBuild", 0);
    }
}
