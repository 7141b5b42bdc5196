/*
 * Holds one peak's id and its required, center, height and width expressions, set field by field,
 * either from Expression objects or from text. Each field starts at a marker value: id -1, null
 * center, height and width, and UNITY for required. isValid reports which fields still hold their
 * marker. Each string setter compiles its text with Expression.parseWithOperators and passes the
 * result to the matching Expression setter, so both paths share the same null check.
 */
package bratenia.ccma.library;

import bratenia.util.Strings;
import bratenia.util.expression.Expression;
import bratenia.util.expression.ParseErrorType;
import bratenia.util.log.Log;

public final class PeakData {

    /**
     * These null defaults also mark a field as unset; isValid compares each field against them by
     * reference.
     */
    private static final Expression defaultCenter = null;
    private static final Expression defaultHeight = null;
    private static final Expression defaultWidth = null;
    /**
     * Required is the only expression with a real default, so a peak that never sets it still
     * validates.
     */
    private static final Expression defaultRequired = Expression.UNITY;
    /**
     * -1 means unset; setPeakID rejects negatives, so -1 can only be the initial value.
     */
    private int peakId = -1; 
    private Expression requiredExpn = defaultRequired;
    private Expression centerExpn = defaultCenter;
    private Expression heightExpn = defaultHeight;
    private Expression widthExpn = defaultWidth;
    

    
    
    //-------------------------------------------------------------------//


    public PeakData() {
    }

    /**
     * Copies field values only; the Expression objects themselves are shared by both PeakData
     * instances.
     */
    public PeakData(final PeakData peakData) {
        if (peakData == null) { throw new IllegalArgumentException("received null argument"); }

        this.peakId = peakData.peakId;
        this.centerExpn = peakData.centerExpn;
        this.heightExpn = peakData.heightExpn;
        this.widthExpn = peakData.widthExpn;
        this.requiredExpn = peakData.requiredExpn;
    }

    //-------------------------------------------------------------------//


    
    // logs each missing field and returns false if any of them is missing.
    public boolean isValid() {
        // Every check runs and logs even after one has failed, so a single call lists all the
        // missing fields.
        boolean result = true;
        
        if (peakId == -1) { Log.log(" * missing peak id"); result = false; }
        if (centerExpn == defaultCenter) { Log.log(" * missing peak center expression"); result = false; }
        if (heightExpn == defaultHeight) { Log.log(" * missing peak height expression "); result = false; }
        if (widthExpn == defaultWidth) { Log.log(" * missing peak width expression ");result = false; }
        // 'required' should never be null anyway.
        assert requiredExpn != null;
        
        return result;
    }
    
    public int getPeakID() {
        // With assertions disabled, an unset id comes back as -1; toString and toDebugString both
        // read the id through here.
        assert (peakId >= 0);
        return peakId;
    }
    
    public void setPeakID(int peakId) {
        if (peakId < 0) { throw new IllegalArgumentException("found negative peak id: " + peakId); }
        this.peakId = peakId;
    }
    
    /**
     * "12" sets 12; "-3" parses but is rejected by the int setter; "abc" becomes an
     * IllegalArgumentException instead of a NumberFormatException.
     */
    public void setPeakID(String peakId) {
        try {
            setPeakID(Integer.parseInt(peakId));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("cant parse peak id: " + peakId);
        }
    }

    public Expression getRequiredExpn() { return requiredExpn; }
    
    public void setRequiredExpn(final Expression requiredExpn) {
        if (requiredExpn == null) { throw new IllegalArgumentException("can't set null peak 'required' expression"); }
        this.requiredExpn = requiredExpn;
    }
    
    public void setRequiredExpn(final String expn) {
        // The one-element array is an out parameter: when the parser returns null it leaves the
        // reason in error[0], which goes into the exception message.
        final ParseErrorType[] error = new ParseErrorType[1];
        final Expression newExpn = Expression.parseWithOperators(expn, error);
        if (newExpn == null) { throw new IllegalArgumentException("couldn't compile peak 'required' expression: " + expn + ", because: " + error[0]); }
        setRequiredExpn(newExpn);
    }

    // AKA: peak position
    public Expression getCenterExpn() { return centerExpn; }
    
    public void setCenterExpn(final Expression centerExpn) {
        if (centerExpn == null) { throw new IllegalArgumentException("can't set null peak 'center' expression"); }
        this.centerExpn = centerExpn;
    }
    
    public void setCenterExpn(final String expn) {
        // Same compile-then-delegate steps as setRequiredExpn(String), with the error reason
        // reported the same way.
        final ParseErrorType[] error = new ParseErrorType[1];
        final Expression newExpn = Expression.parseWithOperators(expn, error);
        if (newExpn == null) { throw new IllegalArgumentException("couldn't compile peak 'center' expression: " + expn + ", because: " + error[0]); }
        setCenterExpn(newExpn);
    }

    public Expression getHeightExpn() { return heightExpn; }
    
    public void setHeightExpn(final Expression heightExpn) {
        if (heightExpn == null) { throw new IllegalArgumentException("can't set null peak 'height' expression"); }
        this.heightExpn = heightExpn;
    }
    
    public void setHeightExpn(final String expn) {
        final ParseErrorType[] error = new ParseErrorType[1];
        final Expression newExpn = Expression.parseWithOperators(expn, error);
        if (newExpn == null) { throw new IllegalArgumentException("couldn't compile peak 'height' expression: " + expn + ", because: " + error[0]); }
        setHeightExpn(newExpn);
    }

    public Expression getWidthExpn() { return widthExpn; }

    public void setWidthExpn(final Expression widthExpn) {
        if (widthExpn == null) { throw new IllegalArgumentException("can't set null peak 'width' expression"); }
        this.widthExpn = widthExpn;
    }

    public void setWidthExpn(final String expn) {
        final ParseErrorType[] error = new ParseErrorType[1];
        final Expression newExpn = Expression.parseWithOperators(expn, error);
        if (newExpn == null) { throw new IllegalArgumentException("couldn't compile peak 'width' expression: " + expn + ", because: " + error[0]); }
        setWidthExpn(newExpn);
    }
    

    @Override
    public String toString() {
        return Strings.format("[peakData: id=%d]", getPeakID());
    }

    
    /**
     * Builds a multi-line dump of every field between dotted separator lines; like toString, it
     * goes through getPeakID.
     */
    public String toDebugString() {
        final StringBuffer result = new StringBuffer();
        
        result.append("\n................ PEAK DATA ................\n");
        
        result.append("id: "+getPeakID()+"\n");
        result.append("height: "+getHeightExpn()+"\n");
        result.append("centre: "+getCenterExpn()+"\n");
        result.append("width: "+getWidthExpn()+"\n");
        result.append("required: "+getRequiredExpn()+"\n");
        
        result.append("...........................................");
        
        return result.toString();
    }

    
}
