package bratenia.ccma.importer.varian;

import bratenia.ccma.desktop.PluralText;
import bratenia.ccma.converter.filetype.SpectrumFile;
import bratenia.util.DateUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract superclass containing shared logic between the FID and Phasefile importers. 
 */
abstract class ProcparSpectrum extends SpectrumFile {
	
	// fields
	private final String procpar;
	private final String text;
	

	// construction
	
	protected ProcparSpectrum(Path procparPath, Path textPath) {
		// Reading files here could block the user interface, so construction must happen off the
		// graphics thread.
		GraphicsThreads.checkGraphicsThread(false);
		Preconditions.checkNotNull(procparPath);
		
		// The procpar file is required; every accessor below pulls its values from this text.
		procpar = readText(procparPath);
		
		// The text file is optional; when it is missing or unreadable the title is the empty
		// string, never null.
		if (PathUtil.isReadable(textPath)) {
			text = readText(textPath).trim();
		} else {
			text = "";
		}
		assert procpar != null && text != null;
	}
	
	// accessors
	
	@Override
	public long getTimestamp() {
		// Missing or unparsable dates come back as -1 rather than throwing.
		final String date = lookupToken("date", procpar);
		Long timestamp = null;
		if (date != null) {
			timestamp = DateUtils.parseDateToMillis(date);
		}
		return (timestamp != null) ? timestamp : -1;
	}

	@Override
	public double getFirstDelay() {
		// This reads the "d1" entry, not "sfrq"; callers get -1 when it is absent.
		final Double dwell = lookupNumber("d1", procpar);
		return (dwell == null) ? -1 : dwell;                
	}

	@Override
	public double getMagnetFrequency() {
		// observing freq
		final Double sfrq = lookupNumber("sfrq", procpar);
		return (sfrq == null) ? -1 : sfrq;
	}
	
	@Override
	public int getTransientCount() {
		// The "nt" entry is truncated to an int; -1 means it was absent.
		final Double nt = lookupNumber("nt", procpar);
		return (nt == null) ? -1 : nt.intValue();
	}

	@Override
	public String getPulseSequence() {
		// sequence file
		String seqfil = lookupToken("seqfil", procpar);
		// When "seqfil" is absent the shared placeholder text is returned, so this never returns
		// null.
		if (seqfil == null) {
			// placeholder if data not present in procpar
			seqfil = PLACEHOLDER_TEXT;
		}
		return seqfil;
	}
	
	@Override
	public double getSpectralWidth() {
		// sweep width
		final Double sw = lookupNumber("sw", procpar);
		return (sw == null) ? -1 : sw;
	}

	@Override
	public String getTitle() {
		// the text file may not have been found in the constructor
		assert text != null;
		return text;
	}
	
	// increment = 1.0 - (rfl - rfp) / sweep width, or Double.MAX_VALUE when rfl or rfp is missing
	@Override
	public double getZeroHzRatio() {
		final Double rfp = lookupNumber("rfp", procpar);
		final Double rfl = lookupNumber("rfl", procpar);
		Double increment = Double.MAX_VALUE;
		if (rfl != null && rfp != null) {
			// For example, rfl 1200, rfp 200 and sw 8000 give 1 - 1000/8000 = 0.875. A missing sw
			// makes the divisor -1, and a zero sw gives an infinite or NaN result.
			increment = 1D - (rfl - rfp) / getSpectralWidth();
		}
		return increment;
	}

	@Override
	public double getTemperature() {
		// temp is returned in C, but we need to return Kelvin
		final Double temperatureInC = lookupNumber("temp", procpar);
		return (temperatureInC == null) ? -1 : temperatureInC + 273.15;
	}
	
	/**
	 * The procpar "rp" value is in degrees and is returned in radians, so 90 gives about 1.5708;
	 * absent means no phase.
	 */
	protected double getReceiverPhase() {
		final Double rp = lookupNumber("rp", procpar);
		if (rp == null) {
			return 0.0;
		} else {
			return rp * Math.PI / 180;
		}
	}

	/**
	 * The procpar "lp" value is converted from degrees to radians in the same way; absent gives 0.
	 */
	protected double getLeftPhase() {
		final Double lp = lookupNumber("lp", procpar);
		if (lp == null) {
			return 0.0;
		} else {
			return lp * Math.PI / 180;
		}
	}
	
