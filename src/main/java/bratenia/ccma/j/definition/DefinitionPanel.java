/*
 * Presents the definitions of the selected spin system as a left-side tabbed pane: tab 0 holds an
 * AllTabPanel summary and tab n+1 holds a DefinitionTab for definition n. Simulator property
 * changes and spin model events drive two steps. rebuildTabs discards and recreates every tab, and
 * updateTabTitles then syncs the selected tab, enablement, visibility and highlighted titles from
 * the simulator's selection. User actions flow the other way: choosing a tab, pressing the All tab
 * or double-clicking hands selection or zoom actions to the controller's task runner. release must
 * be called to detach the listeners and dispose the tabs.
 */
package bratenia.ccma.j.definition;

import static bratenia.ccma.simulator.SimulatorMessages.allTabLabelText$;
import static bratenia.ccma.simulator.SimulatorMessages.definitionTabHighlightTabText$;
import static bratenia.ccma.simulator.SimulatorMessages.definitionTabPlainTabText$;
import static bratenia.ccma.simulator.SimulatorMessages.printf;
import static bratenia.util.command.GraphicsThreads.invokeLater;

import ch.randelshofer.quaqua.QuaquaManager;

import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.graph.zoom.ZoomController;
import bratenia.ccma.spin.SpinModelAdapter;
import bratenia.ccma.spin.SpinModelListener;
import bratenia.ccma.spin.ValidatedSpinModel;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.simulator.spindef.select.SelectAllSpinsAction;
import bratenia.ccma.simulator.spindef.select.SelectSingleSpinAction;
import bratenia.ccma.simulator.spindef.select.SelectSpinAction;
import bratenia.ccma.j.coupling.IndexPair;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.ccma.j.coupling.SimulatorListener;
import bratenia.util.Platform;

import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;

class DefinitionPanel extends JPanel {

	private final SimulatorController context;
	private JTabbedPane tabbedPane;
	private final StateListener simulationListener = new SelectionListener();
	private final ChangeListener tabChangeListener = new TabChangeListener();
	private final MouseListener tabMouseListener = new TabMouseHandler();
	private final SpinModelListener modelListener = new ModelListener();
	

	public DefinitionPanel(SimulatorController context) {
		super(new BorderLayout());
		this.context = context;
		// Tabs scroll by default; on a Mac they wrap unless the Quaqua design reports 7.
		tabbedPane = new JTabbedPane(JTabbedPane.LEFT, JTabbedPane.SCROLL_TAB_LAYOUT);
		if (Platform.isMac() && QuaquaManager.getDesign() != 7) {
			tabbedPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		}
		add(tabbedPane, BorderLayout.CENTER);
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		UiHelper.mirrorArrowKeys(tabbedPane);
		UiHelper.addWasdKeys(tabbedPane);
		addListeners();
	}

	/**
	 * Detaches this panel's listeners, then removes every tab and disposes it.
	 */
	public void release() {
		removeListeners();
		clearTabs();
	}

	private void addListeners() {
		Simulator simulator = context.getSimulationModel();
		SimulatorListener listeners = simulator.getListener();
		// Removing first keeps a repeated call from registering the listeners twice.
		removeListeners();
		simulator.addPropertyListener(simulationListener, "sim");
		simulator.addPropertyListener(simulationListener, "user_input");
		simulator.addPropertyListener(simulationListener, "spinsys");
		simulator.addPropertyListener(simulationListener, "sel_defs");
		listeners.addListener(modelListener);
		tabbedPane.addChangeListener(tabChangeListener);
		tabbedPane.addMouseListener(tabMouseListener);
	}

	private void removeListeners() {
		Simulator simulator = context.getSimulationModel();
		SimulatorListener listeners = simulator.getListener();
		simulator.removeListener(simulationListener);
		listeners.removeListener(modelListener);
		tabbedPane.removeChangeListener(tabChangeListener);
		tabbedPane.removeMouseListener(tabMouseListener);
	}

	private void clearTabs() {
		// Always takes tab 0 until none remain; each removed panel is disposed, which for
		// AllTabPanel detaches its simulator and model listeners.
		while (tabbedPane.getTabCount() > 0) {
			Component c = tabbedPane.getComponentAt(0);
			tabbedPane.remove(0);
			if (c instanceof DefinitionTab) {
				((DefinitionTab)c).dispose();
			} else if(c instanceof AllTabPanel) {
				((AllTabPanel)c).dispose();
			}
		}
	}

