/*
 * Exports the processor's current spectrum as a JCAMP-DX text file. The constructor requires a
 * document file and a spectrum. run brackets the work with beginOperation and endOperation under
 * the class name as key, then asks for a destination, confirms overwrite, shows a delay dialog and
 * writes. A cancel or a declined overwrite sets silent, and a failed write also sets silent and
 * shows a warning. writeJCampFile opens a UTF-8 writer and turns any Throwable into a false
 * result, while writeJCampData writes the ## header lines, the compressed X/Y data lines under 80
 * characters, and an END line.
 */
package bratenia.ccma.g.jcamp;

import bratenia.ccma.delaydialog.DelayDialog;
import bratenia.ccma.swing.LoggedOptionPane;
import bratenia.ccma.ui.FileType;
import bratenia.ccma.spectrum.FourierSpectrum;
import bratenia.ccma.spectrum.CalibrationPeak;
import bratenia.ccma.chemistry.CsiExpression;
import bratenia.ccma.desktop.PeakUtils;
import bratenia.ccma.application.BuildInfo;
import bratenia.ccma.processor.Processor;
import bratenia.ccma.processor.ProcessorFrame;
import bratenia.ccma.processor.ProcessorMessages;
import bratenia.ccma.effect.EffectTab;
import bratenia.ccma.document.command.DocumentState.DocumentFile;
import bratenia.ccma.swing.chooser.ConfirmingFileChooser;
import bratenia.ccma.swing.chooser.FileChooserBase;
import bratenia.ccma.ui.FileChooser;
import bratenia.ccma.swing.DelegatingAction;
import bratenia.util.range.DoubleRange;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.command.SimpleCommand;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;
import bratenia.util.Strings;

import lombok.SneakyThrows;

import java.awt.event.ActionListener;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JOptionPane;

import static bratenia.ccma.chemistry.FrequencyUnit.HZ;
import static bratenia.ccma.chemistry.FrequencyUnit.PTS;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.Math.abs;

public final class ExportJCampTask extends SimpleCommand {

  private final Processor window;

  public ExportJCampTask( Processor window ) {
    super(false,false);
    // Both values are checked here so the task cannot be built without them; they are read again
    // from the processor state when writing.
    checkNotNull(window.getProcessorState().getDocumentFile() );
    checkNotNull( window.getProcessorState().getSpectrum());
    this.window = window;
  }

  @Override
  public void run() {
    super.run();
    GraphicsThreads.checkGraphicsThread(false);
    final EffectTab tab = window.getProcessorState();
    final ProcessorFrame frame = window.getWindow();
    // Starting with NULL_DIALOG lets the finally block call close every time, even when no dialog
    // was ever shown.
    DelayDialog dlg = DelayDialog.NULL_DIALOG;
    String key = getClass().getName();
    try {
      // The same key is passed to endOperation in the finally block, so the operation is ended
      // even if choosing or writing throws.
      tab.beginOperation(key);

      Path destination = chooseExportPath();
      if( destination == null ) {
        setSilent( true );
      } else {
        // A declined overwrite makes the task silent, which skips the write below.
        setSilent( !FileChooserBase.confirmOverwrite(frame, destination) );
      }

      if( !isSilent() ) {
        dlg = DelayDialog.show(
            ProcessorMessages.exportJCampDelayDialogText$,
            window.getWindow() );

        boolean success = writeJCampFile( destination );

        // A failed write is marked silent as well as reported with a warning dialog.
        if( !success ) {
          setSilent( true );
          LoggedOptionPane.message(
              window.getWindow(),
              ProcessorMessages.exportJCampFailureDialogText$,
              ProcessorMessages.exportJCampFailureDialogTitle$,
              JOptionPane.WARNING_MESSAGE );
        }
      }
    } finally {
      tab.endOperation(key);
      dlg.close();
    }
  }

