package bratenia.ccma.a.c.fade;

import bratenia.util.OperatingSystem;
import bratenia.util.Platform;
import bratenia.util.command.GraphicsThreads;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * A status-bar-like panel with variable text at its center.
 */
public class MessagePanel extends JPanel
{
    /**
     * Macs get 15 pixels of right padding and other systems 5; compact-border platforms drop the
     * vertical padding to 0.
     */
    private static final int horizontalPadding = OperatingSystem.isMac() ? 15 : 5;
    private static final int verticalPadding = Platform.usesCompactBorders() ? 0 : 2;

    /** The static label component height. */
    private static final int labelHeight = new JLabel("MMM888").getPreferredSize().height;

    /** The static separator component width. */
    private static final int separatorWidth = new JSeparator(SwingConstants.VERTICAL).getPreferredSize().width;

    /** The variable label text color. */
    static final Color textColor = Color.BLACK;

    final JLabel textLabel = new JLabel("");
    private final JPanel endPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

    /**
     * The fade starts 4000 ms after the text is shown: 5/6 of that delay (3333 ms) is waiting and
     * the last 1/6 is the fade.
     */
    private final Fader fader = new Fader(4000);
    private Timer hideTimer = null;
    /**
     * Time in milliseconds of the last delayed show; setTextDelayed uses it to space shown texts
     * at least 200 ms apart.
     */
    private long lastShownTime = 0;

    /** If false, then the text is never faded after being set. */
    private boolean fadeEnabled = true;
    private final JPanel centerPanel = new JPanel();

    /** Creates a new message panel. */
    public MessagePanel()
    {
        // initContent runs from here, inside the constructor, so subclass overrides run before the
        // subclass's own field initializers.
        layoutComponents();
    }

    /**
     * Immediately clears the contents of this panel.
     */
    public void clear()
    {
        // Stops both fade timers and restores the full text color as well as clearing the text.
        // Must run on the graphics thread.
        this.fader.reset(true);
    }