	private void updateTabTitles() {
		Simulator simulator = context.getSimulationModel();

		ValidatedSpinModel spinModel = simulator.getSpinSystem();
		if (spinModel != null) {
			int spinIndex = simulator.getSelectedSpin();
			if (spinIndex != -1) {
				// The tab count minus one excludes the All tab, and min guards a model that is
				// ahead of the tabs; for example, 5 definitions but All plus 3 tabs gives 3.
				int defCount = Math.min(spinModel.getSpinDefinitionCount(spinIndex), tabbedPane.getTabCount() - 1);

				SortedSet<Integer> defIndices = simulator.getSelectedDefs();
				int selectedTab;
				// Exactly one selected definition maps to tab defIndex + 1, so selection {2}
				// selects tab 3. An empty or multiple selection selects the All tab.
				if (defIndices.size() == 1) {
					int defIndex = defIndices.last();
					selectedTab = defIndex + 1;
				} else {
					// All tab is selected
					selectedTab = 0;
				}
				// A definition with no tab yet, for example defIndex 3 with defCount 3 giving tab
				// 4, clears the tab selection with -1.
				if (selectedTab > defCount || selectedTab < 0) {
					selectedTab = -1;
				}
				// The tab follows the model's selection without firing the change listener, which
				// would queue a selection command that may run after the spin system has changed.
				if (tabbedPane.getSelectedIndex() != selectedTab) {
					tabbedPane.removeChangeListener(tabChangeListener);
					tabbedPane.setSelectedIndex(selectedTab);
					tabbedPane.addChangeListener(tabChangeListener);
				}
			}
		}

		boolean enable = context.getSimulationModel().isUserInputEnabled();
		tabbedPane.setEnabled(enable);
		// The whole pane is hidden while there is no spin model.
		tabbedPane.setVisible(spinModel != null);

		int spinIndex = simulator.getSelectedSpin();
		if (spinModel != null && spinIndex != -1) {
			SortedSet<Integer> defIndices = simulator.getSelectedDefs();
			// Highlighted titles are the single selected definition plus every definition coupled
			// to it; with zero or several selected the set stays empty and all titles are plain.
			Set<Integer> selected = Sets.newHashSet();
			if (defIndices.size() == 1) {
				Integer defIndex = defIndices.first();
				selected.add(defIndex);
				int[] coupled = spinModel.getCoupledSpinIndices(spinIndex, defIndex);
				for (int i = 0; i < coupled.length; i++) {
					selected.add(coupled[i]);
				}
			}

			int defCount = Math.min(spinModel.getSpinDefinitionCount(spinIndex), tabbedPane.getTabCount() - 1);
			for (int defIndex = 0; defIndex < defCount; defIndex++) {
				String title;
				if (selected.contains(defIndex)) {
					title = printf(definitionTabHighlightTabText$, defIndex);
				} else {
					title = printf(definitionTabPlainTabText$, defIndex);
				}
				// The title index is shifted by one past the All tab, while the title text shows
				// the definition index itself.
				tabbedPane.setTitleAt(defIndex + 1, title);
			}
		}
	}

	private final void rebuildTabs() {
		Simulator simulator = context.getSimulationModel();
		ValidatedSpinModel spinModel = simulator.getSpinSystem();
		int spinIndex = simulator.getSelectedSpin();

		// Ensure the view manager has focus (to avoid the tab panel having focus)
		boolean manager = true;
		Component focus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (focus != null) {
			manager = tabbedPane.isAncestorOf(focus);
		}
		if (manager) {
			context.getViewManager().requestFocusInWindow();
		}

		// Every tab is recreated, even when only the count changed. Definition tabs start with
		// empty titles, so callers must follow this with updateTabTitles.
		clearTabs();
		if (spinModel != null && spinIndex != -1) {
			AllTabPanel allTab = new AllTabPanel(context, spinIndex);
			tabbedPane.addTab(allTabLabelText$, allTab);

			int defCount = spinModel.getSpinDefinitionCount(spinIndex);
			for (int defIndex = 0; defIndex < defCount; defIndex++) {
				DefinitionTab definitionTab = new DefinitionTab(context, spinIndex, defIndex);
				tabbedPane.addTab("", definitionTab);
			}
		}
	}

	private class SelectionListener implements StateListener {
		@Override
		public void onStateChanged(ObservableState state, String property) {
			// Whole model or spin-system changes rebuild the tabs, while input-enable and
			// definition-selection changes only refresh titles and the selected tab.
			if ("sim".equals(property)) {
				rebuildTabs();
				updateTabTitles();
			} else if ("spinsys".equals(property)) {
				rebuildTabs();
				updateTabTitles();
			} else if ("user_input".equals(property)) {
				updateTabTitles();
			} else if ("sel_defs".equals(property)) {
				updateTabTitles();

				// Handle updating splits
				Simulator simulator = (Simulator)state;
				ValidatedSpinModel spinModel = simulator.getSpinSystem();
				SortedSet<Integer> defIndices = simulator.getSelectedDefs();
				int spinIndex = simulator.getSelectedSpin();

				// When exactly one definition is selected, all its splits and its couplings become
				// selected. For example, splitCount 3 gives splits {0, 1, 2}, and defIndex 2
				// coupled to [1, 4] gives pairs (2,1) and (2,4). Otherwise the split and coupling
				// selections are left unchanged.
				if (spinIndex >= 0 && defIndices.size() == 1) {
					int defIndex = defIndices.last();

					int splitCount = spinModel.getSplitCount(spinIndex, defIndex);
					Set<Integer> split = new HashSet<Integer>();
					for (int i = 0; i < splitCount; i++) {
						split.add(i);
					}
					simulator.setSelectedSplits(split);

					int[] coupled = spinModel.getCoupledSpinIndices(spinIndex, defIndex);
					Set<IndexPair> pairs = new HashSet<IndexPair>();
					for (int coupledIndex : coupled) {
						pairs.add(new IndexPair(defIndex, coupledIndex));
					}
					simulator.setSelectedCouplings(pairs);
				}
			}
		}
	}

