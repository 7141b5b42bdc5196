/*
 * Writes album (.cca) zip files by hand and reads them back through AlbumParser and AlbumSource.
 * album() stores version, profile and template entries plus one ph/<id>.xml per pH given. Each pH
 * block holds two clusters and a caller-supplied link, while the template links cluster 1 to
 * cluster 2. The first test reads a matching album and checks the profile, the snapshot's shifted
 * peak, its linked couplings, the listed ids and a compound built at 600 MHz. The other two give
 * snapshots whose links disagree with the template and expect Profile.fromList to return null.
 */
package bratenia.ccma.profile.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import bratenia.ccma.album.ruleset2.AlbumParser;
import bratenia.ccma.cluster.PeakCompound;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Album files (.cca): the blocks are read into a profile whose pH snapshots follow the template. */
public class AlbumReadTest {

    /**
     * Each XML entry's root element carries this namespace.
     */
    private static final String NS = " xmlns=\"bratenia:oddjob:album:2\"";

    @TempDir
    Path dir;

    /**
     * One cluster with a transform window from ppm - 0.1 to ppm + 0.1, one split level with
     * coupling j, and two peaks, of which only the first has a centre offset.
     */
    private static String cluster(int id, double ppm, double j, double offset) {
        return "<cluster clusterID=\"" + id + "\"><clusterCenterPPM>" + ppm + "</clusterCenterPPM>"
                + "<heightAsPercentageOfDSS>2</heightAsPercentageOfDSS><widthAsPercentageOfDSS>1</widthAsPercentageOfDSS>"
                + "<transformWindow minValuePpm=\"" + (ppm - 0.1) + "\" maxValuePpm=\"" + (ppm + 0.1) + "\"/>"
                + "<clusterSplitting><split level=\"1\"><jcoupling>" + j + "</jcoupling></split></clusterSplitting>"
                + "<peak jindexID=\"0\"><centerOffsetHz>" + offset + "</centerOffsetHz></peak><peak jindexID=\"1\"/></cluster>";
    }

    /** Snapshot {@code id} moves the doublet at 1.47 ppm by id/10 Hz. */
    private static String pHData(int id, double pH, String link) {
        // Only cluster 1 moves, by id/10 Hz. The template (id 0) is unmoved and snapshot 5 moves
        // by 0.5 Hz; cluster 2 at 3.77 ppm has offset 0 in both.
        return "<pHData pHID=\"" + id + "\"><pH>" + pH + "</pH>" + cluster(1, 1.47, 7.2, id / 10.0) + cluster(2, 3.77, 7.2, 0.0)
                + link + "</pHData>";
    }

    /** Writes the Alanine album with a pH snapshot for each pH, their ids 5, 6, ... */
    public static Path album(Path file, String phLink, double... pHs) throws Exception {
        // The template always links level 1 of cluster 1 to level 1 of cluster 2. Each snapshot's
        // own link comes from phLink, and the tests check how the reader compares the two.
        String link = "<clusterLink cluster1ID=\"1\" cluster2ID=\"2\" level1=\"1\" level2=\"1\"/>";
        List<String[]> entries = new ArrayList<>(Arrays.asList(
                new String[] { "version.xml", "<version" + NS + "><albumFormatVersion>2</albumFormatVersion>"
                        + "<softwareBuild>7</softwareBuild></version>" },
                new String[] { "profile.xml", "<profile" + NS + "><ccid>42</ccid><name>Alanine</name>"
                        + "<specFrequency>600</specFrequency></profile>" },
                new String[] { "template.xml", "<template" + NS + ">" + pHData(0, 7.0, link) + "</template>" }));
        // Ids start at 5 so that no snapshot shares the template's id 0. Two pHs give ph/5.xml and
        // ph/6.xml.
        for (int i = 0; i < pHs.length; i++) {
            entries.add(new String[] { "ph/" + (5 + i) + ".xml", "<album" + NS + ">" + pHData(5 + i, pHs[i], phLink) + "</album>" });
        }
        // try-with-resources closes the zip stream before the file stream, so the zip's central
        // directory is written before the file is closed.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test
    void readsProfileWithSnapshotAndCompound() throws Exception {
        // The snapshot's link names the same pair as the template's with the cluster ids swapped.
        // The test expects it to be read as the same link.
        Path file = album(dir.resolve("alanine.cca"), "<clusterLink cluster1ID=\"2\" cluster2ID=\"1\" level1=\"1\" level2=\"1\"/>", 6.5);

        Profile profile = Profile.fromList(AlbumParser.readAlbum(new AlbumSource(file)));
        assertNotNull(profile);
        assertEquals("Alanine", profile.getName());
        assertEquals(42, profile.getCcid());
        assertEquals(1, profile.getPhs().size());
        PHSnapShot pH = (PHSnapShot) profile.getPhs().first();
        assertEquals(6.5, pH.getPH().getValue(), 1e-9);
        // 0.5 Hz is snapshot id 5 divided by 10 in pHData.
        assertEquals(0.5, pH.getCluster(1).getPeak(0).getCenterOffset(), 1e-9);
        // Looking up cluster 1's level-1 coupling gives the linked partner, cluster 2's level-1
        // coupling.
        assertEquals(pH.getCluster(2).getCoupling(1), pH.findCoupling(pH.getCluster(1).getCoupling(1)));

        assertEquals(Arrays.asList(5, -1), AlbumSource.readAlbums(file));
        // 600.0 matches the profile's specFrequency and is the MHz figure used below to turn Hz
        // into ppm.
        PeakCompound compound = AlbumSource.readSnapshot(file, 5, 600.0);
        assertEquals(2, compound.size());
        // The assertion below takes the lower line of the doublet at half of 7.2 Hz below centre,
        // moved 0.5 Hz: 1.47 + (0.5 - 3.6) / 600 = 1.47 - 0.0051667, about 1.4648 ppm.
        assertEquals(2, compound.getPeakCount(0));
        // the lower line of the doublet at 1.47 ppm: 7.2 Hz split, moved by 0.5 Hz
        assertEquals(1.47 + (0.5 - 3.6) / 600.0, compound.getPeakHeight(0, 0).evaluate(), 1e-9);
    }

    @Test
    void rejectsSnapshotWhoseLinksDifferFromTemplate() throws Exception {
        // An empty phLink leaves the snapshot with no link while the template has one.
        Path file = album(dir.resolve("alanine.cca"), "", 6.5);

        assertNull(Profile.fromList(AlbumParser.readAlbum(new AlbumSource(file))));
    }

    @Test
    void rejectsSnapshotWhoseLinkJoinsOtherClusters() throws Exception {
        // The snapshot adds a third cluster and links cluster 1 to it instead of to cluster 2.
        Path file = album(dir.resolve("alanine.cca"), cluster(3, 2.5, 7.2, 0.0)
                + "<clusterLink cluster1ID=\"1\" cluster2ID=\"3\" level1=\"1\" level2=\"1\"/>", 6.5);

        assertNull(Profile.fromList(AlbumParser.readAlbum(new AlbumSource(file))));
    }
}
