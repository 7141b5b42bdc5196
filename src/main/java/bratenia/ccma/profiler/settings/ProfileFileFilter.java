/*
 * Writes the profiler's connection state, spectrum and metaprofile to a path. The constructor
 * builds one connection model from the profiler's settings, and each store call hands that same
 * model to CnxFiles.
 */
package bratenia.ccma.profiler.settings;

import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.application.cache.PathStorer;
import bratenia.ccma.profiler.ProfilerWindow;
import bratenia.ccma.spectrum.FourierSpectrum;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

public final class ProfileFileFilter implements PathStorer
{
    private final ConnectionModel pathFilter;

    public ProfileFileFilter(ProfilerWindow profile)
    {
        // A null profiler fails here with a NullPointerException, before any settings are read.
        Preconditions.checkNotNull(profile);
        ProfileSettings pSettings = profile.getSettings();
        // Connection details and a spectrum must both be present before construction.
        if (pSettings.getCnxDetails() == null || pSettings.getSpectrum() == null)
        {
            throw new IllegalStateException();
        }
        // Each wrapper is built from the settings value that is current when this constructor
        // runs.
        this.pathFilter = new ConnectionModel(
                new PersistentState(pSettings.getCnxDetails()),
                new FourierSpectrum(pSettings.getSpectrum()),
                new MetaProfile(pSettings.getProfile()));
    }

    @Override
    public boolean store(Path toStore)
    {
        // The result of CnxFiles.store is returned unchanged.
        return CnxFiles.store(toStore, this.pathFilter);
    }
}
