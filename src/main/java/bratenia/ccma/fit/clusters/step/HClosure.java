/*
 * Maps a ClusterKey to the integer its getIndex returns, as a Guava Function usable in transforms.
 */
package bratenia.ccma.fit.clusters.step;

import bratenia.ccma.cluster.ClusterKey;

import com.google.common.base.Function;

final class HClosure implements Function<ClusterKey,Integer> {
	
	public Integer apply(final ClusterKey k) {
		return indexOf(k);
	}
	
	public Integer indexOf(final ClusterKey k) {
		return k.getIndex();
	}
	
}
