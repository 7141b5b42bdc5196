/*
 * Writes a MetaProfile to XML in memory with MetaProfileFormat and parses it back from a byte
 * stream. One test checks that colours with their estimate flag, cluster values, annotations and
 * membership survive. The other feeds hand-written XML whose compound has no value and expects
 * null in place of a profile.
 */
package bratenia.ccma.a.a.metaprofile.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.annotation.Annotations;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.chemistry.ConcValue;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.compound.CompoundKey;
import bratenia.util.output.XmlWriter;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The profile of a .cnx document: concentrations, transforms, annotations and flags. */
class MetaProfileFormatTest {

    /**
     * The bytes are taken only after finish, so the parser sees the complete document.
     */
    private static byte[] write(MetaProfile profile) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlWriter writer = XmlWriter.create(bytes);
        new MetaProfileFormat().writeMetaProfile(writer, profile);
        writer.finish();
        return bytes.toByteArray();
    }

    @Test
    void savedProfileLoadsBack() {
        // Each key gets its own random UUID and save time. The region key passes false where the
        // two compounds pass true.
        CompoundKey alanine = new CompoundKey(UUID.randomUUID(), 1000L, true, "Alanine");
        CompoundKey glucose = new CompoundKey(UUID.randomUUID(), 2000L, true, "Glucose");
        CompoundKey region = new CompoundKey(UUID.randomUUID(), 3000L, false, "Region");
        MetaProfile profile = new MetaProfile();
        // The colour is stored with true and later read back through isEstimated, so that flag
        // must survive the round trip.
        profile.setColor(alanine, Concentration.of(0.25, true));
        profile.setValue(new ClusterKey(alanine, 1), ConcValue.of(0.004, false));
        profile.setAnnotation(glucose, new Annotations(new Color(10, 20, 30), true, true));
        // Only region is made a member. Alanine has a colour and a value but must not be a member
        // after reading.
        profile.setMember(region, true);

        MetaProfile read = new MetaProfileFormat().parseMetaProfile(new ByteArrayInputStream(write(profile)));

        // The active sets are compared whole, so no key may be gained or lost.
        assertEquals(profile.getActiveSet(), read.getActiveSet());
        assertEquals(0.25, read.getColor(alanine).getValue(), 1e-12);
        assertTrue(read.getColor(alanine).isEstimated());
        assertEquals(0.004, read.getValue(new ClusterKey(alanine, 1)).getValue(), 1e-12);
        assertEquals(new Annotations(new Color(10, 20, 30), true, true), read.getAnnotation(glucose));
        assertTrue(read.containsMember(region));
        assertFalse(read.containsMember(alanine));
    }

    @Test
    void compoundWithoutAnyValueMakesTheProfileInvalid() {
        // The compound element carries only its uuid and lastSaveDateMs, with no colour, value or
        // annotation.
        String xml = "<?xml version=\"1.0\"?><metaprofile xmlns=\"bratenia:oddjob:metaprofile:2\">"
            + "<compound backupName=\"x\" type=\"peak\"><uuid>" + UUID.randomUUID() + "</uuid>"
            + "<lastSaveDateMs>5</lastSaveDateMs></compound></metaprofile>";
        // The whole parse yields null, not a profile that skips the bad compound.
        assertNull(new MetaProfileFormat().parseMetaProfile(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }
}
