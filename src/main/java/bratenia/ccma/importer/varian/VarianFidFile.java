/*
 * Reads a Varian FID file named "fid", together with the procpar and optional text files in the
 * same directory. The constructor locates those sibling files statically before calling the
 * superclass, which parses them. getDataPoints reads the raw values through readPoints with the
 * FID check on and pairs them into complex numbers. getParameters turns the phase-import extra
 * into a Phasing effect built from the receiver and left phase in the procpar. createPanel
 * supplies the PhasingPanel whose settings produce the conditions passed in.
 */
package bratenia.ccma.importer.varian;

import bratenia.ccma.conversion.ConversionConditions;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.ccma.effects.Phasing;
import bratenia.math.ComplexNumber;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;

import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Varian spectrum file reader.
 */
public final class VarianFidFile extends ProcparSpectrum {
	
    // fields
    private final ConversionConditions settings;
    private final Path fidPath;

    // construction
    
    public VarianFidFile( Path filePath, ConversionConditions conditions ) {
    	// findProcpar returns null for a path that is not a fid file or has no procpar beside it,
    	// and the superclass's checkNotNull then throws before the assert below is reached.
    	super( findProcpar(filePath), findTextFile(filePath) );
    	
    	assert isFidFile(filePath) : "the call to super shouldn't allow this";
    	// Checked after super, so the procpar has already been read when null conditions are
    	// rejected.
    	if (conditions == null) {
    		throw new IllegalArgumentException();
    	}
    	
    	fidPath = filePath;
        settings = conditions;
    }
    
    
    // true if a procpar file exists beside the passed fid file
    public static boolean hasProcpar( Path filePath ) {
    	return findProcpar( filePath ) != null;
    }

    /**
     * Creates OptionsPanel for importing VarianFidFile
     */
    public final static ProcessingOptionsPanel createPanel() {
        return new PhasingPanel();
    }

    /**
     * Looks for the procpar file as a sibling of the passed fid file
     */
    private static Path findProcpar( Path filePath ) {
    	Path procpar = null;
    	
    	//noinspection ConstantConditions
    	if( isFidFile( filePath ) ) {
    		// The absolute path gives a bare relative "fid" a parent directory to search.
    		final Path path = filePath.toAbsolutePath().getParent();
    		if( path != null ) {
    			// Only the exact name "procpar" in the same directory is accepted.
    			procpar = path.resolve( "procpar" );
    			if( !Files.exists( procpar ) ){
    				procpar = null;
    			}
    		}
    	}
    	
    	return procpar;
    }
    

    /**
     * Looks for the optional text file as a sibling of the passed fid file
     */
    private static Path findTextFile( Path filePath ) {
    	Path text = null;
    	
    	//noinspection ConstantConditions
    	if( isFidFile( filePath ) ) {
    		final Path path = filePath.toAbsolutePath().getParent();
    		if( path != null ) {
    			// The text file is optional; null is returned when it is absent.
    			text = path.resolve( "text" );
    			if( !Files.exists( text ) ){
    				text = null;
    			}
    		}
    	}
    	
    	return text;
    }
    
    private static boolean isFidFile(Path file) {
    	// Null paths and directories are rejected; otherwise the base name must equal "fid"
    	// ignoring case.
    	return ( file == null || Files.isDirectory((file)) ) ? 
        		false 
        	:
        		PathUtil.getBaseName(file).toString().toLowerCase().equals( "fid" );
    }


    // accessors
    @Override
    public ComplexNumber[] getDataPoints() {
    	assert fidPath != null;
        GraphicsThreads.checkGraphicsThread(false);
        
        ComplexNumber[] complexNumbers = null;

        // true makes readPoints expect the FID form of the status bits; null comes back on any
        // read failure.
        double[] points = readPoints( fidPath, true );

        if (points != null) {
            // Values alternate real and imaginary, so 6 values give 3 complex points; an odd
            // trailing value is dropped.
            final int length = points.length / 2;
            complexNumbers = new ComplexNumber[length];
            for (int i = 0; i < length; i++) {
                final double real = points[2 * i];
                final double imaginary = points[2 * i + 1];
                complexNumbers[i] = new ComplexNumber(real, imaginary);
            }
        }
        
        return complexNumbers;
    }

    @Override
    public boolean isComplex() {
        return true;
    }

    @Override
    public List getParameters() {
        // A missing extra parses as false.
        final boolean vnmrphasing = Boolean.valueOf( (String)settings.getExtras().get( "agilent.fid.data.import.phasing" ) );
        // Defaults and PhasingPanel never produce both flags together, so this only fires for
        // conditions built elsewhere.
        if( vnmrphasing && settings.getAutoPhase() ) {
        	throw new IllegalStateException( "cannot import VNMR phasing and do auto phasing!" );
        }
        final List phasing = Lists.newArrayList();
        if( vnmrphasing ) {
        	// Phases come from procpar rp and lp converted to radians, for example rp 90 gives
        	// π/2, and 0 when absent.
        	phasing.add( new Phasing( this.getReceiverPhase(), this.getLeftPhase() ) );
        }
        return phasing;
    }
}
