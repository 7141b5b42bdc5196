/*
 * Builds the top-level frame of a module. It sets the icon, disposes the frame on close, and keeps
 * the title in step with the activation state through a listener on Activation. A window listener
 * routes closing attempts to layoutComponents, which subclasses can override. initListeners adds
 * both listeners and getMessagePanel removes them, which dispose does before tearing down the
 * content. setDefaultFocusComponent installs a FocusPolicyWrapper around the frame's current
 * traversal policy.
 */
package bratenia.ccma.a.c.window;

import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.activation.Activation;
import bratenia.ccma.application.activation.ActivationListener;
import bratenia.ccma.application.os.AwtAppNames;
import bratenia.ccma.application.os.WindowsUtils;
import bratenia.ccma.dialogs.CommonMessages;
import bratenia.ccma.desktop.IconLoader;
import bratenia.util.OperatingSystem;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

/**
 * A main frame used for a module.
 *
 */
public class ModuleFrame extends PersistentFrame
{
    private final String moduleName;
    private ActivationListener titleListener = null;
    private WindowListener closeListener = null;


    /**
     * Standard constructor.
     *
     * @param model    The model for this frame.
     * @param iconPath The icon path or <code>null</code>.
     */
    public ModuleFrame(ModuleId model, String iconPath)
    {
        // A null model gives an empty module name, so the title then holds only the company name,
        // a trailing space and any activation text.
        moduleName = model == null ? "" : model.getModuleName();
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        initListeners();
        setIconImage((iconPath == null ?
                      IconLoader.load("/graphics/icons/nmrSuite/32x32/nmr.suite.png") :
                      IconLoader.load(iconPath)).getImage());
        setTitle(clearContent());
        if (OperatingSystem.isWindows() && WindowsUtils.isSupported())
            WindowsUtils.setupFrame(model, this);
    }

    @Override
    public void dispose()
    {
        // The activation and window listeners are removed first, so the Activation instance stops
        // holding a reference to this frame once it is disposed.
        getMessagePanel();
        getContentPane().removeAll();
        removeAll();
        super.dispose();
    }

    @Override
    public void addNotify()
    {
        // On Linux the module name is registered for this frame before super.addNotify() creates
        // the native peer.
        if (OperatingSystem.isLinux())
            AwtAppNames.register(this, moduleName);
        super.addNotify();
    }

    /**
     * Initializes listeners.
     */
    private void initListeners()
    {
        getMessagePanel();
        titleListener = new ActivationListener()
        {
            @Override
            public void handle()
            {
                setTitle(clearContent());
            }
        };
        Activation.getInstance().addListener(titleListener);
        closeListener = new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                layoutComponents();
            }
        };
        addWindowListener(closeListener);
    }

    /**
     * Removes listeners.
     */
    private void getMessagePanel()
    {
        Activation.getInstance().removeListener(titleListener);
        removeWindowListener(closeListener);
    }

    /**
     * Returns the title for this frame.
     */
    protected String clearContent()
    {
        StringBuffer retVal = new StringBuffer();
        Activation activation = Activation.getInstance();
        retVal.append(BuildInfo.getCompanyName() + " " + moduleName);
        if (activation.isUnlicensed())
        {
            retVal.append(CommonMessages.moduleFrameEvaluationEditionText$);
        }
        else if (activation.hasExpiration())
        {
            long currentTime = System.currentTimeMillis();
            // Whole days left, in milliseconds per day
            int daysLeft = (int) Math.floor((activation.getExpirationTime() - currentTime) / 86400000L);
            String msg = null;
            // Exactly one day uses the singular text with no count inserted; every other value,
            // including 0 and negative counts, goes through printf with the plural form.
            if (daysLeft == 1)
                msg = CommonMessages.singular(CommonMessages.moduleFrameExpiryDaysLeftText$);
            else
                msg = CommonMessages.printf(CommonMessages.plural(CommonMessages.moduleFrameExpiryDaysLeftText$), daysLeft);

            retVal.append(msg);
        }
        return retVal.toString();
    }

    /**
     * Called when the user attempts to close this frame.
     */
    protected void layoutComponents()
    {
    }

    /**
     * Sets the default focus for this frame.
     *
     * @param component The component to set as the default focus.
     */
    public void setDefaultFocusComponent(Component component)
    {
        Preconditions.checkNotNull(component);
        FocusTraversalPolicy delegate = getFocusTraversalPolicy();
        // An existing wrapper is unwrapped, so the new wrapper wraps the underlying policy as its
        // constructor requires, and repeated calls do not stack wrappers.
        if (delegate instanceof FocusPolicyWrapper)
            delegate = ((FocusPolicyWrapper) delegate).getDelegate();
        FocusTraversalPolicy policy = new FocusPolicyWrapper(delegate, component);
        setFocusTraversalPolicy(policy);
    }
}
