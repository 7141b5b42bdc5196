package bratenia.ccma.importer.varian;

import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.math.ComplexNumber;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Class encapsulates access to varian phasefile spectra.
 */
public final class VarianPhasefile extends ProcparSpectrum {

	// fields
	private final Path phasefile;

	// construction
	public VarianPhasefile(Path filePath) {
		// A null procpar path makes the superclass constructor throw for a phasefile without
		// procpar.
		super(findProcpar( filePath ), findTextFile( filePath ) );
		assert isPhasefile(filePath) : "the call to super shouldn't allow this";
		phasefile = filePath;
	}
	
    // true if a procpar file exists beside the passed phasefile or in its parent directory
    public static boolean hasProcpar( Path filePath ) {
    	return findProcpar( filePath ) != null;
    }

    /**
     * Creates OptionsPanel for importing VarianPhasefile
     */
    public final static ProcessingOptionsPanel createPanel() {
        return new PhasefilePanel();
    }
	
	private static Path findProcpar(Path file) {
		Path procpar = null;
		//noinspection ConstantConditions
		if( isPhasefile( file ) ) {
			Path path = file.toAbsolutePath().getParent();
			if( path != null ) {
				procpar = path.resolve( "procpar" );
				
				// if not found beside the file, look in the parent directory
				if( !Files.exists( procpar ) ) {
					path = path.getParent();
					if( path != null ) {
						procpar = path.resolve( "procpar" );
						if( !Files.exists( procpar ) ) {
							procpar = null;
						}
					}
				}
			}
		}
		return procpar;
	}
	

	private static Path findTextFile( Path filePath ) {
		Path text = null;
		
		//noinspection ConstantConditions
		if( isPhasefile( filePath ) ) {
			Path path = filePath.toAbsolutePath().getParent();
			if( path != null ) {
				text = path.resolve( "text" );
				
				// if not found beside the file, look in the parent directory
				if( !Files.exists( text ) ) {
					path = path.getParent();
					if( path != null ) {
						text = path.resolve( "text" );
						if( !Files.exists( text ) ) {
							text = null;
						}
					}
				}
			}
		}
		
		return text;
	}
	
	/**
	 * Phasefile data is already phased, so no receiver or left phase is applied.
	 */
	@Override protected double getReceiverPhase() {
		return 0.0;
	}
	
	@Override protected double getLeftPhase() {	
		return 0.0;
	}
	
	private static boolean isPhasefile(Path file) {
    	return ( file == null || Files.isDirectory((file)) ) ? 
        		false 
        	:
        		PathUtil.getBaseName(file).toString().toLowerCase().equals( "phasefile" );
	}

	// accessors
	@Override
	public ComplexNumber[] getDataPoints() {        
        GraphicsThreads.checkGraphicsThread(false);

        assert phasefile != null;
        
        // place the phasefile points in a new array of doubles
        ComplexNumber[] complex = null;
        // Passing false requires the spectrum status bit to be set; the real samples are then
        // converted back to an FID.
        final double[] points = readPoints( phasefile, false );
        
        if( points != null ) {
        	complex = FidTransforms.buildFidFromSpectrum( points );
        }
        
        return complex;
	}

    @Override
    public boolean isComplex() {
        return false;
    }

	@Override
	public List getParameters() {
		return new ArrayList();
	}
}
