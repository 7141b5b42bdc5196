/*
 * Combo box of license feature groups: setEditions refills it with the groups of a key level and
 * keeps the previous group selected when the new list still holds it; getSelectedItem returns that
 * group cast.
 */
package bratenia.ccma.license.ui;

import bratenia.ccma.swing.SearchComboBox;
import bratenia.ccma.license2.LicenseKeyLevel;
import bratenia.ccma.licman.LicenseFeatureGroup;
import bratenia.util.GuiUtils;

import java.util.Set;

import javax.swing.DefaultComboBoxModel;

class EditionComboBox extends SearchComboBox
{
	private LicenseKeyLevel edition_ = null;

	void setEditions(LicenseKeyLevel edition)
	{
		if(GuiUtils.safeEquals(edition_, edition) == false)
		{
			// Read before setModel replaces the selection.
			LicenseFeatureGroup selected = getSelectedGroup();

			Set groups = LicenseFeatureGroup.getGroupsForVersion(edition);
			setModel(new DefaultComboBoxModel<>(groups.toArray()));

			if(groups.contains(selected))
			{
				setSelectedItem(selected);
			}
		}
	}

	public LicenseFeatureGroup getSelectedGroup()
	{
		return (LicenseFeatureGroup)super.getSelectedItem();
	}

	@Override
	public Object getSelectedItem()
	{
		return getSelectedGroup();
	}
}