  private Path chooseExportPath() {
    DocumentFile df = window.getProcessorState().getDocumentFile();

    Path[] paths = new JCampFileChooser(
        PathUtil.getBaseName(df.getPath()).toString() )
        .choose(window.getWindow());

    // Only a single chosen path counts; an empty result or several paths are treated as a cancel.
    return paths.length == 1 ? paths[0] : null ;
  }


  /**
   * @return true if the file is successfully written
   */
  private boolean writeJCampFile( Path destination ) {
    checkNotNull( destination );
    final FourierSpectrum spc = window.getProcessorState().getSpectrum();
    checkNotNull(spc);
    DocumentFile df = window.getProcessorState().getDocumentFile();
    checkNotNull(df);
    boolean saved = true;
    // Try-with-resources closes the writer even when writing throws; because writeJCampData uses
    // SneakyThrows, its IOExceptions reach this catch, which logs them and returns false.
    try (Writer out = Files.newBufferedWriter( destination, StandardCharsets.UTF_8 )){
      writeJCampData( out, spc, df.getPath() );
    } catch( Throwable t ) {
      Log.logException( t );
      saved = false;
    }
    return saved;
  }

  /**
   * Exports the JCamp data to the writer.
   * @param out send output here (not null)
   * @param spectrum that will be converted (not null)
   * @param filePath path of the document, used for the title
   */
  @SneakyThrows
  private static void writeJCampData( Writer out, FourierSpectrum spectrum, Path filePath ) {
    checkNotNull(out);
    checkNotNull(spectrum);

    // Frequency data is computed on demand when the spectrum has none yet.
    if (spectrum.getFrequencyData() == null) {
      spectrum.recalculate( false, true );
    }

    final double[] data = spectrum.getFrequencyData();
    final int npts = data.length;
    // X runs in Hz from point 0 to point npts-1, so deltaX is the even spacing; for example, 4
    // points from 0 to 300 Hz give deltaX 100.
    final double firstX = spectrum.convertScale( PTS, HZ, 0.0 ) ;
    final double lastX = spectrum.convertScale( PTS, HZ, npts - 1 );
    final double deltaX = (lastX-firstX)/(npts-1);
    final DoubleRange range = PeakUtils.rangeOf( data, -1, -1 );

    final CalibrationPeak calib = spectrum.getCalibPeak();
    // YFACTOR maps the larger magnitude of the two range bounds to 32768; with a range of -500 to
    // 2000 it is 2000/32768, so a point of 2000 is written as 32768.
    final double yFactor = Math.max( abs( range.getLower().doubleValue() ),
                                     abs( range.getUpper().doubleValue() ) )
                            / 32768.0 ;
    // For example, a spectral width of 5000 over 1000 points gives an XFACTOR of 5.
    final double xFactor = spectrum.getSpecWidth()  / npts ;

    //Remove path and extension
    final String title = PathUtil.stripExtension(PathUtil.getBaseName(filePath)).toString();


    writeHeaderLine( out, "TITLE", title );
    writeHeaderLine( out, "JCAMP-DX", "5.01 $$ " + BuildInfo.getFullDescription() );

    writeHeaderLine( out, "DATA TYPE",           "NMR SPECTRUM" );
    writeHeaderLine( out, "DATA CLASS",          "XYDATA" );
    writeHeaderLine( out, "ORIGIN",               "Spectrosoft NMR Spectrum File: " + title );
    writeHeaderLine( out, "OWNER",                "n/a" );
    writeHeaderLine( out, ".OBSERVE FREQUENCY",   spectrum.getSpecFreq() + "" );
    writeHeaderLine( out, "XUNITS",               "HZ" );
    writeHeaderLine( out, "YUNITS",               "ARBITRARY" );
    writeHeaderLine( out, "FIRSTX",               firstX + "" );
    writeHeaderLine( out, "LASTX",                lastX + "" );
    writeHeaderLine( out, "XFACTOR",              xFactor + "" );
    writeHeaderLine( out, "YFACTOR",              yFactor + "" );
    writeHeaderLine( out, "FIRSTY",               data[0] + "" );
    writeHeaderLine( out, "DELTAX",               deltaX + "" );
    writeHeaderLine( out, "NPOINTS",              npts + "" );

    final CsiExpression nucleus = calib.getNucleus();
    // An enabled nucleus is written as an EXTERNAL reference with an Unknown compound; otherwise
    // it is INTERNAL with the nucleus's compound name.
    final String refType   = nucleus.isEnabled() ? "EXTERNAL" : "INTERNAL";
    final String refCompound = nucleus.isEnabled() ? "Unknown" : nucleus.getCompoundName();
    final double refConc   = calib.getPosition();

    final double refAb     = nucleus.phAbsorbance( spectrum.getPhase() );
    writeHeaderLine( out, ".SHIFT REFERENCE",
                     "(" + refType + ", " + refCompound +
                     ", " + refConc + ", " + refAb + ")");

    writeHeaderLine( out, "XYDATA", "(X++(Y..Y))" );

    // write data
    final int lineBreak = 80;
    final String lineEnd = "\r\n";

    // ix is firstX in XFACTOR units, truncated toward zero, and each data line starts with ix
    // minus the index of its first point; for example, firstX 100 and xFactor 5 give ix 20, so a
    // line starting at point 12 begins with 8.
    final int ix = (int) (firstX / xFactor);
    StringBuffer line = new StringBuffer( lineBreak );
    String chunk;
    for( int i = 0; i < data.length; i++ ) {
      if( line.length() == 0 ) {
        line.append( (ix - i) + "" );
      }

      // Each Y value is divided by YFACTOR and truncated to an int.
      int y = (int) (data[i] / yFactor);
      chunk = " " + y;

      // A chunk is added only while the line plus the chunk plus CRLF stays under 80 characters;
      // otherwise the line is flushed and i-- retries the same point on a new line, which begins
      // with its own X value.
      if (line.length() + chunk.length() + lineEnd.length() >= lineBreak) {
        // line is full: write it and handle this point again on a new line
        line.append( lineEnd );
        out.write( line.toString() );
        line.setLength( 0 );
        i--;
      } else {
        line.append( chunk );
      }
    }

    // The last, partly filled line is flushed before the END record.
    if (line.length() != 0) {
      line.append( lineEnd );
      out.write( line.toString() );
    }

    writeHeaderLine( out, "END", "" );
  }

