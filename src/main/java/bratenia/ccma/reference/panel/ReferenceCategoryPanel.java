/*
 * Shows a compound's key/value properties as rows under one expandable header, each row titled
 * with the property name and holding its value. The header's toggle shows or hides the whole list,
 * and its checked state is stored under a session key so a new instance restores it. Each update
 * sorts the properties, refills two parallel lists in the grid and sets the row count, and the
 * grid creates or rebinds rows through the overridden hooks. The section hides itself when the
 * compound has no properties.
 */
package bratenia.ccma.reference.panel;

import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.metacompound.MetaCompound;

import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * The Reference category section of the Reference Panel.
 *
 */
public class ReferenceCategoryPanel extends RefPanelSection
{
    private ListGrid grid = new ListGrid();

    public ReferenceCategoryPanel()
    {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(defaultInsets.top, defaultInsets.left, defaultInsets.bottom,
                                                  defaultInsets.right));

        grid.setOpaque(false);
        final ExpandablePanel expandable = new ExpandablePanel(CommonMessages.refPanelAdditionalInfoCategoryText$,
                                                               "additional-info",
                                                               true);
        add(expandable, BorderLayout.NORTH);
        add(grid, BorderLayout.CENTER);

        expandable.addToggleListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                grid.setVisible(expandable.isChecked());
            }
        });
        
        // The toggle listener fires only on later changes, so the grid is synced here with any
        // state restored from the session key.
        grid.setVisible(expandable.isChecked());
        
        // JComponent.setEnabled fires an "enabled" property change, and this listener passes the
        // new state on to the header and the grid.
        addPropertyChangeListener("enabled", new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                expandable.setEnabled(isEnabled());
                grid.setEnabled(isEnabled());
            }
        });
    }

    @Override
    public void updateFromCompound(MetaCompound mc)
    {
        Map<String,String> source = mc.getProperties();
        // order the properties alphabetically by name
        Map<String,String> props = new TreeMap<>(source);

        // categories and values stay index-aligned because a TreeMap iterates keys and values in
        // the same key order; e.g. {b=2, a=1} gives [a, b] and [1, 2].
        grid.categories.clear();
        grid.categories.addAll(props.keySet());
        grid.values.clear();
        grid.values.addAll(props.values());
        
        grid.setItemCount(props.size());

        setVisible(!props.isEmpty());
    }

    static class InfoRow extends CollapsibleSection
    {
        public InfoRow(String category, String value)
        {
            super(category, category, WrappingLabel.WrapMode.WORD);
            setItems(value);
        }

        @Override
        protected Insets getPadding()
        {
            return defaultInsets;
        }

        @Override
        public void updateFromCompound(MetaCompound metaCompound)
        {
        }
    }

    class ListGrid extends GridPanel
    {
        List categories = Lists.newArrayList();
        List values = Lists.newArrayList();
        
        @Override
        GridBagConstraints createConstraints()
        {
            // A single full-width column: each row fills the width, and only gridy changes from
            // row to row.
            GridBagConstraints consts = new GridBagConstraints();
            consts.gridwidth = 1;
            consts.weightx = 1.0;
            consts.fill = GridBagConstraints.HORIZONTAL;
            consts.anchor = GridBagConstraints.WEST;
            consts.insets = new Insets(0, 0, 0, 0);
            consts.gridx = 0;
            consts.gridy = 0;
            return consts;
        }

        @Override
        void setRowIndex(GridBagConstraints constraints, int rowIndex)
        {
            constraints.gridy = rowIndex;
        }

        InfoRow createRow(int rowIndex)
        {
            return new InfoRow((String)categories.get(rowIndex), (String)values.get(rowIndex));
        }
        
        /**
         * Reuses an existing row for another index by rewriting its title, its session key and its
         * value. The session key is the property name, so each property remembers its own expanded
         * state.
         */
        void bindRow(InfoRow row, int index)
        {
            ExpandablePanel titleField = row.getTitleField();
            titleField.setCategory((String)categories.get(index));
            titleField.setSessionKey((String)categories.get(index));
            row.setItems((String)values.get(index));
        }
        
        @Override
        void bindComponent(JComponent component, int rowIndex)
        {
            bindRow((InfoRow)component, rowIndex);
        }

        @Override
        JComponent createComponent(int rowIndex)
        {
            return createRow(rowIndex);
        }
    }
}
