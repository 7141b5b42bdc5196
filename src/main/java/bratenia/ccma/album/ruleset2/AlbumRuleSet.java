/*
 * Defines the Digester rules that turn a rule set 2 pH data block into a flat list of model
 * objects, and builds a profile pH snapshot from such a list. The rules create a PhSnapshotData,
 * ClusterData, JCouplingData, AlbumPeak or ClusterLink for each matching element, fill it from
 * attributes and child text, and hand each finished object to the digester root. Because objects
 * reach the root when their element ends, nested items come before their parents in the list, and
 * buildPHSnapShot relies on that order. buildPHSnapShot walks the list once, turning clusters,
 * splits, peaks and links into the snapshot's model. It then checks the snapshot's coupling links
 * against the profile's template.
 */
package bratenia.ccma.album.ruleset2;

import bratenia.ccma.chemistry.FrequencyUnit;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.album.model.AlbumPeak;
import bratenia.ccma.album.model.ClusterData;
import bratenia.ccma.album.model.ClusterLink;
import bratenia.ccma.album.model.JCouplingData;
import bratenia.ccma.album.model.PhSnapshotData;
import bratenia.ccma.profile.model.Cluster;
import bratenia.ccma.profile.model.JCoupling;
import bratenia.ccma.profile.model.PHSnapShot;
import bratenia.ccma.profile.model.Peak;
import bratenia.ccma.profile.model.PhCluster;
import bratenia.ccma.profile.model.Profile;
import bratenia.ccma.profile.model.Template;
import bratenia.util.log.Log;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.RuleSetBase;

/**
 * Album RuleSet Version 2
 * 
 */
public class AlbumRuleSet extends RuleSetBase
{
    /**
     * Rules from this set take this namespace when added to a digester, so under namespace-aware
     * parsing they fire only for elements in the version 2 album namespace.
     */
    private static final String NAMESPACE_URI = "bratenia:oddjob:album:" + 2;

    //======================================================================

    @Override
    public String getNamespaceURI()
    {
        return NAMESPACE_URI;
    }

