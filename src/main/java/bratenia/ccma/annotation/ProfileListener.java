package bratenia.ccma.annotation;

import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcValue;

import java.util.Set;

/** ProfileListener is the interface for updates. Listeners may be added as
 * either primary or secondary and removed at any time.
 *
 * Importantly, note that all notifications issue from the graphics thread.
 *
 * See also:
 *      MetaProfile
 */
public interface ProfileListener
	{	// describe the methods that all listeners must implement

	/** Invoked when a compound is added to or deleted from the active list.
	 *
	 * @param meta		the compound affected
	 * @param active 	true if the compound is active in the profile
	 * @param xform		true if the related profile is transformed before applying
	 */
	void onActiveChanged(CompoundKey meta,
						 boolean active, boolean xform);

	/** Invoked when a set of UUIDs is added to or deleted from a profile.
	 *
	 * @param uuids		the numbers affected
	 * @param xform		true if the related profile is transformed before applying
	 */
	void onUuidsChanged(Set uuids,
						boolean xform);

	/** Invoked when a compound's peak data changes.
	 *
	 * @param peak		the compound peak affected
	 * @param was		the original value
	 * @param now		the updated value
	 * @param xform		true if the related profile is transformed before applying
	 */
	void onValueChanged(ClusterKey peak,
						ConcValue was, ConcValue now, boolean xform);

	/** Invoked when a compound's color changes.
	 *
	 * @param meta		the compound affected
	 * @param was		the original value
	 * @param now		the updated value
	 * @param xform		true if the related profile is transformed before applying
	 */
	void onFlagChanged(CompoundKey meta,
					   Concentration was, Concentration now, boolean xform);

	/** Invoked when the batch changes.
	 *
	 * @param xform		true if the related profile is transformed before applying
	 */
	void onBatchChanged(boolean xform);

	/** Invoked when a compound's annotation changes.
	 *
	 * @param meta		the compound affected
	 * @param was		the original value
	 * @param now		the updated value
	 * @param xform		true if the related profile is transformed before applying
	 */
	void onAnnotationChanged(CompoundKey meta,
						 Annotations was, Annotations now, boolean xform);

	/** Invoked when a compound transform changes.
	 *
	 * @param meta		the compound affected
	 * @param active 	the new state for the compound
	 * @param xform		true if the related profile is transformed before applying
	 */
	void onXformChanged(CompoundKey meta,
						boolean active, boolean xform);

	}
