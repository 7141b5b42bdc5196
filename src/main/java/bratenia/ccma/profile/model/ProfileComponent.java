/*
 * Defines what Profile expects of a template or pH snapshot: its owning profile, pH field and
 * layout, coupling lookup and links, and cluster and spin edits. Profile calls refresh on each
 * implementation after a magnetic field change.
 */
package bratenia.ccma.profile.model;

import java.util.Iterator;
import java.util.Map;

import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.profile.model.data.Defaults;

public interface ProfileComponent extends Iterable
{
	Profile getProfile();
	PHValue getField();
	double getWidth();
	double getHeight();
	double getOffset();
	
	@Override
	Iterator iterator();
	
	void replaceCoupling(JCoupling key, JCoupling value);
	
	/**
	 * Profile uses this to get the coupling currently linked to key, comparing the result against
	 * the expected partner before unlinking.
	 */
	JCoupling findCoupling(JCoupling key);
	
	void removeCoupling(JCoupling toRemove);	

	Map getCouplings();
	
	void refresh();	
	Defaults getLayout();
	
	void addCluster(Cluster toAdd);
	
	void renameCluster(Cluster toAdd);
	
	void removeCluster(Cluster toAdd);
	
	void resetCluster(Cluster toAdd);
	
	void moveCluster(Cluster toAdd);
	
	void removeLink(JCoupling toRemove);
	
	/**
	 * The unlink flag selects between linking and unlinking the coupling on the given cluster.
	 */
	void setClusterCoupling(Cluster toChange, JCoupling coupling, boolean unlink);

	void addSpin(Peak peak);
	
	void removeSpin(Peak toAdd);
	
	void updateSpin(Peak toAdd);
	
	void expandCluster(Cluster toAdd);
	
	void collapseCluster(Cluster toAdd);
	
	void highlightCluster(Cluster toAdd);
}