    @Override
    public void addRuleInstances(Digester digester)
    {
        // ------------------------------------------------------------------
        digester.addObjectCreate("*/pHData", PhSnapshotData.class.getName());
        // Set-root rules run when an element ends, so the nested clusters, splits, peaks and links
        // reach the root first; addFirst then puts the pH record at index 0, which buildPHSnapShot
        // requires.
        digester.addSetRoot("*/pHData", "addFirst", Object.class.getName());
        digester.addCallMethod("*/pHData", "setPHSnapShotID", 1);
        // The ID comes from the pHID attribute; a call rule given a count but no types passes it
        // as a String.
        digester.addCallParam("*/pHData", 0, "pHID");
        // A parameter count of zero passes the element's body text as the single argument.
        digester.addCallMethod("*/pHData/pH", "setPH", 0);
        digester.addCallMethod("*/pHData/concentration", "setConcentration", 0);
        digester.addCallMethod("*/pHData/calciumConcentration", "setCalciumConcentration", 0);    
        digester.addCallMethod("*/pHData/acquisitionTime", "setAcquisitionTime", 0);
        // ------------------------------------------------------------------
        digester.addObjectCreate("*/pHData/cluster", ClusterData.class.getName());
        // Clusters are appended with add, so each lands after the splits and peaks nested inside
        // it, whose elements end earlier.
        digester.addSetRoot("*/pHData/cluster", "add", Object.class.getName());
        digester.addCallMethod("*/pHData/cluster", "setClusterID", 1);
        digester.addCallParam("*/pHData/cluster", 0, "clusterID");
        digester.addCallMethod("*/pHData/cluster/clusterCenterPPM", "setCenterPPM", 0);
        digester.addCallMethod("*/pHData/cluster/heightAsPercentageOfDSS", "setHeightSi", 0);
        digester.addCallMethod("*/pHData/cluster/widthAsPercentageOfDSS", "setWidthSw", 0);
        // Parameter 1 takes the minimum and parameter 0 the maximum, so the setter gets the
        // maximum first: minValuePpm="1.0" and maxValuePpm="9.0" call setTransformWindowPPM("9.0",
        // "1.0").
        digester.addCallMethod("*/pHData/cluster/transformWindow", "setTransformWindowPPM", 2);
        // transformWindow next
        digester.addCallParam("*/pHData/cluster/transformWindow", 1, "minValuePpm");
        digester.addCallParam("*/pHData/cluster/transformWindow", 0, "maxValuePpm");

        digester.addCallMethod("*/pHData/cluster/exchange", "setExchangeFactor", 0);
        digester.addCallMethod("*/pHData/cluster/afactor", "setAFactor", 0);
        digester.addCallMethod("*/pHData/cluster/t2", "setT2", 0);
        // ------------------------------------------------------------------
        digester.addObjectCreate("*/pHData/cluster/clusterSplitting/split", JCouplingData.class.getName());
        // Each split lands in the list before its enclosing cluster, which is why buildPHSnapShot
        // buffers splits until the next ClusterData.
        digester.addSetRoot("*/pHData/cluster/clusterSplitting/split", "add", Object.class.getName());
        digester.addCallMethod("*/pHData/cluster/clusterSplitting/split/jcoupling", "setJCouplingHz", 0);
        // The level attribute becomes the coupling's level index; a level of 0 is later skipped
        // when the cluster is built.
        digester.addCallMethod("*/pHData/cluster/clusterSplitting/split", "setJLevelIndex", 1);
        digester.addCallParam("*/pHData/cluster/clusterSplitting/split", 0, "level");
        // ------------------------------------------------------------------
        digester.addObjectCreate("*/pHData/cluster/peak", AlbumPeak.class.getName());
        // Peaks also precede their cluster in the list and are buffered the same way.
        digester.addSetRoot("*/pHData/cluster/peak", "add", Object.class.getName());
        digester.addCallMethod("*/pHData/cluster/peak", "setJIndexID", 1);
        digester.addCallParam("*/pHData/cluster/peak", 0, "jindexID");
        digester.addCallMethod("*/pHData/cluster/peak/centerOffsetHz", "setCenterOffsetHz", 0);
        digester.addCallMethod("*/pHData/cluster/peak/heightOffsetAsPercentageOfDSS", "setHeightOffsetSi", 0);
        digester.addCallMethod("*/pHData/cluster/peak/widthOffsetAsPercentageOfDSS", "setWidthOffsetSw", 0);
        // ------------------------------------------------------------------
        digester.addObjectCreate("*/pHData/clusterLink", ClusterLink.class.getName());
        digester.addSetRoot("*/pHData/clusterLink", "add", Object.class.getName());
        // Four one-argument call rules share this pattern; the digester runs begin handlers in
        // registration order, so each call-param rule fills the call registered just before it,
        // and each attribute reaches its own setter.
        digester.addCallMethod("*/pHData/clusterLink", "setCluster1ID", 1);
        digester.addCallParam("*/pHData/clusterLink", 0, "cluster1ID");
        digester.addCallMethod("*/pHData/clusterLink", "setCluster2ID", 1);
        digester.addCallParam("*/pHData/clusterLink", 0, "cluster2ID");
        digester.addCallMethod("*/pHData/clusterLink", "setJLevel1Index", 1);
        digester.addCallParam("*/pHData/clusterLink", 0, "level1");
        digester.addCallMethod("*/pHData/clusterLink", "setJLevel2Index", 1);
        digester.addCallParam("*/pHData/clusterLink", 0, "level2");
    }

