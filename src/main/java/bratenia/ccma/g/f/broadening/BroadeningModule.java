/*
 * A preview modulet that edits one LineBroadening effect on the current spectrum, either the
 * existing effect at index or a new one. The constructor builds the control panel on the graphics
 * thread and then sets the target. Accepting queues an AddLineBroadeningEffectCommand built from
 * the target and index. Target changes refresh the panel.
 */
package bratenia.ccma.g.f.broadening;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.effects.LineBroadening;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.g.commands.effect.AddLineBroadeningEffectCommand;
import bratenia.ccma.modulet.ModuletControls;
import bratenia.ccma.modulet.PreviewModulet;
import bratenia.util.command.GraphicsResultTask;
import bratenia.util.command.GraphicsThreads;

import com.google.common.base.Preconditions;

public class BroadeningModule extends PreviewModulet {
	private final BroadeningConstantPanel panel;

	private final Processor model;
	private int index;

	public BroadeningModule(Processor model, int index) {
		super(model, new LineBroadening(1.0, 100.0),
			ProcessorMessages.moduletLBroadeningModelName$, index);
		this.model = model;
		this.index = index;

		final FourierSpectrum spectrum = model.getProcessorState().getSpectrum();
		Preconditions.checkNotNull(spectrum);
		// Swing components are built on the graphics thread, and the result is cast back here.
		panel = (BroadeningConstantPanel) new GraphicsResultTask() {
			public BroadeningConstantPanel buildControls() {
				return new BroadeningConstantPanel(BroadeningModule.this, spectrum);
			}

			@Override
			public Object compute() {
				return buildControls();
			}
		}.computeOnGraphicsThread();

		LineBroadening lb;
		// A non-negative index edits the effect at that position in the spectrum's effect list; a
		// negative one starts a new effect.
		if (index >= 0) {
			lb = (LineBroadening) spectrum.getEffects().get(index);
		} else {
			// Default broadening constant of 0.5
			double hz = 0.5;
			double mult = spectrum.getBaseFrequency();
			lb = new LineBroadening(hz, mult);
		}
		setTarget(lb);
	}

	@Override
	protected void resetState() {
		panel.release();
		super.resetState();
	}

	@Override
	protected ModuletControls createPanel() {
		return panel;
	}

	@Override
	protected void onAccept(String freq) {
		LineBroadening lb = (LineBroadening) getTarget();
		// The freq argument is ignored; the target's own description is passed up instead.
		super.onAccept(lb.describe());
		assert !lb.isIdentity();
		setPendingAction(new AddLineBroadeningEffectCommand(model, lb, index));
	}

	@Override
	protected void onTargetChanged() {
		// The panel updates Swing components, so this must run on the graphics thread.
		GraphicsThreads.checkGraphicsThread(true);
		panel.updateFromTarget();
	}
}
