package bratenia.ccma.core.io.cnx;

import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.spectrum.FourierSpectrum;

/**
 * The content of one .cnx document: its persistent state (header and conversion log), the
 * spectrum with its acquisition settings, FID and effect history, and the metaprofile (a document
 * fresh from the converter, given none, gets an empty one, as a stored document without one does).
 */
public final class ConnectionModel {
    /**
     * State and spectrum are taken as given; load builds a model only when both are present.
     */
    private final PersistentState state;
    private final FourierSpectrum spectrum;
    private final MetaProfile profile;

    public ConnectionModel(PersistentState state, FourierSpectrum spectrum, MetaProfile profile) {
        this.state = state;
        this.spectrum = spectrum;
        // A null profile is replaced here, so getProfile never returns null.
        this.profile = profile == null ? new MetaProfile() : profile;
    }

    public PersistentState getPersistentState() {
        return state;
    }

    /** Same as {@link #getPersistentState()}. */
    public PersistentState getMetadata() {
        return state;
    }

    public FourierSpectrum getSpectrum() {
        return spectrum;
    }

    /** Same as {@link #getSpectrum()}. */
    public FourierSpectrum getSpectrumData() {
        return spectrum;
    }

    /** Same as {@link #getSpectrum()}: the spectrum holds the acquisition settings. */
    public FourierSpectrum getAcquisitionSettings() {
        return spectrum;
    }

    public MetaProfile getProfile() {
        return profile;
    }

    /** Same as {@link #getProfile()}. */
    public MetaProfile getMetaProfile() {
        return profile;
    }
}
