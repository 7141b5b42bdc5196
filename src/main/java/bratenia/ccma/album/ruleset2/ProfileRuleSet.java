/*
 * Registers the Digester rules that turn a profile block into one ProfileInfo, passing each child
 * element's text to its setter. BlockParsers.parseProfile pushes no root first, so this created
 * object is what the parse returns.
 */
package bratenia.ccma.album.ruleset2;

import bratenia.ccma.profile.model.data.ProfileInfo;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Album RuleSet Version 2 for the profile block:
 * {@code <profile><ccid/><name/><specFrequency/></profile>}.
 */
public class ProfileRuleSet extends RuleSetBase
{
    public ProfileRuleSet()
    {
        // Takes AlbumRuleSet's namespace URI, so these rules match elements in the same namespace
        // as the other album blocks.
        super(new AlbumRuleSet().getNamespaceURI());
    }

    @Override
    public void addRuleInstances(Digester digester)
    {
        digester.addObjectCreate("*/profile", ProfileInfo.class.getName());
        digester.addCallMethod("*/profile/ccid", "setCCID", 0);
        digester.addCallMethod("*/profile/name", "setName", 0);
        digester.addCallMethod("*/profile/specFrequency", "setSpecFrequency", 0);
    }
}
