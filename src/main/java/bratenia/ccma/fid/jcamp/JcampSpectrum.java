/*
 * Parses a JCAMP-DX NMR file, either a free induction decay or a frequency spectrum, into header
 * values and point tables, then turns them into complex points for the rest of the application.
 * The constructor reads the file line by line. parseLine sorts each line into a labeled record or
 * a continuation of the last label, and handleLabel sends it to a parse method that fills the
 * instance fields. Later records depend on earlier ones: DATA TYPE sets the FID flag that DATA
 * CLASS, VAR_NAME and the table checks read, and header values must come before the data table
 * that captures them. Any parse method can set the ERROR state, which stops the read loop.
 * getDataPoints then builds points from the collected tables: FID points go with the Bruker values
 * to BrukerPhaseTables.correctPhase, and spectra are reordered and passed through an inverse
 * transform or FidTransforms.
 */
package bratenia.ccma.fid.jcamp;

import bratenia.ccma.effects.Phasing;
import bratenia.ccma.desktop.FidTransforms;
import bratenia.ccma.converter.filetype.FileType;
import bratenia.ccma.converter.filetype.ProcessingOptionsPanel;
import bratenia.ccma.converter.filetype.SpectrumFile;
import bratenia.ccma.converter.bruker.BrukerPhaseTables;
import bratenia.math.ComplexNumber;
import bratenia.math.NumericUtils;
import bratenia.math.RadixTwoFft;
import bratenia.util.DateUtils;
import bratenia.util.command.GraphicsThreads;
import bratenia.util.file.PathUtil;
import bratenia.util.log.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads JCAMP-DX NMR FID and spectrum files, supporting the AFFN and ASDF data forms.
 */
public final class JcampSpectrum extends SpectrumFile {

    /**
     * Splits a labeled line such as "##NPOINTS= 4096" into three groups: group 1 is the label text
     * between ## and the first equals sign, group 2 is the value up to any \x24 character, and
     * group 3 is an optional trailing comment that starts with two \x24 characters and is dropped.
     */
    private static final Pattern LABELED_LINE_PATTERN = Pattern.compile("^##(.*?)=\\s*([^\\x24]*)(\\x24\\x24.*)?$");
    /**
     * Matches a continuation line; group 1 is the text before an optional comment starting with
     * two \x24 characters. A line with a single \x24 before any such pair matches neither this
     * pattern nor the labeled one.
     */
    private static final Pattern PLAIN_LINE_PATTERN = Pattern.compile("^([^\\x24]*)(\\x24\\x24.*)?$");
    /**
     * Both unset markers are null, so comparing a field with them by reference is a null test, as
     * in getSpectralWidth and buildFidSpectrum.
     */
    private static final String UNSET_STRING = null;
    private static final Double UNSET_DOUBLE = null;
    /**
     * NEW_LDR means the last line read began a labeled record, IN_LDR means it continued that
     * record, and ERROR means a check failed and parse stops reading.
     */
    private enum ParseState { NEW_LDR, IN_LDR, ERROR }

    /**
     * parseLine sets this before each dispatch, and the checks set it to ERROR. handleLabel uses
     * NEW_LDR versus IN_LDR to tell a data table header from its data lines.
     */
    private ParseState _parseState = ParseState.NEW_LDR;

    /**
     * Stays -1 until .OBSERVE FREQUENCY is read. getMagnetFrequency returns it unchanged, so a ppm
     * spectral width and the zero-Hz ratio carry the -1 when it is missing.
     */
    private double _observeFrequency = -1;
    /** The pulse sequence (.PULSE SEQUENCE), or the placeholder when the file names none. */
    private String nucleus = PLACEHOLDER_TEXT;
    /**
     * True after DATA TYPE names an NMR FID. The later checks read it, so DATA TYPE must come
     * before DATA CLASS, VAR_NAME and the data tables. isComplex also reports it.
     */
    private boolean _fid = false;
    /**
     * Set by DATA CLASS. NTUPLES sub-records are rejected unless it is true, and XYDATA tables
     * unless it is false.
     */
    private boolean _ntuples = false;

    /**
     * VAR_NAME entries in file order. The SYMBOL, VAR_FORM, VAR_DIM, UNITS, FIRST, LAST and FACTOR
     * lists are all read by position against this array.
     */
    private String[] _varNames = null;
    /**
     * Symbols for the axis, real and imaginary columns, taken from SYMBOL. parseDataTable builds
     * the table headers it expects from them.
     */
    private String _xSymbol = null, _realSymbol = null, _imagSymbol = null;

    /**
     * Turned on by an NTUPLES record naming an NMR type or by an XYDATA header, and off by END
     * NTUPLES. NTUPLES sub-records and data lines are ignored while it is false.
     */
    private boolean _ntuplesActive = false;
    /**
     * At most one of these two is true while a table is being read, and appendData sends data
     * lines to the matching parser. PAGE clears both.
     */
    private boolean _realDataActive = false;
    private boolean _imagDataActive = false;

    /**
     * POSITIVE_INFINITY marks the axis start and end as unread. They come from FIRSTX and LASTX,
     * or from the axis entries of FIRST and LAST.
     */
    private double _firstX = Double.POSITIVE_INFINITY;
    private double _lastX = Double.POSITIVE_INFINITY;
    /**
     * Lowercased axis unit such as "hz", "ppm" or "seconds", set by XUNITS or UNITS.
     */
    private String _xUnits = UNSET_STRING;

    /**
     * These stay -1 until their records are read. _date holds what DateUtils.parseDateToMillis
     * returns, and _temperature is in Kelvin once set.
     */
    private long _date = -1;
    private double _averages = -1;
    private double _temperature = -1;
    private int _numPoints = -1;
    private int _zeroFill = -1;

    /**
     * Axis and value multipliers, 1 when absent. Each JcampPointParser receives the factors
     * current at the moment its table header is read.
     */
    private double _xFactor = 1.;
    private double _yFactor = 1.;
    /**
     * Per-column factors from the NTUPLES FACTOR record; parseFactor resets all four to 1 before
     * reading it.
     */
    private double _realFactor = 1., _imagFactor = 1.;
    /**
     * Phase angles in degrees from .PHASE 0 and .PHASE 1. Any non-zero value selects the
     * phase-rotation path in buildComplexSpectrum.
     */
    private double _phase0 = 0, _phase1 = 0;

    /**
     * Taken from the third and fourth fields of .SHIFT REFERENCE, and infinity when unread.
     * getZeroHzRatio uses them only when both are set.
     */
    private double _shiftReference = Double.POSITIVE_INFINITY;
    private double _aqMod = Double.POSITIVE_INFINITY;
    /**
     * Bruker values, null until set by the $ records. All six are passed together to
     * BrukerPhaseTables.correctPhase for FIDs.
     */
    private Double _digMod = UNSET_DOUBLE;
    private Double _dqdMode = UNSET_DOUBLE;
    private Double _grpDly = UNSET_DOUBLE;
    private Double _decim = UNSET_DOUBLE;
    private Double _dspFvs = UNSET_DOUBLE;
    private Double _dspFvsValue = UNSET_DOUBLE;

    /**The REAL FREQUENCY or TIME data. */
    private JcampPointParser _realData = null;

    /**The IMAG SPECTRUM or FID data. */
    private JcampPointParser _imagData = null;

    /**
     * Create a new JcampSpectrum object from a file.
     *
     * @param path The JCAMP file.
     */
    public JcampSpectrum( Path path )  {
        // isSupportedFile rejects null, missing or non-regular paths and any extension outside the four
        // JCAMP ones, throwing IllegalArgumentException before any I/O.
        Preconditions.checkArgument(isSupportedFile(path));
        GraphicsThreads.checkGraphicsThread(false);
        // Parse problems are logged and end the read early instead of throwing, so a constructed
        // object may hold only part of the file, and its getters fall back to unset results such
        // as -1 or null. A malformed number in VAR_DIM, FIRST, LAST or FACTOR behaves differently.
        // Those records call Integer.parseInt or Double.parseDouble directly, and nothing in this
        // class catches the NumberFormatException, so it leaves the constructor.
        parse(path);
    }

    /**
     * Checks that the path is an existing regular file with a JCAMP extension.
     */
    public static final boolean isSupportedFile(Path path)
    {
        boolean readable = false;
        // The null test must run before Files.exists, and a directory with a JCAMP-like name fails
        // isRegularFile.
        if (path != null && Files.exists(path) && Files.isRegularFile(path)) {
            String extension = PathUtil.getExtension(path);
            // The extension from PathUtil is compared with equals against the four suffixes, dot
            // included, so any other suffix leaves readable false.
            readable = ".jdx".equals(extension) || ".jcm".equals(extension) || ".dx".equals(extension) || ".dx1".equals(extension);
        }
        return readable;
    }

    /**
     * Returns a new JcampOptions panel on each call, for loading spectra.
     */
    public static final ProcessingOptionsPanel newSpectrumLoader()
    {
        return new JcampOptions();
    }

    /**
     * Returns a new JcampFidOptions panel on each call, for loading FIDs.
     */
    public static final ProcessingOptionsPanel newFidLoader()
    {
        return new JcampFidOptions();
    }

