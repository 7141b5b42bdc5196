/*
 * Implements all seven ProfileListener callbacks with empty bodies, so every notification is
 * ignored; a subclass can override only the callbacks it needs.
 */
package bratenia.ccma.annotation;

import bratenia.ccma.cluster.ClusterKey;
import bratenia.ccma.compound.CompoundKey;
import bratenia.ccma.chemistry.Concentration;
import bratenia.ccma.chemistry.ConcValue;

import java.util.Set;

/** Default implementation of ProfileListener that ignores every notification.
 *
 * See also:
 *      ProfileListener
 *      MetaProfile
 */
public class NoOpListener implements ProfileListener
	{	// provides a default no-operations implementation

	/**
	 * MetaProfile sends this only when a compound enters or leaves its active set.
	 */
	@Override
	public void onActiveChanged(CompoundKey meta, boolean active, boolean xform)
		{
		}

	/**
	 * Sent after updateUuids moves entries to new keys, and by clearMetas.
	 */
	@Override
	public void onUuidsChanged(Set uuids, boolean xform)
		{
		}

	@Override
	public void onFlagChanged(CompoundKey meta, Concentration flag, Concentration one, boolean xform)
		{
		}

	@Override
	public void onBatchChanged(boolean xform)
		{
		}

	/**
	 * Sent only when setValue stores a value different from the old one.
	 */
	@Override
	public void onValueChanged(ClusterKey peak, ConcValue was, ConcValue now, boolean xform)
		{
		}

	@Override
	public void onAnnotationChanged(CompoundKey meta, Annotations was, Annotations now, boolean xform)
		{
		}

	@Override
	public void onXformChanged(CompoundKey meta, boolean useXform, boolean xform)
		{
		}

	}