	private class ModelListener extends SpinModelAdapter {
		@Override
		public void onSpinDefinitionInserted(final int spinIndex, final int defIndex) {
			// Definition changes rebuild only when they concern the selected spin system, while
			// spin-system inserts and removals always rebuild. The work is queued with invokeLater
			// rather than run inside the model callback.
			boolean selected = context.getSimulationModel().getSelectedSpin() == spinIndex;
			if (selected) {
				invokeLater(new Runnable() {
					@Override
					public void run() {
						rebuildTabs();
						updateTabTitles();
					}
				});
			}
		}

		@Override
		public void onSpinDefinitionRemoved(final int spinIndex, final int defIndex) {
			boolean selected = context.getSimulationModel().getSelectedSpin() == spinIndex;
			if (selected) {
				invokeLater(new Runnable() {
					@Override
					public void run() {
						rebuildTabs();
						updateTabTitles();
					}
				});
			}
		}

		@Override
		public void onSpinSystemInserted(final int spinIndex) {
			invokeLater(new Runnable() {
				@Override
				public void run() {
					rebuildTabs();
					updateTabTitles();
				}
			});
		}

		@Override
		public void onSpinSystemRemoved(final int spinIndex) {
			invokeLater(new Runnable() {
				@Override
				public void run() {
					rebuildTabs();
					updateTabTitles();
				}
			});
		}

		/**
		 * Coupling changes affect only which titles are highlighted, so the tabs are not rebuilt.
		 */
		@Override
		public void onCouplingAdded(final int spinIndex, final int defIndex1, final int defIndex2) {
			invokeLater(new Runnable() {
				@Override
				public void run() {
					updateTabTitles();
				}
			});
		}

		@Override
		public void onCouplingRemoved(final int spinIndex, final int defIndex1, final int defIndex2) {
			invokeLater(new Runnable() {
				@Override
				public void run() {
					updateTabTitles();
				}
			});
		}
	}

	private class TabChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			// Only definition tabs trigger a command here: tab 3 selects definition 2. Index 0
			// (All) and -1 (none) are ignored, so selecting all is handled by the mouse handler
			// instead.
			int index = tabbedPane.getSelectedIndex();
			if (index > 0) {
				// Offset by one because of the 'All' tab
				SelectSingleSpinAction command = new SelectSingleSpinAction(context, index - 1);
				context.getTaskRunner().execute(command);
			}
		}
	}

	private class TabMouseHandler extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			// A run count above zero means tabs are laid out, so asking for the bounds of tab 0 is
			// valid. A press inside the All tab queues SelectAllSpinsAction, even when that tab is
			// already selected.
			TabbedPaneUI ui = tabbedPane.getUI();
			if (ui.getTabRunCount(tabbedPane) > 0) {
				// Check if click was on the 'All' tab
				if (ui.getTabBounds(tabbedPane, 0).contains(e.getX(), e.getY())) {
					invokeLater(new Runnable() {
						@Override
						public void run() {
							final SelectAllSpinsAction command = new SelectAllSpinsAction(context);
							context.getTaskRunner().execute(command);
						}
					});
				}
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// A primary-button double-click on the All tab resets the zoom in SINGLE mode.
			// Elsewhere it acts on the simulator's current single selected definition rather than
			// on the clicked tab's index, and does nothing unless exactly one definition is
			// selected.
			if (e.getClickCount() == 2 && UiHelper.isPrimaryButtonClick(e)) {
				Simulator simulator = context.getSimulationModel();
				TabbedPaneUI ui = tabbedPane.getUI();
				if (ui.getTabRunCount(tabbedPane) > 0) {
					// Check if the double click was on the 'All' tab
					if (ui.getTabBounds(tabbedPane, 0).contains(e.getX(), e.getY())) {
						context.getViewManager().getZoomController().resetZoom(ZoomController.ZoomMode.SINGLE, true);
					} else {
						SortedSet<Integer> defIndices = simulator.getSelectedDefs();
						if (defIndices.size() == 1) {
							Integer defIndex = defIndices.first();
							SelectSpinAction command = new SelectSpinAction(context, defIndex);
							context.getTaskRunner().execute(command);
						}
					}
				}
			}
		}

	}



}