	// behavior
	protected final double[] readPoints(Path filePath, boolean isFid) {
		if (filePath == null) {
			throw new IllegalArgumentException();
		}

		boolean success = true;
		double[] points = null;
		
		try (FileChannel channel = FileChannel.open(filePath, StandardOpenOption.READ)) {
			ByteBuffer buffer = null;
			if (channel == null) {
				success = false;
			}
			
			if (success) {
				buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
				if (buffer == null) {
					success = false;
				}
			}
			
			if (success) {
				//  Determine if big- or little-endian
				int word0 = buffer.getInt(0);	// file header
				// A plausible header block count is small and positive, so a value outside 0..1000
				// is taken as a byte-swapped header, and all later reads switch to little-endian.
				if (word0 > 1000 || word0 < 0) {
					Log.log("File endianness is wrong. Flipping.");
					buffer.order(ByteOrder.LITTLE_ENDIAN);
				}
			}
        
			// header values read below:
			// nblocks	 (int at byte 0)
			// ntraces	 (int at byte 4)
			// np		 (int at byte 8)
			// ebytes	 (int at byte 12)
			// nbheaders (int at byte 28)
			// status	 (short at byte 34)
		
			int nblocks, ntraces, np, ebytes, nbheaders;
			short status = -1;
			int startingPoint = -1;
			int endPoint = -1;
		
			nblocks = ntraces = np = ebytes = nbheaders = -1;
			if (success) {
				nblocks  = buffer.getInt( 0 );	// file header
				ntraces  = buffer.getInt( 4 );
				np       = buffer.getInt( 8 );
				ebytes   = buffer.getInt(12 );
				nbheaders= buffer.getInt(28 );
		        
				if (nblocks <= 0) {
					Log.log( "Can't get datapoints. No datablocks!" );
					success = false;
				} else if (ntraces <= 0) {
					Log.log( "Can't get datapoints. No traces!" );
					success = false;
				}
			}
		
			if (success) {
				status   = buffer.getShort(34 );
		        
				// the data starts after the headers
				if (nbheaders == 1) {
					startingPoint = 60;
				} else if (nbheaders == 2) {
					startingPoint = 88;
				} else {
					Log.log("Can't get datapoints. Too many headers!");
					success = false;
				}
				// The end offset is np samples of ebytes each; for example, 60 + 32768 * 4 =
				// 131132.
				endPoint = startingPoint + np * ebytes;
			}
		
			if (success) {
				// Bit 0 must be set for the block to hold data. The next test compares the bit 1
				// (spectrum) flag to the expected kind: an FID needs it clear and a phasefile
				// needs it set.
				if ((status & (1 << 0)) == 0) {
					Log.log("Can't get datablock. Invalid data status bit");
					success = false;
				} else if ((((status) & (1 << 1)) ^ 1 << 1) != (isFid ? 1 << 1 : 0)) {
					Log.log("ERROR: unexpected SPEC bit");
					success = false;
				}
			}         
		   
			// Read in Data Points
			if (success) {
				final long length = endPoint - startingPoint;
				
				buffer.position(startingPoint);
				
				// This guards against truncated files before the limit is set, since setting a
				// limit past the capacity would throw.
				if(buffer.remaining() >= length) {
					buffer.limit( endPoint );

					points = toDoubles(status,buffer.slice());
					
					if( points == null || points.length <= 0 ) {
						Log.log("Error reading datapoints from file.");
						success = false;
						points = null;
					}
				} else {
					Log.log("Error: filesize is wrong, file may be corrupt.");
					success = false;
				}
			}
		
		} catch( IOException ie ) {
			// On I/O failure success stays true while points may still be null, so the closing
			// assert can fail when assertions are enabled.
			Log.logWithCause("Error while reading file.", ie);
		}
		
		assert ( success && points != null ) || ( !success && points == null );
		return points;
	}
	
	// note - this returns a new double every time (not a view)
	private double[] toDoubles(short status, ByteBuffer points) {
		double[] d = null;
		
		if( points == null || points.remaining() == 0 ) {
			throw new IllegalArgumentException( "bad bytebuffer received" );
		}
		
		// status bit 8 marks float data, bit 4 marks int data, otherwise short data
		if( ( status & 8 ) != 0 ) {
			 d = new double[points.remaining()/4];
			 FloatBuffer fb = points.asFloatBuffer();
			 int i = 0;
			 while( fb.hasRemaining() ) {
				 d[i] = fb.get();
				 i++;
			 }
		} else if( ( status & 4 ) != 0 ) {
			 d = new double[points.remaining()/4];
			 IntBuffer ib = points.asIntBuffer();
			 int i = 0;
			 while( ib.hasRemaining() ) {
				 d[i] = ib.get();
				 i++;
			 }
		} else {
			 d = new double[points.remaining()/2];
			 ShortBuffer sb = points.asShortBuffer();
			 int i = 0;
			 while( sb.hasRemaining() ) {
				 d[i] = sb.get();
				 i++;
			 }
		}
			
		return d;
	}
	
	// helper method for getting a numeric value out of the procpar text
	private Double lookupNumber(String needle, String haystack) {
		Double value = null;
		
		final String valueText = lookupToken( needle, haystack );
		if( valueText != null) {
			try {
				value = new Double( valueText );
			} catch( NumberFormatException nfe ) {
				Log.log( "Couldn't parse a number out of : " + nfe );
			}
		}
		
		return value;
	}
	
	// helper method for getting string data out of the procpar file
	private String lookupToken( String needle, String haystack ) {
		String value = null;
		
		if( needle != null && !"".equals(needle) && haystack != null ) {
			// an entry is a line starting with the token name, followed by a
			// line holding the value count and the (optionally quoted) value
			final Pattern p = Pattern.compile(
				PluralText.printf(".*\n%s [^\n]*\n(\\d)+ \"?([^\n\"]*)\"?.*", needle.trim()), Pattern.DOTALL );
			final Matcher m = p.matcher( haystack );
			
			if( m.matches() ) {
				// only single valued entries are supported
				final String dimension = m.group( 1 );
				// The count group is (\d)+, so it captures only the last digit; a count such as 11
				// reads as "1" and would be accepted.
				if( "1".equals( dimension ) ) {
					value = m.group(2).trim();
				} else {
					Log.log( "Error while parsing token " + needle + ":" );
					Log.log( "  Can't parse multi valued variables in procpar!" );
				}
			}
		}
		
		if( value == null || "".equals( value ) ) {
			Log.log( "Couldn't find value for token: " + needle );
		}
		
		return value;
	}

}
