/*
 * Wraps another focus traversal policy: moving forward or backward and finding the first or last
 * component are all answered by the delegate, while the default component is fixed at
 * construction. The initial component of a window comes from the base class lookup, which resolves
 * to that default component, and falls back to the window itself when the component is disabled.
 */
package bratenia.ccma.a.c.window;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;

/**
 * A FocusTraversalPolicy which provides a default focus Component. A
 * delegate FocusTraversalPolicy is used to determine traversal order.
 *
 */
final class FocusPolicyWrapper extends FocusTraversalPolicy
{
    private final FocusTraversalPolicy delegate;
    private final Component defaultComponent;


    /**
     * Constructor.
     *
     * @param delegate         The policy used to determine traversal order.
     * @param defaultComponent The default focus component.
     */
    FocusPolicyWrapper(FocusTraversalPolicy delegate, Component defaultComponent)
    {
        Preconditions.checkNotNull(defaultComponent);
        Preconditions.checkNotNull(delegate);
        // Nesting is refused so a wrapper always sits directly on a real policy; ModuleFrame
        // unwraps any existing wrapper before building a new one.
        Preconditions.checkArgument(!(delegate instanceof FocusPolicyWrapper));
        this.defaultComponent = defaultComponent;
        this.delegate = delegate;
    }

    /**
     * Returns the delegate focus traversal policy.
     */
    FocusTraversalPolicy getDelegate()
    {
        return delegate;
    }

    @Override
    public Component getComponentAfter(Container focusCycleRoot, Component aComponent)
    {
        return delegate.getComponentAfter(focusCycleRoot, aComponent);
    }

    @Override
    public Component getComponentBefore(Container focusCycleRoot, Component aComponent)
    {
        return delegate.getComponentBefore(focusCycleRoot, aComponent);
    }

    @Override
    public Component getFirstComponent(Container focusCycleRoot)
    {
        return delegate.getFirstComponent(focusCycleRoot);
    }

    @Override
    public Component getLastComponent(Container focusCycleRoot)
    {
        return delegate.getLastComponent(focusCycleRoot);
    }

    @Override
    public Component getInitialComponent(Window window)
    {
        Component component = super.getInitialComponent(window);
        // When the fixed default component is disabled, the window is returned in its place.
        return component.isEnabled() ? component : window;
    }

    @Override
    public Component getDefaultComponent(Container focusCycleRoot)
    {
        return defaultComponent;
    }
}