  @SneakyThrows
  private static void writeHeaderLine(
      Writer out, String key, String value ) {
    // Each record is written as "##KEY=value" with CRLF and the key upper-cased, e.g.
    // "##NPOINTS=1024".
    checkArgument( !Strings.isBlank( key ) );
    checkNotNull(value);
    checkNotNull(out);

    out.write( "##" );
    out.write( key.toUpperCase() );
    out.write( '=' );
    out.write( value );
    out.write( "\r\n" );
  }

  private final class JCampFileChooser extends FileChooserBase{
    private String baseName;

    public JCampFileChooser(String baseName){
      checkNotNull(baseName);
      this.baseName = baseName;
    }

    @Override
    protected ConfirmingFileChooser createChooser() {
        final ConfirmingFileChooser chooser =
        FileChooser.saveFileChooser( window.getSavePersister() );
        // The default name is the document's base name, sanitised with '_' and given the .jdx
        // extension, placed in the chooser's current directory.
        chooser.setSelectedPath(
            chooser.getCurrentPath().resolve(
                PathUtil.changeExtension(
                    PathUtil.sanitizeFileName(baseName,'_'), ".jdx",
                    FileType.CNX.getExtension() ) ) );
        chooser.setDialogTitle(ProcessorMessages.exportJCampFileChooserTitle$);
        chooser.setApproveButtonText(ProcessorMessages.exportJCampFileChooserOkButtonText$);
        return chooser;
    }
  }

  public static class ExportJCampAction extends DelegatingAction {
    public ExportJCampAction( ActionListener controller ) {
      super( controller );
      name = ProcessorMessages.exportJCampActionName$;
      actionCommandKey = "export-jcamp-command";
      iconName = "/graphics/icons/processor/24x24/export.jcamp.png";
      applyPending();
    }
  }


}
