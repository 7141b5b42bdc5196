package bratenia.ccma.autophase;

import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.chemistry.PHValue;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.util.range.DoubleRange;

import com.google.common.base.Preconditions;

/**
 * Finds the range of points in the given spectrum that covers the
 * region around the water peak.
 */
public final class PeakRangeFinder
{
   /**
    * Finds the range of points in the given spectrum that covers the
    * water peak.
    * 
    * @param spectrum is the spectrum to investigate.
    * @param useCalibration if true then use the spectrum's calibration peak
    *                       to locate the water peak;
    *                       otherwise assume the water peak is at the midpoint.
    * 
    * @return the range of points to target in the spectrum; 
    *          is never null.
    */
   public static final DoubleRange findPeakRange(final FourierSpectrum spectrum,
                                                 final boolean useCalibration)
   {
      // Both the spectrometer frequency and the sweep width must exceed 1.0, because later steps
      // divide by the width and scale by points per ppm.
      Preconditions.checkNotNull(spectrum);
      final double mhz   = spectrum.getSpecFreq();
      final double width = spectrum.getSpecWidth();
      final double[] data = spectrum.getFrequencyData();
      Preconditions.checkArgument(mhz   > 1.0);
      Preconditions.checkArgument(width > 1.0);
      Preconditions.checkNotNull(data);
      Preconditions.checkArgument(data.length > 2);
      
      int peakCenter;
      if(useCalibration)
      {
         // Find the calibration peak center
         final CalibrationPeak calib = spectrum.getCalibPeak();
         final double calibPos = calib.getPosition();
         final double calibShift = calib.getNucleus().getShift(PHValue.DEFAULT);
         // Offset in ppm from the calibration peak to water at 298 K. For example,
         // waterShift(298.0) is 4.742 + (-2)(-0.0119) = 4.7658, so a calibrant at 0.0 ppm gives a
         // delta of 4.7658.
         final double shiftDelta = waterShift(298.0) - calibShift;
         
         // Convert from ppm to points using the shift specified by the calibration
         final double cPts = calibPos - shiftDelta * data.length * mhz / width;
         peakCenter = (int)Math.round(cPts);
      }
      else
      {
         // We'll have to use the center point of the spectrum as our best guess
         peakCenter = data.length / 2;
      }
      
      // Near and far search limits around the peak center, in points
      final double ptsPerSigma = data.length / width;
      final double sigLo  = 75.0 * ptsPerSigma;
      final double sigHi  = 125.0 * ptsPerSigma;
      final int lowNear   = peakCenter - (int)sigLo;
      final int highNear  = peakCenter + (int)sigLo;
      final int lowFar    = peakCenter - (int)sigHi;
      final int highFar   = peakCenter + (int)sigHi;
      
      // Make sure our test values are in range
      final int lowFarChecked   = Math.min(data.length - 1, Math.max(0, lowFar));
      final int lowNearChecked  = Math.min(data.length - 1, Math.max(0, lowNear));
      final int highFarChecked  = Math.min(data.length - 1, Math.max(0, highFar));
      final int highNearChecked = Math.min(data.length - 1, Math.max(0, highNear));
      
      // Walk outward while the data exceeds the noise threshold
      int firstGood = lowNearChecked;
      int lastGood  = highNearChecked;
      final double threshold = 15.0 * PeakUtils.estimateNoise(spectrum);
      DoubleRange peakRange = null;
      // The outward walk is skipped when the near limit is already clamped onto the far one, so
      // the range then stays at the near limits.
      if(firstGood > lowFarChecked)
      {
         // If the peak is a doublet or very wide then this may choose a boundary
         while(Math.abs(data[firstGood]) > threshold &&
               firstGood > lowFarChecked && firstGood > 0)
         {
            --firstGood;
         }
      }
      if(lastGood < highFarChecked)
      {
         // If the peak is very wide then this may choose a boundary
         while(Math.abs(data[lastGood]) > threshold &&
               lastGood < highFarChecked && lastGood < data.length - 1)
         {
            ++lastGood;
         }
      }
      
      // Create the result
      peakRange = new DoubleRange(firstGood, lastGood);
      return peakRange;
   }
   
   /**
    * Calculates the position of the water peak (in ppm) at the given 
    * temperature.
    * 
    * @param temp is the temperature in kelvin.
    * @return the position of the water peak at the given temperature
    *          (in ppm).
    */
   private static final double waterShift(final double temp)
   {
      // This is a linear temperature model. Each kelvin above 300 moves the water peak 0.0119 ppm
      // upfield.
      final double base    = 4.742;    // at 300 Kelvin
      final double ks      = -0.0119;  // per Kelvin
      return base + (temp - 300.0) * ks;
   }
}
