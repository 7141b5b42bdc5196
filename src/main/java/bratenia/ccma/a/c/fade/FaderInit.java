/*
 * Wires the two Swing timers of a MessagePanel.Fader. The one-shot delay timer waits and then
 * starts the repeating fade timer. Each fade tick lowers the fader's alpha and blends the label's
 * text color toward its background; once alpha is zero the fader is reset, which clears the text.
 * The Fader constructor passes this object to GraphicsThreads.runOnGraphicsThread, so the
 * listeners are added on the graphics thread.
 */
package bratenia.ccma.a.c.fade;

import bratenia.util.ImageUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FaderInit implements Runnable
{
    final MessagePanel panel;
    final int delay;
    final MessagePanel.Fader fader;

    FaderInit(final MessagePanel.Fader fader, final MessagePanel panel, final int delay)
    {
        this.fader = fader;
        this.panel = panel;
        this.delay = delay;
    }

    @Override
    public void run()
    {
        // Initialize the timers.
        this.fader.delayTimer.setRepeats(false);
        this.fader.fadeTimer.setRepeats(true);
        // With 4000 ms, setDelay waits 3333 ms before fading and sets fadeStep to 0.075 for each
        // 50 ms tick.
        this.fader.setDelay(this.delay);

        // Define what the timer will do.
        this.fader.delayTimer.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Start fading unless a fade is already running.
                if (!FaderInit.this.fader.fadeTimer.isRunning())
                {
                    // Each fade starts from full opacity.
                    FaderInit.this.fader.alpha = 1;
                    FaderInit.this.fader.fadeTimer.restart();
                    FaderInit.this.fader.delayTimer.stop();
                }
            }
        });

        this.fader.fadeTimer.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                if (FaderInit.this.fader.alpha > 0)
                {
                    // Reduce the alpha on the text.
                    FaderInit.this.fader.alpha -= FaderInit.this.fader.fadeStep;
                    // This keeps alpha within [0,1]; on the tick after alpha reaches 0, the else
                    // branch runs.
                    FaderInit.this.fader.alpha = Math.max(0, FaderInit.this.fader.alpha);
                    final Color blendedColor = ImageUtils.blendColors(MessagePanel.textColor,
                                FaderInit.this.panel.textLabel.getBackground(), FaderInit.this.fader.alpha);
                    FaderInit.this.panel.textLabel.setForeground(blendedColor);
                }
                else
                    // The text has completely faded to invisibility.
                    FaderInit.this.fader.reset(true);
            }
        });
    }
}
