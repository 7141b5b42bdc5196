/*
 * Turns a reference card file into a MetaCompound and back. read parses the XML with external
 * entities and external DTD loading turned off, collects the root's direct children by tag name
 * through elements, texts and text, and passes them to MetaCompound.create. Any exception is
 * logged and gives null, including a missing or non-numeric ccid. write walks the compound's
 * getters in a fixed order and emits one XmlWriter element per field, and every tag it writes is
 * one that read looks for.
 */
package bratenia.ccma.common.io.format;

import bratenia.ccma.chemistry.MolecularWeight;
import bratenia.ccma.metacompound.ExternalRef;
import bratenia.ccma.metacompound.MetaCompound;
import bratenia.util.log.Log;
import bratenia.util.output.XmlWriter;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes reference cards (.xmc files): one metaCompound element holding the fields of
 * a {@link MetaCompound}.
 */
public final class MetaCompoundReader
{
    /**
     * @param input a Path or an InputStream
     * @return the reference card, or null if it can't be read or is invalid
     */
    public Object read(final Object input)
    {
        // Stays null unless MetaCompound.create returns, so every failure path ends in a null
        // result.
        MetaCompound result = null;
        try
        {
            final Element root;
            // A Path is opened and closed here. Any other input is cast to InputStream, so another
            // type throws ClassCastException, which is logged and gives null.
            if (input instanceof Path)
            {
                try (InputStream in = Files.newInputStream((Path) input))
                {
                    root = parse(in);
                }
            } else
                root = parse((InputStream) input);

            // Repeated synonym or annotation texts collapse into one set entry. These texts are
            // kept untrimmed, unlike the ccid, molecularWeight and externalRef values.
            final Set synonyms = Sets.newHashSet(texts(root, "synonym"));
            final Set annotations = Sets.newHashSet(texts(root, "annotation"));
            final Map externalIds = Maps.newHashMap();
            final Map properties = Maps.newHashMap();
            // An externalRef whose db attribute ExternalRef.fromString maps to null is skipped
            // rather than failing the whole card.
            for (Element e : elements(root, "externalRef"))
            {
                final ExternalRef ref = ExternalRef.fromString(e.getAttribute("db"));
                if (ref != null)
                    externalIds.put(ref, e.getTextContent().trim());
            }
            // Properties are keyed by their key attribute; when a key repeats, the last element's
            // text wins.
            for (Element e : elements(root, "property"))
                properties.put(e.getAttribute("key"), e.getTextContent());

            // A card without molecularWeight gets MolecularWeight.UNKNOWN. This matches write,
            // which leaves the element out for an unknown weight.
            final String weight = text(root, "molecularWeight");
            // If the card has no ccid, text returns null and trim throws, so the card is rejected
            // and logged.
            result = MetaCompound.create(Long.valueOf(text(root, "ccid").trim()), text(root, "name"),
                    text(root, "commonName"), synonyms, text(root, "structure"), text(root, "formula"),
                    weight == null ? MolecularWeight.UNKNOWN : new MolecularWeight(Double.parseDouble(weight.trim())),
                    text(root, "iupacName"), annotations, externalIds, text(root, "description"),
                    text(root, "note"), text(root, "keywords"), properties, true);
        } catch (Exception ex)
        {
            // The input is logged as given, either the Path or the stream object.
            Log.logWithCause("ERROR: can't read reference card " + input, ex);
            result = null;
        }
        return result;
    }

    /**
     * @return true if the reference card was written
     */
    public boolean write(final MetaCompound compound, final Path file)
    {
        // Becomes true only after the whole card is written and the writer closed. A failure
        // partway leaves false, and the file may hold part of a card.
        boolean result = false;
        try (OutputStream out = Files.newOutputStream(file))
        {
            final XmlWriter xml = XmlWriter.create(out);
            xml.writeDeclaration();
            xml.startTag("metaCompound");
            xml.writeElement("ccid", null, Long.toString(compound.getCcid()));
            xml.writeElement("name", null, compound.getName());
            xml.writeElement("commonName", null, compound.getCommonName());
            for (Iterator i = compound.getSynonyms().iterator(); i.hasNext();)
                xml.writeElement("synonym", null, (String) i.next());
            xml.writeElement("structure", null, compound.getStructureFile());
            xml.writeElement("formula", null, compound.getFormula());
            // An unknown weight is omitted, which read turns back into MolecularWeight.UNKNOWN.
            if (!compound.getClassification().isUnknown())
                xml.writeElement("molecularWeight", null, Double.toString(compound.getClassification().getValue()));
            xml.writeElement("iupacName", null, compound.getIupacName());
            for (Iterator i = compound.getAnnotations().iterator(); i.hasNext();)
                xml.writeElement("annotation", null, (String) i.next());
            for (Iterator i = compound.getExternalIds().entrySet().iterator(); i.hasNext();)
            {
                final Map.Entry entry = (Map.Entry) i.next();
                // Each external id becomes an externalRef element. Its db attribute is the
                // reference's uid as a decimal string, and its text is the id.
                xml.writeElement("externalRef", Maps.newHashMap(Map.of("db",
                        Integer.toString(((ExternalRef) entry.getKey()).getUid()))), (String) entry.getValue());
            }
            xml.writeElement("description", null, compound.getDescription());
            xml.writeElement("note", null, compound.getNote());
            xml.writeElement("keywords", null, compound.getKeywords());
            for (Iterator i = compound.getProperties().entrySet().iterator(); i.hasNext();)
            {
                final Map.Entry entry = (Map.Entry) i.next();
                xml.writeElement("property", Maps.newHashMap(Map.of("key", (String) entry.getKey())),
                        (String) entry.getValue());
            }
            xml.endTag("metaCompound");
            xml.close();
            result = true;
        } catch (Exception ex)
        {
            Log.logWithCause("ERROR: can't write reference card " + file, ex);
        }
        return result;
    }

    /**
     * Returns the document's root element; the caller reads only that element's direct children.
     */
    private static Element parse(final InputStream in) throws Exception
    {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // keep external entities out of parsed files
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // With external DTD loading off, a DOCTYPE that names a DTD file absent beside the card
        // still parses. RefEditorStartTest's card depends on this.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(in).getDocumentElement();
    }

    /**
     * Only direct children of root are matched, by exact node name and in document order; nested
     * elements with the same tag are ignored.
     */
    private static java.util.List<Element> elements(final Element root, final String name)
    {
        final java.util.List<Element> result = new java.util.ArrayList<>();
        final NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            final Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName()))
                result.add((Element) node);
        }
        return result;
    }

    private static java.util.List<String> texts(final Element root, final String name)
    {
        final java.util.List<String> result = new java.util.ArrayList<>();
        for (Element e : elements(root, name))
            result.add(e.getTextContent());
        return result;
    }

    /**
     * Returns the first matching child's full text content, or null when there is none; later
     * duplicates are ignored.
     */
    private static String text(final Element root, final String name)
    {
        final java.util.List<String> all = texts(root, name);
        return all.isEmpty() ? null : all.get(0);
    }
}
