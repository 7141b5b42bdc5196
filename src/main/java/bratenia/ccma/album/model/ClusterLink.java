package bratenia.ccma.album.model;

import bratenia.util.log.Log;

/**
 * A link between two J-couplings parsed from text: the coupling of level 1 in cluster 1 is the
 * same coupling as that of level 2 in cluster 2.
 */
public class ClusterLink
{
	public int getCluster1ID() {
		return m_cluster1ID;
	}

	public void setCluster1ID(String i_id_string) {
		m_cluster1ID = parse(i_id_string, m_cluster1ID);
	}

	public int getCluster2ID() {
		return m_cluster2ID;
	}

	public void setCluster2ID(String i_id_string) {
		m_cluster2ID = parse(i_id_string, m_cluster2ID);
	}

	public int getJLevel1Index() {
		return m_jLevel1Index;
	}

	public void setJLevel1Index(String i_index_string) {
		m_jLevel1Index = parse(i_index_string, m_jLevel1Index);
	}

	public int getJLevel2Index() {
		return m_jLevel2Index;
	}

	public void setJLevel2Index(String i_index_string) {
		m_jLevel2Index = parse(i_index_string, m_jLevel2Index);
	}

	private static int parse(String i_string, int i_previous) {
		try {
			// The text is trimmed first. Null or non-numeric text logs and keeps the earlier
			// value, so a field never set stays -1.
			return Integer.parseInt(i_string.trim());
		}
		catch (NumberFormatException | NullPointerException e) {
			Log.log("Bad link string: " + i_string);
			return i_previous;
		}
	}


	/**
	 * The value -1 marks an unset field, and isValid rejects it.
	 */
	private int m_cluster1ID = -1;
	private int m_cluster2ID = -1;
	private int m_jLevel1Index = -1;
	private int m_jLevel2Index = -1;


	public boolean isValid()
	{
		// All four fields must be set. An explicit "-1" in the text is treated as unset.
		return m_cluster1ID != -1 && m_cluster2ID != -1 && m_jLevel1Index != -1 && m_jLevel2Index != -1;
	}
}
