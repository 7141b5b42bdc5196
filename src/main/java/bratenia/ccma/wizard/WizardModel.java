package bratenia.ccma.wizard;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Holds the wizard pages in order, the current page and the history of
 * visited pages, and notifies listeners of changes.
 *
 * Steps get first collected; once all steps are known, the {@link #start}
 * method can be called.
 */
public final class WizardModel {

    private final Set listeners = Sets.newHashSet();
    /**
     * ordered map of step ids to pages
     */
    private final LinkedHashMap steps = Maps.newLinkedHashMap();
    private final Deque history = new ArrayDeque();
    /**
     * id of the current step
     */
    private String currentPageId = null;
    private boolean finished = false;
    /**
     * whether sequence of steps is at end
     */
    private boolean atEnd = true;
    /**
     * Whether the model is currently locked.
     */
    private boolean locked = false;
    /**
     * Shared by every page. It keeps atEnd and finished in step with the pages and sends progress
     * events only when they really change.
     */
    private final PageListener pageListener = new NoOpPageListener() {
        @Override
        public void onFirstPageChanged(WizardPage stepPane) {
            if (isAfter(stepPane)) {
                notifyProgressChanged();
            }
            updateFinished();
        }

        @Override
        public void onDescriptionChanged(WizardPage stepPane) {
            if (isCurrent(stepPane)) {
                if (atEnd != isAtEnd()) {
                    atEnd = isAtEnd();
                    notifyProgressChanged();
                }
            }
            updateFinished();
        }

        @Override
        public void onNextEnabledChanged(WizardPage stepPane) {
            if (atEnd != isAtEnd()) {
                atEnd = isAtEnd();
                notifyProgressChanged();
            }
            updateFinished();
        }

        private boolean isCurrent(WizardPage pane) {
            return (getCurrentPage() == pane);
        }

        private boolean isAfter(WizardPage pane) {
            return (currentPageId != null && isCurrent(pane) && !isAtEnd());
        }
    };        // respond to listeners on pages change

    WizardModel() {
    }

    /**
     * Remove listeners from all the pages.
     */
    public void removePageListeners() {
        for (Object element : steps.values()) {
            WizardPage page = (WizardPage) element;
            page.removeListener(pageListener);
        }
    }

    /**
     * Add a step to this model.
     * @param stepPane the page to add
     */
    public final void addStep(WizardPage stepPane) {
        Preconditions.checkNotNull(stepPane);
        Preconditions.checkState(currentPageId == null,
                "cannot add steps after wizard has been shown.");
        final String id = stepPane.getPageId();
        Preconditions.checkArgument(!steps.containsKey(id),
                id + " has already been added!");
        steps.put(id, stepPane);
        stepPane.addListener(pageListener);
    }

    /**
     * Can go to the previous steps
     */
    public boolean canGoBack() {
        return !isAtStart();
    }

    /**
     * Can go to the next step: not at the end and the current page allows it.
     */
    public boolean canGoNext() {
        return !isAtEnd() && getCurrentPage().isFirstPage();
    }

    /**
     * Is at the beginning of the wizard
     */
    public boolean isAtStart() {
        return history.isEmpty();
    }

    /**
     * Is at the end of the wizard
     */
    public boolean isAtEnd() {
        return nextId() == null;
    }

    /**
     * Is wizard finished. Takes {@link WizardPage#isFirstPage} into account.
     */
    public boolean isFinished() {
        // Follows the resolved chain from the first step. It stops at the first page that is not a
        // first page, and throws if an id comes back round or a visited step is no longer one.
        Preconditions.checkState(!steps.isEmpty(),
                "cannot call isFinished when there are no steps.");
        final Iterator it = steps.keySet().iterator(); // starting from first
        boolean areAllNextFirst = true;
        String stepId = (String) it.next();
        Set visited = Sets.newHashSet();
        do {
            WizardPage step = getPage(stepId);
            if (visited.contains(stepId)) {
                throw new IllegalStateException("wizard steps must not loop!");
            }
            visited.add(stepId);
            if (history.contains(stepId) && !step.isFirstPage()) {
                throw new IllegalStateException("previous steps must stay complete!");
            }
            areAllNextFirst &= step.isFirstPage();
            stepId = resolveNext(stepId);
        } while (areAllNextFirst && stepId != null);
        return areAllNextFirst;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean isLocked) {
        if (locked != isLocked) {
            locked = isLocked;
            notifyRefreshNeeded();
        }
    }

    /**
     * Go to the next step
     */
    public final void nextStep() {
        Preconditions.checkState(canGoNext(),
                "Cannot call nextStep if the next step is not available!");
        boolean wasBack = canGoBack();
        boolean wasNext = canGoNext();
        // history holds the ids that were left, most recent on top, so previousStep goes back
        // along the path actually taken rather than the order of the map.
        history.push(currentPageId);
        currentPageId = nextId();
        notifyPageChanged((String) history.peek(), currentPageId);
        if (wasBack != canGoBack()) {
            notifyCanFinishChanged();
        }
        if (wasNext != canGoNext()) {
            notifyProgressChanged();
        }
        // previousStep does not refresh finished, so it only catches up on a later page
        // event.
        atEnd = isAtEnd();
        updateFinished();
    }

    /**
     * Go to the previous step
     */
    public final void previousStep() {
        Preconditions.checkState(canGoBack(),
                "Cannot call previousStep if the previous step is not available!");
        boolean wasBack = canGoBack();
        boolean wasNext = canGoNext();
        String oldStepId = currentPageId;
        currentPageId = (String) history.pop();
        notifyPageChanged(oldStepId, currentPageId);
        if (wasBack != canGoBack()) {
            notifyCanFinishChanged();
        }
        if (wasNext != canGoNext()) {
            notifyProgressChanged();
        }
        atEnd = isAtEnd();
    }

    /**
     * The current step component or null, if not yet available.
     */
    public WizardPage getCurrentPage() {
        return (currentPageId != null ? getPage(currentPageId) : null);
    }

    /**
     * Have we visited the step?
     */
    public boolean isVisited(String id) {
        // The id is compared with ==, so it only matches the same String instance as the page id.
        return currentPageId == id || history.contains(id);
    }

    /**
     * Add a listener to changes of the model.
     * @param l the listener to add
     */
    public void addListener(WizardModelListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    /**
     * Remove a listener to changes of the model.
     * @param l the listener to remove
     */
    public void removeListener(WizardModelListener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }

    /**
     * Returns Id of wizard step after this one.
     */
    String nextIdAfter(String id) {
        String lid = null;
        for (Iterator it = steps.keySet().iterator(); it.hasNext(); ) {
            // Matching is by identity, so callers must pass the same String instance that was
            // stored as the key. An equal but separate string gives null.
            if ((String) it.next() == id) { // XXX yes, == for strings
                if (it.hasNext()) {
                    lid = (String) it.next();
                }
                break;
            }
        }
        return lid;
    }

    WizardPage getPage(String id) {
        Preconditions.checkNotNull(id);
        WizardPage page = (WizardPage) steps.get(id);
        Preconditions.checkNotNull(page, "No step for stepId: " + id);
        return page;
    }

    final Iterator pageIterator() {
        return Collections.unmodifiableMap(steps).values().iterator();
    }

    /**
     * Fire initial state.
     */
    void start() {
        if (currentPageId != null) {
            throw new UnsupportedOperationException("cannot call this method twice!");
        }
        if (steps.isEmpty()) {
            throw new IllegalStateException("wizard must have at least one step!");
        }
        // The first page in insertion order becomes current, and every page loads its description
        // before the first page event is sent.
        for (Object element : steps.values()) {
            WizardPage p = (WizardPage) element;
            if (currentPageId == null) {
                currentPageId = p.getPageId();
            }
            p.loadDescription();
        }
        notifyPageChanged(null, currentPageId);
        if (canGoNext()) {
            notifyProgressChanged();
        }
    }

    private final String nextId() {
        return (currentPageId != null ? resolveNext(currentPageId) : null);
    }

    /**
     * Follows the description links and skips any page that is not next enabled. For A→B→C with B
     * disabled, the result for A is C. It returns null when the chain ends, and it loops forever
     * if the disabled pages form a cycle.
     */
    private final String resolveNext(String id) {
        WizardPage page = getPage(id);
        String nextId = null;
        do {
            nextId = page.getDescription();
            if (nextId != null) {
                page = getPage(nextId);
            }
        } while (nextId != null && !page.isNextEnabled());
        return nextId;
    }

    private final void notifyPageChanged(String oldId, String newId) {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            WizardModelListener l = (WizardModelListener) it.next();
            l.onPageChanged(oldId, newId);
        }
    }

    private final void notifyStateChanged() {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            WizardModelListener l = (WizardModelListener) it.next();
            l.onStateChanged();
        }
    }

    private final void notifyProgressChanged() {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            WizardModelListener l = (WizardModelListener) it.next();
            l.onProgressChanged();
        }
    }

    private final void notifyCanFinishChanged() {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            WizardModelListener l = (WizardModelListener) it.next();
            l.onCanFinishChanged();
        }
    }

    private void updateFinished() {
        boolean newFinished = isFinished();
        // Nothing is sent before start. Note that listeners are told of the change before finished
        // itself is updated.
        if (currentPageId != null && finished != newFinished) {
            notifyStateChanged();
            finished = newFinished;
        }
    }

    private final void notifyRefreshNeeded() {
        for (Iterator it = listeners.iterator(); it.hasNext(); ) {
            WizardModelListener l = (WizardModelListener) it.next();
            l.onRefreshNeeded();
        }
    }
}