    /**
     * Builds a pH snapshot from one parsed pH block. The list must start with its single PhSnapshotData.
     * Splits and peaks come before their cluster, so they are buffered and applied when the next
     * cluster arrives. Returns null on a second PhSnapshotData, when the profile has no template, or when
     * the links do not match the template.
     */
    public static PHSnapShot buildPHSnapShot(List albumObjects, Profile profile)
    {
        // A null profile or a null or empty list throws instead of returning null.
        if (profile == null || albumObjects == null || albumObjects.isEmpty())
        {
            throw new IllegalArgumentException();
        }

        PHSnapShot phSnapShot = null;
        // Hold the splits and peaks seen since the last cluster; each cluster consumes both
        // buffers and clears them.
        List jCouplingSummaryList = Lists.newArrayList();
        List peakList = Lists.newArrayList();
        Object object1 = albumObjects.get(0);
        if (object1 instanceof PhSnapshotData)
        {
            PhSnapshotData phData = (PhSnapshotData)object1;
            phSnapShot = profile.createPh();
            phSnapShot.setId(phData.getPHSnapShotID());
            phSnapShot.setPH(new PHValue(phData.getPH()));
            phSnapShot.setConcentration(phData.getConcentration());
            phSnapShot.setCalciumConcentration(phData.getCalciumConcentration());
            phSnapShot.setAcquisitionTime(phData.getAcquisitionTime());
            // Runs once the snapshot's own values are set and before any cluster is created from
            // it.
            phSnapShot.initialize();
            // Starts at 1 because element 0 was consumed as the PhSnapshotData above.
            for (int k = 1; k < albumObjects.size(); k++)
            {
                Object object = albumObjects.get(k);
                if (object instanceof PhSnapshotData)
                {
                    // must only be one of these per pHSnapShot
                    Log.log("Two pHSnapShots?");
                    return null;
                }
                else if (object instanceof ClusterData)
                {
                    PhCluster cluster = (PhCluster)phSnapShot.createCluster();
                    ClusterData albumCluster = (ClusterData)object;
                    cluster.setId(albumCluster.getClusterID());
                    cluster.setCenter(albumCluster.getCenterPPM(), FrequencyUnit.PPM);
                    cluster.setHeight(albumCluster.getHeightSi());
                    cluster.setWidth(albumCluster.getWidthSw());
                    cluster.setTransformWindow(albumCluster.getTransformWindowPPM());
                    cluster.setExchangeFactor(albumCluster.getExchangeFactor());
                    cluster.setAFactor(albumCluster.getAFactor());
                    cluster.setT2(albumCluster.getT2());
                    // Only the splits buffered since the previous cluster are applied. For [pH,
                    // split level 1, split level 2, peak, cluster A, split level 1, cluster B],
                    // cluster A gets two couplings and the peak, and cluster B gets one coupling.
                    Iterator it = jCouplingSummaryList.iterator();
                    while (it.hasNext())
                    {
                        JCouplingData jCouplingSummary = (JCouplingData)it.next();
                        // A split with level index 0 adds no coupling.
                        if (jCouplingSummary.getJLevelIndex() != 0)
                        {
                            cluster.addJCoupling(jCouplingSummary.getJLevelIndex(), 
                                                      -1, 
                                                      jCouplingSummary.getJCouplingHz(), FrequencyUnit.HZ);
                        }
                    }
                    jCouplingSummaryList.clear();
                    // Peaks are matched by jindexID only after this cluster's couplings are added;
                    // a peak with no matching profile peak is logged and skipped without failing
                    // the snapshot.
                    it = peakList.iterator();
                    while (it.hasNext())
                    {
                        AlbumPeak albumPeak = (AlbumPeak)it.next();
                        Peak profilePeak = cluster.getPeak(albumPeak.getJIndexID());
                        if (profilePeak == null)
                        {
                            Log.log("Could not find peak for " + albumPeak.getJIndexID());
                            continue;
                        }
                        profilePeak.setCenterOffset(albumPeak.getCenterOffsetHz(), FrequencyUnit.HZ);
                        profilePeak.setHeightOffset(albumPeak.getHeightOffsetSi());
                        profilePeak.setWidthOffset(albumPeak.getWidthOffsetSw());
                    }
                    peakList.clear();
                    // The cluster is added only after its couplings and peaks are set, so a later
                    // link finds it complete when it looks the cluster up by id.
                    phSnapShot.addCluster(cluster);
                }
                else if (object instanceof JCouplingData)
                {
                    jCouplingSummaryList.add((JCouplingData)object);
                }
                else if (object instanceof AlbumPeak)
                {
                    peakList.add((AlbumPeak)object);
                }
                else if (object instanceof ClusterLink)
                {
                    // Both ends are resolved by id from clusters already added, so a link must
                    // follow both of its clusters in the list.
                    ClusterLink link = (ClusterLink)object;
                    Cluster cluster1 = phSnapShot.getCluster(link.getCluster1ID());
                    Cluster cluster2 = phSnapShot.getCluster(link.getCluster2ID());
                    JCoupling join1 = cluster1.getCoupling(link.getJLevel1Index());
                    JCoupling join2 = cluster2.getCoupling(link.getJLevel2Index());
                    if (phSnapShot != null)
                    {
                        phSnapShot.addLink(join1, join2);
                    }
                }
                else
                {
                    Log.log("Unrecognized type");
                }
            }
            // validate it against the actual template, just check that each cluster and jcoupling index match and that 
            // the linkage is the same.
            Template template = profile.getTemplate();

            // A missing template makes the whole result null, even though every cluster and link
            // was built.
            if (template == null)
            {
                Log.log("The album does not have a template yet.");
                phSnapShot = null;
            }
            else
            {
                Map templateLinks = template.getCouplings();
                Map phSnapShotLinks = phSnapShot.getCouplings();
                // Comparing counts first also catches extra links in the snapshot, which the
                // per-link walk below, driven by template keys only, would not see.
                if (templateLinks.size() != phSnapShotLinks.size())
                {
                    Log.log("J-coupling links do not match with template at pH " + phSnapShot.getPH());
                    phSnapShot = null;
                }
                Iterator it = templateLinks.keySet().iterator();
                // nothing left to compare once the snapshot has been rejected
                boolean success = phSnapShot != null;
                // Stops at the first mismatch. The result then comes back null, as it does for a
                // count mismatch or a missing template.
                while (it.hasNext() && success == true)
                {
                    // Each template coupling is paired with its linked partner in the template,
                    // and the snapshot must link the same cluster id and coupling index to the
                    // same partner. Example: template C2J1 to C4J3 passes only if the snapshot's
                    // C2J1 links to C4J3.
                    JCoupling join = (JCoupling)it.next();
                    int clusterIDFrom = join.getCluster().getId();
                    int jIndexFrom = join.getId();
                    JCoupling otherJoin = template.findCoupling(join);
                    int clusterIDTo = otherJoin.getCluster().getId();
                    int jIndexTo = otherJoin.getId();
                    // Lookups use the template's ids, so clusters and couplings are matched by id
                    // rather than by object identity.
                    Cluster cluster = phSnapShot.getCluster(clusterIDFrom);
                    if (cluster == null)
                    {
                        Log.log("No cluster " + clusterIDFrom + " in template");
                       success = false;
                    }
                    JCoupling compareJoin = null;
                    if (success)
                    {
                        compareJoin = cluster.getCoupling(jIndexFrom);
                        if (compareJoin == null)
                        {
                            Log.log("No C" + clusterIDFrom + "J" + jIndexFrom + " in template");
                            success = false;
                        }
                    }
                    JCoupling compareOtherJoin = null; 
                    if (success)
                    {
                        compareOtherJoin = phSnapShot.findCoupling(compareJoin);
                        if (compareOtherJoin == null)
                        {
                            Log.log("No link found for C" + clusterIDFrom + "J" + jIndexFrom);
                            success = false;
                        }
                    }
                    if (success)
                    {
                        // Both the partner's cluster id and its coupling index must agree;
                        // matching the cluster alone is not enough.
                        if (!(clusterIDTo == compareOtherJoin.getCluster().getId() && jIndexTo == compareOtherJoin.getId()))
                        {
                            Log.log("Link C" + clusterIDFrom + "J" + jIndexFrom 
                                    + "->C" + compareOtherJoin.getCluster().getId()  + "J" + compareOtherJoin.getId()
                                    + " does not match template C" + clusterIDTo + "J" + jIndexTo);
                            success = false;
                        }
                    }
                }
                // Any failed check, including the count mismatch above, makes the method return
                // null.
                if (!success)
                {
                    phSnapShot = null;
                }
            }
        }
        else
        {
            // Here the result stays null, because the snapshot is only created after a leading
            // PhSnapshotData.
            Log.log("(PHSnapShot 2) Data was not first. Got " + object1.getClass().getName() + " instead");
        }
        return phSnapShot;
    }

}