    /**
     * Scans the labeled lines of a file to tell a JCAMP FID from a JCAMP spectrum.
     *
     * @return The file type, or null if it cannot be determined.
     */
    public static final FileType detectFormat(Path path)
    {
        // Opens its own reader, separate from parse, and stops at the first record that settles
        // the type. Try-with-resources closes it on every return.
        try (BufferedReader reader = PathUtil.openReader(path, StandardCharsets.UTF_8)) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String trimmed = line.trim();
                // Only labeled lines are examined; blank and data lines are skipped without
                // matching.
                if (!"".equals(trimmed) && trimmed.startsWith("##")) {
                    Matcher matcher = LABELED_LINE_PATTERN.matcher(trimmed);
                    if (matcher.matches()) {
                        // Labels are normalized as in parseLine, so "JCAMP-DX", "DATA TYPE" and "X
                        // UNITS" become "jcampdx", "datatype" and "xunits".
                        String label = normalizeLabel(matcher.group(1));
                        // Lowercased here, so the xunits test below matches "HZ" as well as "hz".
                        String value = matcher.group(2).trim().toLowerCase();
                        if (label.equals("jcampdx")) {
                            double version = -1;
                            try {
                                // Group 2 is not optional in the pattern, so after a match value
                                // is never null here.
                                if (value != null) {
                                    // A non-numeric version leaves version at -1.
                                    // isSupportedVersion rejects that, so the file is reported as
                                    // unknown after both log lines.
                                    version = Double.parseDouble(value);
                                }
                            } catch (NumberFormatException numberFormatException) {
                                Log.log("ERROR: JCAMP-DX non-numeric version: " + value);
                            }
                            // An out-of-range version ends the scan at once with null, even if a
                            // DATA TYPE follows.
                            if (!isSupportedVersion(version)) {
                                Log.log("ERROR: Unsupported JCAMP version: " + value);
                                return null;
                            }
                        } else if (label.equals("datatype")) {
                            // The first DATA TYPE decides the result: "NMR FID" gives JCAMP_FID,
                            // "NMR SPECTRUM" gives JCAMP, and anything else gives null.
                            Boolean fid = parseFidFlag(value);
                            if (fid == null) {
                                return null;
                            }
                            if (fid) {
                                return FileType.JCAMP_FID;
                            }
                            return FileType.JCAMP;
                        } else if (label.equals("xunits") && "hz".equalsIgnoreCase(value)) {
                            // If no DATA TYPE came earlier, an XUNITS of HZ is enough to mark the
                            // file as a spectrum.
                            return FileType.JCAMP;
                        }
                    }
                }
            }
        } catch (IOException x) {
            // A read error is logged and falls through to the null result.
            Log.logException(x);
        }
        // Reached when the file ends without a deciding record.
        return null;
    }

    /**
     * Returns the sweep width in Hz, or -1 when it can't be derived. For an FID the time axis must
     * be in seconds, with NPOINTS, FIRST and LAST all set. The width is then the point count over
     * the acquisition span, so 1024 points from 0 to 0.1 s give 10240. For a spectrum the Hz or
     * ppm axis range is used, with ppm scaled by the observe frequency.
     */
    @Override
    public double getSpectralWidth()
    {
        double start = -1;

        if (_fid) {
          // For FIDs, _xUnits comes from parseUnits, which accepts only SECONDS and stores it
          // lowercased.
          if ((_xUnits != UNSET_STRING) && ( "seconds".equalsIgnoreCase(_xUnits))) {
            if (( _numPoints != -1 ) && ( _firstX != Double.POSITIVE_INFINITY ) && ( _lastX != Double.POSITIVE_INFINITY ))
            {
                double spectralWindow = _lastX - _firstX;
                // A zero span does not throw: it gives an infinite width, or NaN when the point
                // count is also zero.
                start = _numPoints/spectralWindow;
            }
          }
        }
        else {
          // Only these exact lowercase spellings count. XUNITS and UNITS both store lowercased
          // tokens, so "HZ" in the file matches.
          boolean isHz = ("hz".equals(_xUnits) || "hertz".equals(_xUnits) || "htz".equals(_xUnits));
          boolean isPPM = "ppm".equals(_xUnits);

          // If either end is unread, the range is unknown whatever the units are.
          if ((_firstX == Double.POSITIVE_INFINITY) || (_lastX == Double.POSITIVE_INFINITY)) {
            start = -1; // unknown
          } else if (isHz || isPPM) {
            // FIRSTX and LASTX are the first and the last point, so the width holds one point
            // more than their distance: 4096 points from 7200 to 1.76 Hz give 7200.
            final double pointsPerInterval = _numPoints > 1 ? _numPoints / (_numPoints - 1.0) : 1.0;
            if (isHz) {
              // Math.abs makes the width the same whether the axis runs up or down.
              start = Math.abs(_firstX - _lastX) * pointsPerInterval;
            }
            else {
              assert (isPPM);
              // In ppm the range is scaled by the observe frequency. For example, 12 ppm at 600
              // MHz gives 7200. If no frequency was read, getMagnetFrequency returns -1 and so does this.
              start = Math.abs(_firstX - _lastX) * pointsPerInterval * getMagnetFrequency();
            }
          } else {
            // Any other unit, such as "1/cm", is logged on every call and gives -1.
            start = -1;
            Log.log("Couldn't use x-axis unit type: " + _xUnits);
          }
        }

        return start;
    }

    /**
     * Returns -1 when no .OBSERVE FREQUENCY was read.
     */
    @Override
    public double getMagnetFrequency()
    {
        return _observeFrequency;
    }

    /**
     * Returns -1 when no DATE was read or DateUtils could not convert it.
     */
    @Override
    public long getTimestamp()
    {
        return _date;
    }

    @Override
    public String getPulseSequence()
    {
        return nucleus;
    }

    /**
     * Rounds the .AVERAGES value, so 15.6 gives 16; an unread value gives -1.
     */
    @Override
    public int getTransientCount() {
        return (int) Math.round(_averages);
    }

    /**
     * Returns -1 when no TEMPERATURE was read; otherwise the file value plus 273.15.
     */
    @Override
    public double getTemperature() {
        // already stored in Kelvin
        return _temperature;
    }

    /**
     * No first delay is read from the file, so this is always -1.
     */
    @Override
    public double getFirstDelay() {
        return -1;
    }

    /**
     * Always empty; TITLE is not among the labels handleLabel dispatches.
     */
    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Returns the distance from the highest axis value down to 0 Hz, divided by the spectral
     * width. Gives Double.MAX_VALUE for FIDs and whenever neither branch below assigns a value.
     */
    @Override
    public double getZeroHzRatio()
    {
        Double increment = Double.MAX_VALUE;

        if ( ! _fid)
        {
          // The .SHIFT REFERENCE branch wins when both its fields parsed; the + 1 restores the
          // point number decremented in parseShiftReference. Example: fields "A, B, 1, 7.26" give
          // _shiftReference 0 and _aqMod 7.26. At 400 MHz with a width of 8000 Hz and 16384
          // points, the result is (2904 + 1 * 8000 / 16384) / 8000, about 0.36306.
          if ((_shiftReference != Double.POSITIVE_INFINITY) &&
                  (_aqMod != Double.POSITIVE_INFINITY)) {
              double rightPPM = _aqMod * getMagnetFrequency();
              // getSpectralWidth needs to know what the x-units are
              increment = (rightPPM + (_shiftReference + 1) * getSpectralWidth() / _numPoints) /
                      getSpectralWidth();
          } else if ((_firstX != 0) && (_lastX != 0)) {
              // Otherwise the larger of FIRSTX and LASTX, in Hz, is divided by the width. A ppm
              // axis from 12 to -0.5 at 600 MHz with many points gives about 7200 / 7500 = 0.96.
              if ("ppm".equals(_xUnits)) {
                increment = (_firstX > _lastX ? _firstX : _lastX) * getMagnetFrequency() / getSpectralWidth();
              }
              else if (("hz".equals(_xUnits) || "hertz".equals(_xUnits))) {
                // Hz axes use the same rule without the frequency scaling.
                increment = (_firstX > _lastX ? _firstX : _lastX) / getSpectralWidth();
              }
          }
        }

        return increment;
    }

    /**
     * FIDs and spectra take separate build paths. Either may log and return null when its tables
     * are incomplete.
     */
    @Override
    public ComplexNumber[] getDataPoints()
    {
        ComplexNumber[] points;
        if (_fid)
            points = buildFidSpectrum();
        else
            points = buildSpectrum();
        return points;
    }

    /**
     * True only for files whose DATA TYPE named an NMR FID.
     */
    @Override
    public boolean isComplex() {
        return _fid;
    }

    /**
     * No parameters are exposed; each call returns a new empty list.
     */
    @Override
    public List getParameters() {
        return Lists.newArrayList();
    }