    /** Creates and lays out the panel components. */
    private void layoutComponents()
    {
        // Initialize the text label.
        centerPanel.setLayout(new BorderLayout());
        this.textLabel.setForeground(MessagePanel.textColor);
        centerPanel.add(this.textLabel, BorderLayout.CENTER);
        // A width of 0 lets the center panel shrink to whatever the east labels leave free, while
        // its height stays fixed.
        centerPanel.setPreferredSize(new Dimension(0, MessagePanel.labelHeight));

        // Configure the panel.
        this.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")),
                BorderFactory.createEmptyBorder(verticalPadding, 5, verticalPadding, horizontalPadding)));

        // Subclasses add content.
        initContent();

        // Configure the layout.
        this.setLayout(new BorderLayout());
        // The end panel goes EAST, so the labels added through addLabel keep their preferred width
        // and the text takes the rest.
        this.add(centerPanel, BorderLayout.CENTER);
        this.add(endPanel, BorderLayout.EAST);
    }

    /**
     * Called while the panel is laid out; subclasses may override this to add their labels.
     */
    protected void initContent()
    {
    }

    /**
     * Adds {@code label}, preceded by a vertical separator, to the east side of this panel. A null
     * {@code label} is ignored.
     */
    protected final void addLabel(final JLabel label)
    {
        // Each added label is preceded by its own padded separator, so k labels add 2k components
        // to the end panel.
        if (label != null)
        {
            final JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
            sep.setPreferredSize(new Dimension(MessagePanel.separatorWidth, MessagePanel.labelHeight));

            final JPanel paddingPanel = new JPanel(new BorderLayout());
            paddingPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
            paddingPanel.add(sep, BorderLayout.CENTER);
            this.endPanel.add(paddingPanel);
            this.endPanel.add(label);
        }
    }

    /**
     * Creates and returns a new, empty label component. The returned label has the panel's label height
     * and a preferred width that never shrinks below the width of {@code text}.
     */
    protected final JLabel createLabel(final String text)
    {
        JLabel label;

        final String actualText;
        if (text == null)
            actualText = "";
        else
            actualText = text;

        label = new JLabel(actualText)
        {
            // The largest preferred width seen so far. A later, shorter text does not narrow the
            // label, so the status bar does not jitter.
            private int widestSeen = 0;

            @Override
            public Dimension getPreferredSize()
            {
                final Dimension size = super.getPreferredSize();
                size.width = Math.max(size.width, this.widestSeen);
                size.height = MessagePanel.labelHeight;
                // The width only grows, so a longer text widens the label for good.
                this.widestSeen = size.width;
                return size;
            }
        };

        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setForeground(MessagePanel.textColor);

        // Record the width of the initial text, then clear it.
        label.getPreferredSize();
        // Only the width is kept from the initial text; the label starts empty and is filled
        // later.
        label.setText("");
        return label;
    }

    /**
     * Shows {@code text} once at least 200 ms have passed since the previous text was shown, and then
     * fades it out.
     */
    public final void setTextDelayed(final String text)
    {
        final long currentTime = System.currentTimeMillis();
        // Example: if the last text was shown 50 ms ago, delay is 150 ms. If 200 ms or more have
        // passed, delay is 0 and the Timer fires at the next event-queue turn.
        final int delay = (int)Math.max(0, 200 - (currentTime - this.lastShownTime));
        synchronized (this)
        {
            // A newer request cancels a pending one that has not fired yet, so only the latest
            // text within the window is shown.
            if (this.hideTimer != null)
            {
                this.hideTimer.stop();
                this.hideTimer = null;
            }

            this.hideTimer = new Timer(delay, null);
            this.hideTimer.setRepeats(false);
            this.hideTimer.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    MessagePanel.this.applyText(text);
                    // Stamped when the text is actually shown, not when it was requested, so
                    // spacing is measured between visible texts.
                    MessagePanel.this.lastShownTime = System.currentTimeMillis();

                    if (MessagePanel.this.fadeEnabled)
                        MessagePanel.this.fader.begin();

                    // Clears the field only if it still refers to a timer; a newer request may
                    // have replaced it under the same lock.
                    synchronized (MessagePanel.this)
                    {
                        if (MessagePanel.this.hideTimer != null)
                        {
                            MessagePanel.this.hideTimer.stop();
                            MessagePanel.this.hideTimer = null;
                        }
                    }
                }
            });
            this.hideTimer.start();
        }
    }

    private void applyText(final String text)
    {
        // The Timer fires on the event dispatch thread, which is why applyText requires that
        // thread rather than switching to it.
        GraphicsThreads.checkGraphicsThread(true);

        final String actualText;
        if (text == null)
            actualText = "";
        else
            actualText = text;

        this.textLabel.setText(actualText);
    }

    public final void resetText()
    {
        GraphicsThreads.runOnGraphicsThread(new Runnable()
        {
            @Override
            public void run()
            {
                applyText("");
                // Clearing the text alone would leave a running fade to recolor an empty label;
                // reset stops the timers too.
                MessagePanel.this.fader.reset(true);
            }
        });
    }

    /**
     * Implements the fade operation. This class contains no internal synchronization - its methods
     * should be called only from the graphics thread.
     */
    class Fader
    {
        /** The alpha-amount that is subtracted from {@link #alpha} at each step of the fade. */
        double fadeStep;

        /** The current delay value. */
        private int currentDelay;

        /** The current alpha value of the text. Always within the interval [0,1]. */
        float alpha = 1;

        /** The delay before the fade operation begins when {@link #begin} is called. */
        final Timer delayTimer = new Timer(0, null);

        /** Repeats every 50 ms while fading; performs one step of the fade. */
        final Timer fadeTimer = new Timer(0, null);

        public Fader(final int delay)
        {
            // Timer setup is deferred to the graphics thread because the Fader may be built on
            // another thread. Until it runs, the timers have no listeners.
            GraphicsThreads.runOnGraphicsThread(new FaderInit(this, MessagePanel.this, delay));
        }

        void reset(final boolean clearText)
        {
            GraphicsThreads.checkGraphicsThread(true);

            if (clearText)
                applyText("");

            MessagePanel.this.textLabel.setForeground(MessagePanel.textColor);
            this.delayTimer.stop();
            this.fadeTimer.stop();
        }

        void begin()
        {
            GraphicsThreads.checkGraphicsThread(true);

            // Restarting from full color lets a new message interrupt a fade in progress without
            // keeping the partial alpha.
            reset(false);
            // Has no effect unless the delay changed, because setDelay only recomputes on a
            // different value.
            setDelay(this.currentDelay);
            this.delayTimer.start();
        }

        void setDelay(final int delay)
        {
            GraphicsThreads.checkGraphicsThread(true);
            // currentDelay starts at 0, so the first call with a nonzero delay always configures
            // the timers.
            if (this.currentDelay != delay)
            {
                this.delayTimer.setInitialDelay((int)(delay * (5.0/6)));
                this.fadeTimer.setDelay(50);
                // With delay 4000, the fade lasts 4000/6 ≈ 667 ms, which is about 13.3 steps of 50
                // ms, so fadeStep ≈ 0.075. A delay of 0 would divide by zero and give an infinite
                // step.
                this.fadeStep = 1/((delay * (1 - 5.0/6)) / 50);
                this.currentDelay = delay;
            }
        }
    }
}
