/*
 * Times one named step with a stopwatch and collects its text notes; stop must be called before
 * the elapsed time or the description is read.
 */
package bratenia.ccma.fit.clusters.step;

import bratenia.util.Stopwatch;
import bratenia.util.Strings;

import com.google.common.collect.Lists;

import java.util.List;

final class StepTimer {

	public StepTimer(final String stepName) {
		// A blank name is rejected, since the name labels the step's description.
		if (Strings.isBlank(stepName)) {
			throw new IllegalArgumentException();
		}
		
		this.stepName = stepName;
		this.notes = Lists.newLinkedList();
		this.timer = new Stopwatch();
	}
	
	private final Stopwatch timer;
	
	private final String stepName;
	
	private final List notes;
	
	/*--- Instance Methods ---*/
	
	/**
	 * Adds a note to this step; blank values are ignored.
	 */
	void addNote(final String value) {
		if (!Strings.isBlank(value)) {
			notes.add(value);
		}
	}
	
	void stop() {
		timer.stop();
	}
	
	public long elapsedMillis() {
		// Reading the time while the stopwatch runs throws, so describe also throws for a step
		// that was never stopped.
		if (!timer.isStopped()) {
			throw new IllegalStateException();
		}
		
		return timer.elapsedMillis();
	}
	
	/*--- Overrides ---*/
	
	@Override
	public String toString() {
		return "[ StepMetric: " + stepName + "]";
	}
	
	public String describe() {
		final StringBuffer buf = new StringBuffer("'");
		buf.append(stepName);
		buf.append("'  (" + elapsedMillis() + " ms)");
		
		// Each note goes on its own indented arrow line after the name and time, in the order it
		// was added.
		for (final Object p : notes) {
			buf.append("\n     -> ");
			buf.append(p);
		}
		
		return buf.toString();
	}
}
