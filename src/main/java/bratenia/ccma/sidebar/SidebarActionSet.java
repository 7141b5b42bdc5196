package bratenia.ccma.sidebar;

import bratenia.ccma.a.c.prefman.PrefManToolItem;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.Set;
import java.util.SortedSet;

/**
 * Provides actions used by a Sidebar
 */
public class SidebarActionSet extends PrefManToolItem {

	/**
	 * Toggles the left Sidebar.
	 */
	public final ToggleSideBarCommand.ShowLeftSideBarAction leftToggle;

	/**
	 * Toggles the right Sidebar.
	 */
	public final ToggleSideBarCommand.ShowRightSideBarAction rightToggle;

	/**
	 * The sidebar item actions of both the left and the right sidebar, sorted so that the items
	 * of both sides share one order.
	 */
	private final SortedSet items = Sets.newTreeSet(new ItemComparator());

	/**
	 * This class interacts directly with the sidebar host.
	 */
	private final SidebarHost context2;

	/**
	 * Creates a new SidebarActionSet instance and its sidebar toggle actions.
	 * 
	 * @param context host sidebar
	 */
	public SidebarActionSet(final SidebarHost context) {
		super(context);
		leftToggle = new ToggleSideBarCommand.ShowLeftSideBarAction(context);
		rightToggle = new ToggleSideBarCommand.ShowRightSideBarAction(context);
		this.context2 = context;
		assert context2 != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see bratenia.ccma.a.c.prefman.PrefManToolItem#dispose()
	 */
	@Override
	public void dispose() {
		leftToggle.detach();
		rightToggle.detach();
		// Item actions are unregistered from the host state before the parent disposes.
		for (final SidebarItemAction ia : (SortedSet<SidebarItemAction>) items) {
			ia.unregister();
		}
		super.dispose();
	}

	/**
	 * Add an item to this set.
	 * 
	 * @param item
	 */
	void addItem(final SidebarItemAction item) {
		Preconditions.checkNotNull(item);
		items.add(item);
	}

	/**
	 * @param left
	 *            if null, returns all items
	 * @return the subset of {@link #items} belonging to the given side
	 */
	Set<SidebarItemAction> itemsFor(final Boolean left) {
		// A new sorted copy is returned, so callers may iterate it while items changes.
		final Set<SidebarItemAction> found = Sets.newTreeSet(new ItemComparator());
		Iterables.addAll(found, Iterables.filter(items, new Predicate() {
			private boolean matches(SidebarItemAction item) {
				if (left == null) {
					return true;
				} else if (left) {
					return item.isLeft();
				} else {
					return !item.isLeft();
				}
			}

			@Override
			public boolean apply(Object arg) {
				return matches((SidebarItemAction) arg);
			}
			
		}));
		return found;
	}

	/**
	 * Updates the enabled state of the toggle actions and of all sidebar item actions.
	 */
	@Override
	protected void onChange() {
		// Item actions are enabled only when there is pending input and their own side is shown.
		super.onChange();
		final boolean hasInput = context2.getSidebarState().hasPendingInput();
		leftToggle.setEnabled(hasInput);
		rightToggle.setEnabled(hasInput);
		final boolean leftEnabled = hasInput && context2.getSidebarState().isLeftShown();
		final boolean rightEnabled = hasInput && context2.getSidebarState().isRightShown();
		for (final Object o : items) {
			final SidebarItemAction ai = (SidebarItemAction) o;
			if (ai.isLeft()) {
				ai.setEnabled(leftEnabled);
			} else {
				ai.setEnabled(rightEnabled);
			}
		}
	}

	/**
	 * Defines only a sort order. This does not need to be consistent with
	 * {@link SidebarItemAction#equals(Object)}.
	 */
	private static class ItemComparator implements Comparator {

		private int compareItems(SidebarItemAction o1, final SidebarItemAction o2) {
			// Equal results mean the same order, title and name; the side then breaks the tie, so
			// left and right actions for one item are both kept in the set.
			int comparison = o1.getItem().compareWith(o2.getItem());
			if (comparison == 0) {
				/*
				 * make right actions first
				 */
				if (o1.isLeft() && !o2.isLeft()) {
					comparison = +1;
				} else if (!o1.isLeft() && o2.isLeft()) {
					comparison = -1;
				}
			}
			return comparison;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(Object o1, Object o2) {
			return compareItems((SidebarItemAction) o1, (SidebarItemAction) o2);
		}

	}
}
