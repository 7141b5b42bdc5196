/*
 * Reads and writes metaprofiles as XML through the XmlFormat hooks. readValue goes to
 * parseMetaProfile, which runs the generic parse with MetaProfileRuleSet and a fresh
 * MetaProfileBuilder. writeValue goes to the rule set's static writer.
 */
package bratenia.ccma.a.a.metaprofile.io;

import bratenia.ccma.a.a.metaprofile.io.rules.MetaProfileRuleSet;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.output.XmlFormat;
import bratenia.util.output.XmlWriter;
import bratenia.util.log.Log;

/** knows how to read/write a metaprofile */
public final class MetaProfileFormat extends XmlFormat {

    /** constructs a new metaprofile i/o helper */
    public MetaProfileFormat() { }


    /** Returns metaprofile from the provided input. Null on error. */
    public final MetaProfile parseMetaProfile(final Object input) {
        GraphicsThreads.checkGraphicsThread(false);

        // construct builders/loaders
        final MetaProfileBuilder builder = new MetaProfileBuilder();
        // A new builder and rule set on each call keep state from leaking between parses.
        final MetaProfileRuleSet ruleSet = new MetaProfileRuleSet();

        // read from source
        MetaProfile metaProfile = null;
        // The builder is only asked after a successful parse, and it may still give null when a
        // compound was invalid. The check below logs both cases.
        if (parse(input, builder, ruleSet)) {
            metaProfile = builder.getMetaProfile();
        }
        if (metaProfile == null) {
            Log.log("Could not parse MetaProfile from XML file!");
        }

        // done
        return metaProfile;
    }


    /** Writes <code>metaProfile</code> to <code>output</code>. */
    public void writeMetaProfile(final XmlWriter output, final MetaProfile metaProfile) {
        // Null arguments throw IllegalArgumentException before anything is written.
        if (output == null || metaProfile == null) {
            throw new IllegalArgumentException();
        } else {
            MetaProfileRuleSet.writeMetaProfile(output, metaProfile);
        }
    }


    @Override
    public void writeValue(final XmlWriter output, final Object value) {
        // A value that is not a MetaProfile throws ClassCastException.
        writeMetaProfile(output, (MetaProfile) value);
    }

    @Override
    public Object readValue(final Object input) {
        return parseMetaProfile(input);
    }
}
