/*
 * Preferences window: a ModeBar on top, one card per visible PrefMode in the center, and a status
 * label with Advanced, OK and Cancel buttons below. A StateListener on the PrefsModel reacts to
 * four properties by switching to the model's current card and refreshing the status text, and
 * redirects the model to the first visible mode when it names a hidden one. dispose detaches the
 * listener, the mode bar and every panel before the frame itself.
 */
package bratenia.ccma.modes;

import bratenia.ccma.application.ModuleId;
import bratenia.ccma.application.os.OsSupportDirs;
import bratenia.ccma.desktop.UiHelper;
import bratenia.ccma.ui.swing.StatusLabel;
import bratenia.ccma.swing.MinWidthButton;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.a.c.window.ModuleFrame;
import bratenia.ccma.prefs.model.PrefsModel;
import bratenia.ccma.f.processor.CustomizerPanel;
import bratenia.ccma.f.processor.GeneralPrefsPanel;
import bratenia.ccma.f.processor.LibraryRefPanel;
import bratenia.ccma.f.processor.PrefsPanel;
import bratenia.ccma.f.processor.ProcessorPanel;
import bratenia.ccma.f.processor.ProfilerPanel;
import bratenia.ccma.f.processor.SimulatorPanel;
import bratenia.ccma.f.processor.TextPanel;
import bratenia.util.OperatingSystem;
import bratenia.util.Platform;
import bratenia.util.command.GraphicsThreads;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Class {@code PrefManWindow} defines the main window class of the
 * preferences mode.
 */
@SuppressWarnings("serial")
public final class PrefManWindow extends ModuleFrame
{
    private final PrefManager owner_;
    /**
     * Computed once per window; since EnumSet iterates in declaration order, the first entry is
     * always GENERAL.
     */
    final EnumSet modes_;
    private ModeBar modeSelector_;
    /**
     * Maps each visible PrefMode to its PrefsPanel; the card name of each panel is
     * mode.toString(), which for PrefMode is the constant name such as GENERAL.
     */
    private final Map panels_;

    private final CardLayout cardLayout_;
    private final JPanel cardPanel_;
    private final StatusLabel statusLabel_;
    private StateListener listener_;

    PrefManWindow(PrefManager owner)
    {
        super(ModuleId.PREFMAN, "/graphics/icons/common/24x24/preferences.png");
        modes_ = PrefManWindow.computeModes();
        panels_ = Maps.newHashMap();
        cardLayout_ = new CardLayout();
        cardPanel_ = new JPanel(cardLayout_);
        statusLabel_ = new StatusLabel();
        listener_ = null;
        // Window closing is left to PrefManager.stop, which submits a command instead of closing at
        // once.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Assigned before initLayout and registerListener, which both reach the model and actions
        // through owner_; PrefManager builds its actions before this window, so getActions() is
        // ready.
        owner_ = owner;

        initLayout();
        registerListener();
        setBoundsKey("prefman.window.bounds");
        setPacked(true);
        setResizable(false);
    }

    @Override
    public void dispose()
    {
        // The listener is removed first, so model notifications no longer call showSelectedPanel
        // while the panels are unbound.
        unregisterListener();
        modeSelector_.dispose();

        for(PrefsPanel panel : (Collection<PrefsPanel>) panels_.values())
        {
            panel.unbind();
        }
        panels_.clear();
        super.dispose();
    }

    private static EnumSet computeModes()
    {
        EnumSet all = EnumSet.allOf(PrefMode.class);
        EnumSet<PrefMode> visible = EnumSet.noneOf(PrefMode.class);
        for(Iterator items = all.iterator(); items.hasNext();)
        {
            boolean shouldAdd = false;
            PrefMode item = (PrefMode) items.next();

            // DEBUG is listed only when UiHelper.isDebugMode() is true; every other constant is
            // always visible.
            switch(item)
            {
            case GENERAL:
            case PROFILER:
            case CUSTOMIZER:
            case SIMULATOR:
            case PROCESSOR:
            case LIBMAN:
                shouldAdd = true;
                break;

            case DEBUG:
                shouldAdd = UiHelper.isDebugMode();
            }

            if(shouldAdd == true)
            {
                visible.add(item);
            }
        }

        return visible;
    }

    private void registerListener()
    {
        assert listener_ == null;

        final PrefsModel model = owner_.getModel();

        listener_ = new StateListener(){
            public void onStateChanged(ObservableState state, String change)
            {
                // A hidden mode, such as DEBUG outside debug mode, is replaced by the first
                // visible one in a later task; that setMode fires pref-mode again and this time
                // the mode is visible.
                if("pref-mode".equals(change))
                {
                    final PrefMode mode = model.getMode();

                    assert modes_.isEmpty() == false;

                    if(modes_.contains(mode) == false)
                    {
                        GraphicsThreads.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                model.setMode((PrefMode)Iterables.get(modes_, 0));
                            }
                        });
                    }
                }

