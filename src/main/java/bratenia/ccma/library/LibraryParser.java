package bratenia.ccma.library;

import bratenia.util.command.GraphicsThreads;
import bratenia.util.output.XmlParser;
import bratenia.util.output.XmlWriter;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSet;

// parses the deprecated XML library format into a java.util.List of data objects.

final class LibraryParser extends XmlParser {

    // Parses all LibraryData, CompoundData, Group and PeakData.
    // if any of the objects is invalid, you won't get anything.
    // otherwise, returns a List of objects in the order:
    //   returnList[0] = LibraryData
    //   returnList[1...N] = (mixed) CompoundData, Group, PeakData objects.
    // returns null on error. 
    public static final List parseAll(final Object inArg) {
        GraphicsThreads.checkGraphicsThread(false);
        
        final RuleSet rules = new RuleSet() {
            public String getNamespaceURI() {
                return new CompoundRules().getNamespaceURI();
            }
            
            public void addRuleInstances(final Digester digester) {
                digester.addRuleSet(new CompoundRules());
                digester.addRuleSet(new LibraryInfoRules());
            }
        };
        List result = Lists.newLinkedList();
        // The parse fills result. After that, each known data type is checked for validity and a
        // single invalid object empties the list. Objects of other types are not checked.
        if (new LibraryParser().parse(inArg, result, rules)) {
            // parsing worked, but are any of the objects invalid?
            Iterator iter = result.iterator();
            boolean allGood = true;
            while (iter.hasNext()) {
                Object temp = iter.next();
                if (temp instanceof LibraryData) {
                    LibraryData libData = (LibraryData)temp;
                    if (!libData.isValid()) {
                        allGood = false;
                        break;
                    }
                } else if (temp instanceof CompoundData) {
                    CompoundData compData = (CompoundData)temp;
                    if (!compData.isValid()) {
                        allGood = false;
                        break;
                    }
                } else if (temp instanceof Group) {
                    Group clustData = (Group)temp;
                    if (!clustData.isValid()) {
                        allGood = false;
                        break;
                    }
                } else if (temp instanceof PeakData) {
                    PeakData peakData = (PeakData)temp; 
                    if (!peakData.isValid()) {
                        allGood = false;
                        break;
                    }
                }
            }
            // The plan is to clear the whole List if anything is invalid
            if (allGood) { /*intentionally empty*/ }
            else { result.clear(); }
        } else {
            // parsing failed -- clear the list
            result.clear();
        }

        // make sure a LibraryData is at the front of the List. 
        int foundAt = -1;
        for (int ii = result.size() - 1; ii >= 0; ii--) {
            if (result.get(ii) instanceof LibraryData) {
                foundAt = ii;
            }
        }
        if (foundAt != -1) {
            Object info = result.remove(foundAt);
            result.add(0, info);
        } else {
            // no LibraryData is bad.
            // set this to null
            result = null;
        }

        return result;
    }

    
    
    // parses XML for LibraryData -- will fail if
    // doesn't start w/ LibraryData
    //
    // returns null if parse fails.
    public static final LibraryData parseLibraryInfo(final Object inArg) {
        LibraryData libData = null;
        final RuleSet rules = new LibraryInfoRules();
        final List result = Lists.newLinkedList();
        if (new LibraryParser().parse(inArg, result, rules) && result.size() > 0) {
            libData = (LibraryData)result.get(0);
            if (!libData.isValid()) {
                libData = null;
            }
        } else {
            result.clear();
        }
        return libData;
    }
    
    
    // parses an XMLified Compound attached to a LibraryData object.
    // on success, returns a List of CompoundData, Group and PeakData objects
    // on failure returns an empty List. 
    public static final List parseCompound(final Object inArg) {
        final RuleSet rules = new CompoundRules();
        final List result = Lists.newLinkedList();
        if (new LibraryParser().parse(inArg, result, rules)) {
            // parsing worked, but are any of the objects invalid?
            Iterator iter = result.iterator();
            boolean allGood = true;
            while (iter.hasNext()) {
                Object temp = iter.next();
                if (temp instanceof CompoundData) {
                    CompoundData compData = (CompoundData)temp;
                    if (!compData.isValid()) {
                        allGood = false;
                        break;
                    }
                } else if (temp instanceof Group) {
                    Group clustData = (Group)temp;
                    if (!clustData.isValid()) {
                        allGood = false;
                        break;
                    }
                } else if (temp instanceof PeakData) {
                    PeakData peakData = (PeakData)temp; 
                    if (!peakData.isValid()) {
                        allGood = false;
                        break;
                    }
                }
            }
            // The plan is to clear the whole List if anything is invalid
            if (allGood) { /*intentionally empty*/ }
            else { result.clear(); }
        } else {
            // parsing failed -- clear the list
            result.clear();
        }
        return result;
    }

    // generate an exception. This is an old style file format, no point in implementing xml serialization
    public List readUnsupported(final Object inArg) {
        throw new UnsupportedOperationException("Unsupported method. See static read methods in this deprecated file format instead");
    }
    
    public void writeList(XmlWriter writer, List objs) {
        throw new UnsupportedOperationException("Writing is no longer supportedfor this decprecated file format");
    }

    public void write(XmlWriter writer, Object obj) {
        writeList(writer, (List) obj);
    }

    public Object read(final Object inArg) {
        return readUnsupported(inArg);
    }
    
}
