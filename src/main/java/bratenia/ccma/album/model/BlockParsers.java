package bratenia.ccma.album.model;

import bratenia.ccma.profile.model.data.AlbumVersion;
import bratenia.ccma.profile.model.data.ProfileInfo;
import bratenia.util.log.Log;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSet;

/**
 * Parses the XML text of one album block with the rule set of its kind. The version and profile
 * blocks give one object; the template and pH blocks give the list of objects in document order,
 * which their rule sets fill through the root.
 */
public final class BlockParsers
{
	private BlockParsers()
	{
	}

	/** Returns the version, or null when the block is not in the rule set's form. */
	public static AlbumVersion parseVersion(Object block, RuleSet rules)
	{
		// The instanceof test also turns the null from a failed parse into null.
		Object result = parse(block, rules, null);
		return result instanceof AlbumVersion ? (AlbumVersion)result : null;
	}

	/** Returns the profile information, or null when the block is not in the rule set's form. */
	public static ProfileInfo parseProfile(Object block, RuleSet rules)
	{
		Object result = parse(block, rules, null);
		return result instanceof ProfileInfo ? (ProfileInfo)result : null;
	}

	/** Returns the objects of a pH block; the list is empty when the block could not be parsed. */
	public static List parsePHData(Object block, RuleSet rules)
	{
		List objects = new LinkedList();
		// A failed parse gives a new empty list, never the partly filled one.
		return parse(block, rules, objects) == null ? new LinkedList() : objects;
	}

	/** Returns the objects of the template block, or null when it could not be parsed. */
	public static List parseTemplate(Object block, RuleSet rules)
	{
		List objects = new LinkedList();
		// Unlike parsePHData, a failed parse here gives null.
		return parse(block, rules, objects) == null ? null : objects;
	}

	private static Object parse(Object block, RuleSet rules, Object root)
	{
		Digester digester = new Digester();
		// The rule sets carry the album namespace URI, and their rules only match when namespace
		// handling is on.
		digester.setNamespaceAware(true);
		digester.setValidating(false);
		digester.addRuleSet(rules);
		if (root != null) {
			// With the list pushed first, it is the stack root and digester.parse returns it.
			// Without a root, the first object created is returned instead.
			digester.push(root);
		}
		try {
			return digester.parse(new StringReader(block.toString()));
		}
		catch (Exception e) {
			Log.log("Could not parse album block: " + e);
			return null;
		}
	}
}