                // Runs for every one of the four watched properties, not only pref-mode; if the
                // mode has no card, CardLayout.show leaves the current card shown.
                showSelectedPanel();
            }
        };

        // The same listener is registered per property name; unregisterListener removes it with a
        // single removeListener call.
        model.addPropertyListener(listener_, "user_input");
        model.addPropertyListener(listener_, "pref-mode");
        model.addPropertyListener(listener_, "cndtn");
        model.addPropertyListener(listener_, "prefs_chged");
    }

    private void unregisterListener()
    {
        PrefsModel model = owner_.getModel();
        model.removeListener(listener_);
    }

    /**
     * Closing the window drops the pending changes, as the Cancel button does.
     */
    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        owner_.getActions().cancelAction.performAction();
    }

    /**
     * Calls apply on every panel, in the HashMap's unspecified order.
     */
    public void initListeners()
    {
        for(PrefsPanel panel : (Collection<PrefsPanel>) panels_.values())
        {
            panel.apply();
        }
    }

    final void showSelectedPanel()
    {
        PrefsModel model = owner_.getModel();

        cardLayout_.show(cardPanel_, model.getMode().toString());

        // A model condition takes priority over the unsaved-changes hint; with no condition and no
        // changes the label is cleared.
        if(model.getCondition() == null)
        {
            if(model.isDirty())
            {
                statusLabel_.setMessage(
                    Messages.applyChangesStatusText$,
                    StatusLabel.Severity.OK);
            }
            else
            {
                statusLabel_.clear();
            }
        }
        else
        {
            statusLabel_.setMessage(model.getCondition());
        }
    }

    private void initLayout()
    {
        // A menu bar is set only on macOS when the screen menu bar is in use.
        if(OperatingSystem.isMac() && Platform.hasScreenMenuBar())
        {
            setJMenuBar(OsSupportDirs.createMenuBar());
        }

        Container content = getContentPane();
        content.setLayout(new BorderLayout(0, 10));

        modeSelector_ = new ModeBar(owner_, modes_);
        content.add(modeSelector_, BorderLayout.NORTH);

        panels_.putAll(createPanels());

        for(Iterator iter = panels_.keySet().iterator(); iter.hasNext();)
        {
            PrefMode mode = (PrefMode)iter.next();
            PrefsPanel panel = (PrefsPanel)panels_.get(mode);

            cardPanel_.add(panel, mode.toString());
        }
        cardPanel_.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        // Placing the cards at NORTH of a wrapper gives them their preferred height instead of
        // stretching them over the center.
        JPanel dummy = new JPanel(new BorderLayout());
        dummy.add(cardPanel_, BorderLayout.NORTH);

        content.add(dummy, BorderLayout.CENTER);
        content.add(createButtonBar(), BorderLayout.SOUTH);

        // The initial card and status then already match the model.
        showSelectedPanel();
    }

    private Map createPanels()
    {
        // Builds one panel per visible mode, so no DEBUG panel exists unless debug mode was on
        // when the window was built.
        Map panels = Maps.newHashMap();

        for(Iterator modes = modes_.iterator(); modes.hasNext();)
        {
            PrefMode mode = (PrefMode)modes.next();
            PrefsPanel panel = null;

            switch(mode)
            {
            case GENERAL:
                panel = new GeneralPrefsPanel(owner_);
                break;

            case PROFILER:
                panel = new ProfilerPanel(owner_);
                break;

            case CUSTOMIZER:
                panel = new CustomizerPanel(owner_);
                break;

            case SIMULATOR:
                panel = new SimulatorPanel(owner_);
                break;

            case PROCESSOR:
                panel = new ProcessorPanel(owner_);
                break;

            case LIBMAN:
                panel = new LibraryRefPanel(owner_);
                break;

            case DEBUG:
                panel = new TextPanel(owner_);
            }

            if(panel != null)
            {
                panels.put(mode, panel);
            }
        }

        return panels;
    }

    private JComponent createButtonBar()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));

        GridBagConstraints con = new GridBagConstraints();
        MinWidthButton okBtn = new MinWidthButton(owner_.getActions().okAction);
        MinWidthButton cancelBtn = new MinWidthButton(owner_.getActions().cancelAction);
        MinWidthButton advBtn = new MinWidthButton(owner_.getActions().advancedPrefsAction);

        con.weightx = 1.0;

        // The status label fills the whole first row (REMAINDER) and sits at its right end.
        con.insets = new Insets(0, 3, 10, 3);
        con.gridwidth = GridBagConstraints.REMAINDER;
        con.anchor = GridBagConstraints.EAST;
        panel.add(statusLabel_, con);

        con.insets = new Insets(0, 3, 0, 3);
        con.gridwidth = 1;
        con.anchor = GridBagConstraints.WEST;
        panel.add(advBtn, con);
        // The empty panel shares the spare width with the Advanced button, pushing OK and Cancel,
        // which get weight 0, to the right edge.
        panel.add(new JPanel(), con);

        con.weightx = 0.0;

        // On Mac Cancel comes before OK; on other systems the order is reversed.
        if(OperatingSystem.isMac())
        {
            panel.add(cancelBtn, con);
            panel.add(okBtn, con);
        }
        else
        {
            panel.add(okBtn, con);
            panel.add(cancelBtn, con);
        }

        setDefaultFocusComponent(cancelBtn);
        return panel;
    }
}
