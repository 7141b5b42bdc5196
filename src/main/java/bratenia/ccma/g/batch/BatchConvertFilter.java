/*
 * Wraps the processor's loaded connection so it can be written to a chosen path. The constructor
 * builds one connection model from the processor's state, and each store call writes that same
 * instance through CnxFiles.
 */
package bratenia.ccma.g.batch;

import bratenia.ccma.application.cache.PathStorer;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.ConnectionModel;
import bratenia.ccma.core.io.cnx.PersistentState;
import bratenia.ccma.annotation.MetaProfile;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.effect.EffectTab;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

public final class BatchConvertFilter implements PathStorer {

    private final ConnectionModel converter;
    
    public BatchConvertFilter(Processor processor) {
        Preconditions.checkNotNull(processor);
        
        EffectTab state = processor.getProcessorState();
        
        // Only the file and the spectrum are checked. The connection details and the profile are
        // handed to their wrappers as they are. A missing file or spectrum throws
        // IllegalStateException.
        if((state.getFile() != null)&&(state.getSpectrum() != null)) {
            converter = new ConnectionModel(new PersistentState(state.getCnxDetails()),  
                                            new FourierSpectrum(state.getSpectrum()),
                                                                new MetaProfile(state.getProfile()));
        } else {
            throw new IllegalStateException();
        }
    }
    
    @Override public boolean store(Path path) {
        // Returns whatever CnxFiles.store reports for this path.
        return CnxFiles.store(path, converter);
    }
    
}
