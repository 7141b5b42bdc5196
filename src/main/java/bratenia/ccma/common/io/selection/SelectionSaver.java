/*
 * Saves a compound selection to XML and reads it back through the shared XML file handler, which
 * the constructor gives the format class. Writing walks the given keys and emits one compound
 * element each under a selection root. Reading runs the digester with a fresh KeyList as the
 * target of its rules. For each compound element, the rule set calls that KeyList's addKey with
 * the element's four attributes. The collected list is the result.
 */
package bratenia.ccma.common.io.selection;

import bratenia.ccma.compound.CompoundKey;
import bratenia.util.log.Log;
import bratenia.util.output.XmlFileHandler;
import bratenia.util.output.XmlFormat;
import bratenia.util.output.XmlWriter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Saves and reads a remembered compound selection: a file listing compound keys, each as a
 * compound element with its uuid, time, type and name.
 */
public final class SelectionSaver extends XmlFileHandler {

    public SelectionSaver() {
        super(SelectionFormat.class);
    }

    /** The file format; reading gives a list of compound keys, writing takes a collection. */
    public static final class SelectionFormat extends XmlFormat {

        public SelectionFormat() { }

        @Override
        public Object readValue(final Object input) {
            final KeyList keys = new KeyList();
            // Yields the list only when parse reports success, else null; a file with no compound
            // elements gives an empty list.
            return parse(input, keys, new SelectionRuleSet()) ? keys.getKeys() : null;
        }

        @Override
        public void writeValue(final XmlWriter output, final Object value) {
            output.writeDeclaration();
            output.startTag("selection");
            output.writeNewline();
            // One map is reused for every key and cleared first, so no attribute carries over from
            // the previous compound.
            final Map attrs = Maps.newHashMap();
            // The value must be a collection of CompoundKey, or the casts throw
            // ClassCastException.
            for (final Iterator it = ((Collection) value).iterator(); it.hasNext();) {
                final CompoundKey key = (CompoundKey) it.next();
                attrs.clear();
                attrs.put("uuid", key.getId().toString());
                attrs.put("time", Long.toString(key.getTime()));
                // addKey reads any type except "region" as a peak, so this flag survives a round
                // trip and a missing type reads as a peak.
                attrs.put("type", key.isPeak() ? "peak" : "region");
                attrs.put("name", key.getName());
                output.writeElement("compound", attrs, null);
            }
            output.endTag("selection");
        }
    }

    /** Collects the keys read from a file; an entry that does not form a key is skipped. */
    public static final class KeyList {
        private final List keys = Lists.newArrayList();

        public void addKey(final String uuid, final String time, final String type, final String name) {
            try {
                // A missing or malformed uuid or time throws here, and only that entry is dropped
                // instead of failing the whole read.
                keys.add(new CompoundKey(UUID.fromString(uuid), Long.parseLong(time), !"region".equals(type), name));
            } catch (final RuntimeException ex) {
                Log.log("Skipping bad selection entry " + uuid);
            }
        }

        List getKeys() {
            return keys;
        }
    }

    private static final class SelectionRuleSet extends RuleSetBase {
        @Override
        public void addRuleInstances(final Digester digester) {
            // At the end of each compound element, the digester calls addKey on the KeyList with
            // the four attributes in parameter order, passing null for any that are absent.
            digester.addCallMethod("selection/compound", "addKey", 4);
            digester.addCallParam("selection/compound", 0, "uuid");
            digester.addCallParam("selection/compound", 1, "time");
            digester.addCallParam("selection/compound", 2, "type");
            digester.addCallParam("selection/compound", 3, "name");
        }
    }
}
