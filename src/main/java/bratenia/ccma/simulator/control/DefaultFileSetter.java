/*
 * Keeps the simulator model's document file name set to a default while the file is missing or
 * writable. The name is recomputed when the model's "sim" property changes and whenever an overlay
 * spectrum is added. Removals leave the current name in place. With no overlays, the name comes
 * from the message template. Otherwise it comes from the lowest-id overlay's file path.
 */
package bratenia.ccma.simulator.control;

import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.state.ObservableState;
import bratenia.ccma.state.StateListener;
import bratenia.ccma.document.command.DocumentState;
import bratenia.ccma.overlay2.OverlayListener;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.simulator.SimulatorMessages;
import bratenia.ccma.simulator.SimulatorController;
import bratenia.ccma.j.coupling.Simulator;
import bratenia.util.file.PathUtil;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class DefaultFileSetter implements OverlayListener, StateListener
{
	private final SimulatorController window;

	public DefaultFileSetter(SimulatorController window)
	{
	    if (window == null) throw new IllegalArgumentException();

		this.window = window;

		registerListeners();
		// Runs once at construction so a name is set before any event arrives.
		ensureDefaultPath();
	}

	public void dispose()
	{
		unregisterListeners();
	}

	private void registerListeners()
	{
		Simulator s = window.getSimulationModel();
		s.getStack().addListener(this);
		s.addPropertyListener(this, "sim");
	}

	private void unregisterListeners()
	{
        Simulator s = window.getSimulationModel();
        s.getStack().removeListener(this);
        // A single removeListener call drops the "sim" registration made in registerListeners.
        s.removeListener(this);
	}

	@Override
	public void onStateChanged(ObservableState source, String propertyName)
	{
		if ("sim".equals(propertyName))
		{
			ensureDefaultPath();
		}
	}

	@Override
	public void onAdded(int id, String name, FourierSpectrum spectrum, Path path)
	{
		ensureDefaultPath();
	}

	@Override
	public void onRemoved(int id)
	{
		// ignore removals
	}

	private final void ensureDefaultPath()
	{
	    Simulator s = window.getSimulationModel();

		DocumentState.DocumentFile file = s.getFile();
		// A read-only file keeps its name; a missing file or a writable one gets the default.
		if (file == null || ! file.isReadOnly())
		{
			Path newFilePath;
			if (s.getStack().size() == 0)
			{
				// An empty stack yields the message template filled with the unbacked-file
				// default, with the XSS extension appended.
				newFilePath = Paths.get(SimulatorMessages.printf(
				    SimulatorMessages.openSimulationDefaultNewFilename$,
				    DocumentState.defaultUnbackedFilename)
				        +
				        FileType.XSS.getExtension());
			}
			else
			{
				// Uses the path of the lowest overlay id, passes it through
				// PathUtil.changeExtension with the XSS and CNX extensions, and keeps only its
				// base name.
				Path path = s.getStack().pathOf(s.getStack().sortedIds().first());
				path = PathUtil.changeExtension(path, FileType.XSS.getExtension(), FileType.CNX.getExtension());
				newFilePath = PathUtil.getBaseName(path);
			}

			// The new file is stored with false as its second argument, the opposite of the
			// read-only case skipped above.
			s.setFile(new DocumentState.DocumentFile(newFilePath, false));
		}
	}
}
