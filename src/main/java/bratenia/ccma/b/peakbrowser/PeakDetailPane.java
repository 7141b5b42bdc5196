package bratenia.ccma.b.peakbrowser;

import bratenia.ccma.compound.AbstractCompound;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.customizer.CustomizerController;
import bratenia.ccma.compound2.SelectionController;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Scroll pane that holds the peak browser fields that are displayed along with the peak
 * browser table.
 *
 */
@SuppressWarnings("serial")
public final class PeakDetailPane extends JScrollPane
{
    /**
     * These are the child panels that must be told when this pane is refreshed.
     */
    private final Set refreshables = new HashSet();
    private JPanel cards = new JPanel(new CardLayout());   //  Contains peak and region panels
    private final CustomizerController context;
    private StateListener selectionListener;

    /** Creates a scroll pane with widgets that relate to peaks in the peak browser. */
    public PeakDetailPane(final CustomizerController context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException();

        }
        this.context = context;

        buildLayout();
        showCard();
        registerListener();
    }

    public void release()
    {
        // release() notifies the children and then detaches this pane's own listener, so
        // afterwards the card no longer follows spectrum or compound changes.
        for (Refreshable refreshable : (Set<Refreshable>)this.refreshables)
            refreshable.release();
        unregisterListener();
    }

    /** Assembles the peak, region and empty cards inside the padded viewport panel. */
    private void buildLayout()
    {
        setBorder(null);

        final PeakBrowserPanel browserPanel = new PeakBrowserPanel(context);
        final PeakFieldsPanel peakFields = new PeakFieldsPanel(context, true);
        final ClusterPanel clusterPanel = new ClusterPanel(context);
        final PeakFieldsPanel regionFields = new PeakFieldsPanel(context, false);

        refreshables.add(browserPanel);
        refreshables.add(peakFields);
        refreshables.add(clusterPanel);
        refreshables.add(regionFields);

        // The vertical scroll bar is turned off, so only horizontal scrolling is possible.
        setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        final JPanel bottomPanel = new JPanel(new GridBagLayout());
        final GridBagConstraints c = new GridBagConstraints();
        final JPanel peakPanel = new JPanel(new GridBagLayout());
        final JPanel regionPanel = new JPanel(new GridBagLayout());

        cards.add(peakPanel, "PEAK_PANEL");
        cards.add(new JPanel(), "EMPTY_PANEL");
        cards.add(regionPanel, "REGION_PANEL");

        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        // The 0.10 weight on the empty side panels and 1 on the middle one center the cards with a
        // small margin on each side.
        c.weightx = 0.10;
        // weighty 1 here, then 0 for the field panels, lets the browser and cluster panels take
        // the extra height.
        c.weighty = 1;
        bottomPanel.add(new JPanel(new BorderLayout()), c);
        peakPanel.add(browserPanel, c);
        regionPanel.add(clusterPanel, c);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 0.00;
        peakPanel.add(peakFields, c);
        regionPanel.add(regionFields, c);
        bottomPanel.add(cards, c);
        c.weightx = 0.10;
        bottomPanel.add(new JPanel(new BorderLayout()), c);

        setViewportView(bottomPanel);
    }

    /** Adds a new state listener in the owning context. */
    private void registerListener()
    {
        final SelectionController selection = context.getCompoundNavigator();
        selectionListener = new StateListener()
        {
        	@Override
        	public void onStateChanged(final ObservableState state, final String key)
        	{
        		// The key check repeats the two keys registered below, so other keys are ignored
        		// even if more are added.
        		if ("spctrum".equals(key) || "compound".equals(key))
        		{
        			showCard();
        		}
        	}
        };
        selection.addPropertyListener(selectionListener, "spctrum");
        selection.addPropertyListener(selectionListener, "compound");
    }

    /** Removes an existing state listener from the owning context. */
    private void unregisterListener()
    {
        // Remove the listener that we added.
        context.getCompoundNavigator().removeListener(selectionListener);
    }

    /**
     * Shows a new panel depending on the spectrum and compound.
     * If there is no spectrum or no compound, an empty panel is shown. Otherwise the peak panel
     * is shown for a peak compound and the region panel for any other compound.
     */
    private void showCard()
    {
        final SelectionController selection = context.getCompoundNavigator();
        final CardLayout layout = (CardLayout)cards.getLayout();
        final AbstractCompound compound = selection.getCompound();

    	// The empty card is shown whenever either the spectrum or the compound is missing.
    	if (selection.getSpectrum() == null || compound == null)
    	{
    		layout.show(cards, "EMPTY_PANEL");
    	}
    	else if (compound.isPeak())
    	{
    		layout.show(cards, "PEAK_PANEL");
    	}
    	else
    	{
    		layout.show(cards, "REGION_PANEL");
    	}
    }

    static interface Refreshable
    {
        void release();
    }

} // class PeakDetailPane