//-------------------------------------------------------------------------------------------------------------
    /**
     * This method does the work of parsing the jcamp data.
     *
     * @param path The Jcamp file.
     */
    private void parse( Path path )
    {
        // Holds the label of the last labeled line across iterations, so continuation lines are
        // credited to it.
        String labeledLabel = null;

        // Reads as UTF-8; try-with-resources closes the reader even when the loop stops early.
        try (BufferedReader inputReader = PathUtil.openReader( path, StandardCharsets.UTF_8 )) {
            // The loop also ends as soon as any handler sets ERROR, so records after the first
            // failure are never seen.
            for ( String line = inputReader.readLine(); ((line != null) && (_parseState != ParseState.ERROR)); line = inputReader.readLine() ) {
                labeledLabel = parseLine( line, labeledLabel );
            }
        } catch ( IOException x ) {
            // An I/O error is only logged; fields parsed before it keep their values.
            Log.logException( x );
        }
    }


    /**
     * Sorts one line, passes its value to handleLabel, and returns the label that following
     * continuation lines belong to. A labeled line returns its new label; any other line returns
     * the one passed in. Blank lines change nothing.
     */
    private String parseLine( String line, String labeledLabel )
    {
        String currentLabeledLabel = labeledLabel;

        // A null line is treated like a blank one.
        String trimmed = (line == null) ? "" : line.trim();
        if ( ! "".equals(trimmed)) {

            // Each handled case leaves the block with break, so falling out the bottom means
            // neither pattern matched.
            LINE_NOT_UNDERSTOOD: {
                // parse stops reading once ERROR is set, so this test does not trigger when called
                // from there.
                if ( _parseState == ParseState.ERROR )
                    break LINE_NOT_UNDERSTOOD;

                Matcher matcher = null;
                matcher = LABELED_LINE_PATTERN.matcher( trimmed );
                if ( matcher.matches() ) {
                    // Set before dispatch, so handleLabel sees NEW_LDR and treats an XYDATA or
                    // DATA TABLE value as a table header.
                    _parseState = ParseState.NEW_LDR;
                    currentLabeledLabel = normalizeLabel(matcher.group(1));
                    // The value after the equals sign, with any trailing comment already cut off
                    // by the pattern.
                    String param = matcher.group(2).trim();
                    handleLabel( currentLabeledLabel, param );
                    break LINE_NOT_UNDERSTOOD;
                }

                matcher = PLAIN_LINE_PATTERN.matcher( trimmed );
                if ( matcher.matches() ) {
                    // IN_LDR makes a dispatch under XYDATA or DATA TABLE route the line to
                    // appendData as data.
                    _parseState = ParseState.IN_LDR;
                    // A line holding only a comment trims to empty and is skipped.
                    String trimmedLine = matcher.group(1).trim();
                    if ( trimmedLine.length() != 0 ) {
                        // Dispatched under the label carried from earlier lines. If no labeled
                        // line came first, that label is null and handleLabel throws
                        // IllegalArgumentException, which nothing here catches.
                        handleLabel( labeledLabel, trimmedLine );
                    }
                    break LINE_NOT_UNDERSTOOD;
                }

                // The line is warned about and skipped; the parse state stays as it was.
                Log.log( "Warning: JCampData found Illegal Line in JCAMP file:" );
                Log.log( "   \"" + line + "\"" );
            }
        }

        return currentLabeledLabel;
    }

    /**
     * Lowercases and removes underscores, slashes, backslashes, hyphens and whitespace, keeping
     * dots and dollar signs. So ".SHIFT REFERENCE" becomes ".shiftreference" and "VAR_NAME"
     * becomes "varname". Null stays null.
     */
    static String normalizeLabel(String labeledLine) {
        String normalized = null;
        if (labeledLine != null) {
          normalized = labeledLine.toLowerCase().replaceAll("[_/\\\\\\-\\s]", "");
        }
        return normalized;
    }

    /**
     * Sends one normalized label and its value to the matching parse method; unlisted labels are
     * ignored. Many parsers read fields set by earlier ones, so the order of records in the file
     * decides what is accepted. For example, DATA TYPE must come before DATA CLASS, and NPOINTS,
     * FIRSTX and LASTX before XYDATA.
     */
    private void handleLabel( String label, String theData )
    {
        // Both arguments come from pattern groups that always exist. The exception is a null
        // label, when a continuation line comes before any labeled line.
        if ((label == null) || (theData == null)) {
            throw new IllegalArgumentException();
        }

        // JCAMP-DX header

        if ("jcampdx".equals(label))
            checkVersion(theData);
        else if ("datatype".equals(label))
            parseDataType(theData);
        else if ("dataclass".equals(label))
            parseDataClass(theData);
        else if ("date".equals(label))
            parseDate(theData);
        else if ("temperature".equals(label))
            parseTemperature(theData);

        // Varied parameters (mostly descriptive)

        else if (".observefrequency".equals(label))
            parseObserveFrequency(theData);
        else if (".pulsesequence".equals(label))
            nucleus = theData.trim();
        else if (".averages".equals(label))
            parseAverages(theData);
        else if (".acquisitionmode".equals(label))
            parseAcquisitionMode(theData);

        else if (".zero fill".equals(label)) {
            parseZeroFill(theData);
        }
        else if (".phase0".equals(label))
            parsePhase0(theData);
        else if (".phase1".equals(label))
            parsePhase1(theData);


        // Independent variable X--Y data
        else if ("npoints".equals(label))
            parseNumPoints(theData);
        else if ("firstx".equals(label))
            parseFirstX(theData);
        else if ("lastx".equals(label))
            parseLastX(theData);
        else if ("xunits".equals(label))
            parseXUnits(theData);
        else if ("xfactor".equals(label))
            parseXFactor(theData);
        else if ("yfactor".equals(label))
            parseYFactor(theData);
        else if ("xydata".equals(label)) {
            // NEW_LDR means this is the ##XYDATA line itself, whose value names the table form;
            // IN_LDR means one of the data lines after it.
            if (_parseState == ParseState.NEW_LDR)
                parseXyData(theData);
            else if (_parseState == ParseState.IN_LDR)
                appendData(theData);
        }


        // NTUPLES blocks
        else if ("datatable".equals(label)) {
            // Split the same way as XYDATA: the header line picks the column, and the lines after
            // it carry its points.
            if (_parseState == ParseState.NEW_LDR)
                parseDataTable(theData);
            else if (_parseState == ParseState.IN_LDR)
                appendData(theData);
        }

        else if ("ntuples".equals(label))
            parseNtuples(theData);
        else if ("endntuples".equals(label))
            parseEndNtuples(theData);
        else if ("varname".equals(label))
            parseVarName(theData);
        else if ("symbol".equals(label))
            parseSymbol(theData);
        else if ("varform".equals(label))
            parseVarForm(theData);
        else if ("vardim".equals(label))
            parseVarDim(theData);
        else if ("units".equals(label))
            parseUnits(theData);
        else if ("first".equals(label))
            parseFirst(theData);
        else if ("last".equals(label))
            parseLast(theData);
        else if ("factor".equals(label))
            parseFactor(theData);
        else if ("page".equals(label))
            parsePage(theData);
        else if (".shiftreference".equals(label)) {
            parseShiftReference(theData);
        }

        // Bruker parameters

        else if ("$aqmod".equals(label)) {
            parseAqMod(theData);
        }
        else if ("$digmod".equals(label)) {
            parseDigMod(theData);
        }
        else if ("$dqdmode".equals(label)) {
            parseDqdMode(theData);
        }
        else if ("$grpdly".equals(label)) {
            parseGrpDly(theData);
        }
        else if ("$decim".equals(label)) {
            parseDecim(theData);
        }
        else if ("$dspfvs".equals(label)) {
            parseDspFvs(theData);
        }
    }

    /**
     * Reads the shift reference and offset from the third and fourth of four comma-separated fields.
     * @param theData
     */
    private void parseShiftReference(String theData) {
        // Guava throws NullPointerException here for a null value, where the other parsers throw
        // IllegalArgumentException.
        Preconditions.checkNotNull(theData);

        // Fields are split at commas plus any following spaces. A value with other than four
        // fields is ignored, and both fields stay unset.
        String[] p = theData.split(",\\s*");
        if (p.length == 4) {
            // An unparsable third field leaves infinity. That skips the decrement below and
            // disables the .SHIFT REFERENCE branch of getZeroHzRatio.
            _shiftReference = parseDouble(p[2], Double.POSITIVE_INFINITY);
            if (_shiftReference != Double.POSITIVE_INFINITY) _shiftReference--; // make this start at 0 rather than 1
            // Parsed on its own, so it may be set while the third field is not; "A, B, 1, 7.26"
            // gives 0 and 7.26.
            _aqMod = parseDouble(p[3], Double.POSITIVE_INFINITY);
        }
    }


    /**
     * Passes a continuation line to the data table currently being read.
     * @param theData
     */
    private void appendData(String theData) {
        // XYDATA headers also set _ntuplesActive, so this guard passes for both table kinds. After
        // END NTUPLES, data lines are dropped.
        if (_ntuplesActive) {
            // The real parser is tried first, but the table headers and PAGE keep at most one of
            // the two flags set.
            if (_realDataActive && (_realData != null))
                _realData.parseLine(theData);
            else if (_imagDataActive && (_imagData != null))
                _imagData.parseLine(theData);
        }
    }


    /**
     * Check for compatible JCAMP-DX version.
     *
     * @param theData The version.
     */
    private void checkVersion( String theData )
    {
        // handleLabel throws on null before calling here, so this branch is not reached from
        // there.
        if ( theData == null ) {
            Log.log("ERROR: Empty JCAMP-DX version");
            _parseState = ParseState.ERROR;
        } else {
            double version = -1;
            try {
                // The whole value must parse: "5.01" passes, while "5.01 beta" does not.
                version = Double.parseDouble(theData);
            } catch (NumberFormatException numberFormatException) {
                // On failure version stays -1, so the range check below logs a second message and
                // sets ERROR again.
                Log.log("ERROR: JCAMP-DX non-numeric version: " + theData );
                _parseState = ParseState.ERROR;
            }

            // The accepted range is 4.24 to 6.00 inclusive; see isSupportedVersion.
            if ( ! isSupportedVersion(version)) {
                Log.log("ERROR: Unsupported JCAMP-DX: " + theData );
                _parseState = ParseState.ERROR;
            }
        }
    }


    /**
     * Verify the dataType is appropriate for our processing. Currently only handles NMRFID and NMRSPECTRUM data.
     *
     * @param theData The data type.
     */
    private void parseDataType( String theData )
    {
       if ( theData == null )
            throw new IllegalArgumentException();

        // Spacing and case are ignored, so "NMR FID" and "nmrfid" both set _fid.
        Boolean fid = parseFidFlag(theData);
        if ( fid == null ) {
            Log.log("ERROR: Unsupported DATA TYPE: " + theData);
            // Any other data type stops the parse.
            _parseState = ParseState.ERROR;
        }
        else {
            // A second DATA TYPE record would overwrite the flag, and checks already made with the
            // old value are not repeated.
            _fid = fid.booleanValue();
        }
    }

    /**
     * Determines if we are talking about an uncompressed (i.e., XYDATA) tables, or a compressed (i.e., NTUPLES) table.
     */
    private void parseDataClass(String theData) {
        if (theData == null) {
            throw new IllegalArgumentException();
        }
        
        // Compared ignoring case but not spacing, so "xydata" passes and "XY DATA" does not.
        if ("XYDATA".equalsIgnoreCase(theData)) {
            // Depends on DATA TYPE coming first; without it _fid is still false and XYDATA is
            // accepted.
            if (_fid) {
                // must be NTUPLES for FIDs
                Log.log( "ERROR: Expected NTUPLES for FIDs" );
                _parseState = ParseState.ERROR;
            }
            else
                _ntuples = false;
        }
        else if ("NTUPLES".equalsIgnoreCase(theData))
            _ntuples = true;
        else {
            // Any other class stops the parse.
            Log.log("ERROR: Unsupported data class: " + theData);
            _parseState = ParseState.ERROR;
        }
    }


    /**
     * Process data creation time
     *
     * @param theData
     */
    private void parseDate( String theData )
    {
        if (theData == null)
            throw new IllegalArgumentException();

        // A null result from DateUtils stores -1 and, unlike most parsers here, sets no ERROR.
        Long millis = DateUtils.parseDateToMillis( theData );
        _date = (millis != null) ? millis.longValue() : -1;
    }

    /**
     * Starts reading a plain XYDATA table. Only the "(X++(Y..Y))" form is accepted, ignoring case.
     * NPOINTS, FIRSTX and LASTX must appear earlier in the file, because the point parser is built
     * from them here, along with the XFACTOR and YFACTOR current at this moment.
     */
    private void parseXyData(String theData) {
        if (theData == null)
            throw new IllegalArgumentException();

        // FIDs and NTUPLES files must use DATA TABLE records instead.
        if (_fid) {
            Log.log("ERROR: DATA TABLE expected for FID data, not XYDATA.");
            _parseState = ParseState.ERROR;
        } else if (_ntuples) {
            Log.log("ERROR: DATA TABLE expected for NTUPLES, not XYDATA.");
            _parseState = ParseState.ERROR;
        } else if ("(x++(y..y))".equalsIgnoreCase(theData)) {
            // Also fails when NPOINTS was read as 0 or a negative count.
            if (_numPoints <= 0) {
                Log.log("ERROR: Unknown NPOINTS for XYDATA");
                _parseState = ParseState.ERROR;
            } else if (_firstX == Double.POSITIVE_INFINITY) {
                Log.log("ERROR: Unknown FIRSTX for XYDATA");
                _parseState = ParseState.ERROR;
            } else if (_lastX == Double.POSITIVE_INFINITY) {
                Log.log("ERROR: Unknown LASTX for XYDATA");
                _parseState = ParseState.ERROR;
            } else {
                // Factors that appear after this line do not reach the parser.
                _realData = new JcampPointParser(_numPoints, _firstX, _lastX, _xFactor, _yFactor);
                _realDataActive  = true;
                // Needed even outside an NTUPLES block, because appendData forwards data lines
                // only while this flag is set.
                _ntuplesActive = true;
            }
        } else {
            Log.log("ERROR: Unrecognized XYDATA: " + theData);
            _parseState = ParseState.ERROR;
        }
    }

    /**
     * Extract frequency
     *
     * @param theData
     */
    private void parseObserveFrequency(String theData)
    {
        if (theData == null)
            throw new IllegalArgumentException();

        // Takes the first token, so "400.13 MHz" gives 400.13. An unparsable value returns the -1
        // default.
        _observeFrequency = parseDouble(theData, -1.0);
        // A file value of exactly -1 looks the same as a parse failure and is also rejected.
        if (_observeFrequency == -1) {
            Log.log("ERROR: Bad frequency: " + theData );
            _parseState = ParseState.ERROR;
        }
    }

    private void parseAcquisitionMode( String theData )
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        // Only FIDs are checked, and only if DATA TYPE came first; spectra accept any mode.
        if ( _fid ) {
            String simplified = theData.toUpperCase().trim();
            // Uppercased and trimmed first, so "simultaneous" passes; any other mode, such as
            // SEQUENTIAL, stops the parse.
            if ( ! simplified.startsWith("SIMULTANEOUS")) {
                Log.log("ERROR: Unsupported acquisition mode: " + simplified);
                _parseState = ParseState.ERROR;
            }
        }
    }


    private void parseAverages(String theData)
    {
        if (theData == null)
            throw new IllegalArgumentException();

        // Kept as a double and rounded only in getTransientCount.
        _averages = parseDouble(theData, -1.0);
        if (_averages == -1) {
            Log.log("ERROR: Unusable averages: " + theData );
            _parseState = ParseState.ERROR;
        }
    }

    private void parseZeroFill(String theData) {
        if (theData == null)
            throw new IllegalArgumentException();

        // Rounded to an int, so "1.6" gives 2. An unparsable value rounds the -1 default back to
        // -1, which is rejected.
        _zeroFill = (int) Math.round(parseDouble(theData, -1.0));
        if (_zeroFill == -1) {
            Log.log("ERROR: Bad zerofill: " + theData );
            _parseState = ParseState.ERROR;
        }
    }

    private void parseTemperature( String theData )
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        // The file value is in Celsius, so 25 is stored as 298.15 Kelvin below.
        _temperature = parseDouble(theData, -1.0);
        // A reading of exactly -1 is taken as a parse failure and is not converted.
        if (_temperature == -1) {
            Log.log("ERROR: Bad temperature: " + theData );
            _parseState = ParseState.ERROR;
        }
        else {
            // store in Kelvin
            _temperature += 273.15;
        }
    }

    private void parsePhase0(String theData) {
      if ( theData == null )
          throw new IllegalArgumentException();
      // Degrees. An unparsable value falls back to 0 without an error, and buildComplexSpectrum
      // treats 0 as no phase.
      _phase0= parseDouble(theData, 0.);

    }

    private void parsePhase1(String theData) {
      if ( theData == null )
          throw new IllegalArgumentException();
      _phase1= parseDouble(theData, 0.);
    }

    private void parseNumPoints( String theData )
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        // Parsed as a double and rounded, so "4096.0" gives 4096. Only -1 is rejected here; 0 or
        // negative counts are caught when a table header is read.
        _numPoints = (int) Math.round(parseDouble(theData, -1.0));
        if (_numPoints == -1) {
            Log.log("ERROR: Bad NPOINTS: " + theData );
            _parseState = ParseState.ERROR;
        }

    }


    private void parseFirstX( String theData )
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        // Infinity is both the unset marker and the failure default, so a bad value leaves the
        // axis unknown for the later table and width checks.
        _firstX = parseDouble(theData, Double.POSITIVE_INFINITY);
        if (_firstX == Double.POSITIVE_INFINITY) {
            Log.log("ERROR: Bad FIRSTX: " + theData );
            _parseState = ParseState.ERROR;
        }
    }


    private void parseLastX( String theData )
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        // Same sentinel handling as FIRSTX.
        _lastX = parseDouble(theData, Double.POSITIVE_INFINITY);
        if (_lastX == Double.POSITIVE_INFINITY) {
            Log.log("ERROR: Bad LASTX: " + theData );
            _parseState = ParseState.ERROR;
        }
    }


    private void parseXUnits( String theData )
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        // First token, lowercased: "HZ" gives "hz" and "PPM" gives "ppm", the forms
        // getSpectralWidth and getZeroHzRatio compare with.
        _xUnits = extractFirstToken(theData, UNSET_STRING);
        if (_xUnits == UNSET_STRING) {
            Log.log("ERROR: Bad XUNITS: " + theData );
            _parseState = ParseState.ERROR;
        }
    }


    private void parseXFactor( String theData )
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        // An unparsable value falls back to 1, leaving the axis unscaled, without an error.
        _xFactor = parseDouble(theData, 1.0);
    }


    private void parseYFactor( String theData )
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        // Same fallback as XFACTOR. The value reaches only XYDATA tables, because NTUPLES tables
        // use _realFactor and _imagFactor instead.
        _yFactor = parseDouble(theData, 1.0);
    }

    private void parseNtuples(String theData) {
        if ( theData == null )
            throw new IllegalArgumentException();

        // The NTUPLES value is judged like DATA TYPE. "NMR FID" or "NMR SPECTRUM" opens the block;
        // anything else leaves it closed, so its sub-records are then ignored.
        Boolean flag = parseFidFlag(theData);
        if (flag == null) {
            _ntuplesActive = false;
        }
        else
            _ntuplesActive = true;
    }


    private void parseEndNtuples(String theData)
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        // Closes the block, so later NTUPLES sub-records and data lines are skipped.
        _ntuplesActive = false;
    }


    /**
     * Process names of NTUPLES parameters. The VAR_NAMES tell which variables are present and what order
     * they are in.
     *
     * @param theData
     */
    private void parseVarName(String theData) {
        if ( theData == null )
            throw new IllegalArgumentException();

        // DATA CLASS NTUPLES must come first, or this is an error. While the block is closed, the
        // record is ignored without a message.
        if ( ! _ntuples ) {
            Log.log("ERROR: Not expecting VAR_NAME without NTUPLES");
            _parseState = ParseState.ERROR;
        } else if ( _ntuplesActive ) {
            if (_fid) {
                // Names are compared exactly below, so case and spacing must match, as in "TIME,
                // FID/REAL, FID/IMAG".
                _varNames = theData.split(",\\s*"); // split by comma

                // Ensure all the names we need are present--order doesn't matter for FIDs.
                boolean timePresent = false, realPresent = false, imagPresent = false;

                // Extra names stay in the array and still take up positions when the later lists
                // are read.
                for (String name : _varNames) {
                    if ("TIME".equals(name))
                        timePresent = true;
                    else if ("FID/REAL".equals(name))
                        realPresent = true;
                    else if ("FID/IMAG".equals(name))
                        imagPresent = true;
                }

                boolean complete = (timePresent && realPresent && imagPresent);

                if (!complete) {
                    Log.log("ERROR: Not all of TIME, FID/REAL, and FID/IMAG found");
                    // Reset to null on failure, the same state as when no VAR_NAME was read.
                    _varNames = null;
                    _parseState = ParseState.ERROR;
                }
            }
            else {
                _varNames = theData.split(",\\s*"); // split by comma

                // convert PPM (keyword) to FREQUENCY since that's what we check for below
                for (int i = 0; i < _varNames.length; i++) {
                    // A column named PPM is treated as the frequency axis; its unit comes from
                    // UNITS, where PPM is allowed.
                    if ("PPM".equals(_varNames[i]))
                        _varNames[i] = "FREQUENCY";
                }

                // Ensure all the names we need are present--order doesn't matter for spectra.
                // (Unlike for FIDs, the IMAG spectra is optional).
                boolean freqPresent = false, realPresent = false;

                for (String name : _varNames) {
                    if ("FREQUENCY".equals(name))
                        freqPresent = true;
                    else if ("SPECTRUM/REAL".equals(name))
                        realPresent = true;
                }

                // SPECTRUM/IMAG is not required. When present, SYMBOL, VAR_FORM, VAR_DIM, UNITS
                // and FACTOR pick it up by position.
                boolean complete = (freqPresent && realPresent);

                if (!complete) {
                    Log.log("ERROR: Not all of FREQUENCY, SPECTRUM/REAL found");
                    _varNames = null;
                    _parseState = ParseState.ERROR;
                }
            }
        }
    }


    /**
     * Process symbols and check that each needed variable has one.
     * 
     * @param theData
     */
    private void parseSymbol( String theData )
    {
        if (theData == null)
            throw new IllegalArgumentException();

        if (!_ntuples) {
            Log.log("ERROR: Not expected SYMBOL with no NTUPLES");
            _parseState = ParseState.ERROR;
        } else if (_ntuplesActive) {

            // VAR_NAME must come before SYMBOL, because symbols are matched to names by position.
            if (_varNames == null) {
                Log.log("ERROR: Expected VAR_NAME before SYMBOLS");
                _parseState = ParseState.ERROR;
            }
            else if (_xSymbol == null) {
                // Runs only while no axis symbol is stored, so once one is set, later SYMBOL
                // records are ignored. For VAR_NAME "TIME, FID/REAL, FID/IMAG" and SYMBOL "X, R,
                // I", this stores X, R and I. parseDataTable then expects the headers
                // "(X++(R..R))" and "(X++(I..I))".
                String[] symbols = theData.split(",\\s*");

                // Each symbol belongs to the variable at the same position in VAR_NAME.
                for (int i=0; i < _varNames.length; i++) {
                    if (_fid) {
                        if ( "TIME".equals(_varNames[i]) ) {
                            if (i < symbols.length)
                                _xSymbol = symbols[i];
                            else {
                                Log.log("ERROR: No TIME SYMBOL ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( "FID/REAL".equals(_varNames[i]) ) {
                            if (i < symbols.length)
                                _realSymbol = symbols[i];
                            else {
                                Log.log("ERROR: No REAL SYMBOL ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( "FID/IMAG".equals(_varNames[i]) ) {
                            if (i < symbols.length)
                                _imagSymbol = symbols[i];
                            else {
                                Log.log("ERROR: No IMAG SYMBOL ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                    } else {
                        if ( "FREQUENCY".equals(_varNames[i]) ) {
                            if (i < symbols.length)
                                _xSymbol = symbols[i];
                            else {
                                Log.log("ERROR: No FREQUENCY SYMBOL ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( "SPECTRUM/REAL".equals(_varNames[i]) ) {
                            if (i < symbols.length)
                                _realSymbol = symbols[i];
                            else {
                                Log.log("ERROR: No SPECTRUM/REAL SYMBOL ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( "SPECTRUM/IMAG".equals(_varNames[i]) ) {
                            if (i < symbols.length)
                                _imagSymbol = symbols[i];
                            else {
                                Log.log("ERROR: No SPECTRUM/IMAG SYMBOL ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                    }
                }

                // The presence checks below run only if the positional pass logged no error.
                if (_parseState == ParseState.ERROR) {
                  // do nothing
                } else if (_fid) {
                    if (_xSymbol == null) {
                        Log.log("ERROR: Missing TIME SYMBOL");
                        _parseState = ParseState.ERROR;
                    }
                    if (_realSymbol == null) {
                        Log.log("ERROR: Missing REAL SYMBOL");
                        _parseState = ParseState.ERROR;
                    }
                    if (_imagSymbol == null) {
                        Log.log("ERROR: Missing IMAG SYMBOL");
                        _parseState = ParseState.ERROR;
                    }
                } else {
                    if (_xSymbol == null) {
                        Log.log("ERROR: Missing FREQUENCY SYMBOL");
                        _parseState = ParseState.ERROR;
                    }
                    if (_realSymbol == null) {
                        Log.log("ERROR: Missing SPECTRUM/REAL SYMBOL");
                        _parseState = ParseState.ERROR;
                    }
                }
            }
        }
    }

    /**
     * VAR_FORM
     *
     * @param theData
     */
    private void parseVarForm(String theData) {
        if (theData == null)
            throw new IllegalArgumentException();

        if (!_ntuples) {
            Log.log("ERROR: Only expected VAR_FORM in NTUPLES.");
            _parseState = ParseState.ERROR;
        } else if (_ntuplesActive) {

            // Like SYMBOL, forms are read by position against VAR_NAME.
            if (_varNames == null) {
                Log.log("ERROR: Expected VAR_NAME before VAR_FORM");
                _parseState = ParseState.ERROR;
            }
            else {
                String[] dims = theData.split(",\\s*");
                // Collects the distinct recognized names; a name repeated in VAR_NAME counts once.
                Set<String> forms = Sets.newHashSet();

                for (int i=0;  i < _varNames.length; i++) {
                    if (_fid) {
                        if ( "TIME".equals(_varNames[i]) || "FID/REAL".equals(_varNames[i]) || "FID/IMAG".equals(_varNames[i]) ) {
                            forms.add(_varNames[i]);

                            if (i < dims.length) {
                                // Any form other than these two stops the parse.
                                if (!"AFFN".equals(dims[i]) && !"ASDF".equals(dims[i])) {
                                    Log.log("ERROR: Unsupported FORM: " + dims[i]);
                                    _parseState = ParseState.ERROR;
                                }
                            }
                        }
                    }
                    else {
                        if ( "FREQUENCY".equals(_varNames[i]) || "SPECTRUM/REAL".equals(_varNames[i]) || "SPECTRUM/IMAG".equals(_varNames[i]) ) {
                            forms.add(_varNames[i]);

                            if (i < dims.length) {
                                if (!"AFFN".equals(dims[i]) && !"ASDF".equals(dims[i])) {
                                    Log.log("ERROR: Unsupported FORM: " + dims[i]);
                                    _parseState = ParseState.ERROR;
                                }
                            }
                        }
                    }
                }

                if (_parseState != ParseState.ERROR) {
                    if (_fid) {
                        // FIDs need all of TIME, FID/REAL and FID/IMAG among the names.
                        if (forms.size() != 3) {
                            Log.log("ERROR: Not all VAR_FORMs are present");
                            _parseState = ParseState.ERROR;
                        }
                    } else {
                        // IMAG is optional for spectra
                        if (forms.size() != 2 && forms.size() != 3) {
                            Log.log("ERROR: Not all VAR FORMs are present");
                            _parseState = ParseState.ERROR;
                        }
                    }
                }
            }
        }
    }

    /**
     * VAR_DIM
     *
     * @param theData
     */
    private void parseVarDim(String theData) {

        if (theData == null)
            throw new IllegalArgumentException();

        if ( ! _ntuples ) {
            Log.log("ERROR: Only expected VAR_DIM in NTUPLES.");
            _parseState = ParseState.ERROR;
        } else if ( _ntuplesActive ) {

            // VAR_NAME must come first, because sizes are matched to names by position.
            if (_varNames == null) {
                Log.log("ERROR: Expected VAR_NAME before VAR_DIM");
                _parseState = ParseState.ERROR;
            }
            else {
                String[] dims = theData.split(",\\s*"); // split by comma
                Set<String> sizeds = Sets.newHashSet();
                // Reset so the first recognized entry sets the count and the rest are compared
                // with it. A VAR_DIM record therefore replaces any NPOINTS read earlier.
                _numPoints = -1; // overwritten

                for (int i=0;  i < _varNames.length; i++) {
                    if (_fid) {
                        // only process tags we need
                        if ( "TIME".equals(_varNames[i]) || "FID/REAL".equals(_varNames[i]) || "FID/IMAG".equals(_varNames[i]) ) {
                            sizeds.add(_varNames[i]);

                            if (i < dims.length) {
                                if (_numPoints == -1) {
                                    // Integer.parseInt needs a plain integer such as "16384";
                                    // anything else throws NumberFormatException, which nothing in
                                    // this class catches.
                                    _numPoints = Integer.parseInt(dims[i]);
                                } else {
                                    // double-check they match
                                    int val = Integer.parseInt(dims[i]);
                                    // "16384, 16384, 16384" all agree, while "16384, 8192, 16384"
                                    // logs a mismatch and sets ERROR.
                                    if (_numPoints != val) {
                                        Log.log("ERROR: Differing VAR_DIMs: " + _numPoints + " vs " + val);
                                        _parseState = ParseState.ERROR;
                                        _numPoints = -1;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // only process tags we need
                        if ( "FREQUENCY".equals(_varNames[i]) || "SPECTRUM/REAL".equals(_varNames[i]) || "SPECTRUM/IMAG".equals(_varNames[i]) ) {
                            sizeds.add(_varNames[i]);

                            if (i < dims.length) {
                                if (_numPoints == -1) {
                                    _numPoints = Integer.parseInt(dims[i]);
                                } else {
                                    // double-check they match
                                    int val = Integer.parseInt(dims[i]);
                                    if (_numPoints != val) {
                                        Log.log("ERROR: Differing VAR_DIMs: " + _numPoints + " vs " + val);
                                        _parseState = ParseState.ERROR;
                                        _numPoints = -1;
                                    }
                                }
                            }
                        }
                    }
                }

                // Distinct-name counts as in VAR_FORM: three for FIDs, two or three for spectra.
                if (_parseState != ParseState.ERROR) {
                    if (_fid) {
                        if (sizeds.size() != 3) {
                            Log.log("ERROR: Not all VAR_DIMs are present");
                            _parseState = ParseState.ERROR;
                        }
                    } else {
                        // IMAG is optional for spectra
                        if (sizeds.size() != 2 && sizeds.size() != 3) {
                            Log.log("ERROR: Not all VAR DIMs are present");
                            _parseState = ParseState.ERROR;
                        }
                    }
                }
            }
        }
    }


    /**
     * Process units of NTUPLES: TIME, FID/REAL, FID/IMAG (always SECONDS and ARBITRARY UNITS).
     *
     * @param theData
     */
    private void parseUnits( String theData )
    {
        if (theData == null)
            throw new IllegalArgumentException();

        if (!_ntuples) {
            Log.log("ERROR: Only expected UNITS in NTUPLES");
            _parseState = ParseState.ERROR;
        } else if (_ntuplesActive) {

            // VAR_NAME must come first, because units are matched to names by position.
            if (_varNames == null) {
                Log.log("ERROR: Expected VAR_NAME before UNITS");
                _parseState = ParseState.ERROR;
            }
            else {
                String[] units = theData.split(",\\s*");
                Set<String> unitsSet = Sets.newHashSet(); // to ensure we get all we expect

                for (int i=0;  i < _varNames.length; i++) {
                    if (_fid) {
                        if ( "TIME".equals(_varNames[i]) ) {
                            // assuming order in VAR_NAME and UNITS match
                            if (i < units.length) {
                                // only supported unit is SECONDS
                                if (!"SECONDS".equals(units[i])) {
                                    // Case-sensitive: only the exact text SECONDS is accepted.
                                    Log.log("ERROR: Unsupported TIME units: " + units[i]);
                                    _parseState = ParseState.ERROR;
                                } else {
                                    unitsSet.add(_varNames[i]);
                                    // The axis units set here are what getSpectralWidth tests for
                                    // "seconds".
                                    _xUnits = units[i].toLowerCase();
                                }
                            }
                            else {
                                Log.log("ERROR: No TIME unit ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( "FID/REAL".equals(_varNames[i]) ) {
                            if (i < units.length) {
                                // only supported unit is ARBITRARY UNITS
                                if (!"ARBITRARY UNITS".equals(units[i])) {
                                    Log.log("ERROR: Unsupported FID/REAL units: " + units[i]);
                                    _parseState = ParseState.ERROR;
                                } else {
                                    unitsSet.add(_varNames[i]);
                                }
                            }
                            else {
                                Log.log("ERROR: No FID/REAL unit ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( "FID/IMAG".equals(_varNames[i]) ) {
                            if (i < units.length) {
                                // only supported unit is ARBITRARY UNITS
                                if (!"ARBITRARY UNITS".equals(units[i])) {
                                    Log.log("ERROR: Unsupported FID/IMAG units: " + units[i]);
                                    _parseState = ParseState.ERROR;
                                } else {
                                    unitsSet.add(_varNames[i]);
                                }
                            }
                            else {
                                Log.log("ERROR: No FID/IMAG unit ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                    }
                    else {
                        if ( "FREQUENCY".equals(_varNames[i]) ) {
                            // assuming order in VAR_NAME and UNITS match
                            if (i < units.length) {
                                // only supported unit is HZ/PPM
                                if (!"HZ".equals(units[i]) && !"PPM".equals(units[i])) {
                                    Log.log("ERROR: Unsupported FREQUENCY units: " + units[i]);
                                    _parseState = ParseState.ERROR;
                                } else {
                                    unitsSet.add(_varNames[i]);
                                    // Stored lowercased as "hz" or "ppm", overriding any XUNITS
                                    // read earlier.
                                    _xUnits = units[i].toLowerCase();
                                }
                            }
                            else {
                                Log.log("ERROR: No FREQUENCY unit ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( "SPECTRUM/REAL".equals(_varNames[i]) ) {
                            if (i < units.length) {
                                // only supported unit is ARBITRARY UNITS
                                if (!"ARBITRARY UNITS".equals(units[i])) {
                                    Log.log("ERROR: Unsupported SPECTRUM/REAL units: " + units[i]);
                                    _parseState = ParseState.ERROR;
                                } else {
                                    unitsSet.add(_varNames[i]);
                                }
                            }
                            else {
                                Log.log("ERROR: No SPECTRUM/REAL unit ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( "SPECTRUM/IMAG".equals(_varNames[i]) ) {
                            if (i < units.length) {
                                // only supported unit is ARBITRARY UNITS
                                if (!"ARBITRARY UNITS".equals(units[i])) {
                                    Log.log("ERROR: Unsupported SPECTRUM/REAL units: " + units[i]);
                                    _parseState = ParseState.ERROR;
                                } else {
                                    unitsSet.add(_varNames[i]);
                                }
                            }
                        }
                    }
                }

                // Counts distinct named columns whose units were accepted. Spectra may omit
                // SPECTRUM/IMAG, and an IMAG column listed without a unit entry is not an error.
                if (_parseState != ParseState.ERROR) {
                    if (_fid) {
                        // ensure all unit types are present
                        if (unitsSet.size() != 3) {
                            Log.log("ERROR: Not all UNITS specified");
                            _parseState = ParseState.ERROR;
                        }
                    }
                    else {
                        if (unitsSet.size() != 2 && unitsSet.size() != 3) {
                            // unit types are present (IMAG is optional)
                            Log.log("ERROR: Not all UNITS specified");
                            _parseState = ParseState.ERROR;
                        }
                    }
                }
            }
        }
    }

    /**
     * Process first time point.
     * 
     * @param theData
     */
    private void parseFirst( String theData )
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        if ( ! _ntuples ) {
            Log.log("ERROR: Expecting FIRST only for NTUPLES");
            _parseState = ParseState.ERROR;
        }
        else if ( _ntuplesActive ) {
            if ( _varNames == null ) {
                Log.log( "ERROR: Expecting VAR_NAME before FIRST" );
                _parseState = ParseState.ERROR;
            }
            else {
                String[] vals = theData.split(",\\s*"); // split by comma
                // Reset so the check at the end fails when no axis column is named or its entry is
                // missing.
                _firstX = Double.POSITIVE_INFINITY; // overwritten
                for (int i=0;  i < _varNames.length; i++) {
                    if (_fid) {
                        // Only the axis column's entry is used; the entries for the value columns
                        // are ignored. A non-numeric entry makes Double.parseDouble throw
                        // NumberFormatException.
                        if ( _varNames[i].equals("TIME") ) {
                            if (i < vals.length)
                                _firstX = Double.parseDouble(vals[i]);
                            else {
                                Log.log("ERROR: No FIRST found ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                    }
                    else {
                        if ( _varNames[i].equals("FREQUENCY") ) {
                            if (i < vals.length)
                                _firstX = Double.parseDouble(vals[i]);
                            else {
                                Log.log("ERROR: No FIRST found ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                    }
                }
            }

            // Runs whenever the block is open, including after the VAR_NAME error above. In that
            // case _firstX keeps any earlier value.
            if ( _firstX == Double.POSITIVE_INFINITY ) {
                Log.log( "ERROR: Could not find FIRST point" );
                _parseState = ParseState.ERROR;
            }
        }
    }


    /**
     * Process last time point
     *
     * @param theData
     */
    private void parseLast(String theData) {
        if (theData == null)
            throw new IllegalArgumentException();

        if (!_ntuples) {
            Log.log("ERROR: Expecting LAST only for NTUPLES");
            _parseState = ParseState.ERROR;
        } else if (_ntuplesActive) {
            if (_varNames == null) {
                Log.log("ERROR: Expecting VAR_NAME before LAST");
                _parseState = ParseState.ERROR;
            }
            else {
                String[] vals = theData.split(",\\s*"); // split by comma
                // Same positional rule as FIRST: only the TIME or FREQUENCY entry becomes _lastX,
                // and the check below fails without one.
                _lastX = Double.POSITIVE_INFINITY; // overwritten

                for (int i=0;  i < _varNames.length; i++) {
                    if (_fid) {
                        if ( _varNames[i].equals("TIME") ) {
                            if (i < vals.length)
                               _lastX = Double.parseDouble(vals[i]);
                            else {
                                Log.log("ERROR: No LAST found ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                    }
                    else {
                        if ( _varNames[i].equals("FREQUENCY") ) {
                            if (i < vals.length)
                               _lastX = Double.parseDouble(vals[i]);
                            else {
                                Log.log("ERROR: No LAST found ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                    }
                }
            }

            if ( _lastX == Double.POSITIVE_INFINITY ) {
                Log.log( "ERROR: Could not find LAST time point" );
                _parseState = ParseState.ERROR;
            }
        }
    }


    /**
     * Process factors for NTUPLES.
     *
     * @param theData
     */
    private void parseFactor( String theData )
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        if ( ! _ntuples ) {
            Log.log("ERROR: Expecting FACTOR only in NTUPLES");
            _parseState = ParseState.ERROR;
        } else if ( _ntuplesActive ) {
            if ( _varNames == null ) {
                Log.log( "ERROR: Expecting VAR_NAME before FACTOR" );
                _parseState = ParseState.ERROR;
            } else {
                // All factors go back to 1 first, so any factor this record doesn't set stays 1.
                _xFactor = 1.;
                _realFactor = 1.;
                _imagFactor = 1.;
                _yFactor = 1.;

                String[] vals = theData.split(",\\s*");
                // Example: VAR_NAME "TIME, FID/REAL, FID/IMAG" with FACTOR "0.0001, 2.5, 2.5" sets
                // _xFactor to 0.0001 and both value factors to 2.5.
                for (int i=0; i < _varNames.length; i++) {
                    if (_fid) {
                        if ( _varNames[i].equals("TIME") ) {
                            if (i < vals.length)
                                _xFactor = Double.parseDouble(vals[i]);
                            else {
                                Log.log("ERROR: No TIME FACTOR ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( _varNames[i].equals("FID/REAL") ) {
                            if (i < vals.length)
                                _realFactor = Double.parseDouble(vals[i]);
                            else {
                                Log.log("ERROR: No FID/REAL FACTOR ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( _varNames[i].equals("FID/IMAG") ) {
                            if (i < vals.length)
                                _imagFactor = Double.parseDouble(vals[i]);
                            else {
                                Log.log("ERROR: No FID/IMAG FACTOR ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                    } else {
                        if ( _varNames[i].equals("FREQUENCY") ) {
                            if (i < vals.length)
                                _xFactor = Double.parseDouble(vals[i]);
                            else {
                                Log.log("ERROR: No FREQUENCY FACTOR ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( _varNames[i].equals("SPECTRUM/REAL") ) {
                            if (i < vals.length)
                                _realFactor = Double.parseDouble(vals[i]);
                            else {
                                Log.log("ERROR: No SPECTRUM/REAL FACTOR ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                        else if ( _varNames[i].equals("SPECTRUM/IMAG") ) {
                            if (i < vals.length)
                                _imagFactor = Double.parseDouble(vals[i]);
                            else {
                                Log.log("ERROR: No SPECTRUM/IMAG FACTOR ("+i+")");
                                _parseState = ParseState.ERROR;
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Process data in DATA TABLE.
     *
     * @param theData
     */
    private void parseDataTable(String theData) {
        // Starts one column's data in an NTUPLES block. The first comma field of the value must
        // equal a header built from the stored symbols, ignoring case. A real header switches
        // appendData to the real parser, and an imaginary one to the imaginary parser. Each parser
        // is created with the count, axis ends and factors known at this point.
        if ( theData == null )
            throw new IllegalArgumentException();

        // A DATA TABLE in an XYDATA-class file stops the parse.
        if (!_ntuples) {
            Log.log("ERROR: XYDATA expected, not DATA TABLE.");
            _parseState = ParseState.ERROR;
        } else if (_ntuplesActive && _fid) {
            String realExpected = "(" + _xSymbol + "++(" + _realSymbol + ".." + _realSymbol + "))";
            String imagExpected = "(" + _xSymbol + "++(" + _imagSymbol + ".." + _imagSymbol + "))";
            // A header such as "(X++(R..R)), XYDATA" splits into two fields; fewer than two is an
            // error.
            String[] values = theData.split(",\\s*");
            if (values.length < 2) {
                Log.log("ERROR: Unknown DATA TABLE type: " + theData);
                _parseState = ParseState.ERROR;
            } else if (realExpected.equalsIgnoreCase(values[0])) {
                // Same prerequisites as XYDATA: VAR_DIM or NPOINTS, FIRST and LAST must already
                // have been read.
                if (_numPoints <= 0) {
                    Log.log("ERROR: Unknown NPOINTS for " + values[0]);
                    _parseState = ParseState.ERROR;
                } else if (_firstX == Double.POSITIVE_INFINITY) {
                    Log.log("ERROR: Unknown FIRSTX for " + values[0]);
                    _parseState = ParseState.ERROR;
                } else if (_lastX == Double.POSITIVE_INFINITY) {
                    Log.log("ERROR: Unknown LASTX for " + values[0]);
                    _parseState = ParseState.ERROR;
                } else {
                    // Replaces any earlier real parser, so a repeated real table starts over.
                    _realData = new JcampPointParser(_numPoints,
                                                     _firstX,
                                                     _lastX,
                                                     _xFactor,
                                                     _realFactor);
                    _realDataActive  = true;
                    // Switching both flags here is what lets the real and imaginary tables follow
                    // each other in one block.
                    _imagDataActive = false;
                }
            } else if (imagExpected.equalsIgnoreCase(values[0])) {
                if (_numPoints <= 0) {
                    Log.log("ERROR: Unknown NPOINTS for " + values[0]);
                    _parseState = ParseState.ERROR;
                } else if (_firstX == Double.POSITIVE_INFINITY) {
                    Log.log("ERROR: Unknown FIRSTX for " + values[0]);
                    _parseState = ParseState.ERROR;
                } else if (_lastX == Double.POSITIVE_INFINITY) {
                    Log.log("ERROR: Unknown LASTX for " + values[0]);
                    _parseState = ParseState.ERROR;
                } else {
                    _imagData = new JcampPointParser(_numPoints,
                                                     _firstX,
                                                     _lastX,
                                                     _xFactor,
                                                     _imagFactor);
                    _imagDataActive = true;
                    _realDataActive = false;
                }
            }
        }
        else if (_ntuplesActive) {
            // Spectra follow the same steps as FIDs; only the log texts differ. A header matching
            // neither form leaves the flags as they were.
            String realExpected = "(" + _xSymbol + "++(" + _realSymbol + ".." + _realSymbol + "))";
            String imagExpected = "(" + _xSymbol + "++(" + _imagSymbol + ".." + _imagSymbol + "))";
            String[] values = theData.split(",\\s*");
            if (values.length < 2) {
                Log.log("ERROR: Unknown DATA TABLE type: " + theData);
                _parseState = ParseState.ERROR;
            } else if (realExpected.equalsIgnoreCase(values[0])) {
                if (_numPoints <= 0) {
                    Log.log("ERROR: Unknown NPOINTS for XYDATA");
                    _parseState = ParseState.ERROR;
                } else if (_firstX == Double.POSITIVE_INFINITY) {
                    Log.log("ERROR: Unknown FIRSTX for XYDATA");
                    _parseState = ParseState.ERROR;
                } else if (_lastX == Double.POSITIVE_INFINITY) {
                    Log.log("ERROR: Unknown LASTX for XYDATA");
                    _parseState = ParseState.ERROR;
                } else {
                    _realData = new JcampPointParser(_numPoints,
                                                     _firstX,
                                                     _lastX,
                                                     _xFactor,
                                                     _realFactor);
                    _realDataActive  = true;
                    _imagDataActive = false;
                }
            } else if (imagExpected.equalsIgnoreCase(values[0])) {
                  if (_numPoints <= 0) {
                      Log.log("ERROR: Unknown NPOINTS for " + values[0]);
                      _parseState = ParseState.ERROR;
                  } else if (_firstX == Double.POSITIVE_INFINITY) {
                      Log.log("ERROR: Unknown FIRSTX for " + values[0]);
                      _parseState = ParseState.ERROR;
                  } else if (_lastX == Double.POSITIVE_INFINITY) {
                      Log.log("ERROR: Unknown LASTX for " + values[0]);
                      _parseState = ParseState.ERROR;
                  } else {
                      _imagData = new JcampPointParser(_numPoints,
                                                       _firstX,
                                                       _lastX,
                                                       _xFactor,
                                                       _imagFactor);
                      _imagDataActive = true;
                      _realDataActive = false;
                  }
            }
        }
    }


    /**
     * Pages aren't supported; stop reading into any data table when one is seen.
     * @param theData
     */
    private void parsePage(String theData)
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        // A DATA TABLE record after the page turns one of the flags back on.
        _realDataActive = false;
        _imagDataActive = false;
    }

    /**
     * Process Bruker parameter $AQMOD.
     * @param theData
     */
    private void parseAqMod(String theData) {
        if ( theData == null )
            throw new IllegalArgumentException();
        else
            _digMod = parseDouble(theData, UNSET_DOUBLE);
    }

    /**
     * Process Bruker parameter $DIGMOD.
     * @param theData
     */
    private void parseDigMod(String theData) {
        if ( theData == null )
            throw new IllegalArgumentException();
        else
            _dqdMode = parseDouble(theData, UNSET_DOUBLE);
    }

    /**
     * Process Bruker parameter $DQDMODE.
     * @param theData
     */
    private void parseDqdMode(String theData) {
        if ( theData == null )
            throw new IllegalArgumentException();
        else
            _grpDly = parseDouble(theData, UNSET_DOUBLE);
    }

    /**
     * Process Bruker parameter $GRPDLY.
     * @param theData
     */
    private void parseGrpDly(String theData) {
        if ( theData == null )
            throw new IllegalArgumentException();
        else
            _decim = parseDouble(theData, UNSET_DOUBLE);
    }

    /**
     * Process Bruker parameter $DECIM.
     * @param theData
     */
    private void parseDecim(String theData) {
        if ( theData == null )
            throw new IllegalArgumentException();
        else
            _dspFvs = parseDouble(theData, UNSET_DOUBLE);
    }

    /**
     * Process Bruker parameter $DSPFVS.
     * @param theData
     */
    private void parseDspFvs(String theData) {
        if ( theData == null )
            throw new IllegalArgumentException();
        else
            _dspFvsValue = parseDouble(theData, UNSET_DOUBLE);
    }

    /**
     * Pull first token from string, expecting it to be a double.
     * This is for things that could be 10.5 or 10.5, junk.
     *
     * @param theData
     * @return Value of double, or the default if it can't be parsed.
     */
    private static Double parseDouble(String theData, Double defaultVal) {
        // Returns defaultVal unchanged when the first token doesn't parse. Callers pass null for
        // Bruker values, so those stay unset.
        Double result = defaultVal;

        try {
            // Splits at any single comma or whitespace character, so "10.5, junk" gives 10.5 and
            // "400.13 MHz" gives 400.13.
            String[] values = theData.trim().split("[,\\s]");
            if (values.length > 0) {
                // An empty first token, as for "" or ",5", makes the Double constructor throw
                // NumberFormatException, and the default is kept.
                result = new Double(values[0]);
            }
        }
        catch (NumberFormatException ignored) {
          // Only NumberFormatException is caught. The warning is logged, and each caller decides
          // whether the default means an error.
          Log.log("WARNING: couldn't parse double out of: " + theData);
        }
        return result;
    }

    /**
     * Returns the first comma- or whitespace-separated token, lowercased.
     */
    private static String extractFirstToken(String theData, String defaultVal) {
        String result = defaultVal;

        // Same tokenizing as parseDouble, but no number is required: "HZ junk" gives "hz".
        String[] values = theData.trim().split("[,\\s]");
        if (values.length > 0) {
            result = values[0].trim().toLowerCase();
        }
        return result;
    }

    /**
     * Check for an acceptable data flag. Returns true if datatype is NMRFID, false if it is NMRSPECTRUM
     * (ignoring whitespace and case). Otherwise null is returned.
     *
     * @param theData
     * @return Boolean saying whether or not is FID data.
     */
    private static Boolean parseFidFlag( String theData )
    {
        if ( theData == null )
            throw new IllegalArgumentException();

        // Removing all whitespace makes "NMR FID", "NMR  FID" and "nmrfid" compare equal.
        String simplified = theData.replaceAll("\\s","").toUpperCase();

        // matches needs the whole string, so "NMR FID SPECTRUM" is neither type.
        if ( simplified.matches("NMRFID") )
            return Boolean.TRUE;

        if ( simplified.matches("NMRSPECTRUM") )
            return Boolean.FALSE;

        // Callers treat null as an unsupported type.
        return null;
    }

    /**
     * Verify acceptable version numbers.
     * @param version
     */
    private static boolean isSupportedVersion( double version )
    {
        // Accepts 4.24 through 6.00 inclusive: 5.01 passes, while 4.10 and the -1 left by a failed
        // parse do not.
        boolean supported = false;

        SUPPORTED: {
            // Breaking out of DUFF falls through to the false assignment; breaking out of
            // SUPPORTED skips it.
            DUFF: {
                if ( version < 4.24 )
                    break DUFF;

                if ( version > 6.00 )
                    break DUFF;

                supported = true;
                break SUPPORTED;
            }

            supported = false;
        }

        return supported;
    }

//contruct spectrum from FID

    private final ComplexNumber[] buildFidSpectrum()
    {
        // Pairs the real and imaginary FID tables into complex points and passes them, with the
        // Bruker values, to BrukerPhaseTables.correctPhase; the same array is then returned. Logs
        // and returns null when a table is missing, the time axis runs backwards, or the two
        // tables differ in length.
        ComplexNumber[] result;

        if ( (_realData == null) || (_imagData == null) ) {
                Log.log("ERROR: Incomplete FID information");
                result = null;
        } else {
          // FIRST greater than LAST means time decreases along the table, which is rejected.
          if ( _firstX > _lastX ) {
              Log.log("ERROR: TIME is backwards.");
              result = null;
          } else {
              double[] real = _realData.getValues();
              double[] imag = _imagData.getValues();

              if ( real.length != imag.length ) {
                  Log.log("ERROR: real and imaginary sizes don't match!");
                  result = null;
              } else {
                  // The imaginary part is negated whenever _digMod holds a value and kept as read
                  // when it is null; comparing with UNSET_DOUBLE is a null test.
                  int imagFactor = (_digMod==UNSET_DOUBLE) ? 1: -1;

                  result = new ComplexNumber[ real.length ];

                  for (int i = 0;  i < real.length;  i++)
                      result[i] = new ComplexNumber(real[i], imagFactor * imag[i]);


                  // Any of the six Bruker values may still be null when the file lacks the
                  // matching $ record.
                  BrukerPhaseTables.correctPhase(result, _digMod, _dqdMode, _grpDly, _decim, _dspFvs, _dspFvsValue);
              }
          }
        }

        return result;
    }

    /**
     * Build spectrum from the real data and, if present, the imaginary data.
     * @return
     */
    private final ComplexNumber[] buildSpectrum()
    {
        // get real
        if (_realData == null)
            return null;

        ComplexNumber[] complex = null;
        double[] real = _realData.getValues();
        double[] imag = null;

        // When getValues returns null nothing is built and the method returns null.
        if (real != null) {
            // reverse ascending x-axis data
            if ( _firstX < _lastX ) {
                // Swaps ends toward the middle: values read for x = 0, 5, 10 as [a, b, c] become
                // [c, b, a]. Either way the output runs from high x to low x.
                for (int i=0; i < real.length/2; i++) {
                    double tmp = real[i];
                    real[i] = real[real.length - 1 - i];
                    real[real.length - 1 - i] = tmp;
                }
            }

            // Get imaginary portion if present
            if (_imagData != null) {
                imag = _imagData.getValues();

                // Both columns must be the same length; otherwise the whole spectrum is dropped.
                if (imag == null || (imag.length != real.length)) {
                    Log.log("Failed to parse imaginary spectrum!");
                    return null;
                }

                // Reversed under the same test as the real values, so the two columns stay
                // aligned.
                if (_firstX < _lastX) {
                    for (int i = 0; i < imag.length / 2; i++) {
                        double tmp = imag[i];
                        imag[i] = imag[imag.length - 1 - i];
                        imag[imag.length - 1 - i] = tmp;
                    }
                }

                complex = buildComplexSpectrum(real, imag);
            }
            else {
                // With no imaginary column, the real values alone go to
                // FidTransforms.buildFidFromSpectrum.
                complex = FidTransforms.buildFidFromSpectrum(real);
            }
        }

        return complex;
    }

    /**
     * Turns a complex spectrum, in the descending-x order buildSpectrum leaves it, into the
     * returned points. With no phase correction, a power-of-two spectrum goes through
     * rotateSpectrum, and any other length goes through FidTransforms using the real part only.
     * With a phase set, it rotates the phase through FidTransforms and rebuilds the points from
     * the corrected real values.
     */
    private final ComplexNumber[] buildComplexSpectrum(double[] real,
                                                       double[] imag)
    {
        if ((real == null) || (imag == null))
            throw new IllegalArgumentException();
        // Checked only when assertions are enabled; buildSpectrum has already compared the
        // lengths.
        assert(real.length == imag.length);

        ComplexNumber[] points = null;

        // Build complex spectrum
        ComplexNumber[] theSpectrum = new ComplexNumber[real.length];
        for (int k = 0;  k < theSpectrum.length;  k++)
            theSpectrum[k] = new ComplexNumber(real[k], imag[k]);

        // Compared exactly with 0, so any non-zero .PHASE value selects phasing.
        if ( (_phase0==0) && (_phase1==0) ) {
            // For example, 16384 points take the rotate path, while 16000 points take the
            // FidTransforms path, where the imaginary part is not used.
            if ( NumericUtils.isPowerOfTwo( theSpectrum.length ) )
                points = rotateSpectrum(theSpectrum, true);
            else
                points = FidTransforms.buildFidFromSpectrum(real);
        } else {
            // Reached only through buildSpectrum, which getDataPoints calls only when _fid is
            // false. So this test holds whenever a phase is set, and points is assigned.
            if ( ! isComplex() ) {
                // Degrees to radians with the sign flipped: 90 degrees gives -PI/2.
                double theta0 = -_phase0 * Math.PI/180;
                double theta1 = -_phase1 * Math.PI/180;
                Phasing phase = new Phasing(theta0, theta1);

                double[] correctedReals = new double[theSpectrum.length];
                // correctedReals starts empty and is what buildFidFromSpectrum receives next; the
                // imaginary values are not used after this call.
                FidTransforms.rotatePhase(phase, real, imag,  correctedReals);

                points = FidTransforms.buildFidFromSpectrum(correctedReals);
            }
        }

        return points;
    }

    /**
     * Rotates a power-of-two spectrum and applies an inverse FFT.
     *
     * @param spectrum Spectrum to rotate.
     */
    private final ComplexNumber[] rotateSpectrum(ComplexNumber[] spectrum, boolean hasPeaksInCenter )
    {
        // Reorders a power-of-two spectrum and passes it to RadixTwoFft.inverse, returning the
        // array given to that call. With 8 points s0..s7, mid is 4. The rotation gives s5 s6 s7 s0
        // s1 s2 s3 s4, and the reversal gives s4 s3 s2 s1 s0 s7 s6 s5. Both flag values produce
        // this order.
        ComplexNumber[] result = null;

        // Null, empty or non-power-of-two input throws IllegalArgumentException.
        if ( (spectrum != null) && (spectrum.length > 0) && NumericUtils.isPowerOfTwo(spectrum.length) ) {
            ComplexNumber[] temp = new ComplexNumber[spectrum.length];

            int mid = spectrum.length / 2;

            // Two steps:
            // Part 1 - rotate the spectrum by mid + 1 into temp
            for (int i = 0;  i < temp.length;  i++)
                temp[i] = spectrum[(mid + 1 + i) % temp.length];

            // Part 2 - reverse the rotated data
            for (int i = 0;  i < mid;  i++) {
                // With the flag set, the reversed order is written back into the caller's array,
                // which becomes the result. Otherwise temp is reversed in place and the caller's
                // array is only read.
                if ( hasPeaksInCenter ) {
                    spectrum[i] = temp[temp.length - 1 - i];
                    spectrum[temp.length - 1 - i] = temp[i];
                } else {
                    ComplexNumber tmp = temp[i];
                    temp[i] = temp[temp.length - 1 - i];
                    temp[temp.length - 1 - i] = tmp;
                }
            }

            result = (hasPeaksInCenter) ? spectrum : temp;

            // The transform is given the result array itself; any value it returns is not used.
            RadixTwoFft.inverse( result );
        } else
            throw new IllegalArgumentException();

        return result;
    }
}
